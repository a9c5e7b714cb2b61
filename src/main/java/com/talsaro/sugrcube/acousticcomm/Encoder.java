/*
 * Loads the native acousticcomm library when the class is first used. A failed load is only
 * logged, so a later call to getMixedPackage would then throw UnsatisfiedLinkError.
 */
package com.talsaro.sugrcube.acousticcomm;

import com.talsaro.sugrcube.tools.DebugUtils;

public class Encoder {

    private static final String TAG = Encoder.class.getSimpleName();

    static {
        try {
            System.loadLibrary("acousticcomm");
        } catch (UnsatisfiedLinkError exc) {
            DebugUtils.d(TAG, exc.toString());
        }
    }

    public static native byte[] getMixedPackage(byte[] ssid, byte[] password, Integer beginPos,
                                                Integer endPos);
}
