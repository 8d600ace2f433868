/*
 * Tests for UgiServer and the parts of Ugi that depend on the server: region names, the automatic
 * firmware check, file loads with progress and cancel, and answers that have no length or no body.
 * Requests go to the server that ReaderTestApp provides, with its files under stubs/server-data,
 * except in the last test, which points the shared UgiServer singleton at small loopback
 * HttpServers made by answering and then back at the app's server. Asynchronous results are
 * written into holder arrays by the callbacks, and each test polls those with
 * ReaderTestApp.waitFor. Each test gets a fresh ReaderTestApp, which tearDown closes.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

    /**
     * Turns getRegionNames into a blocking call with false and 3 as its second and third
     * arguments, and returns the array as names, response code, selected index.
     */
    private Object[] getRegionNames(boolean includeTestingRegions, String password) {
        final Object[] result = new Object[3];
        app.ugi.getRegionNames(includeTestingRegions, false, 3, password, (names, selectedIndex, responseCode) -> {
            result[0] = names;
            result[1] = responseCode;
            result[2] = selectedIndex;
        });
        // The wait is on the response code rather than on the names, because a refused request
        // completes with null names but still sets its code.
        assertTrue(ReaderTestApp.waitFor(() -> result[1] != null));
        return result;
    }

    @Test
    public void regionNamesForTheHardwareRevisionWithTestingRegionsOnlyWhenAskedAndPasswordChecked() {
        app.plugIntoAudioJack(true);
        assertTrue(app.connect());
        // Without testing regions and without a password, the three release regions come back with
        // index 0 selected.
        Object[] regions = getRegionNames(false, null);
        assertArrayEquals(new String[] { "United States", "Europe", "Japan" }, (String[])regions[0]);
        // The reader's own region is the one selected.
        assertEquals(0, regions[2]);
        // Asking for testing regions adds Test Band after the three release regions.
        assertArrayEquals(new String[] { "United States", "Europe", "Japan", "Test Band" }, (String[])getRegionNames(true, null)[0]);
        // The right password gives the same three regions as no password.
        assertArrayEquals(new String[] { "United States", "Europe", "Japan" }, (String[])getRegionNames(false, "region-admin")[0]);

        // A wrong password completes with null names and HTTP 401.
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
            // The prompt appears some time after connecting, so the latest alert is polled, and
            // until one exists its message counts as empty.
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            String message = prompt == null ? "" : shadowOf(prompt).getMessage().toString();
            return message.startsWith("Firmware 2.5.0") && message.endsWith("Faster start of inventories.");
        }));
    }

    @Test
    public void aRequiredUpdateThatTheServerHasNoneForSaysItCantBeLoaded() {
        // A reader in its boot loader, of a revision that no release update is for.
        ShadowJni.reader().softwareIsReader = false;
        ShadowJni.reader().hardwareRevision = 9;
        app.plugIntoAudioJack(true);
        // Only the connection is opened here; the test then waits for the alert rather than for a
        // completed connect.
        app.ugi.openConnection();
        // The expected body is taken from the SDK's string resources, so it is the same text that
        // the alert uses.
        String cantLoad = Ugi.getString(R.string.UgiFirmwareUpdateCantLoadUpdateBody);
        assertTrue(ReaderTestApp.waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && cantLoad.equals(shadowOf(alert).getMessage().toString());
        }));
    }

    @Test
    public void loadFileWithProgressReportsProgressAndCanBeCancelled() throws Exception {
        // Every load in this test writes to this same file, overwriting what was there.
        File destination = new File(app.application.getCacheDir(), "quick-start.txt");
        final List<int[]> progress = new ArrayList<>();
        final Object[] result = new Object[3];
        // The completion receives the HTTP code and a cancelled flag, and the progress callback
        // receives pairs of bytes read and bytes total.
        UgiServer.getSingleton().loadFileWithProgress("/notes/quick-start.txt", destination,
                (responseCode, responseMessage, cancelled) -> {
                    result[0] = responseCode;
                    result[1] = cancelled;
                },
                (bytesRead, bytesTotal) -> progress.add(new int[] { bytesRead, bytesTotal }));
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        // The served file is read from its path relative to the working directory so the download
        // can be compared byte for byte.
        byte[] expected = Files.readAllBytes(new File("stubs/server-data/files/notes/quick-start.txt").toPath());
        assertEquals(200, result[0]);
        assertFalse((Boolean)result[1]);
        assertArrayEquals(expected, Files.readAllBytes(destination.toPath()));
        // For an N-byte file, the first report is 0 of N and the last is N of N.
        assertArrayEquals(new int[] { 0, expected.length }, progress.get(0));
        assertArrayEquals(new int[] { expected.length, expected.length }, progress.get(progress.size() - 1));

        // Cancelled at its first progress report, before anything is read.
        final Object[] token = new Object[1];
        // The token is known only once loadFileWithProgress returns, but the progress callback may
        // run before then; the latch holds the callback until token[0] is stored.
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
                    // Cancelling inside the first progress report ends the load with code 0 and
                    // cancelled true.
                    UgiServer.getSingleton().loadFileCancel(token[0]);
                });
        tokenKnown.countDown();
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        assertEquals(0, result[0]);
        assertTrue((Boolean)result[1]);

        result[0] = null;
        // The missing path completes with 404 and leaves no destination file, even though the load
        // before this one had written it.
        UgiServer.getSingleton().loadFileWithProgress("/notes/missing.txt", destination,
                (responseCode, responseMessage, cancelled) -> result[0] = responseCode, (bytesRead, bytesTotal) -> { });
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        assertEquals(404, result[0]);
        assertFalse(destination.exists());

        // loadFile takes a path on the server too.
        result[0] = null;
        // loadFile takes no progress callback, and its completion carries no cancelled flag.
        UgiServer.getSingleton().loadFile("/notes/quick-start.txt", destination, (responseCode, responseMessage) -> result[0] = responseCode);
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        assertEquals(200, result[0]);
        assertArrayEquals(expected, Files.readAllBytes(destination.toPath()));
    }

    /** A server that answers every request with the status, and the body sent without a length (none: no body). */
    private static HttpServer answering(int status, byte[] body) throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress;
        // a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // With HttpServer, a length of 0 sends the body chunked with no Content-Length, and -1
            // sends no body at all.
            exchange.sendResponseHeaders(status, body == null ? -1 : 0);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // The try-with-resources has already closed the body stream, and closing the exchange
            // ends the response.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void answersWithoutALengthOrABodyAndFailedReloadsAreHandled() throws Exception {
        // A file sent without a length is kept, and the cancel alert shows no percentage for it.
        HttpServer chunked = answering(200, "no length".getBytes());
        // The singleton's base URL is shared state that this test changes three times, the last
        // time back to the app's server.
        UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + chunked.getAddress().getPort());
        File destination = new File(app.application.getCacheDir(), "chunked.txt");
        final Object[] result = new Object[1];
        UgiServer.getSingleton().loadFileWithCancel(app.activity, "/chunked.txt", destination, "Loading",
                (responseCode, responseMessage, cancelled) -> result[0] = responseCode);
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        chunked.stop(0);
        assertEquals(200, result[0]);
        assertEquals("no length", new String(Files.readAllBytes(destination.toPath())));
        // After the load, the alert's message still reads 0%, since there was no total to take a
        // percentage of.
        assertEquals("0%", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An error with no body still completes.
        HttpServer bodiless = answering(404, null);
        UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + bodiless.getAddress().getPort());
        result[0] = null;
        // apiGet parses the answer into a JsonObject, and with no body the callback still receives
        // the 404.
        UgiServer.getSingleton().apiGet("/devices/info", JsonObject.class, (data, responseCode) -> result[0] = responseCode);
        assertTrue(ReaderTestApp.waitFor(() -> result[0] != null));
        bodiless.stop(0);
        assertEquals(404, result[0]);

        // A reload that fails keeps what the loader had.
        UgiServer.getSingleton().setServerUrlBase(app.server.getUrl());
        // The loader starts loading when it is constructed, so its first 200 is awaited without
        // any call to load.
        UgiServer.FileLoader<JsonObject> loader = new UgiServer.FileLoader<>("/firmware/regions?hardwareRevision=3", JsonObject.class);
        assertTrue(ReaderTestApp.waitFor(() -> loader.getResponseCode() == 200));
        // With the app's server stopped, the reload below completes with a code other than 200.
        app.server.stop();
        loader.load();
        assertTrue(ReaderTestApp.waitFor(() -> loader.getResponseCode() != 200));
        // getData still returns the JSON from the earlier successful load.
        assertTrue(loader.getData().has("regions"));
    }
}
