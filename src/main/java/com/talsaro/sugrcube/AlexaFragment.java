/*
 * Shows what a cube plays when its play status has type TYPE_AVS: cover, title, artist, a progress
 * wheel and play, previous, next and repeat controls. The cube serial comes from the fragment
 * arguments and is replaced by each CubeSelectionEvent. Each PlayInfoEvent for that serial either
 * fills the views through setView or, for any other status type, clears them through reset.
 * Previous and next taps send commands to the cube, while the repeat button only flips a local
 * mode and its icon. Events arrive between registerSticky in onCreateView and unregister in
 * onDestroyView.
 */
package com.talsaro.sugrcube;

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

public class AlexaFragment extends BaseFragment implements MainFragmentImpl, View.OnClickListener {

    private ProgressWheel mProgressWheel;
    private TextView mSingerNameTextView;
    private TextView mSongNameTextView;
    private ToggleButton mPlayToggleButton;
    private ImageButton mPreviousSongButton;
    private ImageButton mNextSongButton;
    private ImageButton mRepeatSongButton;
    private CircleImageView mCoverImageView;
    /**
     * Local mode only: 0 shows the shuffle icon and 1 the repeat icon; it is never read from or
     * sent to the cube.
     */
    private int playMode = 0;

    private static final String TAG = AlexaFragment.class.getSimpleName();

    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    private String mCubeSn;

    public AlexaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without arguments mCubeSn stays null until a CubeSelectionEvent arrives; meanwhile play
        // events are ignored and previous and next send a null serial.
        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
        }
        View rootView = inflater.inflate(R.layout.alexa_fragment, container, false);

        mCoverImageView = (CircleImageView) rootView.findViewById(R.id.cover_image);
        mCoverImageView.setImageResource(R.drawable.alexa_default_cover);

        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);

        mPlayToggleButton = (ToggleButton) rootView.findViewById(R.id.play_or_pause);
        mPlayToggleButton.setOnClickListener(this);
        // The play toggle, singer and song name views start invisible.
        mPlayToggleButton.setVisibility(View.INVISIBLE);


        mSingerNameTextView = (TextView) rootView.findViewById(R.id.singer_name);
        mSingerNameTextView.setVisibility(View.INVISIBLE);

        mSongNameTextView = (TextView) rootView.findViewById(R.id.song_name);
        mSongNameTextView.setVisibility(View.INVISIBLE);

        mPreviousSongButton = (ImageButton) rootView.findViewById(R.id.previous_song);
        mPreviousSongButton.setOnClickListener(this);

        mNextSongButton = (ImageButton) rootView.findViewById(R.id.next_song);
        mNextSongButton.setOnClickListener(this);

        mRepeatSongButton = (ImageButton) rootView.findViewById(R.id.repeat_song);
        mRepeatSongButton.setOnClickListener(this);

        // registerSticky also delivers at once any sticky event already posted for the handled
        // types, so a prior cube selection or play state can reach the new view right away.
        EventBus.getDefault().registerSticky(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering with the view keeps the handlers from running once the views they update
        // are gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(CubeSelectionEvent event) {
        mCubeSn = event.getSerialNum();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        // Events for another cube, or with no play status, are dropped without touching the views.
        if (mCubeSn != null && mCubeSn.equals(event.getSn()) && event.getPlayStatus() != null) {
            if (event.getPlayStatus().mType == PlayStatus.TYPE_AVS) {
                setView(event.getPlayStatus());
            } else {
                reset();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mPlayToggleButton) {
            // Play/pause taps are not handled.
        } else if (v == mRepeatSongButton) {
            togglePlayMode();
            changePlayModeBtn();

        } else if (v == mPreviousSongButton) {
            // The callback is null, so the result of the command is not reported here.
            CubesManager.getInstance().sPrev(mCubeSn, null);
        } else if (v == mNextSongButton) {
            CubesManager.getInstance().sNext(mCubeSn, null);
        }
    }
    /**
     * Flips between 0 and 1; any other value would also become 0.
     */
    private void togglePlayMode() {
        if (playMode == 0) {
            playMode = 1;
        } else {
            playMode = 0;
        }
    }

    /**
     * Picks the icon from playMode; the null check covers a call before onCreateView has set the
     * button.
     */
    private void changePlayModeBtn(){
        if (mRepeatSongButton != null) {
            if (playMode == 0) {
                mRepeatSongButton.setBackgroundResource(R.drawable.btn_shuffle_normal);
            } else {
                mRepeatSongButton.setBackgroundResource(R.drawable.btn_repeat_normal);
            }
        }
    }

    /**
     * Title and artist are always written, with null shown as empty text. The wheel is started
     * only when the status is playing with valid progress, buffering shows the loading state and
     * paused stops the wheel.
     */
    private void setView(PlayStatus playStatus) {
        setSongTitle(playStatus.mTitle);
        setArtist(playStatus.mArtist);
        if (playStatus.mPlayStat == PlayStatus.STAT_PLAYING
                && playStatus.isValidProgress()) {
            setAutoProgress(playStatus.mDuration, playStatus.mPosition);
        }
        if (playStatus.mPlayStat == PlayStatus.STAT_BUFFERING) {
            setLoading();
        } else if (playStatus.mPlayStat == PlayStatus.STAT_PAUSED) {
            pause();
        }
        // The repeat icon here follows the cube's repeat mode and overwrites the icon chosen from
        // playMode, which is left unchanged.
        if (playStatus.mRepeatMode == PlayStatus.MODE_REPEAT_ONE) {
            mRepeatSongButton.setBackgroundResource(R.drawable.btn_repeat_pressed);
        } else {
            mRepeatSongButton.setBackgroundResource(R.drawable.btn_repeat_normal);
        }
    }

    @Override
    public CubeModel.MusicFM getType() {
        // Identifies this fragment as the avs kind among the main fragments.
        return CubeModel.MusicFM.avs;
    }

    @Override
    public void reset() {
        // Clears title and artist, stops the wheel and unchecks play; the null checks let it run
        // before the views exist.
        if (mSingerNameTextView != null) {
            mSingerNameTextView.setText("");
        }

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
    public void setLoading() {
        // Shows the loading text in the song name slot with an empty artist and a stopped wheel.
        if (mSingerNameTextView != null) {
            mSingerNameTextView.setText("");
        }

        if (mSongNameTextView != null) {
            mSongNameTextView.setText(getString(R.string.loading));
        }

        if (mProgressWheel != null) {
            mProgressWheel.stopSpinning();
        }
    }

    @Override
    public void setSongTitle(String title) {
        if (mSongNameTextView != null) {
            if (title != null) {
                mSongNameTextView.setText(title);
            } else {
                mSongNameTextView.setText("");
            }
        }
    }

    @Override
    public void setArtist(String artist) {
        if (mSingerNameTextView != null) {
            if (artist != null) {
                mSingerNameTextView.setText(artist);
            } else {
                mSingerNameTextView.setText("");
            }
        }
    }

    @Override
    public void setAutoProgress(Integer duration, Integer position) {
        if (mPlayToggleButton != null) {
            mPlayToggleButton.setChecked(true);
        }
        if (mProgressWheel != null) {
            mProgressWheel.setLinearProgress(true);
            mProgressWheel.setInstantProgress((float)position / (float)duration);
            mProgressWheel.setSpinSpeed((float)1.0/(float)duration);
            mProgressWheel.setProgress(0.999999f);
        }
    }

    @Override
    public void pause() {
        // Stops the wheel where it is and unchecks play, without clearing title or artist.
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
}
