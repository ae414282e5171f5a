/*
 * Provides the app's settings screen and a set of static accessors for persisted settings and
 * cached playback state. The activity sets up a toolbar, sends the home button back to
 * MainActivity and inflates a menu whose log action writes a log file. Most of the class is static
 * getter and setter pairs over the default SharedPreferences, so any component that has a Context
 * can read or write the same values without an instance of this activity. Keys come from private
 * constants, string resources, MBConstants or inline literals, and each getter carries its own
 * default. Most writes use a synchronous commit, though two paths use apply.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * As an activity it only hosts the settings layout and handles menu actions. Its static helpers do
 * not depend on it having been created, because each one opens the default preferences from the
 * Context it is passed.
 */
public class PreferenceActivity extends ActionBarActivity {


    private static final String TAG = "Preferences";

    /**
     * The value of each constant is the key under which the setting is stored, so changing the
     * text orphans values that users have already saved. Under the new key, the getter falls back
     * to its default.
     */
    private static 	final 	String 	launch_app_before_volume_intent = "launch_app_before_volume_intent";
    private static 	final 	String 	auto_switch_to_detected_app = "auto_switch_to_detected_app";
    private static 	final 	String 	auto_switch_to_maps = "auto_switch_to_maps";

    /**
     * This key holds an int written with putInt and read with getInt. Storing another type under
     * the same key makes getInt throw ClassCastException.
     */
    private static 	final 	String 	is_music_active_for_playstate_int = "is_music_active_for_playstate_int";
    /**
     * Public so that code outside this class can refer to the key. No accessor in this class reads
     * or writes it.
     */
    public 			static 	final 	String 	currentAppAltMediaCommand = "current_app_user_alt_media_command";

    private 		static 	final 	String 	current_app_display_media_progress = "current_app_display_media_progress";
    private 		static 	final 	String 	current_app_simulate_position = "current_app_simulate_position";
    private 		static 	final 	String 	current_app_capture_lock_screen_media_data = "current_app_capture_lock_screen_media_data";

    private 		static 	final 	String 	notification_access_disabled_reminder = "notification_access_disabled_reminder";

    /**
     * Protected keys are visible to other classes in this package. The version-name key is used by
     * setStoredAppVersionName and getStoredAppVersionName below.
     */
    protected 		static 	final 	String 	stored_app_version_name = "stored_app_version_name";

    private 		static  final 	String 	is_music_playing = "is_music_playing";

    private         static  final   String  current_app_requires_remote_controller = "current_app_requires_remote_controller";
    private         static  final   String  remind_remote_control_required = "remind_remote_control_required";
    private         static  final   String  current_app_requires_wake_for_remote = "current_app_requires_wake_for_remote";

    /**
     * These keys are not read by any accessor in this class. Package code can use them directly,
     * for example with getBooleanValue or setBooleanValue for boolean keys.
     */
    protected       static  final   String  broadcast_app_change = "broadcast_app_change";
    protected       static  final   String  volume_up_steps = "volume_up_steps";
    protected       static  final   String  volume_down_steps = "volume_down_steps";

    protected		static	final	String	allow_analytics_collection = "allow_analytics_collection";

    protected       static  final   String  request_current_app = "request_current_app";
    protected       static  final   String  drawer_shown_v2 = "drawer_shown_v2";

    /**
     * Instance handle to the default preferences, assigned in onCreate. The static helpers do not
     * use it; each opens its own local reference from the Context it receives.
     */
    SharedPreferences mSharedPreferences;

    ListPreference backButtonList;
    ListPreference tripleSelectButtonList;

    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // While this activity is in the foreground, the hardware volume keys adjust the music
        // stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.preference_activity);

