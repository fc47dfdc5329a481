/*
 * Checks three MainActivity behaviours on the Robolectric activity from PluginTestCase. The first
 * is that each incoming intent ends up in FB.intent. The second is that getBuildTime reads the
 * time of classes.dex inside the installed APK. The third is that restartApp relaunches
 * MainActivity and ends the process.
 */
package jp.co.jalmevik.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Process;

import com.facebook.unity.FB;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class PluginTest extends PluginTestCase {

    @Test
    public void facebookIsHandedEachIntent() {
        // The launch intent is checked by identity, so the activity must hand over the same
        // object, not a copy.
        assertSame(activity.getIntent(), FB.intent);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb123://authorize"));
        controller.newIntent(intent);
        assertSame(intent, FB.intent);
    }

    @Test
    public void buildTimeIsTheTimeOfClassesDex() throws Exception {
        // ZIP entries store time in two-second steps, so an even seconds value survives the write
        // and the read unchanged.
        long time = new GregorianCalendar(2024, 0, 2, 3, 4, 6).getTimeInMillis();
        File apk = File.createTempFile("plugin", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry dex = new ZipEntry("classes.dex");
            dex.setTime(time);
            zip.putNextEntry(dex);
            zip.closeEntry();
        }
        ApplicationInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        // Pointing sourceDir at the temporary archive makes it the APK that getBuildTime opens.
        info.sourceDir = apk.getPath();
        // The expected text uses SimpleDateFormat's default instance, so the result follows the
        // test machine's locale and time zone.
        assertEquals(SimpleDateFormat.getInstance().format(new Date(time)), activity.getBuildTime());

        // Overwriting the file with non-ZIP bytes checks that a read failure gives an empty string
        // instead of an exception.
        Files.write(apk.toPath(), "not a zip".getBytes());
        assertEquals("", activity.getBuildTime());
    }

    @Test
    public void restartStartsTheLaunchActivityAndEndsTheProcess() {
        activity.restartApp();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
