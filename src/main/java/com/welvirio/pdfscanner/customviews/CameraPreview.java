/*
 * Hosts a SurfaceView that shows a legacy Camera preview, chooses preview and picture sizes, and
 * reports layout and touch events to a Handler. setCamera reads the camera's supported sizes,
 * keeps the largest picture size and requests a layout. onMeasure then sizes the view to that
 * picture's aspect and picks a preview size, and onLayout centers the surface and posts its size.
 * The SurfaceHolder callbacks attach the camera and apply both sizes before starting the preview,
 * so setCamera needs to run before the surface changes.
 */
package com.welvirio.pdfscanner.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private List<Camera.Size> allSizes, previewSizes, pictureSizes;
    private SurfaceView surfaceView;
    private Camera.Size previewSize, pictureSize;
    private Context context;
    private Camera camera;
    private Handler handler;

    /**
     * Orders sizes by pixel area, smallest first: 640x480 (307200) sorts before 1280x720 (921600).
     */
    private final Comparator<Camera.Size> sizeComparator = (size1, size2) -> (size1.width * size1.height) - (size2.width * size2.height);

    public CameraPreview(Context context, Handler handler) {
        super(context);
        this.context = context;
        this.handler = handler;
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        allSizes = new ArrayList<>();

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        //noinspection deprecation
        try {
            // This setting is deprecated. Any exception it throws is recorded to Crashlytics and
            // construction carries on.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Keeps sizes whose width/height lies within 0.1 of height/width, then picks the one whose
     * height is nearest the width argument. For example, with width 1080 and height 1920 the ratio
     * is 1.78; 1920x1080 matches with a height gap of 0 and beats 1280x720, whose gap is 360.
     * Returns null for a null or empty list.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size optimalSize = null;

        double ratio = (double) height / width;
        double minDiff = Double.MAX_VALUE;

        if (sizes == null) return null;
        double minHeight = Double.MAX_VALUE;

        for (Camera.Size s : sizes) {
            if (Math.abs(s.width / (double) s.height - ratio) > 0.1) continue;
            if (Math.abs(s.height - width) < minHeight) {
                optimalSize = s;
                minHeight = Math.abs(s.height - width);
            }
        }

        // When no size is close enough in ratio, the choice falls back to the nearest height
        // alone.
        if (optimalSize == null) {
            for (Camera.Size s : sizes) {
                if (Math.abs(s.height - width) < minDiff) {
                    optimalSize = s;
                    minDiff = Math.abs(s.height - width);
                }
            }
        }
        return optimalSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            if (changed && getChildCount() > 0) {
                final View child = getChildAt(0);
                final int width = r - l;
                final int height = b - t;

                int previewWidth = width;
                int previewHeight = height;
                // Camera sizes are given in the camera's own orientation, so at 90 degrees width
                // and height are swapped to match the view.
                if (previewSize != null) {
                    int displayOrientation = PdfScanUtils.getCameraDisplayOrientation(context);
                    if (displayOrientation == 90) {
                        previewWidth = previewSize.height;
                        previewHeight = previewSize.width;
                    } else {
                        previewWidth = previewSize.width;
                        previewHeight = previewSize.height;
                    }
                }

                Message msg = new Message();

                // Comparing cross products avoids division. If the view is relatively wider than
                // the preview, the child fills the height and is centered horizontally; otherwise
                // it fills the width and is centered vertically. For example, a 1080x1920 view
                // with a 1080x1440 preview fails the test, so the child is 1440 high and placed
                // from 240 to 1680.
                if (width * previewHeight > height * previewWidth) {
                    final int scaledChildWidth = previewWidth * height / previewHeight;
                    child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
                    msg.arg1 = scaledChildWidth;
                    msg.arg2 = height;
                } else {
                    final int scaledChildHeight = previewHeight * width / previewWidth;
                    child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
                    msg.arg1 = width;
                    msg.arg2 = scaledChildHeight;
                }

                if (handler != null) {
                    // Message 5 carries the laid-out surface width in arg1 and its height in arg2.
                    msg.what = 5;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets a default measured size, which stays in place if the code below
        // throws, for example while pictureSize is still null before setCamera.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            int widthSize;
            int heightSize;
            int displayOrientation = PdfScanUtils.getCameraDisplayOrientation(context);
            if (displayOrientation == 90) {
                // At 90 degrees the width comes from the spec, and the height follows the
                // picture's long/short ratio: a width of 1080 with a 4000x3000 picture gives 1440.
                if (pictureSize.width != 0 && pictureSize.height != 0) {
                    widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    heightSize = widthSize * pictureSize.width / pictureSize.height;
                } else {
                    widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    heightSize = MeasureSpec.getSize(heightMeasureSpec);
                }
            } else {
                if (pictureSize.width != 0 && pictureSize.height != 0) {
                    heightSize = MeasureSpec.getSize(heightMeasureSpec);
                    widthSize = heightSize * pictureSize.width / pictureSize.height;
                } else {
                    widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    heightSize = MeasureSpec.getSize(heightMeasureSpec);
                }
            }

            setMeasuredDimension(widthSize, heightSize);

            // The measured sides are swapped outside 90 degrees, so the view side matched against
            // camera heights follows the display orientation.
            if (previewSizes != null) {
                if (displayOrientation == 90) {
                    previewSize = getOptimalSize(previewSizes, widthSize, heightSize);
                } else {
                    previewSize = getOptimalSize(previewSizes, heightSize, widthSize);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // On finger up, message 3 is sent at once and message 4 after 5000 ms. Neither is sent
            // without a handler.
            if (event.getAction() == MotionEvent.ACTION_UP && handler != null) {
                Message msg1 = new Message();
                msg1.what = 3;
                handler.sendMessage(msg1);

                Message msg2 = new Message();
                msg2.what = 4;
                handler.sendMessageDelayed(msg2, 5000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onTouchEvent(event);
    }

    public void setCamera(Camera camera) {
        try {
            this.camera = camera;
            if (null != this.camera) {
                previewSizes = this.camera.getParameters().getSupportedPreviewSizes();
                pictureSizes = this.camera.getParameters().getSupportedPictureSizes();

                // allSizes holds only this camera's sizes, so an earlier camera's are dropped.
                allSizes.clear();
                allSizes.addAll(pictureSizes);
                // With no supported picture sizes, pictureSize keeps its previous value, which may
                // be null.
                if (allSizes.size() > 0) {
                    Collections.sort(allSizes, sizeComparator);
                    pictureSize = allSizes.get(allSizes.size() - 1);
                }
                // Triggers onMeasure again so the view size and previewSize follow this camera's
                // sizes.
                requestLayout();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            if (null != camera) {
                Camera.Parameters parameters = camera.getParameters();

                // Uses the sizes chosen in setCamera and onMeasure. If either is still null, the
                // exception is recorded and the preview is not started.
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                requestLayout();

                camera.setParameters(parameters);

                // Orientation is applied after the parameters and before startPreview, so the
                // preview starts already rotated.
                camera.setDisplayOrientation(PdfScanUtils.getCameraDisplayOrientation(context));
                camera.startPreview();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        try {
            if (null != camera) {
                // With no camera set yet, nothing is attached, and an IOException is only printed,
                // not recorded.
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
