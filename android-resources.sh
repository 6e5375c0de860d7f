#!/bin/sh
# Builds what Gradle's Android plugin would: puts the AARs' classes on the class path, links the
# app's, Capacitor's and the AARs' resources with aapt, and writes the libraries' R classes.
# Run by Maven (generate-sources) from the project folder; $1 is Capacitor's src/main.
set -e
cap="$1"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/r" "$t/assets" "$t/lstar"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/assets" "$t/lstar/res/values"
res="" pkgs="com.getcapacitor.android"
for aar in "$t"/aar/*.aar; do
  d="$t/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # This aapt predates aapt2's <id name="x"/> in values files.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
# framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core uses.
cat > "$t/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$t/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$fw" -F "$t/lstar/lstar.apk"
cp -r "$cap/assets/." "$t/assets/"
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" $res -I "$fw" -I "$t/lstar/lstar.apk" -A "$t/assets" \
  --extra-packages "$pkgs" -m -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R is src/main/java/com/dorreno/semestero/R.java, whose ids public.xml pins.
rm -f "$t/generated-sources/r/com/dorreno/semestero/R.java"
