/*
 * Draws a bitmap at its natural pixel size with a four-corner crop overlay on top, and lets one
 * finger drag one corner at a time. The constructor clamps the four given points into the bitmap
 * bounds, keeps them as pointA to pointD and passes them to the CropOverlay, which holds the live
 * corners from then on. A touch down picks the nearest corner, each single-finger move shifts it
 * by the move's delta, and getPoint reads the current corners back as eight ints. resetCorners
 * snaps the overlay to the full bitmap, while restoreCorners goes back to the kept points.
 */
package com.welvirio.pdfscanner.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.util.CropOverlay;

@SuppressLint("ClickableViewAccessibility")
public class CropView extends View {

	/**
	 * 1 means a single pointer, 2 the first event with several pointers, and 3 any later
	 * multi-pointer event; moves are only applied in state 1.
	 */
	private int pointerState = 1;
	private Bitmap sourceBitmap;
	private float lastTouchX = 0,lastTouchY = 0;
	/**
	 * Corner codes are 1 top left, 2 top right, 4 bottom right and 3 bottom left; 7 (no corner)
	 * and 6 (a tie) match no drag case, so moves do nothing.
	 */
	public int dragHandle = 0x7;
	public Point pointA,pointB,pointC,pointD;
	protected Context context;
	protected CropOverlay cropQuad;

	public CropView(Context theContext, Bitmap bitmap, Point a, Point b, Point c,
					Point d) {
		super(theContext);

		// This must run before the CropOverlay is built, because the overlay receives the context
		// field, not the parameter.
		storeContext(theContext);

		sourceBitmap = bitmap;

		// Clamping writes into the caller's Point objects; for example, on a 100×80 bitmap, a =
		// (-5, 90) becomes (0, 80).
		if (a.x < 0)
			a.x = 0;
		if (a.x > bitmap.getWidth())
			a.x = bitmap.getWidth();
		if (a.y < 0)
			a.y = 0;
		if (a.y > bitmap.getHeight())
			a.y = bitmap.getHeight();

		if (c.x < 0)
			c.x = 0;
		if (c.x > bitmap.getWidth())
			c.x = bitmap.getWidth();
		if (c.y < 0)
			c.y = 0;
		if (c.y > bitmap.getHeight())
			c.y = bitmap.getHeight();

		if (b.x < 0)
			b.x = 0;
		if (b.x > bitmap.getWidth())
			b.x = bitmap.getWidth();
		if (b.y < 0)
			b.y = 0;
		if (b.y > bitmap.getHeight())
			b.y = bitmap.getHeight();

		if (d.x < 0)
			d.x = 0;
		if (d.x > bitmap.getWidth())
			d.x = bitmap.getWidth();
		if (d.y < 0)
			d.y = 0;
		if (d.y > bitmap.getHeight())
			d.y = bitmap.getHeight();

		pointA = a;
		pointB = b;
		pointC = c;
		pointD = d;

		cropQuad = new CropOverlay(context,a,b,c,d);
		invalidate();
	}

	/**
	 * This just stores the context passed to it
	 */
	private void storeContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Gets the distance between points a & b
	 */
	public int distance(Point a, Point b) {
		int dx = Math.abs(a.x - b.x);
		int dy = Math.abs(a.y - b.y);
		return (int) Math.sqrt((dx * dx) + (dy * dy));
	}

	/**
	 * Gets the nearest corner to point x & y
	 */
	public int nearestCornerIndex(int x, int y) {
		Point p = new Point(x, y);

		int topLeftDist = distance(p, cropQuad.getTopLeft());
		int topRightDist = distance(p, cropQuad.getTopRight());
		int bottomRightDist = distance(p, cropQuad.getBottomRight());
		int bottomLeftDist = distance(p, cropQuad.getBottomLeft());

		// Determine which is closest
		if (topLeftDist < topRightDist && topLeftDist < bottomRightDist
				&& topLeftDist < bottomLeftDist) {
			return 0x1;
		}
		if (topRightDist < topLeftDist && topRightDist < bottomRightDist
				&& topRightDist < bottomLeftDist) {
			return 0x2;
		}
		if (bottomRightDist < topRightDist && bottomRightDist < topLeftDist
				&& bottomRightDist < bottomLeftDist) {
			return 0x4;
		}
		if (bottomLeftDist < topRightDist && bottomLeftDist < bottomRightDist
				&& bottomLeftDist < topLeftDist) {
			return 0x3;
		}
		return 0x6;
	}

	public void resetCorners() {
		cropQuad.setTopLeft(new Point(0,0));
		cropQuad.setTopRight(new Point(sourceBitmap.getWidth(), 0));
		cropQuad.setBottomRight(new Point(sourceBitmap.getWidth(), sourceBitmap
				.getHeight()));
		cropQuad.setBottomLeft(new Point(0, sourceBitmap.getHeight()));
		invalidate();
	}

	public void restoreCorners() {
		cropQuad.setTopLeft(pointA);
		cropQuad.setTopRight(pointB);
		cropQuad.setBottomRight(pointC);
		cropQuad.setBottomLeft(pointD);
		invalidate();
	}

