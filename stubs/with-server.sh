#!/bin/bash
# Runs a command with the replacement server (stubs/server) up on 127.0.0.1:91 and :443, then stops it.
# The server's TLS certificate (for maps.googleapis.com) is made here once, under target/.
cd "$(dirname "$0")/.."
mkdir -p target
KS=target/server.p12
[ -f $KS ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=maps.googleapis.com -ext SAN=dns:maps.googleapis.com,dns:backend.example \
    -storetype PKCS12 -keystore $KS -storepass changeit -keypass changeit >/dev/null 2>&1
if ! (echo > /dev/tcp/127.0.0.1/91) 2>/dev/null; then
    java stubs/server/CityzenServer.java $KS changeit > target/server.log 2>&1 &
    SERVER=$!
    trap 'kill $SERVER 2>/dev/null; wait $SERVER 2>/dev/null' EXIT
fi
for i in $(seq 1 60); do
    (echo > /dev/tcp/127.0.0.1/91) 2>/dev/null && break
    sleep 1
done
"$@"
