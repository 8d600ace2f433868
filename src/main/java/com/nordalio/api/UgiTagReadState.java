package com.nordalio.api;

import java.util.Date;

/**
 * A tag's read state at its latest update: visibility, read count, most recent read and RSSI,
 * and the read history. A new object is made on each update of the tag.
 */
public class UgiTagReadState
{
	private final UgiTag tag;
	private final boolean visible;
	private final int totalReads;
	/**
	 * Milliseconds since the epoch, the unit java.util.Date takes.
	 */
	private final long mostRecentRead;
	private final double mostRecentRssiI;
	private final double mostRecentRssiQ;
	/**
	 * Reads per history interval, one entry per interval, as the library reports them. Null if
	 * the inventory keeps no history.
	 */
	private final int[] readHistory;

	/**
	 * Package-private: only code in this package makes read states.
	 */
	UgiTagReadState(UgiTag tag, boolean visible, int totalReads, long mostRecentRead, double mostRecentRssiI, double mostRecentRssiQ, int[] readHistory)
	{
		this.tag = tag;
		this.visible = visible;
		this.totalReads = totalReads;
		this.mostRecentRead = mostRecentRead;
		this.mostRecentRssiI = mostRecentRssiI;
		this.mostRecentRssiQ = mostRecentRssiQ;
		this.readHistory = readHistory;
	}

	public UgiTag getTag() { return tag; }

	/**
	 * Returns false if the reader can no longer see the tag.
	 */
	public boolean isVisible() { return visible; }

	public int getTotalReads() { return totalReads; }

	/**
	 * Builds a new Date on each call, so changing the returned Date leaves this state unchanged.
	 */
	public Date getMostRecentRead() { return new Date(mostRecentRead); }

	public double getMostRecentRssiI() { return mostRecentRssiI; }

	public double getMostRecentRssiQ() { return mostRecentRssiQ; }

	public int[] getReadHistory() { return readHistory; }
}
