#!/usr/bin/env bash
# Starts the stand-in of the servers the launcher names (see Server.java) on this machine, on port 443.
# First it makes, under stubs/target, what must not be committed: the HTTPS key pair and the trust store
# for its certificate, the hosts file that points the servers' names here, the signing key, and the small
# signed APKs built from stubs/apps with Debian's aapt2 and apksigner. Running it again reuses all of that
# and leaves a running stand-in alone.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$here/target"
hosts="fleet.example catalog.example downloads.example updates.example aurora.example launcher-host.example"
mkdir -p "$out"
if [ ! -f "$out/trust.p12" ]; then
  san=$(printf 'dns:%s,' $hosts)
  keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=TV123 stand-in" -ext "san=${san%,}" >/dev/null 2>&1
  keytool -exportcert -rfc -keystore "$out/server.p12" -storepass changeit -alias server -file "$out/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit -alias server \
    -file "$out/server.crt" >/dev/null 2>&1
fi
echo "127.0.0.1 localhost $hosts" > "$out/hosts"
if [ ! -f "$out/apps.p12" ]; then
  keytool -genkeypair -keystore "$out/apps.p12" -storetype PKCS12 -storepass changeit -alias apps \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=TV123 apps stand-in" >/dev/null 2>&1
fi
keytool -exportcert -keystore "$out/apps.p12" -storepass changeit -alias apps -file "$out/apps.crt" >/dev/null 2>&1
sha256sum "$out/apps.crt" | cut -c1-64 > "$out/signer"
# v1 and v2 signatures, no v4 (a side file the box would not download).
for manifest in "$here"/apps/*.xml; do
  name=$(basename "$manifest" .xml)
  case "$name" in uniplay-*) dir="$out/www/downloads.example/launcher/apps" ;; *) dir="$out/www/updates.example/launcher/releases" ;; esac
  mkdir -p "$dir"
  if [ ! -f "$dir/$name.apk" ]; then
    aapt2 link --manifest "$manifest" -I /usr/share/android-framework-res/framework-res.apk -o "$out/$name.unsigned.apk"
    apksigner sign --ks "$out/apps.p12" --ks-pass pass:changeit --v4-signing-enabled false --out "$dir/$name.apk" "$out/$name.unsigned.apk"
    rm "$out/$name.unsigned.apk"
  fi
done
# The self-update feed names its release by version and digest.
self="$out/www/updates.example/launcher/releases/tv123-3.apk"
cp "$self" "$out/www/updates.example/launcher/releases/br.com.tv123.launcher-3-$(sha256sum "$self" | cut -c1-12).apk"
# Bodies past the launcher's caps: a catalog over 1 MB and an image over 8 MB.
head -c 1100000 /dev/zero | tr '\0' ' ' > "$out/www/downloads.example/launcher/grande.json"
mkdir -p "$out/www/downloads.example/launcher/media"
head -c 9000000 /dev/zero > "$out/www/downloads.example/launcher/media/grande.png"

if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  nohup java -Djdk.net.hosts.file="$out/hosts" "$here/Server.java" "$here" > "$out/server.log" 2>&1 &
  for _ in $(seq 1 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.2
  done
fi
(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || { cat "$out/server.log"; exit 1; }
echo "Stand-in servers listening on https://127.0.0.1:443 (${hosts// /, })"
