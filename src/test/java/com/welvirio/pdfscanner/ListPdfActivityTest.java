/*
 * Tests the PDF list screen against real PDF files that OpenPDF writes into PdfScanUtils.rootDir.
 * It covers the title and up arrow, row text, the four saved sort types, case-insensitive search,
 * opening and sharing through content URIs, and delete confirmation. Before each test, setUp wipes
 * rootDir and resets sort_type to 0, so every test starts from an empty folder in name order. The
 * helpers build a fresh activity, idle the main looper, and read each row by asking the adapter
 * for its view.
 */
package com.welvirio.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListPdfActivityTest {
    /**
     * Taken from PdfScanUtils.rootDir once per test instance; setUp uses its parent as the
     * external storage root.
     */
    private final File dir = new File(PdfScanUtils.rootDir);

    @Before
    public void setUp() {
        // rootDir keeps the first test's storage; FileProvider must resolve under that same root.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        // Wiping the folder gives each test a known file set; missingFolderIsCreatedAndListIsEmpty
        // relies on the folder being absent.
        PdfScanUtils.deleteRecursive(dir);
        // Sort type 0 is ascending name order, which the row-order asserts in most tests assume.
        PreferenceStore.get(RuntimeEnvironment.getApplication()).writeInt("sort_type", 0);
    }

    // Name order: Inventory, invoice_a, report; time order: invoice_a, report, Inventory.
    private void makeFiles() throws Exception {
        dir.mkdirs();
        // The timestamps are distinct millisecond values, so the date sorts have exactly one
        // order: invoice_a oldest, Inventory newest.
        makePdf("invoice_a.pdf", 1, 1000000000000L);
        makePdf("report.pdf", 3, 1100000000000L);
        makePdf("Inventory.pdf", 2, 1200000000000L);
        // The text file's name contains "inv", so the search test also shows that non-PDF files
        // stay out of the list even when their name matches.
        File txt = new File(dir, "notes_inv.txt");
        new FileOutputStream(txt).close();
    }

    /**
     * Writes a PDF with the given number of pages, starting a new page before each page after the
     * first, so the list's page count can be checked against it.
     */
    private void makePdf(String name, int pages, long time) throws Exception {
        File f = new File(dir, name);
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(f));
        doc.open();
        for (int i = 0; i < pages; i++) {
            if (i > 0) doc.newPage();
            doc.add(new Paragraph("Page " + (i + 1) + " of " + name));
        }
        doc.close();
        // The modification time is set only after close(), since writing the file would otherwise
        // overwrite it.
        f.setLastModified(time);
    }

    /**
     * setup() takes the activity through create, start and resume; the idle then runs any posted
     * work before rows are read.
     */
    private ListPdfActivity start() {
        ListPdfActivity a = Robolectric.buildActivity(ListPdfActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private ListView list(ListPdfActivity a) {
        return a.findViewById(R.id.lvPdflist);
    }

    private View row(ListPdfActivity a, int i) {
        // Asking the adapter for a fresh view, with no recycled one, gives the row text for
        // position i straight from the adapter's current data.
        return list(a).getAdapter().getView(i, null, list(a));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> names(ListPdfActivity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) names.add(text(row(a, i), R.id.tvPdfname));
        return names;
    }

    @Test
    public void showsTitleUpArrowAndRowsOfPdfsOnly() throws Exception {
        makeFiles();
        ListPdfActivity a = start();
        assertEquals("PDF files", a.getTitle().toString());
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Arrays.asList("Inventory.pdf", "invoice_a.pdf", "report.pdf"), names(a));
        // Page counts follow the name order of the rows: Inventory 2, invoice_a 1, report 3.
        int[] pages = {2, 1, 3};
        for (int i = 0; i < 3; i++) {
            View row = row(a, i);
            File f = new File(dir, text(row, R.id.tvPdfname));
            // The row shows the count, two spaces, then "Page", with the same word for one page as
            // for three.
            assertEquals(pages[i] + "  Page", text(row, R.id.tvNoOfPage));
            // The expected size is formatted from the file's real length, so the assert does not
            // depend on OpenPDF's output size.
            assertEquals(Formatter.formatShortFileSize(a, f.length()), text(row, R.id.tvPdfSize));
        }
    }

    @Test
    public void missingFolderIsCreatedAndListIsEmpty() {
        // No files are made here, so rootDir does not exist when the activity starts.
        ListPdfActivity a = start();
        assertTrue(dir.isDirectory());
        assertEquals(0, list(a).getAdapter().getCount());
    }

    @Test
    public void eachSavedSortTypeGivesItsOrder() throws Exception {
        makeFiles();
        // Row i holds the expected order for sort type i: name ascending, name descending, oldest
        // first, newest first.
        String[][] orders = {
                {"Inventory.pdf", "invoice_a.pdf", "report.pdf"},
                {"report.pdf", "invoice_a.pdf", "Inventory.pdf"},
                {"invoice_a.pdf", "report.pdf", "Inventory.pdf"},
                {"Inventory.pdf", "report.pdf", "invoice_a.pdf"}};
        for (int type = 0; type < 4; type++) {
            PreferenceStore.get(RuntimeEnvironment.getApplication()).writeInt("sort_type", type);
            // A fresh activity is started for each type, because the saved type is only read when
            // the screen is set up.
            assertEquals("sort_type " + type, Arrays.asList(orders[type]), names(start()));
        }
    }

    @Test
    public void typingFiltersPdfsIgnoringCase() throws Exception {
        makeFiles();
        ListPdfActivity a = start();
        SearchView sv = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // With submit false, only the text change is applied; "inv" matches Inventory and
        // invoice_a, and the rows keep name order.
        sv.setQuery("inv", false);
        assertEquals(Arrays.asList("Inventory.pdf", "invoice_a.pdf"), names(a));
        // An empty query brings back all three PDFs, while the text file still stays out.
        sv.setQuery("", false);
        assertEquals(3, list(a).getAdapter().getCount());
    }

    /**
     * Checks that a file is handed out as a content URI under the app's FileProvider authority,
     * with the file name as the last path segment.
     */
    private static void assertContentUri(Uri uri, String name) {
        assertEquals("content", uri.getScheme());
        assertEquals("com.welvirio.pdfscanner.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + name));
    }

    @Test
    public void openButtonAndRowTapViewThePdf() throws Exception {
        makeFiles();
        ListPdfActivity a = start();
        // Row 2 in name order is report.pdf, whose view button should start an ACTION_VIEW with
        // the PDF MIME type.
        row(a, 2).findViewById(R.id.imgPdfView).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertContentUri(open.getData(), "report.pdf");

        // Tapping the whole row at position 1 (invoice_a.pdf) starts the same kind of view intent.
        list(a).performItemClick(row(a, 1), 1, 1);
        assertContentUri(shadowOf(a).getNextStartedActivity().getData(), "invoice_a.pdf");
    }

    @Test
    public void shareButtonSendsThePdfThroughAChooser() throws Exception {
        makeFiles();
        ListPdfActivity a = start();
        // Row 0 is Inventory.pdf.
        row(a, 0).findViewById(R.id.imgSharepdf).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, and that intent carries
        // the file's URI in EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertContentUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), "Inventory.pdf");
    }

    @Test
    public void deleteAsksAndOnlyOkRemovesFileAndRow() throws Exception {
        makeFiles();
        ListPdfActivity a = start();
        File report = new File(dir, "report.pdf");

        row(a, 2).findViewById(R.id.imgDeletePdf).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The test finds the buttons by their labels: the positive button is labelled Cancel and
        // must leave the file and its row in place.
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets any posted list refresh run before the file and row count are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(report.exists());
        assertEquals(3, list(a).getAdapter().getCount());

        row(a, 2).findViewById(R.id.imgDeletePdf).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button, labelled OK, deletes the file; the row then disappears and the two
        // rows left keep name order.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(report.exists());
        assertEquals(Arrays.asList("Inventory.pdf", "invoice_a.pdf"), names(a));
    }
}
