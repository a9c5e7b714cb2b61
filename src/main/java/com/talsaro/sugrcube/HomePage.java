/*
 * Hosts the main screen for controlling cubes found on the local network: a ViewPager of
 * per-source fragments, a side drawer with the selected cube's name, serial, Wi-Fi, battery and
 * firmware state, and a toolbar that shows discovery progress. State comes in as EventBus events
 * delivered on the main thread and as Wi-Fi broadcasts; user actions go out as CubesManager
 * commands whose callbacks return to the UI thread through runOnUiThread or RxJava's main-thread
 * scheduler. mCurrentCubeSerialNum is assigned only from CubeSelectionEvent and is the key most
 * handlers compare an event's serial against before touching the UI. Firmware updates take one of
 * two paths depending on the cube's "autoupdate" feature, and a beta update first switches
 * auto-update off through a debug command before it requests the download. onCreate builds every
 * view before it registers for sticky events, because replayed events are handled at once and
 * write to those views.
 */
package com.talsaro.sugrcube;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.talsaro.sugrcube.event.CubeDiscoveryEvent;
import com.talsaro.sugrcube.event.CubeInfoUpdatedEvent;
import com.talsaro.sugrcube.event.CubeListEvent;
import com.talsaro.sugrcube.event.CubeSelectionEvent;
import com.talsaro.sugrcube.event.CubeUpdatingEvent;
import com.talsaro.sugrcube.event.FirmwareDownloadingProgressEvent;
import com.talsaro.sugrcube.event.PlayInfoEvent;
import com.talsaro.sugrcube.preferences.Setting;
import com.talsaro.sugrcube.tools.DebugUtils;
import com.talsaro.sugrcube.tools.HintHelper;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lib.BadgeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Implements the fragments' common-operation callback (play/pause) and the Pandora login callback,
 * so both land here and act on the cube in mCurrentCubeSerialNum.
 */
