#!/usr/bin/env bash
# Unpacks the aar dependencies (classes into target/classes, test-scope ones into
# target/test-classes) and compiles the app's resources with theirs through Debian's aapt:
# R.java for the app and for every aar with resources, and target/resources.ap_ for Robolectric.
# usage: aapt.sh AARS_DIR TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
aars=$1 target=$2 framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # aar, classes folder
    local dir=$aars/unpacked/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$dir"
}

res=() packages=()
for aar in "$aars"/main/*.aar; do
    dir=$(unpack "$aar" "$target/classes")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$aars"/test/*.aar; do
    [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" >/dev/null
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
if ! out=$(aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
        -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" -I "$framework" \
        --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1); then
    echo "aapt failed: $out" >&2
    exit 1
fi
