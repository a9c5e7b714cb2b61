/*
 * Runs a screen that pairs two cubes into a left/right stereo group by drag and drop. Cubes from
 * CubesManager fill mItems, which backs the list. Long-pressing an unsynced cube starts a drag
 * that carries its serial number, and dropping it on a speaker image calls startPairing with that
 * image's channel. The first drop starts the cube as a sync server and remembers it. The second
 * drop starts a client of that server, pauses the client, then polls both cubes until both report
 * sync info. Command replies update views through MyHandler messages or main-thread observers, and
 * EventBus events reload the list and feed network readings for the client at index 1.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talsaro.sugrcube.event.CubeListEvent;
import com.talsaro.sugrcube.event.NetStatEvent;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subjects.PublishSubject;

/**
 * The activity also serves as the list's long-click listener, the adapter's rename, cancel and
 * sorted callback, and the long-click listener of the network icon.
 */
public class PairingPage extends BasePage implements
        AdapterView.OnItemLongClickListener, CubePairingListAdapter.MyListener, View.OnLongClickListener {

    private static final String TAG = PairingPage.class.getSimpleName();

    /**
     * This is the same list instance the adapter holds, so loadCubeModels refills it in place
     * instead of replacing it. Index 1 is the only position whose network readings are shown.
     */
    private List<CubeModel> mItems;
    private ListView mListView;
    private CubePairingListAdapter mAdapter;
    /**
     * Built in onCreate on the main thread. Command callbacks post list and speaker updates here
     * instead of touching views themselves.
     */
    private MyHandler mHandler;

    private View mSpeakerGroup;
    private ImageView mNetStatImageView;
    private TextView mNetStatTextView;
    private ImageView mLeftSpeakerImageView;
    private ImageView mRightSpeakerImageView;
    /**
     * Speaker states and channels. The channel ints map to the strings "L" and "R" through
     * encodeChannel and decodeChannel.
     */
    private static final int SPEAKER_STATE_NORMAL = 0;
    private static final int SPEAKER_STATE_CHECKED = 1;
    private static final int SPEAKER_CHANNEL_LEFT = 0;
    private static final int SPEAKER_CHANNEL_RIGHT = 1;
    /**
     * Types for updateNetStatView. Values 0 to 2 come from score bands. UNPAIRED shows text only,
     * and NO_DATA hides both the icon and the text.
     */
    private static final int NET_STAT_BAD = 0;
    private static final int NET_STAT_NORMAL = 1;
    private static final int NET_STAT_GOOD = 2;
    private static final int NET_STAT_UNPAIRED = 3;
    private static final int NET_STAT_NO_DATA = 4;

    /**
     * -1 matches no type, so the first call to updateNetStatView always applies the colors.
     */
    private int mCurrentNetStat = -1;
    /**
     * When true the label shows the grade; when false it shows the average in ms. A long press on
     * the network icon flips it.
     */
    private boolean isDefaultNetStat = true;

    private ProgressDialog mProgressDialog;
    /**
     * Set only after a server start succeeds, and cleared once a client joins it or its group is
     * cancelled. While it is set, the next drop starts a client. recover() stops it if the page
     * closes before a client joins.
     */
    private CubeModel mCurrentServerCubeModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: mHandler and mAdapter must exist before loadCubeModels, because
        // that method posts to the handler and fills the adapter's list.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pairing_page);
        getWindow().setBackgroundDrawable(null);


        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(R.string.pairing_page_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // It cannot be cancelled by the user, so only showProgressDialog(false) hides it. Every
        // show must reach a matching hide.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);


        // A Handler created here binds to the main looper, so handleMessage runs on the UI thread.
        mHandler = new MyHandler(this);


        mSpeakerGroup = findViewById(R.id.speaker_group);
        mNetStatImageView = (ImageView) findViewById(R.id.net_stat_image_view);
        mNetStatImageView.setOnLongClickListener(this);
        mNetStatTextView = (TextView) findViewById(R.id.net_stat_text_view);


        mLeftSpeakerImageView = (ImageView) findViewById(R.id.speaker_left_image_view);
        mRightSpeakerImageView = (ImageView) findViewById(R.id.speaker_right_image_view);

        mListView = (ListView) findViewById(R.id.list_view);
        mItems = new ArrayList<>();
        mAdapter = new CubePairingListAdapter(PairingPage.this, mItems);
        mAdapter.setMyListener(PairingPage.this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemLongClickListener(this);

        // Both speaker images share one drop listener. Each MyDragListener carries its own
        // channel, so a drop reports which side received the cube.
        MyDragListener.OnDropListener listener = getDropLister();
        MyDragListener leftDragListener = new MyDragListener(SPEAKER_CHANNEL_LEFT);
        leftDragListener.setListener(listener);

        mLeftSpeakerImageView.setOnDragListener(leftDragListener);
        MyDragListener rightDragListener = new MyDragListener(SPEAKER_CHANNEL_RIGHT);
        rightDragListener.setListener(listener);
        mRightSpeakerImageView.setOnDragListener(rightDragListener);

        loadCubeModels();

        // From here on, the onEventMainThread methods receive CubeListEvent and NetStatEvent on
        // the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // With the dialog nulled, showProgressDialog does nothing for replies that arrive after
        // the page is gone.
        mProgressDialog = null;
        // Unregistering before recover means this page does not receive the sticky event that
        // recover posts.
        EventBus.getDefault().unregister(this);
        recover();
        super.onDestroy();
    }

    /**
     * Undoes a half-made group. If a server started but no client joined, its local sync info is
     * cleared and a sticky ITEMS_CHANGED is posted so other subscribers reload. The cube is then
     * told to stop syncing, and the reply is ignored because the callback is null.
     */
    private void recover() {
        if (mCurrentServerCubeModel != null) {
            mCurrentServerCubeModel.setAudioSyncInfo(null);
            EventBus.getDefault().postSticky(new CubeListEvent(CubeListEvent.TYPE_ITEMS_CHANGED));
            CubesManager.getInstance().sStopAudioSync(mCurrentServerCubeModel.getCubeSerialNumber(), null);
        }
    }

    @Override
    protected boolean isQuitWhenCurrentCubeChanged() {
        return false;
    }

    @Override
    protected boolean isCubeSnCanBeNull() {
        return true;
    }

    /**
     * ITEMS_CHANGED rebuilds the list from CubesManager. CONTENT_CHANGED only redraws the existing
     * rows.
     */
    public void onEventMainThread(CubeListEvent e) {
        if (e.getType() == CubeListEvent.TYPE_ITEMS_CHANGED) {
            loadCubeModels();
        } else if (e.getType() == CubeListEvent.TYPE_CONTENT_CHANGED) {
            updateListView();
        }
    }

    private NetStatEvent mNetStatEvent;

    /**
     * A reading is shown only when avgMs is nonzero, there are at least two cubes, and the cube at
     * index 1 is a sync client whose serial matches the event. The accepted event is kept so a
     * later long press can redraw it in the other mode.
     */
    public void onEventMainThread(NetStatEvent e) {
        if (e.getAvgMs() == 0) {
            return;
        }
        if (mItems.size() > 1) {
            CubeModel slaveCubeModel = mItems.get(1);
            String slaveSn = slaveCubeModel.getCubeSerialNumber();
            CubeModel.AudioSyncInfo audioSyncInfo = slaveCubeModel.getAudioSyncInfo();
            if (audioSyncInfo != null && audioSyncInfo.isClient()) {
                if (e.getSn() != null && e.getSn().equals(slaveSn)) {
                    mNetStatEvent = e;
                    updateNetStat(e);
                }
            }
        }
    }


    private void updateNetStat(NetStatEvent e) {
        updateNetStat(e.getAvgMs(), e.getGrade());
    }

    /**
     * Score bands: 80 and above is GOOD, 59 and below is BAD, and 60 to 79 is NORMAL. For example,
     * a grade of 75 maps to NORMAL. Nothing happens if the text view is missing.
     */
    private void updateNetStat(int avgMs, int score) {
        if (mNetStatTextView != null) {
            if (score >= 80) {
                updateNetStatView(NET_STAT_GOOD, avgMs, score);
            } else if (score <= 59) {
                updateNetStatView(NET_STAT_BAD, avgMs, score);
            } else {
                updateNetStatView(NET_STAT_NORMAL, avgMs, score);
            }
        }
    }

    /**
     * Colors and icon backgrounds are reapplied only when the type differs from mCurrentNetStat.
     * Visibility and text are set on every call. For example, with grade 85 and avgMs 40 the label
     * reads "85" by default and "40 ms" after the toggle.
     */
    private void updateNetStatView(int type, int avgMs, int grade) {
        DebugUtils.d(TAG, "type" + type);
        if (type != mCurrentNetStat) {
            switch (type) {
                case NET_STAT_BAD:
                    mNetStatImageView.setBackgroundResource(R.drawable.net_traffic_ic_bad);
                    mNetStatTextView.setTextColor(getResources().getColor(R.color.net_traffic_ic_bad));
                    break;
                case NET_STAT_NORMAL:
                    mNetStatImageView.setBackgroundResource(R.drawable.net_traffic_ic_normal);
                    mNetStatTextView.setTextColor(getResources().getColor(R.color.net_traffic_ic_normal));
                    break;
                case NET_STAT_GOOD:
                    mNetStatImageView.setBackgroundResource(R.drawable.net_traffic_ic_good);
                    mNetStatTextView.setTextColor(getResources().getColor(R.color.net_traffic_ic_good));
                    break;
                // Only the text color changes, because the icon is hidden below for this type.
                case NET_STAT_UNPAIRED:
                    mNetStatTextView.setTextColor(getResources().getColor(R.color.not_paired));
                    break;
                default:
                    break;
            }
        }

        if (type == NET_STAT_UNPAIRED) {
            if (mNetStatImageView.getVisibility() != View.GONE) {
                mNetStatImageView.setVisibility(View.GONE);
            }
            if (mNetStatTextView.getVisibility() != View.VISIBLE) {
                mNetStatTextView.setVisibility(View.VISIBLE);
            }
            mNetStatTextView.setText(getString(R.string.not_paired));
        } else if (type == NET_STAT_NO_DATA) {
            if (mNetStatImageView.getVisibility() != View.GONE) {
                mNetStatImageView.setVisibility(View.GONE);
            }
            if (mNetStatTextView.getVisibility() != View.GONE) {
                mNetStatTextView.setVisibility(View.GONE);
            }
        } else {
            if (mNetStatImageView.getVisibility() != View.VISIBLE) {
                mNetStatImageView.setVisibility(View.VISIBLE);
            }
            if (mNetStatTextView.getVisibility() != View.VISIBLE) {
                mNetStatTextView.setVisibility(View.VISIBLE);
            }
            if (isDefaultNetStat) {
                mNetStatTextView.setText(String.format("%d", grade));
            } else {
                mNetStatTextView.setText(String.format("%d ms", avgMs));
            }
        }
        // Storing the type lets the next call with the same type skip the color work.
        mCurrentNetStat = type;
    }


    /**
     * The null check covers calls made after onDestroy has nulled the dialog.
     */
    private void showProgressDialog(boolean show) {
        DebugUtils.d(TAG, "showProgressDialog" + show);

        if (mProgressDialog != null) {
            if (show) {
                mProgressDialog.show();
            } else {
                mProgressDialog.dismiss();
            }
        }
    }

    private void showSpeakerGroup(boolean show) {
        if (mSpeakerGroup != null) {
            if (show) {
                mSpeakerGroup.setVisibility(View.VISIBLE);
            } else {
                mSpeakerGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stereo tip toast and the speaker group appear on every reload that has two or more
     * cubes, including each ITEMS_CHANGED event. Speaker and network state are worked out from the
     * sync info the models already hold; no command is sent. With zero or one cube, the speaker
     * group and the network display are hidden.
     */
    private void loadCubeModels() {
        mItems.clear();
        mItems.addAll(CubesManager.getInstance().getDevicesArray());
        mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_LIST);
        if (mItems.size() > 1) {
            Toast.makeText(this, getString(R.string.stereo_pair_tip), Toast.LENGTH_LONG).show();
            showSpeakerGroup(true);
            updateSpeakersAndNetStatView(mItems);
        } else {
            updateNetStatView(NET_STAT_NO_DATA, -1, -1);
            showSpeakerGroup(false);
        }
    }

    /**
     * This dialog cannot be cancelled. Retry reloads the cubes and queries their sync info again;
     * the negative button closes the page.
     */
    private void showTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.network_timeout);
        builder.setPositiveButton(R.string.dialog_retry_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadCubeModels();
                getAllAudioSyncInfo(mItems);
            }
        });
        builder.setNegativeButton(R.string.dialog_negtive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private MyDragListener.OnDropListener getDropLister() {
        return new MyDragListener.OnDropListener() {
            @Override
            public void onDrop(int channel, String sn) {
                startPairing(channel, sn);
            }
        };
    }

    /**
     * Drops whose serial is not in mItems are ignored. mCurrentServerCubeModel chooses the role.
     * For example, dropping A on the left with no pending server starts A as server on "L";
     * dropping B on the right next starts B as a client of A on "R".
     */
    private void startPairing(int speakerChannel, String serialNum) {
        CubeModel droppedCubeModel = findCubeModelBySn(serialNum);
        if (droppedCubeModel != null) {
            String channel = encodeChannel(speakerChannel);
            if (mCurrentServerCubeModel == null) {
                startPairingAsServer(droppedCubeModel, channel);
            } else {
                startPairingAsClient(mCurrentServerCubeModel, droppedCubeModel, channel);
            }
        }
    }


    /**
     * CubeModel builds the server-side sync info from the chosen channel string.
     */
    private void startPairingAsServer(CubeModel cubeModel, String channel) {
        CubeModel.AudioSyncInfo info = cubeModel.makeAudioSyncInfoAsServer(channel);
        sendStartAudioSyncCommandAsServer(cubeModel, cubeModel.getCubeSerialNumber(), info);
    }


    /**
     * A drop is refused when the pending server has no sync info or the client wants the server's
     * channel. For example, with the server on "L", a drop on the left gives "L" and shows the
     * occupied toast. The client's info carries the server's upload address, serial number and
     * volume.
     */
    private void startPairingAsClient(CubeModel serverCubeModel, CubeModel clientCubeModel, String channel) {
        CubeModel.AudioSyncInfo serverInfo = serverCubeModel.getAudioSyncInfo();
        if (serverInfo == null || channel.equals(serverInfo.channel)) {
            Toast.makeText(this, R.string.stereo_occupied_channel, Toast.LENGTH_SHORT).show();
            return;
        }
        CubeModel.AudioSyncInfo info = clientCubeModel.makeAudioSyncInfoAsClient(serverCubeModel.getIpAddr_upload(),
                serverCubeModel.getCubeSerialNumber(), channel, serverCubeModel.getVolume());
        sendStartAudioSyncCommandAsClient(clientCubeModel, clientCubeModel.getCubeSerialNumber(), info, serverCubeModel);
    }


    /**
     * Wraps the callback-style command in an Observable. The dialog shows on subscribe and hides
     * on either completion or error. The success callback can run off the main thread, so its view
     * changes go through mHandler. The success path always emits and completes, whatever the
     * result code.
     */
    private void sendStartAudioSyncCommandAsServer(final CubeModel cubeModel,
                                                   final String sn, final CubeModel.AudioSyncInfo info) {
        Observable.just(cubeModel).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                showProgressDialog(true);
            }
        }).flatMap(new Func1<CubeModel, Observable<JSONObject>>() {
            @Override
            public Observable<JSONObject> call(CubeModel cubeModel) {
                return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                    @Override
                    public void call(final Subscriber<? super JSONObject> subscriber) {
                        CubesManager.getInstance().sStartAudioSync(sn, info, new ServiceConnection.CommandCallback() {
                            @Override
                            public void successCallback(JSONObject jsonObject) {
                                DebugUtils.d(TAG, jsonObject.toString());
                                int channel = decodeChannel(info.channel);
                                JsonManager.JsonResult result = JsonManager.parseUniversalResult(jsonObject);
                                if (result.result == 0) {
                                    cubeModel.setAudioSyncInfo(info);
                                    cubeModel.setAudioSyncSupported(true);
                                    mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_LIST);
                                    // Only a successful start makes this cube the pending server,
                                    // so the next drop becomes a client.
                                    changeSpeakerViewByHandler(channel, SPEAKER_STATE_CHECKED);
                                    mCurrentServerCubeModel = cubeModel;
                                } else {
                                    // Resets the image that the drag hover set, because the cube
                                    // did not take that channel.
                                    changeSpeakerViewByHandler(channel, SPEAKER_STATE_NORMAL);
                                    if (result.isValidOp()) {
                                        showToast(R.string.op_invalid);
                                    }
                                }
                                subscriber.onNext(jsonObject);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void failureCallback(int errorCode) {
                            }
                        });
                    }
                });
            }
        }).timeout(5000, TimeUnit.MILLISECONDS).observeOn(
                AndroidSchedulers.mainThread()).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
                showProgressDialog(false);
                DebugUtils.d("sendStartAudioSyncCommandAsServer", "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                showProgressDialog(false);
                showToast(R.string.network_timeout);
                DebugUtils.d("sendStartAudioSyncCommandAsServer", "onError");
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                DebugUtils.d("sendStartAudioSyncCommandAsServer", "onNext");
            }
        });
    }

    private void showToast(int strId) {
        Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
    }

    /**
     * This mirrors the server path, but on success it clears the pending server so the next drop
     * starts a new group.
     */
    private void sendStartAudioSyncCommandAsClient(final CubeModel cubeModel,
                                                   final String sn,
                                                   final CubeModel.AudioSyncInfo info,
                                                   final CubeModel serverCubeModel) {
        Observable.just(cubeModel).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                showProgressDialog(true);
            }
        }).flatMap(new Func1<CubeModel, Observable<JSONObject>>() {
            @Override
            public Observable<JSONObject> call(CubeModel cubeModel) {
                return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                    @Override
                    public void call(final Subscriber<? super JSONObject> subscriber) {
                        CubesManager.getInstance().sStartAudioSync(sn, info, new ServiceConnection.CommandCallback() {
                            @Override
                            public void successCallback(JSONObject jsonObject) {
                                DebugUtils.d(TAG, jsonObject.toString());
                                int channel = decodeChannel(info.channel);
                                JsonManager.JsonResult result = JsonManager.parseUniversalResult(jsonObject);
                                if (result.result == 0) {
                                    cubeModel.setAudioSyncInfo(info);
                                    cubeModel.setAudioSyncSupported(true);
                                    mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_LIST);
                                    changeSpeakerViewByHandler(channel, SPEAKER_STATE_CHECKED);
                                    mCurrentServerCubeModel = null;
                                } else {
                                    changeSpeakerViewByHandler(channel, SPEAKER_STATE_NORMAL);
                                    if (result.isValidOp()) {
                                        showToast(R.string.op_invalid);
                                    }
                                }
                                subscriber.onNext(jsonObject);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void failureCallback(int errorCode) {
                            }
                        });
                    }
                });
            }
        }).timeout(5000, TimeUnit.MILLISECONDS).observeOn(
                AndroidSchedulers.mainThread()).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
                // onCompleted fires for any reply that arrives, including a non-zero result. The
                // client is paused, then both cubes are polled to confirm the pairing.
                DebugUtils.d("sendStartAudioSyncCommandAsClient", "onCompleted");
                showProgressDialog(false);
                sendPauseCommand(cubeModel.getCubeSerialNumber());
                pollingPairingResults(serverCubeModel, cubeModel);
            }

            @Override
            public void onError(Throwable e) {
                DebugUtils.d("sendStartAudioSyncCommandAsClient", "onError");
                showProgressDialog(false);
                showToast(R.string.network_timeout);
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                DebugUtils.d("sendStartAudioSyncCommandAsClient", "onNext");
            }
        });
    }

    private void sendPauseCommand(String sn) {
        CubesManager.getInstance().sPause(sn, null);
    }

    /**
     * Packs the channel and state into a message bundle so MyHandler applies them with
     * updateSpeaker on the main thread. This makes it usable from command callbacks.
     */
    private void changeSpeakerViewByHandler(int channel, int state) {
        Message msg = new Message();
        Bundle b = new Bundle();
        msg.what = MyHandler.MSG_WHAT_UPDATE_SPEAKER;
        b.putInt(MyHandler.EXTRA_SPEAKER_CHANNEL, channel);
        b.putInt(MyHandler.EXTRA_SPEAKER_STATE, state);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * "L" maps to 0, "R" to 1, and anything else to -1, which updateSpeaker ignores. The argument
     * must not be null, because equals is called on it.
     */
    private static int decodeChannel(String channel) {
        return channel.equals("L") ? SPEAKER_CHANNEL_LEFT : (channel.equals("R") ? SPEAKER_CHANNEL_RIGHT : -1);
    }

    /**
     * 0 maps to "L", 1 to "R", and any other number to the empty string.
     */
    private static String encodeChannel(int channelNo) {
        return (channelNo == SPEAKER_CHANNEL_LEFT ? "L" :
                (channelNo == SPEAKER_CHANNEL_RIGHT ? "R" : ""));
    }

    /**
     * Runs only for two or more cubes. A 10-second timer starts first, then every cube's sync info
     * is queried in parallel. If all replies arrive before the timer fires, the timer is cancelled
     * and the views are refreshed; otherwise the timeout dialog offers a retry.
     */
    private void getAllAudioSyncInfo(List<CubeModel> list) {
        if (list.size() > 1) {
            // Observable.timer emits once and completes, so onCompleted here means 10 seconds have
            // passed.
            final Subscription subscription = Observable.timer(10, TimeUnit.SECONDS).observeOn(
                    AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
                @Override
                public void onCompleted() {
                    DebugUtils.d(TAG, "getAllAudioSyncInfo + timeout");
                    if (!isFinishing()) {
                        showTimeoutDialog();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Long aLong) {

                }
            });
            Observable.from(list).doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    showProgressDialog(true);
                    DebugUtils.d(TAG, "getAllAudioSyncInfo + doOnSubscribe");
                }
            }).flatMap(new Func1<CubeModel, Observable<JSONObject>>() {
                @Override
                public Observable<JSONObject> call(final CubeModel cubeModel) {
                    return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                        @Override
                        public void call(final Subscriber<? super JSONObject> subscriber) {
                            CubesManager.getInstance().sGetAudioSyncInfo(cubeModel.getCubeSerialNumber(), new ServiceConnection.CommandCallback() {
                                @Override
                                public void successCallback(JSONObject jsonObject) {
                                    DebugUtils.d(TAG, cubeModel.getCubeName() + ":" + jsonObject.toString());
                                    // Three outcomes: result 0 stores the returned info. isValidOp
                                    // marks the cube as not supporting sync. Any other result
                                    // clears the info but keeps sync marked as supported.
                                    JsonManager.JsonResult r = JsonManager.parseAudioSyncInfo(jsonObject);
                                    if (r.result == 0) {
                                        CubeModel.AudioSyncInfo info = (CubeModel.AudioSyncInfo) r.obj1;
                                        cubeModel.setAudioSyncInfo(info);
                                        cubeModel.setAudioSyncSupported(true);
                                    } else if (r.isValidOp()) {
                                        cubeModel.setAudioSyncSupported(false);
                                    } else {
                                        cubeModel.setAudioSyncInfo(null);
                                        cubeModel.setAudioSyncSupported(true);
                                    }
                                    subscriber.onNext(jsonObject);
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void failureCallback(int errorCode) {
                                }
                            });
                        }
                    });
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JSONObject>() {

                @Override
                public void onCompleted() {
                    DebugUtils.d(TAG, "onCompleted");
                    // Cancelling the timer first keeps the timeout dialog from appearing after a
                    // complete set of replies.
                    subscription.unsubscribe();
                    updateSpeakersAndNetStatView(mItems);
                    mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_LIST);
                    showProgressDialog(false);
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(JSONObject jsonObject) {

                }
            });
        }
    }


    /**
     * Queries one cube every 1000 ms, starting one interval after subscription, until terminator
     * emits. Each reply updates the model by the same three-way rule as getAllAudioSyncInfo and
     * emits true only when the result is 0. The first flatMap only turns each tick into the cube.
     */
    private Observable<Boolean> pollPairingResult(final CubeModel cubeModel, PublishSubject terminator) {

        return Observable.interval(1000, TimeUnit.MILLISECONDS).takeUntil(terminator)
                .flatMap(new Func1<Long, Observable<CubeModel>>() {
                    @Override
                    public Observable<CubeModel> call(Long aLong) {
                        return Observable.create(new Observable.OnSubscribe<CubeModel>() {
                            @Override
                            public void call(Subscriber<? super CubeModel> subscriber) {
                                subscriber.onNext(cubeModel);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }).flatMap(new Func1<CubeModel, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final CubeModel cubeModel) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                CubesManager.getInstance().sGetAudioSyncInfo(cubeModel.getCubeSerialNumber(), new ServiceConnection.CommandCallback() {
                                    @Override
                                    public void successCallback(JSONObject jsonObject) {
                                        DebugUtils.d(TAG, cubeModel.getCubeName() + ":" + jsonObject.toString());
                                        JsonManager.JsonResult r = JsonManager.parseAudioSyncInfo(jsonObject);
                                        if (r.result == 0) {
                                            CubeModel.AudioSyncInfo info = (CubeModel.AudioSyncInfo) r.obj1;
                                            cubeModel.setAudioSyncInfo(info);
                                            cubeModel.setAudioSyncSupported(true);
                                        } else if (r.isValidOp()) {
                                            cubeModel.setAudioSyncSupported(false);
                                        } else {
                                            cubeModel.setAudioSyncInfo(null);
                                            cubeModel.setAudioSyncSupported(true);
                                        }
                                        subscriber.onNext(r.result == 0);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void failureCallback(int errorCode) {
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * combineLatest waits until both cubes have replied once, then emits the AND of their latest
     * answers, and the filter passes only true. For example, server true with client false is
     * dropped; the client's next true passes, onNext fires terminator, both intervals stop and the
     * chain completes. With no true within 10 seconds, the timeout raises onError.
     */
    private void pollingPairingResults(CubeModel serverCubeModel, CubeModel clientCubeModel) {
        PublishSubject terminator = PublishSubject.create();
        Observable<Boolean> serverObservable = pollPairingResult(serverCubeModel, terminator);
        Observable<Boolean> clientObservable = pollPairingResult(clientCubeModel, terminator);
        Observable.combineLatest(serverObservable, clientObservable, new Func2<Boolean, Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean, Boolean aBoolean2) {
                // Each Boolean is unboxed for the non-short-circuit &, which gives the same result
                // as && here.
                return aBoolean & aBoolean2;
            }
        }).filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                return aBoolean;
            }
        }).timeout(10, TimeUnit.SECONDS).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                showProgressDialog(true);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
                DebugUtils.d(TAG, "pollingPairingResults:onCompleted");
                // Emitting on terminator ends both takeUntil intervals, so no more queries are
                // sent.
                terminator.onNext(null);
                showProgressDialog(false);
                updateSpeakersAndNetStatView(mItems);
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_LIST);
            }

            @Override
            public void onError(Throwable e) {
                DebugUtils.d(TAG, "pollingPairingResults:onError");
                showToast(R.string.network_timeout);
                terminator.onNext(null);
                showProgressDialog(false);
                updateSpeakersAndNetStatView(mItems);
                mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_LIST);
            }

            @Override
            public void onNext(Boolean aBoolean) {
                DebugUtils.d(TAG, "pollingPairingResults:onNext:" + aBoolean);
                if (aBoolean) {
                    terminator.onNext(null);
                }
            }
        });
    }

    /**
     * Sends a stop to each given cube. When all stops complete, the speaker and network views are
     * worked out again from the updated models.
     */
    private void cancelAllSync(List<CubeModel> items) {
        getCancelAsyncObservable(items).doOnSubscribe(new Action0() {
            @Override
            public void call() {

            }
        }).observeOn(
                AndroidSchedulers.mainThread()).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
                updateSpeakersAndNetStatView(mItems);
            }

            @Override
            public void onError(Throwable e) {
                showProgressDialog(false);
            }

            @Override
            public void onNext(JSONObject jsonObject) {

            }
        });
    }


    /**
     * observeOn is placed before flatMap, so each stop command is issued from the main thread.
     * Only a result of 0 clears the cube's sync info. The reply is emitted for every result so the
     * whole stream can complete.
     */
    private Observable<JSONObject> getCancelAsyncObservable(final List<CubeModel> list) {
        return Observable.from(list).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<CubeModel, Observable<JSONObject>>() {
            @Override
            public Observable<JSONObject> call(final CubeModel cubeModel) {
                return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                    @Override
                    public void call(final Subscriber<? super JSONObject> subscriber) {
                        CubesManager.getInstance().sStopAudioSync(cubeModel.getCubeSerialNumber(), new ServiceConnection.CommandCallback() {
                            @Override
                            public void successCallback(JSONObject jsonObject) {
                                DebugUtils.d(TAG, "cancel" + jsonObject.toString());
                                JsonManager.JsonResult result = JsonManager.parseUniversalResult(jsonObject);
                                if (result.result == 0) {
                                    cubeModel.setAudioSyncInfo(null);
                                    // A pending server cancelled alone: the next drop starts a new one.
                                    if (cubeModel == mCurrentServerCubeModel) {
                                        mCurrentServerCubeModel = null;
                                    }
                                    mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_UPDATE_LIST);
                                }
                                subscriber.onNext(jsonObject);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void failureCallback(int errorCode) {
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Copies the list, then splits it into servers and clients by sync info. Info that is neither
     * a server nor a client is skipped. The method returns true as soon as any server and any
     * client share a non-null groupId. For example, a server in group g1 with a client in g1 gives
     * true; a server alone gives false.
     */
    private static boolean anyPairedCubes(List<CubeModel> list) {
        List<CubeModel> copyList = new ArrayList<>();
        copyList.addAll(list);
        List<CubeModel> serverCubeList = new ArrayList<>();
        List<CubeModel> clientCubeList = new ArrayList<>();
        for (CubeModel cubeModel : copyList) {
            CubeModel.AudioSyncInfo audioSyncInfo = cubeModel.getAudioSyncInfo();
            if (audioSyncInfo != null) {
                if (audioSyncInfo.isServer()) {
                    serverCubeList.add(cubeModel);
                } else if (audioSyncInfo.isClient()) {
                    clientCubeList.add(cubeModel);
                }
            }
        }
        for (CubeModel serverCubeModel : serverCubeList) {
            CubeModel.AudioSyncInfo serverAudioSyncInfo = serverCubeModel.getAudioSyncInfo();
            for (CubeModel clientCubeModel : clientCubeList) {
                CubeModel.AudioSyncInfo clientAudioSyncInfo = clientCubeModel.getAudioSyncInfo();
                if (serverAudioSyncInfo != null && serverAudioSyncInfo.groupId != null
                        && clientAudioSyncInfo != null && serverAudioSyncInfo.groupId.equals(clientAudioSyncInfo.groupId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When paired, both speakers show checked and the network display waits for NetStatEvent
     * readings. Otherwise both speakers show normal, with "not paired" text for two or more cubes
     * and the display hidden for fewer.
     */
    private void updateSpeakersAndNetStatView(List<CubeModel> list) {
        if (anyPairedCubes(list)) {
            setSpeakersChecked(true);
        } else {
            setSpeakersChecked(false);
            if (list.size() > 1) {
                updateNetStatView(NET_STAT_UNPAIRED, -1, -1);
            } else {
                updateNetStatView(NET_STAT_NO_DATA, -1, -1);
            }
        }
    }

    /**
     * Both speakers always change together, through the handler, so this works from any thread.
     */
    private void setSpeakersChecked(boolean checked) {
        if (checked) {
            changeSpeakerViewByHandler(SPEAKER_CHANNEL_LEFT, SPEAKER_STATE_CHECKED);
            changeSpeakerViewByHandler(SPEAKER_CHANNEL_RIGHT, SPEAKER_STATE_CHECKED);
        } else {
            changeSpeakerViewByHandler(SPEAKER_CHANNEL_LEFT, SPEAKER_STATE_NORMAL);
            changeSpeakerViewByHandler(SPEAKER_CHANNEL_RIGHT, SPEAKER_STATE_NORMAL);
        }
    }

    /*
        drag and drop
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only cubes without sync info can start a drag. The clip's single plain-text item holds
        // the serial number that MyDragListener reads on drop. Unsupported cubes get the
        // op_invalid toast. Returning true consumes the long press in every case, including cubes
        // that are already synced.
        CubeModel cubeModel = mItems.get(position);
        if (cubeModel.getAudioSyncInfo() == null) {
            if (cubeModel.isAudioSyncSupported()) {
                ClipData.Item item = new ClipData.Item(cubeModel.getCubeSerialNumber());
                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData dragData = new ClipData("Sugr Cube", mimeTypes, item);
                View.DragShadowBuilder myShadow = new MyDragShadowBuilder(view);
                view.startDrag(dragData, myShadow, null, 0);
            } else {
                showToast(R.string.op_invalid);
            }
        }
        return true;
    }


    /**
     * Linear search by exact serial number. A duplicate resolves to the first match, and no match
     * gives null.
     */
    private CubeModel findCubeModelBySn(String sn) {
        if (mItems != null) {
            for (CubeModel model : mItems) {
                if (model.getCubeSerialNumber().equals(sn)) {
                    return model;
                }
            }
        }
        return null;
    }


    /**
     * Holds the page only weakly, so queued messages do not keep a destroyed page alive. Messages
     * that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_UPDATE_LIST = 0;
        public static final int MSG_WHAT_UPDATE_SPEAKER = 1;
        public static String EXTRA_SPEAKER_CHANNEL = "EXTRA_SPEAKER_CHANNEL";
        public static String EXTRA_SPEAKER_STATE = "EXTRA_SPEAKER_STATE";

        private WeakReference<PairingPage> mActivity;

        public MyHandler(PairingPage activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PairingPage page = mActivity.get();
            if (page != null) {
                switch (msg.what) {
                    case MSG_WHAT_UPDATE_LIST:
                        page.updateListView();
                        break;
                    case MSG_WHAT_UPDATE_SPEAKER:
                        Bundle b = msg.getData();
                        if (b != null) {
                            // A missing key reads as -1, which updateSpeaker ignores.
                            int channel = b.getInt(EXTRA_SPEAKER_CHANNEL, -1);
                            int state = b.getInt(EXTRA_SPEAKER_STATE, -1);
                            page.updateSpeaker(channel, state);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateListView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged(true);
        }
    }

    /**
     * Only the exact channel and state pairs defined above change an image. Any other value, such
     * as -1, leaves both images unchanged.
     */
    private void updateSpeaker(int channel, int state) {
        if (channel == SPEAKER_CHANNEL_LEFT) {
            if (state == SPEAKER_STATE_NORMAL) {
                mLeftSpeakerImageView.setBackgroundResource(R.drawable.match_left_normal);
            } else if (state == SPEAKER_STATE_CHECKED) {
                mLeftSpeakerImageView.setBackgroundResource(R.drawable.match_left_hover);
            }
        } else if (channel == SPEAKER_CHANNEL_RIGHT) {
            if (state == SPEAKER_STATE_NORMAL) {
                mRightSpeakerImageView.setBackgroundResource(R.drawable.match_right_normal);
            } else if (state == SPEAKER_STATE_CHECKED) {
                mRightSpeakerImageView.setBackgroundResource(R.drawable.match_right_hover);
            }
        }
    }

    @Override
    public void onRenameClicked(CubeModel cubeModel) {
        showNameEditorDialog(cubeModel);
    }

    /**
     * Gathers every listed cube whose groupId matches, including the tapped one, and stops sync on
     * all of them. A cube without sync info or a group id causes nothing.
     */
    @Override
    public void onCancelClicked(CubeModel cubeModel) {
        List<CubeModel> list = new ArrayList<>();
        CubeModel.AudioSyncInfo info = cubeModel.getAudioSyncInfo();
        if (info != null) {
            String groupId = info.groupId;
            if (groupId != null) {
                for (CubeModel cube : mItems) {
                    CubeModel.AudioSyncInfo i = cube.getAudioSyncInfo();
                    if (i != null) {
                        if (groupId.equals(i.groupId)) {
                            list.add(cube);
                        }
                    }
                }
                cancelAllSync(list);
            }
        }
    }

    @Override
    public void onSorted() {
        if (mItems != null) {
            if (mItems.size() > 1) {
                CubeModel cubeModel = mItems.get(1);
                CubeModel.AudioSyncInfo info = cubeModel.getAudioSyncInfo();
                if (info != null) {
                    if (info.isClient()) {
                        sendGetNetStatCommand(cubeModel.getCubeSerialNumber());
                    }
                }
            }
        }
    }

    private void sendGetNetStatCommand(String sn) {
        DebugUtils.d(TAG, "sendGetNetStatCommand" + sn);
        CubesManager.getInstance().sGetNetStat(sn, null);
    }

    /**
     * The input does not allow an empty name. The rename reply is ignored, so the list changes
     * only through later events.
     */
    private void showNameEditorDialog(final CubeModel cubeModel) {
        new MaterialDialog.Builder(this)
                .title(R.string.editcubename)
                .inputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .positiveText(R.string.done)
                .input(0, 0, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        CubesManager.getInstance().sChangeName(cubeModel.getCubeSerialNumber(), input.toString(), new ServiceConnection.CommandCallback() {
                            @Override
                            public void successCallback(JSONObject jsonObject) {
                            }

                            @Override
                            public void failureCallback(int errorCode) {
                            }
                        });
                    }
                }).show();
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = true;
        if (v == mNetStatImageView) {
            isDefaultNetStat = !isDefaultNetStat;
            if (mNetStatEvent != null) {
                updateNetStat(mNetStatEvent);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Uses the default shadow, drawn from the pressed row view.
     */
    private static class MyDragShadowBuilder extends View.DragShadowBuilder {
        public MyDragShadowBuilder(View view) {
            super(view);
        }
    }

    /**
     * One instance serves each speaker image, with its channel fixed at construction. It swaps the
     * hover image on enter and the normal image on exit, then reports the channel and dropped
     * serial through OnDropListener. Unknown actions return false.
     */
    private static class MyDragListener implements View.OnDragListener {
        public interface OnDropListener {
            void onDrop(int channel, String cubeSerialNum);
        }

        private final int mChannel;
        private OnDropListener mListener;

        public MyDragListener(int channel) {
            mChannel = channel;
        }

        public void setListener(OnDropListener l) {
            mListener = l;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean handled = true;
            int action = event.getAction();
            switch (action) {
                // Returning true for DRAG_STARTED is what makes the view receive the rest of this
                // drag's events, including the drop.
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (mChannel == SPEAKER_CHANNEL_LEFT) {
                        ((ImageView) v).setBackgroundResource(R.drawable.match_left_hover);
                    } else if (mChannel == SPEAKER_CHANNEL_RIGHT) {
                        ((ImageView) v).setBackgroundResource(R.drawable.match_right_hover);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (mChannel == SPEAKER_CHANNEL_LEFT) {
                        ((ImageView) v).setBackgroundResource(R.drawable.match_left_normal);
                    } else if (mChannel == SPEAKER_CHANNEL_RIGHT) {
                        ((ImageView) v).setBackgroundResource(R.drawable.match_right_normal);
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // The first clip item's text is the serial number set in onItemLongClick. Null
                    // items or text are skipped silently.
                    ClipData.Item item = event.getClipData().getItemAt(0);
                    if (item != null) {
                        CharSequence serialNum = item.getText();
                        if (serialNum != null) {
                            if (mListener != null) {
                                mListener.onDrop(mChannel, serialNum.toString());
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }
}
