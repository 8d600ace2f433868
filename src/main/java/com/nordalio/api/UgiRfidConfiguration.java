package com.nordalio.api;

/**
 * How an inventory is configured. An app gets one for an inventory type with
 * {@link #forInventoryType(int)}, may change its fields, and passes it to Ugi.startInventory.
 */
public class UgiRfidConfiguration {

    /**
     * Tag memory banks. The order is the native code of each bank, so values() is indexed by
     * those codes.
     */
    public enum MemoryBank {
        /**
         * Each value's ordinal is its native code (Reserved 0, Epc 1, Tid 2, User 3): reordering
         * or inserting values changes the codes.
         */
        Reserved, Epc, Tid, User;

        public int getInternalCode() { return ordinal(); }
    }

    /**
     * Sounds the reader makes while the inventory runs.
     */
    public enum SoundTypes {
        /**
         * Codes are set explicitly, so the order here does not matter to fromInt.
         */
        None(0), GeigerCounter(1), FirstFind(2);

        final int value;

        SoundTypes(int value) { this.value = value; }

        /**
         * An unknown code gives None.
         */
        static SoundTypes fromInt(int value) {
            for (SoundTypes t : values()) if (t.value == value) return t;
            return None;
        }
    }

    /**
     * How power is ramped while looking for a single tag.
     */
    public enum SingleFindRampPowerModes {
        None(0), RampUp(1), RampDown(2);

        private final int internalCode;

        SingleFindRampPowerModes(int internalCode) { this.internalCode = internalCode; }

        public int getInternalCode() { return internalCode; }

        /**
         * An unknown code gives None.
         */
        static SingleFindRampPowerModes fromInt(int code) {
            for (SingleFindRampPowerModes m : values()) if (m.internalCode == code) return m;
            return None;
        }
    }

    public double initialPowerLevel;
    public double minPowerLevel;
    public double maxPowerLevel;
    public int initialQValue;
    public int minQValue;
    public int maxQValue;
    public int session;
    public int roundsWithNoFindsToToggleAB;
    public int sensitivity;
    public double powerLevelWrite;
    public int sensitivityWrite;
    public boolean setListenBeforeTalk;
    public boolean listenBeforeTalk;
    public int maxRoundsPerSecond;
    public int minTidBytes;
    public int maxTidBytes;
    public int minUserBytes;
    public int maxUserBytes;
    public int minReservedBytes;
    public int maxReservedBytes;
    public boolean continual;
    public boolean reportRssi;
    public boolean detailedPerReadData;
    public boolean reportSubsequentFinds;
    public boolean forceTari25;
    public boolean delayAfterSelect;
    public SoundTypes soundType;
    public double volume;
    public boolean useLocalSoundIfPossible;
    public int historyIntervalMSec;
    public int historyDepth;
    /**
     * Null for no select. A selectMaskBitLength of 0 or less uses every bit of the mask.
     */
    public byte[] selectMask;
    /**
     * For example, with 0 here a 12-byte mask selects on all 96 bits.
     */
    public int selectMaskBitLength;
    public int selectOffset;
    public MemoryBank selectBank;
    public int detailedPerReadNumReads;
    public MemoryBank detailedPerReadMemoryBank1;
    public int detailedPerReadWordOffset1;
    public MemoryBank detailedPerReadMemoryBank2;
    public int detailedPerReadWordOffset2;
    public boolean singleFindMode;
    public boolean singleFindContinueInventory;
    public SingleFindRampPowerModes singleFindRampPowerMode;
    public boolean hf;
    public boolean hfInventoryISO15693;
    public boolean hfInventoryISO14443A;
    public boolean hfInventoryTopaz;
    public boolean hfInventoryFelica;
    public boolean hfIso15693use16slots;

    /**
     * Package-private: apps get a configuration only through forInventoryType.
     */
    UgiRfidConfiguration() { }

    /**
     * Names of the inventory types the reader library knows. A name's index is its type for
     * forInventoryType.
     */
    public static String[] getInventoryTypeNames() {
        // The library's count sets the length, so every index below it is a valid type.
        String[] names = new String[Jni.RfidConfigurationGetNumInventoryTypes()];
        for (int i = 0; i < names.length; i++) names[i] = Jni.RfidConfigurationGetInventoryTypeName(i);
        return names;
    }

    /**
     * A new configuration holding the library's values for the given inventory type.
     */
    public static UgiRfidConfiguration forInventoryType(int type) {
        return Jni.rfidConfigurationFromInventoryType(type);
    }
}
