#!/usr/bin/env bash
# Makes R (app and libraries) with Debian's aapt from src/main/res and the AARs' res, and
# unpacks the AARs' classes into target/classes (run by Maven in generate-sources).
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/test-aar $T/generated-sources/r
mkdir -p $T/aar $T/test-aar $T/generated-sources/r $T/classes
res=() pkgs=()
for f in $T/aar-files/main/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -d $T/classes || [ $? -eq 1 ]; }
  done
done
for f in $T/aar-files/test/*.aar; do
  [ -f "$f" ] || continue
  d=$T/test-aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
