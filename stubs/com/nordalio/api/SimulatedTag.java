package com.nordalio.api;

/*
 * Stand-in for one UHF tag in the field of the simulated reader (see SimulatedReader): its
 * memory banks, passwords and lock state, answering reads, writes, locks and kills as a Gen2 tag
 * does. Result codes are those of UgiInventory.TagAccessReturnValues.
 */

import java.util.HashMap;
import java.util.Map;

public class SimulatedTag {
    static final int OK = 0, WRONG_PASSWORD = 1, PASSWORD_REQUIRED = 2, MEMORY_OVERRUN = 3,
            TAG_NOT_FOUND = 4, GENERAL_ERROR = 5, INVENTORY_STOPPED = 6;
    /** Memory bank numbers, as UgiRfidConfiguration.MemoryBank's internal codes. */
    static final int RESERVED = 0, EPC = 1, TID = 2, USER = 3;

    /** Lock state of a category; the ordinal is the lock action (UgiInventory.LockUnlockMaskAndAction). */
    public enum Lock { writable, permanentlyWritable, writeRestricted, permanentlyNotWritable }
    /** Lock categories in the order of their action bits from bit 0: user, tid, epc, access, kill. */
    private static final String[] CATEGORIES = { "user", "tid", "epc", "access", "kill" };

    // From the data file: "epc", "tid", "user", "reserved" (hex), "rssi", "inField", "killed", "locks"
    /** The EPC as loaded; the tag's current EPC is in its EPC memory (getEpc). */
    private byte[] epc;
    public byte[] tid;
    public byte[] user;
    /** Kill password (bytes 0-3), access password (bytes 4-7), then any further words. */
    public byte[] reserved;
    /** Mean RSSI of the tag's replies, in dBm. */
    public double rssi;
    /** Whether the tag is in the reader's field; a run may move it in and out. */
    public volatile boolean inField;
    public volatile boolean killed;
    /** Lock state by category ("epc", "tid", "user", "access", "kill"); absent ones are writable. */
    public Map<String, Lock> locks = new HashMap<String, Lock>();

    /** EPC memory: stored CRC, PC word, then the EPC. */
    private byte[] epcBank;

    void afterLoad() {
        if (reserved == null) reserved = new byte[8];
        if (tid == null) tid = new byte[0];
        if (user == null) user = new byte[0];
        epcBank = new byte[4 + epc.length];
        int pc = (epc.length / 2) << 11;
        epcBank[2] = (byte)(pc >> 8);
        epcBank[3] = (byte)pc;
        System.arraycopy(epc, 0, epcBank, 4, epc.length);
        updateCrc();
    }

    public synchronized byte[] getEpc() {
        int length = Math.min(((epcBank[2] & 0xff) >> 3) * 2, epcBank.length - 4);
        byte[] result = new byte[length];
        System.arraycopy(epcBank, 4, result, 0, length);
        return result;
    }

    private byte[] bank(int bank) {
        switch (bank) {
            case RESERVED: return reserved;
            case EPC: return epcBank;
            case TID: return tid;
            case USER: return user;
            default: return null;
        }
    }

    private Lock lock(String category) {
        Lock lock = locks.get(category);
        return (lock != null) ? lock : Lock.writable;
    }

    private int password(int offset) {
        return ((reserved[offset] & 0xff) << 24) | ((reserved[offset + 1] & 0xff) << 16) | ((reserved[offset + 2] & 0xff) << 8) | (reserved[offset + 3] & 0xff);
    }

    /**
     * Gen2 access with the given password: OK when the tag is then secured, PASSWORD_REQUIRED
     * when it stays open (no password given to a tag that has one), WRONG_PASSWORD on a mismatch.
     */
    private int access(int password) {
        int accessPassword = password(4);
        if (password == 0) return (accessPassword == 0) ? OK : PASSWORD_REQUIRED;
        return (password == accessPassword) ? OK : WRONG_PASSWORD;
    }

    /** Whether a category may be written (or, for the passwords, read) in the given access state. */
    private int permits(String category, int access) {
        switch (lock(category)) {
            case writeRestricted: return (access == OK) ? OK : PASSWORD_REQUIRED;
            case permanentlyNotWritable: return GENERAL_ERROR;
            default: return OK;
        }
    }

    /** The categories a range of a bank falls in: the passwords of reserved memory, else the bank's own. */
    private int permitsRange(int bank, int offset, int length, int access) {
        if (bank != RESERVED) return permits(CATEGORIES[bank == EPC ? 2 : bank == TID ? 1 : 0], access);
        int result = OK;
        if (offset < 4 && length > 0) result = permits("kill", access);
        if (result == OK && offset < 8 && offset + length > 4) result = permits("access", access);
        return result;
    }

