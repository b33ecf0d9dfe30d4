#!/usr/bin/env bash
# Unzips the support AARs onto the class path and makes R and resources.ap_ with Debian's aapt.
set -euo pipefail
T=$1; B=$2; FW=/usr/share/android-framework-res/framework-res.apk
explode() {
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
  done
}
rm -rf "$T/aar"; explode "$T/aar-files" "$T/classes"; explode "$T/aar-test-files" "$T/test-classes"
args=(package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" -S "$B/src/main/res")
if [ -d "$B/src/main/assets" ]; then args+=(-A "$B/src/main/assets"); fi
pkgs=()
for aar in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt "${args[@]}" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
     -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The stand-in for the native speech engine that TtsJni loads (stubs/native), found through java.library.path.
J=${3:-${JAVA_HOME:-}}; mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o "$T/native/libAisound.so" "$B/stubs/native/Aisound.c"
