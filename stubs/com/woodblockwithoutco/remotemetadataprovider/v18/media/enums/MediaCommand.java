/* Stand-in for RemoteMetadataProvider's MediaCommand (not served by any registry): the media
 * commands the provider can send, each with the media key it is sent as. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.enums;

import android.view.KeyEvent;

public enum MediaCommand {
    PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
    NEXT(KeyEvent.KEYCODE_MEDIA_NEXT),
    PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
    REWIND(KeyEvent.KEYCODE_MEDIA_REWIND),
    FAST_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);

    private final int keyCode;

    MediaCommand(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
