#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar-main and target/aar-test (their classes into
# target/classes or target/test-classes), compiles their res/ and src/main/res with Debian's aapt2,
# links them against Debian's framework-res.apk into target/resources.ap_ and writes R.java for the
# app and each library package, plus Robolectric's test_config.properties.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/res-zip" "$t/generated-sources/r"

unpack() { # $1 aar folder, $2 classes folder
  local name dir
  name="$(basename "$1")"
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$1"/*.aar -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

packages=()
zips=()
for a in "$t"/aar-main/*/; do
  a="${a%/}"
  unpack "$a" "$t/classes"
  dir="$t/aar/$(basename "$a")"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    zip="$t/res-zip/$(basename "$a").zip"
    [ -f "$zip" ] || aapt2 compile --dir "$dir/res" -o "$zip"
    zips+=(-R "$zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$t"/aar-test/*/; do
  a="${a%/}"
  [ -d "$t/aar-main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

rm -f "$t/res-zip/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$t/res-zip/app.zip"
extra="app.sticker.ui:gif.tenor.picker"
for p in "${packages[@]}"; do extra="$extra:$p"; done
assets="$base/src/main/assets"
assetarg=()
[ -d "$assets" ] && assetarg=(-A "$assets")
rm -rf "$t/generated-sources/r"
aapt2 link -o "$t/resources.ap_" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  --java "$t/generated-sources/r" --custom-package com.welvivia.aroundme --extra-packages "$extra" \
  "${assetarg[@]}" "${zips[@]}" -R "$t/res-zip/app.zip" --output-text-symbols "$t/R.txt"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.welvivia.aroundme
EOF
