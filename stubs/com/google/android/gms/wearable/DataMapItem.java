/* Stand-in for Google Play services' Wearable DataMapItem (not served by any registry): reads the
 * DataMap of a data item delivered by the link. Each call gives a fresh copy of the content. */
package com.google.android.gms.wearable;

public final class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(new DataMap(((WearableLink.Item) dataItem).dataMap));
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
