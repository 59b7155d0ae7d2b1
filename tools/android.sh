#!/usr/bin/env bash
# Run by Maven in the initialize phase: puts the classes of the AAR dependencies (copied to
# target/aar) into target/classes, makes R for the app and every library package with aapt, and
# the resource APK and test_config.properties that Robolectric loads.
# $1: the Kotlin files (relative to src/main/java) that stay out of the build.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/kotlin-src" "$T/gen"
mkdir -p "$T/aars" "$T/classes" "$T/gen" "$T/test-classes/com/android/tools" src/main/res

# Kotlin compiles a copy of the sources without the files left out of the build.
cp -r src/main/java "$T/kotlin-src"
for f in ${1:-}; do rm -f "$T/kotlin-src/$f"; done

res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 reads neither AAPT2's <id> nor a format on a redeclared android: attr, and wants
        # ids that layouts use before their declaration written as @+id.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/(<attr name="android:[^"]*")\s+format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr \1/g' {} +
        find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -f "$T"/aar/*.aar

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    "${res[@]}" "${assets[@]}" -I "$FW" -J "$T/gen" --extra-packages "$extra" -F "$T/resources.ap_"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/gen/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.evnotix.videoplayer
PROPS
