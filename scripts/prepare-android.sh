#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AndroidX AARs that
# Maven copied to target/aar, puts their classes on the class paths, and runs Debian's aapt to
# make R.java and the resource table (target/resources.ap_) that Robolectric loads.
set -euo pipefail
framework_res="$1"
target=target
out="$target/aar-unpacked"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$out/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    dest="$target/classes"
    [ "$scope" = test ] && dest="$target/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$dest"; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      fixed="$out/res-$name"
      if [ ! -d "$fixed" ]; then
        cp -r "$dir/res" "$fixed"
        find "$fixed" -name '*.xml' -exec sed -i \
          -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
          -e '/<attr name="android:lStar"\s*\/>/d' {} +
      fi
      res_args+=(-S "$fixed")
    fi
    if [ "$scope" = main ] && [ -f "$dir/AndroidManifest.xml" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=com.garvalin.attendance
PROPS
