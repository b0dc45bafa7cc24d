// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics): only the kit handed to
// Fabric.with, which logs it; no crash is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public final class Crashlytics extends Kit {
}
