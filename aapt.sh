#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar (their classes go
# to target/classes), packages all resources with Debian's aapt into target/app.ap_ with the R
# classes of every library, and tells Robolectric where the packaged app is.
set -euo pipefail
t=target; cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aars $t/gen $t/assets
mkdir -p $t/aars $t/classes $t/gen $t/assets $t/test-classes/com/android/tools
res=(); pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # This aapt reads neither <id name="x"/> nor android:lStar (unknown to its framework-res).
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
      /<attr name="android:lStar"/d; s# android:lStar="[^"]*"##g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/gen --extra-packages "$pkgs"
# These three R classes are committed in src/main/java.
rm $t/gen/com/welsaro/player/R.java $t/gen/androidx/coordinatorlayout/R.java $t/gen/androidx/recyclerview/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.welsaro.player
END
