/*
 * Supplies ViewPager pages, each showing one photo file in a zoomable ImageViewTouch. The adapter
 * keeps its own copy of the path list, so changes to the caller's list have no effect until
 * updatePhotos is called. instantiateItem inflates a page, tags it with its path, adds it to the
 * pager and starts an asynchronous load. When a load finishes, the bitmap is handed to the
 * EditPDFActivity that must be the context.
 */
package com.welvirio.pdfscanner.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.EditPDFActivity;
import com.welvirio.pdfscanner.R;
import com.welvirio.pdfscanner.util.ErrorLogger;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
    private List<String> photos;
    private Context context;

    public PhotoPagerAdapter(Context context, List<String> photos) {
        this.context = context;
        // Copies the paths so the page count and contents stay fixed between updatePhotos calls.
        this.photos = new ArrayList<String>(photos);
    }

    /**
     * The object is the page view returned by instantiateItem, so it is removed directly.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
    	View photoView = null;
        try {
            photoView = LayoutInflater.from(context).inflate(R.layout.photo, null);
            // The path tag lets a page be matched to its photo later.
            photoView.setTag(photos.get(position));

            ((ViewPager) container).addView(photoView);
                      
            final ImageViewTouch mImage = (ImageViewTouch) photoView.findViewById(R.id.photo);
            // Starts each photo scaled to fit the page; zoom changes happen inside the view.
            mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

            ImageLoader.getInstance().displayImage("file://" + photos.get(position), mImage, PdfScanUtils.displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                	// Only the failure type is logged; the page keeps whatever image the display
                	// options show on failure.
                	ErrorLogger.log("Erorr", "ImageLoadingFailsActivity_EditPhoto", failReason.getType());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                	((EditPDFActivity) context).setPreviewBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
	                        
            // A light grey background shows around a photo that does not fill the page.
            mImage.setBackgroundColor(Color.rgb(0XC0, 0XC0, 0XC0));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Returns null if inflating or adding failed; otherwise the view has already been added to
        // the pager.
        return photoView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is identified by its view itself, matching what instantiateItem returns.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt after updatePhotos, since its path may have moved or its image
        // changed.
        return POSITION_NONE;
    }

    /**
     * Replaces the copy and notifies the pager, which then asks getItemPosition for each current
     * page.
     */
    public void updatePhotos(List<String> photos) {
        this.photos = new ArrayList<String>(photos);
        notifyDataSetChanged();
    }
}
