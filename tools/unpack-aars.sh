#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that libs/target/aars holds, for the app module:
#  - each classes.jar (and libs/*.jar) is merged into libs/target/classes, so the libs module's
#    output puts the libraries' classes on the app's compile and test class paths;
#  - each res/ folder goes to libs/target/aar/<name>/res, rewritten where Debian's aapt v1 refuses
#    it: <id name="x"/> becomes <item type="id" name="x"/>, and android: attrs lose a format;
#  - every @+id/ of those folders is declared in libs/target/aar-ids/res (given to aapt last);
#  - libs/target/aar-packages.txt gets the libraries' packages, libs/target/aar-res.txt their res folders.
set -euo pipefail
target="$1"
out="$target/aar"
rm -rf "$out" "$target/aar-ids"
mkdir -p "$out" "$target/classes" "$target/aar-ids/res/values"
packages=()
: > "$target/aar-res.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
      s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
    echo "$dir/res" >> "$target/aar-res.txt"
  fi
done
# Ids that layouts use as @id/x before any @+id/x (material) are declared once, in a folder of their own.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  { grep -rhoE "@\+id/[A-Za-z0-9_.]+" "$out"/*/res "$target/../../src/main/res" 2>/dev/null || true; } \
    | sed 's/@+id\///' | sort -u | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$target/aar-ids/res/values/ids.xml"
printf '%s\n' "${packages[@]}" | sort -u | paste -sd: > "$target/aar-packages.txt"
