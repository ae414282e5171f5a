/*
 * Gathers the named values that the app's classes share: broadcast action strings, preference and
 * bundle key names, the message paths and command bytes exchanged with the watch app, package
 * names of supported players, web page addresses and small numeric codes. There are no methods and
 * no instances are needed. Every field is static and is read by name, as MediaCommandManager and
 * MetaDataHelper do for preference keys, the progress action and the app package. Many fields are
 * not final, so any code that can see them may reassign them, and every later reader then gets the
 * new value.
 */
package ca.garbenia.musicbossforwear;

public class MBConstants {
    // progress updating, had to create a play state as the apps that don't support play state don't report position 0 when
    // track isn't playing, could lead to track jumps though at times
    public static final String PLAY_STATE_UPDATED = "ca.garbenia.musicbossforwear.PLAY_STATE_UPDATED";
    /**
     * Paused and playing are the only two play states defined here, 0 and 1, so a state can be
     * kept as an int and compared directly against these two values.
     */
    public static final int PLAYSTATE_0_PAUSED = 0;
    public static final int PLAYSTATE_1_PLAYING = 1;
    /**
     * Action of the progress broadcast that MetaDataHelper.sendProgressUpdateIntent builds; that
     * intent carries the track_duration and current_position extras and is limited to
     * appPackageName.
     */
    public static final String PROGRESS_UPDATE = "ca.garbenia.musicbossforwear.PROGRESS_UPDATE";
    public static final long POST_NOTIFICATION_DELAY = 1000; // Don't want to post notification on every track so add a delay

    /**
     * These two volume actions are protected, so only classes in this package or subclasses can
     * read them.
     */
    protected static final String EMULATE_HW_VOL_UP = "ca.garbenia.musicbossforwear.VOL_UP";
    protected static final String EMULATE_HW_VOL_DOWN = "ca.garbenia.musicbossforwear.VOL_DOWN";

    public static final String mbNewTrack = "ca.garbenia.musicbossforwear.NEW_TRACK_DATA";
    public static final int ALT_SONG_DATA = 33333;
    public static final int ART_DIMENSIONS = 250;

    // Message paths
    public static final String command_path = "/command";
    public static final String media_data_update_path = "/mediaDataUpdate";
    public static final String image_path = "/image";
    public static final String preference_path = "/preference";
    public static final String ACTION_PLAY_PAUSE_MESSAGE = "/action/PlayPause";

    // Wear app Constants for communicating
    public static final byte next_command = 0;
    public static final byte previous_command = 1;
    public static final byte vol_up_command = 2;
    public static final byte vol_down_command = 3;
    public static final byte play_pause_command = 4;
    public static final byte watch_app_launched = 5;
    public static final byte launch_wear_app_command = 6;
    public static final byte post_notification_command = 7;
    public static final byte remove_notification_command = 8;
    /**
     * The play state travels as two separate commands rather than one command with a value,
     * matching PLAYSTATE_1_PLAYING and PLAYSTATE_0_PAUSED.
     */
    public static final byte play_state_playing_command = 9;
    public static final byte play_state_pause_command = 10;
    public static final byte send_up_progress_and_state = 11;
    public static final byte close_wear_app_command = 12;
    public static final byte thumb_up_command = 13;
    public static final byte thumb_down_command = 14;
    /**
     * Each of these two bytes covers two situations, so a receiver cannot tell ambient mode from
     * the app closing or opening by the byte alone.
     */
    public static final byte enter_ambient_mode_or_app_closed = 15;
    public static final byte exit_ambient_mode_or_app_opened = 16;

    // Press types
    public static final int PRESS = 0;
    public static final int LONG_PRESS = 1;


    /** Broadcast Intents **/
    protected static final String REFRESH_LIST = "ca.garbenia.musicbossforwear.REFRESH_LIST";
    public static final String BRING_TO_FRONT = "ca.garbenia.musicbossforwear.BRING_TO_FRONT";
    public static final String MEDIA_COMMAND = "ca.garbenia.musicbossforwear.MEDIA_COMMAND";
    public static final String MEDIA_DATA = "ca.garbenia.musicbossforwear.MEDIA_DATA";
    public static final String CHECK_FOR_CURRENT_APP_NOTIFICATION = "ca.garbenia.musicbossforwear.CHECK_FOR_CURRENT_APP_NOTIFICATION";
    /**
     * Unlike its neighbours this action is not final, so code can reassign it at run time, and it
     * cannot serve as a case label in a switch.
     */
    public static String PLAY_PAUSE = "ca.garbenia.musicbossforwear.PLAY_PAUSE";

