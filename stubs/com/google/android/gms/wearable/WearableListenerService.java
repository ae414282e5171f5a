/* Stand-in for Google Play services' WearableListenerService (not served by any registry). An
 * instance counts as running between its onCreate and onDestroy; while running it receives every data
 * item change and message on the in-process link (see WearableLink), on the link's delivery thread. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        WearableLink.INSTANCE.register(this);
    }

    @Override
    public void onDestroy() {
        WearableLink.INSTANCE.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
