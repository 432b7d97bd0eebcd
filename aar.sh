#!/bin/bash
# Unpacks the AARs in target/aar into target/classes and links their resources with the app's,
# with Debian's aapt, into target/res.apk and R classes.
set -e
cd target
mkdir -p classes gen
res=() pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p $dir && (cd $dir && jar xf ../../$aar)
  [ -f $dir/classes.jar ] && (cd classes && jar xf ../$dir/classes.jar)
  [ -d $dir/res ] && res+=(-S $dir/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk -F res.apk
javac -d classes $(find gen -name R.java)
