package com.nordalio.api;

/*
 * Stand-in for one inventory run by the SDK's native library on the simulated reader (see
 * ShadowJni): inventory rounds over the tags in the field, filtered by the seek or ignore list,
 * the select mask and the low-level filter, reported through Jni's callbacks with the bytes,
 * RSSI, read counts, history and per-read data that the configuration asks for.
 * The configuration is the array of Jni.rfidConfigurationToArray.
 */

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class SimulatedInventory {
    /** A tag not read for this long is no longer visible. */
    static final long VISIBILITY_TIMEOUT_MSEC = 1000;
    /** Rounds per second when the configuration sets no maximum. */
    static final int DEFAULT_ROUNDS_PER_SECOND = 20;

    /** What one inventory knows of one tag. */
    private static class TagState {
        boolean ignored;
        boolean reported;
        boolean visible;
        long firstRead;
        long lastRead;
        int totalReads;
        int readsSinceReport;
        final List<Long> readTimes = new ArrayList<Long>();
        final List<double[]> detailsSinceReport = new ArrayList<double[]>();
    }

    final long handle;
    final Object callbackObject;
    private double[] config;
    private final List<byte[]> epcs;
    private final boolean epcsAreIgnoreList;
    private final boolean respondsToFilterLowLevel;
    private final boolean respondsToHistoryInterval;
    private final Map<SimulatedTag, TagState> states = new IdentityHashMap<SimulatedTag, TagState>();
    private final Random random = new Random();

    volatile boolean paused;
    /** Stopped for a lost connection, to go on when the reader is back. */
    volatile boolean suspended;
    volatile boolean stopped;
    volatile int rounds;
    private long nextHistory;

    SimulatedInventory(long handle, int[] epcLengths, byte[] rawBytes, boolean epcsAreIgnoreList, double[] config, boolean respondsToFilterLowLevel, boolean respondsToHistoryInterval, Object callbackObject) {
        this.handle = handle;
        this.config = config;
        this.epcsAreIgnoreList = epcsAreIgnoreList;
        this.respondsToFilterLowLevel = respondsToFilterLowLevel;
        this.respondsToHistoryInterval = respondsToHistoryInterval;
        this.callbackObject = callbackObject;
        if (epcLengths == null) epcs = null;
        else {
            epcs = new ArrayList<byte[]>();
            int index = 0;
            for (int length : epcLengths) {
                epcs.add(Arrays.copyOfRange(rawBytes, index, index + length));
                index += length;
            }
        }
    }

    boolean isRunning() {
        return !stopped && !paused && !suspended;
    }

    long roundPeriodMsec() {
        int roundsPerSecond = (int)config[13];
        return 1000 / ((roundsPerSecond > 0) ? roundsPerSecond : DEFAULT_ROUNDS_PER_SECOND);
    }

    void setConfiguration(double[] newConfig) {
        if (newConfig != null) config = newConfig;
    }

    void setPowerLevels(double initial, double min, double max) {
        config[0] = initial;
        config[1] = min;
        config[2] = max;
    }

    private boolean listed(byte[] epc) {
        if (epcs == null) return true;
        boolean found = false;
        for (byte[] e : epcs) if (Arrays.equals(e, epc)) found = true;
        return found != epcsAreIgnoreList;
    }

    private boolean selected(SimulatedTag tag) {
        if (config[47] == 0) return true;
        int bitLength = (int)config[30];
        byte[] mask = new byte[config.length - 48];
        for (int i = 0; i < mask.length; i++) mask[i] = (byte)config[48 + i];
        return tag.matches((int)config[32], (int)config[31], bitLength, mask);
    }

    /** One inventory round at time now, on the core's thread. */
    void round(SimulatedReader reader, long now) {
        if (!isRunning()) return;
        rounds++;
        int[] frequencies = reader.region.frequencies;
        int frequency = (frequencies != null && frequencies.length > 0) ? frequencies[rounds % frequencies.length] : 0;
        for (SimulatedTag tag : reader.tags) {
            if (!tag.inField || tag.killed || !selected(tag)) continue;
            byte[] epc = tag.getEpc();
            if (!listed(epc)) continue;
            TagState state = states.get(tag);
            if (state == null) {
                state = new TagState();
                state.ignored = respondsToFilterLowLevel && Jni.filterLowLevelCallback(epc, callbackObject);
                state.firstRead = now;
                states.put(tag, state);
            }
            if (state.ignored) continue;
            state.totalReads++;
            state.readsSinceReport++;
            state.lastRead = now;
            state.readTimes.add(now);
            if (config[22] != 0) {
                int numReads = (int)config[33];
                state.detailsSinceReport.add(new double[] { now, frequency, rssi(tag), rssi(tag),
                        (numReads >= 1) ? tag.word((int)config[34], (int)config[35]) : 0,
                        (numReads >= 2) ? tag.word((int)config[36], (int)config[37]) : 0 });
            }
        }

        boolean historyDue = config[28] > 0 && now >= nextHistory;
        int numVisible = 0;
        for (Map.Entry<SimulatedTag, TagState> entry : states.entrySet()) {
            TagState state = entry.getValue();
            if (state.ignored) continue;
            boolean readNow = (state.lastRead == now);
            boolean visible = (now - state.lastRead) < VISIBILITY_TIMEOUT_MSEC;
            if (visible) numVisible++;
            if (!state.reported) report(entry.getKey(), state, true, true, true, now);
            else if (visible != state.visible) report(entry.getKey(), state, false, true, visible, now);
            else if (state.readsSinceReport > 0 && ((readNow && config[23] != 0) || historyDue)) report(entry.getKey(), state, false, false, visible, now);
        }
        if (historyDue) {
            nextHistory = now + (long)config[28];
            if (respondsToHistoryInterval) Jni.historyCallback(numVisible, callbackObject);
        }
    }

    private double rssi(SimulatedTag tag) {
        return (config[21] != 0) ? tag.rssi + random.nextGaussian() : 0;
    }

    private void report(SimulatedTag tag, TagState state, boolean firstRead, boolean visibilityChanged, boolean visible, long now) {
        state.reported = true;
        state.visible = visible;
        double[] details = null;
        if (config[22] != 0) {
            details = new double[6 * state.detailsSinceReport.size()];
            for (int i = 0; i < state.detailsSinceReport.size(); i++) System.arraycopy(state.detailsSinceReport.get(i), 0, details, 6 * i, 6);
        }
        Jni.tagChangedCallback(firstRead, visibilityChanged, state.readsSinceReport, tag.getEpc(),
                tag.inventoryRead(SimulatedTag.TID, (int)config[14], (int)config[15]),
                tag.inventoryRead(SimulatedTag.USER, (int)config[16], (int)config[17]),
                tag.inventoryRead(SimulatedTag.RESERVED, (int)config[18], (int)config[19]),
                state.firstRead, state.totalReads, state.lastRead, rssi(tag), rssi(tag), visible,
                readHistory(state, now), details, null, null, null, null, callbackObject);
        state.readsSinceReport = 0;
        state.detailsSinceReport.clear();
    }

    /** Reads per history interval, the oldest interval first; null when the configuration keeps no history. */
    private int[] readHistory(TagState state, long now) {
        long interval = (long)config[28];
        int depth = (int)config[29];
        if (interval <= 0 || depth <= 0) {
            state.readTimes.clear();
            return null;
        }
        int[] history = new int[depth];
        state.readTimes.removeIf(time -> (now - time) / interval >= depth);
        for (long time : state.readTimes) history[depth - 1 - (int)((now - time) / interval)]++;
        return history;
    }
}
