/*
 * Shows every cube in one list, sorted by its weight string, using one row layout for sync clients
 * and another for all other cubes. The constructor and every notifyDataSetChanged() re-sort the
 * caller's list in place, so the caller sees the new order too. getView marks the audio channel
 * with an icon and highlights a row when its serial number or its group id matches the selected
 * serial. It also wires the rename button to the registered listener. select() stores the selected
 * serial and refreshes.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CubeListTestAdapter extends BaseAdapter {

    private static final String TAG = CubeListTestAdapter.class.getSimpleName();

    /**
     * Both types fall within 0 to getViewTypeCount() minus one, which ListView requires of view
     * type values.
     */
    private static final int TYPE_CLIENT = 1;
    private static final int TYPE_NORMAL = 0;

    private Context mContext;
    private List<CubeModel> mItems;
    /**
     * Null until select() is called; while null, no serial number or group id matches it, so no
     * row is highlighted.
     */
    private String mSelectedCubeSn;

    private MyListener mListener;

    public CubeListTestAdapter(Context context, List<CubeModel> items) {
        mContext = context;
        mItems = items;

        sort(mItems);
    }

    public interface MyListener {
        public void onClicked(CubeModel model);
    }

    public void setMyListener(MyListener l) {
        mListener = l;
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

    public static class ViewHolder {
        View itemGroup;
        TextView nameTextView;
        ImageView channelIndicatorImageView;
        ImageButton renameImageButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CubeModel item = (CubeModel) getItem(position);
        ViewHolder holder;

        // ListView only passes back a recycled convertView of the same view type, so the tag cast
        // always gets the holder built for that layout; both branches fill the same holder fields.
        switch (getItemViewType(position)) {
            case TYPE_CLIENT:
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.cube_test_list_item_client, parent, false);
                    // Gets the views in the item layout
                    holder = new ViewHolder();
                    holder.itemGroup = convertView.findViewById(R.id.item_group);
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
                    holder.channelIndicatorImageView = (ImageView) convertView.findViewById(R.id.channel_indicator_image_view);
                    holder.renameImageButton = (ImageButton) convertView.findViewById(R.id.rename_image_button);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                break;

            default:
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.cube_test_list_item_normal, parent, false);
                    // Gets the views in the item layout
                    holder = new ViewHolder();
                    holder.itemGroup = convertView.findViewById(R.id.item_group);
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
                    holder.channelIndicatorImageView = (ImageView) convertView.findViewById(R.id.channel_indicator_image_view);
                    holder.renameImageButton = (ImageButton) convertView.findViewById(R.id.rename_image_button);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                break;
        }

        holder.nameTextView.setText(item.getCubeName());

        // Every branch sets the channel icon, including clearing it, so a recycled row never keeps
        // the previous cube's indicator.
        CubeModel.AudioSyncInfo syncInfo = item.getAudioSyncInfo();
        if (syncInfo != null) {
            if (syncInfo.isLeftChannel()) {
                holder.channelIndicatorImageView.setImageResource(R.drawable.channel_indicator_left);
            } else if (syncInfo.isRightChannel()) {
                holder.channelIndicatorImageView.setImageResource(R.drawable.channel_indicator_right);
            } else {
                holder.channelIndicatorImageView.setImageDrawable(null);
            }

        } else {
            holder.channelIndicatorImageView.setImageDrawable(null);
        }

        String sn = item.getCubeSerialNumber();
        // Example: after select("A1"), the cube with serial A1 is highlighted, and so is every
        // cube whose group id is "A1". Every other row is given the normal background, which
        // resets any highlight left on a recycled row.
        if ((sn != null && sn.equals(mSelectedCubeSn)) ||
                (syncInfo != null && (syncInfo.groupId != null && syncInfo.groupId.equals(mSelectedCubeSn)))) {
            holder.itemGroup.setBackgroundResource(R.drawable.cube_pairing_list_item_bg_checked);
        } else {
            holder.itemGroup.setBackgroundResource(R.drawable.cube_pairing_list_item_bg_normal);
        }

        // A new listener is set on each bind and captures this row's item, so a recycled row
        // reports the cube it shows now, not the one it showed before.
        holder.renameImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClicked(item);
                }
            }
        });

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        CubeModel item = (CubeModel) getItem(position);
        CubeModel.AudioSyncInfo syncInfo = item.getAudioSyncInfo();
        return (syncInfo != null && syncInfo.isClient()) ? TYPE_CLIENT : TYPE_NORMAL;
    }

    private synchronized void sort(List<CubeModel> list) {
        // Weights compare as strings, so the order is lexicographic: weights "2", "10", "1" sort
        // as "1", "10", "2". The sorted copy is written back into the same list object with clear
        // then addAll. Because the method is synchronized, two sorts never interleave those steps.
        List<CubeModel> tempList = new ArrayList<CubeModel>();
        tempList.addAll(list);

        Comparator<CubeModel> comparator = new Comparator<CubeModel>() {

            @Override
            public int compare(CubeModel lCube, CubeModel rCube) {

                String lWeight = lCube.getWeight();
                String rWeight = rCube.getWeight();

                return lWeight.compareTo(rWeight);
            }
        };

        Collections.sort(tempList, comparator);

        mItems.clear();
        mItems.addAll(tempList);
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting runs before the base notification, so the list view reads the new order when it
        // rebinds.
        sort(mItems);
        super.notifyDataSetChanged();
    }

    public void select(String sn) {
        mSelectedCubeSn = sn;
        notifyDataSetChanged();
    }
}
