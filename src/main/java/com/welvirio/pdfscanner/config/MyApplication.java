/*
 * Holds process-wide state in public static fields that any class can read and write, and sets up
 * libraries when the process starts. attachBaseContext installs multidex before onCreate runs.
 * onCreate then clears the three bitmap slots, configures the global image loader and starts the
 * mobile ads SDK. Each setup step sits in its own try block, so a failure in one is only printed
 * and the later steps still run.
 */
package com.welvirio.pdfscanner.config;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class MyApplication extends Application
{

	public static boolean isAddingPage =false;


	public static String documentPath;
	public static boolean hasPendingScan = false;
	public static int selectedIndex = 0;
	public static String outputPath;

	/**
	 * These bitmaps live as long as the process does, not as long as one screen; onCreate sets all
	 * three to null at startup.
	 */
	public static Bitmap firstBitmap;
	public static Bitmap secondBitmap;
	public static Bitmap thirdBitmap;

	public static int pageSizeIndex=0;
	public static int imageHeight=0;
    public static boolean isEditing = false;

    public static boolean isPdfReady=false;
	public static boolean pagesMoved=false;

	public static int rotation = 0;
	public static int folderPosition = 0;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {

            // Installing here, before onCreate, lets classes that sit in secondary dex files load
            // once onCreate and later code run.
            MultiDex.install(this);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        firstBitmap = null;
        secondBitmap = null;
        thirdBitmap = null;

        try {
            initImageLoader(getApplicationContext());

        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The completion callback is empty, so nothing waits on the ads SDK being ready.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}});
        }catch (Exception e){
            e.printStackTrace();
        }

	}

	/**
	 * Configures the process-wide ImageLoader singleton: one cached size per image in memory,
	 * MD5-named disk cache files, a 52,428,800 byte (50 × 1024 × 1024) disk cache, and LIFO
	 * queueing so the most recently requested image loads first.
	 */
	public static void initImageLoader(Context context)
	{
		try {
			ImageLoader imageLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
			config.threadPriority(3);
			config.denyCacheImageMultipleSizesInMemory();
			config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
			config.diskCacheSize(50 * 1024 * 1024);
			config.tasksProcessingOrder(QueueProcessingType.LIFO);
			imageLoader.init(config.build());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
