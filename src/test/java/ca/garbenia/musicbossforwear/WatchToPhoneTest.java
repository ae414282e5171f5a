/*
 * Drives the watch activities under Robolectric with synthetic touches, stem keys, menu clicks and
 * speech results, and checks what the phone side then does to the player apps. Direct calls into
 * the phone-side services cover media keys, volume and wake locks. Results are read from two
 * recording lists: the static received list, filled by PlayerReceiver from broadcasts, and the
 * instance session list, filled by a proxy behind the player's media session binder. Each test
 * first sets up the phone with phoneControls, which makes the first app passed the controlled one.
 * It then acts on the watch and calls TestHost.settle or settleFor, which runs queued work and
 * advances the clock, before asserting. freshProcess wraps every test so static state never leaks
 * from one test to the next.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch's controls (gestures, stem buttons, menus, voice) followed over the phone-watch link to
 * what the phone did to the controlled player app; then the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchToPhoneTest {
    /**
     * Package names of the two player apps; phoneControls installs whichever a test passes, and
     * pressed() expects them as the target of package-addressed media buttons.
     */
    static final String PLAYER = "com.example.player";
    static final String OTHER = "com.example.other";
    /**
     * Preference key that the ambient test reads with getBooleanValue to see the watch's ambient
     * state as the app stores it.
     */
    static final String AMBIENT = "watch_in_ambient_mode_or_app_closed";
    /** What the player apps' receivers got: action, package or receiver, key action and code. */
    static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Application and one AudioManager serve both the phone side and the watch side here;
     * volume() and volume(int) read and set the music stream through this manager.
     */
    final AudioManager audio = app.getSystemService(AudioManager.class);
    /** What the phone sent to the player's media session. */
    final List<String> session = Collections.synchronizedList(new ArrayList<String>());

    /** The players' receiver: media buttons, volume intents, notification actions. */
    public static class PlayerReceiver extends BroadcastReceiver {
        /**
         * Records one line per broadcast in the static received list, because instances made by
         * the framework for manifest-registered receivers cannot reach a test instance. For a
         * key-down play/pause addressed to PLAYER the line reads the MEDIA_BUTTON action, then
         * "com.example.player 0 85".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // The target is the receiver class when the intent names a component, otherwise the
            // package it was limited to; with neither it becomes the string "null", as in the
            // EMULATE_HW_VOL_UP entry the volume test expects.
            String to = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getPackage();
            // Key action 0 is ACTION_DOWN and 1 is ACTION_UP, so each button press shows as two
            // entries; a broadcast without a key event gets no key part at all.
            received.add(intent.getAction() + " " + to + (key == null ? "" : " " + key.getAction() + " " + key.getKeyCode()));
            // Robolectric keeps one pending result per receiver object, which two ordered
            // broadcasts sent back to back share; take it over so that it is finished once.
            PendingResult result = goAsync();
            // goAsync gives null when no pending result is attached to this dispatch, so finish is
            // called only when there is one.
            if (result != null) {
                result.finish();
            }
        }
    }

    /**
     * Runs both before and after each test: TestHost.begin restarts the host, the static received
     * list is emptied, and the two static controller fields of NLService are nulled so a
     * controller from one test cannot serve the next.
     */
    @Before
    @After
    public void freshProcess() {
        TestHost.begin();
        received.clear();
        ReflectionHelpers.setStaticField(NLService.class, "mMediaController", null);
        ReflectionHelpers.setStaticField(NLService.class, "mRemoteController", null);
    }

    // ---------------------------------------------------------------- one test per job

    @Test
    public void gesturesOnWatchControlThePlayer() throws Exception {   // W2
        // A tap sends one play/pause (85) press to the player's package, and the toast shows the
        // play icon because the stream is not yet marked active.
        phoneControls(app(PLAYER, "Player"));
        WearActivity watch = watch();

        tap(watch);
        assertEquals(pressed(PLAYER, 85), received);
        assertEquals(R.drawable.ic_play, toastIcon());
        // Marking music active before the settle lets the phone report a playing state, so the
        // second tap's toast shows the pause icon.
        shadowOf(audio).setIsMusicActive(true);
        TestHost.settleFor(3000);   // the phone reports the play state it finds after a tap
        tap(watch);
        assertEquals(R.drawable.ic_pause, toastIcon());

        received.clear();
        // A left swipe (dx -100) sends next (87) and a right swipe previous (88), in the order the
        // swipes were made.
        swipe(watch, -100, 0);
        swipe(watch, 100, 0);
        assertEquals(pressed(PLAYER, 87, 88), received);

        // With no step setting, an upward swipe (negative dy) raises the stream by one, from 7 to
        // 8, and shows the circle at 8 * 100 / 15 = 53 percent, 15 being the stream maximum here.
        volume(7);
        swipe(watch, 0, -100);
        assertEquals(8, volume());
        assertEquals(View.VISIBLE, watch.findViewById(R.id.circle_progress_layout).getVisibility());
        assertEquals(8 * 100 / 15, circle(watch));
        swipe(watch, 0, 100);
        assertEquals(7, volume());

        // A double tap starts the app list, and a long press on the album art shows the dismiss
        // view.
        doubleTap(watch);
        assertEquals(MenuActivity.class.getName(), started());
        longPress(watch, 0, 0);
        assertEquals(View.VISIBLE, watch.findViewById(R.id.dismiss).getVisibility());
    }

    @Test
    public void tapReachesSessionOfRemoteControlledApp() throws Exception {   // S4
        // With the remote-controller option on, the tap reaches the session's sendMediaButton as a
        // down and an up of 85, and no receiver gets a broadcast.
        PInfo player = app(PLAYER, "Player");
        player.setUseRemoteController(true);
        phoneControls(player);
        playerSession();
        tap(watch());
        assertEquals(Arrays.asList("button 0 85", "button 1 85"), session);
        assertTrue(received.isEmpty());
    }

    @Test
    public void volumeSwipesJumpToMaxAndSilence() throws Exception {   // S5
        // A step setting of "7" goes straight to the ends: from 7 up lands on 15 (circle 100), and
        // from 15 down lands on 0 (circle 0), although 15 - 7 would be 8.
        phoneControls(app(PLAYER, "Player"));
        WearActivity watch = watch();
        setting("volume_up_steps", "7");
        setting("volume_down_steps", "7");
        volume(7);
        swipe(watch, 0, -100);
        assertEquals(15, volume());
        assertEquals(100, circle(watch));
        swipe(watch, 0, 100);
        assertEquals(0, volume());
        assertEquals(0, circle(watch));
    }

    @Test
    public void progressRequestLaunchAndAmbientGetTheirAnswers() throws Exception {   // S3
        // With progress display on, position 65000 ms shows as "01:05" and the 200000 ms duration
        // as "03:20"; the later state at 80000 ms shows as "01:20", so the position is read from
        // the controller again.
        PInfo player = app(PLAYER, "Player");
        player.setDisplayMediaProgress(true);
        phoneControls(player);
        MediaController controller = playerSession();
        shadowOf(controller).setPlaybackState(playing(65000));
        shadowOf(controller).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200000).build());
        TestHost.settle();

        WearActivity watch = TestHost.launch(WearActivity.class);   // asks for progress (11) at once
        TestHost.settle();
        assertEquals("01:05", text(watch, R.id.tvElapsedTime));
        assertEquals("03:20", text(watch, R.id.tvDuration));
        shadowOf(controller).setPlaybackState(playing(80000));
        TestHost.settleFor(2000);   // then tells the phone it launched (5)
        assertEquals("01:20", text(watch, R.id.tvElapsedTime));

        // Entering ambient sets the preference true; leaving clears it and fetches progress again,
        // so 90000 ms shows as "01:30". The opposite defaults given to getBooleanValue make each
        // check fail if the key were absent.
        watch.enterAmbient(null);
        TestHost.settle();
        assertTrue(PreferenceActivity.getBooleanValue(app, AMBIENT, false));
        shadowOf(controller).setPlaybackState(playing(90000));
        watch.exitAmbient();
        TestHost.settle();
        assertFalse(PreferenceActivity.getBooleanValue(app, AMBIENT, true));
        assertEquals("01:30", text(watch, R.id.tvElapsedTime));
    }

    @Test
    public void ratingMenuRatesThroughPlayerSession() throws Exception {   // W6, S3 thumbs
        // Thumbs toggle: thumb up twice returns to NOT_RATED, then thumb down rates down. Each
        // click reaches the session's rate call, and the proxy writes the rating back into
        // metadata, which the watch's stored rating is expected to follow.
        PInfo player = app(PLAYER, "Player");
        player.setSupportsRating(true);
        phoneControls(player);
        playerSession();
        WearActivity watch = watch();
        doubleTap(watch);
        // Since the player supports rating, the double tap opens the rating menu; its intent is
        // reused for every rate() call below.
        Intent ratingMenu = nextStarted();

        assertEquals(MBConstants.RATED_THUMB_UP, rate(ratingMenu, R.id.b_thumb_up));
        assertEquals(R.drawable.ic_thumb_up, toastIcon());
        assertEquals(MBConstants.NOT_RATED, rate(ratingMenu, R.id.b_thumb_up));
        assertEquals(R.drawable.ic_thumb_up_empty_x, toastIcon());
        assertEquals(MBConstants.RATED_THUMB_DOWN, rate(ratingMenu, R.id.b_thumb_down));
        assertEquals(R.drawable.ic_thumb_down, toastIcon());
        assertEquals(Arrays.asList("rate up", "rate none", "rate down"), session);

        // The rating menu's two shortcut buttons start the app list and the settings screen.
        rate(ratingMenu, R.id.b_app_list_shortcut);
        assertEquals(MenuActivity.class.getName(), started());
        rate(ratingMenu, R.id.b_settings_shortcut);
        assertEquals(PreferencesMain.class.getName(), started());
    }

    @Test
    public void appMenuTapMakesTheAppControlledOnPhone() throws Exception {   // W5
        // The first app is the controlled one, so row 0 carries the current-app marker and row 1,
        // "Other", does not.
        phoneControls(app(PLAYER, "Player"), app(OTHER, "Other"));
        WearActivity watch = watch();
        doubleTap(watch);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, nextStarted()).setup().get();
        ListView list = rows(menu);
        assertEquals("Other", ((TextView) list.getChildAt(1).findViewById(R.id.tv_menu_row_title)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivCurrentApp).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ivCurrentApp).getVisibility());

        // Clicking row 1 closes the menu, makes OTHER the controlled app on the phone and updates
        // the watch's app title.
        shadowOf(list).performItemClick(1);
        TestHost.settle();
        assertTrue(menu.isFinishing());
        assertEquals(OTHER, controlled());
        assertEquals("Other", text(watch, R.id.tv_current_app));
    }

    @Test
    public void voiceActionPlaysTheNamedApp() throws Exception {   // W7
        // "play other" is matched to the app named "Other" despite the case; the switch toast
        // comes at once, the play/pause press only after the further 2500 ms, and the voice screen
        // then closes.
        phoneControls(app(PLAYER, "Player"), app(OTHER, "Other"));
        VoiceActionActivity voice = speak("play other");
        TestHost.settle();
        assertEquals(OTHER, controlled());
        assertEquals("Now controlling Other", ShadowToast.getTextOfLatestToast());
        TestHost.settleFor(2500);
        assertEquals(pressed(OTHER, 85), received);
        assertTrue(voice.isFinishing());
    }

    @Test
    public void stemButtonsRunTheirActionsOnceTheScreenIsUp() throws Exception {   // W10
        // Short stem press set to "2" and long press to "3"; the test expects next (87) and
        // previous (88). A press right after launch sends nothing, while one made 2000 ms later
        // goes through.
        phoneControls(app(PLAYER, "Player"));
        setting("button_stem_1", "2");
        setting("button_stem_1_long_press", "3");
        WearActivity watch = TestHost.launch(WearActivity.class);
        press(watch, false);
        TestHost.settle();
        assertTrue(received.isEmpty());

        TestHost.settleFor(2000);
        press(watch, false);
        TestHost.settle();
        assertEquals(pressed(PLAYER, 87), received);
        received.clear();
        press(watch, true);
        TestHost.settle();
        assertEquals(pressed(PLAYER, 88), received);
    }

    @Test
    public void screenTimeoutClosesWatchApp() {   // W11
        // The timeout "15" counts seconds: the watch app is still open at 14000 ms and finishing
        // by 15000 ms.
        setting("screen_timeout", "15");
        WearActivity watch = TestHost.launch(WearActivity.class);
        TestHost.settleFor(14000);
        assertFalse(watch.isFinishing());
        TestHost.settleFor(1000);
        assertTrue(watch.isFinishing());
    }

    // ---------------------------------------------------------------- rules under them

    @Test
    public void swipeSensitivitySetsDistanceAndSpeedThresholds() throws Exception {
        // Each sensitivity option sets a minimum horizontal distance: a swipe of exactly 20, 30 or
        // 50 px sends nothing, and one pixel more sends a next press, two entries in received.
        phoneControls(app(PLAYER, "Player"));
        WearActivity watch = watch();
        int[] minimum = {20, 30, 50};   // px per option; the swipe must go further
        for (int option = 0; option < 3; option++) {
            setting("swipe_sensitivity", String.valueOf(option));
            received.clear();
            swipe(watch, -minimum[option], 0);
            assertTrue("option " + option, received.isEmpty());
            swipe(watch, -minimum[option] - 1, 0);
            assertEquals("option " + option, 2, received.size());
        }
        received.clear();
        // The slow drag moves 20 px every 300 ms, reaching 200 px after 3000 ms, about 67 px per
        // second; the distance passes all three minimums, so the empty list shows a speed
        // threshold rejecting it.
        long t = SystemClock.uptimeMillis();   // far, but slower than any speed threshold
        touch(watch, t, t, MotionEvent.ACTION_DOWN, 0, 0);
        for (int i = 1; i <= 10; i++) {
            touch(watch, t, t + i * 300, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, -20 * i, 0);
        }
        TestHost.settle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void nextAndPreviousBecomeFastForwardAndRewindForAppWithThatOption() throws Exception {
        // With this option a left swipe sends fast-forward (90) and a right swipe rewind (89) in
        // place of next and previous.
        PInfo audiobooks = app(PLAYER, "Audiobooks");
        audiobooks.setReplaceNextPrevWFfwRwd(true);
        phoneControls(audiobooks);
        WearActivity watch = watch();
        swipe(watch, -100, 0);
        swipe(watch, 100, 0);
        assertEquals(pressed(PLAYER, 90, 89), received);
    }

    @Test
    public void mediaKeyRoutesByAppSettings() throws Exception {
        // For an app needing the alternate media method, a media key goes as an explicit broadcast
        // to the player's PlayerReceiver component, so the target in received is the class name.
        PInfo alt = app(PLAYER, "Player");
        alt.setRequiresAltMediaMethod(true);
        phoneControls(alt, app(MBConstants.netflixPackage, "Netflix"));
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        TestHost.settle();
        assertEquals(pressed(PlayerReceiver.class.getName(), 87), received);

        received.clear();   // without a receiver of its own the key goes to no other app
        // Dropping the manifest receiver of PLAYER leaves that route no component to address.
        shadowOf(app.getPackageManager()).removeReceiver(new ComponentName(PLAYER, PlayerReceiver.class.getName()));
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        TestHost.settle();
        assertTrue(received.isEmpty());

        // remote controller without notification access: a toast, nothing sent
        PreferenceActivity.setCurrentAppRequiresUseRemoteController(app, true);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        TestHost.settle();
        assertEquals(app.getString(R.string.remote_controller_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());

        // Netflix's special controls fire the actions of its notification
        control(MBConstants.netflixPackage);
        PreferenceActivity.setNetflixSpecialControls(app, true);
        // A Netflix notification with four actions, each a broadcast PendingIntent limited to the
        // Netflix package.
        Notification.Builder notification = new Notification.Builder(app, "media").setSmallIcon(R.mipmap.ic_launcher);
        for (String title : new String[]{"Play", "Pause", "Rewind", "Stop"}) {
            Intent action = new Intent("netflix." + title).setPackage(MBConstants.netflixPackage);
            notification.addAction(new Notification.Action.Builder(null, title,
                    PendingIntent.getBroadcast(app, title.hashCode(), action, PendingIntent.FLAG_IMMUTABLE)).build());
            // A runtime PlayerReceiver for each action records the broadcast when the phone sends
            // that action's PendingIntent.
            app.registerReceiver(new PlayerReceiver(), new IntentFilter(action.getAction()));
        }
        // The notification is added to the service's active list and then passed to
        // onNotificationPosted by hand, as the system would on posting it.
        NLService listener = notificationAccess();
        shadowOf(listener).addActiveNotification(MBConstants.netflixPackage, 1, notification.build());
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        TestHost.settle();
        // Drops whatever setup recorded so only the key-driven broadcasts are compared.
        received.clear();
        // Five keys are expected to give four action broadcasts, Play, Pause, Rewind, Stop in that
        // order, so one key of this sequence fires no action.
        for (int key : new int[]{85, 85, 88, 87, 90}) {
            key(key);
        }
        TestHost.settle();
        String netflix = " " + MBConstants.netflixPackage;
        assertEquals(Arrays.asList("netflix.Play" + netflix, "netflix.Pause" + netflix,
                "netflix.Rewind" + netflix, "netflix.Stop" + netflix), received);
    }

    @Test
    public void twoQuickKeysWithScreenWakeReleaseBothWakeLocks() throws Exception {   // S4
        // With screen wake on, each of the three send routes is run twice in quick succession;
        // after 2000 ms neither the first wake lock nor the latest may still be held, so the
        // second key must not orphan the first lock.
        PreferenceActivity.setCurrentAppRequiresWakeForRemote(app, true);
        Runnable[] routes = {() -> NLService.sendLollipopMediaControl(app, 87),
                () -> NLService.sendMediaKeyEvent(app, 87), () -> RemoteControllerEighteen.sendRemoteControlCommand(app, 87)};
        for (Runnable route : routes) {
            route.run();
            PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
            route.run();
            TestHost.settleFor(2000);
            assertFalse(first.isHeld() || ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void volumeStepsAndAlternateVolumeRoutes() throws Exception {
        // PLAYER is controlled first; two up-steps from 7 give 9 on the stream, and after the
        // settle the cached volume is 9 * 100 / 15 = 60.
        PInfo alt = app(OTHER, "Other");
        alt.setEmulateHWVolume(true);
        phoneControls(app(PLAYER, "Player"), alt, app(MBConstants.retunePackage, "Retune"));
        playerSession();   // one that gives no volume, as a session gone stale: the stream is used
        volume(7);
        setting("volume_up_steps", "2");
        VolumeService.volumeUp(app);
        assertEquals(9, volume());
        TestHost.settle();
        assertEquals(Integer.valueOf(9 * 100 / 15), PreferencesMain.getCachedCurrentVolume(app));
        setting("volume_up_steps", "6");   // half: a max of 15 gives 7 + 1, both ways
        setting("volume_down_steps", "6");
        VolumeService.volumeUp(app);
        // So from 9 an up lands lower, at 8, and from 2 a down lands higher, also at 8.
        assertEquals(8, volume());
        volume(2);
        VolumeService.volumeDown(app);
        assertEquals(8, volume());
        TestHost.settle();
        assertEquals(Integer.valueOf(8 * 100 / 15), PreferencesMain.getCachedCurrentVolume(app));

        // Runtime receivers for the four alternate volume actions, so their broadcasts are
        // recorded.
        for (String action : new String[]{MBConstants.EMULATE_HW_VOL_UP, MBConstants.EMULATE_HW_VOL_DOWN,
                MBConstants.retuneVolUp, MBConstants.retuneVolDown}) {
            app.registerReceiver(new PlayerReceiver(), new IntentFilter(action));
        }
        setting("volume_up_steps", "1");
        setting("volume_down_steps", "1");
        // OTHER, with emulated hardware volume, gets EMULATE_HW_VOL broadcasts with neither
        // package nor component, hence "null"; Retune gets its own actions limited to its package.
        // The stream stays at 8, so neither route changes it.
        for (String pkg : new String[]{OTHER, MBConstants.retunePackage}) {
            control(pkg);
            VolumeService.volumeUp(app);
            VolumeService.volumeDown(app);
            TestHost.settle();   // what the switch sends over the link lands before the next switch
        }
        assertEquals(Arrays.asList(MBConstants.EMULATE_HW_VOL_UP + " null", MBConstants.EMULATE_HW_VOL_DOWN + " null",
                MBConstants.retuneVolUp + " " + MBConstants.retunePackage,
                MBConstants.retuneVolDown + " " + MBConstants.retunePackage), received);
        assertEquals(8, volume());
    }

    @Test
    public void appMenuLongPressAndEmptyList() throws Exception {
        // With no app list the menu shows the empty hint, and a pause then resume still leaves
        // exactly one REFRESH_APP_LIST receiver registered.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().pause().resume().get();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("ca.garbenia.musicbossforwear.REFRESH_APP_LIST")).size());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_menu_activity_app_list_empty_hint).getVisibility());

        phoneControls(app(PLAYER, "Player"), app(OTHER, "Other"));
        // A launcher activity for OTHER makes it count as installed on the watch too, which is
        // what brings up the phone-or-watch choice on a long press.
        launcher(OTHER);
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View row = rows(menu).getChildAt(1);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Subtracting 160 and 200 undoes the offset touch() adds, so the press lands at the centre
        // of row 1 in window coordinates.
        longPress(menu, at[0] + row.getWidth() / 2 - 160, at[1] + row.getHeight() / 2 - 200);
        Intent choice = nextStarted();   // installed here as well: phone or watch
        assertEquals(LaunchSelection.class.getName(), choice.getComponent().getClassName());
        assertEquals(PLAYER, controlled());   // lifting the finger is no tap
        assertFalse(menu.isFinishing());
        // Control goes back to PLAYER before each choice so that both the phone choice and the
        // watch choice are seen to switch to OTHER and to start an intent for its package.
        for (int where : new int[]{R.id.selectPhone, R.id.selectWatch}) {
            control(PLAYER);
            Robolectric.buildActivity(LaunchSelection.class, choice).setup().get().findViewById(where).performClick();
            TestHost.settle();
            assertEquals(OTHER, controlled());
            assertEquals(OTHER, nextStarted().getPackage());
        }

        // an app the watch lacks is controlled and launched on the phone at once
        control(PLAYER);
        // With OTHER removed from the package manager, a long click controls it at once and closes
        // the menu, with no choice screen.
        shadowOf(app.getPackageManager()).removePackage(OTHER);
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        rows(menu).getChildAt(1).performLongClick();
        TestHost.settle();
        assertTrue(menu.isFinishing());
        assertEquals(OTHER, controlled());
    }

    @Test
    public void voiceWordsPickTheAction() throws Exception {
        phoneControls(app(PLAYER, "Player"), app(OTHER, "Other"));
        launcher(OTHER);
        // "app list" starts the menu and closes the voice screen; "switch to" controls an app
        // without playing, so nothing is received even after 2500 ms.
        VoiceActionActivity voice = speak("app list");
        TestHost.settleFor(500);
        assertEquals(MenuActivity.class.getName(), started());
        assertTrue(voice.isFinishing());

        voice = speak("switch to other");
        TestHost.settle();
        assertEquals(OTHER, controlled());
        assertTrue(voice.isFinishing());
        TestHost.settleFor(2500);
        assertTrue(received.isEmpty());   // no play

        control(PLAYER);
        // "launch" both controls OTHER and starts an intent for its package.
        speak("launch other");
        TestHost.settle();
        assertEquals(OTHER, controlled());
        assertEquals(OTHER, nextStarted().getPackage());

        // The app's own name starts WearActivity; an unknown name shows the not-in-list toast and
        // leaves the voice screen open.
        speak("music boss");
        TestHost.settle();
        assertEquals(WearActivity.class.getName(), started());

        voice = speak("play nothing known");
        assertEquals(app.getString(R.string.app_not_in_list), ShadowToast.getTextOfLatestToast());
        assertFalse(voice.isFinishing());
    }

    // ---------------------------------------------------------------- the phone and the player

    static PInfo app(String pkg, String name) {
        // Every app built here shares the same values for the remaining constructor arguments;
        // tests turn single options on afterwards through PInfo's setters.
        return new PInfo(name, pkg, "", 0, true, false, false, false, false, false);
    }

    /** The media button broadcasts, key down then up for each key, that a player gets. */
    static List<String> pressed(String to, int... keys) {
        // Entries follow PlayerReceiver's format, down (0) then up (1) for each key in the order
        // given; pressed(PLAYER, 87, 88) gives four lines ending "0 87", "1 87", "0 88", "1 88".
        List<String> broadcasts = new ArrayList<>();
        for (int key : keys) {
            broadcasts.add(Intent.ACTION_MEDIA_BUTTON + " " + to + " 0 " + key);
            broadcasts.add(Intent.ACTION_MEDIA_BUTTON + " " + to + " 1 " + key);
        }
        return broadcasts;
    }

    /** Installs the player apps, then adds them on the phone as MainActivity does; the first is controlled. */
    void phoneControls(PInfo... apps) throws Exception {
        // For each app an installed package and a manifest PlayerReceiver for MEDIA_BUTTON inside
        // it, so both package-addressed and component-addressed presses have somewhere to land.
        TestHost.startListeners();
        for (PInfo info : apps) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = info.getPackageName();
            shadowOf(app.getPackageManager()).installPackage(installed);
            ComponentName receiver = new ComponentName(info.getPackageName(), PlayerReceiver.class.getName());
            shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
            shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        }
        app.registerReceiver(new PlayerReceiver(), new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        ArrayList<PInfo> list = new ArrayList<>(Arrays.asList(apps));
        // The list is saved as the user's app list and index 0 made the preferred app; the settle
        // runs whatever these calls queued before the test goes on.
        FileIOService.saveUserAppListToFile(list, app);
        PreferredAppManager.updatePreferredApp(app, 0, list);
        TestHost.settle();
    }

    void launcher(String pkg) {
        // Gives pkg a MAIN/LAUNCHER activity named pkg + ".Main", which the menu and voice tests
        // rely on for the watch-side install check and for launching.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    void control(String pkg) {
        // Switches through PreferredAppManager, the app's own path, rather than writing the
        // preference directly.
        PreferredAppManager.switchToAppWithPackage(pkg, app);
    }

    void key(int code) {
        MediaCommandManager.mediaCommand(app, code, false);
    }

    void setting(String key, String value) {
        // commit writes synchronously, so the app reads the new value on its very next call;
        // values are stored as strings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** NLService as the system runs it once notification access is on. */
    NLService notificationAccess() {
        // Adds NLService to the services ActivityManager reports as running, then creates an
        // instance of it through Robolectric.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NLService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        return Robolectric.buildService(NLService.class).create().get();
    }

    /** The controlled player's active media session as the phone sees it, with notification access on. */
    MediaController playerSession() {
        // The controller is built on a real session's token, then its binder is swapped for the
        // proxy below so every call it makes is answered here.
        final MediaController controller = new MediaController(app, new MediaSession(app, PLAYER).getSessionToken());
        Object binder = Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    // Flags claim both media-button and transport-control handling; the key event
                    // for sendMediaButton arrives as args[1], and the rating for rate likewise.
                    switch (method.getName()) {
                        case "getFlags":
                            return (long) (MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                        case "adjustVolume":   // a volume step; the step before sent on a thread of its own
                            TestHost.joinAppThreads();   // let that send reach the link first
                            return null;
                        case "sendMediaButton":
                            KeyEvent key = (KeyEvent) args[1];
                            session.add("button " + key.getAction() + " " + key.getKeyCode());
                            return true;
                        case "rate":   // the player takes the rating into its metadata
                            Rating rating = (Rating) args[1];
                            session.add("rate " + (!rating.isRated() ? "none" : rating.isThumbUp() ? "up" : "down"));
                            shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                                    .putRating(MediaMetadata.METADATA_KEY_USER_RATING, rating).build());
                            return null;
                        default:
                            // Any other method answers false if it returns boolean and null
                            // otherwise.
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // Replacing the private binder field is what routes the controller's calls into the proxy.
        ReflectionHelpers.setField(controller, "mSessionBinder", binder);
        shadowOf(controller).setPackageName(PLAYER);
        // Registered as an active controller so the phone finds it through MediaSessionManager,
        // and under PLAYER's package name so it matches the controlled app.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        notificationAccess();
        return controller;
    }

    static PlaybackState playing(long positionMs) {
        // A speed of 0 keeps the reported position fixed while the clock advances, so the elapsed
        // text matches the given milliseconds exactly.
        return new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, positionMs, 0f).build();
    }

    // ---------------------------------------------------------------- the watch side

    WearActivity watch() throws Exception {
        // The 2500 ms settle outlasts the startup period in which the stem test sees presses
        // ignored; clearing started activities lets nextStarted return only what the test's own
        // actions start.
        WearActivity watch = TestHost.launch(WearActivity.class);
        TestHost.settleFor(2500);
        shadowOf(app).clearNextStartedActivities();
        return watch;
    }

    Intent nextStarted() {
        // Each call consumes one started-activity intent, oldest first, and gives null when none
        // is left.
        return shadowOf(app).getNextStartedActivity();
    }

    String started() {
        return nextStarted().getComponent().getClassName();
    }

    int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    void volume(int level) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
    }

    /** The app the phone controls. */
    String controlled() {
        return PreferenceActivity.getCurrentRespondingAppPackage(app);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int circle(Activity watch) {
        // Reads the private progress field of the circle view, a percent of the stream maximum.
        return ReflectionHelpers.getField(watch.findViewById(R.id.expanded_circle_progress), "progress");
    }

    static int toastIcon() {
        ImageView icon = ShadowToast.getLatestToast().getView().findViewById(R.id.toastIcon);
        // Identifies the toast's icon by the resource id its drawable was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static ListView rows(MenuActivity menu) {
        ListView list = menu.findViewById(R.id.menuListView);
        // populateItems lays out the adapter's rows so getChildAt returns them.
        shadowOf(list).populateItems();
        return list;
    }

    /** Opens the rating menu the watch started, taps a button and returns the rating the watch then holds. */
    Integer rate(Intent ratingMenu, int buttonId) throws Exception {
        // Each call builds a fresh rating menu from the same intent; the button must close it, and
        // the settle lets the phone's answer arrive before the stored rating is read.
        RatingMenu menu = Robolectric.buildActivity(RatingMenu.class, ratingMenu).setup().get();
        menu.findViewById(buttonId).performClick();
        assertTrue(menu.isFinishing());
        TestHost.settle();
        return PersistenceHelper.getCurrentSongRating(app);
    }

    void tap(Activity activity) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart, then 400 ms of settling, longer than Android's 300 ms
        // double-tap timeout, so only a single tap is seen.
        touch(activity, t, t, MotionEvent.ACTION_DOWN, 0, 0);
        touch(activity, t, t + 50, MotionEvent.ACTION_UP, 0, 0);
        TestHost.settleFor(400);
    }

    void doubleTap(Activity activity) {
        long t = SystemClock.uptimeMillis();
        // The second tap starts 150 ms after the first, inside the double-tap timeout.
        for (long at : new long[]{t, t + 150}) {
            touch(activity, at, at, MotionEvent.ACTION_DOWN, 0, 0);
            touch(activity, at, at + 50, MotionEvent.ACTION_UP, 0, 0);
        }
        TestHost.settleFor(400);
    }

    void swipe(Activity activity, int dx, int dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, 0, 0);
        // past the touch slop (16 px here), short of the end
        touch(activity, t, t + 20, MotionEvent.ACTION_MOVE, dx - 2 * Integer.signum(dx), dy - 2 * Integer.signum(dy));
        touch(activity, t, t + 40, MotionEvent.ACTION_UP, dx, dy);
        TestHost.settle();
    }

    void longPress(Activity activity, int dx, int dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, dx, dy);
        // Holding for 1000 ms before lifting passes the platform's long-press timeout while the
        // finger is still down.
        TestHost.settleFor(1000);
        touch(activity, t, t + 1000, MotionEvent.ACTION_UP, dx, dy);
        TestHost.settle();
    }

    /** A touch at (160 + dx, 200 + dy), on the album art. */
    static void touch(Activity activity, long down, long time, int action, int dx, int dy) {
        // Both coordinates are offset from (160, 200); the event time runs from down to time,
        // which sets the gesture's speed.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, time, action, 160 + dx, 200 + dy, 0));
    }

    /** STEM_1 pressed and released, or held until the system reports a long press. */
    static void press(Activity activity, boolean hold) {
        long t = SystemClock.uptimeMillis();
        // A repeat with count 1 and FLAG_LONG_PRESS is how the system reports a held key; the up
        // comes 600 ms after the down either way.
        KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STEM_1, 0);
        activity.dispatchKeyEvent(down);
        if (hold) {
            activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 500, 1, KeyEvent.FLAG_LONG_PRESS));
        }
        activity.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STEM_1, 0));
    }

    /** Opens the voice action screen and answers its speech request as the recogniser does. */
    VoiceActionActivity speak(String words) {
        // Setting up the activity starts its speech request, which must be a recogniser intent;
        // receiveResult then answers it with the words as the only result.
        VoiceActionActivity voice = Robolectric.buildActivity(VoiceActionActivity.class).setup().get();
        Intent request = nextStarted();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        shadowOf(voice).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(words))));
        return voice;
    }
}
