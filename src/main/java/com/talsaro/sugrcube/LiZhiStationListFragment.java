/*
 * Lists LiZhi stations for one cube in a pull-up list that loads 30 at a time. The EXTRA_TYPE
 * argument picks one of three sources: hot, promoted, or the stations of a tag. loadData picks the
 * request by type and passes the current item count as the offset. Each loader sends its request
 * through CubesManager, parses the reply with the matching JsonManager parser, and posts list
 * updates to mHandler. Tapping a station asks the host activity, through
 * LiZhiFragmentTransactionListener, to open the episode page for that station.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talsaro.sugrcube.tools.DebugUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Display LiZhi station/Radio list
 */
public class LiZhiStationListFragment extends LiZhiBaseFragment implements AdapterView.OnItemClickListener{

    /**
     * Argument keys; EXTRA_TAG_ID is read only when EXTRA_TYPE is TYPE_TAG.
     */
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_TAG_ID = "EXTRA_TAG_ID";

    /**
     * Values of EXTRA_TYPE. A missing EXTRA_TYPE reads as 0, so the list defaults to TYPE_HOT; any
     * other value makes loadData request nothing.
     */
    public static final int TYPE_HOT = 0;
    public static final int TYPE_PROMOTE = 1;
    public static final int TYPE_TAG = 2;

    private static final String TAG = LiZhiStationListFragment.class.getSimpleName();

    /**
     * Page size; a shorter reply is taken as the last page.
     */
    private static final int BATCH = 30;

    protected String mCubeSn;
    /**
     * Only read for TYPE_TAG; otherwise it stays 0.
     */
    private int mTagId;
    private int mType;

    private PullToRefreshListView mListView;
    private LiZhiStationListAdapter mAdapter;
    /**
     * Shared with the adapter; its size is the offset of the next request.
     */
    private List<LiZhiStationItem> mItems;
    private ProgressBar mProgressBar;
    private MyHandler mHandler;

