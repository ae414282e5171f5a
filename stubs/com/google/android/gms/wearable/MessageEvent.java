/* Stand-in for Google Play services' Wearable MessageEvent (not served by any registry): a message as
 * handed to WearableListenerService.onMessageReceived. */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
