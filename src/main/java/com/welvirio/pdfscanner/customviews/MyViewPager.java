/*
 * Passes horizontal drags to a zoomable image while it can still pan, and lets the pager swipe
 * only when it cannot. The x of the touch down is kept, and each move compares against it to
 * choose a direction. The pager's normal interception runs only when an image has been set through
 * setImage and that image reports it cannot scroll that way; with no image set, move events are
 * never intercepted.
 */
package com.welvirio.pdfscanner.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class MyViewPager extends ViewPager {

    private float lastTouchX = 0;
    private ImageViewTouch imageView;

    public MyViewPager(Context context, AttributeSet attr) {
        super(context, attr);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        int action = event.getAction();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float curTouchX = event.getX();
                // The direction is measured from the down point, not the previous move; a finger
                // at or to the right of it checks canScroll(1).
                if (curTouchX >= lastTouchX){
                    if (imageView != null && !imageView.canScroll( 1 ))
                        return super.onInterceptTouchEvent(event);
                    else
                        return false;
                }else{

                    if (imageView != null && !imageView.canScroll( -1 ))
                        return super.onInterceptTouchEvent(event);
                    else
                        return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }


    public void setImage(ImageViewTouch imageView) {
        this.imageView = imageView;
    }
}