    /**
     * The host activity, set in onAttach, which throws if the activity doesn't implement the
     * interface.
     */
    private LiZhiFragmentTransactionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
            mType = getArguments().getInt(EXTRA_TYPE);
            if (mType == TYPE_TAG) {
                mTagId = getArguments().getInt(EXTRA_TAG_ID);
            }
        }

        try {
            // The cast is done on attach, so a wrong host fails as soon as the fragment is
            // attached, not on the first tap; the rethrown exception names the activity.
            mListener = (LiZhiFragmentTransactionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LiZhiFragmentTransactionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lizhi_station_list_fragment,
                container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // Recreated with the view, so a new view reloads from offset 0.
        mItems = new ArrayList<LiZhiStationItem>();
        mAdapter = new LiZhiStationListAdapter(getActivity(), mItems);
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        // Only pulling from the end loads, and it fetches the next page.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setShowIndicator(false);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        mListView.setOnItemClickListener(this);

        // A no-argument Handler created here runs on the main thread's looper; all view updates
        // from callbacks go through it.
        mHandler = new MyHandler(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First page, offset 0, of the source chosen in onAttach.
        loadData();
    }

    /**
     * The weak reference lets the fragment be collected while messages are pending; a message for
     * a collected or detached fragment is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<LiZhiStationListFragment> mFragment;

        public static final int MSG_WHAT_SHOW_PROGRESSBAR = 0;
        public static final int MSG_WHAT_HIDE_PROGRESSBAR = 1;

        MyHandler(LiZhiStationListFragment fragment) {
            mFragment = new WeakReference<LiZhiStationListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LiZhiStationListFragment fragment = mFragment.get();
            if (fragment == null || !fragment.isAdded()){
                return;
            }

            switch(msg.what) {
                case MSG_WHAT_SHOW_PROGRESSBAR:
                    fragment.showProgressBar(true);
                    break;
                case MSG_WHAT_HIDE_PROGRESSBAR:
                    fragment.showProgressBar(false);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	if (mListView != null) {
        	// The station id goes under the key the episode list reads as its radio id, and its
        	// name as the title; the host decides how to open EPISODE_PAGE with this bundle.
        	LiZhiStationItem item = (LiZhiStationItem) mListView.getRefreshableView().getItemAtPosition(position);
        	if (item != null && mListener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_TITLE", item.getName());
                bundle.putString("EXTRA_EPISODE_ID", item.getId());
                mListener.onFragmentTransaction(LiZhiDetailPage.LIZHI_STATE.EPISODE_PAGE, bundle);
        	}
    	}
    }

    /**
     * Offset is mItems.size(): 0 first, then 30 and 60 after full pages; the tag id is passed only
     * for TYPE_TAG.
     */
    private void loadData() {
        if (mType == TYPE_HOT) {
            loadHotList(mItems.size(), BATCH);
        } else if (mType == TYPE_PROMOTE) {
            loadPromoteList(mItems.size(), BATCH);
        } else if (mType == TYPE_TAG) {
            loadTagList(mTagId, mItems.size(), BATCH);
        }
    }

    /**
     * skip and limit are passed unchanged to the hot-list request; the returned flag gates the
     * progress bar below.
     */
    private void loadHotList(int skip, int limit) {
        boolean ret;
        ret = CubesManager.getInstance().sGetLiZhiHotList(mCubeSn, skip, limit, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject result) {
                JsonManager.JsonResult ret = JsonManager.parseLiZhiHotListResult(result);
                if (ret.result == JsonManager.JsonResult.RESULT_OK) {
                    // The cast relies on the parser having put a list of stations in obj1 when the
                    // result is RESULT_OK.
                    final List<LiZhiStationItem> l = (List<LiZhiStationItem>)ret.obj1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mItems.addAll(l);
                            mAdapter.notifyDataSetChanged();
                            mListView.onRefreshComplete();
                            // A reply under 30 items, including an empty one, disables further
                            // pulls.
                            if (l.size() < BATCH) {
                                mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        }
                    });
                } else {
                    // On a parse error the pull animation ends so the user can pull again; nothing
                    // is appended, so the offset is unchanged.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.onRefreshComplete();
                        }
                    });
                }
                // Queued after the posted update, so the bar hides after the list changes.
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
                DebugUtils.d(TAG, "");
            }

            @Override
            public void failureCallback(int error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                });
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
            }
        });

        // The bar shows only for the first page, while the list is still empty.
        if (ret && mItems.isEmpty()) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESSBAR);
        }
    }

    /**
     * Same flow as loadHotList, but with the promoted-list request and parser.
     */
    private void loadPromoteList(int skip, int limit) {
        boolean ret;
        ret = CubesManager.getInstance().sGetLiZhiPromoteList(mCubeSn, skip, limit, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject result) {
                JsonManager.JsonResult ret = JsonManager.parseLiZhiPromoteListResult(result);
                if (ret.result == JsonManager.JsonResult.RESULT_OK) {
                    final List<LiZhiStationItem> l = (List<LiZhiStationItem>)ret.obj1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mItems.addAll(l);
                            mAdapter.notifyDataSetChanged();
                            mListView.onRefreshComplete();
                            if (l.size() < BATCH) {
                                mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.onRefreshComplete();
                        }
                    });
                }
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
                DebugUtils.d(TAG, "");
            }

            @Override
            public void failureCallback(int error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                });
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
            }
        });

        if (ret && mItems.isEmpty()) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESSBAR);
        }
    }

    /**
     * Same flow as loadHotList, with the tag id added to the request and the tag-station parser.
     */
    private void loadTagList(int tagId, int skip, int limit) {
        boolean ret;
        ret = CubesManager.getInstance().sGetLiZhiTagRadioList(mCubeSn, tagId, skip, limit, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject result) {
                JsonManager.JsonResult ret = JsonManager.parseLiZhiTagStationListResult(result);
                if (ret.result == JsonManager.JsonResult.RESULT_OK) {
                    final List<LiZhiStationItem> l = (List<LiZhiStationItem>)ret.obj1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mItems.addAll(l);
                            mAdapter.notifyDataSetChanged();
                            mListView.onRefreshComplete();
                            // Paging for this tag ends once a short page arrives.
                            if (l.size() < BATCH) {
                                mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.onRefreshComplete();
                        }
                    });
                }
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
                DebugUtils.d(TAG, "");
            }

            @Override
            public void failureCallback(int error) {
                // On request failure the pull animation ends and the bar hides; items and offset
                // stay as they were, so a later pull retries the same page.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                });
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
            }
        });

        if (ret && mItems.isEmpty()) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESSBAR);
        }
    }
    
    /**
     * GONE frees the space the bar took; the null check covers a call before the view exists.
     */
    private void showProgressBar(boolean show) {
        if (mProgressBar != null) {
            if (show) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
