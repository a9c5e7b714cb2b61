/*
 * Shows a progress wheel while a cube installs an update, then waits for the cube to reconnect.
 * onCreateView reads the serial number and installing timeout, registers on the EventBus and
 * starts a once-per-second MyHandler tick that fills the wheel. Once the timeout has elapsed, the
 * wheel spins for up to SEARCHING_TIMEOUT more ticks and the dialog then dismisses itself. At any
 * point, a CubeConnectionEvent with the same serial number marks the update complete and dismisses
 * the dialog two seconds later. The tick methods and the event handler share the isAlive and
 * isDone flags, which stop further ticks once the view is gone or the update is done.
 */
package com.talsaro.sugrcube;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsaro.sugrcube.event.CubeConnectionEvent;
import com.talsaro.sugrcube.progresswheel.ProgressWheel;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class CubeUpdateProgressDialog extends DialogFragment {
    private static final String TAG = CubeUpdateProgressDialog.class.getSimpleName();

    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    public static final String EXTRA_INSTALLING_TIMEOUT = "EXTRA_INSTALLING_TIMEOUT";
    /** Default timeout(second) for installing */
    private static final int DEFAULT_INSTALLING_TIMEOUT = 120;
    /** timeout(second) for searching */
    private static final int SEARCHING_TIMEOUT = 60;
    /** Dismiss delay (ms) */
    private static final int DISMISS_DELAY = 2000;

    private String mSn;
    private int mInstallingTimeoutInSec = DEFAULT_INSTALLING_TIMEOUT;
    private int mElapsedInstallingTimeInSec = 0;
    private int mElapsedSearchingTimeInSec = 0;
    /**
     * True from onCreateView until onDestroyView. Both tick methods return early while it is
     * false, which ends their self-rescheduling chain.
     */
    private boolean isAlive = false;
    private boolean isSearchingStarted = false;
    /**
     * Set only by a matching connection event. It stops the installing ticks but not the searching
     * ticks.
     */
    private boolean isDone = false;

    private TextView mTitleTextView;
    private ProgressWheel mProgressWheel;
    private ImageView mDoneImageView;

    private MyHandler mMyHandler;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cube_update_progress_dialog, container);

        if (getArguments() != null) {
            mSn = getArguments().getString(EXTRA_CUBE_SN);
            // Without arguments mSn stays null, so no connection event can match.
            mInstallingTimeoutInSec = getArguments().getInt(EXTRA_INSTALLING_TIMEOUT, DEFAULT_INSTALLING_TIMEOUT);
        }

        mTitleTextView = (TextView)rootView.findViewById(R.id.title_text_view);
        mProgressWheel = (ProgressWheel)rootView.findViewById(R.id.progress_wheel);
        mDoneImageView = (ImageView)rootView.findViewById(R.id.done_image_view);

        mTitleTextView.setText(R.string.cube_updating);
        // The fragment's own flag, which it sets on its dialog again once the view is made.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        isAlive = true;
        mMyHandler = new MyHandler(this);
        mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_COUNT_DOWN_FOR_INSTALLING);
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        isAlive = false;

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the showing flag on HomePage however the dialog goes away: by search timeout, by
        // completion or by the back key.
        if (getActivity() != null && getActivity() instanceof HomePage) {
            ((HomePage) getActivity()).setIsCubeUpdateProgressDialogShowing(false);
        }

        super.onDismiss(dialog);
    }

    public void onEventMainThread(CubeConnectionEvent event) {
        DebugUtils.d(TAG, "onEventMainThread" + event.getSn());
        // Events for other cubes are ignored, and a null mSn never matches.
        if (event.getSn() != null && event.getSn().equals(mSn)) {
            isDone = true;
            mProgressWheel.setText("");
            // The wheel is spinning if the event arrives during the search phase, so it is stopped
            // and then drawn full.
            mProgressWheel.stopSpinning();
            mProgressWheel.setProgress(360);
            mTitleTextView.setText(R.string.cube_update_complete);
            mDoneImageView.setVisibility(View.VISIBLE);
            // The delay keeps the completed state visible for two seconds before the dialog
            // closes.
            mMyHandler.sendEmptyMessageDelayed(MyHandler.MSG_WHAT_DISMISS, DISMISS_DELAY);
        }
    }

    /**
     * Maps elapsed seconds to a wheel angle from 0 to 360 on a two-slope curve. The first 60% of
     * the timeout fills 80% of the wheel and the remaining 40% fills the last 20%. With timeout
     * 120, passed 60 gives 360*4*60/360 = 240; passed 72 fails the 7200 < 7200 test and gives
     * 180*192/120 = 288; passed 120 gives 360.
     */
    private static int calcProgress(int passed, int timeout) {
        if (passed * 100 < timeout * 60) {
            return 360 * 4 * passed / (3 * timeout);
        }else {
            return (180 * (passed + timeout)) / timeout;
        }
    }

    /**
     * Uses the same curve as calcProgress on a 0 to 100 scale, so the text matches the wheel. With
     * timeout 120, passed 60 gives 66 and passed 72 gives 80.
     */
    private static int calcPercent(int passed, int timeout) {
        if (passed * 100 < timeout * 60) {
            return  100 * 4 * passed / (3 * timeout);
        }else {
            return (50 * (passed + timeout)) / timeout;
        }
    }

    private void countDownForInstalling() {
        if (!isAlive || isDone) {
            return;
        }

        int progress = calcProgress(mElapsedInstallingTimeInSec, mInstallingTimeoutInSec);
        int percent = calcPercent(mElapsedInstallingTimeInSec, mInstallingTimeoutInSec);
        mProgressWheel.setProgress(progress);
        mProgressWheel.setText(Integer.toString(percent) + "%");

        // Discovery starts only once, on the first tick where more than 10 seconds have passed
        // (elapsed 11). It is given the installing timeout plus 60.
        if (!isSearchingStarted && mElapsedInstallingTimeInSec > 10) {

            isSearchingStarted = true;
            CubeDiscoveryManager.getInstance().startDiscovery(mInstallingTimeoutInSec + 60);
        }

        // Elapsed starts at 0 and grows by one per tick, so this branch runs on tick number
        // timeout+1, after the wheel has already shown 100%.
        if (mElapsedInstallingTimeInSec == mInstallingTimeoutInSec) {
            mTitleTextView.setText("Cube连接中...");
            mProgressWheel.setText("");
            mProgressWheel.startSpinning();

            isSearchingStarted = true;
            // From here the back key can close the dialog, since only the searching countdown
            // remains; touches outside still do not.
            getDialog().setCancelable(true);
            countDownForSearchingCube();
        }else {
            mElapsedInstallingTimeInSec ++;
            mMyHandler.sendEmptyMessageDelayed(MyHandler.MSG_WHAT_COUNT_DOWN_FOR_INSTALLING, 1000);
        }
    }

    /**
     * Counts SEARCHING_TIMEOUT one-second ticks while the wheel spins, then stops the wheel and
     * dismisses. A matching connection event dismisses earlier through its own delayed message.
     */
    private void countDownForSearchingCube() {
        if (!isAlive) {
            return;
        }

        if (mElapsedSearchingTimeInSec == SEARCHING_TIMEOUT) {
            mProgressWheel.stopSpinning();
            mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS);
        }else {
            mElapsedSearchingTimeInSec ++;
            mMyHandler.sendEmptyMessageDelayed(MyHandler.MSG_WHAT_COUNT_DOWN_FOR_SEARCHING, 1000);
        }
    }

    /**
     * Static and holding the fragment weakly, so queued delayed messages do not keep it reachable.
     * Each message is dropped once the fragment has been collected.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_COUNT_DOWN_FOR_INSTALLING = 0;
        public static final int MSG_WHAT_COUNT_DOWN_FOR_SEARCHING = 1;
        public static final int MSG_WHAT_DISMISS = 2;
        private WeakReference<CubeUpdateProgressDialog> mDialog;

        MyHandler(CubeUpdateProgressDialog dialog) {
            mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_COUNT_DOWN_FOR_INSTALLING:
                    if (mDialog.get() != null) {
                        mDialog.get().countDownForInstalling();
                    }

                    break;

                case MSG_WHAT_COUNT_DOWN_FOR_SEARCHING:
                    if (mDialog.get() != null) {
                        mDialog.get().countDownForSearchingCube();
                    }

                    break;

                case MSG_WHAT_DISMISS:
                    if (mDialog.get() != null) {
                        mDialog.get().dismissAllowingStateLoss();
                    }

                    break;

                default:
                    break;
            }
        }
    }
}
