package com.nordalio.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.fenvorio.gpio.GpioManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Methods that the app can call to control the U Grok It SDK.
 * Before using any other SDK methods, call createSingleton().
 */
public class Ugi {

    private final static boolean ALLOW_SET_REGION_WITHOUT_PASSWORD_ON_RESET_GROKKERS = true;

    /**
     * getInt values are stored in SharedPreferences, so 0, 1 and 2 must stay fixed. Unknown stored
     * values read back as Default.
     */
    public enum AudioJackLocation {
        Default, Top, Bottom;

        public static AudioJackLocation fromInt(int v) {
            return v == 1 ? Top : v == 2 ? Bottom : Default;
        }

        public int getInt() {
            return this == Default ? 0 : this == Top ? 1 : 2;
        }
    }

    public interface ActiveStatusListener {
        /**
         * Called when the SDK determines that the app or service has become
         * active or not active.
         * <p>
         * Note that the SDK determines that the app or service is not active
         * if it remains not active after activityOnPause plus a small amount
         * of extra time. While not active, the connection to the reader is paused;
         * it is resumed when the app or service becomes active again. See the
         * getDelayBeforeClosingConnectionOnInactivityMsec documentation for more information.
         *
         * @param appIsActive True if the app is active; false if not active.
         */
        public void exec(boolean appIsActive);
    }

    static final String PREFERENCES_KEY = "com.nordalio.discovergrok";
    private static final String AUDIO_JACK_LOCATION_KEY = "audioJackLocation";
    /**
     * Static and keyed by activity, each entry holding {handleScreenRotation,
     * allowRotationOnTablet}. An entry lives from activityOnCreate to activityOnDestroy, so both
     * must be called for every activity.
     */
    private static final HashMap<Activity, boolean[]> handleRotationMap = new HashMap<Activity, boolean[]>();

    // Completions waiting for a current activity. They are retried from
    // appOrServiceIsActive.
    private final ArrayList<Runnable> waitingForActivityList = new ArrayList<Runnable>();

    /**
     * Counts resumed activities plus active services. appOrServiceIsActive and
     * appOrServiceIsNotActive must be paired; otherwise the count never returns to 0 and the
     * connection is never paused.
     */
    private int activeActivityCount = 0;

    // If appOrServiceIsNotActiveThreadId is incremented, pending threads should do nothing.
    private int appOrServiceIsNotActiveThreadId = 0;

    // Default is to hang around for 100 msec before closing the connection.
    private int delayBeforeClosingConnectionOnInactivityMsec = 100;

    /**
     * Becomes true on the 0-to-1 transition. It becomes false only after the count has stayed at 0
     * for the inactivity delay.
     */
    private boolean appIsActive = false;

    private final List<ActiveStatusListener> activeStatusListeners = new ArrayList<ActiveStatusListener>();
    private final List<Runnable> onCurrentActivityChangedListeners = new ArrayList<Runnable>();

    static boolean firstInitDone = false;
    private final File directory;
    @SuppressLint("StaticFieldLeak")
    static Ugi singleton;
    private final Context context;

    private final UgiConfigurationDelegate configurationDelegate;
    private boolean doAutomaticConfiguration;
    private boolean doAutoRotationCheck;

    private boolean loggingTimestamp;

    static boolean _isTablet = false;

    private static LoggingCallback loggingCallback = null;

    public interface LoggingCallback {
        void log(String s);
    }

    private static UgiUsb ugiUsb;

    static ByteProtocolHandler byteProtocolHandler = null;

    // Turned off on PD67 devices, which don't use the audio jack.
    static boolean enableAudioProtocol = true;

    /**
     * Describes where the audio configuration came from.
     */
    public enum AudioConfigurationSource {
        /**
         * We don't know where the audio configuration came from.
         */
        Unknown,
        /**
         * The user set the audio configuration (e.g. receive or send alignment).
         */
        Local,
        /**
         * The SDK server told the SDK the audio configuration (e.g. receive and
         * send alignment).
         */
        Server,
        /**
         * The audio configuration came from an automatic configuration process.
         */
        AutoConfig;

        /**
         * TABLE must follow the numbering in getInt. Out-of-range numbers map to Unknown.
         */
        private static final AudioConfigurationSource TABLE[] = {
                Unknown, Local, Server, AutoConfig
        };

        static AudioConfigurationSource fromInt(int value) {
            return value >= 0 && value < TABLE.length ? TABLE[value] : Unknown;
        }

        int getInt() {
            return this == Local ? 1 : this == Server ? 2 : this == AutoConfig ? 3 : 0;
        }
    }

    /**
     * Bit flags, combined with OR: STATE | INVENTORY is 0x3000. The internal types use the low
     * bits, and the public ones start at 0x1000.
     */
    public static class LoggingTypes {
        public final static int INTERNAL_BYTE_PROTOCOL = 1;
        public final static int INTERNAL_CONNECTION_ERRORS = 2;
        public final static int INTERNAL_CONNECTION_STATE = 4;
        public final static int INTERNAL_PACKET_PROTOCOL = 8;
        public final static int STATE = 0x1000;
        public final static int INVENTORY = 0x2000;
        public final static int INVENTORY_DETAIL = 0x4000;
        public final static int INTERNAL_COMMAND = 0x10;
        public final static int INTERNAL_INVENTORY = 0x20;
        public final static int INTERNAL_FIRMWARE_UPDATE = 0x40;
        public final static int INTERNAL_BATTERY_STATUS = 0x80;
        public final static int BATTERY_STATUS = 0x8000;
        public final static int INTERNAL_PLATFORM_SPECIFIC = 0x100;
    }

    // Set to a LoggingTypes value to see what's going on inside U Grok It.
    static int loggingStatus;

    public final static String FIRMWARE_CHANNEL_RELEASE = "release";
    public final static String FIRMWARE_CHANNEL_DEVELOPMENT = "development";
    String automaticFirmwareUpdateChannel = FIRMWARE_CHANNEL_RELEASE;
    private boolean firmwareUpdateInProgress;
    private boolean setRegionInProgress;

    private boolean cancelUpdate;
    private boolean commandOpenConnectionCalled;

    /**
     * All three delays are in seconds and are multiplied by DateUtils.SECOND_IN_MILLIS where they
     * are used.
     */
    private static final long DELAY_AFTER_ERROR_READING_FIRMWARE_FILE = 300;    // 5 minutes
    private static final long DELAY_AFTER_SUCCESSFUL_FIRMWARE_FILE_READ = 24 * 60 * 60; // 1 day
    private static final long DELAY_BEFORE_REREADING_FIRMWARE_FILE = 10 * 60; // 10 minutes
    private AutomaticCheckForFirmwareUpdateCompletion automaticCheckCompletion;
    ArrayList<UgiFirmwareUpdateInfo> automaticCheckInfos;
    long automaticCheckInternalId;
    Lock automaticCheckLock;
    Condition automaticCheckCondition;
    boolean automaticCheckLoading;
    Date automaticCheckLastLoad;
    Date automaticCheckNextLoad;
    private boolean debug_forceFirmwareUpdateToPreviousVersion = false;

    /**
     * These select the update file extension in getUpdateFile.
     */
    private final int UGI_FIRMWARE_TYPE_GROKKER = 0;
    private final int UGI_FIRMWARE_TYPE_HF = 1;
    private final int UGI_FIRMWARE_TYPE_BARCODE = 2;

    private boolean updateInProgress = false;
    // Set by the app via requiresFirmwareVersion.
    String requiredFirmwareVersion = null;
    private boolean inOpenConnection;
    private final Set<Integer> firmwareUpdateReaderIdsCancelled = new HashSet<Integer>();

    private boolean havePermissions = false;
    private Runnable waitingForHavePermissionsObj = null;

    /**
     * @return The Android context passed to createSingleton.
     */
    Context getContext() {
        return context;
    }

    /**
     * Runs completion once there is a current activity. If there is none yet,
     * completion is kept and retried shortly after the app or service becomes
     * active.
     *
     * @param completion Code to run once an activity is available. It is
     *                   called on the main thread and may show UIs.
     */
    public void waitForFirstActivity(Runnable completion) {
        // Runs at once when there is a current activity; otherwise the completion is queued.
        // Queued completions are retried, not run, 100 ms after the next activation. One that
        // still finds no activity goes back into the queue.
        if (Jni.getCurrentActivity() != null) {
            completion.run();
        } else {
            waitingForActivityList.add(completion);
        }
    }

    /**
     * Called from onCreate in the platform-specific activity.
     *
     * @param handleScreenRotation  Same as the handleScreenRotation option
     *                              in activityUpdateHandleScreenRotation.
     * @param allowRotationOnTablet Same as the allowRotationOnTablet option
     *                              in activityUpdateHandleScreenRotation.
     */
    public void activityOnCreate(Activity activity, boolean handleScreenRotation, boolean allowRotationOnTablet) {
        handleRotationMap.put(activity, new boolean[]{handleScreenRotation, allowRotationOnTablet});
    }

    /**
     * Called from onDestroy in the platform-specific activity, provided
     * so we can clean up if necessary.
     */
    public void activityOnDestroy(Activity activity) {
        Jni.activityOnDestroy(activity);
        handleRotationMap.remove(activity);
    }

    /**
     * Called from onResume in the platform-specific activity.
     */
    public void activityOnResume(Activity activity) {
        boolean[] handleRotation = handleRotationMap.get(activity);
        if (handleRotation != null) {
            Jni.activityOnResume(activity, handleRotation[0], handleRotation[1]);
        }
        appOrServiceIsActive();
    }

    /**
     * Called from onPause in the platform-specific activity.
     */
    public void activityOnPause(Activity activity) {
        appOrServiceIsNotActive();
        Jni.activityOnPause(activity);
    }

    /**
     * Call when a service becomes active. activityOnResume calls this for activities.
     */
    public void appOrServiceIsActive() {
        // See if something is waiting for an activity.
        if (waitingForActivityList.size() > 0) {
            // The list is copied and cleared first, so completions re-queued by the retry land in
            // a fresh list instead of the one being walked.
            final ArrayList<Runnable> copiedList = new ArrayList<Runnable>(waitingForActivityList);
            waitingForActivityList.clear();
            // Retry the waiting completions after a short delay.
            Util.runOnMainThreadDelayed(100, new Runnable() {
                @Override
                public void run() {
                    for (Runnable completion : copiedList) {
                        waitForFirstActivity(completion);
                    }
                }
            });
        }
        ++activeActivityCount;

        // appIsActive can still be true if the app returns within the inactivity delay. In that
        // case the pending pause finds a nonzero count and does nothing, and the connection is
        // neither paused nor reopened.
        if (activeActivityCount == 1 && !appIsActive) {
            appIsActive = true;
            appDidBecomeActive();
        }
    }

    /**
     * @return Msec to wait before pausing the connection to the Grokker when the app or
     * service becomes inactive.
     */
    public int getDelayBeforeClosingConnectionOnInactivityMsec() {
        return delayBeforeClosingConnectionOnInactivityMsec;
    }

    /**
     * Changes the time to wait during inactivity before pausing the connection to the
     * Grokker. The default value is 100 msec.
     *
     * @param msec Msec to wait before pausing the connection on inactivity.
     *             0 to never pause the connection on inactivity.
     */
    public void setDelayBeforeClosingConnectionOnInactivityMsec(int msec) {
        delayBeforeClosingConnectionOnInactivityMsec = msec;
    }

    /**
     * Call when a service stops being active. activityOnPause calls this for activities.
     */
    public void appOrServiceIsNotActive() {
        // With a delay of 0 nothing is scheduled, so appIsActive stays true and the connection
        // stays open while inactive.
        --activeActivityCount;

        if (activeActivityCount == 0 && delayBeforeClosingConnectionOnInactivityMsec != 0) {
            // Each pause takes a new id, and only the runnable holding the newest id may act. For
            // example, pause, resume, pause within 100 ms schedules runnables with ids 1 and 2,
            // and only id 2 proceeds.
            ++appOrServiceIsNotActiveThreadId;
            final int ourId = appOrServiceIsNotActiveThreadId;
            Util.runOnMainThreadDelayed(delayBeforeClosingConnectionOnInactivityMsec, new Runnable() {
                @Override
                public void run() {
                    // Re-checked after the delay, since an activity or service may have become
                    // active in the meantime.
                    if (appOrServiceIsNotActiveThreadId == ourId && activeActivityCount == 0 && appIsActive) {
                        appIsActive = false;
                        appDidBecomeNotActive();
                    }
                }
            });
        }
    }

    private void appDidBecomeActive() {
        // Resumes only if the app called openConnection. If commandOpenConnectionCalled is false,
        // the open was deferred while nothing was active, so a full open is done instead of a
        // resume.
        if (inOpenConnection) {
            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                log("STATE: Activity active, resuming connection");
            }
            CallJniCallCommandOpenConnection(commandOpenConnectionCalled);
        }
        // Reloads the firmware list only if 10 minutes have passed since the last load.
        forceFirmwareChannelReload(true);

        // Declining an optional update for a Grokker lasts only until the app next becomes active.
        firmwareUpdateReaderIdsCancelled.clear();

