#!/bin/bash
# Run by pom.xml in target/: opens the androidx AARs that maven-dependency-plugin copied to aars/,
# unzips their classes (and the plain jars) into classes/, and has Debian's aapt build app.ap_ and
# the libraries' R classes. The app's own R.java is committed, so the generated one is dropped.
set -e
rm -rf x gen; mkdir -p x gen classes; S=; P=
for a in aars/*.aar; do
  d=x/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  # Debian's aapt (Android 10) knows neither <id name= nor the API 31 attribute android:lStar.
  [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$d/res/values/values.xml"
  [ ! -d "$d/res" ] || S="$S -S $d/res"
done
for j in aars/*.jar; do unzip -qo "$j" -d classes; done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "${P#:}" -F app.ap_
rm gen/com/zalbera/tickettimer/R.java
javac -nowarn -d classes $(find gen -name R.java)
