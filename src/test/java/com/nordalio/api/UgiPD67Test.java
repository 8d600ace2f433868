package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvorio.gpio.ShadowGpioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The PD67 handheld (its GPIO stood in by ShadowGpioManager): board power and the trigger button. */
@RunWith(RobolectricTestRunner.class)
public class UgiPD67Test {
    private ReaderTestApp app;

    @Before
    public void setUp() throws Exception {
        // The model is set before the app is built, so the SDK starts as on a PD67.
        ShadowBuild.setModel("PD67");
        // Clears pin levels and read counts left by earlier tests.
        ShadowGpioManager.reset();
        app = new ReaderTestApp();
    }

    @After
    public void tearDown() {
        app.close();
        // The PD67 turned the audio jack off for the process
        Ugi.enableAudioProtocol = true;
    }

    @Test
    public void theTriggerListenerHearsAPress() {
        app.ugi.openConnection();
        assertTrue(ShadowGpioManager.isHigh(ShadowGpioManager.BOARD_POWER));

        List<Boolean> heard = new ArrayList<Boolean>();
        Ugi.PD67TriggerButtonChangedListener listener = app.ugi.addOnPD67TriggerButtonChangedListener(heard::add);
        // The listener's poller takes the trigger's level when it starts, then polls it
        assertTrue(ReaderTestApp.waitFor(() -> ShadowGpioManager.reads(ShadowGpioManager.TRIGGER) >= 2));
        ShadowGpioManager.pressTrigger(true);
        // Each level change is heard once: press, then release.
        assertTrue(ReaderTestApp.waitFor(() -> heard.size() == 1));
        assertTrue(app.ugi.getPD67TriggerButtonState());
        ShadowGpioManager.pressTrigger(false);
        assertTrue(ReaderTestApp.waitFor(() -> heard.size() == 2));
        assertEquals(Arrays.asList(true, false), heard);
        app.ugi.removeOnPD67TriggerButtonChangedListener(listener);

        app.ugi.closeConnection();
        // Closing the connection drops board power.
        assertFalse(ShadowGpioManager.isHigh(ShadowGpioManager.BOARD_POWER));
    }
}
