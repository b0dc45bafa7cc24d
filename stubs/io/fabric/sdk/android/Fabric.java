// Stand-in for Fabric (io.fabric.sdk.android.Fabric): with() writes the kits it is given to
// android.util.Log; nothing is started and nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {}

    public static void with(Context context, Kit... kits) {
        StringBuilder sb = new StringBuilder("with " + context.getPackageName() + ":");
        for (Kit kit : kits)
            sb.append(' ').append(kit.getClass().getSimpleName());
        Log.i("Fabric", sb.toString());
    }
}
