#!/usr/bin/env bash
# Makes R.java (for the app and for each library package) and the resource apk with Debian's aapt
# (v1), from the app's resources and those of the unpacked AARs.
# Usage: android-resources.sh <target dir> <src/main dir> <unpacked AARs dir>
set -euo pipefail
target=$1
main=$2
unpacked=$3
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"

res_args=(-S "$main/res")
packages=()
for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -0 wav \
    -M "$main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -A "$main/assets" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"
