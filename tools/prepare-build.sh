#!/usr/bin/env bash
# Called by the pom in generate-sources. Unpacks the aar dependencies (their classes into
# target/classes) and runs Debian's aapt on src/main/res plus every aar's res, writing R.java for
# the app and each aar package, and target/resources.ap_ for Robolectric. Then makes the
# self-signed certificate the stand-in server serves for the app's hosts (see stubs/hosts).
set -euo pipefail
target=${1:-target}
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
aars=$target/aars
unpacked=$target/aars-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=Com.Aifamzhijie.app
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
keystore=$target/stub-server.p12
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$keystore" -storepass changeit -dname CN=standin \
    -ext SAN=dns:auth.example,dns:www.sleep-health.example,dns:www.ringfeedback.example,ip:127.0.0.1 >/dev/null 2>&1
fi
