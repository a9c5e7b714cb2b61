/*
 * Screen that lets the user start and stop a burn-in run on a cube through CubesManager and shows
 * a running time in seconds. On creation it loads a language-specific text from the assets, asks
 * the device for its accumulated total and registers with the EventBus. Each command shows a
 * non-cancelable progress dialog once CubesManager accepts it. The success callback dismisses the
 * dialog and, for a zero result, sets isPlaying and swaps the play/pause button. While isPlaying
 * holds, a MyHandler message adds one to mCountdownTimeInSec every second and redraws the counter,
 * and all UI work is routed through that main-thread handler.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class BurnInPage
        extends BasePage
        implements View.OnClickListener {

    private static final String TAG = BurnInPage.class.getSimpleName();

    /**
     * Created in onCreate with setCancelable(false), so the back key cannot close it; only a
     * MSG_WHAT_DISMISS_PROGRESS message does.
     */
    private ProgressDialog mProgressDialog;
    private TextView mCounterTextView;
    private TextView mContentTextView;
    private GifImageView mGifImageView;
    private ImageButton mSwitchImageButton;
    private ImageView mArrowImageView;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Created in onCreate, so it is bound to the main thread; command callbacks use it to run UI
     * work there.
     */
    private MyHandler mMyHandler;

    private Bitmap mBitmapDrawable;
    private Matrix mTempMatrix = new Matrix();

    /**
     * Written only by updatePlayPauseButton after a reply with result 0, so it holds the state
     * last confirmed by the device, not the last button press.
     */
    private boolean isPlaying = false;
    /**
     * Seeded from the device's total in fetchBurnInTotalTime and then raised by one per tick while
     * playing; zero makes the counter show a hint instead of a time.
     */
    private int mCountdownTimeInSec = 0;

    /**
     * Static with a weak reference so queued or delayed messages do not keep a destroyed page
     * reachable; a message that arrives after the page is collected is dropped.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_START_COUNTDOWN = 0;
        public static final int MSG_WHAT_SHOW_PROGRESS = 1;
        public static final int MSG_WHAT_DISMISS_PROGRESS = 2;

        private WeakReference<BurnInPage> mBurnInPage;

        MyHandler(BurnInPage burnInPage) {
            mBurnInPage = new WeakReference<>(burnInPage);
        }

        @Override
        public void handleMessage(Message msg) {
            BurnInPage burnInPage = mBurnInPage.get();
            if (burnInPage == null) {
                return;
            }

            switch (msg.what) {
                // Each tick reschedules itself only while isPlaying is true, so after a stop the
                // chain ends at the next tick, at most one second later.
                case MSG_WHAT_START_COUNTDOWN:
                    burnInPage.mCountdownTimeInSec++;
                    burnInPage.showBurnInTotalTime();
                    if (burnInPage.isPlaying) {
                        sendEmptyMessageDelayed(MSG_WHAT_START_COUNTDOWN, 1000);
                    }
                    break;

                case MSG_WHAT_SHOW_PROGRESS:
                    burnInPage.showProgressDialog("");
                    break;

                case MSG_WHAT_DISMISS_PROGRESS:
                    burnInPage.dismissProgressDialog();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.burn_in_page);
        // Drops the window background, so only the layout draws behind the content.
        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.burn_in_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCounterTextView = (TextView) findViewById(R.id.counter_text_view);
        mContentTextView = (TextView) findViewById(R.id.content_text_view);
        mGifImageView = (GifImageView) findViewById(R.id.gif_image_view);
        mSwitchImageButton = (ImageButton) findViewById(R.id.swtich_image_button);
        mSwitchImageButton.setOnClickListener(this);
        mSwitchImageButton.setBackgroundResource(R.drawable.btn_burn_in_play);

        mGifImageView.setImageResource(R.drawable.burnin_speaker_static);

        // The suffix comes from a localized string resource, so each language reads its own asset
        // file; a missing file leaves the text empty.
        String postfix = getString(R.string.language_fix);
        String fileName = "why_break_in_speaker_" + postfix + ".txt";
        String content = getAssetTxt(fileName);
        mContentTextView.setText(content);

        mArrowImageView = (ImageView) findViewById(R.id.arrow_image_view);
        mArrowImageView.setImageResource(R.drawable.burnin_arrow_up);

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The listener only logs panel movement and changes no state.
        mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.d(TAG, "onPanelSlide:" + slideOffset);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.d(TAG, "onPanelCollapsed");
            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.d(TAG, "onPanelExpanded");
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.d(TAG, "onPanelAnchored");
            }

            @Override
            public void onPanelHidden(View panel) {
                Log.d(TAG, "onPanelHidden");
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);

        mMyHandler = new MyHandler(this);

        // Must follow the creation of mMyHandler and mProgressDialog, since the callback and the
        // progress message use both.
        fetchBurnInTotalTime();

        // registerSticky also delivers any sticky event already posted; it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown so no event is delivered to a page being destroyed.
        EventBus.getDefault().unregister(this);

        super.onDestroy();

        // A running session is stopped without a callback, as no screen remains to show the reply.
        if (isPlaying) {
            // stop play
            isPlaying = false;
            CubesManager.getInstance().sBurnInStop(mCubeSn, null);
        }
    }

    private void fetchBurnInTotalTime() {
        boolean status = CubesManager.getInstance().sBurnInTotalTime(mCubeSn,
                new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        // The dialog and counter are changed through mMyHandler, so that work runs
                        // on the main thread whichever thread delivers the reply.
                        mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);

                        JsonManager.JsonResult jsonResult =
                                JsonManager.parseBurnInTotalTimeResult(jsonObject);
                        // The device's total becomes the base that later ticks add to.
                        mCountdownTimeInSec = jsonResult.result;
                        mMyHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showBurnInTotalTime();
                            }
                        });
                    }

                    @Override
                    public void failureCallback(int rc) {

                    }
                });

        // The dialog is shown only when CubesManager accepted the command; a false status shows
        // nothing.
        if (status) {
            mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESS);
        }
    }

    private void startPlay() {
        boolean status = CubesManager.getInstance().sBurnInStart(mCubeSn,
                new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);

                JsonManager.JsonResult jsonResult =
                        JsonManager.parseBurnInStartResult(jsonObject);
                // Only result 0 counts as started; any other value dismisses the dialog and leaves
                // isPlaying and the button as they were.
                if (jsonResult.result == 0) {
                   mMyHandler.post(new Runnable() {
                       @Override
                       public void run() {
                           updatePlayPauseButton(true);
                       }
                   });
                }
            }

            @Override
            public void failureCallback(int rc) {

            }
        });

        if (status) {
            mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESS);
        }
    }

    private void stopPlay() {
        boolean status = CubesManager.getInstance().sBurnInStop(mCubeSn,
                new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS_PROGRESS);

                JsonManager.JsonResult jsonResult =
                        JsonManager.parseBurnInStopResult(jsonObject);
                // Only result 0 counts as stopped; otherwise the page stays in the playing state.
                if (jsonResult.result == 0) {
                    mMyHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updatePlayPauseButton(false);
                        }
                    });
                }
            }

            @Override
            public void failureCallback(int rc) {

            }
        });

        if (status) {
            mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESS);
        }
    }

    /**
     * Sole writer of isPlaying. Turning on schedules the first tick one second out, which then
     * repeats through MyHandler; turning off only swaps the icon and lets the tick chain end on
     * its own.
     */
    private void updatePlayPauseButton(boolean b) {
        isPlaying = b;
        if (mSwitchImageButton != null) {
            if (isPlaying) {
                mMyHandler.sendEmptyMessageDelayed(MyHandler.MSG_WHAT_START_COUNTDOWN, 1000);
                mSwitchImageButton.setBackgroundResource(R.drawable.btn_burn_in_pause);
            } else {
                mSwitchImageButton.setBackgroundResource(R.drawable.btn_burn_in_play);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Chooses stop or start from isPlaying, the state last confirmed by the device.
        if (mSwitchImageButton == v) {
            if (isPlaying) {
                stopPlay();
            } else {
                startPlay();
            }
        }
    }

    private String getAssetTxt(String fileName) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));

            // do reading, usually loop until end of file reading
            String mLine;
            // readLine strips line terminators, so one "\n" is appended after every line,
            // including the last.
            while ((mLine = reader.readLine()) != null) {
                sb.append(mLine);
                sb.append("\n");
            }
        } catch (IOException e) {
            // Any read failure returns an empty string rather than partial text; the finally block
            // still closes the reader.
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return sb.toString();
    }

    private void showBurnInTotalTime() {
        // Zero, before the first reply or when the device reports no time, shows the hint string.
        if (mCountdownTimeInSec == 0) {
            mCounterTextView.setText(getString(R.string.burn_in_hint));
        } else {
            mCounterTextView.setText(getReadableBurnInTime(mCountdownTimeInSec));
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, each padded to at least two digits. Example:
     * 3725 gives 62 minutes and 5 seconds, then 1 hour and 2 minutes, so "01:02:05". Hours are not
     * capped: 360000 prints "100:00:00".
     */
    private String getReadableBurnInTime(int secInTotal) {
        int minInTotal = secInTotal / 60;
        int sec = secInTotal % 60;
        int hour = minInTotal / 60;
        int min = minInTotal % 60;

        String strHour = Integer.toString(hour);
        if (strHour.length() == 1) {
            strHour = "0" + strHour;
        }
        String strMin = Integer.toString(min);
        if (strMin.length() == 1) {
            strMin = "0" + strMin;
        }
        String strSec = Integer.toString(sec);
        if (strSec.length() == 1) {
            strSec = "0" + strSec;
        }

        return strHour + ":" + strMin + ":" + strSec;
    }

    /**
     * Does nothing if called before onCreate has created the dialog.
     */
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
