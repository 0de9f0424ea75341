#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class path (target/classes), makes R with Debian's aapt and writes Robolectric's test config.
set -euo pipefail
target=$1
base=$(pwd)
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  dir=$aar/$name
  if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$f" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  case "$name" in
    appcompat-v7|android-times-square|drag-sort-listview) res_args+=(-S "$dir/res") ;;
  esac
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat:com.squareup.timessquare:com.mobeta.android.dslv
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.pririrex.diabetes.mymedtronicconnect
PROPS
