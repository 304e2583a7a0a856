/*
 * Checks, on screen sizes set through resource qualifiers, that controls on the main selection
 * bar, the camera screen and the page editor lie apart inside the window and work when tapped at
 * their centre. setUp grants permissions, points external storage at the parent of rootDir and
 * clears it. It then writes document Doc1 with three 300x400 pages in red, green and blue. tap and
 * swipe send events to the root view, not the target, so hit testing and interception run as they
 * do for real touches. shown renders the window and reads the pager's centre pixel to tell which
 * page image is drawn.
 */
package com.welvirio.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Controls on narrow and wide screens: each can be seen and a tap at its centre does its job. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutTest {
	private static final String NARROW = "w320dp-h470dp";
	/**
	 * Colours are in page order, so a pixel colour tells which page is drawn.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// rootDir keeps the first test's storage; the screens must look under that same root.
		ShadowEnvironment.setExternalStorageDirectory(new File(PdfScanUtils.rootDir).getParentFile().toPath());
		PdfScanUtils.deleteRecursive(new File(PdfScanUtils.rootDir));
		File dir = new File(PdfScanUtils.documentsDir + "Doc1");
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
			page.eraseColor(COLORS[i]);
			// The names differ only in the last digit, 1 to 3, which sets page order.
			try (FileOutputStream out = new FileOutputStream(new File(dir, "20240102030405100" + (i + 1) + ".jpg"))) {
				page.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Rect bounds(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Window coordinates let views in different parents be compared.
		return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
	}

	/** Each view is shown with a size, inside the window, and none overlaps another. */
	private static void apart(View... views) {
		for (int i = 0; i < views.length; i++) {
			Rect r = bounds(views[i]);
			// Each view must be shown, have a non-empty size and lie within the root's width. Only
			// the horizontal extent is checked against the window.
			assertTrue(r.toShortString(), views[i].isShown() && !r.isEmpty() && r.left >= 0 && r.right <= views[i].getRootView().getWidth());
			for (int j = 0; j < i; j++) {
				// Each pair is tested once, against every earlier view.
				assertFalse(r + " / " + bounds(views[j]), Rect.intersects(r, bounds(views[j])));
			}
		}
	}

	/** A finger down and up at the centre of v, sent to the window as the screen sends it. */
	private static void tap(View v) {
		Rect r = bounds(v);
		long t = SystemClock.uptimeMillis();
		View root = v.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
		// 100 ms of idling lets handlers posted after the up event run before the checks.
		idle(100);
	}

	@Test
	public void selectionBarControlsAreApartAndEachDoesItsJob() {
		for (String screen : new String[] { NARROW, "w411dp-h731dp" }) {
			// Qualifiers are set before the activity is built, so it inflates the layout for that
			// size.
			RuntimeEnvironment.setQualifiers(screen);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			idle(0);
			AdapterView<?> grid = main.findViewById(R.id.main_grid);
			// Calling the long-click listener on the first cell enters selection mode with one
			// item, as the count "1" confirms.
			grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
			idle(0);
			TextView count = main.findViewById(R.id.selecttext);
			View back = main.findViewById(R.id.mainback2), rename = main.findViewById(R.id.rename_iv);
			View share = main.findViewById(R.id.mainshare), delete = main.findViewById(R.id.maindelete);
			apart(back, count, rename, share, delete);
			assertEquals("1", count.getText().toString());

			tap(rename);
			assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rename_edittext));
			ShadowDialog.getLatestDialog().dismiss();
			tap(share);
			assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_pdf_file_selection_rb));
			ShadowDialog.getLatestDialog().dismiss();
			tap(delete);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(main.getString(R.string.dialog_delete_titel), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.dismiss();
			// Back closes the selection bar. None of the dismissed dialogs removed Doc1.
			tap(back);
			assertEquals(View.GONE, main.findViewById(R.id.menu_sub_layout).getVisibility());
			assertTrue(new File(PdfScanUtils.documentsDir + "Doc1").exists());
		}
	}

	@Test
	public void cameraButtonsAreApartAndEachDoesItsJob() {
		RuntimeEnvironment.setQualifiers(NARROW);
		// With flash reported as present, the flash button changes the stored mode.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
		View gallery = camera.findViewById(R.id.ivTakePhotosGallery), shoot = camera.findViewById(R.id.ivTakepicture);
		View flash = camera.findViewById(R.id.ivFlashLight);
		apart(gallery, shoot, flash);

		PreferenceStore prefs = PreferenceStore.get(app);
		int flashMode = prefs.readInt("flash", 0);
		tap(flash);
		assertTrue(flashMode != prefs.readInt("flash", 0));
		assertNull(shadowOf(camera).getNextStartedActivityForResult());
		// The stand-in camera hands the picture callback an empty picture, which decodes to null.
		MyApplication.firstBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		tap(shoot);
		// Null here shows that the shutter's callback ran and replaced the preset bitmap. No
		// screen starts after an empty picture.
		assertNull(MyApplication.firstBitmap);
		assertNull(shadowOf(camera).getNextStartedActivityForResult());
		tap(gallery);
		assertEquals(Intent.ACTION_PICK, shadowOf(camera).getNextStartedActivityForResult().intent.getAction());
	}

	/** The current page and the pure colour (0 red, 1 green, 2 blue, -1 none) drawn at the pager's centre. */
	private static String shown(ViewPager pager) throws InterruptedException {
		// The image loader fills the pages on its own threads.
		for (int i = 0; i < 200 && !loaded(pager); i++) {
			// Up to 200 waits of 10 ms let every child receive its drawable.
			Thread.sleep(10);
			idle(0);
		}
		// Thirty 16 ms frames, each drawn to a 1x1 canvas, let scrolling and image transitions
		// settle before the real capture.
		for (int i = 0; i < 30; i++) {
			idle(16);
			pager.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
		Bitmap b = Bitmap.createBitmap(pager.getRootView().getWidth(), pager.getRootView().getHeight(), Bitmap.Config.ARGB_8888);
		pager.getRootView().draw(new Canvas(b));
		Rect r = bounds(pager);
		int c = b.getPixel(r.centerX(), r.centerY());
		// The first channel above 200, in red, green, blue order, names the colour. A channel sum
		// of 300 or more, as in white, counts as none. Pure red (255,0,0) sums to 255 and gives 0.
		int pure = Color.red(c) > 200 ? 0 : Color.green(c) > 200 ? 1 : Color.blue(c) > 200 ? 2 : -1;
		return pager.getCurrentItem() + " " + (Color.red(c) + Color.green(c) + Color.blue(c) < 300 ? pure : -1);
	}

	private static boolean loaded(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Every pager child is taken to be an ImageView. One without a drawable means loading
			// is not done.
			if (((ImageView) pager.getChildAt(i)).getDrawable() == null) return false;
		}
		return true;
	}

	private static void swipe(ViewPager pager, float from, float to) {
		Rect r = bounds(pager);
		long t = SystemClock.uptimeMillis();
		View root = pager.getRootView();
		// from and to are fractions of the pager width. Ten moves 10 ms apart give the drag a
		// speed: 0.8 to 0.2 on 320 px goes from 256 to 64, 19.2 px per step.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.width() * from, r.centerY(), 0));
		for (int i = 1; i <= 10; i++) {
			idle(10);
			float x = r.width() * (from + (to - from) * i / 10);
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, r.centerY(), 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.width() * to, r.centerY(), 0));
	}

	@Test
	public void editorPagesShowTheirOwnImageAndSwipeBothWays() throws Exception {
		for (String screen : new String[] { NARROW, "w360dp-h640dp" }) {
			RuntimeEnvironment.setQualifiers(screen);
			MyApplication.outputPath = "Doc1";
			ViewPager pager = Robolectric.buildActivity(EditPDFActivity.class).setup().get().findViewById(R.id.vpEditPages);
			// Visiting 0, 1, 2, 1, 0 swipes each way twice.
			int[] pages = { 0, 1, 2, 1, 0 };
			for (int i = 0; i < pages.length; i++) {
				if (i > 0) {
					// Going forward drags from right to left. Going back drags from left to right.
					swipe(pager, pages[i] > pages[i - 1] ? 0.8f : 0.2f, pages[i] > pages[i - 1] ? 0.2f : 0.8f);
				}
				// Expects "n n": the current item and the colour drawn at the centre are the same
				// page.
				assertEquals(screen, pages[i] + " " + pages[i], shown(pager));
			}
		}
	}
}
