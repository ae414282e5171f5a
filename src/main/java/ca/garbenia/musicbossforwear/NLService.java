/*
 * Tracks whichever media player the phone is using and relays its state and controls to a watch.
 * On creation the service registers a receiver for notification re-queries, a RemoteController on
 * KitKat and later whose callbacks write play state, position, duration and album art into static
 * fields, and on Lollipop and later a session listener that keeps the first active MediaController
 * in a static field. The static helpers for volume, transport keys, ratings and key events act on
 * those shared controllers, so they reach a player only after onCreate has set them up; otherwise
 * they skip, log or fall back. Posted notifications drive track-text updates, wear-app launch and
 * close messages, auto-switch broadcasts and the notification snapshot that activateAndroidAction
 * searches for actions to fire.
 */
package ca.garbenia.musicbossforwear;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.List;

/**
 * Lets KitKat and Lollipop APIs be referenced; each use is gated at runtime by
 * FileIOService.isSDKHighEnough.
 */
@SuppressLint("NewApi")
public class NLService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {
	private CurrentAppReceiver myReceiver;	//receives requests to check the current app's notification
	/**
	 * Holds the latest wake lock made by either send method; each runnable captures its own copy
	 * in commandWakeLock, so a later call overwriting this field does not change which lock an
	 * earlier runnable releases.
	 */
	static PowerManager.WakeLock wl;
	/**
	 * Title of the notification action that sendNetflixPlayPause fires next; it flips after every
	 * call, whether or not a matching action was found.
	 */
	static String currentNetflixPlayPause = "Play";
	/**
	 * setRating uses this value as the metadata key on the KitKat path; both fields hold the same
	 * library constant.
	 */
	public static int RATING_KEY_BY_USER = RemoteController.MetadataEditor.RATING_KEY_BY_USER;
	public static final int RATING_KEY_BY_USER_2 = RemoteController.MetadataEditor.RATING_KEY_BY_USER;
	/**
	 * Set by getCurrentMediaController and by the sessions-changed listener, both to the first
	 * controller in the active list; null until one of them sees a non-empty list, and read by
	 * every static Lollipop helper.
	 */
	private static MediaController mMediaController = null;
	/**
	 * Kept as fields so onDestroy can remove the same listener it added.
	 */
	MediaSessionManager mMediaSessionManager = null;
	MediaSessionManager.OnActiveSessionsChangedListener mediaControllerChangedListener = null;
	
	/**
	 * Matches only the action that CurrentAppReceiver checks again before querying.
	 */
	private static final IntentFilter updateTrackInfoFilter = new IntentFilter(
            "ca.garbenia.musicbossforwear.CHECK_FOR_CURRENT_APP_NOTIFICATION"
            );
	private static String TAG = "NLService";
	public NLService() {

    }
	/**
	 * Created in onCreate on KitKat and later; used by sendMediaKeyEvent,
	 * getCurrentPositionSeconds and the KitKat rating paths.
	 */
	private static RemoteController mRemoteController = null;
	/**
	 * Duration and position are stored in milliseconds and divided by 1000 only when read or sent.
	 */
	private static Long currentDuration = 0L;
	private static Long currentPosition = 0L;
	/**
	 * Starts at 99, which matches none of the RemoteControlClient states compared below, so the
	 * first reported state is treated as a change.
	 */
	private static int currentPlayState = 99;
	/**
	 * Compared with sameAs against incoming art so the same picture is not processed and sent
	 * twice.
	 */
	private static Bitmap currentAlbumArt = null;
	/**
	 * Dark muted palette colour of the latest art; white until the first colour is computed.
	 */
	private static int currentDominantColour = android.graphics.Color.WHITE;
	/**
	 * Duration from the previous metadata update; a different value makes onClientMetadataUpdate
	 * reset the watch progress to zero.
	 */
	private static long lastDuration = 0;
	/**
	 * Snapshot of active notifications taken at the end of each onNotificationPosted;
	 * activateAndroidAction reads it instead of querying, so it reflects the state at the last
	 * post.
	 */
	private static StatusBarNotification[] currentSBNs = null;
	private Context mContext;
	
