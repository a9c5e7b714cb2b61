/*
 * Shows one cube's settings screen. On creation it requests the cube's info through CubesManager
 * and waits up to eight seconds for a reply on the main thread. On success it hands the parsed
 * Settings to a CubeOptionSettingFragment placed in the fragment container. A progress bar shows
 * while the request runs; if it times out a retry text appears, and tapping it repeats the
 * request. The fragment's restore callback opens a confirmation dialog that sends a factory reset
 * followed by a reboot.
 */
package com.talsaro.sugrcube;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;

public class CubeOptionPage extends BasePage implements View.OnClickListener{
    private static final String TAG = CubeOptionPage.class.getSimpleName();
    private MyHandler myHandler;
    private ProgressBar mProgressBar;
    private TextView mRetryTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cube_settings_page);

        // Clears the window background so that only the layout's own backgrounds draw.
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

        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Both indicators start hidden until getCubeInfo begins.
        showProgress(false);
        mRetryTextView = (TextView)findViewById(R.id.retry_text_view);
        mRetryTextView.setOnClickListener(this);
        showRetry(false);

        // Must exist before getCubeSettings runs, because the subscription posts its first
        // messages through myHandler.
        myHandler = new MyHandler(this);

        getCubeSettings();
    }

    @Override
    protected boolean isCubeSnCanBeNull() {
        return false;
    }

    /**
     * Does nothing when there is no cube serial; otherwise waits up to 8000 ms for a reply.
     */
    private void getCubeSettings() {
        if (mCubeSn != null) {
            getCubeInfo(mCubeSn, 8000);
        }
    }

    /**
     * Passes the serial and the Settings as arguments, with the Settings travelling as a
     * Serializable. replace, without a back stack entry, swaps out any fragment left from an
     * earlier load.
     */
    private void transactSettingsFragment(final String sn, final CubeModel.Settings settings) {
        CubeOptionSettingFragment f = new CubeOptionSettingFragment();
        f.setmListener(new CubeOptionSettingFragment.OnSkipListener() {
            @Override
            public void onRestory() {
                onRestoreFactorySettingsClicked();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_CUBE_SN", sn);
        bundle.putSerializable("BUNDLE_CUBE_SETTINGS", settings);
        bundle.putBoolean("BUNDLE_SHOW_DEFAULTS", false);
        bundle.putBoolean("BUNDLE_HAS_MENU", false);
        f.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, f);
        fragmentTransaction.commit();
    }

    /**
     * Nothing is sent unless the positive button is pressed; the negative button only dismisses
     * the dialog. A reboot follows only when the restore reply parses as success, and failures are
     * not reported.
     */
    private void onRestoreFactorySettingsClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.restore_factory_settings_dialog_title);
        builder.setMessage(R.string.restore_factory_settings_dialog_message);
        builder.setPositiveButton(R.string.dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CubesManager.getInstance().sRestoreFactorySettings(
                                mCubeSn,
                                new ServiceConnection.CommandCallback() {
                                    @Override
                                    public void successCallback(JSONObject jsonObject) {
                                        if (JsonManager.parseRestoreFactorySettingsResult(jsonObject)) {
                                            CubesManager.getInstance().sReboot(mCubeSn, null);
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
     * Wraps the callback-based sGetCubeInfo in an Observable. A success emits the JSON and
     * completes. A failure callback emits nothing, so that case, like no reply at all, reaches
     * onError only once the timeout passes.
     */
    private void getCubeInfo(final String sn, int timeout) {
        Observable.just(sn)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // These go through the handler, so the views change on the thread that
                        // created it.
                        myHandler.sendEmptyMessage(MyHandler.MSG_WHAT_SHOW_PROGRESSBAR);
                        myHandler.sendEmptyMessage(MyHandler.MSG_WHAT_HIDE_RETRY);
                    }
                })
                .flatMap(new Func1<String, Observable<JSONObject>>() {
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
                        // isFinishing keeps the code from touching the views of a page that is
                        // closing.
                        if (!isFinishing()){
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
                            // Only a zero result with a non-null settings object shows the
                            // fragment. Any other reply just hides the progress bar and shows
                            // neither the fragment nor the retry text.
                            JsonManager.JsonResult r = JsonManager.parseCubeSettings(jsonObject);
                            if (r.result == 0) {
                                if (r.obj1 != null) {
                                    CubeModel.Settings settings = (CubeModel.Settings) r.obj1;
                                    transactSettingsFragment(sn, settings);
                                }
                            }
                        }
                    }
                });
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
    public void onClick(View view) {
        // Retrying starts a fresh subscription through getCubeSettings.
        if (view == mRetryTextView) {
            getCubeSettings();
        }
    }

    /**
     * Static with a weak reference, so queued messages don't keep a closed page in memory;
     * messages arriving after the page is collected are dropped.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_SHOW_PROGRESSBAR = 0;
        public static final int MSG_WHAT_HIDE_RETRY = 1;

        private WeakReference<CubeOptionPage> mActivity;

        MyHandler(CubeOptionPage activity) {
            mActivity = new WeakReference<CubeOptionPage>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CubeOptionPage p = mActivity.get();
            if (p != null) {
                // Unknown message codes are ignored.
                switch(msg.what) {
                    case MSG_WHAT_SHOW_PROGRESSBAR:
                        p.showProgress(true);
                        break;
                    case MSG_WHAT_HIDE_RETRY:
                        p.showRetry(false);
                        break;
                }
            }
        }
    }
}
