/*
 * Shows page size choices as rows, each with an image and a radio button. Each item is a HashMap
 * holding an Integer drawable resource under "image" and a Boolean under "selected". Rows only
 * mirror those values and no listeners are set, so changing the choice means editing the maps and
 * refreshing the adapter. Any error while binding is reported to Crashlytics, and the method
 * returns null.
 */
package com.welvirio.pdfscanner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvirio.pdfscanner.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class PageSizeAdapter extends BaseAdapter {  
  
    private LayoutInflater inflater; 
    
    /**
     * Each map must hold "image" as an Integer and "selected" as a Boolean, or binding fails.
     */
    private ArrayList<HashMap<String, Object>> items;
    
    public PageSizeAdapter(Context context, ArrayList<HashMap<String, Object>> items) {  
    	this.items = items;
    	
        this.inflater = LayoutInflater.from(context); 
    }  
  
    @Override  
    public int getCount() {  
        return items.size();  
    }  
  
    @Override  
    public Object getItem(int index) {  
        return items.get(index);     
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
  
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) { 
    	try {
	        PageSizeViewHolder holder = null;  
	  
	        if (convertView == null) {  
	            holder = new PageSizeViewHolder();
	            // Passing parent with false applies the parent's layout params without attaching
	            // the row, since the list attaches it.
	            convertView = inflater.inflate(R.layout.pagesize_item, parent, false);  
	            
	            holder.image = (ImageView) convertView.findViewById(R.id.pagesize_item_image);  
	            holder.radioButton = (RadioButton) convertView.findViewById(R.id.pagesize_item_rb);  
	            
	            convertView.setTag(holder);  
	        } else {  
	            holder = (PageSizeViewHolder) convertView.getTag();  
	        }  
	  
	        // A missing key gives null, and unboxing it throws; that is caught below along with a
	        // wrong type.
	        holder.image.setImageResource((Integer) items.get(position).get("image")); 
	        
	        boolean isChecked = (Boolean)items.get(position).get("selected");
	        // Both states are set, so a recycled row never keeps an earlier check mark.
	        if(isChecked) {
	        	holder.radioButton.setChecked(true);
	        }
	        else {
	        	holder.radioButton.setChecked(false);
	        }
	
	        return convertView;
    	} catch(Exception ex) {
    		// Any failure is recorded and printed, and the list gets null instead of a row.
    		FirebaseCrashlytics.getInstance().recordException(ex);
    		ex.printStackTrace();
    		return null;
    	}
    }  
    public final class PageSizeViewHolder {
    	public ImageView image;  
        public RadioButton radioButton;
    }
}
