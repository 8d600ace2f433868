package com.brarovex.UHFReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs shell commands, through su when asked to run them as root.
 */
public class ShellUtils {

	/** Whether su runs a command here. */
	public static boolean checkRootPermission() {
		// A result of 0 means su ran the echo and exited normally.
		return execCommand("echo root", true).result == 0;
	}

	/** Runs command in su (asRoot) or sh and waits for it. */
	public static CommandResult execCommand(String command, boolean asRoot) {
		try {
			Process process = Runtime.getRuntime().exec(asRoot ? "su" : "sh");
			try (OutputStream input = process.getOutputStream()) {
				// The trailing exit ends the shell after the command, and closing the stream ends
				// its input, so waitFor returns.
				input.write((command + "\nexit\n").getBytes());
			}
			String successMsg = read(process.getInputStream());
			String errorMsg = read(process.getErrorStream());
			return new CommandResult(process.waitFor(), successMsg, errorMsg);
		} catch (Exception e) {
			// -1 stands for no exit code at all: the process could not be run or awaited.
			// successMsg is null then.
			return new CommandResult(-1, null, e.toString());
		}
	}

	private static String read(InputStream stream) throws IOException {
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			for (String line; (line = reader.readLine()) != null; ) {
				// Lines are joined with \n and no trailing newline; no output gives "".
				text.append(text.length() > 0 ? "\n" : "").append(line);
			}
		}
		return text.toString();
	}

	/** A command's exit code and output. */
	public static class CommandResult {

		public final int result;
		public final String successMsg;
		public final String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}

		@Override
		public String toString() {
			return "result=" + result + ", successMsg=" + successMsg + ", errorMsg=" + errorMsg;
		}
	}
}
