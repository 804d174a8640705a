#!/usr/bin/env bash
# Puts the androidx AARs' classes on the class path (unzipped, copied into target/classes), links
# src/main/res with the AARs' res through Debian's aapt (R classes + resource apk), and writes
# Robolectric's test_config.properties. Called by the pom in generate-sources.
set -euo pipefail
target="$1"; root="$(pwd)"
aars="$target/aars"; work="$target/aar"; gen="$target/generated-sources/r"
mkdir -p "$target/test-classes/com/android/tools" "$gen"
if [ ! -f "$work/.done2" ]; then
  rm -rf "$work" "$target/aar-classes"; mkdir -p "$work" "$target/aar-classes"
  for a in "$aars"/*.aar; do
    n="$(basename "$a" .aar)"; d="$work/$n"
    unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$target/aar-classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$target/aar-classes" || true; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 10 reads neither <id name=".."/> nor android:lStar.
      { grep -rl --include=*.xml -e '<id name=' -e 'android:lStar' "$d/res" || true; } | while read -r f; do
        sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
               -e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' \
               -e 's|"android:lStar"|"android_lStar"|g' "$f"
      done
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 > "$d/.pkg"
    fi
  done
  touch "$work/.done2"
fi
# A fresh class output each build, so no class of an excluded or deleted source lingers.
rm -rf "$target/classes"; cp -r "$target/aar-classes" "$target/classes"
resargs=(); pkgs=()
for d in "$work"/*/; do
  if [ -f "$d/.pkg" ]; then resargs+=(-S "$d/res"); pkgs+=("$(cat "$d/.pkg")"); fi
done
extra="$(IFS=:; echo "${pkgs[*]}")"
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  "${resargs[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.apk" >/dev/null
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=in.fenvatia.fusionhotspot
PROPS
