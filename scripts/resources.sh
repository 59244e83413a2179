#!/usr/bin/env bash
# Android resources with Debian's aapt (v1): the R classes of the app and of every AAR library,
# and target/resources.ap_, the resource table that Robolectric loads. Maven calls this after the
# AARs are unpacked into target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
libs=target/aar-res
rm -rf "$out" "$libs"
mkdir -p "$out" "$libs"
res=()
packages=()
for aar in target/aar/*/; do
  name=$(basename "$aar")
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" "$libs/$name"
    res+=(-S "$libs/$name")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# aapt v1 reads neither <id name="x"/> nor android:lStar (API 31, not in Debian's framework-res).
find "$libs" -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
  -e 's/[[:space:]]android:lStar="[^"]*"//g' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out" -F target/resources.ap_
