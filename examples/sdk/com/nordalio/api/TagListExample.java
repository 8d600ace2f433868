package com.nordalio.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.example.TagListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ApiServer;

/**
 * Start of the SDK: its example app (com.nordalio.example.TagListActivity) under Robolectric, with
 * the stand-in reader (data file: system property stub.reader) and the stand-in server (data
 * folder: stub.server). This runner is the device and the user: it plugs the reader in as its
 * data says, allows the permission the SDK asks for, taps Start and Stop. It prints the SDK's log,
 * the connection states, the dialogs shown and the tags listed, and saves the screen as
 * target/sdk-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagListExample {
    private final Application application = RuntimeEnvironment.getApplication();
    private int dialogsPrinted;

    @Test
    public void run() throws Exception {
        // Cleared at the start and again at the end, so each run begins with a fresh reader and
        // leaves none behind.
        ShadowJni.reset();
        ApiServer server = ApiServer.start(ApiServer.defaultDataFolder());
        // Set before the activity exists, so the SDK's log is printed from its creation on.
        Ugi.setLoggingCallback(line -> System.out.println("  sdk log: " + line));
        Intent start = new Intent(application, TagListActivity.class).putExtra(TagListActivity.EXTRA_SERVER_URL, server.getUrl());
        // Only create() here: the activity's onCreate makes the Ugi singleton and opens the
        // connection, so getSingleton below is not null until this has run.
        ActivityController<TagListActivity> app = Robolectric.buildActivity(TagListActivity.class, start).create();
        Ugi ugi = Ugi.getSingleton();
        // Added before the reader goes in, so every state from plugging it in onward is printed.
        ugi.addConnectionStateListener(state -> System.out.println("connection: " + state));
        // Robolectric hands a sticky plug broadcast to the SDK's receiver at once: the reader goes in once the SDK is made
        if (ShadowJni.reader().connection == SimulatedReader.Connection.usb) {
            ReaderTestApp.attachUsb();
        } else {
            ReaderTestApp.plugIntoAudioJack(true);
        }
        System.out.println("reader " + ShadowJni.reader().hardwareModel + " attached: " + ShadowJni.reader().connection);
        // The rest of the lifecycle runs only once the reader is attached.
        app.start().postCreate(null).resume().visible();

        // Without the microphone permission the SDK asks for it in an activity of its own, over the app's.
        if (ReaderTestApp.waitFor(() -> shadowOf(application).peekNextStartedActivity() != null)) {
            // The permission activity sits on top, so the app is paused while it is answered and
            // resumed afterwards.
            app.pause();
            System.out.println(ReaderTestApp.answerPermissionRequest(true) + "; the user allows");
            app.resume();
        }
        ReaderTestApp.waitFor(ugi::isConnected);
        printDialogs();

        TagListActivity activity = app.get();
        View button = activity.getFooterView().findViewById(R.id.ugi_footer_center_button);
        System.out.println("tap Start");
        button.performClick();
        // Waits for at least five inventory rounds so the list has had time to fill.
        ReaderTestApp.waitFor(() -> ugi.getActiveInventory() != null && ugi.getActiveInventory().getNumInventoryRounds() >= 5);
        ListView list = activity.findViewById(android.R.id.list);
        System.out.println("tags listed: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes getView build a new cell for every row; the cast holds
            // because the activity's adapter only returns UgiTagCell.
            UgiTagCell cell = (UgiTagCell)list.getAdapter().getView(i, null, list);
            System.out.println("  " + cell.getTitle() + "  " + cell.getDetail());
        }
        printDialogs();
        saveScreen(activity, new File("target/sdk-example.png"));

        System.out.println("tap Stop");
        // The same button: inventoryStateChanged has rebound it from Start to Stop.
        button.performClick();
        ReaderTestApp.waitFor(() -> ugi.getActiveInventory() == null);

        // The connection is closed before the activity goes, and release waits until the SDK
        // reports NOT_CONNECTED.
        ugi.closeConnection();
        app.pause().stop().destroy();
        ReaderTestApp.waitFor(() -> ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED);
        printDialogs();
        ugi.release();
        server.stop();
        ShadowJni.reset();
    }

    /** The dialogs shown since the last call, each as its texts. */
    private void printDialogs() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // getShownDialogs keeps every dialog shown so far, so dialogsPrinted skips the ones
        // already printed and each call prints only the new ones.
        for (; dialogsPrinted < shown.size(); dialogsPrinted++) {
            List<String> texts = new ArrayList<String>();
            collectTexts(shown.get(dialogsPrinted).getWindow().getDecorView(), texts);
            System.out.println("dialog: " + String.join(" | ", texts).replace('\n', ' '));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped together with all of its children; empty texts are
        // left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) texts.add(((TextView)view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) collectTexts(((ViewGroup)view).getChildAt(i), texts);
        }
    }

    private static void saveScreen(Activity activity, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The decor view must be laid out first: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file.getAbsolutePath());
    }
}
