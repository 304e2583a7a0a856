/*
 * Robolectric tests that drive EditPDFActivity together with ListPhotoDragDropActivity,
 * EffectPDFActivity and SettingsActivity against real files under PdfScanUtils.documentsDir. setUp
 * writes three JPEG pages of different sizes and colours into folder Doc1 and resets the
 * preferences and the MyApplication static flags the screens share. exportAt and checkPdf run an
 * export through the quality dialog and read the result with PdfReader. openPageList, tap and
 * touch work the page grid. Work done on background threads is awaited with waitFor, which idles
 * the main looper so the activities' handler messages get delivered.
 */
package com.welvirio.pdfscanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.welvirio.pdfscanner.adapter.DragDropPhotoAdapter;
import com.welvirio.pdfscanner.adapter.PhotoPagerAdapter;
import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.config.ScanSettings;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EditPDFActivityTest {
	/**
	 * DOC is the document folder name; T is the 14 leading digits of every page name, and each
	 * page adds a size digit and a 3-digit number to reach 18.
	 */
	private static final String DOC = "Doc1", T = "20240102030405";
	private final File dir = new File(PdfScanUtils.documentsDir + DOC);
	private final File pdf = new File(PdfScanUtils.rootDir + DOC + ".pdf");
	private PreferenceStore prefs;
	/**
	 * Full paths of the three pages in page-number order; the test that renames them updates the
	 * entries.
	 */
	private String[] pages;

	@Before
	public void setUp() throws Exception {
		// rootDir was fixed in the first test; FileProvider must see the same external storage.
		ShadowEnvironment.setExternalStorageDirectory(new File(PdfScanUtils.rootDir).getParentFile().toPath());
		// Static MyApplication fields and stored files outlive a test, so each run starts from an
		// empty folder and no PDF.
		PdfScanUtils.deleteRecursive(dir);
		pdf.delete();
		dir.mkdirs();
		// Page 1 A4 (digit 1), page 2 Letter (digit 0), page 3 A4: sizes and colours differ.
		pages = new String[]{page("1001", 300, 400, 0xFFCC2020), page("0002", 400, 300, 0xFF20A020),
				page("1003", 200, 320, 0xFF2020CC)};
		prefs = PreferenceStore.get(RuntimeEnvironment.getApplication());
		prefs.writeString("folder_path", DOC);
		// False means no PDF of the current pages exists, so the first export always writes one.
		prefs.writeBoolean(DOC, false);
		// With the flag false, export shows the quality dialog first, which exportAt relies on.
		prefs.writeBoolean(ScanSettings.qualityFlagKey, false);
		prefs.writeInt(ScanSettings.qualityPrefKey, 90);
		MyApplication.outputPath = DOC;
		MyApplication.hasPendingScan = false;
		MyApplication.isEditing = false;
	}

	/**
	 * Writes a w by h JPEG page named T + digits and returns its path; the noise comes from a
	 * Random seeded with w, so each page is the same on every run and not flat, and its JPEG size
	 * depends on quality.
	 */
	private String page(String digits, int w, int h, int color) throws Exception {
		int[] px = new int[w * h];
		Random r = new Random(w);
		// The mask keeps the noise below 64 in each colour channel and leaves alpha at full.
		for (int i = 0; i < px.length; i++) px[i] = color ^ (r.nextInt() & 0x3F3F3F);
		File f = new File(dir, T + digits + ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return f.getPath();
	}

	/**
	 * Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds; it returns
	 * quietly on timeout and leaves the failure to the assertion that follows.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Decodes only the bounds, so the width is read without loading the pixels.
	 */
	private static int width(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o.outWidth;
	}

	/** Exports through the quality dialog, with the slider moved to progress (-1: not touched). */
	private Intent exportAt(EditPDFActivity editor, int progress) throws Exception {
		// The slider listener is called by hand because setProgress from code does not trigger
		// onStopTrackingTouch, where the dialog takes the value.
		editor.findViewById(R.id.ivExportPdf).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar quality = dialog.findViewById(R.id.quality_pdf_value_sb);
		if (progress >= 0) {
			quality.setProgress(progress);
			shadowOf(quality).getOnSeekBarChangeListener().onStopTrackingTouch(quality);
		}
		// The negative button runs the export here; the open intent started after the PDF is
		// written is what the wait looks for.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		return shadowOf(editor).getNextStartedActivity();
	}

	/**
	 * Checks that the PDF is opened as a content URI through the app's FileProvider authority, has
	 * three pages sized A4, Letter and A4 within one point, and that each page's image keeps the
	 * width of its source JPEG.
	 */
	private void checkPdf(Intent open) throws Exception {
		assertEquals("application/pdf", open.getType());
		assertEquals("content", open.getData().getScheme());
		assertEquals("com.welvirio.pdfscanner.provider", open.getData().getAuthority());
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(3, reader.getNumberOfPages());
		// Points per page follow the size digits 1, 0 and 1 given in setUp: A4 is 595 by 842 and
		// Letter 612 by 792.
		float[][] sizes = {{595, 842}, {612, 792}, {595, 842}};
		for (int i = 1; i <= 3; i++) {
			Rectangle size = reader.getPageSize(i);
			assertArrayEquals(sizes[i - 1], new float[]{size.getWidth(), size.getHeight()}, 1);
			assertEquals(width(pages[i - 1]), image(reader, i).getAsNumber(PdfName.WIDTH).intValue());
		}
		reader.close();
	}

	/**
	 * Takes the first XObject in the page's resources; each exported page holds a single image.
	 */
	private static PRStream image(PdfReader reader, int page) {
		PdfDictionary images = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		return (PRStream) PdfReader.getPdfObject(images.get(images.getKeys().iterator().next()));
	}

	@Test
	public void showsPagesInOrder() throws Exception {
		EditPDFActivity editor = Robolectric.buildActivity(EditPDFActivity.class).setup().get();
		ViewPager pager = editor.findViewById(R.id.vpEditPages);
		assertEquals(3, pager.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			// Each page's view sits at i times the pager width, so the pager order follows the
			// page numbers.
			assertEquals(i * pager.getWidth(), pager.findViewWithTag(pages[i]).getLeft());
		}
		assertTrue(pager.getWidth() > 0);
	}

	@Test
	public void updatedPhotosReplaceTheShownPages() {
		// updatePhotos replaces the shown list: the first page's view is gone and the former third
		// page now sits at offset 0.
		ViewPager pager = Robolectric.buildActivity(EditPDFActivity.class).setup().get().findViewById(R.id.vpEditPages);
		((PhotoPagerAdapter) pager.getAdapter()).updatePhotos(Arrays.asList(pages[2], pages[1]));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(pager.findViewWithTag(pages[0]));
		assertEquals(0, pager.findViewWithTag(pages[2]).getLeft());
	}

	@Test
	public void exportsPdfAtChosenQualityAndOpensIt() throws Exception {
		EditPDFActivity editor = Robolectric.buildActivity(EditPDFActivity.class).setup().get();
		// Progress 9 writes the largest file; progress 4 gives a smaller one and is stored as
		// quality 50.
		checkPdf(exportAt(editor, 9));
		long at100 = pdf.length();
		checkPdf(exportAt(editor, 4));
		assertTrue(pdf.length() < at100);
		assertEquals(50, prefs.readInt(ScanSettings.qualityPrefKey, 0));
		// Unchanged pages and quality: the existing PDF opens without a new export.
		pdf.setLastModified(1000);
		assertNotNull(exportAt(editor, 4));
		assertEquals(1000, pdf.lastModified());
	}

	@Test
	public void marginAndQualitySetInSettingsReachAnExportedDocument() throws Exception {
		// With margin on, the image is narrower than the page; after Settings turns it off and
		// lowers quality, the stored settings string no longer matches, so the next export is
		// rewritten with the image as wide as the page and a smaller file.
		prefs.writeBoolean("page_have_margin", true);
		EditPDFActivity editor = Robolectric.buildActivity(EditPDFActivity.class).setup().get();
		exportAt(editor, 9);
		long before = pdf.length();
		float[] on = SettingsActivityTest.imageAndPageWidth(pdf);
		assertTrue(on[0] < on[1] - 1);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.swSettingMargin).performClick();
		settings.findViewById(R.id.tvSettingQuality).performClick();
		SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.quality_pdf_value_sb);
		bar.setProgress(2);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		ShadowDialog.getLatestDialog().dismiss();

		// Progress -1 leaves the slider as Settings left it.
		checkPdf(exportAt(editor, -1));
		float[] off = SettingsActivityTest.imageAndPageWidth(pdf);
		assertEquals(off[1], off[0], 0.01f);
		assertTrue(pdf.length() < before);
	}

	@Test
	public void withNoSavedQualityTheDialogsDefaultIsTheOneUsed() throws Exception {
		((SharedPreferences) getField(prefs, "prefs")).edit().remove(ScanSettings.qualityPrefKey).commit();
		EditPDFActivity editor = Robolectric.buildActivity(EditPDFActivity.class).setup().get();
		editor.findViewById(R.id.ivExportPdf).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView shown = dialog.findViewById(R.id.current_quality_value_tv);
		assertEquals("90% (Low Compression)", shown.getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);

		ByteArrayOutputStream at90 = new ByteArrayOutputStream();
		// The page re-encoded at 90 must equal the PDF's raw image stream byte for byte, so the
		// export embeds JPEG data at the dialog's default quality.
		BitmapFactory.decodeFile(pages[0]).compress(Bitmap.CompressFormat.JPEG, 90, at90);
		PdfReader reader = new PdfReader(pdf.getPath());
		assertArrayEquals(at90.toByteArray(), PdfReader.getStreamBytesRaw(image(reader, 1)));
		reader.close();
	}

	/**
	 * Clicking edit pages marks the editor to reload on resume; pausing it imitates the page list
	 * coming to the front, built from the same intent.
	 */
	private ActivityController<ListPhotoDragDropActivity> openPageList(ActivityController<EditPDFActivity> editor) {
		editor.get().findViewById(R.id.ivEditPages).performClick();
		Intent intent = shadowOf(editor.get()).getNextStartedActivity();
		assertEquals(ListPhotoDragDropActivity.class.getName(), intent.getComponent().getClassName());
		editor.pause();
		return Robolectric.buildActivity(ListPhotoDragDropActivity.class, intent).setup();
	}

	/**
	 * Idling first lets the grid lay out its children, so getChildAt finds the cell.
	 */
	private static void tap(GridView grid, int position, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		grid.getChildAt(position).findViewById(id).performClick();
	}

	/**
	 * A touch at the horizontal centre of the cell and 60 pixels below its top, with down and
	 * event times of 0.
	 */
	private static void touch(GridView grid, int action, View cell) {
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + 60, 0));
	}

	@Test
	public void reorderAndDeleteRenumberPageFiles() throws Exception {
		// Starts as if a PDF had been exported, so the assertion below shows that saving the page
		// list resets the flag.
		prefs.writeBoolean(DOC, true);
		ActivityController<EditPDFActivity> editor = Robolectric.buildActivity(EditPDFActivity.class).setup();
		ActivityController<ListPhotoDragDropActivity> list = openPageList(editor);
		GridView grid = list.get().findViewById(R.id.gvDragDropPhotos);
		assertEquals(3, grid.getNumColumns());
		// What DragGridView does when page 3 is dragged to the front.
		((DragDropPhotoAdapter) grid.getAdapter()).moveItem(2, 0);
		tap(grid, 2, R.id.listphoto_delete);
		tap(grid, 1, R.id.listphoto_photo);
		assertTrue(list.get().isFinishing());
		list.pause().stop().destroy();

		String[] names = dir.list();
		Arrays.sort(names);
		// The two remaining files keep their first 15 digits and are renumbered in grid order:
		// page 3, width 200, becomes 001 and page 1, width 300, becomes 002.
		assertArrayEquals(new String[]{T + "1001.jpg", T + "1002.jpg"}, names);
		assertEquals(200, width(dir + "/" + names[0]));
		assertEquals(300, width(dir + "/" + names[1]));
		assertFalse(prefs.readBoolean(DOC, true));
		editor.resume();
		ViewPager pager = editor.get().findViewById(R.id.vpEditPages);
		assertEquals(2, pager.getAdapter().getCount());
		// The editor reloads because the page list was opened, and it shows the tapped page at
		// position 1.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void addsPageThroughCameraPath() throws Exception {
		prefs.writeBoolean(DOC, true);
		ViewPager pager = addPage().findViewById(R.id.vpEditPages);
		// The new page reuses the leading digits T of the existing pages, with size digit 0 for
		// Letter and number 004, and the editor opens on it.
		assertTrue(new File(dir, T + "0004.jpg").exists());
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void aPageAddedToADocumentWithNoPagesIsItsFirst() throws Exception {
		// The folder holds no file with a page's name.
		for (int i = 0; i < 3; i++) new File(pages[i]).renameTo(new File(pages[i] += ".bak"));
		ViewPager pager = addPage().findViewById(R.id.vpEditPages);
		assertEquals(1, pager.getAdapter().getCount());
		assertTrue(EditPDFActivity.listPages(DOC).get(0).matches(".*/[0-9]{14}0001.jpg"));
	}

	/** Adds a page through the camera path; returns the editor the save brings back. */
	private EditPDFActivity addPage() throws Exception {
		// Imitates the camera path: add page sets the target folder, then a bitmap and page size 0
		// are handed to EffectPDFActivity as the camera and DetectPDFActivity would.
		EditPDFActivity editor = Robolectric.buildActivity(EditPDFActivity.class).setup().get();
		editor.findViewById(R.id.ivAddPage).performClick();
		assertEquals(CameraPreviewActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MyApplication.isAddingPage);
		assertEquals(dir.getPath(), MyApplication.documentPath);

		// What the camera, DetectPDFActivity (page size Letter) and EffectPDFActivity's save do.
		MyApplication.firstBitmap = BitmapFactory.decodeFile(pages[0]);
		MyApplication.pageSizeIndex = 0;
		EffectPDFActivity effect = Robolectric.buildActivity(EffectPDFActivity.class,
				new Intent(editor, EffectPDFActivity.class).putExtra("data", new int[8])).setup().get();
		// Waits for EffectPDFActivity's processing dialog to close before saving.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		effect.findViewById(R.id.ivSave).performClick();
		waitFor(() -> shadowOf(effect).peekNextStartedActivity() != null);
		Intent back = shadowOf(effect).getNextStartedActivity();
		assertEquals(EditPDFActivity.class.getName(), back.getComponent().getClassName());
		// Adding a page marks the document as having no current PDF.
		assertFalse(prefs.readBoolean(DOC, true));
		return Robolectric.buildActivity(EditPDFActivity.class, back).setup().get();
	}

	@Test
	public void exportAfterAllPagesDeletedOpensNoPdf() throws Exception {
		// A PDF of the pages was exported before, and the quality dialog is turned off.
		prefs.writeBoolean(DOC, true);
		prefs.writeBoolean(ScanSettings.qualityFlagKey, true);
		// An empty file makes the PDF exist, so only the flag reset by the deletions forces a new
		// export.
		new FileOutputStream(pdf).close();
		ActivityController<EditPDFActivity> editor = Robolectric.buildActivity(EditPDFActivity.class).setup();
		ActivityController<ListPhotoDragDropActivity> list = openPageList(editor);
		GridView grid = list.get().findViewById(R.id.gvDragDropPhotos);
		// Deleting position 0 three times removes every page as the grid shifts.
		for (int i = 0; i < 3; i++) tap(grid, 0, R.id.listphoto_delete);
		// Finished explicitly because the page list writes its changes only when pausing while
		// finishing.
		list.get().finish();
		list.pause().stop().destroy();
		assertEquals(0, dir.list().length);

		editor.resume();
		editor.get().findViewById(R.id.ivExportPdf).performClick();
		// After the export thread reports back, no PDF viewer is started.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(editor.get()).getNextStartedActivity());
	}

	@Test
	public void dragOverCellsScrolledAwayMovesThePageAndCancelShowsItAgain() throws Exception {
		// Nine more small pages, numbered 004 to 012, make the three-column grid tall enough to
		// scroll.
		for (int i = 4; i <= 12; i++) page(String.format("1%03d", i), 30, 40, 0xFF808080);
		ActivityController<ListPhotoDragDropActivity> list = openPageList(Robolectric.buildActivity(EditPDFActivity.class).setup());
		GridView grid = list.get().findViewById(R.id.gvDragDropPhotos);
		shadowOf(Looper.getMainLooper()).idle();
		// Page 2 is long-pressed, then the grid scrolls two rows and page 2 is dragged onto page 8.
		View cell = grid.getChildAt(1);
		touch(grid, MotionEvent.ACTION_DOWN, cell);
		cell.findViewById(R.id.listphoto_photo).performLongClick();
		grid.scrollListBy(cell.getHeight() * 2);
		shadowOf(Looper.getMainLooper()).idle();
		// GridView holds only the visible cells, so adapter position 7 is found by subtracting the
		// first visible position.
		View target = grid.getChildAt(7 - grid.getFirstVisiblePosition());
		touch(grid, MotionEvent.ACTION_MOVE, target);
		// A second of looper time lets the drag handling run before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(grid, MotionEvent.ACTION_UP, target);
		assertEquals(pages[1], grid.getAdapter().getItem(7));

		// A parent taking over the gesture during a drag puts the pressed page back.
		shadowOf(Looper.getMainLooper()).idle();
		cell = grid.getChildAt(4);
		touch(grid, MotionEvent.ACTION_DOWN, cell);
		cell.findViewById(R.id.listphoto_photo).performLongClick();
		// A cancel during the drag must show the hidden pressed cell again.
		touch(grid, MotionEvent.ACTION_CANCEL, cell);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, grid.getChildAt(4).getVisibility());
	}
}
