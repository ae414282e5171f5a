/*
 * Dialog activity that asks where to open the app whose package arrives in the packageName extra.
 * Choosing the phone sends the package to the phone with action 1. Choosing the watch sends it
 * with action 0 and then launches the package on the watch if it is installed there. Each choice
 * vibrates briefly and closes the dialog.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class LaunchSelection extends Activity {

    protected static final String TAG = "LaunchSelection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.launch_option_dialog);

        Intent intent = getIntent();

        String packageName = "";
        try {
            packageName = intent.getStringExtra("packageName");
        } catch (Exception e){
            Log.e(TAG,"Error getting launch intent extra");
            finish();

        }
        LinearLayout selectPhone = (LinearLayout)findViewById(R.id.selectPhone);
        LinearLayout selectWatch = (LinearLayout)findViewById(R.id.selectWatch);


        // Copied into a final local so that both click listeners can capture it.
        final String finalPackageName = packageName;
        selectPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WearActivity.vibrateDevice(getApplicationContext(), MBConstants.shortVibrate);
                MenuActivity.sendCurrentSelectedAppToPhone(getApplicationContext(), finalPackageName, 1);
                finish();

            }
        });
        selectWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WearActivity.vibrateDevice(getApplicationContext(), MBConstants.shortVibrate);
                // The send runs on a background thread, so it goes ahead whether or not the launch
                // below succeeds.
                MenuActivity.sendCurrentSelectedAppToPhone(getApplicationContext(), finalPackageName, 0);

                FileIO.checkIfInstalledAndLaunch(getApplicationContext(),finalPackageName);
                finish();
            }
        });
    }
}
