/*
 * Stand-in for Google Play services' RemoteMediaPlayer (play-services-cast, not served by any
 * registry): the sender-side view of a receiver's media player. The app never attaches it to a
 * Cast channel, so no status ever arrives: getMediaStatus() stays null and the status listener is
 * never called.
 */
package com.google.android.gms.cast;

public class RemoteMediaPlayer {

    private OnStatusUpdatedListener mStatusUpdatedListener;
    private MediaStatus mMediaStatus;

    public RemoteMediaPlayer() {
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusUpdatedListener = listener;
    }

    /** The last status received from the receiver, or null when none has arrived. */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }
}
