#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR, puts its classes where an APK's dex would hold them
# (the test AARs' beside the tests), packs the app's resources with each AAR's res/ into the resource APK that
# Robolectric loads, and writes R.java for the app and for each library package that has resources.
# Usage: aapt.sh AAR_DIR TARGET_DIR FRAMEWORK_RES_APK CLASSES_DIR TEST_CLASSES_DIR
set -eu
aars=$1; target=$2; framework=$3; classes=$4; testClasses=$5
base=$(cd "$(dirname "$0")" && pwd)
unpack() { # AAR_FILES... into DIR/<name>/, classes into $into
  for f in "$@"; do
    d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$into" -x 'META-INF/*'
  done
}
mkdir -p "$classes" "$testClasses"
into=$classes unpack "$aars"/*.aar
into=$testClasses unpack "$target"/test-aar/*.aar
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/aapt"
args=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" "${assets[@]}" \
  --auto-add-overlay -I "$framework" -J "$gen" -F "$target/aapt/resources.apk"
app=$gen/com/valdavex/lanshare/R.java
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  out=$gen/${pkg//.//}
  mkdir -p "$out"
  sed "s/^package com\.valdavex\.lanshare;/package $pkg;/" "$app" > "$out/R.java"
done
