#!/bin/bash
# Called by Maven (pom.xml, generate-sources). Installs aapt and the framework resources when they
# are missing, unpacks the AARs that the dependency plugin copied to target/aar, puts their classes
# on the class path (target/classes; the test AARs in target/test-classes) and compiles
# src/main/res with every AAR's res/ through Debian's aapt: R.java for the app and for each library
# package, and the resource table that Robolectric loads.
set -e
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f $framework ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
[ ${#missing[@]} = 0 ] || bash apt-install.sh "${missing[@]}"

res=() pkgs=
for kind in main test; do
    out=target/classes
    [ $kind = test ] && out=target/test-classes
    mkdir -p $out
    for aar in target/aar/$kind/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
        done
        if [ $kind = main ]; then
            if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        fi
    done
done
rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $framework --extra-packages "${pkgs#:}" \
    -J target/generated-sources/r -F target/resources.ap_
# The C2D_MESSAGE permission makes aapt write a Manifest.java too; the app has its own.
find target/generated-sources/r -name Manifest.java -delete
