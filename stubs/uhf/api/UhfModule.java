/*
 * Stand-in for the UHF module vendor's reader class (uhf.api), the object UHFClient opens and
 * hands out as mUHF. Its radio field comes from the JSON file named by the system property
 * stub.uhf (default stubs/uhf-field.json): the tags (EPC as "AA BB" hex text, RSSI in dBm),
 * the read and write power, and the pause between two inventory rounds.
 */
package uhf.api;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;

import com.google.gson.Gson;

public class UhfModule {

	private static class Field {
		Tag[] tags = new Tag[0];
		int readPower;
		int writePower;
		long roundMillis = 200;
	}

	private static class Tag {
		String epc;
		double rssi;
	}

	private Field field;
	/** Each tag's EPC, one byte per char; replaced whole when a tag is written. */
	private volatile char[][] epcs;
	private MultiLableCallBack callBack;
	private Thread inventory;

	/** Opens the module; false when its field can't be read. */
	public boolean open() {
		try (Reader reader = new FileReader(System.getProperty("stub.uhf", "stubs/uhf-field.json"))) {
			Field read = new Gson().fromJson(reader, Field.class);
			char[][] bytes = new char[read.tags.length][];
			for (int i = 0; i < bytes.length; i++) {
				String epc = read.tags[i].epc;
				bytes[i] = new char[epc.split(" ").length];
				if (!ShareData.StringToChar(epc, bytes[i], bytes[i].length)) {
					return false;
				}
			}
			field = read;
			epcs = bytes;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void setCallBack(MultiLableCallBack callBack) {
		this.callBack = callBack;
	}

	public synchronized Boolean command(char code, Object parameter) {
		switch (code) {
		case '\u0017': // multi-query the tags' EPC, reporting each read to the callback
			stopInventory();
			int rounds = ((Multi_query_epc) parameter).query_total;
			MultiLableCallBack target = callBack;
			inventory = new Thread(() -> inventory(rounds, target), "uhf-inventory");
			inventory.setDaemon(true);
			inventory.start();
			return true;
		case '\u0018': // stop the multi-query
			stopInventory();
			return true;
		case '\0': // set power
			field.readPower = ((Power) parameter).read;
			field.writePower = ((Power) parameter).write;
			return true;
		case '\f': // get power
			((Power) parameter).read = field.readPower;
			((Power) parameter).write = field.writePower;
			return true;
		case '\u001a': // write tag memory
			return write((Tags_data) parameter);
		default:
			return false;
		}
	}

	private void stopInventory() {
		if (inventory != null) {
			inventory.interrupt();
			try {
				inventory.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			inventory = null;
		}
	}

	private void inventory(int rounds, MultiLableCallBack target) {
		try {
			for (int round = 0; rounds == 0 || round < rounds; round++) {
				char[][] now = epcs;
				for (int i = 0; i < now.length; i++) {
					target.method(frame(now[i], field.tags[i].rssi));
				}
				Thread.sleep(field.roundMillis);
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/** A tag read as the module reports it: PC word (EPC length in words), EPC, RSSI in 0.1 dB. */
	private static char[] frame(char[] epc, double rssi) {
		char[] frame = new char[epc.length + 4];
		int pc = (epc.length / 2) << 11;
		int tenths = (int) Math.round(rssi * 10);
		frame[0] = (char) ((pc >> 8) & 0xff);
		frame[1] = (char) (pc & 0xff);
		System.arraycopy(epc, 0, frame, 2, epc.length);
		frame[epc.length + 2] = (char) ((tenths >> 8) & 0xff);
		frame[epc.length + 3] = (char) (tenths & 0xff);
		return frame;
	}

	/**
	 * Writes the EPC bank (1), from word 2 (the EPC's start) on, of the first tag in the field, or
	 * with FMB 1 of the first whose EPC starts with the filter.
	 */
	private boolean write(Tags_data tag) {
		char[][] now = epcs;
		int length = tag.data_len * 2;
		int target = 0;
		while (tag.FMB == 1 && target < now.length && !startsWith(now[target], tag.filterData, tag.filterData_len)) {
			target++;
		}
		if (target == now.length || tag.mem_bank != 1 || tag.start_addr < 2 || tag.data.length < length) {
			return false;
		}
		int offset = (tag.start_addr - 2) * 2;
		char[] epc = Arrays.copyOf(now[target], Math.max(now[target].length, offset + length));
		System.arraycopy(tag.data, 0, epc, offset, length);
		char[][] written = now.clone();
		written[target] = epc;
		epcs = written;
		return true;
	}

	private static boolean startsWith(char[] epc, char[] prefix, int length) {
		return epc.length >= length && Arrays.equals(epc, 0, length, prefix, 0, length);
	}
}
