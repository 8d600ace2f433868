/*
 * Tests that use the Ugi API the way an app does: region selection and antenna tuning, firmware
 * loading and update, the password exchange, barcode scanning, and the found-item and
 * Geiger-counter sounds. setUp gives each test a fresh ReaderTestApp that has been plugged into
 * the audio jack and connected, and tearDown closes it. Callback-based operations are turned into
 * plain values by await, which hands the operation a collecting callback and polls with
 * ReaderTestApp.waitFor until the first completion arrives.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Regions, firmware update, password, barcode and sounds of the stand-in reader (stubs/reader.json), as an app uses them. */
@RunWith(RobolectricTestRunner.class)
public class UgiReaderSettingsTest {
    private ReaderTestApp app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderTestApp();
        app.plugIntoAudioJack(true);
        // A failed connect stops the test here, so every test body can assume an open connection.
        assertTrue(app.connect());
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Starts the operation and waits for the value it completes with. */
    private static <T> T await(Consumer<Consumer<T>> operation) {
        // Every completion is appended, but only the first is returned and any later ones are
        // ignored.
        List<T> results = new ArrayList<T>();
        operation.accept(results::add);
        // If waitFor gives up before any completion has arrived, the test fails instead of going
        // on with no value.
        assertTrue(ReaderTestApp.waitFor(() -> !results.isEmpty()));
        return results.get(0);
    }

    @Test
    public void setsTheRegionByNameAndTunesTheAntenna() {
        // done::accept adapts the operation's own completion to the Consumer that await passes in.
        assertTrue(await(done -> app.ugi.setRegion("Europe", done::accept)));
        assertEquals("Europe", app.ugi.getUnlocalizedRegionName());
        assertEquals("Europe (ETSI)", app.ugi.getLocalizedRegionName("Europe"));
        // Europe has four channels spaced 600 apart, 865700, 866300, 866900 and 867500, and the
        // tuning below has one entry per channel, the last at 867500.
        assertArrayEquals(new int[] { 865700, 866300, 866900, 867500 }, app.ugi.getRegionData().frequencies);
        assertTrue(app.ugi.getUserHasSetRegion());
        Ugi.UgiTuningInfo[] tuning = await(done -> app.ugi.getDetailedAntennaTuning(false, done::accept));
        assertEquals(4, tuning.length);
        assertEquals(867500, tuning[3].frequency);

        // A region the reader does not know leaves it as it is
        assertFalse(await(done -> app.ugi.setRegion("Atlantis", done::accept)));
        assertEquals("Europe", app.ugi.getUnlocalizedRegionName());
    }

