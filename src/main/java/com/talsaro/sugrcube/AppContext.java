/*
 * Application subclass that starts crash reporting, installs the default EventBus and registers
 * the cube manager when the app is created. It exposes itself statically and reports app and
 * device details as strings that fall back to "unknown".
 */
package com.talsaro.sugrcube;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

public class AppContext extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static AppContext singleton;

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        Fabric.with(this, new Crashlytics());
        // Makes this configured bus the one EventBus.getDefault returns; it must run before
        // anything calls getDefault, or installation fails. No-subscriber messages are logged only
        // in debug builds.
        EventBus.builder().logNoSubscriberMessages(BuildConfig.DEBUG).installDefaultEventBus();
        CubesManager.getInstance().register();
    }

    @Override
    public void onTerminate() {
        CubesManager.getInstance().unregister();
        super.onTerminate();
    }

    public static AppContext getInstance(){
        return singleton;
    }

    public String getVersionName() {
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        // On NameNotFoundException the "unknown" default is returned.
        return versionName;
    }

    public String getMobileBrand() {
        return Build.BRAND != null ? Build.BRAND : "unknown";
    }

    public String getMobileModel() {
        return Build.MODEL != null ? Build.MODEL : "unknown";
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "unknown";
    }

    public String getScreenResolution() {
        String result = "unknown";
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics != null) {
            // Example result: "density=2.0, width=1080, height=1920".
            result = "density=" + metrics.density + ", " +
                    "width=" + metrics.widthPixels + ", " +
                    "height=" + metrics.heightPixels;
        }
        return result;
    }
}
