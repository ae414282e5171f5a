/* Stand-in for RemoteMetadataProvider's OnMetadataChangeListener (not served by any registry):
 * told the current track's metadata; duration in milliseconds. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

public interface OnMetadataChangeListener {
    void onMetadataChanged(String artist, String title, String album, String albumArtist, long duration);
}
