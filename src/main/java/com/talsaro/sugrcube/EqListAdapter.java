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
 * One row per EQ mode name, with a check mark on the current mode. Wraps the caller's list
 * itself, not a copy. After changing that list, call notifyDataSetChanged.
 */
public class EqListAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mItems;
    private String mCheckedEq;

    public EqListAdapter(Context context, List<String> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Marks the row whose mode equals eq. null (or a mode not in the list) marks none.
     */
    public void setCheckedEq(String eq) {
        mCheckedEq = eq;
        notifyDataSetChanged();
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.eq_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            viewHolder.mCheckImageView = (ImageView) convertView.findViewById(R.id.check_image_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String eq = (String) getItem(position);
        viewHolder.mNameTextView.setText(eq);
        viewHolder.mCheckImageView.setVisibility(eq.equals(mCheckedEq) ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    private static class ViewHolder {
        TextView mNameTextView;
        ImageView mCheckImageView;
    }
}
