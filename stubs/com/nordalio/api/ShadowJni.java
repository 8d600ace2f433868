package com.nordalio.api;

/*
 * Stand-in for the SDK's native library (the core that Jni loads with System.loadLibrary) and,
 * behind it, the reader device: a Robolectric shadow of com.nordalio.api.Jni, registered in
 * robolectric.properties. Robolectric routes Jni's native methods here; the ones not written
 * here return plain defaults. It simulates one reader (SimulatedReader, from the JSON file named
 * by the system property "stub.reader") and answers as the core does: by calling Jni's callbacks
 * on its own thread, from the simulated reader's state.
 *
 * Robolectric calls @Resetter methods only for its own shadows: a run calls reset() itself.
 */

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = Jni.class, isInAndroidSdk = false)
public class ShadowJni {
    /** Reader protocol versions this library speaks, and the oldest it accepts. */
    static final int SUPPORTED_PROTOCOL_VERSION = 5;
    static final int REQUIRED_PROTOCOL_VERSION = 4;

    /** Jni's raw connection states (any value above 3 is connected). */
    static final int NOT_CONNECTED = 0, CONNECTING = 2, INCOMPATIBLE_READER = 3, CONNECTED = 4;

    private enum Transport { NONE, AUDIO, USB }

    /*
     * The core: the simulated reader, the core's thread, the debug switches
     */

    private static SimulatedReader reader;
    private static final SimulatedReader NO_READER = new SimulatedReader();
    private static ScheduledExecutorService core;
    private static final Set<String> debugSwitches = new HashSet<String>();

    /** The simulated reader; a run may change its tags (move them in or out of the field...). */
    public static synchronized SimulatedReader reader() {
        if (reader == null) reader = SimulatedReader.load();
        return reader;
    }

    /** Forgets everything: the next use reads the data file again. */
    @Resetter
    public static synchronized void reset() {
        shutDown();
        reader = null;
        forgetSettings();
        debugSwitches.clear();
        batteryAdjustment = temperatureAdjustment = 0;
    }

    private static synchronized void shutDown() {
        if (core != null) core.shutdownNow();
        core = null;
        inventories.clear();
        open = audioReaderPresent = usbReaderPresent = readerKnown = autoConfiguring = false;
        transport = Transport.NONE;
        rawState = NOT_CONNECTED;
        openCallbackObject = null;
        batteryReportsOn = false;
    }

