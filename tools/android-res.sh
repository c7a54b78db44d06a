#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, compiles resources with
# Debian's aapt (v1) and writes Robolectric's test_config.properties.
#   $1 = project base dir, $2 = build dir (target)
set -euo pipefail
BASE=$1
OUT=$2
APP_PKG=tw.com.ixtator.tcat
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

explode() {   # $1 = dir of *.aar, $2 = where classes go
  local src=$1 classes=$2 f d
  mkdir -p "$classes"
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    d="$OUT/aar/exploded/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
    done
    echo "$d"
  done
}

MAIN_AARS=$(explode "$OUT/aar/main" "$OUT/classes")
explode "$OUT/aar/test" "$OUT/test-classes" >/dev/null
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in $MAIN_AARS; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS="$BASE/src/main/assets"                  # git keeps no empty dir: fall back
[ -d "$ASSETS" ] || { ASSETS="$OUT/empty-assets"; mkdir -p "$ASSETS"; }
APK="$OUT/resources.ap_"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$APK"

CFG="$OUT/test-classes/com/android/tools/test_config.properties"
mkdir -p "$(dirname "$CFG")"
cat > "$CFG" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_custom_package=$APP_PKG
PROPS
