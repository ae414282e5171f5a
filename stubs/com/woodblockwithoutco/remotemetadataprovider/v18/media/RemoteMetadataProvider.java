/* Stand-in for RemoteMetadataProvider (com.woodblockwithoutco.remotemetadataprovider.v18; not
 * served by any registry): sends media keys to the playing app and tells its listeners the
 * current metadata, artwork and playback state.
 * Reports: on Android 4.4 and up, acquireRemoteControls registers an android.media.RemoteController
 * (this needs notification listener access; without it nothing is reported). Android 4.3 has no
 * public API for this, so there the reports come only through reportMetadata, reportArtwork and
 * reportPlaybackState, which anyone may call.
 * Commands: sendMediaCommand(int keyCode) goes to the registered RemoteController and returns false
 * when there is none; sendMediaCommand(MediaCommand) dispatches the key through AudioManager
 * (Android 4.4 and up) or as an ordered ACTION_MEDIA_BUTTON broadcast (Android 4.3). */
package com.woodblockwithoutco.remotemetadataprovider.v18.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;

/**
 * A process-wide singleton bound to the application context keeps one listener of each kind, and a
 * later setter call replaces the earlier one. ClientListener turns RemoteController callbacks into
 * calls to the three report methods, so updates from the controller and from outside callers reach
 * the same listeners. A state update without a position is reported as position -1 at speed 1.0,
 * and any client state not matched becomes STOPPED. The artwork size is stored before the version
 * check, so a later no-argument acquireRemoteControls reuses it.
 */
public class RemoteMetadataProvider {

    private static final String TAG = "RemoteMetadataProvider";

    private static RemoteMetadataProvider instance;

    private final Context context;
    private final AudioManager audioManager;
    private RemoteController remoteController;
    private int artworkWidth = 0;
    private int artworkHeight = 0;
    private OnMetadataChangeListener metadataListener;
    private OnArtworkChangeListener artworkListener;
    private OnPlaybackStateChangeListener playbackStateListener;

    private RemoteMetadataProvider(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized RemoteMetadataProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteMetadataProvider(context.getApplicationContext());
        }
        return instance;
    }

    /** Registers again, with the artwork size of the last call (no artwork if never given). */
    public void acquireRemoteControls() {
        acquireRemoteControls(artworkWidth, artworkHeight);
    }

    public void acquireRemoteControls(int artworkWidth, int artworkHeight) {
        this.artworkWidth = artworkWidth;
        this.artworkHeight = artworkHeight;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (remoteController != null) {
            audioManager.unregisterRemoteController(remoteController);
            remoteController = null;
        }
        RemoteController controller = new RemoteController(context, new ClientListener());
        try {
            if (!audioManager.registerRemoteController(controller)) {
                Log.w(TAG, "RemoteController not registered");
                return;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "RemoteController not registered: no notification listener access");
            return;
        }
        if (artworkWidth > 0 && artworkHeight > 0) {
            controller.setArtworkConfiguration(artworkWidth, artworkHeight);
        }
        remoteController = controller;
    }

    public void setOnMetadataChangeListener(OnMetadataChangeListener listener) {
        metadataListener = listener;
    }

    public void setOnArtworkChangeListener(OnArtworkChangeListener listener) {
        artworkListener = listener;
    }

    public void setOnPlaybackStateChangeListener(OnPlaybackStateChangeListener listener) {
        playbackStateListener = listener;
    }

    /** Sends the key (down, then up) to the client of the registered RemoteController. */
    public boolean sendMediaCommand(int keyCode) {
        if (remoteController == null) {
            return false;
        }
        return remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                && remoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Sends the command's key (down, then up) to the app that holds the media buttons. */
    public boolean sendMediaCommand(MediaCommand command) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, command.getKeyCode());
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, command.getKeyCode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            audioManager.dispatchMediaKeyEvent(down);
            audioManager.dispatchMediaKeyEvent(up);
        } else {
            context.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, down), null);
            context.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, up), null);
        }
        return true;
    }

    /** Duration in milliseconds. */
    public void reportMetadata(String artist, String title, String album, String albumArtist, long duration) {
        if (metadataListener != null) {
            metadataListener.onMetadataChanged(artist, title, album, albumArtist, duration);
        }
    }

    public void reportArtwork(Bitmap artwork) {
        if (artworkListener != null) {
            artworkListener.onArtworkChanged(artwork);
        }
    }

    /** Position in milliseconds, -1 when unknown. */
    public void reportPlaybackState(PlayState playState, long position, float speed) {
        if (playbackStateListener != null) {
            playbackStateListener.onPlaybackStateChanged(playState, position, speed);
        }
    }

    private static PlayState toPlayState(int remoteControlClientState) {
        switch (remoteControlClientState) {
            case RemoteControlClient.PLAYSTATE_PAUSED:
                return PlayState.PAUSED;
            case RemoteControlClient.PLAYSTATE_PLAYING:
                return PlayState.PLAYING;
            case RemoteControlClient.PLAYSTATE_FAST_FORWARDING:
                return PlayState.FAST_FORWARDING;
            case RemoteControlClient.PLAYSTATE_REWINDING:
                return PlayState.REWINDING;
            case RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS:
                return PlayState.SKIPPING_FORWARDS;
            case RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS:
                return PlayState.SKIPPING_BACKWARDS;
            case RemoteControlClient.PLAYSTATE_BUFFERING:
                return PlayState.BUFFERING;
            case RemoteControlClient.PLAYSTATE_ERROR:
                return PlayState.ERROR;
            default:
                return PlayState.STOPPED;
        }
    }

    private class ClientListener implements RemoteController.OnClientUpdateListener {

        @Override
        public void onClientChange(boolean clearing) {
        }

        @Override
        public void onClientPlaybackStateUpdate(int state) {
            reportPlaybackState(toPlayState(state), -1, 1.0f);
        }

        @Override
        public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
            reportPlaybackState(toPlayState(state), currentPosMs, speed);
        }

        @Override
        public void onClientTransportControlUpdate(int transportControlFlags) {
        }

        @Override
        public void onClientMetadataUpdate(RemoteController.MetadataEditor editor) {
            reportMetadata(editor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null),
                    editor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null),
                    editor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null),
                    editor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, null),
                    editor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0));
            reportArtwork(editor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null));
        }
    }
}
