package com.nordalio.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.os.Parcelable;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.server.ApiServer;

/**
 * An app that uses the SDK as apps do, for tests: the stand-in server, Ugi with its default
 * configuration UI, one resumed activity, and the stand-in reader (ShadowJni) plugged into the
 * audio jack or attached over USB. close() leaves nothing behind for the next test.
 */
class ReaderTestApp {
    final Application application = RuntimeEnvironment.getApplication();
    final ApiServer server;
    final Ugi ugi;
    final Activity activity;

    ReaderTestApp() throws Exception {
        this(false);
    }

    /** checkServerForUnknownDevices: whether the SDK may ask the server about this device. */
    ReaderTestApp(boolean checkServerForUnknownDevices) throws Exception {
        // Reset before anything else, so each app starts from the reader's file.
        ShadowJni.reset();
        server = ApiServer.start(ApiServer.defaultDataFolder());
        UgiServer.getSingleton().setServerUrlBase(server.getUrl());
        // Granted before the SDK is made, so the SDK finds the permission already held.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UgiDefaultConfigurationUi configurationUi = new UgiDefaultConfigurationUi();
        configurationUi.setCheckServerForUnknownDevices(checkServerForUnknownDevices);
        ugi = Ugi.createSingleton(application, configurationUi);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ugi.activityOnCreate(activity, false, false);
        ugi.activityOnResume(activity);
    }

    /** Plugs the reader into the audio jack (a headset with a microphone), or pulls it out. */
    static void plugIntoAudioJack(boolean in) {
        // Sticky, so a receiver registered later still gets the latest plug state. microphone=1
        // makes it look like a headset with a microphone.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
    }

    /** Attaches the reader over USB, the way UgiUsb looks for it. */
    static void attachUsb() {
        // Endpoint 0x81 is interrupt IN and 0x02 is bulk OUT, both with 64-byte packets, on a
        // vendor-specific interface.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] { in, out });
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        // The device ids must match what UgiUsb looks for, or the reader is not found.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 9491, 1, 0, 0, 0, "maker", "reader", "1",
                new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1"; }
                });
        // True grants this app permission for the device as it is added.
        shadowOf((UsbManager)RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * The user answers the permission request of the activity the SDK started last (with the
     * default configuration UI: UgiMarshmallowPermissionActivity). Returns what asked for what.
     */
    static String answerPermissionRequest(boolean allow) throws ReflectiveOperationException {
        Application application = RuntimeEnvironment.getApplication();
        // The activity the SDK started last, so call this right after the SDK asks.
        Intent intent = shadowOf(application).getNextStartedActivity();
        ActivityController<? extends Activity> asking = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(asking.get()).getLastRequestedPermission();
        // Granted before the result is delivered, so any check the activity makes then sees it.
        if (allow) shadowOf(application).grantPermissions(request.requestedPermissions);
        asking.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // The asking activity is torn down so it does not outlive the answer.
        asking.pause().stop().destroy();
        // Robolectric records its own permission screen as started too
        shadowOf(application).clearNextStartedActivities();
        return intent.getComponent().getClassName() + " asked for " + String.join(", ", request.requestedPermissions);
    }

    /** Opens the connection and waits until it is made. */
    boolean connect() {
        ugi.openConnection();
        // False if the connection is not made within 5 seconds.
        return waitFor(ugi::isConnected);
    }

    /** Runs the main looper until the condition holds, for up to 5 seconds. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Bounded in real time. Each turn runs 10 ms of main-looper time and sleeps 5 ms so other
        // threads can run.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checked once more at the end, so a condition met on the last turn still counts.
        return condition.getAsBoolean();
    }

    void close() {
        // Stops any inventory before the connection closes under it.
        if (ugi.getActiveInventory() != null) ugi.getActiveInventory().stopInventory();
        ugi.closeConnection();
        // Leaves an unplugged sticky broadcast behind for the next app.
        plugIntoAudioJack(false);
        ugi.activityOnPause(activity);
        // Lets main-thread work queued by the pause run before release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ugi.release();
        server.stop();
        // Reset again, so changes this test made to the reader do not reach the next test.
        ShadowJni.reset();
    }
}
