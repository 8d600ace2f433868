package com.fenvorio.gpio;

/*
 * Stand-in for gpiolibrary_jni, the PD67 handheld's GPIO library that GpioManager loads: a
 * Robolectric shadow of GpioManager, registered in robolectric.properties, that keeps the level of
 * each pin. The SDK sets the power of the RFID board (pin 95, high: on) and reads the trigger
 * button (pin 79, pulled up: low while pressed); a run presses and releases the trigger.
 *
 * Robolectric calls @Resetter methods only for its own shadows: a run calls reset() itself.
 */

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = GpioManager.class, isInAndroidSdk = false)
public class ShadowGpioManager {
    public static final int TRIGGER = 79, BOARD_POWER = 95;

    /** Levels of the pins; a pin never set is low, but the trigger's, which is pulled up. */
    private static final Map<Integer, Boolean> pins = new ConcurrentHashMap<Integer, Boolean>();
    /** How often each pin was read, so that a run can wait for a poller to take a pin's level. */
    private static final Map<Integer, Integer> reads = new ConcurrentHashMap<Integer, Integer>();

    static {
        reset();
    }

    @Resetter
    public static void reset() {
        pins.clear();
        reads.clear();
        pins.put(TRIGGER, true);
    }

    public static boolean isHigh(int gpio) {
        return pins.getOrDefault(gpio, false);
    }

    public static int reads(int gpio) {
        return reads.getOrDefault(gpio, 0);
    }

    public static void pressTrigger(boolean pressed) {
        pins.put(TRIGGER, !pressed);
    }

    @Implementation
    protected static boolean JgetGpioState(int gpio) {
        reads.merge(gpio, 1, Integer::sum);
        return isHigh(gpio);
    }

    @Implementation
    protected static int JsetGpioState(int gpio, int pinValue) {
        pins.put(gpio, pinValue != 0);
        return 0;
    }
}
