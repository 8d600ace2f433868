/*
 * Bridges the Java API and the native "ugrokitapi" library. The static initializer loads the
 * library, and Java code then calls the native methods declared near the end. The library calls
 * back into the static *Callback methods, most of which repost their work to the main thread with
 * Util.runOnMainThread before calling the inventory, delegate or completion object. Completions
 * travel through the native side as an opaque Object, either a small holder class or the
 * completion itself, and the callback casts it back. All state is static and shared: the Ugi set
 * by init, the current Activity and its rotation flags, the headset and audio-focus flags, the
 * saved volume, and single pending slots for barcode, continuous-modulation and power-change work.
 * init must run before any audio, volume or connection callback, because those read ugi and
 * audioManager.
 */
package com.nordalio.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * All members are static, so at any moment the class serves the one Ugi passed to the most recent
 * init, and every flag below is shared by all callers.
 */
class Jni {
    /* Load the library */

    static {
        // Reset before loading so the flag only turns true when the library loads and the product
        // name matches; the explicit assignment happens before any native call can read it.
        isEmulator = false;
        try {
            // The library must be loaded before BridgeInit or any other native method. If loading
            // fails, the UnsatisfiedLinkError is logged and rethrown out of the static
            // initializer, so class initialization fails and localizeStrings is never assigned.
            System.loadLibrary("ugrokitapi");

            String product = Build.PRODUCT;
            // Matches a product name that begins with "sdk_" or ends with "_sdk". For example,
            // "sdk_phone" matches, while a product name containing "sdk" only in the middle does
            // not.
            if (product.startsWith("sdk_") || product.endsWith("_sdk")) {
                Ugi.log("Emulator detected: Build.PRODUCT = " + product);
                // Once set, isHeadsetPluggedIn() and isPluggedIn() treat the jack as connected and
                // setOrResetVolume drives the volume up without a wired headset, so the emulator
                // behaves as if a reader were plugged in.
                isEmulator = true;
            }

            // Called only after the library has loaded and the emulator check has run, passing
            // whether DeviceInfo reports the PD67 device.
            BridgeInit(DeviceInfo.getIsPD67());
        }
        catch (UnsatisfiedLinkError e) {
            Ugi.log("Loading library: ", e);
            throw e;
        }
        // The order of this table is the contract with localize(num): the native side sends a
        // position, not a resource id, so inserting or removing an entry shifts every later index.
        // It is assigned after the try block and so is reached only when the library loaded.
        localizeStrings = new int[]{R.string.UgiBatteryStateNotConnected, R.string.UgiBatteryStateConnecting,
                R.string.UgiBatteryStateCharging, R.string.UgiBatteryStateFullyCharged,
                R.string.UgiBatteryStateTemperatureTooHot, R.string.UgiBatteryStateTemperatureWithin5,
                R.string.UgiBatteryStateTemperatureWithin10, R.string.UgiBatteryStateTemperatureWithin20,
                R.string.UgiBatteryStateScanning, R.string.UgiBatteryStateFirmwareUpdate, R.string.UgiBatteryStateBusy,
                R.string.UgiBatteryStateConnected, R.string.UgiBatteryStateBatteryPercent, R.string.UgiBarcodeScanTitle};
    }

    /* Private vars and constants */
    private static Ugi ugi;
    /**
     * Holds the Activity most recently passed to activityOnResume. activityOnPause and
     * activityOnDestroy clear it only when given that same Activity, and the idle-timeout and
     * rotation code use it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity currentActivity;
    /**
     * Copied from activityOnResume or activityUpdateHandleScreenRotation; setRotation changes
     * orientation only while this is true.
     */
    private static boolean currentHandleRotation;
    /**
     * When true and Ugi.isTablet() reports a tablet, setRotation leaves the orientation alone.
     */
    private static boolean currentAllowRotationOnTablet;
    /**
     * A single object serves as both the headset-plug broadcast receiver and the audio-focus
     * listener, so the same instance must be passed to registerReceiver, unregisterReceiver,
     * requestAudioFocus and abandonAudioFocus. It is null unless init ran with the audio protocol
     * enabled.
     */
    private static ActionHeadsetPlugListener actionHeadsetPlugListener;

    private static final int[] localizeStrings;

    /**
     * Raw connection codes reported by the native side; connectionStateInternalToExternal maps
     * HANDSHAKING and CONNECTING to the same public state, and any code not listed here counts as
     * CONNECTED.
     */
    private static final int RAW_CONNECTION_STATE_NOT_CONNECTED = 0;
    private static final int RAW_CONNECTION_STATE_HANDSHAKING = 1;
    private static final int RAW_CONNECTION_STATE_CONNECTING = 2;
    private static final int RAW_CONNECTION_STATE_INCOMPATIBLE_READER = 3;

    /* Public vars (used in Ugi) */

    static boolean isEmulator;
    /**
     * Assigned only in init when Ugi.enableAudioProtocol is set. The focus and volume methods
     * dereference it without checking, so they must not run before such an init.
     */
    static AudioManager audioManager;

    /**
     * These three flags are package-visible and record what setOrResetVolume observed. This class
     * only ever sets them to true and never clears them.
     */
    static boolean volumeAtMaximum = false;
    static boolean failedSettingVolume = false;
    static boolean successSettingVolume = false;

    static enum RfidLimitsFields { MIN_POWER, MAX_POWER, MIN_Q, MAX_Q, MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB, MAX_MEMORY_BANK_BYTES }

    // Maintenence

