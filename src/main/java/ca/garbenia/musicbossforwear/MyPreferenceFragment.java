package ca.garbenia.musicbossforwear;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Adapter;

public class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "MyPreferenceFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
		Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Preference.OnPreferenceChangeListener listener = (Preference.OnPreferenceChangeListener) (getActivity());
                listener.onPreferenceChange(preference, newValue);
                WatchDisplayManager.updatePreferencesOnWatch(getActivity().getApplicationContext());
                setEnabledDisabledStates();
                updatePreferenceSummaries();
                return true;
			}
		};

		// Computes enabled states and summaries once on creation, before any change event arrives.
		setEnabledDisabledStates();
		updatePreferenceSummaries();

        // A launch carrying the notification_settings extra opens the notification sub-screen
        // directly. It does this by clicking its order position, which assumes order equals
        // position in the main screen.
        Intent i = getActivity().getIntent();
        if (i != null) {
            String s = i.getStringExtra(MBConstants.notification_settings);
            if (s != null && s.equals(MBConstants.notification_settings))
            {
                // Both keys must exist in the preferences XML, or this throws
                // NullPointerException.
                PreferenceScreen screen = (PreferenceScreen) findPreference("main_preferencescreen");
                int pos = findPreference("notification_screen").getOrder();
                screen.onItemClick(null, null, pos, 0);
            }
        }


	}

	@Override
	public void onResume() 
	{
        super.onResume();
        // Listening only between onResume and onPause keeps getActivity() non-null inside the
        // callback.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }    

	@SuppressWarnings("deprecation")
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
	    Log.i(TAG, "OnSharedPreferenceChanged in phone app");
	    // propagate changes made to a preference, on the phone, to the watch
        try
        {
            // If anything here fails, including a detached activity, the rest is skipped and only
            // the watch update may have happened.
            WatchDisplayManager.updatePreferencesOnWatch(getActivity().getApplicationContext());
            setEnabledDisabledStates();
            updatePreferenceSummaries();
        }
        catch (Exception e)
        {
            return;
        }
	}

    /**
     * Recursively searches the given screen (or the root screen if null) and its child screens
     * for the screen that holds the preference with the given key. Returns null if not found.
     *
     * !! Screen must be assigned the "key" attribute in the xml so the following works well.
     * @param key
     */

    private PreferenceScreen findPreferenceScreenForPreference(String key, PreferenceScreen screen)
    {
        // The search is depth-first in adapter order, so the first screen containing the key wins.
        if (screen == null)
            screen = this.getPreferenceScreen();

        Adapter ada = screen.getRootAdapter();

        // check the screen and all child screens for the preference
        for (int i = 0; i < ada.getCount(); i++)
        {
            // Every adapter item is cast to Preference. An item of another type throws
            // ClassCastException.
            String prefKey = ((Preference) ada.getItem(i)).getKey();
            if (prefKey != null && prefKey.equals(key))
                return screen;

            // search child screens
            if (ada.getItem(i).getClass().equals(PreferenceScreen.class))
            {
                PreferenceScreen result = findPreferenceScreenForPreference(key, (PreferenceScreen) ada.getItem(i));
                if (result != null)
                {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Clicks the preference's order value as a list position, so order and position in that screen
     * must agree.
     */
    private void openPreference(String key)
    {
        PreferenceScreen screen = findPreferenceScreenForPreference(key, null);
        if (screen != null)
            screen.onItemClick(null, null, findPreference(key).getOrder(), 0);
    }

    private final static String auto_switch_to_detected_app = "auto_switch_to_detected_app";

    /**
     * On SDK 18 and above, the auto_switch_to_detected_app preference is enabled only while
     * notification access is active.
     */
    private void setEnabledDisabledStates()
    {
        // Below SDK 18, the enabled state is left as the XML defines it.
        if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            if (!NLService.isNotificationAccessActive(getActivity().getApplicationContext()))
            {
                getPreferenceScreen().findPreference(auto_switch_to_detected_app).setEnabled(false);
            }
            else
            {
                getPreferenceScreen().findPreference(auto_switch_to_detected_app).setEnabled(true);
            }
        }
    }

    private void refreshScreen()
    {
        // Clearing the screen first makes addPreferencesFromResource build a fresh hierarchy
        // instead of adding to the current one.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.layout.preferences);
    }

    protected final static String broadcast_app_change = "broadcast_app_change";
    protected final static String request_current_app = "request_current_app";
    protected final static String volume_up_steps = "volume_up_steps";
    protected final static String volume_down_steps = "volume_down_steps";

    /**
     * Given a preference key, and a summary string, update the summary text for the provided key
     * @param key
     * @param summary
     */
    private void setPreferenceSummary(String key, String summary)
    {
        // findPreference returns null for an unknown key, so only keys defined in the XML may be
        // passed.
        Preference customPref = findPreference(key);
        customPref.setSummary(summary);
    }

    /**
     * Right now all preference summary management will be handled in this class. Only call directly when the preference changes.
     */
    private void updatePreferenceSummaries()
    {
        // handle the auto_switch_to_detected_app preference, as there is only one special case to worry about right now.
        if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            // Uses the same SDK and access check as setEnabledDisabledStates, so the summary
            // always matches the enabled state.
            if (!NLService.isNotificationAccessActive(getActivity().getApplicationContext()))
            {
                setPreferenceSummary(auto_switch_to_detected_app, getResources().getString(R.string.requires_na_jbmr2));
            }
            else
            {
                setPreferenceSummary(auto_switch_to_detected_app, getResources().getString(R.string.auto_switch_app));
            }
        }
    }

}
