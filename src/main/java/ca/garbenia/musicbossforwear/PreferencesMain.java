/*
 * Settings screen for the watch app: it inflates the preference hierarchy from a resource, pads
 * its list on round screens, and listens for changes to the default SharedPreferences. When any of
 * the three ambient-mode keys changes, all three current values are packed into one data item and
 * handed to MenuActivity for sending to the phone. The static getters and setters let other
 * classes read and write the same default SharedPreferences without opening this screen. Each
 * getter supplies its own default for a key that was never written, and keys come either from
 * string resources or from MBConstants.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.wearable.PutDataMapRequest;

import io.fabric.sdk.android.Fabric;

public class PreferencesMain extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "WearPreferences";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        addPreferencesFromResource(R.layout.preferences_main);

        // Registering here means onSharedPreferenceChanged runs for every write to the default
        // preferences while this activity exists, including writes made by the static setters
        // below.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // If this is a round watch add some extra margin to the items in the ListView
        if(PersistenceHelper.getIsRound(this))
        {
            // The padding goes on the list's parent rather than on the ListView itself, as a 40 dp
            // inset on all four sides; the float pixel value from FileIO is truncated by the int
            // cast.
            ListView lv = (ListView) findViewById(android.R.id.list);
            ViewGroup parent = (ViewGroup) lv.getParent();

            int left = (int) FileIO.convertDpToPixel(40, this);
            int top = left;
            int right = left;
            int bottom = left;

            parent.setPadding(left, top, right, bottom);
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // This method searches for the preference with the specified key. If it finds the preference, it returns
    // the PreferenceScreen object for that preference. If the preference is not found, it returns NULL
    private PreferenceScreen findPreferenceScreenForPreference(String key, PreferenceScreen preferenceScreen)
    {
        // Depth-first search: each row of a screen is checked for the key before the search
        // descends into that row, so the first match in list order wins. For a key inside a nested
        // screen, the result is the nested screen that directly lists it, not the root.
        PreferenceScreen result = null;

        // A null screen means the search starts at the activity's root; recursive calls pass the
        // subscreen itself.
        if (preferenceScreen == null)
        {
            preferenceScreen = this.getPreferenceScreen();
        }

        // Every item from the adapter is cast to Preference when its key is read.
        Adapter ada = preferenceScreen.getRootAdapter();
        final int count = ada.getCount();
        int i = 0;
        while (i < count)
        {
            Object o = ada.getItem(i);
            String prefKey;
            // A preference without a key leaves prefKey null, which never matches; because equals
            // is called on prefKey, a null search key never matches either.
            if(((Preference) o).getKey() != null)
            {
                prefKey = ((Preference) o).getKey();
            }
            else
            {
                prefKey = null;
            }
            if (prefKey != null && prefKey.equals(key))
            {
                // It was found in this preference screen
                result = preferenceScreen;
                break;
            }

            // Check if this is a subscreen
            if (ada.getItem(i).getClass().equals(PreferenceScreen.class))
            {
                // Only items whose class is exactly PreferenceScreen are searched recursively, so
                // a subclass is not descended into; a null result from the subscreen lets the loop
                // go on to the next row.
                PreferenceScreen possibleResult = findPreferenceScreenForPreference(key, (PreferenceScreen) ada.getItem(i));
                if (possibleResult != null)
                {
                    result = possibleResult;
                    break;
                }
            }
            i++;
        }

        return result;
    }

    private void openPreference(String key)
    {
        // Opens the screen holding the key by simulating a tap on it. The row index passed is the
        // preference's order value, so the right row opens only when that order equals the row's
        // position in the containing screen's list.
        PreferenceScreen element = findPreferenceScreenForPreference(key, null);

        if (element != null)
        {
            // Open the screen that contains the preference, using the preference's order as the row index
            element.onItemClick(
                    null,
                    null,
                    findPreference(key).getOrder(),
                    0);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        setEnabledDisabledStates();
        updatePreferenceSummaries();

    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        setEnabledDisabledStates();        
        updatePreferenceSummaries();
        // Only the three ambient-mode keys trigger a send; comparing with
        // getString(...).equals(key) also copes with a null key, which matches none of them.
        if (getString(R.string.key_send_track_info_in_ambient_mode).equals(key)
                || getString(R.string.key_send_art_in_ambient_mode).equals(key)
                || getString(R.string.key_send_other_info_in_ambient_mode).equals(key)) {
            sendBatterySavingSettingsToPhone(getApplicationContext(), sharedPreferences);
        }
        
    }

    /**
     * Sends the three "in ambient mode" settings to the phone as one data item at
     * battery_saving_settings_path.
     */
    private static void sendBatterySavingSettingsToPhone(Context context, SharedPreferences prefs) {
        // The path is fixed, so each send replaces the earlier battery-saving data item at that
        // path instead of adding another one.
        PutDataMapRequest dataMap = PutDataMapRequest.create(MBConstants.battery_saving_settings_path);
        String track = context.getString(R.string.key_send_track_info_in_ambient_mode);
        String art = context.getString(R.string.key_send_art_in_ambient_mode);
        String other = context.getString(R.string.key_send_other_info_in_ambient_mode);
        // A key that was never written defaults to true for track info and false for art and other
        // info. All three values are written each time, so the phone gets a complete set rather
        // than only the value that changed.
        dataMap.getDataMap().putBoolean(track, prefs.getBoolean(track, true));
        dataMap.getDataMap().putBoolean(art, prefs.getBoolean(art, false));
        dataMap.getDataMap().putBoolean(other, prefs.getBoolean(other, false));
        MenuActivity.putDataRequestOnLink(context, dataMap.asPutDataRequest());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

    }

    private void updatePreferenceSummaries() {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    }

    private void setEnabledDisabledStates() {

    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android treats 160 dpi as the baseline where 1 dp equals 1 px; for example 40 dp at
        // densityDpi 320 gives 40 × 2 = 80 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 80 px at densityDpi 240 gives 80 / 1.5 ≈ 53.3 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    private void refreshScreen() {

        // Clearing the current screen first makes addPreferencesFromResource build a new hierarchy
        // instead of merging the resource into the existing one, which would duplicate the items.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.layout.preferences_main);

    }

    private void setPreferenceSummary(String key, String summary) {
        
        // The key must exist in the loaded hierarchy; findPreference returns null otherwise, and
        // setSummary would then throw a NullPointerException.
        final Preference customPref = findPreference(key);
        
        customPref.setSummary(summary);
        
    }

    public static Boolean getShowAlbum(Context context){

        // The getters share one pattern: look up the key name from a string resource, read the
        // default SharedPreferences, and fall back to a per-key default. Here an unset value means
        // the album is hidden.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_show_album), false);

    }

    public static Boolean getShowProgressText(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_show_progress_text), true);

    }

    public static Boolean getShowProgressBar(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_show_progress_bar), true);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static Boolean getShowArtist(Context context) {

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_show_artist), true);

    }

    public static Boolean getShowTrack(Context context) {

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_show_track), true);

    }

    public static Boolean getShowCurrentApp(Context context) {

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_show_current_app), true);

    }

    public static Integer getScreenTimeOutSeconds(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The timeout is stored as a string, as list preferences store their values, and parsed
        // here. An unset key gives 0, and a stored value that is not a whole number makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(mSharedPreferences.getString(context.getResources().getString(R.string.key_screen_timeout), "0"));

    }

    public static Boolean getDisplayPersistentNotification(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // This key comes from MBConstants, not from a string resource. The getter and setter must
        // use the same constant.
        return mSharedPreferences.getBoolean(MBConstants.display_persistent_notification_key_new, false);

    }

    public static void setDisplayPersistentNotification(Context context, Boolean persistent){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously and, while this activity is registered, triggers
        // onSharedPreferenceChanged; the Boolean is unboxed, so passing null throws.
        mSharedPreferences.edit().putBoolean(MBConstants.display_persistent_notification_key_new, persistent).commit();

    }

    public static Boolean getDisplayNotification(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(MBConstants.display_notification_key, true);

    }

    public static void setDisplayNotification(Context context, Boolean display){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(MBConstants.display_notification_key, display).commit();

    }

    public static Boolean getVibrateOnAction(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_vibrate_on_action), false);

    }

    public static Boolean getBlackDuringAmbientMode(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_black_during_ambient_mode), true);

    }

    public static Boolean getNightMode(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_night_mode), false);

    }

    public static void setCachedCurrentVolume(Context context, Integer volume){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The volume is cached under an MBConstants key, not a string resource. putInt unboxes the
        // Integer, so null throws, and getCachedCurrentVolume returns 0 until a value is stored.
        mSharedPreferences.edit().putInt(MBConstants.volume_adjust_key, volume).commit();

    }

    public static Integer getCachedCurrentVolume(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getInt(MBConstants.volume_adjust_key, 0);

    }

    public static Integer getClockDisplayOption(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored as a string like the other list values; with nothing stored, the option is 2.
        return Integer.parseInt(mSharedPreferences.getString(context.getResources().getString(R.string.key_clock_display_options), "2"));

    }

    public static Boolean getStopProgressWhenLookingAway(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_stop_progress_on_inactivity), true);

    }

    public static Boolean getHasLightSensor(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_has_light_sensor), false);

    }

    public static void setHasLightSensor(Context context, Boolean hasSensor){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Written under the same resource key that getHasLightSensor reads, so the pair stays in
        // step.
        mSharedPreferences.edit().putBoolean(context.getResources().getString(R.string.key_has_light_sensor), hasSensor).commit();

    }

    public static Boolean getUseProgressCounter(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_progress_runnable), true);

    }

    public static void setForceRoundDisplay(Context context, Boolean force){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // force_round_display_key is shared with getForceRoundDisplay below, where an unset value
        // reads as false.
        mSharedPreferences.edit().putBoolean(MBConstants.force_round_display_key, force).commit();

    }

    public static Boolean getForceRoundDisplay(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(MBConstants.force_round_display_key, false);

    }

    public static Integer getSwipeSensitivityOption(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return Integer.parseInt(mSharedPreferences.getString(context.getResources().getString(R.string.key_swipe_sensitivity), "1"));

    }

    public static Integer getMediaInfoBackgroundPercentTransparent(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The transparency percentage is stored as a string; with nothing stored it reads as 90.
        return Integer.parseInt(mSharedPreferences.getString(context.getResources().getString(R.string.key_media_info_background_alpha), "90"));

    }

    public static Boolean getBlackWhenLookingAway(Context context){

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_black_look_away), false);

    }

    public static Integer getButtonAction(Context context, String key){

        // The caller supplies the preference key directly, so one method serves every button. A
        // missing key yields action 0, and a stored value that is not numeric throws
        // NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0"));

    }


}
