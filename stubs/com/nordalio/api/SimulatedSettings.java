package com.nordalio.api;

/*
 * Stand-in for what the reader behind the SDK's native library keeps and what its barcode scanner
 * sees (see ShadowJni): its password, its sounds, its test flags and provisioning, and the barcode
 * in front of the scanner. Read from the same data file as SimulatedReader ("password",
 * "foundItemSound", "foundLastItemSound", "geigerCounterSound", "testFlags",
 * "provisioningStatus", "flashUnlocked", "barcodeInView"). A reset of the reader reads them again
 * and drops the password.
 */

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class SimulatedSettings {
    /** Results of the password commands, as Ugi reads them. */
    static final int OK = 0, FAILED = 1, NOT_AUTHENTICATED = 104, NO_PASSWORD_SET = 105;
    static final int NUMBER_OF_TEST_FLAGS = 15;
    static final long BARCODE_LOOK_MSEC = 50, BARCODE_SCAN_TIMEOUT_MSEC = 10000;

    /** The reader's password; null or empty when it has none. */
    public String password;
    /** Sounds as (frequency in Hz, duration in ms) pairs. */
    public int[] foundItemSound = new int[0];
    public int[] foundLastItemSound = new int[0];
    public Ugi.GeigerCounterSound geigerCounterSound = new Ugi.GeigerCounterSound();
    public int[] testFlags = new int[NUMBER_OF_TEST_FLAGS];
    public int provisioningStatus;
    public boolean flashUnlocked;
    /** The text of the barcode in front of the scanner, or null; a run may change it. */
    public volatile String barcodeInView;

    boolean provisioningMode;
    /** The connection (ShadowJni.connectionNumber) during which the password was given, or -1. */
    private int authenticatedConnection = -1;
    /** Counts barcode scans (only the latest looks on), and whether one is running. */
    private int scan;
    private boolean scanning;

    /** Reads the part of the data file named by SimulatedReader.PROPERTY that type holds. */
    static <T> T read(Class<T> type) {
        String file = System.getProperty(SimulatedReader.PROPERTY, SimulatedReader.DEFAULT_FILE);
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, type);
        } catch (IOException e) {
            throw new IllegalStateException("Reading the stand-in reader's data from " + file, e);
        }
    }

    static SimulatedSettings load() {
        return read(SimulatedSettings.class);
    }

    /*
     * Password
     */

    synchronized boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    synchronized boolean needsAuthentication(int connection) {
        return hasPassword() && authenticatedConnection != connection;
    }

    /** Sets, changes or (with an empty one) removes the password; who sets it is authenticated. */
    synchronized int setPassword(String newPassword, int connection) {
        if (needsAuthentication(connection)) return NOT_AUTHENTICATED;
        password = newPassword;
        authenticatedConnection = connection;
        return OK;
    }

    synchronized int authenticate(String given, int connection) {
        if (!hasPassword()) return NO_PASSWORD_SET;
        authenticatedConnection = password.equals(given) ? connection : -1;
        return (authenticatedConnection == connection) ? OK : NOT_AUTHENTICATED;
    }

    /*
     * Sounds: kept as sent, without the (0, 0) pair that ends them, up to the reader's number of tones
     */

    static int[] tones(int[] sent, int maxTones) {
        int length = 0;
        while (length + 1 < sent.length && length < 2 * maxTones && !(sent[length] == 0 && sent[length + 1] == 0)) length += 2;
        return Arrays.copyOf(sent, length);
    }

    /*
     * Barcode scanner, on the core's thread: it looks until a barcode is in view, the scan is
     * cancelled (no barcode) or it times out (no barcode)
     */

    synchronized void scanBarcode() {
        int thisScan = ++scan;
        scanning = true;
        long end = ShadowJni.now() + BARCODE_SCAN_TIMEOUT_MSEC;
        ShadowJni.onCore(() -> look(thisScan, end));
    }

    private void look(int thisScan, long end) {
        String barcode = barcodeInView;
        synchronized (this) {
            if (thisScan != scan || !scanning) return;
            if (barcode == null && ShadowJni.isConnected() && ShadowJni.now() < end) {
                ShadowJni.onCoreLater(BARCODE_LOOK_MSEC, () -> look(thisScan, end));
                return;
            }
            scanning = false;
        }
        Jni.barcodeCallback((barcode != null && ShadowJni.isConnected()) ? barcode.getBytes(StandardCharsets.UTF_8) : null);
    }

    synchronized void cancelBarcodeScan() {
        if (!scanning) return;
        scanning = false;
        ShadowJni.onCore(() -> Jni.barcodeCallback(null));
    }
}
