/*
 * Shows the scanned-document folders under PdfScanUtils.documentsDir as a grid or a list, and lets
 * the user start a scan from the camera or gallery, open a folder for editing, or select folders
 * to rename, share or delete. loadFolders and searchFolders rebuild the shared static folderItems
 * list from disk, sortFolders orders it by the saved sort type, and setListType builds the grid or
 * list around it. Taps and long presses fill the static selectedItems list and switch the bottom
 * bar into selection mode. Deletion and PDF export run on worker threads and report back by
 * message codes 0 and 3 to the handler, which updates the list and starts sharing on the main
 * thread.
 */
package com.welvirio.pdfscanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.adapter.FolderGridAdapter;
import com.welvirio.pdfscanner.adapter.FolderListAdapter;
import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.data.FileItem;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.BitmapUtils;
import com.welvirio.pdfscanner.util.Comparators;
import com.welvirio.pdfscanner.util.NameFilter;
import com.welvirio.pdfscanner.util.PdfScanUtils;
import com.welvirio.pdfscanner.util.RatePrompt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	
	// Background threads
	private Thread convertThread;
	/**
	 * Progress dialog shown during export or deletion; dismissDialogs closes it and sets it back
	 * to null.
	 */
	private ProgressDialog progressDialog;
	
	// Data holders and adapters
	private Context context;
	private LayoutInflater inflater;
	private ListView listView;
	private GridView gridView;
	private FolderListAdapter listAdapter;
	/**
	 * Folders the user has marked, in the order they were marked; public and static so other
	 * classes can read it, and onCreate replaces both lists with new ones each time the activity
	 * is created.
	 */
	public static List<FileItem> selectedItems;
	/**
	 * The folders currently shown; each adapter is built over this list, and each reload clears
	 * and refills it in place.
	 */
	public static List<FileItem> folderItems;

	private FolderGridAdapter gridAdapter;
	
	// Views and UI controls
	private RelativeLayout selectionMenuLayout;
	/**
	 * Camera and gallery button bar; hidden while selection mode shows selectionMenuLayout in its
	 * place.
	 */
	private RelativeLayout cameraGalleryLayout;
	private ImageView deleteIv;
	private ImageView shareIv;
	private ImageView renameIv;
	private ImageView cameraIv;
	private ImageView galleryIv;
	private TextView selectCountText;
	private LinearLayout contentLayout;
	private ImageView backIv;
	
	/**
	 * Request code passed to the gallery picker and matched again in onActivityResult.
	 */
	private int galleryRequestCode = 101;
	/**
	 * True while the selection bar is shown; it makes the back key leave selection instead of
	 * exiting, and stops onResume from reloading the folders.
	 */
	private boolean inSelectionMode = false;
	/**
	 * Set by a long press; while true, a tap toggles a folder's selection instead of opening it.
	 */
	private boolean selectionActive = false;
	/**
	 * Time of the last back press that showed the exit toast; it starts at zero, so the first
	 * press always shows the toast.
	 */
	private long lastBackTime;
	private Uri pickedUri;
	/**
	 * Scratch fields reused by loadFolders and searchFolders for the folder entries and for each
	 * folder's file names.
	 */
	private File[] folderFiles;
	private String[] fileNames;
	
	// Dialog references
	private RadioButton sortNameAscRb;
	/**
	 * Radio buttons of the settings dialog, looked up again each time showSettingsDialog builds
	 * it.
	 */
	private RadioButton sortNameDescRb;
	private RadioButton sortDateAscRb;
	private RadioButton sortDateDescRb;
	private RadioButton gridViewRb;
	private RadioButton listViewRb;
	/**
	 * The one dialog this activity tracks; each show method overwrites it, so dismissDialogs
	 * closes only the newest one.
	 */
	private AlertDialog activeDialog;
	
	/**
	 * Chosen in the share dialog and read by the handler after export: when true, the folders'
	 * image files are shared along with the PDFs.
	 */
	private boolean includeJpegs = false;
	
	// Layout configuration
	private int gridColumnsNormal = 2;
	/**
	 * Grid column counts for portrait and landscape; onCreate raises them to 3 and 6 on tablets.
	 */
	private int gridColumnsWide = 4;
	
	/**
	 * Holds the sort type under "sort_type", the view type under "list_type" and the last opened
	 * folder under "folder_path".
	 */
	private PreferenceStore prefs;
	/**
	 * Receives results from worker threads and the permission callback on the main thread, since
	 * the no-argument Handler takes the looper of the thread that builds the activity. Codes: 0
	 * after deletion, 1 to rebuild the saved view, 3 after PDF export, 8 when a permission was
	 * denied. Any exception is recorded to Crashlytics and printed, and the message still goes to
	 * the superclass.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			try
			{
				switch (msg.what)
				{
					case 0:
						// Closes the deletion progress dialog before the list changes.
						dismissDialogs();
						// The deleted folders leave the list here, on the main thread that the
						// adapters read it on. The matching FileItems are the ones in the selection.
						folderItems.removeAll(selectedItems);
						// Clears the selection flags and selectedItems and redraws the adapter, so
						// the removed folders leave the screen.
						exitSelectionMode();
						break;
					
					case 1:
						// Reads the saved view type and rebuilds the grid or list.
						setListType(-1);
						break;
					
					case 3:
						dismissDialogs();
						// Export has finished, so the worker reference is dropped.
						convertThread = null;
						Toast.makeText(context,
								getString(R.string.convert_success),
								Toast.LENGTH_LONG).show();
						
						// Builds a content URI for each selected folder's PDF at rootDir plus the
						// folder name plus .pdf, so a folder named Receipts looks up rootDir +
						// "Receipts.pdf"; a folder whose PDF does not exist is skipped.
						ArrayList<Uri> uris = new ArrayList<>();
						for (FileItem item: selectedItems)
						{
							File pdf = new File(PdfScanUtils.rootDir + item.getPath() + ".pdf");
							if (pdf.exists())
								uris.add(FileProvider.getUriForFile(
										MainActivity.this,
										getApplicationContext().getPackageName() + ".provider",
										pdf));
						}
						
						// The PDF-and-JPEG share choice sets this flag and the PDF-only choice
						// clears it.
						if (includeJpegs)
						{
							uris.addAll(collectImageUris());
						}
						
						// Must come after both URI loops, because it empties selectedItems, which
						// they iterate.
						exitSelectionMode();
						PdfScanUtils.shareFiles(MainActivity.this, uris);
						break;
					
					case 8:
						// Both permissions are required; the dialog's only button finishes the
						// activity.
						showPermissionDialog(" - This app requires both of External Storage and Camera permission to work\n\n - Please reinstall this app and allow access to both the permissions, Thanks!",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						break;
				}
			}
			catch (Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};
	private SearchView searchView = null;
	/**
	 * Searching runs only when a query is submitted; text edits are consumed without filtering the
	 * list.
	 */
	private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextChange(String newText) {
			return true;
		}
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Search using name
			searchFolders(query);
			return true;
		}
	};
	
	/**
	 * Handles the gallery pick: the chosen image is decoded into MyApplication.firstBitmap, turned
	 * upright and handed on to DetectPDFActivity. A pick with no data is ignored, and a null
	 * bitmap or any exception while decoding starts nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == galleryRequestCode)
		{
			if (data != null && data.getData() != null)
			{
				try
				{
					pickedUri = data.getData();
					MyApplication.firstBitmap = BitmapUtils.loadBitmap(context, pickedUri);
					if (MyApplication.firstBitmap != null)
					{
						int orientation = PdfScanUtils.getImageOrientation(this, pickedUri);
						// The orientation is applied as a rotation in degrees; for example 90
						// turns a 3000x4000 bitmap into a 4000x3000 one through createBitmap with
						// the rotated matrix, while 0 keeps the decoded bitmap as it is.
						if(orientation != 0)
						{
							Matrix matrix = new Matrix();
							matrix.postRotate(orientation);
							MyApplication.firstBitmap = Bitmap.createBitmap(MyApplication.firstBitmap, 0, 0, MyApplication.firstBitmap.getWidth(), MyApplication.firstBitmap.getHeight(), matrix, true);
						}
						startActivity(new Intent(context, DetectPDFActivity.class));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Routes the six buttons registered in setClickListeners; an exception from any action is
	 * printed and ignored.
	 */
	@Override
	public void onClick(View v) {
		
		try
		{
			switch (v.getId())
			{
				case R.id.mainback2:
					
					exitSelectionMode();
					break;
					
				case R.id.ivMainCamera:
					
					MyApplication.isAddingPage = false;
					startActivity(new Intent(context, CameraPreviewActivity.class));
					break;
				
				case R.id.ivMainGallery:
					
					MyApplication.isAddingPage = false;
					PdfScanUtils.pickImage(this, galleryRequestCode);
					break;
				
				case R.id.rename_iv:
					
					showRenameDialog();
					break;
				
				case R.id.mainshare:
					
					showShareDialog();
					break;
				
				case R.id.maindelete:
					
					showDeleteDialog();
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates new folder and selection lists before any view or listener can use them, sets up the
	 * toolbar and app directories, then asks for camera and storage permissions if they are
	 * missing. The folders themselves are loaded by onResume, which runs after this.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		context = this;
		prefs = PreferenceStore.get(this);

		folderItems = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		PdfScanUtils.initialize(this);
		RatePrompt.checkRatePrompt(this);
		MyApplication.isPdfReady = false;
		
		PdfScanUtils.createAppDirectories();
		bindViews();
		setClickListeners();
		
		// Tablets get 3 grid columns in portrait and 6 in landscape instead of 2 and 4.
		if (PdfScanUtils.isTablet(this)) {
			gridColumnsNormal = 3;
			gridColumnsWide = 6;
		}
		
		// The answer arrives in onRequestPermissionsResult, which loads the folders once both
		// permissions are granted.
		if (!hasPermissions())
		{
			requestPermissions();
		}
	}
	
	/**
	 * Inflates the menu and wires the search action to searchListener; the searchable
	 * configuration is set only when the menu item has a SearchView.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater m = getMenuInflater();
		m.inflate(R.menu.menu_main, menu);
		
		// Associate searchable configuration with the SearchView
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		if (searchMenuItem != null)
		{
			searchView = (SearchView) searchMenuItem.getActionView();
		}
		
		if (searchView != null)
		{
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setOnQueryTextListener(searchListener);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Closes any open dialog so it does not outlive the activity.
	 */
	@Override
	protected void onDestroy()
	{
		dismissDialogs();
		super.onDestroy();
	}
	
	/**
	 * Back leaves selection mode when it is active; otherwise two presses within 2500 ms exit. For
	 * example, a press at time T shows the toast and records T; a second press at T+1000 finishes,
	 * since 1000 is not over 2500, while one at T+3000 only shows the toast again. Other keys go
	 * to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				if(inSelectionMode)
				{
					exitSelectionMode();
				}
				else
				{
					if ((System.currentTimeMillis() - lastBackTime) > 2500)
					{
						lastBackTime = System.currentTimeMillis();
						Toast.makeText(this, getString(R.string.press_again_to_exit),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						finish();
					}
					
				}
				// Returning true consumes the back key so the default back handling does not also
				// run.
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps each menu id to its action; an action that throws is printed and falls through to the
	 * superclass call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_sort)
		{
			try
			{
				showSettingsDialog();
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (id == R.id.menu_buy_pro_xml)
		{
			try
			{
				showBuyProDialog();
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (id == R.id.action_pdf_list)
		{
			try
			{
				startActivity(new Intent(this, ListPdfActivity.class));
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (id == R.id.menu_more_app)
		{
			try
			{
				PdfScanUtils.openDeveloperPage(this);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (id == R.id.menu_rate_app)	
		{
			try
			{
				PdfScanUtils.rateApp(this);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (id == R.id.menu_settings_xml)
		{
			try
			{
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles the answer to request 2000 from requestPermissions. When both permissions are
	 * granted the folders load at once; otherwise message 8 goes to the handler, whose dialog
	 * closes the app. An empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		
		try
		{
			switch (requestCode)
			{
				case 2000:
				{
					if (grantResults.length > 0)
					{
						boolean cameraPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
						// Index 0 is camera and index 1 storage, the order in which
						// requestPermissions asked for them.
						boolean storagePermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
						
						if (cameraPermission && storagePermission)
						{
							Toast.makeText(this, "Permission Granted, Now you can access External Storage and Camera.", Toast.LENGTH_LONG).show();
							refreshFolders();
						}
						else
						{
							Message m = new Message();
							m.what = 8;
							handler.sendMessage(m);
						}
					}
				}
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The list is rebuilt from disk each time the activity returns to the foreground, except
		// while folders are selected: a rebuilt list would hold none of the selected items.
		if (!inSelectionMode) refreshFolders();
		if (inSelectionMode)
		{
			selectCountText.setText("" + selectedItems.size());
		}
	}
	
	/**
	 * Must run after bindViews, which assigns these view fields.
	 */
	private void setClickListeners()
	{
		cameraIv.setOnClickListener(this);
		galleryIv.setOnClickListener(this);
		backIv.setOnClickListener(this);
		renameIv.setOnClickListener(this);
		shareIv.setOnClickListener(this);
		deleteIv.setOnClickListener(this);
	}
	
	/**
	 * Looks up the views used later and takes the inflater from context, so context must already
	 * be set, as onCreate does first.
	 */
	private void bindViews()
	{
		selectionMenuLayout = (RelativeLayout) findViewById(R.id.menu_sub_layout);
		inflater = LayoutInflater.from(context);
		deleteIv = (ImageView) findViewById(R.id.maindelete);
		shareIv = (ImageView) findViewById(R.id.mainshare);
		renameIv = (ImageView) findViewById(R.id.rename_iv);
		selectCountText = (TextView) findViewById(R.id.selecttext);
		contentLayout = (LinearLayout) findViewById(R.id.main_linear);
		backIv = (ImageView) findViewById(R.id.mainback2);
		cameraGalleryLayout = (RelativeLayout) findViewById(R.id.rlCameraGallery);
		cameraIv = (ImageView) findViewById(R.id.ivMainCamera);
		galleryIv = (ImageView) findViewById(R.id.ivMainGallery);
	}
	
	/**
	 * Below API 23 permissions are granted at install time, so true is returned; from API 23 on,
	 * both storage and camera must be granted. An exception counts as not granted.
	 */
	private boolean hasPermissions()
	{
		boolean retResult;
		try
		{
			// Check for both permissions
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				int storagePerm = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
				int cameraPerm = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
				if (storagePerm != PackageManager.PERMISSION_GRANTED || cameraPerm != PackageManager.PERMISSION_GRANTED)
				{
					retResult = false;
				}
				else
				{
					retResult = true;
				}
			}
			else
			{
				retResult = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			retResult = false;
		}
		return retResult;
	}
	
	/**
	 * Asks for camera and storage together under request code 2000; below API 23 nothing is asked.
	 */
	private void requestPermissions()
	{
		
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				ActivityCompat.requestPermissions(MainActivity.this,
						new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2000);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The positive button opens the app store page through PdfScanUtils; the negative one only
	 * closes the dialog.
	 */
	private void showBuyProDialog()
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.buy_pro));
		builder.setMessage(""+ getString(R.string.buy_pro_content));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						PdfScanUtils.openAppStore(MainActivity.this);
					}
				});
		builder.setNegativeButton(getString(R.string.later),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dismissDialogs();
					}
				});
		
		activeDialog = builder.create();
		activeDialog.show();
	}
	
	/**
	 * Shows a cancelable progress dialog, then exports each selected folder to PDF on a new thread
	 * and posts message 3, after which the handler shares the files. The message is sent only when
	 * at least one folder is selected; an exception during export is printed and no message
	 * follows.
	 */
	private void convertPdfs()
	{
		progressDialog = ProgressDialog.show(context, null,
				getString(R.string.converting_pdf));
		progressDialog.setCancelable(true);
		
		convertThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					if (selectedItems.size() > 0)
					{
						for (FileItem item : selectedItems)
						{
							PdfScanUtils.exportPdf(MainActivity.this, item.getPath());
						}
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		convertThread.start();
	}
	
	/**
	 * The positive button carries the cancel label and only closes the dialog; the negative
	 * button, labeled ok, deletes each selected folder under documentsDir recursively on a worker
	 * thread behind a non-cancelable progress dialog, then posts message 0 so the list changes on
	 * the main thread. If a deletion throws, the loop stops and no message is sent.
	 */
	private void showDeleteDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete");
		builder.setMessage(getString(R.string.dialog_delete_titel));
		builder.setPositiveButton(
				R.string.cancel_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialogs();
					}
				});
		builder.setNegativeButton(
				R.string.ok_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							progressDialog = ProgressDialog.show(context, null,
									getString(R.string.deleting));
							progressDialog.setCancelable(false);
							Thread deleteThread = new Thread()
							{
								public void run()
								{
									try
									{
										for (int i = 0; i < selectedItems.size(); i++)
										{
											File file = new File(PdfScanUtils.documentsDir
													+ selectedItems.get(i).getPath());
											PdfScanUtils.deleteRecursive(file);
										}
										Message m = new Message();
										m.what = 0;
										handler.sendMessage(m);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							};
							deleteThread.start();
							
						}
						catch (Exception e)
						{
							FirebaseCrashlytics.getInstance().recordException(e);
							e.printStackTrace();
						}
					}
				});
		
		activeDialog = builder.create();
		activeDialog.show();
	}
	
	/**
	 * Each dialog is closed in its own try block, so a failure closing one still lets the other
	 * close.
	 */
	private void dismissDialogs() {
		// Close active dialogs safely
		try {
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
			activeDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ============================================================================
	// Dialog Management Methods
	// ============================================================================
	
	private void setListType(int position) {
		// A position of -1 means the saved type; 0 builds the grid and 1 the list. The value is
		// saved even when it matches neither, in which case no view is built. dismissDialogs runs
		// last, so choosing a view in the settings dialog closes it.
		try {
			if (position == -1) {
				position = prefs.readInt("list_type", 0);
			}
			
			if (position == 0) {
				showGridView();
			} else if (position == 1) {
				showListView();
			}
			
			// Save to preferences
			prefs.writeInt("list_type", position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissDialogs();
	}
	
	/**
	 * Checks the button of the saved view type and unchecks the other. showSettingsDialog attaches
	 * the listeners before calling this, so a button that becomes checked here runs setListType,
	 * which rebuilds the view and calls dismissDialogs while activeDialog still holds the previous
	 * dialog.
	 */
	private void updateListTypeRadios() {
		int listType = prefs.readInt("list_type", 0);
		
		if (listType == 0) {
			gridViewRb.setChecked(true);
		} else {
			gridViewRb.setChecked(false);
		}
		
		if (listType == 1) {
			listViewRb.setChecked(true);
		} else {
			listViewRb.setChecked(false);
		}
	}
	
	/**
	 * Collect URIs for all image files in the selected folders.
	 */
	private ArrayList<Uri> collectImageUris() {
		// Adds a FileProvider URI for every entry that listFiles returns in each selected folder
		// under documentsDir; an empty or unreadable folder adds nothing. If a call throws, the
		// URIs gathered so far are returned.
		ArrayList<Uri> imageUris = new ArrayList<>();
		try
		{
			for (FileItem item : selectedItems)
			{
				File folder = new File(PdfScanUtils.documentsDir + item.getPath());
				File[] jpegs = folder.listFiles();
				if (jpegs != null && jpegs.length > 0)
				{
					for (File jpeg : jpegs)
					{
						imageUris.add(FileProvider.getUriForFile(
								this,
								getApplicationContext().getPackageName() + ".provider",
								jpeg));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageUris;
	}
	
	/**
	 * Refresh the folder list
	 */
	private void refreshFolders() {
		// onResume and the permission callback both reload the folders through here.
		loadFolders();
	}
	
	/**
	 * Renames the single selected folder; with more than one selected it only shows a toast, and
	 * the rename icon is also hidden in that case.
	 */
	private void showRenameDialog()
	{
		if (selectedItems.size() > 1)
		{
			Toast.makeText(context,
				getString(R.string.only_one_rename),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		final View layout = inflater.inflate(R.layout.rename2, null);
		final EditText input = (EditText) layout
				.findViewById(R.id.rename_edittext);
		
		// Select All Text in EditText
		input.setSelectAllOnFocus(true);
		
		// Display filename into EditText
		input.setText(selectedItems.get(0).getPath());
		builder.setTitle(getString(R.string.rename))
				.setView(layout)
				.setPositiveButton(
						getString(R.string.save),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								try
								{
									/*
									 * Get user input from the dialog
									 * and rename the folder if it is
									 * not empty
									 */
									String fileName = input.getText()
											.toString();
									// An empty name only shows a toast; the old name just closes
									// the dialog; a name already used by an entry in documentsDir
									// shows a toast and changes nothing.
									if (fileName.length() != 0)
									{
										// Check for duplicate file name
										if (fileName.equals(selectedItems.get(0).getPath()))
										{
											dismissDialogs();
										}
										else if ((new File(
												PdfScanUtils.documentsDir + fileName)
												.exists()))
										{
											Toast.makeText(
													context,
													getString(R.string.file_exists),
													Toast.LENGTH_LONG)
													.show();
										}
										else
										{
											File f = new File(
													PdfScanUtils.documentsDir
															+ selectedItems.get(0).getPath());
											// The folder on disk is renamed only if it exists; a
											// rename that fails changes nothing. The list is then
											// re-sorted in the saved order.
											if (f.exists() && !f.renameTo(new File(PdfScanUtils.documentsDir
													+ fileName)))
											{
												return;
											}
											// The in-memory item takes the new name, and the list
											// is re-sorted because a name sort may move it.
											int i = folderItems
													.indexOf(selectedItems.get(0));
											if (i >= 0)
											{
												folderItems.get(i)
														.setPath(fileName);
											}
											sortFolders(-1);
											dismissDialogs();
											Toast.makeText(
													context,
													getString(R.string.save_success),
													Toast.LENGTH_LONG)
													.show();
										}
									}
									else
									{
										Toast.makeText(
												context,
												getString(R.string.file_content_null),
												Toast.LENGTH_LONG)
												.show();
									}
								}
								catch (Exception e)
								{
									FirebaseCrashlytics.getInstance().recordException(e);
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dismissDialogs();
							}
						});
		
		activeDialog = builder.create();
		activeDialog.show();
		try
		{
			// Focuses the name field, which selects all its text, and forces the soft keyboard
			// open so the old name can be typed over at once.
			input.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Show share dialog
	 */
	private void showShareDialog() {
		// Each choice acts as soon as its radio button becomes checked, with no confirm button.
		// PDF only and PDF plus JPEG both start convertPdfs and differ only in includeJpegs, which
		// the handler reads when export ends; JPEG only shares the folders' image files at once.
		View dialogView = inflater.inflate(R.layout.dialog_pdf_jpeg_share_selection, null);
		
		RadioButton pdfOnlyRb = dialogView.findViewById(R.id.share_pdf_file_selection_rb);
		RadioButton jpegOnlyRb = dialogView.findViewById(R.id.share_jpeg_file_selection_rb);
		RadioButton pdfJpegRb = dialogView.findViewById(R.id.share_pdfjpeg_file_selection_rb);
		
		// PDF only
		pdfOnlyRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (!isChecked) return;
				dismissDialogs();
				includeJpegs = false;
				convertPdfs();
			}
		});

		// JPEG only — never trigger PDF conversion
		jpegOnlyRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (!isChecked)return;
				dismissDialogs();
				// The URIs are gathered before exitSelectionMode empties selectedItems.
				ArrayList<Uri> imageUris = collectImageUris();
				exitSelectionMode();
				PdfScanUtils.shareFiles(MainActivity.this, imageUris);
			}
		});
		
		// PDF + JPEG — convert PDFs first, then combine
		pdfJpegRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (!isChecked) return;
				dismissDialogs();
				includeJpegs = true;
				convertPdfs();
			}
		});
		
		activeDialog = new AlertDialog.Builder(context)
				.setTitle("Share or Send")
				.setView(dialogView)
				.setCancelable(true)
				.create();
		
		activeDialog.show();
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogOnClickListener) {
		activeDialog = new AlertDialog.Builder(this)
				.setTitle("Permission Denied")
				.setMessage(message)
				.setPositiveButton("OK", dialogOnClickListener)
				.create();
		activeDialog.show();
	}
	
	/**
	 * Builds the sort and view dialog; every radio button acts at once, and sortFolders and
	 * setListType each close the dialog after applying the choice. The buttons are set to the
	 * saved values only after the listeners are attached.
	 */
	private void showSettingsDialog() {
		AlertDialog.Builder settingsDialog = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_sort_display_selection, null);
		settingsDialog.setTitle("Settings");
		settingsDialog.setView(dialogView);
		settingsDialog.setCancelable(true);
		
		// Initialize radio buttons
		sortNameAscRb = (RadioButton) dialogView.findViewById(R.id.dialog_sd_name_asc_rb);
		sortNameDescRb = (RadioButton) dialogView.findViewById(R.id.dialog_sd_name_desc_rb);
		sortDateAscRb = (RadioButton) dialogView.findViewById(R.id.dialog_sd_date_asc_rb);
		sortDateDescRb = (RadioButton) dialogView.findViewById(R.id.dialog_sd_date_desc_rb);
		gridViewRb = (RadioButton) dialogView.findViewById(R.id.dialog_sd_gridview_rb);
		listViewRb = (RadioButton) dialogView.findViewById(R.id.dialog_sd_listview_rb);
		
		// Setup click listeners
		sortNameAscRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) sortFolders(0);
			}
		});
		
		sortNameDescRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) sortFolders(1);
			}
		});
			
		sortDateAscRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) sortFolders(2);
			}
		});
			
		sortDateDescRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) sortFolders(3);
			}
		});
			
		gridViewRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) setListType(0);
			}
		});
			
		listViewRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) setListType(1);
			}
		});
		
		settingsDialog.setPositiveButton(getString(R.string.cancel_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dismissDialogs();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		
		updateSortRadios();
		updateListTypeRadios();
		activeDialog = settingsDialog.create();
		activeDialog.show();
	}
	
	/**
	 * A position of -1 means the saved sort; 0 and 1 use documentNameAsc and documentNameDesc, 2
	 * and 3 documentDateAsc and documentDateDesc. Any other value sorts with documentNameAsc but
	 * is saved as given; for example 5 is stored, and updateSortRadios then checks no button.
	 * Adapters are refreshed and dialogs closed even when sorting throws.
	 */
	private void sortFolders(int position) {
		try {
			if (position == -1) {
				position = prefs.readInt("sort_type", 0);
			}
			
			if (position == 0) {
				Collections.sort(folderItems, Comparators.documentNameAsc);
			} else if (position == 1) {
				Collections.sort(folderItems, Comparators.documentNameDesc);
			} else if (position == 2) {
				Collections.sort(folderItems, Comparators.documentDateAsc);
			} else if (position == 3) {
				Collections.sort(folderItems, Comparators.documentDateDesc);
			} else {
				// Default fallback
				Collections.sort(folderItems, Comparators.documentNameAsc);
			}
			
			prefs.writeInt("sort_type", position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Refresh the data
		refreshAdapters();
		dismissDialogs();
	}
	
	/**
	 * Checks the button matching the saved sort and unchecks the other three; as in
	 * updateListTypeRadios, a button that becomes checked runs its listener and applies that sort
	 * again.
	 */
	private void updateSortRadios() {
		int sortType = prefs.readInt("sort_type", 0);
		
		if (sortType == 0) {
			sortNameAscRb.setChecked(true);
		} else {
			sortNameAscRb.setChecked(false);
		}
		
		if (sortType == 1) {
			sortNameDescRb.setChecked(true);
		} else {
			sortNameDescRb.setChecked(false);
		}
		
		if (sortType == 2) {
			sortDateAscRb.setChecked(true);
		} else {
			sortDateAscRb.setChecked(false);
		}
		
		if (sortType == 3) {
			sortDateDescRb.setChecked(true);
		} else {
			sortDateDescRb.setChecked(false);
		}
	}
	
	/**
	 * Only the adapter of the saved view type is notified; one that has not been built yet is
	 * skipped.
	 */
	private void refreshAdapters() {
		try {
			int listType = prefs.readInt("list_type", 0);
			if (listType == 0) {
				if (gridAdapter != null) {
					gridAdapter.notifyDataSetChanged();
					gridView.invalidateViews();
				}
			} else {
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
					listView.invalidateViews();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * onClick handler for the buy pro button
	 */
	public void BuyPro(View view) {
		showBuyProDialog();
	}
	
	/**
	 * Load folder list data.
	 */
	public void loadFolders() {
		// Rebuilds folderItems from disk: each entry of documentsDir becomes one item if it holds
		// at least one page image, and entries that are files or hold no matching image are
		// skipped. Afterwards the saved sort is applied and the saved view is rebuilt with a new
		// adapter.
		try {
			if (folderItems != null) {
				folderItems.clear();
			} else {
				folderItems = new ArrayList<FileItem>();
			}
			
			File dir = new File(PdfScanUtils.documentsDir);
			folderFiles = dir.listFiles();
			if (folderFiles != null && folderFiles.length > 0) {
				int i = 0;
				for (File f : folderFiles)
				{
					fileNames = f.list();
					List<String> flist = new ArrayList<String>();
					
					if (fileNames != null && fileNames.length > 0)
					{
						for (i = 0; i < fileNames.length; i++) {
							// A page file's whole name must fit the pattern: eighteen digits, one
							// more character, then jpg.
							if (fileNames[i].matches("[0-9]{18}.jpg")) {
								flist.add(fileNames[i]);
							}
						}
						
						if (flist.size() > 0) {
							// Sort files in ascending order
							Collections.sort(flist, Comparators.pageSuffixAsc);
							
							// The first name after sorting gives the date and is passed as the
							// item's first image: its first eight digits become the date, so
							// 123456789012345678.jpg gives 1234-56-78. The page count is the
							// number of matching files.
							String date = flist.get(0).substring(0, 4) + "-"
									+ flist.get(0).substring(4, 6) + "-"
									+ flist.get(0).substring(6, 8);
							
							FileItem folderItem = new FileItem(f.getName(), date, flist.size(),
									flist.get(0), false);
							
							folderItems.add(folderItem);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// sortFolders also saves the sort and refreshes the existing adapter; setListType then
		// builds a new grid or list over the sorted items.
		sortFolders(-1);
		setListType(-1);
	}
	
	/**
	 * Replaces the content area with a new grid and a new FolderGridAdapter over folderItems. A
	 * tap opens the folder in EditPDFActivity unless a long press has turned selection on, in
	 * which case the tap toggles the folder; a long press always toggles it and turns selection
	 * on. Removing the last selected folder leaves selection mode, and the rename icon shows only
	 * while one folder is selected.
	 */
	public void showGridView() {
		contentLayout.removeAllViews();
		
		View view = inflater.inflate(R.layout.list_gridview, null);
		contentLayout.addView(view);
		
		gridView = (GridView) view.findViewById(R.id.main_grid);
		
		// Update different number of columns for portrait and landscape mode
		if (PdfScanUtils.isPortrait(this))
		{
			// Portrait uses gridColumnsNormal and landscape gridColumnsWide: 2 and 4 on phones, 3
			// and 6 on tablets.
			gridView.setNumColumns(gridColumnsNormal);
		}
		else
		{
			gridView.setNumColumns(gridColumnsWide);
		}
		
		//On touch must be transparent
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		gridAdapter = new FolderGridAdapter(context, folderItems);
		
		gridView.setAdapter(gridAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long arg) {
				
				try {
					
					if (selectionActive)
					{
						if (folderItems.get(pos).isSelected())
						{
							folderItems.get(pos).setSelected(false);
							gridAdapter.notifyDataSetChanged();
							selectedItems.remove(folderItems.get(pos));
							if (selectedItems.isEmpty())
							{
								exitSelectionMode();
								selectionActive = false;
							}
							else
							{
								enterSelectionMode();
							}
						}
						else
						{
							folderItems.get(pos).setSelected(true);
							gridAdapter.notifyDataSetChanged();
							selectedItems.add(folderItems.get(pos));
							enterSelectionMode();
						}
						if (!selectedItems.isEmpty())
						{
							if (selectedItems.size() > 1)
							{
								renameIv.setVisibility(View.INVISIBLE);
							}
							else
							{
								renameIv.setVisibility(View.VISIBLE);
							}
						}
					}
					else
					{
						Intent intent = new Intent(context,
								EditPDFActivity.class);
						
						// The opened folder is handed over through MyApplication statics, and
						// hasPendingScan is cleared before EditPDFActivity starts.
						MyApplication.outputPath = folderItems.get(pos).getPath();

						// Store to preferences
						prefs.writeString("folder_path", folderItems.get(pos).getPath());
						
						// MyApplication.folderPosition receives the tapped position.
						MyApplication.folderPosition = pos;
						MyApplication.hasPendingScan = false;
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long arg) {
				
				try {
					
					// Turns on tap-to-select for later taps; it is cleared again when the
					// selection empties.
					selectionActive = true;
					
					if (folderItems.get(pos).isSelected())
					{
						folderItems.get(pos).setSelected(false);
						gridAdapter.notifyDataSetChanged();
						selectedItems.remove(folderItems.get(pos));
						
						if (selectedItems.isEmpty())
						{
							exitSelectionMode();
							selectionActive = false;
						}
						else
						{
							enterSelectionMode();
						}
					}
					else
					{
						folderItems.get(pos).setSelected(true);
						gridAdapter.notifyDataSetChanged();
						selectedItems.add(folderItems.get(pos));
						enterSelectionMode();
					}
					if (!selectedItems.isEmpty())
					{
						if (selectedItems.size() > 1)
						{
							renameIv.setVisibility(View.INVISIBLE);
						}
						else
						{
							renameIv.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} // End of onItemLongClick
		});
		
	}
	
	/**
	 * Works like showGridView with a ListView and FolderListAdapter, except that it first empties
	 * selectedItems, so each time the list view is built the selection list starts empty.
	 */
	public void showListView() {
		
		contentLayout.removeAllViews();
		
		if (selectedItems != null)
			selectedItems.clear();
		else
			selectedItems = new ArrayList<FileItem>();
		
		View view = inflater.inflate(R.layout.list_listview, null);
		contentLayout.addView(view);
		
		listView = (ListView) view.findViewById(R.id.main_list);
		
		listAdapter = new FolderListAdapter(context, folderItems);
		
		listView.setAdapter(listAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long arg) {
				try {
					
					if (selectionActive)
					{
						if (folderItems.get(pos).isSelected())
						{
							folderItems.get(pos).setSelected(false);
							listAdapter.notifyDataSetChanged();
							selectedItems.remove(folderItems.get(pos));
							if (selectedItems.isEmpty())
							{
								exitSelectionMode();
								selectionActive = false;
							}
							else
							{
								enterSelectionMode();
							}
						}
						else
						{
							folderItems.get(pos).setSelected(true);
							listAdapter.notifyDataSetChanged();
							selectedItems.add(folderItems.get(pos));
							enterSelectionMode();
						}
						if (!selectedItems.isEmpty())
						{
							if (selectedItems.size() > 1)
							{
								renameIv.setVisibility(View.INVISIBLE);
							}
							else
							{
								renameIv.setVisibility(View.VISIBLE);
							}
						}
					}
					else
					{
						
						Intent intent = new Intent(context, EditPDFActivity.class);
						// Same hand-off to EditPDFActivity as a tap in the grid.
						MyApplication.outputPath = folderItems.get(pos).getPath();
						
						// Store to preferences
						prefs.writeString("folder_path", folderItems.get(pos).getPath());
						
						MyApplication.folderPosition = pos;
						MyApplication.hasPendingScan = false;
						startActivity(intent);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long arg) {
				
				try {
					
					selectionActive = true;
					
					if (folderItems.get(pos).isSelected())
					{
						folderItems.get(pos).setSelected(false);
						listAdapter.notifyDataSetChanged();
						selectedItems.remove(folderItems.get(pos));
						
						if (selectedItems.isEmpty())
						{
							exitSelectionMode();
							selectionActive = false;
						}
						else
						{
							enterSelectionMode();
						}
					}
					else
					{
						folderItems.get(pos).setSelected(true);
						listAdapter.notifyDataSetChanged();
						selectedItems.add(folderItems.get(pos));
						enterSelectionMode();
					}
					if (!selectedItems.isEmpty())
					{
						if (selectedItems.size() > 1)
						{
							renameIv.setVisibility(View.INVISIBLE);
						}
						else
						{
							renameIv.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
				}
				return true;
			} // End of onItemLongClick
		});
	}
	
	/**
	 * Refills folderItems in place with the entries under documentsDir that pass NameFilter for
	 * the query, using the same page-image rule and date as loadFolders. Unlike loadFolders it
	 * builds no new view; sortFolders re-sorts the list and notifies the current adapter.
	 */
	public void searchFolders(String text) {
		try {
			
			if (folderItems != null) {
				folderItems.clear();
			} else {
				folderItems = new ArrayList<FileItem>();
			}
			
			File dir = new File(PdfScanUtils.documentsDir);
			folderFiles = dir.listFiles(new NameFilter(text));
			
			if (folderFiles != null && folderFiles.length > 0) {
				int i = 0;
				
				for (File f : folderFiles) {
					
					fileNames = f.list();
					List<String> flist = new ArrayList<String>();
					
					if (fileNames != null && fileNames.length > 0) {
						for (i = 0; i < fileNames.length; i++) {
							
							if (fileNames[i]
									.matches("[0-9]{18}.jpg")) {
								
								flist.add(fileNames[i]);
								
							}
						}
						
						if (flist.size() > 0) {
							// Sort files in ascending order
							Collections.sort(flist, Comparators.pageSuffixAsc);
							
							String date = flist.get(0).substring(0, 4)
									+ "-"
									+ flist.get(0).substring(4, 6)
									+ "-"
									+ flist.get(0).substring(6, 8);
							
							FileItem folderItem = new FileItem(f.getName(), date,
									flist.size(), flist.get(0), false);
							folderItems.add(folderItem);
							
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sortFolders(-1);
	}
	
	// ============================================================================
	// Selection Mode Management
	// ============================================================================
	
	public void enterSelectionMode()
	{
		// Swaps the camera and gallery bar for the selection bar and shows how many folders are
		// selected; it is called again after each change to update the count.
		inSelectionMode = true;
		cameraGalleryLayout.setVisibility(View.GONE);
		selectionMenuLayout.setVisibility(View.VISIBLE);
		selectCountText.setText(""+selectedItems.size());
	}
	
	public void exitSelectionMode()
	{
		// Clears both selection flags, unmarks each selected item still found in folderItems
		// (items already removed, as after deletion, are skipped), empties selectedItems, restores
		// the camera and gallery bar and redraws the current adapter.
		inSelectionMode = false;
		selectionActive = false;
		
		// Clear selections
		for (int i = 0; i < selectedItems.size(); i++)
		{
			int gridIndex = folderItems.indexOf(selectedItems.get(i));
			if (gridIndex >= 0)
			{
				folderItems.get(gridIndex).setSelected(false);
			}
		}
		selectedItems.clear();
		
		cameraGalleryLayout.setVisibility(View.VISIBLE);
		selectionMenuLayout.setVisibility(View.GONE);
		selectCountText.setText("");
		
		refreshAdapters();
	}
}
