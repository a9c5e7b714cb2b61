/*
 * Shows the episodes of one LiZhi radio for one cube in a pull-up list that loads 30 at a time,
 * and starts playback of a tapped episode on that cube. Requests go through CubesManager with a
 * callback. Their results are applied by posting to mHandler, which also shows the progress bar
 * for the first page and hides it after each reply. A sticky PlayInfoEvent subscription keeps
 * mPlayStatus and the adapter's playing mark in step with the cube. A tap plays the episode
 * directly, or first switches the cube's music type when mPlayStatus isn't LiZhi.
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
import com.talsaro.sugrcube.event.PlayInfoEvent;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Display LiZhi episode list
 */
public class LiZhiEpisodeListFragment extends LiZhiBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Argument keys; EXTRA_EPISODE_ID carries the radio whose episodes are listed, not a single
     * episode, and is read into mRadioId.
     */
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    public static final String EXTRA_EPISODE_ID = "EXTRA_EPISODE_ID";

    private static final String TAG = LiZhiEpisodeListFragment.class.getSimpleName();

    /**
     * Page size for each request; a reply shorter than this is taken as the last page.
     */
    private static final int BATCH = 30;

    /**
     * Serial of the cube that list and play commands go to; also used to filter PlayInfoEvents.
     */
    protected String mCubeSn;
    private String mRadioId;
    private PullToRefreshListView mListView;
    private LiZhiEpisodeListAdapter mAdapter;
    /**
     * Backing list shared with the adapter; its size is the offset of the next page, so items are
     * only ever appended from whole replies.
     */
    private List<LiZhiEpisodeItem> mItems;
    private ProgressBar mProgressBar;
    /**
     * Created with the no-argument constructor in onCreateView, so it runs on the main thread's
     * looper; every view change made from a request callback goes through it.
     */
    private MyHandler mHandler;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Without arguments both fields stay null, and the first load then goes out with a null
        // radio id.
        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
            mRadioId = getArguments().getString(EXTRA_EPISODE_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lizhi_station_list_fragment,
                container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // A fresh list each time the view is created, so a recreated view starts loading again
        // from offset 0.
        mItems = new ArrayList<LiZhiEpisodeItem>();
        mAdapter = new LiZhiEpisodeListAdapter(getActivity(), mItems);
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        mListView.setAdapter(mAdapter);
        // Only pulling from the end triggers a load, and that load fetches the next page rather
        // than refreshing the first.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setShowIndicator(false);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        mListView.setOnItemClickListener(this);

        mHandler = new MyHandler(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sticky registration delivers the last PlayInfoEvent at once, so mPlayStatus and the
        // playing mark are set before the user taps anything; it is paired with the unregister in
        // onDestroyView.
        EventBus.getDefault().registerSticky(this);
        loadData();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Queues progress-bar changes; the weak reference lets the fragment be collected while
     * messages are pending, and a message for a collected or detached fragment is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<LiZhiEpisodeListFragment> mFragment;

        public static final int MSG_WHAT_SHOW_PROGRESSBAR = 0;
        public static final int MSG_WHAT_HIDE_PROGRESSBAR = 1;

        MyHandler(LiZhiEpisodeListFragment fragment) {
            mFragment = new WeakReference<LiZhiEpisodeListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LiZhiEpisodeListFragment fragment = mFragment.get();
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

    /**
     * Last status for this cube, or null if none has arrived or the last event carried none; null
     * makes the next tap switch the music type first.
     */
    private PlayStatus mPlayStatus;

    /**
     * Only this cube's status is stored in mPlayStatus. onEpisodeSelected reads it to decide
     * whether a type switch is needed.
     */
    public void onEventMainThread(PlayInfoEvent event) {
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            mPlayStatus = event.getPlayStatus();
            // A null status still overwrites mPlayStatus above, but leaves the adapter's mark as
            // it was.
            if (event.getPlayStatus() != null) {
                updateListStat(event.getPlayStatus());
            }
        }
    }

    /**
     * Marks the row matching the playing radio and audio ids with the play state only when the
     * cube is on LiZhi and both ids are present; any other status clears the mark.
     */
    private void updateListStat(PlayStatus status) {
        if (status != null) {
            // type 5 is LiZhi
            if (status.mType == PlayStatus.TYPE_LIZHI && status.mRadioId != null && status.mAudioId != null) {
                mAdapter.setStat(status.mRadioId, status.mAudioId, status.mPlayStat);
            } else {
                mAdapter.resetStat();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position with no item yields null and the tap is ignored.
        LiZhiEpisodeItem item = (LiZhiEpisodeItem) mListView.getRefreshableView().getItemAtPosition(position);
        if (item != null) {
            onEpisodeSelected(item);
        }
    }

    private void onEpisodeSelected(final LiZhiEpisodeItem liZhiEpisodeItem) {
        if (mPlayStatus != null && mPlayStatus.mType == PlayStatus.TYPE_LIZHI) {
            //current playing is LIZHI, just start playing this item
            playSong(liZhiEpisodeItem);
        } else {
            //toggle music type to LiZhi, and start playing it
            ServiceConnection.CommandCallback callback = new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject result) {
                    playSong(liZhiEpisodeItem);
                }

                // A failed switch drops the tap: the episode is not played and nothing is shown.
                @Override
                public void failureCallback(int error) {
                }
            };
            // Both the switch and the later play command target mCubeSn; playSong runs only from
            // the success callback, which keeps the order switch first, then play.
            CubesManager.getInstance().sType(mCubeSn, CubeModel.MusicFM.lizhi, false, callback);
        }
    }

    private void playSong(LiZhiEpisodeItem liZhiEpisodeItem) {
        playSong(liZhiEpisodeItem.getRadioId(), liZhiEpisodeItem.getId());
    }

    /**
     * Sends the play command for one episode of one radio; the reply is only logged and a failure
     * is ignored.
     */
    private void playSong(String radioId, String episodeId) {
        CubesManager.getInstance().sChooseLiZhiAudio(mCubeSn, radioId, episodeId, new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject result) {
                    DebugUtils.d(TAG, "");
                }

                @Override
                public void failureCallback(int error) {
                }
            });
    }

    /**
     * Offset is the count already loaded: 0 on the first call, 30 after one full page, so each
     * pull asks for the next 30.
     */
    private void loadData(){
        loadEpisodeList(mRadioId, mItems.size(), BATCH);
    }

    /**
     * The callbacks below touch the views only through mHandler.
     */
    private void loadEpisodeList(String id, int offset, int length) {
        boolean ret;
        ret = CubesManager.getInstance().sGetLiZhiAudioList(mCubeSn, id, offset, length, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject result) {
                JsonManager.JsonResult ret = JsonManager.parseLiZhiEpisodeListResult(result);
                if (ret.result == JsonManager.JsonResult.RESULT_OK) {
                    final List<LiZhiEpisodeItem> l = (List<LiZhiEpisodeItem>)ret.obj1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Items are appended before the adapter is notified; onRefreshComplete
                            // then ends the pull animation.
                            mItems.addAll(l);
                            mAdapter.notifyDataSetChanged();
                            mListView.onRefreshComplete();
                            // A short reply ends paging: for example 12 items (fewer than 30)
                            // disables pulling, and so does an empty reply.
                            if (l.size() < BATCH) {
                                mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // As on failure: the user can pull again to retry.
                            mListView.onRefreshComplete();
                        }
                    });
                }
                // Queued after the posted runnable, so the progress bar hides only once the list
                // has been updated.
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_PROGRESSBAR);
                DebugUtils.d(TAG, "");
            }

            // On a failed request nothing is appended, so the next pull asks for the same offset
            // again.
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

        // The bar shows only when the returned flag is true and nothing is loaded yet, which means
        // only for the first page; later pages rely on the pull animation.
        if (ret && mItems.isEmpty()) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESSBAR);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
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
