/*
 * Shows the tags of one cube as a list grouped under sticky headers, and opens a station page for
 * the tag the user taps. onCreateView builds the list, the adapter and the handler before
 * onActivityCreated reads the cube serial and calls loadTagList, which needs the handler. The
 * request callback parses the reply with JsonManager and posts loadData to the UI thread. loadData
 * refills the group list and map in place, and the adapter reads those same objects. The progress
 * bar is shown and hidden only through MyHandler messages.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.talsaro.sugrcube.tools.DebugUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LiZhiTagFragment extends LiZhiBaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = LiZhiTagFragment.class.getSimpleName();

    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";

    protected String mCubeSn;

    private StickyListHeadersListView mListView;
    private ProgressBar mProgressBar;
    private LiZhiTagListAdapter mAdapter;
    private List<String> mGroup;
    private Map<String, List<LiZhiTagItem>> mMap;
    private LiZhiFragmentTransactionListener mListener;
    private MyHandler mHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; a failed cast is rethrown with the
            // activity named in the message.
            mListener = (LiZhiFragmentTransactionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LiZhiFragmentTransactionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lizhi_tag_fragment, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The adapter keeps these same list and map objects, so loadData must change them in place
        // rather than replace them.
        mGroup = new ArrayList<>();
        mMap = new HashMap<>();
        mAdapter = new LiZhiTagListAdapter(getActivity(), mGroup, mMap);
        mListView = (StickyListHeadersListView) rootView.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        // Handler() binds to the looper of the creating thread, so handleMessage runs on the
        // thread that called onCreateView.
        mHandler = new MyHandler(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments mCubeSn stays null and is passed to the request unchanged.
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
        }
        loadTagList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null for a position past every group, hence the guard.
        LiZhiTagItem liZhiTagItem = (LiZhiTagItem)mAdapter.getItem(position);
        if (liZhiTagItem == null || mListener == null) {
            return;
        }

        Bundle b = new Bundle();
        b.putString("EXTRA_TITLE", liZhiTagItem.getName());
        b.putInt("EXTRA_TYPE", LiZhiStationListFragment.TYPE_TAG);
        b.putInt("EXTRA_TAG_ID", liZhiTagItem.getId());
        mListener.onFragmentTransaction(LiZhiDetailPage.LIZHI_STATE.STATION_PAGE, b);
    }

    private void loadTagList() {
        // b is whatever the request call returns; the spinner is queued below only when it is
        // true.
        boolean b = CubesManager.getInstance().sGetLiZhiTagList(mCubeSn,
                new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        JsonManager.JsonResult r = JsonManager.parseLiZhiTagListResult(jsonObject);
                        // On a failed parse or a missing group list or map, the shown data stays
                        // as it was, but the spinner is still hidden below.
                        if (r.result == JsonManager.JsonResult.RESULT_OK && r.obj1 != null && r.obj2 != null) {
                            final List<String> group = (List<String>)r.obj1;
                            final Map<String, List<LiZhiTagItem>> map = (Map<String, List<LiZhiTagItem>>)r.obj2;
                            // A detached fragment has no activity, so the result is dropped.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadData(group, map);
                                    }
                                });
                            }
                        }
                        // Sent whether or not parsing succeeded.
                        mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
                        DebugUtils.d(TAG, "");
                    }

                    @Override
                    public void failureCallback(int errorCode) {
                        mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
                    }
                });

        // Only an empty list shows the spinner, so reloading while data is already shown leaves
        // the list visible.
        if (b && mGroup.isEmpty()) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESSBAR);
        }
    }

    private void loadData(List<String> group, Map<String, List<LiZhiTagItem>> map) {
        if (group == null || map == null) {
            return;
        }
        // The old groups are cleared and the new ones copied in before the adapter is told to
        // redraw.
        mGroup.clear();
        mMap.clear();
        mMap.putAll(map);
        mGroup.addAll(group);
        mAdapter.notifyDataSetChanged();
    }

    private void showProgressBar(boolean show) {
        if (mProgressBar != null) {
            if (show) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the fragment weakly so that queued messages do not keep it alive. Any message is
     * ignored once the fragment is gone or no longer added.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_SHOW_PROGRESSBAR = 0;
        public static final int MSG_WHAT_HIDE_PROGRESSBAR = 1;

        private WeakReference<LiZhiTagFragment> mFragment;

        MyHandler(LiZhiTagFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LiZhiTagFragment f = mFragment.get();
            if (f == null || !f.isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_SHOW_PROGRESSBAR:
                    f.showProgressBar(true);
                    break;
                case MSG_WHAT_HIDE_PROGRESSBAR:
                    f.showProgressBar(false);
                    break;
                default:
                    break;
            }
        }
    }
}
