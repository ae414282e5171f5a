/*
 * Drives the phone's services and receivers through the events that start them. These are
 * NLService notification, session and remote-controller callbacks, MainService commands and
 * play-state timing, ExternalActionReceiver requests, and the TaskerPluginActivity result together
 * with the bundle Tasker fires back. Before each test, begin() fills the static app field and
 * starts the test host's listeners. Each test then saves an app list with control(), raises one
 * event and settles the host. It asserts on stored settings, broadcasts, started activities,
 * posted notifications or a launched WearActivity's views. PhoneServicesRulesTest shares the
 * static helpers and package constants at the end through a static import.
 */
package ca.garbenia.musicbossforwear;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's services and receivers (JOBS S1, S2, S6, S8), each started by the event the system
 * or another app sends, with both listener services running so the watch side takes the result.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneServicesTest {
    /**
     * Packages used as listed apps. MAPS is the real Maps package name because the rules tests
     * show a separate switch setting and a different text order for it.
     */
    static final String PLAYER = "com.example.player";
    static final String RADIO = "com.example.radio";
    static final String MAPS = "com.google.android.apps.maps";

    /**
     * Static so the static helpers can reach it; begin() sets it again for each test.
     */
    static Application app;

    @Before
    public void startLink() {
        begin();
    }

    // ---------------------------------------------------------------- S2 NLService

    @Test
    public void controlledAppNotificationShowsItsTextsOnTheWatch() throws Exception {
        PInfo player = app(PLAYER);
        // The notification track data method must be on for the notification's texts to be used.
        player.setUseNotificationTrackDataMethod(true);
        control(player);
        // The watch activity is launched and settled before the notification, so it is running
        // when the update arrives.
        WearActivity watch = TestHost.launch(WearActivity.class);
        TestHost.settle();

        listener().onNotificationPosted(posted(PLAYER, "Track One", "Artist One", "Album One"));
        TestHost.settle();

        assertEquals("Track One", ((TextView) watch.findViewById(R.id.tv_track)).getText().toString());
        assertEquals("Artist One", ((TextView) watch.findViewById(R.id.tv_artist)).getText().toString());
    }

    @Test
    public void listedAppNotificationLaunchesWatchAppWhilePlaying() throws Exception {
        PInfo radio = app(RADIO);
        radio.setAutoLaunchWearApp(true);
        radio.setAutoLaunchWearAppRequiresPlayingState(true);
        control(app(PLAYER), radio);
        // Music is active, which meets Radio's condition of launching only while playing.
        musicActive(true);

        listener().onNotificationPosted(posted(RADIO));
        // Settles for 1000 ms because the launch may come after a delay.
        TestHost.settleFor(1000);

        assertWatchAppLaunched(true);
    }

    @Test
    public void listedAppNotificationSwitchesControlledAppWhenAutoSwitchIsOn() throws Exception {
        control(app(PLAYER), app(RADIO));
        PreferenceActivity.setAutoSwitchToNewApp(app, true);

        listener().onNotificationPosted(posted(RADIO));
        TestHost.settle();

        assertEquals(RADIO, PreferenceActivity.getCurrentRespondingAppPackage(app));
        assertEquals(RADIO, PersistenceHelper.getCurrentRespondingAppPackage(app)); // the watch's app list
    }

    @Test
    public void otherAppNotificationClosesWatchAppWhenSettingIsOn() throws Exception {
        control(app(PLAYER));
        // The chat app is not in the list, so with this setting on its notification is expected to
        // finish the watch activity.
        setting(R.string.key_close_wear_app_on_non_mb_app_notification_posted, true);
        WearActivity watch = TestHost.launch(WearActivity.class);
        TestHost.settle();

        listener().onNotificationPosted(posted("com.example.chat"));
        TestHost.settle();

        assertTrue(watch.isFinishing());
    }

    @Test
    public void controlledAppNotificationConnectsDefaultCastDevice() throws Exception {
        PInfo player = app(PLAYER);
        player.setAutoConnectToChromecast(true);
        control(player);
        // Clears earlier broadcasts, so a CONNECT broadcast found afterwards came from this
        // notification.
        shadowOf(app).clearBroadcastIntents();

        listener().onNotificationPosted(posted(PLAYER));
        TestHost.settle();

        assertNotNull(last("ca.garbenia.musicbossforwear.CONNECT_TO_DEFAULT_CHROMECAST"));
    }

    @Test
    public void activeMediaSessionChangeSwitchesControlledApp() throws Exception {
        control(app(PLAYER), app(RADIO));
        PreferenceActivity.setAutoSwitchToNewApp(app, true);
        // Creates the listener so that it is running when the session change arrives; the returned
        // service is not needed.
        listener();

        activeSession(RADIO);
        TestHost.settle();

        assertEquals(RADIO, PreferenceActivity.getCurrentRespondingAppPackage(app));
    }

    @Test
    public void checkForCurrentAppNotificationRereadsIt() throws Exception {
        PInfo player = app(PLAYER);
        player.setUseNotificationTrackDataMethod(true);
        control(player);
        NLService listener = listener();
        // Adds the notification to the active list without calling onNotificationPosted, so only
        // the CHECK broadcast below can make the listener read it.
        shadowOf(listener).addActiveNotification(posted(PLAYER, "Shown Track", "Shown Artist"));
        WearActivity watch = TestHost.launch(WearActivity.class);
        TestHost.settle();

        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.CHECK_FOR_CURRENT_APP_NOTIFICATION"));
        TestHost.settle();

        assertEquals("Shown Track", ((TextView) watch.findViewById(R.id.tv_track)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void remoteControllerMetadataArtAndPlayStateReachTheWatch() throws Exception {
        PInfo player = app(PLAYER);
        player.setUseRemoteController(true);
        player.setDisplayMediaProgress(true);
        player.setCaptureLockScreenMediaData(true);
        control(player);
        NLService listener = listener();
        Bitmap art = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.rgb(40, 50, 70));

        // The duration goes in as 215000 ms and is expected back cached as 215, in seconds.
        listener.onClientMetadataUpdate(metadata(listener, "Remote Artist", "Remote Track", 215000, art));
        listener.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PAUSED, 0, 0, 0f);
        // The last state sent is playing, which the cache records as play state 1.
        listener.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING, 0, 30000, 1f);
        TestHost.settle();

        assertEquals("Remote Track", last("ca.garbenia.musicbossforwear.MEDIA_UPDATE").getStringExtra("current_track"));
        assertEquals(215L, (long) PersistenceHelper.getCachedDuration(app));
        // The expected colour comes from the same Palette call on the same bitmap. assertNotEquals
        // rules out a match on the default 0.
        int colour = Palette.generate(art).getDarkMutedColor(0);
        assertNotEquals(0, colour);
        assertEquals(colour, (int) PersistenceHelper.getCachedDominantColour(app));
        assertNotNull(PersistenceHelper.getCachedAlbumArt(app));
        assertEquals(1, PersistenceHelper.getCachedPlayState(app));
    }

    // ---------------------------------------------------------------- S1 MainService

    @Test
    public void mediaCommandBroadcastReachesControlledApp() throws Exception {
        control(app(PLAYER));
        mainService();
        // Clears earlier broadcasts, so the media-button count below covers only this command.
        shadowOf(app).clearBroadcastIntents();

        app.sendBroadcast(new Intent(MBConstants.MEDIA_COMMAND).putExtra("command", KeyEvent.KEYCODE_MEDIA_NEXT));
        TestHost.settle();

        // The key code in the command's extra reaches Player as a down and up pair.
        assertMediaKeysSentTo(PLAYER, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Test
    public void pausedStateClosesWatchAppThenItsNotification() throws Exception {
        control(app(PLAYER));
        setting(R.string.key_close_when_media_paused_option, "30");
        mainService();
        WearActivity watch = TestHost.launch(WearActivity.class);
        TestHost.settle();
        // Runs the posts scheduled by the launch before the watch notification is posted and the
        // pause timer starts.
        TestHost.awaitScheduledPosts();
        WearNotificationManager.postWearableNotification(app, null, 0, false);

        MainService.broadcastPlayStateChangeForService(app, 0);
        // After the 30-second option runs out, the watch activity is finishing but its
        // notification is still up.
        TestHost.settleFor(30000);
        assertTrue(watch.isFinishing());
        assertFalse(watchNotifications().isEmpty());

        // About three seconds later, the notification is gone too.
        TestHost.settleFor(3000);
        assertTrue(watchNotifications().isEmpty());
    }

    @Test
    public void notificationActionsPlayPauseNextAndLaunchWatchApp() throws Exception {
        control(app(PLAYER));
        mainService();
        shadowOf(app).clearBroadcastIntents();

        app.sendBroadcast(new Intent(MBConstants.NOTIFICATION_PLAY_PAUSE));
        TestHost.settle();
        assertMediaKeysSentTo(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

        // Clears broadcasts again, so the earlier play-pause pair does not break the count of two.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(MBConstants.NOTIFICATION_NEXT));
        TestHost.settle();
        assertMediaKeysSentTo(PLAYER, KeyEvent.KEYCODE_MEDIA_NEXT);

        // Started activities are tracked apart from broadcasts, so nothing needs clearing before
        // the launch check.
        app.sendBroadcast(new Intent(MBConstants.NOTIFICATION_LAUNCH_MB_WATCH_APP));
        TestHost.settle();
        assertWatchAppLaunched(true);
    }

    @Test
    public void ratingSupportedReachesTheWatchWithTheSongRating() throws Exception {
        PInfo player = app(PLAYER);
        player.setSupportsRating(true);
        control(player);
        // The session with its thumb-up rating exists before the listener and MainService are
        // created, so both can find it.
        MediaController session = activeSession(PLAYER);
        shadowOf(session).setMetadata(new android.media.MediaMetadata.Builder()
                .putRating(android.media.MediaMetadata.METADATA_KEY_USER_RATING, android.media.Rating.newThumbRating(true))
                .build());
        listener();
        mainService();

        app.sendBroadcast(new Intent(MBConstants.SEND_RATING_SUPPORTED));
        TestHost.settle();

        assertTrue(PersistenceHelper.getCurrentAppSupportsRating(app));
        // A thumb-up rating is stored as RATED_THUMB_UP.
        assertEquals(MBConstants.RATED_THUMB_UP, PersistenceHelper.getCurrentSongRating(app));
    }

    // ---------------------------------------------------------------- S6 ExternalActionReceiver

    @Test
    public void requestCurrentAppIsAnswered() throws Exception {
        control(app(PLAYER));
        shadowOf(app).clearBroadcastIntents();

        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REQUEST_CURRENT_APP"));
        TestHost.settle();

        Intent answer = last(MBConstants.currentAppBroadcast);
        assertEquals(PLAYER, answer.getStringExtra("app_package"));
        // The answer carries the name app() gives, which is the package plus " name".
        assertEquals(PLAYER + " name", answer.getStringExtra("app_name"));
    }

    @Test
    public void requestAppListIsSentToCatapult() throws Exception {
        control(app(PLAYER), app(RADIO));
        // Catapult is installed, so the list is sent addressed to it and holds the saved packages
        // in list order.
        install("com.example.android.catapult");

        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REQUEST_APP_LIST"));
        TestHost.settle();

        Intent list = last("ca.garbenia.musicbossforwear.MB_APP_LIST");
        assertEquals("com.example.android.catapult", list.getPackage());
        assertEquals(Arrays.asList(PLAYER, RADIO), list.getStringArrayListExtra("app_list"));
    }

    @Test
    public void retuneVolumeChangeReachesTheWatch() throws Exception {
        app.sendBroadcast(new Intent("com.squallydoc.retune.intent.volume_changed").putExtra("volume", 42));
        TestHost.settle();

        // The volume extra, 42, is cached as the current volume.
        assertEquals(42, (int) PreferencesMain.getCachedCurrentVolume(app));
    }

    // ---------------------------------------------------------------- S8 TaskerPluginActivity

    @Test
    public void taskerPluginChoiceReturnsBlurbAndBundleThatTaskerFiresBack() throws Exception {
        control(app(PLAYER), app(RADIO));

        // Position 2 on the app spinner gives Radio, the second saved app, as the blurb shows.
        Intent result = taskerChoice(false, 2);
        assertEquals("Change App: " + RADIO + " name", result.getStringExtra(MBConstants.TASKER_BLURB));
        // Fires the returned bundle back, as Tasker would, which is expected to make Radio the
        // controlled app.
        fire(result.getBundleExtra(MBConstants.TASKER_BUNDLE));
        TestHost.settle();
        assertEquals(RADIO, PreferenceActivity.getCurrentRespondingAppPackage(app));

        // On the watch-action spinner, position 1 is launch and position 2 is close.
        result = taskerChoice(true, 1);
        assertEquals("Launch Wear App", result.getStringExtra(MBConstants.TASKER_BLURB));
        // Clears started activities, so only a launch caused by the fired bundle counts.
        shadowOf(app).clearNextStartedActivities();
        fire(result.getBundleExtra(MBConstants.TASKER_BUNDLE));
        TestHost.settle();
        assertWatchAppLaunched(true);

        result = taskerChoice(true, 2);
        assertEquals("Close Wear App", result.getStringExtra(MBConstants.TASKER_BLURB));
        WearActivity watch = TestHost.launch(WearActivity.class);
        TestHost.settle();
        fire(result.getBundleExtra(MBConstants.TASKER_BUNDLE));
        TestHost.settle();
        assertTrue(watch.isFinishing());
    }

    // ---------------------------------------------------------------- helpers shared with the rules

    static void begin() {
        // Refreshes the static app for this test and starts the listeners, so the watch side takes
        // each result.
        app = RuntimeEnvironment.getApplication();
        TestHost.startListeners();
    }

    static PInfo app(String pkg) {
        // The name is the package plus " name", and every flag starts false.
        return new PInfo(pkg + " name", pkg, "1", 1, false, false, false, false, false, false);
    }

    /** Saves the list file and makes the first app the controlled one, as MainActivity does. */
    static void control(PInfo... apps) throws Exception {
        // Needs at least one app. Callers change a PInfo and call this again to store the change
        // in both the file and the current-app settings.
        apps[0].setPreferredStatus(true);
        FileIOService.saveUserAppListToFile(new ArrayList<>(Arrays.asList(apps)), app);
        PreferredAppManager.saveCurrentRespondingApp(apps[0], app);
    }

    /**
     * Resolves the key's string resource. A Boolean is stored as a boolean; any other value is
     * cast to String, so other types throw.
     */
    static void setting(int key, Object value) {
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        (value instanceof Boolean ? edit.putBoolean(app.getString(key), (Boolean) value)
                : edit.putString(app.getString(key), (String) value)).commit();
    }

    static void musicActive(boolean active) {
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(active);
    }

    static NLService listener() {
        // Only onCreate has run on the listener; the tests call its callbacks directly.
        return Robolectric.buildService(NLService.class).create().get();
    }

    static MainService mainService() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
    }

    /** A notification with a custom view whose text views hold the given lines, as players post. */
    static StatusBarNotification posted(String pkg, String... lines) {
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.custom_toast_layout);
        // Lines fill these views in order, so at most four lines fit; a fifth would overrun the
        // array, and with no lines every view stays empty.
        int[] ids = {android.R.id.title, android.R.id.text1, android.R.id.text2, android.R.id.summary};
        for (int i = 0; i < lines.length; i++) {
            views.setTextViewText(ids[i], lines[i]);
        }
        Notification notification = new Notification.Builder(app, "media")
                .setSmallIcon(R.drawable.ic_play).setCustomContentView(views).build();
        // Notification id 1 with no tag, and the package given as both package and op package.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0);
    }

    /** Makes a session of the package the only active one, as the system reports it. */
    static MediaController activeSession(String pkg) {
        MediaController controller = new MediaSession(app, pkg).getController();
        shadowOf(controller).setPackageName(pkg);
        ShadowMediaSessionManager sessions = Shadow.extract(app.getSystemService(Context.MEDIA_SESSION_SERVICE));
        // Clears the existing controllers first, so the new session is the only active one.
        sessions.clearControllers();
        sessions.addController(controller);
        return controller;
    }

    static RemoteController.MetadataEditor metadata(NLService listener, String artist, String track, long duration, Bitmap art) {
        // The keys are the metadata key constants written as strings; the duration is in ms.
        Bundle values = new Bundle();
        values.putString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST), artist);
        values.putString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE), track);
        values.putLong(String.valueOf(MediaMetadataRetriever.METADATA_KEY_DURATION), duration);
        values.putParcelable(String.valueOf(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK), art);
        return new RemoteController(app, listener).new MetadataEditor(values, 0L) {
        };
    }

    /** Tasker fires the saved bundle at the plugin's receiver. */
    static void fire(Bundle saved) {
        app.sendBroadcast(new Intent(MBConstants.taskerPluginAction).putExtra(MBConstants.TASKER_BUNDLE, saved));
    }

    static Intent taskerChoice(boolean watchAction, int position) {
        // Opens the plugin for editing, picks a spinner item, and expects that choice alone to
        // finish the activity with RESULT_OK and a result intent.
        TaskerPluginActivity edit = Robolectric.buildActivity(TaskerPluginActivity.class,
                new Intent(MBConstants.TASKER_EDIT_SETTING)).setup().get();
        TestHost.settle();
        Spinner spinner = edit.findViewById(watchAction ? R.id.sp_tasker_launch_close_list : R.id.sp_tasker_app_list);
        spinner.setSelection(position);
        TestHost.settle();
        assertTrue(edit.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
        return shadowOf(edit).getResultIntent();
    }

    static void install(String pkg) {
        // Registers a bare package, enough for a lookup by package name to find it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static void assertWatchAppLaunched(boolean launched) {
        // Takes the next started activity, which also removes it. A launch must be a launcher
        // intent aimed at the app's own package.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (!launched) {
            assertNull(started);
            return;
        }
        assertNotNull(started);
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(app.getPackageName(), started.getPackage());
    }

    static void assertMediaKeysSentTo(String pkg, int keyCode) {
        // Expects exactly two media-button broadcasts to the package, a key down followed by a key
        // up with the same code.
        List<Intent> keys = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                keys.add(intent);
            }
        }
        assertEquals(2, keys.size());
        for (int i = 0; i < 2; i++) {
            KeyEvent event = keys.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(pkg, keys.get(i).getPackage());
            assertEquals(keyCode, event.getKeyCode());
            assertEquals(i == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, event.getAction());
        }
    }

    static Intent last(String action) {
        // Keeps the newest broadcast with the action, or null when none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    static List<Notification> watchNotifications() {
        // Every notification now posted; the pause tests use it to see whether the watch
        // notification is still up.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
