/*
 * Backs a list of genre names and marks the one whose name equals the current id with a loading
 * spinner or a playing GIF. The owner calls setCurrentSongId, which does not refresh the list, and
 * then setCurrentSongStat, which stores the state and calls notifyDataSetChanged so rows are
 * rebound. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class PandoraGenresListAdapter extends BaseAdapter {

    /**
     * NONE is private, so callers outside the class have only the loading and playing constants to
     * pass to setCurrentSongStat.
     */
    public static final int SONG_STAT_LOADING = 0;
    private static final int SONG_STAT_NONE = -1;
    public static final int SONG_STAT_PLAYING = 1;

    private static final String INVALID_SONG_ID = null;
    /**
     * Null marks no row; compared against each item's name.
     */
    private String mCurrentSongId = INVALID_SONG_ID;
    private int mCurrentSongStat = SONG_STAT_NONE;

    private Context mContext;
    private List<PandoraGenresItem> mItems;

    public PandoraGenresListAdapter(Context context, List<PandoraGenresItem> items) {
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
        // Positions double as ids, so an id moves with the row when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Inflate only when there is no recycled row; a reused row already carries its ViewHolder
        // in the tag, which saves the view lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.mSongTitle = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.mProgressBarWaitingFlag = (ProgressBar) convertView.findViewById(R.id.song_list_waiting_flag);
            viewHolder.mGifImageViewPlayingFlag = (GifImageView) convertView.findViewById(R.id.song_list_playing_flag);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PandoraGenresItem songItem = (PandoraGenresItem) getItem(position);

        viewHolder.mSongTitle.setText(songItem.getName());

        // Both indicators are set in every branch because a recycled row may still show the flags
        // of the item it held before.
        if (mCurrentSongId != null && mCurrentSongId.equals(songItem.getName())) {

            if (mCurrentSongStat == SONG_STAT_LOADING) {
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.VISIBLE);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
            } else if (mCurrentSongStat == SONG_STAT_PLAYING) {
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
            } else if (mCurrentSongStat == SONG_STAT_NONE) {
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
            }
        } else {
            viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Does not refresh the list; the change shows after the next setCurrentSongStat or other
     * notifyDataSetChanged.
     */
    public void setCurrentSongId(String songId) {
        mCurrentSongId = songId;
    }

    private static class ViewHolder {
        TextView mSongTitle;
        ProgressBar mProgressBarWaitingFlag;
        GifImageView mGifImageViewPlayingFlag;
    }

    public void setCurrentSongStat(int stat) {
        mCurrentSongStat = stat;
        notifyDataSetChanged();
    }
}
