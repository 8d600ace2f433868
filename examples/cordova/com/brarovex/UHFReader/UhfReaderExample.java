package com.brarovex.UHFReader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start of the UHFReader plug-in in Cordova's Android host, on the stand-in module's field
 * (system property stub.uhf). Prints what the host hands back to JS for each action: the
 * action's own result and the tag reads that keep arriving on start's callback (UHFReader1),
 * each distinct message once with how often it came.
 */
@RunWith(RobolectricTestRunner.class)
public class UhfReaderExample {

	@Test
	public void run() throws Exception {
		CordovaHost host = new CordovaHost();
		print("start", host.exec("start", "[]"));
		// Tag reads keep arriving on start's callback, so each poll gathers whatever came in
		// during the next second.
		print("start, 1 s later", host.poll(1000));
		print("start, 1 s more", host.poll(1000));
		print("setPower 20", host.exec("setPower", "[\"20\"]"));
		print("getPower", host.exec("getPower", "[]"));
		print("writeTag 12 bytes", host.exec("writeTag", "[\"11 22 33 44 55 66 77 88 99 AA BB CC\", \"\"]"));
		print("reads after the write, 1 s", host.poll(1000));
		print("writeTag 11 bytes", host.exec("writeTag", "[\"11 22 33 44 55 66 77 88 99 AA BB\", \"\"]"));
		print("close", host.exec("close", "[]"));
		print("1 s after close", host.poll(1000));
	}

	private static void print(String call, List<String> messages) {
		// LinkedHashMap keeps messages in the order they first arrived, and merge counts repeats,
		// so a message that came three times prints once as "3 x message".
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (String message : messages) {
			counts.merge(message, 1, Integer::sum);
		}
		System.out.println(call + ":");
		counts.forEach((message, count) -> System.out.println("  " + (count > 1 ? count + " x " : "") + message));
	}
}
