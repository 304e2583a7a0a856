/*
 * Drives MainActivity through Robolectric over a documents folder of scanned JPEG pages. It covers
 * grid and list display, the sort orders and their survival across a restart, search, multi-select
 * with rename, delete and share, opening a document for editing, menu intents, the rate dialog,
 * permission denial and double-back exit. setUp grants permissions, wipes rootDir, resets
 * sort_type and list_type to 0, and creates three document folders whose page file names encode a
 * date. Tests call start() for a fresh activity, read rows from adapters, open menu dialogs
 * through the toolbar, and idle or poll the main looper for work finished on other threads.
 */
package com.welvirio.pdfscanner;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.data.FileItem;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.Comparators;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Folder names are appended straight onto this prefix, as in DOCS + "Bills/", to get each
	 * document's folder.
	 */
	private static final String DOCS = PdfScanUtils.documentsDir;
	private Application app;
	/**
	 * Replaced by every start(), so after a restart the asserts read the newest screen.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// rootDir keeps the first test's storage; FileProvider must resolve under that same root.
		ShadowEnvironment.setExternalStorageDirectory(new File(PdfScanUtils.rootDir).getParentFile().toPath());
		PdfScanUtils.deleteRecursive(new File(PdfScanUtils.rootDir));
		PreferenceStore.get(app).writeInt("sort_type", 0);
		PreferenceStore.get(app).writeInt("list_type", 0);
		// One plain white 40x60 JPEG is encoded once, and its bytes become the content of every
		// page file.
		Bitmap page = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		new Canvas(page).drawColor(Color.WHITE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		page.compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] jpeg = out.toByteArray();
		// Name order Invoice, Notes, Receipt; date order Notes, Invoice, Receipt (days reversed)
		makeDocument("Notes", "20230225", 3, jpeg);
		// Each folder gets as many page files as its page count: Notes 3, Invoice 1, Receipt 2,
		// which the grid's page-count text reflects.
		makeDocument("Invoice", "20230614", 1, jpeg);
		makeDocument("Receipt", "20231003", 2, jpeg);
	}

	/**
	 * Creates folder DOCS + name and writes the same JPEG bytes into page files numbered 1 to
	 * pages.
	 */
	private static void makeDocument(String name, String day, int pages, byte[] jpeg) throws Exception {
		File dir = new File(DOCS + name);
		dir.mkdirs();
		for (int p = 1; p <= pages; p++) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, pageName(day, p)))) {
				out.write(jpeg);
			}
		}
	}

	private static String pageName(String day, int page) {
		// For example, pageName("20230614", 1) gives "202306141030001001.jpg"; the screen shows
		// the first eight digits as 2023-06-14.
		return day + "103000" + "1" + String.format("%03d", page) + ".jpg"; // time, A4, page
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so it waits
	 * about 5 s at most. If the condition never holds it returns quietly and the caller's next
	 * assert fails.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
	}

	/** The text of view textId in each row the grid or list shows. */
	private List<String> shown(int listId, int textId) {
		// Idling first lets any posted adapter update land before the rows are read.
		idle();
		AdapterView<?> list = activity.findViewById(listId);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row view from the adapter gives the row's text without waiting for the
			// AdapterView to lay out.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private List<String> names() { return shown(R.id.main_grid, R.id.tvGriditemFolderName); }

	private Menu menu() { return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(); }

	/**
	 * Runs a toolbar menu item and returns the dialog it must show, failing if that dialog is not
	 * showing.
	 */
	private AlertDialog choose(int menuId) {
		menu().performIdentifierAction(menuId, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private AdapterView<?> grid() { return activity.findViewById(R.id.main_grid); }

	private void longPress(int pos) {
		// The long-click listener is called directly with a null view and id equal to the
		// position, since the grid has no laid-out children to press.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, pos, pos);
	}

	/**
	 * Only a key-down event is dispatched, and that is enough for the screen to act on back.
	 */
	private void back() { activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); }

	private String started() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Explicit intents are reported by class name and implicit ones, such as market links, by
		// their data string, so one helper checks both kinds.
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	@Test
	public void gridAndListShowNamesDatesAndPageCounts() {
		start();
		// With sort_type 0, the grid is in name order, and dates and counts follow the same order.
		assertEquals(asList("Invoice", "Notes", "Receipt"), names());
		assertEquals(asList("2023-06-14", "2023-02-25", "2023-10-03"), shown(R.id.main_grid, R.id.tvGriditem_time));
		// A single page reads "page" and more than one reads "pages".
		assertEquals(asList("1 page", "3 pages", "2 pages"), shown(R.id.main_grid, R.id.tvGriditemNumerOfPage));

		// Besides the sort choices, the sort dialog has a list-view option that moves the rows
		// into main_list.
		choose(R.id.action_sort).findViewById(R.id.dialog_sd_listview_rb).performClick();
		assertEquals(asList("Invoice", "Notes", "Receipt"), shown(R.id.main_list, R.id.listitem_name));
		// Each list row joins the page count and the date with two spaces.
		assertEquals(asList("1 page  2023-06-14", "3 pages  2023-02-25", "2 pages  2023-10-03"),
				shown(R.id.main_list, R.id.listitem_other));
	}

	@Test
	public void eachSortOrderIsRightAndSurvivesRestart() {
		start();
		int[] radios = { R.id.dialog_sd_name_desc_rb, R.id.dialog_sd_date_asc_rb, R.id.dialog_sd_date_desc_rb,
				R.id.dialog_sd_name_asc_rb };
		// Expected orders, one for each radio in order: name descending, date ascending (Feb, Jun,
		// Oct), date descending, then back to name ascending.
		List<?>[] orders = { asList("Receipt", "Notes", "Invoice"), asList("Notes", "Invoice", "Receipt"),
				asList("Receipt", "Invoice", "Notes"), asList("Invoice", "Notes", "Receipt") };
		for (int i = 0; i < radios.length; i++) {
			choose(R.id.action_sort).findViewById(radios[i]).performClick();
			assertEquals(orders[i], names());
		}
		choose(R.id.action_sort).findViewById(R.id.dialog_sd_date_desc_rb).performClick();
		// Date-descending order and list view are both chosen before the restart, and the new
		// activity must bring back both from what was saved.
		choose(R.id.action_sort).findViewById(R.id.dialog_sd_listview_rb).performClick();

		start();
		assertEquals(orders[2], shown(R.id.main_list, R.id.listitem_name));
	}

	@Test
	public void dateSortsPutALabelThatIsNoDateLast() {
		// A FileItem whose date text is empty must come after a dated one in both date orders,
		// with compare returning exactly -1 and 1.
		FileItem dated = new FileItem("Notes", "2023-02-25", 3, "", false), undated = new FileItem("Old", "", 1, "", false);
		for (Comparator<FileItem> order : asList(Comparators.documentDateAsc, Comparators.documentDateDesc)) {
			assertEquals(-1, order.compare(dated, undated));
			assertEquals(1, order.compare(undated, dated));
		}
	}

	@Test
	public void searchListsOnlyMatchingNamesIgnoringCase() {
		start();
		SearchView search = (SearchView) menu().findItem(R.id.action_search).getActionView();
		// "rec" matches Receipt only, whatever the case.
		search.setQuery("rec", true);
		assertEquals(asList("Receipt"), names());
	}

	@Test
	public void selectionCountsOffersRenameForOneAndBackLeavesIt() {
		start();
		View bar = activity.findViewById(R.id.menu_sub_layout);
		TextView count = activity.findViewById(R.id.selecttext);
		View rename = activity.findViewById(R.id.rename_iv);
		// A long press on position 0 (Invoice) starts selection mode, shows the bar with count 1,
		// and offers rename.
		longPress(0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("1", count.getText().toString());
		assertEquals(View.VISIBLE, rename.getVisibility());
		// In selection mode, a tap toggles that item: adding Notes makes the count 2 and hides
		// rename, and a second tap removes it again.
		grid().performItemClick(null, 1, 1);
		assertEquals("2", count.getText().toString());
		assertEquals(View.INVISIBLE, rename.getVisibility());
		grid().performItemClick(null, 1, 1);
		assertEquals("1", count.getText().toString());
		assertEquals(View.VISIBLE, rename.getVisibility());

		// Back during selection clears it and hides the bar instead of finishing. selectedItems is
		// static, so its content is shared by every MainActivity instance.
		back();
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(MainActivity.selectedItems.isEmpty());
		assertFalse(activity.isFinishing());
	}

	private String rename(String name) {
		// Callers must have selected only Invoice first, since the rename field is expected to
		// open filled with that name.
		activity.findViewById(R.id.rename_iv).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = dialog.findViewById(R.id.rename_edittext);
		assertEquals("Invoice", input.getText().toString());
		input.setText(name);
		click(dialog, BUTTON_POSITIVE);
		// The latest toast tells whether the rename was refused or done.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void renameRefusesEmptyAndTakenNamesAndRenamesTheFolder() {
		start();
		longPress(0);
		// An empty name and a name already taken are both refused with their own message, and the
		// folder keeps its old name.
		assertEquals(app.getString(R.string.file_content_null), rename(""));
		assertEquals(app.getString(R.string.file_exists), rename("Notes"));
		assertTrue(new File(DOCS + "Invoice").exists());

		// A good name moves the folder together with its page files, and the grid re-sorts by name
		// to Bills, Notes, Receipt.
		assertEquals(app.getString(R.string.save_success), rename("Bills"));
		assertFalse(new File(DOCS + "Invoice").exists());
		assertTrue(new File(DOCS + "Bills/" + pageName("20230614", 1)).exists());
		assertEquals(asList("Bills", "Notes", "Receipt"), names());
	}

	@Test
	public void deleteRemovesSelectedFoldersFromDiskAndList() throws Exception {
		start();
		longPress(0);
		// Invoice (position 0) and Receipt (position 2) are selected, so only Notes should be
		// left.
		grid().performItemClick(null, 2, 2);
		activity.findViewById(R.id.maindelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) shadowOf(Looper.getMainLooper()).runOneTask();
		// The folders go on a worker thread; the list the grid shows changes only on the main thread.
		for (int i = 0; i < 500 && new File(DOCS + "Receipt").exists(); i++) Thread.sleep(10);
		// After the folders are gone from disk, and with no looper idle in between, the grid must
		// still show all three rows.
		Thread.sleep(200);
		assertEquals(3, grid().getAdapter().getCount());
		View bar = activity.findViewById(R.id.menu_sub_layout);
		// Idling until the selection bar hides lets the main thread apply the deletion to the
		// list.
		waitFor(() -> bar.getVisibility() == View.GONE);

		assertFalse(new File(DOCS + "Invoice").exists());
		assertFalse(new File(DOCS + "Receipt").exists());
		assertTrue(new File(DOCS + "Notes/" + pageName("20230225", 3)).exists());
		assertEquals(asList("Notes"), names());
	}

	@Test
	public void aSelectionKeptWhileTheScreenIsAwayIsTheOneDeleted() throws Exception {
		// The controller is kept so the test can drive the lifecycle itself instead of building a
		// new activity.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		longPress(0);
		// After the screen goes to the background and comes back, the same one-item selection must
		// still be there, and that item is what gets deleted.
		screen.pause().stop().restart().start().resume();
		assertEquals("1", ((TextView) activity.findViewById(R.id.selecttext)).getText().toString());
		activity.findViewById(R.id.maindelete).performClick();
		click((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE);
		View bar = activity.findViewById(R.id.menu_sub_layout);
		waitFor(() -> bar.getVisibility() == View.GONE);
		assertFalse(new File(DOCS + "Invoice").exists());
		assertEquals(asList("Notes", "Receipt"), names());
	}

	/**
	 * Selects Invoice and Receipt, shares with the given radio choice, and waits until an activity
	 * is started, since the files are prepared off the main thread. It returns the shared paths,
	 * made relative to the app's external PdfScanner folder and sorted.
	 */
	private List<String> share(int choice) throws Exception {
		start();
		longPress(0);
		grid().performItemClick(null, 2, 2);
		activity.findViewById(R.id.mainshare).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<String> paths = new ArrayList<>();
		for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
			paths.add(uri.toString().replace("content://com.welvirio.pdfscanner.provider/external_files/PdfScanner/", ""));
		Collections.sort(paths);
		return paths;
	}

	@Test
	public void shareSendsPdfsJpegsOrBoth() throws Exception {
		// A PDF share gives one PDF per document in rootDir, a JPEG share gives every page file,
		// and the third choice gives both.
		List<String> pdfs = asList("Invoice.pdf", "Receipt.pdf");
		List<String> pages = asList("Documents/Invoice/" + pageName("20230614", 1),
				"Documents/Receipt/" + pageName("20231003", 1), "Documents/Receipt/" + pageName("20231003", 2));
		List<String> both = new ArrayList<>(pages);
		both.addAll(pdfs);
		Collections.sort(both);

		assertEquals(pdfs, share(R.id.share_pdf_file_selection_rb));
		// The PDFs are written into rootDir as real, non-empty files.
		assertTrue(new File(PdfScanUtils.rootDir + "Invoice.pdf").length() > 0);
		assertTrue(new File(PdfScanUtils.rootDir + "Receipt.pdf").length() > 0);
		// share() starts a new activity each time but setUp does not run again, so files written
		// by one share stay for the next unless removed here.
		new File(PdfScanUtils.rootDir + "Invoice.pdf").delete();
		assertEquals(pages, share(R.id.share_jpeg_file_selection_rb));
		assertEquals(both, share(R.id.share_pdfjpeg_file_selection_rb));
	}

	@Test
	public void tappingADocumentOpensItForEditing() {
		start();
		// Outside selection mode, tapping Receipt (position 2) opens EditPDFActivity and stores
		// the folder name both in MyApplication.outputPath and in the folder_path preference.
		grid().performItemClick(null, 2, 2);
		assertEquals(EditPDFActivity.class.getName(), started());
		assertEquals("Receipt", MyApplication.outputPath);
		assertEquals("Receipt", PreferenceStore.get(app).readString("folder_path", null));

		choose(R.id.action_sort).findViewById(R.id.dialog_sd_listview_rb).performClick();
		AdapterView<?> list = activity.findViewById(R.id.main_list);
		// In list view, position 1 is Notes, which opens the editor the same way.
		list.performItemClick(null, 1, 1);
		assertEquals(EditPDFActivity.class.getName(), started());
		assertEquals("Notes", MyApplication.outputPath);
	}

	@Test
	public void menuItemsAndBuyProButtonStartWhatTheyName() {
		start();
		((ViewGroup) activity.findViewById(R.id.rlCameraGallery)).getChildAt(1).performClick();
		AlertDialog buyPro = (AlertDialog) ShadowDialog.getLatestDialog();
		click(buyPro, BUTTON_NEGATIVE);
		assertFalse(buyPro.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Confirming buy-pro from the menu opens the market page of a separate package.
		click(choose(R.id.menu_buy_pro_xml), BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.pdfscannerpro", started());
		menu().performIdentifierAction(R.id.action_pdf_list, 0);
		assertEquals(ListPdfActivity.class.getName(), started());
		menu().performIdentifierAction(R.id.menu_settings_xml, 0);
		assertEquals(SettingsActivity.class.getName(), started());
		menu().performIdentifierAction(R.id.menu_rate_app, 0);
		// Rating and more-apps open market links built from the app's own package and
		// PdfScanUtils.developerId.
		assertEquals("market://details?id=com.welvirio.pdfscanner", started());
		menu().performIdentifierAction(R.id.menu_more_app, 0);
		assertEquals("market://apps/developer?id=" + PdfScanUtils.developerId, started());
	}

	/**
	 * Seeds the rater preferences: the launch count and a first-launch time daysAgo days back. For
	 * example, 6 days is 6 * 86,400,000 = 518,400,000 ms before now, and the long maths cannot
	 * overflow for these values.
	 */
	private void rater(long launches, long daysAgo) {
		app.getSharedPreferences("apprater2", 0).edit().putLong("launch_count", launches)
				.putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000).commit();
	}

	@Test
	public void rateDialogShowsOnFifthStartAfterFiveDaysUntilNever() {
		// Four earlier launches and four days pass neither rule, so this start shows no dialog.
		rater(4, 4);
		start();
		assertNull(ShadowDialog.getLatestDialog());

		// With six days passed, the start after three launches still shows nothing, and the one
		// after that shows the rate dialog.
		rater(3, 6);
		start();
		assertNull(ShadowDialog.getLatestDialog());
		start();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		// Once b3 is clicked, the dialog closes, and a later start opens no new dialog, so the
		// latest dialog is still the old one.
		rate.findViewById(R.id.b3).performClick();
		assertFalse(rate.isShowing());
		start();
		assertSame(rate, ShadowDialog.getLatestDialog());
	}

	@Test
	public void permissionDenialShowsDialogWhoseOkCloses() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		// The permissions the activity asked for at start are answered with a denial for each
		// under request code 2000.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		activity.onRequestPermissionsResult(2000, asked,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Permission Denied", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		// The positive button of the Permission Denied dialog finishes the activity.
		click(dialog, BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondBackWithinTwoAndAHalfSecondsCloses() {
		start();
		// The first back shows the press-again toast and keeps the screen open; a second back sent
		// right after it finishes the activity.
		back();
		assertEquals(app.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}
}
