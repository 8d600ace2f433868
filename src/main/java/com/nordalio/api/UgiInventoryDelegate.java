/*
 * Groups the callback interfaces that inventory code invokes. They cover start and stop notices,
 * two filters that return a boolean for an EPC or for a raw data buffer, notices for a tag's first
 * find, later finds and visibility changes, and a history interval tick. Each listener is its own
 * single-method interface, so a client implements only the events it handles.
 */
package com.nordalio.api;

public interface UgiInventoryDelegate {

    public interface InventoryDidStopListener {
        /**
         * Reason codes passed to inventoryDidStop: 0 is the completed case, 1 to 10 name each
         * failing condition, and 98 and 99 stand apart for sending errors and lost connection; no
         * code from 11 to 97 is defined here.
         */
        public final static int UGI_INVENTORY_COMPLETED_OK = 0;
        public final static int UGI_INVENTORY_COMPLETED_SPI_NOT_WORKING = 1;
        public final static int UGI_INVENTORY_COMPLETED_ENABLE_PIN_NOT_WORKING = 2;
        public final static int UGI_INVENTORY_COMPLETED_INTERRUPT_PIN_NOT_WORKING = 3;
        public final static int UGI_INVENTORY_COMPLETED_HF_NOT_SUPPORTED = 4;
        public final static int UGI_INVENTORY_COMPLETED_CRYSTAL_NOT_STABLE = 5;
        public final static int UGI_INVENTORY_COMPLETED_PLL_NOT_LOCKED = 6;
        public final static int UGI_INVENTORY_COMPLETED_BATTERY_TOO_LOW = 7;
        public final static int UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH = 8;
        public final static int UGI_INVENTORY_COMPLETED_NOT_PROVISIONED = 9;
        public final static int UGI_INVENTORY_COMPLETED_REGION_NOT_SET = 10;
        public final static int UGI_INVENTORY_COMPLETED_ERROR_SENDING = 98;
        public final static int UGI_INVENTORY_COMPLETED_LOST_CONNECTION = 99;

        public void inventoryDidStop(int reason);
    }

    public interface InventoryFilterListener {
        /**
         * Called with the parsed EPC, while the low-level filter below gets the raw bytes.
         */
        public boolean inventoryFilter(UgiEpc epc);
    }

    public interface InventoryFilterLowLevelListener {
        public boolean inventoryFilterLowLevel(byte[] rawData);
    }

    public interface InventoryTagFoundListener {
        public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] perReadData);
    }

    public interface InventoryTagSubsequentFindsListener {
        public void inventoryTagSubsequentFinds(UgiTag tag, int newReadHit, UgiInventory.DetailedPerReadData[] perReadData);
    }

    public interface InventoryTagChangedListener {
        public void inventoryTagChanged(UgiTag tag, boolean visible);
    }

    public interface InventoryDidStartListener {
        public void inventoryDidStart();
    }

    public interface InventoryHistoryIntervalListener {
        public void inventoryHistoryInterval();
    }
}
