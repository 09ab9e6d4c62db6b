#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after maven-dependency-plugin copied the AARs to target/aar/{main,test}).
# 1) puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping into target/classes
#    (main AARs) or target/test-classes (test-only AARs);
# 2) runs aapt over app res + every AAR's res: R.java for io.github.evrito.hyperhand, for
#    io.github.evrito.hyperhand.glass (the smart-key and credits screens) and every library package,
#    and a resource apk for Robolectric;
# 3) writes com/android/tools/test_config.properties so Robolectric finds manifest + resource apk.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

S_ARGS=(-S src/main/res)
PKGS=(io.github.evrito.hyperhand.glass)
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar-x/$scope/$(basename "$aar" .aar)/
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      # aapt (v1) does not know the AAPT2 shorthand <id name="x"/>, and its framework-res (API 29)
      # lacks android:lStar (API 31), referenced by androidx.core's ColorStateListItem styleable
      find "$d" -path '*/res/values*' -name '*.xml' -exec \
        sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && S_ARGS+=(-S "${d}res")
    pkg=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  done
done

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${S_ARGS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/app-resources.ap_"

CFG=$T/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-resources.ap_
android_custom_package=io.github.evrito.hyperhand
PROPS
