/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics) that AppContext hands to
 * Fabric.with. Crash reports go nowhere. The SDK is not served on Maven Central.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
