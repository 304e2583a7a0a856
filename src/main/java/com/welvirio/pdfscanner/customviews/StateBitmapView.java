/*
 * Draws one of three resource bitmaps centred in the view, chosen by two flags set through
 * setStates. Both flags true draws lv, only the first true draws red, and every other combination
 * draws bai.
 */
package com.welvirio.pdfscanner.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.welvirio.pdfscanner.R;

public class StateBitmapView extends View {

    /**
     * Field initializers run after the View constructor, so getResources already works here; each
     * instance decodes its own three bitmaps.
     */
    Bitmap baiBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bai);
    Bitmap lvBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lv);
    Bitmap redBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red);
    boolean firstState = false;
    boolean secondState = false;
    int centerX = 0;
    int centerY = 0;

    public StateBitmapView(Context context) {
        super(context);
    }

    public void setStates(boolean f, boolean s){
        firstState = f;
        secondState = s;
        // The centre is taken when the states are set and again in onSizeChanged, so a call
        // before layout or a later resize still draws around the middle.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2;
        centerY = h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (firstState && secondState){
            // Subtracting half the bitmap size centres it; for example, a 40×20 bitmap in a
            // 100×100 view is drawn at (30, 40).
            canvas.drawBitmap(lvBitmap, centerX - lvBitmap.getWidth() / 2, centerY - lvBitmap.getHeight() / 2, null);
        }else if (firstState && !secondState){
            canvas.drawBitmap(redBitmap, centerX - redBitmap.getWidth() / 2, centerY - redBitmap.getHeight() / 2, null);
        }
        else {
            canvas.drawBitmap(baiBitmap, centerX - baiBitmap.getWidth() / 2, centerY - baiBitmap.getHeight() / 2, null);
        }
    }
}
