#!/usr/bin/env bash
# S3 stand-in: runs S3Proxy on 127.0.0.1, serving each folder of DATA_DIR as a bucket, until it
# is stopped. Usage: bash stubs/s3proxy/start.sh DATA_DIR
# Needs target/s3proxy/s3proxy.jar, which `mvn test-compile` copies from Maven Central.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
data="$(cd "$1" && pwd)"
port=$(grep -o '127\.0\.0\.1:[0-9]*' "$here/../s3-client/com/amazonaws/partitions/override/endpoints.json" | cut -d: -f2)
password=$(sed -n 's/^s3proxy.keystore-password=//p' "$here/s3proxy.properties")
work=$(mktemp -d)
keytool -genkeypair -keystore "$work/keystore.jks" -storepass "$password" -keypass "$password" \
  -alias s3proxy -keyalg RSA -dname CN=localhost -validity 3650 >/dev/null 2>&1
{ cat "$here/s3proxy.properties"
  echo "s3proxy.secure-endpoint=https://127.0.0.1:$port"
  echo "s3proxy.keystore-path=$work/keystore.jks"
  echo "jclouds.filesystem.basedir=$data"; } > "$work/s3proxy.properties"
exec java -jar "$here/../../target/s3proxy/s3proxy.jar" --properties "$work/s3proxy.properties"
