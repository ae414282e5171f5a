/* Stand-in for Fabric (not served by any registry): Fabric.with(context, kits...) sets up the
 * single Fabric instance on the first call and starts its kits; later calls return that instance.
 * No network. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                kit.onInitialize(context.getApplicationContext());
            }
        }
        return instance;
    }
}
