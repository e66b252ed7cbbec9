#!/usr/bin/env bash
# Android part of the Maven build (run at generate-sources with the target dir as $1):
# - puts each AAR's classes.jar and libs/*.jar on the class paths (unzipped into classes/ or test-classes/);
# - builds the resource package with Debian's aapt from src/main/res and the AARs' resources, and the
#   R classes of the libraries' packages (the app keeps its committed R.java);
# - writes the test config that tells Robolectric where the manifest and resource package are.
set -euo pipefail
T=$(realpath "$1"); B=$(realpath "$(dirname "$0")/..")
stamp=$T/aar/.done
if [ -f "$stamp" ] && [ "$stamp" -nt "$B/pom.xml" ] && [ -z "$(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" -newer "$stamp")" ]; then
  exit 0
fi
rm -rf "$T/aar" "$T/generated-sources/r"; mkdir -p "$T/aar/res" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
pkgs=(); sres=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar/$n
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA'; done
    if [ $scope = compile ] && [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      [ -d "$d/res" ] && sres+=(-S "$d/res")
    fi
  done
done
# Two forms aapt v1 rejects: the <id name="x"/> shorthand, and the API 31 attr android:lStar.
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d'
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${sres[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm "$T/generated-sources/r/com/fentato/phone/R.java"
# androidx.core's code still reads the dropped attr's index.
sed -i 's/public static final class styleable {/&\n    public static final int ColorStateListItem_android_lStar = R.styleable.ColorStateListItem_lStar;/' \
  "$T/generated-sources/r/androidx/core/R.java"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
touch "$stamp"
