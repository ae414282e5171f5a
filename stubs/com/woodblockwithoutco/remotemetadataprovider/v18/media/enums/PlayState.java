/* Stand-in for RemoteMetadataProvider's PlayState (not served by any registry): the playback
 * states of a remote control client, one for each RemoteControlClient.PLAYSTATE_* value. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.enums;

public enum PlayState {
    STOPPED,
    PAUSED,
    PLAYING,
    FAST_FORWARDING,
    REWINDING,
    SKIPPING_FORWARDS,
    SKIPPING_BACKWARDS,
    BUFFERING,
    ERROR
}
