/* Stand-in for RemoteMetadataProvider's OnArtworkChangeListener (not served by any registry):
 * told the current track's artwork (may be null). */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

import android.graphics.Bitmap;

public interface OnArtworkChangeListener {
    void onArtworkChanged(Bitmap artwork);
}
