#!/usr/bin/env bash
# Build step (generate-sources): makes the support library's AARs usable by javac and Robolectric, and runs
# Debian's aapt over the app's and the AARs' resources to write the R classes and the resource package.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$unpacked" "$target/classes" "$gen" "$target/test-classes/com/android/tools"
res_args=()
packages=ae.pelnomex.AmtExtensions
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$name" in
        androidx.test.*)
            # Test-only AARs: their classes go on surefire's class path, not into the app.
            [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$aars/$name.jar"
            continue ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_custom_package=ae.pelnomex.maringan
EOF
