#!/usr/bin/env bash
# Build step that Maven runs at generate-sources: Maven puts no AAR on a class path, so the AARs
# that it copied to target/aar are unpacked here onto the class paths, and R is made from
# src/main/res and the AARs' res with Debian's aapt (apt-get install aapt android-framework-res).
set -eu
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r aar/x
res=()
packages=()
unpack() { # aar, class directory
    local x="aar/x/$(basename "$1" .aar)"
    rm -rf "$x" && mkdir -p "$x" && unzip -q -o "$1" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
    # androidx appcompat's res repeat support's name for name, and aapt refuses both together
    case "$x" in */androidx.*) ;; *) [ -d "$x/res" ] && res+=(-S "$x/res") ;; esac
    return 0
}
for aar in aar/main/*.aar; do
    unpack "$aar" classes
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
for aar in aar/test/*.aar; do
    [ -f "aar/main/$(basename "$aar")" ] || unpack "$aar" test-classes
done
