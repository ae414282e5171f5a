/*
 * Builds one settings row per app in a shared list of PInfo records for a ListView, and turns each
 * row control into a change on that app's record. getView inflates a fresh row, shows or hides
 * controls by OS level and by the record's own flags, and fills them from the record's getters.
 * Only after that does it attach listeners. Most listeners then follow one path: set the flag on
 * the record, write the whole list to file, and re-save the record when its package is the one
 * currently responding. Some toggles also open a notification-access prompt, a help message, or a
 * web page inside a dialog, and choosing the preferred app broadcasts an update and redraws every
 * row.
 */
package ca.garbenia.musicbossforwear;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class UserAppsBaseAdapter extends BaseAdapter {
  /**
   * Used for assets, resources, the package manager, dialogs, toasts, broadcasts and starting
   * activities, so every helper below depends on it.
   */
  Context context;
  /**
   * Shared list that the listeners change in place by position and save whole to file each time;
   * getCount, getItem and getView all index into it, so positions must match the list's current
   * order.
   */
  ArrayList<PInfo> userApps;
  private LayoutInflater inflater;
  SharedPreferences mSharedPreferences;
  List<String> custStringList;
  private static final String TAG = "UserAppsBaseAdapter";
  /**
   * Held so listeners can call invalidateViews after a change that affects other rows or the row's
   * own layout.
   */
  private ListView userAppListView;

  /**
   * Stores references only; the list and ListView are shared with the caller, so changes made here
   * are visible to it and the reverse.
   */
  UserAppsBaseAdapter(Context context, ArrayList<PInfo> userApps, ListView userapplistview, List<String> custStringList, SharedPreferences sP) {
    this.context = context;
    this.userApps = userApps;
    inflater = LayoutInflater.from(context);
    this.userAppListView = userapplistview;
    this.mSharedPreferences = sP;
    this.custStringList = custStringList;
  }

  public int getCount() {
    return userApps.size();
  }

  public Object getItem(int position) {
    return userApps.get(position);
  }

  /**
   * The id is just the position, so it changes when the list is reordered and does not identify an
   * app.
   */
  public long getItemId(int position) {
    return position;
  }

  /**
   * Inflates a new row on every call instead of reusing the recycled view, so each row gets fresh
   * listeners that capture this position. Controls are checked from the record before any listener
   * is attached, so filling the row never triggers a save.
   */
  public View getView(final int position, View view, ViewGroup view_group) {
    View rowView = inflater.inflate(R.layout.user_app_row, view_group, false);
    // Only the light face is applied, to the app name; the bold and regular faces are loaded and
    // their results dropped.
    Typeface roboto_lt = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Light.ttf");
    Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Bold.ttf");
    Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Regular.ttf");

    TextView appName = (TextView) rowView.findViewById(R.id.tv_customization_name);
    appName.setTypeface(roboto_lt);
    RadioButton swSelectedApp = (RadioButton) rowView.findViewById(R.id.rb_current_customization);
    CheckBox cbReplaceNextPrevWFfwRwd = (CheckBox)rowView.findViewById(R.id.cbReplaceNextPrevWFfwRwd);
    ImageButton ibAppSpecificHelp = (ImageButton) rowView.findViewById(R.id.ibAppSpecificInformation);
    CheckBox cbAltMedCmd = (CheckBox) rowView.findViewById(R.id.cb_alt_media_commands);
    CheckBox cbRemoteController = (CheckBox) rowView.findViewById(R.id.cb_remote_controller);
    CheckBox cbWakeForRemote = (CheckBox) rowView.findViewById(R.id.cbWakeForRemote);
    ImageView ivIcon = (ImageView) rowView.findViewById(R.id.iv_app_row_icon);
    ImageButton ibProgressWarning = (ImageButton) rowView.findViewById(R.id.ib_progress_warning);
    RelativeLayout layoutWakeForRemote = (RelativeLayout) rowView.findViewById(R.id.wakeForRemoteAbout);
    RelativeLayout layoutSyncOnResume = (RelativeLayout) rowView.findViewById(R.id.layoutSyncOnResume);
    ImageButton ibWakeForRemoteHelp = (ImageButton) rowView.findViewById(R.id.ib_about_wake);
    ImageButton ibSyncOnResumeHelp = (ImageButton) rowView.findViewById(R.id.ib_about_sync_on_resume);
    LinearLayout progressLayout = (LinearLayout)rowView.findViewById(R.id.ProgressLayout);

    ArrayAdapter<String> custAdapter = new ArrayAdapter<String>(this.context,
            android.R.layout.simple_spinner_item, this.custStringList);
    custAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    CheckBox cbRequNotiTrackData = (CheckBox) rowView.findViewById(R.id.cb_requires_noti_track_method);
    CheckBox cbAltVolume = (CheckBox) rowView.findViewById(R.id.cb_alt_volume);
    CheckBox cbMediaProgress = (CheckBox) rowView.findViewById(R.id.cbDisplayMediaProgress);
    CheckBox cbSimulatePosition = (CheckBox) rowView.findViewById(R.id.cbSimulateProgress);
    CheckBox cbCaptureLockScreenData = (CheckBox)rowView.findViewById(R.id.cb_capture_lockscreen_media_data);
    CheckBox cbAutoConnectToChromecast = (CheckBox)rowView.findViewById(R.id.cb_auto_connect_to_chromecast);
    LinearLayout cbRatingLayout = (LinearLayout)rowView.findViewById(R.id.rating_row);
    CheckBox cbRating = (CheckBox)rowView.findViewById(R.id.cb_rating);
    ImageButton ibRatingWarning = (ImageButton)rowView.findViewById(R.id.ib_rating_warning);
    CheckBox cbAutoLaunchWearApp = (CheckBox)rowView.findViewById(R.id.cb_launch_wear_app_when_media_plays);
    CheckBox cbAutoLaunchWearAppRequiresPlayingState = (CheckBox)rowView.findViewById(R.id.cb_launch_wear_app_when_media_plays_requires_playing_state);


    custAdapter.setNotifyOnChange(true);

    // These controls are always shown; the lock-screen capture, progress layout and rating row
    // below depend on the OS level instead.
    swSelectedApp.setVisibility(View.VISIBLE);
    cbReplaceNextPrevWFfwRwd.setVisibility(View.VISIBLE);
    ibAppSpecificHelp.setVisibility(View.VISIBLE);
    cbAltMedCmd.setVisibility(View.VISIBLE);
    cbMediaProgress.setVisibility(View.VISIBLE);

    if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)){
      //If android sdk version is >= 18, add lock screen capture and display media progress.
      cbCaptureLockScreenData.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.VISIBLE);
    }else{
      //Else hide them
      cbCaptureLockScreenData.setVisibility(View.GONE);
      progressLayout.setVisibility(View.GONE);
    }
    
    // The rating option is shown only from API 19 (KitKat) up.
    if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
      cbRatingLayout.setVisibility(View.VISIBLE);
    }else{
      cbRatingLayout.setVisibility(View.GONE);
    }

    ivIcon.setVisibility(View.VISIBLE);
    // The icon is looked up by package name; if the package is no longer installed, a generic
    // Android icon is shown so the row still renders.
    try {
      ivIcon.setImageDrawable(this.context.getPackageManager()
              .getApplicationIcon(userApps.get(position).getPackageName()));
    } catch (PackageManager.NameNotFoundException e) {
      ivIcon.setImageResource(R.drawable.ic_action_android);
    }
    appName.setText(userApps.get(position).getAppName());
    swSelectedApp.setChecked(userApps.get(position).getIsPreferedApp());
    cbReplaceNextPrevWFfwRwd.setChecked(userApps.get(position).getReplaceNextPrevWFfwRwd());
    cbAltMedCmd.setChecked(userApps.get(position).getRequiresAltMediaMethod());
    cbRequNotiTrackData.setChecked(userApps.get(position).getUseNotificationTrackDataMethod());
    cbAltVolume.setChecked(userApps.get(position).getEmulateHWVolume());
    cbRemoteController.setChecked(userApps.get(position).getUseRemoteController());
    cbWakeForRemote.setChecked(userApps.get(position).getRequiresWakeForRemote());
    cbMediaProgress.setChecked(userApps.get(position).getDisplayMediaProgress());
    cbSimulatePosition.setChecked(userApps.get(position).getSimulateCurrentPosition());
    cbCaptureLockScreenData.setChecked(userApps.get(position).getCaptureLockScreenMediaData());
    cbAutoConnectToChromecast.setChecked(userApps.get(position).getAutoConnectToChromecast());
    cbRating.setChecked(userApps.get(position).getSupportsRating());
    cbAutoLaunchWearApp.setChecked(userApps.get(position).getAutoLaunchWearApp());
    cbAutoLaunchWearAppRequiresPlayingState.setChecked(userApps.get(position).getAutoLaunchWearAppRequiresPlayingState());
    // The second auto-launch option only makes sense with auto-launch on, so it starts disabled
    // whenever auto-launch is off, and the auto-launch listener keeps it in step.
    cbAutoLaunchWearAppRequiresPlayingState.setEnabled(userApps.get(position).getAutoLaunchWearApp());

    // The wake option is shown only for apps that use the remote controller; the
    // cbRemoteController listener toggles the same layout later.
    if (userApps.get(position).getUseRemoteController()){
      layoutWakeForRemote.setVisibility(View.VISIBLE);
    }else{
      layoutWakeForRemote.setVisibility(View.GONE);
    }

    if (userApps.get(position).getDisplayMediaProgress()){
      layoutSyncOnResume.setVisibility(View.VISIBLE);
    }else{
      layoutSyncOnResume.setVisibility(View.GONE);
    }

    // Remote-controller mode and the alternative media command method exclude each other in the
    // UI: with the remote controller on, the alt-command box is greyed out but keeps its checked
    // state.
    if (userApps.get(position).getUseRemoteController()){
      cbAltMedCmd.setEnabled(false);
    }else{
      cbAltMedCmd.setEnabled(true);
    }

    // Only one hard-coded package gets the app-specific help button; passing useMsg false makes
    // specificAppSettingsDialog choose its text by package name, so "nothing" is never shown.
    if (userApps.get(position).getPackageName().equals("com.audible.application")) {
      ibAppSpecificHelp.setVisibility(View.VISIBLE);
      ibAppSpecificHelp.setEnabled(true);
      ibAppSpecificHelp.setOnClickListener(
          new View.OnClickListener() {
            public void onClick(View v) {
                specificAppSettingsDialog(userApps.get(position).getPackageName(),false, "nothing");
              }
            }
      );
    } else {
      ibAppSpecificHelp.setVisibility(View.GONE);
      ibAppSpecificHelp.setEnabled(false);
    }

    // Fires on any change, so the toast appears even when the app was already preferred. Only a
    // non-preferred app is promoted: PreferredAppManager receives the position and the whole list
    // to update, a broadcast tells other screens to refresh, and invalidateViews rebinds every row
    // so the previous preferred app's radio button is cleared.
    swSelectedApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        triggerToastMessage("You are now controlling " + userApps.get(position).getAppName());
        if (!userApps.get(position).getIsPreferedApp()) {
          userApps.get(position).setPreferredStatus(isChecked);
          PreferredAppManager.updatePreferredApp(context, position, userApps);
          updatePreferredAppDisplay();
          userAppListView.invalidateViews(); //trigger the listeview to reload to be able to use added values
        } else {
          userAppListView.invalidateViews();
        }
      }
    });

    // Unlike most flags, this one is also pushed to the watch, and the list is redrawn after
    // saving.
    cbReplaceNextPrevWFfwRwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          userApps.get(position).setReplaceNextPrevWFfwRwd(isChecked);
          try {
            FileIOService.saveUserAppListToFile(userApps, context);
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          }
          userAppListView.invalidateViews();
          WatchDisplayManager.sendAppListToWatchApp(context);
      }
    });

    // The usual save path: the record is changed, the whole list is written to file, and if this
    // package is the current responding app its record is saved again through PreferredAppManager,
    // so the live settings match the list. A FileNotFoundException only prints a stack trace; the
    // in-memory change stays even when the save fails.
    cbAltMedCmd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setRequiresAltMediaMethod(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });

    // Notification track data and lock-screen capture exclude each other. Checking this box clears
    // capture on the record and unticks its box. That fires the capture listener with false, which
    // saves once more and does not call back here, so the two listeners cannot loop.
    cbRequNotiTrackData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setUseNotificationTrackDataMethod(isChecked);
        if (isChecked){
          userApps.get(position).setCaptureLockScreenMediaData(false);
          cbCaptureLockScreenData.setChecked(userApps.get(position).getCaptureLockScreenMediaData());
        }
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
        // The notification-access prompt comes after the save, so the flag is stored even if the
        // user picks "Later".
        if (isChecked){
          notificationAccessWarningMessage();
        }
      }
    });

    cbAltVolume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setEmulateHWVolume(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });

    // The access prompt is requested before the flag is saved; it is only a dialog and does not
    // block. After saving, the alt-command box is enabled or disabled from the record, and the
    // wake-for-remote option is shown or hidden to match the new state.
    cbRemoteController.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
                                   final boolean isChecked) {
       if (isChecked){
         notificationAccessWarningMessage();
       }
       userApps.get(position).setUseRemoteController(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
        
        if (userApps.get(position).getUseRemoteController()){
          cbAltMedCmd.setEnabled(false);
        }else{
          cbAltMedCmd.setEnabled(true);
        }
        
        
        if (isChecked){
          layoutWakeForRemote.setVisibility(View.VISIBLE);
        }else{
          layoutWakeForRemote.setVisibility(View.GONE);
        }
      }
    });

    // Follows the same save path as the other flags, with no side effects on other controls.
    cbWakeForRemote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setRequiresWakeForRemote(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });

    cbSimulatePosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setSimulateCurrentPosition(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });

    // The mirror of the track-data rule: turning capture on prompts for notification access and
    // clears the track-data flag. Clearing that box fires its listener with false, which saves
    // again without touching this box.
    cbCaptureLockScreenData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setCaptureLockScreenMediaData(isChecked);
        if (isChecked){
          notificationAccessWarningMessage();
          userApps.get(position).setUseNotificationTrackDataMethod(false);
          cbRequNotiTrackData.setChecked(userApps.get(position).getUseNotificationTrackDataMethod());
        }
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });

    // Besides saving, this shows or hides the sync-on-resume option, prompts for notification
    // access when turned on, and sends the updated app list to the watch whether it is turned on
    // or off.
    cbMediaProgress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setDisplayMediaProgress(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }

        if (isChecked){
          layoutSyncOnResume.setVisibility(View.VISIBLE);
        }else{
          layoutSyncOnResume.setVisibility(View.GONE);
        }
        
        if (isChecked){
          notificationAccessWarningMessage();
        }
        WatchDisplayManager.sendAppListToWatchApp(context);
      }
    });

    // The help text depends on the OS level: API 19 and up get one string, older versions get the
    // pre-4.4 variant.
    ibWakeForRemoteHelp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        
        if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
          specificAppSettingsDialog(userApps.get(position).getPackageName(), true, context.getResources().getString(R.string.wake_for_remote_help));
        }else{
          specificAppSettingsDialog(userApps.get(position).getPackageName(), true, context.getResources().getString(R.string.wake_for_remote_help_pre_4_4));
        }
      }
    });

    ibSyncOnResumeHelp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        specificAppSettingsDialog(userApps.get(position).getPackageName(), true, context.getResources().getString(R.string.sync_on_resume_help));
      }
    });


    // Opens the web page dialog built by displayProgressWarningWindow.
    ibProgressWarning.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v) {
                displayProgressWarningWindow();
              }
            }
    );

    cbAutoConnectToChromecast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        userApps.get(position).setAutoConnectToChromecast(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });

    cbRating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setSupportsRating(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });

    ibRatingWarning.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
        specificAppSettingsDialog(userApps.get(position).getPackageName(), true, context.getResources().getString(R.string.rating_support_warning));
      }
    });


    // Enables or disables the dependent "requires playing state" box at once, without changing
    // whether it is checked, so its stored value is kept while it is greyed out.
    cbAutoLaunchWearApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setAutoLaunchWearApp(isChecked);
        cbAutoLaunchWearAppRequiresPlayingState.setEnabled(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });

    cbAutoLaunchWearAppRequiresPlayingState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        userApps.get(position).setAutoLaunchWearAppRequiresPlayingState(isChecked);
        try {
          FileIOService.saveUserAppListToFile(userApps, context);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (PreferenceActivity.getCurrentRespondingAppPackage(context).equals(userApps.get(position).getPackageName())){
          PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context);
        }
      }
    });



    return rowView;
  }



  /**
   * Shows a dialog with a WebView that loads a remote page and keeps a spinner visible until
   * loading reaches 100 percent. JavaScript is enabled for that page, which is why the class
   * suppresses the JavaScript lint warning. If the page fails to load, a bundled asset page is
   * shown instead.
   */
  protected void displayProgressWarningWindow(){
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    View adView = inflater.inflate(R.layout.progress_warning_dialog, null);
    final WebView wvProgressWarning = (WebView)adView.findViewById(R.id.wvProgressWarning);
    final ProgressBar pb = (ProgressBar)adView.findViewById(R.id.pbProgressWarning);

    pb.setVisibility(View.VISIBLE);
    wvProgressWarning.getSettings().setJavaScriptEnabled(true);
    wvProgressWarning.setWebChromeClient(new WebChromeClient() {
      // Progress runs from 0 to 100; only the final value hides the spinner, so a page that stalls
      // at, say, 80 keeps it spinning.
      public void onProgressChanged(WebView view, int progress) {
       if (progress == 100) {
         pb.setVisibility(View.GONE);
       }
      }
    });

    wvProgressWarning.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, int errorCode,
                                  String description, String failingUrl) {
          // Loading a bundled asset page replaces the error page with a local message asking the
          // user to connect.
          wvProgressWarning.loadUrl("file:///android_asset/please_connect_to_see_progress.htm");
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean returnbool = true;
        if ((url != null) && !url.contains("musicboss.example") && (url.startsWith("http://") || url.startsWith("https://"))) {
          view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse(url)));
        } else if (url.contains("mailto:feedback@musicboss.example")){
          LoggingService.sendEmail("feedback@musicboss.example", "Report Working App", "Music Boss: App that works with media progress", "Enter the name of your app and your experience with media progress:\n---------------\n\n", context);
        } else if (url.contains("mailto:somedeveloper@notsure.com")){
          LoggingService.sendEmail("", "Request Media Progress", "Please implement media progress reporting", "-------\nYou can kindly ask your app's developer to implement media progress reporting here\n-------\n\n", context);
        }
        else {
          returnbool = false;
        }
        return returnbool;
      }
    });

    wvProgressWarning.loadUrl("http://www.musicboss.example/n/tested-apps/");

    // The close button only dismisses the dialog; nothing about the WebView is kept afterwards.
    builder.setView(adView).setPositiveButton("Close",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
          }
        });

    AlertDialog alertdialog = builder.create();
    alertdialog.show();
  }

  /**
   * Does nothing when notification access is already granted. Otherwise it shows an image and a
   * two-part message with the suffix colored blue. For example, a 12-character prefix and a
   * 20-character suffix give a span from 12 to 32. The positive button opens the system
   * notification-listener settings.
   */
  private void notificationAccessWarningMessage(){
      if (!NLService.isNotificationAccessActive(context)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          View adView = inflater.inflate(R.layout.app_specific_dialog_layout, null);
          ImageView iv_app_row_picture = (ImageView) adView.findViewById(R.id.ivAppSpecificImage);
          TextView tv_app_row_desc = (TextView) adView.findViewById(R.id.tvAppSpecificText);

          iv_app_row_picture.setImageResource(R.mipmap.notification_access);

          String prefix = context.getResources().getString(R.string.notification_access_required_mandatory_prefix);
          String suffix = context.getResources().getString(R.string.notification_access_required_mandatory_suffix);

          // The text must be set as SPANNABLE; otherwise getText would not return a Spannable and
          // the cast below would fail.
          tv_app_row_desc.setText(prefix + suffix, TextView.BufferType.SPANNABLE);
          Spannable s = (Spannable) tv_app_row_desc.getText();
          int start = prefix.length();
          int end = start + suffix.length();
          // EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either edge of
          // the suffix.
          s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.Blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

          builder.setView(adView).setPositiveButton("Open Settings and Enable",
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          Intent noti = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                          context.startActivity(noti);
                          dialog.dismiss();
                      }
                  })
                  .setNegativeButton("Later",
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                  dialog.dismiss();
                              }
                          });

          AlertDialog noNotiAccessWarningDialog = builder.create();
          noNotiAccessWarningDialog.show();
      }
  }

  /**
   * Sends an app-wide broadcast with a custom action; any registered receiver can then refresh how
   * the preferred app is shown. This adapter does not track receivers.
   */
  protected void updatePreferredAppDisplay() {
      Intent intent = new Intent();
      intent.setAction("ca.garbenia.musicbossforwear.UPDATE_PREFERRED_APP_DISPLAY");
      context.sendBroadcast(intent);
    }


  /**
   * With useMsg true the given text is shown as is. Otherwise the text is picked by matching one
   * of three hard-coded package names, and any other package gets a dialog with only an Ok button
   * and no message.
   */
  private void specificAppSettingsDialog(String appPackageName, boolean useMsg, String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    if (useMsg){
        builder.setMessage(msg);
    } else {
    if (appPackageName.equals("com.maxmpz.audioplayer")) {
      builder.setMessage(context.getResources().getString(R.string.power_amp_help_text));
    } else if (appPackageName.equals("com.audible.application")) {
      builder.setMessage(context.getResources().getString(R.string.audible_help_text));
    } else if (appPackageName.equals("com.spotify.mobile.android.ui")) {
      builder.setMessage(context.getResources().getString(R.string.spotify_help_text));
    }
  }
    builder.setPositiveButton("Ok",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            
            dialog.dismiss();
          }
        });

    AlertDialog alertdialog = builder.create();
    alertdialog.show();
  }
  
  /**
   * Short toast used when the preferred app changes; the long variant below has no caller in this
   * class.
   */
  public void triggerToastMessage(final String m) {
    Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
  }
  public void triggerLongToastMessage(final String m) {
    Toast.makeText(context, m, Toast.LENGTH_LONG).show();
  }




}
