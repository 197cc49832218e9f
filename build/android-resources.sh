#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes), and links every Android resource with
# Debian's aapt2 into target/xieli.ap_ and R classes (target/generated-sources/r). The ids of the
# committed chat.xieli.app.R are pinned through --stable-ids, and aapt2 writes its own R for the
# app under a throwaway package, so only the committed one is compiled.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/res-zips" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/res-zips" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

packages=com.getcapacitor.android
links=()
compile_res() { # folder, name
  if [ -d "$1" ] && [ -n "$(find "$1" -type f ! -name .gitkeep)" ]; then
    aapt2 compile --dir "$1" -o "$t/res-zips/$2.zip"
    links+=(-R "$t/res-zips/$2.zip")
  fi
}
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -qqo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$t/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$t/classes"
  done
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  compile_res "$dir/res" "$name"
done
rm -rf "$t/classes/META-INF"
compile_res node_modules/@capacitor/android/capacitor/src/main/res capacitor
compile_res src/main/res app

# Stable ids: every resource that the committed R.java names keeps the value given there (a
# style's dots stand as underscores in R).
awk '/static final class/ { type = $5 }
     /public static int/ { sub(/;/, "", $6); if (type == "style") gsub(/_/, ".", $4)
                           printf "chat.xieli.app:%s/%s = 0x%08x\n", type, $4, $6 }' \
  src/main/java/chat/xieli/app/R.java > "$t/stable-ids.txt"

aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  -A node_modules/@capacitor/android/capacitor/src/main/assets \
  --stable-ids "$t/stable-ids.txt" -o "$t/xieli.ap_" --java "$t/generated-sources/r" \
  --custom-package chat.xieli.generated --extra-packages "$packages" "${links[@]}"
rm -rf "$t/generated-sources/r/chat/xieli/generated"

# Robolectric reads the linked resources and assets from the .ap_.
printf 'android_resource_apk=%s\n' "$PWD/$t/xieli.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
