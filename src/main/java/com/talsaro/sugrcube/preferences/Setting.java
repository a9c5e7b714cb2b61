/*
 * Static helpers that store single boolean flags in one private SharedPreferences file, opened
 * through the AppContext instance on every call. Each flag has a setter and a getter. The setter
 * writes one key synchronously and returns whether the write succeeded. The getter reads that key
 * with a fixed default. The new-feature flag is kept per version: its key is a fixed prefix
 * followed by the version name, and it defaults to true, so a version name that has never been
 * stored reads as needing its feature pages. The other flags default to false until they are set.
 */
package com.talsaro.sugrcube.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsaro.sugrcube.AppContext;

public class Setting {

    /**
     * This file name and the key strings below are the names stored on the device, so renaming any
     * of them loses the values already saved under the old name.
     */
    private static final String PREFS_NAME = "com.talsaro.sugrcube.preferences";

    /* Preference Key */
    private static final String PREFS_CELEBRATION_EVER_DISPLAYED = "PREFS_CELEBRATION_EVER_DISPLAYED";
    private static final String PREFS_TOOLTIP_DRAWER_AVATAR_EVER_DISPLAYED = "PREFS_TOOLTIP_DRAWER_AVATAR_EVER_DISPLAYED";
    private static final String PREFS_TOOLTIP_PLAYLIST_EVER_DISPLAYED = "PREFS_TOOLTIP_PLAYLIST_EVER_DISPLAYED";
    private static final String PREFS_MOTION_TUTORIAL_EVER_DISPLAYED = "PREFS_MOTION_TUTORIAL_EVER_DISPLAYED";
    private static final String PREFS_SKIP_TO_HOMEPAGE = "PREFS_SKIP_TO_HOMEPAGE";

    /**
     * The prefix is joined to the version name with no separator.
     */
    private static final String PREFS_KEY_PREFIX_NEED_TO_SHOW_NEW_FEATURE = "PREFS_KEY_PREFIX_NEED_TO_SHOW_NEW_FEATURE";

    public static SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app; the call depends on
        // AppContext.getInstance() returning a usable Context.
        return AppContext.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean setNeedToShowNewFeature(String versionName, boolean needToShow) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        // For versionName "2.1" the key becomes "PREFS_KEY_PREFIX_NEED_TO_SHOW_NEW_FEATURE2.1",
        // and a null name gives the suffix "null".
        String prefKey = PREFS_KEY_PREFIX_NEED_TO_SHOW_NEW_FEATURE + versionName;
        editor.putBoolean(prefKey, needToShow);
        // commit() writes on the calling thread and returns true only if the value reached
        // storage. An apply() call would not report any result.
        return editor.commit();
    }

    public static boolean isNeedToShowNewFeature(String versionName) {
        SharedPreferences settings = getSharedPreferences();
        String prefKey = PREFS_KEY_PREFIX_NEED_TO_SHOW_NEW_FEATURE + versionName;
        // The default is true because a version with no stored value has not yet shown its feature
        // pages.
        return settings.getBoolean(prefKey, true);
    }

    public static boolean setCelebrationEverDisplayed(boolean flag) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_CELEBRATION_EVER_DISPLAYED, flag);
        return editor.commit();
    }

    public static boolean isCelebrationEverDisplayed() {
        SharedPreferences settings = getSharedPreferences();
        return settings.getBoolean(PREFS_CELEBRATION_EVER_DISPLAYED, false);
    }

    public static boolean setTooltipDrawerAvatarEverDisplayed(boolean shown) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_TOOLTIP_DRAWER_AVATAR_EVER_DISPLAYED, shown);
        return editor.commit();
    }

    public static boolean isTooltipDrawerAvatarEverDisplayed() {
        SharedPreferences settings = getSharedPreferences();
        return settings.getBoolean(PREFS_TOOLTIP_DRAWER_AVATAR_EVER_DISPLAYED, false);
    }

    public static boolean setTooltipPlaylistEverDisplayed(boolean shown) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_TOOLTIP_PLAYLIST_EVER_DISPLAYED, shown);
        return editor.commit();
    }

    public static boolean isTooltipPlaylistEverDisplayed() {
        SharedPreferences settings = getSharedPreferences();
        return settings.getBoolean(PREFS_TOOLTIP_PLAYLIST_EVER_DISPLAYED, false);
    }

    public static boolean setMotionTutorialEverDisplayed(boolean flag) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_MOTION_TUTORIAL_EVER_DISPLAYED, flag);
        return editor.commit();
    }

    public static boolean isMotionTutorialEverDisplayed() {
        SharedPreferences settings = getSharedPreferences();
        return settings.getBoolean(PREFS_MOTION_TUTORIAL_EVER_DISPLAYED, false);
    }

    public static boolean setSkipToHomePage(boolean skip) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_SKIP_TO_HOMEPAGE, skip);
        return editor.commit();
    }

    /**
     * False by default, so the skip applies only after setSkipToHomePage(true) has been committed.
     */
    public static boolean isSkipToHomePage() {
        SharedPreferences settings = getSharedPreferences();
        return settings.getBoolean(PREFS_SKIP_TO_HOMEPAGE, false);
    }


}
