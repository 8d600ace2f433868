package com.quabemex.api.passive.listener;

import com.quabemex.api.passive.Tag;

/**
 * 
 * This class must be extended by each class that want to be a listener of read
 * tags.
 * 
 */
public abstract class AbstractInventoryListener {

	/**
	 * Method called when a passive tag is read.
	 */
	public abstract void inventoryEvent(Tag tag);
}
