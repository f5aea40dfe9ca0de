#!/bin/bash
# Called by pom.xml: unpacks the AARs onto the class path, fixes what aapt v1 rejects in their
# resources, makes R and target/app.apk with aapt and points Robolectric at that apk.
set -e
cd "$(dirname "$0")/.."
T=target; A=$T/aar
for f in $T/aars/*.aar; do mkdir -p $A/$(basename $f .aar); unzip -qo $f -d $A/$(basename $f .aar); done
for j in $A/*/classes.jar $A/*/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
sed -i 's/<id name=/<item type="id" name=/g; s/format="[^"]*" *name="android:/name="android:/g' $A/*/res/values*/*.xml
sed -i 's/"@id\//"@+id\//g' $A/*/res/layout*/*.xml
pk=$(grep -ho 'package="[^"]*"' $A/*/AndroidManifest.xml | cut -d'"' -f2 | sort -u | paste -sd:)
mkdir -p $T/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -J $T/r -F $T/app.apk \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $(printf -- '-S %s ' $A/*/res) --extra-packages $pk
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
echo "android_resource_apk=$PWD/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
