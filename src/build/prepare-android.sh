#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes where javac and the tests see them, makes R with Debian's aapt, writes the
# Robolectric test config, and makes the stub server's hosts file and TLS trust store.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/../.." && pwd)"
aars="$target/aars"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/stub"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$aars/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  # test-only AARs (androidx.test) go on the test class path, the others beside the app's classes
  if [ "$name" = test-monitor ]; then out="$target/test-monitor-classes"; else out="$target/classes"; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra="$(IFS=:; echo "${packages[*]}")"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elnebex.android.client
EOF

# Every host name the client calls, mapped to this machine, and a certificate that names them all.
hosts="$(cat "$base/stubs/hosts.txt")"
# (STUB_ADDRESS: another loopback address, so that two builds on one machine can test at once)
address="${STUB_ADDRESS:-127.0.0.1}"
echo "127.0.0.1 localhost" > "$target/stub/hosts"
for h in $hosts; do echo "$address $h" >> "$target/stub/hosts"; done
if [ ! -f "$target/stub/truststore.jks" ]; then
  san="$(for h in $hosts; do printf 'dns:%s,' "$h"; done)"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub" \
    -ext "SAN=${san%,}" -keystore "$target/stub/server.jks" -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$target/stub/server.jks" -storepass changeit -file "$target/stub/stub.cer"
  keytool -importcert -alias stub -file "$target/stub/stub.cer" -keystore "$target/stub/truststore.jks" \
    -storepass changeit -noprompt
fi
