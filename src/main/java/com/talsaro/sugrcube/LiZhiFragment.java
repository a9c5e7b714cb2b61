/*
 * Drives the LiZhi now-playing panel for one cube: title, a progress wheel, and play/pause,
 * previous and next buttons. Status arrives as sticky PlayInfoEvents on the main thread. Events
 * for other cubes are ignored, a LiZhi status is drawn by setView, and any other type resets the
 * panel. CubeSelectionEvent retargets the panel to a new cube serial, which later events and
 * button commands then use. Play/pause goes to the shared operation listener, while previous and
 * next are sent straight to the cube.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.talsaro.sugrcube.event.CubeSelectionEvent;
import com.talsaro.sugrcube.event.PlayInfoEvent;

import de.greenrobot.event.EventBus;

import lib.CircleImageView;

public class LiZhiFragment extends BaseFragment implements MainFragmentImpl, View.OnClickListener {
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";

    @SuppressWarnings("unused")
	private static final String TAG = LiZhiFragment.class.getSimpleName();


    /**
     * Fixed to LiZhi; getType reports it to the host, and onClick compares it with the host's
     * current state.
     */
    private CubeModel.MusicFM type = CubeModel.MusicFM.lizhi;

    private ImageButton mPreviousSongButton;
    private ToggleButton mPlayToggleButton;
    private ImageButton mNextSongButton;
    private TextView mSingerNameTextView;
    private TextView mSongNameTextView;
    private ProgressWheel mProgressWheel;
    private CircleImageView mCoverImageView;
    /**
     * Set first from the arguments, then replaced by each CubeSelectionEvent.
     */
    private String mCubeSn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
        }
        View rootView = inflater.inflate(R.layout.lizhi_fragment, container, false);

        mCoverImageView = (CircleImageView)rootView.findViewById(R.id.cover_image);
        mCoverImageView.setImageResource(R.drawable.lizhi_default_cover);
        mProgressWheel = (ProgressWheel)rootView.findViewById(R.id.progress_wheel);
        mPlayToggleButton = (ToggleButton)rootView.findViewById(R.id.play_or_pause);
        mPlayToggleButton.setOnClickListener(this);
        mSingerNameTextView = (TextView)rootView.findViewById(R.id.singer_name);
        mSingerNameTextView.setVisibility(View.INVISIBLE);
        mSongNameTextView = (TextView)rootView.findViewById(R.id.song_name);
        mPreviousSongButton = (ImageButton)rootView.findViewById(R.id.previous_song);
        mPreviousSongButton.setOnClickListener(this);
        mNextSongButton = (ImageButton)rootView.findViewById(R.id.next_song);
        mNextSongButton.setOnClickListener(this);

        // Registered sticky here and unregistered in onDestroyView, so each newly created view at
        // once receives the last sticky event of each subscribed type.
        EventBus.getDefault().registerSticky(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Replaces the serial taken from the arguments; the panel is not redrawn until the next
     * PlayInfoEvent for the new cube.
     */
    public void onEventMainThread(CubeSelectionEvent ev) {
        mCubeSn = ev.getSerialNum();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            // A null status leaves the panel as it is.
            if (event.getPlayStatus() != null) {
                // type 5 is LiZhi
                if (event.getPlayStatus().mType == PlayStatus.TYPE_LIZHI) {
                    setView(event.getPlayStatus());
                } else {
                    reset();
                }
            }
        }
    }

    /**
     * The title is always applied; the wheel starts only when playing with valid progress,
     * buffering shows the loading text, and pause stops the wheel. A playing status without valid
     * progress changes nothing beyond the title.
     */
    private void setView(PlayStatus playStatus) {
        setSongTitle(playStatus.mTitle);
        setArtist(playStatus.mArtist);

        // play states: 0 playing, 1 paused, 2 loading
        if (playStatus.mPlayStat == PlayStatus.STAT_PLAYING && playStatus.isValidProgress()) {
            setAutoProgress(playStatus.mDuration, playStatus.mPosition);
        }
        if (playStatus.mPlayStat == PlayStatus.STAT_BUFFERING) {
            setLoading();
        } else if (playStatus.mPlayStat == PlayStatus.STAT_PAUSED) {
            pause();
        }
    }

    @Override
    public CubeModel.MusicFM getType() {
        return type;
    }

    @Override
    public void reset() {
        // Each view is null-checked so these interface methods can be called before onCreateView
        // has set the views.
        if (mSongNameTextView != null) {
            mSongNameTextView.setText("");
        }
        if (mProgressWheel != null) {
            mProgressWheel.stopSpinning();
        }
        if (mPlayToggleButton != null) {
            mPlayToggleButton.setChecked(false);
        }
    }

    @Override
    public void setCover(String url) {
    }

    @Override
    public void setSongTitle(String title) {
        if (mSongNameTextView != null) {
            mSongNameTextView.setText(title);
        }
    }

    @Override
    public void setLoading() {
        // getString needs the fragment to be attached, hence isAdded; the wheel is stopped while
        // loading.
        if (mSongNameTextView != null && isAdded()) {
            mSongNameTextView.setText(getString(R.string.loading));
        }
        if (mProgressWheel != null) {
            mProgressWheel.stopSpinning();
        }
    }

    @Override
    public void setAutoProgress(Integer duration, Integer position) {
        // A checked toggle shows the playing state.
        if (mPlayToggleButton != null) {
            mPlayToggleButton.setChecked(true);
        }
        if (mProgressWheel != null) {
            mProgressWheel.setLinearProgress(true);
            // Example: position 30 and duration 120 give 0.25 shown at once and a spin speed of
            // 1/120.
            mProgressWheel.setInstantProgress((float) position / (float) duration);
            mProgressWheel.setSpinSpeed((float) 1 / duration);
            // Setting a target after the instant value makes the wheel move linearly from that
            // value toward nearly full at the spin speed.
            mProgressWheel.setProgress((float) 0.999999);
        }
    }

    @Override
    public void pause() {
        if (mProgressWheel != null) {
            mProgressWheel.stopSpinning();
        }
        if (mPlayToggleButton != null) {
            mPlayToggleButton.setChecked(false);
        }
    }

    @Override
    public void setArtist(String artist) {
    }

    @Override
	public void setSongId(String songId) {
    }

	@Override
	public void onClick(View v) {
        // Play/pause is forwarded for this type whatever the host state or cube lookup below.
        if (v == mPlayToggleButton) {
            mCommonOperationListener.onPlayOrPauseClicked(getType());
        }

        Activity activity = getActivity();
        // Previous and next are sent only when the host, which must be a HomePage or the cast
        // throws, is showing this type and CubesManager knows the serial; replies are not handled.
        if (activity != null && ((HomePage)activity).getmState() == getType() && CubesManager.getInstance().getCubeBySn(mCubeSn) != null) {
	        if (v == mPreviousSongButton) {
	            CubesManager.getInstance().sPrev(mCubeSn, null);
	        } else if (v == mNextSongButton) {
	            CubesManager.getInstance().sNext(mCubeSn, null);
	        }
        }
	}
}
