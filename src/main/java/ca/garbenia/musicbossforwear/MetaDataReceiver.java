/*
 * Picks artist, track and album out of media broadcasts, looking under three alternative families
 * of extra keys, and hands them to songDataUpdate. That static method compares them with the
 * values cached in PreferenceActivity. Only on a real change does it notify the watch, store the
 * new values and rebroadcast them under this app's own MEDIA_DATA action. Each onReceive first
 * refreshes the receiver's fields from shared preferences and the saved user app list, so none of
 * that state carries over between broadcasts.
 */
package ca.garbenia.musicbossforwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

/*
 * Reads track metadata from media broadcasts and forwards changes to the watch.
 */
public class MetaDataReceiver extends BroadcastReceiver 
{
	private static final String TAG = "MetaDataReceiver";
	SharedPreferences mSharedPreferences;
	/**
	 * Filled by loadRespondingApp from preferences; getUserSelectedApp then matches the saved app
	 * list against this package.
	 */
	String respondingAppPackage = "";
	String respondingAppName = "";
	PInfo userSelectedApp = new PInfo();
	Context context;
	Handler mHandler;
	
	
	
	// reacts to intents from apps that do not follow broadcasting standards
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		this.context = context;
		
		// Order matters: loadRespondingApp reads from mSharedPreferences, and getUserSelectedApp
		// compares against the package that loadRespondingApp sets.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		loadRespondingApp(context);
		userSelectedApp = getUserSelectedApp();
		mHandler = new Handler();
		
		try
		{
			String artist = "", track = "", album = "";
			
			// For each field the first key family present wins: a plain "artist" extra hides
			// "ARTIST_NAME" and the Amazon key even when its own value is null, and the field then
			// stays empty.
			if (intent.hasExtra("artist")) 
			{
				artist = intent.getStringExtra("artist");
				artist = (artist != null) ? artist : "";
			}
			else if (intent.hasExtra("ARTIST_NAME")) 
			{
				artist = intent.getStringExtra("ARTIST_NAME");
				artist = (artist != null) ? artist : "";
			}
			else if (intent.hasExtra("com.amazon.mp3.artist")) 
			{
				artist = intent.getStringExtra("com.amazon.mp3.artist");
				artist = (artist != null) ? artist : "";
			}
			
			if (intent.hasExtra("track")) 
			{
				track = intent.getStringExtra("track");
				track = (track != null) ? track : "";
			}
			else if (intent.hasExtra("TRACK_NAME")) 
			{
				track = intent.getStringExtra("TRACK_NAME");
				track = (track != null) ? track : "";
			}
			else if (intent.hasExtra("com.amazon.mp3.track")) 
			{
				track = intent.getStringExtra("com.amazon.mp3.track");
				track = (track != null) ? track : "";
			}
			
			if (intent.hasExtra("album")) 
			{
				album = intent.getStringExtra("album");
				album = (album != null) ? album : "";
			}
			else if (intent.hasExtra("ALBUM_NAME")) 
			{
				album = intent.getStringExtra("ALBUM_NAME");
				album = (album != null) ? album : "";
			}
			else if (intent.hasExtra("com.amazon.mp3.album")) 
			{
				album = intent.getStringExtra("com.amazon.mp3.album");
				album = (album != null) ? album : "";
			}
			
			songDataUpdate(context, artist, album, track);
		}
		catch (Exception e) 
		{
			// Any failure while reading the extras is only logged, so that broadcast produces no
			// update.
			Log.d(TAG, "Caught an exception on alternate meta capture method: " + e.toString());
		}
	}

	private void loadRespondingApp(Context context)
	{
		// Defaults apply when nothing has been saved yet, so the later package match simply finds
		// no app.
		respondingAppName = mSharedPreferences.getString("current_responding_app_name", "NoNameFound");
		respondingAppPackage = mSharedPreferences.getString("current_responding_app_package", "NoNPackageNameFound");
	}
	
	public void triggerToastMessage(String m, Context context) 
	{    
		Toast toast = Toast.makeText(context, m, Toast.LENGTH_SHORT);
		toast.show();
	}

	private PInfo getUserSelectedApp() 
	{
		ArrayList<PInfo> userApps =  FileIOService.loadUserAppListFromFile(context);
		// A missing or empty list and a package with no match both yield a blank PInfo; otherwise
		// the first entry with an equal package name is returned.
		if(userApps == null || userApps.size() == 0)
			return new PInfo();
		
		Integer index = null;
		for(int i = 0; i < userApps.size(); i++)
		{
			if(userApps.get(i).getPackageName().equals(respondingAppPackage))
			{
				index = i;
				break;
			}
		}
		return index == null ? new PInfo() : userApps.get(index);
	}
	
	static Long MEDIA_PROGRESS_DELAY = 6000L;
	static Runnable currentTrackProgressRunnable;
	
	public static void songDataUpdate(Context context, String artist, String album, String track) 
	{
		PreferenceManager.getDefaultSharedPreferences(context);

		// The cached values are the last accepted track, for example incoming artist "A", album
		// "", track "T" against cached "A", "", "T" is dropped, and three empty strings are
		// dropped even when the cache differs, so a blank broadcast never clears the stored track.
		final String cachedArtist = PreferenceActivity.getCachedArtist(context);
		final String cachedTrack = PreferenceActivity.getCachedTrack(context);
		final String cachedAlbum = PreferenceActivity.getCachedAlbum(context);

		Object[] informationLog = {String.valueOf(artist), String.valueOf(album),String.valueOf(track), String.valueOf(cachedArtist), String.valueOf(cachedAlbum), String.valueOf(cachedTrack)};   
		Log.i(TAG, String.format("artist=%s, album=%s, track=%s, cachedArtist=%s, cachedAlbum=%s, cachedTrack=%s", informationLog));
		
		// only update when the track data changed and isn't entirely empty
		if (!(artist.equals(cachedArtist) && album.equals(cachedAlbum) && track.equals(cachedTrack))
				&& !(artist.equals("") && track.equals("") && album.equals(""))) 
		{ 
			Handler mHandler = new Handler();   
			mHandler.postDelayed(currentTrackProgressRunnable,MEDIA_PROGRESS_DELAY);  
	
			// send pause status
			WatchDisplayManager.sendPlayPauseStatusToWatchApp(context, false, -1);
			// update track info
			PreferenceActivity.setCachedArtist(context, artist);
			// With the artist write just above, the cache holds the new values before the outgoing
			// broadcast and watch update, so the same metadata arriving again is already filtered
			// as unchanged.
			PreferenceActivity.setCachedAlbum(context, album);
			PreferenceActivity.setCachedTrack(context, track);
			broadcastCurrentTrackToTheWorld(context, artist, track, album);
			WatchDisplayManager.sendMediaDataUpdateToWatch(context, artist, track, album, false, false);
			return;
		} 
	}

	private static void broadcastCurrentTrackToTheWorld(Context context, String artist, String track, String album)
	{
		// An implicit broadcast with no target package, so any receiver registered for this action
		// gets the three extras.
		Intent i = new Intent("ca.garbenia.musicbossforwear.MEDIA_DATA");
		i.putExtra("artist", artist);
		i.putExtra("track", track);
		i.putExtra("album", album);
		context.sendBroadcast(i);
	}
	
}
