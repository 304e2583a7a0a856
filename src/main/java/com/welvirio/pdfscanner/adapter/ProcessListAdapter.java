/*
 * Shows entries as rows with a text label and a radio button, each entry being a map read by the
 * keys "name" and "selected"; rows are recycled through a view holder kept in the row's tag.
 */
package com.welvirio.pdfscanner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvirio.pdfscanner.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ProcessListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, Object>> items;


    public ProcessListAdapter(Context c, ArrayList<HashMap<String, Object>> data) {
        items = data;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProcessViewHolder viewHolder = null;
        View v = convertView;
        if (v == null) {
            viewHolder = new ProcessViewHolder();
            // Inflated without a parent, so layout attributes set on the row's root element are
            // not applied.
            v = inflater.inflate(R.layout.process_item, null);
            viewHolder.label = (TextView) v.findViewById(R.id.process_item_text);
            viewHolder.radio = (RadioButton) v.findViewById(R.id.process_item_rb);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ProcessViewHolder) v.getTag();
        }
        // Concatenating with an empty string turns any value into text, so a missing name shows as
        // "null".
        viewHolder.label.setText("" + items.get(position).get("name"));
        // Each map must hold a Boolean under "selected"; a missing value throws a
        // NullPointerException on unboxing, and another type throws a ClassCastException.
        viewHolder.radio.setChecked(((Boolean) items.get(position).get("selected")).booleanValue());
        return v;
    }

    public final class ProcessViewHolder {
        public TextView label;
        public RadioButton radio;
    }
}