    private static synchronized ScheduledExecutorService core() {
        if (core == null) core = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Reader library core");
            thread.setDaemon(true);
            return thread;
        });
        return core;
    }

    static void onCore(Runnable task) {
        onCoreLater(0, task);
    }

    static void onCoreLater(long msec, Runnable task) {
        core().schedule(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                Ugi.log("Reader library core", t);
            }
        }, msec, TimeUnit.MILLISECONDS);
    }

    /**
     * Wall-clock time. The core runs on its own thread in real time, while Robolectric gives this
     * package (instrumented) its paused clock for System.currentTimeMillis.
     */
    static long now() {
        return new Date().getTime();
    }

    /** The reader's information once a connection has told it, else nothing. */
    private static SimulatedReader known() {
        return readerKnown ? reader() : NO_READER;
    }

    private static void debugLog(String debugSwitch, String text) {
        if (debugSwitches.contains(debugSwitch)) Jni.loggingCallback(text);
    }

    private static void setDebug(String debugSwitch, boolean on) {
        if (on) debugSwitches.add(debugSwitch);
        else debugSwitches.remove(debugSwitch);
    }

    @Implementation protected static void ByteProtocolSetDebug(boolean debug) { setDebug("ByteProtocol", debug); }
    @Implementation protected static boolean ByteProtocolGetDebug() { return debugSwitches.contains("ByteProtocol"); }
    @Implementation protected static void ByteProtocolSetErrorDebug(boolean debug) { setDebug("ByteProtocolError", debug); }
    @Implementation protected static boolean ByteProtocolGetErrorDebug() { return debugSwitches.contains("ByteProtocolError"); }
    @Implementation protected static void ByteProtocolSetStateDebug(boolean debug) { setDebug("ByteProtocolState", debug); }
    @Implementation protected static boolean ByteProtocolGetStateDebug() { return debugSwitches.contains("ByteProtocolState"); }
    @Implementation protected static void PacketProtocolSetDebug(boolean debug) { setDebug("PacketProtocol", debug); }
    @Implementation protected static void CommandSetDebug(boolean debug) { setDebug("Command", debug); }
    @Implementation protected static void InventorySetDebug(boolean debug) { setDebug("Inventory", debug); }
    @Implementation protected static void FirmwareSetDebug(boolean debug) { setDebug("Firmware", debug); }
    @Implementation protected static void BatterySetDebug(boolean debug) { setDebug("Battery", debug); }
    @Implementation protected static boolean BatteryGetDebug() { return debugSwitches.contains("Battery"); }
    @Implementation protected static void PlatformSpecificSetDebug(boolean debug) { setDebug("PlatformSpecific", debug); }
    @Implementation protected static boolean PlatformSpecificGetDebug() { return debugSwitches.contains("PlatformSpecific"); }

    /*
     * Start-up and shut-down
     */

    private static boolean pd67;
    /** Whether a byte protocol handler (UgiUsb) is installed, and whether the audio jack is used. */
    private static boolean hasCallbacks, audioProtocol;

    @Implementation
    protected static void BridgeInit(boolean isPD67) {
        pd67 = isPD67;
    }

    @Implementation
    protected static void ByteProtocolInit(boolean hasCallbacks, boolean audioProtocol) {
        ShadowJni.hasCallbacks = hasCallbacks;
        ShadowJni.audioProtocol = audioProtocol;
        if (hasCallbacks) Jni.byteProtocolInitCallback();
    }

    /** The library shuts down: the connection and all that runs end, without callbacks. */
    @Implementation
    protected static void ByteProtocolExit() {
        if (hasCallbacks) Jni.byteProtocolExitCallback();
        shutDown();
    }

    @Implementation
    protected static String GetCompileDateTime() {
        long time;
        try {
            time = ShadowJni.class.getResource("ShadowJni.class").openConnection().getLastModified();
        } catch (IOException e) {
            time = now();
        }
        SimpleDateFormat format = new SimpleDateFormat("MMM d yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /*
     * Connection: over USB (UgiUsb) or the audio jack, as the reader's data says it is attached
     */

    private static boolean open, audioReaderPresent, usbReaderPresent, readerKnown, autoConfiguring;
    private static volatile Transport transport = Transport.NONE;
    private static volatile int rawState = NOT_CONNECTED;
    /** Counts connection attempts; a step of an attempt that has ended does nothing. */
    private static int attempt;
    private static double[] openParams;
    private static Object openCallbackObject;
    private static long openTime;
    static final int AUTO_CONFIGURATION_STEPS = 3;
    static final long AUTO_CONFIGURATION_STEP_MSEC = 50;

    @Implementation
    protected static void CommandOpenConnection(boolean reopen, int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength, boolean sendNonSymmetric, double defeatMicThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, Object callbackObject) {
        // The layout that Jni.audioConnectionParamsFromArray reads
        double[] params = new double[9 + sampleFilterLength];
        double[] fixed = { samplesPerBit, sampleRate, sendNonSymmetric ? 1 : 0, defeatMicThreshhold, numInputBuffers, inputBufferSize, numOutputBuffers, outputBufferSize, sampleFilterLength };
        System.arraycopy(fixed, 0, params, 0, fixed.length);
        for (int i = 0; i < sampleFilterLength; i++) params[9 + i] = sampleFilter[i];

        boolean pluggedIn = false;
        if (audioProtocol) {
            Jni.requestAudioFocus();
            pluggedIn = Jni.isPluggedIn(false);
        }
        if (hasCallbacks) {
            if (reopen) Jni.byteProtocolReopenCallback();
            else Jni.byteProtocolOpenCallback();
        }
        final boolean audioPresent = pluggedIn;
        onCore(() -> {
            open = true;
            openTime = now();
            // A reopen keeps the parameters it had
            if (!reopen || openParams == null) openParams = params;
            if (!reopen) openCallbackObject = callbackObject;
            audioReaderPresent = audioPresent;
            evaluateConnection();
        });
    }

    @Implementation
    protected static void CommandCloseConnection(boolean willReopen) {
        if (audioProtocol) Jni.abandonAudioFocus();
        if (hasCallbacks && !willReopen) Jni.byteProtocolCloseCallback();
        onCore(() -> {
            open = false;
            if (!willReopen) usbReaderPresent = false;
            evaluateConnection();
        });
    }

    @Implementation
    protected static void ByteProtocolHelperHandleReaderConnected(boolean connected) {
        onCore(() -> {
            audioReaderPresent = connected;
            evaluateConnection();
        });
    }

    @Implementation
    protected static void ByteProtocolExternalHelperSetConnectionState(boolean connected) {
        onCore(() -> {
            usbReaderPresent = connected;
            evaluateConnection();
        });
    }

    @Implementation
    protected static String ByteProtocolGetConnectionDesc() {
        switch (transport) {
            case USB: return Jni.byteProtocolGetConnectionDescCallback();
            case AUDIO: return " audio jack";
            default: return "";
        }
    }

    @Implementation
    protected static boolean ByteProtocolIsAudioHandler() {
        return transport == Transport.AUDIO;
    }

    @Implementation
    protected static boolean AutoConfigIsRunning() {
        return autoConfiguring;
    }

    /** On the core's thread: connects over the transport the reader is on, or disconnects. */
    private static void evaluateConnection() {
        SimulatedReader reader = reader();
        Transport wanted = Transport.NONE;
        if (open && reader.connection == SimulatedReader.Connection.usb && usbReaderPresent) wanted = Transport.USB;
        if (open && reader.connection == SimulatedReader.Connection.audio && audioReaderPresent) wanted = Transport.AUDIO;
        if (wanted == transport) return;
        attempt++;
        if (autoConfiguring) {
            autoConfiguring = false;
            Jni.openConnectionProgressCallback(false, openParams, 0, 0, AUTO_CONFIGURATION_STEPS, openCallbackObject);
        }
        transport = wanted;
        if (wanted == Transport.NONE) {
            suspendInventories();
            setState(NOT_CONNECTED);
            return;
        }
        setState(CONNECTING);
        if (wanted == Transport.AUDIO) Util.runOnMainThread(Jni::beforeAutoConfigAfterConnect);
        else handshake();
    }

    @Implementation
    protected static void BeforeAutoConfigAfterConnectCallback(boolean abort) {
        onCore(() -> {
            if (transport != Transport.AUDIO || rawState != CONNECTING) return;
            // A plug change came in between: ask again
            if (abort) Util.runOnMainThread(Jni::beforeAutoConfigAfterConnect);
            else if (openCallbackObject != null) autoConfigure(attempt, 1);
            else handshake();
        });
    }

    /** Tries the audio parameters the connection was opened with, step by step, then reports them. */
    private static void autoConfigure(int forAttempt, int step) {
        if (forAttempt != attempt) return;
        autoConfiguring = step <= AUTO_CONFIGURATION_STEPS;
        if (autoConfiguring) {
            Jni.openConnectionProgressCallback(true, openParams, 1, step, AUTO_CONFIGURATION_STEPS, openCallbackObject);
            onCoreLater(AUTO_CONFIGURATION_STEP_MSEC, () -> autoConfigure(forAttempt, step + 1));
        } else {
            Object callbackObject = openCallbackObject;
            openCallbackObject = null;
            Jni.openConnectionCallback(true, openParams, (int)((now() - openTime) / 1000), callbackObject);
            handshake();
        }
    }

    private static void handshake() {
        readerKnown = true;
        if (reader().protocolVersion < REQUIRED_PROTOCOL_VERSION) {
            setState(INCOMPATIBLE_READER);
            return;
        }
        setState(CONNECTED);
        resumeInventories();
    }

    private static void setState(int state) {
        rawState = state;
        debugLog("ByteProtocolState", "connection state " + state + ByteProtocolGetConnectionDesc());
        Jni.connectionStateCallback(state);
        if (batteryReportsOn) reportBattery();
    }

    /*
     * Reader information
     */

    @Implementation protected static int GetSupportedProtocolVersion() { return SUPPORTED_PROTOCOL_VERSION; }
    @Implementation protected static int GetRequiredProtocolVersion() { return REQUIRED_PROTOCOL_VERSION; }
    @Implementation protected static int GetReaderProtocolVersion() { return known().protocolVersion; }
    @Implementation protected static int GetReaderSerialNumber() { return known().serialNumber; }
    @Implementation protected static long GetReaderInternalId() { return known().internalId; }
    @Implementation protected static String CommandGetHardwareModel() { return known().hardwareModel; }
    @Implementation protected static int GetReaderHardwareType() { return known().hardwareType; }
    @Implementation protected static int GetReaderHardwareRevision() { return known().hardwareRevision; }
    @Implementation protected static String GetReaderInternalHardwareTypeName() { return known().internalHardwareTypeName; }
    @Implementation protected static int GetSoftwareVersionMajor() { return known().firmware.major; }
    @Implementation protected static int GetSoftwareVersionMinor() { return known().firmware.minor; }
    @Implementation protected static int GetSoftwareVersionBuild() { return known().firmware.build; }
    @Implementation protected static boolean GetHasHfReader() { return known().hf != null; }
    @Implementation protected static int GetHfVersionMajor() { return (known().hf != null) ? known().hf.major : 0; }
    @Implementation protected static int GetHfVersionMinor() { return (known().hf != null) ? known().hf.minor : 0; }
    @Implementation protected static int GetHfVersionBuild() { return (known().hf != null) ? known().hf.build : 0; }
    @Implementation protected static boolean GetHasBarcodeReader() { return known().barcode != null; }
    @Implementation protected static int GetBarcodeVersionMajor() { return (known().barcode != null) ? known().barcode.major : 0; }
    @Implementation protected static int GetBarcodeVersionMinor() { return (known().barcode != null) ? known().barcode.minor : 0; }
    @Implementation protected static int GetBarcodeVersionBuild() { return (known().barcode != null) ? known().barcode.build : 0; }
    @Implementation protected static int GetRegionIndex() { return known().region.index; }
    @Implementation protected static String GetRegionName() { return known().region.name; }
    @Implementation protected static double GetMaxPower() { return known().maxPower; }
    @Implementation protected static int GetMaxSensitivity() { return known().maxSensitivity; }
    @Implementation protected static int GetNumVolumeLevels() { return known().numVolumeLevels; }
    @Implementation protected static int GetMaxTonesInSound() { return known().maxTonesInSound; }
    @Implementation protected static boolean GetHasBattery() { return known().battery != null; }
    @Implementation protected static int GetBatteryCapacity() { return (known().battery != null) ? known().battery.capacity : 0; }
    @Implementation protected static int GetBatteryCapacitymAh() { return (known().battery != null) ? known().battery.capacitymAh : 0; }
    @Implementation protected static boolean GetSoftwareIsReader() { return known().softwareIsReader; }
    @Implementation protected static boolean GetDeviceInitializedSuccessfully() { return reader().deviceInitialized; }

    /*
     * Inventory
     */

    private static final Map<Long, SimulatedInventory> inventories = new ConcurrentHashMap<Long, SimulatedInventory>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    @Implementation
    protected static long InventoryStart(int[] epcLengths, byte[] rawBytes, boolean epcsAreIgnoreList, double[] configData, boolean respondsToFilterLowLevel, boolean respondsToHistoryInterval, boolean forceLocalSound, Object callbackObject) {
        if (rawState != CONNECTED) return 0;
        SimulatedInventory inventory = new SimulatedInventory(nextHandle.getAndIncrement(), epcLengths, rawBytes, epcsAreIgnoreList, configData, respondsToFilterLowLevel, respondsToHistoryInterval, callbackObject);
        inventories.put(inventory.handle, inventory);
        onCore(() -> {
            debugLog("Inventory", "inventory " + inventory.handle + " started");
            Jni.enableDisableIdleTimeout(true);
            Jni.stateCallback(true, 0, false, callbackObject);
            runRounds(inventory);
        });
        return inventory.handle;
    }

    private static void runRounds(SimulatedInventory inventory) {
        if (inventory.stopped) return;
        inventory.round(reader(), now());
        onCoreLater(inventory.roundPeriodMsec(), () -> runRounds(inventory));
    }

    @Implementation
    protected static boolean InventoryStop(long inventoryObj) {
        SimulatedInventory inventory = inventories.get(inventoryObj);
        if (inventory == null || inventory.stopped) return false;
        inventory.stopped = true;
        onCore(() -> {
            debugLog("Inventory", "inventory " + inventory.handle + " stopped after " + inventory.rounds + " rounds");
            Jni.enableDisableIdleTimeout(false);
            Jni.stateCallback(false, 0, false, inventory.callbackObject);
            Jni.releaseStateCallback(inventory.handle, inventory.handle, inventory.rounds, inventory.handle, inventory.callbackObject);
        });
        return true;
    }

    @Implementation
    protected static void ReleaseStateCallbackCallback(long inventoryCallback, long inventoryCallbackObject, long accessParamsObject) {
        inventories.remove(inventoryCallbackObject);
    }

    @Implementation
    protected static void InventoryStopTemporarily(long inventoryObj) {
        SimulatedInventory inventory = inventories.get(inventoryObj);
        if (inventory == null || inventory.stopped || inventory.paused) return;
        inventory.paused = true;
        onCore(() -> Jni.stateCallback(false, 0, true, inventory.callbackObject));
    }

    @Implementation
    protected static void InventoryRestartAfterTemporarilyStop(long inventoryObj, double[] configData) {
        SimulatedInventory inventory = inventories.get(inventoryObj);
        if (inventory == null || inventory.stopped || !inventory.paused) return;
        inventory.setConfiguration(configData);
        inventory.paused = false;
        onCore(() -> Jni.stateCallback(true, 0, false, inventory.callbackObject));
    }

    @Implementation
    protected static boolean InventoryIsStoppedTemporarily(long inventoryObj) {
        SimulatedInventory inventory = inventories.get(inventoryObj);
        return inventory != null && inventory.paused;
    }

    @Implementation
    protected static boolean InventoryGetIsRunning() {
        for (SimulatedInventory inventory : inventories.values()) if (inventory.isRunning()) return true;
        return false;
    }

    @Implementation
    protected static int InventoryGetNumberOfInventoryCycles(long inventoryObj) {
        SimulatedInventory inventory = inventories.get(inventoryObj);
        return (inventory != null) ? inventory.rounds : 0;
    }

    /** The connection is lost: running inventories stop until it is back (UGI_INVENTORY_COMPLETED_LOST_CONNECTION). */
    private static void suspendInventories() {
        for (SimulatedInventory inventory : inventories.values()) {
            if (inventory.stopped || inventory.suspended) continue;
            inventory.suspended = true;
            if (!inventory.paused) Jni.stateCallback(false, 99, true, inventory.callbackObject);
        }
    }

    private static void resumeInventories() {
        for (SimulatedInventory inventory : inventories.values()) {
            if (inventory.stopped || !inventory.suspended) continue;
            inventory.suspended = false;
            if (!inventory.paused) Jni.stateCallback(true, 0, false, inventory.callbackObject);
        }
    }

    /*
     * Tag access, on the tags in the field, during an inventory
     */

    private interface TagOperation { int apply(SimulatedTag tag); }
    private interface AccessResult { void report(int result); }

    private static void accessTag(long inventoryObj, byte[] epc, TagOperation operation, AccessResult result) {
        onCore(() -> {
            SimulatedInventory inventory = inventories.get(inventoryObj);
            SimulatedTag tag = reader().tag(epc);
            int code;
            if (inventory == null || inventory.stopped || inventory.suspended) code = SimulatedTag.INVENTORY_STOPPED;
            else if (tag == null || !tag.inField || tag.killed) code = SimulatedTag.TAG_NOT_FOUND;
            else code = operation.apply(tag);
            debugLog("Inventory", "tag " + Util.byteArrayToString(epc) + " accessed: " + code);
            result.report(code);
        });
    }

    @Implementation
    protected static void InventoryProgramTag(long inventoryObj, byte[] oldEpc, byte[] newEpc, int password, Object callbackObject) {
        accessTag(inventoryObj, oldEpc, tag -> tag.program(newEpc, password), result -> Jni.tagProgrammedCallback(oldEpc, newEpc, result, callbackObject));
    }

    @Implementation
    protected static void InventoryWriteTag(long inventoryObj, byte[] epc, int bank, int offset, byte[] data, byte[] previousData, int password, Object callbackObject) {
        accessTag(inventoryObj, epc, tag -> tag.write(bank, offset, data, password), result -> Jni.tagAccessedCallback(epc, result, callbackObject));
    }

    @Implementation
    protected static void InventoryLockUnlockTag(long inventoryObj, byte[] epc, int maskAndAction, int password, Object callbackObject) {
        accessTag(inventoryObj, epc, tag -> tag.lock(maskAndAction, password), result -> Jni.tagAccessedCallback(epc, result, callbackObject));
    }

    @Implementation
    protected static void InventoryKillTag(long inventoryObj, byte[] epc, int password, Object callbackObject) {
        accessTag(inventoryObj, epc, tag -> tag.kill(password), result -> Jni.tagAccessedCallback(epc, result, callbackObject));
    }

    @Implementation
    protected static void InventoryReadTag(long inventoryObj, byte[] epc, int bank, int offset, int minBytes, int maxBytes, int password, Object callbackObject) {
        byte[][] data = new byte[1][];
        accessTag(inventoryObj, epc, tag -> tag.read(bank, offset, minBytes, maxBytes, password, data), result -> Jni.tagReadCallback(epc, data[0], result, callbackObject));
    }

    /** The simulated tags know no custom command: they answer with the Gen2 error reply (header bit, non-specific error). */
    @Implementation
    protected static void InventoryCustomCommandTag(long inventoryObj, byte[] epc, int commandBits, byte[] command, int responseBitLengthNoHeaderBit, int responseBitLengthWithHeaderBit, int receiveTimeoutUsec, Object callbackObject) {
        accessTag(inventoryObj, epc, tag -> SimulatedTag.OK, result -> Jni.tagCustomCommandCallback(epc, result == SimulatedTag.OK, (result == SimulatedTag.OK) ? new byte[] { 0x0f } : null, result, callbackObject));
    }

    @Implementation
    protected static void InventoryChangePower(long inventoryObj, double initialPowerLevel, double minPowerLevel, double maxPowerLevel, Object callbackObject) {
        onCore(() -> {
            SimulatedInventory inventory = inventories.get(inventoryObj);
            SimulatedReader reader = reader();
            boolean success = inventory != null && !inventory.stopped && reader.minPower <= minPowerLevel && minPowerLevel <= initialPowerLevel && initialPowerLevel <= maxPowerLevel && maxPowerLevel <= reader.maxPower;
            if (success) inventory.setPowerLevels(initialPowerLevel, minPowerLevel, maxPowerLevel);
            Jni.changePowerCallback(success, callbackObject);
        });
    }

    /*
     * Battery
     */

    static final long BATTERY_REPORT_INTERVAL_MSEC = 2000;
    private static volatile int batteryAdjustment, temperatureAdjustment;
    private static boolean batteryReportsOn;
    private static int batteryReportsGeneration;

    /** The layout of Jni.batteryInfoFromNative, or null when not connected or the reader has no battery. */
    private static int[] batteryInfo() {
        SimulatedReader.Battery battery = known().battery;
        if (rawState != CONNECTED || battery == null) return null;
        int percent = Math.max(0, Math.min(100, battery.percent + batteryAdjustment));
        int temperature = battery.temperatureC + temperatureAdjustment;
        int limit = battery.temperatureLimitC;
        boolean canScan = temperature < limit && (battery.externalPower || percent > 0);
        return new int[] { canScan ? 1 : 0, battery.externalPower ? 1 : 0, battery.charging ? 1 : 0,
                (temperature >= limit) ? 1 : 0, (temperature >= limit - 5) ? 1 : 0, (temperature >= limit - 10) ? 1 : 0, (temperature >= limit - 20) ? 1 : 0,
                battery.minutesRemaining * percent / Math.max(1, battery.percent), percent, battery.millivolts };
    }

    @Implementation
    protected static int[] GetBatteryInfo() {
        return batteryInfo();
    }

    @Implementation
    protected static void InventoryGetBatteryInfo(long inventoryObj, Object callbackObject) {
        onCore(() -> Jni.getBatteryInfoCallback(batteryInfo(), callbackObject));
    }

    @Implementation
    protected static boolean SetBatteryOrTemperature(boolean battPercentOrTempC, int adjustment) {
        if (batteryInfo() == null) return false;
        if (battPercentOrTempC) batteryAdjustment = adjustment;
        else temperatureAdjustment = adjustment;
        return true;
    }

    @Implementation
    protected static void BatteryReportInfoPeriodically() {
        onCore(() -> {
            batteryReportsOn = true;
            reportBatteryPeriodically(++batteryReportsGeneration);
        });
    }

    private static void reportBatteryPeriodically(int generation) {
        if (!batteryReportsOn || generation != batteryReportsGeneration) return;
        reportBattery();
        onCoreLater(BATTERY_REPORT_INTERVAL_MSEC, () -> reportBatteryPeriodically(generation));
    }

    @Implementation
    protected static void BatteryForceReportInfoNow() {
        onCore(ShadowJni::reportBattery);
    }

    @Implementation
    protected static void BatteryEndReportInfoPeriodically() {
        onCore(() -> batteryReportsOn = false);
    }

    private static void reportBattery() {
        int[] info = batteryInfo();
        boolean valid = info != null;
        boolean scanning = InventoryGetIsRunning();
        // Texts by Jni.localize's numbers
        String status;
        if (rawState == CONNECTING) status = Jni.localize(1);
        else if (rawState != CONNECTED) status = Jni.localize(0);
        else if (!valid) status = Jni.localize(11);
        else if (info[3] != 0) status = Jni.localize(4);
        else if (info[4] != 0) status = Jni.localize(5);
        else if (info[5] != 0) status = Jni.localize(6);
        else if (info[6] != 0) status = Jni.localize(7);
        else if (scanning) status = Jni.localize(8);
        else if (info[2] != 0) status = Jni.localize(2);
        else if (info[1] != 0 && info[8] == 100) status = Jni.localize(3);
        else status = String.format(Locale.getDefault(), Jni.localize(12), info[8]);
        debugLog("Battery", "battery: " + status);
        Jni.reportBatteryInfoCallback(rawState, scanning ? 1 : 0, valid, valid && info[1] != 0, valid && info[2] != 0, valid && info[0] != 0,
                valid && known().battery.readableWhileScanning, valid && info[3] != 0, valid && info[4] != 0, valid && info[5] != 0, valid && info[6] != 0,
                valid ? info[8] : 0, status);
    }

    /*
     * Inventory types: the library's default configurations, in Jni.rfidConfigurationToArray's layout
     */

    private static final String[] INVENTORY_TYPES = { "INVENTORY_SHORT_RANGE", "INVENTORY_DISTANCE", "LOCATE_SHORT_RANGE", "LOCATE_DISTANCE", "SINGLE_FIND" };
    /** Power below the reader's maximum for the short range types, in dB. */
    static final double SHORT_RANGE_POWER_REDUCTION = 10;

    @Implementation
    protected static int RfidConfigurationGetNumInventoryTypes() {
        return INVENTORY_TYPES.length;
    }

    @Implementation
    protected static String RfidConfigurationGetInventoryTypeName(int number) {
        return (number >= 0 && number < INVENTORY_TYPES.length) ? INVENTORY_TYPES[number] : null;
    }

    @Implementation
    protected static double[] RfidConfigurationGetInventoryDefaults(int number) {
        String type = INVENTORY_TYPES[number];
        boolean locate = type.startsWith("LOCATE"), singleFind = type.equals("SINGLE_FIND");
        SimulatedReader reader = reader();
        double[] values = new double[48];
        values[2] = reader.maxPower - (type.endsWith("SHORT_RANGE") ? SHORT_RANGE_POWER_REDUCTION : 0);
        values[0] = values[2];
        values[1] = singleFind ? reader.minPower : values[2];
        values[3] = 4;                                  // initial, min and max Q
        values[5] = 15;
        values[6] = locate ? 0 : 2;                     // session
        values[7] = 4;                                  // rounds with no finds to toggle A/B
        values[8] = reader.maxSensitivity;
        values[9] = reader.maxPower;                    // power and sensitivity for writes
        values[10] = reader.maxSensitivity;
        values[20] = 1;                                 // continual
        values[21] = (locate || singleFind) ? 1 : 0;    // report RSSI
        values[23] = locate ? 1 : 0;                    // report subsequent finds
        values[26] = locate ? 1 : 2;                    // sound: Geiger counter or first find
        values[27] = 0.5;                               // volume
        values[28] = locate ? 500 : 0;                  // history interval and depth
        values[29] = locate ? 20 : 0;
        values[32] = SimulatedTag.EPC;                  // select bank
        values[34] = values[36] = SimulatedTag.EPC;     // per-read data banks
        values[38] = singleFind ? 1 : 0;                // single find, ramping power up
        values[40] = singleFind ? 1 : 0;
        return values;
    }

    /** The layout of Jni.RfidLimitsFields. */
    @Implementation
    protected static double[] RfidConfigurationGetInventoryLimits() {
        SimulatedReader reader = reader();
        return new double[] { reader.minPower, reader.maxPower, 0, 15, 255, 64 };
    }

    /*
     * EPC helpers
     */

    /** First bytes of the EPCs this library makes. */
    private static final byte[] NORDALIO_EPC_PREFIX = { (byte)0xd5, 0x4c };
    private static final SecureRandom random = new SecureRandom();
    /** Mask designer ids (of the TID-like EPC of an unprogrammed tag) and their names. */
    private static final Object[][] MANUFACTURERS = { { 0x001, "Impinj" }, { 0x003, "Alien Technology" }, { 0x006, "NXP Semiconductors" }, { 0x00b, "EM Microelectronic" } };

    /** 12 bytes: the prefix, the reader's serial number, then 6 random bytes. */
    @Implementation
    protected static byte[] UtilGetNewNordaLioEpc() {
        byte[] epc = new byte[12];
        random.nextBytes(epc);
        System.arraycopy(NORDALIO_EPC_PREFIX, 0, epc, 0, 2);
        int serial = known().serialNumber;
        for (int i = 0; i < 4; i++) epc[2 + i] = (byte)(serial >> (24 - 8 * i));
        return epc;
    }

    @Implementation
    protected static boolean UtilIsNordaLioEpc(byte[] epc) {
        return epc != null && epc.length == 12 && epc[0] == NORDALIO_EPC_PREFIX[0] && epc[1] == NORDALIO_EPC_PREFIX[1];
    }

    /** The raw form of the EPC Tag Data Standard's tag URI. */
    @Implementation
    protected static String UtilEpcToTagUri(byte[] epc) {
        return "urn:epc:raw:" + (epc.length * 8) + ".x" + Util.byteArrayToString(epc).toUpperCase(Locale.US);
    }

    /** An unprogrammed tag's EPC starts like its TID: class E2, then the mask designer id. */
    @Implementation
    protected static String UtilEpcGetManufacturerNameIfUnprogrammed(byte[] epc) {
        if (epc == null || epc.length < 4 || epc[0] != (byte)0xe2) return null;
        int designer = (((epc[1] & 0xff) << 4) | ((epc[2] & 0xff) >> 4)) & 0x1ff;
        for (Object[] manufacturer : MANUFACTURERS) if ((Integer)manufacturer[0] == designer) return (String)manufacturer[1];
        return null;
    }

    /*
     * Regions, antenna tuning, firmware update, password and reset, barcode, sounds, diagnostics:
     * their state and logic are in SimulatedRegions, SimulatedFirmware, SimulatedSettings and
     * SimulatedDiagnostics, read from the data file again with the reader
     */

    private static SimulatedRegions regions;
    private static SimulatedSettings settings;
    private static SimulatedFirmware firmware = new SimulatedFirmware();
    private static SimulatedDiagnostics diagnostics = new SimulatedDiagnostics();

    /** The reader's regions; a run may change them (set userHasSetRegion...). */
    public static synchronized SimulatedRegions regions() {
        if (regions == null) regions = SimulatedRegions.load();
        return regions;
    }

    /** The reader's password, sounds, test flags, and the barcode in view; a run may change them. */
    public static synchronized SimulatedSettings settings() {
        if (settings == null) settings = SimulatedSettings.load();
        return settings;
    }

    private static synchronized void forgetSettings() {
        regions = null;
        settings = null;
        firmware = new SimulatedFirmware();
        diagnostics = new SimulatedDiagnostics();
    }

    static boolean isConnected() {
        return rawState == CONNECTED;
    }

    /** The connection attempt now, which ends with the connection. */
    static int connectionNumber() {
        return attempt;
    }

    /** Commands that change the reader need a connection, and the password when it has one. */
    private static boolean mayChange() {
        return isConnected() && !settings().needsAuthentication(attempt);
    }

    @Implementation protected static int GetRegionIndexForName(String regionName) { return regions().indexForName(regionName); }
    @Implementation protected static int[] RegionGetData(int regionIndex) { return regions().data(regionIndex, reader()); }
    @Implementation protected static boolean ValidateRegionEntry(int[] regionEntry, String name) { return name != null && !name.isEmpty() && regions().valid(regionEntry, reader()); }
    @Implementation protected static boolean CommandSetRegion(int[] regionValues) { return mayChange() && regions().userCanSetRegion && regions().set(regionValues, reader()); }
    @Implementation protected static boolean CommandSetRegionByName(String regionName) { return mayChange() && regions().userCanSetRegion && regions().setByName(regionName, reader()); }
    @Implementation protected static boolean CommandUserMustSetRegion(boolean value) { return isConnected() && regions().userMustSetRegion(value); }
    @Implementation protected static boolean CommandUserCanSetRegion() { return isConnected() && regions().userCanSetRegion; }
    @Implementation protected static boolean GetUserHasSetRegion() { return isConnected() && regions().userHasSetRegion; }
    @Implementation protected static boolean CommandGetEnforceRegionSetting() { return regions().enforceRegionSetting; }
    @Implementation protected static String CommandGetCountryCode() { return regions().countryCode(reader()); }

    @Implementation
    protected static boolean CommandProvisionSetUserHasSetRegion(boolean hasSetRegion) {
        if (!isConnected()) return false;
        regions().userHasSetRegion = hasSetRegion;
        return true;
    }

    @Implementation
    protected static void CommandSetEnforceRegionSetting(boolean enforceRegionSetting) {
        if (mayChange()) regions().enforceRegionSetting = enforceRegionSetting;
    }

    @Implementation
    protected static void CommandTuneAntenna(Object callbackObject) {
        SimulatedRegions regions = regions();
        onCore(() -> regions.tune(reader(), callbackObject));
    }

    @Implementation protected static void SetCancelTuning(boolean cancel) { regions().cancelTuning = cancel; }
    @Implementation protected static int[] CommandGetAntennaTuning() { return isConnected() ? regions().tuning() : null; }
    @Implementation protected static int[] CommandGetDetailedAntennaTuning(boolean includeUhf) { return isConnected() ? regions().detailedTuning() : null; }

    @Implementation
    protected static Object[] FirmwareCheckCompatibility(String fileName, String hfFileName) {
        return SimulatedFirmware.checkCompatibility(fileName, hfFileName, known());
    }

    @Implementation
    protected static void FirmwareUpdate(String fileName, String data, String hfName, String hfData, boolean allowDowngrade, boolean checkBatteryLevel, Object callbackObject) {
        firmware.update(fileName, data, hfName, hfData, allowDowngrade, checkBatteryLevel, callbackObject, reader());
    }

    @Implementation protected static void SetCancelUpdate(boolean cancel) { firmware.cancel = cancel; }
    @Implementation protected static boolean FirmwareUpdateIsUpdateInProgress() { return firmware.inProgress; }

    @Implementation protected static boolean CommandReaderHasPassword() { return isConnected() && settings().hasPassword(); }
    @Implementation protected static boolean CommandReaderNeedsAuthentication() { return isConnected() && settings().needsAuthentication(attempt); }
    @Implementation protected static int CommandSetPassword(String password) { return isConnected() ? settings().setPassword(password, attempt) : SimulatedSettings.FAILED; }
    @Implementation protected static int CommandAuthenticate(String password) { return isConnected() ? settings().authenticate(password, attempt) : SimulatedSettings.FAILED; }

    /** Back to the factory settings: no password, the region to be set by the user again. */
    @Implementation
    protected static int CommandReset() {
        if (!isConnected()) return SimulatedSettings.FAILED;
        if (!mayChange()) return SimulatedSettings.NOT_AUTHENTICATED;
        synchronized (ShadowJni.class) {
            settings = SimulatedSettings.load();
        }
        settings().password = null;
        regions().userHasSetRegion = false;
        return SimulatedSettings.OK;
    }

    /** Volume, and whether the host plays the sounds, as Jni.barcodeConfigurationDefault reads them. */
    @Implementation protected static double[] BarcodeConfigurationGetDefault() { return new double[] { 0.5, 0 }; }
    @Implementation protected static void CommandBarcodeScan(double[] params) { settings().scanBarcode(); }
    @Implementation protected static void CancelBarcodeScan() { settings().cancelBarcodeScan(); }

    @Implementation protected static int[] CommandGetFoundItemSound() { return isConnected() ? settings().foundItemSound.clone() : new int[0]; }
    @Implementation protected static int[] CommandGetFoundLastItemSound() { return isConnected() ? settings().foundLastItemSound.clone() : new int[0]; }
    @Implementation protected static void CommandSetFoundItemSound(int[] intValues) { if (isConnected()) settings().foundItemSound = SimulatedSettings.tones(intValues, reader().maxTonesInSound); }
    @Implementation protected static void CommandSetFoundLastItemSound(int[] toneValues) { if (isConnected()) settings().foundLastItemSound = SimulatedSettings.tones(toneValues, reader().maxTonesInSound); }

    @Implementation
    protected static double[] CommandGetGeigerCounterSound() {
        Ugi.GeigerCounterSound sound = settings().geigerCounterSound;
        return isConnected() ? new double[] { sound.frequency, sound.durationMsec, sound.clickRate, sound.maxClicksPerSecond, sound.historyDepthMsec } : null;
    }

    @Implementation
    protected static void CommandSetGeigerCounterSound(int frequency, int durationMsec, double clickRate, int maxClicksPerSecond, int historyDepthMsec) {
        if (!isConnected()) return;
        Ugi.GeigerCounterSound sound = new Ugi.GeigerCounterSound();
        sound.frequency = frequency;
        sound.durationMsec = durationMsec;
        sound.clickRate = clickRate;
        sound.maxClicksPerSecond = maxClicksPerSecond;
        sound.historyDepthMsec = historyDepthMsec;
        settings().geigerCounterSound = sound;
    }

    @Implementation protected static int[] CommandGetTestFlags() { return isConnected() ? settings().testFlags.clone() : null; }

    @Implementation
    protected static boolean CommandSetTestFlags(int[] testFlags) {
        if (!mayChange() || testFlags == null || testFlags.length != SimulatedSettings.NUMBER_OF_TEST_FLAGS) return false;
        settings().testFlags = testFlags.clone();
        return true;
    }

    @Implementation protected static void CommandSetProvisioningMode(boolean enabled) { settings().provisioningMode = enabled; }
    @Implementation protected static int CommandGetProvisioningStatus() { return isConnected() ? settings().provisioningStatus : 0; }
    @Implementation protected static boolean CommandGetFlashIsUnlocked() { return isConnected() && settings().flashUnlocked; }

    /** Writes the reader's internal id and serial number. */
    @Implementation
    protected static boolean CommandProvisionRegister(long registerHigh, long registerLow) {
        if (!mayChange()) return false;
        reader().internalId = registerHigh;
        reader().serialNumber = (int)registerLow;
        return true;
    }

    @Implementation
    protected static boolean CommandProvisionSetStatus(int status) {
        if (!mayChange()) return false;
        settings().provisioningStatus = status;
        return true;
    }

    @Implementation
    protected static void CommandEchoTest(double echoMasterStartProbability, double echoMasterFinishProbability, int maxPacketDataSize, Object callbackObject) {
        diagnostics.echoTest(echoMasterStartProbability, echoMasterFinishProbability, maxPacketDataSize, callbackObject);
    }

    @Implementation protected static void CommandEchoTestCancel() { diagnostics.cancelEcho = true; }

    @Implementation
    protected static void CommandTestConnection(int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength, boolean sendNonSymmetric, double defeatMicThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, int numEchoPackets, Object callbackObject) {
        diagnostics.testConnection(samplesPerBit, sampleRate, numEchoPackets, reader(), callbackObject);
    }

    @Implementation
    protected static void CommandContinuousTest(int frequencyIndex, boolean modulateData, int milliseconds, double powerLevel, double volume) {
        diagnostics.continuousTest(milliseconds);
    }

    @Implementation protected static int HostTestGetNumTestTypes() { return diagnostics.hostTestTypes(); }
    @Implementation protected static int HostTestGetNumTests(int typeNumber) { return diagnostics.hostTests(typeNumber); }
    @Implementation protected static String HostTestGetTestName(int typeNumber, int testNumber) { return diagnostics.hostTestName(typeNumber, testNumber); }
    @Implementation protected static void HostTestInit(int hostTestEnum) { diagnostics.hostTestInit(hostTestEnum); }
    @Implementation protected static void HostTestExit(int hostTestEnum) { diagnostics.hostTestExit(hostTestEnum); }
    @Implementation protected static void HostTestRunTest(int typeNumber, int testNumber) { diagnostics.hostTestRun(typeNumber, testNumber, regions(), reader()); }
}
