/*
 * Draws a crop frame as a closed four-corner outline, plus three dashed lines each way that join
 * matching points on opposite edges, so the grid follows the frame even when it is not a
 * rectangle. The corner Points are held by reference and read fresh on every draw. The setters
 * replace them but do not trigger a redraw. Alpha and color filters are ignored.
 */
package com.welvirio.pdfscanner.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public class CropOverlay extends Drawable {
    private Paint paint;
    private Point topLeft,bottomRight,topRight,bottomLeft;
    /**
     * The outline stroke is 10 pixels wide and the grid stroke 5; both colors are fully opaque.
     */
    private int lineWidth=10,gridWidth=5;
    private int lineColor=0xffd93926;
    private int gridColor=0xffffa000;
    /**
     * Corners are stored as given, so later changes to those Point objects also move the frame.
     */
    public CropOverlay(Context context,Point tl,Point tr,Point br, Point bl) {
        this.paint = new Paint();
        paint.setARGB(200, 50, 50, 50);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(lineColor);
        topLeft=tl;
        bottomRight=br;
        topRight=tr;
        bottomLeft=bl;
    }

    public Point getBottomLeft() {
        return bottomLeft;
    }

    public Point getTopLeft() {
        return topLeft;
    }
    public Point getBottomRight() {
        return bottomRight;
    }
    public Point getTopRight() {
        return topRight;
    }
    @Override
    public void draw(Canvas canvas) {

        Path cropPath = new Path();
        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        // Corners are joined in the order topLeft, topRight, bottomRight, bottomLeft, so swapped
        // corners draw a crossed outline.
        cropPath.moveTo(topLeft.x,topLeft.y);
        cropPath.lineTo(topRight.x,topRight.y);
        cropPath.lineTo(bottomRight.x,bottomRight.y);
        cropPath.lineTo(bottomLeft.x,bottomLeft.y);
        cropPath.close();
        canvas.drawPath(cropPath, linePaint);
        float [] dashes = new float[4];
        dashes[0]=10;
        dashes[1]=10;
        dashes[2]=10;
        dashes[3]=10;
        // Ten pixels on, ten off, starting one pixel into the pattern.
        PathEffect effect=  new DashPathEffect(dashes, 1);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(gridColor);
        linePaint.setStrokeWidth(gridWidth);
        linePaint.setPathEffect(effect);

        // Dashed guide lines through the midpoints and quarter points of opposite edges
        Path gridPath = new Path();
        // This is the centre line from the top edge midpoint to the bottom edge midpoint; Point
        // holds ints, so each halving truncates, and 0 and 101 give 50.
        gridPath.moveTo( (topLeft.x + topRight.x)/2, (topLeft.y + topRight.y)/2);
        gridPath.lineTo( (bottomLeft.x + bottomRight.x)/2, (bottomLeft.y + bottomRight.y)/2);
        canvas.drawPath(gridPath, linePaint);

        gridPath = new Path();
        // This is the quarter point of the top edge nearest topLeft: with topLeft at x 0 and
        // topRight at x 100 the midpoint is 50 and this point is 25, joined to the matching point
        // on the bottom edge.
        gridPath.moveTo( ((topRight.x + topLeft.x)/2 + topLeft.x)/2, ((topRight.y + topLeft.y)/2 + topLeft.y)/2);
        gridPath.lineTo( ((bottomRight.x + bottomLeft.x)/2 + bottomLeft.x)/2, ((bottomRight.y + bottomLeft.y)/2 + bottomLeft.y)/2);
        canvas.drawPath(gridPath, linePaint);

        gridPath = new Path();
        // This is the three-quarter point, 75 in the same example, nearest topRight.
        gridPath.moveTo( ((topLeft.x + topRight.x)/2 + topRight.x)/2, ((topLeft.y + topRight.y)/2 + topRight.y)/2);
        gridPath.lineTo( ((bottomLeft.x + bottomRight.x)/2 + bottomRight.x)/2, ((bottomLeft.y + bottomRight.y)/2 + bottomRight.y)/2);
        canvas.drawPath(gridPath, linePaint);

        gridPath = new Path();
        // The cross lines repeat the pattern on the left and right edges: the midpoint here, then
        // the quarter points nearer the top and nearer the bottom.
        gridPath.moveTo( (topLeft.x + bottomLeft.x)/2, (topLeft.y + bottomLeft.y)/2);
        gridPath.lineTo( (topRight.x + bottomRight.x)/2, (topRight.y + bottomRight.y)/2);
        canvas.drawPath(gridPath, linePaint);

        gridPath = new Path();
        gridPath.moveTo( ((bottomLeft.x + topLeft.x)/2 + topLeft.x)/2, ((bottomLeft.y + topLeft.y)/2 + topLeft.y)/2);
        gridPath.lineTo( ((bottomRight.x + topRight.x)/2 + topRight.x)/2, ((bottomRight.y + topRight.y)/2 + topRight.y)/2);
        canvas.drawPath(gridPath, linePaint); 

        gridPath = new Path();
        gridPath.moveTo( ((topLeft.x + bottomLeft.x)/2 + bottomLeft.x)/2, ((topLeft.y + bottomLeft.y)/2 + bottomLeft.y)/2);
        gridPath.lineTo( ((topRight.x + bottomRight.x)/2 + bottomRight.x)/2, ((topRight.y + bottomRight.y)/2 + bottomRight.y)/2);
        canvas.drawPath(gridPath, linePaint);
    }

    /**
     * Empty, so setAlpha and setColorFilter have no effect on drawing.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

  
    
    /**
     * The setters only swap the reference; nothing here invalidates the drawable, so the caller
     * must trigger a redraw.
     */
    public void setBottomLeft(Point ob) {
        bottomLeft = ob;
    }

   
    public void setTopLeft(Point ob) {
        topLeft = ob;
    }

    public void setBottomRight(Point ob) {
        bottomRight = ob;
    }

   
    public void setTopRight(Point ob) {
       topRight = ob;
    }

  
}
