#!/usr/bin/env bash
# Starts the app in its host (MainActivity under Robolectric) with the front desk stand-in on
# 127.0.0.1:17780, playing the page from a session file or standard input: see Launcher.java.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=stubs/update-feed/hosts -Djavax.net.ssl.trustStore=stubs/update-feed/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/test.classpath)" \
  cn.melroren.roomassistant.Launcher "$@"
