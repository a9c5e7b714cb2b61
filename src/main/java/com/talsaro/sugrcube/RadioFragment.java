/*
 * Shows BBC radio playback state for one selected cube and forwards the play/pause, previous and
 * next taps. The cube serial comes from the fragment arguments and is replaced by each
 * CubeSelectionEvent. A PlayInfoEvent for that serial either fills the view, when its type is BBC,
 * or clears it. A playing state starts a progress wheel whose onProgressUpdate callback re-arms it
 * in a loop, while buffering and paused states stop it. Event bus registration runs from
 * onCreateView to onDestroyView, so handlers run only while the views are bound.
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

public class RadioFragment extends BaseFragment implements MainFragmentImpl,
		View.OnClickListener, ProgressWheel.ProgressCallback {
	private static final String TAG = RadioFragment.class.getSimpleName();

	public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";

	/**
	 * The wheel's initial fill and its spin speed are both this ratio, 1f / 11f ≈ 0.0909.
	 */
	private static final int PROGRESS_WHEEL_DURATION = 11;
	private static final int PROGRESS_WHEEL_PROGRESS = 1;

	private String mCubeSn;

	private CircleImageView mCoverImageView;
	private ProgressWheel mProgressWheel;
	private ToggleButton mPlayToggleButton;
	private TextView mSingerNameTextView;
	private TextView mSongNameTextView;
	private ImageButton mPreviousSongButton;
	private ImageButton mNextSongButton;
	
	/**
	 * Fixed as the BBC source; getType returns it, and onClick compares it with the activity's
	 * current state.
	 */
	private CubeModel.MusicFM type = CubeModel.MusicFM.bbcradio;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without arguments mCubeSn stays null, and every PlayInfoEvent is ignored until a
		// CubeSelectionEvent supplies a serial.
		if (getArguments() != null) {
			mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
		}
		View rootView = inflater.inflate(R.layout.radio_fragment, container,
				false);

		mCoverImageView = (CircleImageView) rootView
				.findViewById(R.id.cover_image);
		mCoverImageView.setImageResource(R.drawable.bbc_default_cover);
		mProgressWheel = (ProgressWheel) rootView
				.findViewById(R.id.progress_wheel);
		mPlayToggleButton = (ToggleButton) rootView
				.findViewById(R.id.play_or_pause);
		mPlayToggleButton.setOnClickListener(this);

		mSingerNameTextView = (TextView) rootView.findViewById(R.id.singer_name);
		mSongNameTextView = (TextView) rootView.findViewById(R.id.song_name);

		mPreviousSongButton = (ImageButton) rootView
				.findViewById(R.id.previous_song);
		mPreviousSongButton.setOnClickListener(this);
		mNextSongButton = (ImageButton) rootView.findViewById(R.id.next_song);
		mNextSongButton.setOnClickListener(this);

		// Sticky registration delivers the last posted events at once, so a fresh view picks up
		// the current cube and playback state. The views above must already be bound, because the
		// handlers write to them immediately.
		EventBus.getDefault().registerSticky(this);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Unregistering before the view is destroyed keeps events from reaching widgets that are
		// being torn down.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	public void onEventMainThread(CubeSelectionEvent event) {
		mCubeSn = event.getSerialNum();
	}

	public void onEventMainThread(PlayInfoEvent event) {
		// Events for other cubes, or without a status, are dropped; the null check on mCubeSn
		// comes before equals.
		if (mCubeSn != null && mCubeSn.equals(event.getSn())
				&& event.getPlayStatus() != null) {
			// Playback of any non-BBC type on this cube clears the display instead of showing
			// another source's data.
			if(event.getPlayStatus().mType == PlayStatus.TYPE_BBC){
				setView(event.getPlayStatus());
			}else{
				reset();
			}		
		}
	}

	private void setView(PlayStatus playStatus) {
		setSongTitle(playStatus.mTitle);
		setArtist(playStatus.mArtist);
		// Playing checks the toggle and starts the wheel loop. The chain below stops the wheel for
		// buffering and paused, and any other stat leaves the toggle and wheel as they were.
		if(playStatus.mPlayStat == PlayStatus.STAT_PLAYING){
			setAutoProgress(null, null);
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
	public void setLoading() {
		if (mSongNameTextView != null) {
			// The title is replaced by the loading text and the wheel is stopped; the toggle is
			// left unchanged.
			mSongNameTextView.setText(getString(R.string.loading));
		}
		if (mProgressWheel != null) {
			mProgressWheel.stopSpinning();
		}
	}

	@Override
	public void setCover(String url) {

	}

	@Override
	public void setSongTitle(String songName) {
		if (songName != null && mSongNameTextView != null) {
			mSongNameTextView.setText(songName);
		}
	}

	@Override
	public void setArtist(String artist) {

	}

	@Override
	public void setSongId(String songId) {

	}

	@Override
	public void setAutoProgress(Integer duration, Integer progress) {
		if (mPlayToggleButton != null) {
			mPlayToggleButton.setChecked(true);
		}

		if (mProgressWheel != null) {
			spinProgressWheel();
		}
	}

	private void spinProgressWheel() {
		if (mProgressWheel != null) {
			mProgressWheel.setVisibility(View.VISIBLE);
			// Linear mode, an instant jump to 1/11, then an animated run toward just under full.
			// setCallback routes progress reports to onProgressUpdate.
			mProgressWheel.setLinearProgress(true);
			mProgressWheel.setInstantProgress((float) PROGRESS_WHEEL_PROGRESS
					/ (float) PROGRESS_WHEEL_DURATION);
			mProgressWheel.setSpinSpeed((float) PROGRESS_WHEEL_PROGRESS
					/ (float) PROGRESS_WHEEL_DURATION);
			mProgressWheel.setProgress(1 - 0.000001f);
			mProgressWheel.setCallback(this);
		}
	}

	@Override
	public void onProgressUpdate(float progress) {
		// The wheel is restarted only when the reported progress compares exactly equal to 1f.
		// This keeps it cycling until stopSpinning is called from pause, reset or setLoading.
		if (Float.compare(1f, progress) == 0) {
			spinProgressWheel();
		}
	}

	@Override
	public void pause() {
		if (mPlayToggleButton != null) {
			mPlayToggleButton.setChecked(false);
		}

		if (mProgressWheel != null) {
			mProgressWheel.stopSpinning();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mPlayToggleButton) {
			// Play/pause is forwarded with this fragment's type, whatever the checks below decide.
			mCommonOperationListener.onPlayOrPauseClicked(getType());
		}

		Activity activity = getActivity();
		// Previous and next are sent only while the activity's state is this BBC type and the cube
		// manager knows the serial. The cast requires the host activity to be a HomePage.
		if (activity != null
				&& ((HomePage) activity).getmState() == getType()
				&& CubesManager.getInstance().getCubeBySn(mCubeSn) != null) {
			if (v == mPreviousSongButton) {
				CubesManager.getInstance().sPrev(mCubeSn, null);
			} else if (v == mNextSongButton) {
				CubesManager.getInstance().sNext(mCubeSn, null);
			}
		}
	}
}
