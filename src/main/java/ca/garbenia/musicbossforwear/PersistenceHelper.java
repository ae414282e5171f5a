/*
 * Provides static accessors for app state kept in the default SharedPreferences: track text,
 * colours, play state, position, screen shape and size, rating data, chin size and notification
 * state. Each getter reads one key and returns a fixed fallback when the key is absent, and each
 * setter writes one key with commit(). Album art is the exception: it is stored as an image file
 * through FileIO under a fixed name. getIsRound combines the stored flag with the force-round
 * setting in PreferencesMain. The notification pages read the dominant colour, chin size, rating
 * support and song rating from here.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

public class PersistenceHelper {
    /**
     * Returns "No Artist Info" until an artist has been stored.
     */
    public static String getCachedArtist(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getString("current_artist", "No Artist Info");
    }

    public static void setCachedArtist(final Context context, final String artist){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously and returns a success flag that is ignored here. Passing
        // null to putString removes the key, so a later getCachedArtist returns the default text.
        mSharedPreferences.edit().putString("current_artist", artist).commit();
    }

    // Get cached track
    public static String getCachedTrack(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getString("current_track", "No Track Info");
    }

    public static void setCachedTrack(final Context context, final String track){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString("current_track", track).commit();
    }

    public static String getCachedAlbum(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getString("current_album", "No Album Info");
    }

    public static void setCachedAlbum(final Context context, final String album){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString("current_album", album).commit();
    }

    public static Integer getCachedDominantColour(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback is the DarkSlateGray colour resource. The stored value is the colour int as
        // passed to setCachedDominantColour.
        return mSharedPreferences.getInt(MBConstants.cached_dominant_colour, context.getResources().getColor(R.color.DarkSlateGray));
    }

    public static void setCachedDominantColour(final Context context, final Integer cachedDominantColour){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The Integer is unboxed for putInt, so a null colour throws a NullPointerException before
        // anything is written.
        mSharedPreferences.edit().putInt(MBConstants.cached_dominant_colour, cachedDominantColour).commit();
    }

    public static void setColourIsDark(final Context context, final Boolean isColourDark){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null Boolean throws a NullPointerException on unboxing.
        mSharedPreferences.edit().putBoolean(MBConstants.is_colour_dark, isColourDark).commit();
    }

    public static void setCachedAlbumArt(final Context context, final Bitmap saveBitmap) {
        // A null bitmap is ignored, so the image saved earlier stays in place.
        if(saveBitmap != null){
            FileIO.saveImage(context, saveBitmap, "saved_album_art_image");
        }
    }

    public static Bitmap getCachedAlbumArt(final Context context) {
        // Reads the file name that setCachedAlbumArt writes; the result for a missing file depends
        // on FileIO.getImageBitmap.
        return FileIO.getImageBitmap(context, "saved_album_art_image");
    }

    public static void setCachedPlayState(final Context context, final int playState){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt(MBConstants.cached_state, playState).commit();
    }

    public static int getCachedPlayState(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no play state has been stored.
        return mSharedPreferences.getInt(MBConstants.cached_state, 0);
    }

    public static void setCurrentRespondingAppPackage(final Context context, final String currentAppPackage){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString(MBConstants.current_app_package_persist, currentAppPackage).commit();
    }

    public static String getCurrentRespondingAppPackage(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getString(MBConstants.current_app_package_persist, "");
    }

    public static void setCachedPosition(final Context context, final long position){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a long and read back boxed as a Long, with a default of 0.
        mSharedPreferences.edit().putLong(MBConstants.cached_position, position).commit();
    }

    public static Long getCachedPosition(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getLong(MBConstants.cached_position, 0);
    }

    public static void setCachedDuration(final Context context, final long duration){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putLong(MBConstants.cached_duration, duration).commit();
    }

    public static Long getCachedDuration(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no duration has been stored.
        return mSharedPreferences.getLong(MBConstants.cached_duration, 0);
    }

    public static void setWidth(final Context context, final int width){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt("width", width).commit();
    }

    public static void setHeight(final Context context, final int height){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt("height", height).commit();
    }

    public static int getWidth(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Width and height both fall back to 400 when never stored.
        return mSharedPreferences.getInt("width", 400);
    }

    public static int getHeight(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getInt("height", 400);
    }

    public static void setIsRound(final Context context, final boolean isRound) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.cached_is_round, isRound).commit();
    }

    public static Boolean getIsRound(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
         // The || short-circuits, so PreferencesMain is read only when the stored flag is false or
         // absent. For example, a stored false with force-round enabled returns true.
         return (mSharedPreferences.getBoolean(MBConstants.cached_is_round, false) || PreferencesMain.getForceRoundDisplay(context));
    }

    public static void setActivityIsRunning(final Context context, final boolean isRunning){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.is_running, isRunning).commit();
    }

    public static Boolean getActivityIsRunning(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the running flag has never been stored.
        return mSharedPreferences.getBoolean(MBConstants.is_running, false);
    }

    public static Boolean isColourDark(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike most boolean getters here, this one defaults to true when the key is absent.
        return mSharedPreferences.getBoolean(MBConstants.is_colour_dark, true);
    }

    public static void setCurrentAppSupportsRating(final Context context, final Boolean currentAppSupportsRating) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.current_app_supports_rating, currentAppSupportsRating).commit();
    }

    public static Boolean getCurrentAppSupportsRating(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, which makes NotificationPage2 hide both thumb buttons.
        return mSharedPreferences.getBoolean(MBConstants.current_app_supports_rating, false);
    }

    public static void setCurrentSongRating(final Context context, final Integer rating){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null rating throws a NullPointerException on unboxing.
        mSharedPreferences.edit().putInt(MBConstants.current_song_rating_key, rating).commit();
    }

    public static Integer getCurrentSongRating(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to MBConstants.NOT_RATED, which leaves both thumb icons in NotificationPage2
        // unrated.
        return mSharedPreferences.getInt(MBConstants.current_song_rating_key, MBConstants.NOT_RATED);
    }

    public static void setChinSize(final Context context, final int chinSize){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt(MBConstants.chin_size, chinSize).commit();
    }

    public static Integer getChinSize(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0, which gives no bottom padding on the pages that read it.
        return mSharedPreferences.getInt(MBConstants.chin_size, 0);
    }

    public static void setLastReceivedState(final Context context, final int playState){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt(MBConstants.last_received_state, playState).commit();
    }

    public static Integer getLastReceivedState(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no state has been received.
        return mSharedPreferences.getInt(MBConstants.last_received_state, 0);
    }

    public static void setNotificationDisplayedState(final Context context, final int displayedState){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt(MBConstants.notification_displayed_state, displayedState).commit();
    }

    public static Integer getNotificationDisplayedState(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no displayed state has been stored.
        return mSharedPreferences.getInt(MBConstants.notification_displayed_state, 0);
    }

    public static Boolean getShowNotificationIcon(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when never set.
        return mSharedPreferences.getBoolean(MBConstants.show_notification_icon, false);
    }

    public static void setShowNotificationIcon(final Context context, final Boolean showIcon){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.show_notification_icon, showIcon).commit();
    }

    public static void setStoredAppVersionName(final Context context, final String appVersionName) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key comes from a string resource rather than from MBConstants, so setter and getter
        // must resolve the same resource.
        mSharedPreferences.edit().putString(context.getResources().getString(R.string.stored_app_version_name), appVersionName).commit();
    }

    public static String getStoredAppVersionName(final Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "noVersion" when no version name has been stored.
        return mSharedPreferences.getString(context.getResources().getString(R.string.stored_app_version_name), "noVersion");
    }

    /**
     * Reads any boolean key with the caller's default; a key stored under another type throws a
     * ClassCastException.
     */
    public static boolean getBooleanValue(Context mContext, String key, boolean defaultValue) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean(key, defaultValue);
    }
}
