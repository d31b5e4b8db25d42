#!/usr/bin/env bash
# Android build step, run by Maven at generate-sources (see pom.xml): unpacks the AARs that
# copy-dependencies put in target/aar, puts their classes into target/classes, compiles the app's
# res/ together with theirs by Debian's aapt (R classes for every package, and the resource package
# that Robolectric reads), and builds the engine stand-in libclient.so from stubs/engine beside
# Debian's libopenal.so.
# Usage: prepare-android.sh TARGET_DIR JAVA_HOME
set -euo pipefail
target=$1
jdk=$2
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/aar-x" "$target/generated-sources/r" "$target/native"

res=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'
  fi
  # facebook-common's resources need appcompat's themes, which are not here.
  case "$name" in facebook-common-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  --custom-package com.evrevel.client \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libclient.so" "$root/stubs/engine/client.c"
cp -L /usr/lib/*-linux-gnu/libopenal.so "$target/native/libopenal.so"
