package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EPC and byte helpers the inventory and tag access rest on. */
@RunWith(RobolectricTestRunner.class)
public class UgiEpcTest {
    @Test
    public void hexTextAndBytesConvertBothWaysAndEpcsAreEqualByTheirBytes() {
        byte[] bytes = { 0x30, 0x34, (byte)0xF3, 0x0a };
        assertEquals("3034F30A", Util.byteArrayToString(bytes));
        assertArrayEquals(bytes, Util.stringToByteArray("3034f30A"));
        // A trailing odd digit is dropped; any character that is no hex digit spoils the whole text
        assertArrayEquals(new byte[] { (byte)0xAB }, Util.stringToByteArray("ABC"));
        assertNull(Util.stringToByteArray("30G4"));
        assertNull(Util.stringToByteArray("3z"));

        // Equal whichever way made, each EPC keeping its own copy of the bytes
        bytes = Util.stringToByteArray("3034257BF7194E4000001A85");
        UgiEpc epc = new UgiEpc(bytes);
        UgiEpc fromText = new UgiEpc("3034257bf7194e4000001a85");
        assertEquals(fromText, epc);
        assertEquals(fromText.hashCode(), epc.hashCode());
        assertEquals("3034257BF7194E4000001A85", fromText.toString());
        // Changing the source array or the array from toBytes leaves the EPC equal, so each holds
        // its own bytes.
        bytes[0] = 0;
        epc.toBytes()[1] = 0;
        assertEquals(fromText, epc);
        assertNotEquals(new UgiEpc("3034257BF7194E4000001A86"), epc);

        // The 27 bytes at most of an EPC
        new UgiEpc(new byte[UgiEpc.MAX_EPC_LENGTH]);
        try {
            new UgiEpc(new byte[UgiEpc.MAX_EPC_LENGTH + 1]);
            // Reached only if no exception was thrown.
            throw new AssertionError("an EPC longer than " + UgiEpc.MAX_EPC_LENGTH + " bytes");
        } catch (IllegalArgumentException expected) {
        }

        // An unprogrammed tag's EPC is its TID's start (here an Impinj chip's)
        assertTrue(new UgiEpc("E2801160600002095F3C8A11").isUnprogrammedEpc());
        // This EPC starts 30, which is not a TID start.
        assertFalse(epc.isUnprogrammedEpc());
    }
}
