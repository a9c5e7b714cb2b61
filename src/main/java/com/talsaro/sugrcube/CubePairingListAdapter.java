/*
 * Adapts a list of cubes to rows, using one of two layouts per row. A row uses the client layout
 * when its cube's audio sync info marks it as a client, and the normal layout otherwise. Rows
 * whose cube has sync info get the checked background, a left or right channel indicator and a
 * visible cancel button. Rename and cancel taps go to the listener with that row's cube. The
 * adapter keeps the list reference it was given, and notifyDataSetChanged(true) re-sorts that same
 * list in place by weight before the list view refreshes.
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

public class CubePairingListAdapter extends BaseAdapter {
    private static final String TAG = CubePairingListAdapter.class.getSimpleName();

    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_CLIENT = 1;

    private Context mContext;
    /**
     * The caller's own list, not a copy, so sorting here reorders it for the caller too.
     */
    private List<CubeModel> mItems;

    private MyListener mListener;

    public interface MyListener {
        void onCancelClicked(CubeModel cube);

        void onRenameClicked(CubeModel cube);

        void onSorted();
    }

    public void setMyListener(MyListener listener) {
        mListener = listener;
    }

    public CubePairingListAdapter(Context context, List<CubeModel> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids change when the list is re-sorted.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;
        // The list view recycles views only within a view type, so a non-null v here always came
        // from the same layout and holds a matching ViewHolder tag.
        switch (getItemViewType(i)) {
            case TYPE_CLIENT:
                if (v == null) {
                    v = mInflater.inflate(R.layout.cube_pairing_list_item_client, viewGroup, false);
                    holder = new ViewHolder();
                    holder.itemGroup = v.findViewById(R.id.item_group);
                    holder.nameTextView = (TextView) v.findViewById(R.id.name_text_view);
                    holder.channelIndicatorImageView = (ImageView) v.findViewById(R.id.channel_indicator_image_view);

                    holder.renameImageButton = (ImageButton) v.findViewById(R.id.rename_image_button);

                    holder.cancelImageButton = (ImageButton) v.findViewById(R.id.cancel_image_button);

                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }


                break;
            default:
                if (v == null) {
                    v = mInflater.inflate(R.layout.cube_pairing_list_item_normal, viewGroup, false);
                    holder = new ViewHolder();
                    holder.itemGroup = v.findViewById(R.id.item_group);
                    holder.nameTextView = (TextView) v.findViewById(R.id.name_text_view);
                    holder.channelIndicatorImageView = (ImageView) v.findViewById(R.id.channel_indicator_image_view);

                    holder.renameImageButton = (ImageButton) v.findViewById(R.id.rename_image_button);

                    holder.cancelImageButton = (ImageButton) v.findViewById(R.id.cancel_image_button);

                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }
                break;
        }

        final CubeModel item = (CubeModel) getItem(i);
        holder.nameTextView.setText(item.getCubeName());

        // Every visual property is set on both branches, because a recycled row still shows the
        // previous cube's background, indicator and button state.
        CubeModel.AudioSyncInfo info = item.getAudioSyncInfo();
        if (info != null) {
            holder.itemGroup.setBackgroundResource(R.drawable.cube_pairing_list_item_bg_checked);
            // Left is checked first, so info reporting both channels shows the left indicator.
            if (info.isLeftChannel()) {
                holder.channelIndicatorImageView.setImageResource(R.drawable.channel_indicator_left);
            } else if (info.isRightChannel()) {
                holder.channelIndicatorImageView.setImageResource(R.drawable.channel_indicator_right);
            } else {
                //no channel defined, set indicator to null
                holder.channelIndicatorImageView.setImageDrawable(null);
            }

            holder.cancelImageButton.setVisibility(View.VISIBLE);
        } else {
            holder.itemGroup.setBackgroundResource(R.drawable.cube_pairing_list_item_bg_normal);
            holder.channelIndicatorImageView.setImageDrawable(null);

            holder.cancelImageButton.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind so that it captures this row's cube and not the
        // cube a recycled view showed before.
        holder.renameImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRenameClicked(item);
                }
            }
        });

        holder.cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancelClicked(item);
                }
            }
        });

        return v;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay above the largest type value returned by getItemViewType, which is 1. The list
        // view uses it to size its recycling pools.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        CubeModel cubeModel = (CubeModel) getItem(position);
        CubeModel.AudioSyncInfo info = cubeModel.getAudioSyncInfo();

        // Sync info alone is not enough. It must also report a client, otherwise the normal layout
        // is used.
        if (info != null && info.isClient()) {
            return TYPE_CLIENT;
        } else {
            return TYPE_NORMAL;
        }
    }

    /**
     * Sorts a copy, then clears and refills mItems. Collections.sort is stable, so cubes with
     * equal weights keep their order. Weights compare as strings: "10" sorts before "9". A null
     * weight on the left side throws.
     */
    private synchronized void sort(List<CubeModel> list) {
        List<CubeModel> copyList = new ArrayList<>();

        copyList.addAll(list);
        Comparator<CubeModel> comparator = new Comparator<CubeModel>() {
            @Override
            public int compare(CubeModel lhs, CubeModel rhs) {
                String lWeight = lhs.getWeight();
                String rWeight = rhs.getWeight();
                return lWeight.compareTo(rWeight);
            }
        };

        Collections.sort(copyList, comparator);

        mItems.clear();
        mItems.addAll(copyList);
    }

    /**
     * The listener's onSorted runs even when sort is false. It runs before the base notification,
     * so the listener sees the new order before the rows redraw.
     */
    public void notifyDataSetChanged(boolean sort) {
        if (sort) {
            sort(mItems);
        }
        if (mListener != null) {
            mListener.onSorted();
        }
        super.notifyDataSetChanged();
    }

    public static class ViewHolder {
        View itemGroup;
        TextView nameTextView;
        ImageView channelIndicatorImageView;
        ImageButton renameImageButton;
        ImageButton cancelImageButton;
    }
}
