/*
 * Checks three rules under the phone app's jobs inside Robolectric: the defaults
 * MainActivity.customizeAppSettings gives a PInfo by package, the hand-over of the preferred app
 * through PreferredAppManager, and the save and load round trip of the app list file through
 * FileIOService. All the tests share the Robolectric application and its default
 * SharedPreferences. A test that needs a list file writes it with saved() before calling the code
 * under test. Broadcasts the code sent are read back through sent(), which keeps only the newest
 * match.
 */
package ca.garbenia.musicbossforwear;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the phone app's jobs: per-package defaults, hand-over, the list file. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {

    /**
     * The Robolectric application, used as the Context for every call under test and for reading
     * broadcasts back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences of that application; tests write keys here that the code under test
     * is expected to read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Every entry gets the same version and flag values, so a flag a test asserts on comes from
     * the code under test or from an explicit setter.
     */
    private static PInfo entry(String label, String pkg) {
        return new PInfo(label, pkg, "1.0", 1, true, false, false, false, false, false);
    }

    /**
     * Writes the entries to the app list file and returns the same list, because
     * updatePreferredApp also takes the list itself.
     */
    private ArrayList<PInfo> saved(PInfo... apps) throws Exception {
        ArrayList<PInfo> list = new ArrayList<>(Arrays.asList(apps));
        FileIOService.saveUserAppListToFile(list, app);
        return list;
    }

    /**
     * Scans every broadcast sent so far and keeps the last match, so a repeated action counts as
     * its newest intent; returns null when none was sent.
     */
    private Intent sent(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void customizeAppSettingsGivesEachPackageItsDefaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();

        // Each call gets a fresh entry from entry(), so the flags asserted on come only from the
        // package-specific defaults.
        PInfo audible = activity.customizeAppSettings(entry("Audible", "com.audible.application"));
        assertTrue(audible.getReplaceNextPrevWFfwRwd() && audible.getDisplayMediaProgress());
        assertFalse(audible.getRequiresAltMediaMethod() || audible.getSimulateCurrentPosition());

        PInfo songza = activity.customizeAppSettings(entry("Songza", "com.ad60.songza"));
        assertTrue(songza.getRequiresAltMediaMethod() && songza.getDisplayMediaProgress()
                && songza.getSimulateCurrentPosition());

        PInfo youtube = activity.customizeAppSettings(entry("YouTube", "com.google.android.youtube"));
        assertTrue(youtube.getUseRemoteController() && youtube.getRequiresWakeForRemote()
                && youtube.getDisplayMediaProgress());

        PInfo movies = activity.customizeAppSettings(entry("Google Play Movies & TV", "com.google.android.videos"));
        // The label is also shortened: "Google Play Movies & TV" comes back as "Play Movies & TV".
        assertEquals("Play Movies & TV", movies.getAppName());
        assertTrue(movies.getUseRemoteController());
        assertFalse(movies.getRequiresWakeForRemote());

        PInfo music = activity.customizeAppSettings(entry("Google Play Music", "com.google.android.music"));
        assertEquals("Play Music", music.getAppName());
        assertTrue(music.getSupportsRating() && music.getAutoLaunchWearAppRequiresPlayingState()
                && music.getDisplayMediaProgress());

        // An unknown package keeps its label; of the flags checked, only lock-screen capture is
        // on.
        PInfo other = activity.customizeAppSettings(entry("Other", "com.example.other"));
        assertTrue(other.getCaptureLockScreenMediaData());
        assertFalse(other.getRequiresWakeForRemote() || other.getDisplayMediaProgress() || other.getSupportsRating()
                || other.getUseRemoteController() || other.getReplaceNextPrevWFfwRwd());
        assertEquals("Other", other.getAppName());
    }

    @Test
    public void preferredAppHandOverStoresTheNewAppAndAnnouncesIt() throws Exception {
        // Alpha is marked preferred as well, so the hand-over must clear the old flag as well as
        // set the new one.
        PInfo alpha = entry("Alpha", "com.example.alpha");
        alpha.setPreferredStatus(true);
        PInfo beta = entry("Beta", "com.example.beta");
        beta.setPreferredStatus(true);
        beta.setAutoConnectToChromecast(true);
        beta.setEmulateHWVolume(true);
        beta.setUseNotificationTrackDataMethod(true);
        beta.setSupportsRating(true);
        ArrayList<PInfo> list = saved(alpha, beta, entry("Gamma", "com.example.gamma"));
        // Turns on broadcast_app_change before the hand-over, so the current-app announcement
        // checked below is expected to go out.
        prefs.edit().putBoolean("broadcast_app_change", true).commit();

        // Index 1 of the list is Beta.
        PreferredAppManager.updatePreferredApp(app, 1, list);

        ArrayList<PInfo> file = FileIOService.loadUserAppListFromFile(app);
        // Only Beta stays preferred in the saved file. Alpha's earlier flag is cleared.
        assertFalse(file.get(0).getIsPreferedApp() || file.get(2).getIsPreferedApp());
        assertTrue(file.get(1).getIsPreferedApp());
        assertEquals("com.example.beta", PreferenceActivity.getCurrentRespondingAppPackage(app));
        assertEquals("Beta", PreferenceActivity.getCurrentRespondingAppName(app));
        // The four flags set on Beta show up as the current-app settings: emulateHWVolume as
        // alternate volume and the notification track data method as the notification track
        // method.
        assertTrue(PreferenceActivity.getCurrentAppRequiresAlternateVolume(app)
                && PreferenceActivity.getCurrentAppRequiresNotificationTrackMethod(app)
                && PreferenceActivity.getCurrentAppSupportsRating(app)
                && PreferenceActivity.getCurrentAppAutoConnectToChromecast(app));
        assertNotNull(sent("ca.garbenia.musicbossforwear.UPDATE_PREFERRED_APP_DISPLAY"));
        assertNotNull(sent("ca.garbenia.musicbossforwear.CONNECT_TO_DEFAULT_CHROMECAST"));
        Intent announced = sent(MBConstants.currentAppBroadcast);
        assertEquals("com.example.beta", announced.getStringExtra(MBConstants.currentAppBroadcastExtraPackage));
        assertEquals("Beta", announced.getStringExtra(MBConstants.currentAppBroadcastExtraName));
        String check = "ca.garbenia.musicbossforwear.CHECK_FOR_CURRENT_APP_NOTIFICATION";
        // The check for the current app's notification is not sent at once. After 2500 ms of
        // simulated time it goes out, addressed to the app's own package.
        assertNull(sent(check));
        TestHost.settleFor(2500);
        assertEquals("ca.garbenia.musicbossforwear", sent(check).getPackage());

        // By package: an unknown one changes nothing; a listed one takes over.
        PreferredAppManager.switchToAppWithPackage("com.example.unknown", app);
        // Beta is still the current app.
        assertEquals("com.example.beta", PreferenceActivity.getCurrentRespondingAppPackage(app));
        PreferredAppManager.switchToAppWithPackage("com.example.gamma", app);
        assertEquals("Gamma", PreferredAppManager.getUserSelectedApp(app).getAppName());
        // Gamma was built without setters, so alternate volume reads false: the new app's settings
        // replace Beta's rather than merging with them.
        assertFalse(PreferenceActivity.getCurrentAppRequiresAlternateVolume(app));
    }

    @Test
    public void listFileRoundTripKeepsFlagsAndDefaultsMissingOnes() throws Exception {
        // With no list file saved, loading gives an empty list rather than null.
        assertTrue(FileIOService.loadUserAppListFromFile(app).isEmpty());

        PInfo kept = entry("Player", "com.example.player");
        kept.setDisplayMediaProgress(true);
        kept.setReplaceNextPrevWFfwRwd(true);
        kept.setRequiresWakeForRemote(true);
        // Entries written before these flags existed come back with them null.
        PInfo old = entry("Google Play Music", "com.google.android.music");
        old.setSupportsRating(null);
        old.setAutoConnectToChromecast(null);
        old.setAutoLaunchWearApp(null);
        old.setAutoLaunchWearAppRequiresPlayingState(null);
        PInfo older = entry("Radio", "com.example.radio");
        older.setSupportsRating(null);
        saved(kept, old, older);
        // Marks Google Play Music as the controlled app, so loading the list is also expected to
        // refresh its stored current-app settings, as the last two asserts check.
        prefs.edit().putString("current_responding_app_package", "com.google.android.music").commit();

        ArrayList<PInfo> loaded = FileIOService.loadUserAppListFromFile(app);
        assertEquals(3, loaded.size());
        assertTrue(loaded.get(0).getDisplayMediaProgress() && loaded.get(0).getReplaceNextPrevWFfwRwd()
                && loaded.get(0).getRequiresWakeForRemote());
        assertFalse(loaded.get(0).getSimulateCurrentPosition());
        // Loading applies the package defaults to Google Play Music. It is renamed to "Play Music"
        // and gains rating support, while the flags left null come back false.
        assertEquals("Play Music", loaded.get(1).getAppName());
        assertTrue(loaded.get(1).getSupportsRating());
        assertFalse(loaded.get(1).getAutoConnectToChromecast() || loaded.get(1).getAutoLaunchWearApp()
                || loaded.get(1).getAutoLaunchWearAppRequiresPlayingState());
        // Radio has no rating default, so its null rating comes back false.
        assertFalse(loaded.get(2).getSupportsRating());
        // The controlled app's stored settings pick up the defaults.
        assertEquals("Play Music", PreferenceActivity.getCurrentRespondingAppName(app));
        assertTrue(PreferenceActivity.getCurrentAppSupportsRating(app));
    }
}
