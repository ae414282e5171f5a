package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the app's private storage: the serialized PInfo app list and the album art
 * PNG in the data directory, plus small launch, toast and encoding utilities. Most helpers reload
 * the list from disk on each call, so they always see the latest save.
 */
public class FileIOService {

    /**
     * Saved app/customization list file tags
     */
    protected static final String SAVED_APP_LIST = "saveduserapplist";
    protected static final String SAVED_CUSTOMIZATION_LIST = "savedusercustomizationlist";
    protected static final String SAVED_APP_ICON = "saveduserappicon";
    protected static final String SAVED_ALBUM_ART = "saved_album_art_image";

    /**
     * SD card file tags
     */
    private static final String SAVED_ALBUM_ART_PNG = "savedAlbumArt.png";
    protected static final String SD_CARD_SAVED_APPS = "sd_card_saved_apps";
    protected static final String SD_CARD_SAVED_CUSTOMIZATIONS = "sd_card_saved_customizations";
    protected static final String TAG = "FileIOService";

    /**
     * Loads from file the list of Apps user wants to control from the watch
     * Sets any unintialized vars to avoid crashing issues when globals are used, before they are set.
     */
    public static ArrayList<PInfo> loadUserAppListFromFile(Context context) {

        ArrayList<PInfo> userApps = new ArrayList<PInfo>();

        // Access the list of apps the user has chosen from their Home Screen,
        // save it in object called userApps
        FileInputStream fis = null;
        try {
            // Reads the stream written by saveUserAppListToFile. Any failure here, such as no file
            // yet or an unreadable class, leaves userApps as the empty list, so callers always get
            // a non-null list. The file is closed in either case.
            fis = context.openFileInput(SAVED_APP_LIST);
            ObjectInputStream ois = new ObjectInputStream(fis);

            // The cast only checks for ArrayList; element types are checked when each entry is
            // used below.
            userApps = (ArrayList<PInfo>) ois.readObject();

            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }

        Log.d(TAG, "Loading User Selected Apps from File: " + SAVED_APP_LIST);

        // ensures settings added to PInfo later get default values, in the event the user
        // has not re-saved their list since those settings were introduced.

        PreferenceManager.getDefaultSharedPreferences(context);

        // Entries are patched in memory only and the file is not rewritten, so these defaults are
        // reapplied on every load until the list is saved again.
        for (int i = 0; i < userApps.size(); i++) {

            // guard against errors while legacy app names are updated
            try {
                // A null app name throws here and is caught, leaving that entry's name unchanged
                // while the remaining fix-ups still run.
                String name = userApps.get(i).getAppName();
                if (name.equals("Google Play Music")) {
                    userApps.get(i).setAppName("Play Music");
                } else if (name.equals("Google Play Movies & TV")) {
                    userApps.get(i).setAppName("Play Movies & TV");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting alternate name");
            }

            // Boolean fields are null in lists serialized before the field existed. They are
            // filled with false so callers that unbox them don't throw.
            if (userApps.get(i).getAutoConnectToChromecast() == null) {
                userApps.get(i).setAutoConnectToChromecast(false);
            }
            if (userApps.get(i).getSupportsRating() == null) {
                // Rating support defaults to true only for this one package.
                if (userApps.get(i).getPackageName().equals("com.google.android.music")) {
                    userApps.get(i).setSupportsRating(true);
                } else {
                    userApps.get(i).setSupportsRating(false);

                }
            }

            if (userApps.get(i).getAutoLaunchWearApp() == null) {
                userApps.get(i).setAutoLaunchWearApp(false);
            }
            if (userApps.get(i).getAutoLaunchWearAppRequiresPlayingState() == null) {
                userApps.get(i).setAutoLaunchWearAppRequiresPlayingState(false);
            }

            // Loading also re-saves the entry matching the current responding app through
            // PreferredAppManager, so that stored copy picks up the defaults set above.
            if(userApps.get(i).getPackageName().equals(PreferenceActivity.getCurrentRespondingAppPackage(context))) {
                PreferredAppManager.saveCurrentRespondingApp(userApps.get(i),context);
            }

        }

        return userApps;
    }

    /**
     * Returns if prefer apps in the user's saved app list is set to auto launch its media session
     * as a WearNotification when connected to Android Wear
     */
    public static Boolean doesAppAutoLaunchWearApp(Context context, String packageName) {

        //Grab the latest version from the user's PhoneApp saved apps
        ArrayList<PInfo> apps = loadUserAppListFromFile(context);

        // Returns false when the list is empty, the package is not in it, or the lookup throws. A
        // found value is never null, because loading fills missing flags with false.
        if (apps.isEmpty()) {
            return false;
        } else {
            try {
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).getPackageName().equals(packageName)) {
                        return apps.get(i).getAutoLaunchWearApp();
                    }
                }

            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }

