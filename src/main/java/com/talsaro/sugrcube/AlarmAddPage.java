/*
 * Edits one alarm of a cube and sends the whole updated alarm list to it. onCreate reads the alarm
 * list and mode from the intent, and in modify mode fills the time picker and seven day toggles
 * from the chosen alarm. The ringtone row is shown only when the cube has the alarm_clock feature.
 * The Set menu item builds an alarm from the controls, appends or merges it into a fresh list and
 * calls sSetAlarmList. The reply callbacks post to MyHandler, which shows or dismisses the
 * progress dialog and, on success, shows a toast and closes the page.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AlarmAddPage extends BasePage implements View.OnClickListener {
	
    public static final int EXTRA_MODE_ADD = 0;
    public static final int EXTRA_MODE_MODIFY = 1;
    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_ALARM_INDEX = "EXTRA_ALARM_INDEX";
    public static final String EXTRA_ALARM_LIST = "EXTRA_ALARM_LIST";
    private static final int EXTRA_MODE_INVALID = -1;
	private static final int INVALID_INDEX = -1;
    private static final String TAG = AlarmAddPage.class.getSimpleName();
    
	private TimePicker mTimePicker;
    private ProgressDialog mProgressDialog;
    
    private ToggleButton mToggleButton1;
    private ToggleButton mToggleButton2;
    private ToggleButton mToggleButton3;
    private ToggleButton mToggleButton4;
    private ToggleButton mToggleButton5;
    private ToggleButton mToggleButton6;
    private ToggleButton mToggleButton7;
    private List<ToggleButton> mToggleButtons;
    
    private View mRingtoneView;
    private TextView mRingtoneTextView;
    private SongItem mRingtoneSongItem;
    
    /**
     * Stays EXTRA_MODE_INVALID until onCreate reads the intent; onAlarmSetClick acts only on ADD
     * or MODIFY.
     */
    private int mMode = EXTRA_MODE_INVALID;
    private ArrayList<Alarm> mItems;
    /**
     * Position in mItems of the alarm being edited; read only in modify mode.
     */
    private int mIndex = INVALID_INDEX;
    
    private MyHandler mHandler;
    private static final int REQUEST_CODE_RINGTONE_SELECTION = 0;
	private boolean isCustomRingtoneSupported = false;
    
    /**
     * Posts UI work from the command callbacks back to the thread that created it, which is the
     * main thread because it is built in onCreate. It holds the page weakly, so a message that
     * arrives after the page has been collected is dropped instead of touching it.
     */
    private static class MyHandler extends Handler {
    	public static final int MSG_WHAT_SHOW_SYNC_PROGRESS = 0;
    	public static final int MSG_WHAT_SHOW_ALARM_SET_PROGRESS = 1;
    	public static final int MSG_WHAT_DISMISS_PROGRESS = 2;
    	public static final int MSG_WHAT_ALARM_SET = 3;
		private WeakReference<AlarmAddPage> mAlarmAddPage;
		
		MyHandler(AlarmAddPage alarmAddPage) {
			this.mAlarmAddPage = new WeakReference<AlarmAddPage>(alarmAddPage);
		}

		@Override
		public void handleMessage(Message msg) {
        	AlarmAddPage p = mAlarmAddPage.get();
        	if (p != null) {
        		switch (msg.what) {
					// Both show cases pass no text and show the same dialog.
					case MSG_WHAT_SHOW_SYNC_PROGRESS:
						p.showProgressDialog("");
						break;
					case MSG_WHAT_SHOW_ALARM_SET_PROGRESS:
						p.showProgressDialog("");
						break;
					case MSG_WHAT_DISMISS_PROGRESS:
						p.dismissProgressDialog();
						break;
					case MSG_WHAT_ALARM_SET:
						p.onAlarmSet();
						break;
					default:
						break;
        		}
        	}
			
		}
    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_add_page);

        getWindow().setBackgroundDrawable(null);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.alarm_list_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToggleButtons = new ArrayList<ToggleButton>();
        mToggleButton1 = (ToggleButton) findViewById(R.id.toggle_button_1);
        mToggleButton2 = (ToggleButton) findViewById(R.id.toggle_button_2);
        mToggleButton3 = (ToggleButton) findViewById(R.id.toggle_button_3);
        mToggleButton4 = (ToggleButton) findViewById(R.id.toggle_button_4);
        mToggleButton5 = (ToggleButton) findViewById(R.id.toggle_button_5);
        mToggleButton6 = (ToggleButton) findViewById(R.id.toggle_button_6);
        mToggleButton7 = (ToggleButton) findViewById(R.id.toggle_button_7);
        
        mToggleButtons.add(mToggleButton1);
        mToggleButtons.add(mToggleButton2);
        mToggleButtons.add(mToggleButton3);
        mToggleButtons.add(mToggleButton4);
        mToggleButtons.add(mToggleButton5);
        mToggleButtons.add(mToggleButton6);
        mToggleButtons.add(mToggleButton7);
        
        mTimePicker = (TimePicker) findViewById(R.id.timePicker);
        
        mRingtoneView = findViewById(R.id.ringtone_group);
        mRingtoneView.setOnClickListener(this);
        mRingtoneTextView = (TextView) findViewById(R.id.ringtone_text_view);
        // Only cubes reporting the alarm_clock feature get the ringtone row and the custom
        // ringtone lookup; otherwise the row keeps its layout visibility.
        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cubeModel != null && cubeModel.hasFeature("alarm_clock")) {
        	isCustomRingtoneSupported  = true;
        	mRingtoneView.setVisibility(View.VISIBLE);
		}
        
        // Every alarm of the cube arrives here, since saving sends the full list back rather than
        // a single alarm.
        mItems = (ArrayList<Alarm>) getIntent().getSerializableExtra(EXTRA_ALARM_LIST);
        if (mItems == null) {
        	finish();
        }
        mMode = getIntent().getIntExtra(EXTRA_MODE, EXTRA_MODE_INVALID);
        if (mMode ==  EXTRA_MODE_INVALID) {
        	finish();
        }
        
        // In modify mode a missing index closes the page; a valid one preloads the controls and
        // ringtone from that alarm.
        if (mMode == EXTRA_MODE_MODIFY) {
        	mIndex = getIntent().getIntExtra(EXTRA_ALARM_INDEX, INVALID_INDEX);
        	if (mIndex == INVALID_INDEX) {
            	finish();
        	}
        	
        	initForModifyMode();
        } 
        
        // Runs after initForModifyMode so the label shows the alarm's own ringtone when one was
        // found, and the default name otherwise.
        initRingtone();
        
        mProgressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a command is in flight; only
        // MSG_WHAT_DISMISS_PROGRESS closes it.
        mProgressDialog.setCancelable(false);
        mHandler = new MyHandler(this);
        
        // Sticky registration also delivers the latest sticky events right away; onDestroy
        // unregisters to match.
        EventBus.getDefault().registerSticky(this);
    }
    
    @Override
    protected void onDestroy() {
    	EventBus.getDefault().unregister(this);
    	super.onDestroy();
    }
    
    private void initForModifyMode() {
    	Alarm alarm = mItems.get(mIndex);
    	if (alarm != null) {
    		setView(alarm);
    		CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
        	if (cubeModel != null && cubeModel.hasFeature("alarm_clock")) {
        		// containsLocalSong looks the stored MD5 up among the cube's songs; when it
        		// returns null the default ringtone name is shown.
        		mRingtoneSongItem = cubeModel.containsLocalSong(alarm.getRingtoneMD5());
        	}
    	}
	}
    
    private void initRingtone() {
    	if (mRingtoneSongItem != null) {
    		mRingtoneTextView.setText(mRingtoneSongItem.getName());
    	} else {
    		mRingtoneTextView.setText(Alarm.DEFAULT_RINGTONE_NAME);
    	}
	}
 
	private void setView(Alarm alarm) {
		int hour = alarm.getHour();
		mTimePicker.setCurrentHour(hour);
		
		int min = alarm.getMinute();
		mTimePicker.setCurrentMinute(min);
		
		List<Week> weeks = alarm.getWeekList();
		Iterator<Week> iter = weeks.iterator();
		while (iter.hasNext()) {
			Week week = iter.next();
			// The toggles are ordered Monday to Sunday, as in getSelectedWeekList, so a seq of 1
			// checks the first toggle and a seq of 7 the last.
			mToggleButtons.get(week.getSeq() - 1).setChecked(true);
		}
	}

	private void syncDate() {
		// Shows progress only if the command was sent; the success reply dismisses it.
		boolean sent = CubesManager.getInstance().sAlarmDateSync(mCubeSn, new ServiceConnection.CommandCallback() {

			@Override
			public void successCallback(JSONObject json) {
				mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);
			}

			@Override
			public void failureCallback(int errorCode) {
			}
			
		});
		
		if (sent) {
			mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_SYNC_PROGRESS);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_alarm_add_page, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.set:
				onAlarmSetClick();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		
		return handled;
	}


	/**
	 * Returns null and shows a hint when no day is toggled, so callers must check for null.
	 * Otherwise the new alarm is always enabled. It takes the chosen song's MD5, or
	 * DEFAULT_RINGTONE_MD5 when no song or no MD5 is set.
	 */
	private Alarm checkParmasAndGetAlarm() {
		boolean isEnabled;
		Alarm alarm = null;
		int hour = mTimePicker.getCurrentHour();
		int minute = mTimePicker.getCurrentMinute();
		isEnabled =  true;
		List<Week> weeks = getSelectedWeekList();
		if (weeks.isEmpty()) {
			Toast.makeText(this, getString(R.string.select_one_day_hint), Toast.LENGTH_SHORT).show();
		} else {
			alarm = new Alarm(hour, minute, isEnabled);
			alarm.setWeekList(weeks);
			if (mRingtoneSongItem != null && mRingtoneSongItem.getMD5() != null) {
				alarm.setRingtoneMD5(mRingtoneSongItem.getMD5());
			} else {
				alarm.setRingtoneMD5(Alarm.DEFAULT_RINGTONE_MD5);
			}
		}

		return alarm;
	}
	
	private void onAlarmSetClick() {
		Alarm alarm = checkParmasAndGetAlarm();
		if (alarm != null) {
			if (mMode == EXTRA_MODE_ADD) {
				addAlarm(alarm);
			} else if (mMode == EXTRA_MODE_MODIFY) {
				modifyAlarm(alarm);
			}
		}
	}
	
	private void modifyAlarm(Alarm alarm) {
		// Builds a new list holding the same Alarm objects, then overwrites the one at mIndex with
		// the edited values before sending.
		ArrayList<Alarm> list = new ArrayList<Alarm>();
		list.addAll(mItems);
		
		Alarm oldAlarm = list.get(mIndex);
		oldAlarm.copyFrom(alarm);
		
		setAlarm(list);
	}

	private void addAlarm(Alarm alarm) {
		ArrayList<Alarm> list = new ArrayList<Alarm>();
		if (mItems != null) {
			list.addAll(mItems);
		}
		// The new alarm goes at the end, after every existing alarm from mItems.
		list.add(alarm);
		setAlarm(list);
	}

	private void setAlarm(List<Alarm> list) {
		boolean sent = CubesManager.getInstance().sSetAlarmList(mCubeSn, list, new ServiceConnection.CommandCallback() {

			@Override
			public void successCallback(JSONObject json) {
				mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);
				
				// A success reply can still carry a failing result; in that case the dialog closes
				// but the page stays open for another try.
				JsonManager.JsonResult r = JsonManager.parseUniversalResult(json);
				if (r.result == JsonManager.JsonResult.RESULT_OK) {
					mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_ALARM_SET);
				}
			}

			@Override
			public void failureCallback(int errorCode) {
			}
			
		});
		
		// At the front of the queue, ahead of a dismiss the reply may already have queued.
		if (sent) {
			mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_SHOW_ALARM_SET_PROGRESS));
		}
		
	}
	
	private void onAlarmSet() {
		Toast.makeText(this, getString(R.string.alarm_added_toast), Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Reads the toggles in a fixed order, so the list is always Monday first and holds each day at
	 * most once; toggles 1 and 5 give [MONDAY, FRIDAY].
	 */
	private List<Week> getSelectedWeekList() {
		List<Week> list = new ArrayList<Week>();
		if (mToggleButton1.isChecked()) {
			list.add(Week.MONDAY);
		}
		if (mToggleButton2.isChecked()) {
			list.add(Week.TUESDAY);
		}
		if (mToggleButton3.isChecked()) {
			list.add(Week.WEDNESDAY);
		}
		if (mToggleButton4.isChecked()) {
			list.add(Week.THURSDAY);
		}
		if (mToggleButton5.isChecked()) {
			list.add(Week.FRIDAY);
		}
		if (mToggleButton6.isChecked()) {
			list.add(Week.SATURDAY);
		}
		if (mToggleButton7.isChecked()) {
			list.add(Week.SUNDAY);
		}
		return list;
	}

    private void showProgressDialog(String msg) {
    	if (mProgressDialog != null) {
            mProgressDialog.show();
    	}
    }
    
    private void dismissProgressDialog() {
    	if (mProgressDialog != null) {
            mProgressDialog.dismiss();
    	}
    }

	@Override
	public void onClick(View v) {
		// Passes the current selection's MD5, or DEFAULT_RINGTONE_MD5 when there is none, so the
		// selection page can mark it.
		if (v == mRingtoneView) {
			Intent intent = new Intent(this, RingtoneSelectionPage.class);
			intent.putExtra("EXTRA_CUBE_SN", mCubeSn);
			if (mRingtoneSongItem != null) {
				intent.putExtra("EXTRA_SELECTED", mRingtoneSongItem.getMD5());
			} else {
				intent.putExtra("EXTRA_SELECTED", Alarm.DEFAULT_RINGTONE_MD5);
			}
			startActivityForResult(intent, REQUEST_CODE_RINGTONE_SELECTION);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_RINGTONE_SELECTION) {
			if (resultCode == RESULT_OK) {
				// The result carries a whole SongItem rather than just the MD5 that was sent, and
				// the label is refreshed from it at once.
				mRingtoneSongItem = (SongItem) data.getSerializableExtra("EXTRA_SELECTED");
				initRingtone();
			}
		}
	}

}
