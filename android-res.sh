#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aar, puts their
# classes on the class paths, makes the R classes and resources.ap_ with Debian's aapt, and tells
# Robolectric where they are.
set -e
cd "$(dirname "$0")/target"
T=$(pwd); res=; pk=
for t in main test; do
  c=classes; [ $t = test ] && c=test-classes
  mkdir -p $c
  for a in aar/$t/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && jar xf "$T/$a")
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && (cd $c && jar xf "$T/$j"); done
    [ $t = main ] || continue
    pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
    [ -d $d/res ] || continue
    # Android 10's aapt rejects <id name="x"/> in values.
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pk#:}" -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" \
  "$(dirname "$T")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
