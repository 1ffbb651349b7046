#!/usr/bin/env bash
# Unpacks the aars that maven-dependency-plugin copied, puts their classes on the class path,
# makes R with Debian's aapt from src/main/res and every aar's res, and tells Robolectric where the app is.
# Arguments: build folder, classes folder, test classes folder.
set -euo pipefail
target=$1 classes=$2 test_classes=$3
base=$(pwd)
mkdir -p "$classes" "$test_classes/com/android/tools" "$target/generated-sources/r"
cd "$target/aar"
res_args=() packages=()
for aar in *.aar; do
    name=${aar%.aar}
    if [ ! -d "$name" ] || [ "$aar" -nt "$name" ]; then
        rm -rf "$name" && mkdir "$name" && unzip -qo "$aar" -d "$name"
    fi
    if [ -f "$name/classes.jar" ]; then
        case $name in
            androidx.test.*) unzip -qo "$name/classes.jar" -d "$test_classes" ;;
            *) unzip -qo "$name/classes.jar" -d "$classes" ;;
        esac
    fi
    if [ -d "$name/res" ] && [[ $name != androidx.test.* ]]; then
        res_args+=(-S "$target/aar/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$name/AndroidManifest.xml" | head -1)")
    fi
done
cd "$base"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=my.com.jallevo.pcartv2
PROPS