    protected static final String NL_SERVICE_SWITCH_APP = "ca.garbenia.musicbossforwear.AUTO_SWITCH_APP";
    public static final String SEND_APP_LIST_TO_WATCH = "ca.garbenia.musicbossforwear.SEND_APP_LIST_TO_WATCH";
    public static final String SEND_RATING_SUPPORTED = "ca.garbenia.musicbossforwear.SEND_RATING_SUPPORTED";
    public static final String NEW_MEDIA_REPORTED = "ca.garbenia.musicbossforwear.NEW_MEDIA_REPORTED";
    /**
     * This is a double with value 1, so volume levels measured against it sit on a fractional
     * scale whose top is 1.0 rather than on integer steps.
     */
    public static final double MAX_CHROMECAST_VOL = 1;

    public static final String NOTIFICATION_PLAY_PAUSE = "ca.garbenia.musicbossforwear.NOTIFICATION_PLAY_PAUSE";
    public static final String NOTIFICATION_NEXT = "ca.garbenia.musicbossforwear.NOTIFICATION_NEXT";
    public static final String NOTIFICATION_LAUNCH_MB_WATCH_APP = "ca.garbenia.musicbossforwear.NOTIFICATION_LAUNCH_MB_WATCH_APP";

    protected static final String UPDATE_PREFERRED_APP_DISPLAY = "ca.garbenia.musicbossforwear.UPDATE_PREFERRED_APP_DISPLAY";

    // Broadcast Intents for Tasker
    public static String taskerPluginAction = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    public static String TASKER_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";

    /**
     * currentAppBroadcast names an action whose extras are keyed by the two strings below: one for
     * the package and one for the display name.
     */
    protected static String currentAppBroadcast = "ca.garbenia.musicbossforwear.CURRENT_APP";
    protected static String currentAppBroadcastExtraPackage = "app_package";
    protected static String currentAppBroadcastExtraName = "app_name";

    /**
     * Despite the INTENT_FOR prefix these hold package names. Each of the four repeats a value
     * declared later under another name (youTube, netflixPackage, playMusic, playMovies), so
     * either constant compares equal.
     */
    public static final String INTENT_FOR_YOUTUBE = "com.google.android.youtube";
    public static final String INTENT_FOR_NETFLIX = "com.netflix.mediaclient";
    public static final String INTENT_FOR_PLAY_MUSIC = "com.google.android.music";
    public static final String INTENT_FOR_PLAY_MOVIES = "com.google.android.videos";

    protected static String news_and_updates = "https://mobile.twitter.com/exampledev";
    protected static final String MORE_APPS_URL = "https://play.google.com/store/search?q=pub:Example Developer";
    protected static final String CHROMECAST_HELP_URL = "http://www.musicapp.example/chromecast";

    /**
     * These are boxed Integer values. Comparing them with < or > unboxes them, while == between
     * two Integer objects compares references.
     */
    public static final Integer CURRENT_WATCH_APP_VERSION_CODE = 26;
    // Minimum watch app version allowed to use custom event packs
    protected static final Integer MINIMUM_WA_VERSION_FOR_CEP = 2;
    /**
     * At 23 this threshold is below CURRENT_WATCH_APP_VERSION_CODE, which is 26, so the current
     * version code is at or above both minimums, 2 and 23.
     */
    public static final Integer MIN_VERSION_FOR_IMPROVED_MEDIA_METHOD = 23;
    public static final String REMIND_REMOTE_CONTROL_REQUIRED = "REMIND_REMOTE_CONTROL_REQUIRED";

    // Intents for Tasker interaction
     protected static String TASKER_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
     protected static String TASKER_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
     protected static String TASKER_CUSTOMIZATION_ID = "tasker_customization_id";
     protected static String TASKER_DEFAULT_CUSTOMIZATION_ID = "tasker_default_customization_id";
     protected static String TASKER_CHOOSE_APP = "tasker_choose_app";
    // bundle extra for Launch Watch App
     protected static String TASKER_LAUNCH_WA = "tasker_launch_wa";
    // bundle extra for close Watch App
     protected static String TASKER_CLOSE_WA = "tasker_close_wa";

    // Help Values
    public static final int HELP_TUTORIAL = 0;
    public static final int HELP_TRACK_INFO = 1;
    public static final int HELP_WATCH_COMMANDS = 2;
    public static final int HELP_USING_APP = 0;

    // Prefrences to click called from multiple classes
    public static final int P_WATCH_APP = 0;
    public static final int P_BACK_BUTTON = 1;
    public static final int P_ALT_TRACK = 2;
    public static final int P_AUTO_SWITCH = 3;

