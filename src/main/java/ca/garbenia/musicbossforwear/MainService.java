/*
 * Keeps the phone-side media state for the watch and manages a Chromecast connection. On Android
 * 4.3 it listens to a remote metadata provider for track data, play state and artwork. It forwards
 * progress, play/pause status and artwork colour to the watch through WatchDisplayManager, and
 * rebroadcasts duration and state as package broadcasts. Its own receiver, bcReceiver, picks those
 * broadcasts up to reset and drive a simulated position that ticks once a second while playing,
 * and to schedule delayed close commands when paused. A MediaRouter callback finds Cast routes,
 * records the default one and builds a GoogleApiClient on selection, while teardown clears it.
 * Most state is static so other classes can read it through the static getters.
 */
package ca.garbenia.musicbossforwear;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;

import java.util.ArrayList;

public class MainService extends Service {
	//basic

    private static final String TAG = "MainService";
	/**
	 * Last duration in milliseconds seen by the metadata listener, used to tell a new track
	 * (progress sent from zero) from a repeated report for the same track (progress sent from the
	 * simulated position).
	 */
	private long lastDuration = 0;
	/**
	 * Application context captured in onCreate, used later by postNotificationRunnable.
	 */
	private Context context;
	
	//art and playstates

	static RemoteMetadataProvider mProvider;

    /**
     * Handler bound to the looper of the thread that creates the service; it runs the position
     * ticks and the delayed close runnables, and onDestroy drops every callback it holds.
     */
    Handler mHandler = new Handler();

    /**
     * While the simulated state is playing, adds 1000 ms to fakeCurrentPosition and reschedules
     * itself one second later, so five ticks from 0 give 5000 ms, read as 5 seconds by
     * getFakeCurrentPositionSeconds. When the state is anything else the run does nothing and the
     * chain ends until handleStateChange starts it again.
     */
    Runnable positionTrackerRunnable = new Runnable() {

        @Override
        public void run() {
            if (fakeCurrentState == MBConstants.PLAYSTATE_1_PLAYING) {
                fakeCurrentPosition = fakeCurrentPosition + 1000;
                // Removing before posting keeps at most one pending tick, so the position never
                // advances twice per second.
                mHandler.removeCallbacks(positionTrackerRunnable);
                mHandler.postDelayed(positionTrackerRunnable, 1000);

                if (PreferenceActivity.getCurrentAppSimulatePosition(getBaseContext())) {
                }
            }

        }
    };

