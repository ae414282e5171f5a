/*
 * Pushes now-playing state from the phone to a paired Wear watch through the Wearable Data Layer:
 * track text, album art with its dominant colour, playback progress, play/pause state, the user's
 * app list with icons, display preferences and song rating. Most senders first read two stored
 * flags and skip the send when the watch is in ambient mode or its app is closed, unless the
 * matching per-kind preference allows it. A typical send builds a PutDataMapRequest, connects a
 * fresh GoogleApiClient with a 30-second limit, puts the item, waits for the result and
 * disconnects, mostly on a new thread. Play state instead goes out as control messages through
 * PhoneDataLayerListenerService, debounced by a static handler and runnable shared across calls.
 * Player state, art and colour come from NLService on KitKat and newer and from MainService on
 * 4.3, with AudioManager or fixed values as fallbacks.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static; the two play-state fields are the only state kept between calls.
 */
@SuppressWarnings("ALL")
public class WatchDisplayManager
{
  private static final String TAG = "WatchDisplayManager";
  // The handler and runnable of the last delayed play state update, so that the next call can cancel it
  private static Handler playPauseStateHandler;
  /**
   * Only the delayed, non-forced path stores into these two fields; a forced post is never
   * recorded, so a later call cannot cancel it.
   */
  private static Runnable playPauseStateRunnableBefore;

  /**
   * True only when MainActivity holds a selected cast device and an API client that is currently
   * connected; the null checks run first, so isConnected is never reached on a missing client.
   */
  public static boolean chromecastDeviceConnected()
  {
    return (MainActivity.getSelectedChromecastDevice() != null && MainActivity.getApiClient() != null && MainActivity.getApiClient().isConnected());
  }

