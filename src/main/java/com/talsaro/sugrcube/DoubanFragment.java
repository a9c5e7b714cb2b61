/*
 * Shows the Douban playback state of one selected cube and sends the user's play, discard, heart
 * and next commands to it. onCreateView reads the cube serial from the arguments, binds the views
 * and subscribes to the EventBus. CubeSelectionEvent retargets the serial. A PlayInfoEvent for
 * that serial either fills the views through setView or clears them through reset when another
 * source is playing. mCurrentCoverUrl is shared by setView and setCover so an unchanged cover is
 * not downloaded twice. isFavourite is shared by setFavourite, the heart click and updateHeart.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.CircleImageView;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DoubanFragment extends BaseFragment implements MainFragmentImpl, View.OnClickListener {

    private static final String TAG = DoubanFragment.class.getSimpleName();

    public final static String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";

    private CircleImageView mCoverImageView;

    private ProgressWheel mProgressWheel;

    private TextView mSingerNameTextView;

    private TextView mSongNameTextView;

    private ToggleButton mPlayToggleButton;

    private ImageButton mDiscardSongButton;

    private ImageButton mFavSongButton;

    private ImageButton mNextSongButton;

    /**
     * Heart state shown on the button. Each status overwrites it through setFavourite; a heart
     * click changes it only after the server answers OK.
     */
    private boolean isFavourite = false;

    private CubeModel.MusicFM type = CubeModel.MusicFM.douban;

    /**
     * URL of the cover last requested. setView compares against it to skip a repeat download.
     * reset and a failed download clear it, so the next status fetches the cover again.
     */
    private String mCurrentCoverUrl;

    /**
     * Song id from the latest status. It stays null until the first Douban status arrives, and
     * while it is null the heart button sends nothing.
     */
    private String mSongId;

    /**
     * Serial of the followed cube, taken from the arguments and replaced by each
     * CubeSelectionEvent; while it is null every PlayInfoEvent is ignored.
     */
    protected String mCubeSn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            mCubeSn = args.getString(EXTRA_CUBE_SN);
        }

        View rootView = inflater.inflate(R.layout.douban_fragment, container, false);

        mCoverImageView = (CircleImageView) rootView.findViewById(R.id.cover_image);
        mCoverImageView.setImageResource(R.drawable.douban_default_cover);

        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);

        mPlayToggleButton = (ToggleButton) rootView.findViewById(R.id.play_or_pause);
        mPlayToggleButton.setOnClickListener(this);

        mSingerNameTextView = (TextView) rootView.findViewById(R.id.singer_name);
        mSongNameTextView = (TextView) rootView.findViewById(R.id.song_name);

        mDiscardSongButton = (ImageButton) rootView.findViewById(R.id.discard_song);
        mDiscardSongButton.setOnClickListener(this);

        mFavSongButton = (ImageButton) rootView.findViewById(R.id.favourite_song);
        mFavSongButton.setOnClickListener(this);

        mNextSongButton = (ImageButton) rootView.findViewById(R.id.next_song);
        mNextSongButton.setOnClickListener(this);

        // registerSticky delivers the most recent stored selection and play events at once.
        // Registering only after the views are bound lets that first status reach them instead of
        // waiting for the next broadcast.
        EventBus.getDefault().registerSticky(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a recreated view does not register the
        // same subscriber twice, which EventBus rejects.
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    /**
     * Only retargets the filter; the views keep the previous cube's content until a PlayInfoEvent
     * carrying the new serial arrives.
     */
    public void onEventMainThread(CubeSelectionEvent event) {
        mCubeSn = event.getSerialNum();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        // Events for other cubes or without a play status are dropped. A status for this cube from
        // a non-Douban source clears the views.
        if (mCubeSn != null && mCubeSn.equals(event.getSn()) && event.getPlayStatus() != null) {
            // type 1: douban
            if (event.getPlayStatus().mType == PlayStatus.TYPE_DOUBAN) {
                setView(event.getPlayStatus());
            } else {
                this.reset();
            }
        }
    }

    /**
     * The title is kept when the status carries none, while a null artist blanks the artist line.
     * Progress starts only for a playing status with valid progress. Buffering shows the loading
     * text and paused stops the wheel; any other state leaves the wheel and toggle as they were.
     */
    private void setView(PlayStatus playStatus) {
        setSongTitle(playStatus.mTitle);
        setArtist(playStatus.mArtist);

        // show progress only while playing (0).
        if (playStatus.mPlayStat == PlayStatus.STAT_PLAYING && playStatus.isValidProgress()) {
            setAutoProgress(playStatus.mDuration, playStatus.mPosition);
        }

        // 2: buffering, 1: paused
        if (playStatus.mPlayStat == PlayStatus.STAT_BUFFERING) {
            setLoading();
        } else if (playStatus.mPlayStat == PlayStatus.STAT_PAUSED) {
            pause();
        }

        // Recording the URL right after starting the download stops a second status with the same
        // URL from starting another fetch while the first is in flight. For example, two statuses
        // naming one URL trigger one download.
        if (playStatus.mCoverUrl != null && !playStatus.mCoverUrl.equals(mCurrentCoverUrl)) {
            setCover(playStatus.mCoverUrl);

            mCurrentCoverUrl = playStatus.mCoverUrl;
        }

        setFavourite(playStatus.mIsLike);

        setSongId(playStatus.mSongId);
    }

    @Override
    public CubeModel.MusicFM getType() {
        return type;
    }

    @Override
    public void reset() {
        // Returns every view to the idle look. The null checks let this run before onCreateView
        // has bound the views. Clearing mCurrentCoverUrl makes the next Douban status download its
        // cover again.
        if (mFavSongButton != null) {
            mFavSongButton.setBackgroundResource(R.drawable.douban_like_normal);
        }

        if (mSingerNameTextView != null) {
            mSingerNameTextView.setText("");
        }

        if (mSongNameTextView != null) {
            mSongNameTextView.setText("");
        }

        if (mCoverImageView != null) {
            mCoverImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.douban_default_cover));
        }
        mCurrentCoverUrl = null;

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
            mProgressWheel.setInstantProgress((float) progress / duration);
            mProgressWheel.setSpinSpeed(1.f / duration);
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
    public void setCover(String coverUrl) {
        // The download runs on a new thread and the result is applied on the main thread. Any
        // failure to connect or decode is swallowed and passes null to setImageBitmap; the cover
        // is then fetched again with the next status.
        Observable.just(coverUrl).subscribeOn(Schedulers.newThread()).map(new Func1<String, Bitmap>() {

            @Override
            public Bitmap call(String coverUrl) {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(coverUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                } catch (Exception e) {
                    // do nothing
                } finally {
                    // Also closes the stream and the socket.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return bitmap;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {

            @Override
            public void call(Bitmap bitmap) {
                if (mCoverImageView != null) {
                    mCoverImageView.setImageBitmap(bitmap);
                }
                if (bitmap == null) {
                    mCurrentCoverUrl = null;
                }
            }
        });
    }

    @Override
    public void setSongTitle(String title) {
        // A null title keeps the previous text, unlike setArtist, which blanks on null.
        if (title != null && mSongNameTextView != null) {
            mSongNameTextView.setText(title);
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
    public void setSongId(String songId) {
        mSongId = songId;
    }

    @Override
    public void onClick(View v) {
        if (v == mPlayToggleButton) {
            mCommonOperationListener.onPlayOrPauseClicked(getType());
        }

        Activity activity = getActivity();
        if (activity != null && ((HomePage) activity).getmState() == getType()) {
            if (v == mDiscardSongButton) {
                // Discard and next send no callback; the views change only when the following
                // PlayInfoEvent arrives.
                CubesManager.getInstance().sBanDouban(mCubeSn, null);
            } else if (v == mFavSongButton) {
                if (mSongId != null) {
                    // Requests the opposite of the shown state. isFavourite itself changes only
                    // inside the success callback when the result is OK.
                    final boolean isFav = !isFavourite; // reverse
                    CubesManager.getInstance().sHeartDouban(mCubeSn, isFav, mSongId,
                            new ServiceConnection.CommandCallback() {

                                @Override
                                public void successCallback(JSONObject jsonObject) {
                                    JsonManager.JsonResult r = JsonManager.parseUniversalResult(jsonObject);

                                    if (r.result == JsonManager.JsonResult.RESULT_OK) {
                                        isFavourite = isFav;
                                        if (getActivity() != null) {
                                            // runOnUiThread lets the callback arrive on any thread
                                            // while the button is still redrawn on the UI thread;
                                            // the state was already written just above.
                                            getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    updateHeart();
                                                }
                                            });
                                        }
                                    }

                                    DebugUtils.d(TAG, "");
                                }

                                @Override
                                public void failureCallback(int errorCode) {
                                }
                            });

                    // Redraws the current, still unchanged heart right after sending. The flip
                    // appears only once the success callback runs, and a later status can
                    // overwrite it through setFavourite.
                    updateHeart();
                }
            } else if (v == mNextSongButton) {
                CubesManager.getInstance().sNext(mCubeSn, null);
            }
        }
    }

    private void updateHeart() {
        if (mFavSongButton != null) {
            if (isFavourite) {
                mFavSongButton.setBackgroundResource(R.drawable.douban_like_pressed);
            } else {
                mFavSongButton.setBackgroundResource(R.drawable.douban_like_normal);
            }
        }
    }

    /**
     * A status value replaces any locally toggled state.
     */
    public void setFavourite(boolean isFav) {
        isFavourite = isFav;
        updateHeart();
    }

}
