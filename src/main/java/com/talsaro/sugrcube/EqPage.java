/*
 * Shows an equalizer screen for the cube identified by mCubeSn. It asks CubesManager for the
 * available presets and the current one, and lets the user pick a preset from the list or tap the
 * off view to select "none". Each request follows one pattern. When CubesManager accepts it, a
 * progress message goes to MyHandler, which shows the shared ProgressDialog. The success callback
 * then sends a dismiss message and hands the UI update to the main thread. setCurrentEq records
 * every confirmed selection, marks it in the adapter and enables or disables the off view.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EqPage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = EqPage.class.getSimpleName();

    private TextView mOffTextView;

    private ListView mListView;

    /**
     * Backing list shared with mAdapter; updateList refills it in place rather than replacing it,
     * so the adapter keeps reading the same instance.
     */
    private List<String> mItems;

    private EqListAdapter mAdapter;

    private ProgressDialog mProgressDialog;

    /**
     * Created on the main thread in onCreate, so the messages and runnables it receives run there,
     * whichever thread the CubesManager callbacks arrive on.
     */
    private MyHandler mHandler;

    /**
     * Last preset reported by the device or set successfully; null until fetchCurrentEq or setEq
     * succeeds, and "none" is the value the off view sends.
     */
    private String mCurrentEq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eq_page);
        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.eq_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mOffTextView = (TextView) findViewById(R.id.off_text_view);
        mOffTextView.setOnClickListener(this);

        mItems = new ArrayList<String>();
        mListView = (ListView) findViewById(R.id.list_view);
        mAdapter = new EqListAdapter(this, mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        // Not cancelable, so back cannot close it while a request is outstanding; only
        // MSG_WHAT_DISMISS_PROGRESS closes it.
        mProgressDialog.setCancelable(false);
        mHandler = new MyHandler(this);

        // Both requests go out at once and share one dialog; each success sends its own dismiss
        // message.
        fetchEqList();
        fetchCurrentEq();
        // Sticky registration delivers the most recent sticky event of each subscribed type
        // immediately; onDestroy undoes it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void fetchEqList() {
        // b is true when CubesManager accepted the command, and only then is the progress dialog
        // requested.
        boolean b = CubesManager.getInstance().sGetEqList(mCubeSn, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);
                final JsonManager.JsonResult result = JsonManager.parseEqList(jsonObject);
                // A nonzero result or a missing list leaves the current items unchanged; obj1 is
                // cast to ArrayList<String>, so parseEqList must put that type there.
                if (result.result == 0 && result.obj1 != null) {
                    final ArrayList<String> list = (ArrayList<String>) result.obj1;
                    // updateList touches the adapter, so it runs through the handler on the main
                    // thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateList(list);
                        }
                    });

                }
            }

            @Override
            public void failureCallback(int errorCode) {
            }
        });
        if (b) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_GET_EQ_LIST_PROGRESS);
        }
    }

    private void updateList(List<String> list) {
        if (mItems != null) {
            // Clearing before addAll keeps positions aligned with what onItemClick reads; remove
            // drops only the first "none", e.g. [none, rock, jazz] becomes [rock, jazz].
            mItems.clear();
            mItems.addAll(list);
            // "none" is selected through the off view, not the list
            mItems.remove("none");
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void fetchCurrentEq() {
        boolean b = CubesManager.getInstance().sGetCurrentEq(mCubeSn, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);
                JsonManager.JsonResult result = JsonManager.parseCurrentEq(jsonObject);
                // obj1 may be null here; setCurrentEq then stores null and
                // updateSwitchImageViewAndListView leaves the off view as it was.
                if (result.result == 0) {
                    final String currentEq = (String) result.obj1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCurrentEq(currentEq);
                        }
                    });
                }
            }

            @Override
            public void failureCallback(int errorCode) {
            }
        });
        if (b) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_GET_CURRENT_EQ_PROGRESS);
        }
    }

    private void setEq(final String eq) {
        boolean b = CubesManager.getInstance().sSetEq(mCubeSn, eq, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                // The reply body is not parsed; a success callback alone marks eq as current.
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentEq(eq);
                    }
                });
            }

            @Override
            public void failureCallback(int errorCode) {
            }
        });
        if (b) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SET_EQ_PROGRESS);
        }
    }

    private void setCurrentEq(String eq) {
        if (mAdapter != null) {
            mAdapter.setCheckedEq(eq);
        }
        mCurrentEq = eq;
        updateSwitchImageViewAndListView();
    }

    private void updateSwitchImageViewAndListView() {
        // With "none" the off view is disabled, since off is already active, and any other preset
        // enables it. For example, selecting "rock" enables it; tapping it sends "none" and
        // disables it once the device confirms.
        if (mCurrentEq != null) {
            if (mCurrentEq.equals("none")) {
                setSwitchImageViewChecked(false);
            } else {
                setSwitchImageViewChecked(true);
            }
        }
    }

    private void setSwitchImageViewChecked(boolean b) {
        if (mOffTextView != null) {
            mOffTextView.setEnabled(b);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mOffTextView) {
            setEq("none");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mListView) {
            // position indexes mItems, the list handed to the adapter, so a "none" removed by
            // updateList is not offered here.
            String eq = mItems.get(position);
            setEq(eq);
        }
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished EqPage in
     * memory; once the page is collected, messages are dropped.
     */
    private static class MyHandler extends Handler{
        public static final int MSG_WHAT_GET_CURRENT_EQ_PROGRESS = 0;
        public static final int MSG_WHAT_GET_EQ_LIST_PROGRESS = 1;
        public static final int MSG_WHAT_SET_EQ_PROGRESS = 2;
        public static final int MSG_WHAT_DISMISS_PROGRESS = 3;


        private WeakReference<EqPage> mEqPage;

        MyHandler(EqPage eqPage) {
            mEqPage = new WeakReference<>(eqPage);
        }

        @Override
        public void handleMessage(Message msg) {
            EqPage p = mEqPage.get();
            if (p != null) {
                // All three progress codes show the same dialog; which request is running is not
                // shown to the user.
                switch (msg.what) {
                    case MSG_WHAT_GET_CURRENT_EQ_PROGRESS:

                        p.showProgressDialog("");
                        break;
                    case MSG_WHAT_GET_EQ_LIST_PROGRESS:
                        p.showProgressDialog("");
                        break;
                    case MSG_WHAT_SET_EQ_PROGRESS:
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
}
