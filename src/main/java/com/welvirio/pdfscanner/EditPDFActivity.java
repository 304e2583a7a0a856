package com.welvirio.pdfscanner;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.adapter.PhotoPagerAdapter;
import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.config.ScanSettings;
import com.welvirio.pdfscanner.customviews.MyViewPager;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.Comparators;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages of the document MyApplication.outputPath (a folder under PdfScanUtils.documentsDir). The
 * preference keyed by the folder name is true once a PDF of the current pages was exported, and
 * "name/settings" holds the quality and margin it was written with;
 * EffectPDFActivity and ListPhotoDragDropActivity write it false when the pages change.
 */
public class EditPDFActivity extends AppCompatActivity implements View.OnClickListener {
	private Context context;
	private PreferenceStore prefs;
	private String folderName;
	private List<String> photos = new ArrayList<String>();
	private MyViewPager viewPager;
	private PhotoPagerAdapter pagerAdapter;
	private ProgressDialog progressDialog;
	private boolean pagesOpened = false;

	/**
	 * The export thread posts 0 when the PDF was written and 1 when it was not; only 0 opens it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				dismissProgress();
				if (msg.what == 0) {
					prefs.writeBoolean(folderName, true);
					prefs.writeString(folderName + "/settings", pdfSettings());
					PdfScanUtils.openPdf(context, new File(PdfScanUtils.rootDir + folderName + ".pdf"));
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editpdf);
		context = this;
		prefs = PreferenceStore.get(this);
		folderName = MyApplication.outputPath;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(folderName);

		viewPager = findViewById(R.id.vpEditPages);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPagerImage();
			}
		});
		findViewById(R.id.ivAddPage).setOnClickListener(this);
		findViewById(R.id.ivEditPages).setOnClickListener(this);
		findViewById(R.id.ivExportPdf).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pages are read again when the screen starts, after the page list and after a new
		// page, which is then shown.
		if (pagerAdapter == null || pagesOpened || MyApplication.hasPendingScan) {
			pagesOpened = false;
			photos = listPages(folderName);
			pagerAdapter = new PhotoPagerAdapter(this, photos);
			viewPager.setAdapter(pagerAdapter);
			if (MyApplication.hasPendingScan) {
				viewPager.setCurrentItem(photos.size() - 1);
			} else if (MyApplication.isEditing) {
				viewPager.setCurrentItem(MyApplication.selectedIndex);
			}
			MyApplication.hasPendingScan = false;
			MyApplication.isEditing = false;
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.ivAddPage:
					// EffectPDFActivity appends the new page to the folder in documentPath.
					MyApplication.isAddingPage = true;
					MyApplication.documentPath = PdfScanUtils.documentsDir + folderName;
					startActivity(new Intent(context, CameraPreviewActivity.class));
					break;

				case R.id.ivEditPages:
					pagesOpened = true;
					startActivity(new Intent(context, ListPhotoDragDropActivity.class));
					break;

				case R.id.ivExportPdf:
					if (prefs.readBoolean(ScanSettings.qualityFlagKey, false)) {
						exportPdf();
					} else {
						PdfScanUtils.showQualityDialog(this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								exportPdf();
							}
						});
					}
					break;
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * The quality and margin that PdfScanUtils.exportPdf writes with.
	 */
	private String pdfSettings() {
		return prefs.readInt(ScanSettings.qualityPrefKey, ScanSettings.defaultQuality) + " " + prefs.readBoolean("page_have_margin", true);
	}

	/**
	 * An unchanged document whose PDF exists and was written with the current quality and margin
	 * is opened again without a new export.
	 */
	private void exportPdf() {
		File pdf = new File(PdfScanUtils.rootDir + folderName + ".pdf");
		if (prefs.readBoolean(folderName, false) && pdfSettings().equals(prefs.readString(folderName + "/settings", "")) && pdf.exists()) {
			PdfScanUtils.openPdf(context, pdf);
			return;
		}
		progressDialog = ProgressDialog.show(context, null, getString(R.string.converting_pdf));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = PdfScanUtils.exportPdf(context, folderName) ? 0 : 1;
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Called by PhotoPagerAdapter when a page image has loaded.
	 */
	public void setPreviewBitmap(Bitmap bitmap) {
		setPagerImage();
	}

	/**
	 * The pager gets the shown page's image, so a zoomed page pans before the pager turns.
	 */
	private void setPagerImage() {
		try {
			View page = viewPager.findViewWithTag(photos.get(viewPager.getCurrentItem()));
			if (page != null) {
				viewPager.setImage((ImageViewTouch) page.findViewById(R.id.photo));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Full paths of the folder's page images (18 digits + ".jpg"), in page-number order.
	 */
	static List<String> listPages(String folderName) {
		List<String> pages = new ArrayList<String>();
		String[] names = new File(PdfScanUtils.documentsDir + folderName).list();
		if (names != null) {
			for (String name : names) {
				if (name.matches("[0-9]{18}.jpg")) {
					pages.add(PdfScanUtils.documentsDir + folderName + "/" + name);
				}
			}
		}
		Collections.sort(pages, Comparators.pageSuffixAsc);
		return pages;
	}

	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		super.onDestroy();
	}
}
