#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml):
#  1. unzips the classes of every AAR dependency onto the class path (Maven puts no AAR there),
#  2. makes R for the app and its five code packages, and the resources apk Robolectric reads, with Debian's aapt.
# Argument: the project folder.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
code_packages="com.talletia.smarthome:com.talletia.slfeedback:cn.com.talletia.rn:com.talletia.mifavor.widget:com.example.preimage"

unpack() { # unpack AAR DEST: classes into DEST, res into target/aar-res/NAME, prints the AAR's package
  local aar=$1 dest=$2 name; name=$(basename "$aar" .aar)
  local x=$t/aar-x/$name; rm -rf "$x"; mkdir -p "$x"
  unzip -qo "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$dest"
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    mkdir -p "$t/aar-res"; rm -rf "$t/aar-res/$name"; mv "$x/res" "$t/aar-res/$name"
    # aapt v1 reads neither <id name=".."/> nor format= on <attr name="android:..">
    find "$t/aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1
  fi
}

mkdir -p "$t/classes" "$t/test-classes"
packages=$code_packages; res_args=()
for aar in "$t"/aars/main/*.aar; do
  [ -f "$aar" ] || continue
  p=$(unpack "$aar" "$t/classes")
  if [ -n "$p" ]; then packages=$packages:$p; res_args+=(-S "$t/aar-res/$(basename "$aar" .aar)"); fi
done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$t/aars/main/$(basename "$aar")" ] && unpack "$aar" "$t/test-classes" >/dev/null
done

mkdir -p "$t/generated-sources/r"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_"
