/*
 * Backs a song list that works in two modes. In normal mode the row of the current song shows a
 * buffering spinner or a playing or paused GIF. In multiple-choice mode every row shows a checkbox
 * that reflects a selection list. Each public method that changes the mode, the selection, the
 * items or the play state calls notifyDataSetChanged, so the list binds its rows again. In
 * multiple-choice mode, selection changes also tell OnAllSelectedListener whether every item is
 * now selected.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class UniversalSongListAdapter extends BaseAdapter {

	public static final int MODE_NORMAL = 0;
	public static final int MODE_MULTIPLE_CHOICE = 1;
	
	/**
	 * Used as the current song id when no song is playing, so no row matches it.
	 */
	public static final int INVALID_SONG_ID = -1;

	private Context mContext;

	private List<SongItem> mItems;

	/**
	 * Membership is checked with contains and remove, so it depends on how SongItem defines
	 * equals.
	 */
	private List<SongItem> mSelectedItems;

	private int mMode;	//0普通模式 1多选模式
	
	private OnAllSelectedListener mListener;

	//当前正在播放的歌的id
	private int mCurrentSongId = INVALID_SONG_ID;
	
	//当前正在播放的歌的状态（0播放 1暂停 2等待） （-1等其他值表示没有播放，不需要展示）
	private int mCurrentSongStat = PlayStatus.STAT_UNKNOWN;
	
	private static class ViewHolder {
		TextView mSongTitle;	//歌名
		CheckBox mCheckBox;		//多选按钮
		ProgressBar mProgressBarWaitingFlag;
		GifImageView mGifImageViewPlayingFlag;
	}

	public UniversalSongListAdapter(Context context, List<SongItem> items) {
		mContext = context;
		// The list is kept by reference, so removeById and reset change the caller's own list.
		mItems = items;
		mSelectedItems = new ArrayList<SongItem>();
		mMode = MODE_NORMAL;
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
		// The id is just the position, so a row's id changes once items above it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// A new row is inflated only when no recycled view is given; otherwise its ViewHolder is
		// read back from the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.mSongTitle = (TextView) convertView
					.findViewById(R.id.txtName);
			viewHolder.mCheckBox = (CheckBox) convertView
					.findViewById(R.id.song_list_check);
			viewHolder.mProgressBarWaitingFlag = (ProgressBar) convertView
					.findViewById(R.id.song_list_waiting_flag);
			viewHolder.mGifImageViewPlayingFlag = (GifImageView) convertView
					.findViewById(R.id.song_list_playing_flag);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		SongItem songItem = (SongItem) getItem(position);
		viewHolder.mSongTitle.setText(songItem.getName());

		// A mode other than these two leaves a recycled row as it was.
		if (mMode == MODE_NORMAL) {
			// Only the row whose song id matches mCurrentSongId can show a flag. Every other row
			// has both flags hidden, because a recycled view may still show one.
			if (songItem.getSongId() == mCurrentSongId){
				if(mCurrentSongStat == PlayStatus.STAT_BUFFERING){
					//status waiting
					viewHolder.mProgressBarWaitingFlag.setVisibility(View.VISIBLE);
					
					// The GIF is recycled before it is hidden, which frees its frame memory
					// instead of keeping it in a view nobody sees.
					Drawable drawable = viewHolder.mGifImageViewPlayingFlag.getDrawable();
					if (drawable instanceof GifDrawable) {
						((GifDrawable) drawable).recycle();
					}
					viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
				}else if(mCurrentSongStat == PlayStatus.STAT_PLAYING){
					//status playing
					viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
					viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation);
					viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
				}else if(mCurrentSongStat == PlayStatus.STAT_PAUSED){
					//status paused
					viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
					viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation_pause);
					viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
				}else{
					viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
					
					Drawable drawable = viewHolder.mGifImageViewPlayingFlag.getDrawable();
					if (drawable instanceof GifDrawable) {
						((GifDrawable) drawable).recycle();
					}
					viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
				}
			}else{
				viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
				
				Drawable drawable = viewHolder.mGifImageViewPlayingFlag.getDrawable();
				if (drawable instanceof GifDrawable) {
					((GifDrawable) drawable).recycle();
				}
				viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
			}
			viewHolder.mCheckBox.setVisibility(View.GONE);
		} else if (mMode == MODE_MULTIPLE_CHOICE) {
			viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
			
			Drawable drawable = viewHolder.mGifImageViewPlayingFlag.getDrawable();
			if (drawable instanceof GifDrawable) {
				((GifDrawable) drawable).recycle();
			}
			viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
			viewHolder.mCheckBox.setVisibility(View.VISIBLE);
			// The checked state is set again on every bind, because a recycled checkbox keeps the
			// state of the row it showed before.
			viewHolder.mCheckBox.setChecked(isItemSelected(songItem));
		}

		return convertView;
	}

	private boolean isItemSelected(SongItem item) {
		// A song counts as selected only when it is in the selection list.
		return mSelectedItems != null && mSelectedItems.contains(item);
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		if (mMode != mode) {
			mMode = mode;

			// Going back to normal mode drops the selection, so the next multiple-choice session
			// starts empty.
			if (mMode == MODE_NORMAL) {
				mSelectedItems.clear();
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing in normal mode. Each call flips one item, so two calls on the same position
	 * leave the selection as it was.
	 */
	public void toggleSelection(int position) {
		if (mMode == MODE_MULTIPLE_CHOICE) {
			SongItem item = (SongItem) getItem(position);
			if (mSelectedItems.contains(item)) {
				mSelectedItems.remove(item);
			} else {
				mSelectedItems.add(item);
			}

			notifyListener();
			notifyDataSetChanged();
		}
	}
	
	private boolean isAllSelected() {
		// An empty list never counts as all selected.
		return mItems.size() > 0 && mSelectedItems.size() == mItems.size();
	}

	public void toggleSelectionAll() {
		if (mMode == MODE_MULTIPLE_CHOICE) {
			// Example with 3 items: when 2 are selected, a call selects all 3; a second call
			// clears them all.
			if (!isAllSelected()) {
				mSelectedItems.clear();
				mSelectedItems.addAll(mItems);
			} else {
				mSelectedItems.clear();
			}

			notifyListener();
			notifyDataSetChanged();
		}
	}
	
	public void setOnAllSelectedListener(OnAllSelectedListener l) {
		mListener = l;
	}
	
	private void notifyListener() {
		if (mMode == MODE_MULTIPLE_CHOICE) {
			if (mListener != null) {
				mListener.onAllSelected(this.isAllSelected());
			}
		}
	}

	public List<SongItem> getAllSelectedItems() {
		// Returns the live selection list, so later toggles and resets change what the caller
		// holds.
		return mSelectedItems;
	}

	/**
	 * For each id, every item is scanned, and each match is removed from both the selection and
	 * the item list, so duplicate song ids are all removed.
	 */
	public void removeById(ArrayList<Integer> idList) {
		Iterator<Integer> srcIter = idList.iterator();

		Iterator<SongItem> destIter = null;
		SongItem songItem = null;
		while (srcIter.hasNext()) {
			Integer songId = srcIter.next();

			destIter = mItems.iterator();
			while (destIter.hasNext()) {
				songItem = destIter.next();
				if (songId == songItem.getSongId()) {
					mSelectedItems.remove(songItem);
					destIter.remove();
				}
			}
		}

		notifyDataSetChanged();
	}

	public void reset(ArrayList<SongItem> items) {
		// The selection is cleared because its items may be gone. The new items are copied into
		// the same list object instead of replacing it.
		mSelectedItems.clear();

		mItems.clear();
		mItems.addAll(items);

		notifyDataSetChanged();
	}
	
	/**
	 * Example: setStat(5, PlayStatus.STAT_PLAYING) gives the row with song id 5 the playing GIF
	 * and hides the flags on all other rows.
	 */
	public void setStat(int songId, int stat) {
		mCurrentSongId = songId;
		mCurrentSongStat = stat;
		
		notifyDataSetChanged();
	}
	
	public void resetStat() {
		// STAT_UNKNOWN falls into the hide branch, so no row shows a flag.
		setStat(INVALID_SONG_ID, PlayStatus.STAT_UNKNOWN);
	}

	public interface OnAllSelectedListener {
		public void onAllSelected(boolean allSelected);
	}

}
