/*
 * Stand-in for the UHF module vendor's Power (uhf.api): the parameters of the set and get
 * power commands.
 */
package uhf.api;

public class Power {

	public int com_type;
	public int loop;
	public int read;
	public int write;
}
