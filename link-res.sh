#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): puts the AARs' classes on the class path and
# links src/main/res with their res through Debian's aapt, which generates the R classes.
# $1: the framework-res.apk to link against.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar/x
res=
pkgs=
for kind in main test; do
  for f in $T/aar/$kind/*.aar; do
    d=$T/aar/x/$(basename $f .aar)
    rm -rf $d
    unzip -qo $f -d $d
    out=$T/classes
    [ $kind = test ] && out=$T/test-classes
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f $j ] && unzip -qo $j -d $out
    done
    [ $kind = test ] && continue
    if [ -d $d/res ]; then
      # Three rewrites that aapt v1 needs
      find $d/res -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find $d/res -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res="$res -S $d/res"
    fi
    # androidx.recyclerview.R is src/main/java's own
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    [ "$p" = androidx.recyclerview ] || pkgs="$pkgs:$p"
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res $res -J $T/generated-sources/r -F $T/notification.ap_ --extra-packages ${pkgs#:}
