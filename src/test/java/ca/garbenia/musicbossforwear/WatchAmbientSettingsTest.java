/*
 * Drives WearActivity, its settings screen PreferencesMain and the round-screen insets under
 * Robolectric. The tests cover ambient mode, gravity-based looking at the watch, and what each
 * watch setting changes on screen or sends over the link. Settings are either written straight
 * into the default SharedPreferences before a launch or toggled by clicking their rows in the
 * settings list. A gravity sensor is registered with the shadow SensorManager, and events are
 * pushed to its listeners by hand. Every step that makes the app send or post is followed by
 * TestHost.settle, so its threads, the link and the main looper have run before anything is
 * asserted.
 */
package ca.garbenia.musicbossforwear;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** W9 (ambient mode, looking at the watch) and W8 (the watch settings and what WearActivity makes of them). */
@RunWith(RobolectricTestRunner.class)
public class WatchAmbientSettingsTest {

    /**
     * Opaque black as ARGB; black() requires both the album-art drawable and the media screen
     * background to be exactly this colour.
     */
    private static final int BLACK = 0xFF000000;

    private Application app;
    private SharedPreferences prefs;
    private ShadowSensorManager sensors;
    private Sensor gravity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // The sensor must be in the shadow SensorManager for the activity to register on it and
        // for tests to check hasListener and send events.
        sensors.addSensor(gravity);
        // heard is a static list shared with WatchNotificationTest, so it is cleared per test;
        // begin records the threads already running, so settle waits only for later ones.
        WatchNotificationTest.PhoneEar.heard.clear();
        TestHost.begin();
    }

    private void set(int key, String value) {
        // commit writes synchronously, so the value is stored before the next launch reads it.
        prefs.edit().putString(app.getString(key), value).commit();
    }

    private void set(int key, boolean value) {
        prefs.edit().putBoolean(app.getString(key), value).commit();
    }

    private ActivityController<WearActivity> launch() {
        ActivityController<WearActivity> watch = Robolectric.buildActivity(WearActivity.class).setup();
        // setup takes the activity through to resumed; settle then lets whatever the launch sent
        // or posted finish.
        TestHost.settle();
        return watch;
    }

    private static boolean black(WearActivity watch) {
        Drawable art = ((ImageView) watch.findViewById(R.id.iv_album_art)).getDrawable();
        return art instanceof ColorDrawable && ((ColorDrawable) art).getColor() == BLACK
                && screenColour(watch) == BLACK;
    }

    private static int screenColour(WearActivity watch) {
        return ((ColorDrawable) watch.findViewById(R.id.layout_media_screen).getBackground()).getColor();
    }

    private void gravityY(float y) {
        // Only y changes between events, with x at 0 and z at 9.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0f, y, 9f}).build());
        TestHost.settle();
    }

    private void swipeLeft(View view, long downAt, int distance) {
        // Leftward swipe: down at (200, 200), a move halfway at 20 ms, then up at 40 ms at 200
        // minus distance, so 80 ends at x 120.
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 20, MotionEvent.ACTION_MOVE, 200 - distance / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 40, MotionEvent.ACTION_UP, 200 - distance, 200, 0));
    }

    private static int visibility(WearActivity watch, int id) {
        return watch.findViewById(id).getVisibility();
    }

    @Test
    public void ambientTellsPhoneBlackensAndStopsSensorAndLeavingRestores() throws Exception {
        // The phone-side listener exists before the watch launches, so what the watch sends on
        // entering and leaving ambient mode has a listener to reach.
        Robolectric.buildService(PhoneDataLayerListenerService.class).create();
        WearActivity watch = launch().get();
        String ambientFlag = app.getString(R.string.key_watch_in_ambient_mode_or_app_closed);
        // Set after launch, so the restored background can be told apart from what the launch
        // showed.
        PersistenceHelper.setCachedDominantColour(app, 0xFF336699);

        // Entering ambient sets the flag, blackens art and background, and unregisters from the
        // gravity sensor.
        watch.enterAmbient(null);
        TestHost.settle();
        assertTrue(prefs.getBoolean(ambientFlag, false));
        assertTrue(black(watch));
        assertFalse(sensors.hasListener(watch, gravity));

        // Leaving clears the flag and restores the cached colour, a bitmap album art and the
        // sensor listener.
        watch.exitAmbient();
        TestHost.settle();
        assertFalse(prefs.getBoolean(ambientFlag, true));
        assertEquals(0xFF336699, screenColour(watch));
        assertTrue(((ImageView) watch.findViewById(R.id.iv_album_art)).getDrawable() instanceof BitmapDrawable);
        assertTrue(sensors.hasListener(watch, gravity));
    }

    @Test
    public void lookingAtWatchAsksProgressOncePerLookAndLookingAwayBlackens() throws Exception {
        Robolectric.buildService(WatchNotificationTest.PhoneEar.class).create();
        set(R.string.key_black_look_away, true);
        WearActivity watch = launch().get();
        // Cleared after launch, so the look the start already counted is not in the list.
        WatchNotificationTest.PhoneEar.heard.clear();

        gravityY(6f); // still the look that the start counted
        gravityY(0.5f);
        assertTrue(black(watch));
        gravityY(6f);
        assertFalse(black(watch));
        gravityY(8f);
        gravityY(2f); // between the thresholds: neither away nor a new look
        gravityY(5f);
        gravityY(-0.8f);
        gravityY(3.5f); // not above the threshold
        gravityY(3.6f);
        // Trace: 6 continues the start's look; 0.5 is away and blackens; 6 is a new look (first
        // 11); 8 and 2 change nothing; 5 is no new look with no look-away since; -0.8 is away; 3.5
        // is not a look but 3.6 is (second 11). So a look needs y above a value between 3.5 and
        // 3.6 after a look-away, and away needs y below a value between 0.5 and 2.
        assertEquals(Arrays.asList((byte) 11, (byte) 11), WatchNotificationTest.PhoneEar.heard);

        gravityY(0.5f);   // new art arrives while the screen is black
        PersistenceHelper.setCachedAlbumArt(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        PersistenceHelper.setCachedDominantColour(app, 0xFF336699);
        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.NEW_ALBUM_ART"));
        TestHost.settle();
        assertTrue(black(watch));
        // The next look restores the screen with the colour cached while it was black.
        gravityY(6f);
        assertEquals(0xFF336699, screenColour(watch));
    }

    @Test
    public void settingsScreenChangesWhatTheWatchShows() throws Exception {
        // One known app that is the current responder, an album title and a round screen: at first
        // artist and progress bar show while the album line is hidden.
        ArrayList<App> apps = new ArrayList<>();
        apps.add(new App("Player", "com.example.player", null, true, false));
        FileIO.saveAppListToFile(app, apps);
        PersistenceHelper.setCurrentRespondingAppPackage(app, "com.example.player");
        PersistenceHelper.setCachedAlbum(app, "The Album");
        PersistenceHelper.setIsRound(app, true);
        ActivityController<WearActivity> controller = launch();
        WearActivity watch = controller.get();
        assertEquals(View.VISIBLE, visibility(watch, R.id.tv_artist));
        assertEquals(View.VISIBLE, visibility(watch, R.id.progress_bar_media));
        assertEquals(View.GONE, visibility(watch, R.id.tv_album));

        // While paused the activity has no receiver for MEDIA_UPDATE; after resuming it has
        // exactly one.
        controller.pause();
        Intent update = new Intent("ca.garbenia.musicbossforwear.MEDIA_UPDATE");
        assertEquals(0, shadowOf(app).getReceiversForIntent(update).size());
        PreferencesMain settings = Robolectric.buildActivity(PreferencesMain.class).setup().get();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // On a round screen the settings list's parent is padded.
        assertTrue(((View) list.getParent()).getPaddingLeft() > 0);
        int[] toggled = {R.string.key_show_artist, R.string.key_show_track, R.string.key_show_album,
                R.string.key_show_current_app, R.string.key_show_progress_text, R.string.key_show_progress_bar,
                R.string.key_night_mode};
        // Each checkbox is found by scanning adapter rows for its Preference object, then clicked
        // through the list, which flips it as a tap would.
        for (int key : toggled) {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(app.getString(key));
            int row = 0;
            while (list.getAdapter().getItem(row) != box) {
                row++;
            }
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        ((ListPreference) settings.findPreference(app.getString(R.string.key_clock_display_options))).setValue("0");
        settings.finish();
        controller.resume();
        TestHost.settle();
        assertEquals(1, shadowOf(app).getReceiversForIntent(update).size());

        // Once the watch resumes and settles, artist, track, app, elapsed time, duration, progress
        // bar and clock are gone and the album shows.
        for (int id : new int[]{R.id.tv_artist, R.id.tv_track, R.id.tv_current_app, R.id.tvElapsedTime,
                R.id.tvDuration, R.id.progress_bar_media, R.id.tvClock}) {
            assertEquals(View.GONE, visibility(watch, id));
        }
        assertEquals("The Album", ((TextView) watch.findViewById(R.id.tv_album)).getText().toString());
        // Night mode, switched on among the toggles, leaves art and background black.
        assertTrue(black(watch));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void roundScreenInsetsMenusAndSettingsBy40dp() {
        PersistenceHelper.setIsRound(app, true);
        // xhdpi has density 2, so the 40 dp inset is 80 px on the menu list, the rating layout and
        // the settings list's parent.
        assertEquals(80, Robolectric.buildActivity(MenuActivity.class).setup().get().findViewById(R.id.menuListView).getPaddingLeft());
        assertEquals(80, Robolectric.buildActivity(RatingMenu.class).setup().get().findViewById(R.id.layout_rating).getPaddingLeft());
        ListView list = Robolectric.buildActivity(PreferencesMain.class).setup().get().findViewById(android.R.id.list);
        assertEquals(80, ((View) list.getParent()).getPaddingLeft());
    }

    /** A phone-side listener that keeps the data items reaching it at battery_saving_settings_path. */
    public static class PhoneDataEar extends WearableListenerService {
        /**
         * Synchronized because the link's thread delivers data events while the test thread reads
         * the list.
         */
        static final List<DataMap> items = Collections.synchronizedList(new ArrayList<DataMap>());

        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent event : events) {
                // Only items at battery_saving_settings_path are kept.
                if (MBConstants.battery_saving_settings_path.equals(event.getDataItem().getUri().getPath())) {
                    items.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
                }
            }
        }
    }

    @Test
    public void ambientSettingChangedOnWatchReachesPhoneThroughLink() throws Exception {
        // Both listener services are created so the watch's data item can travel over the link to
        // PhoneDataEar.
        TestHost.startListeners();
        PhoneDataEar.items.clear();
        Robolectric.buildService(PhoneDataEar.class).create();
        PreferencesMain settings = Robolectric.buildActivity(PreferencesMain.class).setup().get();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        Object box = settings.findPreference(app.getString(R.string.key_send_art_in_ambient_mode));
        int row = 0;
        while (list.getAdapter().getItem(row) != box) {
            row++;
        }
        // The send-art-in-ambient row is clicked the same way as the rows in the settings test.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestHost.settle();

        // One click yields exactly one item that carries all three ambient settings: art, now
        // true; track info, true; other info, false.
        assertEquals(1, PhoneDataEar.items.size());
        DataMap item = PhoneDataEar.items.get(0);
        assertTrue(item.getBoolean(app.getString(R.string.key_send_art_in_ambient_mode)));
        assertTrue(item.getBoolean(app.getString(R.string.key_send_track_info_in_ambient_mode)));
        assertFalse(item.getBoolean(app.getString(R.string.key_send_other_info_in_ambient_mode)));
    }

    @Test
    public void clockIsHiddenShownOrFadesOutExceptInNightMode() throws Exception {
        String[] options = {"0", "1", "2"};
        // Visibility 6 s after launch: option 0 hides the clock from the start, 1 keeps it, and 2
        // shows it but has faded it out by then.
        int[] after6s = {View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < options.length; i++) {
            set(R.string.key_clock_display_options, options[i]);
            WearActivity watch = launch().get();
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, visibility(watch, R.id.tvClock));
            // settleFor moves the looper clock on 6 s and runs each delayed task as it falls due.
            TestHost.settleFor(6000);
            assertEquals("option " + options[i], after6s[i], visibility(watch, R.id.tvClock));
        }
        set(R.string.key_night_mode, true);
        WearActivity night = launch().get();
        TestHost.settleFor(6000);
        assertEquals(View.VISIBLE, visibility(night, R.id.tvClock));
    }

    @Test
    public void trackInfoBackgroundTakesChosenOpacity() throws Exception {
        String[] percents = {"0", "75", "100"};
        // 75% of 255 is 191.25, which gives 191; 100% gives 255.
        int[] alphas = {0, 191, 255};
        for (int i = 0; i < percents.length; i++) {
            set(R.string.key_media_info_background_alpha, percents[i]);
            WearActivity watch = launch().get();
            Drawable background = watch.findViewById(R.id.layout_media_info).getBackground();
            assertEquals(percents[i] + "%", alphas[i], background.getAlpha());
        }
    }

    @Test
    public void swipeVibratesWhenVibrationIsOn() throws Exception {
        set(R.string.key_vibrate_on_action, true);
        WearActivity watch = launch().get();

        swipeLeft(watch.findViewById(R.id.watch_view_stub), SystemClock.uptimeMillis(), 80);
        TestHost.settle();
        // With vibrate-on-action set, the 80 px swipe leaves the shadow Vibrator vibrating.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void ambientStaysInColourWhenBlackIsOff() throws Exception {
        set(R.string.key_black_during_ambient_mode, false);
        WearActivity watch = launch().get();

        watch.enterAmbient(null);
        TestHost.settle();
        // With black-during-ambient off, entering ambient leaves the art or the background in
        // colour.
        assertFalse(black(watch));
    }
}
