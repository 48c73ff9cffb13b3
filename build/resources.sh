#!/usr/bin/env bash
# Compiles src/main/res with the AARs' resources (copied by the pom into target/aars) using
# Debian's aapt, into R.java for the app, for com.elravex and for each AAR package, and into the
# resource package that Robolectric loads. Also puts the AARs' classes into target/classes, which
# is on every class path of the build, and those of the tests' AARs into target/test-classes.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$target/aar-classes.done" ]; then
    mkdir -p "$target/classes"
    for aar in "$aars"/*.aar; do
        unzip -qo "$aar" -d "${aar%.aar}"
        unzip -qo "${aar%.aar}/classes.jar" -d "$target/classes" -x 'META-INF/*'
    done
    mkdir -p "$target/test-classes"
    for aar in "$aars"/test/*.aar; do
        unzip -qo "$aar" classes.jar -d "${aar%.aar}"
        unzip -qo "${aar%.aar}/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
    done
    touch "$target/aar-classes.done"
fi

res_args=(-S "$base/src/main/res")
packages=com.elravex
for dir in "$aars"/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"

# Where Robolectric finds the manifest and the compiled resources.
config=$target/generated-resources/robolectric/com/android/tools
mkdir -p "$config" "$target/assets"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.dorteren.gift.secret
PROPS
