#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that copy-dependencies left in
# target/aars on the class path (main ones in target/classes, test-only ones in target/test-classes),
# and has Debian's aapt make the R classes of the app and of the AARs with resources, and the
# resources apk (resources, manifest and assets) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
a=$t/aars
rm -rf "$a/x"
mkdir -p "$a/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$a"/test/*.aar; do
    n=$(basename "$aar" .aar)
    d=$a/x/$n
    unzip -qo "$aar" -d "$d"
    out=$t/test-classes
    if [ -e "$a/main/$n.aar" ]; then out=$t/classes; fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$out" = "$t/classes" ] && [ -d "$d/res" ]; then
        # aapt takes no aapt2 <id name="x"/>.
        find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.apk"
