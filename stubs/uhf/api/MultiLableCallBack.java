/*
 * Stand-in for the UHF module vendor's MultiLableCallBack (uhf.api): the callback the module
 * hands each tag read of a multi-query to, as one frame: PC word, EPC, RSSI.
 */
package uhf.api;

public interface MultiLableCallBack {

	void method(char[] data);
}
