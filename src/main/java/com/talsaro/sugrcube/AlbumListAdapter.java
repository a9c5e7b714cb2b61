/*
 * Lists albums by name and marks each row whose key equals mCurrentAlbumKey with a spinner or a
 * GIF that reflects the play state. setStat stores the key and state and redraws every visible
 * row; resetStat clears the mark. getView reuses row views through a ViewHolder kept in each
 * view's tag.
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

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AlbumListAdapter extends BaseAdapter {
    /**
     * Null marker for "no current album"; getView tests the key for null first, so it matches no
     * row.
     */
    public static String INVALID_ALBUM_KEY = null;

    private Context mContext;
    /**
     * The caller's list is kept, not copied; changes made to it show after notifyDataSetChanged.
     */
    private List<AlbumItem> mItems;

    private String mCurrentAlbumKey  = AlbumListAdapter.INVALID_ALBUM_KEY;
    private int mCurrentSongStat     = PlayStatus.STAT_UNKNOWN;

    public AlbumListAdapter(Context context, List<AlbumItem> items) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row view is inflated only when there is no view to recycle; its child views are
        // looked up once and stored in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.album_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.mAlbumTitle = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.mProgressBarWaitingFlag = (ProgressBar)convertView.findViewById(R.id.song_list_waiting_flag);
            viewHolder.mGifImageViewPlayingFlag = (GifImageView)convertView.findViewById(R.id.song_list_playing_flag);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AlbumItem albumItem = (AlbumItem) getItem(position);

        // set list item's title
        viewHolder.mAlbumTitle.setText(albumItem.getName());

        // song state: 2 loading, 0 playing, 1 paused, anything else none
        if(mCurrentAlbumKey != null && mCurrentAlbumKey.equals(albumItem.getKey())) {
            // Every branch sets both indicators, because a recycled row still carries the
            // visibility and drawable from the album it showed before.
            if(mCurrentSongStat == PlayStatus.STAT_BUFFERING) {
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.VISIBLE);
                // Before the GIF view is hidden its GifDrawable is recycled to free its native
                // frame memory; the playing and paused branches load a new drawable with
                // setImageResource, so a recycled one is not shown again.
                Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
                if (d instanceof GifDrawable) {
                    ((GifDrawable)d).recycle();
                }
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
            } else if(mCurrentSongStat == PlayStatus.STAT_PLAYING) {
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
                viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
            } else if(mCurrentSongStat == PlayStatus.STAT_PAUSED) {
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
                viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation_pause);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
                Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
                if (d instanceof GifDrawable) {
                    ((GifDrawable)d).recycle();
                }
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
            }
        } else {
            // Rows for any other album show no indicator.
            viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
            if (d instanceof GifDrawable) {
                ((GifDrawable)d).recycle();
            }
            viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * key may be INVALID_ALBUM_KEY; stat is compared with PlayStatus constants, and any other
     * value hides the indicator. Every call redraws the list, even when the values are unchanged.
     */
    public void setStat(String key, int stat) {
        mCurrentAlbumKey = key;
        mCurrentSongStat = stat;
        notifyDataSetChanged();
    }

    public void resetStat() {
        // STAT_UNKNOWN falls into the "none" branch, and a null key matches no album.
        setStat(AlbumListAdapter.INVALID_ALBUM_KEY, PlayStatus.STAT_UNKNOWN);
    }

    /**
     * Cached child views of one row, stored with setTag.
     */
    private static class ViewHolder {
        TextView mAlbumTitle;
        ProgressBar mProgressBarWaitingFlag;
        GifImageView mGifImageViewPlayingFlag;
    }
}
