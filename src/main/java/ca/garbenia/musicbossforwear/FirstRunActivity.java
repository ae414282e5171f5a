/*
 * Shows an introductory screen with two buttons: one closes it and the other opens a store search
 * in an outside app.
 */
package ca.garbenia.musicbossforwear;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class FirstRunActivity extends Activity {

    Context context;

    /**
     * The annotation only silences lint's check for APIs newer than the minimum SDK; runtime
     * behaviour is unchanged.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.first_run_activity);


        /**
         * Basic click listeners to close the view or go out to more apps
         */
        Button bCloseActivity = (Button) findViewById(R.id.bCloseFirstRunActivity);
        Button bMoreApps = (Button) findViewById(R.id.bMoreApps);

        bCloseActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing drops this screen from the back stack, returning the user to the
                // previous activity.
                FirstRunActivity.this.finish();
            }
        });

        bMoreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://play.google.com/store/search?q=pub:Example Publisher";
                // ACTION_VIEW with a web URI lets the system pick a browser or store app for the
                // results.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }
}
