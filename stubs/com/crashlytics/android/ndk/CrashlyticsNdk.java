// Stand-in for the Crashlytics NDK kit (com.crashlytics.android.ndk.CrashlyticsNdk): only the kit
// handed to Fabric.with, which logs it; no native crash is reported.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public final class CrashlyticsNdk extends Kit {
}
