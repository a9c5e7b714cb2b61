/*
 * Activity that lists the Douban channels of one cube under sticky group headers and lets the user
 * play a channel and log in or out. onCreate fills the shared mGroups and mMap from the list
 * cached on the CubeModel and hands them to the adapter. It then asks the cube for a fresh list,
 * which refills the same collections and the cache on the UI thread. Sticky PlayInfoEvent updates
 * keep mPlayStatus current. That status marks the playing channel in the adapter and decides
 * whether a selection must first switch the cube to Douban. The avatar button reflects the login
 * state. A successful logout and onDoubanLoginOk both reload the avatar and the list.
 */
package com.talsaro.sugrcube;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talsaro.sugrcube.event.PlayInfoEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DoubanDetailPage extends BasePage implements View.OnClickListener, DoubanLoginDialog.DoubanLoginListener {
    private static final String TAG = DoubanDetailPage.class.getSimpleName();

    /**
     * Last play status received for this cube. It is null until the first matching event, and
     * while it is null a selection goes through the mode switch.
     */
    private PlayStatus mPlayStatus;
    private List<DoubanGroupItem> mGroups;
    /**
     * Both collections are given to the adapter once and are refreshed by clearing and refilling
     * them, never by reassigning them.
     */
    private Map<DoubanGroupItem, List<DoubanChannelItem>> mMap;
    private DoubanSongListAdapter mAdapter;
    private StickyListHeadersListView mSongListView;
    private ProgressBar mProgressBar;

    private ImageView mAvatarImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.douban_song_list_fragment);
        getWindow().setBackgroundDrawable(null); // Remove overdraw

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
                finish();
            }
        });

        mSongListView = (StickyListHeadersListView)findViewById(R.id.songListView);

        mGroups = new ArrayList<>();
        mMap = new HashMap<>();

        // The cached lists are loaded before the adapter is built, so a cube with a cached list
        // shows its channels at once. fetchSongList then shows the progress bar only when that
        // cache was empty.
        loadSongList();

        mAdapter = new DoubanSongListAdapter(this, mGroups, mMap);
        mSongListView.setAdapter(mAdapter);

        mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header item is the group that contains the clicked row.
                DoubanGroupItem groupItem = (DoubanGroupItem)mAdapter.getHeaderItem(position);
                DoubanChannelItem channelItem = (DoubanChannelItem)mAdapter.getItem(position);

                onSongSelected(groupItem, channelItem);
            }
        });

        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);

        mAvatarImageView = (ImageView)findViewById(R.id.avatarImageView);
        mAvatarImageView.setOnClickListener(this);

        updateAvatar();
        fetchSongList();
        // Sticky registration delivers the latest sticky PlayInfoEvent right away, so the playing
        // channel is marked without waiting for the next update.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        // Events for other cubes are ignored.
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            mPlayStatus = event.getPlayStatus();
            updateLisView(mPlayStatus);
        }
    }

    private void updateLisView(PlayStatus playStatus) {
        if (playStatus != null) {
            // A Douban status with a channel id marks that channel. Any other status type clears
            // all marks, and a null status changes nothing.
            if (playStatus.mType == PlayStatus.TYPE_DOUBAN &&
                    playStatus.mChannelId != null) {
            int id;

                try {
                        // A non-numeric channel id is swallowed and leaves the previous marks in
                        // place.
                        id = Integer.parseInt(playStatus.mChannelId);
                        mAdapter.setStat(id, playStatus.mPlayStat);

                } catch (NumberFormatException ex) {
                }
            }else {
                mAdapter.resetStat();
            }
        }
    }

    private void onSongSelected(final DoubanGroupItem groupItem, final DoubanChannelItem channelItem) {
        // If the cube is already on Douban, the channel plays directly. Otherwise, including
        // before any status has arrived, the cube is first switched to Douban and the channel
        // plays only when that command succeeds; on failure nothing happens.
        if (mPlayStatus != null &&
                mPlayStatus.mType == PlayStatus.TYPE_DOUBAN) {
            playSong(channelItem.getId());
        }else {
            CubesManager.getInstance().sType(mCubeSn, CubeModel.MusicFM.douban, false, new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject jsonObject) {
                    playSong(channelItem.getId());
                }

                @Override
                public void failureCallback(int errorCode) {

                }
            });
        }
    }

    private void playSong(int channelId) {
        String id = Integer.toString(channelId);
        if (id != null) {
            playSong(id);
        }
    }

    private void playSong(String channelId) {
        CubesManager.getInstance().sPlayDouban(mCubeSn, channelId, null);
    }

    public void fetchSongList() {
        // The spinner appears only when there is nothing to show, so a refresh over cached data
        // happens without it.
        if (isEmptyList()) {
            showProgressBar(true);
        }

        CubesManager.getInstance().sGetSongList(mCubeSn, CubeModel.MusicFM.douban, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                // The parser fills new lists, which are copied into the shared mGroups and mMap on
                // the UI thread. Only a successful parse is cached on the cube and shown.
                final List<DoubanGroupItem> groups = new ArrayList<>();
                final Map<DoubanGroupItem, List<DoubanChannelItem>> map = new HashMap<>();
                if (JsonManager.parseDoubanSongList(jsonObject, groups, map)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing and refilling keeps the same collection objects that the
                            // adapter was given and that updateCubeModel then passes to the cube.
                            mGroups.clear();
                            mGroups.addAll(groups);
                            mMap.clear();
                            mMap.putAll(map);
                            // Passes the fresh lists to the cube through setDoubanSongList;
                            // loadSongList reads them back through getDoubanSongList.
                            updateCubeModel();
                            updateListView();
                        }
                    });
                }

                // The progress bar is hidden after any response, whether or not it parsed, and
                // after a failure.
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

    private void updateCubeModel() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);

        // When no cube is known for mCubeSn, the fetched lists are still shown but are not stored.
        if (cube != null && mGroups != null && mMap != null) {
            cube.setDoubanSongList(mGroups, mMap);
        }
    }

    private void loadSongList() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);

        // Clearing first drops earlier entries before the cube fills the lists. With no known
        // cube, the lists are left untouched, which on the call from onCreate means empty.
        if (cube != null && mGroups != null && mMap != null) {
            mGroups.clear();
            mMap.clear();
            cube.getDoubanSongList(mGroups, mMap);
        }
    }

    private boolean isEmptyList() {
        // An empty map counts as empty too, so groups without channels still bring up the progress
        // bar.
        return mGroups == null ||
                mGroups.isEmpty() ||
                mMap == null ||
                mMap.isEmpty();
    }

    private void updateListView() {
        // Hides the progress bar as well, so the separate hide that fetchSongList posts afterwards
        // has nothing left to do.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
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

    @Override
    public void onClick(View v) {
        // A logged-in user gets a logout confirmation, and anyone else gets the login dialog.
        if (v == mAvatarImageView) {
            if (isDoubanLoggedIn()) {
                showLogoutDialog();
            } else {
                showDoubanLoginDialog();
            }
        }
    }

    public void showDoubanLoginDialog() {
        DoubanLoginDialog dialog = new DoubanLoginDialog();
        Bundle b = new Bundle();
        b.putString("EXTRA_CUBE_SN", mCubeSn);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), "DoubanLoginDialog");
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_doubanFM);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirmation closes at once. The avatar and list refresh only after the cube
                // reports a successful logout, and not at all on failure or when no cube model is
                // found.
                CubesManager.getInstance().sDoubanLogout(mCubeSn, new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        // The model's login flag is cleared before the UI refresh, so
                        // isDoubanLoggedIn reads false and updateAvatar shows the logged-out
                        // image.
                        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);

                        if (cubeModel != null) {
                            cubeModel.setDoubanLoggedIn(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAvatar();
                                    fetchSongList();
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

    private boolean isDoubanLoggedIn() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);

        return cube != null && cube.isDoubanLoggedIn();
    }

    private String getDoubanAvatarUrl() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);

        return cube != null ? cube.getDoubanAvatarUrl() : null;
    }

    /**
     * Chooses among three images: the login button when logged out, a fixed drawable when logged
     * in without an avatar URL, and otherwise the downloaded avatar. The downloaded avatar
     * replaces the current image only when the download finishes.
     */
    public void updateAvatar() {
        if (mAvatarImageView != null) {
            if (isDoubanLoggedIn()) {
                String url = getDoubanAvatarUrl();

                if (url != null) {
                    new DownLoadImage(this).execute(url);
                } else {
                    mAvatarImageView.setImageResource(R.drawable.pandora_login);
                }
            } else {
                mAvatarImageView.setImageResource(R.drawable.btn_user_login_normal);
            }
        }
    }

    /**
     * A null bitmap from a failed download leaves the current image unchanged.
     */
    private void updateAvatar(Bitmap bitmap) {
        if (mAvatarImageView != null && bitmap != null) {
            mAvatarImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * DoubanLoginListener callback that reloads the avatar and the channel list for the new login
     * state.
     */
    @Override
    public void onDoubanLoginOk() {
        updateAvatar();
        fetchSongList();
    }

    /**
     * Download avatar image
     */
    private static class DownLoadImage extends AsyncTask<String, Integer, Bitmap> {
        /**
         * The page is held weakly, so a slow download does not keep a finished activity reachable,
         * and the result is dropped if the page has been collected.
         */
        protected WeakReference<DoubanDetailPage> fWeakReference;

        public DownLoadImage(DoubanDetailPage f) {
            fWeakReference = new WeakReference<>(f);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(params[0]);

                if (url != null) {

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    // Only an HTTP 200 response is decoded. Any other status, or any exception
                    // such as a malformed URL or a connect that exceeds 5000 ms, yields null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
                    }
                }
            } catch (Exception ex) {
            } finally {
                // Also closes the stream and the socket.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // onPostExecute runs on the UI thread, so the image view can be updated here directly.
            if (fWeakReference.get() != null) {
                fWeakReference.get().updateAvatar(bitmap);
            }
        }
    }
}
