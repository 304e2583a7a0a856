/*
 * Full-screen camera screen that shows a live preview and lets the user tap to focus, cycle the
 * flash setting, take a picture or pick one from the gallery. Either way the image is decoded,
 * rotated if needed, stored in the shared MyApplication.firstBitmap field, and DetectPDFActivity
 * is started to handle it. The camera is opened in onResume and released in onPause, and every
 * method that touches it first checks that it is not null. uiHandler, handed to CameraPreview,
 * takes messages 3, 4 and 5 to show or hide a focus indicator, switch between continuous and
 * single auto focus, and resize the preview. The flash choice is kept in PreferenceStore under
 * "flash", and a broadcast receiver can close the screen.
 */
package com.welvirio.pdfscanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welvirio.pdfscanner.customviews.CameraPreview;
import com.welvirio.pdfscanner.customviews.StateBitmapView;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.welvirio.pdfscanner.util.BitmapUtils;
import com.welvirio.pdfscanner.util.PdfScanUtils;
import com.welvirio.pdfscanner.config.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView flashButton;
    private ImageView galleryButton;
    private ImageView captureButton;
    private RelativeLayout previewLayout;

    private RelativeLayout previewWrapper;
    private Context context;
    private CameraPreview previewView;
    private StateBitmapView focusIndicator;
    /**
     * True only after updateFocusMode(false) has set FOCUS_MODE_AUTO; continuous mode sets it back
     * to false. Tap-to-focus and takePicture run camera.autoFocus only while it is true.
     */
    private boolean autoFocusEnabled = false;
    /**
     * Holds the result of the last tap-triggered autoFocus; when true, takePicture shoots at once
     * without focusing again. It is cleared after each capture attempt and by handler messages 3
     * and 4.
     */
    private boolean focusPending = false;
    private boolean hasFlash = true;
    /**
     * 1 means flash on, 2 off and 3 auto, as mapped in applyFlashMode; onResume replaces this
     * starting value with the stored one.
     */
    private int flashMode = 2;
    private PreferenceStore preferences;
    private List<String> supportedFocusModes;
    /**
     * One entry is added per focus-start message (3) and one removed per focus-end message (4);
     * the indicator is hidden and continuous focus restored only once the list is empty again.
     */
    private ArrayList<Integer> pendingTokens;

    private IntentFilter receiverFilter;
    private FinishReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview);
        // initFields must run first: it creates previewView, the receiver and its filter, which
        // setListeners and the calls below use.
        initFields();
        findViews();
        setListeners();

        // Registered for the whole life of the activity and unregistered in onDestroy.
        registerReceiver(finishReceiver, receiverFilter);
        previewLayout.addView(previewView);

        /* The focus indicator is laid over the preview in the wrapper layout. */
        focusIndicator = new StateBitmapView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        previewWrapper.addView(focusIndicator, params);
        // Hidden until a focus starts, either from handler message 3 or from takePicture.
        focusIndicator.setVisibility(View.INVISIBLE);

        try {
            // NO FLASH FEATURES......
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                flashButton.setVisibility(View.GONE);
                // With hasFlash false, applyFlashMode and the flash button click do nothing, so
                // the flash setting is never sent to the camera.
                hasFlash = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PdfScanUtils.setupBannerAd(this);
    }

    private void setListeners() {
        captureButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        // A tap switches the camera to single auto focus and, if that mode was accepted, runs one
        // autoFocus whose success is kept in focusPending, so the next capture can skip
        // refocusing.
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // auto focus...
                    if (camera != null) {
                        focusPending = false;
                        updateFocusMode(false);
                        if (autoFocusEnabled) {
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success,
                                                        Camera currentCamera) {
                                    focusPending = success;
                                    focusIndicator.setStates(true, success);
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraPreviewActivity.this.finish();
        }
    }

    private void findViews() {
        flashButton = (ImageView) findViewById(R.id.ivFlashLight);
        galleryButton = (ImageView) findViewById(R.id.ivTakePhotosGallery);
        captureButton = (ImageView) findViewById(R.id.ivTakepicture);
        previewLayout = (RelativeLayout) findViewById(R.id.flPreviewlayout);
        previewWrapper = (RelativeLayout) findViewById(R.id.preview_wrapper);
    }

    /**
     * Also refreshes supportedFocusModes as a side effect; any exception, including one from a
     * null camera, yields false.
     */
    private boolean supportsAutoFocus() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                supportedFocusModes = parameters.getSupportedFocusModes();
                if (supportedFocusModes != null
                        && supportedFocusModes
                        .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // put the camera in the correct focus mode
    private void updateFocusMode(boolean continuous) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                supportedFocusModes = parameters.getSupportedFocusModes();
                if (supportedFocusModes != null) {
                    if (continuous) {
                        if (supportedFocusModes
                                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            parameters
                                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            camera.setParameters(parameters);
                            autoFocusEnabled = false;
                        }

                    } else {
                        if (supportedFocusModes
                                .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            camera.setParameters(parameters);
                            autoFocusEnabled = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * uiHandler is a field initializer, so it already exists when the constructor of CameraPreview
     * receives it here.
     */
    private void initFields() {
        previewView = new CameraPreview(this, uiHandler);
        pendingTokens = new ArrayList<Integer>();
        finishReceiver = new FinishReceiver();
        receiverFilter = new IntentFilter("");
        preferences = PreferenceStore.get(this);
    }

    /**
     * Created during construction of the activity, so it is bound to the main thread's Looper and
     * can touch views directly.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 3:
                        if (focusIndicator != null) {
                            // WE ARE FOCUSING....
                            focusPending = false;
                            if (supportsAutoFocus()) {
                                focusIndicator.setStates(false, false);
                                focusIndicator.setVisibility(View.VISIBLE);
                            }
                            // The token is added even when no indicator is shown, so the matching
                            // focus-end message always has an entry to remove.
                            pendingTokens.add(Integer.valueOf(0));
                        }
                        break;
                    case 4:
                        if (pendingTokens != null) {
                            // Removes one token per finished focus; with two focus starts and one
                            // end, the list still holds one entry and the indicator stays visible.
                            pendingTokens.remove(0);
                            // THE FOCUS IS COMPLETE...
                            if (pendingTokens.isEmpty()) {
                                if (focusIndicator != null) {
                                    focusIndicator
                                            .setVisibility(View.INVISIBLE);
                                }
                                // Returns the camera to continuous focus once every pending focus
                                // has ended, which also sets autoFocusEnabled back to false.
                                updateFocusMode(true);
                                focusPending = false;
                            }
                        }
                        break;
                    case 5:
                        // Resize the preview layout to the size given in the message.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewLayout
                                .getLayoutParams();
                        // arg1 carries the new width and arg2 the new height, both in pixels.
                        params.width = msg.arg1;
                        params.height = msg.arg2;

                        previewLayout.setLayoutParams(params);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void takePicture() {
        try {
            if (camera != null) {
                // Focuses first only in single auto-focus mode and when no successful tap-focus is
                // pending; otherwise the picture is taken at once.
                if (autoFocusEnabled && !focusPending) // if auto focus....
                {
                    if (supportsAutoFocus()) {
                        focusIndicator.setStates(false, false);
                        focusIndicator.setVisibility(View.VISIBLE);
                    } // FOCUS...
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success,
                                                Camera currentCamera) {
                            try {
                                focusIndicator.setStates(true, success);
                                // A failed focus takes no picture; the indicator shows the failure
                                // and the user must press capture again.
                                if (success) {
                                    // TIME TO TAKE PICTURE....
                                    currentCamera.takePicture(null,
                                            rawPictureCallback, pictureCallback);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else { // if no auto focus...
                    try {
                        camera.takePicture(null, rawPictureCallback,
                                pictureCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Cleared right after starting the asynchronous autoFocus, so the next capture focuses
            // again rather than reusing an older result.
            focusPending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed to takePicture only so the call has a raw callback; all processing happens in
     * pictureCallback.
     */
    private Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera currentCamera) {
            // raw data is not used
        }
    };
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera currentCamera) {
            // fill bitmap...
            try {
                // The decoded bitmap goes into the shared static field, and DetectPDFActivity is
                // started only when that field holds a bitmap.
                if ((MyApplication.firstBitmap = BitmapUtils.decodeScaled(data)) != null) {
                    int degrees = PdfScanUtils
                            .getCameraDisplayOrientation(CameraPreviewActivity.this);
                    // A captured frame is rotated by the display orientation; for 90 degrees, a
                    // 1600x1200 bitmap becomes 1200x1600, with filtering on.
                    if (degrees != 0) {

                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        MyApplication.firstBitmap = Bitmap.createBitmap(
                                MyApplication.firstBitmap, 0, 0,
                                MyApplication.firstBitmap.getWidth(),
                                MyApplication.firstBitmap
                                        .getHeight(), matrix,
                                true);
                    }
                }

                if (MyApplication.firstBitmap != null) {
                    Intent detectIntent = new Intent(context,
                            DetectPDFActivity.class);
                    startActivity(detectIntent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets the camera's flash mode, then the matching button icon. Nothing changes when the camera
     * is closed, has no parameters or lists no flash modes, or when flashMode is outside 1 to 3.
     */
    public void applyFlashMode() {
        try {
            if (camera == null) {
                return;
            }

            if (hasFlash) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters == null) {
                    return;
                }
                if (parameters.getSupportedFlashModes() == null) {
                    return;
                }
                switch (flashMode) {
                    case 3:
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        camera.setParameters(parameters);
                        break;
                    case 1:
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        camera.setParameters(parameters);
                        break;
                    case 2:
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        break;
                }
                switch (flashMode) {
                    case 3:
                        flashButton.setImageResource(R.drawable.flash_selector3_horizontal);
                        break;
                    case 1:
                        flashButton.setImageResource(R.drawable.flash_selector_horizontal);
                        break;
                    case 2:
                        flashButton.setImageResource(R.drawable.flash_selector2_horizontal);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null from onPause until the next successful open in onResume.
     */
    private Camera camera = null;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open takes the first back-facing camera; each step below is guarded
            // separately so a failed parameter change does not stop the preview from starting.
            camera = Camera.open();
            try {
                // best JPEG quality for the captured picture
                Camera.Parameters param = camera.getParameters();
                // 100 is the highest JPEG quality the camera API accepts.
                param.setJpegQuality(100);
                param.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
            previewView.setCamera(camera);
            // Each resume starts in continuous focus, so autoFocusEnabled is false until the user
            // taps the preview.
            updateFocusMode(true);
            // The saved choice defaults to 3, so flash is set to auto until the user changes it.
            flashMode = preferences.readInt("flash", 3);
            applyFlashMode();

            // Every entry under the external cache directory is deleted on a background thread on
            // each resume; listFiles gives null when the directory cannot be read.
            Thread clearCacheDirThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File[] files = getExternalCacheDir().listFiles();
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                PdfScanUtils.deleteRecursive(file);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            clearCacheDirThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Free camera
        try {
            if (camera != null) {
                // The preview drops its reference before release, and camera is set to null so
                // every other method treats the camera as closed; releasing lets other apps open
                // it.
                previewView.setCamera(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (finishReceiver != null) {
                // Matches the registerReceiver call in onCreate.
                this.unregisterReceiver(finishReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.ivFlashLight:
                    if (hasFlash) {
                        // Cycles auto (3) to on (1) to off (2) and back to auto, saving each
                        // choice so the next onResume restores it.
                        switch (flashMode) {
                            case 3:
                                flashMode = 1;
                                preferences.writeInt("flash", flashMode);
                                break;
                            case 1:
                                flashMode = 2;
                                preferences.writeInt("flash", flashMode);
                                break;
                            case 2:
                                flashMode = 3;
                                preferences.writeInt("flash", flashMode);
                                break;
                        }
                        applyFlashMode();
                    }
                    break;
                case R.id.ivTakePhotosGallery:
                    // Request code 1 is the one onActivityResult checks for.
                    PdfScanUtils.pickImage(this, 1);
                    break;
                case R.id.ivTakepicture:
                    // focus and take.
                    takePicture();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a completed pick with request code 1; a cancelled pick returns another
        // result code and is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    if ((MyApplication.firstBitmap = BitmapUtils
                            .loadBitmap(context, imageUri)) != null) {
                        // Picked images are rotated by their own stored orientation, unlike
                        // captured frames, which use the display orientation.
                        int degrees = PdfScanUtils.getImageOrientation(this,
                                imageUri);
                        if (degrees != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(degrees);
                            MyApplication.firstBitmap = Bitmap
                                    .createBitmap(MyApplication.firstBitmap,
                                            0, 0,
                                            MyApplication.firstBitmap
                                                    .getWidth(),
                                            MyApplication.firstBitmap
                                                    .getHeight(), matrix,
                                            true);
                        }
                        // add the image...
                        Intent detectIntent = new Intent(context,
                                DetectPDFActivity.class);
                        startActivity(detectIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called for every result, whether or not this method handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
