package com.nordalio.api;

/*
 * Stand-in for the RFID reader device behind the SDK's native library: the one reader that
 * ShadowJni simulates. Its identity, battery and the tags in its field come from a JSON data
 * file named by the system property "stub.reader" (default stubs/reader.json). Byte fields are
 * hex strings (spaces allowed). Fields a file leaves out keep Java's defaults.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimulatedReader {
    public static final String PROPERTY = "stub.reader";
    public static final String DEFAULT_FILE = "stubs/reader.json";

    /** Where the reader is attached: the audio jack or USB. */
    public enum Connection { audio, usb }

    public static class Version {
        public int major, minor, build;
    }

    public static class Region {
        public int index;
        public String name;
        /** Frequencies the reader hops through, in Hz. */
        public int[] frequencies;
    }

    public static class Battery {
        public int percent;
        public int minutesRemaining;
        public int millivolts;
        public boolean charging;
        public boolean externalPower;
        public int temperatureC;
        /** The temperature at which the reader stops scanning. */
        public int temperatureLimitC;
        public boolean readableWhileScanning;
        /** Capacity in percent of the design capacity, and in mAh. */
        public int capacity;
        public int capacitymAh;
    }

    public int serialNumber;
    public long internalId;
    public String hardwareModel;
    public int hardwareType;
    public int hardwareRevision;
    public String internalHardwareTypeName;
    public Version firmware = new Version();
    /** Versions of the HF and barcode readers; absent when the reader has none. */
    public Version hf;
    public Version barcode;
    public int protocolVersion;
    public boolean softwareIsReader;
    public boolean deviceInitialized;
    public Region region = new Region();
    public double minPower;
    public double maxPower;
    public int maxSensitivity;
    public int numVolumeLevels;
    public int maxTonesInSound;
    public Connection connection = Connection.audio;
    /** Absent when the reader has no battery. */
    public Battery battery;
    public List<SimulatedTag> tags = new ArrayList<SimulatedTag>();

    /** The tag in the field whose EPC is epc, or null. */
    public SimulatedTag tag(byte[] epc) {
        for (SimulatedTag tag : tags) if (Arrays.equals(tag.getEpc(), epc)) return tag;
        return null;
    }

    public SimulatedTag tag(String epcHex) {
        return tag(hexToBytes(epcHex));
    }

    /** Reads the data file named by the system property. */
    public static SimulatedReader load() {
        String file = System.getProperty(PROPERTY, DEFAULT_FILE);
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
            return load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Reading the stand-in reader's data from " + file, e);
        }
    }

    public static SimulatedReader load(Reader in) {
        Gson gson = new GsonBuilder().registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
            @Override public void write(JsonWriter out, byte[] value) throws IOException {
                out.value(Util.byteArrayToString(value));
            }
            @Override public byte[] read(JsonReader in) throws IOException {
                return hexToBytes(in.nextString());
            }
        }).create();
        SimulatedReader reader = gson.fromJson(in, SimulatedReader.class);
        for (SimulatedTag tag : reader.tags) tag.afterLoad();
        return reader;
    }

    static byte[] hexToBytes(String hex) {
        return Util.stringToByteArray(hex.replaceAll("\\s", ""));
    }
}
