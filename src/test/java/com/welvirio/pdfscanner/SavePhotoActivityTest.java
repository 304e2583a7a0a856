/*
 * Checks the screen that names a scanned page and saves it. setUp puts one 60x80 red bitmap in
 * both MyApplication bitmap slots, sets page size index 3, empties and removes the Receipt and
 * Taken folders under documentsDir, then builds the activity. save types a name and clicks the
 * save button. One test checks that an empty or taken name only raises a toast. The other waits
 * for the editor to open, then checks the written JPEG, the stored folder path and that the screen
 * finishes.
 */
package com.welvirio.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SavePhotoActivityTest {
	private SavePhotoActivity activity;

	@Before
	public void setUp() {
		Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.rgb(200, 40, 40));
		MyApplication.secondBitmap = page;
		MyApplication.thirdBitmap = page;
		// The page size index goes into the saved file name: it is the digit right after the
		// 14-digit stamp that the second test matches.
		MyApplication.pageSizeIndex = 3;
		// A folder left by an earlier test would make Receipt or Taken look taken. File.delete
		// removes only an empty folder, so its files are deleted first.
		for (String name : new String[] { "Receipt", "Taken" }) {
			File dir = new File(PdfScanUtils.documentsDir + name);
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			dir.delete();
		}
		// Makes sure documentsDir exists, so list() in the first test returns an array and not
		// null.
		new File(PdfScanUtils.documentsDir).mkdirs();
		activity = Robolectric.buildActivity(SavePhotoActivity.class).setup().get();
	}

	private void save(String name) {
		((EditText) activity.findViewById(R.id.etDocumentName)).setText(name);
		activity.findViewById(R.id.ivSaveDocument).performClick();
	}

	@Test
	public void emptyOrExistingNameIsRefusedAndNothingWritten() {
		// Entries are counted before the test runs. The only new one allowed is the Taken folder
		// that this test makes itself.
		int before = new File(PdfScanUtils.documentsDir).list().length;
		save("");
		assertEquals(activity.getString(R.string.file_content_null), ShadowToast.getTextOfLatestToast());

		File taken = new File(PdfScanUtils.documentsDir + "Taken");
		taken.mkdirs();
		save("Taken");
		assertEquals(activity.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		// Runs any posted work before the checks, so a save queued on the looper would show up
		// here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, new File(PdfScanUtils.documentsDir).list().length);
		assertEquals(0, taken.list().length);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void savingWritesPageOneAndOpensEditor() throws Exception {
		String defaultName = ((EditText) activity.findViewById(R.id.etDocumentName)).getText().toString();
		// The name field starts as "Doc " followed by a 14-digit stamp.
		assertTrue(defaultName, defaultName.matches("Doc [0-9]{14}"));
		save("Receipt");
		Intent started = null;
		// Saving can finish off the main thread. The loop idles the looper and polls up to 500
		// times, 10 ms apart, which is about five seconds.
		for (int i = 0; i < 500 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertNotNull(started);
		assertEquals(EditPDFActivity.class.getName(), started.getComponent().getClassName());

		String[] files = new File(PdfScanUtils.documentsDir + "Receipt").list();
		assertEquals(1, files.length);
		// The name is a 14-digit stamp, then 3 (the page size index from setUp), then 001 for the
		// first page.
		assertTrue(files[0], files[0].matches("[0-9]{14}3001\\.jpg"));
		// A width of 60 shows that the file holds the bitmap from setUp.
		assertEquals(60, BitmapFactory.decodeFile(PdfScanUtils.documentsDir + "Receipt/" + files[0]).getWidth());
		assertEquals("Receipt", MyApplication.outputPath);
		assertEquals("Receipt", PreferenceStore.get(activity).readString("folder_path", null));
		assertTrue(activity.isFinishing());
	}
}
