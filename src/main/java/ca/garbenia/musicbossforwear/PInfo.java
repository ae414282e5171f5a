/*
 * Holds one media app's settings: its display name, package name and version, plus fifteen Boolean
 * behaviour flags that other code reads through getters and changes through setters. The listener
 * service fetches the user's selected instance from PreferredAppManager and unboxes
 * getReplaceNextPrevWFfwRwd in a condition, so a flag must not be null when it is read that way.
 * Instances are Serializable and are written and read back as a whole.
 */
package ca.garbenia.musicbossforwear;

import java.io.Serializable;

public class PInfo implements Serializable {
    private final static String TAG = "PInfo Class";
    private String appname = "";
    private String pname = "";
    private String versionName = "";
    private int versionCode = 0;
    /**
     * Starts false in both constructors and changes only through setPreferredStatus;
     * getIsPreferedApp reads it back.
     */
    private Boolean isPreferredApp;

    private Boolean requiresAltMediaMethod;



    private Boolean requiresWakeForRemote;
    private Boolean displayMediaProgress;
    private Boolean captureLockScreenMediaData;
    private Boolean simulateCurrentPosition;
    private Boolean useNotificationTrackDataMethod;
    private Boolean emulateHWVolume;
    private Boolean autoLaunchWearApp;
    private Boolean autoLaunchWearAppRequiresPlayingState;
    private Boolean supportsRating;
    private Boolean useUserSelectedCustomization;
    private Boolean useRemoteController;

    private Boolean autoConnectToChromecast;
    private Boolean replaceNextPrevWFfwRwd;

    /**
     * With the UID fixed, a stream still deserializes after fields are added or removed.
     * Deserialization runs neither this class's constructors nor its field initializers, so a
     * Boolean field missing from the stream comes back null rather than false, and appname gets no
     * "" default.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The default profile: the name "App", an empty package name, version 0, and every one of the
     * fifteen flags false, so no getter returns null until a setter stores one.
     */
    PInfo(){
        appname = "App";
        pname = "";
        versionName = "";
        versionCode = 0;
        isPreferredApp = false;
        replaceNextPrevWFfwRwd = false;
        requiresAltMediaMethod = false;
        setEmulateHWVolume(false);
        setUseUserSelectedCustomization(false);
        setUseNotificationTrackDataMethod(false);
        setUseRemoteController(false);
        setRequiresWakeForRemote(false);
        setDisplayMediaProgress(false);
        setSimulateCurrentPosition(false);
        setCaptureLockScreenMediaData(false);
        setAutoConnectToChromecast(false);
        setSupportsRating(false);
        setAutoLaunchWearApp(false);
        setAutoLaunchWearAppRequiresPlayingState(false);
    }

    /**
     * Name, package and version come from the caller, and so do replaceNextPrevWFfwRwd and
     * requiresAltMediaMethod, which stay null if the caller passes null. isPreferredApp and every
     * other flag start false and must be switched on later through their setters.
     */
    PInfo(String appName, String packageName, String versionName, int versionCode, Boolean doublePrevious, Boolean hasBuiltInPlaybackControls, Boolean replaceNextPrevWFfwRwd, Boolean fixNotificationParsing, Boolean useLegacyDoublePreviousMethod, Boolean requiresAltMedMet){
        this.appname = appName;
        this.pname = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        isPreferredApp = false;
        this.replaceNextPrevWFfwRwd = replaceNextPrevWFfwRwd;
        requiresAltMediaMethod = requiresAltMedMet;
        setEmulateHWVolume(false);
        setUseUserSelectedCustomization(false);
        setUseNotificationTrackDataMethod(false);
        setUseRemoteController(false);
        setRequiresWakeForRemote(false);
        setDisplayMediaProgress(false);
        setSimulateCurrentPosition(false);
        setCaptureLockScreenMediaData(false);
        setAutoConnectToChromecast(false);
        setSupportsRating(false);
        setAutoLaunchWearApp(false);
        setAutoLaunchWearAppRequiresPlayingState(false);
    }

    public String getAppName(){
        return appname;
    }

    public void setAppName(String name){
        appname = name;
    }

