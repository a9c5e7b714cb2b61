package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row per ringtone (a song on the cube, or the built-in default whose MD5 is ""), with a
 * check mark on the selected one. Wraps the caller's list itself, not a copy. After changing that
 * list or the selection, call notifyDataSetChanged.
 */
public class RingtoneListAdapter extends BaseAdapter {
    private Context mContext;
    private List<SongItem> mItems;
    private String mSelectedMD5;

    public RingtoneListAdapter(Context context, List<SongItem> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Marks the row whose MD5 equals md5. "" is the default ringtone; null marks none.
     */
    public void select(String md5) {
        mSelectedMD5 = md5;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ringtone_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            viewHolder.mCheckImageView = (ImageView) convertView.findViewById(R.id.check_image_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SongItem item = (SongItem) getItem(position);
        viewHolder.mNameTextView.setText(item.getName());
        boolean selected = mSelectedMD5 != null && mSelectedMD5.equals(item.getMD5());
        viewHolder.mCheckImageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    private static class ViewHolder {
        TextView mNameTextView;
        ImageView mCheckImageView;
    }
}
