/*
 * Checks that what the phone side learns, whether from player broadcasts, a media session,
 * progress, volume, settings or the app list, shows up on the open watch activity. Each test opens
 * the watch with openWatch, sets up the phone's state (preferences, the saved app list through
 * controlPlayer, a notification listener through startPlayer), calls the phone-side code, then
 * lets TestHost settle before it reads the watch's views and stored values. Phone and watch share
 * one preference store, and NLService's static fields are reset after each test that started it.
 * Progress only reaches the watch once controlPlayer has marked the player as showing progress.
 */
package ca.garbenia.musicbossforwear;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wearable.WearableLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone learns shows on the open watch app: both listener services run, the watch app is
 * opened through its launcher, and each case starts in the phone side's own code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneToWatchTest {

    /**
     * Package of the one player that controlPlayer saves and switches to, and that the app-list
     * test expects as the current responding app.
     */
    private static final String PLAYER = "com.example.player";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one store both sides read and write here, which is why heldOnLink has to undo values
     * before the link delivers them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by openWatch or a direct launch; text, assertTexts and background read from it, so it
     * must be set before they are called.
     */
    private WearActivity watch;
    /**
     * Non-null only after startPlayer, which gates the static reset in forgetPlayer.
     */
    private NLService player;

    @Before
    public void startListeners() {
        TestHost.startListeners();
    }

    /* NLService keeps what it learned in static fields, which outlive the test. */
    @After
    public void forgetPlayer() {
        // Runs only when this test created an NLService; the fields are set back to the values
        // given here so the next test's service starts from them.
        if (player != null) {
            ReflectionHelpers.setStaticField(NLService.class, "mMediaController", null);
            ReflectionHelpers.setStaticField(NLService.class, "mRemoteController", null);
            ReflectionHelpers.setStaticField(NLService.class, "currentDuration", 0L);
            ReflectionHelpers.setStaticField(NLService.class, "currentPosition", 0L);
            ReflectionHelpers.setStaticField(NLService.class, "lastDuration", 0L);
            ReflectionHelpers.setStaticField(NLService.class, "currentPlayState", 99);
        }
    }

    @Test
    public void trackFromPlayersAndOwnTrackDataShowsOnWatch() {
        // Album display is switched on so that assertTexts, which also requires tv_album to be
        // visible, passes.
        prefs.edit().putBoolean(app.getString(R.string.key_show_album), true).commit();
        openWatch();

        app.sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("artist", "Nina Simone").putExtra("track", "Sinnerman").putExtra("album", "Pastel Blues"));
        TestHost.settle();
        assertTexts("Nina Simone", "Sinnerman", "Pastel Blues");
        assertEquals("Sinnerman", PreferenceActivity.getCachedTrack(app));
        // Exactly one MEDIA_DATA broadcast is expected for the one metachanged broadcast, carrying
        // the same artist and album the player sent.
        List<Intent> world = broadcasts(MBConstants.MEDIA_DATA);
        assertEquals(1, world.size());
        assertEquals("Nina Simone", world.get(0).getStringExtra("artist"));
        assertEquals("Pastel Blues", world.get(0).getStringExtra("album"));

        // A second route to the same watch texts, calling the phone's handler directly instead of
        // going through a player broadcast.
        NotificationTextHandler.sendMediaDataUpdate(app, "Miles Davis", "So What", "Kind of Blue");
        TestHost.settle();
        assertTexts("Miles Davis", "So What", "Kind of Blue");
    }

    @Test
    public void albumArtWithDominantColourColoursWatch() throws Exception {
        openWatch();
        // A red 60x40 picture saved as the current art, so that pixel (1,1) on the watch proves
        // the saved file was sent rather than a default image.
        Bitmap art = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        FileIOService.saveBitmapToSDCard(app, art);

        sendArt(Color.rgb(20, 30, 90));
        ImageView shown = watch.findViewById(R.id.iv_album_art);
        Bitmap shownArt = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(Color.RED, shownArt.getPixel(1, 1));
        // The OR with 0xFF000000 forces full alpha, so only the RGB of the background is compared
        // with the opaque Color.rgb value.
        assertEquals(Color.rgb(20, 30, 90), background(R.id.layout_media_info) | 0xFF000000);
        assertEquals(Color.WHITE, ((TextView) watch.findViewById(R.id.tv_artist)).getCurrentTextColor());

        // A light colour flips the artist text from white to black, while the dark colour above
        // gave white.
        sendArt(Color.rgb(230, 220, 150));
        assertEquals(Color.rgb(230, 220, 150), background(R.id.layout_media_info) | 0xFF000000);
        assertEquals(Color.BLACK, ((TextView) watch.findViewById(R.id.tv_artist)).getCurrentTextColor());
    }

    @Test
    public void progressShowsOnBarAndTextsAndCountsWhilePlaying() {
        openWatch();
        controlPlayer(true, false);
        assertEquals(View.VISIBLE, watch.findViewById(R.id.progress_bar_media).getVisibility());
        // Music is marked active before progress is sent, so the watch keeps counting: 125 s of
        // 200 shows "02:05" of "03:20", and 2500 ms later it shows "02:07" with the bar at 127.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);

        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(app, 125L, 200L);
        TestHost.settle();
        ProgressBar bar = watch.findViewById(R.id.progress_bar_media);
        assertEquals(200, bar.getMax());
        assertEquals(125, bar.getProgress());
        assertProgressTexts("02:05", "03:20");

        TestHost.settleFor(2500);
        assertProgressTexts("02:07", "03:20");
        assertEquals(127, bar.getProgress());
    }

    @Test
    public void playAndPauseStatesDriveWatchCounter() {
        openWatch();
        controlPlayer(true, false);
        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(app, 10L, 200L);
        // Music is not yet active, so after 2000 ms the elapsed text is still "00:10".
        TestHost.settleFor(2000);
        assertProgressTexts("00:10", "03:20");

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsMusicActive(true);
        // With music active, a play/pause status send caches play state 1, and by 6500 ms later
        // the counter has moved from 10 to 13 seconds.
        WatchDisplayManager.sendPlayPauseStatusToWatchApp(app, false, -1);
        TestHost.settleFor(3000);
        assertEquals(1, PersistenceHelper.getCachedPlayState(app));
        TestHost.settleFor(3500);
        assertProgressTexts("00:13", "03:20");

        shadowOf(audio).setIsMusicActive(false);
        // With music inactive, the same send caches state 0, and the elapsed text then stays fixed
        // over the next 3000 ms.
        WatchDisplayManager.sendPlayPauseStatusToWatchApp(app, false, -1);
        TestHost.settleFor(3000);
        assertEquals(0, PersistenceHelper.getCachedPlayState(app));
        String stopped = text(R.id.tvElapsedTime);
        TestHost.settleFor(3000);
        assertEquals(stopped, text(R.id.tvElapsedTime));
    }

    @Test
    public void phoneAppListReachesWatchWithCurrentAppName() {
        openWatch();
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An icon is registered for the radio package so the watch-side entry built from it
        // carries a non-null icon.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.radio", new BitmapDrawable(app.getResources(), icon));
        ArrayList<PInfo> phoneList = new ArrayList<>();
        phoneList.add(new PInfo("Radio", "com.example.radio", "1", 1, false, false, false, false, false, false));
        phoneList.add(new PInfo("Player", PLAYER, "1", 1, false, false, false, false, false, false));
        saveList(phoneList);

        PreferredAppManager.switchToAppWithPackage(PLAYER, app);
        TestHost.settle();

        assertEquals("Player", text(R.id.tv_current_app));
        // The watch's stored list holds both phone entries in the phone's order, and the label
        // shows the name of the app switched to.
        ArrayList<App> watchList = FileIO.loadAppListFromFile(app);
        assertEquals(2, watchList.size());
        assertEquals("Radio", watchList.get(0).getAppName());
        assertNotNull(watchList.get(0).getAppIcon());
        assertEquals(PLAYER, PersistenceHelper.getCurrentRespondingAppPackage(app));
    }

    @Test
    public void volumePercentageShowsInWatchVolumeCircle() {
        openWatch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Percentage with integer truncation: with a maximum of 15, 7 * 100 / 15 gives 46.
        int expected = 7 * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        VolumeService.sendVolumeUpdateToWatch(app, false, -1);
        TestHost.settle();

        assertEquals(View.VISIBLE, watch.findViewById(R.id.circle_progress_layout).getVisibility());
        // The circle view's progress is read through reflection from its field named "progress".
        assertEquals(expected, (int) ReflectionHelpers.getField(watch.findViewById(R.id.expanded_circle_progress), "progress"));
        assertEquals(expected, (int) PreferencesMain.getCachedCurrentVolume(app));
    }

    @Test
    public void phoneSettingsAreStoredOnWatch() {
        openWatch();
        final String[] keys = {app.getString(R.string.key_display_notification),
                app.getString(R.string.key_display_persistent_notification_new),
                app.getString(R.string.key_force_round_display), MBConstants.show_notification_icon};
        // Phone values, one per key; the first is false so that a default-true setting could not
        // pass by chance.
        boolean[] phone = {false, true, true, true};
        for (int i = 0; i < keys.length; i++) {
            prefs.edit().putBoolean(keys[i], phone[i]).commit();
        }

        // The removal runs while the phone's send is held, so the true and false values asserted
        // below can only have come over the link.
        heldOnLink(() -> WatchDisplayManager.updatePreferencesOnWatch(app), () -> {
            for (String key : keys) {
                prefs.edit().remove(key).commit();
            }
        });

        assertFalse(PreferencesMain.getDisplayNotification(app));
        assertTrue(PreferencesMain.getDisplayPersistentNotification(app));
        assertTrue(PreferencesMain.getForceRoundDisplay(app));
        assertTrue(PersistenceHelper.getShowNotificationIcon(app));
    }

    @Test
    public void ratingSupportAndSongRatingReachWatch() {
        openWatch();
        controlPlayer(false, true);
        // The session reports a thumbs-up rating, which the watch should store as RATED_THUMB_UP.
        startPlayer(Rating.newThumbRating(true));

        // Rating support is cleared before delivery, so the true read afterwards was sent by the
        // phone.
        heldOnLink(() -> WatchDisplayManager.sendRatingSupportedCommand(app),
                () -> PersistenceHelper.setCurrentAppSupportsRating(app, false));

        assertTrue(PersistenceHelper.getCurrentAppSupportsRating(app));
        assertEquals(MBConstants.RATED_THUMB_UP, PersistenceHelper.getCurrentSongRating(app));
    }

    @Test
    public void watchFirstRunShowsStartingArtAndNewVersionOpensUpdate() {
        // No earlier openWatch here: this is the watch's first run, shown with the starting
        // picture scaled to the stored width and height on a DarkSlateGray screen.
        WearActivity first = TestHost.launch(WearActivity.class);
        TestHost.settle();

        Bitmap start = FileIO.getScaledBitmap(BitmapFactory.decodeResource(app.getResources(), R.mipmap.initial_launch_picture_resized),
                PersistenceHelper.getWidth(app), PersistenceHelper.getHeight(app));
        ImageView art = first.findViewById(R.id.iv_album_art);
        assertTrue(start.sameAs(((BitmapDrawable) art.getDrawable()).getBitmap()));
        assertEquals(app.getResources().getColor(R.color.DarkSlateGray), background(first, R.id.layout_media_screen));

        // Dropping the first run's started activity makes getNextStartedActivity below return the
        // one started by the second launch.
        shadowOf(app).clearNextStartedActivities();   // the first run's WelcomeTutorial (StartTest)
        // A stored watch version is set before the relaunch; the second launch must then start
        // UpdateActivity.
        prefs.edit().putString(MBConstants.watch_version_name, "2.5").commit();
        WearActivity updated = TestHost.launch(WearActivity.class);
        assertEquals(UpdateActivity.class.getName(), shadowOf(updated).getNextStartedActivity().getComponent().getClassName());
    }

    /* The watch app closed earlier (15) while the phone learned the progress. Opening it sends 16
     * and 11, whose answers bring that progress; what the phone learns after that reaches the
     * watch through its answer to "launched" (5), two seconds later. */
    @Test
    public void watchLaunchTellsPhoneWhichAnswersWithProgressAndRatingSupport() {
        controlPlayer(true, true);
        MediaController controller = startPlayer(Rating.newUnratedRating(Rating.RATING_THUMB_UP_DOWN));
        // Duration 200000 ms and paused position 125000 ms become 200 s and 125 s, shown as
        // "03:20" and "02:05" once the watch opens.
        player.onClientMetadataUpdate(durationEditor(player, 200_000L));
        player.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PAUSED, 0, 125_000L, 1f);
        WearDataLayerListenerService.sendControlMessage(app, (byte) 15);
        TestHost.settle();

        watch = TestHost.launch(WearActivity.class);
        TestHost.settle();
        assertProgressTexts("02:05", "03:20");

        // The later position and the thumbs-down rating are set after launch, so they arrive only
        // in the answer to "launched", which the 2500 ms wait covers.
        player.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PAUSED, 0, 130_000L, 1f);
        shadowOf(controller).setMetadata(rated(Rating.newThumbRating(false)));
        TestHost.settleFor(2500);
        assertProgressTexts("02:10", "03:20");
        assertTrue(PersistenceHelper.getCurrentAppSupportsRating(app));
        assertEquals(MBConstants.RATED_THUMB_DOWN, PersistenceHelper.getCurrentSongRating(app));
    }

    // ---- Rules these rest on ----

    @Test
    public void newTrackCheckSendsOnlyChangedNonEmptyTrackData() {
        prefs.edit().putBoolean(app.getString(R.string.key_show_album), true).commit();
        openWatch();
        playerTrack("Nina Simone", "Sinnerman", "Pastel Blues");
        assertEquals(1, broadcasts(MBConstants.MEDIA_DATA).size());

        // A repeat of the same track and an all-empty track both leave the count at one broadcast
        // and the texts unchanged.
        playerTrack("Nina Simone", "Sinnerman", "Pastel Blues");
        playerTrack("", "", "");
        assertEquals(1, broadcasts(MBConstants.MEDIA_DATA).size());
        assertTexts("Nina Simone", "Sinnerman", "Pastel Blues");

        // Changing only the album is enough to send a second broadcast.
        playerTrack("Nina Simone", "Sinnerman", "Live");
        assertEquals(2, broadcasts(MBConstants.MEDIA_DATA).size());
        assertTexts("Nina Simone", "Sinnerman", "Live");
    }

    @Test
    public void progressGoesOnlyWhenShownAndNotEmptyAndShowsHoursForLongTracks() {
        openWatch();
        // With progress display off for the player, nothing is sent and the cached duration stays
        // 0.
        controlPlayer(false, false);
        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(app, 3725L, 4000L);
        TestHost.settle();
        assertEquals(0L, (long) PersistenceHelper.getCachedDuration(app));

        controlPlayer(true, false);
        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(app, 3725L, 4000L);
        TestHost.settle();
        // 3725 s is 1 h 2 min 5 s and 4000 s is 1 h 6 min 40 s, so an hours field appears.
        assertProgressTexts("01:02:05", "01:06:40");
        // An all-zero progress is not sent, so the previous texts stay.
        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(app, 0L, 0L);
        TestHost.settle();
        assertProgressTexts("01:02:05", "01:06:40");
        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(app, 59L, 3599L);
        TestHost.settle();
        // Under one hour the hours field is dropped: 59 s and 3599 s show as "00:59" and "59:59".
        assertProgressTexts("00:59", "59:59");
    }

    @Test
    public void closedOrAmbientWatchGetsTrackInfoWhileArtAndProgressWait() throws Exception {
        openWatch();
        controlPlayer(true, false);
        Bitmap art = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        FileIOService.saveBitmapToSDCard(app, art);
        // In ambient mode the track texts still change, while progress stays at "00:00" and the
        // cached dominant colour stays DarkSlateGray.
        watch.enterAmbient(null);
        TestHost.settle();

        playerTrack("Nina Simone", "Sinnerman", "Pastel Blues");
        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(app, 125L, 200L);
        sendArt(Color.rgb(230, 220, 150));
        assertEquals("Sinnerman", text(R.id.tv_track));
        assertProgressTexts("00:00", "00:00");
        assertEquals(app.getResources().getColor(R.color.DarkSlateGray), (int) PersistenceHelper.getCachedDominantColour(app));

        // With this setting on, the same progress reaches the ambient watch.
        prefs.edit().putBoolean(app.getString(R.string.key_send_other_info_in_ambient_mode), true).commit();
        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(app, 125L, 200L);
        TestHost.settle();
        assertProgressTexts("02:05", "03:20");
    }

    private void playerTrack(String artist, String track, String album) {
        // The metachanged action with artist, track and album string extras, as a player
        // broadcasts it.
        app.sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("artist", artist).putExtra("track", track).putExtra("album", album));
        TestHost.settle();
    }

    /* The phone's notification listener, as the system runs it, with a player's media session. */
    private MediaController startPlayer(Rating rating) {
        MediaSession session = new MediaSession(app, "player");
        MediaController controller = new MediaController(app, session.getSessionToken());
        shadowOf(controller).setMetadata(rated(rating));
        // The controller is registered with the session manager before NLService is created, so
        // the service can find it when it starts.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        player = Robolectric.buildService(NLService.class).create().get();
        return controller;
    }

    private static MediaMetadata rated(Rating rating) {
        // Metadata holding only the user rating, so the rating is the only thing these tests set
        // through the session.
        return new MediaMetadata.Builder().putRating(MediaMetadata.METADATA_KEY_USER_RATING, rating).build();
    }

    /* What a player's RemoteController reports: the track length. */
    private static RemoteController.MetadataEditor durationEditor(NLService player, long millis) {
        Bundle metadata = new Bundle();
        // The duration key is the retriever's int constant turned into a string, which is the form
        // this Bundle-based editor is built with.
        metadata.putLong(String.valueOf(MediaMetadataRetriever.METADATA_KEY_DURATION), millis);
        RemoteController controller = new RemoteController(RuntimeEnvironment.getApplication(), player);
        // An empty anonymous subclass of the inner editor, built on the given bundle and bound to
        // a RemoteController for this NLService.
        return controller.new MetadataEditor(metadata, 0) {
        };
    }

    /* Phone and watch share one preference store here: the link holds the phone's send while the
     * watch's earlier values are put back, so what the watch stores afterwards came over the link. */
    private void heldOnLink(Runnable phoneSends, Runnable watchBefore) {
        // Pausing the link's looper holds the phone's messages until unPause.
        shadowOf(WearableLink.looper()).pause();
        phoneSends.run();
        // Phone-side work on app threads finishes before watchBefore runs, so the values being
        // undone are not read again afterwards.
        TestHost.joinAppThreads();
        watchBefore.run();
        shadowOf(WearableLink.looper()).unPause();
        TestHost.settle();
    }

    private void openWatch() {
        watch = TestHost.launch(WearActivity.class);
        // The 3000 ms wait covers the two-second delay before the phone's answer to "launched"
        // reaches the watch.
        TestHost.settleFor(3000);
    }

    /* The phone's list holds one player, which the phone makes its controlled app. */
    private void controlPlayer(boolean showProgress, boolean supportsRating) {
        PInfo entry = new PInfo("Player", PLAYER, "1", 1, false, false, false, false, false, false);
        // These two flags decide whether progress and rating support are sent for this player.
        entry.setDisplayMediaProgress(showProgress);
        entry.setSupportsRating(supportsRating);
        ArrayList<PInfo> list = new ArrayList<>();
        list.add(entry);
        saveList(list);
        PreferredAppManager.switchToAppWithPackage(PLAYER, app);
        TestHost.settle();
    }

    private void saveList(ArrayList<PInfo> list) {
        try {
            FileIOService.saveUserAppListToFile(list, app);
        } catch (Exception e) {
            // Turns a failed save into a test failure that keeps the cause.
            throw new AssertionError(e);
        }
    }

    /* As the phone's palette threads do: the art is sent from a worker thread. */
    private void sendArt(int colour) {
        // The art is sent from a new thread and settle waits for it.
        new Thread(() -> WatchDisplayManager.sendAlbumArtToWatch(app, colour)).start();
        TestHost.settle();
    }

    private int background(int id) {
        return background(watch, id);
    }

    private static int background(WearActivity activity, int id) {
        // Fails with a ClassCastException if the view's background is not a plain colour.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private void assertTexts(String artist, String track, String album) {
        assertEquals(artist, text(R.id.tv_artist));
        assertEquals(track, text(R.id.tv_track));
        assertEquals(album, text(R.id.tv_album));
        // Also requires the album view to be visible, so callers must have album display switched
        // on.
        assertEquals(View.VISIBLE, watch.findViewById(R.id.tv_album).getVisibility());
    }

    private void assertProgressTexts(String elapsed, String total) {
        assertEquals(elapsed, text(R.id.tvElapsedTime));
        assertEquals(total, text(R.id.tvDuration));
    }

    private String text(int id) {
        return ((TextView) watch.findViewById(id)).getText().toString();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        // Counts every broadcast the application has recorded since the test began, not only those
        // since the last check.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                sent.add(i);
            }
        }
        return sent;
    }
}
