package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The watch app's first run help: the gestures, closed by a tap.
 */
public class WelcomeTutorial extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_tutorial);
        findViewById(R.id.welcome_tutorial_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