    /// Initialize the Jni for a new Ugi instance
    static void init(Ugi _ugi) {
        // ugi must be stored before the receiver is registered, because the receiver's path
        // through setOrResetVolume reads ugi.isConnected() and the configuration delegate.
        ugi = _ugi;
        // The receiver and the audio manager exist only when the audio protocol is enabled; exit()
        // checks the same flag so that registration and unregistration stay paired.
        if (Ugi.enableAudioProtocol) {
            actionHeadsetPlugListener = new ActionHeadsetPlugListener();
            // audioManager is fetched before registerReceiver so that a headset broadcast, which
            // leads to setOrResetVolume and the focus calls, never finds it unset.
            audioManager = (AudioManager) ugi.getContext().getSystemService(Context.AUDIO_SERVICE);
            ugi.getContext().registerReceiver(actionHeadsetPlugListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    /// De-initialize the Jni for the Ugi instance being done with.
    static void exit() {
        // This undoes init under the same condition. Unregistering needs the listener instance, so
        // it happens before the field is cleared, and audio focus is released only if it is still
        // being requested.
        if (Ugi.enableAudioProtocol) {
            ugi.getContext().unregisterReceiver(actionHeadsetPlugListener);
            actionHeadsetPlugListener = null;
            if (inRequestAudioFocus) abandonAudioFocus();
        }
    }

    // Utility callbacks

    /// Set the current thread's name
    static void setThreadName(String name) {
        // Renames whichever thread calls it, so the name shows up for library threads in logs and
        // debuggers.
        Thread.currentThread().setName(name);
    }

    /// Enable or disable the screen's idle timeout.
    static void enableDisableIdleTimeout(final boolean _disable) {
        // Window flags must be changed on the UI thread, so the change is posted there. If no
        // Activity is current when this is called, the request is dropped.
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // currentActivity is read again inside the posted task because activityOnPause
                    // may clear or replace it before the task runs; the flag goes to whichever
                    // Activity is current at that time.
                    if (currentActivity != null) {
                        Window window = currentActivity.getWindow();
                        if (window != null) {
                            // A true _disable keeps the screen on (idle timeout disabled), and
                            // false clears the flag so the normal timeout applies again.
                            if (_disable)   window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            else            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
            });
        }
    }

    /// C++ callback to log
    static void loggingCallback(String s) {
        Ugi.log(s);
    }

    /// Callback to get a localized string
    static String localize(int num) {
        // Example: num 2 returns the text of UgiBatteryStateCharging, and num 14, one past the
        // last of the fourteen entries, returns the placeholder "[localize:14]".
        return (num < localizeStrings.length) ? Ugi.getString(localizeStrings[num]) : "[localize:" + num + "]";
    }

    /*
     * Usage of control reader from library
     */

    // ByteProtocolHandler

    /// Initialize the ByteProtocolHandler
    static void byteProtocolInitCallback() {
        // The byteProtocol*Callback methods forward straight to Ugi.byteProtocolHandler and
        // dereference it without checking, so they depend on a handler being set while the library
        // uses them; CallByteProtocolInit tells the library whether one exists.
        Ugi.byteProtocolHandler.init();
    }

    /// De-initialize the ByteProtocolHandler
    static void byteProtocolExitCallback() {
        Ugi.byteProtocolHandler.exit();
    }

    /// Reset the ByteProtocolHandler
    static void byteProtocolResetCallback(boolean becauseErrorOccurred) {
        Ugi.byteProtocolHandler.reset(becauseErrorOccurred);
    }

    /// Open (or reopen) the byte protocol handler's connection
    static void byteProtocolOpenCallback() {
        // open() and reopen() are separate entry points so the handler can tell a first open from
        // one following a close that expects a reopen.
        Ugi.byteProtocolHandler.open();
    }
    static void byteProtocolReopenCallback() {
        Ugi.byteProtocolHandler.reopen();
    }

    /// Close the connection to the byte protocol handler
    static void byteProtocolCloseCallback() {
        Ugi.byteProtocolHandler.close();
    }

    /// Get the protocol delay (in ms) of the ByteProtocolHandler in use
    static int byteProtocolGetProtocolDelayMSCallback() {
        // The value is returned to the library unchanged; it is in milliseconds, as the method
        // name states.
        return Ugi.byteProtocolHandler.getProtocolDelayMS();
    }

    /// Get a description of the connection in use for this byte protocol handler
    static String byteProtocolGetConnectionDescCallback() {
        return Ugi.byteProtocolHandler.getConnectionDesc();
    }

    /// Send bytes to the connection in use with this byte protocol handler
    static void byteProtocolSendCallback(byte[] data) {
        Ugi.byteProtocolHandler.send(data);
    }

    /// Abort a previous send in progress with the connection in use for this byte protocol handler
    static void byteProtocolAbortSendCallback() {
        Ugi.byteProtocolHandler.abortSend();
    }

    /// Check to see if a send is still in progress with the connection in use for this byte protocol handler
    static boolean byteProtocolIsSendingCallback() {
        return Ugi.byteProtocolHandler.isSending();
    }

    /// Get the number of MS to send numBytes worth of bytes via the connection in use for this byte protocol handler
    static int byteProtocolGetMSForBytesCallback(int numBytes) {
        // Lets the library ask the handler how long numBytes take to transmit over the current
        // connection, in milliseconds.
        return Ugi.byteProtocolHandler.getMSForBytes(numBytes);
    }

    /// Get the time at which the handler finished sending
    static long byteProtocolGetTimeFinishedSendingCallback() {
        return Ugi.byteProtocolHandler.getTimeFinishedSending();
    }

    /// Get the time at which the handler started receiving
    static long byteProtocolGetTimeStartedReceivingCallback() {
        return Ugi.byteProtocolHandler.getTimeStartedReceiving();
    }

    /// Enable/disable the handler's subsequent read timeout
    static void byteProtocolSetSubsequentReadTimeoutCallback(boolean on) {
        // Passes the on/off flag straight to the handler;
        // ByteProtocolExternalHelperCallSubsequentReadTimeout is the native entry a handler can
        // use to report such a timeout.
        Ugi.byteProtocolHandler.setSubsequentReadTimeout(on);
    }

    /// Initialize the Jni part of the ByteProtocolHandler
    static void CallByteProtocolInit() {
        // Reports whether a Java byte-protocol handler exists, together with the audio-protocol
        // flag, so the native side is initialized to match the Java configuration.
        ByteProtocolInit((Ugi.byteProtocolHandler != null), Ugi.enableAudioProtocol);
    }

    /// Called on state change in connection
    /// In other words, when connecting, connected, disconnected, handshaking, or incompatible reader.
    static void connectionStateCallback(int rawConnectionState) {
        // The raw code is translated on the calling thread and the listener runs on the main
        // thread. ugi is read when the posted task runs, so it reaches the Ugi that is current at
        // that time.
        final Ugi.ConnectionStates connectionState = connectionStateInternalToExternal(rawConnectionState);
        Util.runOnMainThread(new Runnable() { @Override public void run() { ugi.jniConnectionStateChanged(connectionState); } });
        // The "connected once" flag is recorded only for the audio handler, once it has connected.
        if (connectionState == Ugi.ConnectionStates.CONNECTED && ByteProtocolIsAudioHandler()) DeviceInfo.setConnectedOnce();
    }

    /**
     * Example mappings: 0 gives NOT_CONNECTED, 1 and 2 both give CONNECTING, 3 gives
     * INCOMPATIBLE_READER, and 4 or any other value, including negative ones, gives CONNECTED.
     */
    private static Ugi.ConnectionStates connectionStateInternalToExternal(int internal) {
        Ugi.ConnectionStates result;
        switch (internal) {
            case RAW_CONNECTION_STATE_NOT_CONNECTED:        result = Ugi.ConnectionStates.NOT_CONNECTED;        break;
            case RAW_CONNECTION_STATE_HANDSHAKING:          result = Ugi.ConnectionStates.CONNECTING;       break;
            case RAW_CONNECTION_STATE_CONNECTING:           result = Ugi.ConnectionStates.CONNECTING;       break;
            case RAW_CONNECTION_STATE_INCOMPATIBLE_READER:  result = Ugi.ConnectionStates.INCOMPATIBLE_READER;  break;
            default:                                        result = Ugi.ConnectionStates.CONNECTED;            break;
        }
        return result;
    }

    // Authentication

    /// Called after connecting, before auto-configuration; shows the configured user message before the first connection
    static void beforeAutoConfigAfterConnect() {
        // Cleared at the start of each connect. The headset receiver sets it to true, so a plug or
        // unplug while the user message or the volume wait is pending is reported to the library
        // as an abort.
        abortBeforeAutoConfigAfterConnect = false;
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
        // The user message is shown only if the device has never recorded a connection
        // (connectionStateCallback sets that flag for the audio handler), device info is loaded,
        // and a message is configured. In every other case the flow continues at once.
        if (!DeviceInfo.getConnectedOnce() && deviceInfo != null && deviceInfo.configuration.getUserMessage() != null) {
            // The continuation goes to the delegate as a Runnable, so auto-configuration proceeds
            // only when the delegate runs it; if it never does, the library is never answered.
            ugi.getConfigurationDelegate().showUserMessageBeforeFirstConnect(deviceInfo.configuration.getUserMessage(), new Runnable() {
                @Override
                public void run() {
                    beforeAutoConfigAfterConnect2();
                }
            });
        }
        else beforeAutoConfigAfterConnect2();
    }
    /**
     * This is the second half of the connect flow: it waits until the volume gate opens, then
     * answers the library.
     */
    static void beforeAutoConfigAfterConnect2() {
        // If setOrResetVolume has already succeeded, this runs at once; otherwise it is stored and
        // runs on the first success. Only one waiter is kept, so a later connect replaces an
        // earlier one that is still waiting.
        waitForVolumeSetSuccessfully(new Runnable() {
            @Override
            public void run() {
                // The abort flag is read when the continuation finally runs, not when it was
                // scheduled, so a headset event during the wait still counts.
                BeforeAutoConfigAfterConnectCallback(abortBeforeAutoConfigAfterConnect);
            }
        });
    }

    // RFID configuration

    private static double[] rfidConfigurationToArray(UgiRfidConfiguration values) {
        // Select filtering is turned on solely by a non-null mask; the bit length and offset only
        // matter when a mask is present.
        boolean doSelect = (values.selectMask != null);
        int selectMaskLength = 0;
        if (doSelect) {
            // An explicit positive bit length wins; otherwise every byte counts. For example, a
            // 12-byte mask with bit length 0 gives 96 bits, and a 16-byte mask gives 128, which
            // the next check cuts to 96.
            selectMaskLength = (values.selectMaskBitLength > 0) ? values.selectMaskBitLength : (values.selectMask.length * 8);
            if (selectMaskLength > 96) {
                Ugi.log("WARNING: Truncating select mask from " + selectMaskLength + " to 96");
                selectMaskLength = 96;
            }
        }

        // Layout: slots 0 to 47 are fixed fields (2 * 24 = 48) and the mask bytes follow from slot
        // 48. Example: a 20-bit mask needs (20 + 7) / 8 = 3 bytes, so the array has 51 slots.
        double result[] = new double[2 * 24 + ((selectMaskLength + 7) / 8)];

        // Slot 47 carries the select flag, filled before the other fixed fields;
        // rfidConfigurationFromInventoryType does not read it and relies on the bit length in slot
        // 30 instead.
        result[47] = (doSelect ? 1 : 0);
        // Copies only the bytes that cover selectMaskLength, so after truncation to 96 bits at
        // most 12 mask bytes are sent. Each byte widens to a double keeping its sign, so 0xFF is
        // sent as -1.
        if (values.selectMask != null)
            for (int i = 0; i < (selectMaskLength + 7) / 8; i++)
                result[48 + i] = values.selectMask[i];

        // Slots 0 to 46 follow a fixed order that must match both the library and
        // rfidConfigurationFromInventoryType. Booleans are sent as 1 or 0, and enums as their
        // getInternalCode() or value number.
        result[0] = values.initialPowerLevel;
        result[1] = values.minPowerLevel;
        result[2] = values.maxPowerLevel;
        result[3] = values.initialQValue;
        result[4] = values.minQValue;
        result[5] = values.maxQValue;
        result[6] = values.session;
        result[7] = values.roundsWithNoFindsToToggleAB;
        result[8] = values.sensitivity;
        result[9] = values.powerLevelWrite;
        result[10] = values.sensitivityWrite;
        result[11] = (values.setListenBeforeTalk ? 1 : 0);
        result[12] = (values.listenBeforeTalk ? 1 : 0);
        result[13] = values.maxRoundsPerSecond;
        result[14] = values.minTidBytes;
        result[15] = values.maxTidBytes;
        result[16] = values.minUserBytes;
        result[17] = values.maxUserBytes;
        result[18] = values.minReservedBytes;
        result[19] = values.maxReservedBytes;
        result[20] = (values.continual ? 1 : 0);
        result[21] = (values.reportRssi ? 1 : 0);
        result[22] = (values.detailedPerReadData ? 1 : 0);
        result[23] = (values.reportSubsequentFinds ? 1 : 0);
        result[24] = (values.forceTari25 ? 1 : 0);
        result[25] = (values.delayAfterSelect ? 1 : 0);
        result[26] = values.soundType.value;
        result[27] = values.volume;
        result[28] = values.historyIntervalMSec;
        result[29] = values.historyDepth;
        // The effective bit length is stored here, after the 96-bit cap, not the raw
        // selectMaskBitLength field.
        result[30] = selectMaskLength;
        result[31] = values.selectOffset;
        result[32] = values.selectBank.getInternalCode();
        result[33] = values.detailedPerReadNumReads;
        result[34] = values.detailedPerReadMemoryBank1.getInternalCode();
        result[35] = values.detailedPerReadWordOffset1;
        result[36] = values.detailedPerReadMemoryBank2.getInternalCode();
        result[37] = values.detailedPerReadWordOffset2;
        result[38] = (values.singleFindMode ? 1 : 0);
        result[39] = (values.singleFindContinueInventory ? 1 : 0);
        result[40] = values.singleFindRampPowerMode.getInternalCode();
        result[41] = (values.hf ? 1 : 0);
        result[42] = (values.hfInventoryISO15693 ? 1 : 0);
        result[43] = (values.hfInventoryISO14443A ? 1 : 0);
        result[44] = (values.hfInventoryTopaz ? 1: 0);
        result[45] = (values.hfInventoryFelica ? 1: 0);
        result[46] = (values.hfIso15693use16slots ? 1 : 0);

        return result;
    }

    /**
     * Inverse of rfidConfigurationToArray, filled from the library's default array for the given
     * inventory type number.
     */
    static UgiRfidConfiguration rfidConfigurationFromInventoryType(int type) {
        double values[] = RfidConfigurationGetInventoryDefaults(type);
    
        UgiRfidConfiguration result = new UgiRfidConfiguration();
    
        // The mask is rebuilt only from a positive bit length in slot 30, taking (bits + 7) / 8
        // bytes from slot 48 on; with length 0 the mask stays null and select is off.
        result.selectMaskBitLength = (int)values[30];
        result.selectMask = null;
        if (result.selectMaskBitLength > 0) {
            result.selectMask = new byte[(result.selectMaskBitLength + 7) / 8];
            for (int i = 0; i < (result.selectMaskBitLength + 7) / 8; i++)
                result.selectMask[i] = (byte)values[i + 48];
        }
    
        result.initialPowerLevel = values[0];
        result.minPowerLevel = values[1];
        result.maxPowerLevel = values[2];
        // Integer fields are narrowed with (int), which truncates any fraction toward zero, while
        // power levels and volume stay as doubles.
        result.initialQValue = (int)values[3];
        result.minQValue = (int)values[4];
        result.maxQValue = (int)values[5];
        result.session = (int)values[6];
        result.roundsWithNoFindsToToggleAB = (int)values[7];
        result.sensitivity = (int)values[8];
        result.powerLevelWrite = values[9];
        result.sensitivityWrite = (int)values[10];
        result.setListenBeforeTalk = (values[11] != 0);
        result.listenBeforeTalk = (values[12] != 0);
        result.maxRoundsPerSecond = (int)values[13];
        result.minTidBytes = (int)values[14];
        result.maxTidBytes = (int)values[15];
        result.minUserBytes = (int)values[16];
        result.maxUserBytes = (int)values[17];
        result.minReservedBytes = (int)values[18];
        result.maxReservedBytes = (int)values[19];
        result.continual = (values[20] != 0);
        result.reportRssi = (values[21] != 0);
        result.detailedPerReadData = (values[22] != 0);
        result.reportSubsequentFinds = (values[23] != 0);
        result.forceTari25 = (values[24] != 0);
        result.delayAfterSelect = (values[25] != 0);
        // The sound type and ramp-power mode are decoded with their fromInt helpers, matching the
        // numeric value written on the way out.
        result.soundType = UgiRfidConfiguration.SoundTypes.fromInt((int) values[26]);
        result.volume = values[27];
        result.historyIntervalMSec = (int)values[28];
        result.historyDepth = (int)values[29];
        result.selectOffset = (int)values[31];
        // The number is used as an index into MemoryBank.values(), so it picks the constant at
        // that ordinal position, and a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        result.selectBank = UgiRfidConfiguration.MemoryBank.values()[(int)values[32]];
        result.detailedPerReadNumReads = (int)values[33];
        result.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.values()[(int)values[34]];
        result.detailedPerReadWordOffset1 = (int)values[35];
        result.detailedPerReadMemoryBank2 = UgiRfidConfiguration.MemoryBank.values()[(int)values[36]];
        result.detailedPerReadWordOffset2 = (int)values[37];
        result.singleFindMode = (values[38] != 0);
        result.singleFindContinueInventory = (values[39] != 0);
        result.singleFindRampPowerMode = UgiRfidConfiguration.SingleFindRampPowerModes.fromInt((int)values[40]);
        result.hf = (values[41] != 0);
        result.hfInventoryISO15693 = (values[42] != 0);
        result.hfInventoryISO14443A = (values[43] != 0);
        result.hfInventoryTopaz = (values[44] != 0);
        result.hfInventoryFelica = (values[45] != 0);
        result.hfIso15693use16slots = (values[46] != 0);

        return result;
    }

    /// Gets the inventory configuration value limits
    static double[] rfidConfigurationgetLimits() {
        // Returns the library's array unchanged; callers index it themselves.
        return RfidConfigurationGetInventoryLimits();
    }

    // Audio connection

    private static AudioConnectionParams audioConnectionParamsFromArray(double[] a) {
        // Layout: slots 0 to 7 are fixed parameters, slot 8 is the filter length n, and slots 9 to
        // 8 + n are the filter values. For example, a[8] = 3 takes the filter from a[9], a[10] and
        // a[11]; a[8] = 0 means no filter (null).
        AudioConnectionParams result = new AudioConnectionParams();
        result.setSamplesPerBit((int)a[0]);
        result.setSampleRate((int)a[1]);
        result.setSendNonSymmetric(a[2] != 0);
        result.setDefeatMicFilteringThreshhold(a[3]);
        result.debugSetNumInputBuffers((int)a[4]);
        result.debugSetInputBufferSize((int)a[5]);
        result.debugSetNumOutputBuffers((int)a[6]);
        result.debugSetOutputBufferSize((int)a[7]);
        if (a[8] == 0) result.setSampleFilter(null);
        else {
            int[] filter = new int[(int)a[8]];
            for (int i = 0; i < filter.length; i++) filter[i] = (int)a[i + 9];
            result.setSampleFilter(filter);
        }
        return result;
    }

    /**
     * Holds both open-connection completions so they can pass through the library as one opaque
     * object and be recovered by a cast in the two callbacks below.
     */
    private static class OpenConnectionInfo {
        OpenConnectionConfigurationCompletion configurationCompletion;
        OpenConnectionConfigurationProgressCompletion progressCompletion;
    }

    interface OpenConnectionConfigurationCompletion {
        void exec(boolean success, AudioConnectionParams params, int elapsedSeconds);
    }

    interface OpenConnectionConfigurationProgressCompletion {
        void exec(boolean isPluggedIn, AudioConnectionParams params, int configNum, int progressForConfig, int totalForConfig);
    }

    /**
     * The parameter array is converted on the calling thread before posting, and a progress
     * completion that is null is skipped, not called.
     */
    static void openConnectionProgressCallback(final boolean _isPluggedIn, double[] a, final int _configNum, final int _progressForConfig, final int _totalForConfig, Object callbackObject) {
        final AudioConnectionParams _params = audioConnectionParamsFromArray(a);
        final OpenConnectionInfo _info = (OpenConnectionInfo)callbackObject;
        if (_info.progressCompletion != null)
            Util.runOnMainThread(new Runnable() { @Override public void run() { _info.progressCompletion.exec(_isPluggedIn, _params, _configNum, _progressForConfig, _totalForConfig); }});
    }

    /**
     * Delivers the final result with the parameters the library settled on and the elapsed
     * seconds, on the main thread.
     */
    static void openConnectionCallback(final boolean _success, double[] a, final int _elapsedSeconds, Object callbackObject) {
        final AudioConnectionParams _params = audioConnectionParamsFromArray(a);
        final OpenConnectionInfo _info = (OpenConnectionInfo)callbackObject;
        if (_info.configurationCompletion != null)
            Util.runOnMainThread(new Runnable() { @Override public void run() { _info.configurationCompletion.exec(_success, _params, _elapsedSeconds); }});
    }

    /// Open a connection to the reader; soundParams may be null
    static void CallCommandOpenConnection(boolean reopen, AudioConnectionParams soundParams, OpenConnectionConfigurationProgressCompletion progressCompletion, OpenConnectionConfigurationCompletion configurationCompletion) {
        // A holder is built only when a final completion is supplied; otherwise null goes to the
        // library and any progress completion is not stored.
        OpenConnectionInfo callbackObject = null;
        if (configurationCompletion != null) {
            callbackObject = new OpenConnectionInfo();
            callbackObject.progressCompletion = progressCompletion;
            callbackObject.configurationCompletion = configurationCompletion;
        }
        // With null soundParams every numeric argument becomes 0, the filter is null with length
        // 0, and sendNonSymmetric is false; passing zeros, not specific values, is what signals
        // that no parameters were given.
        int[] filterValues = (soundParams != null) ? soundParams.getSampleFilter() : null;
        CommandOpenConnection(reopen, (soundParams != null) ? soundParams.getSamplesPerBit() : 0, (soundParams != null) ? soundParams.getSampleRate() : 0, filterValues, (filterValues != null) ? filterValues.length : 0, (soundParams != null) && (soundParams.getSendNonSymmetric()), (soundParams != null) ? soundParams.getDefeatMicFilteringThreshhold() : 0, (soundParams != null) ? soundParams.getNumInputBuffers() : 0, (soundParams != null) ? soundParams.getInputBufferSize() : 0, (soundParams != null) ? soundParams.getNumOutputBuffers() : 0, (soundParams != null) ? soundParams.getOutputBufferSize() : 0, callbackObject);
    }

    private static class TestConnectionInfo {
        Ugi.TestConnectionProgressCompletion progressCompletion;
        Ugi.TestConnectionCompletion completion;
    }

    static void testConnectionProgressCallback(final int _state, final int _numErrors, final int _numRetries, Object callbackObject) {
        final TestConnectionInfo _info = (TestConnectionInfo)callbackObject;
        if (_info.progressCompletion != null)
            Util.runOnMainThread(new Runnable() { @Override public void run() { _info.progressCompletion.exec(_state, _numErrors, _numRetries); }});
    }

    static void testConnectionCallback(final int result, final int _numErrors, final int _numRetries, Object callbackObject) {
        // The raw result indexes Ugi.TestConnectionResults.TABLE directly, so its numbering must
        // match the library's result codes; an out-of-range code throws
        // ArrayIndexOutOfBoundsException here, before anything is posted.
        final Ugi.TestConnectionResults _result = Ugi.TestConnectionResults.TABLE[result];
        final TestConnectionInfo _info = (TestConnectionInfo)callbackObject;
        if (_info.completion != null)
            Util.runOnMainThread(new Runnable() { @Override public void run() { _info.completion.exec(_result, _numErrors, _numRetries); }});
    }

    /// Test the reader connection using the given number of echo packets
    static void CallCommandTestConnection(AudioConnectionParams soundParams, int numEchoPackets, Ugi.TestConnectionProgressCompletion progressCompletion, Ugi.TestConnectionCompletion completion) {
        // Unlike opening a connection, a holder is always created, and soundParams is dereferenced
        // without a check, so it must not be null.
        TestConnectionInfo callbackObject = new TestConnectionInfo();
        callbackObject.progressCompletion = progressCompletion;
        callbackObject.completion = completion;
        CommandTestConnection(soundParams.getSamplesPerBit(), soundParams.getSampleRate(), soundParams.getSampleFilter(), (soundParams.getSampleFilter() != null) ? soundParams.getSampleFilter().length : 0, soundParams.getSendNonSymmetric(), soundParams.getDefeatMicFilteringThreshhold(), soundParams.getNumInputBuffers(), soundParams.getInputBufferSize(), soundParams.getNumOutputBuffers(), soundParams.getOutputBufferSize(), numEchoPackets, callbackObject);
    }

    private static class EchoTestInfo {
        Ugi.EchoTestStatusCompletion statusCompletion;
        Ugi.EchoTestCompletion completion;
    }
    /**
     * Both completions are invoked without a null check, so CallCommandEchoTest needs non-null
     * status and completion objects.
     */
    static void echoTestStatusCallback(final String status, Object callbackObject) {
        final EchoTestInfo info = (EchoTestInfo)callbackObject;
        Util.runOnMainThread(new Runnable() { @Override public void run() { info.statusCompletion.exec(status); }});
    }
    static void echoTestCallback(final boolean wasCancelled, Object callbackObject) {
        final EchoTestInfo info = (EchoTestInfo)callbackObject;
        Util.runOnMainThread(new Runnable() { @Override public void run() { info.completion.exec(wasCancelled); }});
    }

    /// Start an echo test in the background
    static void CallCommandEchoTest(final double echoMasterStartProbability, final double echoMasterFinishProbability, final int maxPacketDataSize, Ugi.EchoTestStatusCompletion statusCompletion, Ugi.EchoTestCompletion completion) {
        EchoTestInfo info = new EchoTestInfo();
        info.statusCompletion = statusCompletion;
        info.completion = completion;
        // The library command runs on a background thread, so the caller returns at once; status
        // and completion then arrive on the main thread through the callbacks above.
        Util.runInBackground(new Runnable() { @Override public void run() { CommandEchoTest(echoMasterStartProbability, echoMasterFinishProbability, maxPacketDataSize, info); } });
    }

    // Geiger counter

    /// Gets the current Geiger counter sound from the reader
    static Ugi.GeigerCounterSound getGeigerCounterSound() {
        // A null array from the library gives a null result. Otherwise slots 0 to 4 are frequency,
        // duration, click rate, maximum clicks per second and history depth, and every slot except
        // the click rate is narrowed to int.
        double[] values = CommandGetGeigerCounterSound();

        Ugi.GeigerCounterSound result = null;
        if (values != null) {
            result = new Ugi.GeigerCounterSound();
            result.frequency = (int)values[0];
            result.durationMsec = (int)values[1];
            result.clickRate = values[2];
            result.maxClicksPerSecond = (int)values[3];
            result.historyDepthMsec = (int)values[4];
        }

        return result;
    }

    /// Sets the current Geiger counter sound onto the reader
    static void setGeigerCounterSound(Ugi.GeigerCounterSound sound) {
        // Sends the five fields in the same order getGeigerCounterSound reads them.
        CommandSetGeigerCounterSound(sound.frequency, sound.durationMsec, sound.clickRate, sound.maxClicksPerSecond, sound.historyDepthMsec);
    }

    // SpeakerTones

    private static Ugi.SpeakerTone[] getSoundCommon(int[] intValues) {
        // The library returns [frequency, duration] pairs. For example, 6 ints become 3 tones; an
        // odd trailing int is dropped by the integer division.
        Ugi.SpeakerTone[] result = new Ugi.SpeakerTone[intValues.length / 2];
        for (int i = 0; i < result.length; i++) result[i] = new Ugi.SpeakerTone(intValues[i * 2], intValues[i * 2 + 1]);
        return result;
    }

    private static int[] setSoundCommon(Ugi.SpeakerTone[] toneValues) {
        // Adds one extra pair for a terminator. For example, 2 tones give int[6] = {f0, d0, f1,
        // d1, 0, 0}, and an empty tone array gives {0, 0}.
        int[] intValues = new int[2 * (toneValues.length + 1)];
        for (int i = 0; i < toneValues.length; i++) {
            intValues[i * 2] = toneValues[i].getFrequency();
            intValues[i * 2 + 1] = toneValues[i].getDurationMsec();
        }
        // The array already starts as zeros, so this assignment only restates the zero pair that
        // ends the tone list.
        intValues[toneValues.length * 2] = intValues[toneValues.length * 2 + 1] = 0;
        return intValues;
    }

    /// Gets the current find sound from the reader
    static Ugi.SpeakerTone[] getFoundItemSound() {
        return getSoundCommon(CommandGetFoundItemSound());
    }

    /// Sets the current find sound onto the reader
    static void setFoundItemSound(Ugi.SpeakerTone[] toneValues) {
        CommandSetFoundItemSound(setSoundCommon(toneValues));
    }

    /// Gets the current last-found sound from the reader
    static Ugi.SpeakerTone[] getFoundLastItemSound() {
        return getSoundCommon(CommandGetFoundLastItemSound());
    }

    /// Sets the current last-found sound onto the reader
    static void setFoundLastItemSound(Ugi.SpeakerTone[] toneValues) {
        CommandSetFoundLastItemSound(setSoundCommon(toneValues));
    }

    // Regions
    
    private static int[] getRegionValues(Ugi.RegionEntry r) {
        // Layout: 11 header ints, then the frequencies, with slot 10 holding their count. For
        // example, 3 frequencies give an array of 14 ints, the frequencies in slots 11 to 13.
        int[] result = new int[11 + r.frequencies.length];
        result[0] = r.region;
        result[1] = r.revisionNumber;
        result[2] = r.frequencyBand;
        result[3] = r.maxTimePerFrequency;
        result[4] = r.minMsPerInventoryRound;
        // Booleans are sent as 1 or 0; getRegionData reverses this by testing for non-zero.
        result[5] = r.listenBeforeTalkDefault ? 1 : 0;
        result[6] = r.listenBeforeTalkAllowOverride ? 1 : 0;
        result[7] = r.listenBeforeTalkMS;
        result[8] = r.listenBeforeTalkThreshhold;
        result[9] = r.maxPower;
        result[10] = r.frequencies.length;
        System.arraycopy(r.frequencies, 0, result, 11, r.frequencies.length);
        return result;
    }

    /// Set the region (and tune the antenna afterwards)
    static void setRegionByName(final Ugi ugi, final String regionName, final Ugi.SetRegionCompletion userCompletion) {
        // The library call runs on a background thread, and its success flag goes to setRegion2,
        // which continues on the main thread.
        Util.runInBackground(new Runnable() { @Override public void run() {
            setRegion2(ugi, CommandSetRegionByName(regionName), userCompletion);
        }});
    }
    /**
     * On failure the completion gets false at once. On success the antenna is tuned, and only if
     * tuning finishes is the user-set-region flag recorded in the background; the completion then
     * gets that command's result on the main thread. The ugi parameter hides the static field of
     * the same name.
     */
    static void setRegion2(final Ugi ugi, boolean succeeded, final Ugi.SetRegionCompletion userCompletion) {
        Util.runOnMainThread(new Runnable() { @Override public void run() {
            if (!succeeded) userCompletion.exec(false);
            else {
                ugi.tuneAntenna(new Ugi.TuneAntennaOneFrequencyTunedCompletion() {
                    @Override
                    public boolean exec(int frequency, int reflectedPowerPercent, int numTuned, int numTotal) {
                        // Returning false from the per-frequency callback is forwarded to
                        // SetCancelTuning by tuneOneFrequencyCallback, so region tuning is never
                        // cancelled part way.
                        return false;
                    }
                }, new Ugi.TuneAntennaCompletion() {
                    @Override
                    public void exec(boolean finished) {
                        // An unfinished tuning run reports false without recording that the user
                        // has set the region.
                        if (!finished) userCompletion.exec(false);
                        else Util.runInBackground(new Runnable() { @Override public void run() {
                            final boolean result = CommandProvisionSetUserHasSetRegion(true);
                            Util.runOnMainThread(new Runnable() { @Override public void run() { userCompletion.exec(result); }});
                        }});
                    }
                });
            }
        }});
    }

    /// Set a new custom region (and tune the antenna afterwards)
    static void setRegion(final Ugi ugi, final Ugi.RegionEntry r, final Ugi.SetRegionCompletion userCompletion) {
        // Same flow as setRegionByName, except that the custom entry is flattened with
        // getRegionValues before the library call.
        Util.runInBackground(new Runnable() { @Override public void run() {
            setRegion2(ugi, CommandSetRegion(getRegionValues(r)), userCompletion);
        }});
    }

    /// Validate a custom region entry
    /// Returns true if it's valid
    static boolean validateRegionEntry(Ugi.RegionEntry r) {
        // Runs synchronously on the caller's thread, using the same int layout as setRegion plus
        // the entry's name.
        return ValidateRegionEntry(getRegionValues(r), r.name);
    }

    /// Gets the data for a given region index
    static Ugi.RegionEntry getRegionData(int region) {
        // Inverse of getRegionValues: the frequency count comes from slot 10 and the frequencies
        // are copied from slot 11 on.
        int[] intValues = RegionGetData(region);
        Ugi.RegionEntry result = new Ugi.RegionEntry();
        result.region = intValues[0];
        result.revisionNumber = intValues[1];
        result.frequencyBand = intValues[2];
        result.maxTimePerFrequency = intValues[3];
        result.minMsPerInventoryRound = intValues[4];
        result.listenBeforeTalkDefault = intValues[5] != 0;
        result.listenBeforeTalkAllowOverride = intValues[6] != 0;
        result.listenBeforeTalkMS = intValues[7];
        result.listenBeforeTalkThreshhold = intValues[8];
        result.maxPower = intValues[9];
        result.frequencies = new int[intValues[10]];
        System.arraycopy(intValues, 11, result.frequencies, 0, result.frequencies.length);
        return result;
    }

    // ContinuousModulation

    private static Runnable continuousModulationCompletion = null;
    /**
     * The library polls this flag through commandContinuousTestPingCallback;
     * stopContinuousModulation only sets it.
     */
    static boolean continuousTestCancelled;

    /// Start continuous testing
    static void startContinuousModulation(int frequencyIndex, boolean includeModulatedData, int milliseconds, double powerLevel, double volume, Runnable finish) {
        // The flag is cleared before the command starts, so a stop left over from an earlier run
        // does not cancel this one at the first ping.
        continuousModulationCompletion = finish;
        continuousTestCancelled = false;
        CommandContinuousTest(frequencyIndex, includeModulatedData, milliseconds, powerLevel, volume);
    }

    /// Stop continuous testing
    static void stopContinuousModulation() {
        // Stopping is not immediate: the test ends when the library next pings and sees true, and
        // the completion arrives afterwards.
        continuousTestCancelled = true;
    }

    /// called frequently while running, should return "true" to cancel, else "false" to continue
    static boolean commandContinuousTestPingCallback() {
        // Called by the library while the test runs; true asks it to cancel.
        return continuousTestCancelled;
    }

    /// called when done or cancelled
    static void commandContinuousTestCompletedCallback(boolean wasCanceled) {
        // The completion runs once on the main thread and is then cleared, so a second completed
        // callback does nothing. wasCanceled is not passed on; the same Runnable runs whether the
        // test finished or was cancelled.
        Util.runOnMainThread(new Runnable() { @Override public void run() {
            if (continuousModulationCompletion != null) {
                continuousModulationCompletion.run();
                continuousModulationCompletion = null;
            }
        }});
    }

    /*
     * Usage of RFID from library
     */

    // Inventory

    /// Start a new inventory
    static long InventoryStart(int[] epcLengths, byte[] rawBytes, boolean epcsAreIgnoreList, UgiRfidConfiguration config, boolean respondsToFilterLowLevel, boolean respondsToHistoryInterval, UgiInventory inventory) {
        // The configuration is flattened by rfidConfigurationToArray, and local sound is forced on
        // PD67 devices or when the configuration asks for it. The returned long is the native
        // inventory handle that later calls take as inventoryData or inventoryObj.
        return InventoryStart(epcLengths, rawBytes, epcsAreIgnoreList, rfidConfigurationToArray(config), respondsToFilterLowLevel, respondsToHistoryInterval, (Ugi.isPD67() || config.useLocalSoundIfPossible), inventory);
    }

    /// Restart an inventory that was stopped temporarily, optionally with a new configuration
    static void InventoryRestartAfterTemporarilyStop(long inventoryData, UgiRfidConfiguration config) {
        // A null configuration is passed on as a null array instead of being flattened.
        double[] configurationData = (config != null) ? rfidConfigurationToArray(config) : null;
        InventoryRestartAfterTemporarilyStop(inventoryData, configurationData);
    }

    /// Internal: releases the native inventory state and clears the inventory's data
    static void releaseStateCallback(long cb, long hwInventoryObj, final int numInventoryRounds, final long callbackObjectOpaque, Object callbackObject) {
        // Both steps run on the main thread in this order: the library's release call first, then
        // the inventory's own data cleared with the round count.
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() { public void run() {
            ReleaseStateCallbackCallback(cb, hwInventoryObj, callbackObjectOpaque);
            _inventory.clearInventoryData(numInventoryRounds);
        }});
    }

    /// Called with the number of currently visible tags
    static void historyCallback(final int numCurrentlyVisibleTags, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() { public void run() {
            _inventory.inventoryHistoryCallback(numCurrentlyVisibleTags);
        }});
    }

