/*
 * Stand-in for the Fabric SDK's Kit (io.fabric.sdk.android.Kit), the base of the kits passed to
 * Fabric.with. The SDK is not served on Maven Central.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
