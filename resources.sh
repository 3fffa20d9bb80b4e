#!/usr/bin/env bash
# Run by Maven: unpacks the AARs, puts their classes in target/classes, makes R and the resources
# apk with aapt, and tells Robolectric where they are.
set -e
cd target
mkdir -p generated-sources/r test-classes/com/android/tools
res=()
packages=()
for aar in dependency/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
manifest=$(realpath ../src/main/AndroidManifest.xml)
aapt package -f -m --auto-add-overlay -M "$manifest" -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$PWD/resources.apk" \
    > test-classes/com/android/tools/test_config.properties
