/*
 * Drives the now-playing panel for the slumber source: the song title, a progress wheel, a
 * play/pause toggle and previous/next buttons. The fragment follows one cube serial, taken from
 * its arguments and replaced by each cube-selection event. Play-status events for that serial
 * repaint the panel when the source is slumber and clear it otherwise. Sticky registration in
 * onCreateView delivers the latest events once the views are bound. Play/pause taps go to the
 * shared operation listener, while previous/next commands go straight to the cube only when the
 * home page's current state is this fragment's type.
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

public class SlumberFragment extends BaseFragment implements MainFragmentImpl, View.OnClickListener {
    private static final String TAG = SlumberFragment.class.getSimpleName();

    /**
     * Argument key for the cube serial read in onCreateView.
     */
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";

    private String mCubeSn;

    private CircleImageView mCoverImageView;
    private ProgressWheel mProgressWheel;
    private TextView mSingerNameTextView;
    private TextView mSongNameTextView;
    private ToggleButton mPlayToggleButton;
    private ImageButton mPreviousSongButton;
    private ImageButton mNextSongButton;
    private CubeModel.MusicFM type = CubeModel.MusicFM.slumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
        }

        View rootView = inflater.inflate(R.layout.slumber_fragment, container, false);

        mCoverImageView = (CircleImageView) rootView.findViewById(R.id.cover_image);
        mCoverImageView.setImageResource(R.drawable.slumber_default_cover);

        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        mPlayToggleButton = (ToggleButton) rootView.findViewById(R.id.play_or_pause);
        mPlayToggleButton.setOnClickListener(this);

        mSingerNameTextView = (TextView) rootView.findViewById(R.id.singer_name);
        // The singer line stays hidden, and setArtist writes nothing to it.
        mSingerNameTextView.setVisibility(View.INVISIBLE);

        mSongNameTextView = (TextView) rootView.findViewById(R.id.song_name);
        mPreviousSongButton = (ImageButton) rootView.findViewById(R.id.previous_song);
        mPreviousSongButton.setOnClickListener(this);
        mNextSongButton = (ImageButton) rootView.findViewById(R.id.next_song);
        mNextSongButton.setOnClickListener(this);

        // Registered after all views are bound, since sticky events arrive during this call and
        // write to them.
        EventBus.getDefault().registerSticky(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView, so each newly created view registers once
        // again.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(CubeSelectionEvent event) {
        mCubeSn = event.getSerialNum();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            // An event without a play status leaves the panel as it was.
            if (event.getPlayStatus() != null) {
                // play type 4 is the slumber source
                if (event.getPlayStatus().mType == PlayStatus.TYPE_SLUMBER) {
                    setView(event.getPlayStatus());
                } else {
                    reset();
                }
            }
        }
    }

    private void setView(PlayStatus playStatus) {
        setSongTitle(playStatus.mTitle);
        setArtist(playStatus.mArtist);
        // play states: 0 playing, 1 paused, 2 loading
        if ((playStatus.mPlayStat == PlayStatus.STAT_PLAYING) && playStatus.isValidProgress()) {
            setAutoProgress(playStatus.mDuration,playStatus.mPosition);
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
        // Clears the title, stops the wheel and unchecks the toggle; it runs when the cube plays
        // another source.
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
    public void setSongId(String id) {

    }

    @Override
    public void setLoading() {
        // getString needs the fragment attached to an activity, hence the isAdded check.
        if (mSongNameTextView != null && isAdded()) {
            mSongNameTextView.setText(getString(R.string.loading));
        }
        if (mProgressWheel != null) {
            mProgressWheel.stopSpinning();
        }
    }

    @Override
    public void setAutoProgress(Integer duration, Integer position) {
        if (mPlayToggleButton != null) {
            mPlayToggleButton.setChecked(true);
        }
        if (mProgressWheel != null) {
            mProgressWheel.setLinearProgress(true);
            // The cast forces float division: position 75 of duration 300 gives 0.25, where
            // integer division would give 0. The wheel jumps there at once, then moves toward full
            // at a spin speed of 1/300, so it keeps advancing with no further updates.
            mProgressWheel.setInstantProgress((float) position / duration);
            mProgressWheel.setSpinSpeed(1.0f / duration);
            mProgressWheel.setProgress(0.999999f);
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
    public void setCover(String url) {

    }

    @Override
    public void setSongTitle(String songTitle) {
        if (mSongNameTextView != null) {
            mSongNameTextView.setText(songTitle);
        }
    }

    @Override
    public void setArtist(String artist) {

    }

    @Override
    public void onClick(View v) {
        if (v == mPlayToggleButton) {
            // The toggle is forwarded with this fragment's type whatever the host state; the check
            // below applies only to previous and next.
            mCommonOperationListener.onPlayOrPauseClicked(getType());
        }

        Activity activity = getActivity();
        // The host must be a HomePage, since the activity is cast without a check; commands go out
        // only while it is in the slumber state and the cube is known.
        if ((activity != null) && ((HomePage) activity).getmState() == (getType()) &&
                (CubesManager.getInstance().getCubeBySn(mCubeSn) != null)) {
            if (v == mPreviousSongButton) {
                CubesManager.getInstance().sPrev(mCubeSn, null);
            } else if (v == mNextSongButton) {
                CubesManager.getInstance().sNext(mCubeSn, null);
            }
        }
    }
}
