/*
 * Lets the user name a new document, then writes its first page into a folder of that name on a
 * background thread and hands over to the page editor. onCreate fills the name box with "Doc "
 * plus the current time and shows the preview bitmap. onClick checks the name and calls savePage,
 * which sets busy, shows a progress dialog and starts a thread that writes the JPEG and posts one
 * message. The main-thread handler clears busy. On success it records the document in
 * MyApplication.outputPath and "folder_path", broadcasts, opens EditPDFActivity and finishes.
 */
package com.welvirio.pdfscanner;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Names a new document and writes its first page: EffectPDFActivity hands the full page in
 * MyApplication.secondBitmap and its scaled preview in MyApplication.thirdBitmap.
 */
@SuppressLint({"SimpleDateFormat", "HandlerLeak"})
public class SavePhotoActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText nameEditText;
	private ImageView previewImageView;
	private ImageView saveButton;
	private ProgressDialog progressDialog;
	private PreferenceStore prefs;
	private Context context;
	// Set by savePage before the thread starts and cleared by the handler, so taps on save during
	// a write are ignored and two threads never write into the same folder.
	private boolean busy = false;
	// Set in onClick just before savePage and read again by the worker thread and the handler;
	// busy keeps it from changing while a save runs.
	private String documentName;
	// Built on the main thread, so handleMessage runs there and may touch dialogs and start
	// activities; the worker thread only posts to it.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the dialog; code 2 means the page was written.
			try {
				dismissProgress();
				busy = false;
				if (msg.what == 2) {
					MyApplication.outputPath = documentName;
					prefs.writeString("folder_path", documentName);
					// Closes the camera, crop and effect screens: their FinishReceivers listen
					// with the filter they build.
					sendBroadcast(new Intent(""));
					startActivity(new Intent(context, EditPDFActivity.class));
					// Finishing removes the save screen, so Back from the editor does not return
					// to it.
					finish();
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
		setContentView(R.layout.activity_savephoto);
		context = this;
		prefs = PreferenceStore.get(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.save));

		nameEditText = findViewById(R.id.etDocumentName);
		previewImageView = findViewById(R.id.ivSavePreview);
		saveButton = findViewById(R.id.ivSaveDocument);
		saveButton.setOnClickListener(this);

		// The default name is "Doc " followed by the 14 digits yyyyMMddHHmmss; select-all-on-focus
		// lets typing replace it whole.
		nameEditText.setText("Doc " + new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(System.currentTimeMillis())));
		nameEditText.setSelectAllOnFocus(true);
		previewImageView.setImageBitmap(MyApplication.thirdBitmap);
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.ivSaveDocument && !busy) {
				String name = nameEditText.getText().toString();
				// The same checks as MainActivity's rename dialog: an empty name or one already
				// used in documentsDir is refused with a toast.
				if (name.length() == 0) {
					Toast.makeText(context, getString(R.string.file_content_null), Toast.LENGTH_LONG).show();
				} else if (new File(PdfScanUtils.documentsDir + name).exists()) {
					Toast.makeText(context, getString(R.string.file_exists), Toast.LENGTH_LONG).show();
				} else {
					documentName = name;
					savePage();
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	// Writes the page as page 1 in the form the rest of the code reads: 14 digits of date and
	// time, the page-size digit MyApplication.pageSizeIndex, "001", ".jpg".
	private void savePage() {
		busy = true;
		progressDialog = ProgressDialog.show(context, null, getString(R.string.saving));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new Message has what 0, so any exception below leaves it different from 2 and
				// the handler only dismisses the dialog.
				Message message = new Message();
				try {
					File folder = new File(PdfScanUtils.documentsDir + documentName);
					// If the folder cannot be made, the FileOutputStream below throws and the
					// failure path is taken.
					folder.mkdirs();
					String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(System.currentTimeMillis()));
					// With pageSizeIndex 1 the name is the 14 time digits then "1001.jpg", 18
					// digits in all, the form EditPDFActivity.listPages accepts.
					File page = new File(folder, timeStr + MyApplication.pageSizeIndex + "001.jpg");
					OutputStream out = new BufferedOutputStream(new FileOutputStream(page));
					MyApplication.secondBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					message.what = 2;
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
				}
				// Sent on success and on failure alike, so the progress dialog is always dismissed
				// and busy always cleared.
				handler.sendMessage(message);
			}
		}).start();
	}

	// Nulling the field makes a second call, from the handler and then onDestroy, do nothing.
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
	protected void onDestroy() {
		// Closes a dialog still showing if the screen ends during a save, before the window goes
		// away.
		dismissProgress();
		super.onDestroy();
	}
}
