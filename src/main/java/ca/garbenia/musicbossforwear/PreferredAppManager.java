/*
 * Chooses which of the user's saved apps answers media controls and spreads that choice to
 * preferences, broadcasts and the watch. updatePreferredApp does the work: it marks one list entry
 * preferred, saves the list through FileIOService, copies that entry's settings into preferences
 * via saveCurrentRespondingApp, sends broadcasts and schedules a delayed notification check.
 * cyclePreferredApp, switchToAppWithPackage and switchToAppWithIndex load the saved list, pick an
 * index and hand it to updatePreferredApp. The static handler and runnable pair is shared by all
 * calls, so only the latest delayed check survives.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PreferredAppManager {
	
	private static final String TAG = "PreferredAppManager";
	// The handler and runnable of the last app change message, so that the next change can wipe it
	private static Handler appChangeHandler;
	private static Runnable appChangeRunnable;

    /**
     * newPreferredAppPosition must lie in 0..size-1, or the get calls throw before anything is
     * saved. The current-app preferences are committed before the broadcasts, so
     * broadcastCurrentApp reads the new name and package.
     */
    protected static void updatePreferredApp(final Context context, final int newPreferredAppPosition, final ArrayList<PInfo> userApps){
        final String oldAppPackage = PreferenceActivity.getCurrentRespondingAppPackage(context);
        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The package is looked up in userApps when the runnable runs, 2500 ms later, not when it
        // is built.
        Runnable sendAppChangeToNLServiceRunnable = new Runnable(){
            @Override
            public void run(){
                broadcastAppChangeToNLService(context, userApps.get(newPreferredAppPosition).getPackageName());
            }
        };

        PInfo info = userApps.get(newPreferredAppPosition);
        // The no-argument Handler binds to the calling thread's Looper, so this method has to run
        // on a thread that has one.
        Handler mHandler = new Handler();
		userApps.get(newPreferredAppPosition).setPreferredStatus(true);
		// Afterwards exactly one entry is preferred; with size 3 and position 1, entries 0 and 2
		// become false.
		for(int i = 0; i < userApps.size(); i++){
			if(i != newPreferredAppPosition){
				userApps.get(i).setPreferredStatus(false);
			}
		}
		
		// A FileNotFoundException is only printed, and the preferences and broadcasts below still
		// go ahead with the list unsaved.
		try {
            FileIOService.saveUserAppListToFile(userApps, context);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		saveCurrentRespondingApp(userApps.get(newPreferredAppPosition), context);
		
		Intent i = new Intent();
		i.setAction("ca.garbenia.musicbossforwear.UPDATE_PREFERRED_APP_DISPLAY");
		context.sendBroadcast(i);

        if(PreferenceActivity.getCurrentAppAutoConnectToChromecast(context)){
            context.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.CONNECT_TO_DEFAULT_CHROMECAST"));
        }

        // The app-change broadcast is opt-in, because the key defaults to false when it has never
        // been set.
        if(mSharedPreferences.getBoolean("broadcast_app_change", false)){
            broadcastCurrentApp(context);
        }

        // Wipe previous message
        if (appChangeHandler != null) {
            // removeCallbacks drops the earlier runnable if it has not run yet, so rapid switches
            // give one check for the last app; switches at 0 ms and 1000 ms yield a single
            // broadcast at about 3500 ms.
            appChangeHandler.removeCallbacks(appChangeRunnable);
        }
        appChangeHandler = mHandler;
        appChangeRunnable = sendAppChangeToNLServiceRunnable;
        // Instantiate new one
        mHandler.postDelayed(sendAppChangeToNLServiceRunnable, 2500);

        WatchDisplayManager.sendAppListToWatchApp(context);
	}

	/**
	 * setPackage limits delivery to receivers in this app's package, and below API 18 nothing is
	 * sent.
	 */
	public static void broadcastAppChangeToNLService(Context context, String packageName) {
		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)){ // Only Add in API 18 and beyond
			// Tell the NLService to check for a new track
			Intent i = new Intent("ca.garbenia.musicbossforwear.CHECK_FOR_CURRENT_APP_NOTIFICATION");
			i.setPackage("ca.garbenia.musicbossforwear");
			context.sendBroadcast(i);
		}
	}

	/**
	 * Five values are written with separate synchronous commits, the rest through
	 * PreferenceActivity setters, and the rating broadcast goes out only after every value is
	 * stored.
	 */
	public static void saveCurrentRespondingApp(PInfo appInfo, Context context){
		// Save the app's settings to the shared preferences
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		mSharedPreferences.edit().putString("current_responding_app_package", appInfo.getPackageName())
				.commit();
        mSharedPreferences.edit().putString("current_responding_app_name", appInfo.getAppName())
                .commit();
        mSharedPreferences.edit().putBoolean("current_responding_app_alt_media", appInfo.getRequiresAltMediaMethod())
				.commit();
		mSharedPreferences.edit().putBoolean("current_responding_app_noti_data", appInfo.getUseNotificationTrackDataMethod())
				.commit();
		mSharedPreferences.edit().putBoolean("current_app_alt_volume", appInfo.getEmulateHWVolume())
				.commit();
		
		PreferenceActivity.setCurrentAppRequiresUseRemoteController(context, appInfo.getUseRemoteController());
		PreferenceActivity.setCurrentAppRequiresWakeForRemote(context, appInfo.getRequiresWakeForRemote());
        PreferenceActivity.setCurrentAppDisplayMediaProgress(context, appInfo.getDisplayMediaProgress());
		PreferenceActivity.setCurrentAppSimulatePosition(context, appInfo.getSimulateCurrentPosition());
		PreferenceActivity.setCurrentAppCaptureLockScreenMediaData(context, appInfo.getCaptureLockScreenMediaData());
        PreferenceActivity.setCurrentAppAutoConnectToChromecast(context, appInfo.getAutoConnectToChromecast());
        PreferenceActivity.setCurrentAppSupportsRating(context, appInfo.getSupportsRating());
        PreferenceActivity.setCurrentAppAutoLaunchWearApp(context, appInfo.getAutoLaunchWearApp());
        PreferenceActivity.setCurrentAppAutoLaunchWearAppRequiresPlayingState(context, appInfo.getAutoLaunchWearAppRequiresPlayingState());
		
		// Turn off/on rating features
		context.sendBroadcast(new Intent("ca.garbenia.musicbossforwear.SEND_RATING_SUPPORTED"));
		
	}

	/**
	 * Returns each receiver that answers ACTION_MEDIA_BUTTON, with its intent filters and resolved
	 * filter filled in.
	 */
	public static List<ResolveInfo> getMediaReceivers(PackageManager packageManager, boolean ganttXML, Context context){
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        return packageManager.queryBroadcastReceivers(i, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
	}

	/**
	 * The label comes from the receiver's application, not from the receiver itself.
	 */
	public static String getAppName(ResolveInfo app, PackageManager pManager){
		return app.activityInfo.applicationInfo.loadLabel(pManager).toString();
	}

	/**
	 * Lists with zero or one entry are left alone. The current app is matched by name, not
	 * package, and if no name matches currentAppIndex stays 0, so the cycle moves to index 1. With
	 * 3 apps and the current one at index 2, 2+1 = 3 reaches the size and wraps to 0.
	 */
	protected static void cyclePreferredApp(Context context, SharedPreferences mSharedPreferences) {
		int currentAppIndex = 0;
		int newAppIndex = 0;

        ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context);
        Log.d(TAG, "Cycle Preferred App");
		if(userApps.size() == 1 || userApps.isEmpty())
		{
            // Do Nothing
		}else{
            // Get Current App
			for(int i = 0; i < userApps.size(); i++){
				if(userApps.get(i).getAppName().equals(mSharedPreferences.getString("current_responding_app_name", "bananas911"))){
					currentAppIndex = i;
					break;
				}
			}
			
			newAppIndex = currentAppIndex + 1;
			// If we're at the end of the list start it over
			if(newAppIndex >= userApps.size()){
				newAppIndex = 0;
			}

            updatePreferredApp(context, newAppIndex, userApps);
		}

	}

    /**
     * Returns null when the list is empty or no entry has the saved package.
     */
    public static PInfo getUserSelectedApp(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context);
        Integer app = null;

        for(int i = 0; i < userApps.size(); i++){
            if(userApps.get(i).getPackageName().equals(mSharedPreferences.getString("current_responding_app_package", "No Package"))){
                app = i;
                break;
            }
        }

        if(app == null){
            return null;
        }else{
            // Pull the current app from the position
            return userApps.get(app);
        }
    }

    /**
     * A package not in the list is only logged, and preferences and broadcasts stay unchanged.
     */
    protected static void switchToAppWithPackage(String pkgName, Context context){
        ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context);
        Integer app = null;

        for(int i = 0; i< userApps.size(); i++){
            if(userApps.get(i).getPackageName().equals(pkgName)){
                app = i;
                break;
            }
        }

        if(app != null){
            Log.d(TAG, "Sending Update App Signal with package: " + pkgName + " at index: " + app.toString());
            updatePreferredApp(context, app, userApps);
        }else{
            Log.d(TAG, "DID NOT CHANGE APPS: " + pkgName + "is not in the user's app list");
        }
    }

    /**
     * When nothing has been saved yet, the extras carry the placeholder strings given as defaults.
     */
    protected static void broadcastCurrentApp(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Intent i = new Intent(MBConstants.currentAppBroadcast);
        i.putExtra(MBConstants.currentAppBroadcastExtraName, mSharedPreferences.getString("current_responding_app_name","No App Selected"));
        i.putExtra(MBConstants.currentAppBroadcastExtraPackage, mSharedPreferences.getString("current_responding_app_package","No Package Saved"));
        context.sendBroadcast(i);
    }
	
	/**
	 * A null index, or one at or past the list size, is ignored without any broadcast.
	 */
	public static void switchToAppWithIndex(Context context, Integer appIndex){
	    ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context);
		if(appIndex != null &&  appIndex<userApps.size())
			updatePreferredApp(context,appIndex,userApps);
	}
}
