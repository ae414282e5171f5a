/* Stand-in for RemoteMetadataProvider's OnPlaybackStateChangeListener (not served by any
 * registry): told the playback state, the position in milliseconds (-1 when unknown) and the
 * playback speed. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;

public interface OnPlaybackStateChangeListener {
    void onPlaybackStateChanged(PlayState playState, long position, float speed);
}
