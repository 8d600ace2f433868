package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inventories run with the configuration an app gets for an inventory type (stand-in reader: stubs/reader.json). */
@RunWith(RobolectricTestRunner.class)
public class UgiRfidConfigurationTest {
    private static final String TAG_EPC = "3034257BF7194E4000001A85";
    private ReaderTestApp app;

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

    /** Starts an inventory of the named type and waits until it has found the 4 tags in the field. */
    private UgiInventory startInventory(String typeName) {
        List<String> names = Arrays.asList(UgiRfidConfiguration.getInventoryTypeNames());
        // The type is chosen by its position in getInventoryTypeNames(). A name not in that list
        // gives index -1. The empty delegate means tags are seen only through getTags().
        UgiInventory inventory = app.ugi.startInventory(new UgiInventoryDelegate() { }, UgiRfidConfiguration.forInventoryType(names.indexOf(typeName)));
        assertTrue(ReaderTestApp.waitFor(() -> inventory.getTags().size() == 4));
        return inventory;
    }

    @Test
    public void aConfigurationForAnInventoryTypeReachesTheReaderWithThatTypesValues() {
        // An inventory type without history or RSSI
        UgiInventory inventory = startInventory("INVENTORY_DISTANCE");
        for (UgiTag tag : inventory.getTags()) {
            assertNull(tag.getTagReadState().getReadHistory());
            // A delta of 0: with no RSSI, the value is exactly 0.
            assertEquals(0, tag.getTagReadState().getMostRecentRssiI(), 0);
        }
        inventory.stopInventory();
        // Waits until the first inventory has ended before the next one starts.
        assertTrue(ReaderTestApp.waitFor(() -> app.ugi.getActiveInventory() == null));

        // A locate type: 20 intervals of history and the tags' RSSI
        inventory = startInventory("LOCATE_DISTANCE");
        for (UgiTag tag : inventory.getTags()) {
            assertEquals(20, tag.getTagReadState().getReadHistory().length);
            assertNotEquals(0, tag.getTagReadState().getMostRecentRssiI(), 0);
        }
    }

    @Test
    public void aTagsReadStateFollowsItsUpdates() {
        UgiInventory inventory = startInventory("LOCATE_DISTANCE");
        UgiTag tag = inventory.getTagByEpc(new UgiEpc(TAG_EPC));
        UgiTagReadState first = tag.getTagReadState();
        assertTrue(first.isVisible());
        // first keeps the count from when it was taken, so seeing more reads takes a new state.
        assertTrue(ReaderTestApp.waitFor(() -> tag.getTagReadState().getTotalReads() > first.getTotalReads()));
        // Every read so far falls within the history's 20 half-second intervals
        UgiTagReadState later = tag.getTagReadState();
        // 20 intervals of half a second each make a 10 s window.
        assertEquals(later.getTotalReads(), IntStream.of(later.getReadHistory()).sum());

        // The tag list shows the history of a tag that has one
        UgiTagCell cell = new UgiTagCell(app.activity, null);
        // A tag with a read history makes the cell show its history view.
        cell.setDisplayTag(tag);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ugi_tag_list_item_history).getVisibility());

        // Out of the field, the tag is no longer visible
        ShadowJni.reader().tag(TAG_EPC).inField = false;
        // isVisible is read from the tag itself, so the wait sees the change once the reader stops
        // reporting it.
        assertTrue(ReaderTestApp.waitFor(() -> !tag.isVisible()));
    }
}
