#!/usr/bin/env bash
# Unpacks each AAR dependency: its classes (classes.jar and libs/*.jar) into target/classes, the
# rest into target/aar-unpacked/<name>, with the resource rewrites that aapt v1 needs.
# Usage: unpack-aars.sh <target dir>
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/classes"
mkdir -p "$unpacked" "$target/classes"
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=""/>, nor format= on android: attrs, nor @id/ to a new id.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    fi
done
rm -f "$target/classes/META-INF/MANIFEST.MF"
