package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/** The device's audio configuration: device list (res/raw/android_devices), server, automatic configuration. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private ReaderTestApp app;

    @After
    public void tearDown() {
        // Each test leaves an app behind for tearDown to close.
        app.close();
    }

    /** The audio parameters the stand-in reader's connection was opened with: samples per bit, sample rate, non-symmetric, threshold. */
    private static double[] openedWith() {
        double[] params = ReflectionHelpers.getStaticField(ShadowJni.class, "openParams");
        // Only the first four parameters are compared.
        return Arrays.copyOf(params, 4);
    }

    private List<String> reportKinds() {
        return app.server.getReports().stream().map(report -> report.get("kind").getAsString()).collect(Collectors.toList());
    }

    /** Lets a report that was sent reach the server. */
    private static void settle() throws InterruptedException {
        // About half a second of real time, with the main looper advanced 10 ms each turn, so a
        // sent report has time to arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(25);
        }
    }

    /** Starts the app (again) on the given device, with the reader plugged in. */
    private void start(String manufacturer, String model) throws Exception {
        // The previous app is closed before the device identity changes and a new one is made.
        if (app != null) {
            app.close();
            // Robolectric hands the sticky plug broadcast to the next Ugi's receiver at once, before that Ugi is made
            Map<?, ?> stickyIntents = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
            // With the old plug broadcast gone, the new Ugi sees only the plug-in made below.
            stickyIntents.clear();
        }
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // True lets the SDK ask the server about a device missing from the device list.
        app = new ReaderTestApp(true);
        app.plugIntoAudioJack(true);
    }

    @Test
    public void knownDevicesOpenWithTheirParamsWithoutAutomaticConfiguration() throws Exception {
        start("Nordalio", "Reference Phone");
        // Set before connecting, so even the first connection goes unreported.
        app.ugi.getConfigurationDelegate().setSendFirstConnectionAndAutomaticConfigurationReports(false);
        assertTrue(app.connect());
        assertEquals(Ugi.AudioConfigurationSource.Local, app.ugi.getAudioConfigurationSource());
        // 8 samples per bit, 44100 Hz, non-symmetric, threshold 0.25, all from the device list.
        assertArrayEquals(new double[] { 8, 44100, 1, 0.25 }, openedWith(), 0);
        // Reports were not allowed: the first connection went unreported
        settle();
        assertEquals(0, app.server.getReports().size());

        // Not in the list, but known to the server (stubs/server-data/devices.json)
        start("Acme", "Handset 7");
        assertTrue(app.connect());
        assertEquals(Ugi.AudioConfigurationSource.Server, app.ugi.getAudioConfigurationSource());
        // The server's entry differs from the local one only in its threshold of 0.
        assertArrayEquals(new double[] { 8, 44100, 1, 0 }, openedWith(), 0);
    }

    @Test
    public void theDevicesUserMessageIsShownBeforeItsFirstConnectionOnly() throws Exception {
        // Known to the server with a user message (stubs/server-data/devices.json)
        start("Acme", "Tablet 3");
        app.ugi.openConnection();
        // The message appears before the connection is made, and the connection waits on the
        // user's answer.
        assertTrue(ReaderTestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn the volume all the way up.", shadowOf(message).getMessage().toString());
        assertFalse(app.ugi.isConnected());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ReaderTestApp.waitFor(app.ugi::isConnected));

        // Not again: the next connection is made without waiting for it
        start("Acme", "Tablet 3");
        assertTrue(app.connect());
    }

    @Test
    public void anUnknownDeviceIsConfiguredAutomaticallyOnceUntilReset() throws Exception {
        start("Acme", "Unknown 1");
        assertTrue(app.connect());
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, app.ugi.getAudioConfigurationSource());
        // A first automatic configuration sends both reports.
        assertTrue(ReaderTestApp.waitFor(() -> reportKinds().containsAll(Arrays.asList("firstConnection", "autoConfig"))));
        JsonObject report = app.server.getReports().stream().filter(r -> r.get("kind").getAsString().equals("autoConfig")).findFirst().get();
        assertEquals("Unknown 1", report.get("model").getAsString());
        assertTrue(report.get("success").getAsBoolean());
        assertEquals(44100, report.getAsJsonObject("audioConnectionParams").get("sampleRate").getAsInt());

        // The next start opens with the kept result, without configuring again
        start("Acme", "Unknown 1");
        assertTrue(app.connect());
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, app.ugi.getAudioConfigurationSource());
        settle();
        // Each start() brings up a new server, so zero reports means this start sent none.
        assertEquals(0, app.server.getReports().size());

        // Until the preferences are reset
        app.ugi.forceAudioReconfiguration();
        // The reset configures again and reports it, then reconnects.
        assertTrue(ReaderTestApp.waitFor(() -> reportKinds().contains("autoConfig")));
        assertTrue(ReaderTestApp.waitFor(app.ugi::isConnected));
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, app.ugi.getAudioConfigurationSource());
    }
}
