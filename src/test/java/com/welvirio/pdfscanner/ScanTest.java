/*
 * Drives a new scan end to end through the real activities. photo draws either a tilted page or a
 * plain sky. capture feeds that photo to CameraPreviewActivity's picture callback the way a back
 * sensor mounted at 90 degrees would deliver it. detect and effect then open the crop and effect
 * screens on the intent that each earlier step started. Screens pass data on through those intents
 * and through static MyApplication fields such as firstBitmap and rotation, so each helper must
 * run after the step whose intent it consumes. Private fields are read with getField. waitFor
 * polls the main looper because detection and effects finish on other threads.
 */
package com.welvirio.pdfscanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.customviews.CameraPreview;
import com.welvirio.pdfscanner.customviews.CropView;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** A new scan, from the camera or gallery to the saved document. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private static final int W = 600, H = 800;
	/**
	 * TILT turns the page 6 degrees about the photo centre (300,400). Tests pass known page points
	 * through it to find where they land in the photo.
	 */
	private static final Matrix TILT = new Matrix();
	static {
		TILT.setRotate(6, W / 2, H / 2);
	}

	/** A cream page (100,130)-(500,670) with a header and lines, turned 6 degrees on a dark table; or sky and sun. */
	private static Bitmap photo(boolean page) {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (page) {
			c.drawColor(Color.rgb(50, 45, 40));
			// The dark table fill is drawn before concat, so only the page and its marks are
			// turned.
			c.concat(TILT);
			p.setColor(Color.rgb(240, 230, 200));
			c.drawRect(100, 130, 500, 670, p);
			p.setColor(Color.rgb(40, 40, 40));
			c.drawRect(140, 170, 460, 200, p);
			for (int y = 240; y < 460; y += 30) {
				// Line lengths vary with y. For y=240, 1680 % 320 = 80, so that line ends at
				// x=220. The last line starts at y=450 and ends at 462.
				c.drawRect(140, y, 140 + (y * 7) % 320, y + 12, p);
			}
		} else {
			c.drawColor(Color.rgb(90, 140, 210));
			p.setColor(Color.rgb(250, 220, 90));
			c.drawCircle(420, 220, 70, p);
		}
		return b;
	}

	private static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 95, the form in which both the camera callback and a gallery file
		// deliver pictures.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 polls 10 ms apart, about ten seconds. The final assert fails if the condition
		// still does not hold.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Intent next() {
		// Reads from the application's shadow, so an intent started by any activity is seen. Each
		// call consumes one intent.
		return shadowOf(app()).getNextStartedActivity();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static MainActivity main() {
		// Both permissions are granted before the activity is built, so its setup runs with them
		// held.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static CameraPreviewActivity camera() {
		// Registers camera 0 as back facing with orientation 90, so the activity must turn each
		// picture it receives.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		return Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
	}

	/**
	 * Keeps the last camera screen so the final test can check that it finished.
	 */
	private static CameraPreviewActivity lastCamera;

	/** Shoots photo as a back camera mounted at 90 degrees delivers it; returns the intent started. */
	private static Intent capture(Bitmap photo) {
		CameraPreviewActivity a = lastCamera = camera();
		// The shutter click alone starts nothing. The picture arrives only when the callback below
		// is called directly.
		a.findViewById(R.id.ivTakepicture).performClick();
		assertNull(next());
		// Rotating by -90 turns the upright 600x800 photo into an 800x600 frame, the way the
		// sensor delivers it. The activity has to turn it back.
		Matrix sensor = new Matrix();
		sensor.setRotate(-90);
		// The activity's own pictureCallback and camera are read by reflection and called with the
		// JPEG.
		Camera.PictureCallback cb = getField(a, "pictureCallback");
		cb.onPictureTaken(jpeg(Bitmap.createBitmap(photo, 0, 0, W, H, sensor, true)), getField(a, "camera"));
		return next();
	}

	private static DetectPDFActivity detect(Intent intent) throws Exception {
		DetectPDFActivity d = Robolectric.buildActivity(DetectPDFActivity.class, intent).setup().get();
		// Detection runs in the background. The CropView appears as the first child of
		// llImagePreview only once detection is done.
		waitFor(() -> crop(d) != null);
		return d;
	}

	private static CropView crop(DetectPDFActivity d) {
		return (CropView) ((ViewGroup) d.findViewById(R.id.llImagePreview)).getChildAt(0);
	}

	private static Intent save(DetectPDFActivity d) {
		d.findViewById(R.id.ivSave).performClick();
		return next();
	}

	private static EffectPDFActivity effect(Intent intent, int process) throws Exception {
		// The mode is written before the activity is built. The tests below show that 1 gives
		// black and white, 2 gives grey and 3 gives colour.
		PreferenceStore.get(app()).writeInt("process", process);
		EffectPDFActivity e = Robolectric.buildActivity(EffectPDFActivity.class, intent).setup().get();
		// resultBitmap becomes non-null once the first effect has been applied.
		waitFor(() -> getField(e, "resultBitmap") != null);
		return e;
	}

	/**
	 * Expected blank paper for each kind: cream for colour, light grey for grey, white for black
	 * and white. Only the red and blue channels are compared, within 10.
	 */
	private static final int[] PAPER = { Color.rgb(240, 230, 200), Color.rgb(230, 230, 230), Color.WHITE };

	/** Clicks button (0: none); checks the page shows colour (0), grey (1) or black and white (2); returns the black count. */
	private static int shows(EffectPDFActivity e, int button, int kind) throws Exception {
		if (button != 0) {
			e.findViewById(button).performClick();
			// processThread goes back to null when the clicked effect has finished.
			waitFor(() -> getField(e, "processThread") == null);
		}
		Bitmap b = getField(e, "sourceBitmap");
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int black = 0;
		boolean allGrey = true, allBw = true;
		// Counts pure black pixels. A pixel that is neither pure black nor pure white clears
		// allBw, and a pixel with unequal channels clears allGrey.
		for (int c : px) {
			black += c == Color.BLACK ? 1 : 0;
			allBw &= c == Color.BLACK || c == Color.WHITE;
			allGrey &= Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
		}
		// Colour needs at least one pixel that is not grey. Black and white must also be all grey.
		assertEquals(kind > 0, allGrey);
		assertEquals(kind == 2, allBw);
		// On the straightened 400x540 page, (200,480) is (300,610) of the drawn page, below the
		// last text line at y 450 to 462, so it is blank paper.
		int p = b.getPixel(200, 480);
		assertEquals(Color.red(PAPER[kind]), Color.red(p), 10);
		assertEquals(Color.blue(PAPER[kind]), Color.blue(p), 10);
		return black;
	}

	@Test
	public void previewFillsTheWidthAtThePictureAspect() {
		View layout = camera().findViewById(R.id.flPreviewlayout);
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		// The layout spans the window width within 4 px, and its height is width times 4/3. For
		// example, 480 wide gives 640 tall.
		assertEquals(layout.getRootView().getWidth(), lp.width, 4);
		assertEquals(lp.width * 4 / 3f, lp.height, 2);
	}

	@Test
	public void anotherCameraGetsThePictureAspectOfItsOwnSizes() {
		CameraPreview preview = getField(camera(), "previewView");
		// A second camera offers only 16:9 picture sizes. After setCamera, the preview must be
		// width times 16/9 tall, so 360 wide gives 640.
		Camera other = Camera.open(1);
		other.getParameters().set("picture-size-values", "320x180,640x360");
		preview.setCamera(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(preview.getWidth() * 16 / 9f, preview.getHeight(), 2);
	}

	@Test
	public void flashCyclesAutoOnOffAndIsSaved() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		PreferenceStore prefs = PreferenceStore.get(app());
		// Stored 2 shows as off. Each click moves to auto, on, off, stored as 3, 1, 2. Each row is
		// checked before its click, so four rows cover three clicks.
		prefs.writeInt("flash", 2);
		CameraPreviewActivity a = camera();
		Camera cam = getField(a, "camera");
		String[] modes = { "off", "auto", "on", "off" };
		for (int i = 0; i < modes.length; i++) {
			assertEquals(modes[i], cam.getParameters().getFlashMode());
			assertEquals(new int[] { 2, 3, 1, 2 }[i], prefs.readInt("flash", 0));
			a.findViewById(R.id.ivFlashLight).performClick();
		}
	}

	@Test
	public void tapFocusShowsIndicatorAndTheNextShotNeedsNoRefocus() {
		CameraPreviewActivity a = camera();
		View preview = ((ViewGroup) a.findViewById(R.id.flPreviewlayout)).getChildAt(0);
		View indicator = getField(a, "focusIndicator");
		Camera cam = getField(a, "camera");
		// A down and an up at (100,100) make a tap on the preview, which starts focusing there.
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertTrue(shadowOf(cam).hasRequestedAutoFocus());
		// A successful focus result sets both of the indicator's state flags.
		shadowOf(cam).invokeAutoFocusCallback(true, cam);
		assertTrue((Boolean) getField(indicator, "firstState") && (Boolean) getField(indicator, "secondState"));
		// While the indicator still shows a successful focus, a shot asks for no new autofocus.
		a.findViewById(R.id.ivTakepicture).performClick();
		assertFalse(shadowOf(cam).hasRequestedAutoFocus());
		// After five seconds the indicator hides, and the next shot focuses again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.INVISIBLE, indicator.getVisibility());
		a.findViewById(R.id.ivTakepicture).performClick();
		assertTrue(shadowOf(cam).hasRequestedAutoFocus());
	}

	@Test
	public void captureTurnsThePhotoUprightAndOpensDetect() {
		assertEquals(DetectPDFActivity.class.getName(), capture(photo(true)).getComponent().getClassName());
		Bitmap b = MyApplication.firstBitmap;
		assertEquals(W, b.getWidth());
		assertEquals(H, b.getHeight());
		// The header centre (300,185), passed through TILT, must be dark in firstBitmap. The point
		// mirrored through the photo centre falls on bright paper near the page bottom, which
		// rules out an upside-down result.
		float[] header = { 300, 185 };
		TILT.mapPoints(header);
		assertTrue(Color.red(b.getPixel((int) header[0], (int) header[1])) < 100);
		assertTrue(Color.red(b.getPixel(W - (int) header[0], H - (int) header[1])) > 200);
	}

	@Test
	public void galleryPickOnCameraAndMainScreensOpensDetect() throws Exception {
		File file = new File(app().getFilesDir(), "pick.jpg");
		Files.write(file.toPath(), jpeg(photo(true)));
		Activity[] screens = { camera(), main() };
		// The camera screen picks with request code 1 and the main screen with 101.
		int[][] buttonAndCode = { { R.id.ivTakePhotosGallery, 1 }, { R.id.ivMainGallery, 101 } };
		for (int i = 0; i < 2; i++) {
			// Cleared so that the height check proves this pick set the bitmap.
			MyApplication.firstBitmap = null;
			screens[i].findViewById(buttonAndCode[i][0]).performClick();
			ShadowActivity.IntentForResult pick = shadowOf(screens[i]).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			assertEquals(buttonAndCode[i][1], pick.requestCode);
			shadowOf(screens[i]).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			assertEquals(DetectPDFActivity.class.getName(), next().getComponent().getClassName());
			// A height of 800 shows the picked picture kept its portrait orientation.
			assertEquals(H, MyApplication.firstBitmap.getHeight());
		}
	}

	/** The crop corners in firstBitmap pixels. */
	private static int[] corners(DetectPDFActivity d) {
		// scale converts firstBitmap pixels to CropView pixels. Dividing and rounding maps all 8
		// values back. They run x,y from the top-left corner clockwise, as the frame array below
		// shows.
		float scale = getField(d, "scale");
		int[] p = crop(d).getPoint();
		for (int i = 0; i < 8; i++) {
			p[i] = Math.round(p[i] / scale);
		}
		return p;
	}

	@Test
	public void detectFindsThePageCornersOrTakesTheWholePlainPhoto() throws Exception {
		int[] found = corners(detect(capture(photo(true))));
		float[] page = { 100, 130, 500, 130, 500, 670, 100, 670 };
		TILT.mapPoints(page);
		int[] whole = corners(detect(capture(photo(false))));
		int[] frame = { 0, 0, W, 0, W, H, 0, H };
		for (int i = 0; i < 8; i++) {
			// Detected corners must lie within 3% of the width (18 px) of the tilted page. The
			// plain photo must give the full frame within 2 px.
			assertEquals(page[i], found[i], 0.03f * W);
			assertEquals(frame[i], whole[i], 2);
		}
	}

	@Test
	public void draggingACornerMovesItAndFitFullSwapsWholeAndFound() throws Exception {
		DetectPDFActivity d = detect(capture(photo(true)));
		CropView crop = crop(d);
		int[] found = crop.getPoint();
		// Points 4 and 5 are the bottom-right corner. Touching 4 px inside it grabs that corner.
		int x = found[4] - 4, y = found[5] - 4;
		crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		crop.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x - 30, y - 20, 0));
		crop.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, x - 30, y - 20, 0));
		int[] moved = found.clone();
		moved[4] -= 30;
		moved[5] -= 20;
		// Only the dragged corner moved, by (-30,-20).
		assertArrayEquals(moved, crop.getPoint());

		// The first click sets the full measured frame. The second brings back the detected
		// corners, not the dragged ones.
		d.findViewById(R.id.ivCropSelectorFull).performClick();
		int w = crop.getMeasuredWidth(), h = crop.getMeasuredHeight();
		assertArrayEquals(new int[] { 0, 0, w, 0, w, h, 0, h }, crop.getPoint());
		d.findViewById(R.id.ivCropSelectorFull).performClick();
		assertArrayEquals(found, crop.getPoint());
	}

	@Test
	public void rotateTurnsTheStraightenedPageClockwise() throws Exception {
		DetectPDFActivity d = detect(capture(photo(true)));
		// Colour mode. The straightened page matches the drawn page rectangle, 400x540, within 8
		// px.
		Bitmap upright = getField(effect(save(d), 3), "sourceBitmap");
		assertEquals(0, MyApplication.rotation);
		assertEquals(400, upright.getWidth(), 8);
		assertEquals(540, upright.getHeight(), 8);

		d.findViewById(R.id.ivRotate).performClick();
		// One second lets the rotate animation reach 90 degrees before the crop view is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(90f, crop(d).getRotation(), 0.1f);
		Intent turned = save(d);
		assertEquals(90, MyApplication.rotation);
		Bitmap b = getField(effect(turned, 3), "sourceBitmap");
		assertEquals(upright.getHeight(), b.getWidth());
		assertEquals(upright.getWidth(), b.getHeight());
		// The header near the page's top is now near its right side.
		assertTrue(Color.red(upright.getPixel(200, 55)) < 100);
		// A clockwise turn maps (x, y) to (height-1-y, x), so (200,55) lands at (540-56, 200).
		assertTrue(Color.red(b.getPixel(b.getWidth() - 56, 200)) < 100);
	}

	@Test
	public void effectsGiveColourGreyAndFiveBlackAndWhiteLevels() throws Exception {
		Intent toEffect = save(detect(capture(photo(true))));
		shows(effect(toEffect, 1), 0, 2);
		shows(effect(toEffect, 3), 0, 0);
		EffectPDFActivity e = effect(toEffect, 2);
		shows(e, 0, 1);
		shows(e, R.id.ivProcessColor, 0);
		shows(e, R.id.ivProcessGray, 1);
		// base is the black count at the level the button starts with.
		int base = shows(e, R.id.ivProcessBw, 2);
		// From the widest box (thick strokes filled in) to the narrowest (outlines only).
		int[] levels = { R.id.ivBw1, R.id.ivBw2, R.id.ivBw3, R.id.ivBw4, R.id.ivBw5 };
		int[] black = new int[5];
		for (int i = 0; i < 5; i++) {
			black[i] = shows(e, levels[i], 2);
			// Each narrower level must give strictly fewer black pixels than the one before.
			assertTrue(i == 0 || black[i] < black[i - 1]);
		}
		// The starting level matches the third of the five levels.
		assertEquals(base, black[2]);
	}

	@Test
	public void aStepThatFailsClosesItsProgressDialog() throws Exception {
		// Capture runs first, so only the steps after it meet the broken cache folder.
		Intent toDetect = capture(photo(true));
		// A file stands where the cache folder should be, so no temp file can be written.
		File cache = app().getExternalCacheDir();
		PdfScanUtils.deleteRecursive(cache);
		assertTrue(cache.createNewFile());
		DetectPDFActivity d = detect(toDetect);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// When detection fails, the corners stay at the full photo, so bottom-right is at
		// (600,800).
		assertEquals(W, corners(d)[4], 2);
		assertEquals(H, corners(d)[5], 2);

		// No waitFor on resultBitmap here, because processing fails. The test only waits for the
		// dialog to close, both at start and after the grey click.
		EffectPDFActivity e = Robolectric.buildActivity(EffectPDFActivity.class, save(d)).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		e.findViewById(R.id.ivProcessGray).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newScanSavedAsReceiptIsListedInMain() throws Exception {
		// Clearing the root means the main grid later lists only the document saved here.
		PdfScanUtils.deleteRecursive(new File(PdfScanUtils.rootDir));
		MyApplication.isAddingPage = true;
		main().findViewById(R.id.ivMainCamera).performClick();
		assertEquals(CameraPreviewActivity.class.getName(), next().getComponent().getClassName());
		// Stored size 1 is replaced by picking item 3, which shows A3 and later appears in the
		// file name.
		PreferenceStore.get(app()).writeInt("pagesize", 1);
		DetectPDFActivity d = detect(capture(photo(true)));
		d.findViewById(R.id.tvPageSize).performClick();
		ListView sizes = ShadowDialog.getLatestDialog().findViewById(R.id.pagesize_list);
		// Six page sizes are offered.
		assertEquals(6, sizes.getAdapter().getCount());
		sizes.performItemClick(null, 3, 3);
		assertEquals("A3", ((TextView) d.findViewById(R.id.tvPageSize)).getText().toString());

		EffectPDFActivity e = effect(save(d), 1);
		e.findViewById(R.id.ivSave).performClick();
		SavePhotoActivity s = Robolectric.buildActivity(SavePhotoActivity.class, next()).setup().get();
		EditText name = s.findViewById(R.id.etDocumentName);
		// An empty name is refused with a toast before the real name is tried.
		name.setText("");
		s.findViewById(R.id.ivSaveDocument).performClick();
		assertEquals(s.getString(R.string.file_content_null), ShadowToast.getTextOfLatestToast());
		name.setText("Receipt");
		s.findViewById(R.id.ivSaveDocument).performClick();
		// peek does not consume the intent, so next() below still returns it.
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals(EditPDFActivity.class.getName(), next().getComponent().getClassName());
		// The camera, crop and effect screens close, so back from the editor leads to the main screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastCamera.isFinishing() && d.isFinishing() && e.isFinishing());
		String[] pages = new File(PdfScanUtils.documentsDir + "Receipt").list();
		assertEquals(1, pages.length);
		// Character 14, right after the stamp, is the page size index 3 chosen in the dialog.
		assertEquals('3', pages[0].charAt(14));

		AdapterView<?> grid = main().findViewById(R.id.main_grid);
		assertEquals(1, grid.getAdapter().getCount());
		View row = grid.getAdapter().getView(0, null, grid);
		int[] ids = { R.id.tvGriditemFolderName, R.id.tvGriditemNumerOfPage, R.id.tvGriditem_time };
		// The grid row shows the folder name, "1 page" and today's date in yyyy-MM-dd form.
		String[] texts = { "Receipt", "1 page", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) };
		for (int i = 0; i < 3; i++) {
			assertEquals(texts[i], ((TextView) row.findViewById(ids[i])).getText().toString());
		}
	}
}
