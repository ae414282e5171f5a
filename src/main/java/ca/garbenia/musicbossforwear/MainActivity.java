/*
 * Runs the phone app's main screen: it keeps the user's chosen media apps as a PInfo list read
 * from and saved to a file by FileIOService, shows the preferred responding app with a launch
 * area, and lets the user add, remove, sort and choose the preferred entry. Changes save the list
 * and broadcast SEND_APP_LIST_TO_WATCH, which this activity's own receiver turns into a delayed
 * WatchDisplayManager send, while onPause sends the list directly. onResume reloads the list and
 * rebuilds the installed-app and media-receiver candidate lists on background threads, which
 * chooseAppDialog reads when offering apps to add. The screen also hosts the navigation drawer,
 * the options menu and Cast route discovery, whose selected device and GoogleApiClient are held in
 * static fields and passed on to MainService.
 */
package ca.garbenia.musicbossforwear;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.graphics.Palette;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import io.fabric.sdk.android.Fabric;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static fields such as context, mApiClient, mSelectedDevice, isPlaying and currentArt live beyond
 * any one instance and back the static accessors near the end of the class; context is reset to
 * this in onCreate and again in the dialog builders that reassign it.
 */
public class MainActivity extends ActionBarActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Default shared preferences, assigned in onCreate after checkFirstRun has already read the
	 * same store through mainActivityPrefs.
	 */
	SharedPreferences mSharedPreferences;
	private broadcastListener myBroadcastListener;
	private Menu menu;
	/**
	 * Focus listener and AudioManager are used only during onCreate to decide whether Cast setup
	 * may run.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener;
	AudioManager am;
	AlertDialog updateWADialog;
	AlertDialog noNotiAccessWarningDialog;

	public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	/**
	 * Set once in onCreate from the result of the audio focus request; when false, mMediaRouter,
	 * mMediaRouteSelector and mCallback stay null, so onStart, onStop and onCreateOptionsMenu test
	 * this flag before touching them.
	 */
	Boolean setupChromecast = true;

	// App discovery vars
	static ImageView ivPreferredAppIcon;
	TextView tvPreferredAppDisplay;
	RelativeLayout launchAppLayout;
	Button emptyListButton;
	LinearLayout emptyListLayout, appListLayout;
	TextView tvLaunchAppText;
	String VersionName;
	SharedPreferences mainActivityPrefs;
	String StoredVersionname = "";
	/**
	 * Replaced on every loadUserAppList, and list view positions index straight into it; the
	 * adapter holds this same list, so edits followed by notifyDataSetChanged show on screen.
	 */
	ArrayList<PInfo> userSelectedApps;
	UserAppsBaseAdapter adapter;
	SlideExpandableListAdapter selAdapter;
	/**
	 * Both candidate lists are filled by background threads from onResume and after each add or
	 * remove; chooseAppDialog builds them on the calling thread when they are still null.
	 */
	ArrayList<PInfo> installedApps;
	ArrayList<PInfo> mediaReceiverApps;
	ListView userAppListView;
	List<String> custStringList;
	/**
	 * Label that getInstalledApps drops from the installed-app candidates.
	 */
	public String musicBossAppName = "Music Boss";

	private CharSequence mTitle;
	private String[] mDrawerTitles;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private CharSequence mDrawerTitle;
	/**
	 * Action handled by broadcastListener with a display refresh plus a full reload of the list;
	 * onResume sends it to itself.
	 */
	IntentFilter updateDisplayIntentFilter = new IntentFilter(
			"ca.garbenia.musicbossforwear.UPDATE_PREFERRED_APP_DISPLAY");
	IntentFilter refreshListIntentFilter = new IntentFilter(
			"ca.garbenia.musicbossforwear.REFRESH_LIST");
	IntentFilter checkWatchAppFilter = new IntentFilter(
			"CHECK_WATCH_APP_VERSION");

	/**
	 * Shared static context used by listeners, runnables and static helpers; it points at the
	 * latest MainActivity instance that assigned it.
	 */
	static Context context;

	// Chromecast
	MediaRouter mMediaRouter = null;
	MediaRouteSelector mMediaRouteSelector = null;
	private MediaRouter.Callback mCallback = null;
	/**
	 * Static Cast state: the device chosen in onRouteSelected, cleared by teardown and
	 * onRouteUnselected, and read through getSelectedChromecastDevice.
	 */
	static CastDevice mSelectedDevice = null;
	Cast.Listener mCastListener;
	Cast.Listener mCastClientListener = null;
	ConnectionCallbacks mConnectionCallbacks = null;
	ConnectionFailedListener mConnectionFailedListener = null;
	/**
	 * Raised when the API client reports a suspended connection and lowered again on reconnect or
	 * teardown.
	 */
	Boolean mWaitingForReconnect = false;
	/**
	 * Built in onRouteSelected and handed to MainService; teardown disconnects it and sets it back
	 * to null, so readers of getApiClient must handle null.
	 */
	static GoogleApiClient mApiClient = null;
	private RemoteMediaPlayer mRemoteMediaPlayer;
	/**
	 * Written by the remote player's status listener: true only for PLAYER_STATE_PLAYING, false
	 * for every other player state.
	 */
	static Boolean isPlaying = false;
	String sessionId;

	private static Bitmap currentArt;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Crash reporting is started before any other setup so failures later in onCreate are
		// captured.
		Fabric.with(this, new Crashlytics());

		context = this;
		
		// Light font applied to the preferred-app name text once the views are found.
		Typeface robotoLight = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Light.ttf");

		// Shows the first-run screen when no version name is stored, or the
		// update screen when the stored version name differs
		checkFirstRun();

		// Layout must be set before any findViewById call below.
		setContentView(R.layout.activity_main);

		// Pushes the current play state, as read by WatchDisplayManager, to MainService when the
		// screen is created.
		MainService
				.broadcastPlayStateChangeForService(this,
						WatchDisplayManager.getCurrentPlayState(context, false));

		// Handle Chromecast audio focus
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Transient or full focus loss makes the listener give focus up and log; regaining focus
		// does nothing.
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					am.abandonAudioFocus(afChangeListener);
					Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					am.abandonAudioFocus(afChangeListener);
					Log.e(TAG, "AUDIOFOCUS_LOSS");
				}
			}
		};

		// A transient music-stream focus request serves as the gate for Cast: a granted result
		// enables the setup block below, any other result skips it.
		int result = am.requestAudioFocus(afChangeListener,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request transient focus.
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			setupChromecast = true;
			Log.e(TAG,
					"OBTAINED AUDIO FOCUS__ALLOWING CHROMECAST CONNECTION.");
		} else {
			setupChromecast = false;
			Log.e(TAG,
					"DID NOT OBTAINED AUDIO FOCUS__NOT ALLOWING CHROMECAST CONNECTION.");
		}

		// Builds everything route discovery and the Cast connection need: a selector for the Cast
		// control category, the Cast listener, media router and connection callbacks, and a remote
		// media player.
		if (setupChromecast) {
			// Configure Cast device discovery
			mMediaRouter = MediaRouter.getInstance(getApplicationContext());
			mMediaRouteSelector = new MediaRouteSelector.Builder()
					.addControlCategory(CATEGORY_CAST).build();

			// Passed into the Cast options when a route is selected; volume changes are forwarded
			// to the watch only while an API client exists, and a disconnect from the receiver app
			// runs teardown.
			mCastClientListener = new Cast.Listener() {
				@Override
				public void onApplicationStatusChanged() {
				}

				@Override
				public void onVolumeChanged() {
					if (mApiClient != null) {
						WatchDisplayManager.chromeCastVolumeChanged(context,
								mApiClient);
					}
				}

				@Override
				public void onApplicationDisconnected(int statusCode) {
					teardown();
				}
			};

			mCallback = new MyMediaRouterCallback();
			mConnectionCallbacks = new ConnectionCallbacks();
			mConnectionFailedListener = new ConnectionFailedListener();
			mRemoteMediaPlayer = new RemoteMediaPlayer();

			mRemoteMediaPlayer
					.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {

						@Override
						public void onStatusUpdated() {
							// Reads the latest media status each time the player reports an update
							// and turns it into the static isPlaying flag.
							MediaStatus mediaStatus = mRemoteMediaPlayer
									.getMediaStatus();
							isPlaying = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
							Log.i(TAG,
									"mRemoteMediaPlayer State Change: "
											+ isPlaying.toString());
						}
					});
		}
        // Focus taken above is given straight back, so the request only decides setupChromecast;
        // the hardware volume keys are then tied to the music stream while this screen is shown.
        am.abandonAudioFocus(afChangeListener); setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Shared Prefs
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Receivers
		myBroadcastListener = new broadcastListener();
		// One receiver object handles every action registered here, once, until onDestroy; it stays
		// registered in the background so BRING_TO_FRONT can reach it. Actions with no branch in
		// onReceive are ignored.
		registerReceiver(myBroadcastListener, updateDisplayIntentFilter);
		registerReceiver(myBroadcastListener, refreshListIntentFilter);
		registerReceiver(myBroadcastListener, checkWatchAppFilter);
		registerReceiver(myBroadcastListener, new IntentFilter(
				"REMIND_REMOTE_CONTROL_REQUIRED"));
		registerReceiver(myBroadcastListener, new IntentFilter(
				"ca.garbenia.musicbossforwear.BRING_TO_FRONT"));
		registerReceiver(myBroadcastListener, new IntentFilter(
				"ca.garbenia.musicbossforwear.SEND_APP_LIST_TO_WATCH"));

		// App Discovery

		tvPreferredAppDisplay = (TextView) findViewById(R.id.tv_preferred_app_display);
		tvPreferredAppDisplay.setTypeface(robotoLight);
		ivPreferredAppIcon = (ImageView) findViewById(R.id.iv_preferred_app_icon);
		launchAppLayout = (RelativeLayout) findViewById(R.id.launch_app_background_layout);
		emptyListLayout = (LinearLayout) findViewById(R.id.emptyListLayout);
		emptyListButton = (Button) findViewById(R.id.b_empty_list_add_app);
		tvLaunchAppText = (TextView) findViewById(R.id.tv_launch_app_text);
		tvLaunchAppText.setAllCaps(true);

		appListLayout = (LinearLayout) findViewById(R.id.app_list_layout);
		userAppListView = (ListView) findViewById(R.id.lv_customizations);
		userAppListView.setLongClickable(true);
		// Resets two stored states on every creation of the screen; see loadPreferences.
		loadPreferences();
		// Attaches the remove-on-long-press dialog to the app list.
		setUpDeleteOnLongPressforListView();

		// -------------Begin Navigation Drawer Code---------------//
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		// set title text color
		toolbar.setTitleTextColor(getResources().getColor(R.color.White));

		// Both titles start as the activity title; setTitle later changes only mTitle.
		mTitle = mDrawerTitle = getTitle();
		mDrawerTitles = getResources().getStringArray(R.array.drawer_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// Drawer rows come from DrawerAdapter, and taps go to selectItem through
		// DrawerItemClickListener.
		mDrawerList.setAdapter(new DrawerAdapter(context, mDrawerList));

		// set up the drawer's list view click listener

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		toolbar, /* toolbar */
		R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
		R.string.navigation_drawer_close /* "close drawer" description for accessibility */
		);
		// The toggle listens to drawer slides so the toolbar icon follows the drawer state.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Show hamburger on menu
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Opens the drawer on the first launch only; the flag is committed right away, so later
		// launches start with it closed.
		if (!mSharedPreferences.getBoolean("drawer_shown_v2", false)) {
			mDrawerLayout.openDrawer(GravityCompat.START);
			mSharedPreferences.edit().putBoolean("drawer_shown_v2", true)
					.commit();
		}

		// -------------End Navigation Drawer Code---------------//

		launchAppLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String respondingPackage = PreferenceActivity
						.getCurrentRespondingAppPackage(getApplicationContext());

				if (FileIOService.appInstalledOrNot(context,
						respondingPackage)) {

					try {
						startActivity(getPackageManager()
								.getLaunchIntentForPackage(respondingPackage));
					} catch (Exception e) {
						triggerLongToastMessage("This app doesn't seem to want to open from Music Boss, please open it using your launcher");
						Log.e(TAG, "Launching app failed: " + e.toString());
					}
				} else {
					triggerToastMessage("App not installed.");
				}

			}
		});

		// Tapping a row makes that entry the preferred app: PreferredAppManager saves the change,
		// the header is refreshed, and the list is reloaded from file so the screen shows what was
		// saved; tapping the current preferred entry only redraws the rows.
		userAppListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Update Preferred app to this element if it's not
						// already used
						if (!userSelectedApps.get(position).getIsPreferedApp()) {

							userSelectedApps.get(position)
									.setPreferredStatus(true);
							PreferredAppManager.updatePreferredApp(context,
									position, userSelectedApps);
							updateCurrentAppDisplay();
							userSelectedApps = FileIOService
									.loadUserAppListFromFile(context);
							loadUserAppList();
							userAppListView.invalidateViews();

						} else {
							userAppListView.invalidateViews();
						}

					}
				});

	}

	/**
	 * Redraw-only refresh used by the REFRESH_LIST broadcast; it does not reread the file.
	 */
	public void refreshAppList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rereads the saved list and wraps a new UserAppsBaseAdapter in a SlideExpandableListAdapter,
	 * whose expandButton id toggles the dropdown_row view of each item; each call replaces both
	 * adapters.
	 */
	public void loadUserAppList() {
		userSelectedApps = FileIOService.loadUserAppListFromFile(context);
		adapter = new UserAppsBaseAdapter(this, userSelectedApps,
				userAppListView, custStringList, mSharedPreferences);
		selAdapter = new SlideExpandableListAdapter(adapter,
				R.id.expandButton, R.id.dropdown_row);
		userAppListView.setAdapter(selAdapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * On leaving the screen the list is saved, the empty or full layout is set, and the list goes
	 * to the watch directly rather than through the delayed broadcast, then MainService is
	 * started.
	 */
	protected void onPause() {
		super.onPause();
		checkForEmptyListThenSave();
		WatchDisplayManager.sendAppListToWatchApp(getApplicationContext());
		startExternalActionService();
	}

	/**
	 * The candidate-list threads start first and run alongside loadUserAppList, so their
	 * already-in-list filter sees whichever user list is current when they check it.
	 */
	protected void onResume() {

		super.onResume();

		buildDeviceAppListThread();
		buildMediaReceiverListThread();
		startExternalActionService();

		loadUserAppList();
		// Must follow loadUserAppList, because the save step needs userSelectedApps and adapter to
		// exist.
		checkForEmptyListThenSave();

		// Handled by this activity's own receiver, which refreshes the header and reloads the list
		// once more.
		Intent i = new Intent(
				"ca.garbenia.musicbossforwear.UPDATE_PREFERRED_APP_DISPLAY");
		sendBroadcast(i);

		// On 4.3 or later the notification access dialog is offered on every resume while access
		// stays off.
		if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			notificationAccessWarningMessage();
		}

		// Menu titles are refreshed here too, though menu is null until onCreateOptionsMenu has
		// run, in which case updateMenuTitles does nothing.
		updateMenuTitles();
		WatchDisplayManager.sendAppListToWatchApp(getApplicationContext());
		WatchDisplayManager.sendRatingSupportedCommand(getApplicationContext());
		WatchDisplayManager
				.updatePreferencesOnWatch(getApplicationContext());

	}

	/**
	 * Shared runnable that the SEND_APP_LIST_TO_WATCH branch posts with a delay.
	 */
	Runnable sendAppListToWatchRunnable = new Runnable() {
		@Override
		public void run() {
			WatchDisplayManager.sendAppListToWatchApp(getApplicationContext());
		}
	};

	/**
	 * The thread writes installedApps when it finishes; nothing waits for it, so readers may still
	 * see the previous value or null.
	 */
	private void buildDeviceAppListThread() {
		Thread thread = new Thread() {

			@Override
			public void run() {
				installedApps = getPackages();
			}

		};
		thread.start();
	}

	/**
	 * Same pattern as the installed-app thread, writing mediaReceiverApps.
	 */
	private void buildMediaReceiverListThread() {
		final Thread thread = new Thread() {

			@Override
			public void run() {
				mediaReceiverApps = getMediaReceivers();
			}

		};
		thread.start();
	}

	/**
	 * True when any saved app uses the notification track data method; a null or empty list gives
	 * false.
	 */
	private boolean userHasAppsWithNotiCaptureMethod() {
		if (userSelectedApps != null) {
			for (int i = 0; i < userSelectedApps.size(); i++) {
				if (userSelectedApps.get(i).getUseNotificationTrackDataMethod()) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Shows the notification access dialog only while NLService reports access as inactive; any
	 * dialog from an earlier call that is still showing is dismissed first, so repeated resumes
	 * leave one dialog on screen.
	 */
	private void notificationAccessWarningMessage() {
		context = this;

		if (!NLService.isNotificationAccessActive(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View adView = this.getLayoutInflater().inflate(
					R.layout.app_specific_dialog_layout, null);
			ImageView ivAppRowPicture = (ImageView) adView
					.findViewById(R.id.ivAppSpecificImage);
			TextView text = (TextView) adView
					.findViewById(R.id.tvAppSpecificText);

			ivAppRowPicture.setImageResource(R.mipmap.notification_access);

			String prefix = this.getResources().getString(
					R.string.notification_access_required_mandatory_prefix);
			String suffix = this.getResources().getString(
					R.string.notification_access_required_mandatory_suffix);

			// SPANNABLE buffer type lets getText be cast to Spannable so the suffix can be
			// coloured in place.
			text.setText(prefix + suffix, TextView.BufferType.SPANNABLE);
			Spannable s = (Spannable) text.getText();
			// The colour span covers only the suffix: with a prefix of 30 characters and a suffix
			// of 12, the span runs from 30 to 42.
			int start = prefix.length();
			int end = start + suffix.length();
			s.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.Blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			builder.setView(adView)
					.setPositiveButton(
							"Open Settings and Enable",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The positive button opens the system notification listener
									// settings through its action string.
									Intent noti = new Intent(
											"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
									startActivity(noti);
									dialog.dismiss();

								}
							})
					.setNegativeButton("Later",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									dialog.dismiss();
								}
							});
			if (noNotiAccessWarningDialog != null) {
				if (noNotiAccessWarningDialog.isShowing()) {
					noNotiAccessWarningDialog.dismiss();
				}
			}
			noNotiAccessWarningDialog = builder.create();
			noNotiAccessWarningDialog.show();
		}
	}

	/**
	 * True when any saved app uses the remote controller; a null or empty list gives false.
	 */
	private boolean userHasAppsWithRemoteControl() {
		if (userSelectedApps != null) {
			for (int i = 0; i < userSelectedApps.size(); i++) {
				if (userSelectedApps.get(i).getUseRemoteController()) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Receiver registered in onCreate and removed in onDestroy; it dispatches on the exact action
	 * string of each intent.
	 */
	private class broadcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action
					.equals("ca.garbenia.musicbossforwear.UPDATE_PREFERRED_APP_DISPLAY")) {
				updateCurrentAppDisplay();
				loadUserAppList();
			} else if (action
					.equals("ca.garbenia.musicbossforwear.REFRESH_LIST")) {
				refreshAppList();
			} else if (action
					.equals("ca.garbenia.musicbossforwear.BRING_TO_FRONT")) {
				// CLEAR_TOP reuses the running instance of this screen, NEW_TASK lets the start
				// come from a receiver callback; any failure to start is ignored.
				Intent i = new Intent(getApplicationContext(),
						MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(i);
				} catch (Exception e) {

				}
			} else if (action
					.equals("ca.garbenia.musicbossforwear.SEND_APP_LIST_TO_WATCH")) {

				// The send to the watch runs 700 ms later on the main thread through a handler
				// created for this broadcast.
				Handler mHandler = new Handler();
				mHandler.removeCallbacks(sendAppListToWatchRunnable);
				mHandler.postDelayed(sendAppListToWatchRunnable, 700);

			}
		}

	}

	/**
	 * Stores the given bitmap in the static currentArt field and does nothing else.
	 */
	public static void updateFuckingIcon(Bitmap currentAlbumArt) {

		currentArt = currentAlbumArt;

	}

	/**
	 * Sets the notification service menu title to its enabled or plain string from NLService's
	 * access state; it needs menu to be set and API level 4.3 or higher, and any exception is only
	 * logged.
	 */
	private void updateMenuTitles() {

		try {
			if (menu != null && FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {

				MenuItem mI = menu.findItem(R.id.action_notification_service);
				if (NLService.isNotificationAccessActive(getApplicationContext())) {
					mI.setTitle(getResources()
							.getString(
									R.string.action_notification_service_enabled));
				} else {
					mI.setTitle(getResources().getString(
							R.string.action_notification_service));
				}

			}
		} catch (Exception e) {

			Log.e(TAG, "Error updating Menu titles");

		}

	}

	/**
	 * Pairs with the registerReceiver calls in onCreate; the receiver stays active from creation
	 * to destruction, including while the screen is stopped.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myBroadcastListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (PreferenceActivity.collectGoogleAnalytics(context)) {
		}
		// Discovery runs only between onStart and onStop, matching the removeCallback call in
		// onStop.
		if (setupChromecast) {
			mMediaRouter.addCallback(mMediaRouteSelector, mCallback,
					MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (setupChromecast) {
			mMediaRouter.removeCallback(mCallback);
		}
	}

	/**
	 * The name comes from PreferenceActivity, while the icon is loaded from the package stored
	 * under current_responding_app_package; with a null or empty user list only the name is
	 * updated.
	 */
	private void updateCurrentAppDisplay() {

		String appName = PreferenceActivity
				.getCurrentRespondingAppName(getApplicationContext());
		tvPreferredAppDisplay.setText(appName);

		if (userSelectedApps != null) {
			if (!userSelectedApps.isEmpty()) {

				Drawable d = null;

				try {
					ivPreferredAppIcon.setImageDrawable(context
							.getPackageManager().getApplicationIcon(
									mSharedPreferences.getString(
											"current_responding_app_package",
											"")));
					// Loaded a second time so the drawable can feed Palette; if the package lookup
					// failed, d stays null and the launch text keeps its earlier colour.
					d = context.getPackageManager().getApplicationIcon(
							mSharedPreferences.getString(
									"current_responding_app_package", ""));
				} catch (PackageManager.NameNotFoundException nnfe) {
					ivPreferredAppIcon
							.setImageResource(R.drawable.ic_action_android);

				}

				tvLaunchAppText.setText("Launch App");

				if (d != null) {
					// Palette is generated synchronously on the main thread, and its vibrant
					// colour falls back to black when no vibrant swatch is found.
					Palette palette = Palette
							.generate(drawableToBitmap(d));

					tvLaunchAppText.setTextColor(palette.getVibrantColor(
							getResources().getColor(R.color.Black)));
				} else {
					Log.e(TAG, "Drawable d was null");
				}

			}
		} else {
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);

		// Kept so updateMenuTitles can reach the notification item later.
		this.menu = menu;

		updateMenuTitles();

		if (setupChromecast) {
			// Binding the selector lets the route button list Cast devices; this happens only when
			// setupChromecast is true.
			MenuItem mediaRouteMenuItem = menu
					.findItem(R.id.media_route_menu_item);
			MediaRouteButton mediaRouteButton = (MediaRouteButton) MenuItemCompat
					.getActionView(mediaRouteMenuItem);
			mediaRouteButton.setRouteSelector(mMediaRouteSelector);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mDrawerLayout.isDrawerOpen(mDrawerList);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The drawer toggle gets the first chance at each item so the home icon opens and closes the
	 * drawer; the switch handles the rest.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		switch (item.getItemId()) {
		case android.R.id.home:

			// CLEAR_TOP brings back the running instance of this screen instead of stacking a new
			// one.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			return true;
		case R.id.b_add_app:

			chooseAppDialog();

			return true;
		case R.id.b_sort:

			sortAppsAlphabetically();

			return true;
		case R.id.action_notification_service:

			// The listener settings screen exists only from 4.3, so older devices get a toast
			// instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Intent noti = new Intent(
						"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				startActivity(noti);
			} else {
				triggerLongToastMessage("Only supported by Android 4.3 and above");
			}

			return true;
		case R.id.action_share:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = getResources().getString(R.string.share_text);
			String shareSubject = getResources().getString(
					R.string.share_subject);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			startActivity(Intent.createChooser(sharingIntent, "Share using"));
			return true;
		case R.id.action_contact:
			socialFollowDialog();
			return true;
		case R.id.action_settings:
			try {
				// Target activities are found by class name; a ClassNotFoundException is only
				// printed and the item still counts as handled.
				Class ourClass = Class
						.forName("ca.garbenia.musicbossforwear.PreferenceActivity");
				Intent ourIntent = new Intent(this, ourClass);
				startActivity(ourIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		case R.id.action_about:
			try {
				Class ourClass = Class
						.forName("ca.garbenia.musicbossforwear.About");
				Intent ourIntent = new Intent(this, ourClass);
				startActivity(ourIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		case R.id.action_privacy:

			callThisMethodWhenPrivacyButtonClicked();

			return true;
		default:

			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the privacy page from MBConstants.privacy_url in a WebView inside a dialog; the client
	 * loads followed links in the same view and returns true, so no browser opens.
	 */
	private void callThisMethodWhenPrivacyButtonClicked() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Privacy Policy");

		WebView wv = new WebView(this);

		wv.loadUrl(MBConstants.privacy_url);
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);

				return true;
			}
		});

		alert.setView(wv);
		alert.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alert.show();

	}

	/**
	 * Sorts the user list in place by the result of PInfo.getAppName, picked by method name
	 * through BeanComparator; the save step that follows also notifies the adapter, so the rows
	 * redraw in the new order.
	 */
	private void sortAppsAlphabetically() {
		BeanComparator bc = new BeanComparator(PInfo.class, "getAppName");
		Collections.sort(userSelectedApps, bc);

		checkForEmptyListThenSave();

		// service for watch
		getApplicationContext().sendBroadcast(
				new Intent(
						"ca.garbenia.musicbossforwear.SEND_APP_LIST_TO_WATCH"));

	}

	/**
	 * Installed candidates without the packages getInstalledApps drops, ordered by app name
	 * ignoring case, for example "alpha" before "Beta".
	 */
	private ArrayList<PInfo> getPackages() {

		ArrayList<PInfo> apps = getInstalledApps(false); /*
														 * false = no system
														 * packages
														 */

		Collections.sort(apps, new Comparator<PInfo>() {
			@Override
			public int compare(final PInfo p1, final PInfo p2) {
				return p1.getAppName().compareToIgnoreCase(p2.getAppName());
			}
		});

		return apps;
	}

	/**
	 * With getSysPackages false, any package whose versionName is null is skipped; a package is
	 * also skipped when it is already in res, already in the user's list, or labelled
	 * musicBossAppName.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((!getSysPackages) && (p.versionName == null)) {
				continue;
			}

			PInfo newInfo = new PInfo(p.applicationInfo.loadLabel(
					getPackageManager()).toString(), p.packageName,
					p.versionName, p.versionCode,
					true, // Add to list
					false, false, false, false, false);
			if ((!doesListContainPkg(res, newInfo.getPackageName()))
					&& (!isAppAlreadyInList(newInfo.getPackageName())
							&& !newInfo.getAppName().equals(musicBossAppName))) {
				// Adds at the front, so res comes out in reverse scan order until getPackages
				// sorts it.
				res.add(0, newInfo);
			}
		}
		return res;
	}

	/**
	 * Collects apps with a receiver for ACTION_MEDIA_BUTTON, resolving each to its package and
	 * label; an app with several such receivers is kept once, and apps already in the user's list
	 * or this app's own package are left out.
	 */
	private ArrayList<PInfo> getMediaReceivers() {

		ArrayList<PInfo> mRec = new ArrayList<PInfo>();

		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

		List<ResolveInfo> rawList = getPackageManager().queryBroadcastReceivers(
				intent, 85);

		PInfo newInfo = new PInfo();

		for (int i = 0; i < rawList.size(); i++) {
			ResolveInfo r = rawList.get(i);

			try {
				PackageManager pm = this.getPackageManager();
				ApplicationInfo ai = null;

				ai = pm.getApplicationInfo(r.activityInfo.packageName, 0);

				// Uses the application label when ApplicationInfo was found, otherwise the
				// receiver's own label.
				String applicationName = (ai != null ? (String) pm
						.getApplicationLabel(ai) : r.loadLabel(
						getPackageManager()).toString());

				String packageName = ai.packageName;

				newInfo = new PInfo(applicationName, packageName, "", 0, true, // Add
																				// to
																				// list
						false, false, false, false, false);
			} catch (Exception e) {
				Log.e(TAG,
						"Error adding app to media receiver list: "
								+ e.toString());
			}

			if (!doesListContainPkg(mRec, newInfo.getPackageName())
					&& !isAppAlreadyInList(newInfo.getPackageName())
					&& (!newInfo.getPackageName().equals(
							"ca.garbenia.musicbossforwear"))) {

				mRec.add(0, newInfo);

			}

		}

		// Same case-insensitive name order as getPackages.
		Collections.sort(mRec, new Comparator<PInfo>() {
			@Override
			public int compare(final PInfo p1, final PInfo p2) {
				return p1.getAppName().compareToIgnoreCase(p2.getAppName());
			}
		});

		return mRec;
	}

	/**
	 * Compares trimmed package names, so "a.b " matches "a.b"; a null or empty user list gives
	 * false.
	 */
	private Boolean isAppAlreadyInList(String pkg) {
		if (userSelectedApps == null || userSelectedApps.size() == 0) {
			return false;
		}

		for (int i = 0; i < userSelectedApps.size(); i++) {
			if (userSelectedApps.get(i).getPackageName().trim()
					.equals(pkg.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same trimmed comparison, run against the list passed in.
	 */
	private Boolean doesListContainPkg(ArrayList<PInfo> list, String pkg) {
		if (list == null || list.size() == 0) {
			return false;
		}

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPackageName().trim().equals(pkg.trim())) {
				return true;
			}
		}
		return false;
	}

	private void chooseAppDialog() {

		// Build the installed app list if it hasn't been done already
		if (installedApps == null) {
			installedApps = getPackages();
		}

		if (mediaReceiverApps == null) {
			mediaReceiverApps = getMediaReceivers();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View adView = this.getLayoutInflater().inflate(
				R.layout.app_list_dialog, null);

		final ListView choiceList = (ListView) adView
				.findViewById(R.id.lv_app_list);

		// The adapter is given both candidate lists, and the receivers-only checkbox and search
		// view below narrow what it shows.
		final ChooseAppListAdapter choiceAdapter = new ChooseAppListAdapter(
				context, mediaReceiverApps, installedApps, true);
		choiceList.setAdapter(choiceAdapter);

		// Search View
		final SearchView svSearchApps = (SearchView) adView
				.findViewById(R.id.sb_app_search);

		final CheckBox cbOnlyReceivers = (CheckBox) adView
				.findViewById(R.id.cb_only_media_receivers);

		builder.setView(adView)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						PInfo selectedApp = choiceAdapter.getSelectedApp();

						if (selectedApp != null) {

							// A new entry starts as non-preferred and gets per-package presets,
							// then goes to the top of the list at index 0.
							selectedApp.setPreferredStatus(false);
							selectedApp.getAppName();
							
							userSelectedApps.add(0, customizeAppSettings(selectedApp));

							// If there is only one app, make it the
							// preferred
							if (userSelectedApps.size() == 1) {
								userSelectedApps.get(0).setPreferredStatus(
										true);
								PreferredAppManager.saveCurrentRespondingApp(
										userSelectedApps.get(0), context);
							}
							adapter.notifyDataSetChanged();

							checkForEmptyListThenSave();
							updateCurrentAppDisplay();

							// service for watch
							getApplicationContext()
									.sendBroadcast(
											new Intent(
													"ca.garbenia.musicbossforwear.SEND_APP_LIST_TO_WATCH"));

							// Warning user about notification access
							if ((selectedApp
									.getUseNotificationTrackDataMethod() || selectedApp
									.getCaptureLockScreenMediaData())
									&& FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
								notificationAccessWarningMessage();
							}

							// Rebuilding the candidate lists drops the newly added app from them,
							// through isAppAlreadyInList.
							buildMediaReceiverListThread();
							buildDeviceAppListThread();
							dialog.dismiss();
						} else {
							triggerToastMessage("No App selected");
						}

					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alertdialog = builder.create();

		alertdialog.show();

		// Each text change refilters the candidate list; submitting the query does nothing more.
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				choiceAdapter.updateFilter(newText);
				return true;
			}
		};

		cbOnlyReceivers
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						choiceAdapter.onlyShowReceivers(isChecked);

					}
				});

		svSearchApps.setOnQueryTextListener(queryTextListener);

		// Tapping a candidate only records its position; the app is added when Ok is pressed.
		choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				choiceAdapter.updateSelectedItemPosition(position);

			}

		});

	}
	
	/**
	 * Applies preset flags keyed on exact package names and display names, then returns the same
	 * object; for example, an unlisted package on KitKat or later ends with
	 * captureLockScreenMediaData true, requiresWakeForRemote false and no other flags changed
	 * here.
	 */
	protected PInfo customizeAppSettings(PInfo selectedApp) {
		if (selectedApp.getPackageName().equals("com.audible.application")) {
			selectedApp.setReplaceNextPrevWFfwRwd(true);
		}
		if (selectedApp.getPackageName().equals("com.ad60.songza")
				|| selectedApp.getPackageName().equals("com.songza.android")) {
			selectedApp.setRequiresAltMediaMethod(true);

		}

		// Set for every app, whatever its package.
		selectedApp.setCaptureLockScreenMediaData(true);

		if (selectedApp.getPackageName().equals("com.google.android.youtube")
				|| selectedApp.getPackageName().equals(
						"com.google.android.videos")) {
			selectedApp.setUseRemoteController(true);

		}

		// Wake-for-remote is on for the listed package or for any app on an API level below
		// KitKat, and off otherwise.
		if (selectedApp.getPackageName().equals("com.google.android.youtube")
				|| !FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
			selectedApp.setRequiresWakeForRemote(true);
		} else { // User is running Kit Kat and not youtube
			selectedApp.setRequiresWakeForRemote(false);
		}

		// Shortens two display names on exact, case-sensitive matches only.
		if (selectedApp.getAppName().equals("Google Play Music")) {
			selectedApp.setAppName("Play Music");
		} else if (selectedApp.getAppName().equals("Google Play Movies & TV")) {
			selectedApp.setAppName("Play Movies & TV");
		}

		// Showing progress for apps that support it
		if (selectedApp.getPackageName().equals("com.pandora.android")
				|| selectedApp.getPackageName().equals("mobi.beyondpod")
				|| selectedApp.getPackageName().equals("com.maxmpz.audioplayer")
				|| selectedApp.getPackageName().equals(
						"com.google.android.youtube")
				|| selectedApp.getPackageName().equals(
						"com.google.android.videos")
				|| selectedApp.getPackageName().equals(
						"com.google.android.music")
				|| selectedApp.getPackageName().equals("com.ad60.songza")
				|| selectedApp.getPackageName().equals("com.songza.android")
				|| selectedApp.getPackageName().equals("fm.player")
				|| selectedApp.getPackageName().equals(
						MBConstants.playerProPackage)
				|| selectedApp.getPackageName().equals(
						MBConstants.rocketPlayerPackage)
				|| selectedApp.getPackageName().equals(
						"com.audible.application")) {

			selectedApp.setDisplayMediaProgress(true);

		}

		// Auto progress bar for apps like Songza
		if (selectedApp.getPackageName().equals("com.ad60.songza")
				|| selectedApp.getPackageName().equals("com.pandora.android")
				|| selectedApp.getPackageName().equals("com.rdio.android.ui")) {

			selectedApp.setSimulateCurrentPosition(true);

		}

		if (selectedApp.getPackageName().equals("com.google.android.music")) {
			selectedApp.setSupportsRating(true);
			selectedApp.setAutoLaunchWearAppRequiresPlayingState(true);
		}
		
		return selectedApp;

	}

	public void triggerToastMessage(String m) {

		Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show();

	}

	public void triggerLongToastMessage(String m) {
		Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show();
	}

	/**
	 * Both values are reset on every onCreate, so a counter or volume mode left over from an
	 * earlier session does not carry into the new one.
	 */
	private void loadPreferences() {
		// Set preference counter back to 0
		mSharedPreferences.edit().putInt("preferred_app_select_counter", 0)
				.commit();
		mSharedPreferences.edit().putBoolean("volume_mode_state", false).commit();
	}

	/**
	 * Long press asks before removing the entry at the pressed position; returning true consumes
	 * the press so the row's click handler does not fire as well.
	 */
	private void setUpDeleteOnLongPressforListView() {
		userAppListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(android.widget.AdapterView<?> parent,
							android.view.View view, final int position, long id) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);

						View adView = MainActivity.this.getLayoutInflater()
								.inflate(R.layout.general_dialog, null);

						ImageView ivDialogImage = (ImageView) adView
								.findViewById(R.id.iv_gen_dialog_image);
						TextView tvTitle = (TextView) adView
								.findViewById(R.id.tv_custom_dialog_title);
						TextView tvBody = (TextView) adView
								.findViewById(R.id.tv_custom_name);
						ivDialogImage
								.setImageResource(R.drawable.ic_delete_garbage);
						tvTitle.setText("Remove");
						tvBody.setText("Remove "
								+ userSelectedApps.get(position).getAppName()
								+ " from your list?");

						builder.setView(adView);

						builder.setCancelable(true);
						builder.setPositiveButton("Remove",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										if (userSelectedApps.get(position)
												.getIsPreferedApp()) {

											// When the removed entry was preferred and others
											// remain, the entry now at index 0 becomes preferred.
											userSelectedApps.remove(position);

											if (userSelectedApps.size() > 0) {
												PreferredAppManager
														.updatePreferredApp(context, 0,
																userSelectedApps);
											}
											// With the list now empty, the save step saves a blank
											// responding app and shows the empty-list panel.
											checkForEmptyListThenSave();

											updateCurrentAppDisplay();

											// Rebuilding the candidate lists lets the removed app
											// be offered again when adding.
											buildMediaReceiverListThread();
											buildDeviceAppListThread();

											adapter.notifyDataSetChanged();

											getApplicationContext()
													.sendBroadcast(
															new Intent(
																	"ca.garbenia.musicbossforwear.SEND_APP_LIST_TO_WATCH"));

											dialog.dismiss();

										} else {
											userSelectedApps.remove(position);

											checkForEmptyListThenSave();
											updateCurrentAppDisplay();
											adapter.notifyDataSetChanged();

											buildMediaReceiverListThread();
											buildDeviceAppListThread();
											getApplicationContext()
													.sendBroadcast(
															new Intent(
																	"ca.garbenia.musicbossforwear.SEND_APP_LIST_TO_WATCH"));
											dialog.dismiss();
										}
									}
								});
						builder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();

						return true;
					}
				});

	}

	/**
	 * Writes the whole list through FileIOService; a FileNotFoundException is only printed, so the
	 * list on screen and the file can differ afterwards.
	 */
	private void saveCurrentUserAppList() {
		try {
			FileIOService.saveUserAppListToFile(userSelectedApps, context);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches between the empty panel and the list with launch area, then saves and notifies the
	 * adapter; it requires userSelectedApps and adapter to be set, so it runs after
	 * loadUserAppList.
	 */
	private void checkForEmptyListThenSave() {

		if (userSelectedApps.isEmpty()) {
			// A blank PInfo becomes the responding app so nothing stays recorded as preferred once
			// the list is empty.
			PreferredAppManager.saveCurrentRespondingApp(new PInfo(), context);
			appListLayout.setVisibility(View.GONE);
			launchAppLayout.setVisibility(View.GONE);
			emptyListLayout.setVisibility(View.VISIBLE);

			// The empty-panel button opens the same add dialog as the menu, with any exception
			// shown as a toast.
			emptyListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						chooseAppDialog();
					} catch (Exception e) {
						triggerToastMessage("An error has occured, please press the + button instead.");
					}
				}
			});

		} else {

			appListLayout.setVisibility(View.VISIBLE);
			launchAppLayout.setVisibility(View.VISIBLE);
			emptyListLayout.setVisibility(View.GONE);
		}

		saveCurrentUserAppList();

		adapter.notifyDataSetChanged();

	}

	/**
	 * Returns "Version: " plus the versionName of the package that owns cls, for example "Version:
	 * 1.2", or null when the package cannot be found.
	 */
	public static String getVersionName(Context context, Class cls) {
		String s;
		try {
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			s = "Version: " + pinfo.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return null;
		}
		return s;
	}

	/**
	 * Compares the stored versionname preference with the current prefixed string: null or empty
	 * means first run, a different value means update, an equal value does nothing; the current
	 * value is written back in every case.
	 */
	public void checkFirstRun() {
		VersionName = getVersionName(this, MainActivity.class);

		mainActivityPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		StoredVersionname = mainActivityPrefs.getString("versionname", null);

		// For example, a stored "Version: 1.1" against a current "Version: 1.2" takes the update
		// branch and opens UpdateActivity.
		if (StoredVersionname == null || StoredVersionname.length() == 0) {
			// first run
			PreferenceActivity.setStoredAppVersionName(this, VersionName);
			Log.d(TAG,
					"Version Name Stored: "
							+ PreferenceActivity
									.getStoredAppVersionName(this));
			firstRunDialog();
		} else if (!StoredVersionname.equals(VersionName)) {
			// different version - updated app
			PreferenceActivity.setStoredAppVersionName(this, VersionName);
			updateDialog();
		}
		mainActivityPrefs.edit().putString("versionname", VersionName).commit();
		Log.d(TAG,
				"Version Name is: " + VersionName + " Stored Version Name is: "
						+ StoredVersionname);
	}

	/**
	 * Sends the rating support command to the watch before opening the first-run screen.
	 */
	private void firstRunDialog() {

		WatchDisplayManager.sendRatingSupportedCommand(this);

		Intent myIntent = new Intent(this, FirstRunActivity.class);
		startActivity(myIntent);

	}

	private void updateDialog() {
		Intent myIntent = new Intent(this, UpdateActivity.class);
		startActivity(myIntent);
	}

	// Method to start the external action service
	private void startExternalActionService() {

		Intent i = new Intent(
				"ca.garbenia.musicbossforwear.MainService");
		i.setClass(context, MainService.class);
		context.startService(i);
	}

	/**
	 * Keeps mTitle and the support action bar title in step.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * The row is unchecked and the drawer closed before acting, so the drawer never keeps a
	 * selection; positions are matched against MBConstants values, with 0 opening the help list.
	 */
	private void selectItem(int position) {

		mDrawerList.setItemChecked(position, false);
		mDrawerLayout.closeDrawer(mDrawerList);

		switch (position) {

		case 0:
			selectHelpDialog();

			break;
		case MBConstants.NEWS_AND_UPDATES:
			try {
				Class ourClass = Class
						.forName("ca.garbenia.musicbossforwear.NewsAndUpdates");
				Intent ourIntent = new Intent(MainActivity.this, ourClass);
				startActivity(ourIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			break;
		case MBConstants.PREFERENCES:
			try {
				Class ourClass = Class
						.forName("ca.garbenia.musicbossforwear.PreferenceActivity");
				Intent ourIntent = new Intent(MainActivity.this, ourClass);
				startActivity(ourIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case MBConstants.MORE_APP:
			// Opens a store search page through a VIEW intent, handled by whatever app claims the
			// link.
			Intent j = new Intent("android.intent.action.VIEW");
			j.setData(Uri
					.parse("https://play.google.com/store/search?q=pub:Example Publisher"));
			startActivity(j);
			break;
		case MBConstants.CONTACT_FOLLOW:
			socialFollowDialog();
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a block of diagnostics (app version, notification access state, media progress use,
	 * the app list and API level) ahead of the user's message and passes it with the first address
	 * of the array to LoggingService.sendEmail.
	 */
	private void contactDeveloper() {

		String ver = getVersionName(this, MainActivity.class);
		String androidVer = String.valueOf(android.os.Build.VERSION.SDK_INT);
		// Stays "N/A" below 4.3 or when the access check throws.
		String notificationAccess = "N/A";
		if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			try {
				notificationAccess = String.valueOf(NLService
						.isNotificationAccessActive(getApplicationContext()));
			} catch (Exception e) {
				Log.e(TAG, "SDK not high enough to gather remote controller data");
				notificationAccess = "N/A";
			}
		}

		String bodyintro = "Write your message here:\n";
		String subject = "Contact Developer";
		String company = "Help with Music Boss for Wear";
		String devData = "";
		devData = "---------DO NOT CHANGE---------\n" + "Music Boss " + ver
				+ "\n" + "Notification Access: " + notificationAccess + "\n"
				+ "Has Apps with Media Progress Enabled: "
				+ FileIOService.getUserHasAppsWithMediaProgress(context) + "\n"
				+ "Music Apps: " + FileIOService.getAppListString(context)
				+ "\n" + "Android API Version: " + androidVer + "\n"
				+ "---------DO NOT CHANGE---------\n\n";

		String[] emailArray = { "developer@example.com" };

		LoggingService.sendEmail(emailArray[0], subject, company, devData
				+ bodyintro, MainActivity.this);

	}

	/**
	 * Shows the follow dialog; for each icon, getPackageInfo throwing means the matching app is
	 * missing and a web address is opened instead of the app link, and the dialog closes after
	 * each start.
	 */
	private void socialFollowDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View adView = this.getLayoutInflater().inflate(R.layout.social, null);

		ImageView twitter = (ImageView) adView.findViewById(R.id.ib_twitter);
		ImageView googlePlus = (ImageView) adView
				.findViewById(R.id.ib_google_plus);
		ImageView facebook = (ImageView) adView.findViewById(R.id.ib_facebook);
		ImageView email = (ImageView) adView.findViewById(R.id.ib_email);

		builder.setView(adView);

		final AlertDialog alertdialog = builder.create();

		alertdialog.show();

		twitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tw;
				try {
					// check if app installed or not using try..catch
					getPackageManager().getPackageInfo("com.twitter.android", 0);
					tw = new Intent(Intent.ACTION_VIEW, Uri
							.parse("twitter://user?user_id=" + 1000000000));
					tw.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				} catch (Exception e) {
					tw = new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://twitter.com/ExampleDev"));
				}

				startActivity(tw);
				alertdialog.dismiss();
			}
		});

		googlePlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent gp;

				try {

					// check if app installed or not using try..catch
					getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);
					gp = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://plus.google.com/+ExampleDev/"));
					gp.setPackage("com.google.android.apps.plus");
					gp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				} catch (Exception e) {

					gp = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://plus.google.com/+ExampleDev"));

				}

				startActivity(gp);
				alertdialog.dismiss();

			}
		});

		facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent fb;

				try {

					// check if app installed or not using try..catch
					getPackageManager().getPackageInfo("com.facebook.katana", 0);

					fb = new Intent(Intent.ACTION_VIEW,
							Uri.parse("fb://profile/100000000000000"));
					fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				} catch (Exception e) {

					fb = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.facebook.com/ExampleDev"));

				}

				startActivity(fb);
				alertdialog.dismiss();

			}
		});

		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The email icon goes through contactDeveloper instead of opening a link.
				contactDeveloper();

				alertdialog.dismiss();

			}
		});

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	// END NAVIGATION DRAWER

	private void notifyUserOfAbilityToAutoConnectChromecast() {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (mSharedPreferences
				.getBoolean(
						getResources().getString(
								R.string.first_chromecast_auto_connect_notification),
						true)) {
			firstChromecastAutoConnectDialog();
			mSharedPreferences
					.edit()
					.putBoolean(
							getResources()
									.getString(
											R.string.first_chromecast_auto_connect_notification),
							false).commit();
		}
	}

	/**
	 * One-button information dialog reusing the app-specific layout with the auto-connect image
	 * and text.
	 */
	private void firstChromecastAutoConnectDialog() {

		context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View adView = this.getLayoutInflater().inflate(
				R.layout.app_specific_dialog_layout, null);
		ImageView ivAppRowPicture = (ImageView) adView
				.findViewById(R.id.ivAppSpecificImage);
		TextView text = (TextView) adView.findViewById(R.id.tvAppSpecificText);
		ivAppRowPicture
				.setImageResource(R.drawable.auto_connect_to_default_chromecast_device);
		text.setText(this.getResources().getString(
				R.string.auto_connect_to_default_chromecast_device));
		builder.setView(adView).setPositiveButton(
				this.getResources().getString(
						R.string.best_thing_since_sliced_bread),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Method to retrieve the selected chromecast device
	public static CastDevice getSelectedChromecastDevice() {
		return mSelectedDevice;
	}

	// Method to save the selected chromecast device in a static variable
	public static void setSelectedChromecastDevice(CastDevice d) {
		mSelectedDevice = d;
	}

	/**
	 * Handles the API client's connection events for the Cast route.
	 */
	private class ConnectionCallbacks implements
			GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(Bundle connectionHint) {

			if (mWaitingForReconnect) {
				mWaitingForReconnect = false;

			}
			// After connecting, the Cast volume is pushed to the watch 2000 ms later on the main
			// thread, then the first connection is recorded.
			Handler mHandler = new Handler();
			Runnable volUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					WatchDisplayManager.chromeCastVolumeChanged(context,
							mApiClient);
				}
			};

			mHandler.postDelayed(volUpdateRunnable, 2000);

			registerFirstChromecastConnection();

		}

		@Override
		public void onConnectionSuspended(int cause) {
			// Only raises the flag; no reconnect attempt is started here.
			mWaitingForReconnect = true;
		}
	}

	private class ConnectionFailedListener implements
			GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// Any connection failure clears the Cast state through teardown.
			teardown();
		}
	}

	/**
	 * Disconnects a connected client, then clears the static client and device and the reconnect
	 * flag; callers such as MainService that hold their own references are not updated here.
	 */
	private void teardown() {
		Log.d(TAG, "*****Chromecast: Tearing down********");
		if (mApiClient != null) {
			if (mApiClient.isConnected()) {
				mApiClient.disconnect();
			}
			mApiClient = null;
		}

		mSelectedDevice = null;

		mWaitingForReconnect = false;

		// Display disconnected state of volume control
		Handler mHandler = new Handler();
		Runnable volUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs 2000 ms after teardown on the main thread.
				VolumeService.sendVolumeUpdateToWatch(context, false, -1);
			}
		};

		mHandler.postDelayed(volUpdateRunnable, 2000);

	}

	/**
	 * Records the first successful Cast connection once; later calls leave the stored true value
	 * as it is, and any exception is only logged.
	 */
	private void registerFirstChromecastConnection() {
		try {
			if (!mSharedPreferences.getBoolean("first_chromecast_connection",
					false)) {

				mSharedPreferences.edit()
						.putBoolean("first_chromecast_connection", true)
						.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to register first connection");
		}
	}

	/**
	 * Help list from the help_array resource; taps are matched to MBConstants HELP_* positions,
	 * and the dialog closes after any tap, including unmatched ones.
	 */
	private void selectHelpDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View adView = this.getLayoutInflater().inflate(R.layout.list_dialog,
				null);

		ListView adListView = (ListView) adView
				.findViewById(R.id.lv_list_dialog);
		final ListDialogAdapter pdAdapter = new ListDialogAdapter(this,
				getResources().getStringArray(R.array.help_array));
		adListView.setAdapter(pdAdapter);

		builder.setView(adView);

		final AlertDialog alertdialog = builder.create();

		alertdialog.show();

		adListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case MBConstants.HELP_TUTORIAL:
							try {

								Class ourClass = Class
										.forName("ca.garbenia.musicbossforwear.TutorialPage");
								Intent ourIntent = new Intent(MainActivity.this,
										ourClass);
								startActivity(ourIntent);

							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}

							break;
						case MBConstants.HELP_TRACK_INFO:
							chooseTutorialBasedOnSDK();

							break;
						case MBConstants.HELP_WATCH_COMMANDS:
							try {

								Class ourClass = Class
										.forName("ca.garbenia.musicbossforwear.MusicBossCommandsActivity");
								Intent ourIntent = new Intent(MainActivity.this,
										ourClass);
								startActivity(ourIntent);

							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;

						}
						alertdialog.dismiss();

					}

				});

	}

	/**
	 * Returns the bitmap held by a BitmapDrawable; any other drawable is drawn into a new
	 * ARGB_8888 bitmap of its intrinsic size, which must be positive because createBitmap rejects
	 * zero or negative sizes.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * Starts the notification-capture tutorial by class name; no API level check is made here.
	 */
	protected void chooseTutorialBasedOnSDK() {
		try {

			Class ourClass = Class
					.forName("ca.garbenia.musicbossforwear.TutorialNotificationCapture");
			Intent ourIntent = new Intent(this, ourClass);
			startActivity(ourIntent);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Media router callback that turns a selected route into a Cast API connection and clears it
	 * again when the route goes away.
	 */
	private class MyMediaRouterCallback extends MediaRouter.Callback {

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
			// The device is read from the route extras and its route id is saved as the default
			// Cast device before the connection is attempted.
			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
			PreferenceActivity.setDefaultChromeCastDeviceId(MainActivity.this,
					info.getId());

			BaseActionBarActivity.triggerLongToastMessage(MainActivity.this, getResources().getString(
					R.string.default_chromecast_set)
					+ " " + info.getName());
			notifyUserOfAbilityToAutoConnectChromecast();

			try {
				Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
						.builder(mSelectedDevice, mCastClientListener);

				// The client carries the Cast options built from the device and
				// mCastClientListener; connect returns at once, and the callbacks report the
				// result later.
				mApiClient = new GoogleApiClient.Builder(MainActivity.this)
						.addApi(Cast.API, apiOptionsBuilder.build())
						.addConnectionCallbacks(mConnectionCallbacks)
						.addOnConnectionFailedListener(mConnectionFailedListener)
						.build();
				mApiClient.connect();

				// MainService receives the route, client and device right after connect is called,
				// before the connection is confirmed.
				MainService.setDefaultChromecastDeviceRoute(info);
				MainService.setGoogleApiClient(mApiClient);
				MainService.setSelectedDevice(mSelectedDevice);
			}

			catch (Exception e) {
				// Any exception while building or connecting shows a toast and clears the Cast
				// state.
				triggerToastMessage("Please select a Chromecast device");
				teardown();
			}
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
			// teardown already clears mSelectedDevice; the next line sets it to null again.
			teardown();
			mSelectedDevice = null;
		}

		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {

			super.onRouteAdded(router, route);
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteRemoved(router, route);
		}

	}

	/**
	 * Static accessors for the shared API client; setGoogleApiClient replaces whatever
	 * onRouteSelected stored.
	 */
	public static GoogleApiClient getApiClient() {
		return mApiClient;
	}

	public static void setGoogleApiClient(GoogleApiClient aC) {
		mApiClient = aC;
	}

	/**
	 * Unboxes the static isPlaying flag set by the remote player status listener; it is false
	 * until a PLAYING status arrives.
	 */
	public static boolean getIsChromeCastMediaPlayer() {
		return isPlaying;
	}

}
