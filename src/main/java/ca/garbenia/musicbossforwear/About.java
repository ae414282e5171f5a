package ca.garbenia.musicbossforwear;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name, its installed version and what it does.
 */
public class About extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView tvVersion = (TextView) findViewById(R.id.tvAboutVersion);
        tvVersion.setText(getString(R.string.about_version, WearActivity.getVersionName(this, About.class)));
    }
}
