/*
 * Shows the cube's radio songs as a flat list and plays the one tapped. onCreate fills mItems from
 * the list cached on the cube and then always asks the cube for a fresh list. A successful parse
 * is stored back on the cube and copied into mItems on the UI thread before the adapter redraws.
 * PlayInfoEvent messages for this cube keep the current play state, which marks the playing row
 * and also decides whether a tap must first switch the cube to BBC radio.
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

public class RadioDetailPage extends BasePage {
    private static final String TAG = RadioDetailPage.class.getSimpleName();
    private ListView mSongListView;
    private ProgressBar mProgressBar;
    private UniversalSongListAdapter mAdapter;
    /**
     * Shared with the adapter; loadSongList refills this same list in place.
     */
    private List<SongItem> mItems;

    private PlayStatus mPlayStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radio_song_list_fragment);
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
                finish();
            }
        });

        mSongListView = (ListView) findViewById(R.id.songListView);
        // mItems is created before loadSongList, which skips the copy while it is null.
        mItems = new ArrayList<>();
        loadSongList();
        mAdapter = new UniversalSongListAdapter(this, mItems);
        mSongListView.setAdapter(mAdapter);
        mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView has no headers, so position indexes mItems directly.
                final SongItem item = mItems.get(position);
                onSongSelected(item);
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Sticky registration delivers the last PlayInfoEvent at once, so mAdapter must already
        // exist here.
        EventBus.getDefault().registerSticky(this);
        // The cube is queried on every creation, even when cached songs are already listed.
        fetchSongList();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            mPlayStatus = event.getPlayStatus();
            updateListView(mPlayStatus);
        }
    }

    private void updateListView(PlayStatus playStatus) {
        // A null status changes nothing. A BBC status with a numeric id marks that song, a
        // non-numeric id is ignored, and any other type clears the marks.
        if (playStatus != null) {
            if (playStatus.mType == PlayStatus.TYPE_BBC && playStatus.mSongId != null) {
                try {
                    int id = Integer.parseInt(playStatus.mSongId);
                    mAdapter.setStat(id, playStatus.mPlayStat);
                } catch (NumberFormatException e) {
                    // ignored
                }
            } else {
                mAdapter.resetStat();
            }
        }
    }

    private void onSongSelected(final SongItem item) {
        // Plays at once in BBC mode; otherwise it switches the cube to bbcradio first and plays
        // only after the switch succeeds.
        if (mPlayStatus != null && mPlayStatus.mType == PlayStatus.TYPE_BBC) {
            playSong(item.getSongId());
        } else {
            CubesManager.getInstance().sType(mCubeSn,
                    CubeModel.MusicFM.bbcradio,
                    false,
                    new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject jsonObject) {
                            playSong(item.getSongId());
                        }

                        @Override
                        public void failureCallback(int errorCode) {

                        }
                    });
        }
    }

    private void playSong(int songId) {
        // Plays by numeric song id with a null callback, so the outcome is not reported here.
        CubesManager.getInstance().sPlay(mCubeSn, songId, null);
    }

    private void fetchSongList() {
        // The spinner appears only when nothing is listed yet. It is hidden after any callback,
        // even when parsing gave null.
        if (isEmptyList()) {
            showProgressBar(true);
        }
        CubesManager.getInstance().sGetRadioStationsList(mCubeSn,
                new ServiceConnection.CommandCallback() {

                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        ArrayList<SongItem> list = JsonManager.parseRadioSongList(jsonObject);
                        // A null parse result keeps the current rows.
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
                        // Queued after the refresh, so the spinner hides once the new rows are in
                        // place.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgressBar(false);
                            }
                        });
                    }

                    @Override
                    public void failureCallback(int errorCode) {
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
            cube.setRadioSongList(list);
        }
    }

    private void loadSongList() {
        // Replaces earlier rows with the cube's list; when no cube matches mCubeSn, the rows stay
        // as they are.
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null && mItems != null) {
            mItems.clear();
            mItems.addAll(cube.getRadioSongList());
        }
    }

    private boolean isEmptyList() {
        return mItems == null || mItems.isEmpty();
    }

    private void updateListView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showProgressBar(boolean visible) {
        if (mProgressBar != null) {
            if (visible) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
