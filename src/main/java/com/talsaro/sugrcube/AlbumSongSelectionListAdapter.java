/*
 * Backs an expandable list of songs split into two groups: group 0 holds songs not yet in the
 * album and group 1 those already in it, both read straight from lists the caller passes in and
 * later refills. The adapter keeps references to those lists and never copies them, so a caller
 * that refills them must then call notifyDataSetChanged. A tap on a group-0 row goes to the
 * registered listener, and the page in this program answers by calling toggleSelectedSong. That
 * method updates a set of MD5 keys and redraws, and getChildView shows a group-0 row as checked
 * when its MD5 is in the set.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumSongSelectionListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Exactly two titles are added, and their order fixes the group indices: index 0 is the
     * to-be-added group and index 1 the added group.
     */
    private List<String> mGroupTitles;
    private List<SongItem> mSelectedSongItems;
    private List<SongItem> mUnselectedSongItems;
    /**
     * Holds the MD5 keys picked in group 0. It starts empty, changes only through add, remove and
     * toggle, and is not cleared when the song lists are reloaded.
     */
    private Set<String> mSelectedSongKeySet = new HashSet<>();
    private OnItemClickedListener mListener;

    /**
     * Both lists are stored by reference, so changes the caller makes to them show up here after
     * the next notifyDataSetChanged.
     */
    public AlbumSongSelectionListAdapter(Context context, List<SongItem> unselectedSongItems, List<SongItem> selecedSongItems) {
        mContext = context;
        mGroupTitles = new ArrayList<>();
        mGroupTitles.add(context.getString(R.string.album_selection_list_group_to_be_add));
        mGroupTitles.add(context.getString(R.string.album_selection_list_group_added));
        mUnselectedSongItems = unselectedSongItems;
        mSelectedSongItems = selecedSongItems;
    }

    @Override
    public int getGroupCount() {
        return mGroupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any group index other than 0 is treated as the added group.
        return (groupPosition == 0) ? mUnselectedSongItems.size() : mSelectedSongItems.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return (groupPosition == 0) ? mUnselectedSongItems.get(childPosition) : mSelectedSongItems.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is just its position, so it is unique only within one group and says nothing
        // about which song is there; hasStableIds returning false matches this.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // A new row is inflated only when there is no view to recycle, and its subviews are cached
        // in the tag so a reused row skips findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.album_song_selection_group_item, parent, false);
            holder = new GroupViewHolder();
            holder.mNameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        String title = (String) getGroup(groupPosition);
        holder.mNameTextView.setText(title);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.album_song_selection_child_item, parent, false);
            holder = new ChildViewHolder();
            holder.mItemView = convertView.findViewById(R.id.item_view);
            holder.mNameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            holder.mCheckImageView = (ImageView) convertView.findViewById(R.id.check_image_view);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        final SongItem songItem = (SongItem) getChild(groupPosition, childPosition);

        // Only group-0 rows get a click handler, and it reports the song bound at this position; a
        // recycled row shown in group 1 loses the one it had.
        if (groupPosition == 0) {
            holder.mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onItemClicked(songItem);
                    }
                }
            });
        } else {
            holder.mItemView.setOnClickListener(null);
            // setOnClickListener on a View marks it clickable even when given null, so
            // clickability is switched off explicitly; setting a listener again in group 0 makes
            // it clickable once more.
            holder.mItemView.setClickable(false);
        }

        holder.mNameTextView.setText(songItem.getName());
        // Rows in group 1 always show the marked box. In group 0 the box follows the key set: with
        // the set holding "k1", a song whose MD5 is "k1" is marked and every other song is
        // unselected.
        if (groupPosition == 1) {
            holder.mCheckImageView.setImageResource(R.drawable.checkbox_marked);
        } else {
            if (mSelectedSongKeySet.contains(songItem.getMD5())) {
                holder.mCheckImageView.setImageResource(R.drawable.checkbox_marked);
            } else {
                holder.mCheckImageView.setImageResource(R.drawable.checkbox_unselected);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports itself as selectable, including the group-1 rows whose click handler
        // was removed.
        return true;
    }

    public void setListener(OnItemClickedListener listener) {
        mListener = listener;
    }

    /**
     * Returns the live set rather than a copy, so later toggles change what the caller holds and
     * the caller's changes affect the check marks.
     */
    public Set<String> getSelectedSongKeySet() {
        return mSelectedSongKeySet;
    }

    /**
     * The redraw makes the check icons reflect the new set; adding a key that is already present
     * leaves the set unchanged but still redraws.
     */
    public void addSelectedSongKey(String key) {
        mSelectedSongKeySet.add(key);
        this.notifyDataSetChanged();
    }

    public void removeSelectedSongKey(String key) {
        mSelectedSongKeySet.remove(key);
        this.notifyDataSetChanged();
    }

    /**
     * Flips membership: calling this twice with the same key leaves the set as it started, with
     * one redraw per call.
     */
    public void toggleSelectedSong(String key) {
        if (mSelectedSongKeySet.contains(key)) {
            removeSelectedSongKey(key);
        } else {
            addSelectedSongKey(key);
        }
    }

    public interface OnItemClickedListener {
        void onItemClicked(SongItem songItem);
    }

    private static class GroupViewHolder {
        TextView mNameTextView;
    }

    private static class ChildViewHolder {
        TextView mNameTextView;
        ImageView mCheckImageView;
        View mItemView;
    }
}
