/*
 * Binds a list of alarms to list rows showing the time, the repeat days and an on/off switch icon.
 * Rows are recycled through a ViewHolder kept in the view tag. Taps on the switch icon are passed,
 * with the row's Alarm, to a listener set by the owner.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AlarmListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference, not copied, so the owner's later edits to the list show after a data-set
	 * change notification.
	 */
	private List<Alarm> mItems;
	private AlarmSwitchClickListener mListener;
	
	public interface AlarmSwitchClickListener {
		
		void onAlarmSwitchClicked(Alarm alarmItem);
	}
	
	public AlarmListAdapter(Context context, List<Alarm> items) {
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
		// Uses the position as the id, so ids shift when alarms are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.alarm_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.mWholeView = convertView.findViewById(R.id.whole_view);
			viewHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.time_text_view);
			viewHolder.mWeekTextView = (TextView) convertView.findViewById(R.id.week_text_view);
			viewHolder.mSwitchImageView = (ImageView) convertView.findViewById(R.id.switch_image_view);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Alarm item = (Alarm) getItem(position);
		// Rebound on every call because recycled rows are reused for other positions; setting it
		// once at inflate time would report the wrong alarm.
		viewHolder.mSwitchImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until setAlarmSwitchClickListener is called.
				if (mListener != null) {
					mListener.onAlarmSwitchClicked(item);
				}
			}
		});

		viewHolder.mTimeTextView.setText(item.getReadableTime());
		viewHolder.mWeekTextView.setText(item.getReadableWeekList());
		
		// Both branches set both backgrounds, so a recycled row never keeps the previous alarm's
		// state.
		if (item.isEnabled()) {
			viewHolder.mWholeView.setBackgroundResource(R.color.alarm_list_item_enabled);
			viewHolder.mSwitchImageView.setBackgroundResource(R.drawable.ic_alarm_enabled);
		} else {
			viewHolder.mWholeView.setBackgroundResource(R.color.alarm_list_item_disabled);
			viewHolder.mSwitchImageView.setBackgroundResource(R.drawable.ic_alarm_disabled);
		}
		
		return convertView;
	}
	
	public void setAlarmSwitchClickListener(AlarmSwitchClickListener l) {
		mListener = l;
	}

	private static class ViewHolder {
		View mWholeView;
		TextView mTimeTextView;
		TextView mWeekTextView;
		ImageView mSwitchImageView;
	}
}