    /**
     * Neither read nor write checks killed in this stub, unlike a Gen2 tag, which never replies to
     * any command once it has been killed.
     */
    public synchronized int read(int bank, int offset, int minBytes, int maxBytes, int password, byte[][] data) {
        int access = access(password);
        if (access == WRONG_PASSWORD) return access;
        byte[] memory = bank(bank);
        if (memory == null) return GENERAL_ERROR;
        int length = Math.min(maxBytes, memory.length - offset);
        if (offset < 0 || length < minBytes) return MEMORY_OVERRUN;
        int permitted = (bank == RESERVED) ? permitsRange(bank, offset, length, access) : OK;
        if (permitted != OK) return permitted;
        data[0] = new byte[length];
        System.arraycopy(memory, offset, data[0], 0, length);
        return OK;
    }

    public synchronized int write(int bank, int offset, byte[] data, int password) {
        int access = access(password);
        if (access == WRONG_PASSWORD) return access;
        byte[] memory = bank(bank);
        if (memory == null) return GENERAL_ERROR;
        if (offset < 0 || offset + data.length > memory.length) return MEMORY_OVERRUN;
        int permitted = permitsRange(bank, offset, data.length, access);
        if (permitted != OK) return permitted;
        System.arraycopy(data, 0, memory, offset, data.length);
        if (bank == EPC) updateCrc();
        return OK;
    }

    /** Writes a new EPC of the same length as the current one. */
    public int program(byte[] newEpc, int password) {
        return write(EPC, 4, newEpc, password);
    }

    /** Applies a lock command: 2 action bits and 2 mask bits per category (UgiInventory.LockUnlockMaskAndAction). */
    public synchronized int lock(int maskAndAction, int password) {
        int access = access(password);
        if (access != OK) return access;
        Map<String, Lock> changed = new HashMap<String, Lock>(locks);
        for (int i = 0; i < CATEGORIES.length; i++) {
            int mask = (maskAndAction >> (10 + 2 * i)) & 3;
            int action = (maskAndAction >> (2 * i)) & 3;
            int current = lock(CATEGORIES[i]).ordinal();
            int wanted = (current & ~mask) | (action & mask);
            // A permalocked category keeps its state for ever.
            if (wanted != current && (current == Lock.permanentlyWritable.ordinal() || current == Lock.permanentlyNotWritable.ordinal())) return GENERAL_ERROR;
            changed.put(CATEGORIES[i], Lock.values()[wanted]);
        }
        locks = changed;
        return OK;
    }

    /** A tag whose kill password is zero does not obey a kill. */
    public synchronized int kill(int password) {
        int killPassword = password(0);
        if (killPassword == 0) return PASSWORD_REQUIRED;
        if (password != killPassword) return WRONG_PASSWORD;
        killed = true;
        return OK;
    }

    /** The first bytes of a bank that an inventory round reads with the tag open, or null when it can't. */
    synchronized byte[] inventoryRead(int bank, int minBytes, int maxBytes) {
        byte[][] data = new byte[1][];
        return (maxBytes > 0 && read(bank, 0, minBytes, maxBytes, 0, data) == OK) ? data[0] : null;
    }

    /** One word of a bank, as a detailed per-read data value; 0 past the bank's end. */
    synchronized int word(int bank, int wordOffset) {
        byte[] memory = bank(bank);
        if (memory == null || wordOffset < 0 || 2 * wordOffset + 2 > memory.length) return 0;
        return ((memory[2 * wordOffset] & 0xff) << 8) | (memory[2 * wordOffset + 1] & 0xff);
    }

    /** Gen2 Select: whether the bits of a bank from bitOffset equal the mask's first bitLength bits. */
    synchronized boolean matches(int bank, int bitOffset, int bitLength, byte[] mask) {
        byte[] memory = bank(bank);
        if (memory == null || bitOffset < 0 || bitOffset + bitLength > memory.length * 8) return false;
        for (int i = 0; i < bitLength; i++) {
            int bit = bitOffset + i;
            if (((memory[bit / 8] >> (7 - bit % 8)) & 1) != ((mask[i / 8] >> (7 - i % 8)) & 1)) return false;
        }
        return true;
    }

    /** Stored CRC-16 over the PC word and the EPC (preset 0xFFFF, polynomial 0x1021, complemented). */
    private void updateCrc() {
        int crc = 0xffff;
        for (int i = 2; i < epcBank.length; i++) {
            crc ^= (epcBank[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : (crc << 1);
        }
        crc = ~crc;
        epcBank[0] = (byte)(crc >> 8);
        epcBank[1] = (byte)crc;
    }
}