	/**
	 * Get the corner x, y points in an array of int's: int[0] = tl.x : int[1] =
	 * tl.y : int[2] = tr.x : int[3] = tr.y : int[4] = br.x : int[5] = br.y :
	 * int[6] = bl.x : int[7] = bl.y
	 */
	public int[] getPoint() {
		int[] points = new int[8];
		points[0] = cropQuad.getTopLeft().x;
		points[1] = cropQuad.getTopLeft().y;

		points[2] = cropQuad.getTopRight().x;
		points[3] = cropQuad.getTopRight().y;

		points[4] = cropQuad.getBottomRight().x;
		points[5] = cropQuad.getBottomRight().y;

		points[6] = cropQuad.getBottomLeft().x;
		points[7] = cropQuad.getBottomLeft().y;
		return points;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try
		{

			// onMeasure sizes the view to the bitmap, so drawing at the origin without scaling
			// fills the view exactly.
			if(sourceBitmap == null)
				return;

			canvas.drawBitmap(sourceBitmap, 0, 0, null);
			cropQuad.draw(canvas);

		}catch (Exception e){
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try
		{
			setMeasuredDimension(sourceBitmap.getWidth(),
					sourceBitmap.getHeight());
		}catch (Exception e){
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try
		{
			// Counting multi-pointer events lets the first one and the later ones be told apart;
			// both states block corner moves.
			if (event.getPointerCount() > 1) {
				if (pointerState == 1) {
					pointerState = 2;
				} else if (pointerState == 2) {
					pointerState = 3;
				}
			} else {
				// When the gesture drops back to one finger, the last position is reset to that
				// finger, so the next delta does not jump the corner across the gap between
				// fingers.
				if (pointerState == 2 || pointerState == 3) {
					lastTouchX = event.getX();
					lastTouchY = event.getY();
				}
				pointerState = 1;
			}

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchX = event.getX();
					lastTouchY = event.getY();

					dragHandle = nearestCornerIndex((int) lastTouchX,
							(int) lastTouchY);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// No corner is dragged any more
					dragHandle = 0x7;
					break;
				case MotionEvent.ACTION_MOVE:
					if (pointerState == 3) {
						break;
					}
					if (pointerState == 2) {
						break;
					}
					if (pointerState == 1) {
						// Get the diff
						int dx = (int) (event.getX() - lastTouchX);
						int dy = (int) (event.getY() - lastTouchY);
						// Store current
						lastTouchX = event.getX();
						lastTouchY = event.getY();
						
						int width = sourceBitmap.getWidth();
						int height = sourceBitmap.getHeight();

						// dx and dy are turned into the corner's new absolute position before the
						// bounds test.
						if (dx != 0 || dy != 0) {
							switch (dragHandle) {
								case 0x1:
									// Top Left
									dx += cropQuad.getTopLeft().x;
									dy += cropQuad.getTopLeft().y;
									// A coordinate is accepted only when it lies strictly inside
									// the bitmap, and an axis that fails keeps its old value; for
									// example, top left at (10, 10) moved by (-15, 5) gives (-5,
									// 15), so the corner becomes (10, 15).
									if (dx > 0 && dx < width && dy > 0 && dy < height)
										cropQuad.setTopLeft(new Point(dx, dy));
									else if (dx > 0 && dx < width)
										cropQuad.setTopLeft(new Point(dx, cropQuad.getTopLeft().y));
									else if (dy > 0 && dy < height)
										cropQuad.setTopLeft(new Point(cropQuad.getTopLeft().x, dy));

									break;
								case 0x2:
									// Top Right
									dx += cropQuad.getTopRight().x;
									dy += cropQuad.getTopRight().y;
									if (dx > 0 && dx < width && dy > 0 && dy < height)
										cropQuad.setTopRight(new Point(dx, dy));
									else if (dx > 0 && dx < width)
										cropQuad.setTopRight(new Point(dx, cropQuad.getTopRight().y));
									else if (dy > 0 && dy < height)
										cropQuad.setTopRight(new Point(cropQuad.getTopRight().x, dy));

									break;
								case 0x4:
									// Bottom Right
									dx += cropQuad.getBottomRight().x;
									dy += cropQuad.getBottomRight().y;
									if (dx > 0 && dx < width && dy > 0 && dy < height)
										cropQuad.setBottomRight(new Point(dx, dy));
									else if (dx > 0 && dx < width)
										cropQuad.setBottomRight(new Point(dx, cropQuad.getBottomRight().y));
									else if (dy > 0 && dy < height)
										cropQuad.setBottomRight(new Point(cropQuad.getBottomRight().x, dy));

									break;
								case 0x3:
									// Bottom Left
									dx += cropQuad.getBottomLeft().x;
									dy += cropQuad.getBottomLeft().y;
									if (dx > 0 && dx < width && dy > 0 && dy < height)
										cropQuad.setBottomLeft(new Point(dx, dy));
									else if (dx > 0 && dx < width)
										cropQuad.setBottomLeft(new Point(dx, cropQuad.getBottomLeft().y));
									else if (dy > 0 && dy < height)
										cropQuad.setBottomLeft(new Point(cropQuad.getBottomLeft().x, dy));

									break;
								default:
									break;
							}
							invalidate();
						}
					}

					break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// Returning true after ACTION_DOWN, even when an exception was caught, makes this view
		// receive the rest of the gesture.
		return true;
	}
}
