package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the SDK asks of its server, answered by the stand-in server (stubs/server-data). */
@RunWith(RobolectricTestRunner.class)
public class UgiServerTest {
    private ReaderTestApp app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderTestApp();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private Object[] getRegionNames(boolean includeTestingRegions, String password) {
        final Object[] result = new Object[3];
        app.ugi.getRegionNames(includeTestingRegions, false, 3, password, (names, selectedIndex, responseCode) -> {
            result[0] = names;
            result[1] = responseCode;
            result[2] = selectedIndex;
        });
        assertTrue(ReaderTestApp.waitFor(() -> result[1] != null));
        return result;
    }

    @Test
    public void regionNamesForTheHardwareRevisionWithTestingRegionsOnlyWhenAskedAndPasswordChecked() {
        app.plugIntoAudioJack(true);
        assertTrue(app.connect());
        Object[] regions = getRegionNames(false, null);
        assertArrayEquals(new String[] { "United States", "Europe", "Japan" }, (String[])regions[0]);
        // The reader's own region is the one selected.
        assertEquals(0, regions[2]);
        assertArrayEquals(new String[] { "United States", "Europe", "Japan", "Test Band" }, (String[])getRegionNames(true, null)[0]);
        assertArrayEquals(new String[] { "United States", "Europe", "Japan" }, (String[])getRegionNames(false, "region-admin")[0]);

        Object[] wrongPassword = getRegionNames(false, "guess");
        assertNull(wrongPassword[0]);
        assertEquals(401, wrongPassword[1]);
    }

    @Test
    public void automaticFirmwareCheckPromptsForTheUpgradeOnTheReleaseChannel() {
        app.plugIntoAudioJack(true);
        assertTrue(app.connect());
        // The reader has 2.4.0: the release channel's newest, 2.5.0, is offered with its notes.
        assertTrue(ReaderTestApp.waitFor(() -> {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            String message = prompt == null ? "" : shadowOf(prompt).getMessage().toString();
            return message.startsWith("Firmware 2.5.0") && message.endsWith("Faster start of inventories.");
        }));
    }

    @Test
    public void loadFileWithProgressReportsProgressAndCanBeCancelled() throws Exception {
        File destination = new File(app.application.getCacheDir(), "quick-start.txt");
        final List<int[]> progress = new ArrayList<>();
        final Object[] result = new Object[3];
        UgiServer.getSingleton().loadFileWithProgress("/notes/quick-start.txt", destination,
                (responseCode, responseMessage, cancelled) -> {
                    result[0] = responseCode;
                    result[1] = cancelled;
                },
                (bytesRead, bytesTotal) -> progress.add(new int[] { bytesRead, bytesTotal }));
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        byte[] expected = Files.readAllBytes(new File("stubs/server-data/files/notes/quick-start.txt").toPath());
        assertEquals(200, result[0]);
        assertFalse((Boolean)result[1]);
        assertArrayEquals(expected, Files.readAllBytes(destination.toPath()));
        assertArrayEquals(new int[] { 0, expected.length }, progress.get(0));
        assertArrayEquals(new int[] { expected.length, expected.length }, progress.get(progress.size() - 1));

        // Cancelled at its first progress report, before anything is read.
        final Object[] token = new Object[1];
        final CountDownLatch tokenKnown = new CountDownLatch(1);
        result[0] = null;
        token[0] = UgiServer.getSingleton().loadFileWithProgress("/notes/quick-start.txt", destination,
                (responseCode, responseMessage, cancelled) -> {
                    result[0] = responseCode;
                    result[1] = cancelled;
                },
                (bytesRead, bytesTotal) -> {
                    try {
                        tokenKnown.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    UgiServer.getSingleton().loadFileCancel(token[0]);
                });
        tokenKnown.countDown();
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        assertEquals(0, result[0]);
        assertTrue((Boolean)result[1]);

        result[0] = null;
        UgiServer.getSingleton().loadFileWithProgress("/notes/missing.txt", destination,
                (responseCode, responseMessage, cancelled) -> result[0] = responseCode, (bytesRead, bytesTotal) -> { });
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        assertEquals(404, result[0]);
        assertFalse(destination.exists());

        // loadFile takes a path on the server too.
        result[0] = null;
        UgiServer.getSingleton().loadFile("/notes/quick-start.txt", destination, (responseCode, responseMessage) -> result[0] = responseCode);
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        assertEquals(200, result[0]);
        assertArrayEquals(expected, Files.readAllBytes(destination.toPath()));
    }
}
