#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to TARGET/aar (their classes
# into TARGET/classes), links their resources with the manifest through Debian's aapt into R
# classes and TARGET/resources.apk, and builds the engine stand-in into TARGET/native.
# Usage: prepare.sh TARGET JAVA_HOME
set -euo pipefail
target=$1
java_home=$2
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/native"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # This aapt rejects <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.apk"

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libicoapp.so" stubs/engine/icoapp.c
