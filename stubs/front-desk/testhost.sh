#!/bin/bash
# The project's test host for QR pairing: pair.qr refuses 127.x, so the front desk stand-in
# listens on 10.231.0.1, the near end of a veth pair whose far end sits in network namespace
# "frontdesk". Idempotent; run as root.
set -e
ip netns list | grep -qw frontdesk || ip netns add frontdesk
ip link show fd0 >/dev/null 2>&1 || ip link add fd0 type veth peer name fd1 netns frontdesk
ip addr replace 10.231.0.1/30 dev fd0
ip -n frontdesk addr replace 10.231.0.2/30 dev fd1
ip link set fd0 up
ip -n frontdesk link set fd1 up