public class HomePage extends AppCompatActivity
        implements BaseFragment.OnCommonOperationListener, PandoraLoginDialog.PandoraLoginListener {
    private static final String TAG = HomePage.class.getSimpleName();

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * start the app update check.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    private Toolbar toolbar;
    private DrawerLayout mDrawer;
    private ListView mDrawerList;
    private TextView tvName, tvCubeID, tvFirmwareVersion, mFirmwareLabel;
    private TextView wifiSsid, batteryStatusText;
    private ImageView renameImageView, mDevicesRightImageView;
    private ProgressBar mBetaFirmwareProgressbar;
    private ImageView batteryLifeImage;
    private ImageView mDrawerCubeLogo;
    private View mSettingView, mDevicesHeaderView;
    private BadgeView firmwareBadge;
    private BadgeView mLogoBadge;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView mToolbarLogo;
    private ProgressBar mToolbarProgressBar;
    private TextView mToolbarTitle;
    /**
     * Each showcase field is non-null only while its tooltip exists; the build methods test for
     * null to avoid stacking a second one, and the hide listener sets the field back to null.
     */
    private ShowcaseView mDrawerAvatarShowcaseView;
    private ShowcaseView mPlayListShowcaseView;

    /**
     * Acquired in wifiInit and released in onDestroy, so the Wi-Fi stack delivers multicast
     * packets to the app for as long as this activity lives.
     */
    private WifiManager.MulticastLock lock;
    private WifiManager wifi;

    private Button button_AddCube;

    /**
     * Shared with CubeListAdapter; CubeListEvent refills it in place with clear and addAll rather
     * than assigning a new list, so the adapter built in initDrawerView keeps reading the same
     * object.
     */
    private List<CubeModel> mMyCubeModels = new ArrayList<>();
    /**
     * Holds whatever setupData returns; the drawer item click looks rows up by position in this
     * list, not in mMyCubeModels, so it must be reassigned every time the adapter data is set up.
     */
    private ArrayList<CubeModel> mDrawerListData;

    private CubeListAdapter mMyCubeListAdapter;
    /**
     * Tracks whether the device list inside the drawer is expanded; starts false to match the list
     * being hidden at the end of initDrawerView.
     */
    private Boolean isDrawerViewFlipperToggled = false;

    private boolean isDisconnectingDialogShowing = false;
    /**
     * Time of the last back press that showed the exit toast; 0 at start, so the first back press
     * always shows the toast.
     */
    private long exitTime = 0;

    /**
     * Music source the selected cube is playing, as reported by the latest PlayInfoEvent;
     * onPlayOrPauseClicked compares against it to decide between switching source and toggling
     * playback.
     */
    private CubeModel.MusicFM mState;

    /**
     * Pager pages in display order; the order depends on the locale at creation and fixes every
     * index used by the pager, getFragmentIndex and getCubeFragment.
     */
    private List<Fragment> mFragments;
    private PagerAdapter mPagerAdapter;
    private ViewPager mPager;

    // current cube selection.
    private String mCurrentCubeSerialNum;

    private MyBroadcastReceiver mMyBroadcastReceiver;
    private IntentFilter mIntentFilter;

    private View mCommonButtonGroup;
    private ImageButton songListBtn;
    private ImageButton functionBtn;
    private ImageButton alexaBtn;

    // true when no cube is online and no discovery is running.
    private boolean isNoCubeOnlineAndNoSearching = true;

    /**
     * Guard flags like this one keep repeated Wi-Fi broadcasts or update events from stacking
     * duplicate dialogs; each is reset by the dialog's own dismiss or click handling.
     */
    private boolean isWifiNotEnabledDialogShowing = false;

    private boolean isCubeUpdateProgressDialogShowing = false;

    /**
     * Non-null only while the download dialog exists; both its dismiss listener and
     * dismissFirmwareUpdateDownloadingDialog set it back to null, and
     * initFirmwareUpdateDownloadingDialog builds a new one only when it is null.
     */
    private MaterialDialog mFirmwareDownloadingProgressDialog;

    /**
     * Created at the end of onCreate; only the swipe-refresh listener posts to it, and that cannot
     * fire until the user pulls the list.
     */
    private MyHandler mHandler;

    /**
     * Re-entry guard for the beta firmware check; set before the request starts and cleared only
     * in the subscriber's onCompleted or onError.
     */
    private boolean isCheckingBetaFirmware = false;

    /**
     * Serial numbers already checked automatically in this activity instance; entries are added
     * and never removed here, so each cube gets at most one automatic check until the activity is
     * recreated.
     */
    private Set<String> mAutoCheckSnSet = new HashSet<>();

    /**
     * Debug helper that logs the broadcast address derived from DHCP info and the local IP as the
     * raw int WifiManager returns.
     */
    private void debugDHCPIp() {
        WifiManager wm = (WifiManager) AppContext.getInstance()
                .getSystemService(Context.WIFI_SERVICE);

        DhcpInfo info = wm.getDhcpInfo();
        InetAddress addr = CubeBroadcastThread.getBroadcastAddr(info);
        int ip = wm.getConnectionInfo().getIpAddress();
        Log.d(TAG, "BROADCAT_ADDR:"+addr+" LOCAL_IP:"+ip);
    }

    /**
     * The flag is set only after show(), and both the positive button and the dismiss listener
     * reset it. The negative button has no listener of its own and relies on the dismiss listener
     * for the reset.
     */
    private void showWifiNotEnabledDialog() {
        if (!isWifiNotEnabledDialogShowing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.wifi_not_enabled_title));
            builder.setMessage(getString(R.string.wifi_not_enabled_message));
            builder.setPositiveButton(R.string.dialog_positive_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isWifiNotEnabledDialogShowing = false;

                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    });
            builder.setNegativeButton(R.string.dialog_negtive_button, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isWifiNotEnabledDialogShowing = false;
                }
            });
            builder.show();

            // Set after show() so a Wi-Fi broadcast arriving while the dialog is up finds it true
            // and does not open a second one.
            isWifiNotEnabledDialogShowing = true;
        }
    }

    /**
     * Order matters: the toolbar, drawer, button group and fragments must exist before the pager
     * adapter and the sticky EventBus registration, because replayed events update those views
     * immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page);
        // to reduce overdraw.
        getWindow().setBackgroundDrawable(null);

        // The title is cleared because the toolbar's own TextView (mToolbarTitle) shows the cube
        // name or the search status instead.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        initToolbarView();
        initDrawerView();
        initCommonButtonGroup();
        initFragments();

        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter receives the same list object as mFragments, so the pager and the index
        // lookups agree on positions.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), mFragments);
        mPager.setAdapter(mPagerAdapter);
        // make sure all fragment is not destroyed when scrolling.
        mPager.setOffscreenPageLimit(mFragments.size());
        // Shows the button group only on BaseFragment pages, and hides the song-list and function
        // buttons on the Alexa page. For example, moving to AlexaFragment calls
        // showCommonButtonGroup(true, false).
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                Fragment f = mFragments.get(position);
                showCommonButtonGroup(f instanceof BaseFragment,
                        !(f instanceof AlexaFragment));
            }
        });
        // The page-change listener fires only on later changes, so the same visibility rule is
        // applied once here for the initial page.
        Fragment f = mFragments.get(mPager.getCurrentItem());
        showCommonButtonGroup(f instanceof BaseFragment,
                !(f instanceof AlexaFragment));

        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        titleIndicator.setViewPager(mPager);

        // Acquires the multicast lock; onDestroy releases it, so these two calls must stay paired.
        wifiInit();

        // Sticky registration replays the last posted event of each subscribed type right away,
        // which restores the current selection and play state even if they were posted before this
        // activity existed.
        EventBus.getDefault().registerSticky(this);

        // Listens for connectivity, Wi-Fi state and network state changes; onDestroy unregisters
        // it, and CONNECTED connectivity triggers discovery.
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mMyBroadcastReceiver, mIntentFilter);

        mHandler = new MyHandler(this);

        // The update check runs here only if storage permission is already granted; otherwise
        // onRequestPermissionsResult runs it after the user grants it.
        if (requestPermissionIfNotGranted()) {
            checkAppNewVersion();
        }
    }

    /**
     * Maps discovery status onto the toolbar. isNoCubeOnlineAndNoSearching is cleared first and
     * set again only when discovery is idle with nothing found, which makes a tap on the logo
     * offer Wi-Fi or reconnect help instead of opening the drawer.
     */
    public void onEventMainThread(CubeDiscoveryEvent event) {
        isNoCubeOnlineAndNoSearching = false;

        // EVENT_NONE carries no outcome, so the manager's isDiscovering() decides between the
        // searching look (spinner, logo hidden) and the no-cube look (offline logo).
        if (event.mEventCode == CubeDiscoveryEvent.EVENT_NONE) {
            if (CubeDiscoveryManager.getInstance().isDiscovering()) {
                if (mToolbarTitle != null)
                    mToolbarTitle.setText(getString(R.string.searching_cube));
                if (mToolbarLogo != null)
                    mToolbarLogo.setVisibility(View.INVISIBLE);
                if (mToolbarProgressBar != null)
                    mToolbarProgressBar.setVisibility(View.VISIBLE);
            } else {
                isNoCubeOnlineAndNoSearching = true;

                if (mToolbarTitle != null)
                    mToolbarTitle.setText(getString(R.string.no_cube_found));
                if (mToolbarLogo != null) {
                    mToolbarLogo.setImageResource(R.drawable.device_offline_normal);
                    mToolbarLogo.setVisibility(View.VISIBLE);
                }
                if (mToolbarProgressBar != null)
                    mToolbarProgressBar.setVisibility(View.GONE);
            }
        } else if (event.mEventCode == CubeDiscoveryEvent.EVENT_AT_LEAST_ONE_CUBE) {
            if (mToolbarTitle != null) {
                CubesManager.getInstance().getCubeBySn(mCurrentCubeSerialNum);
            }
            // With at least one cube the title is left unchanged here; updateLeftDrawerInfo sets
            // it to the selected cube's name. Only the logo and spinner change.
            if (mToolbarLogo != null) {
                mToolbarLogo.setImageResource(R.drawable.device_search_normal);
                mToolbarLogo.setVisibility(View.VISIBLE);
            }
            if (mToolbarProgressBar != null) {
                mToolbarProgressBar.setVisibility(View.GONE);
            }
        } else if (event.mEventCode == CubeDiscoveryEvent.EVENT_SEARCH_DONE) {
            // A finished search changes the toolbar only when no cube is known; if cubes exist,
            // the title already shows the selected cube and stays as it is.
            if (CubesManager.getInstance().isCubeListEmpty()) {
                isNoCubeOnlineAndNoSearching = true;

                if (mToolbarTitle != null)
                    mToolbarTitle.setText(getString(R.string.no_cube_found));
                if (mToolbarProgressBar != null)
                    mToolbarProgressBar.setVisibility(View.GONE);
                if (mToolbarLogo != null) {
                    mToolbarLogo.setImageResource(R.drawable.device_offline_normal);
                    mToolbarLogo.setVisibility(View.VISIBLE);
                }
            }
        } else if (event.mEventCode == CubeDiscoveryEvent.EVENT_SEARCH_START) {
            // A new search shows the spinner only when the cube list is empty, so re-scanning
            // while cubes are listed does not replace the cube name.
            if (CubesManager.getInstance().isCubeListEmpty()) {
                if (mToolbarTitle != null)
                    mToolbarTitle.setText(getString(R.string.searching_cube));

                if (mToolbarProgressBar != null)
                    mToolbarProgressBar.setVisibility(View.VISIBLE);

                if (mToolbarLogo != null)
                    mToolbarLogo.setVisibility(View.INVISIBLE);
            }
        }

        if (event.mEventCode == CubeDiscoveryEvent.EVENT_SEARCH_START) {
        }

        if (event.mEventCode == CubeDiscoveryEvent.EVENT_SEARCH_DONE) {
        }
    }

    /**
     * Both change types rebuild the drawer list the same way. The drawer info is refreshed
     * afterwards in every case, even when the adapter is not yet set.
     */
    public void onEventMainThread(CubeListEvent event) {
        if (mMyCubeModels != null && mMyCubeListAdapter != null) {
            switch (event.getType()) {
                case CubeListEvent.TYPE_ITEMS_CHANGED:
                    // Refills in place so the adapter's reference to mMyCubeModels stays valid;
                    // mDrawerListData then takes the adapter's freshly set-up data for click
                    // lookups.
                    mMyCubeModels.clear();
                    mMyCubeModels.addAll(CubesManager.getInstance().getDevicesArray());
                    mDrawerListData = mMyCubeListAdapter.setupData(mMyCubeModels);
                    mMyCubeListAdapter.notifyDataSetChanged();
                    break;
                case CubeListEvent.TYPE_CONTENT_CHANGED:
                    mMyCubeModels.clear();
                    mMyCubeModels.addAll(CubesManager.getInstance().getDevicesArray());
                    mDrawerListData = mMyCubeListAdapter.setupData(mMyCubeModels);
                    mMyCubeListAdapter.notifyDataSetChanged();
                    break;
            }
        }

        updateLeftDrawerInfo(mCurrentCubeSerialNum);
    }

    // use sticky event.
    public void onEventMainThread(PlayInfoEvent event) {
        // Only events for the selected cube count. Each play type sets mState and looks up its
        // page. For example, outside the zh locale the pages are Alexa 0, LocalFm 1, Pandora 2,
        // Radio 3, Slumber 4, Recommendation 5, so TYPE_BBC maps to bbcradio and index 3.
        if (mCurrentCubeSerialNum != null && mCurrentCubeSerialNum.equals(event.getSn())) {
            int newPosition = -1;

            PlayStatus playStatus = event.getPlayStatus();
            if (playStatus != null) {
                switch (playStatus.mType) {
                    case PlayStatus.TYPE_LOCAL:  // local
                        setmState(CubeModel.MusicFM.local);
                        newPosition = getFragmentIndex(CubeModel.MusicFM.local);
                        break;
                    case PlayStatus.TYPE_DOUBAN: // douban
                        setmState(CubeModel.MusicFM.douban);
                        newPosition = getFragmentIndex(CubeModel.MusicFM.douban);
                        break;
                    case PlayStatus.TYPE_PANDORA: // Pandora
                        setmState(CubeModel.MusicFM.pandora);
                        newPosition = getFragmentIndex(CubeModel.MusicFM.pandora);
                        break;
                    case PlayStatus.TYPE_BBC: // bbcradio
                        setmState(CubeModel.MusicFM.bbcradio);
                        newPosition = getFragmentIndex(CubeModel.MusicFM.bbcradio);
                        break;
                    case PlayStatus.TYPE_SLUMBER: // slumber
                        setmState(CubeModel.MusicFM.slumber);
                        newPosition = getFragmentIndex(CubeModel.MusicFM.slumber);
                        break;
                    case PlayStatus.TYPE_LIZHI: // lizhi
                        setmState(CubeModel.MusicFM.lizhi);
                        newPosition = getFragmentIndex(CubeModel.MusicFM.lizhi);
                        break;
                    case PlayStatus.TYPE_AVS: // AVS
                        setmState(CubeModel.MusicFM.avs);
                        newPosition = getFragmentIndex(CubeModel.MusicFM.avs);
                        break;
                }
            }

            // switch the pager to the fragment of the playing source.
            if (event.getType() == PlayInfoEvent.TYPE_SYNC && newPosition != -1) {
                // Moves the pager only for TYPE_SYNC events; a source whose fragment is missing in
                // this locale gets index -1 and leaves the page unchanged, for example douban
                // outside zh.
                mPager.setCurrentItem(newPosition);
            }
        }
    }

    /**
     * A null serial means no cube is selected. The logo badge is then hidden and the drawer falls
     * back to resetDrawerView through updateLeftDrawerInfo. The playlist tooltip flag is recorded
     * only once a real cube is selected.
     */
    public void onEventMainThread(CubeSelectionEvent event) {
        mCurrentCubeSerialNum = event.getSerialNum();
        DebugUtils.d(TAG, "onEventMainThread CubeSelectionEvent" + mCurrentCubeSerialNum);
        if (mCurrentCubeSerialNum == null) {
            showLogoMenuBadge(false);
        }

        if (mMyCubeListAdapter != null) {
            mMyCubeListAdapter.select(event.getSerialNum());
        }

        updateLeftDrawerInfo(event.getSerialNum());

        if (event.getSerialNum() != null) {
            showPlayListShowcaseViewIfNecessary();
        }
    }

    /**
     * Refreshes the drawer only for the selected cube; the event's serial is dereferenced, so it
     * must be non-null.
     */
    public void onEventMainThread(CubeInfoUpdatedEvent event) {
        if (event.getSn().equals(mCurrentCubeSerialNum)) {
            updateLeftDrawerInfo(event.getSn());
        }
    }

    /**
     * Progress for any other cube is dropped, and updateFirmwareUpdateDownloadingDialog ignores it
     * unless the dialog is showing.
     */
    public void onEventMainThread(FirmwareDownloadingProgressEvent event) {
        if (event.getSn().equals(mCurrentCubeSerialNum)) {
            updateFirmwareUpdateDownloadingDialog(event.getProgress());
        }
    }

    /**
     * Dismissing the download dialog also runs its dismiss listener, which switches auto-update
     * back on. The install progress dialog is then shown for the event's cube, whichever cube is
     * selected, and with no install timeout.
     */
    public void onEventMainThread(CubeUpdatingEvent event) {
        dismissFirmwareUpdateDownloadingDialog();

        showUpdateProgressDialog(event.getSn(), null);
    }

    /**
     * Used by the disconnect dialog's retry button and by the receiver when connectivity becomes
     * CONNECTED.
     */
    private void startDiscovery() {
        CubeDiscoveryManager.getInstance().startDiscovery(10);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onCreate's registrations: EventBus, the broadcast receiver and the reference-counted
     * multicast lock, which was acquired exactly once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        unregisterReceiver(mMyBroadcastReceiver);

        lock.release();
    }

    /**
     * Back must be pressed twice within 2000 ms to exit. A press at t=10000 shows the toast and
     * stores 10000; a press at 11500 (diff 1500) finishes and exits the process, while a press at
     * 12500 (diff 2500) only shows the toast again. Volume keys are consumed and sent to the
     * selected cube, so the phone's own volume does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(),
                        getText(R.string.press_again_to_exit),
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUp();
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDown();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Targets the selected cube with no callback, so the command's result is not handled.
     */
    private void volumeUp() {
        CubesManager.getInstance().sVolumeUp(mCurrentCubeSerialNum, null);
    }

    private void volumeDown() {
        CubesManager.getInstance().sVolumeDown(mCurrentCubeSerialNum, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_page, menu);
        return true;
    }

    /**
     * Only the About item is handled here; returning false for anything else lets the framework
     * dispatch it elsewhere.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.about:
                goAboutPage();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    private void goAboutPage() {
        Intent i = new Intent(HomePage.this, AboutPage.class);
        startActivity(i);
    }

    /**
     * Passes the selected serial as EXTRA_CUBE_SN; it is null when no cube is selected.
     */
    private void goSettingsPage() {
        Intent intent = new Intent(this, CubeOptionPage.class);

        intent.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);

        startActivity(intent);
    }

    /**
     * Builds the pager pages once; the locale check runs only here, so a locale change while the
     * activity lives does not reorder the pages. In zh the order is LocalFm, Douban, LiZhi, Radio,
     * Slumber, Recommendation; otherwise it is Alexa, LocalFm, Pandora, Radio, Slumber,
     * Recommendation.
     */
    private void initFragments() {
        mFragments = new ArrayList<Fragment>();

        // Alexa is not offered for the Chinese locale.
        if (!Locale.getDefault().getLanguage().equals("zh")) {
            mFragments.add(new AlexaFragment());
        }

        mFragments.add(new LocalFmFragemt());

        if (Locale.getDefault().getLanguage().equals("zh")) {
            mFragments.add(new DoubanFragment());
            mFragments.add(new LiZhiFragment());
        } else {
            mFragments.add(new PandoraFragment());
        }

        mFragments.add(new RadioFragment());
        mFragments.add(new SlumberFragment());
        mFragments.add(new RecommendationFragment());
    }

    /**
     * Wires the toolbar logo, spinner, title and badge. The logo's tap action depends on
     * isNoCubeOnlineAndNoSearching, which CubeDiscoveryEvent keeps current.
     */
    private void initToolbarView() {
        mToolbarLogo = (ImageView) findViewById(R.id.main_icon);
        mToolbarLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no cube online and no search running, a tap shows the Wi-Fi dialog when
                // Wi-Fi is not connected and the reconnect dialog when it is; otherwise the tap
                // toggles the drawer.
                if (isNoCubeOnlineAndNoSearching) {
                    // no cube online and not searching: prompt for wifi
                    // or show the disconnect dialog.
                    if (!isWifiConnected()) {
                        showWifiNotEnabledDialog();
                    } else {
                        showDisconnectAlertDialog();
                    }
                } else {
                    toggleDrawer();
                }
            }
        });

        mToolbarProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mToolbarProgressBar.setVisibility(View.GONE);
        // Tapping the spinner while a search runs offers the same reconnect dialog as the logo
        // does when nothing is found.
        mToolbarProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisconnectAlertDialog();
            }
        });

        mToolbarTitle = (TextView) findViewById(R.id.main_title_tv);
        // Initial title until a discovery or selection event replaces it.
        mToolbarTitle.setText(getString(R.string.no_cube_found));

        mLogoBadge = (BadgeView) findViewById(R.id.logo_badge_view);
        // A single-space text turns the badge into a small marker; it stays invisible until
        // showFirmwareView reports new firmware.
        mLogoBadge.setText(" ");
        mLogoBadge.setTextSize(8);
        mLogoBadge.setBadgeMargin(0, 0);
        mLogoBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Looks up the drawer views and attaches their listeners. The device list starts hidden, and
     * the swipe refresh starts disabled until the list is scrolled to the top.
     */
    private void initDrawerView() {
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Only the open callback does anything: it records the avatar tooltip flag the first time.
        mDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                onNavDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        renameImageView = (ImageView) findViewById(R.id.drawer_rename_image_view);
        // Renames the cube that is selected when tapped; does nothing if no cube is known for that
        // serial.
        renameImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCurrentCubeSerialNum);
                if (cubeModel != null) {
                    showNameEditorDialog(cubeModel.getCubeSerialNumber(), cubeModel.getCubeName());
                }
            }
        });
        mDrawerCubeLogo = (ImageView) findViewById(R.id.tv_cube_image);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        tvName = (TextView) findViewById(R.id.tv_cubename);
        tvCubeID = (TextView) findViewById(R.id.drawer_sn_text_view);
        mFirmwareLabel = (TextView) findViewById(R.id.textView2);
        // A long press starts the beta firmware check; returning true consumes the gesture so no
        // click follows.
        mFirmwareLabel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onFirmwareLabelLongClick();
                return true;
            }
        });
        mBetaFirmwareProgressbar = (ProgressBar) findViewById(R.id.beta_firmware_progressbar);
        tvFirmwareVersion = (TextView) findViewById(R.id.tv_cubefw);
        // A tap runs a manual check (autoCheck false), which also reports when firmware is up to
        // date.
        tvFirmwareVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdateFirmwareClicked(mCurrentCubeSerialNum);
            }
        });
        // The badge is attached to the firmware text and starts hidden; showFirmwareView shows or
        // hides it.
        firmwareBadge = new BadgeView(this, tvFirmwareVersion);
        firmwareBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        firmwareBadge.setText("new!");
        firmwareBadge.setTextSize(8f);
        firmwareBadge.setBadgeMargin(0, 0);
        firmwareBadge.hide();
        mSettingView = findViewById(R.id.settings_layout);
        mSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSettingsPage();
            }
        });
        // Tapping the devices header expands or collapses the cube list inside the drawer.
        mDevicesHeaderView = findViewById(R.id.devices_head_layout);
        mDevicesHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawerViewFlipper();
            }
        });
        mDevicesRightImageView = (ImageView) findViewById(R.id.devices_right_icon);
        wifiSsid = (TextView) findViewById(R.id.wifi_status_text);
        batteryStatusText = (TextView) findViewById(R.id.battery_status_text);
        batteryLifeImage = (ImageView) findViewById(R.id.battery_status);
        button_AddCube = (Button) findViewById(R.id.button_addcube);
        button_AddCube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HomePage.this, CubeSetupPage.class);
                startActivity(i);
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(
                android.R.color.white);
        // Disabled at start; the scroll listener enables it only while the first row is visible,
        // so pulling down inside a scrolled list scrolls rather than refreshing.
        mSwipeRefreshLayout.setEnabled(false);

        // The spinner is stopped only by the delayed handler message, 6000 ms after the pull,
        // whatever the discovery result.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DebugUtils.d(TAG, "SwipeRefreshLayout is refreshing:" + mSwipeRefreshLayout.isRefreshing());
                mHandler.sendEmptyMessageDelayed(MyHandler.MSG_WHAT_STOP_REFRESHING, 6000);

                CubeDiscoveryManager.getInstance().startDiscovery();
            }
        });

        // Starts empty and is replaced by the first CubeListEvent; until then the adapter shows
        // mMyCubeModels, which is also empty.
        mDrawerListData = new ArrayList<>();
        mMyCubeListAdapter = new CubeListAdapter(this, mMyCubeModels);
        mDrawerList.setAdapter(mMyCubeListAdapter);

        // Resolves the row through mDrawerListData and asks CubesManager to select that cube; the
        // drawer closes whether or not a cube was found at that row.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mMyCubeModels != null) {
                    CubeModel cubeModel = mDrawerListData.get(position);
                    if (cubeModel != null) {
                        CubesManager.getInstance().selectCubeByUser(cubeModel.getCubeSerialNumber());
                    }
                }

                closeDrawer();
            }
        });
        mDrawerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // For example, when the list is scrolled so row 3 is the first visible row,
                // refresh is off; when it scrolls back to row 0, refresh is on.
                if (firstVisibleItem == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });
        // Hidden to match isDrawerViewFlipperToggled being false; toggleDrawerViewFlipper shows
        // it.
        mDrawerList.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from MyHandler after the refresh delay; it is null-checked because the message may
     * arrive after the views are gone.
     */
    private void stopRefreshing() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Static and based on the application context; it reports only the Wi-Fi network's connection
     * state, not connectivity in general.
     */
    private static boolean isWifiConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) AppContext.getInstance()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The NetworkInfo for TYPE_WIFI is dereferenced directly, so this assumes the device
        // reports a Wi-Fi network entry.
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * Manual check from a tap on the firmware version; autoCheck false means a "no update" result
     * still shows a tips dialog on the server path.
     */
    private void onUpdateFirmwareClicked(String sn) {
        checkFirmwareUpdate(sn, false);
    }

    // checks each cube only once automatically.
    private void autoCheckFirmwareUpdate(String sn) {
        // For example, the first drawer refresh that finds new firmware on cube "A" adds "A" and
        // checks it; later refreshes for "A" skip the check.
        if (!mAutoCheckSnSet.contains(sn)) {
            mAutoCheckSnSet.add(sn);
            checkFirmwareUpdate(sn, true);
        }
    }

    /**
     * Chooses the check path by feature. A cube with "autoupdate" is asked for its release notes
     * only once its firmware is ready; other cubes go through sCheckFirmwareUpdate. An unknown
     * serial does nothing.
     */
    private void checkFirmwareUpdate(String sn, final boolean autoCheck) {
        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(sn);
        if (cubeModel != null) {
            if (cubeModel.hasFeature("autoupdate")) {
                if (cubeModel.isFirmwareReady()) {
                    checkFirmwareReleaseLog(sn, autoCheck);
                }
            } else {
                checkFirmwareUpdate(cubeModel, autoCheck);
            }
        }
    }

    /**
     * Returns true when it has shown the low-battery dialog, telling the caller to stop; an
     * unknown cube or enough battery returns false and the update goes ahead.
     */
    private boolean showBatteryLowForUpdateIfNecessary(String sn) {
        boolean res = false;

        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(sn);
        if (cubeModel != null) {
            if (!cubeModel.isBatteryEnoughForUpdate()) {
                // show a dialog to remind that the battery level is too low.
                showBatteryLowForUpdate();

                res = true;
            }
        }

        return res;
    }

    /**
     * The OK button only closes the dialog; the update stays cancelled and the user must start it
     * again.
     */
    private void showBatteryLowForUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.battery_low_for_update));

        builder.setPositiveButton(R.string.dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    /**
     * The reply is parsed as FirmwareReleaseNotesFromServer on the UI thread. Null notes mean
     * nothing new: a manual check shows the up-to-date tip and an automatic check stays silent.
     * Notes are shown on an automatic check only when marked important, and only if the cube is
     * still selected.
     */
    private void checkFirmwareUpdate(final CubeModel cubeModel, final boolean autoCheck) {
        final String sn = cubeModel.getCubeSerialNumber();
        CubesManager.getInstance().sCheckFirmwareUpdate(cubeModel, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(final JSONObject jsonObject) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonManager.FirmwareReleaseNotesFromServer notes =
                                JsonManager.FirmwareReleaseNotesFromServer.parse(jsonObject);
                        if (notes != null) {
                            if (!autoCheck || notes.isImportant()) {
                                if (sn.equals(mCurrentCubeSerialNum)) {
                                    showReleaseFirmwareNoteDialog(sn, null, notes.getNotes(), notes.getUrl(), notes.getMd5(), false);
                                }
                            }
                        } else {
                            if (!autoCheck) {
                                showTipsDialog(R.string.firmware_is_up_to_date);
                            }
                        }
                    }
                });
            }

            @Override
            public void failureCallback(int errorCode) {

            }
        });
    }

    /**
     * Uses the cube's own serial rather than the raw field, so nothing happens when no known cube
     * is selected.
     */
    private void onFirmwareLabelLongClick() {
        final CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCurrentCubeSerialNum);
        if (cubeModel != null) {
            checkFirmwareBetaVersionWithRx(cubeModel.getCubeSerialNumber());
        }
    }

    /**
     * Flips the drawer list between visible and hidden and swaps the arrow icon; the flag flips
     * even when the list is null.
     */
    private void toggleDrawerViewFlipper() {
        if (isDrawerViewFlipperToggled) {
            if (mDrawerList != null) {
                mDrawerList.setVisibility(View.INVISIBLE);

                mDevicesRightImageView.setImageResource(R.drawable.drawer_icon_right);
            }
        } else {
            if (mDrawerList != null) {
                mDrawerList.setVisibility(View.VISIBLE);

                mDevicesRightImageView.setImageResource(R.drawable.drawer_icon);
            }
        }

        isDrawerViewFlipperToggled = !isDrawerViewFlipperToggled;
    }

    /**
     * Two steps: fetch the cube's debug command list, find the entry titled "Auto-Update", then
     * run it with enable. For example, a list
     * [{"title":"Reboot","id":3},{"title":"Auto-Update","id":7}] gives cmdId 7. When disabling,
     * the beta download is requested afterwards, even if no such command was found.
     */
    private void enableAutoUpdate(final String sn, final String url, final String md5, final boolean enable) {
        CubesManager.getInstance().sDebugCmdList(sn, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                int cmdId = -1;

                try {
                    JSONArray array = jsonObject.getJSONArray("list");
                    for (int i = 0; i < array.length(); i ++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Stops at the first match; a JSON error anywhere in the list leaves cmdId
                        // at -1, which skips the command.
                        if (obj.has("title") && obj.getString("title").equals("Auto-Update")) {
                            cmdId = obj.getInt("id");
                            break;
                        }
                    }
                } catch (JSONException e) {
                }

                // When enabling, as the download dialog's dismiss listener does, nothing follows
                // the command, and the null url and md5 go unused.
                if (cmdId != -1) {
                    // execute the command that switches auto-update.
                    CubesManager.getInstance().sDebugCmd(sn, cmdId, enable, new ServiceConnection.CommandCallback() {
                        @Override
                        public void successCallback(JSONObject jsonObject) {
                            if (!enable) { // disabled auto-update, so manual update is expected to continue
                                requestFirmwareUpdate(sn, url, md5, true);
                            }
                        }

                        @Override
                        public void failureCallback(int errorCode) {
                        }
                    });
                } else {
                    if (!enable) { // disabled auto-update, so manual update is expected to continue
                        requestFirmwareUpdate(sn, url, md5, true);
                    }
                }
            }

            @Override
            public void failureCallback(int errorCode) {
            }
        });
    }

    /**
     * OkHttp callbacks run off the main thread, so every toast and dialog goes through
     * runOnUiThread. Only a 200 reply whose JSON has all four keys reaches the dialog; any other
     * status, or a missing key, falls through to the network-error toast.
     */
    private void checkFirmwareBetaVersion(final CubeModel cubeModel) {
        HttpManager.post(JsonManager.encodeGetFirmwareBetaVersion(), new com.squareup.okhttp.Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomePage.this, R.string.toast_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.code() == 200) {
                    String body = response.body().string();

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        final String note = jsonObject.getString("releaseNote");
                        final String url = jsonObject.getString("url");
                        final String md5 = jsonObject.getString("md5");
                        final String version = jsonObject.getString("version");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showReleaseFirmwareNoteDialog(cubeModel.getCubeSerialNumber(), version,
                                        HintHelper.getSpannableFirmwareNotes(note), url, md5, true);
                            }
                        });
                        return;
                    } catch (JSONException e) {
                    }
                }

                // error handler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomePage.this, R.string.toast_network_error, Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });
    }

    /**
     * The guard makes a second long press during a check return at once. The HTTP callback is
     * wrapped in an Observable through flatMap, and the results are observed on the main thread so
     * the progress bar and dialog can be touched.
     */
    private void checkFirmwareBetaVersionWithRx(final String sn) {
        if (isCheckingBetaFirmware)
            return;
        else
            isCheckingBetaFirmware = true;

        // doOnSubscribe shows the progress bar on the subscribing thread, which is the UI thread
        // because this runs from a long-click handler.
        Observable.just(sn)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        mBetaFirmwareProgressbar.setVisibility(View.VISIBLE);
                    }
                })
                .flatMap(new Func1<String, Observable<JSONObject>>() {
                    @Override
                    public Observable<JSONObject> call(String sn) {

                        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                            @Override
                            public void call(final Subscriber<? super JSONObject> subscriber) {
                                HttpManager.post(JsonManager.encodeGetFirmwareBetaVersion(), new com.squareup.okhttp.Callback() {
                                    @Override
                                    public void onFailure(Request request, IOException e) {
                                        Log.d(TAG, e.toString());
                                        subscriber.onError(e); // notify subscriber error.
                                    }

                                    @Override
                                    public void onResponse(Response response) throws IOException {
                                        // A 200 reply emits the parsed JSON and completes. A
                                        // non-200 reply closes the body unread, and it, like
                                        // unparseable JSON, ends in onError with a bare Throwable.
                                        if (response.code() == 200) {
                                            String body = response.body().string();

                                            try {
                                                JSONObject jsonObject = new JSONObject(body);
                                                subscriber.onNext(jsonObject); // emit the beta firmware info
                                                subscriber.onCompleted();
                                                return;
                                            } catch (JSONException e) {
                                            }
                                        } else {
                                            response.body().close();
                                        }

                                        subscriber.onError(new Throwable()); // notify subscriber error.
                                    }
                                });
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                        mBetaFirmwareProgressbar.setVisibility(View.GONE);

                        isCheckingBetaFirmware = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, e.toString());

                        mBetaFirmwareProgressbar.setVisibility(View.GONE);

                        Toast.makeText(HomePage.this, R.string.toast_network_error, Toast.LENGTH_SHORT).show();

                        isCheckingBetaFirmware = false;
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            final String note = jsonObject.getString("releaseNote");
                            final String url = jsonObject.getString("url");
                            final String md5 = jsonObject.getString("md5");
                            final String version = jsonObject.getString("version");
                            showReleaseFirmwareNoteDialog(sn, version,
                                    HintHelper.getSpannableFirmwareNotes(note), url, md5, true);
                            return;
                        } catch (JSONException e) {
                        }
                    }
                });
    }

    /**
     * Asks for confirmation, then sends the restore command to the cube selected at click time;
     * the reboot is sent only if the reply parses as success.
     */
    private void onRestoreFactorySettingsClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.restore_factory_settings_dialog_title);
        builder.setMessage(R.string.restore_factory_settings_dialog_message);

        builder.setPositiveButton(R.string.dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CubesManager.getInstance().sRestoreFactorySettings(mCurrentCubeSerialNum,
                                new ServiceConnection.CommandCallback() {
                                    @Override
                                    public void successCallback(JSONObject jsonObject) {
                                        if (JsonManager.parseRestoreFactorySettingsResult(jsonObject)) {
                                            CubesManager.getInstance().sReboot(mCurrentCubeSerialNum, null);
                                        }
                                    }

                                    @Override
                                    public void failureCallback(int errorCode) {

                                    }
                                });
                    }
                });

        builder.setNegativeButton(R.string.dialog_negtive_button, null);
        builder.show();
    }

    /**
     * Used on the autoupdate path. The battery check uses sn, while the update goes to the cube
     * selected when Update is tapped. When the notes carry an install time, it is stored on the
     * model before the update request.
     */
    private void showFirmwareReleaseNoteDialog(String sn, String note, Integer installTime) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.firmware_version);
        builder.setMessage(note);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!showBatteryLowForUpdateIfNecessary(sn)) {
                    CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCurrentCubeSerialNum);
                    if (cubeModel != null) {
                        if (installTime != null) {
                            cubeModel.setExpectedInstallingTime(installTime);
                        }

                        // request the update.
                        requestUpdate(cubeModel.getCubeSerialNumber(), installTime);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The update command's success needs no action here because the UI reacts to
     * CubeUpdatingEvent; a failure is ignored.
     */
    private void requestUpdate(String cubeSN, Integer installTime) {
        // request update now
        CubesManager.getInstance().sUpdate(cubeSN, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                // the UI is changed when CubeUpdatingEvent arrives.
            }

            @Override
            public void failureCallback(int errorCode) {

            }
        });
    }

    /**
     * Shows at most one install progress dialog. The flag is set here and is cleared only through
     * the public setter, which lets code outside this class reset it once the dialog ends.
     */
    private void showUpdateProgressDialog(String cubeSN, Integer installTime) {
        if (!isCubeUpdateProgressDialogShowing()) {
            setIsCubeUpdateProgressDialogShowing(true);

            CubeUpdateProgressDialog dialog = new CubeUpdateProgressDialog();

            Bundle b = new Bundle();
            b.putString("EXTRA_CUBE_SN", cubeSN);
            if (installTime != null) {
                b.putInt("EXTRA_INSTALLING_TIMEOUT", installTime);
            }
            dialog.setArguments(b);
            dialog.show(getSupportFragmentManager(), TAG);
        }
    }

    private boolean isCubeUpdateProgressDialogShowing() {
        return isCubeUpdateProgressDialogShowing;
    }

    public void setIsCubeUpdateProgressDialogShowing(boolean b) {
        isCubeUpdateProgressDialogShowing = b;
    }

    /**
     * Builds the title from the firmware-version string plus the version in brackets when one is
     * given, for example "(2.0b)" appended after the base title. Update runs the battery check
     * first; a stable release requests the download directly, while a beta release goes through
     * enableAutoUpdate(false), which requests it afterwards.
     */
    private void showReleaseFirmwareNoteDialog(final String sn, String version, CharSequence note,
                                               final String url, final String md5, final boolean isBetaVersion) {
        String title = getString(R.string.firmware_version);
        if (version != null) {
            title += "(" + version + ")";
        }
        new MaterialDialog.Builder(this)
                .title(title)
                .content(note)
                .positiveText(R.string.update)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        if (!showBatteryLowForUpdateIfNecessary(sn)) {
                            if (!isBetaVersion) {
                                requestFirmwareUpdate(sn, url, md5, isBetaVersion);
                            } else {
                                // disable auto-update first, then the beta firmware update continues.
                                enableAutoUpdate(sn, url, md5, false);
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                }).show();
    }

    /**
     * A reply with result 0 opens the download dialog on the UI thread. A non-zero result is not
     * reported, and a transport failure shows the update-failed tip.
     */
    private void requestFirmwareUpdate(final String sn, final String url,
                                       final String md5, final boolean isBeta) {
        CubesManager.getInstance().sUpdate(sn, url, md5, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                JsonManager.JsonResult result = JsonManager.parseUniversalResult(jsonObject);
                if (result.result == 0) {
                    DebugUtils.d(TAG, "sUpdate");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initFirmwareUpdateDownloadingDialog(sn, isBeta);
                        }
                    });
                }
            }

            @Override
            public void failureCallback(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTipsDialog(R.string.firmware_update_faile);
                    }
                });
            }
        });
    }

    /**
     * Builds at most one determinate dialog with a 0–100 scale; it cannot be cancelled by back or
     * by touching outside, so only its Cancel button, which sends sCancelUpdate, or
     * CubeUpdatingEvent closes it.
     */
    private void initFirmwareUpdateDownloadingDialog(final String sn, final boolean isBeta) {
        if (mFirmwareDownloadingProgressDialog == null) {
            mFirmwareDownloadingProgressDialog = new MaterialDialog.Builder(this)
                    .title(R.string.downloading)
                    .content(R.string.please_wait)
                    .contentGravity(GravityEnum.CENTER)
                    .progress(false, 100, false)
                    .cancelable(false)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            CubesManager.getInstance().sCancelUpdate(sn, new ServiceConnection.CommandCallback() {
                                @Override
                                public void successCallback(JSONObject jsonObject) {
                                    DebugUtils.d(TAG, "sCancelUpdate responded");
                                }

                                @Override
                                public void failureCallback(int errorCode) {
                                }
                            });
                        }
                    })
                    .build();
            // Runs on every dismissal, whether by cancel or by the update event, so auto-update is
            // switched back on for this cube after each download attempt.
            mFirmwareDownloadingProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mFirmwareDownloadingProgressDialog = null;
                    enableAutoUpdate(sn, null, null, true);
                }
            });

            mFirmwareDownloadingProgressDialog.show();
        }
    }

    /**
     * Progress values map straight onto the 0–100 scale; updates are ignored while the dialog is
     * missing or hidden.
     */
    private void updateFirmwareUpdateDownloadingDialog(int progress) {
        if (mFirmwareDownloadingProgressDialog != null
                && mFirmwareDownloadingProgressDialog.isShowing()) {
            mFirmwareDownloadingProgressDialog.setProgress(progress);
        }
    }

    /**
     * Nulls the field right after dismiss; the dismiss listener also does, so either order leaves
     * it null.
     */
    private void dismissFirmwareUpdateDownloadingDialog() {
        if (mFirmwareDownloadingProgressDialog != null) {
            mFirmwareDownloadingProgressDialog.dismiss();
            mFirmwareDownloadingProgressDialog = null;
        }
    }

    /**
     * One-button informational dialog; the cancel button only closes it.
     */
    private void showTipsDialog(int stringID) {
        new MaterialDialog.Builder(this)
                .content(stringID)
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Wires the song-list, function and Alexa buttons. The Alexa button is removed for zh,
     * matching initFragments, which adds no Alexa page there.
     */
    private void initCommonButtonGroup() {
        mCommonButtonGroup = findViewById(R.id.commonBtnGroup);

        songListBtn = (ImageButton) findViewById(R.id.songListBtn);
        songListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSongListFragment();

                if (mPlayListShowcaseView != null && mPlayListShowcaseView.isShowing()) {
                    mPlayListShowcaseView.hide();
                }
            }
        });
        functionBtn = (ImageButton) findViewById(R.id.functionBtn);
        functionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFunctionFragment();
            }
        });
        alexaBtn = (ImageButton) findViewById(R.id.alexaBtn);
        alexaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlexa();
            }
        });

        // Alexa is not offered for the Chinese locale.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            alexaBtn.setVisibility(View.GONE);
        }
    }

    /**
     * showAll false hides the whole group; otherwise showDetail controls the two detail buttons.
     * INVISIBLE rather than GONE keeps their space, so the remaining buttons do not shift.
     */
    private void showCommonButtonGroup(boolean showAll, boolean showDetail) {
        if (mCommonButtonGroup != null) {
            if (showAll) {
                mCommonButtonGroup.setVisibility(View.VISIBLE);

                if (songListBtn != null)
                    songListBtn.setVisibility(showDetail ? View.VISIBLE : View.INVISIBLE);

                if (functionBtn != null)
                    functionBtn.setVisibility(showDetail ? View.VISIBLE : View.INVISIBLE);
            } else {
                mCommonButtonGroup.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Captures the serial at call time and ignores the reply; mState is not changed here but
     * follows the next PlayInfoEvent for this cube.
     */
    private void switchType(CubeModel.MusicFM type) {
        final String sn = mCurrentCubeSerialNum;

        CubesManager.getInstance().sType(sn, type, true,
                new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                    }

                    @Override
                    public void failureCallback(int errorCode) {
                    }
                });
    }

    /**
     * Pandora first needs a login: an unknown cube skips the check, a logged-out cube gets the
     * login dialog and stops. Then a different source switches, for example mState local with type
     * pandora calls switchType, while the same source toggles play or pause.
     */
    @Override
    public void onPlayOrPauseClicked(CubeModel.MusicFM type) {
        if (type == CubeModel.MusicFM.pandora) {
            CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCurrentCubeSerialNum);
            if (cubeModel != null) {
                if (!cubeModel.isPandoraLoggedIn()) {
                    showPandoraLoginDialog();
                    return;
                }
            }
        }

        if (getmState() != type) {
            switchType(type);
        } else {
            CubesManager.getInstance().sTogglePlay(mCurrentCubeSerialNum, null);
        }
    }

    /**
     * After a successful login the original play tap is repeated, so playback starts without
     * another tap.
     */
    @Override
    public void onPandoraLoginOk() {
        onPlayOrPauseClicked(CubeModel.MusicFM.pandora);
    }

    /**
     * The login dialog learns the target cube only through the EXTRA_CUBE_SN argument.
     */
    public void showPandoraLoginDialog() {
        PandoraLoginDialog dialog = new PandoraLoginDialog();

        Bundle b = new Bundle();
        b.putString("EXTRA_CUBE_SN", mCurrentCubeSerialNum);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), "PandoraLoginDialog");
    }

    /**
     * Opens the detail page that matches the current pager page, passing the selected serial.
     * RecommendationFragment has no branch, so the button does nothing on that page.
     */
    private void showSongListFragment() {
        if (mPager != null) {
            Fragment f = mFragments.get(mPager.getCurrentItem());

            if (f != null) {
                if (f instanceof LocalFmFragemt) {
                    Intent i = new Intent(HomePage.this, LocalFmDetailPage.class);
                    i.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);

                    startActivity(i);
                } else if (f instanceof DoubanFragment) {
                    Intent intent = new Intent(this, DoubanDetailPage.class);
                    intent.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);

                    startActivity(intent);
                } else if (f instanceof LiZhiFragment) {
                    Intent i = new Intent(HomePage.this, LiZhiDetailPage.class);
                    i.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);

                    startActivity(i);
                } else if (f instanceof PandoraFragment) {
                    // An unknown cube is treated as logged in and goes straight to the detail
                    // page; only a known, logged-out cube gets the login dialog.
                    CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCurrentCubeSerialNum);
                    if (cubeModel != null && !cubeModel.isPandoraLoggedIn()) {
                        showPandoraLoginDialog();
                    } else {
                        Intent intent = new Intent(this, PandoraDetailPage.class);
                        intent.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);
                        startActivity(intent);
                    }
                } else if (f instanceof RadioFragment) {
                    // The radio page needs a known cube to choose between the advanced page
                    // (feature "user_radio") and the basic page; with no cube nothing opens.
                    CubeModel cubeModel =
                            CubesManager.getInstance().getCubeBySn(mCurrentCubeSerialNum);
                    if (cubeModel != null) {
                        if (cubeModel.hasFeature("user_radio")) {
                            Intent intent = new Intent(this, RadioDetailAdvancedPage.class);
                            intent.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(this, RadioDetailPage.class);
                            intent.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);
                            startActivity(intent);
                        }
                    }
                } else if (f instanceof SlumberFragment) {
                    Intent intent = new Intent(this, SlumberDetailPage.class);
                    intent.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);
                    startActivity(intent);
                } else if (f instanceof AlexaFragment) {
                    Intent intent = new Intent(this, AlexaDetailPage.class);
                    intent.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Needs a selected cube; the fragment receives the serial through its arguments.
     */
    private void showFunctionFragment() {
        if (mCurrentCubeSerialNum != null) {
            FragmentManager fm = getSupportFragmentManager();
            FunctionFragment functionFragment = new FunctionFragment();

            Bundle b = new Bundle();
            b.putString("EXTRA_CUBE_SN", mCurrentCubeSerialNum);

            functionFragment.setArguments(b);
            functionFragment.show(fm, "functionFragment");
        }
    }

    private void startAlexa() {
        if (mCurrentCubeSerialNum != null) {
            startAlexa(mCurrentCubeSerialNum);
        }
    }

    private void startAlexa(final String sn) {
        // Disables the button while the user-info request runs. A failure callback emits nothing,
        // so the 5000 ms timeout ends the stream with onError, and the button comes back about
        // five seconds later.
        Observable.just(sn)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        alexaBtn.setEnabled(false);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())  // initial call
                .flatMap(new Func1<String, Observable<JSONObject>>() {
                    @Override
                    public Observable<JSONObject> call(String s) {
                        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                            @Override
                            public void call(final Subscriber<? super JSONObject> subscriber) {
                                CubesManager.getInstance().sGetAlexaUserInfo(sn, new ServiceConnection.CommandCallback() {
                                    @Override
                                    public void successCallback(JSONObject jsonObject) {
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
                })
                .timeout(5000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                        alexaBtn.setEnabled(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // failure or timeout.
                        alexaBtn.setEnabled(true);
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        Log.d("alexa", "" + jsonObject);
                        // result 0 means logged in, with the account email in obj1; 1 shows an
                        // invalid-operation toast; any other value sends the user to sign in.
                        JsonManager.JsonResult r = JsonManager.parseStartAlexaResult(jsonObject);
                        if (r.result == 0) {
                            // logged in
                            showAlexaFragment(true, (String) r.obj1);
                        } else if (r.result == 1) {
                            Toast.makeText(HomePage.this, R.string.op_invalid, Toast.LENGTH_SHORT).show();
                        } else {
                            // need log in again.
                            showAlexaFragment(false, null);
                        }
                    }
                });
    }

    /**
     * Logged in opens the login-info dialog with the email; otherwise the sign-in activity is
     * started, and the AlexaSignInPage instance is created only to get its class.
     */
    private void showAlexaFragment(boolean isLoggedin, String email) {
        if (mCurrentCubeSerialNum != null) {
            if (isLoggedin) {
                FragmentManager fm = getSupportFragmentManager();
                AlexaLoginFragment alexaLoginFragment = new AlexaLoginFragment();

                Bundle b = new Bundle();
                b.putString("EXTRA_CUBE_SN", mCurrentCubeSerialNum);
                b.putBoolean("EXTRA_LOGGED_IN", isLoggedin);
                b.putString("EXTRA_EMAIL", email);

                alexaLoginFragment.setArguments(b);
                alexaLoginFragment.show(fm, "alexaLoginFragment");
            } else {
                AlexaSignInPage alexaSignInPage = new AlexaSignInPage();
                Intent intent = new Intent(this, alexaSignInPage.getClass());
                intent.putExtra("EXTRA_CUBE_SN", mCurrentCubeSerialNum);
                startActivity(intent);
            }
        }
    }

    /**
     * Decides whether new firmware is available. An "autoupdate" cube counts as new once its
     * firmware is ready on the device; other cubes count as new when not up to date. For example,
     * a non-autoupdate cube that is not up to date shows the badge and the "new firmware" text and
     * triggers one automatic check.
     */
    private void showFirmwareView(String sn) {
        if (tvFirmwareVersion != null && firmwareBadge != null) {
            CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(sn);
            if (cubeModel != null) {
                tvFirmwareVersion.setText(cubeModel.getFirmwareVersion());

                boolean isNewFirmware = false;
                if (cubeModel.hasFeature("autoupdate")) {
                    isNewFirmware = cubeModel.isFirmwareReady();
                } else if (!cubeModel.isFirmwareUpToDate()) {
                    isNewFirmware = true;
                }

                // Both branches overwrite the text set above: the new-firmware label, or the
                // version string again.
                if (isNewFirmware) {
                    firmwareBadge.show();
                    tvFirmwareVersion.setText(R.string.new_firmware_available);

                    autoCheckFirmwareUpdate(sn);
                } else {
                    firmwareBadge.hide();
                    tvFirmwareVersion.setText(cubeModel.getFirmwareVersion());
                }

                showLogoMenuBadge(isNewFirmware);
            } else {
                tvFirmwareVersion.setText("");
                firmwareBadge.hide();
            }
        }
    }

    /**
     * The toolbar logo badge mirrors the drawer's firmware badge so the user sees there is an
     * update without opening the drawer.
     */
    private void showLogoMenuBadge(boolean b) {
        if (mLogoBadge != null) {
            if (b) {
                mLogoBadge.setVisibility(View.VISIBLE);
            } else {
                mLogoBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Clears only the name, firmware and serial texts; the Wi-Fi text and battery views keep their
     * last values.
     */
    private void resetDrawerView() {
        if (tvName != null)
            tvName.setText("");
        if (tvFirmwareVersion != null)
            tvFirmwareVersion.setText("");
        if (tvCubeID != null)
            tvCubeID.setText("");
    }

    /**
     * Asks the cube itself for release notes, parsed as FirmwareReleaseNotesInternal. Null notes
     * end silently on both manual and automatic checks. The dialog opens only for a manual check
     * or important notes, and only if the cube is still selected once on the UI thread.
     */
    private void checkFirmwareReleaseLog(final String sn, final boolean autoCheck) {
        CubesManager.getInstance().sFirmwareReleaseNotes(sn, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
                final JsonManager.FirmwareReleaseNotesInternal notes =
                        JsonManager.FirmwareReleaseNotesInternal.parse(jsonObject);
                if (notes == null) {
                    return;
                }

                if (!autoCheck || notes.isImportant()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sn.equals(mCurrentCubeSerialNum)) {
                                showFirmwareReleaseNoteDialog(sn, notes.getNotes(), notes.getInstallingTime());
                            }
                        }
                    });
                }
            }

            @Override
            public void failureCallback(int errorCode) {

            }
        });
    }

    /**
     * Opens or closes the start-side drawer depending on its current state; does nothing before
     * initDrawerView sets mDrawer.
     */
    private void toggleDrawer() {
        if (mDrawer != null) {
            if (mDrawer.isDrawerOpen(Gravity.START)) {
                mDrawer.closeDrawer(Gravity.START);
            } else {
                mDrawer.openDrawer(Gravity.START);
            }
        }
    }

    private void onNavDrawerOpened() {
        showDrawerAvatarShowcaseViewIfNecessary();
    }

    /**
     * Records the avatar tooltip as displayed the first time the drawer opens; later calls find
     * the flag set and do nothing.
     */
    private void showDrawerAvatarShowcaseViewIfNecessary() {
        if (!Setting.isTooltipDrawerAvatarEverDisplayed()) {
            Setting.setTooltipDrawerAvatarEverDisplayed(true);
        }
    }

    /**
     * Builds the avatar tooltip once; the null check stops a second one while the first exists,
     * and hiding it clears the field for a later rebuild.
     */
    private void showDrawerAvatarShowcaseView() {
        if (mDrawerCubeLogo != null && mDrawerAvatarShowcaseView == null) {
            ViewTarget target = new ViewTarget(mDrawerCubeLogo);
            mDrawerAvatarShowcaseView = new ShowcaseView.Builder(this)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setTarget(target)
                    .setContentTitle(R.string.tooltip_elapse_cube_list)
                    .hideOnTouchOutside()
                    .replaceEndButton(R.layout.showcase_btn)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            mDrawerAvatarShowcaseView = null;
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();
        }
    }

    /**
     * Records the playlist tooltip as displayed the first time a cube is selected; later calls do
     * nothing.
     */
    private void showPlayListShowcaseViewIfNecessary() {
        if (!Setting.isTooltipPlaylistEverDisplayed()) {
            Setting.setTooltipPlaylistEverDisplayed(true);
        }
    }

    /**
     * Same single-instance rule as the avatar tooltip, targeting the song-list button; the
     * song-list click also hides it if it is showing.
     */
    private void showPlayListShowcaseView() {
        if (songListBtn != null && mPlayListShowcaseView == null) {
            ViewTarget target = new ViewTarget(songListBtn);
            mPlayListShowcaseView = new ShowcaseView.Builder(this)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setTarget(target)
                    .setContentTitle(R.string.tooltip_show_playlist)
                    .hideOnTouchOutside()
                    .replaceEndButton(R.layout.showcase_btn)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            mPlayListShowcaseView = null;
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();
        }
    }

    /**
     * Unlike toggleDrawer, this only closes, so a drawer click never opens the drawer.
     */
    private void closeDrawer() {
        if (mDrawer != null) {
            if (mDrawer.isDrawerOpen(Gravity.START)) {
                mDrawer.closeDrawer(Gravity.START);
            }
        }
    }

    /**
     * Reference counted and acquired once, so the single release in onDestroy frees it.
     */
    private void wifiInit() {
        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("sugrcubeMLock");
        lock.setReferenceCounted(true);
        lock.acquire();
    }

    /**
     * Returns the page for the current mState, or null when there is no state yet, no pager, or no
     * page for that source in this locale.
     */
    private Fragment getCubeFragment() {
        Fragment res = null;

        if (mPager != null && mFragments != null && mState != null) {
            int i = getFragmentIndex(mState);
            if (i != -1) {
                res = mFragments.get(i);
            }
        }

        return res;
    }

    // to return the fragment index based on the music source type.
    private int getFragmentIndex(CubeModel.MusicFM type) {
        // Linear scan by fragment class. For example, in zh with type lizhi: LocalFm 0, Douban 1,
        // LiZhi 2, so it returns 2. RecommendationFragment matches no type, and a source without a
        // page returns -1.
        int index = 0;

        if (mFragments != null) {
            Iterator<Fragment> iter = mFragments.iterator();
            while (iter.hasNext()) {
                Fragment f = iter.next();

                if (f instanceof LocalFmFragemt && type == CubeModel.MusicFM.local) {
                    return index;
                } else if (f instanceof DoubanFragment && type == CubeModel.MusicFM.douban) {
                    return index;
                } else if (f instanceof LiZhiFragment && type == CubeModel.MusicFM.lizhi) {
                    return index;
                } else if (f instanceof PandoraFragment && type == CubeModel.MusicFM.pandora) {
                    return index;
                } else if (f instanceof RadioFragment && type == CubeModel.MusicFM.bbcradio) {
                    return index;
                } else if (f instanceof SlumberFragment && type == CubeModel.MusicFM.slumber) {
                    return index;
                } else if (f instanceof AlexaFragment && type == CubeModel.MusicFM.avs) {
                    return index;
                }

                index++;
            }
        }

        return -1;
    }

    /**
     * Read by onPlayOrPauseClicked and setmState; null until the first PlayInfoEvent for the
     * selected cube.
     */
    public CubeModel.MusicFM getmState() {
        return mState;
    }

    /**
     * Before the state changes, the page of the old source is reset when it implements
     * MainFragmentImpl. For example, local to pandora resets LocalFmFragemt. From the initial null
     * nothing is reset, and repeating the same state resets nothing.
     */
    public void setmState(CubeModel.MusicFM state) {
        if (state != getmState()) {
            Fragment f = getCubeFragment();
            if (f != null && f instanceof MainFragmentImpl) {
                ((MainFragmentImpl) f).reset();
            }
        }

        mState = state;
    }

    /**
     * The flag is set in onShow and cleared on dismiss. Set Wi-Fi opens the cube setup page and
     * Retry restarts discovery.
     */
    private void showDisconnectAlertDialog() {
        if (!isDisconnectingDialogShowing) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.no_cube_found)
                    .content(R.string.disconnected_description)
                    .positiveText(R.string.set_wifi)
                    .negativeText(R.string.retry)
                    .cancelable(true)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // start cube setup page
                            Intent i = new Intent(HomePage.this, CubeSetupPage.class);
                            startActivity(i);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            startDiscovery();
                        }
                    }).build();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDisconnectingDialogShowing = false;
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    isDisconnectingDialogShowing = true;
                }
            });

            dialog.show();
        }
    }

    /**
     * Fills the drawer and toolbar title from the cube's model, using empty text for null fields,
     * then refreshes the firmware and battery views. An unknown serial, including after
     * deselection, clears the drawer texts instead.
     */
    private void updateLeftDrawerInfo(String sn) {
        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(sn);
        if (cubeModel != null) {
            String name;

            name = cubeModel.getCubeName();
            if (name != null) {
                tvName.setText(name);
                mToolbarTitle.setText(name);
            } else {
                tvName.setText("");
                mToolbarTitle.setText("");
            }

            String serialNum = cubeModel.getCubeSerialNumber();
            if (serialNum != null) {
                tvCubeID.setText(serialNum);
            } else {
                tvCubeID.setText("");
            }

            String ssid = cubeModel.getWifiSsid();
            if (ssid != null) {
                wifiSsid.setText(ssid);
            } else {
                wifiSsid.setText("");
            }

            showFirmwareView(sn);

            // The label changes only between charging and plain battery text; the level itself is
            // shown by the image.
            if (cubeModel.isCharging()) {
                batteryStatusText.setText(R.string.batteryIsCharging);
            } else {
                batteryStatusText.setText(R.string.cubeBattery);
            }

            updateBatteryView(sn);
        } else {
            resetDrawerView();
        }
    }

    /**
     * Looks the cube up again by serial, and leaves the image unchanged for an unknown cube.
     */
    private void updateBatteryView(String sn) {
        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(sn);
        if (cubeModel != null) {
            updateBatteryView(cubeModel.getBattery());
        }
    }

    /**
     * More than 70 is high, 41 to 70 is medium, 40 or less is low. For example, 71 is high, 70 and
     * 41 are medium, 40 is low.
     */
    private void updateBatteryView(int batteryValue) {
        if (batteryLifeImage != null) {
            if (batteryValue > 70) {
                batteryLifeImage.setImageResource(R.drawable.device_battery_high);
            } else if (batteryValue > 40) {
                batteryLifeImage.setImageResource(R.drawable.device_battery_medium);
            } else {
                batteryLifeImage.setImageResource(R.drawable.device_battery_low);
            }
        }
    }

    /**
     * Full-package check through the Umeng update agent, with delta updates turned off; it runs
     * only once storage permission is granted.
     */
    private void checkAppNewVersion() {
        UmengUpdateAgent.setDeltaUpdate(false);
        UmengUpdateAgent.update(AppContext.getInstance());
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows the rationale
     * or asks directly and returns false, and the grant result arrives later in
     * onRequestPermissionsResult.
     */
    private boolean requestPermissionIfNotGranted() {
        boolean res = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            res = false;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again after the user confirms.

                showRequestPermissionRationale();

            } else {
                // No explanation needed, we can request the permission.
                requestPermission();
            }
        }

        return res;
    }

    /**
     * Passes the current name and the serial to RenameDialog through its arguments.
     */
    private void showNameEditorDialog(String sn, String cubeName) {
        RenameDialog dialog = new RenameDialog();

        Bundle b = new Bundle();
        b.putString("EXTRA_RENAME_KEY", cubeName);
        b.putString("EXTRA_DEVICE_SN", sn);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), "rename");
    }

    /**
     * OK asks for the permission. Cancel does nothing, so the app update check is skipped until
     * the next onCreate.
     */
    private void showRequestPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.requestp_permission_rationale_dialog_title));
        builder.setMessage(getString(R.string.request_permission_rationale_dialog_message_for_auto_update));

        builder.setPositiveButton(R.string.dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission();
                    }
                });
        builder.setNegativeButton(R.string.dialog_negtive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Only the first result is read because a single permission is requested; an empty result
     * array, as on a cancelled request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAppNewVersion();
                }
                return;
            }
        }
    }

    /**
     * Wi-Fi disabling, disabled or unknown state opens the Wi-Fi dialog, deduplicated by its flag.
     * Network-state changes are only logged. A CONNECTED connectivity change restarts discovery
     * for whatever network the broadcast reports.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLING: {
                        DebugUtils.d(TAG, "WIFI_STATE_ENABLING");
                        break;
                    }
                    case WifiManager.WIFI_STATE_DISABLING: {
                        DebugUtils.d(TAG, "WIFI_STATE_DISABLING");
                        showWifiNotEnabledDialog();
                        break;
                    }
                    case WifiManager.WIFI_STATE_ENABLED: {
                        DebugUtils.d(TAG, "WIFI_STATE_ENABLED");
                        break;
                    }
                    case WifiManager.WIFI_STATE_DISABLED: {
                        DebugUtils.d(TAG, "WIFI_STATE_DISABLED");
                        showWifiNotEnabledDialog();
                        break;
                    }
                    case WifiManager.WIFI_STATE_UNKNOWN: {
                        showWifiNotEnabledDialog();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            // Only logged; the CONNECTED branch here is empty, and discovery restarts from the
            // connectivity broadcast below.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();

                    DebugUtils.d(TAG, "NETWORK_STATE_CHANGED_ACTION" + state);

                    if (state == NetworkInfo.State.CONNECTED) {
                    }
                }
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo
                        info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != info) {
                    DebugUtils.d(TAG, "CONNECTIVITY_ACTION" + info);

                    if (NetworkInfo.State.CONNECTED == info.getState()) {
                        DebugUtils.d(TAG, "CONNECTIVITY_ACTION");

                        startDiscovery();
                    }
                }
            }
        }
    }

    /**
     * Static with a weak reference, so a pending delayed message does not keep a destroyed
     * activity in memory; if the activity is gone, the message is dropped.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_STOP_REFRESHING = 0;

        private WeakReference<HomePage> mActivity;

        MyHandler(HomePage activity) {
            mActivity = new WeakReference<HomePage>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomePage mainAct = mActivity.get();
            if (mainAct != null) {
                switch (msg.what) {
                    case MSG_WHAT_STOP_REFRESHING: {
                        mainAct.stopRefreshing();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Serves the prebuilt fragments from the shared list instead of creating new ones. With the
     * offscreen limit set to the page count, every page stays attached, so the instances in
     * mFragments remain the ones on screen.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> items;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

    }

}
