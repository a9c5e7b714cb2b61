/*
 * Lists songs by name in one of two modes. In MODE_NORMAL the row whose MD5 equals mCurrentSongKey
 * shows a spinner or a GIF for the play state set by setStat. In MODE_MULTIPLE_CHOICE each row
 * shows a checkbox backed by mSelectedItems, which toggleSelection and toggleSelctionAll change
 * and report to an OnAllSelectedListener. Switching to normal mode, reset and removeById also take
 * songs out of the selection.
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

public class AlbumSongListAdapter extends BaseAdapter {
    private Context mContext;
    private List<SongItem> mItems;

    // 当前歌曲相关的信息
    private String mCurrentSongKey  = AlbumSongListAdapter.INVALID_SONG_KEY;
    /**
     * Holds a PlayStatus value; only BUFFERING, PLAYING and PAUSED show an indicator.
     */
    private int mCurrentSongStat    = PlayStatus.STAT_UNKNOWN;

    /**
     * A null key: getView calls getMD5().equals on it, which is false for null, so no song is
     * marked.
     */
    public static final String INVALID_SONG_KEY = null;

    // 歌曲列表操作模式：普通模式、多选模式
    public static final int MODE_NORMAL = 0;
    public static final int MODE_MULTIPLE_CHOICE = 1;

    private int mMode;
    /**
     * Holds the same SongItem objects as mItems; toggleSelection adds an item only when it is
     * absent, so it gains no duplicates there.
     */
    private List<SongItem> mSelectedItems;

    public interface OnAllSelectedListener {
        void onAllSelected(boolean bAllSelected);
    }

    /**
     * Called after each selection change in multiple-choice mode with whether every song is now
     * selected.
     */
    private OnAllSelectedListener mListener;

    public AlbumSongListAdapter(Context context, List<SongItem> items) {
        mContext = context;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.mSongTitle = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.mCheckBox = (CheckBox)convertView.findViewById(R.id.song_list_check);
            viewHolder.mProgressBarWaitingFlag = (ProgressBar)convertView.findViewById(R.id.song_list_waiting_flag);
            viewHolder.mGifImageViewPlayingFlag = (GifImageView)convertView.findViewById(R.id.song_list_playing_flag);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SongItem songItem = (SongItem) getItem(position);

        // set list item's title
        viewHolder.mSongTitle.setText(songItem.getName());

        if(mMode == MODE_NORMAL) {
            // 这歌曲可以播放情况下，需要显示歌曲是否处在播放状态
            // song state: 2 loading, 0 playing, 1 paused, anything else none
            if(songItem.isAvailableMD5() && songItem.getMD5().equals(mCurrentSongKey)) {
                if (mCurrentSongStat == PlayStatus.STAT_BUFFERING) {
                    viewHolder.mProgressBarWaitingFlag.setVisibility(View.VISIBLE);
                    Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
                    if (d instanceof GifDrawable) {
                        ((GifDrawable)d).recycle();
                    }
                    viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
                } else if (mCurrentSongStat == PlayStatus.STAT_PLAYING) {
                    viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
                    viewHolder.mGifImageViewPlayingFlag.setImageResource(R.drawable.listitem_playing_animation);
                    viewHolder.mGifImageViewPlayingFlag.setVisibility(View.VISIBLE);
                } else if (mCurrentSongStat == PlayStatus.STAT_PAUSED) {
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
                viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
                Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
                if (d instanceof GifDrawable) {
                    ((GifDrawable)d).recycle();
                }
                viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);
            }

            // Normal mode hides the checkbox that a recycled row may still show from
            // multiple-choice mode.
            viewHolder.mCheckBox.setVisibility(View.GONE);
        } else if(mMode == MODE_MULTIPLE_CHOICE) {
            // 多选模式时，无需显示正在播放的单曲标志，此时显示复选框，
            viewHolder.mProgressBarWaitingFlag.setVisibility(View.GONE);
            Drawable d = viewHolder.mGifImageViewPlayingFlag.getDrawable();
            if (d instanceof GifDrawable) {
                ((GifDrawable)d).recycle();
            }
            viewHolder.mGifImageViewPlayingFlag.setVisibility(View.GONE);

            viewHolder.mCheckBox.setVisibility(View.VISIBLE);
            // The checkbox is set on every bind from mSelectedItems, compared with
            // SongItem.equals, since a recycled view keeps the previous row's checked state.
            viewHolder.mCheckBox.setChecked(isItemSelected(songItem));
        }

        return convertView;
    }

    private boolean isItemSelected(SongItem songItem) {
        return (mSelectedItems != null && mSelectedItems.contains(songItem));
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Setting the current mode again does nothing. Switching to MODE_NORMAL drops the selection
     * without telling the listener, since notifyListener only reports in multiple-choice mode.
     */
    public void setMode(int mode) {
        if(mMode != mode) {
            mMode = mode;
            if(mMode == MODE_NORMAL) {
                mSelectedItems.clear();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Ignored outside multiple-choice mode. The listener hears the new all-selected state before
     * the rows redraw.
     */
    public void toggleSelection(int postion) {
        if(mMode == MODE_MULTIPLE_CHOICE) {
            SongItem selected = (SongItem) getItem(postion);
            if (mSelectedItems.contains(selected)) {
                mSelectedItems.remove(selected);
            } else {
                mSelectedItems.add(selected);
            }

            notifyListener();
            notifyDataSetChanged();
        }
    }

    private boolean isAllSelected() {
        // Compares sizes only, so it relies on the selection holding no duplicates and no song
        // missing from mItems. With 3 songs and 3 selected it is true; with no songs it is false.
        return ((mItems.size() > 0) && (mSelectedItems.size() == mItems.size()));
    }

    /**
     * Selects everything unless everything is already selected, in which case it clears. With 5
     * songs and 2 selected, the result is all 5 selected; a second call clears all 5.
     */
    public void toggleSelctionAll() {
        if(mMode == MODE_MULTIPLE_CHOICE) {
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
        if(mMode == MODE_MULTIPLE_CHOICE) {
            if(mListener != null) {
                mListener.onAllSelected(isAllSelected());
            }
        }
    }

    /**
     * Returns the live selection list, not a copy; changing it changes what the checkboxes show.
     */
    public List<SongItem> getAllSelectedItems() {
        return mSelectedItems;
    }

    /**
     * Removes every song whose getSongId() matches an id (compared with ==) from both mItems and
     * the selection, through the iterator so the inner loop survives the removal. Cost is ids
     * times songs; the listener is not notified.
     */
    public void removeById(ArrayList<Integer> idList) {
        Iterator<Integer> srcIter = idList.iterator();
        while (srcIter.hasNext()) {
            Integer id = srcIter.next();

            Iterator<SongItem> destIter = mItems.iterator();
            while (destIter.hasNext()) {
                SongItem item = destIter.next();
                if (id == item.getSongId()) {
                    mSelectedItems.remove(item);
                    destIter.remove();
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Clears the selection and refills mItems in place from list; the mode stays as it was. If
     * list is mItems itself, the clear empties it first and the adapter ends up empty.
     */
    public void reset(ArrayList<SongItem> list) {
        mSelectedItems.clear();

        mItems.clear();
        mItems.addAll(list);

        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView mSongTitle;
        CheckBox mCheckBox;
        ProgressBar mProgressBarWaitingFlag;
        GifImageView mGifImageViewPlayingFlag;
    }

    /**
     * Redraws every row; in multiple-choice mode the values are stored but not shown until setMode
     * returns to MODE_NORMAL.
     */
    public void setStat(String key, int stat) {
        mCurrentSongKey = key;
        mCurrentSongStat = stat;
        notifyDataSetChanged();
    }

    public void resetStat() {
        setStat(AlbumSongListAdapter.INVALID_SONG_KEY, PlayStatus.STAT_UNKNOWN);
    }
}