	/**
	 * Sets up three independent hooks, each in its own try so a failure in one still lets the
	 * later ones register: the broadcast receiver, the RemoteController, then the media session
	 * listener.
	 */
	public void onCreate(){
		super.onCreate();
		//register receiver that queries the current app's notification on request
		myReceiver = new CurrentAppReceiver();
		registerReceiver(myReceiver, updateTrackInfoFilter);
		
		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
			try{
				mContext = this.getApplicationContext();
				// Passing this as the update listener routes the controller's callbacks into the
				// onClient methods below.
				mRemoteController = new RemoteController(mContext,this);
				
				
				AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				// A false result is only logged; the controller stays in the static field either
				// way.
				boolean mIsRegistered = audioManager.registerRemoteController(mRemoteController);
				
				// Artwork in onClientMetadataUpdate arrives under BITMAP_KEY_ARTWORK, scaled to
				// these dimensions.
				mRemoteController.setArtworkConfiguration(MBConstants.ART_DIMENSIONS, MBConstants.ART_DIMENSIONS);//set to request album art
				
				if (mIsRegistered) {
					Log.i(TAG,"Remote Controller Registered");
					
				} else {
					Log.e(TAG,"Remote Controller NOT Registered");
				}
			} catch(Exception e) {
				Log.e(TAG,"Error creating remote controller");
			}
		} else {
			Log.e(TAG,"SDK not high enough, not instantiating RMC");
		}
		// Names this listener service; MediaSessionManager ties getActiveSessions and the session
		// listener to an enabled notification-listener component. If building it fails, the
		// listener is not added below.
		ComponentName thisCN = null;
		try{
			thisCN = new ComponentName(
					this.getApplication().getPackageName(),
					NLService.class.getName()
					);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP)){ //get the active media session
			try{
				// get the media session manager
				mMediaSessionManager = (MediaSessionManager)getSystemService(MEDIA_SESSION_SERVICE);
				// Picks an initial controller before the listener exists, so the static helpers
				// have a target even if no session change ever fires.
				getCurrentMediaController();
				mediaControllerChangedListener =
						new MediaSessionManager.OnActiveSessionsChangedListener(){

							@Override
							public void onActiveSessionsChanged(List< MediaController > controllers)
							{
								//Handle being notified that the list of active MediaControllers has changed
								//Default behaviour:
								//each time the list changes select the first MediaController of the list
								if (controllers != null && controllers.size() > 0){
									if (controllers.get(0) != null){
										NLService.mMediaController = controllers.get(0);
										Log.i(TAG,"Current media controller is now: "+mMediaController.getPackageName());
										
										// Looked up so an app's own cast auto-connect setting can
										// trigger the switch even with global auto-switch off.
										PInfo thisApp = FileIOService.getAppWithPackage(getApplicationContext(), mMediaController.getPackageName());
										//if this app is not the current app,
										//the app is in the list,
										//and auto switch is enabled,
										//then send auto switch to the new app
										if (!PreferenceActivity.getCurrentRespondingAppPackage(getApplicationContext()).equals(mMediaController.getPackageName()) 
												&& FileIOService.thisAppIsInList(NLService.this.getApplication(), mMediaController.getPackageName())
												&& (
														PreferenceActivity.getAutoSwitchToNewApp(getApplicationContext())
														||
														(
														thisApp != null 
														&& 
														thisApp.getAutoConnectToChromecast()
														)
														)

												&& mMediaController != null){
											//broadcast this intent to the MainActivity (auto switch from notification listener service at this point)
											Intent sw = new Intent("ca.garbenia.musicbossforwear.AUTO_SWITCH_APP");
											// Uses the same action and extra as the auto-switch in
											// onNotificationPosted, so both paths reach the same
											// handler.
											sw.putExtra("packageName", mMediaController.getPackageName());
											getApplicationContext().sendBroadcast(sw);
										}
									}
								}
							}       
						};
				if (thisCN != null)
					mMediaSessionManager.addOnActiveSessionsChangedListener(mediaControllerChangedListener,thisCN);
			} catch (Exception e) {
				Log.e(TAG,"ERROR creating Lollipop Media Session");
			}
		}
	}
	
	
	/**
	 * Exceptions from getActiveSessions, such as a SecurityException when notification access is
	 * off, are printed and leave the current controller unchanged.
	 */
	private void getCurrentMediaController() {
		List<MediaController> mMediaControllers = null;
		try {
		 mMediaControllers = mMediaSessionManager.getActiveSessions(
				new ComponentName(this.getApplication().getPackageName(),
						NLService.class.getName()));
		} catch (Exception e){
			e.printStackTrace();
		}
		if ( mMediaControllers != null ){
			if ( mMediaControllers.size() > 0  && !mMediaControllers.get(0).equals(null) ) { //return FIRST
				mMediaController = mMediaControllers.get(0);
			}
		}
	}

	/**
	 * Returns false only when a Lollipop controller is present and belongs to another package;
	 * below Lollipop, or when reading the controller throws (for example a null controller), it
	 * returns true.
	 */
	public static Boolean getCurrentMediaControllerHasPackageName(Context context, String packageName) {
		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP))
			try{
				return mMediaController.getPackageName().equals(packageName);
			} catch (Exception e) {
				return true;
			}
		else{
			return true;
		}
	}

	/**
	 * Prefers the session's own volume, so remote playback such as a cast session is adjusted too.
	 * The percentage is truncated, e.g. 7 of 15 gives (7/15)*100 = 46.67, sent as 46. If any
	 * controller step throws, the music stream is adjusted instead and its percentage is sent.
	 */
	public static void adjustLollipopVolume(Context context, int direction) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);  
		int volume = 0;
		if (mMediaController != null){
			try {
			// direction is an AudioManager ADJUST value, passed unchanged to both the session and
			// the stream fallback.
			mMediaController.adjustVolume(direction, AudioManager.FLAG_SHOW_UI);
			double curVol = mMediaController.getPlaybackInfo().getCurrentVolume();
			double max = mMediaController.getPlaybackInfo().getMaxVolume();
			//send volume as percentage
			volume = (int) ((curVol/max)*100);
			} catch (Exception e) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI); //adjust just the MUSIC stream
				volume = VolumeService.getCurrentVolumePercentageByte(context);
			}
		} else {
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI); //adjust just the MUSIC stream
			volume = VolumeService.getCurrentVolumePercentageByte(context);
		}
		VolumeService.sendVolumeUpdateToWatch(context,true,volume);
	}


	/**
	 * Only play, pause, next, previous, fast forward and rewind reach the transport controls;
	 * every other listed code, and any unlisted one, has no effect, as does any call while
	 * mMediaController is null.
	 */
	public static void lollipopTransportControls(int key) {
		if (mMediaController != null){
			switch(key){
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				mMediaController.getTransportControls().play();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				mMediaController.getTransportControls().pause();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				mMediaController.getTransportControls().skipToNext();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				mMediaController.getTransportControls().skipToPrevious();
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				break;
			case KeyEvent.KEYCODE_MEDIA_RECORD:
				break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				mMediaController.getTransportControls().fastForward();
				break;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				mMediaController.getTransportControls().rewind();
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			case KeyEvent.KEYCODE_MUTE:
				break;
			}
		}
	}
	
	/**
	 * Pressing the thumb that is already set clears the rating: with RATED_THUMB_UP stored, a
	 * thumb-up sentRating becomes an unrated thumb rating, while a thumb-down one is sent as is.
	 * sentRating must be non-null, since isThumbUp is called outside the try.
	 */
	public static void setRating(Context context, Rating sentRating){
		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP)){
			Rating r = sentRating;
			if (getCurrentSongRating().equals(MBConstants.RATED_THUMB_UP) && sentRating.isThumbUp()){ //if thumbs up is pressed twice then unrate the song
				r = Rating.newUnratedRating(Rating.RATING_THUMB_UP_DOWN);
			} else if (getCurrentSongRating().equals(MBConstants.RATED_THUMB_DOWN) && !sentRating.isThumbUp()){
				r = Rating.newUnratedRating(Rating.RATING_THUMB_UP_DOWN);
			}
			try{
				MediaController.TransportControls controls = mMediaController.getTransportControls();
				controls.setRating(r);
			} catch (Exception e) {
				Log.e(TAG,"Error setting Rating for current media controller");
			}
		} else if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
			// The KitKat path writes sentRating directly, without the press-twice toggle.
			try	{
				mRemoteController.editMetadata().putObject(RATING_KEY_BY_USER, sentRating).apply();
			} catch (Exception e){
				Log.e(TAG,"Error setting Rating for current RemoteController");
				e.printStackTrace();
			}
		} 
		// Runs on every path, reading the rating back so the watch shows whatever the player now
		// reports.
		WatchDisplayManager.sendCurrentSongRating(context);
	}

	/**
	 * Reads the user rating from the session metadata on Lollipop and later, else from the
	 * RemoteController's metadata editor. A thrown exception leaves rating null, which ends as
	 * NOT_RATED.
	 */
	public static Integer getCurrentSongRating(){
		Rating rating = null;

		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP)) {
			try{
				rating = mMediaController.getMetadata().getRating(MediaMetadata.METADATA_KEY_USER_RATING);
				if (rating == null){
					Log.i(TAG,"Song is NOT_RATED/NULL");
					return MBConstants.NOT_RATED;
				}
			} catch (Exception e) {
				Log.e(TAG,"Error getting Rating for current media controller");
			}
		} else if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
			try{
				Object ratingObject = mRemoteController.editMetadata().getObject(RemoteController.MetadataEditor.RATING_KEY_BY_USER,null);
				if (ratingObject == null){
					Log.e(TAG,"ratingObject from RemoteController is NULL");
					return MBConstants.NOT_RATED;
				}
				rating = (Rating)ratingObject;
			} catch (Exception e) {
				Log.e(TAG,"Error setting Rating for current RemoteController");
				e.printStackTrace();
			}
		}
		//Rating is valid so now get the state of it
		if(rating != null &&  rating.getRatingStyle() == Rating.RATING_THUMB_UP_DOWN) {
			if(!rating.isRated()) {
				Log.i(TAG,"Song is NOT_RATED");
				return MBConstants.NOT_RATED;
			}
			else if (rating.isThumbUp()){
				Log.i(TAG,"Song is rated: THUMB_UP");
				return MBConstants.RATED_THUMB_UP;
			} else{
				Log.i(TAG,"Song is rated: THUMB_DOWN");
				return MBConstants.RATED_THUMB_DOWN;
			}
		} else{
			Log.i(TAG,"Song is rated: NOT_RATED");
			return MBConstants.NOT_RATED;
		}
	}

	/**
	 * When the current app needs the screen on, a full wake lock turns the screen on and the
	 * command waits 1000 ms so the player can respond. The runnable releases the lock this call
	 * took, only if it is still held. Otherwise the command runs on the next loop pass of the
	 * calling thread's Looper.
	 */
	public static void sendLollipopMediaControl(final Context context, final int keyCode) {
		// The no-argument Handler binds to the calling thread's Looper, so a thread without one
		// makes this constructor throw.
		Handler mHandler = new Handler();
		Boolean screenOn = PreferenceActivity.getCurrentAppRequiresWakeForRemote(context);

		if (screenOn){
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK 
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			wl.acquire();
		}
		// Captured now so the runnable releases the lock taken by this call; when screenOn is
		// false the captured value may be an older lock or null, but the screenOn check keeps it
		// untouched.
		final PowerManager.WakeLock commandWakeLock = wl;
		Runnable commandRunnable = new Runnable() {
			@Override
			public void run() {
				if (mMediaController != null){
					//Received request to send media event
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
					mMediaController.dispatchMediaButtonEvent(keyEvent);

					//Now send key up since we're sending instantaneous event, eh?
					keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
					mMediaController.dispatchMediaButtonEvent(keyEvent);

				} else {
					Log.e(TAG,"mMediaController is null");
					Toast.makeText(context, "mMediaController is NULL", Toast.LENGTH_SHORT).show();
				}
				if (screenOn && commandWakeLock.isHeld())
					commandWakeLock.release();
			}
		};

		if(screenOn){
			mHandler.postDelayed(commandRunnable,1000);
		} else {
			mHandler.post(commandRunnable);
		}
	}

	/**
	 * Undoes the receiver, session listener and RemoteController registrations made in onCreate;
	 * the static controller fields keep their values.
	 */
	public void onDestroy(){
		super.onDestroy();

		unregisterReceiver(myReceiver);
		if (mMediaSessionManager != null && mediaControllerChangedListener != null)
			mMediaSessionManager.removeOnActiveSessionsChangedListener(mediaControllerChangedListener);
		if (mRemoteController != null)
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterRemoteController(mRemoteController);
	}
	
	
	/**
	 * Runs several independent reactions in order: track text, delayed wear launch, auto-switch,
	 * wear close, cast connect, notification art, then the snapshot. One try covers them all, so
	 * an exception in an early step skips the later ones, including the snapshot update.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		if (MBConstants.debugging)
			Log.d(TAG, "**********  onNotificationPosted: "
					+ sbn.getPackageName());
		try{
			Boolean appInList = FileIOService.thisAppIsInList(getApplicationContext(), sbn.getPackageName());
			PInfo thisApp = FileIOService.getAppWithPackage(getApplicationContext(), sbn.getPackageName());
			//track albumart/date from notification if option selected 
			if(PreferenceActivity.getCurrentRespondingAppPackage(this).equals(sbn.getPackageName()) && PreferenceActivity.getCurrentAppRequiresNotificationTrackMethod(this)){
				NotificationTextHandler.getTextAndSendUpdate(this,sbn.getNotification(),sbn.getPackageName());
			}
			//launch wear app if option selected
			if(appInList){
				Handler mHandler = new Handler();
				Runnable launchAppRunnable = new Runnable() {

					@Override
					public void run() { //tell the watch to launch the wear app
						// Checked when the runnable runs, one second later, so a setting changed
						// during the delay counts. launch starts true; with the play-state
						// requirement on it becomes true only for PLAYSTATE_1_PLAYING, and if
						// reading the state throws it stays true.
						if (FileIOService.doesAppAutoLaunchWearApp(getApplicationContext(),sbn.getPackageName())){
							Boolean launch = true;
							try{
								int state = WatchDisplayManager.getCurrentPlayState(getApplicationContext(), false);
								if(FileIOService.doesAppAutoLaunchWearAppRequirePlayingState(getApplicationContext(), sbn.getPackageName())){
									launch = state == MBConstants.PLAYSTATE_1_PLAYING;
								} 
							} catch(Exception e){
								Log.e(TAG,"Error getting playstate for notification wear app launch");
							}		

							if (launch){
								PhoneDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.launch_wear_app_command);
							}
						}
					}
				};
				mHandler.postDelayed(launchAppRunnable,1000); //delay so you can cancel out of notification if needed
			}
			//auto switch if option selected and a valid app
			if((PreferenceActivity.getAutoSwitchToNewApp(getApplicationContext()) || (thisApp != null && thisApp.getAutoConnectToChromecast())) && appInList && !sbn.getPackageName().equals(PreferenceActivity.getCurrentRespondingAppPackage(getApplicationContext()))){
				Log.d(TAG,"Auto Switch to app: "+sbn.getPackageName());
				// Every package passes except this one string, which passes only when its own
				// auto-switch preference is on.
				if(
						!sbn.getPackageName().equals("com.google.android.apps.maps") 
						||
						(
								sbn.getPackageName().equals("com.google.android.apps.maps")
								&& 
								PreferenceActivity.getAutoSwitchToMaps(getApplicationContext())
								)
						){
					//broadcast this intent to the MainActivity (auto switch from notification listener service at this point)
					Intent sw = new Intent("ca.garbenia.musicbossforwear.AUTO_SWITCH_APP");
					sw.putExtra("packageName", sbn.getPackageName());
					getApplicationContext().sendBroadcast(sw);
				}
			}
			//tell wear app to close if a notification from an app outside the list is posted
			if(PreferenceActivity.getCloseWearAppWhenNonMBNotificationPosted(getApplicationContext()) && !appInList && !sbn.getPackageName().equals("ca.garbenia.musicbossforwear")){
				PhoneDataLayerListenerService.sendControlMessage(NLService.this, MBConstants.close_wear_app_command);
			}
			//Connect to chromecast if selected & correct app
			if(PreferenceActivity.getCurrentAppAutoConnectToChromecast(this) && PreferenceActivity.getCurrentRespondingAppPackage(this).equals(sbn.getPackageName())){
				Intent autoConnect = new Intent("ca.garbenia.musicbossforwear.CONNECT_TO_DEFAULT_CHROMECAST");
				sendBroadcast(autoConnect);
			}

			// With the special-controls preference on and this package responding, the
			// notification's large icon serves as album art, since it is compared and processed
			// like RemoteController artwork.
			if(PreferenceActivity.getNetflixSpecialControls(getApplicationContext()) && PreferenceActivity.getCurrentRespondingAppPackage(this).equals(sbn.getPackageName()) && sbn.getPackageName().equals("com.netflix.mediaclient")){
				try{
					final Bitmap notificationImage = sbn.getNotification().largeIcon;
					if(notificationImage != null && !notificationImage.isRecycled() && !notificationImage.sameAs(currentAlbumArt)){
						setCurrentAlbumArt(notificationImage); //send to displaymanager
						final Bitmap finalBitmap = Bitmap.createBitmap(notificationImage);
						//get dominant colour and send to Watch
						Thread grabDomColourThread = new Thread(new Runnable(){

							@Override
							public void run() {
								// Palette runs on a separate thread; DarkSlateGray is used when
								// the image has no dark muted swatch.
								int domCol = Palette.generate(finalBitmap).getDarkMutedColor(getResources().getColor(R.color.DarkSlateGray));
								
								setCurrentDominantColour(domCol); //send to displaymanager
								WatchDisplayManager.sendAlbumArtToWatch(getApplicationContext(), domCol);
							}
						});
						grabDomColourThread.start();
					} else
						Log.e(TAG,"Notification Image is null");
				} catch (Exception e){
				}
			}
			// Taken last, after all the reactions above have run.
			currentSBNs = getActiveNotifications();
		} catch (Exception e){
			Log.e(TAG,"Error getting posted Status bar notification");
		}
	}
	
	/**
	 * Sends track info from the first active notification of the current responding app, then
	 * stops. A null array from getActiveNotifications ends in the caught exception and a log line.
	 */
	public void queryNotificationsForCurrentSong(Context context){
		StatusBarNotification[] sbns = getActiveNotifications();
		Log.d(TAG, "Querying notifications and updating track info on watch.");
		try{
			int notificationCount = sbns.length;
			for(int i = 0; i<notificationCount; i++){
				if(sbns[i].getPackageName().equals(PreferenceActivity.getCurrentRespondingAppPackage(context))){
						NotificationTextHandler.getTextAndSendUpdate(this,sbns[i].getNotification(),sbns[i].getPackageName());
						break;
				}
			}
		}	catch(Exception e){
			Log.d(TAG, "Error getting activite notifications: "+e.toString());
		}
	}
	
	/**
	 * Treats the service appearing in the running-services list as the sign that notification
	 * access is on; it matches the class name only. MAX_VALUE asks for every running service.
	 */
	public static Boolean isNotificationAccessActive(Context context){
		try{
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    List<ActivityManager.RunningServiceInfo> services =manager.getRunningServices(Integer.MAX_VALUE);
		    for (ActivityManager.RunningServiceInfo service : services) {
		    	if (NLService.class.getName().equals(service.service.getClassName())){
					Log.i(TAG, "Found Notification Access Class: " + service.service.getClassName());
		    		return true;
		    	}
		    }
		} catch (Exception e){
			Log.e(TAG,"NL SERVICE NOTIFICATION ACCESS NOT ENABLED");
		}
		return false;
	}

    @Override
    public IBinder onBind(Intent intent) {
    	Log.i(TAG,"NLService Bind");
    	// Sent on every bind, which the system performs when it connects to this listener.
    	sendBroadcast(new Intent("ca.garbenia.musicbossforwear.BRING_TO_FRONT"));
    	// Returns the listener binder from the superclass; without it the system could not deliver
    	// notification callbacks.
    	return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	Log.i(TAG,"NLService Unbind");
        return super.onUnbind(intent);
    }
	
    
	/**
	 * Required by OnClientUpdateListener; only the four-argument playback update and the metadata
	 * update are acted on.
	 */
	@Override
	public void onClientChange(boolean clearing) {
	}

	@Override
	public void onClientPlaybackStateUpdate(int state) {
	}

	/**
	 * Acts only on a change of state: pushes position and duration in seconds (125400 ms of a
	 * 240000 ms track is sent as 125 and 240), launches the wear app on PLAYING if that preference
	 * is on, then broadcasts the mapped state. A negative position means unknown and is not stored
	 * or sent.
	 */
	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs,
			long currentPosMs, float speed) {
		try{
			Long currentPosSeconds = currentPosMs/1000;
			if (state != currentPlayState){
				if (currentPosMs >= 0){
					setCurrentPosition(currentPosMs);
					WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(this.getApplicationContext(), currentPosSeconds, currentDuration/1000);
				}
				if (state == RemoteControlClient.PLAYSTATE_PLAYING){
					Context ctx = getBaseContext();
					if(PreferenceActivity.getLaunchWhenMediaStarts(ctx)){
						Log.i(TAG,"LAUNCHING WEAR APP: PLAY DETECTED");
						PhoneDataLayerListenerService.sendControlMessage(this.getApplicationContext(),MBConstants.launch_wear_app_command);
					}
				}
				// Must be set before the two sends below, since getCurrentPlayState reads this
				// field.
				currentPlayState = state;
				MainService.broadcastPlayStateChangeForService(this.getApplicationContext(), getCurrentPlayState());	
				WatchDisplayManager.sendPlayPauseStatusToWatchApp(this.getApplicationContext(), true, getCurrentPlayState());
			}
			// Covers the unchanged-state path so the stored state and position stay current
			// without notifying anyone.
			currentPlayState = state;
			if (currentPosMs >= 0)
				setCurrentPosition(currentPosMs);
		} catch (Exception e){
			Log.e(TAG,"Error at onClientPlaybackStateUpdate");
		}
	}

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) {
	}
	
	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor meta) {
		Long duration = 0L;
		try{
			// 999 ms is the default when the key is missing; divided by 1000 it reaches the watch
			// as 0 seconds.
			duration = meta.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 999);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			if (PreferenceActivity.getCurrentAppCaptureLockScreenMediaData(getBaseContext())){
				// The artist falls back to the album artist, then to an empty string.
				String artist = meta.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, meta.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,""));
				String track = meta.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
				String album = meta.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
				NotificationTextHandler.sendMediaDataUpdate(getBaseContext(), artist, track, album);
			}
			if(duration != null){
				MainService.reportNewMediaDuration(getBaseContext(), duration); //notify main service of new duration
				Log.d(TAG,"NEW DURATION REPORTED TO NL SERVICE");
				// Compared as numbers after unboxing. A new value such as 240000 after 180000
				// sends progress 0 of 240; an unchanged value resends the current position against
				// the same duration.
				if (lastDuration != duration)
					WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(this.getApplicationContext(), 0L, duration/1000);
				else
					WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(this.getApplicationContext(), getCurrentPositionSeconds(), duration/1000);
				setTrackDuration(duration);
				lastDuration = duration;
			}
			Bitmap bitmap = null;
			try{
				bitmap = meta.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK,null);
			} catch (Exception ex){
				ex.printStackTrace();
			}

			// sameAs compares pixels, so identical art arriving again is skipped; sameAs with a
			// null currentAlbumArt returns false, so the first bitmap is always processed.
			if(bitmap != null && !bitmap.sameAs(currentAlbumArt)){
				setCurrentAlbumArt(bitmap); //send to displaymanager
				final Bitmap finalBitmap = Bitmap.createBitmap(bitmap);
				//get dominant colour and send to Watch
				Thread grabDomColourThread = new Thread(new Runnable(){

					@Override
					public void run() {
						// This path falls back to black, unlike the DarkSlateGray fallback in
						// onNotificationPosted.
						int domCol = Palette.generate(finalBitmap).getDarkMutedColor(getResources().getColor(R.color.Black));

						setCurrentDominantColour(domCol); //send to displaymanager
						Log.d(TAG,"Received new album art in NL Service, size bytes: "+String.valueOf(finalBitmap.getByteCount())+" dominant colour: "+String.valueOf(getDominantColour()));
						WatchDisplayManager.sendAlbumArtToWatch(getApplicationContext(), domCol);
					}
				});
				grabDomColourThread.start();
			} else {
				Log.e(TAG,"Received bitmap is null");
			}
		} catch(Exception e){
			Log.e(TAG,"Error at onClientMetadataUpdate");
		}
	}

	
	/**
	 * Same wake-then-delay pattern as sendLollipopMediaControl but sent through the
	 * RemoteController; the outer try logs setup failures, such as creating a Handler on a thread
	 * without a Looper, instead of throwing.
	 */
	public static void sendMediaKeyEvent(final Context context, final int keyCode) {
		try{
			Handler mHandler = new Handler();
			Boolean screenOn = PreferenceActivity.getCurrentAppRequiresWakeForRemote(context);

			if (screenOn){
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
				wl.acquire();
			}
			final PowerManager.WakeLock commandWakeLock = wl;
			Runnable commandRunnable = new Runnable() {
				@Override
				public void run() {
					try{
						if (mRemoteController != null){
							//Received request to send media event
							KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
							mRemoteController.sendMediaKeyEvent(keyEvent);

							//Now send key up since we're sending instantaneous event, eh?
							keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
							mRemoteController.sendMediaKeyEvent(keyEvent);

						} else {
							Log.e(TAG,"mRemoteController is null");
						}
						if (screenOn && commandWakeLock.isHeld())
							commandWakeLock.release();
					} catch (Exception e){
						Log.e(TAG,"Error at sendMediaKeyEvent commandRunnable");
					}
				}
			};

			if(screenOn){
				mHandler.postDelayed(commandRunnable,1000);
			} else {
				mHandler.post(commandRunnable);
			}
		} catch (Exception e){
			Log.e(TAG,"Error at sendMediaKeyEvent");
		}
	}

	/**
	 * Integer division truncates: 239999 ms gives 239.
	 */
	public static long getTrackDurationSeconds(){
		return currentDuration/1000;
	}

	private void setTrackDuration(Long trackDuration){
		if (trackDuration != null)
			currentDuration = trackDuration;
	}

	/**
	 * Prefers the controller's estimate, which is negative when unknown: an estimate of 61500
	 * gives 61, while -1 falls back to the stored position.
	 */
	public static long getCurrentPositionSeconds(){
		if(mRemoteController != null)
			return mRemoteController.getEstimatedMediaPosition() >= 0  ? mRemoteController.getEstimatedMediaPosition()/1000 : currentPosition/1000;
		return currentPosition/1000;
	}

	private void setCurrentPosition(Long position){
		if (position != null)
			currentPosition = position;
	}

	/**
	 * Paused and stopped map to PLAYSTATE_0_PAUSED and playing to PLAYSTATE_1_PLAYING; any other
	 * state, including buffering and the initial 99, returns 99.
	 */
	public static int getCurrentPlayState(){
		Log.i(TAG,"getCurrentPlayState(void) called");
		int state = 99; //99 means invalid/unknown		
		if(currentPlayState == RemoteControlClient.PLAYSTATE_PAUSED || currentPlayState == RemoteControlClient.PLAYSTATE_STOPPED)
			state = MBConstants.PLAYSTATE_0_PAUSED;
		else if(currentPlayState == RemoteControlClient.PLAYSTATE_PLAYING)
			state = MBConstants.PLAYSTATE_1_PLAYING;

		Log.i(TAG,"Remote control service RETURNING PLAY STATE: "+state);
		return state;
	}
	
	/**
	 * Unlike the static version, an unrecognised state maps to paused here.
	 */
	private int getCurrentPlayState(int playState){
		Log.i(TAG,"getCurrentPlayState( "+playState+" ) called");
		int state = MBConstants.PLAYSTATE_0_PAUSED;
		if(playState == RemoteControlClient.PLAYSTATE_PAUSED || playState == RemoteControlClient.PLAYSTATE_STOPPED)
			state = MBConstants.PLAYSTATE_0_PAUSED;
		else if(playState == RemoteControlClient.PLAYSTATE_PLAYING)
			state = MBConstants.PLAYSTATE_1_PLAYING;

		Log.i(TAG,"Get Remote Control Playstate (int playState) RETURNING PLAY STATE: "+state);
		
		return state;
	}

	public static Bitmap getCurrentAlbumArt() {
		return currentAlbumArt;
	}	

	public void setCurrentDominantColour(int currentDominantColour) {
		NLService.currentDominantColour = currentDominantColour;
	}

	/**
	 * Null or recycled art is ignored. The cached copy comes from createBitmap while the passed
	 * bitmap is written to storage; a save error is only printed and the cached art is kept.
	 */
	private void setCurrentAlbumArt(Bitmap art) {
		if(art != null && !art.isRecycled()){
			currentAlbumArt = Bitmap.createBitmap(art);
			try{
				FileIOService.saveBitmapToSDCard(getApplicationContext(), art);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static Integer getDominantColour(){
		return currentDominantColour;
	}

	public void onClientSessionEvent(String someString, Bundle aBundle) {
	}
	
	/**
	 * Receives requests to query the current app's notification and update the track info on the watch.
	 */
	
	private class CurrentAppReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ca.garbenia.musicbossforwear.CHECK_FOR_CURRENT_APP_NOTIFICATION")){
				queryNotificationsForCurrentSong(context);
			}
		}
	}

	/**
	 * Starts with "Play", so calls alternate Play, Pause, Play, and the title sent is the one
	 * before the flip.
	 */
	public static void sendNetflixPlayPause(Context context) {
		activateAndroidAction(context, currentNetflixPlayPause);
		Log.i("NETFLIX CONTROL","Sending Netflix: "+currentNetflixPlayPause);
		if(currentNetflixPlayPause.equals("Play"))
			currentNetflixPlayPause = "Pause";
		else
			currentNetflixPlayPause = "Play";
	}

	
	/**
	 * Needs a snapshot from onNotificationPosted; before the first post nothing happens. The scan
	 * keeps the last notification from the current responding app, unlike
	 * queryNotificationsForCurrentSong, which takes the first.
	 */
	public static void activateAndroidAction(Context context, String mActionString) {
		StatusBarNotification[] sbns = currentSBNs;
		StatusBarNotification mSBN = null;
		if (sbns != null){
			int notificationCount = sbns.length;
			for(int i = 0; i<notificationCount; i++){
				if(sbns[i].getPackageName().equals(PreferenceActivity.getCurrentRespondingAppPackage(context))){
					mSBN = sbns[i];
				}

			} 
			if (mSBN != null){
				Log.i("ANDROIDACTIONS", "NotificationAction start: "+mActionString);
				try{
					Notification.Action[] mActions = mSBN.getNotification().actions;
					if (mActions!=null){
						for(int j = 0; j<mActions.length; j++){
							Log.i("ANDROIDACTIONS","Action "+String.valueOf(j)+": "+mActions[j].title);

							// Fires the first action whose title equals the given string, then
							// stops; a thrown send or a missing intent is caught and logged below.
							if(mActions[j].title.equals(mActionString)){
								PendingIntent mIntent = mActions[j].actionIntent;
								mIntent.send();
								break;
							}
						}
					} else 
						Log.e("ANDROIDACTIONS", "No Actions");
				}	catch(Exception e){
					Log.d(TAG, "Error getting Actions: "+e.toString());
				}
			}
		}
	}
}
