/*
 * Lists the song folders of one cube and drives their uploads through SongImportManager, using the
 * serial number from the arguments. A tap on a row passes the folder to the host activity, a row's
 * button asks to upload that one folder, and a menu item switches between upload-all and
 * cancel-all, with mToggle tracking which is offered. Confirmation dialogs show counts and sizes
 * worked out by the manager. The fragment listens for FOLDER_CHANGED events from onCreateView
 * until onDestroyView, so folder rows refresh even while it is paused.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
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

public class SongFolderListFragment extends Fragment implements AdapterView.OnItemClickListener, SongFolderListAdapter.MyListener {

    public static final String EXTRA_SN = "EXTRA_SN";
    public static final String EXTRA_FOLDERS = "EXTRA_FOLDERS";

    private ListView mListView;
    private SongFolderListAdapter mAdapter;
    /**
     * The host activity, cast in onAttach; it receives row taps.
     */
    private OnFolderClickedListener mListener;

    private ArrayList<SongFolderModel> mFolders;
    private String mCubeSerialNum;

    private Menu mMenu;
    /**
     * False while the menu offers upload-all and true while it offers cancel-all; as a field it
     * outlives a recreated menu.
     */
    private boolean mToggle;

    @Override
    public void onClicked(int position) {
        if (mFolders != null) {
            SongFolderModel model = mFolders.get(position);
            if (model != null) {
                showUploadFolderDialog(model);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement OnFolderClickedListener; otherwise attaching fails with a
        // message naming the activity.
        try {
            mListener = (OnFolderClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFolderClickedListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.folder_list_fragment, container, false);

        mListView = (ListView) rootView.findViewById(R.id.list_view);

        Bundle bundle = getArguments();
        mCubeSerialNum = bundle.getString(EXTRA_SN);
        mFolders = (ArrayList<SongFolderModel>) bundle.getSerializable(EXTRA_FOLDERS);
        mAdapter = new SongFolderListAdapter(getActivity(), mFolders);
        mAdapter.setListener(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Paired with the unregister in onDestroyView, so each created view subscribes once and
        // unsubscribes once.
        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SongFolderModel model = mFolders.get(position);
        if (mListener != null) {
            mListener.onFolderClicked(model);
        }
    }

    /**
     * EventBus calls this on the main thread; only folder updates for this cube trigger a redraw.
     */
    public void onEventMainThread(UploadingEvent event) {
        // event code 0: folder state update
        if (event.code == UploadingEvent.FOLDER_CHANGED) {
            if (mCubeSerialNum.equals(event.cubeSerialNum) && mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by others and keeps the menu for toggleMenuItem.
        menu.clear();
        mMenu = menu;
        inflater.inflate(R.menu.menu_uploading_folder_fragment, menu);
        // a menu made again keeps the cancel-all title while mToggle is set
        if (mToggle) {
            menu.findItem(R.id.import_all_folders).setTitle(getString(R.string.menu_item_cancel_all));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = true;

        switch (menuItem.getItemId()) {
            case R.id.import_all_folders:
                // Upload-all waits for the dialog and toggles only on its positive button;
                // cancel-all acts at once and toggles back.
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

    /**
     * Delegated to the manager, which covers every folder of this cube rather than the list held
     * here.
     */
    private void uploadAllSongs() {
        SongImportManager.getInstance(mCubeSerialNum).addAllTask();
    }

    private void cancelAllSongs() {
        SongImportManager.getInstance(mCubeSerialNum).cancelAllTask();
    }

    private void showUploadAllDialog() {
        // Count and bytes come from the manager's statistics for all folders, not from the list
        // held here.
        SongImportManager.Statistics statistics = SongImportManager.getInstance(mCubeSerialNum).makeStatisticsOfAll();
        String size = ToolHelper.getSize(statistics.bytes);

        String msg = String.format(getString(R.string.uploading_hint_before_upload), statistics.total, size);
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

    private void showUploadFolderDialog(final SongFolderModel model) {
        // Same dialog as upload-all, but with statistics for this folder's path; confirming queues
        // only this folder and leaves the menu toggle unchanged.
        SongImportManager.Statistics statistics = SongImportManager.getInstance(mCubeSerialNum).makeStatisticsOfOneFolder(model.getPath());
        String size = ToolHelper.getSize(statistics.bytes);

        String msg = String.format(getString(R.string.uploading_hint_before_upload), statistics.total, size);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.menu_item_upload_all));
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SongImportManager.getInstance(mCubeSerialNum).addFolderTask(model);
            }
        });
        builder.setNegativeButton(R.string.dialog_negtive_button, null).show();
    }

    /**
     * Flips mToggle and retitles the item; does nothing before the menu exists, which keeps the
     * flag and the title in step.
     */
    private void toggleMenuItem() {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.import_all_folders);
            mToggle = !mToggle;
            if (mToggle) {
                item.setTitle(getString(R.string.menu_item_cancel_all));
            } else {
                item.setTitle(getString(R.string.menu_item_upload_all));
            }
        }
    }

    /**
     * Implemented by the host activity, which is handed the tapped folder.
     */
    public interface OnFolderClickedListener {
        void onFolderClicked(SongFolderModel model);
    }
}
