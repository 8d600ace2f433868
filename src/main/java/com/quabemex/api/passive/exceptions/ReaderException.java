/*
 * Checked exception carrying an integer reason code, fixed at construction, which toString maps to
 * one of four messages, or to a generic one for any other code.
 */
package com.quabemex.api.passive.exceptions;

/**
 * 
 * Class that represents a Reader exception.
 * 
 */
public class ReaderException extends Exception {

	public final static int READER_NOT_READY = 0;
	public final static int READER_WRONG_STATUS = 1;
	public final static int READER_UNKNOW_COMMAND = 2;
	public final static int READER_COMMAND_WRONG_PARAMETER = 3;

	private final int reason;

	public ReaderException(int reason) {
		// No message is passed, so getMessage returns null and only toString describes the reason.
		super();
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}

	@Override
	public String toString() {
		String str;
		switch (reason) {
			case READER_NOT_READY:
				str = "Reader not ready error.";
				break;
			case READER_WRONG_STATUS:
				str = "Reader wrong status error.";
				break;
			case READER_UNKNOW_COMMAND:
				str = "Reader unknow command error.";
				break;
			case READER_COMMAND_WRONG_PARAMETER:
				str = "Reader command wrong parameter.";
				break;
			// Any code outside 0 to 3, such as 7, lands here, since the constructor accepts any
			// int.
			default:
				str = "Unknow error.";
				break;
		}

		return str;
	}
}
