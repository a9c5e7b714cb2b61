/*
 * Shows the alarm list of one cube and edits it by sending a whole new list to the device; the
 * cube's serial number, mCubeSn, is not declared in this class. onCreate sets up the toolbar, the
 * ListView over mItems and a handler, then asks CubesManager to sync the date. onResume reloads
 * the list each time the page comes to the front. Long-press removal and the adapter's on/off
 * switch each build a changed copy of mItems and send it through setAlarmList, and mItems changes
 * only when the reply parses as RESULT_OK. Request callbacks reach the UI through mHandler, which
 * also shows and hides the blocking progress dialog.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AlarmListPage extends BasePage
        implements AdapterView.OnItemLongClickListener, AlarmListAdapter.AlarmSwitchClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = AlarmListPage.class.getSimpleName();

    /**
     * Turns the three message codes into progress dialog calls on the thread that owns the
     * handler. It holds the page only weakly, so a message still queued after the page is gone is
     * dropped instead of keeping the page in memory.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_SHOW_ALARM_LIST_PROGRESS = 0;
        public static final int MSG_WHAT_SHOW_ALARM_SET_PROGRESS = 1;
        public static final int MSG_WHAT_DISMISS_PROGRESS = 2;

        private WeakReference<AlarmListPage> mAlarmListPage = null;

        MyHandler(AlarmListPage alarmListPage) {
            mAlarmListPage = new WeakReference<AlarmListPage>(alarmListPage);
        }

        public void handleMessage(Message msg) {
            AlarmListPage p = mAlarmListPage.get();
            if(p != null) {
                switch(msg.what) {
                    // Both show codes open the same dialog; they differ only as message codes.
                    case MSG_WHAT_SHOW_ALARM_LIST_PROGRESS:
                        p.showProgressDialog("");
                        break;
                    case MSG_WHAT_SHOW_ALARM_SET_PROGRESS:
                        p.showProgressDialog("");
                        break;
                    case MSG_WHAT_DISMISS_PROGRESS:
                        p.dismissProgressDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Built non-cancelable in onCreate, so the user can't close it; only a
     * MSG_WHAT_DISMISS_PROGRESS message does.
     */
    private ProgressDialog mProgressDialog;
    private MyHandler mHandler;

    private ListView mListView;
    /**
     * The same list object the adapter reads. It is never replaced, only cleared and refilled, so
     * notifyDataSetChanged is enough to show new contents, and a ListView position indexes
     * straight into it.
     */
    private ArrayList<Alarm> mItems;
    private AlarmListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_list_page);
        getWindow().setBackgroundDrawable(null);

        /**
         * 处理工具条
         */
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.alarm_list_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView)findViewById(R.id.list_view);
        mItems = new ArrayList<Alarm>();
        mAdapter = new AlarmListAdapter(this, mItems);
        mAdapter.setAlarmSwitchClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        // Created on the main thread in onCreate, so its messages and posted Runnables run there,
        // where mItems and the views may be touched.
        mHandler = new MyHandler(this);

        // Sticky registration also delivers the most recent sticky event at once; onDestroy undoes
        // it.
        EventBus.getDefault().registerSticky(this);

        syncDate();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in AlarmAddPage show up when the user comes
        // back.
        fetchAlarmList();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alarm_list_page, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.add: {
                goAlarmAddPageForAdd();
                result = true;
                break;
            }
        }

        return result;
    }

    private void goAlarmAddPageForAdd() {
        // EXTRA_MODE is EXTRA_MODE_ADD here and EXTRA_MODE_MODIFY in goAlarmAddPageForModify,
        // which also passes EXTRA_ALARM_INDEX. The extras are set only when mItems is non-null.
        Intent i = new Intent(this, AlarmAddPage.class);
        if(mItems != null) {
            i.putExtra("EXTRA_CUBE_SN", mCubeSn);
            i.putExtra("EXTRA_MODE", AlarmAddPage.EXTRA_MODE_ADD);
            i.putExtra("EXTRA_ALARM_LIST", mItems);
        }
        startActivity(i);
    }

    /**
     * index is the ListView position from onItemClick, which matches the index in mItems because
     * the adapter is built over that list.
     */
    private void goAlarmAddPageForModify(int index) {
        Intent i = new Intent(this, AlarmAddPage.class);
        if(mItems != null) {
            i.putExtra("EXTRA_CUBE_SN", mCubeSn);
            i.putExtra("EXTRA_MODE", AlarmAddPage.EXTRA_MODE_MODIFY);
            i.putExtra("EXTRA_ALARM_INDEX", index);
            i.putExtra("EXTRA_ALARM_LIST", mItems);
        }
        startActivity(i);
   }

    private void fetchAlarmList() {
        // sent tells whether CubesManager accepted the request; the callback then reports the
        // device reply.
        boolean sent = CubesManager.getInstance().sGetAlarmList(mCubeSn,
                new ServiceConnection.CommandCallback() {
                    public void successCallback(JSONObject jsonObject) {
                        // The dismiss is queued before parsing, so the dialog closes even when the
                        // reply is not RESULT_OK or holds no list.
                        mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);

                        JsonManager.JsonResult r = JsonManager.parseAlarmList(jsonObject);
                        if(r.result == JsonManager.JsonResult.RESULT_OK) {
                            final ArrayList<Alarm> items = (ArrayList<Alarm>) r.obj1;
                            if(items != null) {
                                // The list is applied on the handler's thread, after the dismiss
                                // already queued.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateListView(items);
                                    }
                                });
                            }
                        }
                    }

                    public void failureCallback(int errorCode) {

                    }
                });

        // Progress is shown only when the request was accepted (sent is true). It goes to the front
        // of the queue, ahead of a dismiss the reply may already have queued.
        if(sent){
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_SHOW_ALARM_LIST_PROGRESS));
        }
    }

    /**
     * Refills mItems in place instead of swapping the reference the adapter holds; an empty items
     * list empties the page.
     */
    private void updateListView(List<Alarm> items) {
        if(mItems != null) {
            mItems.clear();
            mItems.addAll(items);
        }
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Alarm alarm = mItems.get(position);

        onAlarmSelected(alarm);

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * Offers the operations from R.array.alarm_op_list; only the first one, index 0, does
     * anything, and it removes the alarm.
     */
    private void onAlarmSelected(final Alarm alarm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(R.array.alarm_op_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0) {
                    removeAlarm(alarm);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The rows on screen stay as they are until the device accepts the shortened list;
     * setAlarmList then replaces them.
     */
    private void removeAlarm(final Alarm alarm) {
        List<Alarm> list = getTargetAlarmListWhenRemoved(alarm);
        if(list != null) {
            setAlarmList(list);
        }
    }

    /**
     * Sends list as the device's entire alarm list. On a RESULT_OK reply the same list object
     * replaces the contents of mItems, so the page shows what was sent rather than reloading from
     * the device. The show-progress message jumps the queue as in fetchAlarmList.
     */
    private void setAlarmList(final List<Alarm> list) {
        boolean sent = CubesManager.getInstance().sSetAlarmList(mCubeSn, list,
                new ServiceConnection.CommandCallback() {
                    public void successCallback(JSONObject jsonObject) {
                        mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);

                        JsonManager.JsonResult r = JsonManager.parseSetAlarmListResult(jsonObject);
                        if(r.result == JsonManager.JsonResult.RESULT_OK) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onListItemChanged(list);
                                }
                            });
                        }
                    }

                    public void failureCallback(int errorCode) {

                    }
                });

        if(sent){
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_SHOW_ALARM_SET_PROGRESS));
        }
    }

    private void onListItemChanged(List<Alarm> items) {
        if(mItems != null) {
            mItems.clear();
            mItems.addAll(items);
        }
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onAlarmSwitchClicked(Alarm alarm) {
        changeAlarm(alarm);
    }

    private void changeAlarm(final Alarm alarm) {
        List<Alarm> list = getTargetAlarmListWhenEnabledOrDisabled(alarm);
        if(list != null) {
            setAlarmList(list);
        }
    }

    /**
     * Copies every alarm with clone, so toggling never touches the objects the list is showing,
     * and flips the enabled flag only on the copy of the one that is the same object as alarm
     * (identity, not equals). With three alarms where the enabled second one is clicked, the
     * result is three copies with the second disabled. Returns null when mItems is null or a clone
     * throws, and changeAlarm then sends nothing.
     */
    private List<Alarm> getTargetAlarmListWhenEnabledOrDisabled(final Alarm alarm) {
        try {
            List<Alarm> targetList = new ArrayList<Alarm>();

            if(mItems != null) {
                Iterator<Alarm> iter = mItems.iterator();
                while (iter.hasNext()) {
                    Alarm srcAlarm = iter.next();
                    Alarm destAlarm = (Alarm)srcAlarm.clone();

                    if(srcAlarm == alarm) {
                        destAlarm.setEnabled(!srcAlarm.isEnabled());
                    }
                    targetList.add(destAlarm);
                }

                return targetList;
            }
        } catch (CloneNotSupportedException e) {
            ;
        }

        return null;
    }

    /**
     * Shallow copy of mItems minus the first element that equals alarm; the Alarm objects stay
     * shared with mItems. If nothing matches, the copy equals the current list and is still sent.
     * Returns null only when mItems is null.
     */
    private List<Alarm> getTargetAlarmListWhenRemoved(Alarm alarm) {
        List<Alarm> list = null;

        if(mItems != null) {
            list = new ArrayList<Alarm>();
            list.addAll(mItems);
            list.remove(alarm);
        }

        return list;
    }

    private void showProgressDialog(String msg) {
        if(mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Asks the device to sync its alarm date and passes no callback, so nothing is done with the
     * reply.
     */
    private void syncDate() {
        CubesManager.getInstance().sAlarmDateSync(mCubeSn, null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        goAlarmAddPageForModify(position);
    }
}
