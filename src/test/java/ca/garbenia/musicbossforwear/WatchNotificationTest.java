/*
 * Checks the watch notification, its actions and its two pages under Robolectric. setUp creates
 * PhoneEar, which records the first byte of every /command message it gets, so each test compares
 * the bytes sent with an expected sequence. Notifications are read from the shadow
 * NotificationManager under id 100. They are posted through WearNotificationManager directly,
 * through data sent from the phone side, or by broadcasting action intents. TestHost.settle or
 * settleFor runs after each of these, so link deliveries and delayed tasks have happened before
 * the checks.
 */
package ca.garbenia.musicbossforwear;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** W4: the watch notification, its actions (NotificationReceiver) and its two pages. */
@RunWith(RobolectricTestRunner.class)
public class WatchNotificationTest {

    /** The phone's end of the link as far as these tests need it: the command bytes it is sent. */
    public static class PhoneEar extends WearableListenerService {
        /**
         * Synchronized because messages arrive from the link's thread while the test thread
         * compares the list; it is static, so setUp clears it.
         */
        static final List<Byte> heard = Collections.synchronizedList(new ArrayList<Byte>());

        @Override
        public void onMessageReceived(MessageEvent event) {
            if ("/command".equals(event.getPath())) {
                heard.add(event.getData()[0]);
            }
        }
    }

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        PhoneEar.heard.clear();
        Robolectric.buildService(PhoneEar.class).create();
        TestHost.begin();
    }

    private List<Byte> heard(Byte... bytes) {
        return Arrays.asList(bytes);
    }

    private boolean isPosted(String title) {
        // isPosted is false while nothing is posted under id 100.
        Notification posted = notifications.getNotification(100);
        return posted != null && title.equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** The system delivers the action's intent in this app (a late post of an earlier test may hold its context). */
    private void tap(NotificationCompat.Action action) {
        // getSavedIntent returns the intent the PendingIntent wraps, so broadcasting it reaches
        // the same receiver a tap would.
        app.sendBroadcast(shadowOf(action.getActionIntent()).getSavedIntent());
    }

    private static NotificationCompat.WearableExtender wear(Notification notification) {
        return new NotificationCompat.WearableExtender(notification);
    }

    @Test
    public void trackDataPostsNotificationWhosePlayPauseReachesPhoneAndCommand8RemovesIt() throws Exception {
        TestHost.startListeners();
        // Threads alive before the update, so the check below can tell the app's executor thread
        // from earlier ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Bitmap art = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        PersistenceHelper.setCachedAlbumArt(app, art);

        // The phone side sends artist, track and album along with the cached 40x40 art; settle
        // carries the data across to the watch's listener.
        WatchDisplayManager.sendMediaDataUpdateToWatch(app, "The Band", "The Song", "The Album", false, false);
        TestHost.settle();
        // The watch posts 2 s after the data arrives, on its own executor (real time, not the looper's).
        TestHost.awaitScheduledPosts();
        assertTrue(isPosted("The Song"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {   // the executor's thread ended
            assertTrue(before.contains(thread) || !thread.getName().startsWith("pool-"));
        }

        Notification notification = notifications.getNotification(100);
        assertEquals("The Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The cached art becomes both the large icon and the wearable background.
        assertNotNull(notification.getLargeIcon());
        assertNotNull(wear(notification).getBackground());
        // Two extra pages, each showing an activity: NotificationPage1, then NotificationPage2.
        List<Notification> pages = wear(notification).getPages();
        assertEquals(NotificationPage1.class.getName(),
                shadowOf(wear(pages.get(0)).getDisplayIntent()).getSavedIntent().getComponent().getClassName());
        assertEquals(NotificationPage2.class.getName(),
                shadowOf(wear(pages.get(1)).getDisplayIntent()).getSavedIntent().getComponent().getClassName());

        // Tapping the first action sends byte 4 to the phone.
        tap(wear(notification).getActions().get(0));
        TestHost.settle();
        assertEquals(heard((byte) 4), PhoneEar.heard);

        // Control byte 8 sent from the phone removes the notification.
        PhoneDataLayerListenerService.sendControlMessage(app, (byte) 8);
        TestHost.settle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void playPauseButtonFollowsStateDismissOnlyWhenPersistentNothingWhenDisplayOff() {
        PersistenceHelper.setCachedPlayState(app, 1);
        WearNotificationManager.postWearableNotification(app, null, 0, null);
        NotificationCompat.WearableExtender shown = wear(notifications.getNotification(100));
        // With play state 1, the single action shows the pause icon and is also the content action
        // at index 0.
        assertEquals(R.drawable.ic_av_pause_circle_fill, shown.getActions().get(0).getIcon());
        assertEquals(1, shown.getActions().size());
        assertEquals(0, wear(notifications.getNotification(100)).getContentAction());

        PersistenceHelper.setCachedPlayState(app, 0);
        WearNotificationManager.postWearableNotification(app, null, 0, null);
        assertEquals(R.drawable.ic_av_play_circle_fill, wear(notifications.getNotification(100)).getActions().get(0).getIcon());

        // Other levels keep the button last shown, whatever the cached state says now.
        PersistenceHelper.setCachedPlayState(app, 1);
        PreferencesMain.setDisplayPersistentNotification(app, true);
        WearNotificationManager.postWearableNotification(app, null, 2, null);
        Notification persistent = notifications.getNotification(100);
        assertEquals(R.drawable.ic_av_play_circle_fill, wear(persistent).getActions().get(0).getIcon());
        // A persistent notification adds a dismiss action second and is flagged ongoing.
        assertEquals(R.drawable.ic_dismiss_notification, wear(persistent).getActions().get(1).getIcon());
        assertTrue((persistent.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        WearNotificationManager.removeNotification(app);
        PreferencesMain.setDisplayNotification(app, false);
        // With notifications switched off, posting at level 0 leaves the shadow manager empty.
        WearNotificationManager.postWearableNotification(app, null, 0, null);
        assertEquals(0, notifications.size());
    }

    @Test
    public void notificationActionsSendThumbsWithToastRepostAndDismiss() throws Exception {
        PreferencesMain.setDisplayPersistentNotification(app, true);
        // Persistent display is on, so the thumb actions remove the notification and later post it
        // again.
        WearNotificationManager.postWearableNotification(app, null, 0, null);

        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.THUMB_UP_ACTION"));
        TestHost.settle();
        // The toast shows at once and the notification is gone; moving the clock on 500 ms brings
        // the repost due.
        assertEquals("Rating sent", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications.size());
        TestHost.settleFor(500);
        assertEquals(1, notifications.size());

        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.THUMB_DOWN_ACTION"));
        TestHost.settleFor(500);
        // Thumbs up and down reach the phone as 13 then 14, in broadcast order.
        assertEquals(heard((byte) 13, (byte) 14), PhoneEar.heard);
        assertEquals(1, notifications.size());

        // The second action of the persistent notification is dismiss, and tapping it removes the
        // notification.
        tap(wear(notifications.getNotification(100)).getActions().get(1));
        TestHost.settle();
        assertEquals(0, notifications.size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pagesOnRoundScreenArePaddedByChinInPixels() {
        PersistenceHelper.setIsRound(app, true);
        PersistenceHelper.setChinSize(app, 30);
        NotificationPage1 one = Robolectric.buildActivity(NotificationPage1.class).setup().get();
        NotificationPage2 two = Robolectric.buildActivity(NotificationPage2.class).setup().get();
        // The chin size is applied as pixels: under xhdpi a 30 dp value would be 60 px, yet the
        // padding is 30.
        assertEquals(30, one.findViewById(R.id.page_1_notification_layout).getPaddingBottom());
        assertEquals(30, two.findViewById(R.id.page_2_notification_layout).getPaddingBottom());
    }

    @Test
    public void pageOneSendsVolumeAndSkipsAndOpensTheWatchApp() throws Exception {
        NotificationPage1 page = Robolectric.buildActivity(NotificationPage1.class).setup().get();
        int[] buttons = {R.id.b_top, R.id.b_notification_thumb_down, R.id.b_notification_applist, R.id.b_left_center};
        for (int button : buttons) {
            page.findViewById(button).performClick();
            TestHost.settle();
        }
        // A settle after each click keeps the bytes in click order: top 2, thumb down 3, app list
        // 0, left centre 1.
        assertEquals(heard((byte) 2, (byte) 3, (byte) 0, (byte) 1), PhoneEar.heard);

        // The centre button opens WearActivity, read from the application's record of started
        // activities.
        page.findViewById(R.id.b_center).performClick();
        assertEquals(WearActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageTwoShowsThumbsOnlyWithRatingAndBothPagesTakeRefreshedColour() throws Exception {
        NotificationPage2 unrated = Robolectric.buildActivity(NotificationPage2.class).setup().get();
        // Without rating support both thumb buttons are gone.
        assertEquals(View.GONE, unrated.findViewById(R.id.b_notification_thumb_up).getVisibility());
        assertEquals(View.GONE, unrated.findViewById(R.id.b_notification_thumb_down).getVisibility());

        PersistenceHelper.setCurrentAppSupportsRating(app, true);
        PersistenceHelper.setCachedDominantColour(app, 0xFF123456);
        NotificationPage1 one = Robolectric.buildActivity(NotificationPage1.class).setup().get();
        NotificationPage2 two = Robolectric.buildActivity(NotificationPage2.class).setup().get();
        // Page two takes the cached colour as it is built.
        assertEquals(0xFF123456, ((ColorDrawable) two.findViewById(R.id.page_2_notification_layout).getBackground()).getColor());
        two.findViewById(R.id.b_notification_thumb_up).performClick();
        TestHost.settle();
        two.findViewById(R.id.b_notification_thumb_down).performClick();
        TestHost.settle();
        assertEquals(heard((byte) 13, (byte) 14), PhoneEar.heard);

        two.findViewById(R.id.b_notification_voice_command).performClick();
        assertEquals(VoiceActionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Page two's app-list button opens MenuActivity, whereas page one's sent byte 0 above.
        two.findViewById(R.id.b_notification_applist).performClick();
        assertEquals(MenuActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PersistenceHelper.setCachedDominantColour(app, 0xFF654321);
        PersistenceHelper.setCurrentSongRating(app, MBConstants.RATED_THUMB_UP);
        // The refresh broadcast makes both open pages take the new cached colour, and makes page
        // two show the thumb-up icon for a thumbs-up rating.
        app.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION"));
        TestHost.settle();
        assertEquals(0xFF654321, ((ColorDrawable) one.findViewById(R.id.page_1_notification_layout).getBackground()).getColor());
        assertEquals(0xFF654321, ((ColorDrawable) two.findViewById(R.id.page_2_notification_layout).getBackground()).getColor());
        assertEquals(R.drawable.ic_thumb_up,
                shadowOf(((ImageButton) two.findViewById(R.id.b_notification_thumb_up)).getDrawable()).getCreatedFromResId());
    }
}
