package ca.garbenia.musicbossforwear;

import android.app.Application;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyListLayout).getVisibility());
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void watchFirstStartShowsWelcomeAndCachedText() {
        WearActivity activity = TestHost.launch(WearActivity.class);

        assertEquals(WelcomeTutorial.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Please open phone", ((TextView) activity.findViewById(R.id.tv_artist)).getText().toString());
        assertEquals("app and add media apps", ((TextView) activity.findViewById(R.id.tv_track)).getText().toString());
    }
}
