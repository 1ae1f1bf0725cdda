#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aars: classes onto target/classes, resources through
# Debian's aapt into R classes (target/generated-sources/r) and target/resources.ap_, and the
# Robolectric config that points at them.
set -euo pipefail
base=$1
t=$base/target
rm -rf "$t/aar" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
pkgs=()
resdirs=()
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  mkdir -p "$d"
  unzip -qo "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$d" || [ $? -eq 11 ]
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$t/classes" || [ $? -eq 11 ]
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$t/aar-res/$n"
    find "$t/aar-res/$n" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resdirs+=(-S "$t/aar-res/$n")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resdirs[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
# The app's own R class is src/main/java/com/zenribex/R.java (its ids pinned by public.xml).
rm -f "$t/generated-sources/r/com/zenribex/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.zenribex
CFG
