/*
 * Voice command activity: it starts the system speech recognizer as soon as it is created, turns
 * the returned phrases into one lowercase string without spaces, and matches that string against
 * keyword strings. A match either opens the app list or tells the phone which app to control, and
 * may also launch that app, play it after a delay, or open the watch app. mHandler runs the
 * delayed steps, and launchWatchApp carries the latest result's choice into playRunnable. Tapping
 * the layout cancels a pending play and starts listening again.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class VoiceActionActivity extends Activity implements View.OnClickListener {

    private Handler mHandler;
    private TextView mainTextView;
    private RelativeLayout voiceActionLayout;


    private static final int SPEECH_REQUEST_CODE = 0;

    /**
     * Reset for each recognition result, so playRunnable acts on the most recent request.
     */
    private Boolean launchWatchApp = false;

    /**
     * Runs 2.5 seconds after a play request. It sends the play/pause command, opens the watch app if one
     * was asked for, then closes this activity.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.play_pause_command);
            if(launchWatchApp) {
                launchWearApp(getApplicationContext());
            }
            finish();
        }
    };

    private Runnable launchWatchAppRunnable = new Runnable() {
        @Override
        public void run() {
            launchWearApp(getApplicationContext());
            finish();
        }
    };

    private Runnable closeVoiceRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_voice_action);

        mainTextView = (TextView) findViewById(R.id.voice_action_text);
        voiceActionLayout = (RelativeLayout) findViewById(R.id.voice_action_layout);
        voiceActionLayout.setOnClickListener(this);

        mHandler = new Handler();

        displaySpeechRecognizer();

    }

    private void displaySpeechRecognizer() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        startActivityForResult(intent, SPEECH_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed recognition leaves the activity open, and tapping the layout
        // starts another attempt.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {

            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // results.get(0) needs at least one entry in the list.
            String s = results.get(0);

            handleVoiceAction(results);

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /*
        Uses the recognized speech to open the app list, or to control, launch or play an app from the phone's app list
     */
    private void handleVoiceAction(List<String> results){

        StringBuilder s = new StringBuilder();

        for(int i = 0; i < results.size(); i++)
        {
            s.append(results.get(i) + " ");
        }

        Boolean launch = false;
        Boolean play = false;
        Boolean switchTo = false;

        launchWatchApp = false;

        // Keyword resources must be lowercase with no spaces to match. For example, the results
        // "Play Music Boss" and "play music bus" become "playmusicbossplaymusicbus", so a keyword
        // found in any alternative counts.
        String text = s.toString().toLowerCase().replace(" ", "");

       if (text.contains("musicboss"))
        {
            launchWatchApp = true;
        }

        if (text.contains(getResources().getString(R.string.app_list)))
        {

            Intent list = new Intent(this, MenuActivity.class);

            try{

                startActivity(list);

                // The list activity starts first and this one closes half a second later; if
                // starting throws, the exception is ignored and nothing is scheduled.
                mHandler.postDelayed(closeVoiceRunnable, 500);

            } catch (Exception e){

            }

        }

        else
        {

            // "start" is in both the launch and the play lists, so "start X" sets launch, play and
            // switchTo: the app is sent with flag 1, and playRunnable is still scheduled.
            if (text.contains(getResources().getString(R.string.launch)) || text.contains(getResources().getString(R.string.launching))
                    || text.contains(getResources().getString(R.string.open)) || text.contains("lunch")
                    || text.contains(getResources().getString(R.string.start))) {

                launch = true;
            }

            if (text.contains(getResources().getString(R.string.play)) || text.contains(getResources().getString(R.string.start))
                    || text.contains(getResources().getString(R.string.listen))) {
                play = true;
                switchTo = true;
            }

            if (text.contains(getResources().getString(R.string.switchTo)) || text.contains(getResources().getString(R.string.change))
                    || text.contains(getResources().getString(R.string.control))) {
                switchTo = true;
            }

            String packageName = FileIO.getPackageFromText(getApplicationContext(), text);

            // With no app found and no mention of the watch app, a toast appears only if some text
            // was recognized, and the activity stays open for a retry.
            if ((packageName == null) && (launchWatchApp == false)) {
                if (text.length() != 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_not_in_list), Toast.LENGTH_SHORT).show();
                }
            } else {

                if (launch) {
                    MenuActivity.sendCurrentSelectedAppToPhone(getApplicationContext(), packageName, 1);
                    String name = FileIO.getAppNameFromPackageName(getApplicationContext(), packageName);
                    if (name != null) {
                        Toast.makeText(getApplicationContext(), "Controlling " + name + " and launching on phone", Toast.LENGTH_SHORT).show();
                    }
                } else if ((play) || (switchTo)) {

                    MenuActivity.sendCurrentSelectedAppToPhone(getApplicationContext(), packageName, 0);
                    String name = FileIO.getAppNameFromPackageName(getApplicationContext(), packageName);
                    if (name != null) {
                        Toast.makeText(getApplicationContext(), "Now controlling " + name, Toast.LENGTH_SHORT).show();
                    }

                    if ((!play) && (!launchWatchApp) && (switchTo)) {
                        finish();
                    }

                }

                // finish() does not remove callbacks already posted to mHandler. When play or the
                // watch app was requested, the activity stays until playRunnable or
                // launchWatchAppRunnable finishes it; otherwise it closes here.
                if ((!play) && (!launchWatchApp)) {
                    finish();
                }

                //Send message to MusicBoss to play after short delay
                if (play) {
                    mHandler.postDelayed(playRunnable, 2500);
                }

                // playRunnable already opens the watch app when launchWatchApp is set, so
                // launchWatchAppRunnable is posted only when there is no play.
                if ((launchWatchApp) && (!play)) {
                    mHandler.post(launchWatchAppRunnable);
                }

                try {
                    // The recognized text is shown while a delayed step is pending; any failure
                    // setting it is ignored.
                    mainTextView.setText(s.toString());
                } catch (Exception e) {
                }

            }

        }

    }

    public static void launchWearApp(Context context){

        Intent intent = new Intent(context, WearActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because callers pass the application context, which
        // cannot start an activity without a new task; a failed start is ignored.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {

        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.voice_action_layout) {

            //playRunnable has a 2.5second delay so try to prevent
            //trying to start again if they hit retry before the
            //first attempt has finished;
            mHandler.removeCallbacks(playRunnable);
            displaySpeechRecognizer();

        }

    }
    
}
