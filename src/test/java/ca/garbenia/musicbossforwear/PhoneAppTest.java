/*
 * Robolectric tests of the phone app's main screen, its menus, drawer and settings. Each test
 * fakes installed apps through the shadow package manager and may save an app list as earlier use
 * would leave it. It then launches MainActivity, waits, and clicks rows, menu items, drawer
 * entries and dialog buttons. Results are read from the intents the screen started, the newest
 * toast or dialog, the saved app list file and the shared preferences. begin resets shared state
 * through TestHost before every test, and WatchEnd catches the preference data items the phone
 * sends toward the watch.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone app's main screen, its menus, drawer and settings (JOBS P1 to P11). */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {

    /**
     * Compared with the action of started intents; it is the same text as the platform's
     * Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
     */
    private static final String NOTIFICATION_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void begin() {
        TestHost.begin();
    }

    /** Installs an app as a device has it: label, icon, launcher activity, maybe a media button receiver. */
    private Drawable install(String pkg, String label, boolean mediaButtonReceiver, int colour) {
        // Registers the package with the label as its name and version 1.0; p3 calls this for Beta
        // a second time after seed only to get hold of its icon object.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.applicationInfo = ai;
        pm.installPackage(pi);
        // A 48 by 48 bitmap filled with one colour gives each app its own icon object, which p3
        // compares by identity with the header's icon.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        Drawable icon = new BitmapDrawable(app.getResources(), bitmap);
        pm.setApplicationIcon(pkg, icon);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        // A main launcher filter makes the package launchable; p7 expects the header to start the
        // component named package plus .Main.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // While its media-receivers filter is on, the app chooser lists only packages that answer
        // the media button intent, which is why Notes is missing at first in p2.
        if (mediaButtonReceiver) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".MediaButtonReceiver";
            ri.activityInfo.applicationInfo = ai;
            pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), ri);
        }
        return icon;
    }

    /** The list as an earlier use left it: these apps in this order, the first one controlled. */
    private void seed(String... labels) throws Exception {
        ArrayList<PInfo> list = new ArrayList<>();
        for (String label : labels) {
            // Package names come from the lower-cased label: Alpha becomes com.example.alpha, the
            // name later checks compare against.
            String pkg = "com.example." + label.toLowerCase();
            install(pkg, label, true, Color.RED);
            list.add(new PInfo(label, pkg, "1.0", 1, true, false, false, false, false, false));
        }
        // The first app is marked preferred in the file and saved as the responding app, so the
        // header and the preferences agree at start.
        list.get(0).setPreferredStatus(true);
        FileIOService.saveUserAppListToFile(list, app);
        PreferredAppManager.saveCurrentRespondingApp(list.get(0), app);
    }

    private static MainActivity start() {
        MainActivity activity = TestHost.launch(MainActivity.class);
        // Clears whatever the launch itself started, so next returns only what the test triggers
        // afterwards.
        TestHost.settleFor(3000);
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity activity, int id) {
        // Unchecked cast: a wrong view type fails with ClassCastException where the result is
        // assigned.
        return (T) activity.findViewById(id);
    }

    private static String header(Activity activity) {
        return ((TextView) find(activity, R.id.tv_preferred_app_display)).getText().toString();
    }

    private static Intent next(Activity activity) {
        // Takes the next started intent off the shadow's queue and returns null when none is left;
        // p7 and the bring-to-front test use the null to prove nothing more was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real target of a chooser is carried in its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View row(MainActivity activity, int position) {
        // Settles first so the rows are laid out. getChildAt counts the list's current child
        // views, not adapter positions, so positions work only while those rows are on screen.
        TestHost.settle();
        return ((ListView) find(activity, R.id.lv_customizations)).getChildAt(position);
    }

    private static void click(MainActivity activity, int position, int id) {
        // Clicks a view inside the row and settles so the list updates and saves can run.
        row(activity, position).findViewById(id).performClick();
        TestHost.settle();
    }

    private static void grantNotificationAccess() {
        // Lists NLService as a running service. The tests then expect the app to treat
        // notification access as granted, as the menu title in p8 shows.
        ActivityManager.RunningServiceInfo nl = new ActivityManager.RunningServiceInfo();
        nl.service = new ComponentName(RuntimeEnvironment.getApplication(), NLService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(nl));
    }

    @Test
    public void p1LaterStartAfterUpdateOpensUpdateScreenWithoutDrawer() {
        // An older stored version name, with the drawer already shown, makes this a later start
        // after an update rather than a first run.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("versionname", "Version: 1.0").putBoolean("drawer_shown_v2", true).commit();
        MainActivity activity = TestHost.launch(MainActivity.class);
        // The update screen is started, the drawer stays closed, and the stored version is
        // rewritten to the current one.
        assertEquals(UpdateActivity.class.getName(), next(activity).getComponent().getClassName());
        assertFalse(((DrawerLayout) find(activity, R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals("Version: 2.6", PreferenceManager.getDefaultSharedPreferences(app).getString("versionname", null));

        // The first-run screen is built on its own: its more-apps button opens a store search by
        // publisher, and its close button finishes it.
        FirstRunActivity firstRun = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        firstRun.findViewById(R.id.bMoreApps).performClick();
        Intent store = next(firstRun);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/search?q=pub:"));
        firstRun.findViewById(R.id.bCloseFirstRunActivity).performClick();
        assertTrue(firstRun.isFinishing());
    }

    private static Set<String> names(ListView list) {
        Set<String> names = new HashSet<>();
        // Reads every adapter item, not just the visible rows, so apps the filter hides are left
        // out but rows off screen are still counted.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((PInfo) list.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    @Test
    public void p2AddAppFromChooser() {
        // Two media button receivers and one app without one, so the chooser's filter can be
        // checked.
        install("com.example.player", "Player", true, Color.RED);
        install("com.google.android.music", "Google Play Music", true, Color.BLUE);
        install("com.example.notes", "Notes", false, Color.GREEN);
        TestHost.startListeners();
        MainActivity activity = start();

        activity.findViewById(R.id.b_empty_list_add_app).performClick();
        AlertDialog chooser = dialog();
        ListView choices = chooser.findViewById(R.id.lv_app_list);
        // By default the chooser lists only media button receivers.
        assertEquals(new HashSet<>(Arrays.asList("Player", "Google Play Music")), names(choices));
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        // Confirming with nothing picked only shows this toast.
        assertEquals("No App selected", ShadowToast.getTextOfLatestToast());

        SearchView search = chooser.findViewById(R.id.sb_app_search);
        ChooseAppListAdapter choice = (ChooseAppListAdapter) choices.getAdapter();
        // Picks a row and then filters; while the filter shows only matching apps, the earlier
        // pick is no longer reported.
        shadowOf(choices).performItemClick(1);
        search.setQuery("google", false);
        assertNull(choice.getSelectedApp());
        // The pick made in the filtered list is kept when the query is cleared.
        shadowOf(choices).performItemClick(0);
        search.setQuery("", false);
        assertEquals("Google Play Music", choice.getSelectedApp().getAppName());
        search.setQuery("note", false);
        assertTrue(names(choices).isEmpty());
        // Turning the media-receivers filter off lets the note query match Notes, and a google
        // query still finds only its one match.
        chooser.findViewById(R.id.cb_only_media_receivers).performClick();
        assertEquals(Collections.singleton("Notes"), names(choices));
        search.setQuery("google", false);
        assertEquals(Collections.singleton("Google Play Music"), names(choices));
        shadowOf(choices).performItemClick(0);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settleFor(3000);

        // Confirming saves one entry whose name is not the installed label, with rating support on
        // and marked preferred. It also becomes the controlled app for the header, the preferences
        // and FileIO's current app name.
        ArrayList<PInfo> saved = FileIOService.loadUserAppListFromFile(app);
        assertEquals(1, saved.size());
        assertEquals("Play Music", saved.get(0).getAppName());
        assertTrue(saved.get(0).getSupportsRating() && saved.get(0).getIsPreferedApp());
        assertEquals("Play Music", header(activity));
        assertEquals(View.GONE, find(activity, R.id.emptyListLayout).getVisibility());
        assertEquals("com.google.android.music", PreferenceActivity.getCurrentRespondingAppPackage(app));
        assertEquals("Play Music", FileIO.getCurrentAppName(app));

        shadowOf(activity).clickMenuItem(R.id.b_add_app);
        // Reopening the chooser offers only the installed receiver that is not yet in the list.
        assertEquals(Collections.singleton("Player"), names((ListView) dialog().findViewById(R.id.lv_app_list)));
    }

    @Test
    public void p3TapRowOrRadioMakesItTheControlledApp() throws Exception {
        seed("Alpha", "Beta");
        Drawable betaIcon = install("com.example.beta", "Beta", true, Color.BLUE);
        TestHost.startListeners();
        MainActivity activity = start();

        // Clicking the second row hands control to Beta. The header then shows its name, the same
        // icon object install returned and a launch label not drawn in black.
        shadowOf((ListView) find(activity, R.id.lv_customizations)).performItemClick(1);
        TestHost.settleFor(3000);
        assertEquals("Beta", header(activity));
        assertEquals(betaIcon, ((ImageView) find(activity, R.id.iv_preferred_app_icon)).getDrawable());
        TextView launch = find(activity, R.id.tv_launch_app_text);
        assertEquals("Launch App", launch.getText().toString());
        assertTrue(launch.getCurrentTextColor() != Color.BLACK);
        assertEquals("com.example.beta", PreferenceActivity.getCurrentRespondingAppPackage(app));
        ArrayList<PInfo> saved = FileIOService.loadUserAppListFromFile(app);
        // Only one entry in the saved list is preferred at a time: Alpha loses the flag when Beta
        // gains it.
        assertTrue(!saved.get(0).getIsPreferedApp() && saved.get(1).getIsPreferedApp());
        assertEquals("Beta", FileIO.getCurrentAppName(app));
        assertTrue(((RadioButton) row(activity, 1).findViewById(R.id.rb_current_customization)).isChecked());

        // The row's radio button is the second way to switch, and it is the way whose toast is
        // checked.
        row(activity, 0).findViewById(R.id.rb_current_customization).performClick();
        TestHost.settleFor(3000);
        assertEquals("Alpha", header(activity));
        assertEquals("com.example.alpha", PreferenceActivity.getCurrentRespondingAppPackage(app));
        assertEquals("You are now controlling Alpha", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The tall screen keeps both rows and the first row's expanded options laid out, so row
     * positions still match list children.
     */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void p4RowOptionsAreSavedAndExcludeEachOther() throws Exception {
        seed("Alpha", "Beta");
        MainActivity activity = start();

        // The options sit in the row's dropdown, which must be visible before its boxes are
        // clicked.
        click(activity, 0, R.id.expandButton);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.dropdown_row).getVisibility());
        int[] boxes = {R.id.cbReplaceNextPrevWFfwRwd, R.id.cb_alt_media_commands, R.id.cb_requires_noti_track_method,
                R.id.cb_capture_lockscreen_media_data, R.id.cb_alt_volume, R.id.cb_remote_controller, R.id.cbWakeForRemote,
                R.id.cbDisplayMediaProgress, R.id.cbSimulateProgress, R.id.cb_auto_connect_to_chromecast, R.id.cb_rating,
                R.id.cb_launch_wear_app_when_media_plays, R.id.cb_launch_wear_app_when_media_plays_requires_playing_state};
        // Each box is clicked once, in this order, so the lock-screen box is clicked after the
        // notification track box.
        for (int id : boxes) {
            click(activity, 0, id);
        }
        PInfo a = FileIOService.loadUserAppListFromFile(app).get(0);
        assertTrue(a.getReplaceNextPrevWFfwRwd() && a.getRequiresAltMediaMethod() && a.getCaptureLockScreenMediaData()
                && a.getEmulateHWVolume() && a.getUseRemoteController() && a.getRequiresWakeForRemote()
                && a.getDisplayMediaProgress() && a.getSimulateCurrentPosition() && a.getAutoConnectToChromecast()
                && a.getSupportsRating() && a.getAutoLaunchWearApp() && a.getAutoLaunchWearAppRequiresPlayingState());
        // Lock-screen capture, checked after notification track data, unchecked it.
        assertFalse(a.getUseNotificationTrackDataMethod());
        assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.cb_requires_noti_track_method)).isChecked());
        // Because Alpha is the controlled app, its options are also copied into the current-app
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("current_responding_app_alt_media", false)
                && PreferenceActivity.getCurrentAppCaptureLockScreenMediaData(app)
                && PreferenceActivity.getCurrentAppRequiresAlternateVolume(app)
                && PreferenceActivity.getCurrentAppRequiresUseRemoteController(app)
                && PreferenceActivity.getCurrentAppRequiresWakeForRemote(app)
                && PreferenceActivity.getCurrentAppDisplayMediaProgress(app)
                && PreferenceActivity.getCurrentAppSimulatePosition(app)
                && PreferenceActivity.getCurrentAppAutoConnectToChromecast(app)
                && PreferenceActivity.getCurrentAppSupportsRating(app)
                && PreferenceActivity.getCurrentAppAutoLaunchWearApp(app)
                && PreferenceActivity.getCurrentAppAutoLaunchWearAppRequiresPlayingState(app));
        assertFalse(PreferenceActivity.getCurrentAppRequiresNotificationTrackMethod(app));

        // Beta is not the controlled app: its option reaches the list file only.
        click(activity, 1, R.id.expandButton);
        click(activity, 1, R.id.cb_alt_volume);
        assertTrue(FileIOService.loadUserAppListFromFile(app).get(1).getEmulateHWVolume());
        // Alpha's box was checked above, so this click unchecks it and the current-app preference
        // follows.
        click(activity, 0, R.id.cb_alt_volume);
        assertFalse(PreferenceActivity.getCurrentAppRequiresAlternateVolume(app));

        // Each help button opens its own dialog; the progress warning shows a web view rather than
        // a plain message.
        click(activity, 0, R.id.ib_about_wake);
        assertEquals(app.getString(R.string.wake_for_remote_help), shadowOf(dialog()).getMessage().toString());
        click(activity, 0, R.id.ib_rating_warning);
        assertEquals(app.getString(R.string.rating_support_warning), shadowOf(dialog()).getMessage().toString());
        click(activity, 0, R.id.ib_progress_warning);
        assertTrue(dialog().findViewById(R.id.wvProgressWarning) instanceof WebView);
    }

    /** A finger holds the row's name down past the long-press time, then lifts, and answers the confirm dialog. */
    private static void removeByLongPress(MainActivity activity, int position, int answer) {
        // Aims at the centre of the name view in window coordinates, which dispatchTouchEvent
        // expects.
        View name = row(activity, position).findViewById(R.id.tv_customization_name);
        int[] at = new int[2];
        name.getLocationInWindow(at);
        float x = at[0] + name.getWidth() / 2f, y = at[1] + name.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for one second passes the platform's long-press timeout before
        // the finger lifts, so the long-press handling runs instead of a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The confirm dialog is the newest one, and answer is the button constant to press.
        dialog().getButton(answer).performClick();
        TestHost.settleFor(3000);
    }

    @Test
    public void p5LongPressRemovesAndHandsOver() throws Exception {
        seed("Alpha", "Beta");
        TestHost.startListeners();
        MainActivity activity = start();
        ((DrawerLayout) find(activity, R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);

        // Declining the removal leaves both apps, with Alpha still controlled.
        removeByLongPress(activity, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, FileIOService.loadUserAppListFromFile(app).size());
        assertEquals("Alpha", header(activity));
        assertEquals("com.example.alpha", PreferenceActivity.getCurrentRespondingAppPackage(app));

        // Removing the controlled app hands control to the one left, which becomes preferred in
        // the file and is shown in the header.
        removeByLongPress(activity, 0, AlertDialog.BUTTON_POSITIVE);
        ArrayList<PInfo> saved = FileIOService.loadUserAppListFromFile(app);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getIsPreferedApp());
        assertEquals("Beta", header(activity));
        assertEquals("Beta", FileIO.getCurrentAppName(app));

        // Removing the last app empties both list files and shows the empty-list layout.
        removeByLongPress(activity, 0, AlertDialog.BUTTON_POSITIVE);
        assertTrue(FileIOService.loadUserAppListFromFile(app).isEmpty());
        assertEquals(View.VISIBLE, find(activity, R.id.emptyListLayout).getVisibility());
        assertTrue(FileIO.loadAppListFromFile(app).isEmpty());
    }

    @Test
    public void p6SortByName() throws Exception {
        seed("Zeta", "Alpha", "Mid");
        TestHost.startListeners();
        MainActivity activity = start();

        // Sorting puts the names in alphabetical order; the saved list string joins them with
        // slashes, and the watch list file follows the same order.
        shadowOf(activity).clickMenuItem(R.id.b_sort);
        TestHost.settleFor(3000);
        assertEquals("Alpha/Mid/Zeta", FileIOService.getAppListString(app));
        ArrayList<App> watchList = FileIO.loadAppListFromFile(app);
        assertEquals("Alpha", watchList.get(0).getAppName());
        assertEquals("Zeta", watchList.get(2).getAppName());
        assertEquals("Alpha", ((TextView) row(activity, 0).findViewById(R.id.tv_customization_name)).getText().toString());
    }

    @Test
    public void p7LaunchControlledAppFromHeader() throws Exception {
        seed("Alpha");
        MainActivity activity = start();
        assertEquals("Alpha", header(activity));

        // The header starts the controlled app's launcher activity.
        find(activity, R.id.launch_app_background_layout).performClick();
        assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"), next(activity).getComponent());

        // Once the package is gone, the header shows a toast and starts nothing.
        shadowOf(app.getPackageManager()).removePackage("com.example.alpha");
        find(activity, R.id.launch_app_background_layout).performClick();
        assertEquals("App not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));
    }

    @Test
    public void p8MenuItems() throws Exception {
        seed("Alpha");
        grantNotificationAccess();
        MainActivity activity = start();

        Toolbar toolbar = find(activity, R.id.toolbar);
        // The menu title reports whether notification access is on.
        assertEquals("Notification Access Enabled",
                toolbar.getMenu().findItem(R.id.action_notification_service).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_notification_service);
        assertEquals(NOTIFICATION_SETTINGS, next(activity).getAction());

        // Share goes through a chooser that wraps a send intent carrying the app's share text.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = chosen(next(activity));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // The contact menu is opened again for each of its buttons that is checked.
        shadowOf(activity).clickMenuItem(R.id.action_contact);
        dialog().findViewById(R.id.ib_twitter).performClick();
        assertEquals("https://twitter.com/ExampleDev", next(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_contact);
        dialog().findViewById(R.id.ib_email).performClick();
        Intent email = chosen(next(activity));
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("developer@example.com", email.getData().getSchemeSpecificPart());
        // The email body is expected to carry the app version, the notification access state and
        // the names of the saved music apps.
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Music Boss Version: 2.6") && body.contains("Notification Access: true")
                && body.contains("Music Apps: Alpha"));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PreferenceActivity.class.getName(), next(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // About is built from the intent the menu started and shows the version that
        // getVersionName gives.
        About about = Robolectric.buildActivity(About.class, next(activity)).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tvAboutVersion)).getText().toString().contains("2.6"));
        shadowOf(activity).clickMenuItem(R.id.action_privacy);
        assertEquals("Privacy Policy", shadowOf(dialog()).getTitle().toString());
    }

    private static Intent helpItem(MainActivity activity, int position) {
        // Drawer entry 0 opens a list dialog of help pages; the position picks one, and the intent
        // it starts is returned.
        shadowOf((ListView) find(activity, R.id.left_drawer)).performItemClick(0);
        shadowOf((ListView) dialog().findViewById(R.id.lv_list_dialog)).performItemClick(position);
        return next(activity);
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        // A down at fromX and an up at toX 10 ms later, both at y 300; going from 300 to 100 is a
        // swipe to the left.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void p9DrawerEntries() {
        MainActivity activity = start();
        ListView drawer = find(activity, R.id.left_drawer);

        TutorialPage page = Robolectric.buildActivity(TutorialPage.class, helpItem(activity, 0)).setup().get();
        assertEquals(MBConstants.tutorial_page, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        TutorialNotificationCapture tutorial = Robolectric.buildActivity(TutorialNotificationCapture.class,
                helpItem(activity, 1)).setup().get();
        ViewFlipper flipper = (ViewFlipper) tutorial.findViewById(R.id.view_flipper);
        RadioGroup dots = (RadioGroup) tutorial.findViewById(R.id.tut_radioGroup);
        // Three left swipes end on child 2, and one right swipe brings it back to child 1; the dot
        // group checks the button of the shown child.
        swipe(tutorial, 300, 100);
        swipe(tutorial, 300, 100);
        swipe(tutorial, 300, 100);
        assertEquals(2, flipper.getDisplayedChild());
        assertTrue(((RadioButton) dots.getChildAt(2)).isChecked());
        swipe(tutorial, 100, 300);
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());

        Intent commands = helpItem(activity, 2);
        assertEquals(MusicBossCommandsActivity.class.getName(), commands.getComponent().getClassName());
        // Built only to check that the commands screen starts with the intent the drawer gave.
        Robolectric.buildActivity(MusicBossCommandsActivity.class, commands).setup();

        // The remaining drawer rows open news, the settings, a store search and the contact
        // dialog, in that order.
        shadowOf(drawer).performItemClick(1);
        NewsAndUpdates news = Robolectric.buildActivity(NewsAndUpdates.class, next(activity)).setup().get();
        assertEquals(MBConstants.news_and_updates, shadowOf((WebView) news.findViewById(R.id.web_view)).getLastLoadedUrl());
        shadowOf(drawer).performItemClick(2);
        assertEquals(PreferenceActivity.class.getName(), next(activity).getComponent().getClassName());
        shadowOf(drawer).performItemClick(3);
        assertTrue(next(activity).getDataString().startsWith("https://play.google.com/store/search?q=pub:"));
        shadowOf(drawer).performItemClick(4);
        assertTrue(dialog().findViewById(R.id.ib_email) != null);
    }

    @Test
    public void p10NotificationAccessWarningOnlyWhileAccessIsOff() {
        MainActivity activity = start();
        // With no access granted, launching shows a warning dialog and the menu offers to enable
        // access; the dialog's positive button opens the listener settings.
        AlertDialog warning = dialog();
        assertTrue(warning.isShowing());
        assertTrue(warning.findViewById(R.id.tvAppSpecificText) != null);
        assertEquals("Enable Notification Access", ((Toolbar) find(activity, R.id.toolbar)).getMenu()
                .findItem(R.id.action_notification_service).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals(NOTIFICATION_SETTINGS, next(activity).getAction());

        grantNotificationAccess();
        // Once access is granted, launching again must add no dialog to those already shown.
        int shown = ShadowDialog.getShownDialogs().size();
        TestHost.launch(MainActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void p10BringToFrontStartsTheScreenOnceAfterResumes() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // After several pause and resume steps the screen must still start itself only once, as
        // the second next call returning null shows.
        main.pause().resume().pause();
        shadowOf(main.get()).clearNextStartedActivities();
        app.sendBroadcast(new Intent(MBConstants.BRING_TO_FRONT));
        TestHost.settle();
        assertEquals(MainActivity.class.getName(), next(main.get()).getComponent().getClassName());
        assertNull(next(main.get()));
    }

    /** Stands for the watch's end of the link: keeps the last preference item that reached it. */
    public static class WatchEnd extends WearableListenerService {
        /**
         * Static so the test can read it after the service got the data; p11 resets it first
         * because statics outlive a test.
         */
        static DataMap preferences;

        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent event : events) {
                // Keeps only items on the /preference path and ignores every other data item.
                if ("/preference".equals(event.getDataItem().getUri().getPath())) {
                    preferences = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                }
            }
        }
    }

    private static void clickPreference(MyPreferenceFragment fragment, String key) {
        // Finds the preference's position in the root adapter, which backs the fragment's list,
        // and clicks that list row; a missing key fails with the key as the message.
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                shadowOf((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void p11PhoneSettings() {
        WatchEnd.preferences = null;
        // Created so the service can receive the data items the settings send.
        Robolectric.buildService(WatchEnd.class).create();
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, next(main)).setup().get();
        TestHost.settleFor(3000);
        MyPreferenceFragment fragment =
                (MyPreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_fragment);
        // Without notification access, switching to a detected app on its own stays disabled.
        assertFalse(fragment.findPreference("auto_switch_to_detected_app").isEnabled());

        grantNotificationAccess();
        // The round display switch is expected to reach the watch as a preference item, and the
        // auto-switch entry becomes enabled now that access is granted.
        clickPreference(fragment, app.getString(R.string.key_force_round_display));
        TestHost.settleFor(3000);
        assertTrue(WatchEnd.preferences.getBoolean(MBConstants.force_round_display_key));
        assertTrue(fragment.findPreference("auto_switch_to_detected_app").isEnabled());

        // The send-log menu item wraps, in a chooser, a send-to intent that carries the log
        // subject.
        shadowOf(settings).clickMenuItem(R.id.action_send_log);
        Intent log = chosen(next(settings));
        assertEquals(Intent.ACTION_SENDTO, log.getAction());
        assertEquals("Log File for Music Boss", log.getStringExtra(Intent.EXTRA_SUBJECT));

        // Starting the settings with the notification extra opens the notification sub-screen in a
        // dialog, whose first entry is the display-notification preference.
        Robolectric.buildActivity(PreferenceActivity.class, new Intent(app, PreferenceActivity.class)
                .putExtra(MBConstants.notification_settings, MBConstants.notification_settings)).setup();
        Dialog sub = ShadowDialog.getLatestDialog();
        assertTrue(sub.isShowing());
        ListView subList = sub.findViewById(android.R.id.list);
        assertEquals(app.getString(R.string.key_display_notification),
                ((Preference) subList.getAdapter().getItem(0)).getKey());
    }
}
