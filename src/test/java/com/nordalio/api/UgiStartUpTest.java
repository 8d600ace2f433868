/*
 * Drives the example TagListActivity under Robolectric, against an ApiServer started from its
 * default data folder and the ShadowJni reader, through the SDK's start-up. The test creates the
 * activity, plugs the reader into the audio jack and makes the activity visible. It then grants
 * the microphone request, waits for the connection, and starts and stops an inventory from the
 * footer button. Last it checks the listed EPCs and the next screen's animation. tearDown closes
 * the connection, unplugs the reader and ends the activity, the SDK and the server.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.nordalio.example.TagListActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.ApiServer;

/** The SDK's start: its example app (examples/sdk) on the stand-in reader and server. */
@RunWith(RobolectricTestRunner.class)
public class UgiStartUpTest {
    private ApiServer server;
    private ActivityController<TagListActivity> app;

    @After
    public void tearDown() {
        Ugi.getSingleton().closeConnection();
        ReaderTestApp.plugIntoAudioJack(false);
        app.pause().stop().destroy();
        Ugi.getSingleton().release();
        server.stop();
        // ShadowJni keeps its reader, core thread and inventories in static fields, so reset() is
        // needed for the next test to start from the data file again.
        ShadowJni.reset();
    }

    @Test
    public void theExampleAppGetsTheMicrophoneConnectsAndListsTheFieldsTagsAfterStart() throws Exception {
        ShadowJni.reset();
        server = ApiServer.start(ApiServer.defaultDataFolder());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TagListActivity.class).putExtra(TagListActivity.EXTRA_SERVER_URL, server.getUrl());
        app = Robolectric.buildActivity(TagListActivity.class, start).create();
        ReaderTestApp.plugIntoAudioJack(true);
        app.start().postCreate(null).resume().visible();
        // The SDK asks for the microphone first, and connects once it is allowed
        assertTrue(ReaderTestApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // The returned text names the requesting activity and the permission; passing true grants
        // the request, and only then does the SDK connect.
        assertEquals("com.nordalio.api.UgiMarshmallowPermissionActivity asked for android.permission.RECORD_AUDIO", ReaderTestApp.answerPermissionRequest(true));
        assertTrue(ReaderTestApp.waitFor(Ugi.getSingleton()::isConnected));

        Button button = app.get().getFooterView().findViewById(R.id.ugi_footer_center_button);
        assertEquals("Start", button.getText().toString());
        button.performClick();
        ListView list = app.get().findViewById(android.R.id.list);
        assertTrue(ReaderTestApp.waitFor(() -> list.getCount() == 4));
        Set<String> titles = new HashSet<String>();
        // getView with a null convertView builds a new cell for each row, and collecting the
        // titles into a set compares them regardless of list order.
        for (int i = 0; i < list.getCount(); i++) titles.add(((UgiTagCell)list.getAdapter().getView(i, null, list)).getTitle());
        assertEquals(new HashSet<String>(Arrays.asList("3034257BF7194E4000001A85", "3034257BF7194E4000001A86",
                "E2801160600002095F3C8A11", "E2824030000000000001A2F0")), titles);

        assertEquals("Stop", button.getText().toString());
        button.performClick();
        // Stopping finishes asynchronously, so the label is checked only after the active
        // inventory is gone.
        assertTrue(ReaderTestApp.waitFor(() -> Ugi.getSingleton().getActiveInventory() == null));
        assertEquals("Start", button.getText().toString());

        // The next screen slides in with the UI kit's own anim
        app.get().startActivityWithTransition(TagListActivity.class);
        // getResourceName returns package:type/name, so this checks that the animation comes from
        // the SDK's com.nordalio.api resources.
        assertEquals("com.nordalio.api:anim/ugi_slide_enter_right",
                app.get().getResources().getResourceName(shadowOf(app.get()).getPendingTransitionEnterAnimationResourceId()));
    }
}
