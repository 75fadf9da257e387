#!/bin/sh
# Unpacks the AAR dependencies (classes into target/classes) and makes the R classes and the
# resource package target/app.ap_ with Debian's aapt, as android-build-notes describe.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=""
PACKAGES=""
for aar in $T/aar/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  rm -rf "$d"
  mkdir -p "$d"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" || true
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES="$RES -S $d/res"
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --extra-packages "${PACKAGES#:}" -J $T/generated-sources/r \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
rm -f $T/generated-sources/r/com/dallalor/source/R.java
