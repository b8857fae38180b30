// Stand-in for Fabric (not served): starting kits does nothing; no report leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    /**
     * The context and kits go unused here, while Fabric itself initializes each kit it is given.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) instance = new Fabric();
        return instance;
    }
}
