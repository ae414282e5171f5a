/*
 * Checks, under Robolectric, what the first launch of the phone's MainActivity and of the watch's
 * WearActivity start and show, and that launching either side again starts no screen.
 * TestHost.launch builds each activity from a launcher intent. startedScreens drains the shadow's
 * record of started activities, so each list holds only what that launch started.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void phoneFirstStartShowsEmptyListDrawerAndFirstRunScreen() {
        MainActivity activity = TestHost.launch(MainActivity.class);

        assertEquals(FirstRunActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With no apps listed, the empty-list layout shows and the drawer is open on the start
        // side.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyListLayout).getVisibility());
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void watchFirstStartAfterPhoneShowsWelcomeThenNeitherSideShowsItsScreensAgain() {
        // The phone launches first here and starts FirstRunActivity; the watch launch that follows
        // then starts only WelcomeTutorial.
        assertEquals(FirstRunActivity.class.getName(), startedScreens(TestHost.launch(MainActivity.class)).get(0));
        WearActivity activity = TestHost.launch(WearActivity.class);

        assertEquals(Collections.singletonList(WelcomeTutorial.class.getName()), startedScreens(activity));
        assertEquals("Please open phone", ((TextView) activity.findViewById(R.id.tv_artist)).getText().toString());
        assertEquals("app and add media apps", ((TextView) activity.findViewById(R.id.tv_track)).getText().toString());
        // Second launches of both sides start nothing.
        assertEquals(Collections.emptyList(), startedScreens(TestHost.launch(MainActivity.class)));
        assertEquals(Collections.emptyList(), startedScreens(TestHost.launch(WearActivity.class)));
    }

    private static List<String> startedScreens(Activity activity) {
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop ends at null with the
        // queue empty, and a later call sees only newer starts.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }
}
