/*
 * Stand-in for Google Play services' MediaStatus (play-services-cast, not served by any registry):
 * the state of a receiver's media player, as reported to a RemoteMediaPlayer.
 */
package com.google.android.gms.cast;

public final class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final int mPlayerState;

    MediaStatus(int playerState) {
        mPlayerState = playerState;
    }

    public int getPlayerState() {
        return mPlayerState;
    }
}
