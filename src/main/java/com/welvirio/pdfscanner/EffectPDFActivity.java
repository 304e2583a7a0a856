/*
 * Shows one scanned page after perspective correction and lets the user choose colour, grayscale
 * or one of five black-and-white threshold strengths before saving it. onCreate reads the "data"
 * extra and the stored mode, then processImage writes MyApplication.firstBitmap to a temp JPEG,
 * has LibImgFun.Transfer write the corrected image to imagePath, and filters it on a worker
 * thread. Every later effect decodes imagePath again, so effects never stack on each other. Each
 * worker stores its result in sourceBitmap and posts to handler, which closes the dialog, clears
 * busy and, for message 1, scales the image to the view. saveImage either hands the bitmaps to
 * SavePhotoActivity or, when adding a page, writes a numbered JPEG into the document folder.
 */
package com.welvirio.pdfscanner;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.appxy.tools.LibImgFun;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.Comparators;
import com.welvirio.pdfscanner.util.PdfScanUtils;
import com.welvirio.pdfscanner.config.MyApplication;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.extension.GPUImageFastAdaptiveThresholdFilter;
import jp.co.cyberagent.android.gpuimage.extension.GPUImageWrapper;

@SuppressLint({"SimpleDateFormat", "HandlerLeak"})
public class EffectPDFActivity extends AppCompatActivity implements View.OnClickListener {
	private ImageView processBwButton;
	private ImageView bwEffect1;
	private ImageView bwEffect2;
	private ImageView bwEffect3;
	private ImageView bwEffect4;
	private ImageView bwEffect5;
	private ImageViewTouch processImageView;
	private ImageView saveButton;
	private ImageView processGrayButton;
	private ImageView processColorButton;
	// True while the black-and-white strip is shown; the Bw button toggles it, and the gray and
	// colour actions set it false.
	private boolean bwEffectsVisible = true;
	private LinearLayout bwEffectsLayout;
	// Full-size filtered image, written by worker threads; resultBitmap is its copy scaled to fit
	// the view, built on the UI thread in handler.
	private Bitmap sourceBitmap;
	private Bitmap resultBitmap;
	private Matrix imageMatrix;
	private Thread processThread;
	private String imagePath;
	private String tempPath;
	private int viewWidth;
	private int viewHeight;
	// Int array from the "data" extra, passed unchanged to LibImgFun.Transfer together with
	// MyApplication.rotation.
	private int[] dataArray;
	private PreferenceStore prefs;
	private Context context;
	private ProgressDialog progressDialog;
	private FinishReceiver finishReceiver;
	private IntentFilter intentFilter;
	// Read from preference "process", default 1: 1 applies the adaptive threshold, 2 converts to
	// grayscale, and any other value keeps the corrected colour image.
	private int processMode;
	// Created as a field, so it posts to the thread that constructs the activity. Message 0 only
	// ends a failed job, 1 shows a new result, and 2 follows a saved added page.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Every message, including 0 for an error, ends the current job, so the dialog
				// closes and the buttons respond again.
				dismissProgress();
				busy = false;
				processThread = null;
				switch (msg.what) {
					case 1:
						viewWidth = processImageView.getMeasuredWidth();
						viewHeight = processImageView.getMeasuredHeight();
						// Fit-inside scale: try the height first and fall back to the width if the
						// image would be too wide. View 1080x1600 with bitmap 2000x2500: 1600/2500
						// = 0.64, and 0.64*2000 = 1280 > 1080, so the scale becomes 1080/2000 =
						// 0.54, giving 1080x1350.
						float scale = viewHeight / (float) sourceBitmap.getHeight();
						if ((scale * sourceBitmap.getWidth()) > viewWidth) {
							scale = viewWidth / (float) sourceBitmap.getWidth();
						}
						imageMatrix = new Matrix();
						imageMatrix.postScale(scale, scale);
						try {
							if (sourceBitmap != null) {
								resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), imageMatrix, true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// If createBitmap throws, resultBitmap keeps its previous value and that
						// image stays shown.
						processImageView.setImageBitmap(resultBitmap);
						break;
					case 2:
						MyApplication.isPdfReady = true;
						MyApplication.hasPendingScan = true;
						// Clears the boolean preference whose key is the stored "folder_path"
						// value, or the key "null" when none is stored.
						prefs.writeBoolean(prefs.readString("folder_path", "null"), false);
						Intent intent = new Intent(context, EditPDFActivity.class);
						// With CLEAR_TOP, if EditPDFActivity is already in the task, the
						// activities above it, this one included, are finished.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};
	// True while a worker runs; set on the UI thread before the thread starts and cleared only in
	// handler, so one job runs at a time.
	private boolean busy = false;

	private void findViews() {
		processImageView = findViewById(R.id.ivProcessImage);
		saveButton = findViewById(R.id.ivSave);
		processGrayButton = findViewById(R.id.ivProcessGray);
		processColorButton = findViewById(R.id.ivProcessColor);
		processBwButton = findViewById(R.id.ivProcessBw);
		bwEffectsLayout = findViewById(R.id.llForBwEffects);
		bwEffect1 = bwEffectsLayout.findViewById(R.id.ivBw1);
		bwEffect2 = bwEffectsLayout.findViewById(R.id.ivBw2);
		bwEffect3 = bwEffectsLayout.findViewById(R.id.ivBw3);
		bwEffect4 = bwEffectsLayout.findViewById(R.id.ivBw4);
		bwEffect5 = bwEffectsLayout.findViewById(R.id.ivBw5);
	}

	private void initState() {
		finishReceiver = new FinishReceiver();
		intentFilter = new IntentFilter("");
		prefs = PreferenceStore.get(this);
		processMode = prefs.readInt("process", 1);
		Bundle bundle = getIntent().getExtras();
		// The activity must be started with extras; without a bundle this line throws and onCreate
		// fails.
		dataArray = bundle.getIntArray("data");
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeStr = simpleDateFormat.format(timestamp);
		// Timestamped to the second in the external cache; Transfer writes the corrected image
		// here, and every effect reads it back.
		imagePath = getExternalCacheDir() + "/" + timeStr + ".jpg";
	}

	private void bindClickListeners() {
		processBwButton.setOnClickListener(this);
		processGrayButton.setOnClickListener(this);
		processColorButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		bwEffect1.setOnClickListener(this);
		bwEffect2.setOnClickListener(this);
		bwEffect3.setOnClickListener(this);
		bwEffect4.setOnClickListener(this);
		bwEffect5.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_effectdocument);
		this.context = this;
		PdfScanUtils.setupSquareBannerAd(this);
		findViews();
		initState();
		bindClickListeners();
		registerReceiver(finishReceiver, intentFilter);
		processImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		// The third effect (index 2, BLURSIZE_BASE) starts highlighted, matching the threshold
		// processImage applies in mode 1.
		bwEffect3.setImageResource(R.drawable.grayscal3_2);
		selectedEffectView = bwEffect3;
		// In any mode other than 1 the strip starts hidden and its highlight is reset to the plain
		// icon.
		if (processMode != 1) {
			processBwButton.setImageResource(R.drawable.bw);
			selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
			bwEffectsLayout.setVisibility(View.GONE);
			bwEffectsVisible = false;
		}
		processImage();
	}

	public void processImage() {
		// busy is set here, before the worker starts, so a second tap is ignored at once.
		if (!busy) {
			busy = true;
			progressDialog = ProgressDialog.show(context, null, getString(R.string.processing));
			processThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Sets tempPath, which Transfer reads next; if saving fails, tempPath
						// keeps its previous value.
						saveTempFile();
						try {
							// A failure here is only logged, and processing continues with
							// whatever file is at imagePath.
							LibImgFun.Transfer(tempPath, dataArray, imagePath, MyApplication.rotation);
						} catch (Exception e) {
							FirebaseCrashlytics.getInstance().recordException(e);
							e.printStackTrace();
						}
						sourceBitmap = BitmapFactory.decodeFile(imagePath);
						// Mode 2 goes to grayscale, mode 1 to the base adaptive threshold, and any
						// other mode leaves the decoded image as is.
						if (processMode == 2) {
							sourceBitmap = GPUImageWrapper.processGrayscale(context, sourceBitmap);
						} else if (processMode == 1) {
							GPUImageFastAdaptiveThresholdFilter fastAdaptiveThresholdFilter = new GPUImageFastAdaptiveThresholdFilter(GPUImageWrapper.eBlurSize.BLURSIZE_BASE.getValue());
							GPUImage wrapperImg = new GPUImage(context);
							wrapperImg.setFilter(fastAdaptiveThresholdFilter);
							sourceBitmap = wrapperImg.getBitmapWithFilterApplied(sourceBitmap);
						}
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					} catch (Exception e) {
					    FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
						// Message 0 only closes the dialog and clears busy; the view keeps its old
						// image.
						handler.sendEmptyMessage(0);
					}
				}
			});
			processThread.start();
		}
	}

	// Writes MyApplication.firstBitmap as a JPEG at quality 100 into a new .temp file in the
	// external cache. createTempFile adds a unique part to the name, so two calls in the same
	// second do not clash.
	public void saveTempFile() {
		try {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			@SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String timeStr = dateFormat.format(timestamp);
			File tempFile = File.createTempFile(timeStr, ".temp", getExternalCacheDir());
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
				MyApplication.firstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
			tempPath = tempFile.getPath();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	// Nulls the field after dismissing, so a second call, as from onDestroy after handler has run,
	// does nothing.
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
	public void onClick(View button) {
		try {
			switch (button.getId()) {
				case R.id.ivProcessColor:
					try {
						processColor();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.ivProcessGray:
					try {
						processGray();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.ivProcessBw:
					try {
						// Toggling the strip is blocked during a job because reopening it starts a
						// new one.
						if (busy) {
							break;
						}
						if (bwEffectsVisible) {
							bwEffectsLayout.setVisibility(View.GONE);
							processBwButton.setImageResource(R.drawable.bw);
							bwEffectsVisible = false;
						} else {
							bwEffectsLayout.setVisibility(View.VISIBLE);
							processBwButton.setImageResource(R.drawable.bw);
							bwEffectsVisible = true;
							// Reopening resets the highlight to the third effect and reapplies the
							// base threshold, so the image matches the highlighted icon.
							selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
							bwEffect3.setImageResource(R.drawable.grayscal3_2);
							selectedEffectView = bwEffect3;
							selectedIndex = 2;
							applyBlur(GPUImageWrapper.eBlurSize.BLURSIZE_BASE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.ivSave:
					try {
						saveImage();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.ivBw1:
					try {
						if (!busy) {
							// Restores the plain icon of the old choice through selectedIndex,
							// then highlights the new one. Both icon arrays are indexed 0 to 4 for
							// bwEffect1 to bwEffect5.
							selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
							bwEffect1.setImageResource(grayscaleIconsSelected[0]);
							selectedEffectView = bwEffect1;
							selectedIndex = 0;
							// Blur sizes by button: 1 uses BLURSIZE_2, 2 uses BLURSIZE_1, 3 uses
							// BLURSIZE_BASE, 4 uses BLURSIZE_1M and 5 uses BLURSIZE_2M.
							applyBlur(GPUImageWrapper.eBlurSize.BLURSIZE_2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.ivBw2:
					try {
						if (!busy) {
							selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
							bwEffect2.setImageResource(grayscaleIconsSelected[1]);
							selectedEffectView = bwEffect2;
							selectedIndex = 1;
							applyBlur(GPUImageWrapper.eBlurSize.BLURSIZE_1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.ivBw3:
					try {
						if (!busy) {
							selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
							bwEffect3.setImageResource(grayscaleIconsSelected[2]);
							selectedEffectView = bwEffect3;
							selectedIndex = 2;
							applyBlur(GPUImageWrapper.eBlurSize.BLURSIZE_BASE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.ivBw4:
					try {
						if (!busy) {
							selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
							bwEffect4.setImageResource(grayscaleIconsSelected[3]);
							selectedEffectView = bwEffect4;
							selectedIndex = 3;
							applyBlur(GPUImageWrapper.eBlurSize.BLURSIZE_1M);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.ivBw5:
					try {
						if (!busy) {
							selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
							bwEffect5.setImageResource(grayscaleIconsSelected[4]);
							selectedEffectView = bwEffect5;
							selectedIndex = 4;
							applyBlur(GPUImageWrapper.eBlurSize.BLURSIZE_2M);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	// Hides the strip and clears its highlight, then grayscales a fresh decode of the corrected
	// image on a worker thread.
	private void processGray() {
		if (!busy) {
			processBwButton.setImageResource(R.drawable.bw);
			selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
			bwEffectsLayout.setVisibility(View.GONE);
			bwEffectsVisible = false;
			busy = true;
			progressDialog = ProgressDialog.show(context, null, getString(R.string.processing));
			processThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The local shadows the field, so the field changes only once the
						// grayscale result is ready.
						Bitmap sourceBitmap = BitmapFactory.decodeFile(imagePath);
						EffectPDFActivity.this.sourceBitmap = GPUImageWrapper.processGrayscale(context, sourceBitmap);
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					} catch (Exception e) {
					    FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}

				}
			});
			processThread.start();
		}
	}

	// Shows the corrected image with no filter by decoding imagePath again on a worker thread.
	private void processColor() {
		if (!busy) {
			processBwButton.setImageResource(R.drawable.bw);
			selectedEffectView.setImageResource(grayscaleIcons[selectedIndex]);
			bwEffectsLayout.setVisibility(View.GONE);
			bwEffectsVisible = false;
			busy = true;
			progressDialog = ProgressDialog.show(context, null, getString(R.string.processing));
			processThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						sourceBitmap = BitmapFactory.decodeFile(imagePath);
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}
			});
			processThread.start();
		}
	}

	// For a new document, both bitmaps are handed over to SavePhotoActivity through MyApplication.
	// When a page is added to a document, it is written straight into the document folder in
	// MyApplication.documentPath.
	private void saveImage() {
		if (!busy) {
			if (!MyApplication.isAddingPage) {
				// thirdBitmap gets the view-sized copy and secondBitmap the full-size image; busy
				// is not set on this branch.
				MyApplication.thirdBitmap = resultBitmap;
				MyApplication.secondBitmap = sourceBitmap;
				Intent intent = new Intent(context, SavePhotoActivity.class);
				startActivity(intent);
			} else {
				busy = true;
				progressDialog = ProgressDialog.show(context, null, getString(R.string.saving));
				processThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String documentPath = MyApplication.documentPath;
							File folder = new File(documentPath);
							String[] existingImages = folder.list();
							List<String> imageList = new ArrayList<>();
							// A folder with no page yet gets page 001, named as SavePhotoActivity
							// names a new document's first page.
							String newImageName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(System.currentTimeMillis()))
									+ MyApplication.pageSizeIndex + "001.jpg";
							// An unreadable folder writes nothing and sends no message.
							if (existingImages != null) {
								for (String imgName : existingImages) {
									// Only files with 18-character names plus ".jpg" count as
									// pages. If no name matches, the new page is page 001.
									if (imgName.matches("[0-9]{18}.jpg")) {
										imageList.add(imgName);
									}
								}
								if (imageList.size() > 0) {
									// After sorting with Comparators.pageSuffixAsc, the last name
									// gives the page count from characters 15 to 17:
									// "123456789012341007.jpg" yields 7, so the new page is 8.
									Collections.sort(imageList, Comparators.pageSuffixAsc);
									String sourceName = imageList.get(imageList.size() - 1);
									int pageCount = Integer.parseInt(sourceName.substring(15, 18));
									int newNumber = pageCount + 1;
									// The first 14 characters of the first sorted name are reused,
									// so every page shares that document's prefix.
									String templateName = imageList.get(0);
									// The new number is zero-padded to three digits (8 becomes
									// "008", 42 becomes "042") and appended after the first 14
									// characters of the template name plus
									// MyApplication.pageSizeIndex.
									if (newNumber >= 10) {
										if (newNumber >= 100) {
											newImageName = templateName.substring(0, 14) + MyApplication.pageSizeIndex + newNumber + ".jpg";
										} else {
											newImageName = templateName.substring(0, 14) + MyApplication.pageSizeIndex + "0" + newNumber + ".jpg";
										}
									} else {
										newImageName = templateName.substring(0, 14) + MyApplication.pageSizeIndex + "00" + newNumber + ".jpg";
									}
								}
								File savedImage = new File(documentPath + "/" + newImageName);
								try (OutputStream out = new BufferedOutputStream(new FileOutputStream(savedImage))) {
									// The full-size sourceBitmap is saved, not the view-sized
									// copy.
									sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
									out.flush();
									out.close();
									Message message = new Message();
									message.what = 2;
									handler.sendMessage(message);
								} catch (Exception e) {
									FirebaseCrashlytics.getInstance().recordException(e);
									e.printStackTrace();
									handler.sendEmptyMessage(0);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
						}
					}
				});
				processThread.start();
			}
		}
	}

	// Does not check busy itself; every caller checks it first. The dialog cannot be cancelled, so
	// the job always ends through handler.
	public void applyBlur(final GPUImageWrapper.eBlurSize blurSize) {
		try {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		} catch (Exception e) {
			e.printStackTrace();
		}

		busy = true;
		progressDialog = ProgressDialog.show(context, null, getString(R.string.processing));
		progressDialog.setCancelable(false);
		processThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Drops the references to the previous results before decoding, so those
					// bitmaps can be collected.
					sourceBitmap = null;
					MyApplication.secondBitmap = null;
					MyApplication.thirdBitmap = null;
					Bitmap sourceBitmap = BitmapFactory.decodeFile(imagePath);
					EffectPDFActivity.this.sourceBitmap = GPUImageWrapper.processFastAdaptiveThreshold(context, blurSize, sourceBitmap);
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				} catch (Exception e) {
				    FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		});
		processThread.start();
	}

	// Finishes the activity on any broadcast that matches intentFilter, as registered in onCreate.
	public class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (finishReceiver != null) {
				// Pairs with registerReceiver in onCreate.
				unregisterReceiver(finishReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sourceBitmap = null;
		resultBitmap = null;
		dismissProgress();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A running worker keeps going; clearing the field does not stop it, and its message
			// still reaches handler.
			processThread = null;
			sourceBitmap = null;
			resultBitmap = null;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		try {
			// Frees ImageLoader's memory cache each time the activity returns to the foreground.
			ImageLoader.getInstance().clearMemoryCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	// selectedEffectView and selectedIndex must stay in step, because selectedIndex picks that
	// view's plain icon when the highlight moves.
	private ImageView selectedEffectView;
	// Plain icons in strip order; the next array holds the highlighted versions at the same
	// indexes.
	private int[] grayscaleIcons = {R.drawable.grayscal5, R.drawable.grayscal4, R.drawable.grayscal3, R.drawable.grayscal2, R.drawable.grayscal1};
	private int[] grayscaleIconsSelected = {R.drawable.grayscal5_2, R.drawable.grayscal4_2, R.drawable.grayscal3_2, R.drawable.grayscal2_2, R.drawable.grayscal1_2};
	private int selectedIndex = 2;
}
