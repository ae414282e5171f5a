/*
 * Turns volume up/down requests into changes on the phone's music stream, a Chromecast device or
 * broadcasts to other apps, then reports the resulting percentage to a Wear watch. volumeUp and
 * volumeDown read a step preference: values below 6 call raiseVolume or lowerVolume once per step,
 * 6 jumps to about half and 7 jumps to the top or bottom of the stream. raiseVolume and
 * lowerVolume pick the route for one step: Cast at 0.1 per step, a broadcast for apps flagged for
 * alternate volume, or NLService on Lollipop and later. sendVolumeUpdateToWatch computes the
 * percentage and publishes it as a Wearable data item from a background thread that holds a
 * partial wake lock.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

//Volume Service for direct phone volume control
public class VolumeService {
    private static final String TAG = "VolumeService";

    /**
     * The step preference values 6 and 7 are markers, not step counts: 6 means jump to half
     * volume, 7 means jump to the extreme, and 1 to 5 are literal counts.
     */
    private final static int MAX_VOLUME_STEP = 7;
    private final static int HALF_VOLUME_STEP = 6;


    //// Volume control methods
    public static void volumeUp(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager am = null;

        // When the responding app is this package, a broadcast to it replaces any local
        // adjustment, and no watch update is sent from this branch.
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals("com.squallydoc.retune")) {
            //Retune app volume controls
            if (FileIOService.appInstalledOrNot(context, "com.squallydoc.retune")){
                Intent r = new Intent("com.squallydoc.retune.intent.volume_up");
                r.setPackage("com.squallydoc.retune");
                context.sendBroadcast(r);
                Log.d(TAG, "Retune volume up");
            }
        } else {
            am = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
            // The preference is stored as a string, so a non-numeric value makes parseInt throw
            // NumberFormatException; a missing key gives one step.
            int steps = Integer.parseInt(mSharedPreferences.getString("volume_up_steps", "1"));

            // For example, steps = 3 calls raiseVolume three times, each a single step; zero or a
            // negative value runs no iterations.
            if (steps < HALF_VOLUME_STEP) {
                for (int i = 0; i < steps; i++) {
                    raiseVolume(context);
                }
            } else if (steps == HALF_VOLUME_STEP) {
                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Integer division, then one is added: a maximum of 15 gives 7, so the stream is
                // set to 8; a maximum of 16 gives 8, so it is set to 9.
                int halfVol = (maxVol / 2);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, halfVol + 1, AudioManager.FLAG_SHOW_UI);
            } else if (steps == MAX_VOLUME_STEP) {
                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Log.d(TAG, "Stream Max: " + String.valueOf(maxVol));
                am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_SHOW_UI);
            }
            // On Lollipop and later single steps report through NLService.adjustLollipopVolume;
            // the half and max jumps, and every step before Lollipop, are reported from here.
            if (steps >= HALF_VOLUME_STEP || !FileIOService.isSDKHighEnough(VERSION_CODES.LOLLIPOP)) {
                // A value above 7 changes nothing in the branches above but still passes this
                // check and sends a watch update.
                sendVolumeUpdateToWatch(context, false, -1);
            }
        }
    }

    public static void volumeDown(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager am = null;

        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals("com.squallydoc.retune")) {
            //Retune app volume controls
            if (FileIOService.appInstalledOrNot(context, "com.squallydoc.retune")){
                Intent r = new Intent("com.squallydoc.retune.intent.volume_down");
                r.setPackage("com.squallydoc.retune");
                context.sendBroadcast(r);
                Log.d(TAG, "Retune volume down");
            }
        } else {
            am = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
            // Parsed the same way as volumeUp, with the same one-step default.
            int steps = Integer.parseInt(mSharedPreferences.getString("volume_down_steps", "1"));

            if (steps < HALF_VOLUME_STEP) {
                for (int i = 0; i < steps; i++) {
                    lowerVolume(context);
                }
            } else if (steps == HALF_VOLUME_STEP) {
                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int halfVol = (maxVol / 2);
                // Lowering with the half marker sets the same level that raising does, so it can
                // raise the volume if the stream is below that level.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, halfVol + 1, AudioManager.FLAG_SHOW_UI);
            } else if (steps == MAX_VOLUME_STEP) {
                // The maximum marker lowers the stream to level 0.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
            }
            if (steps >= HALF_VOLUME_STEP || !FileIOService.isSDKHighEnough(VERSION_CODES.LOLLIPOP)) {
                sendVolumeUpdateToWatch(context, false, -1);
            }
        }
    }

    /**
     * When useVolumeArgument is true, volumeArg is sent unchanged. Otherwise a connected
     * Chromecast hands the update to WatchDisplayManager and no data item is built. The Boolean is
     * unboxed, so passing null throws NullPointerException.
     */
    public static void sendVolumeUpdateToWatch(final Context context, Boolean useVolumeArgument, int volumeArg) {
        int per;
        if (useVolumeArgument) {
            per = volumeArg;
        } else {
            if (WatchDisplayManager.chromecastDeviceConnected()) {
                WatchDisplayManager.chromeCastVolumeChanged(context, MainActivity.getApiClient());
                return;
            }
            // Get the current volume
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            double vol = (double) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double maxVol = (double) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Calculate the percentage and convert to int
            per = (int) ((vol / maxVol) * 100.0d);
        }

        // The watch side reads the percentage from volume_adjust_key under volume_adjust_path, so
        // both constants must match what the watch app listens for.
        final PutDataMapRequest putRequest = PutDataMapRequest.create(MBConstants.volume_adjust_path);
        DataMap map = putRequest.getDataMap();

        map.putInt(MBConstants.volume_adjust_key, per);

        // blockingConnect must not run on the main thread, so the connect and the put happen on a
        // new thread.
        new Thread(new Runnable() {
            public void run() {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The partial wake lock keeps the CPU running through the connect, which can take
                // up to 10 seconds, and the put. The lock is released on both the failure path and
                // the success path.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
                wl.acquire();

                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(Wearable.API)
                        .build();

                ConnectionResult connectionResult =
                        googleApiClient.blockingConnect(10, TimeUnit.SECONDS);

                if (!connectionResult.isSuccess()) {
                    Log.e(TAG, "Failed to connect to GoogleApiClient.");
                    if (wl.isHeld()) {
                        wl.release();
                    }
                    return;
                }

                // The pending result of putDataItem is not awaited before the client is
                // disconnected.
                Wearable.DataApi.putDataItem(googleApiClient, putRequest.asPutDataRequest());
                googleApiClient.disconnect();
                if (wl != null) {
                    if (wl.isHeld()) {
                        wl.release();
                    }
                }
            }
        }).start();
    }

    /**
     * Only logs a volume. With useVolumeArgument true it logs the passed byte. Otherwise, if a
     * Chromecast is connected, it delegates to WatchDisplayManager and returns; if not, it logs
     * the current phone percentage.
     */
    public static void xxwatchAppVolumeUpdate(Context context, Boolean useVolumeArgument, final byte volume, boolean guaranteedDelivery) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (useVolumeArgument) {
            //Use the last known Retune volume
            Log.d(TAG, "Updating watch app with Retune Volume: " + String.valueOf(volume));
        } else {
            if (WatchDisplayManager.chromecastDeviceConnected()) {
                WatchDisplayManager.chromeCastVolumeChanged(context, MainActivity.getApiClient());
                return;
            }
            // Get the current volume
            byte currentVol = getCurrentVolumePercentageByte(context);
            Log.d(TAG, "Updating watch app: Volume: " + String.valueOf(currentVol));
        }
    }

    protected static String getCurrentVolumeString(Context context) {
        // Get the current volume
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        double vol = (double) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        double maxVol = (double) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Calculate the percentage, always rounds down (.95 = 95%)
        int per = (int) ((vol / maxVol) * 100.0d);

        // For 7 of 15 this returns "46%".
        return String.valueOf(per + "%");
    }

    protected static byte getCurrentVolumePercentageByte(Context context) {
        // Get the current volume
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        double vol = (double) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        double maxVol = (double) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Calculate the percentage, always rounds down (.95 = 95%)
        byte per = (byte) ((vol / maxVol) * 100.0d);

        return per;
    }

    private static void raiseVolume(final Context context) {
        AudioManager am = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);

        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one or the constructor throws.
        Handler mHandler = new Handler();
        Runnable updateWearVolume = new Runnable() {
            @Override
            public void run() {
                sendVolumeUpdateToWatch(context, false, -1);
            }
        };

        // Order matters: a connected Chromecast takes priority over apps flagged for alternate
        // volume, which in turn take priority over the phone stream.
        if(WatchDisplayManager.chromecastDeviceConnected()){
            adjustChromecastVolume(context, true);
        } else if(PreferenceActivity.getCurrentAppRequiresAlternateVolume(context)){
            if(PreferenceActivity.getLaunchAppBeforeVolumeIntent(context)){
                try {
                    // Any exception from the launch attempt is swallowed, so the broadcast below
                    // is still sent.
                    FileIOService.checkIfInstalledAndLaunch(context,
                            PreferenceActivity.getCurrentRespondingAppPackage(context));
                } catch (Exception e) {
                }
            }
            //Apps with custom volume intents
            context.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.VOL_UP"));
        } else {
            try {
                // On Lollipop and later the step goes through NLService.adjustLollipopVolume,
                // which volumeUp relies on to report single steps to the watch. Earlier versions
                // adjust the stream directly with the system UI shown, and volumeUp then sends the
                // update itself.
                if (FileIOService.isSDKHighEnough(VERSION_CODES.LOLLIPOP)) {
                    NLService.adjustLollipopVolume(context, AudioManager.ADJUST_RAISE);
                } else {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
            } catch (Exception e) {
                Log.d(TAG, "Error raising volume: " + e.toString());
            }
        }
    }

    private static void lowerVolume(final Context context) {
        AudioManager am = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);

        // Same Looper requirement as in raiseVolume.
        Handler mHandler = new Handler();
        Runnable updateWearVolume = new Runnable() {
            @Override
            public void run() {
                sendVolumeUpdateToWatch(context, false, -1);
            }
        };

        // Mirrors raiseVolume with the lowering direction and the VOL_DOWN action.
        if(WatchDisplayManager.chromecastDeviceConnected()){
            adjustChromecastVolume(context, false);
        }else if(PreferenceActivity.getCurrentAppRequiresAlternateVolume(context)){
            if(PreferenceActivity.getLaunchAppBeforeVolumeIntent(context)){
               try {
                   FileIOService.checkIfInstalledAndLaunch(context,
                           PreferenceActivity.getCurrentRespondingAppPackage(context));
               } catch (Exception e) {
               }
            }
            //Apps with custom volume intents
            context.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.VOL_DOWN"));
        }else {
            try {
                if (FileIOService.isSDKHighEnough(VERSION_CODES.LOLLIPOP)) {
                    // Same version split as raiseVolume, with volumeDown sending the watch update
                    // on older versions.
                    NLService.adjustLollipopVolume(context, AudioManager.ADJUST_LOWER);
                } else {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
            } catch (Exception e) {
                Log.d(TAG, "Error lowering volume: " + e.toString());
            }
        }

    }

    /**
     * Reads the current Cast volume and writes it back plus or minus 0.1: 0.55 becomes 0.65 when
     * raising or 0.45 when lowering. The value is not clamped here.
     */
    private static void adjustChromecastVolume(final Context context, boolean volUp) {
        GoogleApiClient mApiClient = null;
        final double VOLUME_INCREMENT = 0.1;

        try {
            // If this throws, mApiClient stays null and is still passed to the Cast calls below.
            mApiClient = MainActivity.getApiClient();
        } catch (Exception e) {
            Log.d(TAG, "+++++Failed to get getApiClient from MainActivity+++++");
        }

        // The connection is checked again here, so a disconnect after the caller's check shows the
        // toast instead of calling Cast.
        if(WatchDisplayManager.chromecastDeviceConnected()) {
            try {
                double currentVolume = Cast.CastApi.getVolume(mApiClient);
                if (volUp) {
                    try {
                        Cast.CastApi.setVolume(mApiClient,
                                currentVolume + VOLUME_INCREMENT);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to set volume INCREASE", e);
                    }
                } else {
                    try {
                        Cast.CastApi.setVolume(mApiClient,
                                currentVolume - VOLUME_INCREMENT);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to set volume DECREASE", e);
                    }

                }
            } catch (Exception e) {
                // Only a failure to read the volume reaches this handler and shows the toast;
                // failures while setting the volume are just logged by the inner handlers.
                Log.e(TAG, "Error adjusting volume, device must not be connected");
                String actionTextMessage = "No Chromecast device connected";
                BaseActionBarActivity.triggerLongToastMessage(context, actionTextMessage);
                return;
            }
        } else {
            //no device connected
            String actionTextMessage = "No Chromecast device connected";
            BaseActionBarActivity.triggerLongToastMessage(context, actionTextMessage);
            return;
        }
    }

}
