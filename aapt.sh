# Unpacks the AARs onto the class paths and makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")"
RES="-S src/main/res"; PKGS=""
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case "$a" in */androidx.test.*) out=target/test-classes;; *) out=target/classes;; esac
  unzip -qo "$d/classes.jar" -d "$out"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.share.share --extra-packages "${PKGS#:}" \
  -J target/generated-sources/r -F target/resources.ap_
