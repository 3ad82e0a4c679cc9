#!/usr/bin/env bash
# Makes the stand-in server's self-signed key store, a trust store holding its certificate, and a hosts file that
# points the host names the app calls (the Server setting's localhost and the fixed diagnostics host) at this machine.
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass stubpass -alias server -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=localhost -ext SAN=DNS:localhost,DNS:diagnostics.example,IP:127.0.0.1 >/dev/null 2>&1
keytool -exportcert -keystore "$dir/server.p12" -storepass stubpass -alias server -file "$dir/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass stubpass -alias server -file "$dir/server.crt" >/dev/null 2>&1
printf '127.0.0.1 localhost diagnostics.example\n' > "$dir/hosts"
