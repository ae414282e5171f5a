/*
 * Runs on the watch, taking music state sent by the paired phone over the Wearable data layer and
 * sending control commands back. onDataChanged connects one blocking client for each batch, then
 * sends each changed item by URI path to a handler. Each handler reads the item's DataMap, caches
 * values through PersistenceHelper or PreferencesMain, and broadcasts an app intent so open
 * screens refresh. onMessageReceived reacts to one-byte commands on "/command". Album art
 * decoding, outgoing commands and delayed notification posts each run on a thread of their own, so
 * the listener callback does not wait for them.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A WearableListenerService subclass, so the data layer calls onDataChanged and onMessageReceived
 * for items and messages from other nodes.
 */
public class WearDataLayerListenerService extends WearableListenerService {
    /**
     * Fifteen seconds, the longest each blocking connect in onDataChanged and loadBitmapFromAsset
     * will wait.
     */
    private static final long TIMEOUT_MS = 15000L;
    private static final String TAG = "WearDataListener";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Another component can start this service with the action "next" to forward the next
        // command to the phone. Any other action only reaches the base class.
        if("next".equals(intent.getAction())){
            Log.d(TAG, "onStartCommand: "+intent.getAction());
            // Returns at once, because the send runs on a thread started inside
            // sendControlMessage.
            sendControlMessage(this,MBConstants.next_command);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "Wear onDataChanged was triggered by something");
        // Copies the events into a list so the loop below reads them from the list and not from
        // the buffer.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        // Blocks this callback for up to TIMEOUT_MS. The app list handler needs this client
        // connected to fetch its asset.
        ConnectionResult connectionResult =
                googleApiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);

        // When the connect fails, every event in this batch is dropped without being handled.
        if (!connectionResult.isSuccess()) {
            Log.e(TAG, "Failed to connect to GoogleApiClient.");
        } else {
            // Only TYPE_CHANGED events are handled, so deleted items are ignored, and so is any
            // path not matched below.
            for(DataEvent event : events){
                Uri uri = event.getDataItem().getUri();
                if(event.getType() == DataEvent.TYPE_CHANGED) {
                    Log.d(TAG, "Event: " + event.getDataItem().getUri().toString());
                    // Check the data type
                    if("/mediaDataUpdate".equals(uri.getPath())) {
                        handleNewMediaData(event);
                    }
                    else if(event.getDataItem().getUri().getPath().equals("/image")){
                        // The client is passed in, but the art is fetched on another thread with a
                        // client of its own, since this one is disconnected once the loop ends.
                        handleNewAlbumArt(event,googleApiClient);
                    }
                    else if(MBConstants.media_progress_update_path.equals(uri.getPath())){
                        handleMediaProgressUpdate(event);
                    }
                    else if(MBConstants.app_list_path.equals(uri.getPath())){
                        handleAppListReceived(event, googleApiClient);
                    }
                    else if("/preference".equals(uri.getPath())){
                        handlePreferenceChange(event);
                    }
                    else if(MBConstants.volume_adjust_path.equals(uri.getPath())){
                        handleVolumeAdjusted(event);
                    }
                    else if(MBConstants.song_rating_supported_path.equals(uri.getPath())){
                        handleRatingSupported(event);
                    }
                    else if(MBConstants.current_song_rating_path.equals(uri.getPath())){
                        handleCurrentSongRating(event);
                    }
                }
            }
        }
        // Runs on both branches. Every handler that uses this client finishes with it before the
        // loop moves on.
        googleApiClient.disconnect();
    }

    /**
     * Reads the volume, caches it, and broadcasts VOLUME_UPDATE with the value under the same key.
     * Any exception is logged and nothing is broadcast.
     */
    private void handleVolumeAdjusted(DataEvent event) {
        try {
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            // A missing key reads as 0 from DataMap.getInt, so the cache and broadcast then carry
            // volume 0.
            Integer volume = dataMap.getInt(MBConstants.volume_adjust_key);
            Log.d(TAG, "Received Volume: "+volume.toString());

            PreferencesMain.setCachedCurrentVolume(getApplicationContext(),volume);

            Intent i = new Intent("ca.garbenia.musicbossforwear.VOLUME_UPDATE");
            i.putExtra(MBConstants.volume_adjust_key,volume);
            sendBroadcast(i);
        }catch(Exception e){
            Log.e(TAG, "Error updating volume");
        }
    }
    /**
     * Stores the flag and broadcasts nothing, so readers see it only the next time they query
     * PersistenceHelper.
     */
    private void handleRatingSupported(DataEvent event) {
        try {
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            Boolean supported = dataMap.getBoolean(MBConstants.current_app_supports_rating);
            PersistenceHelper.setCurrentAppSupportsRating(getApplicationContext(),supported);
        }catch(Exception e){
            Log.e(TAG, "Error updating volume");
        }
    }
    /**
     * Stores the rating before broadcasting REFRESH_NOTIFICATION, so whatever redraws the
     * notification reads the new value.
     */
    private void handleCurrentSongRating(DataEvent event) {
        try {
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            Integer rating = dataMap.getInt(MBConstants.current_song_rating_key);
            PersistenceHelper.setCurrentSongRating(getApplicationContext(),rating);
            sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION"));
        } catch(Exception e){
            Log.e(TAG, "Error updating volume");
        }
    }




    /**
     * Copies four booleans from the phone into local settings. A key that is absent reads as
     * false, which turns that setting off.
     */
    private void handlePreferenceChange(DataEvent event) {
        try{
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            Boolean displayNotification = dataMap.getBoolean(MBConstants.display_notification_key);
            Boolean displayPersistent = dataMap.getBoolean(MBConstants.display_persistent_notification_key_new);
            Boolean forceRound = dataMap.getBoolean(MBConstants.force_round_display_key);
            Boolean showNotificationIcon = dataMap.getBoolean(MBConstants.show_notification_icon);

            Log.d(TAG,"Updating Watch Preferences: displayNotification: "+displayNotification.toString()+" / Persistent: "+displayPersistent);
            PreferencesMain.setDisplayNotification(getApplicationContext(),displayNotification);
            PreferencesMain.setDisplayPersistentNotification(getApplication(),displayPersistent);
            PreferencesMain.setForceRoundDisplay(getApplicationContext(),forceRound);
            PersistenceHelper.setShowNotificationIcon(getApplicationContext(),showNotificationIcon);

        }
        catch(Exception e){
            Log.e(TAG, "Error updating preferences");
        }
    }

    /**
     * Fetches the asset bytes with the batch's connected client and stores the sender's package.
     * It then deserializes the list, saves it to a file and broadcasts REFRESH_APP_LIST.
     */
    private void handleAppListReceived(DataEvent event, GoogleApiClient googleApiClient) {
        try{
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            Asset appListAsset = dataMap.getAsset(MBConstants.app_list_key);
            // A null asset makes loadBytesFromAsset throw IllegalArgumentException, which the
            // outer catch logs.
            byte[] receivedByteArray = loadBytesFromAsset(appListAsset,googleApiClient);

            String currentAppPackage = dataMap.getString(MBConstants.current_app_package_key);
            // Stored before decoding, so the package is kept even when the list below cannot be
            // decoded.
            PersistenceHelper.setCurrentRespondingAppPackage(getApplicationContext(),currentAppPackage);

            ArrayList<App> appList = new ArrayList<App>();
            try {
                // The decoded object must be an ArrayList. Any other type raises
                // ClassCastException, which reaches the outer catch.
                appList = (ArrayList)FileIO.decodeByteArrayToObject(receivedByteArray);
            } catch (IOException e) {
                Log.e(TAG,"Error decoding incoming byte array to App List");
                // An undecodable list returns before the broadcast, so screens keep showing the
                // list already saved.
                return;
            } catch(ClassNotFoundException e){
                e.printStackTrace();
                return;
            }
            Log.i(TAG,"^^^^^^^^^^^^WATCH RECEIVED APP LIST WITH NUM ITEMS:"+String.valueOf(appList.size()));

            if(appList != null) {
                try {
                    FileIO.saveAppListToFile(getApplicationContext(),appList);
                } catch (FileNotFoundException e) {
                    Log.e(TAG,"Error saving app list to file");
                }
            }
            else{
                Log.e(TAG,"App list is null. Unable to save to file");
            }
            // Sent even when saving failed, so receivers reload whatever file is already on disk.
            sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REFRESH_APP_LIST"));

        }catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error handleAppListReceived");
        }
    }

    /**
     * Caches position and duration, then broadcasts MEDIA_PROGRESS using the same literal keys as
     * extras. Receivers must read the extras under those names.
     */
    private void handleMediaProgressUpdate(DataEvent event) {
        try{
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            long position = dataMap.getLong("current_position_key");
            long duration = dataMap.getLong("current_duration_key");

            PersistenceHelper.setCachedPosition(getApplicationContext(),position);
            PersistenceHelper.setCachedDuration(getApplicationContext(),duration);

            Log.i(TAG,"Got media progress update:"+String.valueOf(position)+" / "+String.valueOf(duration));
            Intent p = new Intent("ca.garbenia.musicbossforwear.MEDIA_PROGRESS");
            p.putExtra("current_position_key",position);
            p.putExtra("current_duration_key",duration);
            sendBroadcast(p);
        }

        catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error handleMediaProgressUpdate");
        }
    }

    /**
     * Reads the asset, colour and darkness flag on the listener thread. Fetching, scaling,
     * caching, broadcasting and the notification post happen on a new thread. Exceptions raised
     * inside that thread are not caught by the catch below.
     */
    private void handleNewAlbumArt(final DataEvent event, final GoogleApiClient googleApiClient) {
        Log.d(TAG, "^^^^^^^^^^^^^^Handle new ALBUM ART item on watch^^^^^^^^^^^^^^^^^^");
        try{
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            final Asset albumArtAsset = dataMap.getAsset("album_art_image_key");
            final int dominantColour = dataMap.getInt("dominant_colour_key");
            final boolean colourIsDark = dataMap.getBoolean(MBConstants.is_colour_dark);
            // A separate thread keeps onDataChanged from waiting on the asset transfer and the
            // bitmap decode.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A client of its own: loadBitmapFromAsset connects and disconnects it, while
                    // the batch's client stays in use for the events after this one.
                    Bitmap albumArt = loadBitmapFromAsset(albumArtAsset, new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(Wearable.API)
                            .build());
                    // A failed fetch falls back to a bundled placeholder image. If even that
                    // fails, the thread ends without caching the colour or broadcasting.
                    if(albumArt == null){
                        Log.e(TAG,"Album Art is NULLLLLL!!!!!");
                        try {
                            albumArt = BitmapFactory.decodeResource(getResources(), R.mipmap.initial_launch_picture_resized);
                        }catch (Exception e){
                            Log.e(TAG,"Couldn't set place holder image for null album art");
                        }
                        if(albumArt == null){
                            return;
                        }
                    }

                    Bitmap tempBM = null;
                    // The target size comes from PersistenceHelper. If scaling throws, the
                    // unscaled bitmap is used instead.
                    int width = PersistenceHelper.getWidth(getApplicationContext());
                    int height = PersistenceHelper.getHeight(getApplicationContext());
                    try {
                        Log.d(TAG, "((-Album art size before resize-)): "+String.valueOf(albumArt.getByteCount()));
                        tempBM = FileIO.getScaledBitmap(albumArt, width, height);
                    }
                    catch (Exception e){
                        Log.e(TAG,"Error getting scaled bitmap");
                        tempBM = albumArt;
                    }

                    // Caches the colour and its darkness flag next to the art so screens read them
                    // together.
                    PersistenceHelper.setCachedDominantColour(getApplicationContext(), dominantColour);
                    PersistenceHelper.setColourIsDark(getApplication(),colourIsDark);
                    // If scaling returned null without throwing, the unscaled art is cached
                    // instead.
                    if(tempBM != null) {
                        PersistenceHelper.setCachedAlbumArt(getApplicationContext(), tempBM);
                    }
                    else{
                        Log.e(TAG,"tempBitmap is null not setting cached album art");
                        PersistenceHelper.setCachedAlbumArt(getApplicationContext(), albumArt);
                    }




                    Log.d(TAG,"(((((((GOT BITMAP FROM ASSET)))))))))DOMCOL: "+dominantColour);
                    // Broadcast after caching, so receivers that load the cached art get the new
                    // one.
                    sendBroadcast(new Intent("ca.garbenia.musicbossforwear.NEW_ALBUM_ART"));
                    // Posts notification type 1 with the scaled bitmap after a two-second delay.
                    postNotificationToWearable(getApplicationContext(), tempBM, 1, 2);
                }
            }).start();
        }

        catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error handleNewAlbumArt");
        }

    }

    /**
     * Broadcasts MEDIA_UPDATE with artist, track and album, caches them when no activity is
     * running, and schedules a notification.
     */
    private void handleNewMediaData(DataEvent event) {
        Log.d(TAG, "Handle new media data item on watch");
        try {
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            // A missing key yields null from getString. The equals check below then throws, the
            // catch logs it, and nothing is broadcast.
            String artist = dataMap.getString("current_artist");
            String track = dataMap.getString("current_track");
            String album = dataMap.getString("current_album");


            if(artist.equals("null") && track.equals("null") && album.equals("null")){ // all fields came as the text "null": skip the update
                Log.d(TAG, "NOTE UPDATING MEDIA INFO: " + artist + " / " + track + " / " + album);
            }
            else {
                Log.d(TAG, "Watch received: " + artist + " / " + track + " / " + album);
                Intent i = new Intent("ca.garbenia.musicbossforwear.MEDIA_UPDATE");
                i.putExtra("current_artist", artist);
                i.putExtra("current_track", track);
                i.putExtra("current_album", album);
                sendBroadcast(i);

                // A running activity gets the broadcast, so the cache is written only when no
                // activity is there to receive it.
                if (!PersistenceHelper.getActivityIsRunning(getApplicationContext())) {
                    PersistenceHelper.setCachedTrack(getApplicationContext(), track);
                    PersistenceHelper.setCachedArtist(getApplicationContext(), artist);
                    PersistenceHelper.setCachedAlbum(getApplicationContext(), album);
                }
                // Type 2 carries no bitmap and is posted two seconds later.
                postNotificationToWearable(getApplicationContext(), null, 2, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error handleNewMediaData");
        }
    }

    /*
     * Sends command to app through apiClient
     */
    public static void sendControlMessage(final Context context, final byte command){
        // Sends a one-byte message on "/command" to every connected node from a new thread and
        // logs each result. The catch only covers creating and starting the thread, not errors
        // inside it.
        Log.d(TAG, "sendControlMessage: " + String.valueOf(command));
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                            .addApi(Wearable.API)
                            .build();
                    googleApiClient.connect();
                    // One byte is the payload format onMessageReceived reads at index 0.
                    byte[] message = {command};
                    Log.d(TAG, "Google API Client: " + googleApiClient.toString() + " is connected: " + googleApiClient.isConnected());
                    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                    // With no connected nodes nothing is sent and no error is logged.
                    for (Node node : nodes.getNodes()) {
                        Log.d(TAG, "Sending command to node");
                        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), "/command", message).await();
                        if (result.getStatus().isSuccess()) {
                            Log.i(TAG, "Success!! sent to: " + node.getDisplayName());
                        } else {
                            Log.e(TAG, "Error sending message");
                        }
                    }
                    // Disconnects only after every send has been awaited.
                    googleApiClient.disconnect();

                }
            }).start();
        }
        catch(Exception e){
            Log.e(TAG,"Wasn't able to send command");
        }
    }
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        try {
            // The try keeps an empty payload from failing while the log message is built.
            Log.d(TAG, "MESSAGE RECEIVED FROM PHONE: data:" + String.valueOf(messageEvent.getData()[0]) + " " + messageEvent.toString());
        } catch (Exception e){;}
        if ("/command".equals(messageEvent.getPath())) {
            switch(messageEvent.getData()[0]){
                // Broadcasts and caches the playing state. The notification (type 0, three-second
                // delay) is posted only when the last received state differs. For example, two
                // playing messages in a row post it once.
                case MBConstants.play_state_playing_command:
                    Intent p = new Intent("ca.garbenia.musicbossforwear.PLAY_STATE_UPDATED");
                    p.putExtra("play_state_key",MBConstants.PLAYSTATE_1_PLAYING);
                    sendBroadcast(p);
                    PersistenceHelper.setCachedPlayState(this,MBConstants.PLAYSTATE_1_PLAYING);

                    if(PersistenceHelper.getLastReceivedState(getApplicationContext()) != MBConstants.PLAYSTATE_1_PLAYING) {
                        postNotificationToWearable(getApplicationContext(),null,0,3);
                        PersistenceHelper.setLastReceivedState(getApplicationContext(),MBConstants.PLAYSTATE_1_PLAYING);
                    }
                    sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION"));
                    break;
                // Mirrors the playing case for pause, but posts the notification with no delay.
                case MBConstants.play_state_pause_command:
                    Intent st = new Intent("ca.garbenia.musicbossforwear.PLAY_STATE_UPDATED");
                    st.putExtra("play_state_key",MBConstants.PLAYSTATE_0_PAUSED);
                    sendBroadcast(st);
                    PersistenceHelper.setCachedPlayState(this,MBConstants.PLAYSTATE_0_PAUSED);

                    if(PersistenceHelper.getLastReceivedState(getApplicationContext()) != MBConstants.PLAYSTATE_0_PAUSED) {
                        postNotificationToWearable(getApplicationContext(),null,0,0);
                        PersistenceHelper.setLastReceivedState(getApplicationContext(),MBConstants.PLAYSTATE_0_PAUSED);
                    }
                    sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION"));
                    break;
                case MBConstants.close_wear_app_command:
                    sendBroadcast(new Intent("ca.garbenia.musicbossforwear.CLOSE_WEAR_APP"));
                    break;
                case MBConstants.launch_wear_app_command:
                    launchWearApp(getApplicationContext());
                    break;
                // Last case, so it needs no break. The toast shows only when MBConstants.debugging
                // is set.
                case MBConstants.remove_notification_command:
                    if (MBConstants.debugging) {
                        Toast.makeText(this, "MesgReceived Close Noti", Toast.LENGTH_SHORT).show();
                    }
                    WearNotificationManager.removeNotification(getApplicationContext());

            }

        }

    }


    /**
     * Starts WearActivity through the package's launch intent. If no launch intent exists,
     * setClass throws, and the catch shows a toast and logs the error.
     */
    public static void launchWearApp(Context context){
        try { //Launch the app
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage("ca.garbenia.musicbossforwear").setClass(context, WearActivity.class));
        }
        catch (Exception e) {
            Toast.makeText(context,"Music Boss for Wear Launch failed",Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Launching app failed: "+e.toString());
        }
    }



    /**
     * Needs a client that is already connected. It blocks on the asset fetch and returns null for
     * an unknown asset. A read error returns an empty array, and the stream is closed in every
     * case.
     */
    public byte[] loadBytesFromAsset(final Asset asset, GoogleApiClient mGoogleApiClient) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        byte [] bytes = null;
        DataApi.GetFdForAssetResult result =
                Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset).await();

        InputStream assetInputStream = result.getInputStream();

        if (assetInputStream == null) {
            Log.w(TAG, "Requested an unknown Asset.");
            return null;
        }
        // Empty default, so a failed read returns zero bytes instead of null.
        bytes = new byte[] {};
        try {
            bytes = getBytes(assetInputStream);
        } catch (IOException e) {
            Log.e(TAG,"Error getting bytes from asset input stream");
        } finally {
            try {
                assetInputStream.close();
            } catch (IOException e) {
                // ignore close exception
            }
        }
        return bytes;
    }

    /**
     * A ByteArrayInputStream reports its remaining length exactly, so it is read in one call.
     * Other streams are read in 1024-byte chunks. For example, 2500 bytes come as reads of 1024,
     * 1024 and 452, then -1 ends the loop.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        byte[] buf;

        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1)
                bos.write(buf, 0, len);
            buf = bos.toByteArray();
        }
        return buf;
    }




    /**
     * Connects the given client itself and disconnects it once the stream is obtained, then
     * decodes. Every failure, including a null asset, is caught here and returns null, which the
     * album art thread treats as missing art.
     */
    public Bitmap loadBitmapFromAsset(final Asset asset, GoogleApiClient mGoogleApiClient) {
        Bitmap bitmap = null;
        try {
            if (asset == null) {
                throw new IllegalArgumentException("Asset must be non-null");
            }

            ConnectionResult result =
                    mGoogleApiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // A failed connect returns null without reaching the disconnect below.
            if (!result.isSuccess()) {
                return null;
            }
            // convert asset into a file descriptor and block until it's ready
            InputStream assetInputStream = null;
            try {
                assetInputStream =
                        Wearable.DataApi.getFdForAsset(
                                mGoogleApiClient, asset).await().getInputStream();
            }catch(Exception e){
                e.printStackTrace();
                Log.e(TAG,"Error getting assetInputStream");
            }

            mGoogleApiClient.disconnect();

            if (assetInputStream == null) {
                Log.w(TAG, "Requested an unknown Asset.");
                return null;
            }
            // decode the stream into a bitmap
            bitmap = BitmapFactory.decodeStream(assetInputStream);
            assetInputStream.close();
        }catch(Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Calls WearNotificationManager.postWearableNotification after delaySeconds on a worker
     * thread. Type and bitmap are passed through unchanged. A delay of 0 runs the post right away,
     * but still off the caller's thread.
     */
    public static void postNotificationToWearable(final Context context, final Bitmap bmp, final int type, int delaySeconds){
        Runnable postNotificationRunnable = new Runnable() {
            public void run() {
                try {
                    WearNotificationManager.postWearableNotification(context, bmp, type, null);
                    Log.i(TAG,"Sending Post Notification Command to Wear");
                }catch(Exception e){
                    Log.e(TAG,"Error posting notification from WearDataListener");
                }
            }
        };
        // Each call makes its own single-thread executor, used for this one post only.
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        try {
            worker.schedule(postNotificationRunnable, delaySeconds, TimeUnit.SECONDS);
            // The scheduled post still runs; the thread then ends.
            worker.shutdown();
        }catch(Exception e){
            Log.e(TAG,"ERROR posting notification runnable from WearDataListener");
        }
    }
}
