#!/usr/bin/env bash
# Does the Android build steps Maven lacks, at generate-sources (run from the project root):
#  - unpacks every AAR in target/aar and puts its classes into target/classes (on the compile and test class paths);
#  - rewrites a copy of each AAR's aapt2 resources into a form Debian's aapt 1 links;
#  - links src/main/res, src/main/assets and the manifest with them into R.java (for the app, cyberlib and every
#    library package) and target/resources.ap_, and tells Robolectric where they are (test_config.properties).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    packages+=("$pkg")
    out="$T/aar-res/$name"
    cp -r "$dir/res" "$out"
    # folders qualified -v30 and above are aapt2-only
    find "$out" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    python3 build/aapt1-rewrite.py "$out"
    res_args+=(-S "$out")
done

extra=$(IFS=:; echo "com.dormerex.cyberlib:${packages[*]}")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar on SDK 31+; aapt 1 has no android:lStar
core_r="$T/generated-sources/r/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
    sed -i 's/\(public static final int ColorStateListItem_lStar\) *= *\([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
fi

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.dormerex.flexassist
EOF
