/*
 * Shows the albums stored on one cube, whose serial comes from the fragment arguments, and lets
 * the user browse, create, rename and delete them, and play or remove their songs. A ViewFlipper
 * moves between the album list and the song list of the chosen album. Both lists are ArrayLists
 * that are refilled in place from the CubeModel held by CubesManager, and then their adapters are
 * notified. Remote commands go through CubesManager with callbacks that are not assumed to run on
 * the main thread, so results are first stored in the cube model and the lists are reloaded inside
 * runOnUiThread. EventBus events keep the lists and the play-state highlighting in step with the
 * cube.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talsaro.sugrcube.event.AlbumEvent;
import com.talsaro.sugrcube.event.AlbumSongListEvent;
import com.talsaro.sugrcube.event.PlayInfoEvent;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the single listener for taps on the three header text views and for item clicks and long
 * clicks on both list views, telling the sources apart by comparing the view or parent against the
 * stored fields.
 */
public class LocalFmAlbumListFragment extends BaseTabFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Key used both to read the serial from the fragment arguments and to pass it on to
     * AlbumSongSelectionPage.
     */
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    private static final String TAG = LocalFmAlbumListFragment.class.getSimpleName();

    /**
     * Serial of the cube shown here, and the key for every CubesManager lookup and command in this
     * fragment; it stays null if the fragment was created without arguments.
     */
    private String mCubeSn;

    /**
     * showNext is called once an album's songs have loaded and showPrevious when the album name
     * header is tapped, so the flipper moves between the album list and the song list.
     */
    private ViewFlipper mViewFlipper;

    private TextView mNewAlbumTextView;

    private TextView mAlbumNameTextView;

    private TextView mAddSongTextView;

    private ListView mAlbumListView;

    /**
     * Same instance the album adapter was built with, so it is always refilled with clear and
     * addAll rather than replaced; a new list would leave the adapter showing stale data.
     */
    private List<AlbumItem> mAlbumItems;

    private AlbumListAdapter mAlbumListAdapter;

    private ListView mAlbumSongListView;

    /**
     * Backing list of mAlbumSongListAdapter, refilled in place for the same reason as mAlbumItems.
     */
    private List<SongItem> mAlbumSongItems;

    private AlbumSongListAdapter mAlbumSongListAdapter;

    /**
     * Album whose songs are on screen; set only after its song list has loaded, and used to filter
     * AlbumSongListEvent and play status and as the target of song commands.
     */
    private AlbumItem mCurrentSelectedAlbum;

    private ProgressDialog mProgressDialog;

    /**
     * Latest play status reported for this cube, null until the first matching PlayInfoEvent; it
     * decides whether playing a song needs a switch to the local source first.
     */
    private PlayStatus mPlayStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are optional here; without them mCubeSn stays null.
        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
        }

        View rootView = inflater.inflate(R.layout.local_album_list_fragment, container, false);

        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);

        mNewAlbumTextView = (TextView) rootView.findViewById(R.id.new_album_text_view);
        mNewAlbumTextView.setOnClickListener(this);

        mAlbumNameTextView = (TextView) rootView.findViewById(R.id.album_name_text_view);
        mAlbumNameTextView.setOnClickListener(this);

        mAddSongTextView = (TextView) rootView.findViewById(R.id.add_song_text_view);
        mAddSongTextView.setOnClickListener(this);

        mAlbumListView = (ListView) rootView.findViewById(R.id.list_view);
        mAlbumItems = new ArrayList<>();
        mAlbumListAdapter = new AlbumListAdapter(getActivity(), mAlbumItems);
        mAlbumListView.setAdapter(mAlbumListAdapter);
        mAlbumListView.setOnItemClickListener(this);
        mAlbumListView.setOnItemLongClickListener(this);

        mAlbumSongListView = (ListView) rootView.findViewById(R.id.album_song_list_view);
        mAlbumSongItems = new ArrayList<>();
        mAlbumSongListAdapter = new AlbumSongListAdapter(getActivity(), mAlbumSongItems);
        mAlbumSongListView.setAdapter(mAlbumSongListAdapter);
        mAlbumSongListView.setOnItemLongClickListener(this);
        mAlbumSongListView.setOnItemClickListener(this);

        mProgressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it while album info is loading; it is
        // dismissed once the selected album's songs are shown.
        mProgressDialog.setCancelable(false);

        // Fills the list from the cached cube model before registering, so sticky events arriving
        // at registration act on real data; sendGetAlbumList then asks the cube for a fresh list.
        loadAlbumList();
        // registerSticky also delivers the latest sticky event of each handled type at once, so
        // play status is applied without waiting for the next change.
        EventBus.getDefault().registerSticky(this);

        sendGetAlbumList();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Balances the registration in onCreateView, so events stop reaching views that no longer
        // exist.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Reloads from the cube model rather than from the event, so the list always mirrors the
     * model.
     */
    public void onEventMainThread(AlbumEvent event) {
        loadAlbumList();
        updateAlbumList();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        // Play events for other cubes are ignored; the status is kept so that later song list
        // loads can apply it.
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            mPlayStatus = event.getPlayStatus();
            updateAlbumListView(mPlayStatus);
            updateAlbumSongListView(mPlayStatus);
        }
    }

    public void onEventMainThread(AlbumSongListEvent event) {
        // Only the album currently on screen is reloaded, so updates for other albums do not
        // replace the visible song list.
        if (mCurrentSelectedAlbum != null
                && mCurrentSelectedAlbum.getKey().equals(event.getAlbumKey())) {
            loadAlbumSongList(event.getAlbumKey());
            mAlbumSongListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A local source highlights the playing album with its state; any other source clears all
     * album highlights; a null status leaves them unchanged.
     */
    private void updateAlbumListView(PlayStatus playStatus) {
        if (playStatus != null) {
            if (playStatus.mType == PlayStatus.TYPE_LOCAL) {
                mAlbumListAdapter.setStat(playStatus.mAlbumKey, playStatus.mPlayStat);
            } else {
                mAlbumListAdapter.resetStat();
            }
        }
    }

    /**
     * Song highlighting applies only when the playing album is the one on screen; for example,
     * while album A plays and album B's songs are shown, B's highlights are cleared.
     */
    private void updateAlbumSongListView(PlayStatus playStatus) {
        if (playStatus != null) {
            if (playStatus.mType == PlayStatus.TYPE_LOCAL) {
                if (playStatus.mAlbumKey != null && mCurrentSelectedAlbum != null
                        && playStatus.mAlbumKey.equals(mCurrentSelectedAlbum.getKey())) {
                    mAlbumSongListAdapter.setStat(playStatus.mSongKey, playStatus.mPlayStat);
                } else {
                    mAlbumSongListAdapter.resetStat();
                }
            } else {
                mAlbumSongListAdapter.resetStat();
            }
        }
    }

    private void sendGetAlbumList() {
        // The parsed list is written to the cube model in the callback's own thread, and only the
        // adapter-facing reload runs on the UI thread; a null activity means the fragment is
        // detached, so the UI step is skipped.
        CubesManager.getInstance().sGetAlbumList(
                mCubeSn,
                new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject object) {
                        ArrayList<AlbumItem> items = JsonManager.parseAlbumList(object);
                        updateCubeModel(items);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadAlbumList();
                                    updateAlbumList();
                                }
                            });
                        }
                    }

                    @Override
                    public void failureCallback(int errorCode) {

                    }
                }
        );
    }

    /**
     * Copies the model's album list into mAlbumItems without notifying the adapter, so callers
     * follow with updateAlbumList; it does nothing when the cube is unknown or the list is not
     * created yet.
     */
    private void loadAlbumList() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null && mAlbumItems != null) {
            mAlbumItems.clear();
            mAlbumItems.addAll(cube.getAlbumList());
        }
    }

    /**
     * Stores a freshly parsed album list on the cube; the overload below stores one album's songs.
     */
    private void updateCubeModel(ArrayList<AlbumItem> items) {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null) {
            cube.setAlbumList(items);
        }
    }

    private void updateAlbumList() {
        if (mAlbumListAdapter != null) {
            mAlbumListAdapter.notifyDataSetChanged();
        }
    }

    private void showProgressDialog(String text) {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // The album name header acts as a back button to the album list, and adding songs is
        // possible only once an album has been opened.
        if (view == mNewAlbumTextView) {
            showNewAlbumDialog();
        } else if (view == mAlbumNameTextView) {
            mViewFlipper.showPrevious();
        } else if (view == mAddSongTextView) {
            if (mCurrentSelectedAlbum != null && mAlbumSongItems != null) {
                // The selection page receives the cube serial, album name and album key, the same
                // extras used after a new album is created.
                Intent intent = new Intent(getActivity(), AlbumSongSelectionPage.class);
                intent.putExtra(EXTRA_CUBE_SN, mCubeSn);
                intent.putExtra("EXTRA_ALBUM_NAME",
                        mCurrentSelectedAlbum.getName());
                intent.putExtra("EXTRA_ALBUM_KEY",
                        mCurrentSelectedAlbum.getKey());
                startActivity(intent);
            }
        }
    }

    private void showNewAlbumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.local_fm_fragment_new_playlist_dialog_title);

        // The typed name goes to onNameForNewAlbumSettled when the positive button is pressed.
        final EditText editText = new EditText(getActivity());
        editText.setHint(R.string.local_fm_fragment_new_playlist_dialog_edittext_hint);
        builder.setView(editText, 10, 0, 10, 0);

        builder.setPositiveButton(R.string.dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNameForNewAlbumSettled(editText.getText().toString());
                    }
                });

        // The button is looked up inside the show listener because an AlertDialog's buttons exist
        // only after the dialog is shown; calling getButton earlier returns null.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button starts disabled and the watcher enables it only for non-empty text;
                // typing "a" enables it and deleting it disables it again.
                positiveButton.setEnabled(false);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        positiveButton.setEnabled(s != null && s.toString().length() > 0);
                    }
                });
            }
        });

        dialog.show();
    }

    private void showRenameAlbumDialog(final AlbumItem album) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.local_fm_fragment_rename_playlist_dialog_title);

        final EditText editText = new EditText(getActivity());
        // The current name is set as a hint rather than as text, so the field starts empty and the
        // positive button starts disabled until a new name is typed.
        if (album.getName() != null) {
            editText.setHint(album.getName());
        }
        builder.setView(editText, 5, 0, 5, 0);

        builder.setPositiveButton(R.string.dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The album key is captured from the long-pressed item, not from
                        // mCurrentSelectedAlbum, so renaming works from the album list without
                        // opening the album.
                        onNewNameForAlbumSettled(album.getKey(), editText.getText().toString());
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        positiveButton.setEnabled(s != null && s.toString().length() > 0);
                    }
                });
            }
        });

        dialog.show();
    }

    private void onNameForNewAlbumSettled(final String name) {
        if (name != null) {
            // On success the result's obj1 carries the new album's key as a String; only then is
            // the selection page opened so the user can fill the new album at once.
            CubesManager.getInstance().sAddAlbum(
                    mCubeSn,
                    name,
                    new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject object) {
                            JsonManager.JsonResult jsonResult = JsonManager.parseAddAlbumResult(object);
                            if (jsonResult.result == JsonManager.JsonResult.RESULT_OK
                                    && jsonResult.obj1 != null
                                    && jsonResult.obj1 instanceof String) {
                                Intent intent = new Intent(getActivity(), AlbumSongSelectionPage.class);
                                intent.putExtra(EXTRA_CUBE_SN, mCubeSn);
                                intent.putExtra("EXTRA_ALBUM_NAME", name);
                                intent.putExtra("EXTRA_ALBUM_KEY", (String) jsonResult.obj1);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void failureCallback(int errorCode) {

                        }
                    }
            );
        }
    }

    /**
     * Sends the rename to the cube; the success result is not used by this fragment.
     */
    private void onNewNameForAlbumSettled(final String albumKey, String name) {
        if (albumKey != null && name != null) {
            CubesManager.getInstance().sRenameAlbum(
                    mCubeSn,
                    albumKey,
                    name,
                    new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject object) {

                        }

                        @Override
                        public void failureCallback(int errorCode) {

                        }
                    }
            );
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mAlbumListView) {
            final AlbumItem albumItem = mAlbumItems.get(position);
            // sGetAlbumInfo reports whether the request went out; the progress dialog is shown
            // only in that case, and the view flips only after the songs arrive.
            boolean started = CubesManager.getInstance().sGetAlbumInfo(
                    mCubeSn,
                    albumItem.getKey(),
                    new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject object) {
                            final ArrayList<SongItem> songItems = JsonManager.parseAlbumInfo(object);
                            // The songs are stored in the cube model first, then the UI thread
                            // reloads them from the model, the same pattern as the album list.
                            updateCubeModel(albumItem.getKey(), songItems);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadAlbumSongList(albumItem.getKey());
                                        mAlbumSongListAdapter.notifyDataSetChanged();
                                        // Set only now, so AlbumSongListEvents for this album are
                                        // ignored until its list has loaded once.
                                        mCurrentSelectedAlbum = albumItem;
                                        // Reapplies the saved play status so the song currently
                                        // playing is highlighted as soon as the list appears.
                                        updateAlbumSongListView(mPlayStatus);

                                        if (mCurrentSelectedAlbum != null
                                                && mCurrentSelectedAlbum.getName() != null) {
                                            setAlbumNameTextView(mCurrentSelectedAlbum.getName());
                                        }
                                        mViewFlipper.showNext();
                                        dismissProgressDialog();
                                    }
                                });
                            }
                            DebugUtils.d(TAG, "");
                        }

                        @Override
                        public void failureCallback(int errorCode) {

                        }
                    }
            );
            if (started) {
                showProgressDialog("");
            }
        } else if (parent == mAlbumSongListView) {
            SongItem songItem = mAlbumSongItems.get(position);
            // Songs are identified by their MD5 as the song key; a tap plays the song from the
            // album on screen.
            onAlbumSongSelected(mCurrentSelectedAlbum.getKey(), songItem.getMD5());
        }

    }

    private void updateCubeModel(String albumKey, List<SongItem> songItems) {
        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cubeModel != null) {
            cubeModel.setAlbumSongList(albumKey, songItems);
        }
    }

    /**
     * Replaces the song list's contents in place with the model's songs for the given album;
     * callers notify the adapter afterwards.
     */
    private void loadAlbumSongList(String albumKey) {
        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cubeModel != null) {
            List<SongItem> songItems = cubeModel.getAlbumSongList(albumKey);
            mAlbumSongItems.clear();
            mAlbumSongItems.addAll(songItems);
        }
    }

    private void setAlbumNameTextView(String name) {
        if (mAlbumNameTextView != null) {
            mAlbumNameTextView.setText(name);
        }
    }

    /**
     * Long presses open an operation menu for the album or song; returning true consumes the press
     * so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mAlbumListView) {
            final AlbumItem albumItem = mAlbumItems.get(position);
            onAlbumSelected(albumItem);
        } else if (parent == mAlbumSongListView) {
            final SongItem songItem = mAlbumSongItems.get(position);
            onAlbumSongSelected(mCurrentSelectedAlbum, songItem);
        }
        return true;
    }

    /**
     * Menu actions are chosen by position in R.array.album_op_list, with 0 delete and 1 rename, so
     * that array's order must match these branches.
     */
    private void onAlbumSelected(final AlbumItem albumItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.album_op_list,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) { // delete playlist
                            sendCommandDeleteAlbum(albumItem.getKey());
                        } else if (item == 1) { // rename album
                            showRenameAlbumDialog(albumItem);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void sendCommandDeleteAlbum(String key) {
        // The delete command takes a set of album keys, so the single key is wrapped; no callback
        // is passed, so the result is not handled here.
        Set<String> albums = new HashSet<>();
        albums.add(key);
        CubesManager.getInstance().sDeleteAlbum(mCubeSn, albums, null);
    }

    /**
     * Overload taking items shows the song menu; the overload taking keys below plays the song.
     */
    private void onAlbumSongSelected(final AlbumItem albumItem, final SongItem songItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Position 0 of R.array.album_song_op_list removes the song; other positions do nothing
        // here.
        builder.setItems(R.array.album_song_op_list,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) { // remove song(s) from playlist
                            removeSongFromAlbum(albumItem, songItem);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void removeSongFromAlbum(AlbumItem albumItem, SongItem songItem) {
        if (albumItem != null && songItem != null) {
            // Songs are removed by MD5, sent as a one-element set.
            Set<String> songs = new HashSet<>();
            songs.add(songItem.getMD5());
            CubesManager.getInstance().sRemoveSongFromAlbum(
                    mCubeSn,
                    albumItem.getKey(),
                    songs,
                    new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject object) {
                            DebugUtils.d(TAG, "");
                        }

                        @Override
                        public void failureCallback(int errorCode) {

                        }
                    }
            );
        }
    }

    private void onAlbumSongSelected(final String albumKey, final String songKey) {
        // If the cube already plays from the local source, the song is played directly; otherwise
        // the source is switched with sType first and the song is played only from its success
        // callback. With no status received yet, the switch is always sent.
        if (mPlayStatus != null && mPlayStatus.mType == PlayStatus.TYPE_LOCAL) {
            playAlbumSong(albumKey, songKey);
        } else {
            CubesManager.getInstance().sType(
                    mCubeSn,
                    CubeModel.MusicFM.local,
                    false,
                    new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject object) {
                            playAlbumSong(albumKey, songKey);
                        }

                        @Override
                        public void failureCallback(int errorCode) {

                        }
                    });
        }
    }

    private void playAlbumSong(final String albumKey, final String songKey) {
        // Asks the cube to play the given song of the given album; neither callback does anything.
        CubesManager.getInstance().sPlayAlbumSong(mCubeSn, albumKey, songKey,
                new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject object) {

                    }

                    @Override
                    public void failureCallback(int errorCode) {

                    }
                });
    }

    @Override
    public String getPageTitle() {
        // The title is read through the application context, so it can be built even when the
        // fragment is not attached to an activity.
        return AppContext.getInstance().getString(R.string.local_fm_fragment_playlist);
    }
}
