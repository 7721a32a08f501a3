#!/bin/bash
# Unpacks the AARs (target/aar, put there by copy-dependencies), makes R with aapt 1 and Robolectric's test_config.
set -eu
T=$PWD/target; S=(-S src/main/res); P=()
R=$T/generated-sources/r; rm -rf $T/r.new
mkdir -p $T/classes $R $T/r.new $T/test-classes/com/android/tools
for a in $T/aar/*.aar; do
  d=${a%.aar}
  if [ ! -f $d/.done ]; then
    rm -rf $d; unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $T/classes; fi; done
    if [ -d $d/res ]; then  # aapt 1 fixes, libraries only
      find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find $d/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch $d/.done
  fi
  [ -d $d/res ] && S+=(-S $d/res)
  P+=($(grep -om1 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" \
  "${A[@]}" -J $T/r.new -F $T/resources.ap_
diff -rq $T/r.new $R >/dev/null || { rm -rf $R; mv $T/r.new $R; }  # unchanged R: no recompile
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.daily.science\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
