/*
 * Turns a list of folders into rows that show the folder name, a detail line, an action button and
 * a spinner, choosing what to show from each folder's state. Clicks on the action button go, with
 * the row position, to a MyListener set by the owner. The list is kept as given, so counts and
 * rows follow changes to it once notifyDataSetChanged is called.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsaro.sugrcube.tools.HintHelper;

import java.util.List;

public class SongFolderListAdapter extends BaseAdapter {
    private static final String TAG = SongFolderListAdapter.class.getSimpleName();

    private Context mContext;
    private List<SongFolderModel> mItems;

    private MyListener mListener;

    /**
     * The list must be non-null, since getCount calls size on it.
     */
    public SongFolderListAdapter(Context context, List<SongFolderModel> items) {
        mContext = context;
        mItems = items;
    }

    public void setListener(MyListener listener) {
        mListener = listener;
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
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // Rows are recycled: a new row is inflated, and its holder stored in the tag, only when
        // none is passed in.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.song_folder_list_item, parent, false);
            holder = new ViewHolder();
            holder.opButton = (ImageButton) convertView.findViewById(R.id.op_button);
            holder.detailTextView = (TextView) convertView.findViewById(R.id.detail_text_view);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            // Tints the spinner white once, when the row is created, so recycled rows keep the
            // tint.
            holder.progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SongFolderModel item = (SongFolderModel) getItem(position);
        holder.nameTextView.setText(item.getName());
        // Set on every bind because a recycled row may now show another position; each call
        // captures its own final position.
        holder.opButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClicked(position);
                }
            }
        });


        // NORMAL shows the file count and path. PROGRESSING adds the spinner and shows done over
        // total, highlighted. DONE shows the same count without the spinner. ALL_DONE hides the
        // button and shows the all-done text. Any other state sets nothing, so a recycled row
        // keeps what its last folder showed.
        switch (item.getState()) {
            case SongFolderModel.STATE_NORMAL:
                holder.opButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.detailTextView.setText(String.format(mContext.getString(R.string.uploading_songs), item.getContainingFiles()) + " " + item.getPath());
                break;

            case SongFolderModel.STATE_PROGRESSING:
                holder.opButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                SpannableString ss1 = HintHelper.getUploadingPartiallyDone(item.getDone(), item.getTotal(), mContext.getResources().getColor(R.color.uploading_detail_highlight));
                holder.detailTextView.setText(ss1);
                break;

            case SongFolderModel.STATE_DONE:
                holder.opButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                SpannableString ss = HintHelper.getUploadingPartiallyDone(item.getDone(), item.getTotal(), mContext.getResources().getColor(R.color.uploading_detail_highlight));
                holder.detailTextView.setText(ss);
                break;

            case SongFolderModel.STATE_ALL_DONE:
                // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
                // shift.
                holder.opButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.detailTextView.setText(String.format(mContext.getString(R.string.uploading_hint_all_done), item.getContainingFiles()));
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * Stored as the row's tag so that recycled views skip findViewById.
     */
    public static class ViewHolder {
        ImageButton opButton;
        TextView nameTextView;
        TextView detailTextView;
        ProgressBar progressBar;
    }

    public interface MyListener {
        void onClicked(int position);
    }
}
