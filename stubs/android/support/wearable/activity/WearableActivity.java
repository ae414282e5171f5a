/* Stand-in for the Wearable Support Library's WearableActivity (not served by any registry):
 * an Activity that can stay on screen in ambient mode.
 * On a watch, the system decides when an activity enters and leaves ambient mode. Here the
 * system's part is played by the public methods enterAmbient(Bundle), exitAmbient() and
 * updateAmbient(): they change the ambient state and call onEnterAmbient, onExitAmbient and
 * onUpdateAmbient. They do nothing unless setAmbientEnabled() has been called. */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    private boolean ambientEnabled = false;
    private boolean ambient = false;

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }

    public void onUpdateAmbient() {
    }

    /** System's part: puts the activity into ambient mode. */
    public void enterAmbient(Bundle ambientDetails) {
        if (ambientEnabled && !ambient) {
            ambient = true;
            onEnterAmbient(ambientDetails);
        }
    }

    /** System's part: brings the activity back to interactive mode. */
    public void exitAmbient() {
        if (ambient) {
            ambient = false;
            onExitAmbient();
        }
    }

    /** System's part: the periodic ambient update (about once a minute on a watch). */
    public void updateAmbient() {
        if (ambient) {
            onUpdateAmbient();
        }
    }
}
