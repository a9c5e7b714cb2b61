/*
 * Shows LiZhi episodes in a list. getView reuses rows through a ViewHolder kept in the row's tag,
 * and writes the name and a detail line from getDetail. It picks the flag by comparing the row's
 * radio and episode ids with those setStat stored. setStat and resetStat redraw every row through
 * notifyDataSetChanged, and resetStat clears both ids so that no row counts as current.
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
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * One row per LiZhi episode: name, date and length, and a flag on the episode the cube is on.
 * Keeps the caller's list, so rows the fragment appends show after notifyDataSetChanged.
 */
public class LiZhiEpisodeListAdapter extends BaseAdapter {
    private Context mContext;
    private List<LiZhiEpisodeItem> mItems;

    private String mCurrentRadioId;
    private String mCurrentAudioId;
    // Play state of the current episode: 0 playing, 1 paused, 2 waiting, -1 none.
    private int mCurrentStat = PlayStatus.STAT_UNKNOWN;

    public LiZhiEpisodeListAdapter(Context context, List<LiZhiEpisodeItem> items) {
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
            // The row is inflated with the parent for its layout parameters but not attached; the
            // holder caches the four views so a recycled row skips findViewById.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lizhi_episode_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mNameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            viewHolder.mDetailTextView = (TextView) convertView.findViewById(R.id.detail_text_view);
            viewHolder.mGifImageViewPlayingFlag = (GifImageView) convertView.findViewById(R.id.playing_flag);
            viewHolder.mProgressBarWaitingFlag = (ProgressBar) convertView.findViewById(R.id.waiting_flag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LiZhiEpisodeItem item = mItems.get(position);
        viewHolder.mNameTextView.setText(item.getName());
        viewHolder.mDetailTextView.setText(getDetail(item));

        // equals is called on the item's ids, so those must be non-null, while null stored ids
        // after resetStat simply match no row.
        boolean current = item.getRadioId().equals(mCurrentRadioId) && item.getId().equals(mCurrentAudioId);
        // Every branch sets both flags, because a recycled row may still show another row's flag.
        if (current && mCurrentStat == PlayStatus.STAT_PLAYING) {
            viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation);
            viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
            viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
        } else if (current && mCurrentStat == PlayStatus.STAT_PAUSED) {
            viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation_pause);
            viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
            viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
        } else {
            // Before the flag is hidden, a GIF it still holds is recycled; the two playing
            // branches replace the image through setImageResource instead.
            Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
            if (d instanceof GifDrawable) {
                ((GifDrawable) d).recycle();
            }
            viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
            // The waiting spinner shows only on the current row while buffering; any other state,
            // or any other row, leaves both flags hidden.
            viewHolder.mProgressBarWaitingFlag.setVisibility(current && mCurrentStat == PlayStatus.STAT_BUFFERING ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    /**
     * "date  m:ss", leaving out what the cube did not give.
     */
    private String getDetail(LiZhiEpisodeItem item) {
        StringBuilder sb = new StringBuilder();
        if (item.getCreateDate() != null) {
            sb.append(item.getCreateDate());
        }
        // A length of 0 or less is left out, and the two-space gap follows only a date, so an item
        // with neither gets an empty detail line.
        if (item.getDuration() > 0) {
            if (sb.length() > 0) {
                sb.append("  ");
            }
            // Minutes are not capped: 3725 seconds gives 62:05 and 95 gives 1:35; Locale.US keeps
            // the digits ASCII whatever the device language.
            sb.append(String.format(Locale.US, "%d:%02d", item.getDuration() / 60, item.getDuration() % 60));
        }
        return sb.toString();
    }

    /**
     * stat 0 means playing, 1 paused, 2 waiting; the row with both ids gets the flag.
     */
    public void setStat(String radioId, String audioId, int stat) {
        mCurrentRadioId = radioId;
        mCurrentAudioId = audioId;
        // stat is stored as given; a value none of getView's branches matches hides both flags on
        // every row.
        mCurrentStat = stat;
        notifyDataSetChanged();
    }

    public void resetStat() {
        setStat(null, null, PlayStatus.STAT_UNKNOWN);
    }

    private static class ViewHolder {
        TextView mNameTextView;
        TextView mDetailTextView;
        GifImageView mGifImageViewPlayingFlag;
        ProgressBar mProgressBarWaitingFlag;
    }
}
