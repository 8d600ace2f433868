/*
 * Robolectric tests that build the SDK's dialogs, footer, title bar, tag cell, spinner adapter and
 * segmented control inside the activity of a fresh ReaderTestApp, then read their texts,
 * visibility and child views back by resource id. setUp turns on a static switch in UgiUiUtil that
 * selects the SDK-styled alerts, and tearDown turns it off again before closing the app, so the
 * switch does not carry over into other tests. Dialogs that the SDK shows without returning them
 * are reached through Robolectric's record of the most recently shown dialog.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's dialogs and views inflate its layouts and show its texts. */
@RunWith(RobolectricTestRunner.class)
public class UgiLayoutsTest {
    /**
     * Created anew for each test; it supplies the activity and the Ugi instance used below.
     */
    private ReaderTestApp app;

    @Before
    public void setUp() throws Exception {
        app = new ReaderTestApp();
        // The cast of showInventoryError's result to UgiDialog in the first test relies on this
        // switch being on.
        UgiUiUtil.setUseNordaLioStyleAlerts(true);
    }

    @After
    public void tearDown() {
        // The switch is static, so it is reset here whatever a test did to it.
        UgiUiUtil.setUseNordaLioStyleAlerts(false);
        app.close();
    }

    /**
     * A missing id gives null from findViewById and then a NullPointerException, and a view that
     * is not a TextView gives a ClassCastException; either one fails the test.
     */
    private static String text(View parent, int id) {
        return ((TextView)parent.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogsFooterTitleAndTagCellShowTheSdkTexts() {
        Activity activity = app.activity;

        // The test expects error code 8 to produce the message checked below.
        UgiDialog alert = (UgiDialog)UgiUiUtil.showInventoryError(activity, 8);
        // The decor view holds the whole dialog content, so ids from the dialog layout can be
        // looked up from it.
        View window = alert.getWindow().getDecorView();
        assertEquals("Inventory error", text(window, R.id.ugi_dialog_title));
        assertEquals("The PD20 is too hot. Let it cool down and try again.", text(window, R.id.ugi_dialog_message));
        assertEquals("OK", text(window, R.id.ugi_dialog_center_button));
        alert.dismiss();

        // The audio jack question: its choices in ugi_dialog_single_list_item rows, the current one checked.
        ((UgiDefaultConfigurationUi)app.ugi.getConfigurationDelegate()).promptAudioJackLocation();
        // The prompt is not handed back to the caller here, so the shown dialog is taken from
        // ShadowDialog.
        window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Where is the audio jack?", text(window, R.id.ugi_dialog_title));
        ListView choices = window.findViewById(R.id.ugi_dialog_choices);
        // Row 1 is asked of the adapter directly, so no layout pass over the ListView is needed.
        assertEquals("Top", ((TextView)choices.getAdapter().getView(1, null, choices)).getText().toString());
        assertEquals(0, choices.getCheckedItemPosition());
        assertEquals("Set", text(window, R.id.ugi_dialog_right_button));
        assertEquals("Cancel", text(window, R.id.ugi_dialog_left_button));
        ShadowDialog.getLatestDialog().dismiss();

        // The entry title goes through Ugi.getString, so the text checked below comes from the
        // SDK's string resources; the handler is null.
        UgiUiUtil.showMenu(activity, "Settings", null, new UgiUiUtil.MenuTitleAndHandler(Ugi.getString(R.string.UgiSetRegionTitle), null));
        ViewGroup menu = ShadowDialog.getLatestDialog().findViewById(R.id.ugi_dialog_menu_item_container);
        assertEquals("Set region", ((TextView)menu.getChildAt(0)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The footer hides until a button is set.
        UgiFooterView footer = new UgiFooterView(activity, null);
        // A new footer with no button set starts GONE; setCenter both fills the center button and
        // makes the footer VISIBLE.
        assertEquals(View.GONE, footer.getVisibility());
        footer.setCenter("Start", null);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Start", text(footer, R.id.ugi_footer_center_button));

        // The title view shows the activity's title as it is at construction, so the title is set
        // first.
        activity.setTitle("Tags");
        UgiTitleView title = new UgiTitleView(activity, null);
        assertEquals("Tags", text(title, R.id.ugi_title_bar_title));
        assertTrue(title.findViewById(R.id.ugi_title_bar_status_view) instanceof UgiStatusImageView);

        UgiTagCell cell = new UgiTagCell(activity, null);
        cell.setTitle("3034257BF7194E4000001A85");
        // A null detail hides the detail row instead of showing it empty.
        cell.setDetail(null);
        assertEquals("3034257BF7194E4000001A85", cell.getTitle());
        assertEquals(View.GONE, cell.findViewById(R.id.ugi_tag_list_item_detail).getVisibility());
        assertTrue(cell.findViewById(R.id.ugi_tag_list_item_history) instanceof UgiTagReadHistoryView);

        // Item 0 is rendered with the footer as parent only to supply a ViewGroup.
        UgiSpinnerArrayAdapter<String> spinner = new UgiSpinnerArrayAdapter<String>(activity, Arrays.asList(Ugi.getString(R.string.UgiRegionNameETSI)), 0);
        assertEquals("Europe (ETSI)", text(spinner.getView(0, null, footer), R.id.ugi_spinner_item_text));
    }

    @Test
    public void aSegmentedControlFromALayoutIsColoredAndClearsItsSelection() {
        // Built from an attribute set as if inflated from XML: segments names a framework string
        // array and initialSelection is 1, so child 1 is the checked button.
        UgiSegmentedControl control = new UgiSegmentedControl(app.activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.segments, "@android:array/phoneTypes").addAttribute(R.attr.initialSelection, "1").build());
        RadioButton unchecked = (RadioButton)control.getChildAt(0);
        // An unchecked segment's text takes the UI delegate's theme color as adjusted by
        // modifyColorToBeSufficientlyDarkForText against white.
        assertEquals(UgiUiUtil.modifyColorToBeSufficientlyDarkForText(UgiUiUtil.getUiDelegate().getUiThemeColor(), Color.WHITE), unchecked.getCurrentTextColor());

        // The walk returns a match below the first level of children.
        FrameLayout frame = new FrameLayout(app.activity);
        frame.addView(control);
        // The checked RadioButton sits two levels down, under the frame and then the control, and
        // the callback returns the view itself on a match.
        assertSame(control.getChildAt(1), UgiUiUtil.traverseSubviews(frame, v -> v instanceof RadioButton && ((RadioButton)v).isChecked() ? v : null));

        List<Integer> reported = new ArrayList<Integer>();
        control.setSelectedIndexChangedListener(reported::add);
        // Index -1 leaves nothing selected, and with the second argument true the listener hears
        // -1 exactly once.
        control.setSelectedIndex(-1, true);
        assertEquals(-1, control.getSelectedIndex());
        assertEquals(Arrays.asList(-1), reported);
    }

    @Test
    public void aDialogWithoutButtonsAndANativeWaitingAlertWork() {
        // A dialog built with only an initial edit text and no buttons still shows that text in
        // its window.
        UgiDialog input = new UgiDialog.Builder(app.activity).withInitialEditText("EPC").build();
        assertEquals("EPC", text(input.getWindow().getDecorView(), R.id.ugi_dialog_edit_text));

        // Native alerts from here on.
        UgiUiUtil.setUseNordaLioStyleAlerts(false);
        // Back closes a waiting alert only when it can be cancelled, and then runs its cancel completion.
        UgiUiUtil.showWaiting(app.activity, "Connecting");
        Dialog waiting = ShadowDialog.getLatestDialog();
        waiting.onBackPressed();
        // Runs whatever the back press posted to the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waiting.isShowing() && UgiUiUtil.isWaitingShown());
        boolean[] cancelled = new boolean[1];
        // This call passes a cancel completion, unlike the one above, and the back press below
        // runs it.
        UgiUiUtil.showWaiting(app.activity, "Connecting", () -> cancelled[0] = true);
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        assertFalse(UgiUiUtil.isWaitingShown());
    }
}