    /// Inventory state change, passed on to the main thread
    static void stateCallback(final boolean starting, final int result, final boolean stoppedTemporarily, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() { public void run() {
            _inventory.inventoryStateCallback(starting, result, stoppedTemporarily);
        }});
    }

    /**
     * Unlike the other inventory callbacks this one is not posted: it runs on the calling thread
     * because the library needs the boolean answer right away.
     */
    static boolean filterLowLevelCallback(byte[] epc, Object callbackObject) {
        UgiInventory _inventory = (UgiInventory)callbackObject;
        return _inventory.inventoryFilterLowLevelCallback(epc);
    }

    /// Internal: Notification that a tag was found or changed (new one, or changed visibility, etc.)
    /// detailedPerReadData holds 6 values per read.
    static void tagChangedCallback(final boolean firstRead, final boolean visibilityChanged, final int numReads, final byte[] epc, final byte[] tid, final byte[] user, final byte[] reserved, final long firstReadTime, final int totalReads, final long mostRecentRead, final double mostRecentRssiI, final double mostRecentRssiQ, final boolean isVisible, final int[] readHistory, double[] detailedPerReadData, int[] hfTagData, String hfTagName, String hfShortAsciiDescription, String hfLongAsciiDescription, Object callbackObject) {
        // Each read takes six doubles: time (narrowed to long), an int, two doubles, and two more
        // ints. For example, 12 values give 2 entries, and a trailing partial group is dropped;
        // the conversion happens before posting.
        final UgiInventory.DetailedPerReadData[] _detailedPerReadData;
        if (detailedPerReadData == null) _detailedPerReadData = null;
        else {
            _detailedPerReadData = new UgiInventory.DetailedPerReadData[detailedPerReadData.length / 6];
            for (int i = 0; i < _detailedPerReadData.length; i++) _detailedPerReadData[i] = new UgiInventory.DetailedPerReadData((long)detailedPerReadData[i * 6], (int)detailedPerReadData[i * 6 + 1], detailedPerReadData[i * 6 + 2], detailedPerReadData[i * 6 + 3], (int)detailedPerReadData[i * 6 + 4], (int)detailedPerReadData[i * 6 + 5]);
        }
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                _inventory.inventoryTagChangedCallback(firstRead, visibilityChanged, numReads, epc, tid, user, reserved, firstReadTime, totalReads, mostRecentRead, mostRecentRssiI, mostRecentRssiQ, isVisible, readHistory, _detailedPerReadData, hfTagData, hfTagName, hfShortAsciiDescription, hfLongAsciiDescription);
            }
        });
    }

    /// Called while programming tag EPCs
    static void tagProgrammedCallback(final byte[] oldEpc, final byte[] newEpc, final int result, Object callbackObject) {
        // Results of EPC programming go to the inventory on the main thread with the old and new
        // EPC.
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() { public void run() {
            _inventory.inventoryTagProgrammedCallback(oldEpc, newEpc, result);
        }});
    }

    /// Called while doing lock/unlock/kill operations
    static void tagAccessedCallback(final byte[] epc, final int result, Object callbackObject) {
        // Lock, unlock and kill results are delivered on the main thread with the EPC and result
        // code.
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() { public void run() {
            _inventory.inventoryTagAccessedCallback(epc, result);
        }});
    }

    /**
     * Memory-read results go to the inventory on the main thread with the EPC, the bytes read and
     * the result code.
     */
    static void tagReadCallback(final byte[] epc, final byte[] result, final int resultCode, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() { public void run() {
            _inventory.inventoryTagReadCallback(epc, result, resultCode);
        }});
    }

    /// Called while doing custom command to a discovered tags
    static void tagCustomCommandCallback(final byte[] epc, final boolean headerBit, final byte[] result, final int resultCode, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() { public void run() {
            _inventory.inventoryCustomCommandCallback(epc, headerBit, result, resultCode);
        }});
    }

    /**
     * These fields carry the requested levels from CallInventoryChangePower to
     * changePowerCallback. Only one set is kept, so two overlapping change requests leave the
     * later levels in place for both callbacks.
     */
    private static double changePower_initialPowerLevel, changePower_minPowerLevel, changePower_maxPowerLevel;
    /// Change power level(s) on the fly
    static void CallInventoryChangePower(long inventoryData, double initialPowerLevel, double minPowerLevel, double maxPowerLevel, Object callbackObject) {
        changePower_initialPowerLevel = initialPowerLevel;
        changePower_minPowerLevel = minPowerLevel;
        changePower_maxPowerLevel = maxPowerLevel;
        // The levels are stored before the native call so that they are in place whenever the
        // callback arrives.
        InventoryChangePower(inventoryData, initialPowerLevel, minPowerLevel, maxPowerLevel, callbackObject);
    }
    static void changePowerCallback(final boolean success, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() { public void run() {
            UgiRfidConfiguration config = null;
            // On success the inventory's current configuration object is updated in place with the
            // stored levels and passed on; on failure null is passed, so the inventory can tell
            // the two cases apart.
            if (success) {
                config = _inventory.getRfidConfiguration();
                config.initialPowerLevel = changePower_initialPowerLevel;
                config.minPowerLevel = changePower_minPowerLevel;
                config.maxPowerLevel = changePower_maxPowerLevel;
            }
            _inventory.inventoryChangePower(config);
        }});
    }

    /// Called with the reader battery info
    static void getBatteryInfoCallback(final int[] _batteryInfoData, Object callbackObject) {
        // Here the opaque object is the completion itself, not a holder.
        final UgiInventory.GetBatteryInfoCompletion completion = (UgiInventory.GetBatteryInfoCompletion)callbackObject;
        Util.runOnMainThread(new Runnable() { @Override public void run() {
                Ugi.BatteryInfo result = batteryInfoFromNative(_batteryInfoData);
                // Logs the percentage on success or "failure" when the library returned no data,
                // but only when inventory logging is enabled.
                if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) Ugi.log("INVENTORY: get battery: " + ((result != null) ? result.percentRemaining + "%" : "failure"));
                completion.exec(result);
        }});
    }

    /// Get the current reader battery info -- returns "null" if it can't be obtained
    static Ugi.BatteryInfo getBatteryInfo() {
        // Synchronous variant, returning null when the library returns no data.
        return batteryInfoFromNative(GetBatteryInfo());
    }
    /**
     * Layout: slots 0 to 6 are flags (non-zero means true), 7 is minutes, 8 is percent, and 9 is
     * voltage scaled by 1000; for example, 3712 gives 3.712.
     */
    private static Ugi.BatteryInfo batteryInfoFromNative(int[] batteryInfoData) {
        Ugi.BatteryInfo info = null;
        if (batteryInfoData != null) {
            info = new Ugi.BatteryInfo();
            info.canScan = (batteryInfoData[0] != 0);
            info.externalPowerIsConnected = (batteryInfoData[1] != 0);
            info.isCharging = (batteryInfoData[2] != 0);
            info.temperatureAtOrAboveThreshold = (batteryInfoData[3] != 0);
            info.temperatureWithin5DegreesOfThreshold = (batteryInfoData[4] != 0);
            info.temperatureWithin10DegreesOfThreshold = (batteryInfoData[5] != 0);
            info.temperatureWithin20DegreesOfThreshold = (batteryInfoData[6] != 0);
            info.minutesRemaining = batteryInfoData[7];
            info.percentRemaining = batteryInfoData[8];
            info.voltage = batteryInfoData[9] / 1000.0;
        }
        return info;
    }

    /// Internal: Start periodic reports of connection state and battery info; returns an object to pass to endReportConnectionStateAndBatteryInfoPeriodically
    private static final ArrayList<Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback> reportBatteryInfoCallbacks = new ArrayList<>();
    static Object reportConnectionStateAndBatteryInfoPeriodically(Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback) {
        reportBatteryInfoCallbacks.add(callback);
        if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.BATTERY_STATUS) != 0) Ugi.log("BATTERY: reportConnectionStateAndBatteryInfoPeriodically: count = " + reportBatteryInfoCallbacks.size());
        // The first subscriber starts periodic reporting and also forces an immediate report;
        // later subscribers only force an immediate report, so each new subscriber gets the
        // current state without waiting for the next period.
        if (reportBatteryInfoCallbacks.size() == 1) { BatteryReportInfoPeriodically(); BatteryForceReportInfoNow(); }
        else BatteryForceReportInfoNow();
        // The callback itself is the token, and endReportConnectionStateAndBatteryInfoPeriodically
        // casts it back.
        return callback;
    }

    /// Internal: End a previous call to ReportConnectionStateAndBatteryInfoPeriodically
    static void endReportConnectionStateAndBatteryInfoPeriodically(Object _callback) {
        Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback = (Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback)_callback;
        // ArrayList.remove(Object) removes one matching entry, so a callback registered twice must
        // be ended twice. Periodic reporting stops when the count reaches zero.
        reportBatteryInfoCallbacks.remove(callback);
        if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.BATTERY_STATUS) != 0) Ugi.log("BATTERY: endReportConnectionStateAndBatteryInfoPeriodically: count = " + reportBatteryInfoCallbacks.size());
        if (reportBatteryInfoCallbacks.size() == 0) BatteryEndReportInfoPeriodically();
    }

    /// called from native code
    static void reportBatteryInfoCallback(final int _connectionState, final int _ongoingOperation, final boolean batteryInformationIsValid, final boolean externalPowerIsConnected, final boolean isCharging, final boolean canScan, final boolean canGetBatteryWhileScanning, final boolean temperatureAtOrAboveThreshold, final boolean temperatureWithin5DegreesOfThreshold, final boolean temperatureWithin10DegreesOfThreshold, final boolean temperatureWithin20DegreesOfThreshold, final int averagedBatteryPercentage, final String statusDescription) {
        // Both codes are translated on the calling thread; the list is walked on the main thread
        // when the task runs, so it reaches the subscribers registered at that time.
        final Ugi.ConnectionStates _connectionStateTranslated = connectionStateInternalToExternal(_connectionState);
        final Ugi.OngoingOperations _ongoingOperationTranslated = ongoingOperationInternalToExternal(_ongoingOperation);
        Util.runOnMainThread(new Runnable() { @Override public void run() {
            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.BATTERY_STATUS) != 0) Ugi.log("BATTERY: connState=" + _connectionStateTranslated + ", ongoingOp=" + _ongoingOperationTranslated + ", batInfoValid=" + batteryInformationIsValid + ", extPowerConn=" + externalPowerIsConnected + ", Charging=" + isCharging + ", canScan=" + canScan + ", canGetBatt=" + canGetBatteryWhileScanning + ", aveBattPerc=" + averagedBatteryPercentage + ", tempAtOrAbove=" + temperatureAtOrAboveThreshold + ", tempWithin5=" + temperatureWithin5DegreesOfThreshold + ", tempWithin10=" + temperatureWithin10DegreesOfThreshold + ", tempWithin20=" + temperatureWithin20DegreesOfThreshold + " >>> " + statusDescription);
            for (Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback c : reportBatteryInfoCallbacks)
                c.exec(_connectionStateTranslated, _ongoingOperationTranslated, batteryInformationIsValid, externalPowerIsConnected, isCharging, canScan, canGetBatteryWhileScanning, temperatureAtOrAboveThreshold, temperatureWithin5DegreesOfThreshold, temperatureWithin10DegreesOfThreshold, temperatureWithin20DegreesOfThreshold, averagedBatteryPercentage, statusDescription);
        }});
    }

    /**
     * 0 gives INACTIVE, 1 INVENTORY and 2 FIRMWARE_UPDATE; any other code, including negative
     * ones, gives OTHER.
     */
    private static Ugi.OngoingOperations ongoingOperationInternalToExternal(int internal) {
        Ugi.OngoingOperations result;
        switch (internal) {
            case 0: result = Ugi.OngoingOperations.INACTIVE; break;
            case 1: result = Ugi.OngoingOperations.INVENTORY; break;
            case 2: result = Ugi.OngoingOperations.FIRMWARE_UPDATE; break;
            default: result = Ugi.OngoingOperations.OTHER; break;
        }
        return result;
    }

    /// Adjust the debug battery or temperature value
    static void debug_setBatteryOrTemperature(final boolean isBattery, final int adjustment, final Ugi.DebugBattTempCompletion completion) {
        // The library call runs in the background and its success flag reaches the completion on
        // the main thread.
        Util.runInBackground(new Runnable() { @Override public void run() {
            final boolean succeeded = SetBatteryOrTemperature(isBattery, adjustment);
            Util.runOnMainThread(new Runnable() { @Override public void run() { completion.exec(succeeded); } });
        }});
    }

    // Barcode

    private static double[] barcodeGetParamArray(UgiBarcodeConfiguration config) {
        // Two slots: the volume, then 1 or 0 for local sound, which is forced on PD67 devices as
        // in InventoryStart.
        double[] params = new double[2];
        params[0] = config.volume;
        params[1] = (Ugi.isPD67() || config.useLocalSoundIfPossible) ? 1 : 0;
        return params;
    }

    /// Get the default configuration values for barcodes
    static UgiBarcodeConfiguration barcodeConfigurationDefault() {
        UgiBarcodeConfiguration result = new UgiBarcodeConfiguration();
        // Reads the same two-slot layout back: slot 0 is the volume and a non-zero slot 1 means
        // local sound.
        double[] defaultValues = BarcodeConfigurationGetDefault();
        result.volume = defaultValues[0];
        result.useLocalSoundIfPossible = (defaultValues[1] != 0);
        return result;
    }

    /**
     * One pending scan completion; a new BarcodeScan replaces it before the previous scan reports.
     */
    private static Ugi.BarcodeScanCompletion barcodeScanCompletion = null;
    /// Do a barcode scan.
    static void BarcodeScan(final UgiBarcodeConfiguration config, final Ugi.BarcodeScanCompletion completion) {
        barcodeScanCompletion = completion;
        Util.runInBackground(new Runnable() { @Override public void run() {
            // The configuration is flattened on the background thread just before the library
            // command runs.
            CommandBarcodeScan(barcodeGetParamArray(config));
        }});
    }

    static void barcodeCallback(final byte[] barcode) {
        Util.runOnMainThread(new Runnable() { @Override public void run() {
            // The completion is invoked and then cleared, so a second barcode callback without a
            // new scan would find it null.
            barcodeScanCompletion.exec(barcode);
            barcodeScanCompletion = null;
        }});
    }

    // Tune

    private static class TuneAntennaInfo {
        /**
         * Both tuning completions travel through the library as this one holder and are recovered
         * by a cast in the two callbacks below.
         */
        Ugi.TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion;
        Ugi.TuneAntennaCompletion completion;
    }

    static void tuneOneFrequencyCallback(final int frequency, final int reflectedPowerPercent, final int numTuned, final int numTotal, Object callbackObject) {
        final TuneAntennaInfo info = (TuneAntennaInfo)callbackObject;
        Util.runOnMainThread(new Runnable() { @Override public void run() {
            // The delegate's return value is sent back with SetCancelTuning after every frequency,
            // so returning true at any point asks the library to stop tuning.
            boolean abort = info.oneFrequencyTunedCompletion.exec(frequency, reflectedPowerPercent, numTuned, numTotal);
            SetCancelTuning(abort);
        }});
    }
    
    static void tuneCompletedCallback(final boolean success, Object callbackObject) {
        final TuneAntennaInfo info = (TuneAntennaInfo)callbackObject;
        Util.runOnMainThread(new Runnable() { @Override public void run() {
            info.completion.exec(success);
        }});
    }

    /**
     * Tuning runs on a background thread; per-frequency progress and the final result arrive on
     * the main thread.
     */
    static void tuneAntenna(final Ugi.TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, final Ugi.TuneAntennaCompletion completion) {
        TuneAntennaInfo info = new TuneAntennaInfo();
        info.oneFrequencyTunedCompletion = oneFrequencyTunedCompletion;
        info.completion = completion;
        Util.runInBackground(new Runnable() { @Override public void run() { CommandTuneAntenna(info); } });
    }

    // FirmwareUpdate

    static void fuProgressCallback(final int amountDone, final int amountTotal, final boolean loaderLoaded, Object callbackObject) {
        // The delegate is the opaque object. The cancel flag shown to it is the inverse of
        // loaderLoaded, and its boolean answer is passed back through SetCancelUpdate each time.
        final Ugi.FirmwareUpdateDelegate _delegate = (Ugi.FirmwareUpdateDelegate)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.STATE) != 0) Ugi.log("STATE: updateFirmwareUpdateProgress: " + amountDone + " / " + amountTotal + ", canCancel = " + (!loaderLoaded ? "YES" : "NO"));
                boolean cancel = _delegate.firmwareUpdateProgress(amountDone, amountTotal, !loaderLoaded);
                SetCancelUpdate(cancel);
            }
        });
    }

    static void fuCompletedCallback(final int result, final int seconds, Object callbackObject) {
        final Ugi.FirmwareUpdateDelegate _delegate = (Ugi.FirmwareUpdateDelegate)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                // The raw result code is converted with FirmwareUpdateReturnValues.fromInt before
                // it reaches the delegate, together with the elapsed seconds.
                Ugi.FirmwareUpdateReturnValues returnValue = Ugi.FirmwareUpdateReturnValues.fromInt(result);
                _delegate.firmwareUpdateCompleted(returnValue, seconds);
            }
        });
    }

    static void firmwareUpdate(String fileName, String data, String hfName, String hfData, boolean allowDowngrade, boolean checkBatteryLevel, Ugi.FirmwareUpdateDelegate delegate) {
        // Runs on the caller's thread and passes the delegate as the opaque object the two
        // callbacks above cast back.
        FirmwareUpdate(fileName, data, hfName, hfData, allowDowngrade, checkBatteryLevel, delegate);
    }

    /*
     * Native methods implemented by the library
     */

    static native boolean AutoConfigIsRunning();
    /**
     * Shared between the headset receiver, which sets it, and beforeAutoConfigAfterConnect, which
     * clears it and later passes it to the library.
     */
    private static boolean abortBeforeAutoConfigAfterConnect = false;
    static native void BeforeAutoConfigAfterConnectCallback(boolean abort);
    static native void ByteProtocolSetErrorDebug(boolean errorDebugging);
    static native void BridgeInit(boolean pd67);
    static native void ByteProtocolExit();
    static native void ByteProtocolInit(boolean hasCallbacks, boolean audioProtocol);
    static native void CancelBarcodeScan();
    static native int CommandAuthenticate(String password);
    static native void CommandCloseConnection(boolean willReopen);
    static native void CommandContinuousTest(int frequencyIndex, boolean modulateData, int milliseconds, double powerLevel, double volume);
    static native void CommandEchoTest(double echoMasterStartProbability, double echoMasterFinishProbability, int maxPacketDataSize, Object callbackObject);
    static native void CommandEchoTestCancel();
    static native int[] CommandGetAntennaTuning();
    static native String CommandGetCountryCode();
    static native boolean CommandGetEnforceRegionSetting();
    static native boolean CommandGetFlashIsUnlocked();
    private static native int[] CommandGetFoundItemSound();
    private static native int[] CommandGetFoundLastItemSound();
    static native String CommandGetHardwareModel();
    static native int CommandGetProvisioningStatus();
    private static native double[] CommandGetGeigerCounterSound();
    static native int[] CommandGetTestFlags();
    static native int[] CommandGetDetailedAntennaTuning(boolean includeUhf);
    static native void CommandOpenConnection(boolean reopen, int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength, boolean sendNonSymmetric, double defeatMicThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, Object callbackObject);
    static native boolean CommandProvisionRegister(long _registerHigh, long _registerLow);
    static native boolean CommandProvisionSetStatus(int _status);
    static native boolean CommandProvisionSetUserHasSetRegion(boolean hasSetRegion);
    static native boolean CommandReaderHasPassword();
    static native boolean CommandReaderNeedsAuthentication();
    static native boolean GetUserHasSetRegion();
    static native int CommandReset();
    static native void CommandSetDebug(boolean enabled);
    static native void CommandSetEnforceRegionSetting(boolean _enforceRegionSetting);
    static native boolean CommandSetTestFlags(int[] _testFlags);
    private static native void CommandSetFoundItemSound(int[] intValues);
    private static native void CommandSetFoundLastItemSound(int[] toneValues);
    static native int CommandSetPassword(String password);
    static native void CommandSetProvisioningMode(boolean enabled);
    static native boolean CommandSetRegionByName(String regionName);
    static native boolean CommandSetRegion(int[] regionValues);
    private static native void CommandSetGeigerCounterSound(int frequency, int durationMsec, double clickRate, int maxClicksPerSecond, int historyDepthMsec);
    static native void CommandTestConnection(int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength, boolean sendNonSymmetric, double defeatMicThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, int numEchoPackets, Object callbackObject);
    private static native void CommandTuneAntenna(Object callbackObject);
    static native boolean CommandUserCanSetRegion();
    static native boolean CommandUserMustSetRegion(boolean value);

    static native Object[] FirmwareCheckCompatibility(String fileName, String data);
    static native void FirmwareSetDebug(boolean enabled);
    static native void FirmwareUpdate(String fileName, String data, String hfName, String hfData, boolean allowDowngrade, boolean checkBatteryLevel, Object callbackObject);
    static native boolean FirmwareUpdateIsUpdateInProgress();

    static native int GetBarcodeVersionBuild();
    static native int GetBarcodeVersionMajor();
    static native int GetBarcodeVersionMinor();
    private static native int[] GetBatteryInfo();
    static native String GetCompileDateTime();
    static native boolean GetDeviceInitializedSuccessfully();
    static native boolean GetHasBarcodeReader();
    static native boolean GetHasBattery();
    static native boolean GetHasHfReader();
    static native boolean GetExposePD67HfBarcode();
    static native int GetMaxSensitivity();
    static native int GetMaxTonesInSound();
    static native int GetNumVolumeLevels();
    static native int GetReaderHardwareRevision();
    static native int GetReaderHardwareType();
    static native String GetReaderInternalHardwareTypeName();
    static native long GetReaderInternalId();
    static native int GetReaderProtocolVersion();
    static native int GetReaderSerialNumber();
    static native int GetRegionIndex();
    static native int GetRegionIndexForName(String regionName);
    static native String GetRegionName();
    static native int GetRequiredProtocolVersion();
    static native boolean GetSoftwareIsReader();
    static native int GetSoftwareVersionMajor();
    static native int GetSoftwareVersionMinor();
    static native int GetSoftwareVersionBuild();
    static native int GetSupportedProtocolVersion();
    static native int GetHfVersionMajor();
    static native int GetHfVersionMinor();
    static native int GetHfVersionBuild();
    static native boolean InventoryGetIsRunning();
    static native double GetMaxPower();
    static native void HostTestExit(int hostTestEnum);
    static native void HostTestInit(int hostTestEnum);
    static native int HostTestGetNumTestTypes();
    static native int HostTestGetNumTests(int typeNumber);
    static native String HostTestGetTestName(int typeNumber, int testNumber);
    static native void HostTestRunTest(int typeNumber, int testNumber);
    /**
     * Private raw overload; callers use the InventoryStart wrapper, which builds configData and
     * forceLocalSound.
     */
    private static native long InventoryStart(int[] epcLengths, byte[] rawBytes, boolean epcsAreIgnoreList, double[] configData, boolean respondsToFilterLowLevel, boolean respondsToHistoryInterval, boolean forceLocalSound, Object callbackObject);
    static native void InventoryRestartAfterTemporarilyStop(long inventoryObj, double[] configData);
    static native int InventoryGetNumberOfInventoryCycles(long inventoryObj);
    static native boolean InventoryIsStoppedTemporarily(long inventoryObj);
    static native void InventoryKillTag(long inventoryObj, byte[] epc, int password, Object callbackObject);
    static native void InventoryLockUnlockTag(long inventoryObj, byte[] epc, int maskAndAction, int password, Object callbackObject);
    static native void InventoryGetBatteryInfo(long inventoryObj, Object callbackObject);
    static native void InventoryProgramTag(long inventoryObj, byte[] oldEpc, byte[] newEpc, int password, Object callbackObject);
    static native void InventoryReadTag(long inventoryObj, byte[] epc, int bank, int offset, int minBytes, int maxBytes, int password, Object callbackObject);
    static native void InventoryCustomCommandTag(long inventoryObj, byte[] epc, int commandBits, byte[] command, int responseBitLengthNoHeaderBit, int responseBitLengthWithHeaderBit, int receiveTimeoutUsec, Object callbackObject);
    private static native void InventoryChangePower(long inventoryObj, double initialPowerLevel, double minPowerLevel, double maxPowerLevel, Object callbackObject);
    static native void InventoryWriteTag(long inventoryObj, byte[] epc, int bank, int offset, byte[] data, byte[] previousData, int password, Object callbackObject);
    static native void InventorySetDebug(boolean enabled);
    static native boolean InventoryStop(long inventoryObj);
    static native void InventoryStopTemporarily(long inventoryObj);
    static native void PacketProtocolSetDebug(boolean enabled);
    static native boolean PlatformSpecificGetDebug();
    static native void PlatformSpecificSetDebug(boolean enabled);
    static native int[] RegionGetData(int regionIndex);
    static native String RfidConfigurationGetInventoryTypeName(int number);
    private static native double[] RfidConfigurationGetInventoryDefaults(int number);
    private static native double[] RfidConfigurationGetInventoryLimits();
    static native int RfidConfigurationGetNumInventoryTypes();
    private static native void SetCancelTuning(boolean cancel);
    private static native void SetCancelUpdate(boolean cancel);
    static native String UtilEpcGetManufacturerNameIfUnprogrammed(byte[] epc);
    static native String UtilEpcToTagUri(byte[] epc);
    static native byte[] UtilGetNewNordaLioEpc();
    static native boolean UtilIsNordaLioEpc(byte[] epc);
    static native boolean ValidateRegionEntry(int[] regionEntry, String name);
    static native void ByteProtocolExternalHelperSetConnectionState(boolean connected);
    static native void ByteProtocolExternalHelperCallSubsequentReadTimeout();
    static native void ByteProtocolExternalHelperByteReceived(byte data);
    static native void ByteProtocolHelperHandleReaderConnected(boolean connected);
    static native String ByteProtocolGetConnectionDesc();
    static native boolean ByteProtocolIsAudioHandler();

    static native void ByteProtocolSetDebug(boolean debug);
    static native void ByteProtocolSetStateDebug(boolean debug);
    static native boolean ByteProtocolGetStateDebug();
    static native boolean ByteProtocolGetErrorDebug();
    static native boolean ByteProtocolGetDebug();

    static native void BatterySetDebug(boolean debug);
    static native boolean BatteryGetDebug();
    static native int GetBatteryCapacity();
    static native int GetBatteryCapacitymAh();
    private static native void BatteryForceReportInfoNow();
    private static native void BatteryReportInfoPeriodically();
    private static native void BatteryEndReportInfoPeriodically();
    private static native boolean SetBatteryOrTemperature(boolean battPercentOrTempC, int adjustment);

    private static native double[] BarcodeConfigurationGetDefault();
    private static native void CommandBarcodeScan(double[] params);

    /**
     * Called from releaseStateCallback on the main thread before the inventory clears its data.
     */
    private static native void ReleaseStateCallbackCallback(long inventoryCallback, long inventoryCallbackObject, long accessParamsObject);


    /**
     * Also serves as the audio-focus listener, so a focus loss or a headset event can both
     * recompute focus, volume and the connection state reported to the library.
     */
    private static class ActionHeadsetPlugListener extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener {
        @Override public void onReceive(Context context, Intent intent) {
            // Any plug or unplug broadcast marks the pending connect flow for abort.
            abortBeforeAutoConfigAfterConnect = true;
            // The broadcast's "state" extra of 1 means plugged in; isWiredHeadsetOn additionally
            // needs the "microphone" extra of 1, so a headset without a microphone counts as
            // plugged in but not as wired-on.
            isHeadsetPluggedIn = (intent.getIntExtra("state", 0) == 1);
            isWiredHeadsetOn = (isHeadsetPluggedIn && intent.getIntExtra("microphone", 0) == 1);
            // The volume is raised or restored first, then the orientation is updated, since both
            // depend on the new headset flags.
            setOrResetVolume();
            setRotation(currentActivity);
            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("ActionHeadsetPlugListener: isHeadsetPluggedIn = " + isHeadsetPluggedIn + ", isWiredHeadsetOn = " + isWiredHeadsetOn + ", inRequestAudioFocus = " + inRequestAudioFocus + ", haveAudioFocus = " + haveAudioFocus);
            // Only while focus is wanted: focus is requested again if it is not held, and the
            // library is then told whether a reader counts as connected, which needs both focus
            // and a wired headset with microphone.
            if (inRequestAudioFocus) {
                if (!haveAudioFocus) {
                    requestAudioFocus();
                    if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("ActionHeadsetPlugListener: called requestAudioFocus(), haveAudioFocus = " + haveAudioFocus);
                }
                ByteProtocolHelperHandleReaderConnected(Jni.isPluggedIn(false));
            }
        }
        @Override public void onAudioFocusChange(int focusChange) {
            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("onAudioFocusChange: focusChange = " + focusChange);
            // On a permanent loss while focus is still wanted, focus is requested again and the
            // request's return code replaces focusChange. AUDIOFOCUS_REQUEST_GRANTED and
            // AUDIOFOCUS_GAIN share the value 1, so handleFocusChange counts a granted request as
            // a gain and a failed one as a loss.
            if (inRequestAudioFocus && focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("onAudioFocusChange: calling audioManager.requestAudioFocus() ti try to gain the focus back");
                focusChange = audioManager.requestAudioFocus(actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            handleFocusChange(focusChange);
            // After any focus change the library gets the recomputed connected state, but only
            // while focus is being requested.
            if (inRequestAudioFocus) ByteProtocolHelperHandleReaderConnected(Jni.isPluggedIn(false));
        }
    }

    /// returns true if headset is plugged in or this is an emulator
    static boolean isHeadsetPluggedIn() { return (isEmulator || isHeadsetPluggedIn); }
    private static boolean inRequestAudioFocus = false;
    private static boolean haveAudioFocus = false;
    /**
     * Example: a headset without a microphone while focus is held gives false; with a microphone
     * it gives true, and with ignoreFocus true it is true even without focus.
     */
    static boolean isPluggedIn(boolean ignoreFocus) { return (haveAudioFocus || ignoreFocus) && (isEmulator || isWiredHeadsetOn); }
    private static boolean isHeadsetPluggedIn = false;
    private static boolean isWiredHeadsetOn = false;

    /**
     * Focus counts as held on a gain, or always when the loaded configuration says so. Volume is
     * adjusted only when the held state actually changes, so repeated identical events do nothing.
     */
    private static void handleFocusChange(int focusChange) {
        DeviceInfo info = DeviceInfo.getDeviceInfoAfterLoaded();
        boolean alwaysHaveAudioFocus = ((info != null) ? info.configuration.isAlwaysHaveAudioFocus() : false);
        boolean newHaveAudioFocus = (alwaysHaveAudioFocus || focusChange == AudioManager.AUDIOFOCUS_GAIN);
        if (newHaveAudioFocus != haveAudioFocus) {
            haveAudioFocus = newHaveAudioFocus;
            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("handleFocusChange: haveAudioFocus = " + haveAudioFocus + " (" + focusChange + ")" + (alwaysHaveAudioFocus ? ", alwaysHaveAudioFocus" : ""));
            setOrResetVolume();
        }
        else if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("handleFocusChange: ignoring redundant haveAudioFocus = " + haveAudioFocus + (alwaysHaveAudioFocus ? ", alwaysHaveAudioFocus" : ""));
    }

    static void requestAudioFocus() {
        if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("requestAudioFocus (previously " + inRequestAudioFocus + ")");
        // The flag records that focus is wanted; the receiver, the focus listener,
        // activityOnResume and exit() all consult it.
        inRequestAudioFocus = true;

        // The return code goes straight to handleFocusChange; because a granted request equals
        // AUDIOFOCUS_GAIN, a grant sets haveAudioFocus.
        int focusChange = audioManager.requestAudioFocus(actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        handleFocusChange(focusChange);
    }
    static void abandonAudioFocus() {
        if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("abandonAudioFocus: haveAudioFocus = " + haveAudioFocus + " (previously " + inRequestAudioFocus + ")");
        // A loss is simulated first while focus is still held so that setOrResetVolume restores
        // the saved volume; then the flag is cleared and focus is given back.
        if (haveAudioFocus) handleFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        inRequestAudioFocus = false;

        audioManager.abandonAudioFocus(actionHeadsetPlugListener);
    }

    /**
     * A one-way gate: it opens on the first successful volume check and this class never closes it
     * again, so later connects pass through at once.
     */
    private static boolean volumeSetSuccessfully = false;
    private static Runnable waitingForVolumeSetSuccessfullyObj = null;
    private static void waitForVolumeSetSuccessfully(Runnable callback) {
        // Only one waiting callback is kept; a second call before success replaces the first.
        if (volumeSetSuccessfully) callback.run();
        else waitingForVolumeSetSuccessfullyObj = callback;
    }
    private static void setVolumeSetSuccessfully() {
        volumeSetSuccessfully = true;
        if (waitingForVolumeSetSuccessfullyObj != null) {
            // The waiter runs before the slot is cleared; since the gate is already open, a waiter
            // that calls waitForVolumeSetSuccessfully again runs at once instead of being stored.
            waitingForVolumeSetSuccessfullyObj.run();
            waitingForVolumeSetSuccessfullyObj = null;
        }
    }

    /**
     * savedVolume is valid only while volumeIsSaved is true, which lasts from the first raise to
     * the next restore.
     */
    private static boolean volumeIsSaved = false;
    private static int savedVolume;
    /**
     * Set after the first attempt with FLAG_SHOW_UI; later failures go to the delegate's
     * notification instead.
     */
    private static boolean haveTriedSettingVolumeWithShowUI = false;
    /**
     * Incrementing this invalidates every poll already running, because each poll stops when its
     * counter no longer matches.
     */
    private static int pollForFullVolumeCounter = 0;
    private static void setOrResetVolume() {
        // Restore branch: a non-emulator without a wired microphone headset, or no audio focus.
        // The saved volume is restored only once and the save flag is cleared.
        if ((!isEmulator && !isWiredHeadsetOn) || !haveAudioFocus) {
            if (volumeIsSaved) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                volumeIsSaved = false;
                if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("setOrResetVolume: restored volume to: " + savedVolume + " -- " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
        else {
            // The raise branch runs on the main thread, and the volume is read again there rather
            // than on the calling thread.
            Util.runOnMainThread(new Runnable() { @Override public void run() {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Already at maximum: the gate opens and nothing is saved, so a later restore
                // changes nothing.
                if (currentVolume == maxVolume) {
                    volumeAtMaximum = true;
                    setVolumeSetSuccessfully();
                    if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("setOrResetVolume: volume is already at max (" + currentVolume + "), doing nothing");
                }
                else {
                    // The original volume is saved only on the first raise, so retries never
                    // overwrite it with the maximum.
                    if (!volumeIsSaved) {
                        savedVolume = currentVolume;
                        volumeIsSaved = true;
                        if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("setOrResetVolume: saving volume: " + savedVolume);
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                    // Read back to check whether the change took effect, since the stream volume
                    // can end up below the requested maximum.
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume == maxVolume) {
                        successSettingVolume = true;
                        setVolumeSetSuccessfully();
                        if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("setOrResetVolume: set volume to max (without SHOW_UI): " + currentVolume);
                    }
                    else {
                        failedSettingVolume = true;
                        // When the reader is already connected, a volume below maximum still opens
                        // the gate and the user is not bothered.
                        if (ugi.isConnected()) {
                            setVolumeSetSuccessfully();
                            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("setOrResetVolume: volume is not max, but connected, so not notifying the user");
                        }
                        else if (!haveTriedSettingVolumeWithShowUI) {
                            // First failure while not connected: the raise is retried with the
                            // system volume UI shown, and polling re-shows it every 100 ms until
                            // the maximum is reached.
                            haveTriedSettingVolumeWithShowUI = true;
                            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("setOrResetVolume: volume is not max and not connected, trying FLAG_SHOW_UI");
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
                            pollForFullVolume(++pollForFullVolumeCounter, true);
                        }
                        else {
                            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("setOrResetVolume: volume is not max and not connected, notifying the user");
                            // Later failures: the delegate is asked to notify the user and given a
                            // retry Runnable, and polling runs without re-showing the system UI.
                            ugi.getConfigurationDelegate().notifyCantSetVolume(new Runnable() { @Override public void run() { setOrResetVolume(); } });
                            pollForFullVolume(++pollForFullVolumeCounter, false);
                        }
                    }
                }
            }});
        }
    }
    private static void pollForFullVolume(final int counter, final boolean doShowUIEachTime) {
        // A newer call has raised the counter, so this poll stops without doing anything.
        if (counter != pollForFullVolumeCounter) {
            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("pollForFullVolume(" + counter + "): counter changed, exiting");
            return;
        }
        Util.runOnMainThreadDelayed(100, new Runnable() { @Override public void run() {
            // Polling stops as soon as the audio manager reports no wired headset; the next plug
            // broadcast starts the process again.
            if (!audioManager.isWiredHeadsetOn()) {
                if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("pollForFullVolume(" + counter + "): isWiredHeadsetOn = false, aborting");
                return;
            }

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume == maxVolume) {
                if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("pollForFullVolume(" + counter + "): found full volume");
                // At full volume the user notice is cancelled and setOrResetVolume runs again,
                // this time taking its already-at-maximum branch and opening the gate.
                ugi.getConfigurationDelegate().cancelNotifyCantSetVolume();
                setOrResetVolume();
            }
            else {
                if (doShowUIEachTime) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
                // Schedules the next check 100 ms later with the same counter.
                pollForFullVolume(counter, doShowUIEachTime);
            }
        }});
    }

    static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Default defers to the loaded device configuration; Top or Bottom override it until
     * overrideJackLocation is called again.
     */
    private static Ugi.AudioJackLocation jackLocationOverride = Ugi.AudioJackLocation.Default;
    private static void setRotation(Activity activity) {
        // Orientation changes only when there is an Activity, rotation handling is on, and it is
        // not a tablet where rotation is allowed. For example, a tablet with allow-rotation set is
        // left untouched.
        if (activity != null && currentHandleRotation && (!currentAllowRotationOnTablet || !Ugi.isTablet())) {
            boolean jackOnTop;
            switch (jackLocationOverride) {
                case Top:       jackOnTop = true;   break;
                case Bottom:    jackOnTop = false;  break;
                default:
                    DeviceInfo info = DeviceInfo.getDeviceInfoAfterLoaded();
                    // With no device info loaded the jack is assumed not to be on top.
                    jackOnTop = (info != null && info.configuration.isJackOnTop());
                    break;
            }
            // Reverse portrait is chosen only when the jack is on top and a headset is plugged in
            // (any headset, microphone or not) or on the emulator; otherwise portrait.
            int desiredOrientation = (jackOnTop && (isEmulator || isHeadsetPluggedIn)) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            activity.setRequestedOrientation(desiredOrientation);
        }
    }
    static void overrideJackLocation(Ugi.AudioJackLocation location) {
        jackLocationOverride = location;
        setRotation(currentActivity);
    }
    static void updateRotation() {
        setRotation(currentActivity);
    }

    /**
     * The rotation flags are stored before setRotation runs, since setRotation reads them.
     */
    static void activityOnResume(Activity _currentActivity, boolean _currentHandleRotation, boolean _currentAllowRotationOnTablet) {
        currentActivity = _currentActivity;
        currentHandleRotation = _currentHandleRotation;
        currentAllowRotationOnTablet = _currentAllowRotationOnTablet;
        setRotation(currentActivity);

        // Re-request audio focus if it was requested but is not currently held
        if (inRequestAudioFocus && !haveAudioFocus) {
            requestAudioFocus();
            if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.INTERNAL_PLATFORM_SPECIFIC) != 0) Ugi.log("activityOnResume: called requestAudioFocus(), haveAudioFocus = " + haveAudioFocus);
            ByteProtocolHelperHandleReaderConnected(Jni.isPluggedIn(false));
        }

        // Ugi is told about the new Activity last, after rotation and focus have been updated.
        Ugi.getSingleton().currentActivityChanged();
    }
    static void activityOnPause(Activity activity) {
        // Only the Activity that is current is cleared; if another Activity has already resumed
        // and replaced it, the pause of the older one leaves the newer one in place.
        if (currentActivity != null && currentActivity.equals(activity)) {
            currentActivity = null;
            Ugi.getSingleton().currentActivityChanged();
        }
    }
    static void activityOnDestroy(Activity activity) {
        // Destroy is handled exactly like pause.
        activityOnPause(activity);
    }
    static void activityUpdateHandleScreenRotation(Activity activity, boolean newHandleScreenRotation, boolean newAllowRotationOnTablet) {
        // Ignored for any Activity other than the current one. Turning rotation handling off sets
        // SENSOR orientation, releasing the portrait lock that setRotation applied.
        if (activity == currentActivity) {
            currentHandleRotation = newHandleScreenRotation;
            currentAllowRotationOnTablet = newAllowRotationOnTablet;
            if (currentHandleRotation) setRotation(activity);
            else currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

}
