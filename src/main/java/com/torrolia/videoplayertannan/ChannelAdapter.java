/*
 * Lists Category objects by their name field in the row layout passed in.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// ChannelsActivity's list of the parent category and its sub-categories
public class ChannelAdapter extends ArrayAdapter<Category> {

    public ChannelAdapter(Context context, int resource, List<Category> categories) {
        super(context, resource, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates the resource or reuses convertView, so the cast needs the layout's
        // root to be a TextView; the text set here replaces the item's toString.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).name);
        return view;
    }
}
