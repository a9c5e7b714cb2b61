/*
 * Shows a cube's radio channels as a sticky-header list: a play-history group built from the
 * channels stored on the cube, plus language groups built from the featured channels of a server
 * list. onCreate uses each source's cache when it has content; otherwise it asks the cube through
 * CubesManager, or posts a JSON request with OkHttp. Both replies refill the shared mGroups and
 * mMap and then notify the adapter on the UI thread. Tapping a channel switches the cube to BBC
 * radio if needed and picks the station, and tapping a group's trailing "more" row opens
 * RadioChannelSelectionPage for that language. A long press on a history channel offers to remove
 * it from the cube, and EventBus events keep the play marks and the history group current while
 * the page is registered.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.talsaro.sugrcube.event.PlayInfoEvent;
import com.talsaro.sugrcube.event.RadioChannelChangedEvent;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RadioDetailAdvancedPage extends BasePage
        implements AdapterView.OnItemLongClickListener, View.OnClickListener {
    private static final String TAG = RadioDetailAdvancedPage.class.getSimpleName();
    private StickyListHeadersListView mSongListView;
    private ProgressBar mProgressBar;
    /**
     * Built in onCreate from mGroups and mMap; the loaders below change those two collections in
     * place and then call updateListView so the adapter redraws.
     */
    private RadioUserChannelListAdapter mAdapter;
    /**
     * Channels of each group, keyed by RadioGroupItem; lookups with freshly built group objects
     * find an entry only through RadioGroupItem equality.
     */
    private Map<RadioGroupItem, List<RadioChannelItem>> mMap;
    /**
     * Group headers in display order; loadSongList puts the history group at index 0 and
     * loadServerChannelList then reorders all groups with RadioGroupSorter.
     */
    private List<RadioGroupItem> mGroups;

    private View mFooterView;
    /**
     * Shown as the list footer after a failed server request; a click on it runs
     * fetchRadioChannelListFromServer again.
     */
    private TextView mRetryTextView;

    /**
     * Latest play state for this cube from PlayInfoEvent; while it is null, onSongSelected takes
     * the path that first switches the cube's source.
     */
    private PlayStatus mPlayStatus;
    /**
     * Localized title of the history group; loadServerChannelList compares group names with it so
     * that group gets no "more" row.
     */
    private String GROUP_TITLE_PLAY_HISTORY;
    private String GROUP_TITLE_OTHER;

    /**
     * Request code for RadioChannelSelectionPage; onActivityResult acts only on results that carry
     * it.
     */
    private static final int REQUEST_CODE_CHANNEL_SELECTION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radio_detail_advanced_page);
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

        // The titles are read before any loader runs, because loadSongList and
        // loadServerChannelList build groups from them.
        GROUP_TITLE_OTHER = getString(R.string.radio_channel_lang_other);
        GROUP_TITLE_PLAY_HISTORY = getString(R.string.radio_channel_play_history);

        mSongListView = (StickyListHeadersListView) findViewById(R.id.songListView);
        mSongListView.setOnItemLongClickListener(this);
        // The collections are created before loadSongList, which does nothing while either one is
        // null.
        mGroups = new ArrayList<RadioGroupItem>();
        mMap = new HashMap<RadioGroupItem, List<RadioChannelItem>>();
        loadSongList();

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer row is inflated once here, and showListViewFooter and hideListViewFooter add
        // and remove its text view.
        mFooterView = inflater.inflate(R.layout.radio_channel_list_view_footer, null, false);
        mRetryTextView = (TextView) mFooterView.findViewById(R.id.text_view);
        mRetryTextView.setOnClickListener(this);

        mAdapter = new RadioUserChannelListAdapter(this, mGroups, mMap);
        mSongListView.setAdapter(mAdapter);
        mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the adapter's flattened rows, so the item is either a real
                // channel or the dummy "more" row from loadServerChannelList, which carries its
                // group's language.
                final RadioChannelItem channelItem =
                        (RadioChannelItem)mAdapter.getItem(position);
                if (!channelItem.isDummy()) {
                    onSongSelected(channelItem);
                } else {
                    goRadioChannelSelectionPage(channelItem.getLang());
                }
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Sticky registration delivers the latest stored PlayInfoEvent at once, so mAdapter must
        // already exist for updateListView(PlayStatus).
        EventBus.getDefault().registerSticky(this);

        // Cached channels on the cube are shown directly; the cube is asked for them only when it
        // is unknown or its list is empty.
        if (isLocalListEmpty()) {
            fetchRadioChannelListFromLocal();
        } else {
            loadSongList();
            updateListView();
        }

        // The server list is held at class level in CubeModel, so while it stays non-empty, later
        // openings of the page build the language groups without a request.
        if (isServerListEmpty()) {
            fetchRadioChannelListFromServer();
        } else {
            loadServerChannelList();
            updateListView();
        }
    }

    private boolean isLocalListEmpty() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        // A cube that holds 0 stored channels counts as empty, just like a missing cube.
        return cube == null || cube.getRadioChannelList().size() <= 0;
    }

    private boolean isServerListEmpty() {
        return CubeModel.getServerRadioChannelList().isEmpty();
    }

    private void fetchRadioChannelListFromServer() {
        final String URL = "http://api-host.example/api";
        // The body comes from JsonManager, and post handles the reply asynchronously.
        post(URL, JsonManager.encodeGetRadioChannelFromServer().toString());
    }

    private void showListViewFooter() {
        if (mSongListView != null && mRetryTextView != null) {
            // Adding the retry view as a footer lets the user repeat the request from the end of
            // the list.
            mSongListView.addFooterView(mRetryTextView);
        }
    }

    private void hideListViewFooter() {
        if (mSongListView != null && mRetryTextView != null) {
            mSongListView.removeFooterView(mRetryTextView);
        }
    }

    public void post(String url, String json) {
        // Sends json as a UTF-8 JSON POST. OkHttp runs the callbacks on its own worker thread, so
        // every view change below is posted with runOnUiThread.
        final OkHttpClient client = new OkHttpClient();

        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // The footer is removed before the call so that it reappears only if this attempt fails.
        hideListViewFooter();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showListViewFooter();
                    }
                });
                DebugUtils.d(TAG, "");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only a 200 reply is parsed. Other codes and unparseable JSON show the retry
                // footer, as a failed request does.
                if (response.code() == 200) {
                    // string() reads the whole body and closes it.
                    String body = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(body);
                        List<RadioChannelItem> list = JsonManager.parseServerRadioChannelList(obj);
                        // The parsed list is stored before the UI refresh, which reads it back
                        // through loadServerChannelList.
                        CubeModel.setServerRadioChannelList(list);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadServerChannelList();
                                updateListView();
                            }
                        });
                        DebugUtils.d(TAG, "");
                    } catch (JSONException e) {
                        // A malformed reply takes the failure path with a null exception, because
                        // no IOException occurred.
                        onFailure(response.request(), null);
                    }
                } else {
                    // The body is closed unread so that the connection is released.
                    response.body().close();
                    onFailure(response.request(), null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching the page once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(PlayInfoEvent event) {
        // Events for other cubes are dropped. The stored state is shown here and also used later
        // by onSongSelected.
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            mPlayStatus = event.getPlayStatus();
            updateListView(mPlayStatus);
        }
    }

    public void onEventMainThread(RadioChannelChangedEvent event) {
        // Rebuilds only the history group from the cube; the language groups stay as they are.
        loadSongList();
        updateListView();
    }

    private void updateListView(PlayStatus playStatus) {
        // A null status changes nothing. For a BBC status with the numeric song id "42", the
        // adapter marks id 42 with mPlayStat; a non-numeric id leaves the marks as they were, and
        // any other type clears them.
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

    private void onSongSelected(final RadioChannelItem channelItem) {
        // In BBC mode the station is chosen at once. Otherwise the cube is first switched to the
        // bbcradio source, and the station is chosen only after that command succeeds, so nothing
        // plays if the switch fails.
        if (mPlayStatus != null && mPlayStatus.mType == PlayStatus.TYPE_BBC) {
            playSong(channelItem);
        } else {
            CubesManager.getInstance().sType(mCubeSn,
                    CubeModel.MusicFM.bbcradio,
                    false,
                    new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject jsonObject) {
                            playSong(channelItem);
                        }

                        @Override
                        public void failureCallback(int errorCode) {

                        }
                    });
        }
    }

    private void playSong(RadioChannelItem channelItem) {
        // Asks the cube to tune to channelItem and only logs the outcome; the list marks change
        // only when a PlayInfoEvent arrives.
        CubesManager.getInstance().sChooseRadioStation(mCubeSn,
                channelItem,
                new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                DebugUtils.d(TAG, "");
            }

            @Override
            public void failureCallback(int errorCode) {
                DebugUtils.d(TAG, "");
            }
        });
    }

    /**
     * The progress bar appears only while mMap holds no group. It is hidden after any callback,
     * whether or not the parse result is 0.
     */
    private void fetchRadioChannelListFromLocal() {
        // loadSongList already ran in onCreate, so mMap is empty here only when no cube matched
        // mCubeSn.
        if (isEmptyList()) {
            showProgressBar(true);
        }
        CubesManager.getInstance().sGetRadioStationsList(mCubeSn,
                new ServiceConnection.CommandCallback() {

                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        JsonManager.JsonResult result =
                                JsonManager.parseLocalRadioChannelList(jsonObject);
                        // Only a RESULT_OK parse is applied; any other result keeps the current
                        // groups.
                        if (result.result == JsonManager.JsonResult.RESULT_OK) {
                            List<RadioChannelItem> list = (List<RadioChannelItem>)result.obj1;
                            // The cube's list is replaced on the callback's thread, and
                            // loadSongList copies it on the UI thread afterwards.
                            updateCubeModel(list);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadSongList();
                                    updateListView();
                                }
                            });
                            DebugUtils.d(TAG, "");
                        }
                        // Posted after the refresh runnable, so the spinner goes away once the new
                        // rows are in place.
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

    private void updateCubeModel(List<RadioChannelItem> list) {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        // When no cube matches mCubeSn, the parsed list is dropped.
        if (cube != null) {
            cube.setRadioChannelList(list);
        }
    }

    /**
     * Puts a copy of the cube's channel list in a type-0 group at index 0, as the cube's own list
     * changes on the connection's thread. It runs several times: twice during onCreate and on
     * every RadioChannelChangedEvent. Removing the group first keeps a single history group,
     * provided RadioGroupItem equality matches groups built with the same name and type.
     */
    private void loadSongList() {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null && mGroups != null && mMap != null) {
            RadioGroupItem radioGroupItem = new RadioGroupItem(GROUP_TITLE_PLAY_HISTORY,
                    RadioGroupItem.TYPE_USER);
            mGroups.remove(radioGroupItem);
            mMap.remove(radioGroupItem);
            mGroups.add(0, radioGroupItem);
            mMap.put(radioGroupItem, new ArrayList<RadioChannelItem>(cube.getRadioChannelList()));
        }
    }

    /**
     * Builds one selection group per language from the featured server channels, appends a "more"
     * row to each group except history, and sorts all groups.
     */
    private void loadServerChannelList() {
        if (mGroups != null && mMap != null) {
            RadioGroupItem radioGroupItem = null;

            boolean isChinese;
            // With a Chinese default locale the cn group is ordered second and en third; for any
            // other locale en is second and cn third. Channels of any other language go to the
            // Other group, which is always ordered first.
            if (Locale.getDefault().getLanguage().equals("zh")) {
                isChinese = true;
            } else {
                isChinese = false;
            }

            List<RadioChannelItem> list = CubeModel.getServerRadioChannelList();
            for(RadioChannelItem radioChannelItem : list) {
                radioGroupItem = null;

                // Channels that are not featured are left out of the groups.
                if (!radioChannelItem.isFeatured()) {
                    continue;
                }

                // A new group object is built for each channel, so channels of one language share
                // a single list only if RadioGroupItem equality and hashCode treat these objects
                // as equal.
                if ("cn".equals(radioChannelItem.getLang())) {
                    radioGroupItem = new RadioGroupItem(getString(R.string.radio_channel_lang_cn),
                            RadioGroupItem.TYPE_SELECTION);
                    radioGroupItem.setLang("cn");
                    if (isChinese) {
                        radioGroupItem.setOrder(RadioGroupSorter.LANG_ORDER_SECOND);
                    } else {
                        radioGroupItem.setOrder(RadioGroupSorter.LANG_ORDER_THIRD);
                    }
                } else if ("en".equals(radioChannelItem.getLang())) {
                    radioGroupItem = new RadioGroupItem(getString(R.string.radio_channel_lang_en),
                            RadioGroupItem.TYPE_SELECTION);
                    radioGroupItem.setLang("en");
                    if (!isChinese) {
                        radioGroupItem.setOrder(RadioGroupSorter.LANG_ORDER_SECOND);
                    } else {
                        radioGroupItem.setOrder(RadioGroupSorter.LANG_ORDER_THIRD);
                    }
                } else {
                    radioGroupItem = new RadioGroupItem(GROUP_TITLE_OTHER, RadioGroupItem.TYPE_SELECTION);
                    radioGroupItem.setOrder(RadioGroupSorter.LANG_ORDER_FIRST);
                }

                if (radioGroupItem != null) {
                    // The first channel of a group creates its list, and later ones append to it.
                    if (mMap.get(radioGroupItem) == null) {
                        mMap.put(radioGroupItem, new ArrayList<RadioChannelItem>());
                    }
                    mMap.get(radioGroupItem).add(radioChannelItem);

                    if (!mGroups.contains(radioGroupItem)) {
                        mGroups.add(radioGroupItem);
                    }
                }
            }

            // 加入每组的末尾
            Iterator<RadioGroupItem> gIter = mGroups.iterator();
            // The history group is skipped by name. Every other group that has a list gets a
            // trailing dummy row titled from radio_channel_more, which carries the group's
            // language so a tap can open the selection page for it.
            while (gIter.hasNext()) {
                RadioGroupItem radioGroupItem1 = gIter.next();
                if (GROUP_TITLE_PLAY_HISTORY.equals(radioGroupItem1.getName())) {
                    continue;
                }

                if (mMap.get(radioGroupItem1) != null) {
                    RadioChannelItem dummy = new RadioChannelItem(getString(R.string.radio_channel_more), "");
                    dummy.setLang(radioGroupItem1.getLang());
                    dummy.setIsDummy(true);
                    mMap.get(radioGroupItem1).add(dummy);
                }
            }

            // sort
            RadioGroupSorter.sort(mGroups);
        }
        DebugUtils.d(TAG, "");
    }

    private boolean isEmptyList() {
        // True only while mMap holds no group; a history group with zero channels already counts
        // as content.
        return mMap == null || mMap.isEmpty();
    }

    private void updateListView() {
        // Does nothing until onCreate has set mAdapter.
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

    private void goRadioChannelSelectionPage(String lang) {
        // Opens the selection page for one language and waits for a result under
        // REQUEST_CODE_CHANNEL_SELECTION; the cube id travels in the EXTRA_CUBE_SN extra.
        Intent intent = new Intent(this, RadioChannelSelectionPage.class);
        intent.putExtra("BUNDLE_LANG", lang);
        intent.putExtra("EXTRA_CUBE_SN", mCubeSn);
        startActivityForResult(intent, REQUEST_CODE_CHANNEL_SELECTION);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final RadioGroupItem groupItem =
                (RadioGroupItem)mAdapter.getHeaderItem(position);
        // only channels in the play history group can be removed
        if (groupItem.getType() == RadioGroupItem.TYPE_USER) {
            final RadioChannelItem channelItem =
                    (RadioChannelItem)mAdapter.getItem(position);
            if (!channelItem.isDummy()) {
                onChannelItemLongClicked(channelItem);
            }
        }
        // Returning true consumes every long press, so it never also counts as a tap, even outside
        // the history group.
        return true;
    }

    private void onChannelItemLongClicked(final RadioChannelItem channelItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only the first entry of radio_channel_op_list acts, by removing the channel; any other
        // choice just closes the dialog.
        builder.setItems(R.array.radio_channel_op_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    removeChannel(channelItem);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void removeChannel(RadioChannelItem channelItem) {
        // The remove command takes a set of channel ids, and here the set holds one. The list is
        // not edited here; it changes only when loadSongList runs again, for example on a
        // RadioChannelChangedEvent.
        Set<Integer> set = new HashSet<Integer>();
        set.add(channelItem.getId());
        CubesManager.getInstance().sRemoveRadioChannels(mCubeSn, set,  new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                DebugUtils.d(TAG, "");
            }

            @Override
            public void failureCallback(int errorCode) {
                DebugUtils.d(TAG, "");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to this page's request is used. RadioEnChannelFragment returns
        // the chosen channel under BUNDLE_SELECTED_CHANNEL, and it is played as a tap on the list
        // would play it.
        if (requestCode == REQUEST_CODE_CHANNEL_SELECTION && resultCode == RESULT_OK) {
            final RadioChannelItem radioChannelItem = (RadioChannelItem)data.getSerializableExtra("BUNDLE_SELECTED_CHANNEL");
            if (radioChannelItem != null) {
                onSongSelected(radioChannelItem);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the retry footer is routed here, and a tap on it repeats the server request.
        if (v == mRetryTextView) {
            fetchRadioChannelListFromServer();
        }
    }
}
