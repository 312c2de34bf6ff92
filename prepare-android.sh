#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AndroidX closure that the pom fetched
# into target/androidx onto target/classes, makes every library's R class with aapt (v1, Debian's)
# and points Robolectric at the app's manifest and resources.
set -euo pipefail
T=target
AAR=$T/aar
CLASSES=$T/classes
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $T/.unpacked ]; then
  rm -rf $AAR && mkdir -p $AAR $CLASSES
  for f in $T/androidx/*.aar; do
    d=$AAR/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $CLASSES; fi
    done
    # aapt v1 reads neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  done
  for j in $T/androidx/*.jar; do unzip -qo "$j" -d $CLASSES; done
  touch $T/.unpacked
fi

res=()
packages=()
for d in $AAR/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf $GEN && mkdir -p $GEN
aapt package -f -m --auto-add-overlay -I $FRAMEWORK -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -F $T/resources.ap_ -J $GEN --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its hand-written R (src/main/java), whose ids res/values/public.xml pins.
rm $GEN/com/selrabex/timer/R.java
find $GEN -name '*.java' > $T/r-sources.txt
javac -nowarn -proc:none -d $CLASSES @$T/r-sources.txt

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
