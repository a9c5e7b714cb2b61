/*
 * Stand-in for the Umeng app self-update SDK (com.umeng.update.UmengUpdateAgent). There is no
 * update service here, so update() finds no newer version and shows nothing. The SDK is not
 * served on Maven Central.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void setDeltaUpdate(boolean deltaUpdate) {
    }

    /**
     * Checks for a newer version of the app; none is ever found, so no dialog is shown.
     */
    public static void update(Context context) {
    }
}
