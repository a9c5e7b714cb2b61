/*
 * Fetches a cube's settings from the device and, once they arrive, shows them in a settings
 * fragment. onCreate sets up the toolbar, hides the progress bar and retry link, and starts the
 * request. The request wraps the manager's callback in an Rx observable. It posts show-progress
 * and hide-retry messages when subscribed, gives up after 8000 ms, and delivers the result on the
 * main thread. On success the reply is parsed and the fragment is swapped in. On failure, timeout
 * or a bad result the retry link appears, and tapping it runs the same request again. onDestroy
 * unsubscribes the pending request.
 */
package com.talsaro.sugrcube;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsaro.sugrcube.tools.DebugUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;

public class CubeSettingsPage extends BasePage implements CubeSetupSettingFragment.OnSkipListener, View.OnClickListener {
    private static final String TAG = CubeSettingsPage.class.getSimpleName();

    private MyHandler myHandler;
    private ProgressBar mProgressBar;
    private TextView mRetryTextView;
    /** The pending settings request, ended with the page. */
    private Subscription mSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cube_settings_page);

        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(R.string.label_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        showProgress(false);

        mRetryTextView = (TextView) findViewById(R.id.retry_text_view);
        mRetryTextView.setOnClickListener(this);
        showRetry(false);

        // Created after the views exist, so messages posted from the request can always find them.
        myHandler = new MyHandler(this);

        getCubeSettings();
    }

    @Override
    protected void onDestroy() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected boolean isCubeSnCanBeNull() {
        return false;
    }

    private void getCubeSettings() {
        // With no serial number nothing is requested, and neither progress nor retry is shown.
        if (mCubeSn != null) {
            getCubeInfo(mCubeSn, 8000);
        }
    }

    private void transactSettingsFragment(String sn, CubeModel.Settings settings) {
        CubeSetupSettingFragment f = new CubeSetupSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_CUBE_SN", sn);
        bundle.putSerializable("BUNDLE_CUBE_SETTINGS", settings);
        bundle.putBoolean("BUNDLE_SHOW_DEFAULTS", false);
        bundle.putBoolean("BUNDLE_HAS_MENU", false);

        f.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace, not add, so a load that succeeds again swaps out the existing fragment instead
        // of stacking a second one.
        fragmentTransaction.replace(R.id.fragment_container, f);
        // The cube may answer while the page is in the background, after its state was saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * @param sn
     * @param timeout in ms
     */
    private void getCubeInfo(final String sn, int timeout) {
        // Each call overwrites this field. onDestroy unsubscribes only the request stored last.
        mSubscription = Observable.just(sn).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // Posted through the handler rather than touching views directly, because
                // doOnSubscribe runs on whichever thread subscribes. The queue keeps show-progress
                // ahead of hide-retry.
                myHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESSBAR);
                myHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_RETRY);
            }
        }).flatMap(new Func1<String, Observable<JSONObject>>() {
            @Override
            public Observable<JSONObject> call(final String sn) {
                return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                    @Override
                    public void call(final Subscriber<? super JSONObject> subscriber) {
                        CubesManager.getInstance().sGetCubeInfo(sn, new ServiceConnection.CommandCallback() {
                            @Override
                            public void successCallback(JSONObject jsonObject) {
                                DebugUtils.d(TAG, "successCallback");
                                subscriber.onNext(jsonObject);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void failureCallback(int errorCode) {
                                // Turns the device's error code into an error, so the subscriber's
                                // onError handles failures and timeouts alike.
                                subscriber.onError(new Throwable("failure " + errorCode));
                            }
                        });
                    }
                });
            }
        }).timeout(timeout, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                        DebugUtils.d(TAG, "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Skips view changes while the page is closing.
                        if (!isFinishing()) {
                            showRetry(true);
                            showProgress(false);
                            DebugUtils.d(TAG, "onError");
                        }
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        DebugUtils.d(TAG, "onNext");
                        if (!isFinishing()) {
                            showRetry(false);
                            showProgress(false);
                            JsonManager.JsonResult result = JsonManager.parseCubeSettings(jsonObject);
                            // The fragment is shown only for result 0 with a non-null settings
                            // object; otherwise the retry link is.
                            if (result.result == 0 && result.obj1 != null) {
                                CubeModel.Settings cubeSettings = (CubeModel.Settings) result.obj1;
                                transactSettingsFragment(sn, cubeSettings);
                            } else {
                                showRetry(true);
                            }
                        }
                    }
                });
    }

    @Override
    public void onSkip() {
        finish();
    }

    private void showProgress(boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showRetry(boolean show) {
        if (mRetryTextView != null) {
            mRetryTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mRetryTextView) {
            getCubeSettings();
        }
    }

    /**
     * Holds the page only weakly, so queued messages do not keep a destroyed page in memory. Once
     * the page is collected, messages are ignored.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_SHOW_PROGRESSBAR = 0;
        public static final int MSG_WHAT_HIDE_RETRY = 1;

        private WeakReference<CubeSettingsPage> mActivity;

        MyHandler(CubeSettingsPage activity) {
            mActivity = new WeakReference<CubeSettingsPage>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CubeSettingsPage activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_WHAT_SHOW_PROGRESSBAR:
                        activity.showProgress(true);
                        break;
                    case MSG_WHAT_HIDE_RETRY:
                        activity.showRetry(false);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
