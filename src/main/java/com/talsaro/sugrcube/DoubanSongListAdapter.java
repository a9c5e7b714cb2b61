/*
 * Adapts a grouped set of Douban channels to a sticky-header list. mGroups gives the section order
 * and mMap gives each group's channels. Both are kept by reference, so later changes need
 * notifyDataSetChanged. getItem and getHeaderItem both find a flat position by walking the groups
 * in order and summing list sizes, and the header id is the group's index. getView also flags the
 * row whose channel id equals mCurrentSongId, showing a playing or paused GIF or a spinner
 * according to mCurrentSongStat; setStat changes both fields and refreshes.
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

public class DoubanSongListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * All bits set, which is -1. It marks "no current channel", and resetStat stores it.
     */
    private static final int INVALID_SONG_ID = ~0x0;

    private int mCurrentSongId = INVALID_SONG_ID;

    private int mCurrentSongStat = PlayStatus.STAT_UNKNOWN;

    private Context mContext;

    private List<DoubanGroupItem> mGroups;

    private Map<DoubanGroupItem, List<DoubanChannelItem>> mMap;

    public DoubanSongListAdapter(Context context, List<DoubanGroupItem> groups,
            Map<DoubanGroupItem, List<DoubanChannelItem>> doubanChannelsMap) {
        mContext = context;
        mGroups = groups;
        mMap = doubanChannelsMap;
    }

    @Override
    public int getCount() {
        int n = 0;

        Iterator<Map.Entry<DoubanGroupItem, List<DoubanChannelItem>>> iter = mMap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<DoubanGroupItem, List<DoubanChannelItem>> entry = iter.next();
            List<DoubanChannelItem> list = entry.getValue();
            n += list.size();
        }
        return n;
    }

    @Override
    public Object getItem(int position) {
        int n = 0;
        int preN = 0;
        Iterator<DoubanGroupItem> iter = mGroups.iterator();
        while (iter.hasNext()) {
            DoubanGroupItem groupItem = iter.next();
            List<DoubanChannelItem> list = mMap.get(groupItem);
            n += list.size();
            if (position + 1 <= n) {
                return list.get(position - preN);
            }

            preN = n;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder;
    	
        // Recycled rows reuse the ViewHolder stored in the tag; only new rows inflate and look up
        // their child views.
        if (convertView == null) {
            convertView = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_2str, parent,
                    false);
            
            viewHolder = new ViewHolder();
            viewHolder.mSongTitle = (TextView) convertView.findViewById(R.id.douban_listitem_tv_songname);
            viewHolder.mSongCount = (TextView) convertView.findViewById(R.id.douban_listitem_tv_songcount);
            viewHolder.mGifImageViewPlayingFlag = (GifImageView) convertView.findViewById(R.id.douban_song_list_playing_flag);
            viewHolder.mProgressBarWaitingFlag = (ProgressBar) convertView.findViewById(R.id.douban_song_list_waiting_flag);
            
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

        // Assumes position is within getCount; a null item would throw on getName.
        DoubanChannelItem item = (DoubanChannelItem) getItem(position);
        
        viewHolder.mSongTitle.setText(item.getName());
       
        // show animation for playing/waiting item.
        if (mCurrentSongId == item.getId()) {
            // 2: buffering
            if (mCurrentSongStat == PlayStatus.STAT_BUFFERING) {
                // Recycling releases the GIF's frames before hiding it; the playing and paused
                // branches load a fresh drawable with setImageResource when the row needs one
                // again.
                Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
                if (d instanceof GifDrawable) {
                    // release the playing animation
                    ((GifDrawable) d).recycle();
                }
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);

                viewHolder.mProgressBarWaitingFlag.setVisibility(View.VISIBLE);
            // 0: playing
            } else if (mCurrentSongStat == PlayStatus.STAT_PLAYING) {
                viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
                
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            // 1: paused
            } else if (mCurrentSongStat == PlayStatus.STAT_PAUSED) {
                viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation_pause);
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
                
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            } else {
                Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
                if (d instanceof GifDrawable) {
                    // release the playing animation
                    ((GifDrawable) d).recycle();
                }
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
                
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            }
        } else {
            // A recycled convertView may still carry the GIF of a previously flagged row, so every
            // non-current row clears it here.
            Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
            if (d instanceof GifDrawable) {
                // release the playing animation
                ((GifDrawable) d).recycle();
            }
            viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
            
            viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
    	HeaderViewHolder holder;
    	
        if (convertView == null) {
            convertView = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.listviewheader, parent, false);
            holder = new HeaderViewHolder();
            holder.text = (TextView) convertView
                    .findViewById(R.id.listviewheader_tv);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        DoubanGroupItem groupItem = (DoubanGroupItem) getHeaderItem(position);

        holder.text.setText(groupItem.getName());

        return convertView;
    }

    /**
     * Same walk as getItem but returns the group. With sizes 3 and 2, positions 0–2 map to the
     * first group and 3–4 to the second; past the end it returns null.
     */
    public Object getHeaderItem(int position) {
        int n = 0;
        Iterator<DoubanGroupItem> iter = mGroups.iterator();
        while (iter.hasNext()) {
            DoubanGroupItem groupItem = iter.next();
            List<DoubanChannelItem> list = mMap.get(groupItem);

            n += list.size();
            if (position + 1 <= n) {
                return groupItem;
            }
        }
        return null;
    }

    @Override
    public long getHeaderId(int position) {
        // the header id is the index of the item's group.

        DoubanGroupItem groupItem = (DoubanGroupItem) getHeaderItem(position);
        // indexOf gives the group's place in mGroups, so all rows of one group share a header id;
        // a null group from an out-of-range position gives -1 unless mGroups holds null.
        return mGroups.indexOf(groupItem);
    }

    /**
     * Sets the id and the state together and refreshes once, so a row never draws one without the
     * other.
     */
    public void setStat(int currentSongId, int currentSongStat) {
        mCurrentSongId = currentSongId;
        mCurrentSongStat = currentSongStat;
        
        notifyDataSetChanged();
    }

    public void resetStat() {
        setStat(INVALID_SONG_ID, PlayStatus.STAT_UNKNOWN);
    }

    /** Use setStat instead */
    @Deprecated
    public void _setCurrentSongId(int currentSongId) {
        // Changes the id without refreshing; the list redraws only on a later
        // notifyDataSetChanged, such as from _setCurrentSongStat.
        mCurrentSongId = currentSongId;
    }

    /** Use setStat instead */
    @Deprecated
    public void _setCurrentSongStat(int currentSongStat) {
        mCurrentSongStat = currentSongStat;
        
        notifyDataSetChanged();
    }
    
    /**
     * Caches a row's child views in its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
    	TextView mSongTitle;
    	TextView mSongCount;
    	
    	GifImageView mGifImageViewPlayingFlag;
    	
    	ProgressBar mProgressBarWaitingFlag;
    }
    
    private static class HeaderViewHolder {
    	TextView text;
    }
}
