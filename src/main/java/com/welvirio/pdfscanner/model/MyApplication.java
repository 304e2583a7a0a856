/*
 * Holds mutable state in public static fields that other code shares for the whole process: status
 * flags, the current file name and path, page counters, three bitmaps, image size and zoom level.
 * On creation it clears the bitmap fields and configures the Universal Image Loader singleton.
 */
package com.welvirio.pdfscanner.model;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class MyApplication extends Application {
    /**
     * These flags start false and, being static, keep their values across activities until the
     * process ends.
     */
    public static boolean processing=false;
    public static boolean cancelled=false;
    public static boolean ready=false;
    public static boolean paused=false;
    public static boolean saved=false;
    public static String fileName;
    public static String currentPath;
    public static int pageCount=0;
    public static int pageIndex=0;
    public static Bitmap previewBitmap;
    public static Bitmap thumbnailBitmap;
    public static Bitmap scanBitmap;
    public static int imageWidth;
    public static int imageHeight;
    public static int zoomLevel =0;

    private static boolean initialized = false;
    /**
     * Any exception during setup is only printed, so a failed init leaves the loader unconfigured
     * without stopping app startup.
     */
    public static void initImageLoader(Context context) {
        try {
            // Build the image loader configuration (LIFO queue, 50 MB disk cache) and hand it to the shared loader
            ImageLoader.getInstance().init(
                    new ImageLoaderConfiguration.Builder(context).threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(
                                    new Md5FileNameGenerator()).diskCacheSize(
                                    52428800)
                            .tasksProcessingOrder(QueueProcessingType.LIFO).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        previewBitmap= null;
        thumbnailBitmap= null;
        scanBitmap= null;
        // The application context is passed so the long-lived loader singleton keeps no reference
        // to an activity.
        initImageLoader(getApplicationContext());
    }
}
