/*
 * Shows a list of photo file paths as grid items that can be reordered, deleted, or tapped to go
 * back and edit one. getView inflates a new item on every call, numbers it from one, loads the
 * file through the shared ImageLoader, and wires click handlers that write to MyApplication static
 * fields or to ListPhotoDragDropActivity.deletedPhotos. moveItem changes the same list that was
 * passed to the constructor, records the drop index and sets the dragging flag. Later getView
 * calls then hide the item at that index unless setKeepVisible(true) was called.
 */
package com.welvirio.pdfscanner.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirio.pdfscanner.ListPhotoDragDropActivity;
import com.welvirio.pdfscanner.R;
import com.welvirio.pdfscanner.config.MyApplication;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

@SuppressLint({"ViewHolder", "ClickableViewAccessibility", "InflateParams"})
public class DragDropPhotoAdapter extends ArrayAdapter<String> {
	private Context context;
	private List<String> photos;

	// Target index of the latest moveItem call; it is only read in getView, and only while
	// dragging is true.
	private int dragPosition;

	// Only moveItem sets this flag and nothing here clears it, so once it is set, every later
	// refresh hides the item at dragPosition.
	private boolean dragging = false; // photo position changed flag

    private DisplayImageOptions displayOptions;
    
    // Where the latest ACTION_DOWN happened on any item's photo; these fields live on the adapter,
    // so all items share them.
    private int downX, downY;
    
    // when set, the item at the drag position is not hidden
    private boolean keepVisible = false;
    
	public DragDropPhotoAdapter(Context context, List<String> photos, int pdfType, int pageSize) {
        super(context, 0, photos);
        
		this.context = context;
		this.photos = photos;

	    // Sets a stub drawable while loading plus drawables for an empty URI and for a failed
	    // load, caches bitmaps in memory and on disk, and applies the EXIF orientation.
	    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
	    builder.showStubImage(R.drawable.ic_stub);
	    builder.showImageForEmptyUri(R.drawable.ic_empty);
	    builder.showImageOnFail(R.drawable.ic_error);
	    builder.cacheInMemory(true);
	    builder.cacheOnDisk(true);
	    builder.considerExifParams(true);
	    // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so decoded photos take
	    // half the memory but have no alpha.
	    builder.bitmapConfig(Bitmap.Config.RGB_565);
	    
	    displayOptions = builder.build();
	}

	public void setKeepVisible(boolean v) {
		keepVisible = v;
	}	
	
	@Override
	public int getCount() {
		// Reads the list directly, so removals made by the delete handler or by moveItem are
		// counted at once.
		return photos.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items are moved or deleted.
		return position;
	}

	// 
	// getView will be called every time the adapter change
	//
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// append data to ui view
		View photoView = LayoutInflater.from(context).inflate(R.layout.griditem_drag_drop, null);
		// Holds the position as it was when this view was built; it goes stale after any list
		// change until the views are rebuilt.
		photoView.setTag(Integer.valueOf(position));

		final String photo = photos.get(position);

	    ImageView listphoto_photo = (ImageView) photoView.findViewById(R.id.listphoto_photo);
	    listphoto_photo.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v)
	        {
	        	try {
	            // edit photo
	            MyApplication.isEditing = true;
	            // Uses the position captured when this view was bound; context must be an
	            // Activity, otherwise the cast throws and the exception is only printed.
	            MyApplication.selectedIndex = position;            
	            ((Activity) context).finish();
	            
	        	} catch(Exception e) { e.printStackTrace(); }
	        }
	     });
	    
	    // highlight the photo while it is pressed
	    listphoto_photo.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent ev) {
	        	try {
	            int curX = (int)ev.getX();
	            int curY = (int)ev.getY();
	            
	            // Down records the start point and shows the pressed shadow; the branch below
	            // clears it. For example, down at (100,100) then a move to (125,105) gives dx = 25
	            // > 20, so the highlight is removed.
	            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	            	downX = curX; downY = curY;
	            	v.setBackgroundResource(R.drawable.paper_shadow5);
	            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL
	            		|| (ev.getAction() == MotionEvent.ACTION_MOVE
	            		&& (Math.abs(curX - downX) > 20 || Math.abs(curY - downY) > 20)) ) {
	        		// revert the highlight on release, on cancel or when moved away
	            	v.setBackgroundResource(R.drawable.list_photo_bg);
	            }
	        	} catch(Exception e) { e.printStackTrace(); } 
	        	
	            // Returning false leaves the event unconsumed, so the view still handles it and
	            // the click listener above still fires.
	            return false;
	        }
	     });    
	    
		TextView listphoto_text = (TextView) photoView.findViewById(R.id.listphoto_text);
		// Labels are one-based: position 0 shows "1".
		listphoto_text.setText(String.valueOf(position + 1));

		ImageView deleteIcon = (ImageView) photoView.findViewById(R.id.listphoto_delete);        
		deleteIcon.setOnClickListener(new View.OnClickListener() {        
			@Override        
			public void onClick(View v) {        
				try {
				// The path is saved before it is removed by index; the refresh rebuilds every
				// item, which renumbers the positions that the handlers capture.
				ListPhotoDragDropActivity.deletedPhotos.add(photos.get(position));
				photos.remove(position);
				notifyDataSetChanged(); // will refresh list, then photo will be gone
				} catch(Exception e) { e.printStackTrace(); }
			}        
		});

		// placeholder icon until the photo is loaded
		listphoto_photo.setImageResource(R.drawable.icon);

	    ImageLoader.getInstance().displayImage("file://" + photo, listphoto_photo, displayOptions, new ImageLoadingListener() {
	        @Override
	        public void onLoadingStarted(String imageUri, View view) {
	        }

	        @Override
	        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	        }

	        @Override
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	        }

	        @Override
	        public void onLoadingCancelled(String imageUri, View view) {
	        }
	    });
	    
	    // hide the item at the drag position after a move
	    // 第一次呼叫getView時,dragging為false
	 	if (this.dragging == true && position == this.dragPosition && !keepVisible) {
			// INVISIBLE rather than GONE keeps the item's cell in the grid, so the gap shows where
			// the dragged photo will land.
			photoView.setVisibility(View.INVISIBLE);
		}
		
		return photoView;
	}
	
	// this function is called during the dragging 
	//
	public void moveItem(int oldPosition, int newPosition) {
	    // The static flag is set on any move, even when oldPosition equals newPosition.
	    MyApplication.pagesMoved = true;
		dragPosition = newPosition;
		
		String temp = photos.get(oldPosition);		
		
		// Both branches insert a copy first and then remove the original. For [A,B,C,D] and 1→3:
		// add(4,B) gives [A,B,C,D,B], then remove(1) gives [A,C,D,B]. For 3→1: add(1,D) gives
		// [A,D,B,C,D], then remove(4) gives [A,D,B,C].
		if(oldPosition < newPosition){
			photos.add(newPosition + 1, temp);
			photos.remove(oldPosition);
		} else {
			photos.add(newPosition, temp);
			photos.remove(oldPosition + 1);
		}
		
		// change status
		this.dragging = true;
		
		// notify data change, getView will be called
		notifyDataSetChanged();
	}	
}
