/*
 * Runs the cube setup flow as one activity that swaps fragments in a single container: an optional
 * extra screen, then the Wi-Fi password step, then step two, which reports the cube's serial, then
 * either a settings screen or an exit. A connectivity receiver registered in onCreate keeps mSsid
 * current and pushes it into the password fragment when that fragment is showing.
 * onNextStep(String) will not advance while mSsid is null. After onDone accepts a serial,
 * getCubeInfo requests the cube's settings under a time limit, then shows the settings fragment or
 * calls skip. mShowExtra, read from the launch intent, decides the first screen and where skip
 * leads.
 */
package com.talsaro.sugrcube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.talsaro.sugrcube.preferences.Setting;
import com.talsaro.sugrcube.tools.DebugUtils;
import com.talsaro.sugrcube.tools.ToolHelper;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Cube initialization setup, include steps:
 * inputPassword --> cubePrompt --> nameCube --> finish
 */
public class CubeSetupPage extends AppCompatActivity implements
        CubeSetupStepOneFragment.OnNextStepListener,
        CubeSetupExtraFragment.OnNextStepListener,
        CubeSetupStepTwoFragment.OnDoneListener,
        CubeSetupSettingFragment.OnSkipListener {
    private static final String TAG = CubeSetupPage.class.getSimpleName();

    /**
     * Intent extra key. When true, the flow starts on the extra screen, and skip may open the
     * tutorial or the home page instead of only finishing.
     */
    public static final String BUNDLE_SHOW_EXTRA = "BUNDLE_SHOW_EXTRA";

    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired on the
     * same instance.
     */
    private MyBroadcastReceiver mMyBroadcastReceiver;
    private IntentFilter mIntentFilter;

    /**
     * SSID of the connected Wi-Fi network as returned by ToolHelper.getRealSsid, or null when the
     * last broadcast was not a connected Wi-Fi. A null value blocks the password step.
     */
    private String mSsid;
    /**
     * Last password from the first step. It is an empty string when the user chose the no-password
     * link.
     */
    private String mPassword;

    /**
     * Becomes true on the first accepted onDone and is never reset, so each page instance makes at
     * most one getCubeInfo call.
     */
    private volatile boolean mIsDone = false;

    /**
     * Copied from BUNDLE_SHOW_EXTRA in onCreate, defaulting to false.
     */
    private boolean mShowExtra;

    /** The pending cube info request, ended with the page. */
    private Subscription mSubscription;

    /**
     * Sets up the toolbar, chooses the first fragment from BUNDLE_SHOW_EXTRA and starts listening
     * for connectivity changes. The receiver is registered on every create, including a
     * recreation, which matches the unregister in onDestroy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cube_setup_page);

        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation button behaves like the back key.
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(R.string.activity_label_addcube);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mShowExtra = getIntent().getBooleanExtra(BUNDLE_SHOW_EXTRA, false);

        // The fragment is built on every create, but only a fresh start uses it, per the check
        // below.
        Fragment fragment;
        if (mShowExtra) {
            fragment = new CubeSetupExtraFragment();
        } else {
            fragment = new CubeSetupStepOneFragment();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A recreated page gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }

        mMyBroadcastReceiver = new MyBroadcastReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mMyBroadcastReceiver, mIntentFilter);
    }

    /**
     * Stores the SSID and refreshes the label only when the password fragment occupies the
     * container. Other fragments ignore the change, and a password fragment created later reads
     * getSsid in its own onCreateView.
     */
    private void setSsid(String ssid) {
        mSsid = ToolHelper.getRealSsid(ssid);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof CubeSetupStepOneFragment) {
            ((CubeSetupStepOneFragment)fragment).showSsid(mSsid);
        }
    }

    /**
     * Read by the password fragment when its view is built, so it can show an SSID that arrived
     * before it existed.
     */
    public String getSsid() {
        return mSsid;
    }

    /**
     * Unsubscribing stops a pending cube info request from calling skip or replacing fragments
     * after the page is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mMyBroadcastReceiver);
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Callback from the password fragment. With no SSID it shows a toast and stays on this step.
     * Otherwise it passes SSID and password to step two under the EXTRA_SSID and EXTRA_PASSWORD
     * argument keys and replaces the current fragment. For example, "" from the no-password link
     * still advances when mSsid is set.
     */
    @Override
    public void onNextStep(String password) {
        mPassword = password;
        if (mSsid == null) {
            Toast.makeText(this, R.string.cube_setup_check_wifi, Toast.LENGTH_SHORT).show();
        } else {
            CubeSetupStepTwoFragment fragment = new CubeSetupStepTwoFragment();

            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_SSID", mSsid);
            bundle.putString("EXTRA_PASSWORD", mPassword);
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The current page is not finished here, so it stays beneath the home page.
     */
    private void goHomePage() {
        Intent intent = new Intent(this, HomePage.class);
        startActivity(intent);
    }

    /**
     * Callback from the extra fragment. It swaps in the password step, which reads the current
     * SSID by itself.
     */
    @Override
    public void onNextStep() {
        CubeSetupStepOneFragment fragment = new CubeSetupStepOneFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Callback from step two with the cube serial. Only the first accepted call requests cube
     * info, with a 3000 ms limit. In extra mode a null serial is ignored and leaves mIsDone false,
     * so a later call can still be accepted. In the normal flow any serial, null included, is
     * accepted. The toast appears on every call until one is accepted.
     */
    @Override
    public void onDone(String sn) {
        if (!mIsDone) {
            Toast.makeText(this, R.string.toast_cube_found, Toast.LENGTH_SHORT).show();

            if (mShowExtra) {
                if (sn != null) {
                    mIsDone = true;
                    getCubeInfo(sn, 3000);
                }
            } else {
                mIsDone = true;
                getCubeInfo(sn, 3000);
            }
        }
    }

    /**
     * Opens settings in first-time mode. BUNDLE_SHOW_DEFAULTS makes the fragment preselect the
     * device language and use the setup submit label, and BUNDLE_HAS_MENU gives it the skip menu
     * item.
     */
    private void transactSettingsFragment(String sn, CubeModel.Settings settings) {
        CubeSetupSettingFragment fragment = new CubeSetupSettingFragment();

        Bundle bundle = new Bundle();
        bundle.putString(CubeSetupSettingFragment.BUNDLE_CUBE_SN, sn);
        bundle.putSerializable(CubeSetupSettingFragment.BUNDLE_CUBE_SETTINGS, settings);
        bundle.putBoolean(CubeSetupSettingFragment.BUNDLE_SHOW_DEFAULTS, true);
        bundle.putBoolean(CubeSetupSettingFragment.BUNDLE_HAS_MENU, true);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        // The cube may answer while the page is in the background, after its state was saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void goTutorialPage() {
        Intent intent = new Intent(this, TutorialPage.class);
        startActivity(intent);
    }

    /**
     * Ends the flow. Normally it only finishes the page. In extra mode the tutorial opens only the
     * first time: the flag is recorded in Setting before the tutorial starts, then the page
     * finishes. On later runs it opens the home page and leaves this page running.
     */
    private void skip() {
        if (mShowExtra) {
            if (!Setting.isMotionTutorialEverDisplayed()) {
                Setting.setMotionTutorialEverDisplayed(true);
                goTutorialPage();
                finish();
            } else {
                goHomePage();
            }
        } else {
            finish();
        }
    }

    /**
     * Called by the settings fragment after a valid submit or its skip item.
     */
    @Override
    public void onSkip() {
        skip();
    }

    /**
     * Acts only on connectivity broadcasts that carry a NetworkInfo. A connected Wi-Fi network
     * sets the SSID from its extra info. Any other state or type, such as a mobile network
     * connecting, sets it to null.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() &&
                            networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        String ssid = networkInfo.getExtraInfo();
                        setSsid(ssid);
                    } else {
                        setSsid(null);
                    }
                }
            }
        }
    }

    /**
     * Wraps the callback-based sGetCubeInfo in an Observable. A success emits the response and
     * completes. A failure emits nothing, so only the timeout ends the stream in that case. If no
     * response arrives within timeout ms (3000 from onDone), onError runs on the main thread and
     * calls skip. The Subscription is kept so onDestroy can cancel it.
     */
    private void getCubeInfo(final String sn, int timeout) {
        mSubscription = Observable.just(sn)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .flatMap(new Func1<String, Observable<JSONObject>>() {
                    @Override
                    public Observable<JSONObject> call(final String sn) {
                        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                            @Override
                            public void call(final Subscriber<? super JSONObject> subscriber) {
                                CubesManager.getInstance().sGetCubeInfo(sn,
                                        new ServiceConnection.CommandCallback() {
                                            @Override
                                            public void successCallback(JSONObject resp) {
                                                DebugUtils.d(TAG, "successCallback");
                                                subscriber.onNext(resp);
                                                subscriber.onCompleted();
                                            }

                                            @Override
                                            public void failureCallback(int errorCode) {
                                                // left to the timeout below
                                            }
                                        });
                            }
                        });
                    }
                })
                .timeout(timeout, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                        DebugUtils.d(TAG, "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // isFinishing stops a late error from acting once the page has started
                        // closing.
                        if (!isFinishing()) {
                            DebugUtils.d(TAG, "onError");
                            skip();
                        }
                    }

                    @Override
                    public void onNext(JSONObject resp) {
                        DebugUtils.d(TAG, "onNext");
                        if (!isFinishing()) {
                            // parseCubeSettings reports success as result 0 with the settings in
                            // obj1. obj1 is cast to CubeModel.Settings below, so it must hold that
                            // type.
                            JsonManager.JsonResult result = JsonManager.parseCubeSettings(resp);
                            if (result.result != 0 || result.obj1 == null || ((CubeModel.Settings)result.obj1).isEverSet()) {
                                // no usable settings, or already set: skip the settings step
                                skip();
                            } else {
                                CubeModel.Settings settings = (CubeModel.Settings)result.obj1;
                                transactSettingsFragment(sn, settings);
                            }
                        }
                    }
                });
    }
}
