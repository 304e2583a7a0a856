package com.welvirio.pdfscanner.config;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import d.c.a.a.a.c.c_2;
import d.c.a.b.d_2;
import d.c.a.b.e_2;
import d.c.a.b.j.g;

/**
 * Every static field here lives for the whole process; onCreate resets only the three bitmaps, and
 * the rest keep their last value until the process restarts.
 */
public class MyApplication extends Application
{

	public static boolean isLoggedIn =false;


	public static String fileName;
	public static boolean hasPendingScan = false;
	public static int selectedIndex = 0;
	public static String outputPath;

	public static Bitmap firstBitmap;
	public static Bitmap secondBitmap;
	public static Bitmap thirdBitmap;

	public static int imageWidth=0;
	public static int imageHeight=0;
    public static boolean isEditing = false;

    public static boolean isPdfReady=false;
	public static boolean isSaved=false;

	public static int quality = 0;
	public static int pageCount = 0;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// A failure here is printed and swallowed, so the application still starts.
		try {

            c.p.a_2.k(this);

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

        // Each setup step has its own try, so a failure in the first does not skip the ads setup.
        try {
            initImageLoader(getApplicationContext());

        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The listener is empty, so nothing here waits for initialization to complete.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}});
        }catch (Exception e){
            e.printStackTrace();
        }

	}

	public static void initImageLoader(Context context)
	{
		try {
			d_2 imageCache = d_2.k();
			e_2.b config = new e_2.b(context);
			config.z(3);
			config.u();
			config.v(new c_2());
			// The argument is 50 MiB in bytes: 50 × 1024 × 1024 = 52,428,800.
			config.w(50 * 1024 * 1024);
			config.y(g.LIFO);
			imageCache.m(config.t());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
