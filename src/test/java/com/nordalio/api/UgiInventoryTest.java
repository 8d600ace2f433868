/*
 * Runs inventories and tag reads and writes on the reader's field, on an audio-jack connection
 * made anew before each test. The start helper waits five inventory rounds before returning. The
 * access helper turns a tag-access callback into a return value by waiting on the main looper.
 * Visibility changes of OPEN_TAG are collected through the delegate into openTagChanges.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Inventories and tag access on the stand-in reader's field (stubs/reader.json), as an app runs them. */
@RunWith(RobolectricTestRunner.class)
public class UgiInventoryTest {
    /**
     * A tag that needs no password.
     */
    private static final UgiEpc OPEN_TAG = new UgiEpc("3034257BF7194E4000001A85");
    /** Access password 12345678, user memory locked. */
    private static final UgiEpc LOCKED_TAG = new UgiEpc("3034257BF7194E4000001A86");

    private ReaderTestApp app;
    /** The visibility that each change of OPEN_TAG was reported with. */
    private final List<Boolean> openTagChanges = new ArrayList<Boolean>();

    /**
     * Base delegate; the history test extends it to add the interval listener.
     */
    private class Delegate implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagChangedListener {
        @Override
        public void inventoryTagChanged(UgiTag tag, boolean visible) {
            // EPCs compare by their bytes, so a new UgiEpc for the same hex matches.
            if (tag.getEpc().equals(OPEN_TAG)) openTagChanges.add(visible);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = new ReaderTestApp();
        app.plugIntoAudioJack(true);
        assertTrue(app.connect());
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * No EPCs given passes a null seek list, which here means every tag in the field is reported.
     */
    private UgiInventory start(UgiEpc... epcsToSeek) {
        UgiInventory inventory = app.ugi.startInventory(new Delegate(), UgiRfidConfiguration.forInventoryType(0),
                (epcsToSeek.length > 0) ? Arrays.asList(epcsToSeek) : null);
        // Five rounds let every tag in the field be seen before callers look at getTags.
        assertTrue(ReaderTestApp.waitFor(() -> inventory.getNumInventoryRounds() >= 5));
        return inventory;
    }

    private static Set<UgiEpc> epcs(UgiInventory inventory) {
        Set<UgiEpc> epcs = new HashSet<UgiEpc>();
        for (UgiTag tag : inventory.getTags()) epcs.add(tag.getEpc());
        return epcs;
    }

    /**
     * Runs the operation with a completion that stores the result, waits up to 5 seconds for it,
     * and returns the first one.
     */
    private static UgiInventory.TagAccessReturnValues access(Consumer<UgiInventory.TagAccessCompletion> operation) {
        List<UgiInventory.TagAccessReturnValues> results = new ArrayList<UgiInventory.TagAccessReturnValues>();
        operation.accept((tag, result) -> results.add(result));
        assertTrue(ReaderTestApp.waitFor(() -> !results.isEmpty()));
        return results.get(0);
    }

    @Test
    public void findsTheTagsInTheFieldAndHonoursASeekList() {
        UgiInventory inventory = start();
        Set<UgiEpc> inField = new HashSet<UgiEpc>(Arrays.asList(OPEN_TAG, LOCKED_TAG,
                new UgiEpc("E2801160600002095F3C8A11"), new UgiEpc("E2824030000000000001A2F0")));
        // All four tags in the field are found.
        assertEquals(inField, epcs(inventory));

        // A tag leaving the field is no longer visible,
        ShadowJni.reader().tag(OPEN_TAG.toBytes()).inField = false;
        assertTrue(ReaderTestApp.waitFor(() -> !inventory.getTagByEpc(OPEN_TAG).isVisible()));
        // and is reported visible again when it comes back
        ShadowJni.reader().tag(OPEN_TAG.toBytes()).inField = true;
        // Three changes: seen at first (true), left (false), back (true).
        assertTrue(ReaderTestApp.waitFor(() -> openTagChanges.size() == 3));
        assertEquals(Arrays.asList(true, false, true), openTagChanges);
        inventory.stopInventory();
        // The stop takes effect asynchronously, so this waits before the next start.
        assertTrue(ReaderTestApp.waitFor(() -> app.ugi.getActiveInventory() == null));

        // Seeking only LOCKED_TAG leaves every other tag out.
        assertEquals(new HashSet<UgiEpc>(Arrays.asList(LOCKED_TAG)), epcs(start(LOCKED_TAG)));
    }

    @Test
    public void historyTicksGoOnAfterTheDelegateLosesTheHistoryListener() {
        List<Boolean> ticks = new ArrayList<Boolean>();
        class HistoryDelegate extends Delegate implements UgiInventoryDelegate.InventoryHistoryIntervalListener {
            @Override
            public void inventoryHistoryInterval() {
                ticks.add(true);
            }
        }
        UgiRfidConfiguration configuration = UgiRfidConfiguration.forInventoryType(0);
        // A 50 ms interval makes ticks arrive within the wait.
        configuration.historyIntervalMSec = 50;
        UgiInventory inventory = app.ugi.startInventory(new HistoryDelegate(), configuration);
        assertTrue(ReaderTestApp.waitFor(() -> !ticks.isEmpty()));
        // The delegate is swapped first for one with no history listener, then for null, with five
        // more rounds after each so ticks run meanwhile.
        for (UgiInventoryDelegate delegate : Arrays.asList(new Delegate(), null)) {
            inventory.setDelegate(delegate);
            int rounds = inventory.getNumInventoryRounds();
            assertTrue(ReaderTestApp.waitFor(() -> inventory.getNumInventoryRounds() >= rounds + 5));
        }
        // No history tick failed on the main thread
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ugi")) assertNull(item.msg, item.throwable);
    }

    @Test
    public void aTagWriteIsReadBack() {
        UgiInventory inventory = start();
        byte[] data = { 1, 2, 3, 4 };
        // Writes four bytes into user memory at offset 4 without a password.
        assertEquals(UgiInventory.TagAccessReturnValues.OK,
                access(done -> inventory.writeTag(OPEN_TAG, UgiRfidConfiguration.MemoryBank.User, 4, data, null, UgiInventory.NO_PASSWORD, done)));
        List<byte[]> read = new ArrayList<byte[]>();
        inventory.readTag(OPEN_TAG, UgiRfidConfiguration.MemoryBank.User, 4, 4, 4, (tag, bytes, result) -> read.add(bytes));
        assertTrue(ReaderTestApp.waitFor(() -> !read.isEmpty()));
        // The bytes read back equal the bytes written.
        assertArrayEquals(data, read.get(0));
    }

    @Test
    public void aWrongAccessPasswordIsRefused() {
        UgiInventory inventory = start();
        byte[] data = { 5, 6 };
        // 0x11111111 differs from the tag's access password, so the tag refuses it.
        assertEquals(UgiInventory.TagAccessReturnValues.WRONG_PASSWORD,
                access(done -> inventory.writeTag(LOCKED_TAG, UgiRfidConfiguration.MemoryBank.User, 0, data, null, 0x11111111, done)));
        // The locked bank takes no write without the password, and one with it
        assertEquals(UgiInventory.TagAccessReturnValues.PASSWORD_REQUIRED,
                access(done -> inventory.writeTag(LOCKED_TAG, UgiRfidConfiguration.MemoryBank.User, 0, data, null, UgiInventory.NO_PASSWORD, done)));
        // 0x12345678 matches the tag's access password, so the write goes through.
        assertEquals(UgiInventory.TagAccessReturnValues.OK,
                access(done -> inventory.writeTag(LOCKED_TAG, UgiRfidConfiguration.MemoryBank.User, 0, data, null, 0x12345678, done)));
    }
}
