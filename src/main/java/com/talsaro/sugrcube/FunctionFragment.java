/*
 * Shows a dialog of controls for one cube, named by the serial in the fragment arguments: a volume
 * bar, four buttons that close the dialog and open another screen, and a power-off timer. Volume
 * is sent to the cube when the user releases the bar, and the bar is refreshed from
 * CubeInfoUpdatedEvent. The timer state is fetched once the activity is created. Each timer
 * request disables the timer controls and shows a progress dialog. Its reply writes the shared
 * fields mTimeout, mCountdown and isCountingdown, then posts MyHandler messages that update the
 * views. A CountdownRunnable posted to the same handler ticks the remaining seconds down once a
 * second.
 */
package com.talsaro.sugrcube;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsaro.sugrcube.comboseekbar.ComboSeekBar;
import com.talsaro.sugrcube.event.CubeInfoUpdatedEvent;
import com.talsaro.sugrcube.event.CubeSelectionEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Expects EXTRA_CUBE_SN in its arguments; without it mCubeSn stays null and the first
 * CubeSelectionEvent closes the dialog.
 */
public class FunctionFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Key for the cube serial, both in this fragment's arguments and in every Intent this fragment
     * starts.
     */
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    private static final String TAG = FunctionFragment.class.getSimpleName();


    private View mHolderView;
    private ImageView mSpeaker;
    private SeekBar   mVolume;
    private TextView  mAlarmButton;
    private TextView  mBurningButton;
    private TextView  mFilterButton;
    private TextView  mPairingButton;

    private TextView mCountdownTextView;
    private CheckBox mSleepCheckBox;
    private ComboSeekBar mComboSeekbar;

    private String mCubeSn;
    private ProgressDialog mProgressDialog;

    /**
     * Created in onCreateView with the default constructor, so it is bound to the main thread's
     * looper; reply-driven view updates and countdown ticks all run through it.
     */
    private MyHandler mHandler;
    /**
     * Full timer length in seconds as last fetched or set; 0 means no timer, which
     * showPowerOffCountdown renders as the title alone.
     */
    private int mTimeout = 0; /* in second */
    /**
     * Seconds left, lowered by one on each CountdownRunnable tick.
     */
    private int mCountdown = 0; /* in second */
    /**
     * Decides both the checkbox state and whether a checkbox click cancels the timer or starts
     * one.
     */
    private boolean isCountingdown = false;
    /**
     * At most one ticks at a time; startCountdownRunnable stops the old one before replacing it.
     */
    private CountdownRunnable mCountdownRunnable;

    private static final int VOL_MIN = 0;
    /**
     * The volume bar spans 0 to 100 and its progress is sent as the volume unchanged.
     */
    private static final int VOL_MAX = 100;

    public FunctionFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Applies the DialogAnimation style to the window's enter and exit transitions.
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        return dialog;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog builds the dialog from it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FunctionDialogFragment);

        Bundle b = getArguments();
        if (b != null) {
            mCubeSn = b.getString(EXTRA_CUBE_SN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The transparent window makes holder_view fill the visible area, and a click on it closes
        // the dialog in onClick.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        setCancelable(true);

        View rootView = inflater.inflate(R.layout.function_fragment, container, false);
        mHolderView = rootView.findViewById(R.id.holder_view);
        mHolderView.setOnClickListener(this);

        mSpeaker = (ImageView)rootView.findViewById(R.id.speaker);
        mSpeaker.setOnClickListener(this);
        mVolume = (SeekBar)rootView.findViewById(R.id.volume);
        mVolume.setMax(VOL_MAX);
        mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sending only on release issues one command per drag instead of one per progress
                // step; a release at 0 switches the icon to muted.
                final int vol = seekBar.getProgress();

                setSpeakerMute(vol == 0);
                changeVolume(mCubeSn, vol);
            }
        });
        // Starts from the cached cube model; if the cube is unknown, the bar keeps its layout
        // value until a CubeInfoUpdatedEvent.
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null) {
            updateVolume(cube.getVolume());
        }

        mAlarmButton = (TextView)rootView.findViewById(R.id.alarm_button);
        mAlarmButton.setOnClickListener(this);
        mBurningButton = (TextView)rootView.findViewById(R.id.burning_button);
        mBurningButton.setOnClickListener(this);
        mFilterButton = (TextView)rootView.findViewById(R.id.filter_button);
        mFilterButton.setOnClickListener(this);
        mPairingButton = (TextView)rootView.findViewById(R.id.pairing_button);
        mPairingButton.setOnClickListener(this);

        mCountdownTextView = (TextView)rootView.findViewById(R.id.counter_text_view);
        mSleepCheckBox = (CheckBox)rootView.findViewById(R.id.sleep_checkbox);
        mSleepCheckBox.setOnClickListener(this);
        mComboSeekbar = (ComboSeekBar)rootView.findViewById(R.id.combo_seekbar);
        initComboSeekBar();

        mProgressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so only a reply's dismiss message or onDestroyView closes it.
        mProgressDialog.setCancelable(false);

        // Must exist before onActivityCreated calls fetchPowerOffValue, which posts to it.
        mHandler = new MyHandler(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // registerSticky delivers the last sticky event of each subscribed type at once, so a
        // CubeSelectionEvent already naming another cube closes the dialog immediately.
        EventBus.getDefault().registerSticky(this);
        fetchPowerOffValue();
    }

    public void onEventMainThread(CubeInfoUpdatedEvent event){
        // Only updates for this dialog's cube refresh the bar and the speaker icon.
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
            if (cube != null) {
                updateVolume(cube.getVolume());
            }
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // A reply that comes after this is dropped by the handler, so it can no longer close it.
        dismissProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isCountingdown = false;
    }

    public void onEventMainThread(CubeSelectionEvent event){
        String selectedSn = event.getSerialNum();
        // A selection of any other cube, or any selection while no serial is known, closes the
        // dialog.
        if (mCubeSn == null || !mCubeSn.equals(selectedSn)) {
            dismiss();
        }
    }

    /**
     * The third argument of each coordinate is the timeout in seconds that setPowerOffTimeout
     * sends, e.g. 30 * 60 = 1800 for the third dot. The list order must match the indexes in
     * updatePowerOffView's switch (600 → 0 … 5400 → 4) and the dot ids read on release.
     */
    private void initComboSeekBar() {
        final List<ComboSeekBar.Coordinate> coordinates = new ArrayList<ComboSeekBar.Coordinate>();
        String unit = getString(R.string.minute);
        coordinates.add(new ComboSeekBar.Coordinate(0, "10" + unit, 10 * 60));
        coordinates.add(new ComboSeekBar.Coordinate(200, "20" + unit, 20 * 60));
        coordinates.add(new ComboSeekBar.Coordinate(400, "30" + unit, 30 * 60));
        coordinates.add(new ComboSeekBar.Coordinate(700, "60" + unit, 60 * 60));
        coordinates.add(new ComboSeekBar.Coordinate(1000, "90" + unit, 90 * 60));

        // Stays disabled until a timer is known to run; updatePowerOffView and the checkbox click
        // enable it.
        mComboSeekbar.setEnabled(false);
        mComboSeekbar._setAdapter(coordinates);
        mComboSeekbar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComboSeekBar.Coordinate coordinate = coordinates.get(position);
                if (mComboSeekbar.isEnabled()) {
                }
            }
        });
        mComboSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The selected dot's id indexes coordinates, e.g. releasing on dot 3 sends 3600
                // seconds; with no dot selected nothing is sent.
                if (mComboSeekbar.getSelectedDot() != null) {
                    Log.d(TAG, "onStopTrackingTouch" + mComboSeekbar.getSelectedDot().id);
                    ComboSeekBar.Coordinate c = coordinates.get(mComboSeekbar.getSelectedDot().id);
                    setPowerOffTimeout(c.getTime());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each navigation button closes the dialog first, then starts its screen with this cube's
        // serial.
        if (v == mHolderView) {
            dismiss();
        } else if (v == mAlarmButton) {
            dismiss();
            goAlarmListPage(mCubeSn);
        } else if (v == mBurningButton) {
            dismiss();
            goBurnInPage(mCubeSn);
        } else if (v == mFilterButton) {
            dismiss();
            goEqPage(mCubeSn);
        } else if (v == mPairingButton) {
            dismiss();
            goPairingPage(mCubeSn);
        } else if (v == mSleepCheckBox) {
            // A click while running cancels the timer. Otherwise it starts the default of index 2,
            // 1800 seconds, which matches the 30-minute coordinate. The checkbox is set again from
            // isCountingdown when a success reply posts the update.
            if (isCountingdown) {
                cancelPowerOffTimeout();
            } else {
                mComboSeekbar.setEnabled(true);
                mComboSeekbar.setSelection(2);
                setPowerOffTimeout(1800);
            }
        }
    }

    private void updateVolume(int vol) {
        // Guards against being called before onCreateView has found the views.
        if (mVolume != null) {
            mVolume.setProgress(vol);
        }
        setSpeakerMute(vol == 0);
    }

    private void setSpeakerMute(boolean isMute) {
        if (mSpeaker != null) {
            // A volume of 0 counts as muted; any other value shows the unmuted icon.
            if (isMute) {
                mSpeaker.setImageResource(R.drawable.func_mute);
            } else {
                mSpeaker.setImageResource(R.drawable.func_not_mute);
            }
        }
    }

    private void goAlarmListPage(String sn) {
        Intent i = new Intent(getActivity(), AlarmListPage.class);
        i.putExtra(EXTRA_CUBE_SN, sn);
        getActivity().startActivity(i);
    }

    private void goEqPage(String sn) {
        Intent intent = new Intent(getActivity(), EqPage.class);
        intent.putExtra(EXTRA_CUBE_SN, sn);
        getActivity().startActivity(intent);
    }

    private void goBurnInPage(String sn) {
        Intent i = new Intent(getActivity(), BurnInPage.class);
        i.putExtra(EXTRA_CUBE_SN, sn);
        getActivity().startActivity(i);
    }

    private void goPairingPage(String sn) {
        Intent intent = new Intent(getActivity(), PairingPage.class);
        intent.putExtra(EXTRA_CUBE_SN, sn);
        getActivity().startActivity(intent);
    }

    /**
     * Enable and dismiss are posted before parsing, so the controls come back and the progress
     * closes even when result is not 0. On result 0, obj1 is the full timeout and obj2 the seconds
     * left. A nonzero timeout starts ticking from that remainder, not from the full length.
     */
    private void fetchPowerOffValue() {
        boolean b = CubesManager.getInstance().sGetMunoInfo(mCubeSn, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_ENABLE_POWEROFF_VIEW);
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);
                JsonManager.JsonResult r = JsonManager.parsePowerOffTimeout(jsonObject);
                if (r.result == 0) {
                    mTimeout = (Integer) r.obj1;
                    mCountdown = (Integer) r.obj2;
                    isCountingdown = mTimeout != 0;

                    mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_POWEROFF_VIEW);
                    if (isCountingdown) {
                        startCountdownRunnable();
                    }
                }
            }

            @Override
            public void failureCallback(int errorCode) {

            }
        });

        // The posts below are made only when the request was actually issued, at the front of the
        // queue, ahead of an enable, dismiss or update that the reply may already have queued.
        if (b) {
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_DISABLE_POWEROFF_VIEW));
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_SHOW_GET_COUNTDOWN_PROGRESS));
        }
    }

    private void showPowerOffCountdown() {
        // Otherwise the text is the title followed by MM:SS, and the colour span covers only the
        // appended time, from strTitle.length() to the end.
        if (mTimeout == 0) {
            mCountdownTextView.setText(getString(R.string.power_off_countdown_text));
        } else {
            String strCountdown = getReadableCountdown(mCountdown);
            String strTitle = getString(R.string.power_off_countdown_text);
            Spannable spannable = new SpannableString(strTitle + strCountdown);
            spannable.setSpan(new ForegroundColorSpan(0xff35AF6E), strTitle.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCountdownTextView.setText(spannable);
        }
    }

    /**
     * Turns the shared fields into widget state. Timeouts other than the five listed leave the
     * bar's selection as it was. The bar's enabled state follows isCountingdown, so after a cancel
     * it is disabled.
     */
    private void updatePowerOffView() {
        mSleepCheckBox.setChecked(isCountingdown);
        if (isCountingdown) {
            switch (mTimeout) {
                case 600:
                    mComboSeekbar.setSelection(0);
                    break;
                case 1200:
                    mComboSeekbar.setSelection(1);
                    break;
                case 1800:
                    mComboSeekbar.setSelection(2);
                    break;
                case 3600:
                    mComboSeekbar.setSelection(3);
                    break;
                case 5400:
                    mComboSeekbar.setSelection(4);
                    break;
            }
        }

        mComboSeekbar.setEnabled(isCountingdown);
        showPowerOffCountdown();
    }

    /**
     * Called with false while a request is pending, so no second timer request can be started from
     * these controls until a success reply re-enables them.
     */
    private void setPowerOffViewEnabled(boolean b) {
        mSleepCheckBox.setEnabled(b);
        mComboSeekbar.setEnabled(b);
    }


    /**
     * Example: 125 gives sec 5 and min 2, so "02:05". Minutes are not folded into hours, so 5400
     * gives "90:00" and 6000 gives "100:00".
     */
    private String getReadableCountdown(int secInTotal) {
        int sec = secInTotal % 60;
        int min = secInTotal / 60;

        String strMin = Integer.toString(min);
        if (strMin.length() == 1) {
            strMin = "0" + strMin;
        }
        String strSec = Integer.toString(sec);
        if (strSec.length() == 1) {
            strSec = "0" + strSec;
        }

        return strMin + ":" + strSec;
    }

    /**
     * On success the timer restarts from its full length (mCountdown = sec), and a fresh runnable
     * replaces any that is ticking.
     */
    private void setPowerOffTimeout(final int sec) {
        boolean b = CubesManager.getInstance().sSetPowerOffTimeout(mCubeSn, sec, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_ENABLE_POWEROFF_VIEW);
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);
                JsonManager.JsonResult r = JsonManager.parseSetPowerOffTimeout(jsonObject);
                if (r.result == 0) {
                    mTimeout = sec;
                    mCountdown = mTimeout;
                    isCountingdown = true;

                    mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_POWEROFF_VIEW);
                    startCountdownRunnable();
                }
            }

            @Override
            public void failureCallback(int errorCode) {
                // Nothing was set: the checkbox and bar go back to the timer as it is.
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_POWEROFF_VIEW);
            }
        });

        if (b) {
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_DISABLE_POWEROFF_VIEW));
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_SHOW_SET_COUNTDOWN_PROGRESS));
        }
    }

    /**
     * The ticking CountdownRunnable is not stopped here; on success mCountdown becomes 0, so its
     * next tick returns without reposting.
     */
    private void cancelPowerOffTimeout() {
        boolean b = CubesManager.getInstance().sCancelPowerOffTimeout(mCubeSn, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_ENABLE_POWEROFF_VIEW);
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);
                JsonManager.JsonResult r = JsonManager.parseCancelPowerOffTimeoutResult(jsonObject);
                if (r.result == 0) {
                    isCountingdown = false;
                    mTimeout = 0;
                    mCountdown = 0;

                    mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_POWEROFF_VIEW);
                }
            }

            @Override
            public void failureCallback(int errorCode) {

            }
        });

        if (b) {
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_DISABLE_POWEROFF_VIEW));
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MyHandler.MSG_WHAT_SHOW_CANCEL_COUNTDOWN_PROGRESS));
        }
    }

    /**
     * Stopping the old runnable keeps two from each lowering mCountdown, which would drop it by
     * two seconds every second. The new runnable's first tick runs as soon as the handler reaches
     * it.
     */
    private void startCountdownRunnable() {
        if (mCountdownRunnable != null) {
            mCountdownRunnable.stop();
        }
        mCountdownRunnable = new CountdownRunnable();
        mHandler.post(mCountdownRunnable);
    }

    /**
     * Unknown cubes are ignored. A cube without sync info gets sVolume, a sync server updates
     * audio sync, and a sync client sends nothing.
     */
    private void changeVolume(String sn, int volume) {
        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(sn);
        if (cubeModel == null) {
            return;
        }
        CubeModel.AudioSyncInfo info = cubeModel.getAudioSyncInfo();

        if (info == null) { /* no audio sync, set volume directly */
            CubesManager.getInstance().sVolume(sn, volume, new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject jsonObject) {
                    Log.d(TAG, "");
                }

                @Override
                public void failureCallback(int errorCode) {
                    Log.d(TAG, "");
                }
            });
        } else {
            if (info.isServer()) {
                String clientSn = null;
                // The first cube in getDevicesArray whose sync info matches is taken as the
                // client. The client gets the new volume first, then this cube. With no match,
                // only this cube is updated.
                for (CubeModel cube : CubesManager.getInstance().getDevicesArray()) {
                    CubeModel.AudioSyncInfo audioSyncInfo = cube.getAudioSyncInfo();
                    if (info.match(audioSyncInfo)) {
                        /* paired client found */
                        clientSn = cube.getCubeSerialNumber();
                        break;
                    }

                }
                if  (clientSn != null) {
                    CubesManager.getInstance().sUpdateAudioSync(clientSn, volume, new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject jsonObject) {
                            Log.d(TAG, "");
                        }

                        @Override
                        public void failureCallback(int errorCode) {
                            Log.d(TAG, "");
                        }
                    });
                }
                CubesManager.getInstance().sUpdateAudioSync(sn, volume, new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        Log.d(TAG, "");
                    }

                    @Override
                    public void failureCallback(int errorCode) {
                        Log.d(TAG, "");
                    }
                });
            } else {
                /* is client, nothing to do */
            }
        }
    }

    private void showProgressDialog(String msg) {
        // Null check covers a call before onCreateView has built the dialog.
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Each tick shows mCountdown, lowers it by one and reposts itself after 1000 ms on mHandler.
     * It stops without reposting once the fragment is not added, stop() was called, or mCountdown
     * is 0.
     */
    private class CountdownRunnable implements Runnable {

        private boolean isStop;

        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }

            if (isStop) {
                return;
            }

            if (mCountdown != 0) {
                showPowerOffCountdown();
                mCountdown--;
                mHandler.postDelayed(this, 1000);
            }
        }

        /**
         * Only sets the flag; an already queued post still runs once and then returns.
         */
        public void stop() {
            isStop = true;
        }
    }

    /**
     * Static, and holds the fragment only weakly, so queued messages do not keep the fragment
     * reachable. Messages that arrive after the fragment is gone or detached are dropped.
     */
    private static class MyHandler extends Handler {

        public static final int MSG_WHAT_UPDATE_POWEROFF_VIEW = 0;
        public static final int MSG_WHAT_SHOW_GET_COUNTDOWN_PROGRESS = 1;
        public static final int MSG_WHAT_DISMISS_PROGRESS = 2;
        public static final int MSG_WHAT_SHOW_SET_COUNTDOWN_PROGRESS = 3;
        public static final int MSG_WHAT_SHOW_CANCEL_COUNTDOWN_PROGRESS = 4;
        public static final int MSG_WHAT_ENABLE_POWEROFF_VIEW = 5;
        public static final int MSG_WHAT_DISABLE_POWEROFF_VIEW = 6;

        private WeakReference<FunctionFragment> mFragment;

        MyHandler(FunctionFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FunctionFragment f = mFragment.get();
            if (f == null || !f.isAdded()) {
                return;
            }

            // The three progress codes all show the same dialog; they only tell apart which
            // request posted them.
            switch (msg.what) {
                case MSG_WHAT_UPDATE_POWEROFF_VIEW:
                    f.updatePowerOffView();
                    break;
                case MSG_WHAT_SHOW_GET_COUNTDOWN_PROGRESS:
                case MSG_WHAT_SHOW_SET_COUNTDOWN_PROGRESS:
                case MSG_WHAT_SHOW_CANCEL_COUNTDOWN_PROGRESS:
                    f.showProgressDialog("");
                    break;
                case MSG_WHAT_DISMISS_PROGRESS:
                    f.dismissProgressDialog();
                    break;
                case MSG_WHAT_ENABLE_POWEROFF_VIEW:
                    f.setPowerOffViewEnabled(true);
                    break;
                case MSG_WHAT_DISABLE_POWEROFF_VIEW:
                    f.setPowerOffViewEnabled(false);
                    break;
                default:
                    break;
            }
        }
    }

}
