package com.brarovex.UHFReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's actions through Cordova's host, on the stand-in module's stubs/uhf-field.json. */
@RunWith(RobolectricTestRunner.class)
public class UHFReaderTest {

	private static final String SECOND_TAG_READ =
			"[{\"data\":\"300833B2DDD9014000000000\",\"rssi\":\"-61.0\",\"ishead\":false}]";

	private CordovaHost host;

	@Before
	public void setUp() {
		host = new CordovaHost();
	}

	@Test
	public void startKeepsSendingTagReadsToItsCallback() throws Exception {
		List<String> messages = host.exec("start", "[]");
		messages.addAll(host.poll(1000));
		assertTrue(messages.toString(), messages.contains("S11 UHFReader1 " + SECOND_TAG_READ));
		assertTrue(host.poll(1000).contains("S11 UHFReader1 " + SECOND_TAG_READ));
	}

	@Test
	public void closeStopsTheTagReads() throws Exception {
		host.exec("start", "[]");
		host.poll(500);
		List<String> closed = host.exec("close", "[]");
		assertEquals("S01 UHFReader2 sOK", closed.get(closed.size() - 1));
		assertEquals("[]", host.poll(1000).toString());
	}

	@Test
	public void getPowerGivesBackThePowerSet() throws Exception {
		assertEquals("[S01 UHFReader1 s20]", host.exec("setPower", "[\"20\"]").toString());
		assertEquals("[S01 UHFReader2 s20]", host.exec("getPower", "[]").toString());
	}

	@Test
	public void writeTagTakesTwelveBytesIntoTheFirstTagsEpc() throws Exception {
		assertEquals("[S01 UHFReader1 sOK]",
				host.exec("writeTag", "[\"11 22 33 44 55 66 77 88 99 AA BB CC\", \"\"]").toString());
		// Eleven or thirteen bytes are refused: no result, and the callback is dropped.
		assertEquals("[S00 UHFReader2 sNo result]",
				host.exec("writeTag", "[\"11 22 33 44 55 66 77 88 99 AA BB\", \"\"]").toString());
		assertEquals("[S00 UHFReader3 sNo result]",
				host.exec("writeTag", "[\"11 22 33 44 55 66 77 88 99 AA BB CC DD\", \"\"]").toString());
		List<String> reads = host.exec("start", "[]");
		reads.addAll(host.poll(1000));
		assertTrue(reads.toString(), reads.toString().contains("{\"data\":\"112233445566778899AABBCC\",\"rssi\":\"-52.5\""));
	}
}
