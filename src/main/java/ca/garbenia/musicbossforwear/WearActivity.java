/*
 * Drives the watch's full-screen media display. It shows cached track text, album art and its
 * dominant colour, a progress bar and a clock, and turns taps, swipes, stem buttons and wrist
 * tilts into control messages sent through WearDataLayerListenerService. Incoming state arrives as
 * broadcasts handled by the inner receiver, which updates fields such as currentPlayState,
 * currentPositionSeconds and currentAlbumArt and redraws from them; album art and colour are read
 * back from PersistenceHelper caches rather than taken from the intent. One Handler runs all timed
 * work: the once-a-second position counter, hiding the volume ring, the clock fade, the screen
 * timeout and the delayed startup messages. Views exist only after the WatchViewStub inflates, so
 * code that can run earlier guards with null checks or try blocks, and onPause undoes what
 * onResume registers and schedules.
 */
package ca.garbenia.musicbossforwear;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.input.WearableButtons;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.WatchViewStub;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.tigerlee.widget.ExpandedCircleProgressView;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Date;

public class WearActivity extends WearableActivity implements View.OnClickListener, SensorEventListener {
	private static final long TIME_THRESHOLD_NS = 2000000000;
	/**
	 * Gravity y value, in the sensor's m/s², above which a wrist tilt counts as looking at the
	 * watch; it only acts while lookHasBeenReset is true.
	 */
	private static final float Y_GRAVITY_THRESHOLD = 3.5f;
	/**
	 * Band around zero (|y| <= 1.0) that counts as looking away and re-arms tilt detection, so
	 * readings between 1.0 and 3.5 change nothing.
	 */
	private static final float Y_GRAVITY_RESET_THRESHOLD = 1.0f;
	/**
	 * Full opacity for an 8-bit alpha channel; getAlphaValue scales it by a percentage.
	 */
	private static final int MEDIA_INFO_LAYOUT_ALPHA_MAX = 255;
	/**
	 * ACTION_NEXT and ACTION_PREVIOUS are the two values setNewAlbumArt stores in lastSkipAction.
	 */
	private static final int ACTION_NEXT = 0;
	private static final int ACTION_PREVIOUS = 1;
	/**
	 * Static so getButtonTitles can be called without an instance; saveButtonTitles overwrites the
	 * entries on API N and above, below that these defaults remain.
	 */
	private static String[] buttonTitles = {"Button Stem 1", "Button Stem 2", "Button Stem 3"};
	static String TAG = "WearActivity";
	/**
	 * Stays -1 until setNewAlbumArt first runs.
	 */
	private static int lastSkipAction = -1;
	/**
	 * Counts previous swipes; processNextCommand resets it, and so does doublePreviousRunnable one
	 * second after the latest previous swipe.
	 */
	private static int previousCounter = 0;
	/**
	 * Set true by manual next/previous and cleared when a MEDIA_UPDATE broadcast arrives.
	 */
	private static boolean userManualSkip = false;
	String VersionName;
	String StoredVersionname = "";

	TextView albumText;
	TextView currentAppText;
	TextView trackText;
	TextView artistText;
	TextView elapsedTimeText;
	TextView durationText;

	private ExpandedCircleProgressView mCircleProgressView = null;
	private RelativeLayout volumeProgressLayout = null;
	int currentVolume = 0;
	private Toast customToast = null;
	/**
	 * Milliseconds the volume ring stays visible after the latest volume change or swipe.
	 */
	private final long VOLUME_INDICATOR_FADEOUT = 3000;
	private long mLastTime = 0;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private GestureDetector gestureDetector;
	/**
	 * True while the black night styling is applied; setNightMode(false) restores the album art
	 * only when this is true, and updateClockDisplay skips the clock fade while it is set.
	 */
	private Boolean nightModeEnabled = false;
	/**
	 * Gate checked by the stem key handlers; false until two seconds after onResume and reset to
	 * false in onPause.
	 */
	private Boolean listenForButtonEvents = false;
	/**
	 * Hysteresis flag for tilt detection: while true the next tilt above the threshold can call
	 * lookAtWatch, which clears it; lookAwayFromWatch sets it again.
	 */
	private Boolean lookHasBeenReset = true;
	private bcReceiver myBroadcastReceiver;
	LinearLayout mediaInfoLayout = null;
	ProgressBar mediaProgressBar = null;
	private Handler mHandler;
	TextView tvClock = null;
	/**
	 * Seconds; the position is advanced locally by positionTrackerRunnable between broadcasts and
	 * both values are cached in onPause for the next start.
	 */
	private long currentPositionSeconds = 0;
	private long currentDurationSeconds = 0;
	/**
	 * Play state as last reported by the PROGRESS, PLAY_STATE_UPDATED or INITIALIZATION
	 * broadcasts, compared against the MBConstants play-state values.
	 */
	private int currentPlayState = 0;
	/**
	 * Normal-mode text colour, white on a dark dominant colour and black otherwise;
	 * setNightMode(false) reapplies it.
	 */
	private int currentTextColour = 0;
	private Boolean preventPositionIncrement = false;
	/**
	 * currentDominantColour and currentAlbumArt are kept so setNightMode(false) can put them back
	 * after night mode painted everything black.
	 */
	private int currentDominantColour = 0;
	private Bitmap currentAlbumArt = null;
	private int FADE_TIME = 1000;
	private Long TRANSITION_IN_TIME = 700L;
	private DismissOverlayView mDismissOverlayView;
	/**
	 * While true, startScreenTimeoutCountdown schedules nothing; set by stopScreenTimeoutCountdown
	 * and the menu launchers, cleared by resetScreenTimeoutCountdown and onResume.
	 */
	Boolean killTimeout = false;
	/**
	 * True from lookAwayFromWatch until lookAtWatch; stops the position counter and keeps the
	 * volume ring from showing.
	 */
	Boolean userLookingAway = false;
	/**
	 * Defaults used until onCreate reads the real display size, which also scales the first-run
	 * picture.
	 */
	int screenWidth = 400;
	int screenHeight = 400;
	int preservedTextColor = 0;
	SharedPreferences mainActivityPrefs;
	RelativeLayout mediaScreenLayout;

	 /**
	  * Moves the shown position forward one second at a time between phone updates and reposts
	  * itself, so a single post from handleStateChange keeps it running while playback lasts. It
	  * stops without reposting once the state is not playing, the user looks away, ambient mode is
	  * on, or the position passes the duration: for 180 of 180 it shows 181 and the next tick
	  * stops. Removing pending copies before posting keeps at most one queued.
	  */
	 Runnable positionTrackerRunnable = new Runnable() {
		@Override
		public void run() {
			if (currentPlayState == MBConstants.PLAYSTATE_1_PLAYING && !preventPositionIncrement && !userLookingAway && !WearActivity.this.isAmbient()) {
				if (currentPositionSeconds <= currentDurationSeconds) {
					currentPositionSeconds = currentPositionSeconds + 1;
					updateFullProgressDisplay(currentPositionSeconds, currentDurationSeconds);
					mHandler.removeCallbacks(this);
					mHandler.postDelayed(this, 1000);
				}

			} else {
				Log.d(TAG, "Not updating position, media not playing");
			}
		}
	};

