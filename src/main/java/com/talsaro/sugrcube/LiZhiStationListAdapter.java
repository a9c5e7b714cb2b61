/*
 * Adapts a caller-owned list of LiZhiStationItem to list rows showing each station's name and
 * description. Rows are recycled through a ViewHolder kept in the view's tag, so the text views
 * are looked up only when a row is first inflated.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per LiZhi station: its name and description. Keeps the caller's list, so rows the
 * fragment appends show after notifyDataSetChanged.
 */
public class LiZhiStationListAdapter extends BaseAdapter {
    private Context mContext;
    private List<LiZhiStationItem> mItems;

    public LiZhiStationListAdapter(Context context, List<LiZhiStationItem> items) {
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
        // Ids are positions, so a row's id changes when items are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // while leaving the list to add the view itself.
            convertView = inflater.inflate(R.layout.lizhi_station_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            viewHolder.mDescTextView = (TextView) convertView.findViewById(R.id.desc_text_view);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set when it was inflated, so only its
            // texts are rewritten below.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LiZhiStationItem item = mItems.get(position);
        viewHolder.mNameTextView.setText(item.getName());
        viewHolder.mDescTextView.setText(item.getDesc());
        return convertView;
    }

    private static class ViewHolder {
        TextView mNameTextView;
        TextView mDescTextView;
    }
}
