#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the served AARs onto the class path and
# makes R and the resource package with Debian's aapt, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/unpacked $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt

unpack() { # aar, classes dir
    local aar=$1 out=$T/unpacked/$(basename "$1" .aar)
    if [ ! -d "$out" ]; then
        mkdir -p "$out" && unzip -qo "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$2" 2>/dev/null || true
        done
    fi
    echo "$out"
}

res_args=() asset_args=() packages=()
for aar in $T/aars/*.aar; do
    out=$(unpack "$aar" $T/classes)
    [ -d "$out/res" ] && res_args+=(-S "$out/res")
    [ -d "$out/assets" ] && asset_args+=(-A "$out/assets")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    if [ -f "$out/classes.jar" ] && [ "$(unzip -p "$out/classes.jar" | grep -a -c "${pkg//.//}/R\\$" || true)" -gt 0 ]; then
        packages+=("$pkg")
    fi
done
for aar in $T/test-aars/*.aar; do
    [ -f "$aar" ] && unpack "$aar" $T/test-classes > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" "${asset_args[@]}" --extra-packages "$extra" \
    -J $T/generated-sources/aapt -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.soltevik
PROPS
