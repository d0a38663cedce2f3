#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project folder, after maven-dependency-plugin copied the AARs into
# target/aar and target/aar-test:
# - unpacks each AAR once into target/aars/<name>, and its classes.jar and libs/*.jar into target/classes
#   (test AARs into target/test-classes), which Maven puts first on the class paths;
# - compiles src/main/res with the AARs' res folders into target/resources.apk, with Debian's aapt;
# - compiles the libraries' R classes into target/classes (the app keeps its own src/main/java/.../R.java);
# - writes the Robolectric config that points at that apk.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools

unpack() { # aar, classes folder
  local d=$t/aars/$(basename "$1" .aar)
  [ -d "$d" ] && return
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  # aapt v1 does not know the <id name="x"/> shorthand of newer library resources
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  return 0
}
for a in $t/aar/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar-test/*.aar; do unpack "$a" $t/test-classes; done

res=() packages=()
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

# android:lStar is API 31; Debian's framework-res is API 29: a two-file "android" package declares it
aapt package -f -x -M build/lstar/AndroidManifest.xml -S build/lstar/res -F $t/lstar.apk

# the tests start androidx.activity.ComponentActivity (createComposeRule), so the apk's manifest names it too
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" />\n    </application>#' \
  src/main/AndroidManifest.xml > $t/AndroidManifest.xml
grep -q androidx.activity.ComponentActivity $t/AndroidManifest.xml

rm -rf $t/generated-sources/r
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $t/lstar.apk -I $framework \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J $t/generated-sources/r -F $t/resources.apk 2>&1 | { grep -v 'ResourceType W' || true; } # harmless lStar count warnings
rm $t/generated-sources/r/com/quavidex/santoriu/R.java
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name '*.java')

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.quavidex.santoriu
EOF
