package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.WearableLink;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would do it: runs both declared listener services, starts a side
 * through its launcher intent, and lets the link and the main thread settle.
 */
public class TestHost {

    public static PhoneDataLayerListenerService phoneListener;
    public static WearDataLayerListenerService watchListener;

    public static void startListeners() {
        phoneListener = Robolectric.buildService(PhoneDataLayerListenerService.class).create().get();
        watchListener = Robolectric.buildService(WearDataLayerListenerService.class).create().get();
    }

    public static <T extends Activity> T launch(Class<T> launcher) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), launcher));
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs what the link and the main thread have queued, and what that queues in turn. */
    public static void settle() {
        for (int i = 0; i < 6; i++) {
            shadowOf(WearableLink.looper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** As settle, while the clock moves on by the given time. */
    public static void settleFor(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}
