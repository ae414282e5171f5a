/*
 * Connects the phone to the watch over the Wearable data layer in both directions. onDataChanged
 * receives data items, either the app the user picked on the watch or the watch's battery-saving
 * choices, and stores them through PreferredAppManager and PreferenceActivity. onMessageReceived
 * decodes one-byte commands on the "/command" path into media keys, volume changes, ratings and
 * refreshes of the watch display. sendControlMessage sends one-byte commands to every connected
 * node on a background thread. The ambient settings stored by onDataChanged are read back when the
 * watch reports leaving ambient mode, to decide what has to be re-sent.
 */
package ca.garbenia.musicbossforwear;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.Rating;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhoneDataLayerListenerService extends WearableListenerService {
    private static final String TAG = "PhoneDataListener";
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "Wear onDataChanged was triggered by something");
        // freezeIterable copies each event into a plain list, so the loop below does not read
        // through the buffer itself.
        List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();

        // Blocks for up to 30 seconds. WearableListenerService delivers this callback on a
        // background thread, so the wait does not stall the UI.
        ConnectionResult connectionResult =
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

        // On failure the method returns before the loop, so no event in this batch is handled.
        if (!connectionResult.isSuccess()) {
            Log.e(TAG, "Failed to connect to GoogleApiClient.");
            return;
        }

        // Deleted items are only logged. Changed items are dispatched by exact URI path, and any
        // other path is ignored.
        for (DataEvent event : events) {
            Uri uri = event.getDataItem().getUri();
            if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.d(TAG, "DataItem deleted: " + event.getDataItem().getUri());
            } else if (event.getType() == DataEvent.TYPE_CHANGED) {
                Log.d(TAG, "DataItem changed: " + event.getDataItem().getUri());
                if(MBConstants.current_selected_app_path.equals(uri.getPath())){
                    handleAppSelected(event);
                }else if(MBConstants.battery_saving_settings_path.equals(uri.getPath())){
                    handleBatterySavingSettingsUpdated(event);
                }
            }
        }
        googleApiClient.disconnect();
    }

    /**
     * DataMap.getBoolean returns false for a missing key, so a setting the watch did not include
     * is stored as false. Any exception is only logged. Because the three stores run in order, a
     * failure after the first leaves the earlier values already written.
     */
    private void handleBatterySavingSettingsUpdated(DataEvent event) {
        try {
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            Boolean sendTrackInfoInAmbient = dataMap.getBoolean(getResources().getString(R.string.key_send_track_info_in_ambient_mode));
            Boolean sendArtInAmbient = dataMap.getBoolean(getResources().getString(R.string.key_send_art_in_ambient_mode));
            Boolean sendOtherInfoInAmbient = dataMap.getBoolean(getResources().getString(R.string.key_send_other_info_in_ambient_mode));
            Log.d(TAG, "Sent Track Info in ambient: " + sendTrackInfoInAmbient + " send art in ambient: " + sendArtInAmbient + " other info: " + sendOtherInfoInAmbient);

            PreferenceActivity.setBooleanValue(getApplicationContext(), getResources().getString(R.string.key_send_track_info_in_ambient_mode), sendTrackInfoInAmbient, true);
            PreferenceActivity.setBooleanValue(getApplicationContext(), getResources().getString(R.string.key_send_art_in_ambient_mode), sendArtInAmbient, true);
            PreferenceActivity.setBooleanValue(getApplicationContext(), getResources().getString(R.string.key_send_other_info_in_ambient_mode), sendOtherInfoInAmbient, true);
        } catch (Exception e) {
            Log.e(TAG, "Error updating battery saving settings from watch");
        }

    }

    /**
     * DataMap.getInt returns 0 for a missing key, so an item without an action is treated as "make
     * preferred". Any action other than 0 or 1 does nothing.
     */
    private void handleAppSelected(DataEvent event) {
        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
        String appname = dataMap.getString(MBConstants.current_app_package_key);
        int action = dataMap.getInt(MBConstants.current_app_package_action_key);

        // 0: make it the preferred app, 1: also launch it on the phone
        if(action == 0){
            PreferredAppManager.switchToAppWithPackage(appname, getApplicationContext());
        }else if(action == 1){
            PreferredAppManager.switchToAppWithPackage(appname, getApplicationContext());
            FileIOService.launchAppWithPackageName(getApplicationContext(), appname);
        }
    }

    /**
     * Lint's new-API warnings are silenced for this whole method. Only the progress branches check
     * the SDK level at run time.
     */
    @SuppressLint("NewApi")
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // A partial wake lock keeps the CPU running while the command is dispatched. It has no
        // timeout and is released at the end only if still held.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
        wl.acquire();

        Log.d(TAG, "MESSAGE RECEIVED FROM WATCH!!!");
        if ("/command".equals(messageEvent.getPath())) {
            // Null when no app is selected, and then next and previous fall back to the plain
            // media keys.
            PInfo app = PreferredAppManager.getUserSelectedApp(getApplicationContext());
            // The command is the first payload byte, matching the one-byte arrays that
            // sendControlMessage builds.
            byte cmdByte = messageEvent.getData()[0];
            switch (cmdByte){
                case MBConstants.next_command:
                    // Example: with no selected app, or with the flag false, next sends
                    // KEYCODE_MEDIA_NEXT; with the flag true it sends KEYCODE_MEDIA_FAST_FORWARD.
                    if(app != null && app.getReplaceNextPrevWFfwRwd()){
                        MediaCommandManager.mediaCommand(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, false);
                    }else{
                        MediaCommandManager.mediaCommand(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT, false);
                    }
                    break;
                case MBConstants.previous_command:
                    if(app != null && app.getReplaceNextPrevWFfwRwd()){
                        MediaCommandManager.mediaCommand(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_REWIND, false);
                    }else{
                        MediaCommandManager.mediaCommand(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PREVIOUS, false);
                    }
                    break;
                case MBConstants.vol_up_command:
                    VolumeService.volumeUp(getApplicationContext());
                    break;
                case MBConstants.vol_down_command:
                    VolumeService.volumeDown(getApplicationContext());
                    break;
                case MBConstants.play_pause_command:
                    MediaCommandManager.mediaCommand(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
                    break;
                case MBConstants.watch_app_launched:
                {
                    Log.d(TAG, "Phone received watch app launched command");
                    WatchDisplayManager.initializeWatchDisplay(getApplicationContext());
                    break;
                }
                // Sends the real playback position on KitKat and above and MainService's simulated
                // position on JELLY_BEAN_MR2. Below that no progress is sent, though track data
                // and rating support are still pushed.
                case MBConstants.send_up_progress_and_state:
                    if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
                        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(getApplicationContext(), WatchDisplayManager.getCurrentPositionSeconds(getApplicationContext(), false), WatchDisplayManager.getCurrentDurationSeconds(getApplicationContext()));
                    }else if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)){
                        WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(getApplicationContext(), MainService.getFakeCurrentPositionSeconds(), WatchDisplayManager.getCurrentDurationSeconds(getApplicationContext()));
                    }
                    WatchDisplayManager.sendMediaDataUpdateToWatch(getApplicationContext(), "", "", "", true, false);
                    WatchDisplayManager.sendRatingSupportedCommand(getApplicationContext());

                    break;
                case MBConstants.thumb_up_command:
                    NLService.setRating(getApplicationContext(), Rating.newThumbRating(true));
                    break;
                case MBConstants.thumb_down_command:
                    NLService.setRating(getApplicationContext(), Rating.newThumbRating(false));
                    break;
                // Only records the state in preferences. Other code reads it to decide what to
                // send while the watch is dimmed or closed.
                case MBConstants.enter_ambient_mode_or_app_closed:
                    PreferenceActivity.setBooleanValue(getApplicationContext(), getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), true, true);
                    break;
                // Each of the three ambient settings that is off means that kind of data was held
                // back, so it is re-sent now. The defaults differ: art and other info default to
                // false, track info to true. For example, if none was ever stored, art, progress
                // and rating support are re-sent but track data is not.
                case MBConstants.exit_ambient_mode_or_app_opened:
                    PreferenceActivity.setBooleanValue(getApplicationContext(), getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), false, true);
                    if(!PreferenceActivity.getBooleanValue(getApplicationContext(), getResources().getString(R.string.key_send_art_in_ambient_mode), false)){
                        WatchDisplayManager.sendAlbumArtToWatch(getApplicationContext(), -1);
                    }

                    if(!PreferenceActivity.getBooleanValue(getApplicationContext(), getResources().getString(R.string.key_send_other_info_in_ambient_mode), false)){
                        if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
                            WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(getApplicationContext(), WatchDisplayManager.getCurrentPositionSeconds(getApplicationContext(), false), WatchDisplayManager.getCurrentDurationSeconds(getApplicationContext()));
                        }else if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)){
                            WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(getApplicationContext(), MainService.getFakeCurrentPositionSeconds(), WatchDisplayManager.getCurrentDurationSeconds(getApplicationContext()));
                        }
                        WatchDisplayManager.sendRatingSupportedCommand(getApplicationContext());
                    }

                    if(!PreferenceActivity.getBooleanValue(getApplicationContext(), getResources().getString(R.string.key_send_track_info_in_ambient_mode), true)){
                        WatchDisplayManager.sendMediaDataUpdateToWatch(getApplicationContext(), "", "", "", true, false);
                    }
                    break;
            }
        }

        // Checked before release, because WakeLock.release throws if the lock is not held.
        if(wl.isHeld()){
            wl.release();
        }
    }

    /**
     * Runs on a new thread because blockingConnect and await block the caller. A wake lock keeps
     * the CPU awake until the sends finish. The byte goes on the same "/command" path this service
     * listens on.
     */
    public static void sendControlMessage(final Context context, final byte command) {
        Log.i(TAG, "Sending Control Message: " + String.valueOf(command));
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wl = null;
                GoogleApiClient googleApiClient = null;
                try{
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
                    wl.acquire();

                    googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
                    // The connect result is not checked. Any failure from the calls that follow
                    // lands in the outer catch, and the finally block runs either way.
                    googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
                    byte[] cmdByteArray = new byte[1];
                    cmdByteArray[0] = command;
                    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                    // Each node gets its own try, so one failed send is logged and the loop goes
                    // on to the remaining nodes.
                    for (Node node : nodes.getNodes()) {
                        try {
                            Log.d(TAG, "Sending command to node");
                            MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), "/command", cmdByteArray).await();
                            if (!result.getStatus().isSuccess()) {
                                Log.e(TAG, "Error sending message");
                            } else {
                                Log.i(TAG, "Success!! sent to: " + node.getDisplayName());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error sending message to node");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Wasn't able to send command");
                } finally {
                    // Also when connecting or getting the nodes throws.
                    if (googleApiClient != null) {
                        googleApiClient.disconnect();
                    }
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                }
            }
        }).start();
    }
}
