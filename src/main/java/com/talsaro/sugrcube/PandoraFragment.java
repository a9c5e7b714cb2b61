/*
 * Shows Pandora playback for one cube: title, artist, cover, like state and a progress wheel, plus
 * play/pause, like, dislike and next buttons. Sticky EventBus events drive it. A
 * CubeSelectionEvent picks which cube serial to follow, and each PlayInfoEvent for that serial
 * either fills the view through setView or, when another source is playing, clears it through
 * reset. Button presses go out through the inherited play/pause listener or as CubesManager
 * commands keyed by that serial and the current song id. The subscription lasts from onCreateView
 * to onDestroyView, so the two must stay paired.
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

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.CircleImageView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PandoraFragment extends BaseFragment implements MainFragmentImpl, View.OnClickListener {

    /**
     * Argument key under which the cube serial is passed; read in onCreateView.
     */
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    /**
     * Returned by getType and compared with the host activity's state in onClick to decide whether
     * the action buttons apply.
     */
    private CubeModel.MusicFM type = CubeModel.MusicFM.pandora;

    private CircleImageView mCoverImageView;
    private ProgressWheel mProgressWheel;
    private ToggleButton mPlayToggleButton;
    private TextView mSingerNameTextView;
    private TextView mSongNameTextView;
    private ImageButton mDislikeSongButton;
    private ImageButton mLikeSongButton;
    private ImageButton mNextSongButton;

    /**
     * Serial of the cube whose play info is shown and to which commands are sent; seeded from the
     * arguments, then replaced by each CubeSelectionEvent.
     */
    private String mCubeSn;
    /**
     * URL of the last cover requested, set when the download starts rather than when it ends, so
     * repeated play info with the same URL starts no new download.
     */
    private String mCurrentCoverUrl;
    /**
     * Song id and like flag from the latest Pandora play info; onClick needs the id for like and
     * dislike and skips a like when the flag is already set.
     */
    private String mSongId;
    private boolean isLike;

    public PandoraFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
        }

        View rootView = inflater.inflate(R.layout.pandora_fragment, container, false);

        mCoverImageView = (CircleImageView)rootView.findViewById(R.id.cover_image);
        mCoverImageView.setImageResource(R.drawable.pandora_default_cover);

        mProgressWheel = (ProgressWheel)rootView.findViewById(R.id.progress_wheel);

        mPlayToggleButton = (ToggleButton)rootView.findViewById(R.id.play_or_pause);
        mPlayToggleButton.setOnClickListener(this);

        mSingerNameTextView = (TextView)rootView.findViewById(R.id.singer_name);
        mSongNameTextView = (TextView)rootView.findViewById(R.id.song_name);

        mDislikeSongButton = (ImageButton)rootView.findViewById(R.id.dislike_song);
        mDislikeSongButton.setOnClickListener(this);

        mLikeSongButton = (ImageButton)rootView.findViewById(R.id.like_song);
        mLikeSongButton.setOnClickListener(this);

        mNextSongButton = (ImageButton)rootView.findViewById(R.id.next_song);
        mNextSongButton.setOnClickListener(this);

        // A sticky registration delivers the last posted CubeSelectionEvent and PlayInfoEvent at
        // once, so the view fills in without waiting for the next update, and the selection may
        // replace the serial read from the arguments.
        EventBus.getDefault().registerSticky(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // EventBus refuses a second registration of the same subscriber, so unregistering here is
        // what lets onCreateView register again when the view is recreated.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    public void onEventMainThread(CubeSelectionEvent event) {
        mCubeSn = event.getSerialNum();
    }

    public void onEventMainThread(PlayInfoEvent event) {

        // Events for other cubes, and events without a play status, are dropped outright, so they
        // neither update nor clear the view.
        if (mCubeSn != null && mCubeSn.equals(event.getSn()) && event.getPlayStatus() != null) {
            // type 2 is Pandora playback
            if (event.getPlayStatus().mType == PlayStatus.TYPE_PANDORA) {
                setView(event.getPlayStatus());
            } else {
                reset();
            }
        }
    }

    /**
     * The title is set before the buffering check so that setLoading can overwrite it with the
     * loading text. A playing status with valid progress restarts the wheel from the reported
     * position, while buffering or paused stops it; any other state leaves the wheel and toggle as
     * they were.
     */
    private void setView(PlayStatus playStatus) {

        setSongTitle(playStatus.mTitle);
        setArtist(playStatus.mArtist);

        if (playStatus.mPlayStat == PlayStatus.STAT_PLAYING && playStatus.isValidProgress()) {
            setAutoProgress(playStatus.mDuration, playStatus.mPosition);
        }
        if (playStatus.mPlayStat == PlayStatus.STAT_BUFFERING) {
            setLoading();
        } else if (playStatus.mPlayStat == PlayStatus.STAT_PAUSED) {
            pause();
        }
        // A null URL keeps the current picture.
        if (playStatus.mCoverUrl != null && !playStatus.mCoverUrl.equals(mCurrentCoverUrl)) {
            setCover(playStatus.mCoverUrl);
            mCurrentCoverUrl = playStatus.mCoverUrl;
        }

        setSongId(playStatus.mSongId);
        setThumbUp(playStatus.mIsLike);
    }

    @Override
    public CubeModel.MusicFM getType() {
        return type;
    }

    /**
     * Each view is null-checked so the call does nothing harmful before onCreateView has inflated
     * them. The song id and like flag are left as they were.
     */
    public void reset() {
        if (mLikeSongButton != null) {
            mLikeSongButton.setBackgroundResource(R.drawable.pandora_like_normal);
        }
        if (mSingerNameTextView != null) {
            mSingerNameTextView.setText("");
        }
        if (mSongNameTextView != null) {
            mSongNameTextView.setText("");
        }
        if (mCoverImageView != null) {
            mCoverImageView.setImageResource(R.drawable.pandora_default_cover);
        }
        // Forgotten with the cover shown, so the same cover is fetched again when Pandora resumes.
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
            mProgressWheel.setInstantProgress((float) progress / (float) duration);
            mProgressWheel.setSpinSpeed(1 / (float) duration);
            // Targets just under a full circle so the wheel keeps advancing from the instant
            // progress for the rest of the track.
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

        Observable.just(coverUrl)
                .subscribeOn(Schedulers.newThread())
                .map(new Func1<String, Bitmap>() {
                    @Override
                    public Bitmap call(String coverUrl) {
                        Bitmap bitmap = null;
                        HttpURLConnection connection = null;
                        try {
                            URL url = new URL(coverUrl);
                            connection = (HttpURLConnection)url.openConnection();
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
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        if (mCoverImageView != null) {
                            mCoverImageView.setImageBitmap(bitmap);
                        }
                    }
                });
    }

    @Override
    public void setSongTitle(String title) {
        // A null title keeps the previous text, unlike setArtist, which blanks it.
        if (title != null && mSongNameTextView != null) {
            mSongNameTextView.setText(title);
        }
    }

    @Override
    public void setArtist(String artist) {
        if (mSingerNameTextView != null) {
            if (artist == null) {
                mSingerNameTextView.setText("");
            } else {
                mSingerNameTextView.setText(artist);
            }
        }
    }

    public void setSongId(String songId) {
        mSongId = songId;
    }

    @Override
    public void onClick(View v) {
        // Play/pause is forwarded without the checks below; it then falls through them but matches
        // none of the command branches.
        if (v == mPlayToggleButton) {
            mCommonOperationListener.onPlayOrPauseClicked(getType());
        }

        Activity activity = getActivity();
        if (activity == null) return;
        // Like, dislike and next are sent only while the host activity is in Pandora mode and the
        // followed cube is known to CubesManager.
        if (((HomePage)activity).getmState() != getType()) return;
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube == null) return;

        if (v == mDislikeSongButton) {
            if (mSongId != null) {
                CubesManager.getInstance().sPandoraBan(mCubeSn, mSongId, null);
            }
        } else if (v == mLikeSongButton) {
            // Dislike needs only a song id and next needs neither. All three pass a null callback,
            // so nothing here reacts to their outcome.
            if (mSongId != null && !isLike) {
                CubesManager.getInstance().sPandoraLike(mCubeSn, mSongId, null);
            }
        } else if (v == mNextSongButton) {
            CubesManager.getInstance().sNext(mCubeSn, null);
        }
    }

    private void updateThumbUp() {
        if (mLikeSongButton != null) {
            if (isLike) {
                mLikeSongButton.setBackgroundResource(R.drawable.pandora_like_pressed);
            } else {
                mLikeSongButton.setBackgroundResource(R.drawable.pandora_like_normal);
            }
        }
    }

    /**
     * Stores the flag used by the like guard in onClick and redraws the like button to match.
     */
    public void setThumbUp(boolean isLike) {
        this.isLike = isLike;
        updateThumbUp();
    }
}
