package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.wearable.WearableLink;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would do it: runs both declared listener services, starts a side
 * through its launcher intent, and lets the app's threads, the link and the main thread settle.
 */
public class TestHost {

    public static PhoneDataLayerListenerService phoneListener;
    public static WearDataLayerListenerService watchListener;
    private static Set<Thread> threadsBefore = new HashSet<>();

    /** Notes the threads that run before the test, so that settle waits only for those the app starts. */
    public static void begin() {
        threadsBefore = new HashSet<>(liveThreads());
    }

    public static void startListeners() {
        begin();
        phoneListener = Robolectric.buildService(PhoneDataLayerListenerService.class).create().get();
        watchListener = Robolectric.buildService(WearDataLayerListenerService.class).create().get();
    }

    public static <T extends Activity> T launch(Class<T> launcher) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), launcher));
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Waits for the threads the app started to send over the link (they end once their message or
     * data item is handed over), and for those they start in turn, then runs the link's and the main
     * thread's queues, until nothing was left to run twice in a row. The threads under way finish
     * before the main thread's queued work runs, so what they send goes out before what that work
     * sends, in the order the app started it.
     */
    public static void settle() {
        Looper link = WearableLink.looper();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0, quiet = 0; quiet < 2; round++) {
            if (round == 50) {
                throw new AssertionError("the app's threads, the link and the main thread did not settle");
            }
            // The link's thread runs its deliveries by itself; idle() also waits for the one under way.
            boolean busy = joinAppThreads() | !link.getQueue().isIdle();
            shadowOf(link).idle();
            busy |= joinAppThreads() | !main.isIdle();
            main.idle();
            busy |= joinAppThreads();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** As settle, while the clock moves on by the given time, settling after each task that it brings due. */
    public static void settleFor(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        settle();
        for (long next; (next = main.getNextScheduledTaskTime().toMillis()) > SystemClock.uptimeMillis() && next <= end; ) {
            main.idleFor(Duration.ofMillis(next - SystemClock.uptimeMillis()));
            settle();
        }
        main.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        settle();
    }

    /**
     * Waits, at most 10 s, until the watch's notification posts that the app schedules on executors
     * of its own with real-time delays of up to 3 s (WearDataLayerListenerService, threads
     * "pool-N-thread-M") have run, as they would have by the time the clock has moved on by more
     * than that: an executor thread ends once its post has run (one that waits has none left).
     */
    public static void awaitScheduledPosts() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            boolean pending = false;
            for (Thread thread : liveThreads()) {
                pending |= !threadsBefore.contains(thread) && thread.getName().startsWith("pool-")
                        && thread.getState() != Thread.State.WAITING;
            }
            if (!pending) {
                return;
            }
        }
        throw new AssertionError("the app's scheduled notification posts did not run within 10 s");
    }

    /** Joins the threads the app started with new Thread (named "Thread-N"), and those they start; true if any ran. */
    public static boolean joinAppThreads() {
        boolean waited = false;
        for (boolean found = true; found; ) {
            found = false;
            for (Thread thread : liveThreads()) {
                if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    found = waited = true;
                }
            }
        }
        return waited;
    }

    /**
     * The live threads, from the root thread group: a thread is in its group from the moment its
     * start() returns, whereas Thread.getAllStackTraces() can leave out one that is just starting.
     */
    private static List<Thread> liveThreads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() + 16];
        int count;
        while ((count = root.enumerate(threads, true)) == threads.length) {
            threads = new Thread[threads.length * 2];
        }
        return Arrays.asList(threads).subList(0, count);
    }
}
