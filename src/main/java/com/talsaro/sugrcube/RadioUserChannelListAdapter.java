/*
 * Flattens grouped radio channels into one list with sticky headers. mGroups gives the group order
 * and mMap gives each group's channels, so a position is found by walking the groups and adding up
 * their sizes. getItem and getHeaderItem share this walk, and getHeaderId returns the group's
 * index so headers change at group boundaries. setStat records the current channel id and its play
 * state, and getView draws a buffering spinner or a playing or paused animation on that row only.
 * The list and map are kept by reference, not copied.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RadioUserChannelListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	private List<RadioGroupItem> mGroups;
	private Map<RadioGroupItem, List<RadioChannelItem>> mMap;
	private Context mContext;
	/**
	 * Compared with RadioChannelItem.getId in getView; INVALID_SONG_ID (-1) means no row is
	 * marked.
	 */
	private int mCurrentSongId;
	private int mCurrentSongStat;

	private static final int INVALID_SONG_ID = -1;

	public RadioUserChannelListAdapter(Context context,
			List<RadioGroupItem> groups,
			Map<RadioGroupItem, List<RadioChannelItem>> map) {
		mCurrentSongId = INVALID_SONG_ID;
		mCurrentSongStat = PlayStatus.STAT_UNKNOWN;

		mContext = context;
		mGroups = groups;
		mMap = map;
	}

	@Override
	public int getCount() {
		// The row total is the sum of all channel list sizes in the map; empty lists add nothing.
		int n = 0;
		Iterator<Map.Entry<RadioGroupItem, List<RadioChannelItem>>> iter = mMap
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<RadioGroupItem, List<RadioChannelItem>> entry = iter
					.next();
			List<RadioChannelItem> list = entry.getValue();
			n += list.size();
		}
		return n;
	}

	@Override
	public Object getItem(int position) {
		Iterator<RadioGroupItem> iter = mGroups.iterator();
		int n = 0;
		int p = 0;
		while (iter.hasNext()) {
			RadioGroupItem groupItem = iter.next();
			// Every group in mGroups needs a list in mMap, because the size is read without a null
			// check.
			List<RadioChannelItem> list = mMap.get(groupItem);
			n += list.size();
			// n is the running total and p the first position of the current group. With groups A
			// (3 channels) and B (2), position 4 fails against A (5 <= 3), sets p = 3, then passes
			// against B (5 <= 5) and returns B's item 1. Positions past the end return null.
			if (position + 1 <= n) {
				return list.get(position - p);
			}
			p = n;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitem_2str, parent,
					false);

			viewHolder = new ViewHolder();
			viewHolder.mSongTitle = (TextView) convertView
					.findViewById(R.id.douban_listitem_tv_songname);
			viewHolder.mSongCount = (TextView) convertView
					.findViewById(R.id.douban_listitem_tv_songcount);
			viewHolder.mGifImageViewPlayingFlag = (GifImageView) convertView
					.findViewById(R.id.douban_song_list_playing_flag);
			viewHolder.mProgressBarWaitingFlag = (ProgressBar) convertView
					.findViewById(R.id.douban_song_list_waiting_flag);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The position must be in range, since a null item would fail on getName.
		RadioChannelItem item = (RadioChannelItem) getItem(position);
		viewHolder.mSongTitle.setText(item.getName());

		// Only the row whose id matches the current channel shows an indicator. Every other branch
		// hides both views, because a recycled convertView may still show the previous row's
		// indicator.
		if (mCurrentSongId == item.getId()) {
			// 2 = waiting, 0 = playing, 1 = paused
			if (mCurrentSongStat == PlayStatus.STAT_BUFFERING) {
				// The GIF's frames are recycled before it is hidden, releasing the animation's
				// memory while the spinner takes its place.
				Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
				if (d instanceof GifDrawable) {
					((GifDrawable) d).recycle();
				}

				viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
				viewHolder.mProgressBarWaitingFlag.setVisibility(View.VISIBLE);
			} else if (mCurrentSongStat == PlayStatus.STAT_PLAYING) {
				// The animation resource is set again on each bind, since the view may have been
				// recycled or showed the paused image.
				viewHolder.mGifImageViewPlayingFlag
						.setImageResource(R.drawable.listitem_playing_animation);
				viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
				viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
			} else if (mCurrentSongStat == PlayStatus.STAT_PAUSED) {
				viewHolder.mGifImageViewPlayingFlag
						.setImageResource(R.drawable.listitem_playing_animation_pause);
				viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
				viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
			} else {
				Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
				if (d instanceof GifDrawable) {
					((GifDrawable) d).recycle();
				}

				viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
				viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
			}
		} else {
			Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
			if (d instanceof GifDrawable) {
				((GifDrawable) d).recycle();
			}

			viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
			viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView mSongTitle;
		TextView mSongCount;
		GifImageView mGifImageViewPlayingFlag;
		ProgressBar mProgressBarWaitingFlag;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listviewheader, parent,
					false);

			holder = new HeaderViewHolder();
			holder.text = (TextView) convertView
					.findViewById(R.id.listviewheader_tv);

			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// Uses the same group walk as getItem, so the header shows the name of the group that owns
		// the row.
		RadioGroupItem groupItem = (RadioGroupItem) getHeaderItem(position);
		holder.text.setText(groupItem.getName());
		return convertView;
	}

	public Object getHeaderItem(int position) {
		Iterator<RadioGroupItem> iter = mGroups.iterator();
		int n = 0;

		while (iter.hasNext()) {
			RadioGroupItem item = iter.next();
			List<RadioChannelItem> list = mMap.get(item);
			n += list.size();
			// Unlike getItem, only the running total is needed. With A (3) and B (2), position 3
			// fails against A (4 <= 3) and matches B at n = 5.
			if (position + 1 <= n) {
				return item;
			}
		}

		return null;
	}

	@Override
	public long getHeaderId(int position) {
		RadioGroupItem groupItem = (RadioGroupItem) getHeaderItem(position);
		// indexOf matches by name through RadioGroupItem.equals, so every row of a group gets the
		// same id. A null header item, past the end, gives -1.
		return mGroups.indexOf(groupItem);
	}

	private static class HeaderViewHolder {
		TextView text;
	}

	public void setStat(int id, int stat) {
		mCurrentSongId = id;
		mCurrentSongStat = stat;
		// Re-binds the visible rows so the indicator moves to the new current channel.
		notifyDataSetChanged();
	}

	public void resetStat() {
		// Clears the indicator from every row by matching no id.
		setStat(INVALID_SONG_ID, PlayStatus.STAT_UNKNOWN);
	}
}
