/*
 * Backs the station list and highlights the item whose id matches the current one according to a
 * PlayStatus state: a spinner while buffering, a playing or paused GIF, or nothing. setStat stores
 * the id and state together and refreshes the list, and resetStat clears the highlight. Rows are
 * recycled through a ViewHolder in the view tag, and a GIF that a row stops showing is recycled to
 * free its native memory.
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

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class PandoraSongListAdapter extends BaseAdapter {
    /**
     * Null marks no current item; resetStat passes it.
     */
    public static final String INVALID_SONG_ID = null;

    private String mCurrentSongId = INVALID_SONG_ID;
    // 0 playing, 1 paused, 2 loading, -1 none
    private int mCurrentSongStat = PlayStatus.STAT_UNKNOWN;

    private Context mContext;
    /**
     * The field holds the caller's list object itself, so changes to that list show after
     * notifyDataSetChanged.
     */
    private List<PandoraStationItem> mItems;

    public PandoraSongListAdapter(Context context, List<PandoraStationItem> items) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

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

        PandoraStationItem songItem = (PandoraStationItem) getItem(position);

        viewHolder.mSongTitle.setText(songItem.getName());

        // Matching is by item id, unlike the genre adapter, which matches names.
        if (mCurrentSongId != null && mCurrentSongId.equals(songItem.getId())) {

            if (mCurrentSongStat == PlayStatus.STAT_BUFFERING) {
                // Recycling frees the GIF's native frame memory before the row hides it; a
                // recycled GifDrawable cannot play again, so the playing and paused branches set a
                // fresh resource rather than reusing the drawable.
                Drawable drawable = viewHolder.mGifImageViewPlayingFlag.getDrawable();
                if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
                    ((pl.droidsonroids.gif.GifDrawable) drawable).recycle();
                }
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.VISIBLE);
            } else if (mCurrentSongStat == PlayStatus.STAT_PLAYING) {
                viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            } else if (mCurrentSongStat == PlayStatus.STAT_PAUSED) {
                viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation_pause);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            } else {
                Drawable drawable = viewHolder.mGifImageViewPlayingFlag.getDrawable();
                if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
                    ((pl.droidsonroids.gif.GifDrawable) drawable).recycle();
                }
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            }
        } else {
            // Rows are reused, so a non-matching row clears whatever indicator the previous item
            // left on it.
            viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            Drawable drawable = viewHolder.mGifImageViewPlayingFlag.getDrawable();
            if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
                ((pl.droidsonroids.gif.GifDrawable) drawable).recycle();
            }
            viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Both fields change before the single notifyDataSetChanged, so no row binds the new id with
     * the old state.
     */
    public void setStat(String songId, int stat) {
        mCurrentSongId = songId;
        mCurrentSongStat = stat;
        notifyDataSetChanged();
    }

    /**
     * With a null id the match check fails for every row, so all rows fall into the no-indicator
     * branch.
     */
    public void resetStat() {
        setStat(INVALID_SONG_ID, PlayStatus.STAT_UNKNOWN);
    }

    private static class ViewHolder {
        TextView mSongTitle;
        ProgressBar mProgressBarWaitingFlag;
        GifImageView mGifImageViewPlayingFlag;
    }
}