    /**
     * Returns if prefer apps in the user's saved app list is set to only auto launch its media session
     * as a WearNotification when connected to Android Wear when the track is playing
     */
    public static Boolean doesAppAutoLaunchWearAppRequirePlayingState(Context context, String packageName) {
        //Grab the latest version from the user's PhoneApp saved apps
        ArrayList<PInfo> apps = loadUserAppListFromFile(context);

        // Same lookup rules as doesAppAutoLaunchWearApp: false when empty, not found, or on an
        // exception.
        if (apps.isEmpty()) {
            return false;
        } else {
            try {
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).getPackageName().equals(packageName)) {
                        return apps.get(i).getAutoLaunchWearAppRequiresPlayingState();
                    }
                }

            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }


    /**
     * Returns if prefer apps in the user's saved app list
     */
    public static Boolean thisAppIsInList(Context context, String packageName) {
        //Grab the latest version from the user's PhoneApp saved apps
        ArrayList<PInfo> apps = loadUserAppListFromFile(context);

        // False for an empty list, an unknown package, or any exception during the scan.
        if (apps.isEmpty()) {
            return false;
        } else {
            try {
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).getPackageName().equals(packageName)) {
                        return true;
                    }
                }

            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }

    /**
     * Saves the array list that includes only selected apps
     */
    public static void saveUserAppListToFile(ArrayList<PInfo> userApps, Context context) throws FileNotFoundException {


        // Replaces the whole file in MODE_PRIVATE. A FileNotFoundException on open is caught here,
        // so in that case the method returns normally and nothing is saved.
        try {
            FileOutputStream fos = context.openFileOutput(SAVED_APP_LIST, Context.MODE_PRIVATE);

            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(userApps); // write PInfo ArrayList to file

            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Saving User Selected Apps to File: " + SAVED_APP_LIST);

    }

    /**
     * Encode an object to a Byte Array Output file for transference
     */
    public static byte[] encodeDataToByteArray(Context context, Object data) throws IOException {

        // Uses standard Java serialization, so the receiving side needs the same classes to read
        // the bytes back.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(data);
            return bos.toByteArray();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    // ignore close exception
                }
            }
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
    }

    /**
     * Checks if selected app is installed
     */
    public static boolean appInstalledOrNot(Context context, String uri) {
        // Only NameNotFoundException, meaning the package is not installed, maps to false. Other
        // exceptions propagate.
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns a list of strings of all the apps that the user has in their list of supported apps,
     * to be used by the popup list selection dialog
     */
    public static List<String> getAppListString(Context context, ArrayList<PInfo> apps) {

        // Names keep the order of apps, so a dialog position maps back to apps.get(position).
        List<String> listArray = new ArrayList<String>();

        for (int i = 0; i < apps.size(); i++) {
            listArray.add(apps.get(i).getAppName());
        }

        return listArray;
    }

    /**
     * Provides an easy way to trigger a short toast text message to the display
     */
    public static void triggerToastMessage(String m, Context context) {
        Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
    }


    /**
     * Launches the app from its package name, if it exists
     */
    public static void launchAppWithPackageName(Context context, String packageName) {
        // Does nothing for a null or uninstalled package. A package with no launcher entry yields
        // a null intent, and the resulting exception lands in the catch below.
        if (packageName != null) {
            if (FileIOService.appInstalledOrNot(context, packageName)) {
                try {

                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    context.startActivity(launchIntent);
                } catch (Exception e) {
                    Toast.makeText(context, "This app doesn't seem to want to open from Music Boss, please open it using your launcher", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "Launch app failed: " + e.toString());
                }
            }
        }
    }

    /**
     * Checks if the app and calls to open it, or triggers a toast message that it can't do so
     */
    public static void checkIfInstalledAndLaunch(Context context, String packageName) {

        if (FileIOService.appInstalledOrNot(context, packageName)) {

            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. A null
                // launch intent throws here and is turned into the toast.
                Intent i = new Intent(context.getPackageManager().getLaunchIntentForPackage(packageName));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (Exception e) {
                Log.d(TAG, "Could not launch app: " + e.toString());
                Toast.makeText(context, "This app doesn't seem to want to open from Music Boss, please open it using your launcher", Toast.LENGTH_SHORT).show();
            }
        } else {
            FileIOService.triggerToastMessage("App not installed.", context);
        }
    }

    /**
     * Returns a boolean as to whether the current build has a high enough sdk level to support a feature
     */
    public static Boolean isSDKHighEnough(int sdkVersion) {
        // For example, a device on API 21 asked about 21 gets true, and one asked about 23 gets
        // false.
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        if (currentApiVersion >= sdkVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a string of all the apps in the user's app list by name for dialog box purposes,
     * avoids having to grab and pull out all app names by PInfo object as part of the rest of the code.
     */
    public static String getAppListString(Context context) {
        // Names are joined with "/" and no trailing separator: ["A","B","C"] gives "A/B/C", and an
        // empty list gives "".
        StringBuilder appNameMenuString = new StringBuilder();

        ArrayList<PInfo> apps = loadUserAppListFromFile(context);

        for (int i = 0; i < apps.size(); i++) {
            appNameMenuString.append(apps.get(i).getAppName());

            if (i != apps.size() - 1) {
                appNameMenuString.append("/");
            }
        }
        return appNameMenuString.toString();
    }

    /**
     * Returns a PInfo object associated with the particular package bring searched for.
     */
    public static PInfo getAppWithPackage(Context context, String packageName) {
        // Returns the first entry whose package matches, or null if none does.
        ArrayList<PInfo> apps = loadUserAppListFromFile(context);
        PInfo selectedApp = null;

        for (int i = 0; i < apps.size(); i++) {

            if (apps.get(i).getPackageName().equals(packageName)
                    ) {
                selectedApp = apps.get(i);

                break;
            }
        }

        return selectedApp;
    }

    /**
     * Will return boolean saying whether or not any of the user's apps have extraActions media
     * progress support
     */
    public static Boolean getUserHasAppsWithMediaProgress(Context context) {

        // Stops at the first app with media progress display enabled.
        ArrayList<PInfo> apps = loadUserAppListFromFile(context);

        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getDisplayMediaProgress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Will encode an image into a base 64 encoded PNG string for future decoding
     */

    public static String encodeTobase64(Bitmap image) {
        Bitmap immage = image;
        // Returns "" if compression or encoding throws, for example on a null image.
        // Base64.DEFAULT wraps the output into lines.
        String imageEncoded = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument does not change the pixels.
            immage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageByteArrray = baos.toByteArray();
            imageEncoded = Base64.encodeToString(imageByteArrray, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageEncoded;
    }

    /**
     * Will encode an image into a base 64 encoded PNG string for future decoding,
     * compressed with a quality setting of 50.
     */

    public static String encodeAlbumArtTobase64(Bitmap image) {
        Bitmap immage = image;
        // Returns "" if compression or encoding throws.
        String imageEncoded = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            immage.compress(Bitmap.CompressFormat.PNG, 50, baos);
            byte[] imageByteArrray = baos.toByteArray();
            imageEncoded = Base64.encodeToString(imageByteArrray, Base64.DEFAULT);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageEncoded;
    }

    /**
     * True if any saved app has Chromecast auto-connect enabled. After loading, missing flags are
     * false, so the unboxing below does not hit null.
     */
    public static Boolean haveAppsWithAutoChromecastConnection(Context context) {
        ArrayList<PInfo> apps = loadUserAppListFromFile(context);

        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getAutoConnectToChromecast()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the saved album art png back from the app's data directory
     */
    public static Bitmap getSavedBitmapFromSDCard(Context context) throws Exception {

        // Despite the name, this reads from the app's data directory. decodeFile returns null when
        // the file is absent or cannot be decoded.
        File path = new File(getDataDir(context));
        String infile = path.getAbsolutePath() + File.separator + SAVED_ALBUM_ART_PNG;

        return BitmapFactory.decodeFile(infile);
    }

    /**
     * Crops to a square, saves to a byte buffered stream, then writes it to the app's data directory as savedAlbumArt.png
     */
    public static void saveBitmapToSDCard(Context context, Bitmap sentBmp) throws Exception {

        // Cropped first so the stored art is always square.
        Bitmap croppedBitmap = cropBitmapToSquare(sentBmp);

        File file;

        File dir = new File(getDataDir(context));

        file = new File(dir, SAVED_ALBUM_ART_PNG);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        FileOutputStream f = null;
        // If the file can't be opened, nothing is written and no exception reaches the caller.
        // Write errors are dropped as well.
        try {
            f = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (f != null) {
            try {
                f.write(baos.toByteArray());
                f.flush();
                f.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Center-crops the bitmap to a square; returns the original if it is already square or cropping fails
     */
    public static Bitmap cropBitmapToSquare(Bitmap sentBitmap) {

        Bitmap dstBmp = sentBitmap;

        try {
            if (sentBitmap.getHeight() != sentBitmap.getWidth()) {
                // Landscape example: 300x200 starts at x = 150 - 100 = 50 and takes 200x200.
                // Portrait 200x300 starts at y = 50 and takes 200x200.
                if (sentBitmap.getWidth() >= sentBitmap.getHeight()) {

                    dstBmp = Bitmap.createBitmap(
                            sentBitmap,
                            sentBitmap.getWidth() / 2 - sentBitmap.getHeight() / 2,
                            0,
                            sentBitmap.getHeight(),
                            sentBitmap.getHeight()
                    );

                } else {

                    dstBmp = Bitmap.createBitmap(
                            sentBitmap,
                            0,
                            sentBitmap.getHeight() / 2 - sentBitmap.getWidth() / 2,
                            sentBitmap.getWidth(),
                            sentBitmap.getWidth()
                    );
                }
            } else {
                dstBmp = sentBitmap;
            }
        } catch (Exception e) {

        }

        // If createBitmap threw, dstBmp still holds the input, so a failure returns the original
        // bitmap unchanged.
        return dstBmp;
    }

    /**
     * Convenience method to return the path to the app's data directory
     *
     * @throws Exception
     */
    public static String getDataDir(Context context) throws Exception {
        // Looks up this app's own package. Any lookup failure surfaces as the declared Exception.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
    }

}
