/*
 * Shows playback for the local-music source of one cube: title, artist, a progress wheel, and
 * play, previous, next and repeat controls. The cube serial comes from the EXTRA_CUBE_SN argument
 * and can later be replaced by a CubeSelectionEvent. PlayInfoEvents for that serial drive setView
 * or reset, which write to the views. Clicks go out as cube commands through CubesManager, except
 * play/pause, which goes to mCommonOperationListener. Event handlers are registered in
 * onCreateView and unregistered in onDestroyView, so they only run while the views exist.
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

import org.json.JSONObject;

/**
 * 本地电台播放界面
 */
public class LocalFmFragemt extends BaseFragment implements MainFragmentImpl, View.OnClickListener {
	
	public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
	
    private static final String TAG = LocalFmFragemt.class.getSimpleName();   
    private CircleImageView mCoverImageView;
    private ProgressWheel mProgressWheel;
    private ToggleButton mPlayToggleButton;
    private TextView mSingerNameTextView;
    private TextView mSongNameTextView;    
    private ImageButton mPreviousSongButton;
    private ImageButton mNextSongButton;
    private ImageButton mRepeatSongButton;
    
            
    /**
     * Serial of the cube whose events this screen shows and whose commands it sends. It is null
     * until set from the arguments or a CubeSelectionEvent, and while it is null every
     * PlayInfoEvent is dropped.
     */
    private String mCubeSn;
    /**
     * Fixed as local. getType returns it, and onClick compares it with the host activity's state
     * to decide whether transport clicks apply.
     */
    private CubeModel.MusicFM type = CubeModel.MusicFM.local;

   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	if (getArguments() != null) {   			
    		mCubeSn = getArguments().getString(EXTRA_CUBE_SN);    		
    	}

        View rootView = inflater.inflate(R.layout.local_fm_fragment, container, false);

