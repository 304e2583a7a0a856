/*
 * Shows the same FileItem folders as list rows, each with a thumbnail, a name, and one line that
 * combines the page count with the label. Rows are recycled through a ListViewHolder kept in the
 * view tag. Thumbnails are loaded from PdfScanUtils.documentsDir with the shared ImageLoader and
 * PdfScanUtils.displayOptions. A selected item is marked by a light blue row background instead of
 * a thumbnail drawable.
 */
package com.welvirio.pdfscanner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvirio.pdfscanner.R;
import com.welvirio.pdfscanner.data.FileItem;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

@SuppressLint("InflateParams")
public class FolderListAdapter extends BaseAdapter {	
    /**
     * Built once from the constructor's context for inflating rows.
     */
    private LayoutInflater inflater; 
    
	// folders shown by this adapter
    private List<FileItem> folders; 
    
    public FolderListAdapter(Context context, List<FileItem> fileList) {  
        this.folders = fileList;
        
        this.inflater = LayoutInflater.from(context); 
    }
    
    /**
     * Caches the row's child views, including the container whose background marks selection.
     */
    public final class ListViewHolder {  
        public ImageView thumbImage;  
        public TextView nameText;
        public TextView otherText;
        public LinearLayout container;
    }  
    
    @Override
    public int getCount() {    
    	return folders.size();
    }    
    @Override
    public Object getItem(int position) {    
        // Always returns null, so items are reached through the list passed to the constructor.
        return null;    
    }    
    @Override
    public long getItemId(int position) {    
        return position;    
    }    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {    

        ListViewHolder holder = null;      
        if (convertView == null) {              
            holder=new ListViewHolder();       
            convertView = inflater.inflate(R.layout.listitem_main, null);  
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.listitem_image);
            holder.nameText = (TextView) convertView.findViewById(R.id.listitem_name);
            holder.otherText = (TextView) convertView.findViewById(R.id.listitem_other);
            holder.container = (LinearLayout) convertView.findViewById(R.id.listitemlinear);
            convertView.setTag(holder);    
        } else {     
            holder=(ListViewHolder)convertView.getTag();    
        }     
        // For a null entry nothing is bound, and a recycled row keeps its previous content.
        if(folders.get(position)!=null){
	        FileItem folder = folders.get(position);
	        // Same thumbnail path rule as the grid: documentsDir, then the folder path, a slash
	        // and the file name.
	        String bitmapPath = PdfScanUtils.documentsDir + folder.getPath() + "/" + folder.getName();         
            int pages = folder.getPages();
	        // Both cases are set explicitly, so a recycled row that was once selected loses its
	        // highlight.
	        holder.container.setBackgroundColor(folders.get(position).isSelected() ? Color.rgb(165, 230, 255) : Color.TRANSPARENT);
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
	        // Two spaces separate the count from the label; for example, 1 page labelled "L" shows
	        // "1 page  L", and 3 pages show "3 pages  L".
	        if (pages == 1) {
	            holder.otherText.setText(String.valueOf(pages) + " page  " + folder.getLabel());
	        } else {
	            holder.otherText.setText(String.valueOf(pages) + " pages  " + folder.getLabel());
	        }
	        holder.nameText.setText(folderName);       
        }
        return convertView;
    }      
}
