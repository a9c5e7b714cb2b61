/*
 * Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric): with(Context, Kit...)
 * keeps the application context and the kits and sends nothing anywhere. The SDK is not served on
 * Maven Central.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric sInstance;

    private final Context mContext;
    private final List<Kit> mKits;

    private Fabric(Context context, List<Kit> kits) {
        mContext = context;
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(context.getApplicationContext(), Arrays.asList(kits));
        }
        return sInstance;
    }
}
