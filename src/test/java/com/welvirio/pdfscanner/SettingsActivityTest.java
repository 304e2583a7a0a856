/*
 * Checks that each setting on SettingsActivity shows the stored PreferenceStore value and takes
 * effect elsewhere. Quality and margins are tested by exporting a one-page document and reading
 * the PDF. The process mode is tested by opening the effect screen, and the page size by opening
 * the crop screen. setUp stores quality 100 with margins on before each test. choose opens a row's
 * list dialog and clicks one item.
 */
package com.welvirio.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private PreferenceStore prefs;

	@Before
	public void setUp() {
		prefs = PreferenceStore.get(RuntimeEnvironment.getApplication());
		prefs.writeInt(ScanSettings.qualityPrefKey, 100);
		prefs.writeBoolean("page_have_margin", true);
	}

	private SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void choose(SettingsActivity a, int rowId, int position) {
		a.findViewById(rowId).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.pagesize_list);
		// The item's view is built with getView and passed as the clicked view, as a real click
		// would pass it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	// One A4 page of noise, 200x100, exported through PdfScanUtils.exportPdf.
	private File export(String name) throws Exception {
		File dir = new File(PdfScanUtils.documentsDir + name);
		dir.mkdirs();
		int[] pixels = new int[200 * 100];
		// A fixed seed gives the same noise on every run. Noise keeps JPEG compression from
		// shrinking the page to almost nothing, so quality visibly changes the size.
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is forced opaque and the colour is random.
			pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
		}
		// The digit after the 14-digit stamp, 1, is the page size index. The last three digits
		// number the page.
		FileOutputStream out = new FileOutputStream(new File(dir, "202401021030001001.jpg"));
		Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		assertTrue(PdfScanUtils.exportPdf(RuntimeEnvironment.getApplication(), name));
		// The export writes the PDF under rootDir, named after the folder.
		return new File(PdfScanUtils.rootDir + name + ".pdf");
	}

	@Test
	public void qualityDialogShowsSavedValuesClearsBoxAndShrinksPdf() throws Exception {
		prefs.writeBoolean(ScanSettings.qualityFlagKey, true);
		SettingsActivity a = open();
		a.findViewById(R.id.tvSettingQuality).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("100% (No Compression)", ((TextView) dialog.findViewById(R.id.current_quality_value_tv)).getText().toString());
		CheckBox box = dialog.findViewById(R.id.quality_show_dialog_cb);
		assertTrue(box.isChecked());
		// Unticking clears the flag at once, before the dialog is closed.
		box.performClick();
		assertFalse(prefs.readBoolean(ScanSettings.qualityFlagKey, true));

		long full = export("Quality").length();
		SeekBar bar = dialog.findViewById(R.id.quality_pdf_value_sb);
		// setProgress alone stores nothing. The value is saved on stop tracking, so the listener
		// is called directly, and step 4 stores 50.
		bar.setProgress(4);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(50, prefs.readInt(ScanSettings.qualityPrefKey, 0));
		long half = export("Quality").length();
		assertTrue(half + " < " + full, half < full);
	}

	// Returns the image's width in its "cm" matrix and the page width.
	static float[] imageAndPageWidth(File pdf) throws Exception {
		// The pattern finds the first "a 0 0 d e f cm" operator in page 1. Group 1, its x scale,
		// is the drawn image width in points.
		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
		Matcher m = Pattern.compile("([0-9.]+) 0 0 ([0-9.]+) ([0-9.]+) ([0-9.]+) cm")
				.matcher(new String(reader.getPageContent(1), "ISO-8859-1"));
		assertTrue(m.find());
		return new float[] { Float.parseFloat(m.group(1)), reader.getPageSize(1).getWidth() };
	}

	@Test
	public void marginSwitchShowsSavedValueAndOffFillsThePage() throws Exception {
		SettingsActivity a = open();
		Switch margin = a.findViewById(R.id.swSettingMargin);
		assertTrue(margin.isChecked());
		float[] on = imageAndPageWidth(export("Margin"));
		// With margins on, the image is more than 1 point narrower than the page.
		assertTrue(on[0] + " < " + on[1], on[0] < on[1] - 1);

		margin.performClick();
		assertFalse(prefs.readBoolean("page_have_margin", true));
		float[] off = imageAndPageWidth(export("Margin"));
		// With margins off, the image spans the page width within 0.01.
		assertEquals(off[1], off[0], 0.01f);
	}

	@Test
	public void processGrayChosenHereOpensEffectScreenGray() throws Exception {
		// Stored 3 shows as Color. List item 1 shows Gray and stores 2.
		prefs.writeInt("process", 3);
		SettingsActivity a = open();
		assertEquals("Color", text(a, R.id.tvSettingProcess));
		choose(a, R.id.llSettingProcess, 1);
		assertEquals("Gray", text(a, R.id.tvSettingProcess));
		assertEquals(2, prefs.readInt("process", 0));

		Bitmap page = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.rgb(200, 40, 40));
		MyApplication.firstBitmap = page;
		MyApplication.rotation = 0;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectPDFActivity.class).putExtra("data", new int[8]);
		EffectPDFActivity effect = Robolectric.buildActivity(EffectPDFActivity.class, intent).setup().get();
		ImageView shown = effect.findViewById(R.id.ivProcessImage);
		// Polls up to 500 times, 10 ms apart, until the effect result is set on the image view.
		for (int i = 0; i < 500 && shown.getDrawable() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Drawable drawable = shown.getDrawable();
		assertNotNull(drawable);
		Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, b.getWidth(), b.getHeight());
		drawable.draw(new Canvas(b));
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Grey, not the colour page and not black and white.
		assertEquals(Color.red(p), Color.green(p));
		assertEquals(Color.red(p), Color.blue(p));
		// A mid grey between 30 and 225 rules out black-and-white output. The page's red
		// (200,40,40) turns into such a grey.
		assertTrue(Color.red(p) + "", Color.red(p) > 30 && Color.red(p) < 225);
	}

	@Test
	public void pageSizeLetterChosenHereShowsOnCropScreen() {
		// Stored 1 shows as A4. List item 0 shows Letter and stores 0.
		prefs.writeInt("pagesize", 1);
		SettingsActivity a = open();
		assertEquals("A4", text(a, R.id.tvSettingPageSize));
		choose(a, R.id.llSettingPageSize, 0);
		assertEquals("Letter", text(a, R.id.tvSettingPageSize));
		assertEquals(0, prefs.readInt("pagesize", 1));

		MyApplication.firstBitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		// Built without an intent, the crop screen still shows the page size stored here.
		DetectPDFActivity detect = Robolectric.buildActivity(DetectPDFActivity.class).setup().get();
		assertEquals("Letter", text(detect, R.id.tvPageSize));
	}
}
