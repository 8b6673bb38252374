#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path,
# and links the app's resources with Debian's aapt into R.java and resources.ap_.
set -euo pipefail
out=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res_args=()
packages=(brirora.lib.social brirora.lib.showcase brirora.lib.iap brirora.lib.splash brirora.lib.bannervip lib.batalsoft.libmidi)
unpack() { # aar, classes folder
  local name; name=$(basename "$1" .aar)
  mkdir -p "$out/aar/$name"
  unzip -qo "$1" -d "$out/aar/$name"
  [ -f "$out/aar/$name/classes.jar" ] && unzip -qo "$out/aar/$name/classes.jar" -d "$2" -x 'META-INF/*'
  if [ -d "$out/aar/$name/res" ] && [ -n "$(ls -A "$out/aar/$name/res")" ]; then
    local r="$out/aar/$name/res"
    find "$r" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr )format="[^"]*" (name="android:)#\1\2#g' \
      -e '/android:lStar/d' {} +
    find "$r" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$r")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/aar/$name/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$out"/aars/*.aar; do [ -e "$a" ] && unpack "$a" "$out/classes"; done
for a in "$out"/aars-test/*.aar; do [ -e "$a" ] && unpack "$a" "$out/test-classes"; done
main_res=()
[ -d "$base/src/main/res" ] && main_res=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${main_res[@]}" ${res_args[@]+"${res_args[@]}"} "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
# androidx.core reads ColorStateListItem_android_lStar, which this aapt cannot link: alias it to the app attribute
find "$out/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=brirora.band.live.rock
PROPS
