/*
 * Stand-in for the UHF module vendor's Tags_data (uhf.api): the parameters of a tag memory
 * write (bank, word address, length in words, data with one byte per char), and the tag it is
 * for (FMB 1: the tag whose EPC starts with the filterData_len bytes of filterData).
 */
package uhf.api;

public class Tags_data {

	public String password;
	public int FMB;
	public char[] filterData;
	public int filterData_len;
	public int start_addr;
	public int data_len;
	public int mem_bank;
	public char[] data;
}
