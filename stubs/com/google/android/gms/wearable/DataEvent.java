/* Stand-in for Google Play services' Wearable DataEvent (not served by any registry): one changed or
 * deleted data item, as handed to WearableListenerService.onDataChanged. */
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
