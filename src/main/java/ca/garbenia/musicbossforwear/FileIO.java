/*
 * Static helpers for the app list, which is kept as one serialized ArrayList of App in the app's
 * private storage, plus helpers for images, packages and screen sizes. loadAppListFromFile is the
 * single reader. Every lookup (thisAppIsInList, getCurrentApp, getCurrentAppName,
 * getPackageFromText, getAppNameFromPackageName) rereads the whole file and scans it in order,
 * while saveAppListToFile overwrites it. The current app is not stored in the list; it is the
 * package that PersistenceHelper holds, compared against each entry's package. The image helpers
 * write and read PNG files in the same private storage under a name the caller gives.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FileIO {
	
	private static final String TAG = "FileIO";
	
	protected final static String SAVED_ALBUM_ART = "saved_album_art_image";
	/**
	 * Private-storage file that holds the serialized app list; it is read and written only through
	 * loadAppListFromFile and saveAppListToFile.
	 */
	private static String SAVED_APP_LIST = "saved_app_list";
	
	
	/**
	 * Returns the saved app list, or an empty list when the file is missing or cannot be
	 * deserialized, because any exception is printed and the initial empty list is kept. Callers
	 * can therefore iterate the result without a null check.
	 */
	public static ArrayList<App> loadAppListFromFile(Context context){
		
		ArrayList<App> apps = new ArrayList<App>();
		FileInputStream fis = null;
		
		try {
		
			fis = context.openFileInput(SAVED_APP_LIST);
		
		ObjectInputStream ois = new ObjectInputStream(fis);
		
		
            // Unchecked cast: the file must hold what saveAppListToFile wrote, an ArrayList of
            // App, or the catch below leaves the list empty.
            apps = (ArrayList<App>)ois.readObject();
          
		

		ois.close();
		
      } 
		
	 catch (Exception e){
		 e.printStackTrace();
		}
		finally {
			// Closes the file stream even when deserialization failed partway through.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				// ignore close exception
			}
		}
		
		Log.d(TAG, "Loading App List from file: "+SAVED_APP_LIST);
		
		//settings missing from a saved app default to false
		for(int i = 0; i<apps.size(); i++){
			if(apps.get(i).getShowMediaProgress()==null)
				apps.get(i).setShowMediaProgress(false);
            if(apps.get(i).getReplaceSkipWithFFWRWD()==null)
                apps.get(i).setReplaceSkipWithFFWRWD(false);
		}
		
		return apps;
	}

    /**
     * Looks for an exact package match in the saved list. An empty list, or any exception during
     * the scan such as an entry with a null package, gives false.
     */
    public static Boolean thisAppIsInList(Context context, String packageNameToCheck){

        ArrayList<App> apps = loadAppListFromFile(context);

        if (apps.isEmpty()){
            return false;
        }
        else{
            try {
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).getAppPackage().equals(packageNameToCheck)) {
                        return true;
                    }
                }
            }
            catch (Exception e){return false;}
        }

        return false;
    }

    /**
     * Replaces the whole file with the serialized list, so callers must pass the complete list and
     * not only the changes. Failures are printed or dropped here, so the caller sees no exception.
     */
    public static void saveAppListToFile(Context context, ArrayList<App> appList) throws FileNotFoundException{

		try {
			FileOutputStream fos;

			fos = context.openFileOutput(SAVED_APP_LIST, context.MODE_PRIVATE);
			
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(appList);
			fos.close();

		}
		catch(FileNotFoundException e){
			
		} catch (IOException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "Saving app list to file: "+SAVED_APP_LIST);

    }
	
	
	/**
	 * returns the object deserialized from the byte array
	 */
	public static Object decodeByteArrayToObject(byte[] yourBytes) throws IOException, ClassNotFoundException
	{

	    Object myObject;

	    ByteArrayInputStream bis = new ByteArrayInputStream(yourBytes);
	    ObjectInput in = null;
	    // Exceptions from readObject reach the caller, and the finally block still closes both
	    // streams first.
	    try {
	        
	        in = new ObjectInputStream(bis);
	        myObject = in.readObject();

	    } finally {
	      try {
	        bis.close();
	      } catch (IOException ex) {
	        // ignore close exception
	      }
	      try {
	        if (in != null) {
	          in.close();
	        }
	      } catch (IOException ex) {
	        // ignore close exception
	      }
	    }
	    return myObject;
	}

	/**
	 * is it the current app that can right now respond to key media commands?
	 * @param a app to check if current app
	 * @return true or false if is current app
	 * */
	public static Boolean isCurrentApp(Context context, App a) {
		
		// Compares with the package that PersistenceHelper reports as current; the app's own
		// package must be non-null or this call throws.
		if(a.getAppPackage().equals(PersistenceHelper.getCurrentRespondingAppPackage(context)))
				return true;
		
		return false;
	}
	
	/**
	 * returns the current app that can right now respond to key media commands
	 * @return currently selected app or null if doesn't exist anymore
	 */
    public static App getCurrentApp(Context context){
		
		// Rereads the file on each call and returns the first entry whose package equals the
		// current package. It returns null when no entry matches, whether the list is empty or the
		// current app is no longer in it.
		ArrayList<App> apps = loadAppListFromFile(context);
				
       	 for(int i = 0; i<apps.size(); i++){
       		 
       		 	if(apps.get(i).getAppPackage().equals(PersistenceHelper.getCurrentRespondingAppPackage(context)))
       		 		return apps.get(i);
       	 	}
       	 
       	Log.e(TAG, "App list empty, returning null app");

    	return null;
	}

    /**
     * Same lookup as getCurrentApp, but it returns the app's name and falls back to the localized
     * no_current_app_selected string instead of null.
     */
    public static String getCurrentAppName(Context context){

        String currentAppPackage = PersistenceHelper.getCurrentRespondingAppPackage(context);

        ArrayList<App> apps = loadAppListFromFile(context);

        for(int i = 0; i<apps.size(); i++){

            if(apps.get(i).getAppPackage().equals(currentAppPackage))
                return apps.get(i).getAppName();
        }
        return context.getResources().getString(R.string.no_current_app_selected);
    }
	
	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, which is turned into
	 * false.
	 */
	public static boolean appInstalledOrNot(Context context, String uri) {
		
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed = false;
	    try{
	        pm.getPackageInfo(uri,PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch(PackageManager.NameNotFoundException e) {
	  
	        app_installed = false;
	    }
	    return app_installed;
	}
	
	/**
	 * Launches only packages found installed. FLAG_ACTIVITY_NEW_TASK is needed because callers
	 * pass an application context, not an activity. Any failure, such as a package with no
	 * launchable activity, is logged and not thrown.
	 */
	public static void checkIfInstalledAndLaunch(Context context, String uri){
		 if(appInstalledOrNot(context,uri) ) {

		        try {
		            Intent i = new Intent(context.getPackageManager()
		                    .getLaunchIntentForPackage(uri));
		            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		            context.startActivity(i);

		        } catch (Exception e) {

		            Log.d(TAG,"Could not launch app: "+e.toString());
		        }

		    }
	}
	
	/**
	 * Scales to a square whose side is the larger screen dimension, without keeping the aspect
	 * ratio. For example, a 400x300 bitmap on a 320x290 screen becomes 320x320. Filtering is off,
	 * and on any error the original bitmap is returned unchanged.
	 */
	public static Bitmap getScaledBitmap(Bitmap bitmap, int screenWidth, int screenHeight){
		
		Bitmap scaledBitmap;
        int size;
        
        if(screenWidth>=screenHeight)
        	size = screenWidth;
        else
        	size = screenHeight;
        
        try
        {
           scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
           Log.d(TAG,"RETURNING SCALED BITMAP: "+scaledBitmap.getByteCount()+" down from "+
        		   bitmap.getAllocationByteCount());
        }
               
        catch (Exception e)
        {
            Log.e(TAG, "Error scaling bitmap");
            return bitmap;
        }
        
        return scaledBitmap;
		
	}
	
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // densityDpi divided by 160 is the density factor, so at 240 dpi, 10 dp become 15 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Inverse of convertDpToPixel: at 240 dpi, 15 px become 10 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	public static void saveImage(Context context, Bitmap b, String imageName){
		
		FileOutputStream foStream;
		try {
			foStream = context.openFileOutput(imageName, context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect. Any earlier file with the
			// same imageName in private storage is overwritten.
			b.compress(Bitmap.CompressFormat.PNG, 100, foStream);
			foStream.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Returns null when the file is missing or cannot be decoded, because every exception is
	 * swallowed.
	 */
	public static Bitmap getImageBitmap(Context context, String imageName) {
	        Bitmap b = null;
	       try {
	    	   FileInputStream fiStream = context.openFileInput(imageName);
	    	   b  = BitmapFactory.decodeStream(fiStream);
	    	   fiStream.close();
	        } 
	       
	        catch (Exception e) {
	       }
		      	
	        return b;
	    }

    /**
     * This function takes given text and returns the first matching  app package
     * @param text to check against app names
     * @return first matching app package
     */
    public static String getPackageFromText(Context context, String text){

        // Returns the package of the first app whose name, lowercased with spaces removed, occurs
        // in text. The check is case sensitive on text, so an app named Play Music matches text
        // containing playmusic but not Play Music. Returns null when no app matches.
        ArrayList<App> apps = loadAppListFromFile(context);

        for(int i=0; i<apps.size(); i++){
            if(text.contains(apps.get(i).getAppName().toLowerCase().replace(" ", ""))){
                return apps.get(i).getAppPackage();
            }
        }
        return null;
    }

    /**
     * Exact package lookup in saved order; returns null when the package is not in the list.
     */
    public static String getAppNameFromPackageName(Context context, String packageName){

        ArrayList<App> apps = loadAppListFromFile(context);

        for(int i=0; i<apps.size(); i++){
            if(apps.get(i).getAppPackage().equals(packageName)){
                return apps.get(i).getAppName();
            }
        }
        return null;
    }
	
	

}
