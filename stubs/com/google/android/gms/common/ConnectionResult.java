/* Stand-in for Google Play services' ConnectionResult (not served by any registry): the outcome of
 * GoogleApiClient.blockingConnect. The in-process wearable link always connects, so callers only
 * ever see SUCCESS. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }
}