	/**
	 * Tells the phone side the watch app launched; onResume posts it two seconds after resume and
	 * onPause cancels it.
	 */
	Runnable sendLaunchedRunnable = new Runnable() {
		@Override
		public void run() {
			WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.watch_app_launched);
		}
	};

	/**
	 * Opens the stem button gate; posted two seconds after onResume so key events right after
	 * resume are ignored.
	 */
	Runnable allowButtonActionsRunnable = new Runnable() {
		@Override
		public void run() {
			listenForButtonEvents = true;
		}
	};

	/**
	 * The try covers the volume views being null when the stub has not inflated yet.
	 */
	Runnable hideVolumeDisplayRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				volumeProgressLayout.setVisibility(View.INVISIBLE);
				Log.d(TAG, "FADE OUT RUNNABLE RUNNING");
			} catch (Exception e) {
				Log.e(TAG, "Error hiding volume indicator");
			}
		}
	};

	/**
	 * Milliseconds the clock stays shown before fading when the clock option is 2.
	 */
	private final long CLOCK_FADE_OUT_TIME = 5000;

	Runnable clockFadeOutRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				fadeOutView(tvClock);
			} catch (Exception e) {
				Log.e(TAG, "Error hiding clock text layer");
			}
		}
	};

	/**
	 * Runs one second after the latest previous swipe and always resets previousCounter to 0, so
	 * the count only adds up across previous swipes less than a second apart.
	 */
	Runnable doublePreviousRunnable = new Runnable() {
		@Override
		public void run() {
			if (previousCounter > 1) {
				if (!nightModeEnabled && !WearActivity.this.isAmbient()) {
					Log.d(TAG, "<<<&&>>> Previous Swiped twice in 1 second, animating out <<<&&>>>");

				}

			}
			previousCounter = 0;
		}
	};

	/**
	 * Refreshes the current app name three seconds after resume; the null check covers a stub that
	 * has not inflated yet.
	 */
	Runnable updateCurrentAppDisplayRunnable = new Runnable() {
		@Override
		public void run() {
			if (currentAppText != null) {
				currentAppText.setText(FileIO.getCurrentAppName(getApplicationContext()));
			}
		}
	};

	/**
	 * Shared by the screen timeout and the CLOSE_WEAR_APP broadcast: it drops the keep-screen-on
	 * flag and finishes the activity.
	 */
	Runnable screenTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "<#><#>SCREEN TIMED OUT or APP CLOSE COMMAND<#><#>");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
		}
	};

	/**
	 * Returns true only when the first_run flag is not yet set, and sets it as a side effect, so a
	 * second call returns false; checkFirstRun reads the same flag and therefore has to run before
	 * this in onCreate.
	 */
	private boolean isFirstRun() {
		boolean isFirst = false;
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (!mSharedPreferences.getBoolean(MBConstants.first_run, false)) {
			mSharedPreferences.edit().putBoolean(MBConstants.first_run, true).apply();
			isFirst = true;
		} else {
			isFirst = false;
		}
		return isFirst;
	}

	/**
	 * Static so the gesture and button paths can share it; it vibrates only when the
	 * vibrate-on-action preference is on.
	 */
	public static void vibrateDevice(Context context, long vibTimeMilliseconds) {
		if (PreferencesMain.getVibrateOnAction(context) == true) {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(vibTimeMilliseconds);
		}
	}

	/**
	 * Cancels the pending hide before showing so the ring always stays the full 3000 ms after the
	 * newest value. While the user looks away nothing is shown, but currentVolume is still
	 * updated.
	 */
	private void handleNewVolume(int newVolume) {
		mHandler.removeCallbacks(hideVolumeDisplayRunnable);
		if (!userLookingAway) {
			try {
				volumeProgressLayout.setVisibility(View.VISIBLE);
				mCircleProgressView.setProgress(newVolume);
				mHandler.postDelayed(hideVolumeDisplayRunnable, VOLUME_INDICATOR_FADEOUT);
			} catch (Exception e) {
				Log.e(TAG, "Error showing current volume");
			}
		}
		currentVolume = newVolume;
	}

	/**
	 * Timeout preference in seconds, where 0 means no timeout; 30 becomes a 30000 ms delay. Any
	 * earlier pending timeout is replaced.
	 */
	private void startScreenTimeoutCountdown() {
		int timeout = PreferencesMain.getScreenTimeOutSeconds(getApplicationContext());
		if (timeout != 0 && !killTimeout) {
			Log.d(TAG, "Starting Screen Timeout Countdown: " + String.valueOf(timeout));
			mHandler.removeCallbacks(screenTimeoutRunnable);
			mHandler.postDelayed(screenTimeoutRunnable, timeout * 1000);
			killTimeout = false;
		} else {
			Log.d(TAG, "No screen timeout desired.");
		}
	}

	/**
	 * Clears killTimeout first so the countdown restarts even after stopScreenTimeoutCountdown;
	 * this runs when the RESET_SCREEN_TIMEOUT broadcast reaches the receiver.
	 */
	private void resetScreenTimeoutCountdown() {
		Log.d(TAG, "Resetting Screen Timeout Countdown");
		mHandler.removeCallbacks(screenTimeoutRunnable);
		killTimeout = false;
		startScreenTimeoutCountdown();
	}

	/**
	 * Setting killTimeout keeps later start calls from scheduling until a reset or onResume clears
	 * it.
	 */
	private void stopScreenTimeoutCountdown() {
		Log.d(TAG, "<!><!>Stopping Screen Timeout Countdown<!><!>");
		mHandler.removeCallbacks(screenTimeoutRunnable);
		killTimeout = true;
	}

	private boolean thisIsANewTrack(String artist, String track, String album) {
		boolean isNewTrack = false;
		if (album.equals(PersistenceHelper.getCachedAlbum(getApplicationContext()))) {
			isNewTrack = false;
		} else if (!(artist.equals(PersistenceHelper.getCachedArtist(getApplicationContext()))
				&& track.equals(PersistenceHelper.getCachedTrack(getApplicationContext()))
				&& album.equals(PersistenceHelper.getCachedAlbum(getApplicationContext())))) {
			isNewTrack = true;
			Log.d(TAG, "NEW TRACK SENT TO MEDIA DISPLAY SCREEN");
		}
		return isNewTrack;
	}

	/**
	 * -99 marks a missing extra, and a 0/0 pair is ignored, so either case keeps the previous
	 * values. For 42 and 180 the bar shows 42 of 180 with "00:42" and "03:00".
	 */
	private void handlePositionAndDurationReceived(Intent intent) {
		long tempPos = intent.getLongExtra("current_position_key", -99);
		long tempDur = intent.getLongExtra("current_duration_key", -99);
		Log.d(TAG, "onReceive MEDIA PROGRESS -- Received: " + String.valueOf(tempPos) + " / " + String.valueOf(tempDur));
		if (tempDur != -99 && tempPos != -99 && !(tempDur == 0 && tempPos == 0)) {
			preventPositionIncrement = true; //don't increment position while changing vars
			currentPositionSeconds = tempPos;
			currentDurationSeconds = tempDur;
			preventPositionIncrement = false;
			updateFullProgressDisplay(currentPositionSeconds, currentDurationSeconds);
		}
	}

	/**
	 * Tints the info panel with the dominant colour at the preferred transparency, then picks
	 * white or black for text, clock style and progress bar from PersistenceHelper.isColourDark.
	 * The first art is set directly; later art goes through setNewAlbumArt, which records
	 * lastSkipAction. The new colour and bitmap are stored last so setNightMode(false) restores
	 * them.
	 */
	private void handleNewAlbumArtAndDominantColour(Bitmap bitmap, int dominantColour) {
		updateMediaInfoLayoutColour(mediaInfoLayout, dominantColour, getAlphaValue(PreferencesMain.getMediaInfoBackgroundPercentTransparent(this)));

		///UPDATE TEXT COLOR
		if (PersistenceHelper.isColourDark(getApplicationContext())) {
			//dark
			artistText.setTextColor(getResources().getColor(R.color.white));
			trackText.setTextColor(getResources().getColor(R.color.white));
			elapsedTimeText.setTextColor(getResources().getColor(R.color.white));
			durationText.setTextColor(getResources().getColor(R.color.white));
			albumText.setTextColor(getResources().getColor(R.color.white));
			currentAppText.setTextColor(getResources().getColor(R.color.white));
			tvClock.setTextAppearance(getApplicationContext(), R.style.BlackShadowWhiteTextClockStyle);
			mediaProgressBar.getProgressDrawable().setColorFilter(
					Color.WHITE, PorterDuff.Mode.SRC_IN);
			currentTextColour = getResources().getColor(R.color.white);
		} else {
			artistText.setTextColor(getResources().getColor(R.color.black));
			trackText.setTextColor(getResources().getColor(R.color.black));
			elapsedTimeText.setTextColor(getResources().getColor(R.color.black));
			durationText.setTextColor(getResources().getColor(R.color.black));
			albumText.setTextColor(getResources().getColor(R.color.black));
			currentAppText.setTextColor(getResources().getColor(R.color.black));
			tvClock.setTextAppearance(getApplicationContext(), R.style.WhiteShadowBlackTextClockStyle);
			mediaProgressBar.getProgressDrawable().setColorFilter(
					Color.BLACK, PorterDuff.Mode.SRC_IN);
			currentTextColour = getResources().getColor(R.color.black);
		}

		if (currentAlbumArt != null) {
			setNewAlbumArt(albumArt, bitmap, lastSkipAction);
		} else {
			albumArt.setImageBitmap(bitmap);
		}
		currentDominantColour = dominantColour;
		currentAlbumArt = bitmap;
	}

	/**
	 * Only the playing state does anything: with the progress counter preference on, the tracker
	 * restarts one second later. For other states the running tracker stops on its next tick
	 * because it checks currentPlayState itself.
	 */
	public void handleStateChange(int state) {
		if (state == MBConstants.PLAYSTATE_1_PLAYING) {
			if (PreferencesMain.getUseProgressCounter(this)) {
				mHandler.removeCallbacks(positionTrackerRunnable);
				mHandler.postDelayed(positionTrackerRunnable, 1000);
			}
		}
	}

	/**
	 * The parameters shadow the fields of the same names; values are cut to int for the
	 * ProgressBar, and exceptions, such as views that are not inflated yet, are only logged.
	 */
	private void updateFullProgressDisplay(long currentPositionSeconds, long currentDurationSeconds) {
		Long pos = currentPositionSeconds;
		Long dur = currentDurationSeconds;
		try {
			mediaProgressBar.setMax(dur.intValue());
			mediaProgressBar.setProgress(pos.intValue());
			elapsedTimeText.setText(getHourMinuteAndSecondsString(pos.intValue()));
			durationText.setText(getHourMinuteAndSecondsString(dur.intValue()));
		} catch (Exception e) {
			Log.e(TAG, "Error updating progress display");
		}
	}

	/**
	 * Splits seconds into hours, minutes and seconds with two-digit padding. The hour part is
	 * shown whenever the currentDurationSeconds field is at least 3600, whatever the argument, so
	 * elapsed and total share a format: 3725 with a long track gives "01:02:05", and 125 gives
	 * "02:05" for a short track or "00:02:05" for a long one.
	 */
	private String getHourMinuteAndSecondsString(int timeSeconds) {
		Integer secs = Integer.valueOf(timeSeconds);
		Integer hours = 0;
		Integer minutes = 0;
		Integer seconds = 0;
		if (secs >= (3600)) {
			hours = secs / 3600;
			secs = secs % 3600;
		}
		if (secs >= 60) {
			minutes = secs / 60;
			secs = secs % 60;
		}
		if (secs >= 1) {
			seconds = secs / 1;
		}
		StringBuilder s = new StringBuilder();
		if (currentDurationSeconds >= 3600) {
			if (hours < 10) {
				s.append("0");
			}
			s.append(hours.toString()).append(":");
		}
		if (minutes < 10) {
			s.append("0");
		}
		s.append(minutes.toString()).append(":");
		if (seconds < 10) {
			s.append("0");
		}
		s.append(seconds.toString());
		return s.toString();
	}

	/**
	 * Each line is hidden with GONE when its text is null or empty or its show preference is off;
	 * the app line comes from FileIO. Any exception, such as views that are not inflated yet, is
	 * logged and the rest is skipped.
	 */
	private void updateTextLayersAndMediaData(String artist, String track, String album) {

		try {
			if ((artist == null || artist.equals("") || artist.isEmpty())
					|| PreferencesMain.getShowArtist(getApplicationContext()) == false) {
				artistText.setVisibility(View.GONE);
			} else {
				artistText.setVisibility(View.VISIBLE);
				artistText.setText(artist);
			}
			if (track == null || track.equals("") || track.isEmpty() || PreferencesMain.getShowTrack(getApplicationContext()) == false) {
				trackText.setVisibility(View.GONE);
			} else {
				trackText.setVisibility(View.VISIBLE);
				trackText.setText(track);
			}
			if (album == null || album.equals("") || album.isEmpty() || PreferencesMain.getShowAlbum(getApplicationContext()) == false) {
				albumText.setVisibility(View.GONE);
			} else {
				albumText.setVisibility(View.VISIBLE);
				albumText.setText(album);
			}
			if (!PreferencesMain.getShowCurrentApp(getApplicationContext())) {
				currentAppText.setVisibility(View.GONE);
			} else {
				currentAppText.setVisibility(View.VISIBLE);
				currentAppText.setText(FileIO.getCurrentAppName(this.getApplicationContext()));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: can't update media data on watch app");
		}
	}

	/**
	 * Static, set from the inflated stub, and used by the art and night-mode code.
	 */
	static ImageView albumArt;

	/**
	 * Sets up sensors, gestures, screen size and first-run data, then defers all view work to the
	 * stub's inflation listener, because the real layout views do not exist until then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_wear);
		// Lets the activity remain visible in ambient mode and receive onEnterAmbient,
		// onUpdateAmbient and onExitAmbient.
		setAmbientEnabled();
		myBroadcastReceiver = new bcReceiver();
		mHandler = new Handler();
		// When the device has no gravity sensor mSensor is null, the logging line throws, and the
		// catch leaves the sensor fields as they are.
		try {
			mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			Log.i(TAG, "mSensor: " + mSensor.getName() + " mSensor: " + mSensor.getStringType());
		} catch (Exception e) {
			Log.e(TAG, "Error initializing sensor");
		}
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// The same listener is attached to both the album art and the stub, so taps and swipes
		// anywhere reach MyGestureDetector.
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		//IDENTIFY WATCH SCREEN SIZE
		try {
			// The size is cached for other components and used below to scale the first-run
			// picture.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
			Log.d(TAG, "Setting screen sizes: " + String.valueOf(screenWidth) + " by " + String.valueOf(screenHeight));
			PersistenceHelper.setWidth(getApplicationContext(), screenWidth);
			PersistenceHelper.setHeight(getApplicationContext(), screenHeight);
		} catch (Exception e) {
			Log.e(TAG, "Error getting screen size");
		}
		// Must come before isFirstRun: checkFirstRun reads first_run while it is still unset on a
		// fresh install, and isFirstRun then sets it.
		checkFirstRun();
		// On the first run, seeds the caches with a placeholder picture, colour and two lines of
		// text so the screen has something to show before the phone sends data.
		if (isFirstRun()) {
			//store initial image, dominant color, and placeholder track info
			Bitmap initArt = BitmapFactory.decodeResource(getResources(), R.mipmap.initial_launch_picture_resized);
			PersistenceHelper.setCachedAlbumArt(getApplicationContext(), FileIO.getScaledBitmap(initArt, screenWidth, screenHeight));
			PersistenceHelper.setCachedDominantColour(getApplicationContext(), getResources().getColor(R.color.DarkSlateGray));
			currentDominantColour = getResources().getColor(R.color.DarkSlateGray);
			PersistenceHelper.setCachedArtist(getApplicationContext(), "Please open phone");
			PersistenceHelper.setCachedTrack(getApplicationContext(), "app and add media apps");
		}
		final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
		// Round screens always get the round layout; rectangular ones use it too when the
		// force-round preference is on.
		stub.setRoundLayout(R.layout.round_activity_wear);
		if (PreferencesMain.getForceRoundDisplay(this) == true) {
			stub.setRectLayout(R.layout.round_activity_wear);
		} else {
			stub.setRectLayout(R.layout.rect_activity_wear);
		}

		// Persists whether the screen is round and the bottom inset (chin) size; the inflation
		// listener reads both back to decide on extra padding.
		stub.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
				stub.onApplyWindowInsets(windowInsets);
				if (windowInsets.isRound()) {
					PersistenceHelper.setIsRound(WearActivity.this, true);
				} else {
					PersistenceHelper.setIsRound(WearActivity.this, false);
				}
				int mChinSize = windowInsets.getSystemWindowInsetBottom();
				PersistenceHelper.setChinSize(WearActivity.this, mChinSize);
				if (MBConstants.debugging) {
					Toast.makeText(WearActivity.this, "Chin: " + String.valueOf(mChinSize), Toast.LENGTH_SHORT).show();
				}
				return windowInsets;
			}
		});

		// Runs once the chosen layout is inflated; only from here on are the view fields non-null.
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			//Called when watchViewStub is inflated
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				Log.d(TAG, "stub.setOnLayoutInflatedListener");
				albumArt = (ImageView) stub.findViewById(R.id.iv_album_art);
				trackText = (TextView) stub.findViewById(R.id.tv_track);
				artistText = (TextView) stub.findViewById(R.id.tv_artist);
				albumText = (TextView) stub.findViewById(R.id.tv_album);
				currentAppText = (TextView) stub.findViewById(R.id.tv_current_app);
				mediaInfoLayout = (LinearLayout) stub.findViewById(R.id.layout_media_info);
				mediaProgressBar = (ProgressBar) stub.findViewById(R.id.progress_bar_media);
				elapsedTimeText = (TextView) stub.findViewById(R.id.tvElapsedTime);
				durationText = (TextView) stub.findViewById(R.id.tvDuration);
				mediaScreenLayout = (RelativeLayout) stub.findViewById(R.id.layout_media_screen);
				try {
					// Round screens with a chin get a 10 dp bottom padding on the info wrapper;
					// any failure leaves the layout unpadded.
					if (PersistenceHelper.getIsRound(WearActivity.this) == true && PersistenceHelper.getChinSize(WearActivity.this) > 0) {
						LinearLayout mediaInfoWrapperLayout = (LinearLayout) WearActivity.this.findViewById(R.id.layout_media_info_linear_layout_wrapper);
						int padding = (int) FileIO.convertDpToPixel(10, getApplicationContext());
						mediaInfoWrapperLayout.setPadding(0, 0, 0, padding);
					}
				} catch (Exception e) {
				}
				// Starts at 0 of 100 until initiateWatchScreen loads the cached position and
				// duration.
				mediaProgressBar.setMax(100);
				mediaProgressBar.setProgress(0);
				albumArt.setOnTouchListener(gestureListener);
				stub.setOnTouchListener(gestureListener);
				try {
					tvClock = (TextView) stub.findViewById(R.id.tvClock);
					// Sets the time at once, then applies the clock visibility preference; a
					// missing clock view is ignored.
					displayCurrentTime();
					updateClockDisplay();
				} catch (Exception e) {
				}
				try {
					volumeProgressLayout = (RelativeLayout) stub.findViewById(R.id.circle_progress_layout);
					ImageView volumeProgressImage = (ImageView) stub.findViewById(R.id.volIcon);
					mCircleProgressView = (ExpandedCircleProgressView) stub.findViewById(R.id.expanded_circle_progress);
					// The volume ring starts hidden and is shown only on a volume swipe, button or
					// VOLUME_UPDATE.
					volumeProgressLayout.setVisibility(View.INVISIBLE);
					volumeProgressImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_rocker));
				} catch (Exception e) {
					Log.e(TAG, "Error initializing circle progress bar");
				}
				//DISMISS OVERLAY VIEW
				mDismissOverlayView = (DismissOverlayView) stub.findViewById(R.id.dismiss);
				// Order matters: preferences and cached text first, then button labels, then
				// initiateWatchScreen loads cached art, colour and progress into the now existing
				// views.
				customizeWearActivityScreen();
				saveButtonTitles();
				initiateWatchScreen();
			}
		});
	}

	/**
	 * Fills buttonTitles index 0, 1 or 2 only when the reported button count is above 1, 2 or 3
	 * respectively, otherwise with the not-available string. A failing label lookup falls back to
	 * a plain name, and any other failure leaves the remaining entries unchanged.
	 */
	private void saveButtonTitles() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				int count = WearableButtons.getButtonCount(getApplicationContext());
				if (count > 1) {
					try {
						buttonTitles[0] = WearableButtons.getButtonLabel(getApplicationContext(), KeyEvent.KEYCODE_STEM_1).toString();
					} catch (Exception e) {
						buttonTitles[0] = "Button 1";
					}
				} else {
					buttonTitles[0] = getResources().getString(R.string.not_available);
				}
				if (count > 2) {
					try {
						buttonTitles[1] = WearableButtons.getButtonLabel(getApplicationContext(), KeyEvent.KEYCODE_STEM_2).toString();
					} catch (Exception e) {
						buttonTitles[1] = "Button 2";
					}
				} else {
					buttonTitles[1] = getResources().getString(R.string.not_available);
				}
				if (count > 3) {
					try {
						buttonTitles[2] = WearableButtons.getButtonLabel(getApplicationContext(), KeyEvent.KEYCODE_STEM_3).toString();
					} catch (Exception e) {
						buttonTitles[2] = "Button 3";
					}
				} else {
					buttonTitles[2] = getResources().getString(R.string.not_available);
				}
			} catch (Exception e) {
				Log.e(TAG, "ERROR getting button labels");
			}
		}//android n or above required
	}

	/**
	 * loc must be 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getButtonTitles(int loc) {
		return buttonTitles[loc];
	}

	@Override
	public void onUpdateAmbient() {
		super.onUpdateAmbient();
		displayCurrentTime();
	}

	/**
	 * Tells the phone side, drops anti-aliasing for the low-power display, forces the look-away
	 * state (which stops the position counter), optionally goes black, and stops tilt sensing
	 * until ambient ends.
	 */
	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.enter_ambient_mode_or_app_closed);
		Log.i(TAG, "ENTER AMBIENT MODE");
		setTextAntialiasingEnabled(false);
		lookAwayFromWatch(true);
		if (PreferencesMain.getBlackDuringAmbientMode(getApplicationContext()) == true) {
			setNightMode(true);
		}
		unRegisterSensorListener();
		Log.d(TAG, "/////**ENTER ambient mode////");
		super.onEnterAmbient(ambientDetails);
	}

	/**
	 * Each view is null-checked because ambient callbacks can arrive before inflation; invalidate
	 * makes the new paint setting redraw.
	 */
	private void setTextAntialiasingEnabled(boolean enabled) {

		if (artistText != null) {
			artistText.getPaint().setAntiAlias(enabled);
			artistText.invalidate();
		}
		if (trackText != null) {
			trackText.getPaint().setAntiAlias(enabled);
			trackText.invalidate();
		}
		if (elapsedTimeText != null) {
			elapsedTimeText.getPaint().setAntiAlias(enabled);
			elapsedTimeText.invalidate();
		}
		if (durationText != null) {
			durationText.getPaint().setAntiAlias(enabled);
			durationText.invalidate();
		}
		if (albumText != null) {
			albumText.getPaint().setAntiAlias(enabled);
			albumText.invalidate();
		}
		if (currentAppText != null) {
			currentAppText.getPaint().setAntiAlias(enabled);
			currentAppText.invalidate();
		}
		if (tvClock != null) {
			tvClock.getPaint().setAntiAlias(enabled);
			tvClock.invalidate();
		}
	}

	/**
	 * Reloads the dominant colour and a copy of the cached art, recomputes the text colour, then
	 * resumes tilt sensing and forces the looking state before telling the phone side.
	 */
	@Override
	public void onExitAmbient() {
		Log.d(TAG, "EXIT AMBIENT MODE");
		currentDominantColour = PersistenceHelper.getCachedDominantColour(getApplicationContext());
		Bitmap bitmap = PersistenceHelper.getCachedAlbumArt(getApplicationContext());
		if (bitmap != null) {
			currentAlbumArt = Bitmap.createBitmap(bitmap);
		}
		if (PersistenceHelper.isColourDark(getApplicationContext())) {
			currentTextColour = getResources().getColor(R.color.white);
		} else {
			currentTextColour = getResources().getColor(R.color.black);
		}
		registerSensorListener();
		lookAtWatch(true);
		setTextAntialiasingEnabled(true);
		// Leaves black styling only when permanent night mode is off and one of the black
		// preferences could have turned it on.
		if (!(PreferencesMain.getNightMode(getApplicationContext())) && (PreferencesMain.getBlackDuringAmbientMode(getApplicationContext()) == true
				|| PreferencesMain.getBlackWhenLookingAway(getApplicationContext()) == true)) {
			setNightMode(false);
		}
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.exit_ambient_mode_or_app_opened);
		Log.d(TAG, "/////**Exit ambient mode////");
		super.onExitAmbient();
	}

	/**
	 * Exceptions, such as a manager that never initialised, are only logged.
	 */
	private void unRegisterSensorListener() {
		try {
			mSensorManager.unregisterListener(this);
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Unregistered for sensor events");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error unregistering sensor listener");
		}
	}

	/**
	 * Each step here is undone in onPause: receivers, delayed runnables, the timeout and tilt
	 * sensing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.exit_ambient_mode_or_app_opened);
		PersistenceHelper.setActivityIsRunning(this.getApplicationContext(), true);

		// All filters go to the same receiver instance, so the single unregisterReceiver in
		// onPause removes every one of them.
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.MEDIA_UPDATE"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.NEW_ALBUM_ART"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.MEDIA_PROGRESS"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.PLAY_STATE_UPDATED"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.INITIALIZATION"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.REFRESH_APP_LIST"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.RESET_SCREEN_TIMEOUT"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.VOLUME_UPDATE"));
		registerReceiver(myBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		registerReceiver(myBroadcastReceiver, new IntentFilter("ca.garbenia.musicbossforwear.CLOSE_WEAR_APP"));

		//Send launched command to the wear service after a delay
		mHandler.postDelayed(sendLaunchedRunnable, 2000);
		customizeWearActivityScreen();
		//update the current app display after a delay
		mHandler.postDelayed(updateCurrentAppDisplayRunnable, 3000);
		killTimeout = false;
		startScreenTimeoutCountdown();
		registerSensorListener();
		// Restores normal colours unless permanent night mode is on.
		if (!(PreferencesMain.getNightMode(getApplicationContext()))) {
			setNightMode(false);
		}
		// Restarts the position counter if the last known state is still playing.
		handleStateChange(currentPlayState);
		lookAtWatch(true);
		//accept button input only after a delay
		mHandler.postDelayed(allowButtonActionsRunnable, 2000);
	}

	/**
	 * With a null sensor or manager the failure is only logged and tilt detection stays off.
	 */
	private void registerSensorListener() {
		try {
			if (mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
				Log.d(TAG, "Successfully registered for the sensor updates");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error registering sensor listener");
		}
	}

	/**
	 * Applies display preferences: progress text and bar are shown only when both the preference
	 * and the current app's flag allow it, and a null app counts as no progress. Cached text is
	 * applied only once the views exist, and permanent night mode is reapplied each time.
	 */
	private void customizeWearActivityScreen() {
		App currentApp = FileIO.getCurrentApp(getApplicationContext());
		Boolean currentAppShowProgress = false;
		if (currentApp != null) {
			currentAppShowProgress = currentApp.getShowMediaProgress();
		}
		if (elapsedTimeText != null && durationText != null) {
			if (PreferencesMain.getShowProgressText(getApplicationContext())
					&& currentAppShowProgress) {
				elapsedTimeText.setVisibility(View.VISIBLE);
				durationText.setVisibility(View.VISIBLE);
			} else {
				elapsedTimeText.setVisibility(View.GONE);
				durationText.setVisibility(View.GONE);
			}
		}
		if (mediaProgressBar != null) {
			if (PreferencesMain.getShowProgressBar(getApplicationContext())
					&& currentAppShowProgress) {
				mediaProgressBar.setVisibility(View.VISIBLE);
			} else {
				mediaProgressBar.setVisibility(View.GONE);
			}
		}
		if (artistText != null && albumText != null && trackText != null) {//views are already inflated
			updateTextLayersAndMediaData(PersistenceHelper.getCachedArtist(getApplicationContext()),
					PersistenceHelper.getCachedTrack(getApplicationContext()),
					PersistenceHelper.getCachedAlbum(getApplicationContext()));
		}
		if (PreferencesMain.getNightMode(getApplicationContext())) {
			setNightMode(true);
		}
		updateClockDisplay();
	}

	/**
	 * Fills the freshly inflated views from the caches: the volume ring reset to 0, the album art
	 * and colour, the text lines, then the position and duration that onPause saved.
	 */
	private void initiateWatchScreen() {
		int newDominantColour = PersistenceHelper.getCachedDominantColour(getApplicationContext());
		currentVolume = 10;
		try {
			volumeProgressLayout.setVisibility(View.INVISIBLE);
			mCircleProgressView.setProgress(0);
		} catch (Exception e) {
			Log.e(TAG, "Error setting init volume to circle progress bar");
		}
		Bitmap bitmap = PersistenceHelper.getCachedAlbumArt(getApplicationContext());
		if (bitmap != null) {
			// A copy is taken so later changes to the cached bitmap do not affect the one shown.
			currentAlbumArt = Bitmap.createBitmap(bitmap);
		}
		try {
			// The copy just stored in currentAlbumArt is passed, so when a cached bitmap exists
			// this goes through setNewAlbumArt; with none, the art view gets a null bitmap.
			handleNewAlbumArtAndDominantColour(currentAlbumArt, newDominantColour);
		} catch (Exception e) {
			Log.e(TAG, "Error getting image from shared preferences");
		}
		try {
			updateTextLayersAndMediaData(
					PersistenceHelper.getCachedArtist(getApplicationContext()),
					PersistenceHelper.getCachedTrack(getApplicationContext()),
					PersistenceHelper.getCachedAlbum(getApplicationContext()));
			currentPositionSeconds = PersistenceHelper.getCachedPosition(getApplicationContext());
			currentDurationSeconds = PersistenceHelper.getCachedDuration(getApplicationContext());
			updateFullProgressDisplay(currentPositionSeconds, currentDurationSeconds);
		} catch (Exception e) {
			Log.e(TAG, "Error: can't load persistent media data");
		}
		try {
			// The whole screen background takes the dominant colour; night mode later overrides it
			// with black.
			mediaScreenLayout.setBackgroundColor(newDominantColour);
		} catch (Exception e) {
			Log.e(TAG, "Error setting background color on media screen layout");
		}
	}

	View.OnTouchListener gestureListener;

	@Override
	public void onClick(View v) {

	}

	/**
	 * Restarts the timeout via a broadcast, sends play/pause, then shows the icon for the state
	 * before the toggle: playing shows pause, because currentPlayState changes only when the phone
	 * reports back.
	 */
	private void singleTapAction() {
		//sends play/pause command
		resetScreenCountdown();
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.play_pause_command);
		togglePlayState();
	}

	/**
	 * The timeout stops while a menu is up; apps reporting rating support get the rating menu
	 * instead of the general one.
	 */
	private void doubleTapAction() {
		stopScreenTimeoutCountdown();
		Log.d(TAG, "DOUBLE TAP");
		if (PersistenceHelper.getCurrentAppSupportsRating(getApplicationContext())) {
			showRatingMenu();
		} else {
			showMenu();
		}
	}

	private void processNextCommand() {
		// A next skip ends any run of previous swipes.
		previousCounter = 0;
		if (!nightModeEnabled && !WearActivity.this.isAmbient()) {
		}
		userManualSkip = true;
		showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_next));
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.next_command);
	}

	/**
	 * Each previous swipe pushes doublePreviousRunnable one second further out, so previousCounter
	 * keeps counting while the swipes come less than a second apart.
	 */
	private void processPreviousCommand() {
		userManualSkip = true;
		previousCounter++;
		if (previousCounter > 0) {
			mHandler.removeCallbacks(doublePreviousRunnable);
			mHandler.postDelayed(doublePreviousRunnable, 1000);
		}
		showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_previous));
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.previous_command);
	}

	/**
	 * The ring is shown at once with its old value; the value itself changes only when a
	 * VOLUME_UPDATE broadcast reaches handleNewVolume.
	 */
	private void processVolumeUp() {
		volumeProgressLayout.setVisibility(View.VISIBLE);
		mHandler.postDelayed(hideVolumeDisplayRunnable, VOLUME_INDICATOR_FADEOUT);
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.vol_up_command);
	}

	private void processVolumeDown() {
		volumeProgressLayout.setVisibility(View.VISIBLE);
		mHandler.postDelayed(hideVolumeDisplayRunnable, VOLUME_INDICATOR_FADEOUT);
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.vol_down_command);
	}

	/**
	 * The icon is chosen from the rating held before the command takes effect: a song already
	 * rated thumbs up shows the crossed-out icon, since pressing again removes the rating.
	 */
	private void processThumbUp() {
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.thumb_up_command);
		if (PersistenceHelper.getCurrentSongRating(getApplicationContext()).equals(MBConstants.RATED_THUMB_UP)) {
			showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_thumb_up_empty_x));
		} else {
			showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_thumb_up));
		}
	}

	/**
	 * Same rule as processThumbUp for thumbs down: an existing thumbs-down rating shows the
	 * crossed-out icon.
	 */
	private void processThumbDown() {
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.thumb_down_command);
		if (PersistenceHelper.getCurrentSongRating(getApplicationContext()).equals(MBConstants.RATED_THUMB_DOWN)) {
			showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_thumb_down_empty_x));
		} else {
			showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_thumb_down));
		}
	}

	/**
	 * Any failure to start the preferences screen is only logged.
	 */
	private void showSettings() {
		Intent intent = new Intent(WearActivity.this, PreferencesMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Unable to start Wear Preferences: " + e.toString());
		}

	}

	private void showAppList() {
		Intent intent = new Intent(WearActivity.this, MenuActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Unable to start Wear Activity: " + e.toString());
		}

	}

	/**
	 * Goes out as a broadcast that this activity's own receiver handles, so it only has an effect
	 * between onResume and onPause.
	 */
	protected void resetScreenCountdown() {
		sendBroadcast(new Intent("ca.garbenia.musicbossforwear.RESET_SCREEN_TIMEOUT"));
	}

	/**
	 * States other than playing and paused show no icon.
	 */
	private void togglePlayState() {
		if (currentPlayState == MBConstants.PLAYSTATE_1_PLAYING) {
			showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_pause));
		} else if (currentPlayState == MBConstants.PLAYSTATE_0_PAUSED) {
			showCustomToast(getApplicationContext(), getResources().getDrawable(R.drawable.ic_play));
		}
	}

	/**
	 * Any action other than ACTION_NEXT, including the initial -1, is recorded as ACTION_PREVIOUS.
	 */
	private void setNewAlbumArt(ImageView imageView, Bitmap bitmap, int action) {
		if (action == ACTION_NEXT) {
			lastSkipAction = ACTION_NEXT;
		} else {
			lastSkipAction = ACTION_PREVIOUS;
		}
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Converts a 0-100 percentage to an alpha value by truncation: 40 gives 0.4 * 255 = 102, and
	 * 100 gives 255.
	 */
	int getAlphaValue(int percentTransparent) {
		double percent = (double) percentTransparent / 100;
		Log.i(TAG, "Media info layout alpha value is: " + String.valueOf((int) (percent * MEDIA_INFO_LAYOUT_ALPHA_MAX)));
		return (int) (percent * MEDIA_INFO_LAYOUT_ALPHA_MAX);
	}

	/**
	 * The alpha applies only to the new background drawable, so the panel's text stays fully
	 * opaque.
	 */
	private void updateMediaInfoLayoutColour(View view, int newDominantColour, int alpha) {
		ColorDrawable background = new ColorDrawable(newDominantColour);
		background.setAlpha(alpha);
		view.setBackground(background);
	}

	//fadeout alphaanimation
	private void fadeOutView(View view) {
		Handler mHandler = new Handler();
		float currentAlpha = view.getAlpha();
		//run this code after the animation is finished
		Runnable setGoneRunnable = new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
			}
		};
		float minAlpha = 0f;
		long speed = 500L;
		AlphaAnimation fadeOut = new AlphaAnimation(currentAlpha, minAlpha);
		fadeOut.setDuration(speed);
		view.startAnimation(fadeOut);
		mHandler.postDelayed(setGoneRunnable, speed);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Turns the timeout off the same way stopScreenTimeoutCountdown does, so the screen stays up
	 * while the menu is in front.
	 */
	private void showMenu() {
		killTimeout = true;
		mHandler.removeCallbacks(screenTimeoutRunnable);
		Intent intent = new Intent(WearActivity.this, MenuActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Unable to start Wear Activity: " + e.toString());
		}
	}

	private void showRatingMenu() {
		killTimeout = true;
		mHandler.removeCallbacks(screenTimeoutRunnable);
		Intent intent = new Intent(WearActivity.this, RatingMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Unable to start Wear Activity: " + e.toString());
		}
	}

	/**
	 * Started by checkFirstRun when no earlier version is recorded.
	 */
	private void showFirstRunHelpLayer() {
		Intent intent = new Intent(WearActivity.this, WelcomeTutorial.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Unable to start Wear Activity: " + e.toString());
		}
	}

	/**
	 * Hides the volume ring first so the centred icon is not drawn over it; a new Toast is built
	 * for each call.
	 */
	public void showCustomToast(Context context, Drawable image) {
		customToast = new Toast(context);
		try {
			mHandler.removeCallbacks(hideVolumeDisplayRunnable);
			volumeProgressLayout.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			Log.e(TAG, "Custom toast error hidding volume progress bar");
		}
		View toastRoot = getLayoutInflater().inflate(R.layout.custom_toast_layout, null);
		ImageView toastIcon = (ImageView) toastRoot.findViewById(R.id.toastIcon);
		toastIcon.setImageDrawable(image);
		customToast.setView(toastRoot);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.show();
	}

	/**
	 * Saves the local position and duration for initiateWatchScreen, cancels every pending
	 * runnable and the timeout, forces the look-away state, and closes the button gate until the
	 * next resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PersistenceHelper.setActivityIsRunning(this.getApplicationContext(), false);
		PersistenceHelper.setCachedPosition(getApplicationContext(), currentPositionSeconds);
		PersistenceHelper.setCachedDuration(getApplicationContext(), currentDurationSeconds);
		unRegisterSensorListener();
		// onResume registers it again; the phone resends what it held back meanwhile (command 16).
		unregisterReceiver(myBroadcastReceiver);
		mHandler.removeCallbacks(positionTrackerRunnable);
		mHandler.removeCallbacks(clockFadeOutRunnable);
		mHandler.removeCallbacks(doublePreviousRunnable);
		mHandler.removeCallbacks(sendLaunchedRunnable);
		mHandler.removeCallbacks(updateCurrentAppDisplayRunnable);
		mHandler.removeCallbacks(hideVolumeDisplayRunnable);
		stopScreenTimeoutCountdown();
		WearNotificationManager.postWearableNotification(getApplicationContext(), null, 3, null);
		lookAwayFromWatch(true);
		mHandler.removeCallbacks(allowButtonActionsRunnable);
		listenForButtonEvents = false;
		WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.enter_ambient_mode_or_app_closed);
	}

	/**
	 * values[1] is the gravity component along the device's y axis.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			detectLookingAtWatch(event.values[1]);
		}
	}

	/**
	 * With lookHasBeenReset true, y = 5.2 calls lookAtWatch; y = 0.4 calls lookAwayFromWatch; y =
	 * 2.0 triggers neither, so small wobbles do not flip between states.
	 */
	private void detectLookingAtWatch(float yValue) {
		if (lookHasBeenReset && yValue > Y_GRAVITY_THRESHOLD) {
			Log.d(TAG, "@@@@LOOKING AT WATCH@@@@: Y = " + String.valueOf(yValue) + " Look has been reset: " + lookHasBeenReset.toString());
			lookAtWatch(false);
		}
		if (Math.abs(yValue) <= Y_GRAVITY_RESET_THRESHOLD) {
			lookAwayFromWatch(false);
		}
	}

	/**
	 * force bypasses the hysteresis flag. This restarts the position counter, restores colours
	 * unless permanent night mode is on, and asks the phone for fresh progress and state.
	 */
	private void lookAtWatch(boolean force) {
		if (lookHasBeenReset || force) {
			Log.i(TAG, "User looking at watch lookAtWatch()");
			userLookingAway = false;
			handleStateChange(currentPlayState);
			if (!(PreferencesMain.getNightMode(getApplicationContext()))) {
				setNightMode(false);
			}
			WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.send_up_progress_and_state);
			lookHasBeenReset = false;
		}
	}

	/**
	 * force bypasses the hysteresis flag; the volume ring is hidden and its pending hide
	 * cancelled, since it is not shown while looking away.
	 */
	private void lookAwayFromWatch(boolean force) {
		if (!lookHasBeenReset || force) {
			Log.i(TAG, "User looking AWAY from watch lookAwayFromWatch()");
			lookHasBeenReset = true;
			userLookingAway = true;
			if (PreferencesMain.getBlackWhenLookingAway(getApplicationContext()) == true) {
				setNightMode(true);
			}
			if (volumeProgressLayout != null) {
				mHandler.removeCallbacks(hideVolumeDisplayRunnable);
				volumeProgressLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Swipes map to volume (vertical) and next/previous (horizontal), a single tap to play/pause,
	 * a double tap to a menu, and a long press to the dismiss overlay.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int MIN_SWIPE_DISTANCE;
			int SWIPE_VELOCITY_THRESHOLD;
			Log.d(TAG, "onFling motion event");
			// Any fling counts as activity: it restarts the timeout, forces the looking state and
			// vibrates, even when it is too short to trigger an action.
			resetScreenCountdown();
			lookAtWatch(true);
			vibrateDevice(getApplicationContext(), MBConstants.shortVibrate);
			int swipeSensitivityOption = PreferencesMain.getSwipeSensitivityOption(getApplicationContext());
			try {
				// Sensitivity preference 0, 1 or 2 selects minimum distance in pixels and minimum
				// velocity; any other value uses the same numbers as 1.
				switch (swipeSensitivityOption) {
					case 0:
						MIN_SWIPE_DISTANCE = 20;
						SWIPE_VELOCITY_THRESHOLD = 90;
						break;
					case 1:
						MIN_SWIPE_DISTANCE = 30;
						SWIPE_VELOCITY_THRESHOLD = 100;
						break;
					case 2:
						MIN_SWIPE_DISTANCE = 50;
						SWIPE_VELOCITY_THRESHOLD = 90;
						break;
					default:
						MIN_SWIPE_DISTANCE = 30;
						SWIPE_VELOCITY_THRESHOLD = 100;
						break;
				}
				// The larger displacement decides the axis. A finger moving 60 px up at 120 px/s
				// with option 2 (50, 90) gives volume up; moving right to left gives next. Any
				// exception, such as a null start event, is swallowed.
				if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {//vertical swipe
					if (e1.getY() - e2.getY() > MIN_SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						processVolumeUp();
					} else if (e2.getY() - e1.getY() > MIN_SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						processVolumeDown();
					}
				} else {//horizontal swipe
					if (e1.getX() - e2.getX() > MIN_SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						processNextCommand();
					} else if (e2.getX() - e1.getX() > MIN_SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						processPreviousCommand();
					}
				}
			} catch (Exception e) {
				//nothing
			}
			// Returning false leaves the fling unconsumed.
			return false;
		}

		/**
		 * Returning true on down is what lets GestureDetector keep receiving the rest of the
		 * gesture, so taps and flings are detected.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			Log.d(TAG, "onDown motion event");
			lookAtWatch(true);
			return true;
		}

		/**
		 * Fires only once the double-tap window has passed, so a double tap never also toggles
		 * play/pause.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			vibrateDevice(getApplicationContext(), MBConstants.shortVibrate);
			singleTapAction();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			vibrateDevice(getApplicationContext(), MBConstants.shortVibrate);
			doubleTapAction();
			return super.onDoubleTap(e);
		}

		/**
		 * The dismiss overlay gives the user a way to leave the activity with a long press.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress motion event");
			mDismissOverlayView.show();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * true paints art, panels and backgrounds black with white text and keeps the clock from
	 * fading; false restores the stored dominant colour, art and text colour. Any failure, such as
	 * views that are not inflated yet, is logged and leaves the styling partly applied.
	 */
	private void setNightMode(Boolean setNightMode) {
		try {
			if (setNightMode) {
				mHandler.removeCallbacks(clockFadeOutRunnable);
				nightModeEnabled = true;
				setTextAntialiasingEnabled(false);
				ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.Black));
				albumArt.setImageDrawable(cd);
				mediaInfoLayout.setBackgroundColor(getResources().getColor(R.color.Black));
				artistText.setTextColor(getResources().getColor(R.color.White));
				trackText.setTextColor(getResources().getColor(R.color.White));
				albumText.setTextColor(getResources().getColor(R.color.White));
				currentAppText.setTextColor(getResources().getColor(R.color.White));
				tvClock.setTextAppearance(getApplicationContext(), R.style.BlackShadowWhiteTextClockStyle);
				elapsedTimeText.setTextColor(getResources().getColor(R.color.White));
				durationText.setTextColor(getResources().getColor(R.color.White));
				mediaProgressBar.getProgressDrawable().setColorFilter(
						Color.WHITE, PorterDuff.Mode.SRC_IN);
				mediaScreenLayout.setBackgroundColor(getResources().getColor(R.color.Black));
				updateClockDisplay();
			}//END SETNIGHTMODE TRUE
			else {
				setTextAntialiasingEnabled(true);
				// The art is restored only when leaving night mode, because otherwise the view
				// already shows the current art.
				if (currentAlbumArt != null && nightModeEnabled == true) {
					try {
						albumArt.setImageBitmap(currentAlbumArt);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				updateMediaInfoLayoutColour(mediaInfoLayout, currentDominantColour, getAlphaValue(PreferencesMain.getMediaInfoBackgroundPercentTransparent(this)));
				artistText.setTextColor(currentTextColour);
				trackText.setTextColor(currentTextColour);
				albumText.setTextColor(currentTextColour);
				currentAppText.setTextColor(currentTextColour);
				elapsedTimeText.setTextColor(currentTextColour);
				durationText.setTextColor(currentTextColour);
				mediaProgressBar.getProgressDrawable().setColorFilter(
						currentTextColour, PorterDuff.Mode.SRC_IN);
				mediaScreenLayout.setBackgroundColor(currentDominantColour);
				// The clock style follows the restored text colour: black text gets the
				// white-shadow style.
				if (currentTextColour == getResources().getColor(R.color.black)) {
					tvClock.setTextAppearance(getApplicationContext(), R.style.WhiteShadowBlackTextClockStyle);
				} else {
					tvClock.setTextAppearance(getApplicationContext(), R.style.BlackShadowWhiteTextClockStyle);
				}
				nightModeEnabled = false;
				updateClockDisplay();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error setting night mode: " + e.toString());
			e.printStackTrace();
		}
	}//END NIGHT MODE

	/**
	 * Option 0 hides the clock, 1 shows it, 2 shows it and fades it after five seconds unless
	 * night mode is on; other values leave its visibility unchanged.
	 */
	private void updateClockDisplay() {
		try {
			int option = PreferencesMain.getClockDisplayOption(getApplicationContext());
			switch (option) {
				case 0:
					tvClock.setVisibility(View.GONE);
					break;
				case 1:
					tvClock.setVisibility(View.VISIBLE);
					break;
				case 2:
					if (nightModeEnabled) {
						tvClock.setVisibility(View.VISIBLE);
					} else {
						tvClock.setVisibility(View.VISIBLE);
						mHandler.removeCallbacks(clockFadeOutRunnable);
						mHandler.postDelayed(clockFadeOutRunnable, CLOCK_FADE_OUT_TIME);
					}
					break;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error updating clock display pref: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * 24-hour format uses "%k:%M", where the hour is space-padded. The 12-hour branch maps hour 0
	 * to 12 and zero-pads minutes, so 13:05 shows "1:05" and 00:07 shows "12:07". The receiver
	 * calls this on every TIME_TICK, once a minute.
	 */
	public void displayCurrentTime() {
		if (tvClock != null) {
			Time today = new Time(Time.getCurrentTimezone());
			today.setToNow();
			if (DateFormat.is24HourFormat(this)) {
				tvClock.setText(today.format("%k:%M"));
			} else {
				Date dat = new Date();
				Calendar calNow = Calendar.getInstance();
				calNow.setTime(dat);
				String hour = (calNow.get(Calendar.HOUR) == 0) ? "12" : "" + (calNow.get(Calendar.HOUR));
				StringBuilder minute = new StringBuilder();
				if (calNow.get(Calendar.MINUTE) < 10) {
					minute.append("0");
				}
				minute.append(calNow.get(Calendar.MINUTE));
				tvClock.setText(hour + ":" + minute.toString());
			}
		}
	}

	/**
	 * Action numbers come from the per-button preferences: 1 play/pause, 2 next, 3 previous, 4 and
	 * 5 volume, 6 and 7 thumbs, 8 settings, 9 app list; any other value only vibrates.
	 */
	private void performButtonAction(int action) {
		vibrateDevice(getApplicationContext(), MBConstants.shortVibrate);
		switch (action) {
			case 1:
				singleTapAction();
				break;
			case 2:
				processNextCommand();
				break;
			case 3:
				processPreviousCommand();
				break;
			case 4:
				processVolumeUp();
				break;
			case 5:
				processVolumeDown();
				break;
			case 6:
				processThumbUp();
				break;
			case 7:
				processThumbDown();
				break;
			case 8:
				showSettings();
				break;
			case 9:
				showAppList();
				break;
		}
	}

	/**
	 * Long presses arrive only because onKeyDown starts tracking the stem keys; each key maps to
	 * its own long-press preference.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (listenForButtonEvents == false) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_STEM_1) {
			performButtonAction(PreferencesMain.getButtonAction(getApplicationContext(), getResources().getString(R.string.key_button_stem_1_long_press)));
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_STEM_2) {
			performButtonAction(PreferencesMain.getButtonAction(getApplicationContext(), getResources().getString(R.string.key_button_stem_2_long_press)));
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_STEM_3) {
			performButtonAction(PreferencesMain.getButtonAction(getApplicationContext(), getResources().getString(R.string.key_button_stem_3_long_press)));
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * A key release that ends a long press carries FLAG_CANCELED_LONG_PRESS, so the short-press
	 * action does not fire after the long-press one.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (listenForButtonEvents == false) {
			return false;
		}
		boolean canceled = (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) != 0;
		if (!canceled) {
			if (keyCode == KeyEvent.KEYCODE_STEM_1) {
				performButtonAction(PreferencesMain.getButtonAction(getApplicationContext(), getResources().getString(R.string.key_button_stem_1)));
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_STEM_2) {
				performButtonAction(PreferencesMain.getButtonAction(getApplicationContext(), getResources().getString(R.string.key_button_stem_2)));
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_STEM_3) {
				performButtonAction(PreferencesMain.getButtonAction(getApplicationContext(), getResources().getString(R.string.key_button_stem_3)));
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Claiming the down event and tracking it is needed for onKeyLongPress and the long-press
	 * cancel flag on key up.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_STEM_1 || keyCode == KeyEvent.KEYCODE_STEM_2 || keyCode == KeyEvent.KEYCODE_STEM_3) {
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the package's version name, or null when the package is not found.
	 */
	public static String getVersionName(Context context, Class cls) {
		String ret = null;
		try {
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			ret = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ret;
	}

	private void updateDialog() {
		Intent myIntent = new Intent(WearActivity.this, UpdateActivity.class);
		startActivity(myIntent);
	}

	/**
	 * Compares the running version with the one stored in preferences: a changed version opens the
	 * update screen, and a first install shows the tutorial.
	 */
	public void checkFirstRun() {
		VersionName = getVersionName(this, WearActivity.class);
		mainActivityPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		StoredVersionname = mainActivityPrefs.getString(MBConstants.watch_version_name, "-1");
		// Counts as not a first run when the first_run flag is already set or a real stored
		// version exists; "-1" and an empty string both mean no stored version.
		if ( mainActivityPrefs.getBoolean(MBConstants.first_run, false) || !(StoredVersionname.equals("-1") || StoredVersionname.length() == 0)) { //not first run
			if (!StoredVersionname.equals(VersionName)) {
				PersistenceHelper.setStoredAppVersionName(this, VersionName);
				updateDialog();
			}
		} else { //if first run display
			PersistenceHelper.setStoredAppVersionName(this, VersionName);
			Log.d(TAG, "Version Name Stored: " + PersistenceHelper.getStoredAppVersionName(this));
			showFirstRunHelpLayer();
		}
		// The current version is always stored, so the update screen appears once per version
		// change.
		mainActivityPrefs.edit().putString(MBConstants.watch_version_name, VersionName).apply();
		Log.d(TAG, "Version Name is: " + VersionName + " Stored Version Name is: " + StoredVersionname);
	}

	/**
	 * Dispatches on the intent action; it only receives while registered, from onResume to
	 * onPause.
	 */
	private class bcReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ca.garbenia.musicbossforwear.MEDIA_UPDATE")) {
				Log.d(TAG, "MEDIA_UPDATE INTENT RECEIVED ON WATCH***********************");
				//upate media information:
				//UPDATE TEXTS
				String artist = intent.getStringExtra("current_artist");
				String track = intent.getStringExtra("current_track");
				String album = intent.getStringExtra("current_album");
				// Text comes straight from the extras and is cached afterwards, so a later
				// initiateWatchScreen shows the same track.
				userManualSkip = false;
				updateTextLayersAndMediaData(artist, track, album);

				PersistenceHelper.setCachedTrack(getApplicationContext(), track);
				PersistenceHelper.setCachedArtist(getApplicationContext(), artist);
				PersistenceHelper.setCachedAlbum(getApplicationContext(), album);
			} else if (action.equals("ca.garbenia.musicbossforwear.NEW_ALBUM_ART")) {
				Log.d(TAG, "((WearActivity received new album art intent))");
				try {
					// Skipped when ambient mode is on with the black-during-ambient preference, so
					// the art is not drawn on the black ambient screen.
					if (!WearActivity.this.isAmbient()
							|| (WearActivity.this.isAmbient() && PreferencesMain.getBlackDuringAmbientMode(getApplicationContext()) == false)) {
						Bitmap bitmap = PersistenceHelper.getCachedAlbumArt(getApplicationContext());
						int dominantColour = PersistenceHelper.getCachedDominantColour(getApplicationContext());
						// In night mode the new art is not shown, only kept with its colours for
						// setNightMode(false) to restore.
						if (!nightModeEnabled) {
							handleNewAlbumArtAndDominantColour(bitmap, dominantColour);
						} else {
							currentAlbumArt = bitmap;
							currentDominantColour = dominantColour;
							currentTextColour = getResources().getColor(PersistenceHelper.isColourDark(getApplicationContext()) ? R.color.white : R.color.black);
						}
						// Asks the phone for fresh progress and play state after new art, which
						// usually comes with a track change.
						WearDataLayerListenerService.sendControlMessage(getApplicationContext(), MBConstants.send_up_progress_and_state);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error: Couldn't set album art image");
				}
			} else if (action.equals("ca.garbenia.musicbossforwear.MEDIA_PROGRESS")) {
				handlePositionAndDurationReceived(intent);
				// -99 means no state extra, and the last known state is kept.
				int tempState = intent.getIntExtra("play_state_key", -99);
				if (tempState != -99) {
					currentPlayState = tempState;
				}
				handleStateChange(currentPlayState);
			} else if (action.equals("ca.garbenia.musicbossforwear.PLAY_STATE_UPDATED")) {
				// Without the extra the state becomes -1, which matches no play state, so
				// handleStateChange does nothing.
				currentPlayState = intent.getIntExtra("play_state_key", -1);
				Log.d(TAG, "Wear activity has state: " + String.valueOf(currentPlayState));
				handleStateChange(currentPlayState);
			} else if (action.equals("ca.garbenia.musicbossforwear.INITIALIZATION")) {
				currentPlayState = intent.getIntExtra("play_state_key", -1);
				handlePositionAndDurationReceived(intent);
				handleStateChange(currentPlayState);
			} else if (action.equals("ca.garbenia.musicbossforwear.REFRESH_APP_LIST")) {
				Log.d(TAG, "Refreshing current app in wear activity");
				if (currentAppText != null) {
					currentAppText.setText(FileIO.getCurrentAppName(getApplicationContext()));
				}
				customizeWearActivityScreen();
			} else if (action.equals("ca.garbenia.musicbossforwear.RESET_SCREEN_TIMEOUT")) {
				resetScreenTimeoutCountdown();
			} else if (action.equals("ca.garbenia.musicbossforwear.VOLUME_UPDATE")) {
				int tempVol = intent.getIntExtra(MBConstants.volume_adjust_key, 0);
				Log.d(TAG, "Wear Activity got Volume: " + String.valueOf(tempVol));
				handleNewVolume(tempVol);
			} else if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
				displayCurrentTime();
			} else if (action.equals("ca.garbenia.musicbossforwear.CLOSE_WEAR_APP")) {
				try {
					// Posting the timeout runnable closes the app the same way the screen timeout
					// does.
					mHandler.post(screenTimeoutRunnable);//close app immediately
				} catch (Exception e) {
					Log.e(TAG, "Error closing app from close app command broadcast");
				}
			}
		}//END ON RECEIVE
	}
}//END WEAR ACTIVITY
