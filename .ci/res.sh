# Unpacks the AARs' classes into target/classes and makes R with Debian's aapt from the app's and the AARs' res.
set -e
cd target
mkdir -p aar gen
res=() packages=
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'; done
  [ -d "$dir/res" ] || continue
  find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
  res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "${packages#:}" -F app.ap_
javac -nowarn -d classes $(find gen -name R.java)
