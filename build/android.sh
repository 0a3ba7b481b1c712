#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support library AARs that copy-dependencies put in
# TARGET/aar/{main,test}, puts their classes on the class paths (target/classes for main,
# target/test-classes for test), makes R and the resource apk with aapt, and writes the
# test_config.properties that Robolectric reads.
# Usage: build/android.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/tmp" src/main/assets

res_args=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    [ -d "$target/aar/$scope" ] || continue
    while IFS= read -r aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
    done < <(find "$target/aar/$scope" -name '*.aar' | sort)
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi
EOF
