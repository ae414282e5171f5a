/*
 * Broadcasts a track's duration and position within this app to receivers of PROGRESS_UPDATE.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;

public class MetaDataHelper {
    public static void sendProgressUpdateIntent(Context context, Long duration, Long progress){
        Intent progressIntent = new Intent(MBConstants.PROGRESS_UPDATE);
        progressIntent.setPackage(MBConstants.appPackageName);
        // A null duration or progress throws during unboxing here.
        progressIntent.putExtra(MBConstants.track_duration, duration.longValue());
        progressIntent.putExtra(MBConstants.current_position, progress.longValue());
        context.sendBroadcast(progressIntent);
    }
}
