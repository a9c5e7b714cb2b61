/*
 * Shows the slumber song list for the current cube and marks the track the cube is playing. It
 * fills the list from the song list cached on the cube's model, then asks the cube for a fresh
 * one. A reply is stored back on the model and reloaded into the same item list the adapter holds.
 * Play-status events for this cube's serial, including the last sticky one delivered on
 * registration, set or clear the adapter's highlighted song. Tapping a song plays it, first
 * switching the cube to the slumber source when it is on another.
 */
package com.talsaro.sugrcube;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talsaro.sugrcube.event.PlayInfoEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SlumberDetailPage extends BasePage {
    private static final String TAG = SlumberDetailPage.class.getSimpleName();

    private ListView mSongListView;
    /**
     * The one list instance the adapter holds; it is refilled in place and never replaced, so
     * notifyDataSetChanged sees the new contents.
     */
    private List<SongItem> mItems;
    private UniversalSongListAdapter mAdapter;
    private ProgressBar mProgressBar;

    /**
     * Latest play status for this cube; it is null until the first matching event, and while null
     * a tap switches the source before playing.
     */
    private PlayStatus mPlayStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slumber_song_list_fragment);

        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("");

        ImageButton arrowDownButton = (ImageButton) findViewById(R.id.arrowDownButton);
        arrowDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the page directly, while the toolbar navigation goes through
                // onBackPressed.
                finish();
            }
        });

        mSongListView = (ListView) findViewById(R.id.songListView);
        mItems = new ArrayList<>();
        // Filled from the cached model before the adapter exists, so the first draw shows cached
        // songs without waiting for the fetch.
        loadSongList();
        mAdapter = new UniversalSongListAdapter(this, mItems);
        mSongListView.setAdapter(mAdapter);
        mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final SongItem item = mItems.get(position);
                onSongSelected(item);
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Registered after the adapter is built, because a sticky play-status event is delivered
        // at once and updateListView then calls the adapter.
        EventBus.getDefault().registerSticky(this);

        fetchSongList();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the sticky registration in onCreate, so the bus stops delivering events to a
        // destroyed page.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        // Events for other cubes are ignored, and if no serial is set, every event is.
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            mPlayStatus = event.getPlayStatus();
            updateListView(mPlayStatus);
        }
    }

    private void updateListView(PlayStatus playStatus) {
        if (playStatus != null) {
            // play type 4 is the slumber source
            if ((playStatus.mType == PlayStatus.TYPE_SLUMBER) && (playStatus.mSongId != null)) {
                // Song ids arrive as strings: "12" marks song 12 with the reported play state,
                // while a non-numeric id leaves the highlight unchanged because parseInt throws
                // before setStat runs.
                int id = 0;
                try {
                    id = Integer.parseInt(playStatus.mSongId);
                    mAdapter.setStat(id, playStatus.mPlayStat);
                } catch(NumberFormatException ignore) {
                }
            } else {
                // A non-slumber source clears any highlight; a slumber status with no song id also
                // lands here.
                mAdapter.resetStat();
            }
        }

    }

    private void onSongSelected(final SongItem item) {
        if ((mPlayStatus != null) && (mPlayStatus.mType == PlayStatus.TYPE_SLUMBER)) {
            playSong(item.getSongId());
        } else {
            // On success the chosen song plays on the newly set source; on failure the tap has no
            // effect.
            CubesManager.getInstance().sType(mCubeSn, CubeModel.MusicFM.slumber, false, new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject response) {
                    playSong(item.getSongId());
                }

                @Override
                public void failureCallback(int retCode) {
                }
            });
        }
    }

    private void playSong(int songId) {
        CubesManager.getInstance().sPlay(mCubeSn, songId, null);
    }

    private void fetchSongList() {
        // The spinner appears only when nothing was cached, so a cached list refreshes silently.
        if (isEmptyList()) {
            showProgressBar(true);
        }
        CubesManager.getInstance().sGetSongList(mCubeSn, CubeModel.MusicFM.slumber, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject response) {
                ArrayList<SongItem> list = JsonManager.parseLocalSongList(response);
                // The model is updated on the callback's thread, then the list is reloaded from it
                // on the UI thread, where a ListView adapter's data has to change.
                if (list != null) {
                    updateCubeModel(list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadSongList();
                            updateListView();
                        }
                    });
                }
                // Any reply hides the spinner, whether or not parsing produced a list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar(false);
                    }
                });
            }

            @Override
            public void failureCallback(int retCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar(false);
                    }
                });
            }
        });
    }

    private void updateCubeModel(ArrayList<SongItem> list) {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null) {
            cube.setSlumberSongList(list);
        }
    }

    private void loadSongList() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if ((cube != null) && (mItems != null)) {
            mItems.clear();
            mItems.addAll(cube.getSlumberSongList());
        }
    }

    private boolean isEmptyList() {
        return ((mItems == null) || (mItems.isEmpty()));
    }

    private void showProgressBar(boolean visible) {
        if (mProgressBar != null) {
            if (visible) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else
                mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the spinner as well as redrawing rows, so the success path leaves it gone even before
     * the trailing hide runs.
     */
    private void updateListView() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
