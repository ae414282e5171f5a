/* Stand-in for Google Play services' Wearable PutDataRequest (not served by any registry): a fixed
 * path and content, ready for DataApi.putDataItem. */
package com.google.android.gms.wearable;

public final class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
