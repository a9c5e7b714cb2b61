/*
 * Binds an ArrayList of RadioChannelItem to single-line rows, reusing recycled rows through a
 * ViewHolder stored as the view's tag. The list is the caller's own instance, so edits to it
 * appear after notifyDataSetChanged.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Flat list of English channels, one name per row, in list order.
 */
public class RadioEnChannelListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<RadioChannelItem> mItems;

    public RadioEnChannelListAdapter(Context context, ArrayList<RadioChannelItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.radio_en_channel_list_item, parent, false);

            viewHolder = new ViewHolder();
            // mSongTitle holds the channel name view; it is found once per inflated row and
            // cached.
            viewHolder.mSongTitle = (TextView) convertView.findViewById(R.id.name_text_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every bind, new or recycled, resets the text so a reused row shows no stale name.
        RadioChannelItem item = mItems.get(position);
        viewHolder.mSongTitle.setText(item.getName());

        return convertView;
    }

    private static class ViewHolder {
        TextView mSongTitle;
    }
}
