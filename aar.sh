#!/usr/bin/env bash
# Run by Maven (pom.xml) after it copied the AARs to target/aar: their classes go to target/classes;
# their resources and the app's are built by Debian's aapt into target/app.ap_, which Robolectric
# reads; the libraries' R classes are compiled to target/classes.
set -e
cd target
rm -rf res gen && mkdir -p classes/com/android/tools gen res
dirs= pkgs=
for aar in aar/*.aar; do
    d=res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d classes
    [ -d "$d/res" ] || continue
    # aapt knows Android 10 only: drop newer resource sets and what it cannot read.
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's|<attr name="android:lStar"/>||' -e 's|<id name=|<item type="id" name=|' {} +
    dirs="$dirs -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $dirs \
    -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ \
    -J gen --custom-package androidx.appcompat --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/app.ap_" > classes/com/android/tools/test_config.properties
