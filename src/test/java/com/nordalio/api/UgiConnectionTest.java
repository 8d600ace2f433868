/*
 * Connects a fresh ReaderTestApp to the reader as an app would, once over the audio jack and once
 * over USB. The app is built without server checks and closed after each test. The serial number,
 * firmware and model checked come from stubs/reader.json.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connecting to the stand-in reader (stubs/reader.json) as an app does. */
@RunWith(RobolectricTestRunner.class)
public class UgiConnectionTest {
    private ReaderTestApp app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderTestApp();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void connectsOverTheAudioJackAndDisconnectsWhenUnplugged() {
        app.plugIntoAudioJack(true);
        assertTrue(app.connect());
        // After an audio-jack connection the byte protocol runs on the audio handler.
        assertTrue(Jni.ByteProtocolIsAudioHandler());
        // The automatic audio configuration ran on the way (the test device is not in the device list).
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, app.ugi.getAudioConfigurationSource());
        assertEquals(41327, app.ugi.getReaderSerialNumber());
        assertEquals("2.4.0", app.ugi.getFirmwareVersionMajor() + "." + app.ugi.getFirmwareVersionMinor() + "." + app.ugi.getFirmwareVersionBuild());

        app.plugIntoAudioJack(false);
        // Unplugging ends the connection asynchronously, so the state is polled on the main
        // looper.
        assertTrue(ReaderTestApp.waitFor(() -> app.ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED));
    }

    @Test
    public void connectsOverUsbWhenTheReaderIsAttachedThere() {
        // Set before attaching and connecting so the reader answers over USB, not audio.
        ShadowJni.reader().connection = SimulatedReader.Connection.usb;
        app.attachUsb();
        assertTrue(app.connect());
        assertFalse(Jni.ByteProtocolIsAudioHandler());
        // The description starts with a space, as the library returns it.
        assertEquals(" USB", Jni.ByteProtocolGetConnectionDesc());
        assertEquals("UHF-2", app.ugi.getReaderHardwareModel());
    }
}
