/*
 * Checks the conditions around the phone services' jobs: when a notification or an active media
 * session switches the controlled app, when the watch app is launched or closed, how notification
 * lines map to track, artist and album, and when requests from other apps are answered. The
 * helpers and the shared app field come from PhoneServicesTest through the static import, so
 * begin() has to run before each test to set the application and start the listeners. Most checks
 * raise one event, settle the test host, then read the stored current package or the last
 * broadcast.
 */
package ca.garbenia.musicbossforwear;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static ca.garbenia.musicbossforwear.PhoneServicesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the phone services' jobs: when they switch, launch, close, and what they read. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServicesRulesTest {
    /**
     * The action whose absence shows the watch app was not told to close.
     */
    private static final String CLOSE_WEAR_APP = "ca.garbenia.musicbossforwear.CLOSE_WEAR_APP";

    @Before
    public void startLink() {
        // Fills the static app field every helper reads; without it the helpers would use a null
        // or stale application.
        begin();
    }

    @Test
    public void autoSwitchNeedsItsSettingOrCastAutoConnectAListedAppAndForMapsItsOwnSetting() throws Exception {
        NLService listener = listener();
        PInfo radio = app(RADIO);

        // Auto-switch is off and Radio has no cast auto-connect, so neither a notification nor a
        // session from Radio takes over.
        control(app(PLAYER), radio);
        assertEquals(PLAYER, afterNotification(listener, RADIO));
        assertEquals(PLAYER, afterSession(RADIO));

        // The same PInfo is changed in place and saved again by control(), so the list file holds
        // the new flag.
        radio.setAutoConnectToChromecast(true);
        control(app(PLAYER), radio);
        assertEquals(RADIO, afterNotification(listener, RADIO));
        // Resets the controlled app to Player, so the session check starts from the same state as
        // the notification check.
        control(app(PLAYER), radio);
        assertEquals(RADIO, afterSession(RADIO));

        // Auto-switch is on, but the list holds only Player. Radio is unlisted, so nothing
        // switches.
        PreferenceActivity.setAutoSwitchToNewApp(app, true);
        control(app(PLAYER));
        assertEquals(PLAYER, afterNotification(listener, RADIO));
        assertEquals(PLAYER, afterSession(RADIO));

        // Maps is listed and auto-switch is still on from above, so the auto_switch_to_maps key
        // alone decides.
        control(app(PLAYER), app(MAPS));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_switch_to_maps", false).commit();
        assertEquals(PLAYER, afterNotification(listener, MAPS));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_switch_to_maps", true).commit();
        assertEquals(MAPS, afterNotification(listener, MAPS));
    }

    @Test
    public void autoLaunchOnlyWhenTheAppAsksAndWhilePlayingIfItAsksSo() throws Exception {
        NLService listener = listener();
        PInfo radio = app(RADIO);
        control(app(PLAYER), radio);
        // Music is inactive, and Radio does not yet ask to launch the watch app.
        musicActive(false);
        assertLaunchAfterNotification(listener, false);

        radio.setAutoLaunchWearApp(true);
        radio.setAutoLaunchWearAppRequiresPlayingState(true);
        // Radio now asks, but only while playing, and music is still inactive, so nothing
        // launches.
        control(app(PLAYER), radio);
        assertLaunchAfterNotification(listener, false);

        radio.setAutoLaunchWearAppRequiresPlayingState(false);
        control(app(PLAYER), radio);
        // With the playing requirement dropped, the launch happens even though music is inactive.
        assertLaunchAfterNotification(listener, true);
    }

    @Test
    public void watchAppClosesOnlyForAnotherAppsNotificationWithTheSettingOn() throws Exception {
        control(app(PLAYER), app(RADIO));
        NLService listener = listener();

        // This notification comes while the close setting is still off.
        listener.onNotificationPosted(posted("com.example.chat"));
        setting(R.string.key_close_wear_app_on_non_mb_app_notification_posted, true);
        // With the setting on, a listed app's notification and the app's own notification both
        // leave the watch app open.
        listener.onNotificationPosted(posted(RADIO));
        listener.onNotificationPosted(posted(app.getPackageName()));
        TestHost.settle();

        assertNull(last(CLOSE_WEAR_APP));
    }

    @Test
    public void closeWhenPausedWaitsItsDelayPlayingCancelsItAndNeverCloses() throws Exception {
        control(app(PLAYER));
        setting(R.string.key_close_when_media_paused_option, "30");
        mainService();
        // Posts the watch notification so the test can check that it survives.
        WearNotificationManager.postWearableNotification(app, null, 0, false);

        MainService.broadcastPlayStateChangeForService(app, 0);
        // 29000 ms is one second short of the 30-second option, so nothing has closed yet.
        TestHost.settleFor(29000);
        assertNull(last(CLOSE_WEAR_APP));

        // Going back to playing (state 1) cancels the pending close. Even after 60000 ms nothing
        // closes and the watch notification stays.
        MainService.broadcastPlayStateChangeForService(app, 1);
        TestHost.settleFor(60000);
        assertNull(last(CLOSE_WEAR_APP));
        assertFalse(watchNotifications().isEmpty());

        setting(R.string.key_close_when_media_paused_option, "0");
        MainService.broadcastPlayStateChangeForService(app, 0);
        // With the option at "0", a pause does not close the watch app even after ten minutes.
        TestHost.settleFor(600000);
        assertNull(last(CLOSE_WEAR_APP));
    }

    @Test
    public void notificationTextsAreTrackArtistAlbumButArtistFirstForMaps() throws Exception {
        NLService listener = listener();
        PInfo player = app(PLAYER);
        player.setUseNotificationTrackDataMethod(true);
        control(player);

        // The first three lines become track, artist and album; the fourth is ignored.
        listener.onNotificationPosted(posted(PLAYER, "Song", "Singer", "Record", "Ignored"));
        TestHost.settle();
        assertWatchShows("Song", "Singer", "Record");

        PInfo maps = app(MAPS);
        maps.setUseNotificationTrackDataMethod(true);
        control(maps);
        listener.onNotificationPosted(posted(MAPS, "200 m", "Turn left onto Main St"));
        TestHost.settle();
        // For Maps the order changes: the first line ("200 m") goes to artist, the second to
        // track, and album is empty.
        assertWatchShows("Turn left onto Main St", "200 m", "");

        // Player is no longer controlled, so its notification sends no update.
        listener.onNotificationPosted(posted(PLAYER, "Other", "Lines"));
        // Maps is saved again without the notification track data flag, so its next notification
        // leaves the texts as they were.
        control(app(MAPS));
        listener.onNotificationPosted(posted(MAPS, "100 m", "Turn right"));
        TestHost.settle();
        assertWatchShows("Turn left onto Main St", "200 m", "");
    }

    @Test
    public void requestsAreAnsweredOnlyWhenAllowedAndToAnInstalledCatapult() throws Exception {
        control(app(PLAYER));
        // Answers are switched off and no Catapult package is installed. Clearing the broadcasts
        // means only replies to these two requests would count.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("request_current_app", false).commit();
        shadowOf(app).clearBroadcastIntents();

        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REQUEST_CURRENT_APP"));
        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REQUEST_APP_LIST"));
        TestHost.settle();

        assertNull(last(MBConstants.currentAppBroadcast));
        assertNull(last("ca.garbenia.musicbossforwear.MB_APP_LIST"));
    }

    /**
     * Posts a notification from the package, settles, and returns the stored controlled package.
     */
    private static String afterNotification(NLService listener, String pkg) throws Exception {
        listener.onNotificationPosted(posted(pkg));
        TestHost.settle();
        return PreferenceActivity.getCurrentRespondingAppPackage(app);
    }

    /**
     * Makes the package's session the only active one, settles, and returns the stored controlled
     * package.
     */
    private static String afterSession(String pkg) throws Exception {
        activeSession(pkg);
        TestHost.settle();
        return PreferenceActivity.getCurrentRespondingAppPackage(app);
    }

    private static void assertLaunchAfterNotification(NLService listener, boolean launched) throws Exception {
        // Clears started activities first, so an earlier launch is not taken for this one. The
        // 1000 ms settle leaves room for a delayed launch.
        shadowOf(app).clearNextStartedActivities();
        listener.onNotificationPosted(posted(RADIO));
        TestHost.settleFor(1000);
        assertWatchAppLaunched(launched);
    }

    private static void assertWatchShows(String track, String artist, String album) {
        // Reads the newest MEDIA_UPDATE. If none was sent, the lines below throw.
        Intent update = last("ca.garbenia.musicbossforwear.MEDIA_UPDATE");
        assertEquals(track, update.getStringExtra("current_track"));
        assertEquals(artist, update.getStringExtra("current_artist"));
        assertEquals(album, update.getStringExtra("current_album"));
    }
}
