#!/usr/bin/env bash
# Android part of the build, run by Maven (generate-sources): unpacks the support AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class paths, and runs
# aapt over the app's and the libraries' resources: the R classes, target/resources.ap_ (with the
# ffmpeg asset) and the config that tells Robolectric where these are.
# Argument: the framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

res_args=()
packages=()
for scope in main test; do
    classes=$t/classes
    [ $scope = test ] && classes=$t/test-classes
    for aar in $(find $t/aars/$scope -name '*.aar' | sort); do
        dir=$t/aar/$(dirname "${aar#$t/aars/}" | tr / .)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $classes
        done
        if [ $scope = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A stubs/assets \
    -I "$framework" -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.teldavan.musiccutter
EOF
