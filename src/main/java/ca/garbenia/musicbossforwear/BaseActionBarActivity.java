package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

/**
 * Base of the toolbar screens: the layout's toolbar becomes the action bar, and the toast helpers
 * serve the screens and the services.
 */
public class BaseActionBarActivity extends ActionBarActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public static void triggerToastMessage(Context context, String m) {
        Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
    }

    public static void triggerLongToastMessage(Context context, String m) {
        Toast.makeText(context, m, Toast.LENGTH_LONG).show();
    }
}
