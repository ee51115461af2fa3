#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build dir>/aars, keeps their jars for javac and the tests, and
# compiles the project's res/ with every AAR's res/ in one aapt run, which writes R for
# so.plotline.insights and for each library package. Run by exec-maven-plugin in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
target=${1:-$top/target}
jars=$target/aar-jars
unpacked=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars"
exec 9> "$target/resources.lock"
flock 9

# The AARs are unpacked again only when their set changes.
current=$(cd "$target/aars" && ls *.aar 2>/dev/null | sort || true)
if [ -n "$current" ] && [ "$current" != "$(cat "$unpacked/.aars" 2>/dev/null)" ]; then
    rm -rf "$jars" "$unpacked" "$target/resources.ap_"
    mkdir -p "$jars" "$unpacked" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
    for aar in "$target"/aars/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$unpacked/$name
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$jars/$name.jar"
        for lib in "$dir"/libs/*.jar; do
            [ -f "$lib" ] && cp "$lib" "$jars/$name-$(basename "$lib")"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name=...> in values, a format on an android: attr, and forward @id/
            # references in layouts.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' \
                -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    done
    echo "$current" > "$unpacked/.aars"
fi
# Copied AARs are removed once unpacked, so a changed version never leaves two behind.
rm -f "$target"/aars/*.aar
if [ -f "$target/resources.ap_" ] && [ -z "$(find "$top/src/main/res" "$top/src/main/AndroidManifest.xml" "$0" -newer "$target/resources.ap_")" ]; then
    exit 0
fi

res=(-S "$top/src/main/res")
packages=()
for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# One manifest-only jar whose Class-Path lists the AAR jars, for surefire's class path.
{
    echo "Manifest-Version: 1.0"
    echo "Class-Path: "
    for jar in "$jars"/*.jar; do
        [ "$(basename "$jar")" = classpath.jar ] || echo "  $(basename "$jar")"
    done
} > "$target/classpath.mf"
rm -f "$jars/classpath.jar"
jar cfm "$jars/classpath.jar" "$target/classpath.mf"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=so.plotline.insights
EOF
