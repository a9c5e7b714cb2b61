/*
 * Turns area groups into one flat list for StickyListHeadersListView. Positions run through
 * mGroups in order, with each group contributing the channel list stored for it in mMap. getItem
 * and getHeaderItem walk the groups, adding up list sizes until the position falls inside one
 * group, and getHeaderId returns that group's index, so all rows of a group share one header.
 * Every name in mGroups needs a list in mMap, because the walks call size on each lookup.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RadioCnChannelListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private Context mContext;
	private ArrayList<String> mGroups;
	private HashMap<String, ArrayList<RadioChannelItem>> mMap;


	public RadioCnChannelListAdapter(Context context_, ArrayList<String> groups_, HashMap<String, ArrayList<RadioChannelItem>> map_) {
		mContext = context_;
		mGroups = groups_;
		mMap = map_;
	}

	@Override
	public int getCount() {
		// Sums the lists in mMap rather than walking mGroups, so the count matches the walks only
		// while both hold the same keys.
		int n = 0;
		Iterator<Map.Entry<String, ArrayList<RadioChannelItem>>> iter = mMap.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry<String, ArrayList<RadioChannelItem>> entry = iter.next();
			List<RadioChannelItem> list = entry.getValue();
			n += list.size();
		}

		return n;
	}

	@Override
	public Object getItem(int position) {
		Iterator<String> iter = mGroups.iterator();
		int n = 0;
		while( iter.hasNext() ) {
			String groupItem = iter.next();
			List<RadioChannelItem> list = mMap.get(groupItem);
			n += list.size();
			// n is the running end of the groups seen so far. Within a group, rows come out in
			// reverse order: with A holding 3 channels and B holding 2, position 0 gives A's index
			// 2, position 3 gives B's index 1, and position 4 gives B's index 0.
			if ( position + 1  <= n ) {
				return list.get( n - position - 1);
			}
		}
		// A position at or past the total count finds no group and gives null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// The row layout is inflated only when there is no recycled view; a recycled view is
			// reused through its ViewHolder tag.
			convertView = inflater.inflate(R.layout.radio_en_channel_list_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.mSongTitle = (TextView) convertView.findViewById(R.id.name_text_view);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		RadioChannelItem item = (RadioChannelItem) this.getItem(position);
		viewHolder.mSongTitle.setText(item.getName());

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listviewheader, parent, false);

			holder = new HeaderViewHolder();
			holder.text = (TextView)convertView.findViewById(R.id.listviewheader_tv);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		String groupItem = (String) this.getHeaderItem(position);
		holder.text.setText(groupItem);

		return convertView;
	}

	public Object getHeaderItem(int position) {
		Iterator<String> iter = mGroups.iterator();
		int n = 0;
		while( iter.hasNext() ) {
			String groupItem = iter.next();
			List<RadioChannelItem> list = mMap.get(groupItem);
			n += list.size();
			// Uses the same running-total walk as getItem, but returns the group name instead of a
			// channel; for example, positions 0 to 2 give A and 3 to 4 give B.
			if ( position + 1 <= n ) {
				return groupItem;
			}
		}
		return null;
	}

	@Override
	public long getHeaderId(int position) {
		String groupItem = (String) this.getHeaderItem(position);
		// The header id is the group's index in mGroups. It separates headers correctly because
		// loadData adds each area name only once.
		return mGroups.indexOf(groupItem);
	}

	private static class ViewHolder {
		TextView mSongTitle;
	}

	private static class HeaderViewHolder {
		TextView text;
	}
}
