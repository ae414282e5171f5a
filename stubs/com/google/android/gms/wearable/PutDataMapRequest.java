/* Stand-in for Google Play services' Wearable PutDataMapRequest (not served by any registry): a
 * DataMap being filled in for the item at a path. */
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /* Takes a snapshot of the DataMap as it is now; later changes to it are not part of the request. */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, new DataMap(dataMap));
    }
}
