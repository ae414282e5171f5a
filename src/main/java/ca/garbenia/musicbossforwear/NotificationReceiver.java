/*
 * Handles the notification action broadcasts by their action string. PLAY_PAUSE forwards a play or
 * pause command, and KILL_NOTIFICATION removes the wearable notification. THUMB_UP_ACTION and
 * THUMB_DOWN_ACTION send a rating command, show a toast and broadcast REPOST_NOTIFICATION. When
 * REPOST_NOTIFICATION is delivered to this class, it removes the notification and posts it again
 * after 500 ms.
 */
package ca.garbenia.musicbossforwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // These null checks let the equals chain below run without a NullPointerException; an
        // intent without an action is ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (action == null) {
            return;
        }

        if (action.equals("ca.garbenia.musicbossforwear.PLAY_PAUSE")) {
            try {
                // Any failure to send is swallowed, so the debug toast still appears.
                WearDataLayerListenerService.sendControlMessage(context, MBConstants.play_pause_command);
            } catch (Exception e) {
            }
            if (MBConstants.debugging) {
                Toast.makeText(context, "Receiver: Play Pause", Toast.LENGTH_SHORT).show();
            }

        } else if (action.equals("ca.garbenia.musicbossforwear.KILL_NOTIFICATION")) {

            if (MBConstants.debugging) {
                Toast.makeText(context, "Receiver: KILL Close Noti", Toast.LENGTH_SHORT).show();
            }
            try {
                WearNotificationManager.removeNotification(context);
            } catch (Exception e) {
            }

        } else if (action.equals("ca.garbenia.musicbossforwear.THUMB_UP_ACTION")) {
            // The follow-up REPOST_NOTIFICATION broadcast rebuilds the notification once the
            // rating command has been handed off.
            WearDataLayerListenerService.sendControlMessage(context, MBConstants.thumb_up_command);
            Toast.makeText(context, "Rating sent", Toast.LENGTH_SHORT).show();
            context.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REPOST_NOTIFICATION"));
        } else if (action.equals("ca.garbenia.musicbossforwear.THUMB_DOWN_ACTION")) {
            WearDataLayerListenerService.sendControlMessage(context, MBConstants.thumb_down_command);
            Toast.makeText(context, "Rating sent", Toast.LENGTH_SHORT).show();
            context.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REPOST_NOTIFICATION"));
        } else if(action.equals("ca.garbenia.musicbossforwear.REPOST_NOTIFICATION")){
            // Remove the notification, then post it again after a short delay.
            Handler mHandler = new Handler();
            // The runnable captures context, a parameter that is never reassigned. Exceptions
            // thrown while posting are logged and not rethrown.
            Runnable mRepostRunnable1 = new Runnable() {
                @Override
                public void run() {
                    try {
                        WearNotificationManager.postWearableNotification(context, null, 2, null);
                    } catch (Exception e){
                        Log.e(TAG, "Error posting notification from runnable");
                    }
                }
            };

            if(MBConstants.debugging){
                Toast.makeText(context, "REPOST Close Noti",
                        Toast.LENGTH_SHORT).show();
            }
            // Removal runs at once and the post is delayed, so the new notification always follows
            // the removal.
            WearNotificationManager.removeNotification(context);

            // The no-argument Handler uses the Looper of the thread running onReceive, so the
            // repost runs on that thread about 500 ms later.
            mHandler.postDelayed(mRepostRunnable1, 500);

        }
    }
}
