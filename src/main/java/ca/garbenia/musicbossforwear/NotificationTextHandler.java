package ca.garbenia.musicbossforwear;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// grabs notification text data based on api version running
public class NotificationTextHandler
{
	private static final String TAG = "NotificationTextHandler";
	
	public static void getTextAndSendUpdate(Context context, Notification noti, String packageName)
	{
		Log.d(TAG, "Notification comes from current responding package");

		String track = "", album = "", artist = "";
		List<String> textList = getText(noti);
		
		if (textList != null && textList.size() > 0) 
		{
			// cycle through the first three text lines provided, not all responding apps supply a title, artist & album
			for (int i = 0; i < textList.size() && i <= 2; i++) 
			{ 				
				// For this package the first two lines swap roles: the first is the artist and the
				// second the track.
				if (packageName.equals("com.google.android.apps.maps")) 
				{
					switch (i)
					{
						case 0: 
							artist = textList.get(i);
							break;
						case 1:
							track = textList.get(i);
							break;
						case 2:
							album = textList.get(i);
							break;
					}
				}
				else
				{
					switch (i)
					{
						case 0: 
							track = textList.get(i);
							break;
						case 1:
							artist = textList.get(i);
							break;
						case 2:
							album = textList.get(i);
							break;
					}
				}
				
				Log.d(TAG, "Text List Item " + String.valueOf(i) + ": " + textList.get(i));
			}
		}
		// only forward updates from the current responding app
		if(packageName.equals(PreferenceActivity.getCurrentRespondingAppPackage(context)))
		{
			sendMediaDataUpdate(context, artist, track, album);
		}
	}
	
	public static void sendMediaDataUpdate(Context context, String artist, String track, String album)
	{
		Intent i = new Intent("ca.garbenia.musicbossforwear.NEW_TRACK_DATA");
		i.putExtra("track", track);
		i.putExtra("artist", artist);
		i.putExtra("album", album);
		// Setting the package limits delivery to this app's own receivers.
		i.setPackage("ca.garbenia.musicbossforwear");
		context.sendBroadcast(i);
	}

	/*
	 * reads the setText actions from the notification's remote views via reflection,
	 * for apps that don't put the data in the notification extras, i.e.
	 * 
	 * public static final String EXTRA_TITLE = "android.title";
     * public static final String EXTRA_TEXT = "android.text";
	 */
	 @SuppressLint("NewApi")
	 public static List<String> getText(Notification notification)
	 {
		 RemoteViews views = null;
		 
		 // bigContentView exists only from API 16. Otherwise, or when it is null, contentView is
		 // used.
		 if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN))
		 {
			 views = notification.bigContentView;
		 }
		 
		 if(views == null)
			 views = notification.contentView;
		 
		 if (views == null)
			 return null;
		 
		 List<String> text = new ArrayList<String>();
		 try 
		 {
			 // Reads RemoteViews' private action list through reflection. Any failure is logged,
			 // and the lines collected so far are returned, possibly none.
			 Field field = views.getClass().getDeclaredField("mActions");
			 field.setAccessible(true);
			 @SuppressWarnings("unchecked")
			ArrayList<Object> actions = (ArrayList<Object>) field.get(views);
			 for (Object p :actions) 
			 {
				 // Each action is written to a parcel as RemoteViews frames it, its tag first, and
				 // read back in write order. The reads below must follow that order: tag, view id,
				 // method name, then an int before the text.
				 Parcel parcel = Parcel.obtain();
				 Method getActionTag = p.getClass().getMethod("getActionTag");
				 Method writeToParcel = p.getClass().getMethod("writeToParcel", Parcel.class, int.class);
				 getActionTag.setAccessible(true);
				 writeToParcel.setAccessible(true);
				 parcel.writeInt((Integer) getActionTag.invoke(p));
				 writeToParcel.invoke(p, parcel, 0);
				 parcel.setDataPosition(0);
				 int tag = parcel.readInt();
				 
				 if (tag != 2) 
				 {
					 parcel.recycle();
					 continue;
				 }
				 
				 // skip the view id
				 parcel.readInt();
				 String methodName = parcel.readString8();
				 
				 if (methodName == null) 
				 {
					 parcel.recycle();
					 continue;
				 }
				 else if (methodName.equals("setText")) 
				 {
					 parcel.readInt();
					 text.add(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim());
				 }
				 parcel.recycle();
			 }
		 }
		 catch (Exception e) 
		 {
			 Log.e("NotificationClassifier", e.toString());
		 }

		 return text;
	 }
}
