#!/usr/bin/env bash
# Runs in Maven's generate-sources phase. Maven copies the AARs and jars of the copy-android
# execution to target/deps but puts no AAR on a class path, and no Android build runs here, so:
# - every AAR's classes.jar and libs/*.jar, and each plain jar, are unpacked into target/classes,
#   which reaches the Kotlin compiler, kapt and surefire;
# - Debian's aapt compiles the app's res with the AARs' res into target/resources.ap_, with R for
#   io.evtetia.app and for each library package;
# - test_config.properties points Robolectric at that apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
C=$T/classes
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/generated-sources/r" "$C/com/android/tools"
res=()
pkgs=()
for f in "$T"/deps/*.aar "$T"/deps/*.jar; do
    d="$T/aars/$(basename "${f%.*}")"
    jars=("$f")
    if [[ $f == *.aar ]]; then
        # unzip exits 11 when a pattern matches nothing, as libs/* does for most AARs.
        unzip -qqo "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" || [[ $? == 11 ]]
        jars=("$d"/classes.jar "$d"/libs/*.jar)
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        if [[ -d $d/res ]]; then
            # aapt 1 knows neither <id name=.../> nor the attributes of API 30 and up; Glance's layout-v31/v33 use none.
            find "$d/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\)$' ! -name 'layout-*' -exec rm -rf {} +
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr name="android:lStar"\s*\/>//g' {} +
            res+=(-S "$d/res")
        fi
    fi
    for j in "${jars[@]}"; do
        [[ ! -f $j ]] || unzip -qqo "$j" -d "$C"
    done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$C/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=io.evtetia.app
PROPS
rm -f "$C/module-info.class"