    /**
     * Menu ids, which are the drawer rows' positions in drawer_array (Help is row 0), as
     * MainActivity.selectItem switches on them. MORE_APP is 3 and CONTACT_FOLLOW is 4 even though
     * they are listed in the other order.
     */
    public static final int NEWS_AND_UPDATES = 1;
    public static final int PREFERENCES = 2;
    public static final int CONTACT_FOLLOW = 4;
    public static final int MORE_APP = 3;
    public static final int BUY_CUST_EXP_PACK_CODE = 1985;

    /**
     * These preference keys are non-final and equal their own names. If a string changes, the
     * stored entry name changes too, and values saved under the old key are no longer read.
     */
    public static String app_list_key = "app_list_key";
    public static String current_app_package_key = "current_app_package_key";
    public static String current_app_package_action_key = "current_app_package_action_key";
    public static String display_notification_key = "display_notification_key";
    public static String volume_adjust_key = "volume_adjust_key";
    public static String tutorial_page = "http://www.devsite.example/n/mbw-tutorial/";
    public static final String voice_actions_page = "http://www.devsite.example/n/music-boss-for-wear-voice-actions/";
    public static String playerProPackage = "com.tbig.playerprotrial";
    public static String rocketPlayerPackage = "com.jrtstudio.AnotherMusicPlayer";
    protected static final String playMusicPackage = "com.google.android.music";
    protected static final String playerFMPackage = "fm.player";
    protected static final String rdioPackage = "com.rdio.android.ui";
    protected static final String beyondPodPackage = "mobi.beyondpod";
    protected static final String powerAmpPackageName = "com.maxmpz.audioplayer";
    protected static final String songzaPackage = "com.ad60.songza";
    protected static final String songzaKindlePackage = "com.songza.android";
    protected static final String akimboPackageName = "com.akimbo.abp";
    /**
     * These action strings and the volume extra name belong to another app's intent interface, so
     * their text must match that app exactly; retuneVolExtra is the extra key for a volume level.
     */
    protected static final String retunePackage = "com.squallydoc.retune";
    protected static final String retuneVolChanged = "com.squallydoc.retune.intent.volume_changed";
    protected static final String retuneVolDown = "com.squallydoc.retune.intent.volume_down";
    protected static final String retuneVolUp = "com.squallydoc.retune.intent.volume_up";
    protected static final String retuneVolExtra = "volume";

    protected static final String audiblePackageName = "com.audible.application";
    protected static final String mainWADirectory = "MusicBoss/WatchApp";
    public static final String progress_warning_page = "http://www.devsite.example/n/tested-apps/";
    /**
     * MediaCommandManager.mediaCommand reads current_responding_app_package and
     * current_responding_app_alt_media through literal strings rather than these constants, so a
     * change to either value here must be repeated in those literals.
     */
    protected static final String currentRespondingAppName = "current_responding_app_name";
    protected static final String currentRespondingAppPackage = "current_responding_app_package";
    protected static final String currentAppAltMediaMethod = "current_responding_app_alt_media";
    public static final String currentAppEmulateHWVolKey = "current_app_alt_volume";
    protected static final String currentAppRequiresNotificationTrackMethod = "current_responding_app_noti_data";
    /**
     * saveCurrentSongMetaData writes these three keys and stores placeholder text whenever the
     * value it is given is null.
     */
    protected static final String currentTrack = "current_track";
    protected static final String currentArtist = "current_artist";
    protected static final String currentAlbum = "current_album";
    protected static final String preferredAppCounter = "preferred_app_select_counter";
    protected static final String volumeModeState = "volume_mode_state";

    public static final String rrWebsite = "http://www.devsite.example/n";
    public static final String helpPageURL = "http://www.devsite.example/n/mbw-help/";
    public static String privacy_url = "http://www.devsite.example/n/privacy-policy-music-boss-for-android-wear/";


    /** Constant for checking version of wear app **/
    public static final String CHECK_WATCH_APP_VERSION = "CHECK_WATCH_APP_VERSION";
    /**
     * current_position and track_duration are the extra names put on the progress broadcast.
     * current_position_key and current_duration_key are different strings, so a value stored under
     * one pair is not found under the other.
     */
    public static final String album_art_image_key = "album_art_image_key";
    public static final String current_duration_key = "current_duration_key";
    public static final String current_position = "current_position";
    public static final String track_duration = "track_duration";
    public static final String current_position_key = "current_position_key";
    public static final String dominant_colour_key = "dominant_colour_key";
    protected static final String CHOOSE_TUTORIAL_INTENT = "ca.garbenia.musicbossforwear.CHOOSE_TUTORIAL_INTENT";

