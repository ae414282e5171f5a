/*
 * Robolectric tests that drive the phone screen, the watch screen and the main service through
 * picking a cast device, connecting, tearing the connection down and changing the cast volume from
 * the watch. setUp clears the static client and device fields of MainActivity and MainService,
 * which the screen and the service both read, and then starts the test listeners. Each test
 * declares devices on the media router and waits with TestHost.settleFor so delayed work can run.
 * It then checks the saved default device, the toasts, the dialogs and the volume the watch shows.
 */
package ca.garbenia.musicbossforwear;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P12 and the cast part of S5: choosing a cast device, connecting, tearing down, cast volume. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The cast state is static and outlives a test.
        MainActivity.setGoogleApiClient(null);
        MainActivity.setSelectedChromecastDevice(null);
        MainService.setGoogleApiClient(null);
        MainService.setSelectedDevice(null);
        MainService.setDefaultChromecastDeviceRoute(null);
        TestHost.startListeners();
    }

    /** The user taps the cast button in the action bar and picks the device at that row. */
    private void chooseFromCastButton(MainActivity phone, int row) {
        Toolbar toolbar = (Toolbar) phone.findViewById(R.id.toolbar);
        // The route menu item's action view is the cast button; performClick returns true only
        // when a click listener ran, so the assertion fails if the button does nothing.
        View button = MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.media_route_menu_item));
        assertTrue(button.performClick());
        // The device chooser is expected to be the newest alert dialog, with rows in the order the
        // devices were declared: row 0 is the first declared device.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        TestHost.settle();
    }

    private int streamPercent() {
        AudioManager am = (AudioManager) app.getSystemService(AudioManager.class);
        // Phone music volume as a whole percent of its maximum, truncated: a volume of 7 out of a
        // maximum of 15 gives 46. Once the cast device is gone, the watch's number is compared
        // with this.
        return (int) (100.0 * am.getStreamVolume(AudioManager.STREAM_MUSIC)
                / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    private boolean watchShowsVolume(WearActivity watch) {
        // The watch shows the volume only while the circular progress layout is visible.
        return watch.findViewById(R.id.circle_progress_layout).getVisibility() == View.VISIBLE;
    }

    private MainService startMainService() {
        // Creates the service and delivers one start command with flags 0 and start id 1, with no
        // screen open.
        return Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void choosingDeviceStoresDefaultConnectsAndShowsItsVolumeOnWatch() throws Exception {
        MainActivity phone = TestHost.launch(MainActivity.class);
        WearActivity watch = TestHost.launch(WearActivity.class);
        MediaRouter.declareDevice(app, "cc-1", "Living Room");
        MediaRouter.declareDevice(app, "cc-2", "Kitchen");
        // Waits so the declared devices can reach the chooser before the button is pressed.
        TestHost.settleFor(3000);

        chooseFromCastButton(phone, 0);

        assertEquals("cc-1", PreferenceActivity.getDefaultChromeCastDeviceId(app));
        assertEquals("Default Chromecast saved Living Room", ShadowToast.getTextOfLatestToast());
        // After the first pick, the newest dialog is the explanation about connecting to the
        // default device on its own.
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.auto_connect_to_default_chromecast_device),
                ((TextView) explanation.findViewById(R.id.tvAppSpecificText)).getText().toString());
        // The screen and the service must hold the very same client object, not two separate
        // connections.
        assertSame(MainActivity.getApiClient(), MainService.mApiClient);
        // The connection and volume updates arrive later, so the test waits before expecting the
        // watch to show 50; the volume test shows a device volume of 0.6 giving 60.
        TestHost.settleFor(2500);
        assertTrue(WatchDisplayManager.chromecastDeviceConnected());
        assertEquals("Living Room", MainActivity.getSelectedChromecastDevice().getFriendlyName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_chromecast_connection", false));
        assertTrue(watchShowsVolume(watch));
        assertEquals(50, watch.currentVolume);

        // Another device becomes the default; the explanation is not shown again.
        explanation.dismiss();
        chooseFromCastButton(phone, 1);
        assertEquals("cc-2", PreferenceActivity.getDefaultChromeCastDeviceId(app));
        // The dismissed explanation is still the latest dialog, so a false isShowing means no new
        // explanation dialog was opened for the second pick.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        TestHost.settleFor(2500);
        assertEquals("Kitchen", MainActivity.getSelectedChromecastDevice().getFriendlyName());
        assertTrue(WatchDisplayManager.chromecastDeviceConnected());
    }

    @Test
    public void failedConnectionOrDeviceDisconnectionTearsDownAndResetsWatchVolume() throws Exception {
        MainActivity phone = TestHost.launch(MainActivity.class);
        WearActivity watch = TestHost.launch(WearActivity.class);
        MediaRouter.declareDevice(app, "cc-1", "Living Room");
        TestHost.settleFor(3000);

        // The cast service reports that the device went away.
        chooseFromCastButton(phone, 0);
        TestHost.settleFor(2500);
        assertEquals(50, watch.currentVolume);
        // Reports the application as disconnected through the listener the screen registered; both
        // static fields must be cleared at once.
        phone.mCastClientListener.onApplicationDisconnected(0);
        assertNull(MainActivity.getApiClient());
        assertNull(MainActivity.getSelectedChromecastDevice());
        TestHost.settleFor(2500);
        // With the cast device gone, the watch falls back to the percent of the phone's music
        // stream.
        assertEquals(streamPercent(), watch.currentVolume);

        // The connection fails.
        MediaRouter.getInstance(app).getDefaultRoute().select();
        chooseFromCastButton(phone, 0);
        GoogleApiClient.OnConnectionFailedListener failed = phone.mConnectionFailedListener;
        // Feeds a failed connection result to the screen's failure listener, which must clear the
        // client and the device and leave the watch disconnected.
        failed.onConnectionFailed(new ConnectionResult(7));
        assertNull(MainActivity.getApiClient());
        assertNull(MainActivity.getSelectedChromecastDevice());
        assertFalse(WatchDisplayManager.chromecastDeviceConnected());
    }

    @Test
    public void connectAndDisconnectRequestsWithMainScreenClosed() throws Exception {
        // The only saved player has auto-connect turned on. No main screen is launched, so the
        // service alone must take a newly declared device as the default and connect when asked.
        PInfo player = new PInfo();
        player.setAutoConnectToChromecast(true);
        ArrayList<PInfo> apps = new ArrayList<>();
        apps.add(player);
        FileIOService.saveUserAppListToFile(apps, app);
        WearActivity watch = TestHost.launch(WearActivity.class);
        startMainService();

        MediaRouter.declareDevice(app, "cc-1", "Living Room");
        // Declaring the device is enough to make it the default here, and the toast text differs
        // from the one shown when the user picks from the cast button.
        assertEquals("cc-1", PreferenceActivity.getDefaultChromeCastDeviceId(app));
        assertEquals("Default Chromecast device set to: Living Room. Love, Music Boss.",
                ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(MBConstants.CONNECT_TO_DEFAULT_CHROMECAST));
        TestHost.settleFor(100);
        MediaRouter router = MediaRouter.getInstance(app);
        assertEquals("cc-1", router.getSelectedRoute().getId());
        assertEquals("Music Boss connected to: Living Room", ShadowToast.getTextOfLatestToast());
        // Kept so the test can check, after disconnecting, that this client really was
        // disconnected, since the static field is set to null.
        GoogleApiClient cast = MainService.mApiClient;
        assertTrue(WatchDisplayManager.chromecastDeviceConnected());
        TestHost.settleFor(2500);
        assertEquals(50, watch.currentVolume);

        app.sendBroadcast(new Intent(MBConstants.DISCONNECT_FROM_DEFAULT_CHROMECAST));
        TestHost.settleFor(2500);
        // Disconnecting is expected to send the router back to its default route.
        assertSame(router.getDefaultRoute(), router.getSelectedRoute());
        assertEquals("Music Boss disconnected from: Living Room", ShadowToast.getTextOfLatestToast());
        assertNull(MainService.mApiClient);
        assertNull(MainActivity.getApiClient());
        assertFalse(cast.isConnected());
        AudioManager am = (AudioManager) app.getSystemService(AudioManager.class);
        // With no cast client left, the watch's control message must reach the phone's music
        // stream: 7 becomes 8, and the watch shows the new stream percent.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        WearDataLayerListenerService.sendControlMessage(watch, (byte) 2);
        TestHost.settleFor(100);
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(streamPercent(), watch.currentVolume);
    }

    @Test
    public void watchVolumeUpAndDownChangeCastDeviceVolumeByATenth() throws Exception {
        MainActivity phone = TestHost.launch(MainActivity.class);
        WearActivity watch = TestHost.launch(WearActivity.class);
        MediaRouter.declareDevice(app, "cc-1", "Living Room");
        TestHost.settleFor(3000);
        chooseFromCastButton(phone, 0);
        TestHost.settleFor(2500);
        AudioManager am = (AudioManager) app.getSystemService(AudioManager.class);
        // Recorded so the end of the test can prove that changing the cast volume left the phone's
        // stream alone.
        int stream = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        WearDataLayerListenerService.sendControlMessage(watch, (byte) 2);
        TestHost.settleFor(100);
        // One control message moves the device volume by a tenth, from 0.5 to 0.6. The value is a
        // double, so it is compared with a small tolerance, and the watch shows 60.
        assertEquals(0.6, Cast.CastApi.getVolume(MainActivity.getApiClient()), 1e-9);
        assertEquals(60, watch.currentVolume);

        WearDataLayerListenerService.sendControlMessage(watch, (byte) 3);
        TestHost.settleFor(100);
        WearDataLayerListenerService.sendControlMessage(watch, (byte) 3);
        TestHost.settleFor(100);
        // Two messages with the other code take the volume from 0.6 through 0.5 down to 0.4.
        assertEquals(0.4, Cast.CastApi.getVolume(MainActivity.getApiClient()), 1e-9);
        assertEquals(40, watch.currentVolume);
        assertEquals(stream, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
