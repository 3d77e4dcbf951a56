#!/usr/bin/env bash
# Maven puts no AAR on a class path. Run by the build in generate-sources: unpacks each AAR's
# classes into target/classes (compile scope) or target/test-classes (test scope), builds the
# Android resources and the libraries' R classes with Debian's aapt, and writes the config that
# Robolectric reads from the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
work=target/aar
rm -rf "$work" target/generated-sources/r
mkdir -p "$work" target/classes target/test-classes target/generated-sources/r
res=()
packages=()

unpack() {
    [ -s "$1" ] || return 0
    local aars aar dir jar
    IFS=: read -ra aars < "$1" || true
    for aar in "${aars[@]}"; do
        dir="$work/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        [ "$3" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 knows no <id name="…"/> tag in values.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack target/aar-compile.txt target/classes main
unpack target/aar-test.txt target/test-classes test

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -m -J target/generated-sources/r \
    --custom-package "${packages[0]}" ${extra:+--extra-packages "$extra"} \
    -F target/resources.ap_

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.sydemex.latu_cloud
PROPS