        // The layout may not contain a toolbar, so it is installed as the action bar only when it
        // is found.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(getResources().getColor(R.color.White));
        }

        // getSupportActionBar returns null when no toolbar was installed and the theme provides no
        // action bar, so the up button is enabled only when a bar exists.
        if (getSupportActionBar() != null) {
            // enable the support action bar home button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // This is the same default preferences file that every static accessor below reads and
        // writes.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);


    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled. Unknown ids fall through to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP finishes any activities above an existing MainActivity in the task,
                // including this one, instead of stacking a new copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case R.id.action_send_log:
                // Writing the log file is delegated to LoggingService. The screen stays open
                // afterwards.
                LoggingService.writeLogFileToSD(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.base_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }




    /**
     * Only delegates to the superclass, so results from launched activities are not handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Returns the last cached artist. If nothing has been stored yet, it returns the placeholder
     * text instead.
     */
    public static String getCachedArtist(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getString("current_artist", "No Artist Info"));
    }
    public static void setCachedArtist(Context context, String current_artist){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes to disk synchronously and blocks the caller until the write finishes. Its
        // boolean success result is ignored here.
        mSharedPreferences.edit().putString("current_artist", current_artist).commit();
    }

    /**
     * Same pattern as the artist cache, under the current_track key with its own placeholder
     * default.
     */
    public static String getCachedTrack(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getString("current_track", "No Track Info"));
    }
    public static void setCachedTrack(Context context, String current_Track){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString("current_track", current_Track).commit();
    }

    /**
     * Same pattern again for the album, under the current_album key.
     */
    public static String getCachedAlbum(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getString("current_album", "No Album Info"));
    }
    public static void setCachedAlbum(Context context, String current_album){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString("current_album", current_album).commit();
    }

    /*
	 * Allow Analytics collection TRUE
	 */
    public static Boolean collectGoogleAnalytics(Context context){
        // Defaults to true, so analytics stays enabled until the allow_analytics_collection key is
        // explicitly stored as false.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(allow_analytics_collection, true));
    }

    /**
     * Returns an empty string when no package has been stored, so callers must treat "" as no
     * current app. No setter for this key exists in this class.
     */
    public static String getCurrentRespondingAppPackage(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getString("current_responding_app_package", ""));
    }

    /**
     * Also defaults to an empty string; it is read from a different key than the package name.
     */
    public static String getCurrentRespondingAppName(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getString("current_responding_app_name", ""));
    }

    /**
     * Stores whether the current app's track data should come from the notification path. The
     * getter below reads the same key and defaults to false.
     */
    public static void setCurrentAppRequiresNotificationTrackMethod(Context context, boolean use){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean("current_responding_app_noti_data", use).commit();
    }
    public static boolean getCurrentAppRequiresNotificationTrackMethod(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean("current_responding_app_noti_data", false));
    }



    /**
     * Defaults to true, so the reminder about disabled notification access stays on until the
     * setter stores false.
     */
    public static Boolean getRemindNotificationAccessDisabled(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(notification_access_disabled_reminder, true));
    }

    public static void setRemindNotificationAccessDisabled(Context context, boolean use){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(notification_access_disabled_reminder, use).commit();
    }

    public static void setStoredAppVersionName(Context context, String name){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString(stored_app_version_name, name).commit();
    }
    /**
     * Returns "noVersion" until a name has been stored, so comparing it against the running
     * version always shows a difference on first run.
     */
    public static String getStoredAppVersionName(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getString(stored_app_version_name, "noVersion"));
    }

    /**
     * This flag is separate from the int play state kept under is_music_active_for_playstate_int.
     * Each one is updated only through its own setter.
     */
    public static void setMusicIsPlaying(Context context, boolean isPlaying){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(is_music_playing, isPlaying).commit();
    }
    public static Boolean getMusicIsPlaying(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(is_music_playing, false));
    }


    /*
     *      ALTERNATE VOLUME SETTINGS DEFAULTS TO FALSE
     */
    public static Boolean getCurrentAppRequiresAlternateVolume(Context context){
        // Read from an inline literal key. No setter in this class writes it, so it stays false
        // unless other code stores it.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean("current_app_alt_volume", false));
    }

    /*
     *     LAUNCH_APP_BEFORE VOLUME_INTENT   DEFAULTS TO FALSE
     */
    public static boolean getLaunchAppBeforeVolumeIntent(Context context) {

        // Defaults to false when the key has never been stored.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (mSharedPreferences.getBoolean(launch_app_before_volume_intent, false));

    }

    /*
     *   AUTO_SWITCH_TO_NEW_APP    DEFAULTS TO FALSE
     */
    public static Boolean getAutoSwitchToNewApp(Context context){
        // Shares its key with setAutoSwitchToNewApp further down, so both must keep using
        // auto_switch_to_detected_app.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(auto_switch_to_detected_app, false));
    }

    /*
     *     SAVE AND GET IF APP REQUIRES REMOTE CONTROLLER ACCESS
     */
    public static void setCurrentAppRequiresUseRemoteController(Context context, Boolean use){
        // The parameter is a boxed Boolean. Passing null causes a NullPointerException when it is
        // unboxed for putBoolean.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(current_app_requires_remote_controller, use).commit();
    }

    public static boolean getCurrentAppRequiresUseRemoteController(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(current_app_requires_remote_controller, false));
    }

    ////   REMINDER ://////////////
    public static boolean getRemindRemoteControlDisabled(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the remote-control reminder is shown until it is switched off.
        return(mSharedPreferences.getBoolean(remind_remote_control_required, true));
    }

    public static void setRemindRemoteControlDisabled(Context context, Boolean use){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(remind_remote_control_required, use).commit();
    }


    /**
     * This is the writer for the value read by getAutoSwitchToNewApp. It commits synchronously.
     */
    public static void setAutoSwitchToNewApp(Context context, boolean autoSwitch){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(auto_switch_to_detected_app, autoSwitch).commit();
    }

    /*
     *      AUTO_WAKE FOR REMOTE CONTROLLER     DEFAULTS TO TRUE
     */
    public static Boolean getCurrentAppRequiresWakeForRemote(Context context){
        // Unlike most per-app flags here, this one defaults to true.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(current_app_requires_wake_for_remote, true));
    }

    public static void setCurrentAppRequiresWakeForRemote(Context context, Boolean wake){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(current_app_requires_wake_for_remote, wake).commit();
    }

    /*
     *      IS_MUSIC_ACTIVE playstate
     */
    public static int getLastIsMediaPlayingState(Context context){
        // Returns 0 when nothing has been stored. This class does not define what the stored int
        // values mean; it only stores and returns them.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getInt(is_music_active_for_playstate_int,0));
    }
    public static void setLastIsMediaPlayingState(Context context,int IsPlaying){
        // The write goes through putInt, which keeps the key's type consistent with the getInt
        // call in the getter.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt(is_music_active_for_playstate_int, IsPlaying).commit();
    }

    /*
     *      CURRENT APP DISPLAY MEDIA PROGRESS     DEFAULTS TO FALSE
     */
    public static void setCurrentAppDisplayMediaProgress(Context context, Boolean display){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Boxed parameter; passing null throws on unboxing, the same as the other Boolean setters.
        mSharedPreferences.edit().putBoolean(current_app_display_media_progress, display).commit();
    }

    public static Boolean getCurrentAppDisplayMediaProgress(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(current_app_display_media_progress, false));
    }

    /*
     *      CURRENT APP SYNC PROGRESS ON RESUME     DEFAULTS TO FALSE
     */
    public static void setCurrentAppSimulatePosition(Context context, Boolean sync){
        // Writes the simulate-position flag. getCurrentAppSimulatePosition reads it back with a
        // default of false.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(current_app_simulate_position, sync).commit();
    }

    public static Boolean getCurrentAppSimulatePosition(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(current_app_simulate_position, false));
    }

    /*
     *      CURRENT APP CAPTURE LOCK SCREEN MEDIA DATA     DEFAULTS TO FALSE
     */
    public static void setCurrentAppCaptureLockScreenMediaData(Context context, Boolean capture){
        // Same commit pattern, stored under its own private key.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(current_app_capture_lock_screen_media_data, capture).commit();
    }

    public static Boolean getCurrentAppCaptureLockScreenMediaData(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(current_app_capture_lock_screen_media_data, false));
    }

    /*
     *  *      AUTO_SWITCH_TO_MAPS    DEFAULTS TO TRUE
     */
    public static boolean getAutoSwitchToMaps(Context context){
        // Defaults to true, while the related switch-to-detected-app flag defaults to false.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(auto_switch_to_maps, true));
    }

    /*
     *     DISPLAY NOTIFICATION    DEFAULTS TO TRUE
     */
    public static 	Boolean  getDisplayNotification(Context context) {

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key text is looked up from a string resource on every call, so the resource value
        // must match the key under which the setting was saved. Defaults to true.
        return (mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_display_notification), true));

    }

    /*
     *     MEDIA_INFO NOTIFICATIONS  DEFAULTS TO TRUE
     */
    public static 	Boolean  getMediaInfotNotification(Context context) {

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This reads a different resource key from getDisplayNotification, so the two notification
        // options are independent. Both default to true.
        return (mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_media_info_notification), true));

    }

    @Override
    protected void onPause() {

        // Only delegates to the superclass; nothing is saved on pause.
        super.onPause();
    }

    /*
     *     LAUNCH WHEN MEDIA STARTS    DEFAULTS TO FALSE
     */
    public static 	boolean  getLaunchWhenMediaStarts(Context context) {

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Resource-based key; defaults to false when it is unset.
        return (mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_launch_when_media_starts), false));

    }

    /*
     *     CLOSE WHEN NOTIFICATION IS REMOVED    DEFAULTS TO FALSE
     */
    public static boolean getCloseWearAppWhenNotificationRemoved(Context context) {

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Resource-based key; defaults to false.
        return (mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_close_wear_app), false));

    }

    /*
     *     CLOSE WHEN A NON MB NOTIFICATION HAS BEEN POSTED   DEFAULTS TO FALSE
     */
    public static boolean getCloseWearAppWhenNonMBNotificationPosted(Context context) {

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Resource-based key with its own default of false, separate from the close-on-removed
        // option above.
        return (mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_close_wear_app_on_non_mb_app_notification_posted), false));

    }

    /*
     *
     *      DEFAULT CHROMECAST DEVICE ID STRING       DEFAULTS TO STRING  "NULL"
     *
     */
    public static void setDefaultChromeCastDeviceId(Context context, String ID){
        // Stores the device id under a key defined in MBConstants. Whatever text the caller passes
        // is stored as-is.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString(MBConstants.default_chromecast_id, ID).commit();
    }
    public static String getDefaultChromeCastDeviceId(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is the four-letter text "null", not a Java null, so callers must compare
        // against that string to detect that no device has been chosen.
        return(mSharedPreferences.getString(MBConstants.default_chromecast_id, "null"));
    }

    /*
     *      AUTO CONNECT TO DEFAULT CHROMECAST DEVICE   DEFAULTS TO FALSE
     */
    public static void setCurrentAppAutoConnectToChromecast(Context context, Boolean autoConnect){
        // Same boxed-Boolean commit pattern, using an MBConstants key.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.current_app_auto_connect_to_chromecast, autoConnect).commit();
    }
    public static Boolean getCurrentAppAutoConnectToChromecast(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(MBConstants.current_app_auto_connect_to_chromecast, false));
    }

    /*
 *      PERSISTENT NOTIFICATION (ONGOING NOTIFICATION)
 */
    public static void setDisplayPersistentNotification(Context context, boolean display) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The setter and getter share the same resource key, so a value written here is what
        // getDisplayPersistentNotification returns.
        mSharedPreferences.edit().putBoolean(context.getResources().getString(R.string.key_display_persistent_notification_new), display).commit();

    }
    public static Boolean getDisplayPersistentNotification(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until the setter stores true.
        return (mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_display_persistent_notification_new), false));
    }

    /*
 *      FORCE ROUND DISPLAY
 */
    public static Boolean getForceRoundDisplay(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false. This class has no setter for this key.
        return (mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_force_round_display), false));
    }

    public static Boolean getShowNotificationIcon(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads an MBConstants key and defaults to false.
        return (mSharedPreferences.getBoolean(MBConstants.show_notification_icon, false));
    }

    /*
 *      WATCH TYPE
 */
    public static Integer getWatchType(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The watch type is stored as a string and parsed to an int; for example, a stored "2"
        // returns 2 and an unset key returns 0. Stored text that is not numeric makes parseInt
        // throw NumberFormatException.
        return (Integer.parseInt(mSharedPreferences.getString(context.getResources().getString(R.string.key_watch_type), "0")));
    }


    /*
 *     CURRENT APP SUPPORTS RATINGS
 */
    public static void setCurrentAppSupportsRating(Context context, Boolean supports){
        // The setter and getter share MBConstants.current_app_supports_rating; the default is
        // false.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.current_app_supports_rating, supports).commit();
    }
    public static Boolean getCurrentAppSupportsRating(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(MBConstants.current_app_supports_rating, false));
    }

    /*
 *     CLOSE NOTIFICATION ON REMOVED
 */
    public static Boolean getAutoRemoveNotification(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when unset.
        return(mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_close_notification_on_removed), false));
    }

    /*
 *     NETFLIX SPECIAL CONTROLS
 */
    public static void setNetflixSpecialControls(Context context, Boolean enable){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other setters, this uses apply. The in-memory value changes at once and the
        // disk write happens in the background, with no result reported.
        mSharedPreferences.edit().putBoolean(context.getResources().getString(R.string.key_netflix_special_controls), enable).apply();
    }
    public static Boolean getNetflixSpecialControls(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_netflix_special_controls), false));
    }

    /*
 *     CLOSE WHEN MEDIA PAUSED OPTION
 */
    public static Integer getCloseWhenMediaPausedOption(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed the same way as getWatchType: an unset key yields 0, and non-numeric stored text
        // throws NumberFormatException.
        return (Integer.parseInt(mSharedPreferences.getString(context.getResources().getString(R.string.key_close_when_media_paused_option), "0")));
    }

    /*
 *     CURRENT APP AUTO LAUNCH WEAR APP
 */
    public static Boolean getCurrentAppAutoLaunchWearApp(Context context){
        // Defaults to false. The matching setter below commits synchronously.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(MBConstants.current_app_auto_launch_wear_app, false));
    }
    public static void setCurrentAppAutoLaunchWearApp(Context context, Boolean enable){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.current_app_auto_launch_wear_app, enable).commit();
    }

    /*
    *     CURRENT APP AUTO LAUNCH WEAR APP REQUIRES PLAYING STATE
    */
    public static Boolean getCurrentAppAutoLaunchWearAppRequiresPlayingState(Context context){
        // A separate key from the plain auto-launch flag, and it also defaults to false.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(MBConstants.current_app_auto_launch_wear_app_requires_playing_state, false));
    }
    public static void setCurrentAppAutoLaunchWearAppRequiresPlayingState(Context context, Boolean enable){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.current_app_auto_launch_wear_app_requires_playing_state, enable).commit();
    }

    /*
* Get and Set generic booleans
*/
    public static boolean getBooleanValue(Context context, String key, boolean defaultValue){
        // General-purpose boolean read for any key, with the default supplied by the caller. If
        // the key holds a non-boolean value, getBoolean throws ClassCastException.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return(mSharedPreferences.getBoolean(key, defaultValue));

    }

    /**
     * force selects the write mode. With true, commit blocks until the value is on disk; with
     * false, apply returns immediately and writes later. Either way, later reads from the same
     * preferences see the new value.
     */
    public static void setBooleanValue(Context context, String key, boolean value, boolean force){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(force) {
            mSharedPreferences.edit().putBoolean(key, value).commit();
        }else{
            mSharedPreferences.edit().putBoolean(key, value).apply();
        }
    }







}
