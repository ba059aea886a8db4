#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Capacitor's Android library from npm,
# unpacks the AARs that maven-dependency-plugin copied to target/aar, and compiles the app's
# resources with Debian's aapt into target/resources.ap_ and the library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=()
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt v1 does not know <id name=…/>.
  find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
