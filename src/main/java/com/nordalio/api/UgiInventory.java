package com.nordalio.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UgiInventory {
    /**
     * A password value of 0 means no password. readTag without a password argument passes it.
     */
    public static final int NO_PASSWORD = 0;

    private UgiInventoryDelegate delegate;

    /**
     * This is the handle to the native inventory state. Zero means it has not started or has been
     * released, and getNumInventoryRounds then falls back to the stored count.
     */
    private long inventoryData;
    private final Map<UgiEpc, UgiTag> tagsByEpc = new HashMap<UgiEpc, UgiTag>();
    private final Set<UgiEpc> ignoredEpcs = new HashSet<UgiEpc>();

    private boolean respondsToDidStart;
    private boolean respondsToDidStop;
    private boolean respondsToFilter;
    private boolean respondsToFilterLowLevel;
    private boolean respondsToTagChanged;
    private boolean respondsToHistoryInterval;
    private boolean respondsToTagFound;
    private boolean respondsToTagSubsequentFinds;

    private StopInventoryCompletion stopInventoryCompletion;

    private final Ugi ugi;
    private UgiRfidConfiguration configuration;
    private final Date startTime;
    private int numInventoryRoundsWhenReleased;

    public static class DetailedPerReadData {
        private final Date timestamp;
        private final int frequency;
        private final double rssiI;
        private final double rssiQ;
        private final int readData1;
        private final int readData2;

        public Date getTimestamp() {
            return timestamp;
        }

        public int getFrequency() {
            return frequency;
        }

        public double getRssiI() {
            return rssiI;
        }

        public double getRssiQ() {
            return rssiQ;
        }

        public int getReadData1() {
            return readData1;
        }

        public int getReadData2() {
            return readData2;
        }

        /** called from JNI lib */
        DetailedPerReadData(long timestamp, int frequency, double rssiI, double rssiQ, int readData1, int readData2) {
            // The timestamp is taken as milliseconds since the epoch, as java.util.Date expects.
            this.timestamp = new Date(timestamp);
            this.frequency = frequency;
            this.rssiI = rssiI;
            this.rssiQ = rssiQ;
            this.readData1 = readData1;
            this.readData2 = readData2;
        }

        @Override
        public String toString() {
            // Integer division truncates. A frequency of 915750000 prints as 915MHz.
            return (this.timestamp + ": " + frequency/1000000 + "MHz, RSSI: " + rssiI + '/' + rssiQ + ", data1: " + readData1 + ", data2: " + readData2);
        }
    }

    /**
     * The round count is saved before the handle is zeroed so the count stays readable after
     * release.
     */
    void clearInventoryData(int numInventoryRounds) {
        numInventoryRoundsWhenReleased = numInventoryRounds;
        inventoryData = 0;
    }

    public UgiInventoryDelegate getDelegate() {
        return delegate;
    }

    public UgiRfidConfiguration getRfidConfiguration() {
        return configuration;
    }

    public Date getStartTime() {
        return startTime;
    }

    UgiInventory(Ugi ugi, UgiRfidConfiguration configuration, UgiInventoryDelegate delegate) {
        this.ugi = ugi;
        this.configuration = configuration;
        this.startTime = new Date();
        setDelegate(delegate);
    }

    public UgiTag getTagByEpc(UgiEpc epc) {
        return tagsByEpc.get(epc);
    }

    public List<UgiTag> getTags() {
        // The caller gets a snapshot copy, so later tag changes do not modify the returned list.
        return new ArrayList<UgiTag>(tagsByEpc.values());
    }

    /**
     * This is only true for the active inventory, and the native state is not queried otherwise.
     */
    public boolean isPaused() {
        return this == ugi.getActiveInventory() && Jni.InventoryIsStoppedTemporarily(inventoryData);
    }

    public boolean isScanning() {
        return this == ugi.getActiveInventory() && Jni.InventoryGetIsRunning();
    }

    public int getNumInventoryRounds() {
        return (inventoryData != 0)?
                Jni.InventoryGetNumberOfInventoryCycles(inventoryData) :
                numInventoryRoundsWhenReleased;
    }

    /**
     * Listener capabilities are cached as flags, so each callback checks a boolean instead of
     * testing the type. A null delegate clears every flag.
     */
    public void setDelegate(UgiInventoryDelegate delegate) {
        this.delegate = delegate;
        respondsToDidStart = (delegate instanceof UgiInventoryDelegate.InventoryDidStartListener);
        respondsToDidStop = (delegate instanceof UgiInventoryDelegate.InventoryDidStopListener);
        respondsToFilter = (delegate instanceof UgiInventoryDelegate.InventoryFilterListener);
        respondsToFilterLowLevel = (delegate instanceof UgiInventoryDelegate.InventoryFilterLowLevelListener);
        respondsToTagChanged = (delegate instanceof UgiInventoryDelegate.InventoryTagChangedListener);
        respondsToHistoryInterval = (delegate instanceof UgiInventoryDelegate.InventoryHistoryIntervalListener);
        respondsToTagFound = (delegate instanceof UgiInventoryDelegate.InventoryTagFoundListener);
        respondsToTagSubsequentFinds = (delegate instanceof UgiInventoryDelegate.InventoryTagSubsequentFindsListener);
    }

    /** called from Ugi
     * @param epcs If not null, a list of epcs passed to the reader
     * @param epcsAreIgnoreList If true, the list of epcs is an ignore list */
    boolean startInventory(List<UgiEpc> epcs, boolean epcsAreIgnoreList) {
        int numEpcs = 0;
        if (epcs != null) numEpcs = epcs.size();
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: startInventory: " + numEpcs + " epcs");
        }

        int[] epcLengths = null;
        byte[] rawBytes = null;
        if (numEpcs != 0){
            epcLengths = new int[numEpcs];
            int totalLength = 0;
            for (int i = 0; i < numEpcs; ++i) {
                UgiEpc epc = epcs.get(i);
                int len = epc.toBytes().length;
                epcLengths[i] = len;
                totalLength += len;
            }

            rawBytes = new byte[totalLength];
            int index = 0;
            for (int i = 0; i < numEpcs; ++i) {
                UgiEpc epc = epcs.get(i);
                byte[] epcBytes = epc.toBytes();
                System.arraycopy(epcBytes, 0, rawBytes, index, epcBytes.length);
                index += epcBytes.length;
            }
        }

        // The EPC list goes to the native side flattened: one lengths array plus all EPC bytes
        // back to back. For EPCs of 12 and 8 bytes, epcLengths is {12, 8}, rawBytes is 20 bytes
        // long, and the second EPC starts at index 12. Both arrays stay null when no list or an
        // empty list is given.
        inventoryData = Jni.InventoryStart(
                epcLengths,
                rawBytes,
                epcsAreIgnoreList,
                configuration,
                respondsToFilterLowLevel,
                respondsToHistoryInterval,
                this);
        sendInventoryStateChangedNotification();
        // A zero handle means the native start failed. The state-changed notification above is
        // sent either way.
        return inventoryData != 0;
    }

    private void sendStopToDelegate(int completedResult) {
        if (respondsToDidStop) {
            ((UgiInventoryDelegate.InventoryDidStopListener) delegate).inventoryDidStop(completedResult);
        }
    }

    private void sendInventoryStateChangedNotification() {
        ugi.sendInventoryStateChanged();
    }

    public void stopInventory(StopInventoryCompletion completion) {
        // Stop, pause and resume throw IllegalStateException unless this is the inventory the Ugi
        // currently reports as active.
        if (this != ugi.getActiveInventory()) {
            throw new IllegalStateException("stopInventory() called when not the active inventory");
        }
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: stopInventory");
        }
        // A false return means the stop completed on this thread, so the completion runs now.
        // Otherwise it is kept and run from inventoryStateCallback when the reader reports the
        // stop.
        if (!Jni.InventoryStop(inventoryData)) {
            // Stop was processed by this thread so we know it worked.
            ugi.clearActiveInventory();
            sendStopToDelegate(UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK);
            if (completion != null) {
                completion.exec();
            }

        } else {
            // Stop call is pending so we'll store the completion handler until we know when the stop is successful
            stopInventoryCompletion = completion;
        }
        sendInventoryStateChangedNotification();
    }

    public void stopInventory() {
        stopInventory(null);
    }

    public void pauseInventory() {
        if (this != ugi.getActiveInventory()) {
            throw new IllegalStateException("pauseInventory() called when not the active inventory");
        }
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: pauseInventory");
        }
        Jni.InventoryStopTemporarily(inventoryData);
        sendInventoryStateChangedNotification();
    }

    public void resumeInventory() {
        resumeInventory((UgiRfidConfiguration) null);
    }

    public void resumeInventory(UgiInventoryDelegate newDelegate) {
        // The delegate is replaced before resuming, so callbacks after the resume go to the new
        // delegate.
        setDelegate(newDelegate);
        resumeInventory((UgiRfidConfiguration) null);
    }

    public void resumeInventory(UgiRfidConfiguration configuration) {
        if (this != ugi.getActiveInventory()) {
            throw new IllegalStateException("resumeInventory() called when not the active inventory");
        }
        Jni.InventoryRestartAfterTemporarilyStop(inventoryData, configuration);
        sendInventoryStateChangedNotification();
    }

    public void resumeInventory(UgiInventoryDelegate newDelegate, UgiRfidConfiguration configuration) {
        setDelegate(newDelegate);
        resumeInventory(configuration);
    }

    /** Called from JNI when the history comes around */
    void inventoryHistoryCallback(int numCurrentlyVisibleTags) {
        if (this == ugi.getActiveInventory() && respondsToHistoryInterval) {
            ((UgiInventoryDelegate.InventoryHistoryIntervalListener) delegate).inventoryHistoryInterval();
        }
    }

    /** Called from JNI when the inventory is started/stopped/etc. */
    void inventoryStateCallback(boolean starting, int completedResult, boolean stoppedTemporarily) {
        if (starting) {
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                Ugi.log("INVENTORY: reader started inventory");
            }
            if (respondsToDidStart) {
                ((UgiInventoryDelegate.InventoryDidStartListener) delegate).inventoryDidStart();
            }

        } else  {
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                Ugi.log("INVENTORY: reader stopped inventory");
            }

            // A result of 0 clears the active inventory unless it is only a temporary stop. 99
            // keeps it active. Any other value clears it.
            switch (completedResult) {
                case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK:
                    if (!stoppedTemporarily) ugi.clearActiveInventory();
                    break;

                case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION:
                    // Stopped temporarily: only notify if this is still the active inventory, and keep it active
                    if (this != ugi.getActiveInventory()) return;
                    break;

                default:
                    ugi.clearActiveInventory();
            }

            sendStopToDelegate(completedResult);

            // There should only be a completion block if the user called stopInventory()
            if (stopInventoryCompletion != null) {
                stopInventoryCompletion.exec();
                stopInventoryCompletion = null;
            }
        }
        sendInventoryStateChangedNotification();
    }

    /** Called from JNI */
    boolean inventoryFilterLowLevelCallback(byte[] epc) {
        // The result is false when this is not the active inventory or the delegate has no
        // low-level filter.
        return this == ugi.getActiveInventory() && respondsToFilterLowLevel && ((UgiInventoryDelegate.InventoryFilterLowLevelListener) delegate).inventoryFilterLowLevel(epc);
    }

    /** Called from JNI when the tag changes */
    void inventoryTagChangedCallback(boolean firstRead, boolean visibilityChanged, int numReads, byte[] rawEpc, byte[] tid, byte[] user, byte[] reserved, long firstReadTime, int totalReads, long mostRecentRead, double mostRecentRssiI, double mostRecentRssiQ, boolean isVisible, int[] readHistory, DetailedPerReadData[] detailedPerReadData, int[] hfTagData, String hfName, String hfShortDescription, String hfLongDescription) {
        if (this == ugi.getActiveInventory()) {
            UgiEpc epc = new UgiEpc(rawEpc);
            // Once the filter rejects an EPC, it stays ignored for the life of this inventory, and
            // the filter is not asked about it again.
            if (!ignoredEpcs.contains(epc)) {
                UgiTag tag = tagsByEpc.get(epc);
                if (tag != null) {
                    tag.update(tid, user, reserved, isVisible, totalReads, mostRecentRead, mostRecentRssiI, mostRecentRssiQ, readHistory);

                } else {
                    // See if we need to ignore it
                    if (respondsToFilter && ((UgiInventoryDelegate.InventoryFilterListener) delegate).inventoryFilter(epc)) {
                        ignoredEpcs.add(epc);

                    } else {
                        // Create this tag and update it with the current values
                        tag = new UgiTag(this, epc, tid, user, reserved, firstReadTime, hfTagData, hfName, hfShortDescription, hfLongDescription);
                        tag.update(tid, user, reserved, isVisible, totalReads, mostRecentRead, mostRecentRssiI, mostRecentRssiQ, readHistory);
                        tagsByEpc.put(epc, tag);
                    }
                }

                if (tag != null) { // We can be null if it was an ignored epc
                    // Log, Report, etc.
                    if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                        if (firstRead) Ugi.log("INVENTORY: first read: " + tag);
                        else if (visibilityChanged) {
                            if (tag.getTagReadState().isVisible()) Ugi.log("INVENTORY: visible again: " + tag);
                            else Ugi.log("INVENTORY: no longer visible: " + tag);
                        }
                        else if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY_DETAIL) != 0) Ugi.log("INVENTORY: tag changed, " + numReads + " finds: " + tag);
                    }
                    // The found callback fires only on the first read. Subsequent finds fire only
                    // for later reads that carry a non-zero read count. The changed callback fires
                    // only when visibility flipped, including on the first read.
                    if (respondsToTagFound && firstRead) ((UgiInventoryDelegate.InventoryTagFoundListener) delegate).inventoryTagFound(tag, detailedPerReadData);
                    if (respondsToTagSubsequentFinds && !firstRead && numReads != 0) ((UgiInventoryDelegate.InventoryTagSubsequentFindsListener) delegate).inventoryTagSubsequentFinds(tag, numReads, detailedPerReadData);
                    if (respondsToTagChanged && visibilityChanged) ((UgiInventoryDelegate.InventoryTagChangedListener) delegate).inventoryTagChanged(tag, isVisible);
                }
            }
        }
    }

    public static enum TagAccessReturnValues {
        OK,
        WRONG_PASSWORD,
        PASSWORD_REQUIRED,
        MEMORY_OVERRUN,
        TAG_NOT_FOUND,
        GENERAL_ERROR,
        INVENTORY_STOPPED,
        REQUIRES_AUTHENTICATION;
        /**
         * Index order here is the mapping from native integer result codes. Reordering the
         * constants or this table changes what every tag access callback reports.
         */
        private static final TagAccessReturnValues[] TABLE = {
                OK,
                WRONG_PASSWORD,
                PASSWORD_REQUIRED,
                MEMORY_OVERRUN,
                TAG_NOT_FOUND,
                GENERAL_ERROR,
                INVENTORY_STOPPED,
                REQUIRES_AUTHENTICATION
        };
    }

    public interface TagAccessCompletion {
        /** @param tag The tag that was accessd, may be null
         * @param result The result of the operation */
        void exec(UgiTag tag, TagAccessReturnValues result);
    }

    /**
     * These maps are static and keyed by EPC, so they are shared by all inventories. A second
     * operation on the same EPC before the first callback replaces the first completion, and only
     * the latest one is called.
     */
    private static final HashMap<UgiEpc, TagAccessCompletion> accessTagCompletions = new HashMap<UgiEpc, UgiInventory.TagAccessCompletion>();
    private static final HashMap<UgiEpc, TagReadCompletion> readTagCompletions = new HashMap<UgiEpc, UgiInventory.TagReadCompletion>();
    private static final HashMap<UgiEpc, TagCustomCommandCompletion> customCommandCompletions = new HashMap<UgiEpc, UgiInventory.TagCustomCommandCompletion>();
    /**
     * This is a single static slot, so a later changePower call replaces the completion of an
     * earlier one that has not reported back yet.
     */
    private static ChangePowerCompletion changePowerCompletion;

    /** Programs the tag by changing the EPC. The new EPC must be the same length as the old one in this version. */
    public void programTag(UgiEpc oldEpc, UgiEpc newEpc, int password, TagAccessCompletion completion) {
        if (oldEpc == null || newEpc == null) {
            throw new IllegalArgumentException("Must pass in valid oldEpc and newEpc values");
        }

        byte[] oldBytes = oldEpc.toBytes();
        byte[] newBytes = newEpc.toBytes();
        if (oldBytes.length != newBytes.length) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "oldEpc and newEpc EPC lengths must be the same (%d != %d)", oldBytes.length, newBytes.length));
        }
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: programming tag, changing EPC: " + oldEpc + " to " + newEpc);
        }
        if (completion != null) {
            // The completion is keyed by the old EPC, because the callback reports the old EPC and
            // looks it up under that key.
            accessTagCompletions.put(oldEpc, completion);
        }
        Jni.InventoryProgramTag(inventoryData, oldBytes, newBytes, password, this);
    }

    private static void callAccessCompletion(UgiEpc epc, UgiTag tag, TagAccessReturnValues result) {
        TagAccessCompletion completion = accessTagCompletions.remove(epc);
        if (completion != null) {
            completion.exec(tag, result);
        }
    }

    /** Called from JNI */
    void inventoryTagProgrammedCallback(byte[] oldRawEpc, byte[] newRawEpc, int resultInt) {
        // resultInt is used directly as an index into TABLE, so native result codes must match
        // TABLE's order. A value outside 0..7 throws ArrayIndexOutOfBoundsException.
        TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: tag programmed callback, result = " + result);
        }
        UgiEpc oldEpc = new UgiEpc(oldRawEpc);
        UgiTag tag = tagsByEpc.get(oldEpc);
        if (result == TagAccessReturnValues.OK) {
            // On success the tag is re-keyed under its new EPC. If this inventory never saw the
            // tag, nothing is added, and the completion receives a null tag.
            tagsByEpc.remove(oldEpc);
            UgiEpc newEpc = new UgiEpc(newRawEpc);
            // The tag may not have been seen by this inventory
            if (tag != null) {
                tag.changeEpc(newEpc);
                tagsByEpc.put(newEpc, tag);
            }

            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                Ugi.log("INVENTORY: tag programmed successfully: " + tag);
            }
        } else if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: tag programming failed: " + tag);
        }

        callAccessCompletion(oldEpc, tag, result);
    }

    public void writeTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank,
                         int offset, byte[] data, byte[] previousData,
                         int password, TagAccessCompletion completion) {
        if (data == null) {
            Ugi.log("ERROR: null data passed to writeTag");
            // A null data array is answered right away with GENERAL_ERROR and a null tag, and the
            // reader is never called.
            if (completion != null) {
                completion.exec(null, TagAccessReturnValues.GENERAL_ERROR);
            }
            return;
        }
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: writing tag: " + epc + ", memory bank: " + memoryBank
                    + ", offset: " + offset
                    + ", bytes: " + Util.byteArrayToString(data));
        }
        if (previousData != null && previousData.length != data.length) {
            Ugi.log("ERROR: writeTag called with previousData.length != data.length");
            // If previousData does not match data in length, it is dropped and the write goes
            // ahead without it.
            previousData = null;
        }
        if (completion != null) {
            accessTagCompletions.put(epc, completion);
        }
        Jni.InventoryWriteTag(inventoryData, epc.toBytes(), memoryBank.getInternalCode(), offset, data, previousData, password, this);
    }

    /** Called from JNI */
    void inventoryTagAccessedCallback(byte[] rawEpc, int resultInt) {
        TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
        // Access results are delivered only while this is the active inventory. Otherwise the
        // callback does nothing, and the stored completion is neither called nor removed.
        if (this == ugi.getActiveInventory()) {
            UgiEpc epc = new UgiEpc(rawEpc);
            UgiTag tag = tagsByEpc.get(epc);

            if (result == TagAccessReturnValues.OK) {
                if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                    Ugi.log("INVENTORY: tag written successfully: " + tag);
                }
            } else if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                Ugi.log("INVENTORY: tag writing failed: " + tag);
            }

            callAccessCompletion(epc, tag, result);
        }
    }

    public void setTagAccessPassword(UgiEpc epc, int currentPassword, int newPassword, TagAccessCompletion completion) {
        // The password is written big-endian. For example, 0x12345678 becomes {0x12, 0x34, 0x56,
        // 0x78}. The access password goes at offset 4 of the reserved bank, after the 4-byte kill
        // password that setTagKillPassword writes at offset 0.
        byte[] data = { (byte)(newPassword >> 24), (byte)(newPassword >> 16), (byte)(newPassword >> 8), (byte)newPassword };
        writeTag(epc, UgiRfidConfiguration.MemoryBank.Reserved, 4, data, null, currentPassword, completion);
    }

    public void setTagKillPassword(UgiEpc epc, int currentPassword, int killPassword, TagAccessCompletion completion) {
        byte[] data = { (byte)(killPassword >> 24), (byte)(killPassword >> 16), (byte)(killPassword >> 8), (byte)killPassword };
        writeTag(epc, UgiRfidConfiguration.MemoryBank.Reserved, 0, data, null, currentPassword, completion);
    }

    /** Bit offsets and values for building the maskAndAction argument of lockUnlockTag(). */
    public static class LockUnlockMaskAndAction {
        /**
         * Action fields occupy bits 0-9 and mask fields bits 10-19, two bits per category. For
         * example, EPC permanently not writable with that change applied is
         * (ACTION_PERMANENTLY_NOT_WRITABLE << EPC_ACTION_BIT_OFFSET) |
         * (MASK_CHANGE_WRITABLE_AND_PERMALOCK << EPC_MASK_BIT_OFFSET) = 48 + 49152 = 49200.
         */
        public static final int EPC_ACTION_BIT_OFFSET = 4;
        public static final int USER_ACTION_BIT_OFFSET = 0;
        public static final int TID_ACTION_BIT_OFFSET = 2;
        public static final int KILL_PASSWORD_ACTION_BIT_OFFSET = 8;
        public static final int ACCESS_PASSWORD_ACTION_BIT_OFFSET = 6;

        public static final int EPC_MASK_BIT_OFFSET = 14;
        public static final int USER_MASK_BIT_OFFSET = 10;
        public static final int TID_MASK_BIT_OFFSET = 12;
        public static final int KILL_PASSWORD_MASK_BIT_OFFSET = 18;
        public static final int ACCESS_PASSWORD_MASK_BIT_OFFSET = 16;

        public static final int ACTION_WRITABLE = 0;
        public static final int ACTION_PERMANENTLY_WRITABLE = 1;
        public static final int ACTION_WRITE_RESTRICTED = 2;
        public static final int ACTION_PERMANENTLY_NOT_WRITABLE = 3;

        public static final int MASK_CHANGE_NONE = 0;
        public static final int MASK_CHANGE_PERMALOCK = 1;
        public static final int MASK_CHANGE_WRITABLE = 2;
        public static final int MASK_CHANGE_WRITABLE_AND_PERMALOCK = 3;
    }

    /** Lock or unlock the specified tag with the specified password.
     * <p>
     * @param epc The EPC of the tag to lock or unlock
     * @param maskAndAction is a 20-bit value consisting of 2 bits for each lock category (epc, tid, user, access, kill) and 2 bits for each mask change (epc, tid, user, access, kill). See LockUnlockMaskAndAction.
     * @param password The access password for the tag
     * @param completion An optional completion block that will be called when the operation completes
     */
    public void lockUnlockTag(UgiEpc epc, int maskAndAction, int password, final TagAccessCompletion completion) {
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: locking/unlocking tag: " + epc + ", maskAndAction: " + maskAndAction);
        }
        if (completion != null) {
            accessTagCompletions.put(epc, completion);
        }
        Jni.InventoryLockUnlockTag(inventoryData, epc.toBytes(), maskAndAction, password, this);
    }

    /** Kill the specified tag *forever*.
     * <p>
     * @param epc The EPC of the tag to kill
     * @param password The kill password for the tag
     * @param completion An optional completion block that will be called when the tag is killed.
     */
    public void killTag(UgiEpc epc, int password, TagAccessCompletion completion) {
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: kill tag: " + epc);
        }
        if (completion != null) {
            accessTagCompletions.put(epc, completion);
        }
        Jni.InventoryKillTag(inventoryData, epc.toBytes(), password, this);
    }

    public interface TagReadCompletion {
        /** Completion block that will be called when a read operation completes.*/
        void exec(UgiTag tag, byte[] data, TagAccessReturnValues result);
    }

    /** Read data from the specified tag.
     * <p>
     * @param epc The EPC of the tag to read
     * @param memoryBank The memory bank to read from.
     * @param offset The offset from the start of the memory bank to start reading.
     * @param minNumBytes The minimum number of bytes required.
     * @param maxNumBytes The maximum number of bytes required.
     * @param completion Completion Block that will be called when the read operation completes (or fails) */
    public void readTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, int minNumBytes, int maxNumBytes, TagReadCompletion completion) {
        readTag(epc, memoryBank, offset, minNumBytes, maxNumBytes, NO_PASSWORD, completion);
    }

    public void readTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, int minNumBytes, int maxNumBytes, int password, TagReadCompletion completion) {
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: reading tag: " + epc + ", memoryBank: " + memoryBank + ", offset: " + offset + ", numBytes: " + minNumBytes + "-" + maxNumBytes);
        }
        // The completion is stored even when it is null. In that case the callback's remove
        // returns null and nothing is called.
        readTagCompletions.put(epc, completion);
        Jni.InventoryReadTag(inventoryData, epc.toBytes(), memoryBank.getInternalCode(), offset, minNumBytes, maxNumBytes, password, this);
    }

    /** Called from JNI */
    void inventoryTagReadCallback(byte[] rawEpc, byte[] data, int resultInt) {
        TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
        UgiEpc epc = new UgiEpc(rawEpc);
        UgiTag tag = tagsByEpc.get(epc);
        if (result == TagAccessReturnValues.OK) {
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                Ugi.log("INVENTORY: tag read successfully: " + tag);
            }
        } else if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: tag read failed: " + tag + " -- " + UgiUiUtil.getTagAccessErrorMessage(result));
        }
        TagReadCompletion completion = readTagCompletions.remove(epc);
        if (completion != null) {
            completion.exec(tag, data, result);
        }
    }

    public interface TagCustomCommandCompletion {
        /** Completion block that will be called when a custom command operation completes.*/
        void exec(UgiTag tag, boolean headerBit, byte[] response, TagAccessReturnValues result);
    }

    /** Send a custom command to a Tag.
     *
     * @param epc The tag to send the command to
     * @param command A byte array containing the command to send
     * @param commandBits The number of bits to send from the command byte array
     * @param responseBitLengthNoHeaderBit The number of bits to receive if no header bit is present
     * @param responseBitLengthWithHeaderBit The number of bits to receive if the header bit is set
     * @param receiveTimeoutUsec The timeout to wait for the response, in microseconds.
     * @param completion The completion block to call
     */
    public void customCommandToTag(UgiEpc epc, byte[] command, int commandBits, int responseBitLengthNoHeaderBit, int responseBitLengthWithHeaderBit, int receiveTimeoutUsec, final TagCustomCommandCompletion completion) {
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: custom command to tag: " + epc + ", " + commandBits
                    + " command bits: " + Util.byteArrayToString(command)
                    + ", respNoHdr: " + responseBitLengthNoHeaderBit +
                    ", respWithHdr: " + responseBitLengthWithHeaderBit
                    + ", timeout: " + receiveTimeoutUsec
            );
        }
        customCommandCompletions.put(epc, completion);
        Jni.InventoryCustomCommandTag(inventoryData, epc.toBytes(), commandBits, command, responseBitLengthNoHeaderBit, responseBitLengthWithHeaderBit, receiveTimeoutUsec, this);
    }

    /** Called from JNI */
    void inventoryCustomCommandCallback(byte[] rawEpc, boolean headerBit, byte[] response, int resultInt) {
        TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
        UgiEpc epc = new UgiEpc(rawEpc);
        UgiTag tag = tagsByEpc.get(epc);
        if (result == TagAccessReturnValues.OK) {
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                Ugi.log("INVENTORY: tag custom command sucess: " + tag);
            }
        } else if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: tag custom command failed: " + tag);
        }
        TagCustomCommandCompletion completion = customCommandCompletions.remove(epc);
        if (completion != null) {
            completion.exec(tag, headerBit, response, result);
        }
    }

    public interface ChangePowerCompletion {
        void exec(boolean success);
    }

    /** Temporarily change the power of the RFID reader while an inventory is running.
     * On success the inventory's configuration is replaced by the one reported back.
     * <p>
     * @param initialPowerLevel The power level to start with
     * @param minPowerLevel The minimum power level to use while running an inventory
     * @param maxPowerLevel The maximum power level to use while running an inventory
     * @param completion An optional completion block to be called with whether the change succeeded
    */
    public void changePower(double initialPowerLevel, double minPowerLevel, double maxPowerLevel, ChangePowerCompletion completion) {
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: change power: " + initialPowerLevel + '/' + minPowerLevel + '/' + maxPowerLevel);
        }
        changePowerCompletion = completion;
        // The result arrives later through inventoryChangePower, on the completion held in the
        // static slot.
        Jni.CallInventoryChangePower(inventoryData, initialPowerLevel, minPowerLevel, maxPowerLevel, this);
    }

    /** called from JNI */
    void inventoryChangePower(UgiRfidConfiguration config) {
        if (changePowerCompletion != null) {
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                Ugi.log("INVENTORY: change power, success = " + (config != null));
            }
            // A null configuration means the change failed. The previous configuration is then
            // kept, and the completion receives false.
            if (config != null) {
                configuration = config;
            }
            changePowerCompletion.exec(config != null);
        }
    }

    public interface GetBatteryInfoCompletion {
        void exec(Ugi.BatteryInfo info);
    }

    public void getBatteryInfo(GetBatteryInfoCompletion completion) {
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: get battery");
        }
        Jni.InventoryGetBatteryInfo(inventoryData, completion);
    }

    public interface StopInventoryCompletion {
        void exec();
    }
}
