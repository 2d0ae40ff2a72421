#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, phase generate-sources) after maven-dependency-plugin has
# unpacked every AAR into target/aar/{main,test}/<artifact>/ and antrun has unzipped their classes.
# Does: aapt (Debian's, API-29 framework-res) over src/main/res + every main AAR's res ->
#   target/resources.ap_ (binary resources for Robolectric) and R.java for the app package and for
#   every library package (--extra-packages), compiled with javac into target/classes;
#   writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Prerequisite: apt-get install -y aapt android-framework-res
set -euo pipefail
BASE=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-res.sh: needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
STAMP=$T/android-res.stamp
if [ -f "$STAMP" ] && [ -f "$T/classes/${APP_PKG//.//}/R.class" ] \
   && [ -z "$(find "$MANIFEST" "$BASE/src/main/res" "$BASE/pom.xml" "$T/aar/main-files" "$T/aar/test-files" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "android-res.sh: up to date"; exit 0
fi

# extract each AAR (copied by maven-dependency-plugin into target/aar/<scope>-files/) into its own folder
unzip_to() { # zip dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
for scope in main test; do
  for f in "$T/aar/$scope-files"/*.aar; do
    [ -e "$f" ] || continue
    d=$T/aar/$scope/$(basename "$f" .aar)
    [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; unzip_to "$f" "$d"; touch "$d"; }
  done
done

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
FILTERED=$T/aar-res
rm -rf "$FILTERED"; mkdir -p "$FILTERED"
for d in "$T"/aar/main/*/; do
  name=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # copy, dropping what API-29 framework-res cannot compile (attrs added in API 30+)
    cp -r "$d/res" "$FILTERED/$name"
    { grep -rlE 'android:lStar' "$FILTERED/$name" || true; } \
      | xargs -r sed -i -E '/<attr name="android:(lStar)"[^>]*\/>/d; /<item name="android:(lStar)">[^<]*<\/item>/d; s/ android:lStar="[^"]*"//g'
    # aapt2-only shorthand <id name="x"/> -> aapt1's <item type="id" name="x"/>
    { grep -rl '<id name=' "$FILTERED/$name" || true; } \
      | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    RES_ARGS+=(-S "$FILTERED/$name")
  fi
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" -I "$FW" \
  --min-sdk-version 24 --target-sdk-version 34 \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$T/resources.ap_"

mkdir -p "$T/classes"
find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
touch "$STAMP"
echo "android-res.sh: $(wc -l < "$T/r-sources.txt") R classes, $(unzip -l "$T/resources.ap_" 2>/dev/null | tail -1 || true)"
