#!/usr/bin/env bash
# Build step that pom.xml runs before compiling. Maven puts no AAR on a class path and makes no
# Android resources, so this step:
#  - puts the classes of each AAR that Maven copied to target/aar into target/classes;
#  - links the app's resources (src/main/res) with those of the AARs by Debian's aapt, against
#    Debian's framework-res.apk, into target/resources.ap_, and writes the R classes of the AARs
#    that use their resources into target/generated-sources/aapt;
#  - tells Robolectric where that resource APK and the manifest are (test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
rm -rf "$target/aar-unpacked" "$target/aar-res" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"

packages=()
res_args=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    cp -r "$dir/res" "$target/aar-res/$name"
    res_args+=(-S "$target/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"

# Android 10's aapt knows neither the <id> tag nor attributes newer than its framework.
find "$target/aar-res" -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=air.com.wdtl.scs.diagnostic.mobile
PROPS
