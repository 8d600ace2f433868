package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sensor tags read as an app reads them: the Magnus tag in the stand-in reader's field (stubs/reader.json). */
@RunWith(RobolectricTestRunner.class)
public class UgiSensorTagTest {
    private static final UgiEpc MAGNUS_TAG = new UgiEpc("E2824030000000000001A2F0");
    private ReaderTestApp app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderTestApp();
        app.plugIntoAudioJack(true);
        assertTrue(app.connect());
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Runs an inventory with the configuration until it finds the Magnus tag, and returns the reading of that first read. */
    private <T> T firstReading(UgiRfidConfiguration configuration, BiFunction<UgiTag, UgiInventory.DetailedPerReadData, T> reading) {
        List<T> readings = new ArrayList<T>();
        class Reader implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagFoundListener {
            @Override public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] perReadData) {
                // Reads of other tags are skipped. perReadData[0] takes the first entry, so at
                // least one is expected per find.
                if (tag.getEpc().equals(MAGNUS_TAG)) readings.add(reading.apply(tag, perReadData[0]));
            }
        }
        UgiInventory inventory = app.ugi.startInventory(new Reader(), configuration);
        assertTrue(ReaderTestApp.waitFor(() -> !readings.isEmpty()));
        inventory.stopInventory();
        assertTrue(ReaderTestApp.waitFor(() -> app.ugi.getActiveInventory() == null));
        // Later finds may add more readings. Only the first is returned.
        return readings.get(0);
    }

    @Test
    public void aMagnusTagsTemperatureAndSensorCodeComeFromItsMemory() {
        // Calibration in user bytes 18-23: code 1000 at 20.0 °C, code 2000 at 50.0 °C; temperature code (reserved word 14): 1250
        assertEquals(27.5, firstReading(UgiRfMicron.configToReadMagnusTemperature(UgiRfidConfiguration.forInventoryType(0)),
                UgiRfMicron::getMagnusTemperature), 0);
        // A Magnus 403's sensor code is reserved word 12
        assertEquals(0x17, (int)firstReading(UgiRfMicron.configToReadMagnusSensorValue(UgiRfidConfiguration.forInventoryType(0),
                UgiRfMicron.MagnusModels.Model403, UgiRfMicron.RssiLimitTypes.None, 0), (tag, read) -> UgiRfMicron.getMagnusSensorCode(read)));
    }
}
