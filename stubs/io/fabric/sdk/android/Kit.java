/* Stand-in for Fabric's Kit (not served by any registry): the base of the kits that
 * Fabric.with starts, each once. */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    protected abstract void onInitialize(Context context);
}
