#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# copied into target/aar (the app's) and target/test-aar (the tests'): their classes go into
# target/classes or target/test-classes, and Debian's aapt makes R for the app and for every AAR's
# package from all their resources, with target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
resources=() packages=()
for aar in target/aar/*.aar target/test-aar/*.aar; do
    dir=target/unpacked/$(basename "$aar" .aar)
    classes=target/classes
    [[ $aar == target/test-aar/* ]] && classes=target/test-classes
    rm -rf "$dir"
    mkdir -p "$dir" "$classes"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
