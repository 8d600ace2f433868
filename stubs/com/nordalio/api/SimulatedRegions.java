package com.nordalio.api;

/*
 * Stand-in for the region settings and the antenna of the reader behind the SDK's native library
 * (see ShadowJni): the regions its core knows, the region it is set to, whether the user has set
 * it, and the antenna tuning for the region's frequencies. Read from the same data file as
 * SimulatedReader ("regionTable", "userHasSetRegion", "enforceRegionSetting", "userCanSetRegion",
 * "antenna"). Regions travel in the layout of Jni.getRegionValues, frequencies in kHz; the
 * reader's region (SimulatedReader.region) follows every change, its frequencies in Hz.
 */

import java.util.ArrayList;
import java.util.List;

public class SimulatedRegions {
    /** A region the core knows; "region" is its index, that of the SDK's region names (Ugi.REGION_NAME_RESOURCE_IDS). */
    public static class Region extends Ugi.RegionEntry {
        public String countryCode;

        /** In Jni.getRegionValues' layout: 11 header values, then the frequencies. */
        int[] values() {
            int[] header = { region, revisionNumber, frequencyBand, maxTimePerFrequency, minMsPerInventoryRound,
                    listenBeforeTalkDefault ? 1 : 0, listenBeforeTalkAllowOverride ? 1 : 0, listenBeforeTalkMS,
                    listenBeforeTalkThreshhold, maxPower, frequencies.length };
            int[] values = new int[header.length + frequencies.length];
            System.arraycopy(header, 0, values, 0, header.length);
            System.arraycopy(frequencies, 0, values, header.length, frequencies.length);
            return values;
        }
    }

    /** The antenna: tuned, it reflects more power the farther a frequency is from its resonance. */
    public static class Antenna {
        public int resonanceKHz;
        public int bandwidthKHz;
    }

    /** The range of the reader's radio, in kHz. */
    static final int MIN_FREQUENCY_KHZ = 860000, MAX_FREQUENCY_KHZ = 960000;
    static final long TUNE_STEP_MSEC = 10;

    public List<Region> regionTable = new ArrayList<Region>();
    public boolean userHasSetRegion;
    public boolean enforceRegionSetting;
    /** Whether the reader's firmware lets the user set its region. */
    public boolean userCanSetRegion;
    public Antenna antenna = new Antenna();

    /** The region set, in Jni.getRegionValues' layout; from the reader's region until one is set. */
    private int[] current;
    /** The tuning for the current region's frequencies, five values each (as Ugi.getDetailedAntennaTuning reads them), or null. */
    private int[] tuning;
    volatile boolean cancelTuning;

    static SimulatedRegions load() {
        return SimulatedSettings.read(SimulatedRegions.class);
    }

    Region region(int index) {
        for (Region region : regionTable) if (region.region == index) return region;
        return null;
    }

    int indexForName(String name) {
        for (Region region : regionTable) if (region.name.equals(name)) return region.region;
        return -1;
    }

    synchronized int[] current(SimulatedReader reader) {
        if (current == null) {
            Region region = region(reader.region.index);
            if (region != null) current = region.values();
            else {
                Region fromReader = new Region();
                fromReader.region = reader.region.index;
                fromReader.maxPower = (int)reader.maxPower;
                fromReader.frequencies = new int[reader.region.frequencies.length];
                for (int i = 0; i < fromReader.frequencies.length; i++) fromReader.frequencies[i] = reader.region.frequencies[i] / 1000;
                current = fromReader.values();
            }
        }
        return current;
    }

    /** The region's values, or null for a region the core does not know. */
    int[] data(int index, SimulatedReader reader) {
        int[] values = current(reader);
        if (values[0] == index) return values.clone();
        Region region = region(index);
        return (region != null) ? region.values() : null;
    }

    /** Whether the reader can use the entry: its frequencies within the radio's range, its power within the reader's. */
    boolean valid(int[] values, SimulatedReader reader) {
        if (values == null || values.length < 11 || values[10] <= 0 || values.length != 11 + values[10]) return false;
        if (values[3] <= 0 || values[7] < 0 || values[9] <= 0 || values[9] > reader.maxPower) return false;
        for (int i = 11; i < values.length; i++) if (values[i] < MIN_FREQUENCY_KHZ || values[i] > MAX_FREQUENCY_KHZ) return false;
        return true;
    }

    /** Sets the reader to the region; its antenna needs tuning again. */
    synchronized boolean set(int[] values, SimulatedReader reader) {
        if (!valid(values, reader)) return false;
        current = values.clone();
        tuning = null;
        Region known = region(values[0]);
        SimulatedReader.Region region = new SimulatedReader.Region();
        region.index = values[0];
        region.name = (known != null) ? known.name : "Region " + values[0];
        region.frequencies = new int[values[10]];
        for (int i = 0; i < values[10]; i++) region.frequencies[i] = values[11 + i] * 1000;
        reader.region = region;
        return true;
    }

    boolean setByName(String name, SimulatedReader reader) {
        Region region = region(indexForName(name));
        return region != null && set(region.values(), reader);
    }

    boolean userMustSetRegion(boolean returnTrueIfNotEnforcingRegionSetting) {
        return !userHasSetRegion && (enforceRegionSetting || returnTrueIfNotEnforcingRegionSetting);
    }

    String countryCode(SimulatedReader reader) {
        Region region = region(current(reader)[0]);
        return (region != null && region.countryCode != null) ? region.countryCode : "";
    }

    /*
     * Antenna tuning, on the core's thread: one frequency of the current region a step
     */

    void tune(SimulatedReader reader, Object callbackObject) {
        cancelTuning = false;
        int[] values = current(reader);
        tuneFrom(0, new int[5 * values[10]], values, callbackObject);
    }

    private void tuneFrom(int number, int[] results, int[] values, Object callbackObject) {
        int total = values[10];
        if (!ShadowJni.isConnected() || cancelTuning || values != current) {
            Jni.tuneCompletedCallback(false, callbackObject);
            return;
        }
        if (number == total) {
            synchronized (this) {
                tuning = results;
            }
            Jni.tuneCompletedCallback(true, callbackObject);
            return;
        }
        int frequency = values[11 + number];
        // The tuner sets its capacitors against the antenna's detuning; what it can't make up is reflected.
        int detuning = (frequency - antenna.resonanceKHz) * 16 / Math.max(1, antenna.bandwidthKHz);
        int capacitor = Math.max(0, Math.min(31, 16 + detuning));
        double off = Math.min(1, Math.abs(frequency - antenna.resonanceKHz) / (double)Math.max(1, antenna.bandwidthKHz));
        int reflectedPowerPercent = (int)Math.round(100 * off * off);
        int[] result = { frequency, reflectedPowerPercent, capacitor, 31 - capacitor, capacitor / 2 };
        System.arraycopy(result, 0, results, 5 * number, 5);
        Jni.tuneOneFrequencyCallback(frequency, reflectedPowerPercent, number + 1, total, callbackObject);
        ShadowJni.onCoreLater(TUNE_STEP_MSEC, () -> tuneFrom(number + 1, results, values, callbackObject));
    }

    synchronized int[] detailedTuning() {
        return (tuning != null) ? tuning.clone() : null;
    }

    /** The input and output capacitors, averaged over the region's frequencies, or null when not tuned. */
    synchronized int[] tuning() {
        if (tuning == null) return null;
        int count = tuning.length / 5, input = 0, output = 0;
        for (int i = 0; i < count; i++) {
            input += tuning[5 * i + 2];
            output += tuning[5 * i + 4];
        }
        return new int[] { input / count, output / count };
    }
}
