/* Stand-in for Google Play services' PendingResult (not served by any registry). The in-process
 * wearable link completes each call before returning it, so await() hands back the result at once.
 * Like the real one, await() must not be called on the main thread. */
package com.google.android.gms.common.api;

import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("await must not be called on the UI thread");
        }
        return result;
    }
}
