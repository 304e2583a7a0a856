/*
 * Shows the scan settings and writes each change straight to PreferenceStore for the other
 * screens. onCreate reads "process" and "pagesize", builds a list of maps for each with a
 * "selected" flag, and fills the two summary texts; the margin switch writes its value on every
 * toggle. Clicking the process or page-size row opens a list dialog through showListDialog. Its
 * item listener writes the preference, updates the summary, moves the "selected" flag with select
 * and closes the dialog. Quality is handed to PdfScanUtils.showQualityDialog. At most one list
 * dialog is kept in listDialog, and dismissDialog clears it.
 */
package com.welvirio.pdfscanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.adapter.PageSizeAdapter;
import com.welvirio.pdfscanner.adapter.ProcessListAdapter;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the settings the other screens read: PDF quality (and the quality dialog's box),
 * "page_have_margin" (PdfScanUtils.exportPdf), "process" (EffectPDFActivity: 1 black and white,
 * 2 grey, 3 colour) and "pagesize" (DetectPDFActivity: an index into its six sizes).
 */
@SuppressLint("InflateParams")
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
	private Context context;
	private PreferenceStore prefs;
	private TextView processText;
	private TextView pageSizeText;
	private AlertDialog listDialog;
	/**
	 * One map per processing mode with "name" and "selected"; the same list is passed to each new
	 * ProcessListAdapter, so the flag set by select survives closing and reopening the dialog.
	 */
	private ArrayList<HashMap<String, Object>> processList;
	/**
	 * One map per page size with "image", "size" and "selected", shared with each new
	 * PageSizeAdapter in the same way.
	 */
	private ArrayList<HashMap<String, Object>> sizeList;
	private String[] processNames = new String[] { "Black & White", "Gray", "Color" };
	/**
	 * Parallel to sizeNames: index i of both arrays is the stored "pagesize" value i, so 1 is A4
	 * with size_a4.
	 */
	private int[] sizeIcons = new int[] { R.drawable.size_letter, R.drawable.size_a4,
			R.drawable.size_legal, R.drawable.size_a3,
			R.drawable.size_a5, R.drawable.size_business };
	private String[] sizeNames = new String[] { "Letter", "A4", "Legal", "A3", "A5", "Business Card" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);
		context = this;
		prefs = PreferenceStore.get(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Settings");

		processText = findViewById(R.id.tvSettingProcess);
		pageSizeText = findViewById(R.id.tvSettingPageSize);
		findViewById(R.id.tvSettingQuality).setOnClickListener(this);
		findViewById(R.id.llSettingProcess).setOnClickListener(this);
		findViewById(R.id.llSettingPageSize).setOnClickListener(this);

		Switch marginSwitch = findViewById(R.id.swSettingMargin);
		// The switch starts from the stored value, true when none was ever written.
		marginSwitch.setChecked(prefs.readBoolean("page_have_margin", true));
		marginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.writeBoolean("page_have_margin", isChecked);
			}
		});

		// "process" is stored as 1..3, one more than its index in processNames.
		int process = prefs.readInt("process", 1);
		// For example, a stored 2 marks index 1 selected and shows "Gray"; with nothing stored, 1
		// picks "Black & White".
		processList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < 3; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", processNames[i]);
			item.put("selected", i == process - 1);
			processList.add(item);
		}
		processText.setText(processNames[process - 1]);

		// Unlike "process", the page size is stored as the array index itself, 0 to 5, with 1 (A4)
		// when unset.
		int pageSize = prefs.readInt("pagesize", 1);
		sizeList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < 6; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("image", sizeIcons[i]);
			item.put("size", sizeNames[i]);
			item.put("selected", i == pageSize);
			sizeList.add(item);
		}
		pageSizeText.setText(sizeNames[pageSize]);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.tvSettingQuality:
					// With no listener the dialog only stores the quality and nothing runs after
					// it.
					PdfScanUtils.showQualityDialog(this, null);
					break;
				case R.id.llSettingProcess:
					// A new adapter on each click is enough because the state it shows lives in
					// processList.
					final ProcessListAdapter processAdapter = new ProcessListAdapter(context, processList);
					showListDialog("Processing mode", processAdapter, new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							processText.setText(processNames[position]);
							// Adding one keeps the 1-based form that onCreate and
							// EffectPDFActivity read.
							prefs.writeInt("process", position + 1);
							select(processList, position);
							processAdapter.notifyDataSetChanged();
							dismissDialog();
						}
					});
					break;
				case R.id.llSettingPageSize:
					final PageSizeAdapter sizeAdapter = new PageSizeAdapter(context, sizeList);
					showListDialog(getString(R.string.set_pagesize), sizeAdapter, new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							pageSizeText.setText(sizeNames[position]);
							// Stored as the plain index, matching the read in onCreate.
							prefs.writeInt("pagesize", position);
							select(sizeList, position);
							sizeAdapter.notifyDataSetChanged();
							dismissDialog();
						}
					});
					break;
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	// The same list dialog as DetectPDFActivity's page-size choice.
	private void showListDialog(String title, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
		// Inflated with no parent because it becomes the dialog's whole content view.
		View listLayout = getLayoutInflater().inflate(R.layout.pagesize2, null);
		listDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(listLayout)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dismissDialog();
							}
						})
				.create();
		listDialog.show();
		// The list is looked up in the inflated layout rather than the dialog; the adapter and
		// click listener are attached after show.
		ListView listView = (ListView) listLayout.findViewById(R.id.pagesize_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
	}

	/**
	 * Leaves exactly one "selected" true: position 2 in the six sizes clears items 0, 1 and 3 to 5
	 * and sets item 2.
	 */
	private void select(ArrayList<HashMap<String, Object>> items, int position) {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).put("selected", i == position);
		}
	}

	/**
	 * Called from the cancel button, from each item click and from onDestroy; nulling listDialog
	 * makes later calls do nothing.
	 */
	private void dismissDialog() {
		try {
			if (listDialog != null) {
				if (listDialog.isShowing()) {
					listDialog.dismiss();
				}
				listDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		super.onDestroy();
	}
}
