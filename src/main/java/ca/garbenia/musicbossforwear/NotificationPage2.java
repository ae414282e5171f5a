/*
 * Shows the second control page, with thumbs up and thumbs down rating buttons, an app list button
 * and a voice command button. The rating buttons are shown only when PersistenceHelper says the
 * current app supports rating. While resumed, the page listens for REFRESH_NOTIFICATION and
 * redraws its background and thumb icons from the cached colour and song rating. A rating click
 * sends its command and then broadcasts that same refresh action, which reaches this page's own
 * receiver because the page is resumed at that moment.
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

public class NotificationPage2 extends Activity implements View.OnClickListener {

    String TAG = "NotificationPage1";
    /**
     * The ids b_notification_thumb_down and b_notification_applist are also used in the first
     * page, but here they resolve within notification_page_2.
     */
    ImageButton thumbUp, thumbDown, appList, voiceAction;
    RelativeLayout notificationPage2Layout;
    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause.
     */
    private bcReceiver myBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_page_2);

        myBroadcastReceiver = new bcReceiver();

        thumbUp = (ImageButton) findViewById(R.id.b_notification_thumb_up);
        thumbDown = (ImageButton) findViewById(R.id.b_notification_thumb_down);
        appList = (ImageButton) findViewById(R.id.b_notification_applist);
        voiceAction = (ImageButton) findViewById(R.id.b_notification_voice_command);

        notificationPage2Layout = (RelativeLayout) findViewById(R.id.page_2_notification_layout);

        thumbUp.setOnClickListener(this);
        thumbDown.setOnClickListener(this);
        appList.setOnClickListener(this);
        voiceAction.setOnClickListener(this);

        // This is checked only in onCreate, so the buttons keep this visibility until the activity
        // is created again. If nothing is stored, the default of false hides both thumbs.
        if(!PersistenceHelper.getCurrentAppSupportsRating(this)){
            thumbUp.setVisibility(View.GONE);
            thumbDown.setVisibility(View.GONE);
        } else {
            thumbUp.setVisibility(View.VISIBLE);
            thumbDown.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh broadcasts are only received between onResume and onPause.
        registerReceiver(myBroadcastReceiver,
                new IntentFilter("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION"));

        // Redraws at once, because a rating or colour change made while paused would not have
        // reached the receiver.
        updateNotificationInfo();

        // Padding is only ever set in this branch, never cleared; a chin size of 0 leaves no
        // bottom padding and sets the other sides to 0.
        if(isFirstRun() || PersistenceHelper.getIsRound(getApplicationContext())) {
            // Pad the bottom of the layout by the chin size.
            int chinSize = PersistenceHelper.getChinSize(this);
            notificationPage2Layout.setPadding(0, 0, 0, chinSize);
        }
    }

    private void updateNotificationInfo() {
        try {
            notificationPage2Layout.setBackgroundColor(PersistenceHelper.getCachedDominantColour(this));

            // When no rating is stored, the getter returns MBConstants.NOT_RATED, so the value
            // here comes from the stored int or that default.
            Integer rating = PersistenceHelper.getCurrentSongRating(getApplicationContext());

            // Both icons start unrated, and the stored rating then marks at most one of them.
            thumbUp.setImageResource(R.drawable.ic_thumb_up_unrated);
            thumbDown.setImageResource(R.drawable.ic_thumb_down_unrated);
            // Integer.equals compares values, not references, so the match holds even for values
            // outside the small Integer cache. A rating that matches neither constant leaves both
            // icons unrated.
            if (rating.equals(MBConstants.RATED_THUMB_UP)) {
                thumbUp.setImageResource(R.drawable.ic_thumb_up);
            } else if (rating.equals(MBConstants.RATED_THUMB_DOWN)) {
                thumbDown.setImageResource(R.drawable.ic_thumb_down);
            }

        } catch (Exception e) {
            // An exception, for example a ClassCastException from a value stored under another
            // type, stops the redraw part-way and is only printed.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * A missing first_run key reads as false, so this returns true until true is stored under that
     * key.
     */
    private boolean isFirstRun(){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean first_run = mSharedPreferences.getBoolean(MBConstants.first_run, false);

        return !first_run;
    }

    @Override
    public void onClick(View v) {
        // After the command, the refresh broadcast redraws the icons from whatever rating is
        // cached at that moment. Any other resumed receiver for the same action, such as the first
        // page's, repaints too.
        if (v.getId() == R.id.b_notification_thumb_up) {
            WearDataLayerListenerService.sendControlMessage(this, MBConstants.thumb_up_command);
            Toast.makeText(this, "Rating sent", Toast.LENGTH_SHORT).show();
            sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION"));

        } else if (v.getId() == R.id.b_notification_thumb_down) {
            WearDataLayerListenerService.sendControlMessage(this, MBConstants.thumb_down_command);
            Toast.makeText(this, "Rating sent", Toast.LENGTH_SHORT).show();
            sendBroadcast(new Intent("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION"));
        }
        else if (v.getId() == R.id.b_notification_voice_command){
            // FLAG_ACTIVITY_NEW_TASK is added, and any exception from startActivity, such as
            // ActivityNotFoundException, is swallowed, so a failed launch shows nothing.
            Intent uiBootIntent = new Intent(this,VoiceActionActivity.class);
            uiBootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(uiBootIntent);
            } catch (Exception ex) {
            }
        }
        else if (v.getId() == R.id.b_notification_applist) {
            Intent uiBootIntent = new Intent(this,MenuActivity.class);
            uiBootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(uiBootIntent);
            }
            catch (Exception ex)
            {
            }
        }
    }

    private class bcReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals("ca.garbenia.musicbossforwear.REFRESH_NOTIFICATION")) {
                updateNotificationInfo();
            }
        }
    }
}
