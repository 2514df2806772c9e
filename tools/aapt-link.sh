#!/usr/bin/env bash
# Links src/main/res with the libraries' resources in one aapt (v1) run. It writes R.java for the
# app's package and every other package whose R the code or a library reads
# (app/target/generated-sources/r), the resource package Robolectric loads
# (app/target/resources.ap_), and the test_config.properties that points Robolectric at both.
set -euo pipefail
root="$1"      # the project's root
target="$2"    # app/target
libs="$root/libs/target"
framework=/usr/share/android-framework-res/framework-res.apk
extra="com.apps.vpn:$(cat "$libs/aar-packages.txt")"
args=(-S "$root/src/main/res")
while read -r res; do args+=(-S "$res"); done < "$libs/aar-res.txt"
args+=(-S "$libs/aar-ids/res")
assets="$root/src/main/assets"
[ -d "$assets" ] || { assets="$target/assets"; mkdir -p "$assets"; }
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" -A "$assets" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=app.pnd.fourg
PROPS
