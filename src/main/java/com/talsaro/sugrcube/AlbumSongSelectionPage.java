/*
 * Lets the user choose local songs to add to one album on the cube identified by mCubeSn. onCreate
 * reads the album name and key from the intent, sets up the toolbar, builds the adapter over two
 * lists this page owns, expands both groups and fills the lists through loadData, then registers
 * for AlbumSongListEvent so a change to this album reloads them. Row taps come back through
 * onItemClicked, which toggles the song's MD5 in the adapter's key set. The save menu item sends
 * that set to the cube and closes the page once the cube reports success.
 */
package com.talsaro.sugrcube;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.talsaro.sugrcube.event.AlbumSongListEvent;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AlbumSongSelectionPage extends BasePage implements AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener, AlbumSongSelectionListAdapter.OnItemClickedListener {
    /**
     * Both extras are read in onCreate, and the page calls finish when either is missing.
     */
    public static final String EXTRA_ALBUM_KEY = "EXTRA_ALBUM_KEY";
    public static final String EXTRA_ALBUM_NAME = "EXTRA_ALBUM_NAME";
    private static final String TAG = AlbumSongSelectionPage.class.getSimpleName();
    private ExpandableListView mListView;
    private AlbumSongSelectionListAdapter mAdapter;
    private String mAlbumName;
    private String mAlbumKey;
    /**
     * Working copy of the cube's local song list, rebuilt on each loadData.
     */
    private List<SongItem> mSongItems = new ArrayList<>();
    /**
     * This list and the next are handed to the adapter, so refilling them in loadData changes what
     * the list view shows.
     */
    private List<SongItem> mUnSelectedSongItems = new ArrayList<>();
    private List<SongItem> mSelectedSongItems = new ArrayList<>();
    /**
     * Album MD5 keys used while splitting the local songs; after a split it holds only album keys
     * that matched no local song.
     */
    private HashSet<String> mSelectedKeySet = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_song_selection_page);

        getWindow().setBackgroundDrawable(null);

        mAlbumName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);
        mAlbumKey = getIntent().getStringExtra(EXTRA_ALBUM_KEY);
        if (mAlbumName == null || mAlbumKey == null) {
            finish();
        }

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(mAlbumName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ExpandableListView) findViewById(R.id.list_view);
        // The adapter gets the page's own lists, which are still empty here and are filled by
        // loadData below.
        mAdapter = new AlbumSongSelectionListAdapter(AlbumSongSelectionPage.this, mUnSelectedSongItems, mSelectedSongItems);
        mListView.setAdapter(mAdapter);
        mAdapter.setListener(this);

        // Every group is expanded up front so both the to-be-added and added songs are visible
        // without a tap.
        int groupCount = mAdapter.getGroupCount();
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            mListView.expandGroup(groupIndex);
        }

        if (loadData(mAlbumKey)) {
            mAdapter.notifyDataSetChanged();
        }

        // Registration comes after the first load, and each registration here is matched by the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread; events for other albums are ignored, and a matching event rebuilds
     * both lists and redraws.
     */
    public void onEventMainThread(AlbumSongListEvent event) {
        if (event.getAlbumKey().equals(mAlbumKey)) {
            if (loadData(mAlbumKey)) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Returns false, leaving all lists as they were, when no cube is known for mCubeSn; otherwise
     * rebuilds the lists and returns true.
     */
    private boolean loadData(String key) {
        boolean success = false;
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null) {
            List<SongItem> albumSongs = cube.getAlbumSongList(key);
            Set<String> albumSongKeys = getAlbumSongKeySet(albumSongs);
            mSelectedKeySet.clear();
            mSelectedKeySet.addAll(albumSongKeys);

            mSongItems.clear();
            mSongItems.addAll(cube.getLocalSongList());

            mSelectedSongItems.clear();
            mUnSelectedSongItems.clear();
            // Splits local songs by whether their MD5 is in the album. Example: local songs A, B,
            // C and album songs B, D give added [B] and to-be-added [A, C], with D left in the key
            // set. Removing a key once it matches means a second local song with the same MD5
            // lands in the to-be-added group.
            Iterator<SongItem> iter = mSongItems.iterator();
            while (iter.hasNext()) {
                SongItem songItem = iter.next();
                if (mSelectedKeySet.contains(songItem.getMD5())) {
                    mSelectedSongItems.add(songItem);
                    mSelectedKeySet.remove(songItem.getMD5());
                } else {
                    mUnSelectedSongItems.add(songItem);
                }
            }
            success = true;
        }
        return success;
    }
    
    /**
     * Collects the MD5 of each song; songs sharing an MD5 collapse into one key.
     */
    private static Set<String> getAlbumSongKeySet(List<SongItem> list) {
        Set<String> set = new HashSet<>();
        Iterator<SongItem> iter = list.iterator();
        while (iter.hasNext()) {
            SongItem songItem = iter.next();
            set.add(songItem.getMD5());
        }
        return set;
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DebugUtils.d(TAG, "");
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // Only logs; returning false leaves the click to the list view's default handling.
        DebugUtils.d(TAG, "");
        return false;
    }

    @Override
    public void onItemClicked(SongItem songItem) {
        // Toggling makes the adapter redraw, so the row's check icon flips at once.
        mAdapter.toggleSelectedSong(songItem.getMD5());
        DebugUtils.d(TAG, "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album_song_selection_page_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.save:
                addAlbumSong();
                break;
            default:
                break;
        }
        // False is returned even after a save, so the menu event continues to default handling.
        return false;
    }

    /**
     * Sends only the keys toggled on this page, not the album's existing songs; the set is the
     * adapter's live set, not a copy. On success the page is finished through runOnUiThread, so
     * the callback may come from any thread; on failure nothing happens and the page stays open.
     */
    private void addAlbumSong() {
        if (mAdapter.getSelectedSongKeySet() != null) {
            CubesManager.getInstance().sAddSongToAlbum(mCubeSn, mAlbumKey, mAdapter.getSelectedSongKeySet(), new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }

                @Override
                public void failureCallback(int errorCode) {

                }
            });
        }
    }
}