    /**
     * The package name has no setter, so it stays the value given at construction, or "" for the
     * default profile.
     */
    public String getPackageName(){
        return pname;
    }

    public Boolean getIsPreferedApp() {
        return isPreferredApp;
    }

    /**
     * When true, the listener sends fast-forward and rewind key events in place of next and
     * previous for this app.
     */
    public Boolean getReplaceNextPrevWFfwRwd() {
        return replaceNextPrevWFfwRwd;
    }

    /**
     * Accepts null, and a stored null throws in the listener's unboxing check the next time a next
     * or previous command arrives.
     */
    public void setReplaceNextPrevWFfwRwd(Boolean b) {
        replaceNextPrevWFfwRwd = b;
    }

    public void setPreferredStatus(Boolean status) {
        isPreferredApp = status;
    }

    public Boolean getRequiresAltMediaMethod() {
        return requiresAltMediaMethod;
    }

    public void setRequiresAltMediaMethod(Boolean requiresAltMediaMethod) {
        this.requiresAltMediaMethod = requiresAltMediaMethod;
    }

    public Boolean getEmulateHWVolume() {
        return emulateHWVolume;
    }

    public void setEmulateHWVolume(Boolean emulateHWVolume) {
        this.emulateHWVolume = emulateHWVolume;
    }

    /**
     * Reads useUserSelectedCustomization, despite the getter's name lacking a "get" prefix like
     * the others.
     */
    public Boolean useUserSelectedCustomization() {
        return useUserSelectedCustomization;
    }

    public void setUseUserSelectedCustomization(Boolean useUserSelectedCustomization) {
        this.useUserSelectedCustomization = useUserSelectedCustomization;
    }

    public Boolean getUseNotificationTrackDataMethod() {
        return useNotificationTrackDataMethod;
    }

    public void setUseNotificationTrackDataMethod(Boolean useNotificationTrackDataMethod) {
        this.useNotificationTrackDataMethod = useNotificationTrackDataMethod;
    }

    public Boolean getUseRemoteController() {
        return useRemoteController;
    }

    public void setUseRemoteController(Boolean useRemoteController) {
        this.useRemoteController = useRemoteController;
    }



    public Boolean getRequiresWakeForRemote() {
        return requiresWakeForRemote;
    }

    public void setRequiresWakeForRemote(Boolean requiresWakeForRemote) {
        this.requiresWakeForRemote = requiresWakeForRemote;
    }

    public Boolean getDisplayMediaProgress() {
        return displayMediaProgress;
    }

    public void setDisplayMediaProgress(Boolean displayMediaProgress) {
        this.displayMediaProgress = displayMediaProgress;
    }

    public Boolean getSimulateCurrentPosition() {
        return simulateCurrentPosition;
    }

    public void setSimulateCurrentPosition(Boolean simulateCurrentPosition) {
        this.simulateCurrentPosition = simulateCurrentPosition;
    }

    public Boolean getCaptureLockScreenMediaData() {
        return captureLockScreenMediaData;
    }

    public void setCaptureLockScreenMediaData(Boolean captureLockScreenMediaData) {
        this.captureLockScreenMediaData = captureLockScreenMediaData;
    }

    public Boolean getAutoConnectToChromecast() {
        return autoConnectToChromecast;
    }

    public void setAutoConnectToChromecast(Boolean autoConnectToChromecast) {
        this.autoConnectToChromecast = autoConnectToChromecast;
    }

    public Boolean getSupportsRating() {
        return supportsRating;
    }

    public void setSupportsRating(Boolean supportsRating) {
        this.supportsRating = supportsRating;
    }

    public Boolean getAutoLaunchWearApp() {
        return autoLaunchWearApp;
    }

    public void setAutoLaunchWearApp(Boolean autoLaunchWearApp) {
        this.autoLaunchWearApp = autoLaunchWearApp;
    }

    public Boolean getAutoLaunchWearAppRequiresPlayingState() {
        return autoLaunchWearAppRequiresPlayingState;
    }

    public void setAutoLaunchWearAppRequiresPlayingState(Boolean autoLaunchWearAppRequiresPlayingState) {
        this.autoLaunchWearAppRequiresPlayingState = autoLaunchWearAppRequiresPlayingState;
    }
}
