// Stand-in for the Fabric kit type (io.fabric.sdk.android.Kit): what Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
