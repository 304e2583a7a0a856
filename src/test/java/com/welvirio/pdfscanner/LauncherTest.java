/*
 * Checks, through Robolectric, that the package's launch intent names MainActivity. It then starts
 * MainActivity with camera and storage permission granted and checks what it shows: a support
 * action bar, visible camera and gallery buttons, the main grid, and a documents folder that
 * exists on disk.
 */
package com.welvirio.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welvirio.pdfscanner.util.PdfScanUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsMainScreenWithItsFolders() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so start-up does not take the
        // denied path that MainActivityTest.permissionDenialShowsDialogWhoseOkCloses drives.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // The activity is built from the launch intent itself, so it sees the same action and
        // categories a real launch would.
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling the main looper runs any work the activity posted during setup(), so the asserts
        // below see the finished screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivMainCamera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivMainGallery).getVisibility());
        // The documents folder has to exist once start-up is over, even though the test never
        // creates it.
        assertTrue(new File(PdfScanUtils.documentsDir).isDirectory());
        assertNotNull(activity.findViewById(R.id.main_grid));
    }
}
