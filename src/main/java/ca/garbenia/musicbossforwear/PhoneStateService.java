/*
 * Reads the screen orientation from the context's current resource configuration.
 * orientationIsLanscape is true only for ORIENTATION_LANDSCAPE, so both portrait and undefined
 * give false.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.res.Configuration;

public class PhoneStateService {

    public static int getOrientation(Context context) {
        return (context.getResources().getConfiguration().orientation);
    }

    public static boolean orientationIsLanscape(Context context) {
        boolean retVal = false;
        int currentOrientation = context.getResources().getConfiguration().orientation;
        switch (currentOrientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                retVal = true;
        }
        return retVal;
    }
}
