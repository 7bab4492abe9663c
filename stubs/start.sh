#!/usr/bin/env bash
# Starts the stand-in servers of stubs/servers (Transporter database, IP check, SMTPS) on loopback,
# in the background, and waits until they listen. The SMTPS certificate is made here once, with
# its trust store beside it for the program: stubs/servers/target/smtps-trust.p12 (password changeit).
set -euo pipefail
cd "$(dirname "$0")/servers"
if (echo > /dev/tcp/127.0.0.1/35348) 2>/dev/null; then
  echo "Stand-in servers already running"
  exit 0
fi
mkdir -p target
if [ ! -f target/smtps-trust.p12 ]; then
  keytool -genkeypair -alias smtps -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext SAN=ip:127.0.0.1,dns:localhost -keystore target/smtps.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias smtps -keystore target/smtps.p12 -storepass changeit -file target/smtps.crt
  keytool -importcert -noprompt -alias smtps -file target/smtps.crt -keystore target/smtps-trust.p12 \
    -storetype PKCS12 -storepass changeit
fi
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
nohup java -cp "target/classes:$(cat target/classpath.txt)" \
  -Dgreenmail.tls.keystore.file=target/smtps.p12 -Dgreenmail.tls.keystore.password=changeit \
  -Dgreenmail.tls.key.password=changeit stubs.StandInServers > target/servers.log 2>&1 &
echo $! > target/servers.pid
for _ in $(seq 60); do
  grep -q "Stand-in servers ready" target/servers.log && { echo "Stand-in servers ready (log: stubs/servers/target/servers.log)"; exit 0; }
  kill -0 "$(cat target/servers.pid)" 2>/dev/null || break
  sleep 1
done
cat target/servers.log
exit 1