        // The list is walked directly, so a listener must not add or remove active status
        // listeners while being called.
        for (ActiveStatusListener listener : activeStatusListeners) {
            listener.exec(true);
        }
    }

    /**
     * inOpenConnection stays true while paused, so appDidBecomeActive can resume the connection
     * later.
     */
    private void appDidBecomeNotActive() {
        if (inOpenConnection) {
            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                log("STATE: No activities active, pausing connection");
            }
            if (commandOpenConnectionCalled) {
                // Skipped when the open command was never sent, since then there is nothing to
                // pause.
                CallJniCallCommandCloseConnection(true);
            }
        }

        for (ActiveStatusListener listener : activeStatusListeners) {
            listener.exec(false);
        }
    }

    /**
     * Add a listener that will be called when the SDK determines that the app's or service's
     * active status changes. Note that the SDK determines that the app or service is not active
     * if it remains not active after activityOnPause plus a small amount
     * of extra time. See the getDelayBeforeClosingConnectionOnInactivityMsec
     * documentation for more information.
     */
    public ActiveStatusListener addActiveStatusListener(ActiveStatusListener listener) {
        activeStatusListeners.add(listener);
        return listener;
    }

    /**
     * Remove a listener added with addActiveStatusListener.
     */
    public void removeActiveStatusListener(ActiveStatusListener listener) {
        activeStatusListeners.remove(listener);
    }

    /**
     * Changes how screen rotation is handled for an activity.
     *
     * @param handleScreenRotation  Whether the SDK handles screen rotation for the activity.
     * @param allowRotationOnTablet Whether rotation is allowed on a tablet.
     */
    public void activityUpdateHandleScreenRotation(
            Activity activity, boolean handleScreenRotation, boolean allowRotationOnTablet) {
        handleRotationMap.put(activity, new boolean[]{handleScreenRotation, allowRotationOnTablet});
        Jni.activityUpdateHandleScreenRotation(activity, handleScreenRotation, allowRotationOnTablet);
    }

    /**
     * @return The current activity tracked by the SDK.
     */
    public Activity getCurrentActivity() {
        return Jni.getCurrentActivity();
    }

    void currentActivityChanged() {
        Runnable[] listeners = new Runnable[onCurrentActivityChangedListeners.size()];
        onCurrentActivityChangedListeners.toArray(listeners);
        // Walks an array copy, so listeners may add or remove themselves while being called.
        for (Runnable r : listeners) r.run();
    }

    /**
     * Add a listener that will be called when the value returned by getCurrentActivity
     * changes.
     *
     * @return The listener passed into this method. This simplifies the caller
     * passing this return value into removeOnCurrentActivityChangedListener
     * later.
     */
    public Runnable addOnCurrentActivityChangedListener(Runnable listener) {
        onCurrentActivityChangedListeners.add(listener);
        return listener;
    }

    /**
     * Remove a listener added with addOnCurrentActivityChangedListener.
     */
    public void removeOnCurrentActivityChangedListener(Runnable listener) {
        onCurrentActivityChangedListeners.remove(listener);
    }

    /**
     * Returns true if the device is a tablet (screen diagonal over 6.5 inches).
     */
    public static boolean isTablet() {
        return _isTablet;
    }

    /**
     * For debugging only, to force tablet behavior even on a phone.
     **/
    public void debug_setIsTablet(boolean isTablet) {
        _isTablet = isTablet;
    }

    public void setAudioJackLocation(AudioJackLocation audioJackLocation) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // apply writes the preference asynchronously, while the native override takes effect at
        // once.
        editor.putInt(AUDIO_JACK_LOCATION_KEY, audioJackLocation.getInt()).apply();
        Jni.overrideJackLocation(audioJackLocation);
    }

    public AudioJackLocation getAudioJackLocationPreference() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        int location = settings.getInt(AUDIO_JACK_LOCATION_KEY, AudioJackLocation.Default.getInt());
        return AudioJackLocation.fromInt(location);
    }

    /**
     * Returns the instance returned by a previous call to createSingleton.
     */
    public static Ugi getSingleton() {
        return singleton;
    }

    /**
     * Creates a singleton Ugi object, which is needed for all of the SDK
     * calls.
     *
     * @param context The context provided by the app.
     * @return The singleton Ugi object
     */
    public static Ugi createSingleton(Context context) {
        return createSingleton(context, new UgiDefaultConfigurationUi());
    }

    /**
     * Creates a singleton Ugi object, which is needed for all of the SDK
     * calls.
     *
     * @param context               The context provided by the app.
     * @param configurationDelegate Provides user interfaces for adjusting basic
     *                              settings (setup region, show audio set-up, etc.)
     * @return The singleton Ugi object
     */
    public static Ugi createSingleton(Context context, UgiConfigurationDelegate configurationDelegate) {
        // These messages are logged before the duplicate check, so they appear even when creation
        // then throws.
        if (ALLOW_SET_REGION_WITHOUT_PASSWORD_ON_RESET_GROKKERS) {
            log("******************** ALLOW_SET_REGION_WITHOUT_PASSWORD_ON_RESET_GROKKERS is SET ********************");
        }
        if (getExposePD67HfBarcode()) {
            log("******************** EXPOSE_PD67_HF_BARCODE is SET ********************");
        }
        if (Ugi.isPD67()) {
            log("******************** PD67 (" + Build.ID + ") ********************");
        }

        // A second call without release throws.
        if (singleton != null) {
            throw new IllegalStateException("Only one Ugi object may be created");
        }

        singleton = new Ugi(context, configurationDelegate);
        // Starts the permission and auto-rotate checks once the configuration delegate is ready.
        singleton.configOnCreate();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Without a window manager the metrics stay zero, and the inch figures in the log come out
        // as NaN.
        if (wm != null) {
            Display display = wm.getDefaultDisplay();

            display.getMetrics(displayMetrics);
        }

        log(String.format(
                Locale.ENGLISH,
                "U Grok It SDK %d.%d.%d, supported protocol %d, Android model: %s, manufacturer: %s, product: %s, brand: %s, device: %s, API level: %d, %dx%d, %.1f\"x%.1f\", density: %.2f%s%s%s",
                singleton.getSdkVersionMajor(),
                singleton.getSdkVersionMinor(),
                singleton.getSdkVersionBuild(),
                singleton.getSupportedProtocolVersion(),
                Build.MODEL,
                Build.MANUFACTURER,
                Build.PRODUCT,
                Build.BRAND,
                Build.DEVICE,
                Build.VERSION.SDK_INT,
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics.widthPixels / displayMetrics.xdpi,
                displayMetrics.heightPixels / displayMetrics.ydpi,
                displayMetrics.density,
                Ugi.isTablet() ? ", tablet" : "",
                Ugi.enableAudioProtocol ? ", AUDIO" : "",
                Ugi.ugiUsb != null ? ", USB" : ""
        ));

        if (ugiUsb != null) {
            ugiUsb.afterCreateSingleton();
        }

        return singleton;
    }

    /**
     * Shuts down the SDK and releases the singleton.
     */
    public void release() {
        // Afterwards getSingleton returns null. Code that relies on it, such as getString, cannot
        // be used until createSingleton is called again.
        Jni.ByteProtocolExit();
        Jni.exit();

        singleton = null;
        firstInitDone = false;
    }

    /**
     * Returns the configuration delegate passed to createSingleton.
     */
    public UgiConfigurationDelegate getConfigurationDelegate() {
        return configurationDelegate;
    }

    /**
     * Returns the doing-auto-configuration setting.
     * Defaults to true. When set to true, opening the connection runs
     * automatic audio configuration.
     */
    public boolean getDoAutomaticConfiguration() {
        return doAutomaticConfiguration;
    }

    /**
     * Call this to turn off auto-configuration for this Ugi object, or turn it
     * back on.
     *
     * @param doAutomatic true to turn auto-configuration on, false to turn it off.
     */
    public void setDoAutomaticConfiguration(boolean doAutomatic) {
        doAutomaticConfiguration = doAutomatic;
    }

    /**
     * Returns the running-the-auto-rotate-check setting.
     * Defaults to true. When set to true, if the device is a known device type with the
     * jack on top and auto-rotate is off, the configuration delegate is notified.
     */
    public boolean getDoAutoRotationCheck() {
        return doAutoRotationCheck;
    }

    /**
     * Call this to turn off auto-rotation-check for this Ugi object, or turn it
     * back on.
     *
     * @param doAutoRotation true to turn auto-rotation-check on, false to turn it off.
     */
    public void setDoAutoRotationCheck(boolean doAutoRotation) {
        doAutoRotationCheck = doAutoRotation;
    }

    public interface GetJackOnTopCompletion {
        void exec(boolean deviceRecognized, boolean jackOnTop);
    }

    public void getJackOnTop(final GetJackOnTopCompletion completion) {
        DeviceInfo.getDeviceInfo(new DeviceInfo.GetDeviceInfoCompletion() {
            @Override
            public void exec(DeviceInfo info, boolean delayed) {
                // An unknown device is reported as not recognized, with the jack not on top.
                if (info != null) {
                    completion.exec(true, info
                            .configuration
                            .isJackOnTop());
                } else {
                    completion.exec(false, false);
                }
            }
        });
    }

    /**
     * Starts connecting to a Grokker. Connection state listeners are called as the
     * connection state changes. The user can call closeConnection to end the connection.
     */
    public void openConnection() {
        // Without the audio protocol there is nothing to configure and no permission to wait for,
        // so the connection starts at once.
        if (!enableAudioProtocol) {
            // No audio jack, so no audio configuration is needed.
            doAutomaticConfiguration = false;
            openConnection2();
        } else {
            // Waits until the permission check started by configOnCreate has finished, whether or
            // not the permission was granted.
            waitForHavePermissions(new Runnable() {
                @Override
                public void run() {
                    // If the device is known, its audio configuration is used and automatic configuration is skipped.
                    boolean waiting = DeviceInfo.getDeviceInfo(new DeviceInfo.GetDeviceInfoCompletion() {
                        @Override
                        public void exec(DeviceInfo info, boolean delayed) {
                            // delayed is true if the device info had to be loaded first.
                            if (delayed) {
                                configAfterGetDeviceInfo();
                            }
                            if (info != null) {
                                // Known device, so no automatic configuration is needed.
                                doAutomaticConfiguration = false;
                            }
                            openConnection2();
                        }
                    });
                    // getDeviceInfo returns true when it must load the device list first. The
                    // background UI started here is finished in the completion when delayed is
                    // true.
                    if (waiting) {
                        configBeforeGetDeviceInfo();
                    }
                }
            });
        }
    }

    private void openConnection2() {
        // inOpenConnection is set even when nothing is active. In that case the open itself waits
        // for appDidBecomeActive.
        inOpenConnection = true;
        if ((loggingStatus & LoggingTypes.STATE) != 0) {
            log("STATE: openConnection");
        }
        // Cleared so that a deferred open later starts fresh instead of resuming.
        commandOpenConnectionCalled = false;
        if (activeActivityCount > 0) {
            CallJniCallCommandOpenConnection(false);
        }
    }

    /**
     * The PD67 board is powered on before the open command and powered off after the close
     * command.
     */
    private void CallJniCallCommandOpenConnection(boolean resuming) {
        if (isPD67()) {
            // Turn on the board.
            setPD67RfidBoardPower(true);
        }

        if (!enableAudioProtocol) {
            Jni.CallCommandOpenConnection(
                    resuming,
                    null,
                    null,
                    null
            );
        } else {
            AudioConnectionParams params;
            // A resume passes null parameters, keeping the configuration of the paused connection.
            if (resuming) {
                params = null;
            } else {
                DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
                // Known devices use their stored audio parameters; all others start with default
                // parameters.
                if (deviceInfo != null && deviceInfo.configuration != null) {
                    params = deviceInfo.configuration.getAudioConnectionParams();
                } else {
                    params = new AudioConnectionParams();
                }
            }

            Jni.CallCommandOpenConnection(
                    resuming,
                    params,
                    doAutomaticConfiguration ? new Jni.OpenConnectionConfigurationProgressCompletion() {
                        @Override
                        public void exec(boolean isPluggedIn, AudioConnectionParams params, int configNum, int progressForConfig, int totalForConfig) {
                            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                if (isPluggedIn) {
                                    log(String.format(
                                                    Locale.ENGLISH,
                                                    "STATE: auto config progress: #%1$d/%2$d: %3$d samples/second, %4$d samples/bit%5$s%6$s",
                                                    progressForConfig,
                                                    totalForConfig,
                                                    params.getSampleRate(),
                                                    params.getSamplesPerBit(),
                                                    params.getSendNonSymmetric() ? ", non-symmetric" : "",
                                                    params.getDefeatMicFilteringThreshhold() != 0 ? ", defeat-mic-filtering-threshold: " + new DecimalFormat("0.00").format(params.getDefeatMicFilteringThreshhold()) : ""
                                            )
                                    );
                                } else {
                                    log("STATE: auto config progress: disconnected");
                                    callConnectionStateListeners(connectionState);
                                }
                            }
                            configurationDelegate.autoConfigurationProgress(isPluggedIn, params, configNum, progressForConfig, totalForConfig);
                        }
                    }
                            : null,
                    doAutomaticConfiguration ? new Jni.OpenConnectionConfigurationCompletion() {
                        @Override
                        public void exec(boolean success, AudioConnectionParams params, int elapsedSeconds) {
                            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                if (success) {
                                    log(
                                            "STATE: auto config completed successfully (" +
                                                    elapsedSeconds +
                                                    " seconds): " +
                                                    params.getSampleRate() +
                                                    " samples/second, " +
                                                    params.getSamplesPerBit() +
                                                    " samples/bit"
                                    );
                                } else {
                                    log("STATE: auto config failed (" + elapsedSeconds + " seconds)");
                                }
                            }
                            // Cleared so that a later resume or reopen does not run automatic
                            // configuration again.
                            doAutomaticConfiguration = false;
                            DeviceInfo.setAudioConfigurationFromAutoConfig(Ugi.this, success, params, elapsedSeconds);
                            configurationDelegate.autoConfigurationCompleted(success, params, elapsedSeconds);
                        }
                    }
                            : null
            );
        }
        // Set after the native call returns. appDidBecomeNotActive uses it to decide whether there
        // is a connection to pause.
        commandOpenConnectionCalled = true;
    }

    private void CallJniCallCommandCloseConnection(boolean pausing) {
        Jni.CommandCloseConnection(pausing);
        if (isPD67()) {
            // Turn off the board.
            setPD67RfidBoardPower(false);
        }
    }

    /**
     * Closes the connection opened by the openConnection function. Any active inventory
     * is stopped.
     */
    public void closeConnection() {
        // The inventory is stopped before the connection goes away.
        if (activeInventory != null)
            activeInventory.stopInventory();
        // While inactive, the connection is already paused, so only the state is cleared.
        if (activeActivityCount > 0) {
            CallJniCallCommandCloseConnection(false);
        }
        if ((loggingStatus & LoggingTypes.STATE) != 0) {
            log("STATE: closeConnection called");
        }
        inOpenConnection = false;
    }

    /**
     * Returns true between a call to openConnection and a call to closeConnection,
     * including while the connection is paused because the app or service is not active.
     */
    public boolean isInOpenConnection() {
        return inOpenConnection;
    }

    /**
     * Returns true if something appears to be plugged into the audio jack.
     */
    public boolean isAnythingPluggedIntoAudioJack() {
        return Jni.isHeadsetPluggedIn();
    }

    /**
     * @return true if running on a PD67 device.
     */
    public static boolean isPD67() {
        return DeviceInfo.getIsPD67();
    }

    /**
     * Sets the handler used to send and receive bytes over a transport other than the audio jack.
     */
    static void setByteProtocolHandler(ByteProtocolHandler newHandler) {
        byteProtocolHandler = newHandler;
    }

    public interface ByteProtocolHandler {
        void abortSend();

        void close();

        void exit();

        String getConnectionDesc();

        int getMSForBytes(int numBytes);

        int getProtocolDelayMS();

        long getTimeFinishedSending();

        long getTimeStartedReceiving();

        void init();

        boolean isSending();

        void open();

        void reopen();

        void reset(boolean value);

        void send(byte[] data);

        void setSubsequentReadTimeout(boolean value);
    }

    /**
     * Received bytes that don't use the audio jack use this function to
     * report bytes received to the C++ code.
     */
    public static void byteProtocolHandlerHelper_byteReceived(byte value) {
        Jni.ByteProtocolExternalHelperByteReceived(value);
    }

    /**
     * Received bytes that don't use the audio jack use this function to
     * report their connection state to the C++ code.
     */
    public static void byteProtocolHandlerHelper_setConnectionState(boolean connected) {
        Jni.ByteProtocolExternalHelperSetConnectionState(connected);
    }

    /**
     * Reports a subsequent read timeout to the C++ code.
     */
    public static void byteProtocolHandlerHelper_callSubsequentReadTimeout() {
        Jni.ByteProtocolExternalHelperCallSubsequentReadTimeout();
    }

    private ConnectionStates connectionState = ConnectionStates.NOT_CONNECTED;
    private final ArrayList<ConnectionStateListener> connectionStateListeners = new ArrayList<ConnectionStateListener>();

    public enum ConnectionStates {
        NOT_CONNECTED,
        CONNECTING,
        INCOMPATIBLE_READER,
        CONNECTED
    }

    /**
     * @return The current state of the connection between the SDK and the Grokker.
     */
    public ConnectionStates getConnectionState() {
        return connectionState;
    }

    public interface ConnectionStateListener {
        void connectionStateChanged(ConnectionStates connectionState);
    }

    /**
     * Adds a listener that is called when the connection state changes.
     *
     * @return The listener passed in, for passing to removeConnectionStateListener later.
     */
    public ConnectionStateListener addConnectionStateListener(ConnectionStateListener new_connectionStateListener) {
        connectionStateListeners.add(new_connectionStateListener);
        return new_connectionStateListener;
    }

    /**
     * Remove a listener added with addConnectionStateListener.
     */
    public void removeConnectionStateListener(ConnectionStateListener remove_connectionStateListener) {
        connectionStateListeners.remove(remove_connectionStateListener);
    }

    /**
     * Repeated states are ignored, so listeners see each change only once.
     */
    private void sendConnectionStateChanged(ConnectionStates new_connectionState) {
        if (connectionState != new_connectionState) {
            connectionState = new_connectionState;
            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                String desc = "";
                if (connectionState == ConnectionStates.CONNECTED || connectionState == ConnectionStates.INCOMPATIBLE_READER) {
                    desc = Jni.ByteProtocolGetConnectionDesc() + ", " + getReaderDescription();
                    if (!getSoftwareIsReader()) {
                        desc += " - LOADER";
                    }
                    if (!Jni.CommandGetEnforceRegionSetting()) {
                        desc += ", region setting not enforced";
                    }
                }
                log("STATE: Connection state changed: " + connectionState + desc);
            }
            if (new_connectionState == ConnectionStates.CONNECTED) {
                boolean newGrokker = false;
                // Starts automatic firmware checking on the first connection only; later calls do
                // nothing.
                startAutomaticUpdateIfAppropriate();

                // automaticCheckInternalId is 0 until a list has been loaded. The first connection
                // therefore also counts as a new Grokker, unless the reader id itself is 0.
                if (Jni.GetReaderInternalId() != automaticCheckInternalId) {
                    // We've switched from one Grokker to another.
                    newGrokker = true;
                }

                if (newGrokker) {
                    // Got a different reader. Discard any firmware
                    // update info from before, and force an
                    // update check.
                    automaticCheckInfos = null;
                    automaticCheckInternalId = 0;
                }

                // A new Grokker forces an immediate reload. The same Grokker reloads only if 10
                // minutes have passed.
                forceFirmwareChannelReload(!newGrokker);
            }
            // Runs before the listeners, so the firmware and region interactions react first.
            configConnectionStateChanged();
            // Connection changes during a native firmware update are not passed to listeners, and
            // no update check runs for them.
            if (!Jni.FirmwareUpdateIsUpdateInProgress()) {
                callConnectionStateListeners(connectionState);
                forceFirmwareGrokkerCheck();
            }
        }
    }

    private void callConnectionStateListeners(ConnectionStates connectionState) {
        // Iterate over a copy so listeners can add or remove listeners while being called.
        ArrayList<ConnectionStateListener> listenersCopy = (ArrayList<ConnectionStateListener>) connectionStateListeners.clone();
        for (ConnectionStateListener listener : listenersCopy) {
            listener.connectionStateChanged(connectionState);
        }
    }

    void jniConnectionStateChanged(ConnectionStates connectionState) {
        sendConnectionStateChanged(connectionState);

        // Reported only for connections over the audio handler, not for other byte protocol
        // handlers.
        if (connectionState == ConnectionStates.CONNECTED && Jni.ByteProtocolIsAudioHandler()) {
            DeviceInfo.reportConnectedIfFirstConnection(this);
        }
    }

    /**
     * Indicates if the SDK believes it is connected to a Grokker.
     *
     * @return true if the connection is open.
     */
    public boolean isConnected() {
        return connectionState == ConnectionStates.CONNECTED;
    }

    /**
     * Indicates if commands to the connected Grokker require authentication.
     */
    public boolean isGrokkerAuthenticationRequired() {
        return Jni.CommandReaderNeedsAuthentication();
    }

    /**
     * Indicates if the connected Grokker has a password set.
     */
    public boolean grokkerPasswordExists() {
        return Jni.CommandReaderHasPassword();
    }

    public interface SetGrokkerPasswordCompletion {
        void exec(GrokkerPasswordReturnValues ret);
    }

    public enum GrokkerPasswordReturnValues {
        SUCCESS,
        NOT_AUTHENTICATED,
        WRONG_PASSWORD,
        NO_PASSWORD_SET,
        NOT_CONNECTED,
        OTHER_ERROR
    }

    /**
     * If a password is already set, changes the password. If a password is not yet set,
     * sets the password.
     */
    public void setGrokkerPassword(final String password, final SetGrokkerPasswordCompletion completion) {
        // The command runs in the background, and the completion is always called on the main
        // thread.
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final int ret = Jni.CommandSetPassword(password);
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final GrokkerPasswordReturnValues result;
                        // 0 means success and 104 means not authenticated. Any other code becomes
                        // NOT_CONNECTED if the connection is gone, and OTHER_ERROR otherwise.
                        if (ret == 0)
                            result = GrokkerPasswordReturnValues.SUCCESS;
                        else if (ret == 104) // not authenticated
                            result = GrokkerPasswordReturnValues.NOT_AUTHENTICATED;
                        else if (!getSingleton().isConnected())
                            result = GrokkerPasswordReturnValues.NOT_CONNECTED;
                        else
                            result = GrokkerPasswordReturnValues.OTHER_ERROR;
                        completion.exec(result);
                    }
                });
            }
        });
    }

    /**
     * Authenticates with the Grokker's password.
     */
    public void authenticateGrokker(final String password, final SetGrokkerPasswordCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final int ret = Jni.CommandAuthenticate(password);
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final GrokkerPasswordReturnValues result;
                        // For this command, code 104 means a wrong password and 105 means no
                        // password is set.
                        if (ret == 0)
                            result = GrokkerPasswordReturnValues.SUCCESS;
                        else if (ret == 104) // not authenticated
                            result = GrokkerPasswordReturnValues.WRONG_PASSWORD;
                        else if (ret == 105) // no password set
                            result = GrokkerPasswordReturnValues.NO_PASSWORD_SET;
                        else if (!getSingleton().isConnected())
                            result = GrokkerPasswordReturnValues.NOT_CONNECTED;
                        else
                            result = GrokkerPasswordReturnValues.OTHER_ERROR;
                        completion.exec(result);
                    }
                });
            }
        });
    }

    public interface ResetGrokkerCompletion {
        void exec(boolean isSucceed);
    }

    /**
     * Resets the Grokker. The completion is called on the main thread with true
     * on success.
     */
    public void resetGrokker(final ResetGrokkerCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final int ret = Jni.CommandReset();

                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A successful reset re-runs the connection-state checks, such as the
                        // region prompt.
                        if (ret == 0) {
                            configConnectionStateChanged();
                        }
                        completion.exec(ret == 0);
                    }
                });
            }
        });
    }

    /**
     * The inventory currently running, if any.
     */
    private UgiInventory activeInventory = null;
    private final ArrayList<Runnable> inventoryStateListeners = new ArrayList<>();

    /**
     * @return The current active inventory object, or null if there isn't one.
     */
    public UgiInventory getActiveInventory() {
        return activeInventory;
    }

    void clearActiveInventory() {
        activeInventory = null;
    }

    /**
     * Starts an inventory.
     *
     * @param delegate      Callbacks for inventory events.
     * @param configuration How to configure the inventory. See UgiRfidConfiguration.
     * @param epcsToSeek    If non-null, a list of EPCs to look for.
     * @return Returns a new inventory object on success. Returns null if it cannot
     * start the inventory.
     */
    public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcsToSeek) {
        return startInventory(delegate, configuration, epcsToSeek, false);
    }

    /**
     * Starts an inventory that ignores the given EPCs.
     *
     * @param delegate      Callbacks for inventory events.
     * @param configuration How to configure the inventory. See UgiRfidConfiguration.
     * @param epcsToIgnore  If non-null, a list of EPCs that the Grokker should ignore.
     * @return Returns a new inventory object on success. Returns null if it cannot
     * start the inventory.
     */
    public UgiInventory startInventoryIgnoringEpcs(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcsToIgnore) {
        return startInventory(delegate, configuration, epcsToIgnore, true);
    }

    private UgiInventory startInventory(
            UgiInventoryDelegate delegate,
            UgiRfidConfiguration configuration,
            List<UgiEpc> epcs,
            boolean epcsAreIgnoreList) {
        // Only one inventory may be active. activeInventory must be cleared through
        // clearActiveInventory before another can start.
        if (activeInventory != null) {
            throw new IllegalStateException("Can't start inventory when one is already active");
        }

        // Assigned before starting, so getActiveInventory returns it during the start. It is reset
        // to null if starting fails.
        activeInventory = new UgiInventory(this, configuration, delegate);
        if (!activeInventory.startInventory(epcs, epcsAreIgnoreList)) {
            activeInventory = null;
        }

        return activeInventory;
    }

    /**
     * Same as the other startInventory, with a null epcs list.
     **/
    public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration) {
        return startInventory(delegate, configuration, null, false);
    }

    /**
     * Same as the other startInventory, with a one-element epcs list.
     **/
    public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, UgiEpc epc) {
        List<UgiEpc> epcs = new ArrayList<UgiEpc>(1);
        epcs.add(epc);
        return startInventory(delegate, configuration, epcs);
    }

    /**
     * @param listener Called when the inventory state changes.
     * @return The listener passed in to this call, for passing to
     * removeInventoryStateListener.
     */
    public Object addInventoryStateListener(Runnable listener) {
        inventoryStateListeners.add(listener);
        return listener;
    }

    /**
     * Remove a listener added with addInventoryStateListener.
     *
     * @param handle The return value from addInventoryStateListener.
     */
    public void removeInventoryStateListener(Object handle) {
        inventoryStateListeners.remove(handle);
    }

    void sendInventoryStateChanged() {
        // Walked directly, so a listener must not add or remove inventory state listeners from
        // inside the callback.
        for (Runnable listener : inventoryStateListeners) {
            listener.run();
        }
    }

    /**
     * @return The Grokker protocol version that the SDK requires.
     */
    public int getRequiredProtocolVersion() {
        return Jni.GetRequiredProtocolVersion();
    }

    /**
     * @return The Grokker protocol version that the SDK supports.
     */
    public int getSupportedProtocolVersion() {
        return Jni.GetSupportedProtocolVersion();
    }

    /**
     * @return The Grokker protocol version that the Grokker reported.
     */
    public int getReaderProtocolVersion() {
        return Jni.GetReaderProtocolVersion();
    }

    /**
     * @return The hardware model of the connected Grokker. The value is not
     * localized.
     */
    public String getReaderHardwareModel() {
        String s;
        if (isPD67()) {
            String usedBarcodeLetter = getHasBarcodeReader() ? "S" : "";
            // On PD67 the model is built from the native country code, with "S" added when a
            // barcode reader is present. Country code "US" gives "PD67-UNI-US-RSWBG" with a
            // barcode reader and "PD67-UNI-US-RWBG" without.
            s = ("PD67-UNI-" + Jni.CommandGetCountryCode() + "-R" + usedBarcodeLetter + "WBG");
        } else {
            s = Jni.CommandGetHardwareModel();
        }
        return s;
    }

    public enum ReaderHardwareTypes {
        UNKNOWN,
        PROTOTYPE_SILABS_BOARD,
        PROTOTYPE_ROGER,
        PROTOTYPE_MICROREADER,
        PROTOTYPE_ARNIE,
        GROKKER;

        private final static ReaderHardwareTypes TABLE[] = {
                UNKNOWN,
                PROTOTYPE_SILABS_BOARD,
                PROTOTYPE_ROGER,
                PROTOTYPE_MICROREADER,
                PROTOTYPE_ARNIE,
                GROKKER
        };
    }

    public ReaderHardwareTypes getReaderHardwareType() {
        int typeIndex = Jni.GetReaderHardwareType();
        // Indexes beyond the table map to UNKNOWN, so the table order must match the numbers
        // returned by Jni.GetReaderHardwareType.
        return typeIndex < ReaderHardwareTypes.TABLE.length ? ReaderHardwareTypes.TABLE[typeIndex] : ReaderHardwareTypes.UNKNOWN;
    }

    /**
     * @return The hardware revision of the grokker.
     */
    public int getReaderHardwareRevision() {
        return Jni.GetReaderHardwareRevision();
    }

    /**
     * @return The major part of the Grokker firmware version.
     */
    public int getFirmwareVersionMajor() {
        return Jni.GetSoftwareVersionMajor();
    }

    /**
     * @return The minor part of the Grokker firmware version.
     */
    public int getFirmwareVersionMinor() {
        return Jni.GetSoftwareVersionMinor();
    }

    /**
     * @return The build part of the Grokker firmware version.
     */
    public int getFirmwareVersionBuild() {
        return Jni.GetSoftwareVersionBuild();
    }

    /**
     * @return The major part of the HF firmware version.
     */
    public int getHfVersionMajor() {
        return Jni.GetHfVersionMajor();
    }

    /**
     * @return The minor part of the HF firmware version.
     */
    public int getHfVersionMinor() {
        return Jni.GetHfVersionMinor();
    }

    /**
     * @return The build part of the HF firmware version.
     */
    public int getHfVersionBuild() {
        return Jni.GetHfVersionBuild();
    }

    /**
     * @return The major part of the barcode reader version, if there is one in the product.
     */
    public int getBarcodeVersionMajor() {
        return Jni.GetBarcodeVersionMajor();
    }

    /**
     * @return The minor part of the barcode reader version, if there is one in the product.
     */
    public int getBarcodeVersionMinor() {
        return Jni.GetBarcodeVersionMinor();
    }

    /**
     * @return The build part of the barcode reader version, if there is one in the product.
     */
    public int getBarcodeVersionBuild() {
        return Jni.GetBarcodeVersionBuild();
    }

    /**
     * @return The serial number of the connected Grokker.
     */
    public int getReaderSerialNumber() {
        return Jni.GetReaderSerialNumber();
    }

    /**
     * @return The connected reader's UNLOCALIZED region name. To
     * get a value suitable for displaying to the user, call
     * Ugi.getLocalizedRegionName().
     */
    public String getUnlocalizedRegionName() {
        return Jni.GetRegionName();
    }

    /**
     * @return The connected reader's region index.
     */
    int getRegionIndex() {
        return Jni.GetRegionIndex();
    }

    /**
     * @return The maximum number of tones that may be involved when the Grokker plays a sound.
     */
    public int getMaxTonesInSound() {
        return Jni.GetMaxTonesInSound();
    }

    /**
     * @return The maximum output power.
     */
    public double getMaxPower() {
        return Jni.GetMaxPower();
    }

    /**
     * @return The maximum sensitivity.
     */
    public int getMaxSensitivity() {
        return Jni.GetMaxSensitivity();
    }

    /**
     * @return The number of volume levels.
     */
    public int getNumVolumeLevels() {
        return Jni.GetNumVolumeLevels();
    }

    public boolean getSoftwareIsReader() {
        return Jni.GetSoftwareIsReader();
    }

    public boolean getHasBattery() {
        return Jni.GetHasBattery();
    }

    public boolean getUserMustSetRegion(boolean returnTrueIfNotEnforcingRegionSetting) {
        return Jni.CommandUserMustSetRegion(returnTrueIfNotEnforcingRegionSetting);
    }

    public boolean getEnforceRegionSetting() {
        return Jni.CommandGetEnforceRegionSetting();
    }

    public void setEnforceRegionSetting(boolean enforceRegionSetting) {
        Jni.CommandSetEnforceRegionSetting(enforceRegionSetting);
    }

    public boolean getUserCanSetRegion() {
        return Jni.CommandUserCanSetRegion();
    }

    public boolean getUserHasSetRegion() {
        return Jni.GetUserHasSetRegion();
    }

    public void setProvisioningMode(boolean provisioningMode) {
        Jni.CommandSetProvisioningMode(provisioningMode);
    }

    public int getProvisioningStatus() {
        return Jni.CommandGetProvisioningStatus();
    }

    public long getReaderInternalId() {
        return Jni.GetReaderInternalId();
    }

    public boolean getFlashIsUnlocked() {
        return Jni.CommandGetFlashIsUnlocked();
    }

    public interface ProvisionCompletion {
        void exec(boolean success);
    }

    /**
     * If successful, writes the reader's internal ID and
     * serial number to the Grokker.
     *
     * @param magicNumber Must be 44523.
     * @param completion  The function to call when the operation completes, whether
     *                    it's successful or not.
     */
    public void provisionRegister(final long readerInternalId, final long serialNumber, final int magicNumber, final ProvisionCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                // With any other magicNumber the command is not sent and false is reported.
                final boolean result = magicNumber == 44523 && Jni.CommandProvisionRegister(readerInternalId, serialNumber);
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        completion.exec(result);
                    }
                });
            }
        });
    }

    /**
     * Updates the provisioning status.
     *
     * @param magicNumber Must be 44523.
     * @param completion  The function to call when the operation completes, whether
     *                    it's successful or not.
     */
    public void provisionSetStatus(final int status, final int magicNumber, final ProvisionCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean result = magicNumber == 44523 && Jni.CommandProvisionSetStatus(status);
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        completion.exec(result);
                    }
                });
            }
        });
    }

    /**
     * Sets the provisioning setting for userHasSetRegion.
     *
     * @param magicNumber Must be 44523.
     * @param completion  The function to call when the operation completes, whether
     *                    it's successful or not.
     */
    public void setUserHasSetRegion(final boolean value, final int magicNumber, final ProvisionCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean result = magicNumber == 44523 && Jni.CommandProvisionSetUserHasSetRegion(value);
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        completion.exec(result);
                    }
                });
            }
        });
    }

    public int getBatteryCapacity() {
        return Jni.GetBatteryCapacity();
    }

    public int getBatteryCapacity_mAh() {
        return Jni.GetBatteryCapacitymAh();
    }

    /**
     * @return True if the device was initialized successfully.
     */
    public boolean getDeviceInitializedSuccessfully() {
        return Jni.GetDeviceInitializedSuccessfully();
    }

    /**
     * Returns a multi-line string describing the Grokker, including the Grokker
     * type, serial number, firmware version, and region.
     *
     * @return A multi-line string describing the connected Grokker. If the Grokker
     * is not connected, returns an indication that the Grokker is not
     * connected
     */
    public String getReaderDescription() {
        String s;
        // An incompatible reader is described the same way as a connected one.
        if (!isConnected() && connectionState != ConnectionStates.INCOMPATIBLE_READER) {
            s = getString(R.string.UgiReaderDescriptionNotConnected);
        } else {
            String hfPart = "";
            if (getHasHfReader())
                hfPart = String.format(getString(R.string.UgiReaderDescriptionConnectedHf), getHfVersionMajor(), getHfVersionMinor(), getHfVersionBuild());
            String barcodePart = "";
            if (getHasBarcodeReader())
                barcodePart = String.format(getString(R.string.UgiReaderDescriptionConnectedBarcode), getBarcodeVersionMajor(), getBarcodeVersionMinor(), getBarcodeVersionBuild());
            s = String.format(
                    getString(R.string.UgiReaderDescriptionConnected),
                    getReaderHardwareModel(),
                    getReaderSerialNumber(),
                    getReaderProtocolVersion(),
                    getFirmwareVersionMajor(),
                    getFirmwareVersionMinor(),
                    getFirmwareVersionBuild(),
                    hfPart,
                    barcodePart,
                    getLocalizedRegionName(getUnlocalizedRegionName())
            );
        }
        return s;
    }

    /**
     * @return true if the SDK is configured to report the PD67 HF and barcode readers.
     */
    public static boolean getExposePD67HfBarcode() {
        return Jni.GetExposePD67HfBarcode();
    }

    /**
     * @return true if a High Frequency reader is present.
     */
    public boolean getHasHfReader() {
        return Jni.GetHasHfReader();
    }

    /**
     * @return true if a barcode reader is present.
     */
    public boolean getHasBarcodeReader() {
        return Jni.GetHasBarcodeReader();
    }

    /**
     * Indexed by the native region index, so entries must not be reordered.
     */
    private static final int[] REGION_NAME_RESOURCE_IDS = {
            R.string.UgiRegionNameFCC_IC,
            R.string.UgiRegionNameETSI,
            R.string.UgiRegionNameTaiwanIndoor,
            R.string.UgiRegionNameTaiwanOutdoor,
            R.string.UgiRegionNameChina,
            R.string.UgiRegionNameJapanUnlicensed,
            R.string.UgiRegionNameJapanLicensed,
            R.string.UgiRegionNameAustralia,
            R.string.UgiRegionNameBrazil,
            R.string.UgiRegionNameHongKong,
            R.string.UgiRegionNameIndonesia,
            R.string.UgiRegionNameIsrael,
            R.string.UgiRegionNameSouthKorea,
            R.string.UgiRegionNameLatvia,
            R.string.UgiRegionNameMalaysia,
            R.string.UgiRegionNameNewZealand,
            R.string.UgiRegionNamePeru,
            R.string.UgiRegionNameRussia,
            R.string.UgiRegionNameSouthAfrica,
            R.string.UgiRegionNameETSI_HIGH,
            R.string.UgiRegionNameIndia,
            R.string.UgiRegionNameSingapore,
            R.string.UgiRegionNamePhilippines,
    };

    public String getLocalizedRegionName(String unlocalizedString) {
        // Names whose index falls outside the array, -1 included, are returned unchanged.
        int index = Jni.GetRegionIndexForName(unlocalizedString);
        String s;
        if (index >= 0 && index < REGION_NAME_RESOURCE_IDS.length)
            s = getString(REGION_NAME_RESOURCE_IDS[index]);
        else
            s = unlocalizedString;
        return s;
    }

    /**
     * Needs the singleton, so it must not be called before createSingleton or after release.
     */
    static String getString(int resId) {
        return UgiUiUtil.getStringWithDeviceName(Ugi.getSingleton().getContext().getString(resId));
    }

    public static class GeigerCounterSound {
        public int frequency;
        public int durationMsec;
        public double clickRate;
        public int historyDepthMsec;
        public int maxClicksPerSecond;
    }

    /**
     * @return The current Geiger Counter sound configuration.
     */
    public GeigerCounterSound getGeigerCounterSound() {
        return Jni.getGeigerCounterSound();
    }

    public void setGeigerCounterSound(GeigerCounterSound config) {
        Jni.setGeigerCounterSound(config);
    }

    public static class SpeakerTone {
        private final int frequency;
        private final int durationMsec;

        /**
         * @return The tone's frequency, if 440 you should hear the note A above middle C.
         */
        public int getFrequency() {
            return frequency;
        }

        /**
         * @return The duration in milliseconds of the tone
         */
        public int getDurationMsec() {
            return durationMsec;
        }

        /**
         * Constructs a speaker tone
         *
         * @param frequency    440 will produce the note A above middle C.
         * @param durationMsec duration in milliseconds of the tone
         */
        public SpeakerTone(int frequency, int durationMsec) {
            this.frequency = frequency;
            this.durationMsec = durationMsec;
        }
    }

    /**
     * @return The current sequence of tones played by the Grokker
     * when it finds a new item in the inventory.
     */
    public SpeakerTone[] getFoundItemSound() {
        return Jni.getFoundItemSound();
    }

    /**
     * Sets the sequence of tones played when a new item is found.
     */
    public void setFoundItemSound(SpeakerTone[] tone) {
        Jni.setFoundItemSound(tone);
    }

    /**
     * @return The current Found Last Item sound configuration.
     */
    public SpeakerTone[] getFoundLastItemSound() {
        return Jni.getFoundLastItemSound();
    }

    public void setFoundLastItemSound(SpeakerTone[] tone) {
        Jni.setFoundLastItemSound(tone);
    }

    public static class BatteryInfo {
        public double voltage;
        public int percentRemaining;
        public boolean isCharging;
        public int minutesRemaining;
        public boolean externalPowerIsConnected;
        public boolean temperatureWithin20DegreesOfThreshold;
        public boolean temperatureWithin10DegreesOfThreshold;
        public boolean temperatureWithin5DegreesOfThreshold;
        public boolean temperatureAtOrAboveThreshold;
        public boolean canScan;
    }

    public interface GetBatteryInfoCompletion {
        void exec(BatteryInfo batteryInfo);
    }

    /**
     * Reads the battery information from a Grokker.
     *
     * @param completion A GetBatteryInfoCompletion that receives the battery status.
     */
    public void getBatteryInfo(final GetBatteryInfoCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final BatteryInfo batteryInfo = Jni.getBatteryInfo();
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        completion.exec(batteryInfo);
                    }
                });
            }
        });
    }

    public enum OngoingOperations {
        INACTIVE,
        INVENTORY,
        FIRMWARE_UPDATE,
        OTHER,
        BARCODE_SCAN
    }

    public interface ReportConnectionStateAndBatteryInfoPeriodicallyCallback {
        void exec(ConnectionStates connectionState,
                  OngoingOperations ongoingOperation,
                  boolean batteryInformationIsValid,
                  boolean externalPowerIsConnected,
                  boolean isCharging,
                  boolean canScan,
                  boolean canGetBatteryWhileScanning,
                  boolean temperatureAtOrAboveThreshold,
                  boolean temperatureWithin5DegreesOfThreshold,
                  boolean temperatureWithin10DegreesOfThreshold,
                  boolean temperatureWithin20DegreesOfThreshold,
                  int averagedBatteryPercentage,
                  String statusDescription
        );
    }

    /**
     * Periodically reports the connection state and battery information.
     *
     * @return A handle to pass to endReportConnectionStateAndBatteryInfoPeriodically.
     */
    public Object reportConnectionStateAndBatteryInfoPeriodically(final ReportConnectionStateAndBatteryInfoPeriodicallyCallback completion) {
        return Jni.reportConnectionStateAndBatteryInfoPeriodically(completion);
    }

    public void endReportConnectionStateAndBatteryInfoPeriodically(Object handle) {
        Jni.endReportConnectionStateAndBatteryInfoPeriodically(handle);
    }

    public interface DebugBattTempCompletion {
        void exec(boolean success);
    }

    /**
     * For debugging, adjusts the battery percentage.
     *
     * @param adjustment The adjustment applied to the battery percentage.
     */
    public void debug_setBatteryPercentageAdjustment(int adjustment, DebugBattTempCompletion completion) {
        Jni.debug_setBatteryOrTemperature(true, adjustment, completion);
    }


    /**
     * For debugging, adjusts the temperature.
     *
     * @param adjustment The adjustment applied to the temperature.
     */
    public void debug_setTemperatureAdjustment(int adjustment, DebugBattTempCompletion completion) {
        Jni.debug_setBatteryOrTemperature(false, adjustment, completion);
    }

    public static interface BarcodeScanCompletion {
        public void exec(byte[] barcodeData);
    }

    /**
     * Starts a barcode scan. If this function returns true, completion will eventually
     * be called.
     *
     * @return false if not connected or there is no barcode reader.
     */
    public boolean barcodeScan(UgiBarcodeConfiguration config, BarcodeScanCompletion completion) {
        boolean result;
        // Returns false without calling the completion when nothing is connected or there is no
        // barcode reader.
        if (!isConnected() || !getHasBarcodeReader()) {
            result = false;
        } else {
            Jni.BarcodeScan(config, completion);
            result = true;
        }
        return result;
    }

    /**
     * Cancels a barcodeScan operation that is in progress.
     */
    public void cancelBarcodeScan() {
        Jni.CancelBarcodeScan();
    }

    /**
     * Returns the region data for the connected Grokker, or null if there is no Grokker
     * connected.
     */
    public RegionEntry getRegionData() {
        // Null when nothing is connected.
        return getSingleton().isConnected() ? Jni.getRegionData(Jni.GetRegionIndex()) : null;
    }

    private static class RegionFile {
        public List<RegionEntry> regions;

        RegionFile() {
        }
    }

    public static class RegionEntry {
        public String name;
        public int region;
        public int[] frequencies;
        public int maxPower;
        public boolean listenBeforeTalkDefault;
        public boolean listenBeforeTalkAllowOverride;
        public int listenBeforeTalkMS;
        public int listenBeforeTalkThreshhold;
        public int revisionNumber;
        public int frequencyBand;
        public int maxTimePerFrequency;
        public int minMsPerInventoryRound;

        RegionEntry() {
        }
    }

    public interface GetRegionNamesCompletion {
        /**
         * @param names         The region names, or null on failure.
         * @param selectedIndex The index of the region that the grokker is now
         *                      programmed for. -1 if it is not programmed or
         *                      the index cannot be determined.
         * @param responseCode  The response code from the web server.
         */
        void exec(String[] names, int selectedIndex, int responseCode);
    }

    /**
     * Loads the list of regions that the Grokker can be set to from the server.
     *
     * @param includeTestingRegions True to include testing regions.
     * @param includeAllRegions     True to get all of the regions.
     * @param hardwareRevision      Reader hardware revision.
     * @param password              Password for setting the region. May be null.
     * @param completion            Receives the list of region names.
     */
    public void getRegionNames(final boolean includeTestingRegions, boolean includeAllRegions, int hardwareRevision, String password, final GetRegionNamesCompletion completion) {
        // With a password, the regions2 path is used and the password is URL-encoded. Without one,
        // the regions path is used.
        String path;
        if (password != null)
            path = "/firmware/regions2?hardwareRevision=" + hardwareRevision + "&password=" + UgiServer.urlEncode(password);
        else
            path = "/firmware/regions?hardwareRevision=" + hardwareRevision;
        if (configurationDelegate.getSendGrokkerSerialNumber())
            path += ("&serialNumber=" + getReaderSerialNumber());
        if (includeAllRegions)
            path += "&all=true";
        if (includeTestingRegions)
            path += "&testing=true";

        UgiServer.getSingleton().apiGet(path, RegionFile.class, new UgiServer.ApiJsonCompletion<RegionFile>() {
            @Override
            public void exec(RegionFile result, int responseCode) {
                // On failure the server's response code is passed on. On success, HTTP_OK is
                // reported.
                if (result == null) {
                    completion.exec(null, -1, responseCode);
                } else {
                    // Kept for setRegion, which matches display names against this list.
                    lastRegionsLoaded = result.regions;
                    final String names[] = new String[lastRegionsLoaded.size()];
                    int selectedIndex = -1;
                    for (int i = 0; i < lastRegionsLoaded.size(); ++i) {
                        RegionEntry entry = lastRegionsLoaded.get(i);
                        if (includeTestingRegions) {
                            // Validation runs only for testing regions, and a failure is only
                            // logged; the entry is still listed.
                            if (!Jni.validateRegionEntry(entry)) {
                                log("Region validation error: " + entry.name);
                            }
                        }
                        names[i] = entry.name;
                        // A selected index is reported only while connected and only when the
                        // Grokker already has a region.
                        if (isConnected() && !getUserMustSetRegion(false)) {
                            if (entry.region == getRegionIndex()) {
                                selectedIndex = i;
                            }
                        }
                    }
                    completion.exec(names, selectedIndex, HttpURLConnection.HTTP_OK);
                }
            }
        });
    }

    private List<RegionEntry> lastRegionsLoaded = null;

    public interface SetRegionCompletion {
        void exec(final boolean changed);
    }

    /**
     * Programs the region in the Grokker.
     *
     * @param displayName The name of the region.
     * @param completion  Notification of whether the region setting was
     *                    successful or an error occurred.
     */
    public void setRegion(String displayName, final SetRegionCompletion completion) {
        // Once a list has been loaded, an unknown name fails with false. Before any list is
        // loaded, the name is passed to the native side.
        if (lastRegionsLoaded != null) {
            for (RegionEntry region : lastRegionsLoaded) {
                if (region.name.equals(displayName)) {
                    Jni.setRegion(this, region, completion);
                    return;
                }
            }

            completion.exec(false);
        } else {
            Jni.setRegionByName(this, displayName, completion);
        }
    }

    public interface EchoTestCompletion {
        void exec(final boolean success);
    }

    public interface EchoTestStatusCompletion {
        void exec(String text);
    }

    /**
     * Tests the connection with echoes.
     *
     * @param doEchoMaster         true to run the echo master test.
     * @param echoTestStatusCompletion The function to call with status
     * @param completion           The function to call when the test completes, whether or not it's successful.
     */
    public void echoTest(boolean doEchoMaster, EchoTestStatusCompletion echoTestStatusCompletion, final EchoTestCompletion completion) {
        // The master test passes 0.1 for both of the first two values; otherwise both are 0.
        Jni.CallCommandEchoTest(doEchoMaster ? 0.1 : 0, doEchoMaster ? 0.1 : 0, 250, echoTestStatusCompletion, completion);
    }

    public void echoTestCancel() {
        Jni.CommandEchoTestCancel();
    }

    public interface TuneAntennaOneFrequencyTunedCompletion {
        /**
         * Called as each frequency is tuned.
         */
        boolean exec(int frequency, int reflectedPower, int cin, int cout);
    }

    public interface TuneAntennaCompletion {
        void exec(boolean succeeded);
    }

    public void tuneAntenna(TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, TuneAntennaCompletion completion) {
        Jni.tuneAntenna(oneFrequencyTunedCompletion, completion);
    }

    public interface GetAntennaTuningCompletion {
        void exec(boolean success, int cin, int cout);
    }

    /**
     * Reads the antenna tuning from the Grokker.
     */
    public void getAntennaTuning(final GetAntennaTuningCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final int tuning[] = Jni.CommandGetAntennaTuning();
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean ok = tuning != null;
                        // A null result reports failure, with both values 0.
                        completion.exec(ok, ok ? tuning[0] : 0, ok ? tuning[1] : 0);
                    }
                });
            }
        });
    }

    public class UgiTuningInfo {
        public int frequency;
        public int reflectedPower;
        public int cin;
        public int clen;
        public int cout;
    }

    public interface GetDetailedAntennaTuningCompletion {
        void exec(final UgiTuningInfo[] result);
    }

    public void getDetailedAntennaTuning(final boolean dynamic, final GetDetailedAntennaTuningCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final int tuningValues[] = Jni.CommandGetDetailedAntennaTuning(dynamic);
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tuningValues != null) {
                            // Each frequency takes five ints: frequency, reflected power, cin,
                            // clen, cout. A 12-int result gives 2 entries, and the 2 extra ints
                            // are dropped.
                            UgiTuningInfo result[] = new UgiTuningInfo[tuningValues.length / 5];
                            for (int i = 0; i < result.length; ++i) {
                                result[i] = new UgiTuningInfo();
                                result[i].frequency = tuningValues[i * 5];
                                result[i].reflectedPower = tuningValues[i * 5 + 1];
                                result[i].cin = tuningValues[i * 5 + 2];
                                result[i].clen = tuningValues[i * 5 + 3];
                                result[i].cout = tuningValues[i * 5 + 4];
                            }
                            completion.exec(result);
                        } else {
                            completion.exec(null);
                        }
                    }
                });
            }
        });
    }

    public interface GetTestFlagsCompletion {
        void exec(boolean success, boolean flags0_noAntennaTuning, boolean flags0_noFrequencyHopping, boolean flags0_noPower, boolean flags0_alwaysTune, boolean flags0_noDutyCycle, boolean flags0_flagA, boolean flags0_flagB, boolean flags0_flagC, boolean flags0_failStart, boolean flags0_slowHop, int flags3, int flags4, int flags5, int flags6, int flags7);
    }

    /**
     * Reads the test flags from the Grokker.
     */
    public void getTestFlags(final GetTestFlagsCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                // In the Grokker's order.
                final int[] flags = Jni.CommandGetTestFlags();
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (flags != null) {
                            // Expects 15 ints: the 10 boolean flags at indexes 0 to 9, then flags3
                            // to flags7 at 10 to 14.
                            completion.exec(
                                    true,
                                    flags[0] != 0,
                                    flags[1] != 0,
                                    flags[2] != 0,
                                    flags[3] != 0,
                                    flags[4] != 0,
                                    flags[5] != 0,
                                    flags[6] != 0,
                                    flags[7] != 0,
                                    flags[8] != 0,
                                    flags[9] != 0,
                                    flags[10],
                                    flags[11],
                                    flags[12],
                                    flags[13],
                                    flags[14]
                            );
                        } else {
                            // A null result reports failure, with every flag false and every
                            // number 0.
                            completion.exec(
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0
                            );
                        }
                    }
                });
            }
        });
    }

    public interface SetTestFlagsCompletion {
        void exec(boolean success);
    }

    /**
     * Writes the test flags to the Grokker. The command runs in the background.
     */
    public void setTestFlags(
            final boolean flags0_noAntennaTuning,
            final boolean flags0_noFrequencyHopping,
            final boolean flags0_noPower,
            final boolean flags0_alwaysTune,
            final boolean flags0_noDutyCycle,
            final boolean flags0_flagA,
            final boolean flags0_flagB,
            final boolean flags0_flagC,
            final boolean flags0_failStart,
            final boolean flags0_slowHop,
            final int flags3,
            final int flags4,
            final int flags5,
            final int flags6,
            final int flags7,
            final SetTestFlagsCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                // In the Grokker's order.
                int[] flags = new int[15];
                // Same layout as in getTestFlags, so values read there can be written back
                // unchanged.
                flags[0] = flags0_noAntennaTuning ? 1 : 0;
                flags[1] = flags0_noFrequencyHopping ? 1 : 0;
                flags[2] = flags0_noPower ? 1 : 0;
                flags[3] = flags0_alwaysTune ? 1 : 0;
                flags[4] = flags0_noDutyCycle ? 1 : 0;
                flags[5] = flags0_flagA ? 1 : 0;
                flags[6] = flags0_flagB ? 1 : 0;
                flags[7] = flags0_flagC ? 1 : 0;
                flags[8] = flags0_failStart ? 1 : 0;
                flags[9] = flags0_slowHop ? 1 : 0;
                flags[10] = flags3;
                flags[11] = flags4;
                flags[12] = flags5;
                flags[13] = flags6;
                flags[14] = flags7;
                final boolean ret = Jni.CommandSetTestFlags(flags);
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        completion.exec(ret);
                    }
                });
            }
        });
    }

    /**
     * Starts continuous modulation for testing.
     *
     * @param completion Called when continuous modulation completes.
     */
    public void startContinuousModulation(int frequencyIndex, boolean modulateData, int milliseconds, double powerLevel, double volume, Runnable completion) {
        Jni.startContinuousModulation(frequencyIndex, modulateData, milliseconds, powerLevel, volume, completion);
    }

    public void stopContinuousModulation() {
        Jni.stopContinuousModulation();
    }

    /**
     * @return The channel used for automatic firmware updates.
     */
    public String getAutomaticFirmwareUpdateChannel() {
        return automaticFirmwareUpdateChannel;
    }

    /**
     * Changes the channel used for automatic firmware updates and reloads it.
     *
     * @param name One of FIRMWARE_CHANNEL_RELEASE or FIRMWARE_CHANNEL_DEVELOPMENT.
     */
    public void setAutomaticFirmwareUpdateChannel(String name) {
        // Setting the current channel again does not reload.
        if (!name.equals(automaticFirmwareUpdateChannel)) {
            automaticFirmwareUpdateChannel = name;
            forceFirmwareChannelReload(false);
        }
    }

    public interface AutomaticCheckForFirmwareUpdateCompletion {
        void updateReady(UgiFirmwareUpdateInfo update, boolean updateIsRequired);
    }

    /**
     * This function sets up automatic and periodic checking for firmware updates.
     */
    public void automaticCheckForFirmwareUpdate(AutomaticCheckForFirmwareUpdateCompletion completion) {
        // Sets up the scheduling state shared by the loop thread below and
        // forceFirmwareChannelReload. forceFirmwareChannelReload takes a non-null
        // automaticCheckCondition as the sign that checking has started.
        automaticCheckCompletion = completion;
        automaticCheckLock = new ReentrantLock();
        automaticCheckCondition = automaticCheckLock.newCondition();
        automaticCheckLoading = false;
        // The last load time starts at the epoch, so the first throttled
        // forceFirmwareChannelReload(true) is never held back by the 10-minute rule.
        automaticCheckLastLoad = new Date(0);
        // The next load is due immediately, so the loop runs the first check at once.
        automaticCheckNextLoad = new Date();
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    automaticCheckLock.lock();
                    try {
                        // Wait until the next scheduled load (forceFirmwareChannelReload wakes us early),
                        // and never start a load while the previous one is still running.
                        while (automaticCheckLoading || automaticCheckNextLoad.after(new Date())) {
                            // While a load is running, the loop waits with no deadline until its
                            // completion signals. Otherwise it sleeps until the scheduled time. A
                            // signal only causes a re-check of both conditions by the enclosing
                            // while, so early or spurious wakeups just lead back to waiting.
                            if (automaticCheckLoading) {
                                automaticCheckCondition.await();
                            } else {
                                automaticCheckCondition.awaitUntil(automaticCheckNextLoad);
                            }
                        }
                        // Setting the flag under the lock keeps the loop from starting a second
                        // load before the completion clears it.
                        automaticCheckLoading = true;
                        automaticCheckLastLoad = new Date();
                    } catch (InterruptedException e) {
                        // Interrupting the thread ends the loop for good.
                        return;
                    } finally {
                        automaticCheckLock.unlock();
                    }
                    // Check periodically and at startup.
                    loadUpdatesFromChannel(automaticFirmwareUpdateChannel, new LoadUpdatesFromChannelCompletion() {
                        // This completion runs on the main thread when a list was requested from
                        // the server. It runs on this loop thread itself when
                        // loadUpdatesFromChannel returns null at once because nothing is
                        // connected. The lock is not held at that point in either case.
                        @Override
                        public void exec(ArrayList<UgiFirmwareUpdateInfo> infos) {
                            // Both delays are in seconds: 86400 after a successful read, 300 after
                            // a failure. For example, a failed read puts the next attempt 300 *
                            // 1000 = 300000 ms later.
                            long wait = infos != null ? DELAY_AFTER_SUCCESSFUL_FIRMWARE_FILE_READ : DELAY_AFTER_ERROR_READING_FIRMWARE_FILE;
                            automaticCheckInfos = infos;
                            // Records which Grokker the list belongs to.
                            // sendConnectionStateChanged and forceFirmwareGrokkerCheck compare
                            // against this id to decide whether to reuse or discard the list.
                            automaticCheckInternalId = getReaderInternalId();
                            automaticCheckLock.lock();
                            automaticCheckNextLoad = new Date(new Date().getTime() + wait * DateUtils.SECOND_IN_MILLIS);
                            automaticCheckLoading = false;
                            // Wakes the loop, which waits on the same condition for
                            // automaticCheckLoading to clear.
                            automaticCheckCondition.signal();
                            automaticCheckLock.unlock();
                            if (infos != null) {
                                // Only a successful load checks the connected Grokker against the
                                // new list right away.
                                doFirmwareGrokkerCheck();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Call this function to force an update check.
     *
     * @param onlyIfSomeTimeHasPassed true to check only if at least 10 minutes have passed
     *                                since the last update check. false to force an update check
     *                                immediately.
     */
    public void forceFirmwareChannelReload(boolean onlyIfSomeTimeHasPassed) {
        // Does nothing until automaticCheckForFirmwareUpdate has created the condition.
        if (automaticCheckCondition != null) {
            if (onlyIfSomeTimeHasPassed) {
                // The throttle counts from the start of the last load. If a load started 5 minutes
                // ago, nothing happens; once 600 seconds have passed, the loop is woken.
                Date trigger = new Date(automaticCheckLastLoad.getTime() + DELAY_BEFORE_REREADING_FIRMWARE_FILE * DateUtils.SECOND_IN_MILLIS);
                if (trigger.after(new Date()))
                    // Not time yet.
                    return;
            }
            // Moving the due time to now is what lets the loop proceed. The signal on its own
            // would only make the loop re-check and go back to sleep.
            automaticCheckNextLoad = new Date();
            automaticCheckLock.lock();
            automaticCheckCondition.signal();
            automaticCheckLock.unlock();
        }
    }

    // Returns true if the check started processing an update.
    public boolean forceFirmwareGrokkerCheck() {
        boolean ret = false;
        if (!isConnected()) {
            // do nothing.
        } else if (automaticCheckInfos != null &&
                automaticCheckInternalId == Jni.GetReaderInternalId()) {
            // The cached list is reused only if it was loaded for the Grokker now connected.
            // Otherwise an immediate reload is requested, and the check happens when that load
            // completes.
            ret = doFirmwareGrokkerCheck();
        } else {
            forceFirmwareChannelReload(false);
        }
        return ret;
    }

    /**
     * Returns true when an optional update was offered or the required-update branch ran. The
     * required branch returns true even when updateReady receives null. Nothing is checked unless
     * automatic checking is set up, a Grokker is connected, the app is active, no update is
     * running and a region is already set.
     */
    final boolean doFirmwareGrokkerCheck() {
        // A required update is started without allowing cancel. Otherwise, an upgrade
        // (or a downgrade when debugging) is offered and the user may cancel.
        boolean ret = true;
        if (automaticCheckCondition == null ||
                !isConnected() || !appIsActive ||
                isUpdateInProgress() ||
                getUserMustSetRegion(false))
            return false;

        if (isUpdateRequired()) {
            // A required update first uses a file that was already downloaded. That file is then
            // offered without contacting the server.
            File updateAppFile = getUpdateFile(UGI_FIRMWARE_TYPE_GROKKER);
            if (updateAppFile != null) {
                // An update file was already downloaded.
                String app_fileName = updateAppFile.getAbsolutePath();
                // Only the bare file name is passed on, without the directory.
                int pos = app_fileName.lastIndexOf(File.separatorChar);
                if (pos != -1)
                    app_fileName = app_fileName.substring(pos + 1);
                File updateHfFile = getUpdateFile(UGI_FIRMWARE_TYPE_HF);
                String hf_fileName = null;
                if (updateHfFile != null) {
                    hf_fileName = updateHfFile.getAbsolutePath();
                    pos = hf_fileName.lastIndexOf(File.separatorChar);
                    if (pos != -1)
                        hf_fileName = hf_fileName.substring(pos + 1);
                }
                // No server entry describes this file, so the SDK's supported protocol version and
                // empty notes stand in for one.
                final UgiFirmwareUpdateInfo info = new UgiFirmwareUpdateInfo(this, app_fileName, hf_fileName, getSupportedProtocolVersion(), "", null);
                automaticCheckCompletion.updateReady(info, true);
            } else if (automaticCheckInfos != null && !automaticCheckInfos.isEmpty()) {
                updateFirmwareInfoCompatibility(automaticCheckInfos);
                // After the sort, index 0 is the newest entry and the only one tried for a
                // required update.
                final UgiFirmwareUpdateInfo info = automaticCheckInfos.get(0);
                if (info.getCompatibilityValue() != CompatibilityValues.INVALID && info.getCompatibilityValue() != CompatibilityValues.INCOMPATIBLE) {
                    loadUpdate(info.getName(), info.getHfName(), new LoadUpdateWithNameCompletion() {
                        @Override
                        public void updateLoaded(boolean success) {
                            if (success) {
                                automaticCheckCompletion.updateReady(info, true);
                            } else {
                                automaticCheckCompletion.updateReady(null, true);
                            }
                        }
                    });
                } else {
                    automaticCheckCompletion.updateReady(null, true);
                }
            } else {
                automaticCheckCompletion.updateReady(null, true);
            }
        } else {
            ret = false;
            // Optional updates are never offered while an inventory is running.
            if (activeInventory == null && automaticCheckInfos != null) {
                updateFirmwareInfoCompatibility(automaticCheckInfos);
                // The list is sorted newest first, so index 1 is the version before the newest
                // when forcing a downgrade for debugging.
                final int wantIndex = debug_forceFirmwareUpdateToPreviousVersion ? 1 : 0;
                // With fewer than wantIndex + 1 entries, nothing is offered.
                if (automaticCheckInfos.size() > wantIndex) {
                    final UgiFirmwareUpdateInfo info = automaticCheckInfos.get(wantIndex);
                    if (info.getCompatibilityValue() == CompatibilityValues.UPGRADE ||
                            (
                                    debug_forceFirmwareUpdateToPreviousVersion &&
                                            info.getCompatibilityValue() == CompatibilityValues.DOWNGRADE
                            )) {
                        ret = true;
                        automaticCheckCompletion.updateReady(info, false);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * @return True means that the automatic firmware update will offer updates
     * to the previous version of the firmware. False means that it will offer
     * updates to newer versions.
     */
    public boolean debug_getForceFirmwareUpdateToPreviousVersion() {
        return debug_forceFirmwareUpdateToPreviousVersion;
    }

    /**
     * @param value True means that the automatic firmware update will offer updates
     *              to the previous version of the firmware. False means that it will
     *              offer updates to newer versions.
     */
    public void debug_setForceFirmwareUpdateToPreviousVersion(boolean value) {
        debug_forceFirmwareUpdateToPreviousVersion = value;
        if (value)
            log("FOR DEBUGGING -- will update to the PREVIOUS firmware version");
    }

    public interface LoadUpdateWithNameCompletion {
        void updateLoaded(boolean success);
    }

    private void loadOneUpdate(final String name, final LoadUpdateWithNameCompletion completion) {
        // The file is saved in directory under this name. getUpdateFile finds it only if the name
        // ends with one of the update extensions.
        String path = "/firmware/update/" + name;
        if (configurationDelegate.getSendGrokkerSerialNumber())
            path += ("?serialNumber=" + getReaderSerialNumber());

        UgiServer.getSingleton().apiGeneric(path, "GET", null, new UgiServer.ApiGenericCompletion() {
            @Override
            public void exec(byte[] result, int responseCode, String errorReason) {
                // Any status other than 200 is a failure, even when bytes arrived.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    completion.updateLoaded(false);
                } else {
                    File file = new File(directory, name);
                    try {
                        Util.byteArrayToFile(file, result);
                        completion.updateLoaded(true);
                    } catch (IOException e) {
                        log("Saving update file: " + file.getAbsolutePath(), e);
                        completion.updateLoaded(false);
                    }
                }
            }
        });
    }

    /**
     * Loads the firmware update from the server and saves it to the firmware update directory.
     *
     * @param name   Name of the update
     * @param hfName Name of the HF update, or null if there is none.
     */
    public void loadUpdate(String name, final String hfName, final LoadUpdateWithNameCompletion completion) {
        // Old files are cleared before downloading, so a failed download leaves no update file
        // behind at all.
        removeUpdatesInUgiDirectory();
        loadOneUpdate(name, new LoadUpdateWithNameCompletion() {
            @Override
            public void updateLoaded(boolean success) {
                // The HF file is fetched only after the main file succeeded. If the main file
                // fails, the HF file is skipped and false is reported.
                if (success && hfName != null) {
                    loadOneUpdate(hfName, completion);
                } else {
                    completion.updateLoaded(success);
                }
            }
        });
    }

    /**
     * Deletes every downloaded update file of all three types. getUpdateFile returns the first
     * match by extension, so this keeps a stale file from being picked up. A failed delete is
     * ignored.
     */
    private void removeUpdatesInUgiDirectory() {
        // Called before loading a new update.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".ugif") || name.endsWith(".uhff") || name.endsWith(".ubcf")) {
                    file.delete();
                }
            }
        }
    }

    // Returns the downloaded update file of the given firmware type, or null if there is none.
    private File getUpdateFile(int firmwareType) {
        // Extensions are .ugif for the Grokker, .uhff for HF, and .ubcf for any other type. If
        // several files share an extension, the one returned depends on listFiles order, which is
        // unspecified. Returns null when the directory cannot be listed.
        File ret = null;
        File[] files = directory.listFiles();
        if (files != null) {
            String ext;
            if (firmwareType == UGI_FIRMWARE_TYPE_GROKKER) {
                ext = ".ugif";
            } else if (firmwareType == UGI_FIRMWARE_TYPE_HF) {
                ext = ".uhff";
            } else {
                ext = ".ubcf";
            }

            for (File file : directory.listFiles()) {
                String name = file.getName();
                if (name.endsWith(ext)) {
                    ret = file;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * c is the int returned by read(), so -1 means end of input. Upper- and lower-case digits are
     * both accepted, and the result is always 0 to 15.
     */
    private static int HexCharToNum(int c) throws IOException {
        int ret;
        if (c == -1) {
            throw new IOException("Expected hex digit, got EOF");
        } else if (c >= '0' && c <= '9') {
            ret = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            ret = c - 'a' + 10;
        } else if (c >= 'A' && c <= 'F') {
            ret = c - 'A' + 10;
        } else {
            throw new IOException("Can't parse hex digit: " + c);
        }
        return ret;
    }

    /**
     * Reads exactly two hex digits, high nibble first: "4f" gives 4 << 4 | 15 = 79. End of input
     * in either position throws IOException.
     */
    private static int ReadHex(Reader reader) throws IOException {
        int ret = 0;
        ret |= HexCharToNum(reader.read()) << 4;
        ret |= HexCharToNum(reader.read());
        return ret;
    }

    /**
     * Reads one hex byte from the stream, skipping any number of '\n' before it: "\n\n4F" gives
     * 0x4F, which is 79. Returns -1 at end of file, and also when a lone first digit is followed
     * by end of file. A trailing odd digit is therefore dropped rather than reported.
     */
    private static int ReadHexSkipEOL(InputStream fs) throws IOException {
        int c = -1;
        while (true) {
            c = fs.read();
            if (c == '\n')
                continue;
            break;
        }
        if (c == -1)
            return -1;
        int ret = 0;
        ret |= HexCharToNum(c) << 4;
        c = fs.read();
        if (c != -1)
            ret |= HexCharToNum(c);
        else
            ret = -1;
        return ret;
    }

    // Plain-text (encoding 1) update files are not accepted.
    private static final boolean ALLOW_PLAIN_TEXT_UPDATES = false;

    /**
     * The preamble layout is "UGrokIt.e<encoding>.f<data format>.<decrypted length>.<hex MD5>".
     * For example, "UGrokIt.e2.f1.1024." followed by 32 hex digits gives encoding 2, data format
     * 1, length 1024 and a 16-byte hash. Every group may match empty text. An empty number group
     * makes Integer.parseInt throw, and that is reported as BAD_FILE.
     */
    private static final Pattern preamblePattern = Pattern.compile("^UGrokIt\\.e([0-9]*)\\.f([0-9]*)\\.([0-9]*)\\.([0-9a-fA-F]*)$");
    // Firmware decryption key (placeholder).
    private static final byte KEY[] = {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0
    };
    private static final byte IV[] = {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0
    };

    /**
     * Parses one downloaded update file into its decrypted text. The file starts with a single
     * preamble line, followed by hex-encoded AES data. plain_text is a one-element out array, and
     * its slot is written only when SUCCESS is returned. Every failure path ends as BAD_FILE,
     * including exceptions thrown while parsing, decrypting or reading, so callers cannot tell
     * which check failed.
     */
    private FirmwareUpdateReturnValues parseUpdateFile(File file, String[] plain_text) {
        FirmwareUpdateReturnValues ret = FirmwareUpdateReturnValues.BAD_FILE;

        InputStream fs = null;
        try {
            fs = new BufferedInputStream(new FileInputStream(file));
            StringBuilder sb = new StringBuilder();
            int ch;

            // The preamble ends at the first newline or at end of file. Bytes are appended one by
            // one as chars, so a carriage return before the newline stays in the string and the
            // pattern below then fails to match.
            while (true) {
                ch = fs.read();
                if (ch == '\n' || ch == -1)
                    break;
                sb.append((char) ch);
            }

            // Got the preamble line; check its format.
            String preamble = sb.toString();
            Matcher matcher = preamblePattern.matcher(preamble);
            if (!matcher.matches()) {
                ret = FirmwareUpdateReturnValues.BAD_FILE;
            } else {
                int enc_format = Integer.parseInt(matcher.group(1));
                int data_format = Integer.parseInt(matcher.group(2));
                int length = Integer.parseInt(matcher.group(3));
                String hashHexString = matcher.group(4);
                // Convert md5 to byte array.
                BufferedReader reader = new BufferedReader(new StringReader(hashHexString));
                // Two hex digits make one byte, and an odd digit count is truncated: 33 digits
                // give 16 bytes and the last digit is ignored. The result is compared with the MD5
                // length further down, so anything that does not yield 16 bytes ends as BAD_FILE.
                byte[] hash = new byte[hashHexString.length() / 2];
                for (int i = 0; i < hash.length; ++i)
                    hash[i] = (byte) ReadHex(reader);

                // Only data format 1 is accepted.
                if (data_format != 1) {
                    ret = FirmwareUpdateReturnValues.BAD_FILE;
                } else {
                    String data = null;
                    switch (enc_format) {
                        // Encoding 1 is plain text and is always rejected here.
                        case 1:
                            // Plain text.
                            ret = FirmwareUpdateReturnValues.BAD_FILE;
                            break;
                        case 2:
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // AES-encrypted hex data. Read the data into a byte array, then decrypt it.
                            while (true) {
                                // Reads byte pairs until end of file. Newlines before a pair are
                                // skipped, but any other non-hex character, a carriage return
                                // included, throws in HexCharToNum and ends as BAD_FILE.
                                int b = ReadHexSkipEOL(fs);
                                if (b == -1)
                                    break;
                                baos.write(b);
                            }
                            byte[] encrypted = baos.toByteArray();
                            Cipher decryptor = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                            decryptor.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
                            // doFinal strips the PKCS5 padding. Truncated data, a wrong key or bad
                            // padding throws, which is reported as BAD_FILE.
                            byte[] raw_data = decryptor.doFinal(encrypted);
                            // The declared length must equal the decrypted size exactly. It is
                            // checked before the hash, so a size mismatch skips the MD5 work.
                            if (raw_data.length != length) {
                                ret = FirmwareUpdateReturnValues.BAD_FILE;
                            } else {
                                MessageDigest digest = MessageDigest.getInstance("MD5");
                                digest.update(raw_data);
                                byte[] newHash = digest.digest();
                                if (hash.length != newHash.length) {
                                    ret = FirmwareUpdateReturnValues.BAD_FILE;
                                } else {
                                    boolean problem = false;
                                    // Stops at the first differing byte. The result is BAD_FILE
                                    // whether one byte differs or all of them do.
                                    for (int i = 0; !problem && i < hash.length; i++) {
                                        if (hash[i] != newHash[i]) {
                                            problem = true;
                                            ret = FirmwareUpdateReturnValues.BAD_FILE;
                                        }
                                    }
                                    if (!problem) {
                                        // Decodes with the platform default charset.
                                        data = new String(raw_data);
                                        ret = FirmwareUpdateReturnValues.SUCCESS;
                                    }
                                }
                            }
                            break;
                        default:
                            ret = FirmwareUpdateReturnValues.BAD_FILE;
                            break;
                    }

                    if (ret == FirmwareUpdateReturnValues.SUCCESS) {
                        // Done.
                        plain_text[0] = data;
                    }
                }
            }
        } catch (Exception ex) {
            log("Reading update file", ex);
            ret = FirmwareUpdateReturnValues.BAD_FILE;
        } finally {
            if (fs != null)
                Util.silentClose(fs);
        }
        return ret;
    }

    public interface FirmwareUpdateDelegate {
        /**
         * Called periodically while the firmware is being sent to the Grokker.
         *
         * @param amountDone  How much has been sent to the Grokker.
         * @param amountTotal The amount that will be sent to the Grokker (comparable to amountDone).
         * @param canCancel   Whether the update can be cancelled now.
         * @return True to cancel the update.
         */
        boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel);
        void firmwareUpdateCompleted(FirmwareUpdateReturnValues returnValue, int seconds);
    }

    /**
     * fromInt finds a value by searching its code and maps any unknown code to PROTOCOL_FAILURE,
     * so the codes must stay unique. CRC_MISMATCH is 3, outside the 100-and-up range of the other
     * failures.
     */
    public enum FirmwareUpdateReturnValues {
        SUCCESS(0),
        NO_FILE(100),
        BAD_FILE(101),
        INCOMPATIBLE_HARDWARE(102),
        INCOMPATIBLE_VERSION(103),
        CRC_MISMATCH(3),
        PROTOCOL_FAILURE(104),
        CANT_RECONNECT(105),
        CANCELLED(106),
        BATTERY_TOO_LOW(107);

        final int value;

        FirmwareUpdateReturnValues(int value) {
            this.value = value;
        }

        static FirmwareUpdateReturnValues fromInt(int value) {
            for (FirmwareUpdateReturnValues v : values()) {
                if (v.value == value)
                    return v;
            }
            return PROTOCOL_FAILURE;
        }
    }

    /**
     * Updates the Grokker firmware with the update files previously loaded with loadUpdate.
     *
     * @param delegate Reports progress and completion of the update.
     */
    public void firmwareUpdate(boolean allowDowngrade, final FirmwareUpdateDelegate delegate) {
        File app_file = getUpdateFile(UGI_FIRMWARE_TYPE_GROKKER);
        File hf_file = getUpdateFile(UGI_FIRMWARE_TYPE_HF);
        firmwareUpdateInternal(app_file, hf_file, allowDowngrade, delegate);
    }

    /**
     * Updates the Grokker firmware with the given update files.
     *
     * @param new_app_file The Grokker update file.
     * @param new_hf_file  The HF update file, or null.
     */
    public void firmwareUpdateInternal(final File new_app_file, final File new_hf_file, final boolean allowDowngrade, final FirmwareUpdateDelegate delegate) {
        // Set on the calling thread before the background work starts, so isUpdateInProgress is
        // already true when this method returns.
        updateInProgress = true;
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                FirmwareUpdateReturnValues ret;

                if (new_app_file != null && new_app_file.canRead()) {
                    // The HF file is optional. One that is given but unreadable fails the whole
                    // update with NO_FILE.
                    if (new_hf_file != null && !new_hf_file.canRead()) {
                        ret = FirmwareUpdateReturnValues.NO_FILE;
                    } else {
                        String[] plain_text_app = new String[1];
                        ret = parseUpdateFile(new_app_file, plain_text_app);
                        if (ret == FirmwareUpdateReturnValues.SUCCESS) {
                            String[] plain_text_hf = new String[1];
                            // Without an HF file, plain_text_hf[0] stays null, and null is passed
                            // for both the HF name and its text.
                            if (new_hf_file != null) {
                                ret = parseUpdateFile(new_hf_file, plain_text_hf);
                            }
                            if (ret == FirmwareUpdateReturnValues.SUCCESS) {
                                // The native side receives bare file names. The flag after
                                // allowDowngrade is false on PD67 and true elsewhere.
                                Jni.firmwareUpdate(new_app_file.getName(),
                                        plain_text_app[0],
                                        new_hf_file != null ? new_hf_file.getName() : null,
                                        plain_text_hf[0],
                                        allowDowngrade,
                                        !Ugi.isPD67(),
                                        delegate
                                );
                            }
                        }
                    }
                } else {
                    ret = FirmwareUpdateReturnValues.NO_FILE;
                }

                // Cleared as soon as Jni.firmwareUpdate returns. From then on, isUpdateInProgress
                // depends only on Jni.FirmwareUpdateIsUpdateInProgress.
                updateInProgress = false;
                // Only failures found before the native call are reported here, with 0 seconds.
                // After a successful parse, this method posts no completion itself.
                if (ret != FirmwareUpdateReturnValues.SUCCESS) {
                    final FirmwareUpdateReturnValues failure = ret;
                    Util.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            delegate.firmwareUpdateCompleted(failure, 0);
                        }
                    });
                }
            }
        });
    }

    private static class FirmwareFile {
        public String channel;
        public List<FirmwareEntry> updates;

        FirmwareFile() {
        }
    }

    private static class FirmwareEntry {
        public String name;
        public String hfName;
        public int protocol;
        public String notes;
        public Collection<Integer> readerSerialNumbers;

        FirmwareEntry() {
        }
    }

    public interface LoadUpdatesFromChannelCompletion {
        void exec(ArrayList<UgiFirmwareUpdateInfo> updateInfos);
    }

    public enum CompatibilityValues {
        INVALID,
        INCOMPATIBLE,
        DOWNGRADE,
        SAME_VERSION,
        UPGRADE;

        final static CompatibilityValues TABLE[] = {
                INVALID,
                INCOMPATIBLE,
                DOWNGRADE,
                SAME_VERSION,
                UPGRADE
        };
    }

    /**
     * Loads the currently-available firmware updates from the server.
     *
     * @param channel        The channel to load. You can use FIRMWARE_CHANNEL_RELEASE and FIRMWARE_CHANNEL_DEVELOPMENT.
     * @param loadCompletion Receives the compatible updates, newest first, or null on failure.
     */
    public void loadUpdatesFromChannel(String channel, final LoadUpdatesFromChannelCompletion loadCompletion) {
        // When nothing is connected and no update is required, completes with null at once on the
        // calling thread, without contacting the server.
        if (!this.isConnected() && !this.isUpdateRequired()) {
            loadCompletion.exec(null);
        } else {
            loadUpdatesFromChannelInternal(
                    channel,
                    new LoadUpdatesFromChannelCompletion() {
                        @Override
                        public void exec(ArrayList<UgiFirmwareUpdateInfo> updateInfos) {
                            // Remove incompatible updates and sort the rest.
                            if (updateInfos != null) {
                                for (int i = 0; i < updateInfos.size(); ++i) {
                                    UgiFirmwareUpdateInfo info = updateInfos.get(i);
                                    info.updateCompatibility();
                                    if (info.getCompatibilityValue() == CompatibilityValues.INVALID || info.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE) {
                                        // Removing an entry shifts the later ones down, so i steps
                                        // back to visit the entry that is now at i.
                                        updateInfos.remove(i);
                                        --i;
                                    }
                                }
                                // Sorts the remaining entries newest first.
                                updateFirmwareInfoCompatibility(updateInfos);
                            }

                            loadCompletion.exec(updateInfos);
                        }
                    }
            );
        }
    }

    final void loadUpdatesFromChannelInternal(String channel, final LoadUpdatesFromChannelCompletion loadCompletion) {
        // Query values are appended as given, without URL encoding.
        String path = "/firmware/info?channel=" + channel + "&device=" + Jni.GetReaderInternalHardwareTypeName() + "&revision=" + Jni.GetReaderHardwareRevision();
        if (configurationDelegate.getSendGrokkerSerialNumber())
            path += ("&serialNumber=" + getReaderSerialNumber());
        UgiServer.getSingleton().apiGet(path, FirmwareFile.class, new UgiServer.ApiJsonCompletion<FirmwareFile>() {
            @Override
            public void exec(FirmwareFile result, int responseCode) {
                if (result == null) {
                    // Both the failure and the success completion are delivered on the main
                    // thread.
                    Util.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadCompletion.exec(null);
                        }
                    });
                } else {
                    final ArrayList<UgiFirmwareUpdateInfo> updateInfos = new ArrayList<UgiFirmwareUpdateInfo>();
                    for (FirmwareEntry entry : result.updates) {
                        UgiFirmwareUpdateInfo updateInfo = new UgiFirmwareUpdateInfo(Ugi.this, entry.name, entry.hfName, entry.protocol, entry.notes, entry.readerSerialNumbers);
                        updateInfos.add(updateInfo);
                    }
                    Util.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadCompletion.exec(updateInfos);
                        }
                    });
                }
            }
        });
    }

    public void updateFirmwareInfoCompatibility(ArrayList<UgiFirmwareUpdateInfo> firmwareUpdateInfos) {
        for (UgiFirmwareUpdateInfo info : firmwareUpdateInfos) {
            info.updateCompatibility();
        }
        // Orders by major, then minor, then build, each descending, then by date descending. For
        // example, 2.0.1 comes before 1.9.9, and 1.4.3 before 1.4.2. Invalid and incompatible
        // entries move to the end.
        Collections.sort(firmwareUpdateInfos, new Comparator<UgiFirmwareUpdateInfo>() {
            @Override
            public int compare(UgiFirmwareUpdateInfo f1, UgiFirmwareUpdateInfo f2) {
                // Invalid and incompatible updates go last; the rest are sorted from later to earlier.
                if (f1.getCompatibilityValue() == CompatibilityValues.INVALID || f1.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE) {
                    return 1;
                } else if (f2.getCompatibilityValue() == CompatibilityValues.INVALID || f2.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE) {
                    return -1;
                }

                if (f1.getSoftwareVersionMajor() != f2.getSoftwareVersionMajor()) {
                    return f2.getSoftwareVersionMajor() - f1.getSoftwareVersionMajor();
                } else if (f1.getSoftwareVersionMinor() != f2.getSoftwareVersionMinor()) {
                    return f2.getSoftwareVersionMinor() - f1.getSoftwareVersionMinor();
                } else if (f1.getSoftwareVersionBuild() != f2.getSoftwareVersionBuild()) {
                    return f2.getSoftwareVersionBuild() - f1.getSoftwareVersionBuild();
                } else {
                    // Later dates first.
                    return f2.getSofwareVersionDate().compareTo(f1.getSofwareVersionDate());
                }
            }
        });
    }

    public boolean isUpdateInProgress() {
        return Jni.FirmwareUpdateIsUpdateInProgress() || this.updateInProgress;
    }

    public boolean isUpdateRequired() {
        // True only inside an open connection, in two cases: the reader is incompatible, or it is
        // connected but getSoftwareIsReader is false.
        return this.isInOpenConnection() && (
                this.getConnectionState() == ConnectionStates.INCOMPATIBLE_READER ||
                        (
                                !this.getSoftwareIsReader() &&
                                        (this.getConnectionState() == ConnectionStates.CONNECTED)
                        )
        );
    }

    /**
     * @param ver The firmware version the app requires, or null.
     */
    public void requiresFirmwareVersion(String ver) {
        requiredFirmwareVersion = ver;
    }

    /**
     * @param firmwareFileName The Grokker firmware file.
     * @param hfFileName       The HF firmware file. May be null.
     */
    public CompatibilityValues firmwareCheckCompatibility(String firmwareFileName, String hfFileName) {
        // The first element of the native result is an Integer index into TABLE, so TABLE must
        // keep the INVALID to UPGRADE order.
        return CompatibilityValues.TABLE[(Integer) Jni.FirmwareCheckCompatibility(firmwareFileName, hfFileName)[0]];
    }

    public enum TestConnectionResults {
        SUCCESS,
        NOT_PLUGGED_IN,
        CANNOT_HANDSHAKE,
        CANNOT_GET_INFO;

        final static TestConnectionResults TABLE[] = {
                SUCCESS,
                NOT_PLUGGED_IN,
                CANNOT_HANDSHAKE,
                CANNOT_GET_INFO
        };
    }

    public interface TestConnectionCompletion {
        void exec(TestConnectionResults result, int echoesReceived, int echoesExpected);
    }

    public interface TestConnectionProgressCompletion {
        void exec(int progressType, int echoesReceived, int echoesExpected);
    }

    public final static int TestConnectionState_CONNECTING = 0;
    public final static int TestConnectionState_GETTING_INFO = 1;
    public final static int TestConnectionState_FIRST_ECHO = 2;

    /**
     * Tests the audio connection over the jack.
     *
     * @param params     The audio connection parameters to test.
     * @param numEchoes  The number of echoes to send.
     * @param completion The function to call when the test completes.
     */
    public void testConnection(AudioConnectionParams params, int numEchoes, TestConnectionProgressCompletion progressCompletion, TestConnectionCompletion completion) {
        Jni.CallCommandTestConnection(params, numEchoes, progressCompletion, completion);
    }

    public int getLoggingStatus() {
        return loggingStatus;
    }

    public void setLoggingStatus(int value) {
        loggingStatus = value;
        // Each internal bit is forwarded to its native component. STATE, INVENTORY,
        // INVENTORY_DETAIL and BATTERY_STATUS are not forwarded here.
        Jni.ByteProtocolSetDebug((loggingStatus & LoggingTypes.INTERNAL_BYTE_PROTOCOL) != 0);
        Jni.ByteProtocolSetErrorDebug((loggingStatus & LoggingTypes.INTERNAL_CONNECTION_ERRORS) != 0);
        Jni.ByteProtocolSetStateDebug((loggingStatus & LoggingTypes.INTERNAL_CONNECTION_STATE) != 0);
        Jni.PacketProtocolSetDebug((loggingStatus & LoggingTypes.INTERNAL_PACKET_PROTOCOL) != 0);
        Jni.CommandSetDebug((loggingStatus & LoggingTypes.INTERNAL_COMMAND) != 0);
        Jni.InventorySetDebug((loggingStatus & LoggingTypes.INTERNAL_INVENTORY) != 0);
        Jni.FirmwareSetDebug((loggingStatus & LoggingTypes.INTERNAL_FIRMWARE_UPDATE) != 0);
        Jni.BatterySetDebug((loggingStatus & LoggingTypes.INTERNAL_BATTERY_STATUS) != 0);
        Jni.PlatformSpecificSetDebug((loggingStatus & LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0);
    }

    public boolean getLoggingTimestamp() {
        return loggingTimestamp;
    }

    public void setLoggingTimestamp(boolean value) {
        loggingTimestamp = value;
    }

    public static LoggingCallback getLoggingCallback() {
        return loggingCallback;
    }

    public static void setLoggingCallback(LoggingCallback callback) {
        loggingCallback = callback;
    }

    /**
     * Writes a message to the Android log, or to the logging callback if one is set.
     *
     * @param s The string to write to the log.
     */
    public static void log(String s) {
        log(s, null);
    }

    /**
     * Writes a message to the Android log, or to the logging callback if one is set.
     *
     * @param s The string to write to the log.
     * @param t If non-null, the exception to log along with s.
     */
    public static void log(String s, Throwable t) {
        // Without a callback, messages with a Throwable go to the error log and the rest to the
        // info log, both tagged "Ugi".
        if (loggingCallback == null) {
            if (t != null) {
                Log.e("Ugi", s, t);
            } else {
                Log.i("Ugi", s);
            }
        } else {
            // The callback receives only the Throwable's message, not its stack trace.
            final String message = t != null ? s + ": " + t.getMessage() : s;
            // The callback always runs on the main thread. Calls from other threads are posted, so
            // they can arrive after main-thread messages logged later.
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                loggingCallback.log(message);
            else
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loggingCallback.log(message);
                    }
                });
        }
    }

    public int getSdkVersionMajor() {
        return 1;
    }

    public int getSdkVersionMinor() {
        return 16;
    }

    public int getSdkVersionBuild() {
        return 9;
    }

    /**
     * @return The date and time the SDK was compiled, or the current date if it can't be parsed.
     */
    public Date getSdkVersionDateTime() {
        Date date;
        try {
            String compileDateTime = Jni.GetCompileDateTime();
            // The native string must match "MMM d yyyy HH:mm:ss" with English month names.
            // Otherwise the current time is returned.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d yyyy HH:mm:ss", Locale.US);
            formatter.setTimeZone(new SimpleTimeZone(2, "UTC"));
            date = formatter.parse(compileDateTime);
        } catch (ParseException ex) {
            log("Parsing date", ex);
            date = new Date();
        }
        return date;
    }

    /**
     * Creates the singleton.
     */
    private Ugi(Context context, UgiConfigurationDelegate configurationDelegate) {
        // context is assigned first because setAudioJackLocation, called below, reads it.
        this.context = context;
        this.configurationDelegate = configurationDelegate;
        this.doAutomaticConfiguration = true;
        this.doAutoRotationCheck = true;
        configurationDelegate.setUgi(this);

        // By default, log state changes.
        loggingStatus = LoggingTypes.STATE;

        // The static setup runs once per createSingleton and release cycle. release clears
        // firstInitDone, so the next singleton repeats it.
        if (!firstInitDone) {
            float width = UgiUiUtil.getDisplayWidthInches();
            float height = UgiUiUtil.getDisplayHeightInches();
            // The diagonal is in inches. A 3 by 5.5 inch screen gives about 6.26 and counts as a
            // phone; 4 by 6 gives about 7.21 and counts as a tablet.
            _isTablet = Math.sqrt(width * width + height * height) > 6.5;

            ugiUsb = new UgiUsb();
            // Decided before the audio setup below, which it skips on PD67.
            if (isPD67()) {
                // The PD67 doesn't use the audio jack.
                enableAudioProtocol = false;
            }

            Util.init();
            Jni.init(this);
            if (enableAudioProtocol) {
                DeviceInfo.init(this, true);
                // Apply the saved audio jack location.
                setAudioJackLocation(getAudioJackLocationPreference());
            }

            firstInitDone = true;
        }

        // This subdirectory holds the downloaded update files that getUpdateFile and
        // removeUpdatesInUgiDirectory work on.
        directory = new File(context.getApplicationContext().getFilesDir(), "_NordaLioSDK");

        // mkdir creates a single level inside the files directory, and a failure is ignored.
        if (!directory.exists()) {
            directory.mkdir();
        }

        // Runs on every construction, unlike the static setup above.
        Jni.CallByteProtocolInit();
    }

    // Called from createSingleton.
    private void configOnCreate() {
        configurationDelegate.waitUntilReady(new Runnable() {
            @Override
            public void run() {
                doMarshmallowPermissionCheck();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void doMarshmallowPermissionCheck() {
        // The audio protocol needs RECORD_AUDIO.
        if (!DeviceInfo.getIsPD67() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Ask the user to grant the permission.
                configurationDelegate.permissionNeeded(new Runnable() {
                    @Override
                    public void run() {
                        doAutoRotateCheck();
                    }
                });
            } else {
                doAutoRotateCheck();
            }
        } else {
            doAutoRotateCheck();
        }
    }

    private void doAutoRotateCheck() {
        setHavePermissions();
        if (doAutoRotationCheck) {
            getAutoRotateIsOff(new GetAutoRotateIsOffCompletion() {
                @Override
                public void exec(boolean autoRotateIsOff) {
                    if (autoRotateIsOff) {
                        configurationDelegate.notifyAutoRotateOff(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to do after the notification.
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Holds only one waiting completion. A second call made before permissions are settled
     * replaces the first.
     */
    private void waitForHavePermissions(Runnable completion) {
        if (havePermissions) {
            completion.run();
        } else {
            waitingForHavePermissionsObj = completion;
        }
    }

    private void setHavePermissions() {
        // Set once the permission check has finished, whether or not RECORD_AUDIO was granted.
        havePermissions = true;
        if (waitingForHavePermissionsObj != null) {
            waitingForHavePermissionsObj.run();
            waitingForHavePermissionsObj = null;
        }
    }

    private interface GetAutoRotateIsOffCompletion {
        void exec(boolean autoRotateIsOff);
    }

    /**
     * Check the device settings to determine whether the Android device has auto-rotate turned off.
     *
     * @param completion Function to call when the check completes. Only reports auto-rotate off
     *                   on devices known to have the jack on top.
     */
    private void getAutoRotateIsOff(final GetAutoRotateIsOffCompletion completion) {
        getJackOnTop(new GetJackOnTopCompletion() {
            @Override
            public void exec(boolean deviceRecognized, boolean jackOnTop) {
                boolean autoRotateIsOff;
                // Only devices known to have the jack on top can report auto-rotate as off.
                if (!jackOnTop) {
                    autoRotateIsOff = false;
                } else {
                    int autoRotate = 0;
                    try {
                        // If the setting cannot be read, autoRotate stays 0 and auto-rotate is
                        // reported as off.
                        autoRotate = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                    } catch (Exception ex) {
                        log("Can't get ACCELEROMETER_ROTATION. Continuing.", ex);
                    }

                    autoRotateIsOff = autoRotate == 0;
                }
                completion.exec(autoRotateIsOff);
            }
        });
    }

    private boolean automaticCheckForFirmwareUpdateStarted = false;

    /**
     * Automatic firmware updates happen here.
     */
    private void startAutomaticUpdateIfAppropriate() {
        // Started once per Ugi, and never on PD67.
        if (!isPD67() && !automaticCheckForFirmwareUpdateStarted) {
            automaticCheckForFirmwareUpdateStarted = true;
            automaticCheckForFirmwareUpdate(new AutomaticCheckForFirmwareUpdateCompletion() {
                @Override
                public void updateReady(final UgiFirmwareUpdateInfo info, boolean required) {
                    if (!configurationDelegate.getDoAutomaticFirmwareUpdate()) {
                        if ((loggingStatus & Ugi.LoggingTypes.STATE) != 0) {
                            log("STATE: automatic firmware update is off, so doing nothing");
                        }
                    } else if (info != null && !required) {
                        // Don't prompt again for a Grokker whose update the user declined.
                        if (!firmwareUpdateReaderIdsCancelled.contains(getReaderSerialNumber())) {
                            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                log("STATE: promptForFirmwareUpdate: version " + info.getSoftwareVersionMajor() + "." + info.getSoftwareVersionMinor() + "." + info.getSoftwareVersionBuild());
                            }
                            // Marks an interaction in progress, so a connection change while the
                            // prompt is open aborts it in configConnectionStateChanged.
                            firmwareUpdateInProgress = true;
                            configurationDelegate.promptForFirmwareUpdate(
                                    info,
                                    new Runnable() {
                                        // afterPositiveButton
                                        @Override
                                        public void run() {
                                            configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingFirmwareUpdate);
                                            loadUpdate(info.getName(), info.getHfName(),
                                                    new LoadUpdateWithNameCompletion() {
                                                        @Override
                                                        public void updateLoaded(boolean success) {
                                                            configurationDelegate.finishBackgroundAction();
                                                            firmwareUpdateInProgress = false;
                                                            if (success) {
                                                                startFirmwareUpdate();
                                                            } else {
                                                                if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                                                    log("STATE: notifyFirmwareUpdateErrorLoadingUpdate");
                                                                }
                                                                configurationDelegate.notifyFirmwareUpdateErrorLoadingUpdate(
                                                                        new Runnable() {
                                                                            // afterClose
                                                                            @Override
                                                                            public void run() {
                                                                                sendAfterFirmwareUpdate(false);
                                                                            }
                                                                        }
                                                                );
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                    },
                                    new Runnable() {
                                        // afterNegativeButton
                                        @Override
                                        public void run() {
                                            // Remembered until the app next becomes active, which
                                            // clears the set.
                                            firmwareUpdateReaderIdsCancelled.add(getReaderSerialNumber());
                                            sendAfterFirmwareUpdate(false);
                                        }
                                    },
                                    new Runnable() {
                                        // afterCancel
                                        @Override
                                        public void run() {
                                            sendAfterFirmwareUpdate(false);
                                        }
                                    }
                            );
                        }
                    } else {
                        // A required update starts without a prompt. A null info reports a loading
                        // error instead.
                        if (info != null) {
                            startFirmwareUpdate();
                        } else {
                            firmwareUpdateInProgress = false;
                            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                log("STATE: notifyFirmwareUpdateErrorLoadingUpdate (required)");
                            }
                            configurationDelegate.notifyFirmwareUpdateErrorLoadingUpdate(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            sendAfterFirmwareUpdate(false);
                                        }
                                    }
                            );
                        }
                    }
                }
            });
        }
    }

    private void sendAfterFirmwareUpdate(boolean updateWasSuccessful) {
        firmwareUpdateInProgress = false;
        configurationDelegate.afterFirmwareUpdate(updateWasSuccessful);
    }

    // Checks again for an update, unless the user declined the update for this Grokker.
    public void repromptForAutomaticFirmwareUpdateIfAvailable() {
        if (!firmwareUpdateReaderIdsCancelled.contains(getReaderSerialNumber()))
            forceFirmwareGrokkerCheck();
    }

    private void startFirmwareUpdate() {
        firmwareUpdateInProgress = true;
        // Reset for each attempt, including retries from the failure dialog.
        cancelUpdate = false;
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.StartingUpdate);
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                // firmwareUpdate starts its own background work, so this call returns before the
                // update ends.
                firmwareUpdate(debug_forceFirmwareUpdateToPreviousVersion, new FirmwareUpdateDelegateImpl());

                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        configurationDelegate.finishBackgroundAction();
                        // A required update cannot be cancelled.
                        final boolean canCancel = !isUpdateRequired();
                        if ((loggingStatus & LoggingTypes.STATE) != 0) {
                            log("STATE: displayFirmwareUpdateProgressWithCancelCompletion: canCancel = " + (canCancel ? "YES" : "NO"));
                        }
                        configurationDelegate.displayFirmwareUpdateProgress(canCancel ? new Runnable() {
                            @Override
                            public void run() {
                                firmwareUpdateInProgress = false;
                                // The cancel takes effect at the next progress callback, which
                                // returns this flag.
                                cancelUpdate = true;
                            }
                        } : null);
                    }
                });
            }
        });
    }

    private class FirmwareUpdateDelegateImpl implements FirmwareUpdateDelegate {
        @Override
        public boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel) {
            configurationDelegate.updateFirmwareUpdateProgress(amountDone, amountTotal, canCancel);
            return cancelUpdate;
        }

        @Override
        public void firmwareUpdateCompleted(FirmwareUpdateReturnValues returnValue, int seconds) {
            firmwareUpdateInProgress = false;
            switch (returnValue) {
                case CANCELLED:
                    sendAfterFirmwareUpdate(false);
                    break;
                case SUCCESS:
                    if ((loggingStatus & LoggingTypes.STATE) != 0) {
                        log("STATE: notifyFirmwareUpdateSuccess: " + seconds + " seconds");
                    }
                    configurationDelegate.notifyFirmwareUpdateSuccess(seconds, new Runnable() {
                        @Override
                        public void run() {
                            sendAfterFirmwareUpdate(true);
                        }
                    });
                    break;
                default:
                    if ((loggingStatus & LoggingTypes.STATE) != 0) {
                        log("STATE: notifyFirmwareUpdateFailure: " + returnValue);
                    }
                    configurationDelegate.notifyFirmwareUpdateFailure(
                            isUpdateRequired(),
                            returnValue,
                            isConnected() ? new Runnable() {
                                @Override
                                public void run() {
                                    startFirmwareUpdate();
                                }
                            } : null,
                            new Runnable() {
                                @Override
                                public void run() {
                                    sendAfterFirmwareUpdate(false);
                                }
                            }
                    );
                    break;
            }
        }
    }

    /**
     * Shows and hides the background action UI while the device info is loaded.
     */
    private void configBeforeGetDeviceInfo() {
        if ((loggingStatus & LoggingTypes.STATE) != 0) {
            log("STATE: configBeforeGetDeviceInfo");
        }
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingDeviceList);
    }

    private void configAfterGetDeviceInfo() {
        if ((loggingStatus & LoggingTypes.STATE) != 0) {
            log("STATE: configAfterGetDeviceInfo");
        }
        configurationDelegate.finishBackgroundAction();
    }

    private void configConnectionStateChanged() {
        // firmwareUpdateInProgress without updateInProgress means a prompt or download is showing
        // but no transfer is running. Any connection change aborts that interaction.
        if (firmwareUpdateInProgress && !updateInProgress) {
            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                log("STATE: abortFirmwareUpdateInteraction");
            }
            configurationDelegate.abortFirmwareUpdateInteraction();
            sendAfterFirmwareUpdate(false);
        }

        if (isConnected()) {
            // A connected Grokker without a region starts the region flow with no password.
            if (getUserMustSetRegion(false)) {
                invokeSetRegion(false);
            }
        }

        if (!isConnected()) {
            // Losing the connection cancels a region selection in progress.
            if (setRegionInProgress) {
                if ((loggingStatus & LoggingTypes.STATE) != 0) {
                    log("STATE: setRegionCancelled");
                }
                if (configurationDelegate instanceof UgiDefaultConfigurationUi) {
                    UgiDefaultConfigurationUi dcui = (UgiDefaultConfigurationUi) configurationDelegate;
                    dcui.setRegionCancelled();
                }
                setRegionInProgress = false;
            }
        }
    }

    public void invokeSetRegion(final boolean allowTestingRegions) {
        // Only the default configuration UI supports the region flow.
        if (configurationDelegate instanceof UgiDefaultConfigurationUi) {
            final UgiDefaultConfigurationUi dcui = (UgiDefaultConfigurationUi) configurationDelegate;
            if (isConnected()) {
                if (!getUserCanSetRegion()) {
                    dcui.notifyFirmwareDoesNotSupportSetRegion();
                } else {
                    setRegionInProgress = true;
                    // When the region must be set, the password prompt is skipped.
                    if (getUserMustSetRegion(false)) {
                        loadRegions(allowTestingRegions, null, null);
                    } else {
                        dcui.promptForRegionSettingPassword(allowTestingRegions, new UgiDefaultConfigurationUi.PromptForRegionSettingPasswordCompletion() {
                            @Override
                            public void exec(String password, boolean changedAllowTestingRegions) {
                                if (password != null) {
                                    loadRegions(changedAllowTestingRegions, password, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Restarts the flow with the original testing flag,
                                            // for example after a bad password.
                                            invokeSetRegion(allowTestingRegions);
                                        }
                                    });
                                } else {
                                    // do nothing. The set region UI was canceled or closed.
                                }
                            }
                        });
                    }
                }
            } else {
                UgiUiUtil.showOk(UgiUiUtil.getUiDelegate().getContext(),
                                 getString(R.string.UgiSetRegionTitle),
                                 getString(R.string.UgiSetRegionConnectTheGrokker),
                                 "",
                                 null);
            }
        } else {
            log("ERROR: can't set region with configuration delegate now from UgiDefaultConfigurationUi");
        }
    }

    private void loadRegions(boolean includeTestingRegions, String password, final Runnable badPasswordCancelCompletion) {
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingRegions);
        getRegionNames(includeTestingRegions,
                false,
                getReaderHardwareRevision(),
                password,
                new Ugi.GetRegionNamesCompletion() {
                    @Override
                    public void exec(String[] regionNames, int selectedIndex, int responseCode) {
                        // The background action is always finished first, so start and finish stay
                        // paired even if the Grokker disconnected meanwhile.
                        configurationDelegate.finishBackgroundAction();
                        if (isConnected()) {
                            if (regionNames == null) {
                                if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                    log("STATE: notifyLoadRegionFailure");
                                }
                                // Reached only through invokeSetRegion, after its instanceof
                                // check.
                                UgiDefaultConfigurationUi dcui = (UgiDefaultConfigurationUi) configurationDelegate;
                                dcui.notifyLoadRegionFailure(
                                        responseCode,
                                        badPasswordCancelCompletion,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                loadRegions(includeTestingRegions, password, badPasswordCancelCompletion);
                                            }
                                        }
                                );
                            } else {
                                regionsLoaded(regionNames, selectedIndex);
                            }
                        }
                    }
                }
        );
    }

    private void regionsLoaded(final String[] regionNames, final int selectedIndex) {
        if (isConnected()) {
            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                log("STATE: chooseRegionFromRegions: " + regionNames.length + " regions");
            }
            final UgiDefaultConfigurationUi dcui = (UgiDefaultConfigurationUi) configurationDelegate;
            dcui.chooseRegionFromRegions(regionNames, selectedIndex, new UgiDefaultConfigurationUi.ChooseRegionCompletion() {
                @Override
                public void exec(final String regionName) {
                    configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.SettingRegion);
                    setRegion(regionName, new Ugi.SetRegionCompletion() {
                        @Override
                        public void exec(boolean success) {
                            configurationDelegate.finishBackgroundAction();
                            if (success) {
                                setRegionInProgress = false;
                                if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                    log("STATE: notifySetRegionSuccess: " + regionName);
                                }
                                dcui.notifySetRegionSuccess(regionName, new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                            log("STATE: afterSetRegionSuccess");
                                        }
                                        dcui.afterSetRegionSuccess();
                                        // Now that the region is set, check for firmware updates.
                                        doFirmwareGrokkerCheck();
                                    }
                                });
                            } else {
                                if ((loggingStatus & LoggingTypes.STATE) != 0) {
                                    log("STATE: notifySetRegionFailure: " + regionName);
                                }
                                dcui.notifySetRegionFailure(regionName, new Runnable() {
                                    @Override
                                    public void run() {
                                        // After a failure, the same list is shown again.
                                        regionsLoaded(regionNames, selectedIndex);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    public void invokeAudioReconfiguration() {
        if ((loggingStatus & LoggingTypes.STATE) != 0) {
            log("STATE: invokeAudioReconfiguration");
        }

        configurationDelegate.promptAudioReconfiguration();
    }

    /**
     * Resets any preferences related to audio configuration and turns automatic
     * configuration back on. If a connection is open, it is closed and reopened.
     */
    public void forceAudioReconfiguration() {
        DeviceInfo.resetPreferences(this);

        doAutomaticConfiguration = true;

        if (isInOpenConnection()) {
            closeConnection();
            openConnection();
        }
    }

    public AudioConfigurationSource getAudioConfigurationSource() {
        return DeviceInfo.getAudioConfigurationSource();
    }

    public void invokeAudioJackLocation() {
        if (configurationDelegate != null) {
            if ((loggingStatus & LoggingTypes.STATE) != 0) {
                log("STATE: invokeAudioJackLocation");
            }
            configurationDelegate.promptAudioJackLocation();
        }
    }

    private boolean getPD67GpioState(int gpio) {
        boolean result;
        if (isPD67())
            result = GpioManager.getGpioState(gpio);
        else {
            log("WARNING: Ugi.getPD67GpioState called on a non-PD67 device");
            // On other devices this reads false, so getPD67TriggerButtonState returns true there.
            result = false;
        }
        return result;
    }

    private void setPD67GpioState(int gpio, boolean state) {
        // The level is inverted here, and setPD67RfidBoardPower inverts it again. GpioManager
        // therefore receives the power state unchanged: powering on passes true.
        if (isPD67())
            GpioManager.setGpioState(gpio, !state);
        else
            log("WARNING: Ugi.setPD67GpioState called on a non-PD67 device");
    }

    public boolean getPD67TriggerButtonState() {
        return !getPD67GpioState(79); // Trigger state is inverted.
    }

    public interface PD67TriggerButtonChangedListener {
        void exec(boolean triggerState);
    }

    private Thread pd67TriggerButtonListenerThread = null;
    private final List<PD67TriggerButtonChangedListener> pd67TriggerButtonChangedListeners = new ArrayList<PD67TriggerButtonChangedListener>();

    public PD67TriggerButtonChangedListener addOnPD67TriggerButtonChangedListener(PD67TriggerButtonChangedListener listener) {
        synchronized (pd67TriggerButtonChangedListeners) {
            pd67TriggerButtonChangedListeners.add(listener);
            // The polling thread starts with the first listener and is interrupted when the last
            // one is removed.
            if (pd67TriggerButtonChangedListeners.size() == 1) {
                // Poll the trigger button and report changes on the main thread.
                pd67TriggerButtonListenerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean state = getPD67TriggerButtonState();
                        while (true) {
                            try {
                                // Polls every 50 ms, so a press shorter than that may be missed.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                break;
                            }
                            boolean newState = getPD67TriggerButtonState();
                            if (newState != state) {
                                state = newState;
                                Util.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Listeners run on the main thread while the list lock is
                                        // held.
                                        synchronized (pd67TriggerButtonChangedListeners) {
                                            for (PD67TriggerButtonChangedListener listener : pd67TriggerButtonChangedListeners) {
                                                listener.exec(newState);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                pd67TriggerButtonListenerThread.start();
            }
            return listener;
        }
    }

    public void removeOnPD67TriggerButtonChangedListener(PD67TriggerButtonChangedListener listener) {
        synchronized (pd67TriggerButtonChangedListeners) {
            pd67TriggerButtonChangedListeners.remove(listener);
            if (pd67TriggerButtonChangedListeners.size() == 0) {
                pd67TriggerButtonListenerThread.interrupt();
                pd67TriggerButtonListenerThread = null;
            }
        }
    }

    private void setPD67RfidBoardPower(boolean state) {
        setPD67GpioState(95, !state);
    }
}
