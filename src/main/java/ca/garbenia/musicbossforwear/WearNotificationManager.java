/*
 * Builds and posts one wearable media-control notification under a fixed id, so each post replaces
 * the previous one, and cancels it by that same id. postWearableNotification checks the display
 * preference and hands off to postNewNotification. That method reads the cached track, artist,
 * album art and play state from PersistenceHelper, wraps broadcasts and activities in
 * PendingIntents, and assembles two full-screen custom pages plus actions through
 * WearableExtender. The play/pause icon choice shares persisted state across calls: level 0
 * records which icon it showed, and any other level reads that record back.
 */
package ca.garbenia.musicbossforwear;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

public class WearNotificationManager {
    private static final String TAG = "WearNotificationManager";

    /**
     * Shared by notify and cancel. Because the id never changes, each post updates the existing
     * notification instead of stacking a new one, and removeNotification can find it.
     */
    static private int notificationId = 100;
    /**
     * Used for both page intents. They remain separate PendingIntents because their target
     * activities differ, and FLAG_UPDATE_CURRENT refreshes an existing match on each post.
     */
    static private int requestCode = 1985;

    /*
     * Creates the notification with a background and WearableExtender custom view
     * pages, then posts or updates the notification in the notification area.
     */
    public static void postWearableNotification(Context context,
                                                Bitmap sentBitmap,
                                                int nNotificationLevel,
                                                Boolean closeExisting) {
        // Nothing is posted when the user has turned notification display off in preferences.
        if (PreferencesMain.getDisplayNotification(context) ) {
            postNewNotification(context, sentBitmap, nNotificationLevel);
        }
    }

