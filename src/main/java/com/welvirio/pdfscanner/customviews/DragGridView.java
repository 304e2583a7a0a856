/*
 * Lets the user long-press a photo cell and drag it to a new slot. On touch down,
 * onInterceptTouchEvent records the cell and the touch offsets and arms a long-click listener on
 * the cell's photo. The long click copies the cell into a floating window image and hides the
 * cell. Later move events move that image, scroll near the screen edges and slide the cells in
 * between one step at a time; when the final slide ends, the adapter moves the item. Up or cancel
 * removes the floating image and makes the adapter refresh. sourcePosition is the item's current
 * adapter slot, targetPosition its goal and dragPosition the step the slides have reached.
 */
package com.welvirio.pdfscanner.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.R;
import com.welvirio.pdfscanner.adapter.DragDropPhotoAdapter;

@SuppressLint("ClickableViewAccessibility")
public class DragGridView extends GridView {
	
	private ImageView dragImageView;
	private int dragPosition;
	private int sourcePosition;
	/**
	 * The finger's offset inside the touched cell, so the floating image keeps the grabbed point
	 * under the finger.
	 */
	private int touchDownOffsetX;
	private int touchDownOffsetY;
	private WindowManager.LayoutParams dragLayoutParams;
	private WindowManager windowManager;
	/**
	 * Row changes in shiftItemsAnimated are computed with this count, so it has to equal the
	 * grid's real columns per row.
	 */
	private int columnCount = 3; // Have to hardcode columns in grid
	/**
	 * Raw minus local touch coordinates gives the grid's offset on screen, which turns grid
	 * positions into the window coordinates of the floating image.
	 */
	private int touchOffsetY;
	private int touchOffsetX;
	private int scrollUpZone;
	private int scrollDownZone;
	private int targetPosition;
	private int nextPosition;
	private boolean isAnimating = false;
	/**
	 * The string form of the last step's animation; only the animation whose string matches this
	 * one moves the item in the adapter and clears isAnimating.
	 */
	private String lastAnimationTag;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Measures the view with no size limits, lays it out at the origin and returns the view's own
	 * drawing cache bitmap; the caller destroys the old cache first so a fresh one is built.
	 */
	public static Bitmap captureViewBitmap(View view) {
		view.measure( MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}
	
	private void clearAdapterDrag()
	{
		DragDropPhotoAdapter adapter = (DragDropPhotoAdapter)this.getAdapter();
		adapter.setKeepVisible(false);
	}
		
	boolean isDragging = false;
	
	Context context;
	/**
	 * Any earlier floating image is removed first, so at most one exists. The not-touchable and
	 * not-focusable flags let touches keep reaching the grid.
	 */
	private void showDragImage(Bitmap b, int x, int y) {
		try
		{
			removeDragImage();

			dragLayoutParams = new WindowManager.LayoutParams();
			dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The raw offset turns grid coordinates into screen coordinates, as in moveDragImage.
			dragLayoutParams.x = x - touchDownOffsetX + touchOffsetX;
			dragLayoutParams.y = y - touchDownOffsetY + touchOffsetY;
			dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			dragLayoutParams.format = PixelFormat.TRANSLUCENT;
			dragLayoutParams.windowAnimations = 0;

			ImageView v = new ImageView(getContext());
			v.setImageBitmap(b);
			windowManager = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			windowManager.addView(v, dragLayoutParams);
			dragImageView = v;

			windowManager.updateViewLayout(dragImageView, dragLayoutParams);

		}catch (Exception e){
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Slides always restart from sourcePosition and step one cell at a time toward targetPosition.
	 */
	public void shiftItemsAnimated(int x, int y)
	{
		try
		{
			int position = this.pointToPosition(x, y);
			// Only a visible child other than the dragged one becomes the new target
			if (position != INVALID_POSITION && position != dragPosition) {
			    targetPosition = position;
			}
			
			if (dragPosition != sourcePosition)
			{
				dragPosition = sourcePosition;
			}

			// With 3 columns, source 1 and target 5 give btw = 4. The step from 1 to 2 stays in
			// row 0, so cell 2 slides by (-1, 0). The step from 2 to 3 crosses a row, so cell 3
			// slides by (2, -1) to the end of the row above.
			int btw = targetPosition - dragPosition;
			
			// If it's returning to it's original position
			if (dragPosition != sourcePosition && dragPosition == targetPosition)
			{
				btw = 0;
			}
					
			if (btw != 0)
			{
				int absBtw = Math.abs(btw);
				for (int c = 0; c < absBtw; c++)
				{
					float x1 = 0;
					float y1 = 0;

					if (btw > 0)
					{
						nextPosition = dragPosition + 1;
						x1 = ((dragPosition / columnCount) == (nextPosition / columnCount)) ? -1 : ( columnCount - 1 );
						y1 = ((dragPosition / columnCount) == (nextPosition / columnCount)) ? 0 : -1;
					} else {
						nextPosition = dragPosition - 1;
						x1 = ((dragPosition / columnCount) == (nextPosition / columnCount)) ? 1 : -( columnCount - 1 );
						y1 = ((dragPosition / columnCount) == (nextPosition / columnCount)) ? 0 : 1;
					}
	
					// Cells are found by their Integer position tag. A cell scrolled off screen
					// has no view, so it gets no slide.
					ViewGroup viewGroup = (ViewGroup)findViewWithTag(nextPosition);
					Animation animation = createShiftAnimation(x1, y1);
					if (viewGroup != null) {
						viewGroup.startAnimation(animation);
					}
					dragPosition = nextPosition;
					
					if (dragPosition == targetPosition){
						lastAnimationTag = animation.toString();
					}
	
					// When the last shift ends, move the item in the adapter
					animation.setAnimationListener(new AnimationListener()
					{
	
						@Override
						public void onAnimationEnd(Animation animation) {
							if (animation.toString().equalsIgnoreCase(lastAnimationTag)){
								DragDropPhotoAdapter adapter = (DragDropPhotoAdapter)DragGridView.this.getAdapter();
								adapter.moveItem(sourcePosition, targetPosition);
								sourcePosition = targetPosition;
								isAnimating = false;
							}
						}
	
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
	
						@Override
						public void onAnimationStart(Animation animation) {
							// A started slide sets isAnimating, which stops move events from
							// starting new shifts until the final animation's end listener clears
							// it.
							isAnimating = true;
						}
					});
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Scrolls by 20 pixels up or down on each move event while y is inside the top or bottom zone;
	 * in between, it does nothing.
	 */
	public void autoScroll(int x, int y){
		int scrollIncrement = 0;
		if (y < scrollUpZone) {
			scrollIncrement = -20;
		} else if (y > scrollDownZone) {
			scrollIncrement = 20;
		} else {
			return;
		}
		this.smoothScrollBy(scrollIncrement, 0);
	}

	/**
	 * RELATIVE_TO_SELF values are multiples of the cell's own size, so -1 slides it exactly one
	 * cell width left. Keeping the final position holds it there until the adapter rebuilds the
	 * cells.
	 */
	public Animation createShiftAnimation(float pos_x, float pos_y){
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, pos_x,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, pos_y);
		translateAnimation.setFillAfter(true); // otherwise it will move back
		translateAnimation.setDuration(300);
		return translateAnimation;
	}
	
	public void moveDragImage(int x, int y) {
		if (dragImageView != null) {
			// The floating image turns half transparent once it starts moving.
			dragLayoutParams.alpha = 0.5f;
			dragLayoutParams.y = y - touchDownOffsetY + touchOffsetY;
			dragLayoutParams.x = x - touchDownOffsetX + touchOffsetX;
			windowManager.updateViewLayout(dragImageView, dragLayoutParams);
		}
		autoScroll(x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {

				// All three positions start on the touched cell, so a drag begins with nothing to
				// shift.
				dragPosition = targetPosition = sourcePosition = pointToPosition(x, y);
			
				if (dragPosition != INVALID_POSITION)
				{

					// The child index is relative to the first visible position, because the grid
					// keeps views only for on-screen cells.
					ViewGroup item = (ViewGroup) getChildAt(dragPosition
							- getFirstVisiblePosition());

					touchDownOffsetY = y - item.getTop();
					touchDownOffsetX = x - item.getLeft();
					touchOffsetY = (int) (ev.getRawY() - y);
					touchOffsetX = (int) (ev.getRawX() - x);

					ImageView iv = (ImageView) item
							.findViewById(R.id.listphoto_photo);
					if (iv != null) {
						final ViewGroup itemView = item;

						// The listener is attached again on each touch down. It uses the x and y
						// of that down event, so the floating image first appears over the cell's
						// own screen position.
						iv.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {

								DisplayMetrics metrics = new DisplayMetrics();
								((Activity)context).getWindowManager()
										.getDefaultDisplay().getMetrics(metrics);
								// Zones are quarters of the screen height; on a 2000 pixel screen,
								// y below 500 scrolls up and y above 1500 scrolls down.
								scrollUpZone = metrics.heightPixels / 4;
								scrollDownZone = 3 * metrics.heightPixels / 4;

								itemView.destroyDrawingCache();
								itemView.setDrawingCacheEnabled(true);
								Bitmap bm = captureViewBitmap(itemView);

								showDragImage(bm, x, y);
								isDragging = true;
								clearAdapterDrag();

								itemView.setVisibility(View.INVISIBLE);

								isAnimating = false;

								return false;
							}
						});
					}
				}
				return super.onInterceptTouchEvent(ev);
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				if (dragImageView != null && dragPosition != INVALID_POSITION && isDragging){
					removeDragImage();
					dropItem(x, y);
					isDragging = false;
				}
				return super.onInterceptTouchEvent(ev);
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				// While a drag is live, the move is handled here and the method falls through to
				// return false, so the grid does not intercept. onTouchEvent repeats the same work
				// for events that reach the grid directly.
				if (dragImageView != null && dragPosition != INVALID_POSITION)
				{
					moveDragImage(x, y);
					if (!isAnimating)
					{
						shiftItemsAnimated(x, y);
					}
				}
				else{
					return super.onInterceptTouchEvent(ev);
				}
			}else {
				return super.onInterceptTouchEvent(ev);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try{
			// Handle the fake drag
			if (dragImageView != null && dragPosition != INVALID_POSITION)
			{
				int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					int x = (int) ev.getX();
					int y = (int) ev.getY();
					removeDragImage();
					dropItem(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					x = (int)ev.getX();
					y = (int)ev.getY();
					moveDragImage(x, y);
					if (!isAnimating)
					{
						shiftItemsAnimated(x, y);
					}
					break;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return super.onTouchEvent(ev);
	}
	
	public void dropItem(int x, int y){

		// The keep-visible flag is set before the refresh, so the rebound cells are built with it
		// on.
		DragDropPhotoAdapter adapter = (DragDropPhotoAdapter)this.getAdapter();
		adapter.setKeepVisible(true);

		// Makes the grid rebind its cells from the adapter, whose order moveItem changes only when
		// a slide run has finished.
		adapter.notifyDataSetChanged();
    }

	/**
	 * Calling this again after the image is gone does nothing, because of the null check.
	 */
	public void removeDragImage() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}

}
