#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied and puts their classes on the class
# path (test-only AARs on the test class path), runs Debian's aapt over the app's and the AARs' resources
# (R for com.dalvirel and each library package, and the resources apk that Robolectric reads), writes
# Robolectric's test config and BuildConfig.
set -euo pipefail
fw=$1
top=$(pwd)
t=$top/target
gen=$t/generated-sources/android
rm -rf "$t/aar-x" "$gen"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$gen/com/dalvirel"
res=()
pkgs=()
for aar in "$t"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar-x/$name
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    out=$t/test-classes
    [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF)
    done
    if [ "$out" = "$t/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 does not know the <id name="x"/> tag of newer AARs.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$fw" \
    -S src/main/res "${res[@]}" "${assets[@]}" -J "$gen" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" | grep -v 'nothing matches overlay file' || true
[ -f "$gen/com/dalvirel/R.java" ] || { echo "aapt failed" >&2; exit 1; }
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dalvirel
PROPS
cat > "$gen/com/dalvirel/BuildConfig.java" <<JAVA
package com.dalvirel;

public final class BuildConfig {
    public static final java.util.Date buildTime = new java.util.Date($(date +%s)000L);
}
JAVA