    // key for default chromecast
    public static String default_chromecast_id = "default_chromecast_id";
    public static String current_app_auto_connect_to_chromecast = "current_app_auto_connect_to_chromecast";
    public static final String CONNECT_TO_DEFAULT_CHROMECAST = "ca.garbenia.musicbossforwear.CONNECT_TO_DEFAULT_CHROMECAST";
    public static final String DISCONNECT_FROM_DEFAULT_CHROMECAST = "ca.garbenia.musicbossforwear.DISCONNECT_FROM_DEFAULT_CHROMECAST";


    // Key to check if user enabled persistent notification
    public static String display_persistent_notification_key_new = "display_persistent_notification_key_new";
    public static String force_round_display_key = "force_round_display_key";
    // Key to check if current album colour is dark or light
    public static String is_colour_dark = "is_colour_dark";
    // Key to find out if current app supports rating
    public static String current_app_supports_rating = "current_app_supports_rating";

    // Key used to find out if user has a particular app set to auto display on watch
    public static String current_app_auto_launch_wear_app = "current_app_auto_launch_wear_app";
    public static String current_app_auto_launch_wear_app_requires_playing_state = "current_app_auto_launch_wear_app_requires_playing_state";

    // Key for storing song rating (thumb up/down) state
    public static String current_song_rating_key = "current_song_rating_key";

    /**
     * There are three distinct ratings, 0, 1 and 2, and NOT_RATED is used when no thumb state
     * applies. These are non-final Integer fields, so they can be reassigned, and they unbox when
     * compared with an int.
     */
    public static Integer RATED_THUMB_UP = 0; // value for thumb up
    public static Integer RATED_THUMB_DOWN = 1; // value for thumb down
    public static Integer NOT_RATED = 2; // value when we don't specify a rating state
    // Chromecast Settings
    public static final String CHROMECAST_PLAY = "PLAY";
    public static final String CHROMECAST_PAUSE = "PAUSE";
    public static final String CHROMECAST_PLAY_INTENT = "cast.receiver.MediaManager.EventType.PLAY";
    public static final String CHROMECAST_PAUSE_INTENT = "cast.receiver.MediaManager.EventType.PAUSE";
    /**
     * This is the cast media namespace, which has to match exactly for media messages to be
     * recognised.
     */
    public static final String NAMESPACE_MEDIA = "urn:x-cast:com.google.cast.media";

    /**
     * Non-final and false by default. Code that checks it reads the current value each time, so
     * setting it at run time affects later checks.
     */
    public static boolean debugging = false;

    // Spotify
    public static final String spotifyPackageName = "com.spotify.mobile.android.ui";
    public static final String newSpotifyPackageName = "com.spotify.music";
    // Google Music
    public static final String playMusic = "com.google.android.music";

    public static final String pandoraPackageName = "com.pandora.android";
    // YouTube
    public static final String youTube = "com.google.android.youtube";
    public static final String doubleTwist = "com.doubleTwist.androidPlayer";
    public static final String xboxMusic = "com.microsoft.xboxmusic";
    public static final String playMovies = "com.google.android.videos";
    public static final String netflixPackage = "com.netflix.mediaclient";
    public static final String mapsPackageName = "com.google.android.apps.maps";

    /**
     * This is the same text as the prefix on the broadcast actions. MetaDataHelper passes it to
     * setPackage so that the progress broadcast reaches only this app's receivers.
     */
    public static final String appPackageName = "ca.garbenia.musicbossforwear";

    // notification settings to use
    public static String notification_settings = "notification_settings";
    public static String show_notification_icon = "show_notification_icon";


    // Paths for different items/messages
    public static String current_selected_app_path = "/current_selected_app";
    public static String battery_saving_settings_path = "/battery_saving_settings_path";
    public static String current_song_rating_path = "/current_song_rating_path";
    public static String volume_adjust_path = "/volume_adjust_path";
    public static String app_list_path = "/app_list_path";
    public static String media_progress_update_path = "/media_progress";
    public static String song_rating_supported_path = "/song_rating_supported";

    // Watch-only keys and values
    public static String cached_dominant_colour = "cached_dominant_colour";
    public static String cached_duration = "cached_duration";
    public static String cached_is_round = "cached_is_round";
    public static String cached_position = "cached_position";
    public static String cached_state = "cached_state";
    public static String chin_size = "chin_size";
    public static String current_app_package_persist = "current_app_package_persist";
    public static String first_run = "first_run";
    public static String is_running = "is_running";
    public static String last_received_state = "last_received_state";
    public static String notification_displayed_state = "notification_displayed_state";
    public static String watch_version_name = "watch_version_name";
    // Vibration lengths in milliseconds
    public static final long shortVibrate = 40;
    public static final long longVibrate = 120;
}
