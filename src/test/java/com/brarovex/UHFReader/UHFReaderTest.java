/*
 * Drives the UHFReader plug-in through CordovaHost's exec and poll and compares the packed
 * messages cordova.js would receive. Each message reads as the Cordova status code, the callback
 * id and the payload. In the code, S or F marks success or failure, the next digit is keepCallback
 * and the rest is the status (1 OK, 9 ERROR). A string payload starts with s. Callback ids count
 * from UHFReader1 in each test because every test gets a new host.
 */
package com.brarovex.UHFReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's actions through Cordova's host, on the stand-in module's stubs/uhf-field.json. */
@RunWith(RobolectricTestRunner.class)
public class UHFReaderTest {

	/**
	 * One message's array payload: the tag's EPC hex as data, its RSSI as text, and ishead.
	 */
	private static final String SECOND_TAG_READ =
			"[{\"data\":\"300833B2DDD9014000000000\",\"rssi\":\"-61.0\",\"ishead\":false}]";

	private CordovaHost host;

	@Before
	public void setUp() {
		host = new CordovaHost();
	}

	@After
	public void tearDown() throws Exception {
		// The next test opens the module afresh, with the field its file describes.
		Field instance = UHFClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The receiver is null because the field is static; the module is then opened again by the
		// next test's first call.
		instance.set(null, null);
	}

	@Test
	public void startKeepsSendingTagReadsToItsCallback() throws Exception {
		List<String> messages = host.exec("start", "[]");
		messages.addAll(host.poll(1000));
		// S11 means success with keepCallback set, so the start callback stays open for further
		// reads.
		assertTrue(messages.toString(), messages.contains("S11 UHFReader1 " + SECOND_TAG_READ));
		// A later window must carry the read again, so reads keep coming rather than arriving
		// once.
		assertTrue(host.poll(1000).contains("S11 UHFReader1 " + SECOND_TAG_READ));
	}

	@Test
	public void closeStopsTheTagReads() throws Exception {
		host.exec("start", "[]");
		// Lets reads flow before closing.
		host.poll(500);
		List<String> closed = host.exec("close", "[]");
		// Only the last message is checked, since reads still queued for UHFReader1 may come
		// before it.
		assertEquals("S01 UHFReader2 sOK", closed.get(closed.size() - 1));
		// Once closed, a second of polling yields no message at all.
		assertEquals("[]", host.poll(1000).toString());
	}

	@Test
	public void getPowerGivesBackThePowerSet() throws Exception {
		// S01 means success with the callback closed; the payload s20 is the string 20.
		assertEquals("[S01 UHFReader1 s20]", host.exec("setPower", "[\"20\"]").toString());
		assertEquals("[S01 UHFReader2 s20]", host.exec("getPower", "[]").toString());
	}

	@Test
	public void powerCallsFailWithoutAModule() throws Exception {
		// The old value is kept so finally can restore it, or clear it if it was unset, leaving
		// later tests on their usual file.
		String field = System.getProperty("stub.uhf");
		System.setProperty("stub.uhf", "stubs/no-such-field.json");
		try {
			// F09 is a failure with status 9, Cordova's ERROR, and the plug-in's message as text.
			assertEquals("[F09 UHFReader1 ssetPower FAIL]", host.exec("setPower", "[\"20\"]").toString());
			assertEquals("[F09 UHFReader2 sGet Power Fail]", host.exec("getPower", "[]").toString());
		} finally {
			if (field == null) System.clearProperty("stub.uhf"); else System.setProperty("stub.uhf", field);
		}
	}

	@Test
	public void writeTagTakesTwelveBytesIntoTheFirstTagsEpcOrTheGivenTags() throws Exception {
		// Twelve space-separated hex bytes with an empty tag argument.
		assertEquals("[S01 UHFReader1 sOK]",
				host.exec("writeTag", "[\"11 22 33 44 55 66 77 88 99 AA BB CC\", \"\"]").toString());
		// Eleven or thirteen bytes are refused with an error.
		assertEquals("[F09 UHFReader2 sWrite data must be 12 bytes]",
				host.exec("writeTag", "[\"11 22 33 44 55 66 77 88 99 AA BB\", \"\"]").toString());
		assertEquals("[F09 UHFReader3 sWrite data must be 12 bytes]",
				host.exec("writeTag", "[\"11 22 33 44 55 66 77 88 99 AA BB CC DD\", \"\"]").toString());
		// The second tag, named by its EPC as start reports it.
		assertEquals("[S01 UHFReader4 sOK]",
				host.exec("writeTag", "[\"A1 A2 A3 A4 A5 A6 A7 A8 A9 AA AB AC\", \"300833B2DDD9014000000000\"]").toString());
		// Starting afterwards reads both tags with their new EPCs.
		List<String> reads = host.exec("start", "[]");
		reads.addAll(host.poll(1000));
		// The RSSI pins each EPC to a tag: the first tag reports -52.5 and the second -61.0 as in
		// SECOND_TAG_READ.
		assertTrue(reads.toString(), reads.toString().contains("{\"data\":\"112233445566778899AABBCC\",\"rssi\":\"-52.5\""));
		assertTrue(reads.toString(), reads.toString().contains("{\"data\":\"A1A2A3A4A5A6A7A8A9AAABAC\",\"rssi\":\"-61.0\""));
	}
}
