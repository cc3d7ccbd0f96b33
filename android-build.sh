#!/bin/bash
# The Android build steps Maven lacks, run by pom.xml: unpacks the AARs that it copied to
# target/aar (their classes to the class path, androidx.test's to the tests' only), has aapt
# write R and the packaged resources, and tells Robolectric where these are.
set -e
T=$PWD/target
res=(-S src/main/res) pkgs=()
for f in "$T"/aar/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && unzip -q "$f" -d "$d"
    case $f in */androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    unzip -q -o "$d/classes.jar" -d "$out"
    if [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=tr.com.selvitra
END
