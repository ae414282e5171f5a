/* Stand-in for Crashlytics (not served by any registry): a Fabric kit that reports nothing.
 * Crash reports are not collected or sent; starting the kit only logs that. */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    @Override
    protected void onInitialize(Context context) {
        Log.i(TAG, "Crash reporting is not part of this build; crashes stay in the device log");
    }
}
