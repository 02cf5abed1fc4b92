#!/usr/bin/env bash
# Runs in generate-sources, after copy-dependencies has put the AARs in target/aar/<scope>/.
# Unzips each AAR's classes into target/classes (target/test-classes for test scope), then links the
# manifest, src/main/res and the libraries' res with Debian's aapt into target/resources.apk. Only the
# libraries' R classes are written (target/generated-sources/r): the app's R.java is hand-written.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
res=()
for aar in target/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    out=target/classes; [ "$scope" = test ] && out=target/test-classes
    rm -rf "$dir"; mkdir -p "$dir" "$out"
    (cd "$dir" && jar xf "$top/$aar" classes.jar res)
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$top/$dir/classes.jar")
    if [ "$scope" != test ] && [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name=…/>; android:lStar (API 31) is missing from Debian's API 29
        # framework-res, so it becomes a local float attribute of the same styleable field name.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res+=(-S "$dir/res")
    fi
done
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -F target/resources.apk -J target/generated-sources/r --custom-package androidx.media3.ui \
    --extra-packages androidx.media3.exoplayer:androidx.core:androidx.recyclerview:androidx.media:androidx.customview.poolingcontainer:androidx.lifecycle.runtime
