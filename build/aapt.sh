#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to <target>/aars,
# puts their classes beside the app's, and runs Debian's aapt over the app's and the AARs' resources
# to make the resource APK and the libraries' R classes. Usage: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
work=$target/aars
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"
resources=()
packages=()
for aar in "$work"/main/*.aar "$work"/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  [[ $aar == "$work"/test/* ]] && classes=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt is older than the AARs: it knows no -v3x folders, no android:lStar, no <id name=".."/>.
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${resources[@]}" -A src/main/assets -I "$framework" \
  -F "$target/resources.apk" -J "$gen" --extra-packages "$extra"
# The app's own R is committed with its ids; public.xml pins the resources to them.
rm -f "$gen/com/velrilio/etf/trade/R.java"
