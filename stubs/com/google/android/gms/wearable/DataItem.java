/* Stand-in for Google Play services' Wearable DataItem (not served by any registry): a data item as
 * delivered by the link; its Uri is wear://<node id><path>. Read its DataMap with
 * DataMapItem.fromDataItem. */
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
}