    private static void postNewNotification(Context context,
                                            Bitmap sentBitmap,
                                            int nNotificationLevel) {
        if (PreferencesMain.getDisplayNotification(context) ) {

            /* Create an intent to open the wear app which we'll tie to the main notification */
            Intent launchWatchAppIntent = new Intent(context, WearActivity.class);
            launchWatchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with no flags, so a later post gets back the matching PendingIntent
            // that already exists.
            PendingIntent launchWatchAppPendingIntent =
                    PendingIntent.getActivity(context, 0, launchWatchAppIntent, 0);

            // Sent as a broadcast by action string alone, so it reaches any receiver registered
            // for that action; the differing action strings keep these broadcast PendingIntents
            // apart despite sharing request code 0.
            Intent killNotification = new Intent("ca.garbenia.musicbossforwear.KILL_NOTIFICATION");
            PendingIntent killNotificationPendingIntent =
                    PendingIntent.getBroadcast(context, 0, killNotification, 0);


            /* Create the Like action. */
            Intent thumbUpIntent = new Intent("ca.garbenia.musicbossforwear.THUMB_UP_ACTION");
            PendingIntent pendingIntentThumbUp =
                    PendingIntent.getBroadcast(context, 0, thumbUpIntent, 0);

            /* Create the Hate action. */
            Intent thumbDownIntent = new Intent("ca.garbenia.musicbossforwear.THUMB_DOWN_ACTION");
            PendingIntent pendingIntentThumbDown =
                    PendingIntent.getBroadcast(context, 0, thumbDownIntent, 0);

            /* Create the Play/Pause action. */
            Intent playPauseIntent = new Intent("ca.garbenia.musicbossforwear.PLAY_PAUSE");
            PendingIntent playPausePendingIntent =
                    PendingIntent.getBroadcast(context, 0, playPauseIntent, 0);

            // Create the Voice action
            Intent launchVoiceActivityIntent = new Intent(context, VoiceActionActivity.class);
            launchVoiceActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent voiceActivityPendingIntent =
                    PendingIntent.getActivity(context, 1, launchVoiceActivityIntent, 0);

            /* Get the cached track info for notification display */
            String currTitle = PersistenceHelper.getCachedTrack(context);
            String currArtistAlbum = PersistenceHelper.getCachedArtist(context);

            /* Create an intent to launch the first WearableExtender view */
            Intent firstNotifyActivity = new Intent(context, NotificationPage1.class);
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, requestCode, firstNotifyActivity,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent secondNotifyActivity = new Intent(context, NotificationPage2.class);
            PendingIntent notify2PendingIntent = PendingIntent.getActivity(context, requestCode, secondNotifyActivity,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            /* Use the sent bitmap, falling back to the cached album art */
            Bitmap bitmap;
            // A failure while reading cached art leaves the bitmap null, so the notification still
            // posts, just without a large icon or wearable background.
            if (sentBitmap != null) {
                bitmap = sentBitmap;
            } else {
                try {
                    bitmap = PersistenceHelper.getCachedAlbumArt(context);
                } catch (Exception e) {
                    bitmap = null;
                }
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bitmap)
                    .setContentTitle(currTitle)
                    .setContentText(currArtistAlbum)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(launchWatchAppPendingIntent)
                    .setOngoing(PreferencesMain.getDisplayPersistentNotification(context));

            /* Add pages to the WearableExtender */
            NotificationCompat.WearableExtender firstExtender = new NotificationCompat.WearableExtender();
            // The display intent makes the watch render the NotificationPage1 activity as a
            // full-screen custom page.
            firstExtender.setDisplayIntent(notifyPendingIntent)
                .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN);

            NotificationCompat.Builder firstPageBuilder = new NotificationCompat.Builder (context);
            // The page notification is built from an otherwise empty builder; it only carries the
            // extender's display intent.
            Notification firstPageNotification = firstPageBuilder.extend(firstExtender).build();

            NotificationCompat.WearableExtender secondExtender = new NotificationCompat.WearableExtender();
            secondExtender.setDisplayIntent(notify2PendingIntent)
                    .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN);

            NotificationCompat.Builder secondPageBuilder = new NotificationCompat.Builder (context);
            Notification secondPageNotification = secondPageBuilder.extend(secondExtender).build();

            // Create a button for play/pause
            int playButton;
            // Level 0 decides from the live cached play state. For example, a cached state of
            // PLAYSTATE_0_PAUSED shows the play icon and records 1, while any other state shows
            // pause and records 0.
            if (nNotificationLevel == 0) {
                if (PersistenceHelper.getCachedPlayState(context) == MBConstants.PLAYSTATE_0_PAUSED) {
                    playButton = R.drawable.ic_av_play_circle_fill;
                    // The stored value encodes the icon now on screen: 1 means play, 0 means
                    // pause. Other levels depend on it.
                    PersistenceHelper.setNotificationDisplayedState(context, 1);
                    Log.i(TAG, "Posting PLAY button, current state is: " + String.valueOf(PersistenceHelper.getCachedPlayState(context)));
                } else {
                    playButton = R.drawable.ic_av_pause_circle_fill;
                    PersistenceHelper.setNotificationDisplayedState(context, 0);
                    Log.i(TAG, "Posting PAUSE button, current state is: " + String.valueOf(PersistenceHelper.getCachedPlayState(context)));
                }
            } else {
                // we're using the saved play state instead
                if (PersistenceHelper.getNotificationDisplayedState(context) == 0) {
                    playButton = R.drawable.ic_av_pause_circle_fill;
                } else {
                    playButton = R.drawable.ic_av_play_circle_fill;
                }
            }

            /* Wearable pages and actions for the main notification */
            NotificationCompat.WearableExtender secondaryExtender = new NotificationCompat.WearableExtender();
            // Order matters here: setContentAction(0) refers to the first added action, which is
            // play/pause, and the optional dismiss action appended below becomes index 1.
            secondaryExtender
                    .addPage(firstPageNotification)
                    .addPage(secondPageNotification)
                    .addAction(new NotificationCompat.Action(
                            playButton, "Play/Pause", playPausePendingIntent))
                    .setContentAction(0) // play/pause button
                    .setBackground(bitmap)
                    .setHintHideIcon(!PersistenceHelper.getShowNotificationIcon(context));
            // The dismiss action is only added when the notification is ongoing, since an ongoing
            // notification cannot be swiped away.
            if (PreferencesMain.getDisplayPersistentNotification(context)) {
                secondaryExtender.addAction(new NotificationCompat.Action(R.drawable.ic_dismiss_notification, "Dismiss this notification", killNotificationPendingIntent));
            }

            // Extending the main builder copies in the pages, actions and background before build.
            Notification newNotification = notificationBuilder.extend(secondaryExtender)
                    .setContentTitle(currTitle)
                    .setContentText(currArtistAlbum)
                    .build();

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(context);

            // Posting under the fixed id replaces any notification already shown with that id.
            notificationManager.notify(notificationId, newNotification);

            if (MBConstants.debugging) {
                Log.i(TAG, "Posting NEW notification: " + currTitle + " / " + currArtistAlbum + " / " + String.valueOf(PersistenceHelper.getCachedPlayState(context)));
            }
        }
    }

    /**
     * Cancels whatever notification holds the fixed id, whether or not the display preference is
     * on.
     */
    public static void removeNotification(Context context) {
        if (MBConstants.debugging) {
            Toast.makeText(context, "CLOSING NOTIFICATION", Toast.LENGTH_SHORT).show();
        }
        // Any exception during lookup or cancel is logged and swallowed, so callers never see a
        // failure.
        try {
            NotificationManager mNotificationManager;
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(notificationId);
        } catch (Exception e) {
            Log.d(TAG, "Error cancelling notification");
        }
    }
}