        mCoverImageView = (CircleImageView)rootView.findViewById(R.id.cover_image);
        mCoverImageView.setImageResource(R.drawable.normal_default_cover);

        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);

        mPlayToggleButton = (ToggleButton) rootView.findViewById(R.id.play_or_pause);
        mPlayToggleButton.setOnClickListener(this);

        mSingerNameTextView = (TextView) rootView.findViewById(R.id.singer_name);
        mSongNameTextView = (TextView) rootView.findViewById(R.id.song_name);
        
        mPreviousSongButton = (ImageButton) rootView.findViewById(R.id.previous_song);
        mPreviousSongButton.setOnClickListener(this);
        
        mNextSongButton= (ImageButton) rootView.findViewById(R.id.next_song);
        mNextSongButton.setOnClickListener(this);
        
        mRepeatSongButton = (ImageButton) rootView.findViewById(R.id.repeat_song);
        mRepeatSongButton.setOnClickListener(this);

        // Sticky registration delivers the last posted events right away, so the screen shows the
        // current state without waiting for a new event. It comes after the view lookups because
        // setView and reset write to those views.
        EventBus.getDefault().registerSticky(this);
        
        return rootView;
    }


	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so handlers never write into a torn-down
		// view hierarchy and a recreated view does not register twice.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}
    
    
    public void onEventMainThread(CubeSelectionEvent event) {
		// Only the serial changes here; the shown title and progress stay until a PlayInfoEvent
		// for the new cube arrives.
		mCubeSn = event.getSerialNum();    	
    }
 
    public void onEventMainThread(PlayInfoEvent event) {
    	// Events for other cubes, and any event while no cube is known, are ignored.
    	if (mCubeSn == null || !mCubeSn.equals(event.getSn())) {
    		return;
    	}
    	
    	if (event.getPlayStatus() == null) {
    		return;
    	}
    	
    	// type 0: local music
    	if (event.getPlayStatus().mType == PlayStatus.TYPE_LOCAL) {
    		setView(event.getPlayStatus());
    	} else {
    		// Any other source playing on the cube clears this screen, so stale local track info
    		// does not stay on display.
    		reset();
    	}
    }
    
    private void setView(PlayStatus playStatus) {
    	// Title and artist are written first. A buffering status then overwrites them through
    	// setLoading, which blanks the artist and puts the loading text in the title.
    	setSongTitle(playStatus.mTitle);
    	setArtist(playStatus.mArtist);
    	// A playing status without valid progress leaves the wheel as it was.
    	if (playStatus.mPlayStat == PlayStatus.STAT_PLAYING) {
    		if (playStatus.isValidProgress()) {
    			setAutoProgress(playStatus.mDuration, playStatus.mPosition);
    		}
    	}
    	if (playStatus.mPlayStat == PlayStatus.STAT_BUFFERING) {
    		setLoading();
    	} else if (playStatus.mPlayStat == PlayStatus.STAT_PAUSED) {
    		pause();
    	}
    	
    	// The repeat button's background is the only display of the repeat mode, and it is set on
    	// every update.
    	if (playStatus.mRepeatMode == PlayStatus.MODE_REPEAT_ONE) {
    		mRepeatSongButton.setBackgroundResource(R.drawable.btn_repeat_pressed);
        } else {
        	mRepeatSongButton.setBackgroundResource(R.drawable.btn_repeat_normal);
        }
    }

    @Override
	public CubeModel.MusicFM getType() {
		return type;
	}


	@Override
	public void reset() {
		// Each view is null-checked because reset is public and can be called before onCreateView
		// has looked the views up.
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
	public void setLoading() {
		if (mSingerNameTextView != null) {
    		mSingerNameTextView.setText("");
    	}
    	if (mSongNameTextView != null) {
    		mSongNameTextView.setText(getString(R.string.loading));
    	}    	
    	if (mProgressWheel != null) {
    		// While loading, the wheel is stopped rather than spun, and the play toggle is left
    		// unchanged.
    		mProgressWheel.stopSpinning();
    	}		
	}


	@Override
	public void setAutoProgress(Integer duration, Integer progress) {
		if (mPlayToggleButton != null) {
    		mPlayToggleButton.setChecked(true);
    	}
    	if (mProgressWheel != null) {
    		mProgressWheel.setLinearProgress(true);
    		// The wheel starts at position divided by duration and then spins toward full at
    		// 1/duration. For example, duration 200 and position 50 give an instant progress of
    		// 0.25 and a spin speed of 0.005.
    		mProgressWheel.setInstantProgress((float)progress.intValue() / duration.intValue());
    		mProgressWheel.setSpinSpeed(1.0f / duration.intValue());
    		// A target just under 1 makes the wheel animate on its own from the current point, so
    		// no further progress updates are pushed to it.
    		mProgressWheel.setProgress(0.999999f);//auto progress    		    		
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
	public void setCover(String urlString) {

	}


	@Override
	public void setSongTitle(String songTitle) {
		if (mSongNameTextView != null) {
            if (songTitle != null) {
                mSongNameTextView.setText(songTitle);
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
	public void setSongId(String songId) {}


	@Override
	public void onClick(View v) {
    	
    	// Play/pause is forwarded before the state check below, so it works whichever source the
    	// host activity is showing.
    	if (v == mPlayToggleButton) {
    		mCommonOperationListener.onPlayOrPauseClicked(getType());
    	}
    	
    	Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Previous, next and repeat only act when the host activity's current state equals this
		// fragment's type. The cast assumes the host is a HomePage.
		if (((HomePage)activity).getmState() != getType()) {
			return;
		}
    	
    	if (v == mPreviousSongButton) {
    		CubesManager.getInstance().sPrev(mCubeSn, null);
    	} else if (v == mNextSongButton) {
    		CubesManager.getInstance().sNext(mCubeSn, null);
    	} else if (v == mRepeatSongButton) {
    		CubesManager.getInstance().sLoop(mCubeSn, new ServiceConnection.CommandCallback() {			
				@Override
				public void successCallback(JSONObject object) {	
					// After the loop command succeeds, the cube is asked for its event. The repeat
					// button itself only changes in setView, from a PlayInfoEvent.
					CubesManager.getInstance().sRequestEvent(mCubeSn, null);
				
				}
				@Override
				public void failureCallback(int error) {
					
				}
			});
    	}   	
    }

}
