/*
 * Lists the Pandora stations of the cube named by mCubeSn, and lets the user log in or out, browse
 * genres and add a station from a genre. A ViewFlipper holds three panes: the user's stations, the
 * genres, and the stations of one genre. The buttons and list taps move between the panes with
 * showNext and showPrevious, and backToUserList jumps straight to the first pane. Each pane's list
 * object is shared with its adapter, so the code clears and refills it in place and then notifies
 * the adapter. Requests go through CubesManager, and callbacks post their UI changes with
 * runOnUiThread. The user's station list is cached in CubeModel: it is shown from the cache first
 * and then refreshed, while PlayInfoEvent updates mark the playing station.
 */
package com.talsaro.sugrcube;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talsaro.sugrcube.event.PlayInfoEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 潘多拉音乐列表
 */

public class PandoraDetailPage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener, PandoraLoginDialog.PandoraLoginListener {

    private static final String TAG = PandoraDetailPage.class.getSimpleName();

    /**
     * mSongItems, mGenresItems and mStationItems are each assigned once in onCreate and handed to
     * their adapters. Later updates mutate them rather than replacing them, so the adapters keep
     * seeing the current data.
     */
    private ListView mUserSongListView;
    private List<PandoraStationItem> mSongItems;
    private PandoraSongListAdapter mSongListAdapter;

    private ListView mGenresListView;
    private List<PandoraGenresItem> mGenresItems;
    private PandoraGenresListAdapter mGenresLisAdapter;

    private ListView mStationListView;
    private List<PandoraStationItem> mStationItems;
    private PandoraSongListAdapter mStationListAdapter;

    private TextView mCreateStationTextView;
    private TextView mBackToUserListTextView;
    private TextView mBackToGenresListTextView;

    private ProgressBar mProgressBar;
    private ViewFlipper mViewFlipper;

    /**
     * Last play status received for this cube, null until the first event. onSongSelected uses it
     * to decide whether the cube must first be switched to Pandora.
     */
    private PlayStatus mPlayStatus;

    private ImageView mAvatarImageView;

