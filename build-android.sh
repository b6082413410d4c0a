#!/bin/bash
# Run by Maven before compiling: puts the classes of the AARs that it copied into target/aars on the class path
# (target/test-aars: the tests' own), links the app's resources with theirs into target/resources.ap_ (read by
# Robolectric) and compiles the R classes of the app and of each library. Needs aapt, aapt2 and framework-res.apk
# (apt-get install -y aapt android-framework-res).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar flat r lstar
mkdir -p aar flat r lstar/res/values classes test-classes
packages=()
for file in aars/*.aar test-aars/*.aar; do
  name=$(basename "$file" .aar)
  out=classes
  [[ $file == test-aars/* ]] && out=test-classes
  unzip -qo "$file" -d "aar/$name"
  for jar in "aar/$name"/classes.jar "aar/$name"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$out"
  done
  if [[ $out == classes && -d aar/$name/res ]]; then
    aapt2 compile --dir "aar/$name/res" -o "flat/$name.zip"
  fi
  if [[ $out == classes && -s aar/$name/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml")")
  fi
done

# framework-res.apk is API 29; androidx.core names android:attr/lStar (API 31), so a one-attribute package gives it.
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > lstar/res/values/lstar.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar/lstar.apk

# The ids that the app's resources have always had.
cat > stable-ids.txt <<'EOF'
com.zendatra.zxx:mipmap/ic_launcher = 0x7f050000
com.zendatra.zxx:mipmap/ic_launcher_round = 0x7f050001
com.zendatra.zxx:string/app_name = 0x7f060001
com.zendatra.zxx:style/Theme.Zxx = 0x7f07000a
com.zendatra.zxx:xml/file_paths = 0x7f080002
EOF
aapt2 compile --dir ../src/main/res -o flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk -I lstar/lstar.apk \
  --manifest ../src/main/AndroidManifest.xml --auto-add-overlay --stable-ids stable-ids.txt \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --java r -o resources.ap_ flat/*.zip
javac -nowarn -d classes $(find r -name R.java)
