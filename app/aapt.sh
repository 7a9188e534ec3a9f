#!/usr/bin/env bash
# Links the app's resources with each AAR's: R for the app and every library package, the
# resources apk, and Robolectric's test_config.properties pointing at both.
set -e
root=$(cd .. && pwd)
res=() packages=()
for aar in "$root"/aars/target/unpacked/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p target/generated-sources/aapt target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I "$1" -J target/generated-sources/aapt --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=cn.weldabex.gyoa
EOP
