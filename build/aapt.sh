#!/usr/bin/env bash
# Unpacks the support library's AARs: their classes into target/classes, their
# resources into one aapt run that makes R for the app and each library package.
set -e
FRAMEWORK_RES="$1"
cd target
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  dir="aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$FRAMEWORK_RES" -J generated-sources/r -F resources.ap_