  /**
   * Sends artist, track and album as one data item. With useCached the three notification
   * arguments are ignored and the values stored in preferences are sent instead; useCached is
   * unboxed, so it must not be null.
   */
  public static void sendMediaDataUpdateToWatch(final Context context, String updateFromNotificationArtist, String updateFromNotificationTrack, String updateFromNotificationAlbum, final Boolean useCached, final Boolean isReset)
  {
    boolean isAmbientOrClosed = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), false);
    // Unlike the other kinds of data, track info defaults to being sent in ambient mode when this
    // preference has never been set.
    boolean sendTrackInfoInAmbient = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_send_track_info_in_ambient_mode), true);
    final String updateArtist;
    final String updateTrack;
    final String updateAlbum;

    // The send is skipped only when both hold: the watch is ambient or its app closed, and this
    // kind of data is not allowed in ambient mode.
    if (isAmbientOrClosed && !sendTrackInfoInAmbient)
    {
      Log.d(TAG, "Watch is in Ambient Mode or App Closed/Not sending Rating");
    }
    else
    {
      if (useCached)
      {
        updateArtist = PreferenceActivity.getCachedArtist(context);
        updateTrack = PreferenceActivity.getCachedTrack(context);
        updateAlbum = PreferenceActivity.getCachedAlbum(context);
      }
      else
      {
        updateArtist = updateFromNotificationArtist;
        updateTrack = updateFromNotificationTrack;
        updateAlbum = updateFromNotificationAlbum;
      }

      // The map is filled here on the caller's thread and only turned into a PutDataRequest inside
      // the worker thread, after the connect.
      final PutDataMapRequest putRequest = PutDataMapRequest.create( "/mediaDataUpdate");

      DataMap map = putRequest.getDataMap();
      map.putString("current_artist", updateArtist);
      map.putString("current_track", updateTrack);
      map.putString("current_album", updateAlbum);

      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
          // The connect waits at most 30 seconds; connecting, the put and its await all stay on
          // this worker thread, so the caller never blocks on the Data Layer.
          googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
          DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, putRequest.asPutDataRequest()).await();
          googleApiClient.disconnect();
        }
      }).start();
      Log.d(TAG, "________+++++++++++{{{ watchmediaDataUpdate");
    }
  }

  /*
    RCS = RemoteControlService
    NLS = NotificationListenerService
   */
  public static void sendPlayPauseStatusToWatchApp(final Context context, final boolean useSentState, final int sentState)
  {
    // Reports play/pause to the watch and to MainService. With useSentState the update runs as
    // soon as the handler's looper reaches it; otherwise it waits 3 seconds and any earlier
    // pending delayed update is cancelled, so a burst of calls ends in one update. Example:
    // non-forced calls at 0 s, 1 s and 2 s leave only the one from 2 s, which runs at 5 s.
    boolean isAmbientOrClosed = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), false);
    boolean sendOtherInfoInAmbient = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_send_other_info_in_ambient_mode), false);

    if (isAmbientOrClosed && !sendOtherInfoInAmbient)
    {
      Log.d(TAG, "Watch is in Ambient Mode or App Closed/Not sending Play State");
    }
    else
    {
      // The Handler binds to the calling thread's Looper, so the runnable later runs on that
      // thread.
      Handler mHandler = new Handler();
      final Runnable playPauseStateRunnable = new Runnable()
      {
        @Override
        public void run()
        {

          // The state is read when the runnable runs, not when it was posted, so a delayed update
          // reflects playback 3 seconds after the last call.
          int currentState = getCurrentPlayState(context, false);

          if (useSentState)
          {
            // Valid values are 0 for paused and 1 for playing; a larger value is only logged and
            // is still broadcast below.
            if (sentState > 1)
            {
              Log.e(TAG, "STATE IS AN INVALID VALUE, LOOK AT FUNCTION CALLS");
            }

            Log.i(TAG, "####Sending Force Sent Play state: " + String.valueOf(sentState) + "##################");

            sendPlayStateCommandToWatch(context, currentState);//Will not update if it becomes paused after a plays, needs to match actual state
            PreferenceActivity.setLastIsMediaPlayingState(context, currentState);
            // Only the service broadcast carries the caller's sentState; the stored last state and
            // the watch both get the measured state, so the two can differ.
            MainService.broadcastPlayStateChangeForService(context, sentState);

          }
          else if (!useSentState)
          {
            // In this path the stored state, the service broadcast and the watch all receive the
            // same measured state.
            PreferenceActivity.setLastIsMediaPlayingState(context, currentState);
            MainService.broadcastPlayStateChangeForService(context, currentState);
            sendPlayStateCommandToWatch(context, currentState);
          }
          else
          {
            Log.i(TAG, "Old play state same as current, not updating");
          }
        }
      };

      try
      {
        // Runs for forced calls too, so a forced update also cancels a pending delayed one.
        if (playPauseStateHandler != null)
        {
          playPauseStateHandler.removeCallbacks(playPauseStateRunnableBefore);
        }
        if (useSentState)
        {
          mHandler.post(playPauseStateRunnable);
        }
        else
        {
          playPauseStateHandler = mHandler;
          playPauseStateRunnableBefore = playPauseStateRunnable;
          // removeCallbacks on a later call can cancel this only while it is still waiting out the
          // 3000 ms.
          mHandler.postDelayed(playPauseStateRunnable, 3000);
        }
      }
      catch (Exception e)
      {
        Log.e(TAG, "Can't get Music Playing status");
      }
    }
  }

  /**
   * Turns a 0/1 state into a watch control message; any other value sends nothing. The ambient
   * check is repeated here, so the progress-update thread that calls this directly is gated as
   * well.
   */
  private static void sendPlayStateCommandToWatch(Context context, int currentState)
  {
    boolean isAmbientOrClosed = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), false);
    boolean sendOtherInfoInAmbient = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_send_other_info_in_ambient_mode), false);

    if (isAmbientOrClosed && !sendOtherInfoInAmbient)
    {
      Log.d(TAG, "Watch is in Ambient Mode or App Closed/Not sending Play State");
    }
    else
    {
      if (currentState == MBConstants.PLAYSTATE_1_PLAYING)//is playing
      {
        PhoneDataLayerListenerService.sendControlMessage(context, MBConstants.play_state_playing_command);
      }
      else if (currentState == MBConstants.PLAYSTATE_0_PAUSED)//is paused
      {
        PhoneDataLayerListenerService.sendControlMessage(context, MBConstants.play_state_pause_command);
      }
    }
  }

  /**
   * Controller-based sources are used only when the current app needs the remote controller or the
   * caller forces it; each falls back to AudioManager if it throws. AudioManager is also the
   * source below 4.3 and in the default case, yielding 1 while music is active and 0 otherwise.
   */
  public static int getCurrentPlayState(Context context, Boolean forceGetPlayStateFromControllers)
  {
    int playState;
    if (PreferenceActivity.getCurrentAppRequiresUseRemoteController(context) || forceGetPlayStateFromControllers)
    {
      // Platforms are checked newest first, so KitKat and later use NLService and only 4.3 reaches
      // MainService.
      if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
      {
        try
        {
          playState = NLService.getCurrentPlayState();
        }
        catch (Exception e)
        {
          Log.e(TAG, "Error getting Kit Kat Play State, is RCS on?");
          playState = getByteFromBoolean(isMediaPlaying(context));
        }
      }
      else if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
      {
        try
        {
          playState = MainService.getCurrentPlayState();
        }
        catch (Exception e)
        {
          Log.e(TAG, "Error getting JB MR2 Play State, is External Action Service on?");
          playState = getByteFromBoolean(isMediaPlaying(context));
        }
      }
      else
      {
        playState = getByteFromBoolean(isMediaPlaying(context));
      }
    }
    else
    {
      playState = getByteFromBoolean(isMediaPlaying(context));
    }
    Log.e(TAG, "===============Call to get Current Play State Returning: " + String.valueOf(playState));
    return playState;
  }

  /**
   * Maps true to 1 and false to 0; a null Boolean throws when unboxed.
   */
  public static byte getByteFromBoolean(Boolean b)
  {
    return b ? (byte) 1 : (byte) 0;
  }

  /**
   * Returns the drawable's own bitmap when it is a BitmapDrawable, so the result is shared with
   * it; any other drawable is painted onto a new ARGB_8888 bitmap of its intrinsic size.
   */
  public static Bitmap drawableToBitmap(Drawable drawable)
  {
    Bitmap bitmap = null;

    if (drawable instanceof BitmapDrawable)
    {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      return bitmapDrawable.getBitmap();
    }

    int width = drawable.getIntrinsicWidth();
    // Drawables without an intrinsic size, such as a ColorDrawable, report -1; clamping to 1 gives
    // a 1×1 bitmap, since createBitmap rejects a zero or negative size.
    width = width > 0 ? width : 1;
    int height = drawable.getIntrinsicHeight();

    height = height > 0 ? height : 1;
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Bounds must be set before draw, or the drawable paints into its default empty bounds.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bitmap;
  }


  /**
   * Builds the list of user-chosen apps with icons on a background thread, encodes it into one
   * Asset and uploads it from a second thread; the call returns at once.
   */
  public static void sendAppListToWatchApp(final Context context)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        ArrayList<PInfo> appList = FileIOService.loadUserAppListFromFile(context);
        ArrayList<App> cleanAppsList = new ArrayList<App>();
        for (int i = 0; i < appList.size(); i++)
        {
          //Create a bitmap
          Bitmap icon = null;
          try
          {
            // An app that is no longer installed throws NameNotFoundException; it stays in the
            // list with a null icon.
            Drawable tempDrawable = context.getPackageManager().getApplicationIcon(appList.get(i).getPackageName());
            icon = drawableToBitmap(tempDrawable);
          }
          catch (PackageManager.NameNotFoundException e)
          {
            e.printStackTrace();
          }

          App tempApp = new App(appList.get(i).getAppName(), appList.get(i).getPackageName(), icon, appList.get(i).getDisplayMediaProgress(), appList.get(i).getReplaceNextPrevWFfwRwd());
          cleanAppsList.add(tempApp);
        }

        if (cleanAppsList != null)
        {
          PutDataMapRequest dataMap = PutDataMapRequest.create(MBConstants.app_list_path);

          byte[] encodedMessage;
          try
          {
            // If encoding fails nothing is sent and the outer thread ends.
            encodedMessage = FileIOService.encodeDataToByteArray(context, cleanAppsList);
          }
          catch (IOException e)
          {
            Log.e(TAG, "Error encoding and sending app list to watch");
            return;
          }

          Asset mAsset = Asset.createFromBytes(encodedMessage);
          dataMap.getDataMap().putAsset(MBConstants.app_list_key, mAsset);
          dataMap.getDataMap().putString(MBConstants.current_app_package_key, PreferenceActivity.getCurrentRespondingAppPackage(context));
          Random r = new Random();
          // Object.toString on a fresh Random includes that instance's hash code, so the refresh
          // value usually differs between sends and the Data Layer sees the item as changed even
          // when the list is identical.
          String iHaveChanged = r.toString();
          dataMap.getDataMap().putString("refresh", iHaveChanged);
          final PutDataRequest request = dataMap.asPutDataRequest();
          new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              Log.d(TAG, "SEND APP LIST to watch Thread START");
              // This nested thread does the upload, so the outer thread finishes as soon as the
              // request is built.
              GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
              ConnectionResult connectionResult = googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

              // Here a failed connection is checked and the put is skipped.
              if (!connectionResult.isSuccess())
              {
                Log.e(TAG, "Failed to connect to GoogleApiClient.");
              }
              else
              {
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, request);
                Log.d(TAG, "SEND APP LIST to watch Thread END: " + pendingResult.await().toString());
                googleApiClient.disconnect();
              }
            }
          }).start();
          Log.d(TAG, "Sending App List to watch: " + String.valueOf(cleanAppsList.size()));
        }
      }
    }).start();
  }

  /**
   * Reads the cast volume, a value from 0.0 to 1.0, and forwards it as a whole percent cut down by
   * the int cast: 0.456 becomes 45. Any error is only logged.
   */
  public static void chromeCastVolumeChanged(Context context, GoogleApiClient mApiClient)
  {
    if (mApiClient != null)
    {
      try
      {
        double currentVolume = Cast.CastApi.getVolume(mApiClient);
        VolumeService.sendVolumeUpdateToWatch(context ,true, (int) (currentVolume * 100));
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error getting volume update from Chromecast device");
      }
    }
  }

  /**
   * True while any app plays music through the audio system, not just the controlled player.
   */
  public static Boolean isMediaPlaying(Context context)
  {
    AudioManager AM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return AM.isMusicActive();
  }


  /**
   * Loads the saved art from storage and, if present, sends it with its dominant colour and a dark
   * flag. A sentDominantColour of -1, the same int as opaque white, selects a lookup from the
   * active service.
   */
  public static void sendAlbumArtToWatch(final Context context, int sentDominantColour)
  {
    boolean isAmbientOrClosed = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), false);
    boolean sendArtInAmbient = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_send_art_in_ambient_mode), false);

    if (isAmbientOrClosed && !sendArtInAmbient)
    {
      Log.d(TAG, "Watch is in Ambient Mode or App Closed/Not sending album art");
    }
    else
    {
      Bitmap art = null;
      try
      {
        // A failure to read the file leaves art null, and then nothing is sent.
        art = FileIOService.getSavedBitmapFromSDCard(context);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      if (art != null)
      {
        final int dominantColour;
        if (sentDominantColour == -1)
        {
          if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
          {
            dominantColour = NLService.getDominantColour();
          }
          else if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
          {
            dominantColour = MainService.getDominantColour();
          }
          else
          {
            // Below 4.3 there is no colour source, so black is used.
            dominantColour = Color.BLACK;
          }
        }
        else
        {
          dominantColour = sentDominantColour;
        }

        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();

        // This connect runs on the calling thread and can block it up to 30 seconds before the
        // upload thread starts; the client then passes to that thread, which disconnects it on
        // each of its paths.
        ConnectionResult connectionResult = googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess())
        {
          Log.e(TAG, "Failed to connect to GoogleApiClient.");
        }
        else
        {
          final Bitmap finalArtBitmap = art;
          new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                // Compression happens on the worker thread; a bitmap recycled in the meantime
                // yields null instead of a failed compress.
                Asset asset = createAssetFromBitmap(finalArtBitmap);
                if (asset == null)
                {
                  Log.e(TAG, "Bitmap was recycled, it will not be sent to watch");
                  googleApiClient.disconnect();
                }
                else
                {
                  PutDataMapRequest dataMap = PutDataMapRequest.create("/image");
                  dataMap.getDataMap().putAsset("album_art_image_key", asset);
                  dataMap.getDataMap().putInt("dominant_colour_key", dominantColour);
                  dataMap.getDataMap().putBoolean(MBConstants.is_colour_dark, isColorDark(dominantColour));
                  PutDataRequest request = dataMap.asPutDataRequest();
                  Log.d(TAG, "Send album art to watch Thread: " + String.valueOf(finalArtBitmap.getByteCount()));
                  DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, request).await();
                  Log.d(TAG, "Result of sending Album Art: " + result.toString());
                  googleApiClient.disconnect();
                }
              }
              catch (Exception e)
              {
                Log.e(TAG, "AAARRGHHH Error sending album art to wearable");
                googleApiClient.disconnect();
              }
            }
          }).start();
        }
      }
    }
  }

  /**
   * Centre-crops a non-square bitmap to a square whose side is the shorter edge. For 400×300 the x
   * offset is 400/2 − 300/2 = 50, giving the 300×300 region from (50, 0); a 300×400 image is cut
   * from (0, 50). Square input, or any failure while cropping, returns the input unchanged.
   */
  private static Bitmap cropBitmapToSquare(Bitmap sentBitmap)
  {
    try
    {
      //First check if image is not square
      if (sentBitmap.getHeight() != sentBitmap.getWidth())
      {
        Bitmap dstBmp = null;

        if (sentBitmap.getWidth() >= sentBitmap.getHeight())
        {

          dstBmp = Bitmap.createBitmap(
                  sentBitmap,
                  sentBitmap.getWidth() / 2 - sentBitmap.getHeight() / 2,
                  0,
                  sentBitmap.getHeight(),
                  sentBitmap.getHeight()
          );

        }
        else
        {

          dstBmp = Bitmap.createBitmap(
                  sentBitmap,
                  0,
                  sentBitmap.getHeight() / 2 - sentBitmap.getWidth() / 2,
                  sentBitmap.getWidth(),
                  sentBitmap.getWidth()
          );
        }
        return dstBmp;
      }
    }
    catch (Exception e)
    {

    }
    return sentBitmap;
  }

  /**
   * Sends track duration and position in seconds when the current app is set to show progress.
   * Both Long arguments are unboxed in the zero check, so neither may be null.
   */
  public static void sendCurrentMediaProgressSecondsToWatch(final Context context, final Long sentPosition, final Long sentDuration)
  {
    boolean isAmbientOrClosed = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), false);
    boolean sendOtherInfoInAmbient = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_send_other_info_in_ambient_mode), false);

    if (isAmbientOrClosed && !sendOtherInfoInAmbient)
    {
      Log.d(TAG, "Watch is in Ambient Mode or App Closed/Not sending Media Progress");
    }
    else
    {
      if (PreferenceActivity.getCurrentAppDisplayMediaProgress(context))
      {
        Log.i(TAG, "SEND CURRENT TRACK PROGRESS TO WATCH METHOD CALLED");
        final PutDataMapRequest putRequest = PutDataMapRequest.create(MBConstants.media_progress_update_path);

        DataMap map = putRequest.getDataMap();

        // When both are 0 nothing is sent, including the follow-up play state.
        if (sentDuration == 0 && sentPosition == 0)
        {
          Log.e(TAG, "Duration and Position are both 0, returning.");
        }
        else
        {
          map.putLong("current_duration_key", sentDuration);


          // With position simulation on, sentPosition is ignored and MainService's simulated
          // seconds are used; if that throws, the item goes out with the duration only.
          if (!PreferenceActivity.getCurrentAppSimulatePosition(context))
          {
            map.putLong("current_position_key", sentPosition);
          }
          else
          {
            try
            {
              map.putLong("current_position_key", MainService.getFakeCurrentPositionSeconds());
              Log.d(TAG, "Sending fake current position");
            }
            catch (Exception e)
            {
              Log.e(TAG, "Error getting fake current position");
            }
          }

          new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
                Log.d(TAG, "Sending media progress to Wear Watch");
                DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, putRequest.asPutDataRequest()).await();
                googleApiClient.disconnect();
              }
              catch (Exception e)
              {
                Log.e(TAG, "Error sending media progress");
              }

              // Runs after the put has been awaited or has failed, so the play state always
              // follows the progress item, read with the controllers not forced.
              sendPlayStateCommandToWatch(context, getCurrentPlayState(context, false));
            }
          }).start();
        }
      }
    }
  }

  /**
   * Returns 0 when the source throws. Everything below KitKat, not only 4.3, reads MainService.
   */
  public static long getCurrentDurationSeconds(Context context)
  {
    long seconds = 0;

    if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
    {
      try
      {
        seconds = NLService.getTrackDurationSeconds();
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error getting kit kat track progress");
      }
    }
    else
    {
      try
      {
        seconds = MainService.getTrackDurationSeconds();
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error getting 4.3 track progress");
      }
    }

    return seconds;
  }

  /**
   * Below KitKat, isWearInitialization picks MainService's simulated position over its real one.
   * On any platform the app's simulate-position setting then overrides the result, and a failure
   * there gives 0 rather than the earlier value.
   */
  public static long getCurrentPositionSeconds(Context context, Boolean isWearInitialization)
  {
    long seconds = 0;
    if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
    {
      try
      {
        seconds = NLService.getCurrentPositionSeconds();
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error getting kit kat track progress");
      }
    }
    else
    {
      try
      {
        long position;

        if (isWearInitialization)
        {
          position = MainService.getFakeCurrentPositionSeconds();
        }
        else
        {
          position = MainService.getCurrentPosition();
        }
        seconds = position;
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error getting 4.3 track progress");
      }
    }


    if (PreferenceActivity.getCurrentAppSimulatePosition(context))
    {
      try
      {
        seconds = MainService.getFakeCurrentPositionSeconds();
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error getting fake current position");
        seconds = 0;
      }
    }

    return seconds;
  }

  /**
   * PNG is lossless and ignores the quality argument, so 100 does not change the size; a recycled
   * bitmap gives null, which the caller checks.
   */
  private static Asset createAssetFromBitmap(Bitmap bitmap)
  {
    final Asset asset;
    if (bitmap.isRecycled() != true)
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
      asset = Asset.createFromBytes(byteStream.toByteArray());
    }
    else
    {
      asset = null;
    }
    return asset;
  }

  /**
   * KitKat and newer send the real position, 4.3 sends the simulated one, and older platforms send
   * no progress; the rating-supported item goes out on every platform.
   */
  public static void initializeWatchDisplay(Context context)
  {

    if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
    {
      WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(context, WatchDisplayManager.getCurrentPositionSeconds(context, false), WatchDisplayManager.getCurrentDurationSeconds(context));
    }
    else if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
    {
      WatchDisplayManager.sendCurrentMediaProgressSecondsToWatch(context, MainService.getFakeCurrentPositionSeconds(), WatchDisplayManager.getCurrentDurationSeconds(context));
    }

    //Also make sure to update the watch with the new supported setting
    WatchDisplayManager.sendRatingSupportedCommand(context);
  }

  /**
   * Returns the active service's current art, or null below 4.3. The log line reads the art a
   * first time inside a try, so a null bitmap only logs an error; the returned value comes from a
   * second read.
   */
  public static Bitmap getCurrentAlbumArt(Context context)
  {
    Bitmap bitmap;

    if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
    {
      try
      {
        Log.i(TAG, "getCurrentAlbumArt called, returning: " + String.valueOf(NLService.getCurrentAlbumArt().getByteCount()));
      }
      catch (Exception e)
      {
        Log.e(TAG, "Can't get byte count of album art: " + e.toString());
      }

      bitmap = NLService.getCurrentAlbumArt();
    }
    else if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
    {
      try
      {
        Log.i(TAG, "getCurrentAlbumArt 4.3 called, returning: " + String.valueOf(MainService.getCurrentAlbumArt().getByteCount()));
      }
      catch (Exception e)
      {
        Log.e(TAG, "Can't get byte count of album art: " + e.toString());
      }

      bitmap = MainService.getCurrentAlbumArt();
    }
    else
    {
      bitmap = null;
    }


    return bitmap;
  }

  /**
   * Returns null below 4.3; on newer platforms the source is queried twice, once for the log and
   * once for the value.
   */
  private static Integer getDominantColour(Context context)
  {
    Integer colorToReturn;

    if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
    {
      Log.i(TAG, "getDominantColour called, returning: " + String.valueOf(NLService.getDominantColour()));
      colorToReturn = NLService.getDominantColour();
    }
    else if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
    {
      Log.i(TAG, "getDominantColour called, returning: " + String.valueOf(MainService.getDominantColour()));
      colorToReturn = MainService.getDominantColour();
    }
    else
    {
      colorToReturn = null;
    }

    return colorToReturn;
  }

  /**
   * Sends four display preferences to the watch. There is no ambient-mode check here, so this
   * always goes out.
   */
  public static void updatePreferencesOnWatch(final Context context)
  {
    final PutDataMapRequest putRequest_prefs = PutDataMapRequest.create("/preference");
    DataMap map = putRequest_prefs.getDataMap();
    map.putBoolean(MBConstants.display_notification_key, PreferenceActivity.getDisplayNotification(context));
    map.putBoolean(MBConstants.display_persistent_notification_key_new, PreferenceActivity.getDisplayPersistentNotification(context));
    map.putBoolean(MBConstants.force_round_display_key, PreferenceActivity.getForceRoundDisplay(context));
    map.putBoolean(MBConstants.show_notification_icon, PreferenceActivity.getShowNotificationIcon(context));

    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
        try
        {
          DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, putRequest_prefs.asPutDataRequest()).await();
        }
        catch (Exception e)
        {
          Log.e(TAG, "Error sending Preferences");
        }
        googleApiClient.disconnect();
      }
    }).start();
  }


  /**
   * Check if the color is a dark one or not
   */
  private static boolean isColorDark(int color)
  {
    // Darkness is one minus the weighted luminance 0.299R + 0.587G + 0.114B over 255, with the cut
    // at 0.5. Pure red gives 1 − 76.245/255 ≈ 0.70, so it counts as dark; mid grey 128 gives about
    // 0.498 and counts as light.
    double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    return darkness >= 0.5;
  }


  /**
   * Sends the rating only when the current app supports it and the platform is KitKat or newer;
   * otherwise it does nothing.
   */
  public static void sendCurrentSongRating(final Context context)
  {
    boolean isAmbientOrClosed = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), false);
    boolean sendOtherInfoInAmbient = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_send_other_info_in_ambient_mode), false);

    if (isAmbientOrClosed && !sendOtherInfoInAmbient)
    {
      Log.d(TAG, "Watch is in Ambient Mode or App Closed/Not sending Rating");
    }
    else
    {
      if (PreferenceActivity.getCurrentAppSupportsRating(context))
      {
        if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
        {
          final PutDataMapRequest putRequest_rating = PutDataMapRequest.create(MBConstants.current_song_rating_path);
          DataMap map = putRequest_rating.getDataMap();
          // The rating is read now, on the caller's thread, so the value sent is the one at call
          // time.
          map.putInt(MBConstants.current_song_rating_key, NLService.getCurrentSongRating());

          new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
              googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
              try
              {
                DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, putRequest_rating.asPutDataRequest()).await();
              }
              catch (Exception e)
              {
                Log.e(TAG, "Error sending Preferences");
              }
              googleApiClient.disconnect();
            }
          }).start();
        }
      }
    }
  }


  /**
   * Always sends the supported flag, false when the app lacks rating support or the platform is
   * older than KitKat. When true, the current rating follows once the flag's put has completed,
   * through sendCurrentSongRating, which checks ambient state again and starts its own thread.
   */
  public static void sendRatingSupportedCommand(final Context context)
  {
    boolean isAmbientOrClosed = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_watch_in_ambient_mode_or_app_closed), false);
    boolean sendOtherInfoInAmbient = PreferenceActivity.getBooleanValue(context, context.getResources().getString(R.string.key_send_other_info_in_ambient_mode), false);

    if (isAmbientOrClosed && !sendOtherInfoInAmbient)
    {
      Log.d(TAG, "Watch is in Ambient Mode or App Closed/Not sending Rating Supported");
    }
    else
    {
      Boolean ratingSupported = false;

      if (PreferenceActivity.getCurrentAppSupportsRating(context) && FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
      {
        ratingSupported = true;
      }

      final PutDataMapRequest putRequest_ratingSupported = PutDataMapRequest.create(MBConstants.song_rating_supported_path);
      DataMap map = putRequest_ratingSupported.getDataMap();
      map.putBoolean(MBConstants.current_app_supports_rating, ratingSupported);
      Random r = new Random();
      String iHaveChanged = r.toString();
      map.putString("refresh", iHaveChanged);

      final Boolean finalRatingSupported = ratingSupported;

      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
            googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

            if (googleApiClient != null)
            {
              DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, putRequest_ratingSupported.asPutDataRequest()).await();
              if (finalRatingSupported)
              {
                sendCurrentSongRating(context);
              }
              googleApiClient.disconnect();
            }
          }
          catch (Exception e)
          {
            Log.e(TAG, "Error sending Preferences");
          }
        }
      }).start();
    }
  }
}
