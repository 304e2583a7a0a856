/*
 * Binds a list of FileItem folders to grid cells, each showing a thumbnail, name, page count and
 * label. getView reuses recycled cells through a FolderViewHolder kept in the view tag. It builds
 * the thumbnail path from PdfScanUtils.documentsDir and loads it with the shared ImageLoader and
 * PdfScanUtils.displayOptions. The cell background reflects selection first, then the page count.
 * A null entry skips all binding, so the cell keeps whatever content it already had.
 */
package com.welvirio.pdfscanner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirio.pdfscanner.R;
import com.welvirio.pdfscanner.data.FileItem;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

// this class is for main screen of the folder
//
@SuppressLint("InflateParams")
public class FolderGridAdapter extends BaseAdapter {	

	// folders shown by this adapter
    private List<FileItem> folders; 
    
    /**
     * Created once from the constructor's context and reused for every cell.
     */
    private LayoutInflater inflater; 
        
    public FolderGridAdapter(Context context, List<FileItem> fileList) {            
        this.folders = fileList;
        
        this.inflater = LayoutInflater.from(context); 
    }
    
    
    /**
     * Caches the four child views so a recycled cell needs no new findViewById calls.
     */
    public final class FolderViewHolder {  
        public TextView nameText;  
        public ImageView thumbImage;  
        public TextView pageCountText;
        public TextView timeText;
    }  
    
    @Override
    public int getCount() {    
    	return folders.size();
    }    
    
    @Override
    public Object getItem(int position) {
        // Always returns null, so callers reach items by position in the list given to the
        // constructor.
        return null;    
    }    
    
    @Override
    public long getItemId(int position) {    
        return position;    
    }    
    
    // create the view 
    // if the view is created, use existing view 
    //
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {    

        FolderViewHolder holder = null;      
        // A layout is inflated only when the grid has no recycled view to offer; otherwise the
        // holder comes from the tag.
        if (convertView == null) {              
            holder=new FolderViewHolder();       
            convertView = inflater.inflate(R.layout.griditem_main, null);  
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.ivGriditemImageThumb);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvGriditemFolderName);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvGriditem_time);
            holder.pageCountText = (TextView) convertView.findViewById(R.id.tvGriditemNumerOfPage);
            convertView.setTag(holder);    
        } else {     
            holder=(FolderViewHolder)convertView.getTag();    
        }    

        
        if(folders.get(position)!=null) { 
	        // each folder has a background and thumb image
	        FileItem folder = folders.get(position);
	        // Joins the folder path and the file name under documentsDir; for example, path
	        // "Receipts" and name "1.jpg" give documentsDir + "Receipts/1.jpg".
	        String bitmapPath = PdfScanUtils.documentsDir + folder.getPath() + "/" + folder.getName();	                
            int pages = folder.getPages();
            
            // selected folder gets its own background
            if(folder.isSelected()) {
            	holder.thumbImage.setBackgroundResource(R.drawable.paper_shadow4);
            } else if (pages == 1) {
	            // Unselected folders pick a stacked-paper drawable by page count: 1 and 2 have
	            // their own, while 0 or 3 and more fall through to paper_shadow.
	            holder.thumbImage.setBackgroundResource(R.drawable.paper1_shadow);
            } else if (pages == 2) {
            	holder.thumbImage.setBackgroundResource(R.drawable.paper2_shadow);
            } else {
            	holder.thumbImage.setBackgroundResource(R.drawable.paper_shadow);
            }                                            
            
	        // The visible name is the item's path; getName only names the thumbnail file.
	        String folderName = folder.getPath();   
	                
            ImageLoader.getInstance().displayImage("file://" + bitmapPath, holder.thumbImage, PdfScanUtils.displayOptions, new ImageLoadingListener() {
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

            // Chooses the singular only for exactly one: 1 gives "1 page", while 0 and 5 give "0
            // pages" and "5 pages".
            holder.pageCountText.setText(String.valueOf(pages) + (pages == 1 ? " page" : " pages"));
            holder.nameText.setText(folderName);       
            holder.timeText.setText(folder.getLabel());    
        }
                        
        // Returns the same view that was filled in, whether it was new or recycled.
        return convertView;
    }            
}
