package com.quabemex.api.passive;

/**
 * A passive tag read by the reader, as handed to AbstractInventoryListener.inventoryEvent.
 */
public class Tag {
}
