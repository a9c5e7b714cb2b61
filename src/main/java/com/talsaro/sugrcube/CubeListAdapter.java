/*
 * Backs a list view with one row per cube that is not acting as a sync client, and folds any
 * client cubes of the same group into that row. setupData() splits the source list into client and
 * server lists. getCount, getItem and getView read only the server list, while getView scans the
 * client list to fill the second name and the link icon. Only setupData() rebuilds the two lists,
 * so after the source list changes it has to run again before the rows match.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CubeListAdapter extends BaseAdapter {

    private Context mContext;
    private List<CubeModel> mItems;

    /**
     * Cubes that get rows: those with no sync info, or with sync info that does not mark them as
     * clients.
     */
    private ArrayList<CubeModel> mServerItems;
    private ArrayList<CubeModel> mClientItems;


    public CubeListAdapter(Context context, List<CubeModel> items) {
        mContext = context;
        mItems = items;

        mClientItems = new ArrayList<>();
        mServerItems = new ArrayList<>();
        // 根据cube列表，设置client与server的数据集合
        setupData(mItems);
    }


    // 对原数据集按照client和server归类
    public ArrayList<CubeModel> setupData(List<CubeModel> items) {

        mClientItems.clear();
        mServerItems.clear();

        // Example: A with no sync info, B marked client and C not marked give servers [A, C] and
        // clients [B].
        for (CubeModel cube : mItems) {
            CubeModel.AudioSyncInfo syncInfo = cube.getAudioSyncInfo();
            if (syncInfo != null && syncInfo.isClient()) {
                mClientItems.add(cube);
            } else {
                mServerItems.add(cube);
            }
        }

        // Returns the field itself, so changes to the returned list change what the adapter shows.
        return mServerItems;
    }

    @Override
    public int getCount() {
        return mServerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mServerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stored as the row's tag so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView mNameText;
        TextView mClientText;
        ImageView mlinkImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CubeModel item = (CubeModel) getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.cube_list_item_normal, parent, false);
            // Gets the views in the item layout
            holder = new ViewHolder();
            holder.mNameText = (TextView) convertView.findViewById(R.id.name_text_view);
            holder.mClientText = (TextView) convertView.findViewById(R.id.second_text_view);
            holder.mlinkImageView = (ImageView) convertView.findViewById(R.id.link_image_view);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mNameText.setText(item.getCubeName());

        Boolean isTrack = false;
        if (mClientItems != null && mClientItems.size() > 0) {

            // Each client in this row's group overrides the texts. A left-channel client moves the
            // current main name to the second text and takes the main text; a right-channel client
            // fills the second text. Example: server S with left client L shows L over S, and with
            // right client R shows S over R. When both match, list order decides: L then R gives L
            // over R, while R then L gives L over S.
            for (CubeModel temp : mClientItems) {
                CubeModel.AudioSyncInfo syncInfo = temp.getAudioSyncInfo();

                // 有同组的客户端则显示，否则隐藏
                if (syncInfo != null && item.getAudioSyncInfo() != null &&
                        syncInfo.groupId.equals(item.getAudioSyncInfo().groupId)) {

                    if (syncInfo != null && syncInfo.isLeftChannel()) {
                        holder.mClientText.setText(holder.mNameText.getText());
                        holder.mNameText.setText(temp.getCubeName());
                    }
                    if (syncInfo != null && syncInfo.isRightChannel()) {
                        holder.mClientText.setText(temp.getCubeName());
                    }
                    isTrack = true;
                }
            }
        }

        // INVISIBLE keeps the space, so rows with and without a paired client have the same
        // layout.
        holder.mClientText.setVisibility(isTrack ? View.VISIBLE : View.INVISIBLE);
        holder.mlinkImageView.setVisibility(isTrack ? View.VISIBLE : View.INVISIBLE);

        return convertView;

    }

    public void select(String sn) {
        notifyDataSetChanged();
    }

}
