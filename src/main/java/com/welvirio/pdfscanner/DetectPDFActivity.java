/*
 * Shows the shared first bitmap (MyApplication.firstBitmap) with a draggable four-corner crop
 * frame, and lets the user pick a page size, switch the frame mode, rotate the preview and go on
 * to EffectPDFActivity. onCreate finds the views, builds the page-size list, registers a finish
 * receiver and starts runEdgeDetection. Its worker thread filters a scaled copy of the image,
 * writes it to a temp JPEG, asks LibImgFun for corner coordinates and posts message 0. The handler
 * then turns those corners into preview coordinates and adds a CropView on the UI thread. The
 * isProcessing flag blocks every click until that message is handled, and cornerPoints, scale and
 * rotation are shared between the handler and the click listener.
 */
package com.welvirio.pdfscanner;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.appxy.tools.LibImgFun;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.adapter.PageSizeAdapter;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.customviews.CropView;
import com.welvirio.pdfscanner.util.BitmapUtils;
import com.welvirio.pdfscanner.util.PdfScanUtils;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.extension.GPUImageWrapper;

/**
 * 边缘检测界面
 *
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat", "ClickableViewAccessibility" })
public class DetectPDFActivity extends AppCompatActivity {
	// Set to this in onCreate, before runEdgeDetection, because the handler, the dialogs and the
	// worker thread all use it.
	private Context context;
	// 裁切框的四个坐标点
	private int[] cornerPoints;
	// 边缘检测得到的坐标点
	private int[] detectedCorners;
	// 四个坐标点
	private Point topLeft, topRight, bottomRight, bottomLeft;
	// Created only when message 0 is handled, so the crop, rotate and save clicks reach it only
	// after isProcessing has been cleared there.
	private CropView cropView;
	// 缩放比例
	private float scale = 1.0f;
	// 显示图片的控件
	private LinearLayout previewContainer;
	// 裁切方式选择按钮
	private ImageView cropSelectorButton;
	// 取消按钮
	private ImageView cancelButton;
	// 旋转按钮
	private ImageView rotateButton;
	// pdf页面大小选择
	private TextView pageSizeText;
	private ProgressDialog progressDialog = null;

	// Six maps with keys image (drawable id), size (name) and selected (Boolean); PageSizeAdapter
	// draws this list and the item listener keeps one entry selected.
	private ArrayList<HashMap<String, Object>> sizeList;
	private HashMap<String, Object> currentItem;
	private FinishReceiver finishReceiver;
	private IntentFilter closeFilter;

	private AlertDialog pageSizeDialog;
	// 保存按钮
	private ImageView saveButton;
	// pdf尺寸小图标
	private int[] sizeIcons;
	// pdf尺寸名称
	private String[] sizeNames;
	// 缩放后的预览图片
	private Bitmap previewBitmap;
	// 当前图片路径
	private String filePath;
	// 图片旋转角度
	private int rotation = 0;
	// 边缘检测状态标记（true-正在处理；false-未处理)
	private boolean isProcessing = false;
	// 全屏/缩放状态标记
	private boolean isFitMode = false;
	// 配置存储
	private PreferenceStore prefs;
	// 当前纸张尺寸序号
	private int pageSizeIndex;
	// 消息处理
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the UI thread and handles only what == 0, which the worker sends after detection
		// succeeds or fails.
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 0) {
					// 关闭进度条
					dismissDialogs();
					isProcessing = false;
					// Maps detector coordinates onto firstBitmap pixels; for a bitmap 1280 wide
					// the ratio is 4, so a detected x of 50 becomes 200.
					float ratio = 1.0f * MyApplication.firstBitmap.getWidth() / 320;
					if (detectedCorners == null) {
						detectedCorners = new int[8];
					}
					// All eight values zero means no corners were found, so the frame starts at
					// the four corners of the whole bitmap.
					if (detectedCorners[0] == 0 && detectedCorners[1] == 0
							&& detectedCorners[2] == 0 && detectedCorners[3] == 0
							&& detectedCorners[4] == 0 && detectedCorners[5] == 0
							&& detectedCorners[6] == 0 && detectedCorners[7] == 0) {
						setCropPoints(0, 0, MyApplication.firstBitmap.getWidth(), 0,
								MyApplication.firstBitmap.getWidth(),
								MyApplication.firstBitmap.getHeight(), 0,
								MyApplication.firstBitmap.getHeight());
					} else {
						setCropPoints((int) (detectedCorners[0] * ratio),
								(int) (detectedCorners[1] * ratio),
								(int) (detectedCorners[2] * ratio),
								(int) (detectedCorners[3] * ratio),
								(int) (detectedCorners[4] * ratio),
								(int) (detectedCorners[5] * ratio),
								(int) (detectedCorners[6] * ratio),
								(int) (detectedCorners[7] * ratio));
					}
					// 获取预览控件的尺寸
					int measuredHeight = previewContainer.getMeasuredHeight();
					int measuredWidth = previewContainer.getMeasuredWidth();
					int bitmapHeight = MyApplication.firstBitmap.getHeight();
					int bitmapWidth = MyApplication.firstBitmap.getWidth();
					// Fits the bitmap inside the container. For a 1000x2000 bitmap in a 600x900
					// container, scale is 0.45 and the width of 450 fits. For a 2000x1000 bitmap,
					// 0.9 would give 1800 > 600, so the width decides and scale becomes 0.3.
					scale = 1.0f * measuredHeight / bitmapHeight;
					if (bitmapWidth * scale > measuredWidth) {
						scale = 1.0f * measuredWidth / bitmapWidth;
					}
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					previewBitmap = Bitmap.createBitmap(MyApplication.firstBitmap, 0, 0,
							MyApplication.firstBitmap.getWidth(),
							MyApplication.firstBitmap.getHeight(), matrix, true);
					// cornerPoints held firstBitmap pixels and is overwritten here with preview
					// pixels; the save case divides by the same scale to get back to bitmap
					// pixels.
					setCropPoints((int) (cornerPoints[0] * scale), (int) (cornerPoints[1] * scale),
							(int) (cornerPoints[2] * scale), (int) (cornerPoints[3] * scale),
							(int) (cornerPoints[4] * scale), (int) (cornerPoints[5] * scale),
							(int) (cornerPoints[6] * scale), (int) (cornerPoints[7] * scale));
					// 创建裁切视图
					try {
						cropView = new CropView(context, previewBitmap, topLeft, topRight,
								bottomRight, bottomLeft);
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
					}
					// Each handled message 0 adds one more CropView to the container.
					previewContainer.addView(cropView);
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	// 事件监听
	View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressLint("InflateParams")
		@Override
		public void onClick(View v) {
			try {
				// While detection runs, every click is ignored, which also keeps the cropView uses
				// below from running before the view exists.
				if (isProcessing == false) {
					switch (v.getId()) {
						// 页面大小选择
						case R.id.tvPageSize:
							// A new dialog and adapter are built on each tap; dismissDialogs
							// closes the dialog on Cancel and after a pick.
							View pageSizeView = getLayoutInflater().inflate(R.layout.pagesize2, null);
							// 创建对话框
							pageSizeDialog = new AlertDialog.Builder(context)
									.setTitle(getString(R.string.set_pagesize))
									.setView(pageSizeView)
									.setNegativeButton(getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													dismissDialogs();
												}
											})
									.create();
							pageSizeDialog.setCancelable(false);
							pageSizeDialog.show();
							// 设置文件尺寸列表
							ListView pageSizeListView = (ListView)
									pageSizeView.findViewById(R.id.pagesize_list);
							final PageSizeAdapter adapter = new PageSizeAdapter(context, sizeList);
							pageSizeListView.setAdapter(adapter);
							// 点击事件
							pageSizeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									// Shows the picked name, publishes the index, then moves the
									// selected flag to the picked row and redraws the list.
									pageSizeText.setText(sizeNames[position]);
									// The chosen page size index is handed on through
									// MyApplication.pageSizeIndex, not through the intent.
									MyApplication.pageSizeIndex = position;
									HashMap<String, Object> itemNow = new HashMap<String, Object>();
									// Clears the flag on all six rows before setting the picked
									// one, so only one row stays marked.
									for (int i = 0; i < 6; i++) {
										itemNow = sizeList.get(i);
										itemNow.put("selected", false);
									}
									itemNow = sizeList.get(position);
									itemNow.put("selected", true);
									adapter.notifyDataSetChanged();
									dismissDialogs();
								}
							});
							break;
						// 取消
						case R.id.ivCancel:
							finish();
							break;
						// 全屏/缩放裁切
						case R.id.ivCropSelectorFull:
							// Each tap swaps the icon and calls restoreCorners or resetCorners on
							// the frame, alternating between the two modes.
							if (isFitMode) {
								cropSelectorButton.setImageResource(R.drawable.full_selector);
								cropView.restoreCorners();
								isFitMode = false;
							} else {
								cropSelectorButton.setImageResource(R.drawable.fit_selector);
								cropView.resetCorners();
								isFitMode = true;
							}
							break;
						// 旋转
						case R.id.ivRotate:
							float scale;
							// Keeps rotation in 0, 90, 180 or 270 before it is used as the
							// animation start angle.
							rotation = rotation % 360;
							// After a quarter turn the preview lies sideways, so this factor makes
							// its long side fit the container: width over bitmap height in
							// portrait, height over bitmap width otherwise.
							if (PdfScanUtils.isPortrait(DetectPDFActivity.this)) {
								scale = 1.0f
										* previewContainer.getMeasuredWidth()
										/ previewBitmap.getHeight();
							} else {
								scale = 1.0f
										* previewContainer.getMeasuredHeight()
										/ previewBitmap.getWidth();
							}
							// 旋转动画
							if (rotation != 0 && rotation != 180) {
								ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(cropView,
										"rotation", rotation, rotation + 90);
								ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(cropView,
										"scaleX", scale, 1);
								ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(cropView,
										"scaleY", scale, 1);
								AnimatorSet animatorSet = new AnimatorSet();
								animatorSet.play(rotationAnimator).with(scaleXAnimator)
										.with(scaleYAnimator);
								animatorSet.start();
							} else {
								ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(cropView,
										"rotation", rotation, rotation + 90);
								ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(cropView,
										"scaleX", 1, scale);
								ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(cropView,
										"scaleY", 1, scale);
								AnimatorSet animatorSet = new AnimatorSet();
								animatorSet.play(rotationAnimator).with(scaleXAnimator)
										.with(scaleYAnimator);
								animatorSet.start();
							}
							// 增加旋转角度
							rotation += 90;
							break;
						case R.id.ivSave:
							// 获取4个顶点坐标
							int dataToPass[] = cropView.getPoint();
							// 原图上对应的坐标，原图越大，坐标值越大
							for (int i = 0; i < dataToPass.length; i++) {
								// Converts preview pixels back to firstBitmap pixels using the
								// field scale, not the local one; with scale 0.5, a preview x of
								// 150 becomes 300, and the int cast drops any fraction.
								dataToPass[i] = (int) (dataToPass[i] / DetectPDFActivity.this.scale);
							}
							// 跳转到效果图界面
							Intent intent = new Intent(context, EffectPDFActivity.class);
							intent.putExtra("path", filePath);
							intent.putExtra("data", dataToPass);
							// The rotation in degrees (0, 90, 180 or 270) is handed on through
							// MyApplication.rotation.
							MyApplication.rotation = rotation % 360;
							startActivity(intent);
							break;
					}
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
		}
	};
	// 触摸事件
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Gives press feedback only; returning false lets the click listener still receive the
			// tap.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(getResources().getColor(R.color.press_color));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			return false;
		}
	};

	/**
	 * @Description: 绑定事件
	 */
	private void bindListeners() {
		// The page-size text also gets the touch listener for press feedback; the image buttons
		// get only the click listener.
		pageSizeText.setOnClickListener(clickListener);
		pageSizeText.setOnTouchListener(touchListener);

		cropSelectorButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		rotateButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
	}


	/**
	 * @Description: 查找控件
	 */
	private void findViews() {
		previewContainer = (LinearLayout) findViewById(R.id.llImagePreview);
		pageSizeText = (TextView) findViewById(R.id.tvPageSize);
		cropSelectorButton = (ImageView) findViewById(R.id.ivCropSelectorFull);
		cancelButton = (ImageView) findViewById(R.id.ivCancel);
		rotateButton = (ImageView) findViewById(R.id.ivRotate);
		saveButton = (ImageView) findViewById(R.id.ivSave);
	}


	/**
	 * @Description: 初始化数据
	 */
	private void initData() {
		finishReceiver = new FinishReceiver();
		closeFilter = new IntentFilter("");
		// 设置纸张大小
		sizeList = new ArrayList<HashMap<String, Object>>();
		prefs = PreferenceStore.get(this);
		// Reads the saved page-size index, defaulting to 1, which is A4 in sizeNames.
		pageSizeIndex = prefs.readInt("pagesize", 1);
		// 设置纸张尺寸图标和文字
		sizeIcons = new int[] { R.drawable.size_letter, R.drawable.size_a4,
				R.drawable.size_legal, R.drawable.size_a3,
				R.drawable.size_a5, R.drawable.size_business };
		sizeNames = new String[] { "Letter", "A4", "Legal", "A3", "A5", "Business Card" };
		// Published right away, so the next screen sees the saved size even if the user never
		// opens the dialog.
		MyApplication.pageSizeIndex = pageSizeIndex;
		for (int i = 0; i < 6; i++) {
			currentItem = new HashMap<String, Object>();
			currentItem.put("image", sizeIcons[i]);
			currentItem.put("size", sizeNames[i]);
			// Marks the saved index as the selected row; the other five start unselected.
			if (i == MyApplication.pageSizeIndex) {
				currentItem.put("selected", true);
			} else {
				currentItem.put("selected", false);
			}
			sizeList.add(currentItem);
		}
		cornerPoints = new int[8];
		detectedCorners = new int[8];
	}


	/**
	 * @Description: 广播接收器
	 */
	public class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}


	/**
	 * @Description: 处理当前对话框
	 */
	private void dismissDialogs() {
		// Both dialog fields are nulled after dismissal, so repeated calls, such as from the
		// handler and then onDestroy, do nothing more.
		try {
			// 隐藏进度条
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			if (pageSizeDialog != null) {
				if (pageSizeDialog.isShowing()) {
					pageSizeDialog.dismiss();
				}
				pageSizeDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * @Description: 边缘检测
	 */
	private void runEdgeDetection() {
		// Guards against starting a second detection while one is running.
		if (isProcessing == false) {
			// The flag is set before the worker starts, so no click gets through meanwhile.
			isProcessing = true;
			// 显示进度条
			progressDialog = ProgressDialog.show(context, null,
					getString(R.string.pd_loading_detect));
			new Thread(new Runnable() {
				public void run() {
					try {
						if (MyApplication.firstBitmap == null) {
							finish();
						}
						Bitmap bitmapTemp;
						// 保存临时处理图片
						File originalTempFile = File.createTempFile(
								new SimpleDateFormat("yyyyMMddHHmmss")
										.format(new Timestamp(System.currentTimeMillis())),
								".temp", getExternalCacheDir());
						// 第一次闭处理（边界闭处理）
						Bitmap bitmapTempforSquare = BitmapUtils.scaleToWidth(MyApplication.firstBitmap);
						bitmapTemp = GPUImageWrapper.processRGBClosing(context, 4,
								bitmapTempforSquare);
						// 锐化处理
						bitmapTemp = GPUImageWrapper.processSharpen(context, 4.0f, bitmapTemp);
						// 边缘检测
						Bitmap bitmapTemp2 = GPUImageWrapper.processCannyEdgeDetection(context, bitmapTemp);
						try (BufferedOutputStream bosOriginal = new BufferedOutputStream(
								new FileOutputStream(originalTempFile))) {
							bitmapTemp2.compress(Bitmap.CompressFormat.JPEG, 100, bosOriginal);
							bosOriginal.flush();
						}
						// 获取四个边角坐标点
						detectedCorners = LibImgFun.ImgFunInt(originalTempFile.getPath());
						Message messageFromWorker = new Message();
						messageFromWorker.what = 0;
						handler.sendMessage(messageFromWorker);
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
						// The crop then starts from the whole image, as when no page is found.
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
	}


	/**
	 * @Description: 设置四个顶点
	 */
	private void setCropPoints(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Corner order is top-left, top-right, bottom-right, bottom-left as x,y pairs; the four
		// Point fields are rebuilt on every call for the next CropView.
		cornerPoints[0] = x1;
		cornerPoints[1] = y1;
		cornerPoints[2] = x2;
		cornerPoints[3] = y2;
		cornerPoints[4] = x3;
		cornerPoints[5] = y3;
		cornerPoints[6] = x4;
		cornerPoints[7] = y4;
		topLeft = new Point(cornerPoints[0], cornerPoints[1]);
		topRight = new Point(cornerPoints[2], cornerPoints[3]);
		bottomRight = new Point(cornerPoints[4], cornerPoints[5]);
		bottomLeft = new Point(cornerPoints[6], cornerPoints[7]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, as Android requires window features to be requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detectdoc);
		context = this;
		findViews();
		initData();
		bindListeners();
		// 广播接收器
		registerReceiver(finishReceiver, closeFilter);
		// pageSizeIndex comes from initData, so this must follow it; an index outside 0 to 5 would
		// throw here.
		pageSizeText.setText(sizeNames[pageSizeIndex]);
		// 显示边框
		runEdgeDetection();

		PdfScanUtils.setupBannerAd(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause(){
		super.onPause();
	}


	@Override
	protected void onStop(){
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any open dialog so neither is left attached to the destroyed activity.
		dismissDialogs();
		try {
			// 注销广播监听
			if (finishReceiver != null) {
				unregisterReceiver(finishReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		previewBitmap = null;
	}


	/** 监听返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back clears the shared bitmap as well as the preview before finishing; the return
			// value of true stops the default back handling.
			MyApplication.firstBitmap = null;
			previewBitmap = null;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
