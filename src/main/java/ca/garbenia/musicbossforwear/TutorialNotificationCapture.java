/*
 * Tutorial screen whose pages sit in a ViewFlipper, with a radio group as the page indicator and a
 * button that opens Android's notification listener settings. onResume hides the access button and
 * first text and swaps the icon once NLService reports access active, and it can jump to a set
 * page when the launching intent asks for it. Swipes are found in onTouchEvent by comparing X at
 * touch-down and touch-up, and updateRadioButton syncs the indicator after every page change. A
 * RESULT_OK from settings request 33333 sends a BRING_TO_FRONT broadcast.
 */
package ca.garbenia.musicbossforwear;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class TutorialNotificationCapture extends BaseActionBarActivity
{

    /**
     * Its children are read by index in updateRadioButton, so each one must be a RadioButton in
     * the same order as the flipper pages.
     */
    RadioGroup tutRadioGroup;
    private ViewFlipper viewFlipper;
    Button bExitTutorial;
    Button bNotificationAccess;
    ImageView iNotificationAccess;
    TextView tvTut1;
    /**
     * Holds the X of the last ACTION_DOWN and is compared at ACTION_UP to pick the swipe
     * direction.
     */
    private float lastX;

    private static final String TAG = "TutorialActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_notification_capture);

        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        tutRadioGroup = (RadioGroup) findViewById(R.id.tut_radioGroup);
        bExitTutorial = (Button) findViewById(R.id.bExitTutorial);
        bNotificationAccess = (Button) findViewById(R.id.bEnableNotificationCapture);
        iNotificationAccess = (ImageView) findViewById(R.id.ivEnableNotificationCapture);
        tvTut1 = (TextView) findViewById(R.id.tvTut1);

        bExitTutorial.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the base
                // context, not from this activity; this screen itself is not finished.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(i);

            }

        });

        bNotificationAccess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Below API 18 only a toast is shown and no settings screen is opened.
                if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
                {
                    try
                    {
                        // Supported on 4.3 and above
                        Intent noti = new Intent(
                                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        // Request code 33333 is the value onActivityResult checks for.
                        startActivityForResult(noti, 33333);
                    } catch (Exception e)
                    {
                        // Any exception, such as no activity handling this action, gives a long
                        // toast pointing to the settings path instead.
                        BaseActionBarActivity.triggerLongToastMessage(getBaseContext(), "Error: Please go to Android Settings/Security/Notification Access");
                    }
                } else
                {
                    triggerLongToastMessage("Only supported by Android 4.3 and above");
                }

            }
        });


        tutRadioGroup.setClickable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // The request code is checked only after RESULT_OK, so a cancelled settings screen sends
        // nothing.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 33333)
            { // Turned it on
                // Bring the main app to the front
                sendBroadcast(new Intent(
                        "ca.garbenia.musicbossforwear.BRING_TO_FRONT"));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each view is changed only while access is active, and each of the three checks queries
        // NLService separately.
        if (iNotificationAccess != null
                && NLService.isNotificationAccessActive(getApplicationContext()))
        {
            iNotificationAccess
                    .setImageResource(R.drawable.ic_notification_access_enabled);
        }
        if (bNotificationAccess != null
                && NLService.isNotificationAccessActive(getApplicationContext()))
        {
            bNotificationAccess.setVisibility(View.GONE);
        }
        if (tvTut1 != null
                && NLService.isNotificationAccessActive(getApplicationContext()))
        {
            tvTut1.setVisibility(View.GONE);
        }

        try
        {
            // When the page_two extra is true, the flipper shows the child with id tutPage1; any
            // exception is logged and the current page kept.
            if (getIntent().getBooleanExtra("page_two", false))
            {
                viewFlipper.setDisplayedChild(viewFlipper
                        .indexOfChild(findViewById(R.id.tutPage1)));
                updateRadioButton();
            }
        } catch (Exception e)
        {
            Log.d(TAG, "Not loading page 2");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent)
    {

        // Only down and up are handled; move events change nothing.
        switch (touchevent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                lastX = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                // A tap with equal X at down and up matches neither branch and leaves the page as
                // it is.
                float currentX = touchevent.getX();

                // Handling left to right screen swap.
                if (lastX < currentX)
                {
                    // If the first screen is shown there is nothing to do.

                    if (viewFlipper.getDisplayedChild() == 0)
                        break;

                    // Next screen comes in from left.
                    viewFlipper.setInAnimation(this, R.anim.in_from_left);
                    // Current screen goes out from right.
                    viewFlipper.setOutAnimation(this, R.anim.out_to_right);

                    // Display previous screen.
                    viewFlipper.showPrevious();
                    updateRadioButton();

                }

                // Handling right to left screen swap.
                if (lastX > currentX)
                {

                    // Child 2 is taken as the last page, so on page 2 a right-to-left swipe exits
                    // the switch with no change.
                    if (viewFlipper.getDisplayedChild() == 2)
                        break;
                    // Next screen comes in from right.
                    viewFlipper.setInAnimation(this, R.anim.in_from_right);
                    // Current screen goes out from left.
                    viewFlipper.setOutAnimation(this, R.anim.out_to_left);

                    // Display next screen.
                    viewFlipper.showNext();
                    updateRadioButton();
                }

                break;
            }
        }

        // Returning false on every event leaves the touch unconsumed.
        return false;
    }

    /**
     * Checks the button whose index matches the shown page and fades it in over 1000 ms, and
     * unchecks all others; with page 1 shown, button 1 is checked and animated while 0 and 2 are
     * cleared.
     */
    private void updateRadioButton()
    {
        RadioButton rb;
        int id = viewFlipper.getDisplayedChild();

        // Fresh animation objects are built on each call, so no state carries over from an earlier
        // page change.
        AlphaAnimation alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaInAnimation.setDuration(1000);

        AlphaAnimation alphaOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaOutAnimation.setDuration(1000);
        for (int i = 0; i < tutRadioGroup.getChildCount(); i++)
        {
            rb = (RadioButton) tutRadioGroup.getChildAt(i);

            if (i == id)
            {
                rb.setChecked(true);
                rb.startAnimation(alphaInAnimation);
            } else
            {
                rb.setChecked(false);
            }
        }
    }

    /**
     * Long toast shown with this activity as its context.
     */
    public void triggerLongToastMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
