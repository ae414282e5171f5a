/* Stand-in for Google Play services' Wearable Node (not served by any registry): a device on the
 * link. */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
