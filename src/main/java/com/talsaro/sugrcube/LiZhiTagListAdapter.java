/*
 * Adapts a list of group names and a map from group name to tag items into one flat list with a
 * sticky header per group. Flat positions are resolved by walking the groups in list order and
 * adding up the sizes of their item lists. getItem and getHeaderItem both use this walk, and
 * getView and getHeaderView call them. The adapter keeps the caller's list and map, so changes the
 * owner makes show up after notifyDataSetChanged.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LiZhiTagListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Activity mContext;
    private List<String> mGroups;
    private Map<String, List<LiZhiTagItem>> mMap;

    public LiZhiTagListAdapter(Activity context, List<String> groups, Map<String, List<LiZhiTagItem>> map) {
        mContext = context;
        mGroups = groups;
        mMap = map;
    }
    
    @Override
    public int getCount() {
        // Sums the sizes of every map entry, whether or not its key is in mGroups.
        int n = 0;
        Iterator<Map.Entry<String, List<LiZhiTagItem>>> iter = mMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, List<LiZhiTagItem>> entry = iter.next();
            List<LiZhiTagItem> list = entry.getValue();
            n += list.size();
        }

        return n;
    }

    // Maps a flat list position to the item inside its group, walking the groups in order.
    @Override
    public Object getItem(int position) {
        int n = 0;
        int p = 0;
        Iterator<String> iter = mGroups.iterator();
        while(iter.hasNext()) {
            String groupItem = iter.next();
            List<LiZhiTagItem> list = mMap.get(groupItem);
            n += list.size();
            // n is the running end of the groups seen so far and p is the start of the current
            // group. With groups A (3 items) and B (2 items), position 4 gives n=3 for A, then p=3
            // and n=5 for B, and returns B's item at index 1.
            if (position + 1 <= n) {
                return list.get(position - p);
            }
            p = n;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the flat position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; a recycled row carries its
        // holder in its tag.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lizhi_tag_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mTitleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        LiZhiTagItem item = (LiZhiTagItem)getItem(position);
        viewHolder.mTitleTextView.setText(item.getName());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listviewheader, parent, false);
            holder = new HeaderViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.listviewheader_tv);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        String groupItem = (String)getHeaderItem(position);
        holder.text.setText(groupItem);
        return convertView;
    }

    // Returns the name of the group that contains the given flat list position.
    public Object getHeaderItem(int position) {
        String s = null;
        int n = 0;
        Iterator<String> iter = mGroups.iterator();
        while(iter.hasNext()) {
            s = iter.next();
            List<LiZhiTagItem> list = mMap.get(s);
            n += list.size();

            // With the same groups A (3) and B (2), positions 0 to 2 give A and positions 3 and 4
            // give B; anything higher returns null.
            if (position + 1 <= n) {
                return s;
            }
        }
        return null;
    }

    @Override
    public long getHeaderId(int position) {
        String groupItem = (String)getHeaderItem(position);
        // The id is the group's index, so every position in one group gets the same id and shares
        // one header.
        return mGroups.indexOf(groupItem);
    }

    private static class ViewHolder {
        TextView mTitleTextView;
    }

    private static class HeaderViewHolder {
        TextView text;
    }
}