    @Test
    public void aFirmwareUpdateReportsProgressThenSuccessAndTheNewVersion() {
        // The file must be loaded before its compatibility is checked and before firmwareUpdate
        // installs it; against the reader's 2.4.0, the 2.5.0 file counts as an UPGRADE.
        assertTrue(await(done -> app.ugi.loadUpdate("uhf2-2.5.0.ugif", null, done::accept)));
        assertEquals(Ugi.CompatibilityValues.UPGRADE, app.ugi.firmwareCheckCompatibility("uhf2-2.5.0.ugif", null));
        List<Integer> progress = new ArrayList<Integer>();
        // await receives the result from firmwareUpdateCompleted, and every progress report adds
        // its amountDone to the list.
        Ugi.FirmwareUpdateReturnValues result = await(done -> app.ugi.firmwareUpdate(false, new Ugi.FirmwareUpdateDelegate() {
            @Override public boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel) {
                progress.add(amountDone);
                // The callback returns false on every report, and the update still ends in
                // SUCCESS.
                return false;
            }
            @Override public void firmwareUpdateCompleted(Ugi.FirmwareUpdateReturnValues returnValue, int seconds) {
                done.accept(returnValue);
            }
        }));
        assertEquals(Ugi.FirmwareUpdateReturnValues.SUCCESS, result);
        // This needs at least two reports, and amountDone must have grown from the first report to
        // the last.
        assertTrue(progress.size() > 1 && progress.get(0) < progress.get(progress.size() - 1));
        // The three version parts are joined with dots, so 2, 5 and 0 give 2.5.0.
        assertEquals("2.5.0", app.ugi.getFirmwareVersionMajor() + "." + app.ugi.getFirmwareVersionMinor() + "." + app.ugi.getFirmwareVersionBuild());
        assertFalse(app.ugi.isUpdateInProgress());
    }

    @Test
    public void authenticatingWithAWrongPasswordIsRefused() {
        // The order matters: with no password set, authenticating gives NO_PASSWORD_SET; after
        // sesame is set, a wrong password is refused and authentication becomes required; changing
        // the password unauthenticated gives NOT_AUTHENTICATED; the right password clears the
        // requirement.
        assertEquals(Ugi.GrokkerPasswordReturnValues.NO_PASSWORD_SET, await(done -> app.ugi.authenticateGrokker("sesame", done::accept)));
        assertEquals(Ugi.GrokkerPasswordReturnValues.SUCCESS, await(done -> app.ugi.setGrokkerPassword("sesame", done::accept)));
        assertEquals(Ugi.GrokkerPasswordReturnValues.WRONG_PASSWORD, await(done -> app.ugi.authenticateGrokker("open", done::accept)));
        assertTrue(app.ugi.isGrokkerAuthenticationRequired());
        assertEquals(Ugi.GrokkerPasswordReturnValues.NOT_AUTHENTICATED, await(done -> app.ugi.setGrokkerPassword("open", done::accept)));
        assertEquals(Ugi.GrokkerPasswordReturnValues.SUCCESS, await(done -> app.ugi.authenticateGrokker("sesame", done::accept)));
        assertFalse(app.ugi.isGrokkerAuthenticationRequired());
    }

    @Test
    public void aBarcodeScanDeliversTheBarcode() {
        // The assertTrue runs inside the operation, so a false return from barcodeScan fails the
        // test before await starts waiting.
        byte[] barcode = await(done -> assertTrue(app.ugi.barcodeScan(UgiBarcodeConfiguration.getDefaultConfiguration(), done::accept)));
        // The barcode comes back as raw bytes, decoded here as UTF-8.
        assertEquals("9780306406157", new String(barcode, StandardCharsets.UTF_8));
    }

    @Test
    public void soundsSetAreReadBack() {
        // Each SpeakerTone takes a frequency and then a duration in milliseconds, as the getters
        // below read them back.
        app.ugi.setFoundItemSound(new Ugi.SpeakerTone[] { new Ugi.SpeakerTone(1000, 30), new Ugi.SpeakerTone(1500, 50) });
        app.ugi.setFoundLastItemSound(new Ugi.SpeakerTone[] { new Ugi.SpeakerTone(440, 200) });
        Ugi.SpeakerTone[] found = app.ugi.getFoundItemSound(), foundLast = app.ugi.getFoundLastItemSound();
        assertEquals(2, found.length);
        assertEquals(1500, found[1].getFrequency());
        assertEquals(50, found[1].getDurationMsec());
        assertEquals(1, foundLast.length);
        assertEquals(440, foundLast[0].getFrequency());

        // Every field gets a different value, so each assert below checks exactly one field's
        // round trip.
        Ugi.GeigerCounterSound geiger = new Ugi.GeigerCounterSound();
        geiger.frequency = 1200;
        geiger.durationMsec = 3;
        geiger.clickRate = 2.5;
        geiger.maxClicksPerSecond = 25;
        geiger.historyDepthMsec = 800;
        app.ugi.setGeigerCounterSound(geiger);
        Ugi.GeigerCounterSound read = app.ugi.getGeigerCounterSound();
        assertEquals(1200, read.frequency);
        assertEquals(3, read.durationMsec);
        // clickRate is a double, and the zero delta requires it to read back exactly.
        assertEquals(2.5, read.clickRate, 0);
        assertEquals(25, read.maxClicksPerSecond);
        assertEquals(800, read.historyDepthMsec);
    }
}
