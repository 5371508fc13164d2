#!/usr/bin/env bash
# Starts the app in its host (MainActivity under Robolectric) with the front desk stand-in on port
# 17780, playing the page from a session file or standard input: see Launcher.java.
set -euo pipefail
cd "$(dirname "$0")"
# QR pairing refuses loopback: the front desk listens on testhost.sh's private address when it exists.
host=127.0.0.1; ip -4 addr show fd0 2>/dev/null | grep -q 10.231.0.1 && host=10.231.0.1
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dfrontdesk.host=$host \
  -Djdk.net.hosts.file=stubs/update-feed/hosts -Djavax.net.ssl.trustStore=stubs/update-feed/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/test.classpath)" \
  cn.melroren.roomassistant.Launcher "$@"
