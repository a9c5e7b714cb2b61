/*
 * Binds a list of song file models to rows of an upload list, one row per model, and reuses row
 * views through a holder stored in each view's tag. Each row shows the song name. Depending on the
 * model's upload state, it also shows a detail line, a progress bar, a done mark and an action
 * button whose icon follows that state. Button taps are passed on as the row position to one
 * listener set by the owner, which decides what a tap means.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class SongListAdapter extends BaseAdapter{
    /**
     * Callback for a row's action button; it receives the adapter position of the tapped row,
     * which indexes the same list given to the constructor.
     */
    public interface MyListener{
        public void onClicked(int position);
    }
    /**
     * Holds a row's child views after the first inflate, so recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        ImageButton opButton;
        TextView nameTextView;
        TextView detailTextView;
        ProgressBar progressBar;
        ImageView doneImageView;
    }
    private static final String TAG = SongListAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * This is the caller's list itself, not a copy, so its size and order at the time of each call
     * decide which rows show.
     */
    private List<SongFileModel> mItems;
    /**
     * May stay null, in which case button taps are ignored.
     */
    private MyListener mListener;

    public SongListAdapter(Context context, List<SongFileModel> items){
        this.mContext = context;
        this.mItems = items;
    }

    public void setListener(MyListener listener){
        this.mListener = listener;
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
        // The position doubles as the id, so ids move with the rows when the list is reordered or
        // items are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A null convertView gets a freshly inflated row with its holder attached as the tag.
        // Otherwise the recycled row's holder is read back, so every view passed in must come from
        // this adapter's own layout.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.song_list_item, parent, false);
            holder = new ViewHolder();
            holder.opButton = (ImageButton) convertView.findViewById(R.id.op_button);
            holder.detailTextView = (TextView) convertView.findViewById(R.id.detail_text_view);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.doneImageView = (ImageView) convertView.findViewById(R.id.done_image_view);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        SongFileModel item = (SongFileModel) getItem(position);
        holder.nameTextView.setText(item.getName());
        // The listener is replaced on every bind because a recycled row still carries the previous
        // one; the captured position is the row's current one.
        holder.opButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onClicked(position);
                }
            }
        });
        // item state: 1 waiting, 2 uploading, 3 done, 4 failed, anything else not queued
        switch (item.getState()){
            // Every branch sets the visibility of all four state views, because a recycled row
            // keeps whatever the previous item left. Although default is written first, it still
            // catches only states that no case matches, and it shows the upload icon with the
            // item's directory.
            default:
                holder.opButton.setVisibility(View.VISIBLE);
                holder.opButton.setImageResource(R.drawable.uploading_btn_upload);
                holder.detailTextView.setTextColor(mContext.getResources().getColor(R.color.uploading_detail_normal));
                holder.detailTextView.setText(item.getDirectory());
                holder.detailTextView.setVisibility(View.VISIBLE);
                holder.doneImageView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            case SongFileModel.STATE_WAITING:
                holder.opButton.setVisibility(View.VISIBLE);
                holder.opButton.setImageResource(R.drawable.uploading_btn_cancel);
                holder.detailTextView.setTextColor(mContext.getResources().getColor(R.color.uploading_detail_normal));
                holder.detailTextView.setVisibility(View.VISIBLE);
                holder.detailTextView.setText(mContext.getString(R.string.uploading_waiting));
                holder.doneImageView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            case SongFileModel.STATE_DONE:
                holder.opButton.setVisibility(View.VISIBLE);
                holder.opButton.setImageResource(R.drawable.uploading_btn_upload);
                holder.detailTextView.setTextColor(mContext.getResources().getColor(R.color.uploading_detail_normal));
                holder.detailTextView.setVisibility(View.VISIBLE);
                holder.detailTextView.setText(mContext.getString(R.string.uploading_successful));
                holder.doneImageView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            // Failed rows get the warning color and the retry icon; the other visible-detail
            // branches reset the color to normal, so a recycled failed row does not stay tinted.
            case SongFileModel.STATE_FAILED:
                holder.opButton.setVisibility(View.VISIBLE);
                holder.opButton.setImageResource(R.drawable.uploading_btn_retry);
                holder.detailTextView.setTextColor(mContext.getResources().getColor(R.color.uploading_detail_warning));
                holder.detailTextView.setVisibility(View.VISIBLE);
                holder.detailTextView.setText(mContext.getString(R.string.uploading_failed));
                holder.doneImageView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            // While uploading, the detail line is hidden and the model's progress value goes
            // straight to the bar, read against whatever maximum the layout gives it.
            case SongFileModel.STATE_PROGRESSING:
                holder.opButton.setVisibility(View.VISIBLE);
                holder.opButton.setImageResource(R.drawable.uploading_btn_cancel);
                holder.detailTextView.setVisibility(View.GONE);
                holder.doneImageView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(item.getProgress());
                break;
        }
        return convertView;
    }
}
