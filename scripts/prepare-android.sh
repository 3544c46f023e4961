#!/usr/bin/env bash
# Build step run by Maven at generate-sources: mirrors the included sources, unpacks the AARs and
# compiles the app's and the AARs' resources with Debian's aapt into R classes and target/resources.ap_.
# Argument 1: the source files left out of the build (pom property excluded.sources).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
excluded=" $(echo ${1:-} | tr '\n' ' ') "

# 1. The included sources, as links under target/src.
rm -rf "$target/src"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while read -r f; do
  case "$excluded" in *" $f "*) continue ;; esac
  mkdir -p "$target/src/$(dirname "$f")"
  ln -s "$base/src/main/java/$f" "$target/src/$f"
done

# 2. Each AAR: classes into target/classes (test AARs into target/test-classes), resources kept aside.
res_args=()
packages=dataprivacy
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-unpacked"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    dest=$target/classes
    case "$name" in monitor-*|espresso-*) dest=$target/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
    fi
    touch "$dir/.done"
  fi
  case "$name" in monitor-*|espresso-*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done

# 3. aapt: R for the app and every AAR package, and the resource package Robolectric loads.
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"

# 4. Where Robolectric finds them.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cz.ixvofen.babyfeed
PROPS
