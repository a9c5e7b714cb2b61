/*
 * Plays an acoustic track that encodes the Wi-Fi SSID and password from the arguments bundle, so a
 * cube can receive the credentials, and waits for the cube to report back. Tapping the progress
 * wheel toggles playback. Starting playback also starts cube discovery, and the playback position
 * drives the wheel from 0 to 360. When playback stops, whether by tap or by reaching the end, a
 * failure hint is shown and the wheel is reset. A CubeSetupEvent arriving on the EventBus hands
 * its serial number to the host activity through OnDoneListener. The bus registration and the
 * track live from onCreateView to onDestroyView.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsaro.sugrcube.acousticcomm.EncodedTrack;
import com.talsaro.sugrcube.acousticcomm.Encoder;
import com.talsaro.sugrcube.event.CubeSetupEvent;
import com.talsaro.sugrcube.progresswheel.ProgressWheel;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class CubeSetupStepTwoFragment extends Fragment implements View.OnClickListener,
        EncodedTrack.PositionListener {

    /**
     * Argument keys read in onCreateView, and the values are fed to the encoder.
     */
    public static final String EXTRA_SSID = "EXTRA_SSID";
    public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";

    private static final String TAG = CubeSetupStepTwoFragment.class.getSimpleName();
    private ProgressWheel mProgressWheel;
    private TextView mHintTextView;
    private OnDoneListener mListener;
    private String mSsid;
    private String mPassword;
    private MyHandler mMyHandler;
    /**
     * Set in onCreateView and cleared by recycleEncodedTrack; while it is null, taps on the wheel
     * do nothing.
     */
    private EncodedTrack mEncodedTrack;

    public CubeSetupStepTwoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDoneListener. Otherwise the cast failure is rethrown
        // with a message that names the activity.
        try {
            this.mListener = (OnDoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDoneListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.cube_setup_step_two_fragment, container, false);

        // The fragment must be created with an arguments bundle. Missing keys become empty
        // strings, so getBytes in initEncodedTrack always receives a non-null string.
        Bundle bundle = getArguments();
        mSsid = bundle.getString(EXTRA_SSID, "");
        mPassword = bundle.getString(EXTRA_PASSWORD, "");

        initEncodedTrack(mSsid, mPassword);

        mHintTextView = (TextView) rootView.findViewById(R.id.hint_text_view);
        mHintTextView.setText(getString(R.string.cube_setup_tip));

        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        mProgressWheel.setOnClickListener(this);
        mProgressWheel.setText(getString(R.string.cube_setup_connect));

        // Created here on the main thread, so position messages posted from onPositionUpdate are
        // handled on the main thread, where the views can be touched.
        mMyHandler = new MyHandler(this);

        // Paired with the unregister in onDestroyView, so events are only delivered while the view
        // exists.
        EventBus.getDefault().register(this);

        return rootView;
    }

    private void initEncodedTrack(String ssid, String password) {
        Integer beginPos = new Integer(-1);
        Integer endPos = new Integer(-1);
        // getMixedPackage combines the SSID and password bytes into one payload. The same beginPos
        // and endPos objects are handed on to the builder together with that payload.
        byte[] data = Encoder.getMixedPackage(ssid.getBytes(), password.getBytes(), beginPos, endPos);
        // The track gets background music from the context and reports its playback position back
        // to this fragment through onPositionUpdate.
        mEncodedTrack = (new EncodedTrack.EncodedTrackBuilder(data, beginPos, endPos))
                .withBgm(getContext())
                .positionNotify(this)
                .build();
    }

    /**
     * Can be called repeatedly, because the field is nulled after terminate and later calls see
     * null.
     */
    private void recycleEncodedTrack() {
        if (mEncodedTrack != null) {
            mEncodedTrack.terminate();
            mEncodedTrack = null;
        }
    }

    private void getHelpPage() {
        String languageFix = getString(R.string.language_fix);
        StringBuilder sb = new StringBuilder();
        sb.append("file:///android_asset/wifi_help_").append(languageFix).append(".html");
        String url = sb.toString();
        Intent i = new Intent(getActivity(), SimpleWebViewPage.class);
        i.putExtra("EXTRA_URL", url);
        i.putExtra("EXTRA_TITLE", getString(R.string.wifi_setup_help_page_title));
        startActivity(i);
    }


    @Override
    public void onDestroyView() {
        // The track is released before the view goes away, so no track outlives the view that
        // shows its progress.
        recycleEncodedTrack();
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this method by its name on the main thread. The serial number carried by the
     * event is passed to the host activity, which ends this step.
     */
    public void onEventMainThread(CubeSetupEvent evt) {
        DebugUtils.d(TAG, "CubeSetupEvent" + evt.getSn());
        if (mListener != null) {
            mListener.onDone(evt.getSn());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mProgressWheel) {
            playOrPause();
        }
    }

    private void playOrPause() {
        if (mEncodedTrack != null) {
            // toggle() returns 1 when the track stopped and 0 when it started playing
            int playState = mEncodedTrack.toggle();
            if (playState == 1) {
                onAudioTrackStop();
            } else if (playState == 0) {
                onAudioTrackPlay();
            }
        }
    }

    private void onAudioTrackPlay() {
        // Discovery runs while the track plays, so a cube that decodes the credentials can be
        // found as it joins the network.
        CubeDiscoveryManager.getInstance().startDiscovery(60);
        if (mHintTextView != null) {
            mHintTextView.setText(getString(R.string.cube_setup_tip));
        }

        if (mProgressWheel != null) {
            mProgressWheel.setText(getString(R.string.cube_setup_connecting));
        }
    }

    private void onAudioTrackStop() {

        if (mHintTextView != null) {
            mHintTextView.setText(getString(R.string.cube_setup_failure_hint));
        }

        if (mProgressWheel != null) {
            mProgressWheel.setText(getString(R.string.cube_setup_connect));
        }

        // The reset goes through the handler instead of calling setProgress directly. Progress
        // messages queued earlier are therefore handled first, and the wheel ends at 0.
        if (mMyHandler != null) {
            mMyHandler.sendEmptyMessage(MyHandler.MSG_WHAT_RESET_PROGRESS);
        }
    }

    private void setProgress(int progress) {
        if (mProgressWheel != null) {
            mProgressWheel.setProgress(progress);
        }
    }

    @Override
    public void onPositionUpdate(int currFrames, int totalFrames) {
        if (mMyHandler != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt(MyHandler.BUNDLE_POSITION, currFrames);
            bundle.putInt(MyHandler.BUNDLE_TOTAL, totalFrames);
            msg.what = MyHandler.MSG_WHAT_PROGRESS;
            msg.setData(bundle);
            mMyHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu that holds the help item handled in onOptionsItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.menu_wifi_setup_help_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.help) {
            getHelpPage();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public interface OnDoneListener {
        public void onDone(String sn);
    }

    /**
     * Static, and holds the fragment only through a weak reference, so queued messages do not keep
     * a destroyed fragment alive. Messages are dropped once the fragment has been collected.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_PROGRESS = 0;
        public static final String BUNDLE_POSITION = "BUNDLE_POSITION";
        public static final String BUNDLE_TOTAL = "BUNDLE_TOTAL";
        public static final int MSG_WHAT_RESET_PROGRESS = 1;
        public static final int INVALID_POSITION = -1;

        private WeakReference<CubeSetupStepTwoFragment> mFragment;

        MyHandler(CubeSetupStepTwoFragment fragment) {
            mFragment = new WeakReference<CubeSetupStepTwoFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CubeSetupStepTwoFragment fragment = mFragment.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_WHAT_PROGRESS: {
                        int pos = msg.getData().getInt(BUNDLE_POSITION, INVALID_POSITION);
                        int total = msg.getData().getInt(BUNDLE_TOTAL, INVALID_POSITION);
                        // Both values must be present. INVALID_POSITION marks a key that was
                        // missing from the bundle.
                        if ((pos != INVALID_POSITION) && (total != INVALID_POSITION)) {
                            // Maps frames onto degrees of the wheel: 500 of 1000 frames gives
                            // (500*360)/1000 = 180.
                            int progress = (pos * 360) / total;
                            fragment.setProgress(progress);
                            // Only reached when pos equals total, that is on the last frame, so
                            // playback that runs to the end is treated like a stop.
                            if (progress == 360) {
                                //auto stop here
                                fragment.onAudioTrackStop();
                            }
                        }
                        break;
                    }
                    case MSG_WHAT_RESET_PROGRESS: {
                        fragment.setProgress(0);
                        break;
                    }
                }
            }
        }
    }

}
