/*
 * Turns a media key code into a command for whichever player the preferences name as current, and
 * stores song text in preferences. mediaCommand first loads the current package and the alt-media
 * flag into static fields, then takes one route. It uses the remote-controller calls when the
 * current app requires them. Otherwise it sends a key pair straight to the player's receiver
 * component when the alt flag is set. Failing both, it sends special actions for the
 * INTENT_FOR_NETFLIX package or a media button broadcast limited to the package.
 * forwardKeyCodeToComponent serves only the alt route, and a play/pause that reaches the end of
 * mediaCommand also pushes the play state to the watch.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class MediaCommandManager {
    private static final String TAG = "MediaCommandManager";
    /**
     * Non-final and boxed, so it can be reassigned at run time and unboxes wherever a long is
     * needed.
     */
    static Long PROGRESS_DELAY = 4000L; // 4 seconds until we check our position on track
    /**
     * Uptime stamp of the last key pair sent by the broadcast route; both events of that pair use
     * it as down time and as event time.
     */
    static long lastKeyEventTime;
    /**
     * Both fields are overwritten from preferences at the start of every mediaCommand call, so
     * they reflect the most recent call.
     */
    static String currentAppPkg;
    static Boolean useAltMediaMethod;

    public MediaCommandManager(){
    }

    /**
     * Only one route runs per call, tried in a fixed order. Example: KEYCODE_MEDIA_NEXT with the
     * remote-controller flag off, the alt flag false and current package com.example.player sends
     * a down then an up broadcast limited to com.example.player, and no watch update follows
     * because the code is not play/pause.
     */
    protected static void mediaCommand(Context context, int keyEventCode, Boolean playPauseCheck){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        new Handler();

        AudioManager AM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The playing flag is recorded before the command goes out, so it reflects the state
        // before this key takes effect.
        if (AM.isMusicActive()) {
            PreferenceActivity.setMusicIsPlaying(context, true);
        } else {
            PreferenceActivity.setMusicIsPlaying(context, false);
        }
        // "No package" is the fallback when no package is stored, and the broadcast route passes
        // that same fallback to setPackage.
        currentAppPkg = mSharedPreferences.getString("current_responding_app_package", "No package");
        useAltMediaMethod = mSharedPreferences.getBoolean("current_responding_app_alt_media", false);
        Log.d(TAG, "Sending command sent to: " +currentAppPkg);

        // The remote-controller route takes priority: when it applies, the alt setting is never
        // consulted.
        if (PreferenceActivity.getCurrentAppRequiresUseRemoteController(context)) {
            // The NLService path runs when the KITKAT check passes. RemoteControllerEighteen runs
            // when only the JELLY_BEAN_MR2 check passes. If both checks fail, nothing is sent,
            // though a play/pause still updates the watch at the end.
            if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
                try {
                    if (NLService.isNotificationAccessActive(context)) {
                        NLService.sendMediaKeyEvent(context, keyEventCode);
                    } else {
                        // Without notification access the key is not delivered, and the user only
                        // sees the warning toast.
                        Toast.makeText(context, context.getResources().getString(R.string.remote_controller_warning), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // The exception is logged and swallowed, so the watch update at the end still
                    // runs.
                    Log.e(TAG, "Error sending media command with Remote Controller.");
                }
            } else if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                try {
                    RemoteControllerEighteen.sendRemoteControlCommand(context, keyEventCode);
                } catch (Exception e) {
                    Log.e(TAG, "Error sending command with Remote Controller Eighteen");
                }
            }
        } else if (useAltMediaMethod) {
            // Searches the media receivers for the one whose package equals currentAppPkg; an
            // empty list or a failed search leaves audioPlayer null.
            List<ResolveInfo> audioPlayers = PreferredAppManager.getMediaReceivers(context.getPackageManager(), false, context.getApplicationContext());
            ResolveInfo audioPlayer = null;
            Iterator<ResolveInfo> appIterator = audioPlayers.iterator();
            // find the audio player that the user is using
            while (appIterator.hasNext()) {
                // Check to see if the package found is the one user has selected as current player
                audioPlayer = appIterator.next();
                if (audioPlayer.activityInfo.packageName.equals(currentAppPkg)) {
                    break;
                }
                // Resetting after each miss makes null after the loop mean that no receiver
                // matched. A match breaks out before this line and keeps its value, so with
                // duplicates the first match wins.
                audioPlayer = null;
            }
            if (audioPlayer == null) {
                Log.d(TAG, "Couldn't find music player: " + currentAppPkg);
            } else {
                Log.d(TAG, "Alt Media Method Found music Player: " + currentAppPkg);
                // Update rcComponent with currently playing audio player
                ComponentName rcComponent = new ComponentName(audioPlayer.activityInfo.packageName, audioPlayer.activityInfo.name);
                forwardKeyCodeToComponent(context, rcComponent, keyEventCode, null);
            }
        } else {
            // This branch applies only when the current package equals INTENT_FOR_NETFLIX and its
            // special-controls setting is on; otherwise the plain broadcast below runs.
            if ((PreferenceActivity.getCurrentRespondingAppPackage(context).equals(MBConstants.INTENT_FOR_NETFLIX)) && (PreferenceActivity.getNetflixSpecialControls(context))) {
                if (keyEventCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
                    Log.i("NETFLIX CONTROL", "Sending Netflix Play Pause");
                    NLService.sendNetflixPlayPause(context);
                    // Returning here skips the watch play-state update at the end of the method.
                    return;
                } else if (keyEventCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
                    Log.i("NETFLIX CONTROL", "Sending Netflix Rewind");
                    NLService.activateAndroidAction(context, "Rewind");
                    return;
                } else if (keyEventCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    Log.i("NETFLIX CONTROL", "Sending Netflix Stop");
                    // Nothing else runs after this action, because the closing check matches only
                    // play/pause; in this branch, key codes other than these three send nothing.
                    NLService.activateAndroidAction(context, "Stop");
                }
            } else {
                // Send the key down/up pair as media button broadcasts to the current app
                lastKeyEventTime = SystemClock.uptimeMillis();
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                downIntent.setPackage(mSharedPreferences.getString("current_responding_app_package", "No package"));
                KeyEvent downEvent = new KeyEvent(lastKeyEventTime, lastKeyEventTime,
                        KeyEvent.ACTION_DOWN, keyEventCode, 0);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                // The down event is sent before the up event, so receivers see a press and then a
                // release. setPackage limits delivery to receivers in the current app's package.
                context.sendOrderedBroadcast(downIntent, null);

                Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                upIntent.setPackage(mSharedPreferences.getString("current_responding_app_package", "No package"));
                KeyEvent upEvent = new KeyEvent(lastKeyEventTime, lastKeyEventTime,
                        KeyEvent.ACTION_UP, keyEventCode, 0);
                upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                context.sendOrderedBroadcast(upIntent, null);
            }
        }
        // Reached on every route except the two early returns, so a play/pause refreshes the watch
        // state even when remote-controller or alt delivery failed or found no player.
        if(keyEventCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
            // Update the watch app's play state after a play/pause command
            WatchDisplayManager.sendPlayPauseStatusToWatchApp(context, false, -1);
        }

    }

    /**
     * Substitutes fixed placeholder text for each null argument, so none of these keys is written
     * as null here. Each value is committed on its own, which means three separate synchronous
     * writes per call.
     */
    protected static void saveCurrentSongMetaData (String currentArtist, String currentTrack, String currentAlbum, SharedPreferences mSharedPreferences){
        // Account for null values
        if (currentArtist != null){
            mSharedPreferences.edit().putString(MBConstants.currentArtist, currentArtist).commit();
        } else {
            mSharedPreferences.edit().putString(MBConstants.currentArtist, "No Artist info").commit();
        }
        if (currentTrack != null){
            mSharedPreferences.edit().putString(MBConstants.currentTrack, currentTrack).commit();
        } else {
            mSharedPreferences.edit().putString(MBConstants.currentTrack, "No Track info").commit();
        }
        if (currentAlbum != null){
            mSharedPreferences.edit().putString(MBConstants.currentAlbum, currentAlbum).commit();
        } else {
            mSharedPreferences.edit().putString(MBConstants.currentAlbum, "No Album info").commit();
        }
    }

    /**
     * Sends a down then up media button pair to the explicit component rc as ordered broadcasts,
     * with target as the final result receiver (null in the only call here) and RESULT_OK as the
     * starting code.
     */
    private static void forwardKeyCodeToComponent(Context context, ComponentName rc, int mediaKeyCode, BroadcastReceiver target) {
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Each event takes its own uptimeMillis readings, so unlike the broadcast route the down
        // and up stamps can differ slightly.
        KeyEvent downEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, mediaKeyCode, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);

        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent upEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, mediaKeyCode, 0);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);

        // Both intents get the component before either one is sent, so the pair reaches the same
        // receiver.
        downIntent.setComponent(rc);
        upIntent.setComponent(rc);
        context.sendOrderedBroadcast(downIntent, null, target, null, Activity.RESULT_OK, null, null);
        context.sendOrderedBroadcast(upIntent, null, target, null, Activity.RESULT_OK, null, null);

    }
}
