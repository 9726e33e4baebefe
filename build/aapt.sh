#!/usr/bin/env bash
# Unpacks every AAR that Maven copied into target/aar/<scope>/ and makes R.java with Debian's aapt
# from src/main/res and the AARs' res. Argument: the framework-res.apk to link against.
set -euo pipefail
android_jar=$1
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res_args=() packages=()
for aar in "$t"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$scope-$name"
  unzip -qo "$aar" -d "$dir"
  out="$t/classes"
  [ "$scope" = test ] && out="$t/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ]; then
    # aapt 1 reads no <id name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$android_jar" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
