/*
 * Shows the song files of one folder and lets the user queue or cancel their uploads for one cube
 * through SongImportManager, keyed by the serial number taken from the fragment arguments. The
 * adapter draws the same model list that the fragment hands to the manager, so a redraw after a
 * FILE_CHANGED event shows whatever state those models hold at that moment. Events arrive only
 * between onResume and onPause. One menu item switches between upload-all, which a dialog confirms
 * first, and cancel-all; mToggle records which of the two it offers.
 */
package com.talsaro.sugrcube;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talsaro.sugrcube.event.UploadingEvent;
import com.talsaro.sugrcube.tools.ToolHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

public class SongFileListFragment extends Fragment implements AdapterView.OnItemClickListener, SongListAdapter.MyListener {
    private static final String TAG = SongFileListFragment.class.getSimpleName();

    public static final String EXTRA_SN = "EXTRA_SN";
    public static final String EXTRA_FOLDER = "EXTRA_FOLDER";
    public static final String EXTRA_ITEMS = "EXTRA_ITEMS";

    private ListView mListView;
    private SongListAdapter mAdapter;

    private ArrayList<SongFileModel> mSongFileModels;
    private String mCubeSerialNum;

    private SongFolderModel mSongFolderModel;

    private Menu mMenu;
    /**
     * False while the menu item offers upload-all and true while it offers cancel-all; only
     * toggleMenuItem flips it.
     */
    private boolean mToggle;

    @Override
    public void onClicked(int position) {
        if (mSongFileModels != null) {
            SongFileModel model = mSongFileModels.get(position);
            switch (model.getState()) {
                case SongFileModel.STATE_WAITING:
                case SongFileModel.STATE_PROGRESSING:
                    SongImportManager.getInstance(mCubeSerialNum).cancelTask(model);
                    break;
                default:
                    SongImportManager.getInstance(mCubeSerialNum).addTask(model);
                    break;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.song_file_list_fragment, container, false);

        mListView = (ListView) rootView.findViewById(R.id.list_view);

        // Arguments must be set, and the serial number must be non-null because onEventMainThread
        // calls equals on it.
        Bundle bundle = getArguments();
        mCubeSerialNum = bundle.getString(EXTRA_SN);
        mSongFolderModel = (SongFolderModel) bundle.getSerializable(EXTRA_FOLDER);
        mSongFileModels = (ArrayList<SongFileModel>) bundle.getSerializable(EXTRA_ITEMS);
        // The adapter gets this list itself, with no copy made here, so notifyDataSetChanged
        // redraws from the current model fields.
        mAdapter = new SongListAdapter(getActivity(), mSongFileModels);
        mAdapter.setListener(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        return rootView;
    }

    /**
     * Queues each file whose state is not done, so files already waiting or progressing are passed
     * to addTask again.
     */
    private void uploadAllSongs() {
        if (mSongFileModels != null) {
            Iterator<SongFileModel> iter = mSongFileModels.iterator();
            while (iter.hasNext()) {
                SongFileModel songFileModel = iter.next();
                if (songFileModel.getState() != SongFileModel.STATE_DONE) {
                    SongImportManager.getInstance(mCubeSerialNum).addTask(songFileModel);
                }
            }
        }
    }

    /**
     * Cancels by folder path rather than file by file, so the folder from the arguments must be
     * non-null.
     */
    private void cancelAllSongs() {
        SongImportManager.getInstance(mCubeSerialNum).cancelFolderTask(mSongFolderModel.getPath());
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and unregistered in onPause, so the two calls stay
        // balanced and no redraw is requested while the fragment is hidden.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for each posted UploadingEvent; events for another
     * cube are ignored.
     */
    public void onEventMainThread(UploadingEvent event) {
        // event code 1: per-file progress update
        if (event.code == UploadingEvent.FILE_CHANGED) {
            if (mCubeSerialNum.equals(event.cubeSerialNum) && mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by others before inflating, and keeps the menu so toggleMenuItem can
        // retitle the item later.
        menu.clear();
        mMenu = menu;
        inflater.inflate(R.menu.menu_uploading_file_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = true;

        switch (menuItem.getItemId()) {
            case R.id.import_all_files:
                // Starting all uploads waits for the dialog, and the toggle happens only on its
                // positive button; cancelling acts at once and flips back to upload-all.
                if (!mToggle) {
                    showUploadAllDialog();
                } else {
                    cancelAllSongs();
                    toggleMenuItem();
                }
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Flips mToggle and sets the matching title; if there is no menu yet neither happens, so the
     * flag and the title stay in step.
     */
    private void toggleMenuItem() {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.import_all_files);
            mToggle = !mToggle;
            if (mToggle) {
                item.setTitle(getString(R.string.menu_item_cancel_all));
            } else {
                item.setTitle(getString(R.string.menu_item_upload_all));
            }
        }
    }

    private void showUploadAllDialog() {
        // total counts every file in the list, but bytes adds only files not yet done. With three
        // files of 1000, 2000 and 3000 where the last is done, the dialog shows 3 files and the
        // size of 3000 bytes.
        int total = 0;
        long bytes = 0;
        if (mSongFileModels != null) {
            total = mSongFileModels.size();
            Iterator<SongFileModel> iter = mSongFileModels.iterator();
            while (iter.hasNext()) {
                SongFileModel songFileModel = iter.next();
                if (songFileModel.getState() != SongFileModel.STATE_DONE) {
                    bytes += songFileModel.getSize();
                }
            }
        }

        String size = ToolHelper.getSize(bytes);
        String msg = String.format(getString(R.string.uploading_hint_before_upload), total, size);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.menu_item_upload_all));
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                uploadAllSongs();
                toggleMenuItem();
            }
        });
        builder.setNegativeButton(R.string.dialog_negtive_button, null).show();
    }

    /**
     * Finds the row view for an adapter position when that row is on screen. The child index is
     * relative to the first visible row, so with row 5 first visible, position 7 is child 2.
     */
    private void updateProgressPartly(int progress, int position) {
        if (mListView != null) {
            int first = mListView.getFirstVisiblePosition();
            int last = mListView.getLastVisiblePosition();
            if (position >= first && position <= last) {
                View view = mListView.getChildAt(position - first);
                if (view.getTag() instanceof SongListAdapter.ViewHolder) {
                    SongListAdapter.ViewHolder holder = (SongListAdapter.ViewHolder) view.getTag();
                }
            }
        }
    }
}
