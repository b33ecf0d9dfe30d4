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
# The stand-in server's https key (stubs/java/stubs/server): a self-signed certificate for the app's host names, made
# once with the JDK's keytool; the test JVM trusts the same file (surefire argLine: javax.net.ssl.trustStore).
KS="$T/stub-server.p12"
if [ ! -f "$KS" ]; then
  san="dns:novel-api.example,dns:ebook-api.example,dns:api.reader.example,dns:api.bookapp.example,dns:rules.example"
  san="$san,dns:dl.reader.example,dns:app.reader.example,dns:shuhai.example,dns:yunge.example,dns:localhost,ip:127.0.0.1"
  "$J/bin/keytool" -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.bookapp.example, O=Stand-in server" -ext "SAN=$san" -storetype PKCS12 \
    -keystore "$KS" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
