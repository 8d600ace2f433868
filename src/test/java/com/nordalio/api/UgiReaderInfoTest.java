package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the SDK tells of the stand-in reader (stubs/reader.json): description, battery, status icon, version alert. */
@RunWith(RobolectricTestRunner.class)
public class UgiReaderInfoTest {
    private ReaderTestApp app;
    private UgiStatusImageView status;

    @Before
    public void setUp() throws Exception {
        app = new ReaderTestApp();
    }

    @After
    public void tearDown() {
        // Hidden, the icon ends its reports
        if (status != null) status.setVisibility(View.GONE);
        app.close();
    }

    /**
     * The resource id the icon's current drawable was created from.
     */
    private static int image(UgiStatusImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theReaderAndItsBatteryAreShownOnceConnectedAndTheIconFollowsTheReports() {
        status = new UgiStatusImageView(app.activity, null);
        status.setDisplayVersionInfoOnTouch(true);
        app.activity.setContentView(status);
        // The window manager shows the activity's window (Robolectric leaves it GONE)
        app.activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Before any connection the icon shows the not-connected battery.
        assertEquals(R.drawable.ugi_battery_not_connected, image(status));
        assertEquals("PD20 not connected", app.ugi.getReaderDescription());

        app.plugIntoAudioJack(true);
        assertTrue(app.connect());
        // 76 %, 31 °C of a 60 °C limit: the fourth of five levels, neither warm nor hot
        assertTrue(ReaderTestApp.waitFor(() -> image(status) == R.drawable.ugi_battery3));
        assertEquals("Model: UHF-2\nSerial number: 41327\nProtocol: 5\nFirmware: 2.4.0\nBarcode firmware: 1.3.2\nRegion: USA and Canada (FCC/IC)",
                app.ugi.getReaderDescription());
        List<Ugi.BatteryInfo> battery = new ArrayList<Ugi.BatteryInfo>();
        app.ugi.getBatteryInfo(battery::add);
        assertTrue(ReaderTestApp.waitFor(() -> !battery.isEmpty()));
        assertEquals(76, battery.get(0).percentRemaining);
        assertEquals(3.92, battery.get(0).voltage, 1e-9);
        assertTrue(battery.get(0).canScan);
        // At 31 °C the reader is 29 below the 60 °C limit, which is more than 20, so the flag is
        // false.
        assertFalse(battery.get(0).isCharging || battery.get(0).temperatureWithin20DegreesOfThreshold);

        // A tap on the icon shows the version alert, which the next report fills in
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("com.nordalio.api: 1.16.9", shadowOf(alert).getTitle().toString());
        // The alert's message starts without the reader part, so the test waits for a report to
        // fill it.
        assertTrue(ReaderTestApp.waitFor(() -> shadowOf(alert).getMessage().toString().endsWith("Reader UHF-2, serial number 41327\nFirmware 2.4.0\nBattery 76%")));
        // The alert is closed before the temperature changes.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The reader warms to within 10 °C of its limit: the periodic report shows it
        ShadowJni.reader().battery.temperatureC = 52;
        assertTrue(ReaderTestApp.waitFor(() -> image(status) == R.drawable.ugi_battery3_warm));
        app.plugIntoAudioJack(false);
        // Unplugging takes the icon back to not connected.
        assertTrue(ReaderTestApp.waitFor(() -> image(status) == R.drawable.ugi_battery_not_connected));
    }
}
