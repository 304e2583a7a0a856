/*
 * Lists the PDF files found directly in PdfScanUtils.rootDir, ordered by a saved sort preference
 * and narrowed by a toolbar search box. onCreate creates the empty list and adapter, fills the
 * list from disk, attaches the adapter and a click handler, then sorts. Each change to the search
 * text calls filterFiles, which re-reads the folder through a name filter. Both paths rebuild the
 * same files list and end in sortFiles, which notifies the adapter so the view is redrawn.
 */
package com.welvirio.pdfscanner;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.welvirio.pdfscanner.adapter.PdfListAdapter;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.Comparators;
import com.welvirio.pdfscanner.util.NameFilter;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ListPdfActivity extends AppCompatActivity {
    private ArrayList<File> files;
    private ListView listView;
    private PdfListAdapter adapter;
    private int sortType;
    private PreferenceStore prefs;
    private SearchView searchView = null;

    /**
     * Every text change re-filters at once; submit adds nothing but returns true so the listener,
     * not the SearchView default action, handles it.
     */
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            filterFiles(s);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, as Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pdflist);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // This is non-null here only because setSupportActionBar ran just above.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setTitle("PDF files");

        PdfScanUtils.setupBannerAd(this);

        // initData must run before loadPdfFiles and setAdapter, because it creates the files list
        // and the adapter they use.
        initListView();
        initData();
        loadPdfFiles();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes files directly, so it matches the tapped row only while
                    // the adapter shows the list in this same order.
                    File f = files.get(position);
                    PdfScanUtils.openPdf(ListPdfActivity.this, f);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Sorting after setAdapter means sortFiles finds a non-null adapter and notifies it of the
        // new order.
        sortFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_pdf_list, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        // Checked on its own because a missing search item or action view leaves searchView null.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
            searchView.setOnQueryTextListener(searchListener);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void initListView() {
        listView = this.findViewById(R.id.lvPdflist);
    }

    private void loadPdfFiles() {
        try {
            File folder = new File(PdfScanUtils.rootDir);
            // Clearing first means a missing folder yields an empty list; the new folder is
            // created but not scanned.
            files.clear();
            if (!folder.exists()) {
                folder.mkdirs();
                return;
            }
            File[] listFiles = folder.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read.
            if (listFiles != null && listFiles.length > 0) {
                for (File f : listFiles) {
                    // check file is PDF type
                    if (PdfScanUtils.isPdfFile(f)) {
                        files.add(f);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sortFiles() {
        try {
            // Values 0 to 3 select the comparator named in each branch; any other stored value,
            // such as 7, falls back to name ascending like 0.
            if (sortType == 0) {
                Collections.sort(files, Comparators.fileNameAsc);
            } else if (sortType == 1) {
                Collections.sort(files, Comparators.fileNameDesc);
            } else if (sortType == 2) {
                Collections.sort(files, Comparators.fileModifiedAsc);
            } else if (sortType == 3) {
                Collections.sort(files, Comparators.fileModifiedDesc);
            } else {
                Collections.sort(files, Comparators.fileNameAsc);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initData() {
        files = new ArrayList<File>();
        adapter = new PdfListAdapter(this, files);
        prefs = PreferenceStore.get(this);
        // With no saved sort_type the default 0 gives name-ascending order.
        sortType = prefs.readInt("sort_type", 0);
    }

    public void filterFiles(String keyword) {
        try {
            files.clear();
            File folder = new File(PdfScanUtils.rootDir);

            // Unlike loadPdfFiles this never creates the folder; if it is missing, listFiles
            // returns null and the list is left empty.
            File[] listFiles = folder.listFiles(new NameFilter(keyword));
            if (listFiles != null && listFiles.length > 0) {
                for (File f : listFiles) {
                    // check file is PDF type
                    if (PdfScanUtils.isPdfFile(f)) {
                        files.add(f);
                    }
                }
            }
            // Re-sorting reapplies the saved order to the filtered results and refreshes the
            // adapter; without it the view would not update.
            sortFiles();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
