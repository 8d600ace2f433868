/*
 * Stand-in for the UHF module vendor's Multi_query_epc (uhf.api): the parameters of a
 * multi-query of the tags' EPC.
 */
package uhf.api;

public class Multi_query_epc {

	/** Inventory rounds to run; 0 runs until the query is stopped. */
	public int query_total;
}
