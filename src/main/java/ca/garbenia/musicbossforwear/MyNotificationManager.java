/*
 * Posts or cancels the phone's single status notification, depending on the display-notification
 * preference. When posting, it scales the current album art to the system large-icon size. It
 * takes title and text either from the cached track and artist or from the name of the app being
 * controlled. It also attaches a wearable-only action that broadcasts a request to launch the
 * watch app, while tapping the notification itself opens MainActivity.
 */
package ca.garbenia.musicbossforwear;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

/**
 * Handles notifications for a connected handset 
 *
 */
public class MyNotificationManager 
{
	private static final String TAG = "MyNotificationManager";
	/**
	 * One fixed id, so each post replaces the previous notification and cancel removes that same
	 * one.
	 */
	private static int notificationId = 1;
	
	
	/**
	 * Posts the phone notification if enabled, otherwise cancels it.
	 */
	public static void oldPostNotification(Context context)
	{
		if(PreferenceActivity.getDisplayNotification(context))
		{
			Bitmap albumPic = WatchDisplayManager.getCurrentAlbumArt(context);
            Resources res = context.getResources();
            int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            // Scaling to the notification_large_icon height and width dimensions gives the size
            // the system draws large icons at; filtering is turned off.
            albumPic = Bitmap.createScaledBitmap(albumPic, width, height, false);
			
			//action to be broadcast if user decides to use watch app button
			Intent launchWatchAppIntent = new Intent("ca.garbenia.musicbossforwear.NOTIFICATION_LAUNCH_MB_WATCH_APP");
			// Request code 0 with FLAG_UPDATE_CURRENT makes later posts reuse and refresh the same
			// broadcast PendingIntent rather than create new ones.
			PendingIntent launchPendingIntent = 
					PendingIntent.getBroadcast(context, 0, launchWatchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent viewIntent = new Intent(context, MainActivity.class);
			PendingIntent viewPendingIntent = 
			        PendingIntent.getActivity(context, 0, viewIntent, 0);


            String phoneNotificationTitle, phoneNotificationText;
			// if the user has enabled it, put the media info in the title and text
			if(PreferenceActivity.getMediaInfotNotification(context))
			{
                phoneNotificationTitle = PreferenceActivity.getCachedTrack(context);
                phoneNotificationText = PreferenceActivity.getCachedArtist(context);
			}
			else
			{
                phoneNotificationTitle = "Controlling: " + PreferenceActivity.getCurrentRespondingAppName(context);
                phoneNotificationText  = "Tap to open Music Boss";
			}
            // The launch action is added only through WearableExtender, so it appears on the watch
            // rather than as a button on the phone notification.
            NotificationCompat.Action launchAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_app_icon_notification, context.getResources().getString(R.string.launch_watch_app), launchPendingIntent).build();

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.ic_app_icon_notification)
                    .setContentTitle(phoneNotificationTitle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setLargeIcon(albumPic)
                    .setContentText(phoneNotificationText)
                    .setContentIntent(viewPendingIntent)
                    .extend(new NotificationCompat.WearableExtender()
                                    .addAction(launchAction)
                    );
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			// Build the notification and issues it with notification manager.
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
		else
		{
			try
			{
				// Cancelling runs whenever the preference is off, even if nothing was posted, and
				// any exception is only logged.
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
				notificationManager.cancel(notificationId);
			}
			catch (Exception e) 
			{
				Log.d(TAG, "Error cancelling notification");
			}
		}
	}
}