    /**
     * Simulated position in milliseconds: reset to 0 when a new duration arrives, set to the real
     * position by setCurrentPosition, and advanced by positionTrackerRunnable.
     */
    static long fakeCurrentPosition = 0; 
    /**
     * Last duration in milliseconds received through NEW_MEDIA_REPORTED; a different value is
     * treated as a new track.
     */
    static long fakeDuration = 0; 
    /**
     * Last state received through PLAY_STATE_UPDATED, -1 until the first report;
     * positionTrackerRunnable only ticks while this equals the playing constant.
     */
    static int fakeCurrentState = -1;
    
    
    /**
     * Posted by handleStateChange after the configured pause delay. The preference is read again
     * at run time, so switching the option off after scheduling stops the command from being sent.
     */
    Runnable closeWatchAppRunnable = new Runnable() {

        @Override
        public void run() {
            //Check prefs and close watch apps
            if (PreferenceActivity.getCloseWhenMediaPausedOption(getApplicationContext()) > 0) {
                PhoneDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.close_wear_app_command);
                Log.d(TAG, "Sent Close Wear App Command");
            }
        }
    };

    /**
     * Posted three seconds after closeWatchAppRunnable, and rechecks the same preference before
     * removing the watch notification.
     */
    Runnable closeWatchNotificationRunnable = new Runnable() {

        @Override
        public void run() {
            //Close watch notifications at this point
            if (PreferenceActivity.getCloseWhenMediaPausedOption(getApplicationContext()) > 0) {
                PhoneDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.remove_notification_command);
                Log.d(TAG, "Sent Close Notification Command");
            }
        }
    };

    /**
     * Copy of the latest artwork, kept static so getCurrentAlbumArt works without a service
     * instance.
     */
    private static Bitmap currentAlbumArt = null;
	/**
	 * Real position and track duration in milliseconds, overwritten by setCurrentPosition and
	 * setTrackDuration.
	 */
	private static long currentPosition = 67;
	private static long trackDuration = 67;
	/**
	 * Holds the paused or playing constant from MBConstants, or 99 for any other provider state.
	 */
	private static int currentPlayState = 99;
	private static int oldPlayState = 99;
	/**
	 * White until the first artwork has been analysed by Palette.
	 */
	private static int currentDominantColour = android.graphics.Color.WHITE;

    /**
     * Built in onCreate; postNotificationOnWearable schedules it on serviceHandler with a delay.
     */
    private static Runnable postNotificationRunnable = null;
    private static Handler serviceHandler;
    
    //Chromecast Stuff
    private ArrayList<String> mRouteNames=new ArrayList<String>();
    /**
     * mRouteInfos and mRouteNames are kept index-aligned: each added route goes into both, and
     * removal takes the same index from both.
     */
    private final ArrayList<RouteInfo> mRouteInfos=new ArrayList<RouteInfo>();
    /**
     * Route that CONNECT_TO_DEFAULT_CHROMECAST selects; set by onRouteAdded or from outside
     * through setDefaultChromecastDeviceRoute.
     */
    private static MediaRouter.RouteInfo defaultRouteInfo = null;
    private MediaRouter mMediaRouter;
    /**
     * Cast client built in onRouteSelected and used for volume reads and stopApplication; teardown
     * and disconnectApiClient set it back to null.
     */
    static GoogleApiClient mApiClient = null;
    private static CastDevice mSelectedDevice;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    /**
     * Log-only Google API callbacks, created at the end of onCreate.
     */
    static ConnectionCallbacks mConnectionCallbacks=null;
    static ConnectionFailedListener mConnectionFailedListener=null;
    /**
     * Listeners handed to the Cast client when a route is selected; all three are created in
     * onCreate.
     */
    Cast.Listener mCastClientListener=null;
    ChromeCastConnectionFailedListener mChromeCastConnectionFailedListener = null;
    ChromeCastConnectionCallbacks mChromeCastConnectionCallbacks = null;

    /**
     * Custom broadcast receiver
     */
    ExternalActionReceiver extBCReceiver;
    /**
     * Registered for eight actions in onCreate and handled in bcReceiver.onReceive.
     */
    private bcReceiver myBroadcastListener;

    /**
     * Sets the default Chromecast device for this instance of music boss
     *
     * @param defaultRouteInfo
     */
    public static void setDefaultChromecastDeviceRoute(RouteInfo defaultRouteInfo) {
        // Static so the default route can be set before this service handles a
        // CONNECT_TO_DEFAULT_CHROMECAST broadcast.
        MainService.defaultRouteInfo = defaultRouteInfo;
    }

    /**
     * Accesses the google API client so that this service can send commands to the chromecast
     *
     * @param client
     */
    public static void setGoogleApiClient(GoogleApiClient client) {
        // Replaces the client that stopApplication, teardown and the volume updates use.
        mApiClient = client;
    }

    /**
     * Sets the selected chromecast device
     *
     * @param dev
     */
    public static void setSelectedDevice(CastDevice dev) {
        mSelectedDevice = dev;
    }

    private static Runnable ratingRunnable = null;

    private static Runnable ratingSupportedRunnable = null;

    /**
     * Registers the receivers, prepares Chromecast discovery and, on Android 4.3,
     * the remote metadata provider
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for postNotificationRunnable, which runs later on the handler.
        context = getApplicationContext();

        //Setup runnable for posting notification
        postNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                // A failing send is only logged, so an error never propagates out of the handler
                // callback.
                try {
                    //Send notification control to wear
                    PhoneDataLayerListenerService.sendControlMessage(context, MBConstants.post_notification_command);
                    Log.i(TAG, "Sending Post Notification Command to Wear");
                } catch (Exception e) {
                    Log.e(TAG, "Error posting notification from MainService");
                }
            }
        };

        //Special handling for netflix controls
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Check for preloaded netflix controls
        if (mSharedPreferences.getBoolean("special_netflix_controls_first", false) == false) {
            // One-time default, on for Lollipop and later; the flag written below stops later
            // starts from overwriting the user's choice.
            boolean forcingNetflixSpecialControls = FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP);
            PreferenceActivity.setNetflixSpecialControls(getApplicationContext(), forcingNetflixSpecialControls);

            mSharedPreferences.edit().putBoolean("special_netflix_controls_first", true).apply();
        }

        final IntentFilter externalMediaCommandFilter;
        Log.d(TAG, "Starting External Action Service, will now register receivers");
        //Register custom broadcast receiver for commands
        externalMediaCommandFilter = new IntentFilter("ca.garbenia.musicbossforwear.MEDIA_COMMAND");
        extBCReceiver = new ExternalActionReceiver();
        // Replaces any handler made earlier by postNotificationOnWearable, so notifications are
        // scheduled on the service's thread from now on.
        serviceHandler = new Handler();
        registerReceiver(extBCReceiver, externalMediaCommandFilter);

        //service broadcast receiver
        myBroadcastListener = new bcReceiver();
        // The same receiver is registered once per action; a single unregisterReceiver in
        // onDestroy removes all of these filters.
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicbossforwear.NEW_MEDIA_REPORTED"));
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicbossforwear.PLAY_STATE_UPDATED"));
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicbossforwear.NOTIFICATION_PLAY_PAUSE"));
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicbossforwear.NOTIFICATION_NEXT"));
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicbossforwear.NOTIFICATION_LAUNCH_MB_WATCH_APP"));
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicbossforwear.CONNECT_TO_DEFAULT_CHROMECAST"));
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicbossforwear.DISCONNECT_FROM_DEFAULT_CHROMECAST"));
        registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicbossforwear.SEND_RATING_SUPPORTED"));

        //Chromecast route discovery
        mRouteNames = new ArrayList<String>();
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Restricts discovery to Cast devices; the callback itself is only added in
        // onStartCommand.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST").build();
        mMediaRouterCallback = new MyMediaRouterCallback();

        mChromeCastConnectionFailedListener = new ChromeCastConnectionFailedListener();
        mChromeCastConnectionCallbacks = new ChromeCastConnectionCallbacks();

        // Forwards volume changes to the watch while a client exists, and tears the connection
        // down when the receiver app disconnects.
        mCastClientListener = new Cast.Listener() {
            @Override
            public void onApplicationStatusChanged() {

            }

            @Override
            public void onVolumeChanged() {
                //Update the volume readout on the watch
                if (mApiClient != null) {
                    WatchDisplayManager.chromeCastVolumeChanged(MainService.this, mApiClient);
                }
            }

            @Override
            public void onApplicationDisconnected(int statusCode) {
                teardown();
            }

        };



        // Runs only on API 18 up to but not including KitKat; on other versions this method does
        // not create the provider or set its listeners.
        if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                !FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) { //Android 4.3 only
            try {
                Log.d(TAG, "Setting up meta data provider for Android 4.3");

                //Register remote metadata provider
                mProvider = RemoteMetadataProvider.getInstance(getApplicationContext());
                // Requests artwork at MBConstants.ART_DIMENSIONS for both width and height.
                mProvider.acquireRemoteControls(MBConstants.ART_DIMENSIONS, MBConstants.ART_DIMENSIONS);

                mProvider.setOnMetadataChangeListener(new OnMetadataChangeListener() {
                    @Override
                    public void onMetadataChanged(String artist, String title, String album, String albumArtist, long duration) {
                        // Broadcast so bcReceiver can reset the simulated position when the
                        // duration changes.
                        MainService.reportNewMediaDuration(getBaseContext(), duration);
                        Log.d(TAG, "NEW DURATION REPORTED TO MainService");

                        // A changed duration means a new track, so progress starts at 0; a repeat
                        // of the same duration keeps the simulated position. Example: 180000
                        // followed by 180000 sends 0/180 first, then the fake seconds/180.
                        if (lastDuration != duration) {
                            WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(getApplicationContext(), 0L, duration / 1000);
                        } else {
                            WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(getApplicationContext(), getFakeCurrentPositionSeconds(), duration / 1000);
                        }

                        setTrackDuration(duration);
                        lastDuration = duration;

                        // Text is only forwarded when the current app is set to capture
                        // lock-screen media data; null fields become empty strings.
                        if (PreferenceActivity.getCurrentAppCaptureLockScreenMediaData(getBaseContext())) {
                            //Send new metadata to phone
                            String newArtistName = "";
                            String newSongName = "";
                            String newAlbumName = "";

                            if (artist != null)
                                newArtistName = artist;
                            // Album artist is used only when the artist is missing or empty.
                            if (newArtistName.equals("") && albumArtist != null)
                                newArtistName = albumArtist;
                            if (title != null)
                                newSongName = title;
                            if (album != null)
                                newAlbumName = album;

                            NotificationTextHandler.sendMediaDataUpdate(getBaseContext(), newArtistName, newSongName, newAlbumName);

                            // Progress is resent when the title differs from the cached track
                            // name.
                            if (!newSongName.equals(PreferenceActivity.getCachedTrack(getApplicationContext()))) {
                                WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(getApplicationContext(), getFakeCurrentPositionSeconds(), getTrackDurationSeconds());
                            }
                        }
                    }
                });

                mProvider.setOnPlaybackStateChangeListener(new OnPlaybackStateChangeListener() {

                    @Override
                    public void onPlaybackStateChanged(final PlayState playState, long position, float speed) {
                        // Read before setCurrentPlayState overwrites the static state, so the
                        // comparison below sees the previous value.
                        int oldState = getCurrentPlayState();
                        setCurrentPlayState(playState);
                        Log.e(TAG, "Old State: " + String.valueOf(oldState) + " New State: " + String.valueOf(getCurrentPlayState()));

                        // The watch gets progress and play/pause status only on a state change;
                        // negative positions are not applied.
                        if (getCurrentPlayState() != oldState) {
                            if (position >= 0) {
                                setCurrentPosition(position);
                                WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(getApplicationContext(), position / 1000, getTrackDurationSeconds());
                                Log.d(TAG, "OLD STATE != CURRENT STATE SENDING TRACK PROGRESS");
                            }

                            WatchDisplayManager.sendPlayPauseStatusToWatchApp(getApplicationContext(), true, getCurrentPlayState());
                        }

                        // A non-negative position is stored on every callback, even when the state
                        // did not change.
                        if (position >= 0) {
                            setCurrentPosition(position);
                        }

                        // Sent on every callback; bcReceiver turns it into handleStateChange,
                        // which starts ticking or schedules the close runnables.
                        broadcastPlayStateChangeForService(getApplicationContext(), getCurrentPlayState());
                    }
                });

                mProvider.setOnArtworkChangeListener(new OnArtworkChangeListener() {

                    @Override
                    public void onArtworkChanged(Bitmap bitmap) {
                        if (bitmap != null) {
                            // A copy is stored and then analysed on a separate thread.
                            final Bitmap finalBitmap = Bitmap.createBitmap(bitmap);

                            if (finalBitmap != null) {
                                setCurrentAlbumArt(finalBitmap);

                                //Send new artwork to watch in a separate thread
                                new Thread(new Runnable() {
                                    public void run() {
                                        // Palette scans the bitmap, so it runs off the main
                                        // thread; DarkSlateGray is the fallback when no dark muted
                                        // colour is found.
                                        Palette palette = Palette.generate(finalBitmap);
                                        int newDominantColour = palette.getDarkMutedColor(
                                                getResources().getColor(R.color.DarkSlateGray));
                                        setCurrentDominantColour(newDominantColour);

                                        Log.d(TAG, "Received new album art in NL Service, size bytes: " +
                                                String.valueOf(finalBitmap.getByteCount()) + " dominant colour: " +
                                                String.valueOf(getDominantColour()));

                                        // Passes the colour computed here rather than re-reading
                                        // the static field.
                                        WatchDisplayManager.sendAlbumArtToWatch(getApplicationContext(), newDominantColour);
                                    }
                                }).start();
                            }
                        } else {
                            Log.e(TAG, "Received bitmap is null");
                        }
                    }
                });

            } catch (Exception e) {
                // Any failure is logged and the service keeps running without provider callbacks.
                Log.e(TAG, "Error getting instance of remote metadata provider");
            }
        }

        mConnectionCallbacks = new ConnectionCallbacks();
        mConnectionFailedListener = new ConnectionFailedListener();
    }

    /**
     * Connect to the default chromecast device
     */
    private void connectToDefaultChromecast() {
        try {
            // Selecting the route makes MediaRouter call onRouteSelected, which builds and
            // connects the Cast client; if no default route is known the call fails and is only
            // logged.
            mMediaRouter.selectRoute(defaultRouteInfo);
        } catch (Exception e) {
            Log.e(TAG, "Error auto connecting to default chromecast device.");
            e.printStackTrace();
        }

    }

    /**
     * Disconnect from the default chromecast device
     */
    private void disconnectFromDefaultChromecast() {
        try {
            // Switching to the router's default route unselects the Cast route, which leads to
            // onRouteUnselected and teardown.
            if(defaultRouteInfo.isSelected()) {
                mMediaRouter.getDefaultRoute().select();
            }

            BaseActionBarActivity.triggerToastMessage(MainService.this, "Music Boss disconnected from: "
                    + mSelectedDevice.getFriendlyName());

        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting mApiClient from default chromecast device.");
        }
    }


    /**
     * A failed Cast connection clears the client and selected device through teardown.
     */
    private class ChromeCastConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            teardown();
        }
    }


    private class ChromeCastConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle hint) {
            // A missing device or toast failure is only printed, so the volume update below is
            // still scheduled.
            try {
                BaseActionBarActivity.triggerToastMessage(MainService.this, "Music Boss connected to: "
                        + mSelectedDevice.getFriendlyName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Send volume to wear after a short delay
            Handler mHandler = new Handler();
            final Runnable volUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    //Send volume update to wear
                    WatchDisplayManager.chromeCastVolumeChanged(MainService.this, mApiClient);
                }
            };
            // The watch's volume readout is refreshed two seconds after connecting.
            mHandler.postDelayed(volUpdateRunnable, 2000);
        }


        @Override
        public void onConnectionSuspended(int cause) {
        }

    }

    /**
     * Disconnect from A Google API client
     */
    private void disconnectApiClient() {
        // Disconnects and clears the shared client; does nothing when there is no client.
        if (mApiClient != null) {
            mApiClient.disconnect();
            mApiClient = null;
        }
    }

    /**
     * Stop an application
     */
    private void stopApplication() {
        if (mApiClient == null) {
            return;
        }

        Cast.CastApi.stopApplication(mApiClient);
    }

    /**
     * Broadcast a new duration time for the current media in service
     */
    protected static void reportNewMediaDuration(Context c, Long duration) {
        // setPackage limits delivery to this app. The duration is sent as an int of milliseconds,
        // which holds 180000 for a three-minute track without loss.
        Intent i = new Intent("ca.garbenia.musicbossforwear.NEW_MEDIA_REPORTED");
        i.setPackage("ca.garbenia.musicbossforwear");
        i.putExtra("track_duration", duration.intValue());

        c.sendBroadcast(i);
    }

    private void setCurrentPlayState(PlayState playBackState) {
        // PAUSED and STOPPED both map to the paused constant, PLAYING to playing, and any other
        // provider state to 99.
        if (playBackState.equals(PlayState.PAUSED) || playBackState.equals(PlayState.STOPPED)) {
            currentPlayState = MBConstants.PLAYSTATE_0_PAUSED;
        } else if (playBackState.equals(PlayState.PLAYING)) {
            currentPlayState = MBConstants.PLAYSTATE_1_PLAYING;
        } else {
            currentPlayState = 99;
        }

        oldPlayState = currentPlayState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Destroyed: Unregistering receivers");

        try {
            // Errors are ignored so that the receivers below are still unregistered.
            mMediaRouter.removeCallback(mMediaRouterCallback);
        } catch (Exception e) {
            //Do nothing;
        }

        unregisterReceiver(extBCReceiver);
        unregisterReceiver(myBroadcastListener);
        //Stop the position tracking and the pending close runnables, and drop the listeners set in onCreate
        mHandler.removeCallbacksAndMessages(null);
        // mProvider is static and outlives this instance, so its listeners are cleared to stop
        // callbacks into a destroyed service.
        if (mProvider != null) {
            mProvider.setOnMetadataChangeListener(null);
            mProvider.setOnPlaybackStateChangeListener(null);
            mProvider.setOnArtworkChangeListener(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service is running");

        // Route discovery is only requested when some app is set to auto-connect to Chromecast;
        // onCreate must already have created the router, selector and callback used here.
        if (FileIOService.haveAppsWithAutoChromecastConnection(getApplicationContext()))
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

        // The superclass result decides how the system restarts the service if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    static public RemoteMetadataProvider getRemoteMediaProvider() {
        return mProvider;
    }

    public static void refreshRemoteMetadataProvider(Context c) {
        try {
            // When no provider was created, as on any version other than 4.3, the call fails and
            // is only logged.
            mProvider.acquireRemoteControls();
        } catch (Exception e) {
            Log.e(TAG, "Error getting instance of remote metadata provider");
        }
    }

    /**
     * Playing starts the one-second ticks and cancels pending close commands. Any other state
     * schedules the close runnables when the preference delay in seconds is positive; a delay of
     * 10 closes the app at 10000 ms and the notification at 13000 ms. A delay of 0 or less
     * schedules nothing.
     */
    public void handleStateChange(int newState) {
        if (newState == MBConstants.PLAYSTATE_1_PLAYING) {
            //Fire runnable for tracking positions
            mHandler.removeCallbacks(positionTrackerRunnable);
            mHandler.postDelayed(positionTrackerRunnable, 1000);

            //Cancels runnables for closing watch app and watch notif if media is playing
            mHandler.removeCallbacks(closeWatchAppRunnable);
            mHandler.removeCallbacks(closeWatchNotificationRunnable);
        } else {
            int delay = PreferenceActivity.getCloseWhenMediaPausedOption(getApplicationContext());
            Log.d(TAG, "Auto close when paused setting: " + String.valueOf(delay));

            if (delay > 0) {
                Log.d(TAG, "Starting delayed runnables for close wear app + notification: " + String.valueOf(delay));

                //Start delayed runnables for closing wear app and watch notifications
                mHandler.removeCallbacks(closeWatchAppRunnable);
                mHandler.removeCallbacks(closeWatchNotificationRunnable);

                // Ticks are not cancelled here; they stop by themselves because bcReceiver has
                // already set fakeCurrentState to a non-playing value.
                mHandler.postDelayed(closeWatchAppRunnable, delay * 1000);
                mHandler.postDelayed(closeWatchNotificationRunnable, delay * 1000 + 3000);
            }
        }
    }

    private void setCurrentAlbumArt(Bitmap bitmap) {
        // Null or recycled bitmaps are skipped, leaving the previous artwork in place.
        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap copiedBitmap = Bitmap.createBitmap(bitmap);
            MainService.currentAlbumArt = copiedBitmap;

            try {
                //Save bitmap to SDCard for retrieval from widget
                FileIOService.saveBitmapToSDCard(getApplicationContext(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap getCurrentAlbumArt() {
        return MainService.currentAlbumArt;
    }

    public static long getFakeCurrentPositionSeconds() {
        // Integer division drops partial seconds: 65400 ms gives 65.
        return MainService.fakeCurrentPosition / 1000;
    }

    public static long getCurrentPosition() {
        return MainService.currentPosition;
    }

    /**
     * Both the real and the simulated position are set, so the simulated clock restarts from the
     * reported position.
     */
    public void setCurrentPosition(long toSet) {
        MainService.currentPosition = toSet;
        MainService.fakeCurrentPosition = toSet;
    }

    public static long getTrackDurationSeconds() {
        // Integer division, so 180999 ms gives 180.
        return MainService.trackDuration / 1000;
    }



    public void setTrackDuration(long durationMillis) {
        MainService.trackDuration = durationMillis;
    }

    public static int getCurrentPlayState() {
        return MainService.currentPlayState;
    }

    public static void broadcastPlayStateChangeForService(Context c, int playBackState) {
        // No package is set, so the broadcast is implicit; within this class it is handled by
        // bcReceiver.
        Intent i = new Intent("ca.garbenia.musicbossforwear.PLAY_STATE_UPDATED");
        i.putExtra("state", playBackState);
        c.sendBroadcast(i);
    }

    public void setCurrentDominantColour(int newAlbumArtBackgroundColour) {
        MainService.currentDominantColour = newAlbumArtBackgroundColour;
    }

    public static Integer getDominantColour() {
        return MainService.currentDominantColour;
    }

    /**
     * Dispatches on the intent action: media reports drive the simulated position, notification
     * actions send media keys or launch the watch app, and the Chromecast actions connect,
     * disconnect or send rating support.
     */
    private class bcReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();


            if (action.equals("ca.garbenia.musicbossforwear.NEW_MEDIA_REPORTED")) {
                // The default of -100 makes a missing extra fail the non-negative check below.
                int duration = intent.getIntExtra("track_duration", -100);

                // Only a changed, non-negative duration resets the simulated position; a second
                // report of 200000 after 200000 leaves it running.
                if (duration != fakeDuration && duration >= 0) {
                    Log.d(TAG, "+++New media reported, resetting fake current position tracking");
                    fakeDuration = duration;
                    fakeCurrentPosition = 0;
                }
            } else if (action.equals("ca.garbenia.musicbossforwear.PLAY_STATE_UPDATED")) {
                //update progress timer with new position
                int state = intent.getIntExtra("state", -1);
                // The default of -1 is ignored; 99 passes this check and is handled as not playing
                // by handleStateChange.
                if (state >= 0) {
                    Log.d(TAG, "New state reported, updating progress timer status for state: " + String.valueOf(state));
                    // Set before handleStateChange so the next tick reads the new state.
                    fakeCurrentState = state;
                    handleStateChange(state);
                }
            } else if (action.equals("ca.garbenia.musicbossforwear.NOTIFICATION_PLAY_PAUSE")) {
                //Media Command
                MediaCommandManager.mediaCommand(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
            } else if (action.equals("ca.garbenia.musicbossforwear.NOTIFICATION_NEXT")) {
                //Media Command
                MediaCommandManager.mediaCommand(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT, false);
            } else if (action.equals("ca.garbenia.musicbossforwear.NOTIFICATION_LAUNCH_MB_WATCH_APP")) {
                //Open Music Boss for wear
                PhoneDataLayerListenerService.sendControlMessage(context, MBConstants.launch_wear_app_command);
            } else if (action.equals("ca.garbenia.musicbossforwear.CONNECT_TO_DEFAULT_CHROMECAST")) {
                connectToDefaultChromecast();
            } else if (action.equals("ca.garbenia.musicbossforwear.DISCONNECT_FROM_DEFAULT_CHROMECAST")) {
                disconnectFromDefaultChromecast();
            } else if (action.equals("ca.garbenia.musicbossforwear.SEND_RATING_SUPPORTED")) {
                WatchDisplayManager.sendRatingSupportedCommand(context);
            }
        }

    }
    
    /**
     * Keeps the discovered route lists, picks the default route, and builds or tears down the Cast
     * client on selection changes.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteAdded: info=" + info);
            synchronized (this) {
                mRouteInfos.add(info);
                
                // A stored id equal to the string "null" means no default has been chosen yet. In
                // that case the first route seen becomes the default and its id is saved, so later
                // routes only match by that id.
                if(!PreferenceActivity.getDefaultChromeCastDeviceId(MainService.this).equals("null") && info.getId().equals(
                		PreferenceActivity.getDefaultChromeCastDeviceId(MainService.this))) {
                	defaultRouteInfo = info;
                }else if(PreferenceActivity.getDefaultChromeCastDeviceId(MainService.this).equals("null") && mRouteInfos.size() > 0) {
                	defaultRouteInfo = info;
                	BaseActionBarActivity.triggerLongToastMessage(MainService.this, "Default Chromecast device set to: " + info.getName() +
                			". Love, Music Boss.");
                	PreferenceActivity.setDefaultChromeCastDeviceId(MainService.this, info.getId());
                }
                
                // Names are appended in the same order as mRouteInfos, so both lists share
                // indexes.
                mRouteNames.add(info.getName()+ " (" + info.getDescription() + ")");
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteRemoved: info=" + info);
            synchronized (this) {
                // The route is removed at the same index from both lists, keeping them aligned.
                for (int i=0; i<mRouteInfos.size(); i++) {
                    RouteInfo currentRouteInfo = mRouteInfos.get(i);
                    if (currentRouteInfo.equals(info)) {
                        mRouteInfos.remove(i);
                        mRouteNames.remove(i);
                        break;
                    }
                }
            }
        }


        @Override
        public void onRouteSelected(MediaRouter router, RouteInfo info) {
            // Builds a Cast client for the chosen device using the listeners created in onCreate,
            // connects it asynchronously and shares it with MainActivity; any failure tears
            // everything down again.
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            try{
                Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);

                mApiClient = new GoogleApiClient.Builder(MainService.this)
                        .addApi(Cast.API, apiOptionsBuilder.build())
                        .addConnectionCallbacks(mChromeCastConnectionCallbacks)
                        .addOnConnectionFailedListener(mChromeCastConnectionFailedListener).build();
                mApiClient.connect();

                MainActivity.setSelectedChromecastDevice(mSelectedDevice);
                MainActivity.setGoogleApiClient(mApiClient);
            } catch (Exception e) {
                teardown();
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, RouteInfo info) {
            teardown();
        }
    }

    /**
     * Disconnects and drops the client, clears the device here and in MainActivity, and after two
     * seconds sends a volume of -1 so the watch clears its readout.
     */
    private void teardown() {
        Log.d(TAG, "*****Chromecast: Tearing down********");

        if (mApiClient != null) {
            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            mApiClient = null;
            MainActivity.setGoogleApiClient(null);
        }

        mSelectedDevice = null;
        MainActivity.setSelectedChromecastDevice(null);

        Handler mHandler = new Handler();
        final Runnable volUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                //Send empty volume update to wear
                VolumeService.sendVolumeUpdateToWatch(MainService.this, false, -1);
            }
        };
        mHandler.postDelayed(volUpdateRunnable, 2000);
    }

    //Posts the notification on the wearable after a short delay
    public static void postNotificationOnWearable() {
        // Creates a handler when none exists yet, as when this is called before onCreate.
        if (serviceHandler == null) {
            serviceHandler = new Handler();

        }

        try {
            // Removing before posting means repeated calls within POST_NOTIFICATION_DELAY send a
            // single post command.
            serviceHandler.removeCallbacks(postNotificationRunnable);
            serviceHandler.postDelayed(postNotificationRunnable, MBConstants.POST_NOTIFICATION_DELAY);
        } catch (Exception e) {
            Log.e(TAG, "ERROR posting notification runnable from MainService");
        }
    }

    /**
     * Log-only connection callbacks.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "onConnected");
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectedSuspended");
        }
    }

    /**
     * Log-only failure listener.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {

            Log.d(TAG, "onConectionFailed");

        }
    }
}
