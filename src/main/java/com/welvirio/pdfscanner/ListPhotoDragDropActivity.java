package com.welvirio.pdfscanner;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvirio.pdfscanner.adapter.DragDropPhotoAdapter;
import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.customviews.DragGridView;
import com.welvirio.pdfscanner.data.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grid of the document's pages to reorder by dragging and to delete. Leaving the screen writes the
 * new order and the deletions to the page files.
 */
public class ListPhotoDragDropActivity extends AppCompatActivity {
	/**
	 * DragDropPhotoAdapter adds the path of each page deleted in the grid.
	 */
	public static List<String> deletedPhotos = new ArrayList<String>();
	private List<String> photos;
	private String folderName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listphoto_dragdrop);
		folderName = MyApplication.outputPath;
		deletedPhotos.clear();
		MyApplication.pagesMoved = false;

		// The adapter moves and removes pages in this list itself.
		photos = EditPDFActivity.listPages(folderName);
		DragGridView gridView = findViewById(R.id.gvDragDropPhotos);
		gridView.setAdapter(new DragDropPhotoAdapter(this, photos, 0, 0));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing() && (MyApplication.pagesMoved || !deletedPhotos.isEmpty())) {
			savePages();
		}
	}

	/**
	 * Deletes the deleted pages and renumbers the rest (the last 3 digits of the name) in grid
	 * order, keeping the date-time and page-size digits.
	 */
	private void savePages() {
		try {
			for (String path : deletedPhotos) {
				new File(path).delete();
			}
			// Every page first gets a temporary name, so no renamed page overwrites another.
			for (String path : photos) {
				new File(path).renameTo(new File(path + ".tmp"));
			}
			for (int i = 0; i < photos.size(); i++) {
				File page = new File(photos.get(i));
				String newName = page.getName().substring(0, 15) + String.format(Locale.US, "%03d", i + 1) + ".jpg";
				new File(page.getPath() + ".tmp").renameTo(new File(page.getParent(), newName));
			}
			// The document needs a new PDF, and the names now stand for other images, so cached
			// copies go.
			PreferenceStore.get(this).writeBoolean(folderName, false);
			MyApplication.pagesMoved = false;
			deletedPhotos.clear();
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}
}
