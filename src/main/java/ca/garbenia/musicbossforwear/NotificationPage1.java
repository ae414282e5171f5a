/*
 * Shows the first control page: five buttons that send volume up, volume down, next and previous
 * commands through WearDataLayerListenerService, or launch the app. While the page is resumed it
 * listens for the REFRESH_NOTIFICATION broadcast and repaints its background from the cached
 * dominant colour in PersistenceHelper. Each resume also sets the static visibility flag,
 * re-registers the receiver and repaints at once. On round screens, or while the first_run
 * preference is not true, it pads the bottom of the layout by the stored chin size.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class NotificationPage1 extends Activity implements View.OnClickListener {

    String TAG = "NotificationPage1";
    /**
     * The view ids do not follow the field names: b_top is volume up, b_notification_thumb_down is
     * volume down, b_notification_applist is next, b_left_center is previous and b_center launches
     * the app, as onClick maps them.
     */
    ImageButton volUp, volDown, skipNext, skipPrevious, launchApp;
    RelativeLayout notificationPage1Layout;
    /**
     * A single instance is created in onCreate, so the object registered in onResume is the same
     * one unregistered in onPause.
     */
    private bcReceiver myBroadcastReceiver;

    // True while this page is resumed.
    public static boolean isPage1Visible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_page_1);

        // Created here rather than in onResume so that every resume and pause pair works on the
        // same receiver object.
        myBroadcastReceiver = new bcReceiver();

        volUp = (ImageButton) findViewById(R.id.b_top);
        volDown = (ImageButton) findViewById(R.id.b_notification_thumb_down);
        skipNext = (ImageButton) findViewById(R.id.b_notification_applist);
        skipPrevious = (ImageButton) findViewById(R.id.b_left_center);
        launchApp = (ImageButton) findViewById(R.id.b_center);

        notificationPage1Layout = (RelativeLayout) findViewById(R.id.page_1_notification_layout);


        // All five buttons share this activity's onClick, which picks the action by view id.
        volUp.setOnClickListener(this);
        volDown.setOnClickListener(this);
        skipNext.setOnClickListener(this);
        skipPrevious.setOnClickListener(this);
        launchApp.setOnClickListener(this);

        if (MBConstants.debugging) {
            Toast.makeText(getApplicationContext(), "Page 1 onCreate",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A static flag, so other classes can read it without a reference to this activity; it is
        // reset in onPause.
        isPage1Visible = true;

        if (MBConstants.debugging) {
            Toast.makeText(getApplicationContext(), "Page 1 onResume",
                    Toast.LENGTH_SHORT).show();
        }

        // Registered only while resumed, so refresh broadcasts sent while the page is paused are
        // not received here.
        registerReceiver(myBroadcastReceiver,
                new IntentFilter("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION"));

        // Repaints right away to catch up on any colour change made while the receiver was
        // unregistered.
        updateNotificationInfo();

        // The padding is only ever set here, never cleared, so once applied it stays for the life
        // of this view. For a chin size of 30 the bottom padding becomes 30, and the left, top and
        // right padding are overwritten with 0.
        if(isFirstRun() || PersistenceHelper.getIsRound(getApplicationContext())){
            // Pad the bottom of the layout by the chin size.
            int chinSize = PersistenceHelper.getChinSize(this);
            // The stored chin size is the bottom window inset, already in pixels as padding is.
            notificationPage1Layout.setPadding(0, 0, 0, chinSize);
        }
    }

    private void updateNotificationInfo() {
        try {
            // When no colour is stored, the getter falls back to the DarkSlateGray colour
            // resource. A ClassCastException from a value stored under another type is caught and
            // printed, and the background is left as it was.
            notificationPage1Layout.setBackgroundColor(PersistenceHelper.getCachedDominantColour(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(myBroadcastReceiver);
        isPage1Visible = false;
        if (MBConstants.debugging) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MBConstants.debugging) {
            Toast.makeText(getApplicationContext(), "Page 1 onStop",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MBConstants.debugging) {
            Toast.makeText(getApplicationContext(), "Page 1 onDestroy",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A missing first_run key reads as false, so this returns true until something stores true
     * under that key.
     */
    private boolean isFirstRun(){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean first_run = mSharedPreferences.getBoolean(MBConstants.first_run, false);

        return !first_run;
    }

    @Override
    public void onClick(View v) {
        // A click on any view whose id is not listed here does nothing.
        if (v.getId() == R.id.b_top) {
            WearDataLayerListenerService.sendControlMessage(this, MBConstants.vol_up_command);
        } else if (v.getId() == R.id.b_notification_thumb_down) {
            WearDataLayerListenerService.sendControlMessage(this, MBConstants.vol_down_command);
        } else if (v.getId() == R.id.b_notification_applist) {
            WearDataLayerListenerService.sendControlMessage(this, MBConstants.next_command);
        } else if (v.getId() == R.id.b_left_center) {
            WearDataLayerListenerService.sendControlMessage(this, MBConstants.previous_command);
        } else if (v.getId() == R.id.b_center) {
            WearDataLayerListenerService.launchWearApp(this);
        }
    }

    /**
     * An inner, non-static class, so it can call this activity's updateNotificationInfo directly.
     */
    private class bcReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // The IntentFilter already limits delivery to this action, so this check only guards
            // the repaint.
            if (action.equals("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION")) {
                updateNotificationInfo();
            }
        }
    }
}
