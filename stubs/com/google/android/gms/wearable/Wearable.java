/* Stand-in for Google Play services' Wearable API (not served by any registry): the entry points of
 * the phone-watch link. All three APIs are served by the in-process WearableLink (see there for how
 * data items and messages are delivered and how a test waits for delivery). */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api<Void> API = new Api<>("Wearable.API");

    public static final DataApi DataApi = WearableLink.INSTANCE;

    public static final MessageApi MessageApi = WearableLink.INSTANCE;

    public static final NodeApi NodeApi = WearableLink.INSTANCE;

    private Wearable() {
    }
}
