# Called by Maven at generate-sources: unpacks the AARs that copy-dependencies put in target/aar
# (classes into target/classes, androidx.test's into target/test-classes) and has Debian's aapt
# make R and the resource package that Robolectric loads (src/test/resources/com/android/tools).
set -e
cd target
res=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" && (cd "$dir" && jar xf "../${aar#aar/}")
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    out=classes; case $aar in aar/androidx.test*) out=test-classes;; esac
    [ -f "$dir/classes.jar" ] && mkdir -p $out && (cd $out && jar xf "../$dir/classes.jar")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.graphics.drawable:android.support.coordinatorlayout