    /**
     * Result of the last successful genre fetch, assigned in the success callback before the UI
     * runnable is posted. onItemClick reads the map to find the stations belonging to a tapped
     * genre.
     */
    private List<PandoraGenresItem> mTempGenresItems;
    private Map<PandoraGenresItem, List<PandoraStationItem>> mTempGenresMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pandora_song_list_fragment);
        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageButton arrowDownButton = (ImageButton) findViewById(R.id.arrowDownButton);
        arrowDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the page outright, whereas the toolbar navigation goes through
                // onBackPressed.
                finish();
            }
        });

        mAvatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        mAvatarImageView.setOnClickListener(this);
        // The icon comes from the cube's logged-in flag, which is looked up by mCubeSn.
        updateAvatar();

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

        mSongItems = new ArrayList<PandoraStationItem>();
        // Fills mSongItems from the CubeModel cache before the adapter is built, so cached
        // stations show at once. This also decides whether fetchSongList shows its spinner.
        loadSongList();
        mSongListAdapter = new PandoraSongListAdapter(this, mSongItems);
        mUserSongListView = (ListView) findViewById(R.id.song_list_view);
        mUserSongListView.setAdapter(mSongListAdapter);
        mUserSongListView.setOnItemClickListener(this);

        mGenresItems = new ArrayList<PandoraGenresItem>();
        mGenresLisAdapter = new PandoraGenresListAdapter(this, mGenresItems);
        mGenresListView = (ListView) findViewById(R.id.genres_listview);
        mGenresListView.setAdapter(mGenresLisAdapter);
        mGenresListView.setOnItemClickListener(this);

        mStationItems = new ArrayList<PandoraStationItem>();
        mStationListAdapter = new PandoraSongListAdapter(this, mStationItems);
        mStationListView = (ListView) findViewById(R.id.station_listview);
        mStationListView.setAdapter(mStationListAdapter);
        mStationListView.setOnItemClickListener(this);

        mCreateStationTextView = (TextView) findViewById(R.id.create_station_text);
        mCreateStationTextView.setOnClickListener(this);
        mBackToUserListTextView = (TextView) findViewById(R.id.back_to_song_list_text);
        mBackToUserListTextView.setOnClickListener(this);
        mBackToGenresListTextView = (TextView) findViewById(R.id.back_to_genres_list_text);
        mBackToGenresListTextView.setOnClickListener(this);

        // Runs only after every view and adapter exists, because its callbacks touch the song
        // list, its adapter and the progress bar.
        fetchSongList();

        // A sticky PlayInfoEvent can be delivered during registration, and handling it uses
        // mSongListAdapter, so this call must come after the adapters are created.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Events for other cubes are dropped, and so is every event while mCubeSn is null.
     */
    public void onEventMainThread(PlayInfoEvent event) {
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            mPlayStatus = event.getPlayStatus();
            updateListView(mPlayStatus);
        }
    }

    /**
     * A null status leaves the marks as they are. A Pandora status with a station id marks that
     * station with the play state, and any other status clears all marks.
     */
    private void updateListView(PlayStatus playstatus) {
        if (playstatus != null) {
            if (playstatus.mType == PlayStatus.TYPE_PANDORA && playstatus.mStationId != null) {
                mSongListAdapter.setStat(playstatus.mStationId, playstatus.mPlayStat);
            } else {
                mSongListAdapter.resetStat();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The flip to the genre pane happens only in the fetch's success runnable, so a failed
        // fetch leaves the user list on screen.
        if (v == mCreateStationTextView) {
            fetchGenresList();
            if (mViewFlipper != null) {
            }
        } else if (v == mBackToUserListTextView) {
            if (mViewFlipper != null) {
                mViewFlipper.showPrevious();
            }
        } else if (v == mBackToGenresListTextView) {
            if (mViewFlipper != null) {
                mViewFlipper.showPrevious();
            }
        } else if (v == mAvatarImageView) {
            // A tap toggles between logging out and logging in. A successful login comes back
            // through onPandoraLoginOk.
            if (isPandoraLoggedIn()) {
                showLogoutDialog();
            } else {
                showPandoraLoginDialog();
            }
        }
    }

    public void showPandoraLoginDialog() {
        PandoraLoginDialog dialog = new PandoraLoginDialog();
        Bundle b = new Bundle();
        // The dialog receives the cube serial under the "EXTRA_CUBE_SN" argument key.
        b.putString("EXTRA_CUBE_SN", mCubeSn);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), "PandoraLoginDialog");
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_pandoraFM);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed right after sending the request, without waiting for its
                // result.
                CubesManager.getInstance().sPandoraLogout(mCubeSn, new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
                        if (cubeModel != null) {
                            // The local logged-in flag is cleared only on success and only if the
                            // cube is still known. The runnable then refreshes the icon, empties
                            // every list and returns to the first pane.
                            cubeModel.setPandoraLoggedIn(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAvatar();
                                    resetAllListView();
                                    backToUserList();
                                }
                            });
                        }
                    }

                    @Override
                    public void failureCallback(int errorCode) {
                    }
                });
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Reads the flag again on every call, so it must run after any change to it, as on logout
     * success and in onPandoraLoginOk.
     */
    private void updateAvatar() {
        if (mAvatarImageView != null) {
            if (isPandoraLoggedIn()) {
                mAvatarImageView.setImageResource(R.drawable.pandora_login);
            } else {
                mAvatarImageView.setImageResource(R.drawable.btn_user_login_normal);
            }
        }
    }

    /**
     * Empties every backing list and the cached genre data, then notifies all three adapters so
     * the panes show empty.
     */
    private void resetAllListView() {
        if (mSongItems != null) {
            mSongItems.clear();
        }
        if (mGenresItems != null) {
            mGenresItems.clear();
        }
        if (mStationItems != null) {
            mStationItems.clear();
        }
        if (mTempGenresItems != null) {
            mTempGenresItems.clear();
        }
        if (mTempGenresMap != null) {
            mTempGenresMap.clear();
        }
        if (mSongListAdapter != null) {
            mSongListAdapter.notifyDataSetChanged();
        }
        if (mGenresLisAdapter != null) {
            mGenresLisAdapter.notifyDataSetChanged();
        }
        if (mStationListAdapter != null) {
            mStationListAdapter.notifyDataSetChanged();
        }
    }

    private boolean isPandoraLoggedIn() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        // An unknown cube counts as logged out.
        return cube != null && cube.isPandoraLoggedIn();
    }

    private void onSongSelected(PandoraStationItem pandoraStationItem) {
        // 如果正播放Pandora，恢复播放
        if (mPlayStatus != null && mPlayStatus.mType == PlayStatus.TYPE_PANDORA) {
            playSong(pandoraStationItem.getId());
        } else {
            // 否则，切换分类到Pandora再播放
            final PandoraStationItem item = pandoraStationItem;
            // The station plays only after the switch to Pandora succeeds, and a failed switch
            // drops the selection.
            CubesManager.getInstance().sType(mCubeSn, CubeModel.MusicFM.pandora, false, new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject jsonObject) {
                    playSong(item.getId());
                }

                @Override
                public void failureCallback(int errorCode) {
                }
            });
        }
    }

    /**
     * Station ids arrive as strings and are parsed to long, so "123" sends 123. A non-numeric id
     * is silently not played, and no callback is passed, so the result is not observed.
     */
    private void playSong(String sId) {
        try {
            long id = Long.parseLong(sId);
            CubesManager.getInstance().sPlayPandora(mCubeSn, id, null);
        } catch (NumberFormatException e) {

        }
    }

    /**
     * The spinner is shown only when nothing is cached, so a refresh does not cover entries
     * already on screen. It is hidden after any successful reply, even when parsing yields null,
     * and on failure.
     */
    private void fetchSongList() {
        if (isEmptyList()) {
            showProgressBar(true);
        }

        CubesManager.getInstance().sGetSongList(mCubeSn, CubeModel.MusicFM.pandora, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                // A null parse result leaves both the cache and the view unchanged, but the
                // spinner is still hidden below.
                List<PandoraStationItem> list = JsonManager.parsePandoraUserStationList(jsonObject);
                if (list != null) {
                    // The cache is written before the runnable is posted, so loadSongList copies
                    // the new list out of CubeModel.
                    updateCubeModel(list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadSongList();
                            updateSongListView();
                        }
                    });
                }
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

    private void fetchGenresList() {
        // 拉取电台流派列表，并显示到视图上
        CubesManager.getInstance().sFetchPandoraGenresList(mCubeSn, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                // The parser fills this fresh list and map. A false return discards them, and the
                // previous genre data and current pane stay.
                List<PandoraGenresItem> genresList = new ArrayList<PandoraGenresItem>();
                Map<PandoraGenresItem, List<PandoraStationItem>> map = new HashMap<PandoraGenresItem, List<PandoraStationItem>>();
                boolean b = JsonManager.parsePandoraStationList(jsonObject, genresList, map);
                if (b) {
                    //更新界面上的数据
                    mTempGenresItems = genresList;
                    mTempGenresMap = map;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateGenresListView(mTempGenresItems);
                            if (mViewFlipper != null) {
                                // Starting from the user list, this step lands on the genre pane.
                                mViewFlipper.showNext();
                            }
                        }
                    });
                }
            }

            @Override
            public void failureCallback(int errorCode) {

            }
        });
    }

    /**
     * If the cube is no longer known, the fetched list is dropped.
     */
    private void updateCubeModel(List<PandoraStationItem> list) {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null) {
            cube.setPandoraSongList(list);
        }
    }

    /**
     * Copies the cube's cached list into mSongItems in place. The caller must notify the adapter
     * afterwards, which onCreate achieves by building the adapter after this call.
     */
    private void loadSongList() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null) {
            if (mSongItems != null) {
                mSongItems.clear();
                mSongItems.addAll(cube.getPandoraSongList());
            }
        }
    }

    /**
     * Uses the same in-place refill as loadSongList, so the adapter's list reference stays valid.
     */
    private void updateGenresListView(List<PandoraGenresItem> items) {
        if (mGenresItems != null) {
            mGenresItems.clear();
            mGenresItems.addAll(items);
        }
        if (mGenresLisAdapter != null) {
            mGenresLisAdapter.notifyDataSetChanged();
        }
    }

    private boolean isEmptyList() {
        return mSongItems == null || mSongItems.isEmpty();
    }

    private void showProgressBar(boolean b) {
        if (mProgressBar != null) {
            if (b) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also hides the spinner, so a successful refresh removes it even before the separate hide
     * runnable in fetchSongList runs.
     */
    private void updateSongListView() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mSongListAdapter != null) {
            mSongListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mUserSongListView) {
            if (mSongItems != null) {
                // The position indexes the backing list directly, which works because each adapter
                // was built on that same list.
                PandoraStationItem pandoraStationItem = mSongItems.get(position);
                onSongSelected(pandoraStationItem);
            }
        } else if (parent == mGenresListView) {
            if (mGenresItems != null) {
                PandoraGenresItem pandoraGenresItem = mGenresItems.get(position);
                if (pandoraGenresItem != null && mTempGenresMap != null) {
                    // Stations come from the map of the last genre fetch, and a genre with no
                    // entry leaves the pane unchanged.
                    List<PandoraStationItem> items = mTempGenresMap.get(pandoraGenresItem);
                    if (items != null) {
                        mStationItems.clear();
                        mStationItems.addAll(items);
                        mStationListAdapter.notifyDataSetChanged();
                        // Moves one step forward, from the genre pane to the station pane.
                        showStationListView();
                    }
                }
            }
        } else if (parent == mStationListView) {
            if (mStationItems != null) {
                PandoraStationItem pandoraStationItem = mStationItems.get(position);
                if (pandoraStationItem != null) {
                    // Adds the tapped station to the user's list by its id.
                    addStation(pandoraStationItem.getId());
                }
            }
        }
    }

    private void addStation(String id) {
        // On success the page returns to the first pane and refetches, so the new station appears.
        // On failure the station pane stays with no feedback.
        CubesManager.getInstance().sChoosePandoraGenre(mCubeSn, id, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 返回列表页
                        backToUserList();
                        // 拉取最新的列表
                        fetchSongList();
                    }
                });
            }

            @Override
            public void failureCallback(int errorCode) {

            }
        });
    }

    private void showStationListView() {
        if (mViewFlipper != null) {
            mViewFlipper.showNext();
        }
    }

    private void backToUserList() {
        if (mViewFlipper != null) {
            // Jumps straight to the first pane from any depth, unlike showPrevious, which steps
            // back one pane at a time.
            mViewFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void onPandoraLoginOk() {
        // Called by the login dialog after a successful login. It refreshes the icon from the
        // updated flag and reloads the station list.
        updateAvatar();
        fetchSongList();
    }
}
