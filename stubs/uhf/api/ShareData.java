/*
 * Stand-in for the UHF module vendor's ShareData (uhf.api): conversions between char arrays
 * holding one byte per char and "AA BB" hex text.
 */
package uhf.api;

public class ShareData {

	/** The first length bytes of data as upper-case hex, one space between bytes. */
	public static String CharToString(char[] data, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				text.append(' ');
			}
			text.append(String.format("%02X", data[i] & 0xff));
		}
		return text.toString();
	}

	/** Fills data with the first length bytes of "AA BB" text; false on bad input. */
	public static boolean StringToChar(String text, char[] data, int length) {
		String[] bytes = text.split(" ");
		if (bytes.length < length || data.length < length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (!bytes[i].matches("[0-9A-Fa-f]{2}")) {
				return false;
			}
			data[i] = (char) Integer.parseInt(bytes[i], 16);
		}
		return true;
	}
}
