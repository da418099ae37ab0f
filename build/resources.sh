#!/usr/bin/env bash
# Called by the Maven build. Maven puts no AAR on a class path, so this unpacks the AARs that
# copy-dependencies left in target/aar and puts their classes into target/classes; then Debian's
# aapt runs over the app's and the libraries' resources (R.java and the resources APK), and
# Robolectric is told where the manifest and that APK are. With "test", it puts the test-only
# AARs' classes (androidx.test) into target/test-classes instead.
# AndroidX resources clash with the support library's, so AndroidX packages get their R from
# the support resources through --extra-packages.
set -euo pipefail
target=$PWD/target
unpack() { # unpack AAR_DIR CLASSES_DIR: unzips each AAR beside itself, its jars into CLASSES_DIR
    for file in $(find "$1" -name '*.aar' | sort); do
        local aar=${file%.aar}
        rm -rf "$aar" && unzip -qo "$file" -d "$aar"
        for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
            [[ -f $jar ]] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        echo "$aar"
    done
}
if [[ $1 == test ]]; then
    mkdir -p "$target/test-classes"
    unpack "$target/aar-test" "$target/test-classes" > /dev/null
    exit 0
fi
framework=$1
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in $(unpack "$target/aar" "$target/classes"); do
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
    [[ $aar == */aar/androidx/* || ! -d $aar/res ]] || res+=(-S "$aar/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
PROPS
