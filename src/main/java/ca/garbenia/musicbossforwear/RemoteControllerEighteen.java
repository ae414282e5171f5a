/*
 * Sends one media key command to the active player through the RemoteMetadataProvider from
 * MainService, waking the screen first when needed. If the current app needs a wake for remote,
 * the call takes a full wake lock that turns the screen on, waits 1000 ms, sends the command and
 * releases the lock. Otherwise the command is posted at once on the calling thread's handler. Each
 * handled key tries the key-event form first and falls back to the matching MediaCommand when that
 * returns false.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand;

public class RemoteControllerEighteen {
	
	final private static String TAG = "RemoteControllerEighteen";
    /**
     * Both fields are shared by every call, and each call replaces them. Each call's runnable
     * releases the wake lock that call took.
     */
    static PowerManager.WakeLock wl;
    static RemoteMetadataProvider mProvider = null;

	public static void sendRemoteControlCommand(final Context context, final int keyCode){
		Handler mHandler = new Handler();
		final Boolean screenOn = PreferenceActivity.getCurrentAppRequiresWakeForRemote(context);

        // Any failure here ends the call before a wake lock is taken, so nothing has to be
        // released.
        try{
            mProvider = MainService.getRemoteMediaProvider();
        }catch (Exception e){
            Log.e(TAG, "Couldn't get remote metadata provider.");
            return;
        }

		if(screenOn){
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
			wl.acquire();
		}
		// When screenOn is false this copies whatever lock an earlier call left in wl, but the
		// runnable touches it only when screenOn is true.
		final PowerManager.WakeLock commandWakeLock = wl;

		Runnable commandRunnable = new Runnable(){
           public void run(){

                    // mProvider is static and read when the runnable runs, so it is whatever the
                    // latest call stored.
                    if (mProvider != null) {

                        // Only these five key codes send anything; any other code sends no command
                        // but still releases the lock.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                if (!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                                    mProvider.sendMediaCommand(MediaCommand.PLAY_PAUSE);
                                }
                                break;

                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                if (!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_NEXT)) {
                                    mProvider.sendMediaCommand(MediaCommand.NEXT);
                                }
                                break;

                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                if (!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
                                    mProvider.sendMediaCommand(MediaCommand.PREVIOUS);
                                }
                                break;

                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                if (!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_REWIND)) {
                                    mProvider.sendMediaCommand(MediaCommand.REWIND);
                                }
                                break;

                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                if (!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                                    mProvider.sendMediaCommand(MediaCommand.FAST_FORWARD);
                                }
                                break;
                        }
                    }

                    if(screenOn){
                        // The isHeld check keeps release from being called on a lock that is no
                        // longer held, which a reference-counted wake lock rejects with an
                        // exception.
                        if(commandWakeLock.isHeld()){
                            commandWakeLock.release();
                        }
                    }
            }
		};
		
		if(screenOn){
			// The 1000 ms delay gives the wake-up time to happen before the command is sent.
			mHandler.postDelayed(commandRunnable, 1000);
		}else{
			mHandler.post(commandRunnable);
		}
	}
}
