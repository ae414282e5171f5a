/*
 * Turns broadcast intents from outside components into calls on other parts of the app. onReceive
 * reads the action, loads the default shared preferences into a static field, and passes the
 * intent to one branch by its action string. The branches handle requests for the current app and
 * for the app list, volume reports, plugin settings, automatic app switching, screen on/off
 * refreshes and media commands. Actions that match no branch are ignored. dumpIntent and
 * triggerToastMessage are logging and display helpers that onReceive does not call.
 */
package ca.garbenia.musicbossforwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ExternalActionReceiver extends BroadcastReceiver
{
    private static final String TAG = "ExternalIntentReceiver";
    /**
     * Reassigned on each broadcast and shared by every instance of the class.
     */
    static SharedPreferences mSharedPreferences;

    protected static String launchWatchAppAction = "ca.garbenia.musicbossforwear.LAUNCH_MB_WATCHAPP";
    protected static String closeWatchAppAction = "ca.garbenia.musicbossforwear.CLOSE_MB_WATCHAPP";
    protected static String changeApp = "ca.garbenia.musicbossforwear.MB_CHANGE_APP";
    protected static String launchGlance = "ca.garbenia.musicbossforwear.MB_LAUNCH_GLANCE";

    protected static String requestCurrentApp = "ca.garbenia.musicbossforwear.REQUEST_CURRENT_APP";
    protected static String requestAppList = "ca.garbenia.musicbossforwear.REQUEST_APP_LIST";
    protected static String sendAppList = "ca.garbenia.musicbossforwear.MB_APP_LIST";

    /**
     * The app list is sent only to this package, and only when it is installed.
     */
    private static String catapultPackage = "com.example.android.catapult";
    private static String taskerPlugin = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action;
        try
        {
            action = intent.getAction();
            // An intent without an action can't match any branch, so it is dropped before the
            // preferences are read.
            if (action == null)
            {
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (action.equals(requestCurrentApp))
        {
            // Answering can be turned off with the request_current_app preference, which defaults
            // to on when it has never been set.
            if (mSharedPreferences.getBoolean("request_current_app", true))
            {
                PreferredAppManager.broadcastCurrentApp(context);
            }
        }
        else if (action.equals(requestAppList))
        {
            if (FileIOService.appInstalledOrNot(context, catapultPackage))
            {
                // Only package names are sent, keeping the extra to a simple list of strings in
                // the user's saved list order.
                ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context);

                //MAKE ARRAY OF JUST PACKAGE NAMES;
                ArrayList<String> iApps = new ArrayList<String>();
                for (int i = 0; i < userApps.size(); i++)
                {
                    iApps.add(userApps.get(i).getPackageName());
                }

                Intent i = new Intent(sendAppList);
                i.putExtra("app_list", iApps);
                // setPackage limits delivery of this broadcast to the one receiving package.
                i.setPackage(catapultPackage);
                context.sendBroadcast(i);
            }
        }
        else if (action.equals("com.squallydoc.retune.intent.volume_changed"))
        {
            // -1 marks a missing extra, and in that case no update is sent.
            Integer volume = intent.getIntExtra("volume", -1);
            Log.d(TAG, "Received Retune Volume Changed: " + volume);

            if (volume != -1)
            {
                // byteValue keeps only the low 8 bits, so a volume of 300 would arrive as 44.
                // Values from 0 to 127 pass through unchanged.
                VolumeService.sendVolumeUpdateToWatch(context, true, volume.byteValue());
            }
        }
        else if (action.equals(taskerPlugin))
        {
            Bundle b = intent.getBundleExtra(MBConstants.TASKER_BUNDLE);
            if (b == null)
            {
                return;
            }

            // Each of the three keys is optional and handled on its own, so one broadcast may
            // switch the app, launch the watch app and close it, in that order.
            String packageName = b.getString(MBConstants.TASKER_CHOOSE_APP);
            String launch = b.getString(MBConstants.TASKER_LAUNCH_WA);
            String close = b.getString(MBConstants.TASKER_CLOSE_WA);

            if (packageName != null)
            {
                PreferredAppManager.switchToAppWithPackage(packageName, context);
                Log.d(TAG, "Changing to app: " + packageName);
            }

            // Launch runs only when the stored value equals the key constant itself, not just when
            // the key is present.
            if (launch != null && launch.equals(MBConstants.TASKER_LAUNCH_WA))
            {
                PhoneDataLayerListenerService.sendControlMessage(context, MBConstants.launch_wear_app_command);
            }

            if (close != null && close.equals(MBConstants.TASKER_CLOSE_WA))
            {
                PhoneDataLayerListenerService.sendControlMessage(context, MBConstants.close_wear_app_command);
            }
        }
        else if (action.equals("ca.garbenia.musicbossforwear.AUTO_SWITCH_APP"))
        {
            String packageName = null;

            try
            {
                packageName = intent.getStringExtra("packageName");
            }
            catch (Exception e)
            {
                Log.e(TAG, "Couldn't get package from NLService app switch broadcast");
            }

            if (packageName != null)
            {
                PreferredAppManager.switchToAppWithPackage(packageName, context);
            }
        }
        else if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF))
        {
            //SCREEN ON/OFF REFRESHES ONLY ON JB 4.3
            try
            {
                // True only on API 18, which is at least JELLY_BEAN_MR2 and below KITKAT. On every
                // other version, screen events do nothing.
                if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2) && !FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) //JB 4.3 (API 18)
                {
                    Log.i(TAG, "Screen OFF/ON Refreshing: " + action);
                    MainService.refreshRemoteMetadataProvider(context);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error doing screen on or off action");
            }
        }
        else if (action.equals("ca.garbenia.musicbossforwear.MEDIA_COMMAND"))
        {
            try
            {
                // -99 marks a missing command extra, and in that case nothing is sent. Any other
                // integer is passed on unchanged, with the third argument set to false.
                int cmd = intent.getIntExtra("command", -99);
                if (cmd != -99)
                {
                    MediaCommandManager.mediaCommand(context, cmd, false);
                }

            }
            catch (Exception e)
            {
                Log.e(TAG, "Error extracting command from external command intent");
            }
        }
    }
    
    public void triggerToastMessage(Context context, String m)
    {
        Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Logs the action at debug level and then every extra as key=value at error level. An intent
     * with no extras logs only the action and the header line.
     */
    public static void dumpIntent(Intent i)
    {
          /*We have an intent, and we want to print it.*/
           Log.d(TAG, "INTENT ACTION: " + i.getAction());

           Log.d(TAG, "Dumping Intent Extras...\n");
           Bundle bundle = i.getExtras();
           if (bundle != null) {
                 Set<String> keys = bundle.keySet();
                 Iterator<String> it = keys.iterator();
                 Log.e(TAG,"Dumping Intent start");
                 while (it.hasNext()) {
                       String key = it.next();
                       Log.e(TAG,"[" + key + "=" + bundle.get(key)+"]");
                 }
                 Log.e(TAG,"Dumping Intent end");
           }
    }
}
