#!/usr/bin/env bash
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
t=$PWD/target d=$PWD/target/deps
if [ ! "$d/done" -nt androidx.txt ]; then
  rm -rf "$d" "$t/classes" && mkdir -p "$d/res" "$d/x" "$t/classes"
  { echo "<project><modelVersion>4.0.0</modelVersion><groupId>deps</groupId><artifactId>deps</artifactId><version>1</version><dependencies>"
    grep -v '^#' androidx.txt | while IFS=: read -r g a v type; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo "</dependencies></project>"; } > "$d/pom.xml"
  mvn -q -f "$d/pom.xml" dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory="$d/lib"
  for f in "$d"/lib/*; do
    n=$(basename "$f")
    if [[ $f == *.aar ]]; then
      unzip -qo "$f" -d "$d/x/$n"
      for j in "$d/x/$n"/classes.jar "$d/x/$n"/libs/*.jar; do unzip -qo "$j" -d "$t/classes"; done
      grep -o 'package="[^"]*"' "$d/x/$n/AndroidManifest.xml" | cut -d'"' -f2 >> "$d/packages"
      [ ! -d "$d/x/$n/res" ] || cp -r "$d/x/$n/res" "$d/res/$n"
    else
      unzip -qo "$f" -d "$t/classes"
    fi
  done
  # aapt v1 reads neither aapt2's <id name="x"/> nor API 31's android:lStar.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  touch "$d/done"
fi
rm -rf "$t/r" && mkdir -p "$t/r" "$t/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  $(for r in "$d"/res/*; do echo "-S $r"; done) -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/r" --extra-packages "$(sort -u "$d/packages" | paste -sd:)" -F "$t/resources.ap_"
rm "$t/r/com/eltator/waiter/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.eltator.waiter\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/classes/com/android/tools/test_config.properties"
