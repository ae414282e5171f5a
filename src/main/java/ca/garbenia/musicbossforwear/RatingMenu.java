/*
 * Rating menu activity: it shows thumb-up and thumb-down buttons plus shortcuts to the settings
 * screen and the app list. The current song's stored rating decides which thumb starts with its
 * filled icon. Each button sends its command or opens its screen, then finishes the activity, so
 * the menu closes after any choice.
 */
package ca.garbenia.musicbossforwear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class RatingMenu extends Activity implements View.OnClickListener {

    ImageButton thumbUp;
    ImageButton thumbDown;
    ImageButton settings;
    ImageButton list;
    LinearLayout layoutRating;

    private static final String TAG = "RatingMenu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.rating_selection);

        thumbUp = (ImageButton) findViewById(R.id.b_thumb_up);
        thumbDown = (ImageButton) findViewById(R.id.b_thumb_down);
        list = (ImageButton) findViewById(R.id.b_app_list_shortcut);
        settings = (ImageButton) findViewById(R.id.b_settings_shortcut);
        layoutRating = (LinearLayout) findViewById(R.id.layout_rating);

        thumbUp.setOnClickListener(this);
        thumbDown.setOnClickListener(this);
        list.setOnClickListener(this);
        settings.setOnClickListener(this);

        // Round screens get a 40 dp inset on all sides; a failure here is only logged, and the
        // menu still opens without the padding.
        if( PersistenceHelper.getIsRound(getApplicationContext())) {

            try {

                int left = (int) FileIO.convertDpToPixel(40, this);
                int top = left;
                int right = left;
                int bottom = left;
                layoutRating.setPadding(left, top, right, bottom);


            } catch (Exception e) {

                Log.e(TAG, "Error adding padding to menu app list view for round screen");

            }

        }

        // Integer.equals compares values, which == on two boxed Integers would not reliably do. A
        // rating that matches neither constant leaves both buttons with their layout icons.
        Integer rating = PersistenceHelper.getCurrentSongRating(getApplicationContext());

        if(rating.equals(MBConstants.RATED_THUMB_UP))
        {
            thumbUp.setImageResource(R.drawable.ic_thumb_up);
        }
        else if(rating.equals(MBConstants.RATED_THUMB_DOWN))
        {
            thumbDown.setImageResource(R.drawable.ic_thumb_down);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.b_thumb_up) {
            WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.thumb_up_command);
            // The toast depends on the rating stored when the button is pressed: if the song is
            // already rated thumb up, ic_thumb_up_empty_x is shown, otherwise ic_thumb_up.
            if (PersistenceHelper.getCurrentSongRating(getApplicationContext()).equals(MBConstants.RATED_THUMB_UP)) {
                showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_thumb_up_empty_x));
            } else {
                showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_thumb_up));
            }
            finish();
        } else if (v.getId() == R.id.b_thumb_down) {
            WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.thumb_down_command);
            if (PersistenceHelper.getCurrentSongRating(getApplicationContext()).equals(MBConstants.RATED_THUMB_DOWN)) {
                showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_thumb_down_empty_x));
            } else {
                showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_thumb_down));
            }
            finish();
        } else if (v.getId() == R.id.b_settings_shortcut) {
            showSettings();
            finish();
        } else if (v.getId() == R.id.b_app_list_shortcut) {
            showAppList();
            finish();
        }
    }

    private void showSettings(){

        Intent intent = new Intent(this, PreferencesMain.class);
        // If the start fails, the error is logged and onClick still finishes this menu.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Unable to start Wear Preferences: " + e.toString());
        }

    }

    private void showAppList(){

        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Unable to start Wear Activity: " + e.toString());
        }

    }

    /*
        Show a custom toast to display rating
     */
    private void showCustomToast(Context context, Drawable image){

        Toast customToast = new Toast(context);

        // Inflating with a null parent means the root's layout parameters from the XML are not
        // applied; the toast shows this view centered with no offset.
        View toastRoot = getLayoutInflater().inflate(R.layout.custom_toast_layout, null);
        ImageView toastIcon = (ImageView) toastRoot.findViewById(R.id.toastIcon);
        toastIcon.setImageDrawable(image);

        customToast.setView(toastRoot);
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.show();
        
    }

}
