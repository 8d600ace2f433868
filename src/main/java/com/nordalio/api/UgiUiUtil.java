/*
 * Gathers the UI helpers of the SDK in one static class. It walks view trees to log them or to
 * recolor themed widgets, converts display units, and adjusts colors so text has enough contrast.
 * Every alert can be built as a UgiDialog or as a native AlertDialog, chosen by the static
 * useNordaLioStyleAlerts flag, and is handed to the replaceable uiDelegate through
 * moveDisconnectedOnTopIfNeeded, which keeps a showing disconnected alert above the new one. The
 * alert methods return the dialog as an Object, which callers pass back to hideUI, updateAlert or
 * updateAlertTitle. Static fields also hold one shared waiting alert and a reference-counted
 * disconnected alert driven by a connection-state listener. The class ends with inventory, tag,
 * barcode and version message builders that feed these alerts.
 */
package com.nordalio.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nordalio.api.UgiInventoryDelegate.InventoryDidStopListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * This class contains the alert and other UI related helper functions.
 */
public class UgiUiUtil {
    /**
     * Prepended to the placeholder message of the version alert in showVersionAlert; this class
     * only writes the marker and never looks for it in a string.
     */
    public static final String DIALOG_MESSAGE_LEFT_JUSTIFY = "@left@";

    /**
     A value that can be used to easily test a color to see if it is currently null.
     */
    public static final int NULL_COLOR = Color.argb(0x45, 0x12, 0x23, 0x34);

    /**
     * Every show path in this class passes its dialog to this delegate's showDialog, except the
     * ProgressDialog in showWaiting, which calls show() itself.
     */
    private static UiDelegate uiDelegate = new DefaultUiDelegate();

    public static UiDelegate getUiDelegate() {
        return uiDelegate;
    }

    /**
     * A null argument restores a fresh DefaultUiDelegate, so uiDelegate is never null and the show
     * helpers can call it without checking.
     */
    public static void setUiDelegate(UiDelegate delegate) {
        uiDelegate = delegate != null ? delegate : new DefaultUiDelegate();
    }

    //Counter used to generate view ids on devices older than API 17, where View.generateViewId is not available
    private static int viewIdCounter = 1;

    /**
     This functions traverses a view and all of it's subviews until it finds a view that the user's callback function wants to stop on.
     @param v The view to traverse
     @param callback The callback that is executed for every view.
     @return If the callback returns anything other than NULL, that is the view that the traversal stopped on.
     */
    public static View traverseSubviews(View v, final TraverseSubviewsCallback callback) {
        // Only descendants are passed to the callback, never v itself. The first non-null return,
        // at any depth, stops the walk and is returned.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // The walk is depth-first and pre-order: each child is offered to the callback
                // before its own descendants. For a group holding B (which holds C) and then D,
                // the order is B, C, D, and a non-null return at C means D is never visited.
                View view = callback.exec(child);
                if (view != null)
                    return view;
                view = traverseSubviews(child, callback);
                if (view != null)
                    return view;
            }
        }
        return null;
    }

    public static Activity getParentActivity(View view) {
        // Only a Context that is itself an Activity is returned. A wrapper around an activity
        // fails the instanceof test, so the method logs the context and returns null, and callers
        // must expect null.
        Context context = view.getContext();
        if (!(context instanceof Activity)) {
            Ugi.log("getParentActivity: getContext() did not return an Activity: " + context);
            context = null;
        }
        return (Activity)context;
    }

    public static void logViewTree(Activity activity) {
        // Starts from the root of the decor view, so the log covers the whole window hierarchy,
        // including system decor, and not just the content view.
        logViewTree(activity.getWindow().getDecorView().getRootView());
    }

    public static void logViewTree(View v) {
        Ugi.log("-------------------- logViewTree: " + v.getClass());
        logViewTree2(v, 2);
    }

    private static void logViewTree2(View v, int indent) {
        // The format pads one space character to a width of indent, so the depth shows as leading
        // spaces. The root is logged at indent 2 ("%2c%s", two spaces) and each level adds two
        // more, so a grandchild gets "%6c%s", six spaces before the view's toString.
        Ugi.log(String.format("%" + indent + "c%s", ' ', v));
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                logViewTree2(child, indent + 2);
            }
        }
    }

    /**
     This method iterates through the entire view tree to replace views that are coloring based on the UI color, with new colors.
     @param view The view to traverse.
     @param themeColor The new theme color used for some UI elements.
     @param textColorOnThemeColor The color of text when sitting on the new theme color.
     */
    public static void updateThemeColorsInChildren(View view, final int themeColor, final int textColorOnThemeColor) {
        // The callback always returns null, so traverseSubviews visits every descendant. The root
        // view passed in is never recolored itself. Plain EditText, CheckBox and Button views
        // change only when their tag equals the exact string checked below, so untagged widgets
        // keep their look.
        traverseSubviews(view, new TraverseSubviewsCallback() {
            @Override
            public View exec(View v) {
                if (v instanceof UgiFooterView) {
                    UgiFooterView fv = (UgiFooterView)v;
                    fv.setThemeColor(themeColor);
                }
                else if (v instanceof UgiTitleView) {
                    UgiTitleView tv = (UgiTitleView)v;
                    tv.setThemeColor(themeColor);
                    tv.setTextColorOnThemeColor(textColorOnThemeColor);
                }
                else if (v instanceof UgiSegmentedControl) {
                    UgiSegmentedControl sc = (UgiSegmentedControl)v;
                    // Unlike the footer and title views, the segmented control gets no color
                    // arguments here; it is only told to refresh its colors.
                    sc.updateColors();
                }
                else if (v instanceof EditText && "UgiEditText".equals(v.getTag())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  //setBackground requires JellyBean (16)
                        EditText editText = (EditText) v;
                        // A new drawable is built for each matching field: a transparent fill with
                        // a 1 dp stroke in the theme color. Setting it replaces whatever
                        // background the field had before.
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setColor(Color.TRANSPARENT);
                        gradientDrawable.setStroke((int) UgiUiUtil.dpToPx(1), themeColor);
                        editText.setBackground(gradientDrawable);
                    }
                }
                else if (v instanceof CheckBox && "UgiCheckbox".equals(v.getTag())) {
                    final CheckBox checkBox = (CheckBox)v;
                    // Both the unchecked state (the negated attribute) and the checked state map
                    // to themeColor, so the box is tinted the same color whether or not it is
                    // ticked. Below API 21 the checkbox is left unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        checkBox.setButtonTintList(new ColorStateList(new int[][] {new int[] { -android.R.attr.state_checked }, new int[] {  android.R.attr.state_checked } }, new int[] { themeColor, themeColor} ));
                }
                else if (v instanceof Button && "UgiButton_button_border".equals(v.getTag())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  //setBackground requires JellyBean (16)
                        Button button = (Button) v;
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setColor(Color.TRANSPARENT);
                        // The border button gets 4 dp rounded corners and a 2 dp theme-colored
                        // outline over a transparent fill. Below API 16 the button keeps its
                        // current background.
                        gradientDrawable.setCornerRadius(UgiUiUtil.dpToPx(4));
                        gradientDrawable.setStroke((int) UgiUiUtil.dpToPx(2), themeColor);
                        button.setBackground(gradientDrawable);
                    }
                }
                return null;
            }
        });
    }

    /**
     Get the DisplayMetrics values for use in code like converting points or inches to pixels.
     This returns the raw display metric, not the values that compensate for task bars and/or virtual navigation bars.
     @return The requested value.
     */
    public static float getDisplayDensity() { return Resources.getSystem().getDisplayMetrics().density; }
    public static float getDisplayWidthPixels() { return Resources.getSystem().getDisplayMetrics().widthPixels; }
    public static float getDisplayHeightPixels() { return Resources.getSystem().getDisplayMetrics().heightPixels; }
    /**
     * Units here are density-independent pixels: raw pixels divided by density. For example, a
     * 1080 px wide display at density 2.625 gives about 411.4 units.
     */
    public static float getDisplayWidthUnits() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }
    public static float getDisplayHeightUnits() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.density;
    }
    /**
     * Inches use the physical dpi reported per axis, not the density bucket. For example, 1080 px
     * at an xdpi of 420 gives about 2.57 inches.
     */
    public static float getDisplayWidthInches() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.xdpi;
    }
    public static float getDisplayHeightInches() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.ydpi;
    }

    /**
     * Uses the system display density, not an activity's configuration. For example, 4 dp on a
     * density 3.0 screen gives 12 px; callers cast the result to int where a whole pixel count is
     * needed.
     */
    public static float dpToPx(float dp) {
        return dp * getDisplayDensity();
    }

    /**
     * From API 17 the platform's generateViewId is used. On older devices ids come from a static
     * counter that starts at 1 and goes up by one on each call: the first calls return 1, 2, 3.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return viewIdCounter++;
        return View.generateViewId();
    }

    /**
     This lightens a color value by a given amount
     @param color The color to understand/adjust.
     @param degree The good values are from 0 to 1, but intermediate values beyond those will work.
     @return The requested value.
     */
    public static int lightenColor(int color, double degree) {
        //This gets double values 0 to 1.
        double r = android.graphics.Color.red(color) / 256.0;
        // Channels are divided by 256, not 255, so a full 255 channel becomes about 0.996 rather
        // than 1.0.
        double g = android.graphics.Color.green(color) / 256.0;
        double b = android.graphics.Color.blue(color) / 256.0;

        //Adjust the source color to 0, and then apply the amount in the opposite direction, and add the 0 back.
        r = 1.0f - (1.0f - r) * degree;
        // The degree is the fraction of each channel's distance from white that is kept, so
        // smaller values lighten more. For example, a channel of 128 with degree 0.5 gives r =
        // 0.5, then 1 - 0.5 * 0.5 = 0.75, and 0.75 * 256 = 192. With degree 0.95, as used below, a
        // 0 channel becomes 0.05 * 256 = 12.8, truncated to 12. Alpha is copied unchanged.
        g = 1.0f - (1.0f - g) * degree;
        b = 1.0f - (1.0f - b) * degree;

        //Convert back to 0 to 256 and return.
        return android.graphics.Color.argb(android.graphics.Color.alpha(color), (int)(r * 256), (int)(g * 256), (int)(b * 256));
    }

    /**
     This darkens a color value by a given amount
     @param color The color to understand/adjust.
     @param degree The good values are from 0 to 1, but intermediate values beyond those will work.
     @return The requested value.
     */
    public static int darkenColor(int color, double degree) {
        //This gets double values 0 to 1.
        double r = Color.red(color) / 256.0;
        // Each channel is scaled toward black by the degree: 1 leaves the color as it is and 0
        // gives black. For example, a channel of 200 with degree 0.95 gives 200 / 256 = 0.78125,
        // times 0.95 = 0.742, times 256 = 190 after truncation. Alpha is kept.
        double g = Color.green(color) / 256.0;
        double b = Color.blue(color) / 256.0;

        //Adjust the source
        r *= degree;
        g *= degree;
        b *= degree;

        //Convert back to 0 to 256 and return.
        return Color.argb(android.graphics.Color.alpha(color), (int)(r * 256), (int)(g * 256), (int)(b * 256));
    }

    /**
     * Perceived brightness as the square root of the weighted squared channels. The weights add up
     * to 1, so the result runs from 0 for black to 1 for white; pure red gives sqrt(0.299), about
     * 0.547. Channels are divided by 255 here, unlike the 256 used by the lighten and darken
     * helpers.
     */
    public static double getColorLuminance(int color) {
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        return Math.sqrt(0.299 * r * r + 0.587 * g * g + 0.114 * b * b);
    }

    /**
     This returns the given RGB value as a string for logging and alerts.
     @param color The RGB color value to log.
     @return The string desicription of the color.
     */
    public static String colorToString(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Alpha is printed only when the color is not fully opaque. For example, opaque red gives
        // "r=255,g=0,b=0", and the same red at alpha 128 gives "a=128,r=255,g=0,b=0".
        return (a != 255 ? "a=" + a + "," : "") + "r=" + r + ",g=" + g + ",b=" + b;
    }

    /**
     Text sitting on a solid background needs to have sufficient contrast.
     This function takes the provided color, and checks it against the surface color.  If the text color does not have enough contrast, it is adjusted and returned.
     @param textColor The desired text color from the device/organization.
     @param backgroundColor The color that _textColor will sit on.
     @return The requested value.
     */
    private static final double MIN_LUMINANCE_DELTA_FOR_TEXT = 0.3;
    /**
     * The background's luminance picks the direction: at 0.5 or above the text is darkened,
     * otherwise it is lightened. Each step uses factor 0.95 until the gap is more than 0.3, and
     * text that already has that gap is returned unchanged. For example, on white (1.0) text at
     * 0.8 must fall below 0.7; darkening scales luminance by about 0.95 each step (0.8, 0.76,
     * 0.722, 0.686), so three steps are needed. Despite the name, the lighten branch can also run.
     */
    public static int modifyColorToBeSufficientlyDarkForText(int textColor, int backgroundColor) {
        double backgroundLuminance = getColorLuminance(backgroundColor);

        if (backgroundLuminance >= 0.5)     //If the surface has a lighter color, darken the text until it has enough contrast:
            while (true) {
                double textLuminance = getColorLuminance(textColor);
                double delta = backgroundLuminance - textLuminance;
                if (delta > MIN_LUMINANCE_DELTA_FOR_TEXT)    //If the color has sufficient contrast from the background color then we're done:
                    break;
                textColor = darkenColor(textColor, 0.95);
            }
        else                                //Else if the surface has a darker color, lighten the text until it has enough contrast:
            while (true) {
                double textLuminance = getColorLuminance(textColor);
                double delta = textLuminance - backgroundLuminance;
                if (delta > MIN_LUMINANCE_DELTA_FOR_TEXT)    //If the color has sufficient contrast from the background color then we're done:
                    break;
                textColor = lightenColor(textColor, 0.95);
            }
        return textColor;
    }

    //*************************************************************************************************************************************

    /**
     * When true, alerts are made with UgiDialog so they have a consistent NordaLio look.
     * The default is to use the Android native alerts.
     */
    private static boolean useNordaLioStyleAlerts = false;
    /**
     * The flag is read each time an alert is built, so changing it affects only alerts created
     * afterwards, not ones already showing.
     */
    public static boolean getUseNordaLioStyleAlerts() { return useNordaLioStyleAlerts; }
    public static void setUseNordaLioStyleAlerts(boolean b) { useNordaLioStyleAlerts = b; }

    /**
     * Default button labels come from string resources. The alert builders substitute them when a
     * caller passes an empty ok or cancel title.
     */
    private static String getOkText() { return Ugi.getString(R.string.UgiAlertOk); }
    private static String getCancelText() { return Ugi.getString(R.string.UgiAlertCancel); }

    //*************************************************************************************************************************************
    //***              Making an alert:
    //*************************************************************************************************************************************

    //Style the button. This needs to be done for each button of a shown alert.
    private static void styleAlertButton(AlertDialog alertDialog, int buttonNum) {
        // Must run after the dialog is shown, because button views are created then; before that
        // getButton returns null and nothing is styled. Padding grows by 10 px on the left and
        // right, the text becomes 20 sp, the background is cleared, and all-caps is turned off on
        // API 14 and later.
        Button button = alertDialog.getButton(buttonNum);
        if (button != null) {
            button.setPadding(button.getPaddingLeft() + 10, button.getPaddingTop(), button.getPaddingRight() + 10, button.getPaddingBottom());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            button.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)     //setAllCaps requires API 14
                button.setAllCaps(false);
        }
   }

    /**
     * The AlertDialog is created up front so it can be returned at once. Showing and button
     * styling happen inside moveDisconnectedOnTopIfNeeded, and styling comes after showDialog so
     * the buttons exist. If a custom delegate does not show the dialog synchronously,
     * styleAlertButton finds no buttons.
     */
    private static AlertDialog showAndroidAlert(AlertDialog.Builder builder) {
        final AlertDialog alertDialog = builder.create();
        moveDisconnectedOnTopIfNeeded(new Runnable() {
            @Override
            public void run() {
                uiDelegate.showDialog(alertDialog);

                //Style the buttons:
                styleAlertButton(alertDialog, AlertDialog.BUTTON_POSITIVE);
                styleAlertButton(alertDialog, AlertDialog.BUTTON_NEGATIVE);
                styleAlertButton(alertDialog, AlertDialog.BUTTON_NEUTRAL);
            }
        });
        return alertDialog;
    }

    /**
     * Same flow as showAndroidAlert, without button styling; the builder produces the UgiDialog
     * that is returned.
     */
    private static UgiDialog showUgiAlert(UgiDialog.Builder builder) {
        final UgiDialog ugiDialog = builder.build();
        moveDisconnectedOnTopIfNeeded(new Runnable() {
            @Override
            public void run() {
                uiDelegate.showDialog(ugiDialog);
            }
        });
        return ugiDialog;
    }

    /**
     * Always uses UgiDialog, whatever the useNordaLioStyleAlerts setting is. The result is an
     * Object that can be passed to hideUI and updateAlertTitle.
     */
    public static Object showCustomAlert(Context context, String title, View view, boolean cancelable, boolean showCloseButton, Runnable closeCompletion) {
        // closeCompletion is installed as the cancel completion, so it runs through whatever path
        // UgiDialog uses for cancel and close.
        UgiDialog.Builder builder = new UgiDialog.Builder(context)
                .withTitle(title)
                .withCustomView(view)
                .withCancelable(cancelable)
                .withShowCloseButton(showCloseButton)
                .withCancelCompletion(closeCompletion)
        ;
        return showUgiAlert(builder);
    }

    /**
     * The handle must be a Dialog, as every alert returned by this class is. A null or non-Dialog
     * argument throws instead of being ignored.
     */
    public static void hideUI(Object alert) {
        ((Dialog)alert).dismiss();
    }

    public static void updateAlertTitle(Object alert, String title) {
        // Anything that is not a UgiDialog is cast to AlertDialog, which also covers the
        // ProgressDialog kept by the waiting alert.
        if (alert instanceof UgiDialog) {
            UgiDialog ugiDialog = (UgiDialog)alert;
            ugiDialog.setTitle(title);
        }
        else {
            AlertDialog alertDialog = (AlertDialog)alert;
            alertDialog.setTitle(title);
        }
    }

    //This updates the message of an existing alert
    public static void updateAlert(Object alert, String message) {
        // Replaces the whole message text of the existing dialog; showVersionAlert and the
        // disconnected alert use this to refresh content without building a new dialog.
        if (alert instanceof UgiDialog) {
            UgiDialog ugiDialog = (UgiDialog)alert;
            ugiDialog.setMessage(message);
        }
        else {
            AlertDialog alertDialog = (AlertDialog)alert;
            alertDialog.setMessage(message);
        }
    }

    //Each button is shown only if its title is not null; an empty ok or cancel title uses the default text.
    //Returns the dialog that was created/shown.
    public static Object showOkNeutralCancel(Context context, String title, final String message, String okButtonTitle, String neutralButtonTitle, String cancelButtonTitle, final Runnable completion, final Runnable neutralCompletion, final Runnable cancelCompletion) {
        Dialog dialog;
        if (useNordaLioStyleAlerts) {
            // In the UgiDialog branch the defaults are filled in before the builder runs; a null
            // title is passed on as null, and the neutral title gets no default.
            if (okButtonTitle != null && okButtonTitle.equals(""))
                okButtonTitle = getOkText();
            if (cancelButtonTitle != null && cancelButtonTitle.equals(""))
                cancelButtonTitle = getCancelText();

            // The dialog is cancelable only when there is a cancel button, so an alert without a
            // cancel path cannot be closed by back or an outside touch.
            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(cancelButtonTitle != null)
                    .withOkString(okButtonTitle)
                    .withCancelString(cancelButtonTitle)
                    .withNeutralString(neutralButtonTitle)
                    .withOkCompletion(completion)
                    .withCancelCompletion(cancelCompletion)
                    .withNeutralCompletion(neutralCompletion)
            ;
            dialog = showUgiAlert(builder);
        }
        else {
            // The native branch adds the positive, neutral and negative buttons only for non-null
            // titles. An empty ok or cancel title falls back to the resource text, but an empty
            // neutral title is used as is.
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setTitle(title);
            builder2.setMessage(message);
            if (okButtonTitle != null)
                builder2.setPositiveButton(okButtonTitle.equals("") ? getOkText() : okButtonTitle, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) { if (completion != null) completion.run(); }
                });
            if (neutralButtonTitle != null)
                builder2.setNeutralButton(neutralButtonTitle, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) { if (neutralCompletion != null) neutralCompletion.run(); }
                });
            // With a cancel button, the back key goes through the cancel listener and runs the
            // same cancelCompletion as the button. Without a cancel button, the dialog is made
            // non-cancelable.
            if (cancelButtonTitle != null) {
                builder2.setNegativeButton(cancelButtonTitle.equals("") ? getCancelText() : cancelButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (cancelCompletion != null)
                            cancelCompletion.run();
                    }
                });
                if (cancelCompletion != null)
                    builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelCompletion.run();
                        }
                    });      //When the back button is pressed
            } else
                builder2.setCancelable(false);
            dialog = showAndroidAlert(builder2);
        }
        return dialog;
    }

    /**
     * No neutral button. The completion runs for OK and cancelCompletion runs for cancel or back.
     */
    public static Object showOkCancel(Context context, String title, String message, String okButtonTitle, String cancelButtonTitle, Runnable completion, Runnable cancelCompletion) {
        return showOkNeutralCancel(context, title, message, okButtonTitle, null, cancelButtonTitle, completion, null, cancelCompletion);
    }

    /**
     * Passes a null cancel title, so the alert has only the OK button and cannot be canceled with
     * back.
     */
    public static Object showOk(Context context, String title, final String message, String okButtonTitle, final Runnable completion) {
        return showOkCancel(context, title, message, okButtonTitle, null, completion, null);
    }

    /**
     * The empty ok title selects the resource OK text, and no completion is run when the alert is
     * dismissed.
     */
    public static Object showOk(Context context, String title, String message) {
        return showOk(context, title, message, "", null);
    }

    //Shows a single button with the cancel text, which runs the completion.
    public static Object showCancel(Context context, String title, String message, Runnable completion) {
        return showOk(context, title, message, getCancelText(), completion);
    }

    //This is a choice of strings with an action.  The completion handler is called without a confirmation is none is requested, or after a confirmation if requested.
    public interface ShowChoicesCompletion {
        /**
         * Receives the chosen index into the choices array and the string at that index.
         */
        void exec(int choiceIndex, String choice);
    }

    //This is a choice of strings with a confirmation.
    public interface ShowChoicesConfirmationCompletion {
        /**
         * The implementer must call completion to go ahead; until then the chooser stays open, and
         * not calling it leaves the dialog showing.
         */
        void exec(int choiceIndex, String choice, Runnable completion);
    }

    //This allows the code inside the button click to knwo the value:
    private static class ShowChoicesIndex {
        /**
         * A mutable holder, because the anonymous listeners can capture only final locals yet must
         * share the latest selection. It starts at initialSelectedIndex and is rewritten on every
         * tap.
         */
        int i;
    }

    /**
     * Both branches keep the chooser open until a valid pick is confirmed. Pressing the action
     * button with nothing selected shows a separate OK alert and leaves the chooser up. Otherwise
     * the optional confirmation step runs, and actionCompletion receives the final index and
     * string. The returned handle can be passed to hideUI like the other alerts.
     */
    public static Object showChoices(final Context context, final String[] choices, int initialSelectedIndex, String title, final String message, String actionButtonTitle, boolean canCancel, final ShowChoicesCompletion actionCompletion, final ShowChoicesConfirmationCompletion confirmationCompletion, final Runnable cancelCompletion) {
        Dialog dialog;
        if (useNordaLioStyleAlerts) {
            if (actionButtonTitle != null && actionButtonTitle.equals(""))
                actionButtonTitle = getOkText();
            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(canCancel)
                    .withOkString(actionButtonTitle)
                    .withCancelString(canCancel ? getCancelText() : null)
                    .withChoices(Arrays.asList(choices))
                    .withInitialChoice(initialSelectedIndex)
                    .withChoiceCompletion(new UgiDialog.ChoicesCompletion() {
                        @Override
                        public void exec(int choiceIndex, String choice) {
                            if (actionCompletion != null)
                                actionCompletion.exec(choiceIndex, choice);
                        }
                    })
                    .withChoicesConfirmationCompletion(new UgiDialog.ChoicesConfirmationCompletion() {
                        @Override
                        public void exec(int choiceIndex, String choice, Runnable completion) {
                            // An index of -1 means no row is selected. The warning alert reuses
                            // this chooser's title, whereas the native branch below passes a null
                            // title.
                            if (choiceIndex == -1)    //Nothing was chosen
                                showOk(context, title, Ugi.getString(R.string.UgiChooseOptionMustChoose), "", null);
                            else {
                                if (confirmationCompletion != null)
                                    confirmationCompletion.exec(choiceIndex, choice, completion);
                                else
                                    completion.run();
                            }
                        }
                    })
                    .withCancelCompletion(cancelCompletion)
            ;
            dialog = showUgiAlert(builder);
        }
        else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setTitle(title);
            final ShowChoicesIndex showChoicesIndex = new ShowChoicesIndex();
            showChoicesIndex.i = initialSelectedIndex;
            // A tap only records the index; single-choice rows do not dismiss the dialog. An
            // initial index of -1 leaves every row unchecked.
            builder2.setSingleChoiceItems(choices, initialSelectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showChoicesIndex.i = which;
                }
            });
            if (actionButtonTitle != null)
                builder2.setPositiveButton(actionButtonTitle.equals("") ? getOkText() : actionButtonTitle, null);
            if (canCancel) {
                builder2.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (cancelCompletion != null)
                            cancelCompletion.run();
                    }
                });
                if (cancelCompletion != null)
                    builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelCompletion.run();
                        }
                    });      //When the back button is pressed
            } else
                builder2.setCancelable(false);
            final AlertDialog d = showAndroidAlert(builder2);
            // The positive button exists only after the dialog is shown; when actionButtonTitle is
            // null it is there but hidden. The dialog must also have been shown synchronously by
            // the delegate.
            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
            // Setting the button's own OnClickListener replaces AlertDialog's handler, which would
            // otherwise dismiss on every click; now the dialog closes only through d.dismiss().
            // For example, with choices {"A","B","C"} and a tap on B, i = 1 and actionCompletion
            // gets (1, "B"). With a confirmation step, the index is read when its runnable runs,
            // not when the button was pressed.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (showChoicesIndex.i == -1) {
                        showOk(context, null, Ugi.getString(R.string.UgiChooseOptionMustChoose), "", null);
                    } else {
                        if (confirmationCompletion != null)
                            confirmationCompletion.exec(showChoicesIndex.i, choices[showChoicesIndex.i], new Runnable() {
                                @Override
                                public void run() {
                                    d.dismiss();
                                    if (actionCompletion != null)
                                        actionCompletion.exec(showChoicesIndex.i, choices[showChoicesIndex.i]);
                                }
                            });
                        else {
                            d.dismiss();
                            if (actionCompletion != null)
                                actionCompletion.exec(showChoicesIndex.i, choices[showChoicesIndex.i]);
                        }
                    }
                }
            });
            dialog = d;
        }
        return dialog;
    }

    //This allows strings to be tied to completions:
    public static class MenuTitleAndHandler {
        /**
         * Pairs a row title with the handler to run when that row is picked; showMenu calls the
         * handler directly, so it must not be null.
         */
        final String title;
        final Runnable handler;
        public MenuTitleAndHandler(String title, Runnable handler) {
            this.title = title;
            this.handler = handler;
        }
    }

    public static Object showMenu(final Context context, String title, final Runnable cancelCompletion, final MenuTitleAndHandler... items) {
        // The titles array keeps the same order as items, so the index reported by the list maps
        // straight back to the item whose handler runs. With no items the menu shows only the
        // cancel option.
        String[] titles = new String[items.length];
        for (int i = 0; i < items.length; i++)
            titles[i] = items[i].title;

        Dialog dialog;
        if (useNordaLioStyleAlerts) {
            // Touching outside closes the UgiDialog menu, and a cancel button is always added.
            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withCanceledOnTouchOutside(true)   //Close when the user clicks outside
                    .withMenuItems(Arrays.asList(titles))
                    .withMenuCompletion(new UgiDialog.MenuCompletion() {
                        @Override
                        public void exec(int menuItemIndex) {
                            items[menuItemIndex].handler.run();
                        }
                    })
                    .withCancelString(getCancelText())
                    .withCancelCompletion(cancelCompletion)
            ;
            dialog = showUgiAlert(builder);
        }
        else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setTitle(title);
            // A native list item click dismisses the AlertDialog and then runs the item's handler.
            // The back key runs cancelCompletion only when one was given.
            builder2.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    items[which].handler.run();
                }
            });
            builder2.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (cancelCompletion != null)
                        cancelCompletion.run();
                }
            });
            if (cancelCompletion != null)
                builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelCompletion.run();
                    }
                });      //When the back button is pressed
            dialog = showAndroidAlert(builder2);
        }
        return dialog;
    }

    /**
     * Shows a non-cancelable alert with no buttons and dismisses it after interval seconds on the
     * main thread. For example, 2.0 gives 2000 ms and 1.2505 is truncated to 1250 ms. Nothing is
     * returned, so callers cannot close it early.
     */
    public static void showToast(Context context, final String title, final String message, double interval) {
        if (useNordaLioStyleAlerts) {
            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(false)
            ;
            final UgiDialog ugiDialog = showUgiAlert(builder);
            Util.runOnMainThreadDelayed((int)(interval * 1000.0), new Runnable() {
                @Override
                public void run() {
                    hideUI(ugiDialog);
                }
            });
        }
        else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setTitle(title);
            builder2.setMessage(message);
            builder2.setCancelable(false);
            final AlertDialog alert = showAndroidAlert(builder2);
            Util.runOnMainThreadDelayed((int) (interval * 1000.0), new Runnable() {
                @Override
                public void run() {
                    alert.dismiss();
                }
            });
        }
    }

    public static void showToast(Context context, final String title, final String message) {
        // The float 2.0f widens to a double, so this overload shows the toast for 2000 ms.
        showToast(context, title, message, 2.0f);
    }

    /**
     * Plain single-line text with autocorrect; callers can pass this as showTextInput's inputType.
     */
    public static final int DEFAULT_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;

    //These interfaces allow for completion functions for text inputs:
    public interface ShowTextInputShouldEnableForTextCompletion {
        /**
         * Returns whether the action button should be enabled for the current text.
         */
        boolean exec(String text);
    }

    public interface ShowTextInputCompletion {
        /**
         * value is the entered text; switchValue is the state of the optional switch, which only
         * the UgiDialog branch shows.
         */
        void exec(String value, boolean switchValue);
    }

    //In the native alert, the completion gets the text typed in the edit box and false for the switch value.
    public static Object showTextInput(Context context, final String title, String message, final String actionButtonTitle, final String initialText, final int inputType, final String switchText, boolean switchInitialValue, final ShowTextInputCompletion actionCompletion, final Runnable cancelCompletion, final ShowTextInputShouldEnableForTextCompletion shouldEnableForTextCompletion) {
        // actionButtonTitle is dereferenced at once, so it must not be null; an empty string
        // selects the OK text. In the UgiDialog branch a null initialText becomes "" and a missing
        // enable callback counts as always enabled. The native branch has no switch and calls
        // actionCompletion without a null check, so native mode needs a non-null completion.
        Dialog dialog;
        final String currActionButtonTitle = actionButtonTitle.equals("") ? getOkText() : actionButtonTitle;
        if (useNordaLioStyleAlerts) {
            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withOkString(currActionButtonTitle)
                    .withCancelString(getCancelText())
                    .withInitialEditText(initialText != null ? initialText : "")
                    .withEnableForEditTextCompletion(new UgiDialog.EnableForEditTextCompletion() {
                        @Override
                        public boolean exec(String text) {
                            //Default to true if no callback was given.  Otherwise, pass on to the library client code:
                            return shouldEnableForTextCompletion != null ? shouldEnableForTextCompletion.exec(text) : true;
                        }
                    })
                    .withInputType(inputType)
                    .withSwitchText(switchText)
                    .withInitialSwitchValue(switchInitialValue)
                    .withTextInputCompletion(new UgiDialog.TextInputCompletion() {
                        @Override
                        public void exec(String value, boolean switchValue) {
                            if (actionCompletion != null)
                                actionCompletion.exec(value, switchValue);
                        }
                    })
                    .withCancelCompletion(cancelCompletion)
            ;
            dialog = showUgiAlert(builder);
        }
        else {
            // The native branch builds its own EditText as the dialog's whole custom view; only
            // its text is read back when the positive button is pressed.
            final EditText editText = new EditText(context);
            //Use the input type passed in to this function call:
            editText.setInputType(inputType);
            editText.setText(initialText);

            AlertDialog.Builder builder2 = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(editText);
            builder2.setPositiveButton(currActionButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    actionCompletion.exec(editText.getText().toString(), false);
                }
            });
            builder2.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (cancelCompletion != null)
                        cancelCompletion.run();
                }
            });
            if (cancelCompletion != null)
                builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelCompletion.run();
                    }
                });      //When the back button is pressed
            final AlertDialog alertDialog = showAndroidAlert(builder2);
            dialog = alertDialog;
            // The watcher is attached after the dialog is shown, so getButton returns the real
            // positive button. The enabled state is first evaluated on the first edit, so the
            // button starts enabled even if the initial text would fail the check.
            if (shouldEnableForTextCompletion != null)
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        boolean enabled = shouldEnableForTextCompletion.exec(s.toString());
                        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setEnabled(enabled);
                    }
                });
        }
        return dialog;
    }

    //**************************************************************************************************************************
    //***     Showing an alert with the activity indicator (aka "Waiting..."):
    //**************************************************************************************************************************

    private static Object waitingAlert = null;

    /**
     * Only one waiting alert exists at a time, so any previous one is hidden first. The title gets
     * "..." appended, for example "Connecting" becomes "Connecting...". A native ProgressDialog is
     * used only when the context is an Activity; other contexts fall back to showOk. A null
     * cancelCompletion means no cancel button and no way to cancel by back.
     */
    public static void showWaiting(Context context, String message, final Runnable cancelCompletion) {
        hideWaiting();
        if (useNordaLioStyleAlerts) {
            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(message + "...")
                    .withActivityIndicator(true)
                    .withCancelable(cancelCompletion != null)
                    .withCancelString(cancelCompletion != null ? getCancelText() : null)
                    .withCancelCompletion(cancelCompletion)
            ;
            waitingAlert = showUgiAlert(builder);
        }
        else if (context instanceof Activity){
            final ProgressDialog progressDialog;
            // The ProgressDialog is stored in waitingAlert before it is shown, so hideWaiting can
            // find it even while the show is delayed.
            waitingAlert = progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(message + "...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(cancelCompletion != null);

            if (cancelCompletion != null) {
                // The native cancel paths call hideWaiting before the client completion, so the
                // completion already sees isWaitingShown() return false.
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getCancelText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideWaiting();
                        cancelCompletion.run();
                    }
                });
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideWaiting();
                        cancelCompletion.run();
                    }
                });      //When the back button is pressed
            }
            // The ProgressDialog is shown with its own show() inside
            // moveDisconnectedOnTopIfNeeded, not through uiDelegate. The negative button is styled
            // only after showing, once it exists.
            moveDisconnectedOnTopIfNeeded(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                    styleAlertButton(progressDialog, AlertDialog.BUTTON_NEGATIVE);
                }
            });
        }
        else {
            // Fallback for non-Activity contexts: the text goes in the body with no title. Without
            // a cancelCompletion both button titles are null, so the alert has no buttons and is
            // non-cancelable, and only hideWaiting closes it.
            waitingAlert = showOk(context, null, message + "...", cancelCompletion != null ? getCancelText() : null, cancelCompletion);
        }
    }

    public static void showWaiting(Context context, String message) {
        showWaiting(context, message, null);
    }

    /**
     * Clearing the field after dismissing makes repeat calls do nothing, and isWaitingShown
     * returns false from then on.
     */
    public static void hideWaiting() {
        if (waitingAlert != null) {
            if (waitingAlert instanceof ProgressDialog) {
                ((ProgressDialog)waitingAlert).dismiss();
            }
            else
                hideUI(waitingAlert);
            waitingAlert = null;
        }
    }

    /**
     * Appends "..." the same way showWaiting does, and does nothing when no waiting alert is
     * shown.
     */
    public static void updateWaiting(String message) {
        if (waitingAlert != null) {
            if (waitingAlert instanceof ProgressDialog) {
                ((ProgressDialog)waitingAlert).setTitle(message + "...");
            }
            else
                updateAlertTitle(waitingAlert, message + "...");
        }
    }

    public static boolean isWaitingShown() {
        return waitingAlert != null;
    }

    /**
     * The waiting alert appears only if the inventory is scanning, but stopInventory is called
     * either way, and its completion hides the waiting alert before calling the client. With no
     * active inventory the completion runs at once, synchronously.
     */
    public static void stopInventoryWithCompletionShowWaiting(Context context, final UgiInventory.StopInventoryCompletion completion) {
        final UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        if (inventory != null) {
            if (inventory.isScanning())
                showWaiting(context, Ugi.getString(R.string.UgiWaitingStoppingInventory));
            inventory.stopInventory(new UgiInventory.StopInventoryCompletion() {
                @Override
                public void exec() {
                    hideWaiting();
                    if (completion != null)
                        completion.exec();
                }
            });
        }
        else if (completion != null)
            completion.exec();
    }

    //This waits for the current scan to stop (if there is one) and for the shown alert to be dismissed, then calls the completion.
    public static void stopInventoryWithShownAlert(final Context context, Object alert, final Runnable completion) {
        // One-element arrays serve as mutable flags the anonymous listeners can change. The
        // completion runs once, after both the inventory stop and the alert dismissal, in
        // whichever order they happen. If the stop comes first, dismissal runs the completion at
        // once. If dismissal comes first, a waiting alert shows until the stop callback hides it
        // and runs the completion. With no active inventory the stop counts as already done.
        final boolean[] inventoryStopped = new boolean[1];
        final boolean[] dialogDismissed = new boolean[1];

        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        if (inventory != null)
            Ugi.getSingleton().getActiveInventory().stopInventory(new UgiInventory.StopInventoryCompletion() {
                @Override
                public void exec() {
                    inventoryStopped[0] = true;

                    //If the alert was already dismissed, hide the waiting dialog and call the completion now:
                    if (dialogDismissed[0]) {
                        hideWaiting();
                        if (completion != null)
                            completion.run();
                    }
                }
            });
        else
            inventoryStopped[0] = true;

        // The alert must be a Dialog. Installing this listener replaces any dismiss listener the
        // dialog already had.
        Dialog dialog = (Dialog)alert;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogDismissed[0] = true;

                //If the inventory stopped already, call the completion:
                if (inventoryStopped[0]) {
                    if (completion != null)
                        completion.run();
                }
                //Otherwise show a "please wait..." while we wait for the stop to complete:
                else
                    showWaiting(context, Ugi.getString(R.string.UgiWaitingStoppingInventory));
            }
        });
    }

    //**************************************************************************************************************************
    //***     Showing the "disconnected" alert:
    //**************************************************************************************************************************

    private final static int DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM = 3000;

    /**
     * Reference count of start calls not yet matched by stop calls. Only the transition from 0 to
     * 1 installs the listener, and only the return to 0 removes it and closes the alert.
     */
    private static int disconnectedCount = 0;  //Number of startDisconnectedAlert calls not yet matched by stopDisconnectedAlert
    @SuppressLint("StaticFieldLeak")
    private static Context disconnectedContext = null;
    /**
     * The listener registered with the Ugi singleton while the count is above zero; it is null
     * otherwise, which lets stopDisconnectedAlert ignore extra stop calls.
     */
    private static Ugi.ConnectionStateListener disconnectedListener = null;
    /**
     * The handle of the disconnected alert while it is on screen, and null while it is hidden.
     * Every show, hide and update decision below checks it.
     */
    private static Object disconnectedAlert = null;
    private static Runnable disconnectedCancelCompletion = null;
    /**
     * The connection state the listener saw on its previous call. It is compared with the new
     * state to detect a move from NOT_CONNECTED to CONNECTING.
     */
    private static Ugi.ConnectionStates disconnectedState = Ugi.ConnectionStates.NOT_CONNECTED;
    private static Date disconnectedStartedConnecting = null;     //This is set to non-null if the state just changed to CONNECTING (this is cleared when we leave CONNECTING)
    /**
     * Each call replaces the stored context and cancel completion, even when the alert is already
     * active. For example, two screens calling start raise the count to 2; the first stop brings
     * it to 1 and the alert stays, and the second stop brings it to 0 and tears it down.
     */
    public static void startDisconnectedAlert(Context context, Runnable cancelCompletion) {
        disconnectedContext = context;
        disconnectedCancelCompletion = cancelCompletion;
        if (++disconnectedCount == 1) {
            disconnectedStartedConnecting = null;    //Don't start this out as non-null, as that could show the error message right away
            UgiUiUtil.updateDisconnectedAlert(false); //Show or update the alert for the current state
            disconnectedListener = new Ugi.ConnectionStateListener() {
                @Override
                public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
                    // Only a move from NOT_CONNECTED to CONNECTING stamps a new start time and
                    // schedules a check 3010 ms later. Any other change clears the stamp. The
                    // timer compares Date identity, so a newer attempt or leaving CONNECTING stops
                    // an old timer from acting. If connecting began at 0 and is unchanged at 3010
                    // ms, the update finds 3000 ms or more elapsed and shows the error text.
                    if (disconnectedState == Ugi.ConnectionStates.NOT_CONNECTED && Ugi.getSingleton().getConnectionState() == Ugi.ConnectionStates.CONNECTING) {
                        disconnectedStartedConnecting = new Date();
                        final Date thisStartedConnecting = disconnectedStartedConnecting;
                        Util.runOnMainThreadDelayed(DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM + 10L, new Runnable() {    //Run just after the problem delay has passed
                            @Override
                            public void run() {
                                //If still connecting from the same attempt, update the alert so it shows the error:
                                if (disconnectedCount > 0 && thisStartedConnecting == disconnectedStartedConnecting)
                                    updateDisconnectedAlert(false);
                            }
                        });
                    }
                    else
                        disconnectedStartedConnecting = null;

                    UgiUiUtil.updateDisconnectedAlert(false); //Show, update or hide the alert for the new state
                    // The previous state is recorded only after the alert update, so
                    // getDisconnectedAlertTitleAndMessage still sees the earlier state during that
                    // update. The new state is read from the singleton rather than from the
                    // callback's argument.
                    disconnectedState = Ugi.getSingleton().getConnectionState();
                }
            };
            Ugi.getSingleton().addConnectionStateListener(disconnectedListener);
        }
    }

    public static void stopDisconnectedAlert() {
        // The listener check keeps extra stop calls from pushing the count below zero. When the
        // count returns to zero the listener is removed, the alert is force-closed and the stored
        // cancel completion is dropped.
        if (disconnectedListener != null && --disconnectedCount == 0) {
            Ugi.getSingleton().removeConnectionStateListener(disconnectedListener);
            disconnectedListener = null;
            updateDisconnectedAlert(true);
            disconnectedCancelCompletion = null;
        }
    }

    //This returns true if calls have been made to startDisconnectedAlert that have not yet been matched with a call to stopDisconnectedAlert:
    public static boolean isDisconnectedAlertActive() { return disconnectedCount > 0; }

    private static void updateDisconnectedAlert(boolean forceClose) {
        // The alert is hidden when forced, when the reader is connected, or while
        // auto-configuration runs. Otherwise it is shown if absent, or its title and message are
        // rewritten in place so it is not rebuilt.
        if (forceClose || Ugi.getSingleton().isConnected() || Jni.AutoConfigIsRunning()) {
            if (disconnectedAlert != null)
                hideDisconnectedAlertLow();
        }
        else {
            if (disconnectedAlert == null)
                showDisconnectedAlertLow();
            else {
                String[] titleAndMessage = getDisconnectedAlertTitleAndMessage();
                updateAlertTitle(disconnectedAlert, titleAndMessage[0]);
                updateAlert(disconnectedAlert, titleAndMessage[1]);
            }
        }
    }

    /**
     * Only called while disconnectedAlert is null, so the showOkCancel below passes through
     * moveDisconnectedOnTopIfNeeded without recursing. The OK button is labeled as help, and the
     * empty cancel title selects the default cancel text.
     */
    private static void showDisconnectedAlertLow() {
        String[] titleAndMessage = getDisconnectedAlertTitleAndMessage();
        disconnectedAlert = showOkCancel(disconnectedContext, titleAndMessage[0], titleAndMessage[1],
                              Ugi.getString(R.string.UgiDisconnectedAlertHelpButton), "",
                              new Runnable() {
                                  @Override
                                  public void run() {
                                      // Pressing OK has already dismissed the dialog. The handle
                                      // is cleared, the help page opens through an ACTION_VIEW
                                      // intent, and the alert is rebuilt if starts are still
                                      // unmatched.
                                      hideDisconnectedAlertLow();
                                      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/help-android"));
                                      disconnectedContext.startActivity(browserIntent);
                                      if (disconnectedCount > 0)
                                        updateDisconnectedAlert(false);
                                  } },
                              new Runnable() {
                                  @Override
                                  public void run() {
                                      // Canceling runs the client's completion and then counts as
                                      // one stopDisconnectedAlert call. With two unmatched starts
                                      // the count only drops to 1, and the listener can show the
                                      // alert again.
                                      disconnectedAlert = null;     //Cancel has already dismissed it
                                      if (disconnectedCancelCompletion != null)
                                        disconnectedCancelCompletion.run();
                                      //also stop future disconnected alerts
                                      stopDisconnectedAlert();
                                  } } );
    }

    /**
     * Expects a non-null alert, because hideUI casts it; every caller checks disconnectedAlert
     * first.
     */
    private static void hideDisconnectedAlertLow() {
        UgiUiUtil.hideUI(disconnectedAlert);
        disconnectedAlert = null;
    }

    private static String[] getDisconnectedAlertTitleAndMessage() {
        String title, body;
        // The connecting text is used when the reader is not NOT_CONNECTED and the last seen state
        // was not CONNECTED; otherwise the disconnected text is used. Within connecting, the error
        // text appears once 3000 ms have passed since the stamp. For example, CONNECTING stamped
        // 3200 ms ago gives the error, and 1500 ms ago gives "Connecting..." with a body of a
        // space, a newline and a space rather than an empty string.
        if (Ugi.getSingleton().getConnectionState() != Ugi.ConnectionStates.NOT_CONNECTED && disconnectedState != Ugi.ConnectionStates.CONNECTED) {
            //If we started connecting a certain amount of time ago and it still hasn't connected, show the error:
            if (disconnectedStartedConnecting != null && (new Date()).getTime() - disconnectedStartedConnecting.getTime() >= DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM) {
                title = Ugi.getString(R.string.UgiDisconnectedAlertStateErrorTitle);
                body = Ugi.getString(R.string.UgiDisconnectedAlertStateErrorBody);
            }
            else {
                title = Ugi.getString(R.string.UgiDisconnectedAlertStateConnectingTitle) + "...";
                body = " " + "\n ";
            }
        }
        else {
            title = Ugi.getString(R.string.UgiDisconnectedAlertStateDisconnectedTitle);
            body = Ugi.getString(R.string.UgiDisconnectedAlertStateDisconnectedBody) + "\n ";
        }
        return new String[] { title, body };
    }

    //If a disconnected alert is showing, it should always stay on top.
    private static void moveDisconnectedOnTopIfNeeded(Runnable callback) {
        // A showing disconnected alert is closed before the callback shows the new dialog.
        // updateDisconnectedAlert then builds a fresh one, which lands above it, or leaves it
        // closed if the connection state no longer calls for it. The callback always runs
        // synchronously, in either branch.
        if (disconnectedAlert != null) {
            hideDisconnectedAlertLow();
            callback.run();
            updateDisconnectedAlert(false);     //Shows it again on top if it is still needed
        }
        else
            callback.run();
    }

    //**************************************************************************************************************************
    //***     Showing the inventory error alert:
    //**************************************************************************************************************************

    public static Object showInventoryError(Context context, int result) {
        // A null completion means nothing runs after the alert is closed.
        return showInventoryError(context, result, null);
    }
    public static Object showInventoryError(Context context, int result, Runnable completion) {
        // A null message means no error: no alert is shown, the completion runs immediately, and
        // null is returned, so callers must allow a null handle.
        String message = getInventoryErrorMessage(result);
        Object dialog;
        if (message != null)
            dialog = UgiUiUtil.showOk(context, Ugi.getString(R.string.UgiInventoryErrorTitle), message, "", completion);
        else {
            if (completion != null)
                completion.run();
            dialog = null;
        }
        return dialog;
    }

    public static String getTagAccessErrorMessage(UgiInventory.TagAccessReturnValues result) {
        String message;
        // A null result throws, since switching on a null enum does. OK maps to null; any value
        // without its own case uses the unknown-error format with the result as its argument.
        switch(result) {
            case OK:
                message = null;
                break;
            case WRONG_PASSWORD:
                message = Ugi.getString(R.string.UgiTagAccessErrorWrongPassword);
                break;
            case PASSWORD_REQUIRED:
                message = Ugi.getString(R.string.UgiTagAccessErrorPasswordRequired);
                break;
            case MEMORY_OVERRUN:
                message = Ugi.getString(R.string.UgiTagAccessErrorMemoryOverrun);
                break;
            case TAG_NOT_FOUND:
                message = Ugi.getString(R.string.UgiTagAccessErrorTagNotFound);
                break;
            case GENERAL_ERROR:
                message = Ugi.getString(R.string.UgiTagAccessErrorGeneral);
                break;
            case INVENTORY_STOPPED:
                message = Ugi.getString(R.string.UgiTagAccessErrorInventoryStopped);
                break;
            case REQUIRES_AUTHENTICATION:
                message = Ugi.getString(R.string.UgiTagAccessErrorRequiresAuthentication);
                break;
            default:
                message = String.format(Ugi.getString(R.string.UgiTagAccessErrorUnknown), result);
                break;
        }
        return message;
    }

    public static String getInventoryErrorMessage(int result) {
        String message;
        // Both a normal completion and a lost connection count as no error and give null, so
        // showInventoryError shows nothing for them. The not-provisioned text is a literal passed
        // through getStringWithDeviceName rather than a resource, and unlisted codes are formatted
        // into the unknown-error string.
        switch (result) {
            case InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK:
            case InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION:
                message = null;
                break;
            case InventoryDidStopListener.UGI_INVENTORY_COMPLETED_HF_NOT_SUPPORTED:
                message = Ugi.getString(R.string.UgiInventoryErrorHfNotSupported);
                break;
            case InventoryDidStopListener.UGI_INVENTORY_COMPLETED_BATTERY_TOO_LOW:
                message = Ugi.getString(R.string.UgiInventoryErrorBatteryLow);
                break;
            case InventoryDidStopListener.UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH:
                message = Ugi.getString(R.string.UgiInventoryErrorTooHot);
                break;
            case InventoryDidStopListener.UGI_INVENTORY_COMPLETED_NOT_PROVISIONED:
                message = getStringWithDeviceName("PD20 is not provisioned");
                break;
            case InventoryDidStopListener.UGI_INVENTORY_COMPLETED_REGION_NOT_SET:
                message = Ugi.getString(R.string.UgiInventoryErrorRegionNotSet);
                break;
            case InventoryDidStopListener.UGI_INVENTORY_COMPLETED_ERROR_SENDING:
                message = Ugi.getString(R.string.UgiInventoryErrorErrorCommunicating);
                break;
            default:
                message = String.format(Ugi.getString(R.string.UgiInventoryErrorUnknown), result);
                break;
        }
        return message;
    }

    //**************************************************************************************************************************
    //***     Showing the barcode error alert:
    //**************************************************************************************************************************

    public static String getBarcodeScanErrorMessage() {
        // Not connected gives the not-connected text; connected gives the not-supported text. The
        // reader's barcode capability is not checked here.
        return !Ugi.getSingleton().isConnected() ? Ugi.getString(R.string.UgiBarcodeScanNotConnected) : Ugi.getString(R.string.UgiBarcodeScanBarcodeNotSupported);
    }

    public static Object showBarcodeError(Context context, Runnable completion) {
        return UgiUiUtil.showOk(context, Ugi.getString(R.string.UgiBarcodeScanTitle), getBarcodeScanErrorMessage(), "", completion);
    }

    //**************************************************************************************************************************
    //***     Showing the Version alert:
    //**************************************************************************************************************************

    public static Object showVersionAlert(Context context, String title, final boolean showExtraInfo) {
        // With a null title the app's label is used, followed by ": " and the package versionName.
        // If the package lookup throws, the failure is logged and the title stays as the bare
        // label.
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = packageInfo.versionName;
                title = title + ": " + version;
            }
            catch(Exception ex) {
                Ugi.log("showVersionAlert", ex);
            }
        }
        // A holder for the periodic-report id, because the OK completion is created before
        // reportConnectionStateAndBatteryInfoPeriodically returns the id. Pressing OK ends the
        // periodic reporting by that id.
        final Object[] id = new Object[1];
        final Object dialog = showOk(context, title, DIALOG_MESSAGE_LEFT_JUSTIFY + "\n\n\n", "", new Runnable() { //Blank lines reserve space for the message filled in below
            @Override
            public void run() {
                Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(id[0]);
            }
        });
        // Each report rebuilds the whole message: a model line, SDK details when showExtraInfo is
        // set, reader details only when connected, and the status description for readers other
        // than PD67. updateAlert then replaces the placeholder or the previous text.
        id[0] = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(new Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback() {
            @Override
            public void exec(Ugi.ConnectionStates connectionState, Ugi.OngoingOperations ongoingOperation, boolean batteryInformationIsValid, boolean externalPowerIsConnected, boolean isCharging, boolean canScan, boolean canGetBatteryWhileScanning, boolean temperatureAtOrAboveThreshold, boolean temperatureWithin5DegreesOfThreshold, boolean temperatureWithin10DegreesOfThreshold, boolean temperatureWithin20DegreesOfThreshold, int averagedBatteryPercentage, String statusDescription) {
                String message;
                if (Ugi.isPD67()) {
                    message = String.format(Ugi.getString(R.string.UgiAndroidVersionAlertPD67Model), Ugi.getSingleton().getReaderHardwareModel());
                } else {
                    message = String.format(Ugi.getString(R.string.UgiAndroidVersionAlertAndroidModel), android.os.Build.MODEL);
                }
                if (showExtraInfo) {
                    // Locale.US keeps the month abbreviation in English whatever the device locale
                    // is.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM d yyyy", Locale.US);
                    message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertExtraInfoSDK), Ugi.getSingleton().getSdkVersionMajor(), Ugi.getSingleton().getSdkVersionMinor(), Ugi.getSingleton().getSdkVersionBuild(), formatter.format(Ugi.getSingleton().getSdkVersionDateTime()), Ugi.getSingleton().getSupportedProtocolVersion());
                }
                if (connectionState == Ugi.ConnectionStates.CONNECTED) {
                    String barcodeVersionString = "";
                    // Locale.ENGLISH keeps the digits ASCII. For example, barcode version 1, 2, 3
                    // gives ",1.2.3", which is appended after the HF version or at the end of the
                    // PD67 body.
                    if (Ugi.getSingleton().getHasBarcodeReader())
                        barcodeVersionString = String.format(Locale.ENGLISH, ",%d.%d.%d", Ugi.getSingleton().getBarcodeVersionMajor(), Ugi.getSingleton().getBarcodeVersionMinor(), Ugi.getSingleton().getBarcodeVersionBuild());

                    if (Ugi.isPD67())
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionPD67AlertBody), Ugi.getSingleton().getReaderSerialNumber(), Build.ID, Ugi.getSingleton().getFirmwareVersionMajor(), Ugi.getSingleton().getFirmwareVersionMinor(), Ugi.getSingleton().getFirmwareVersionBuild(), Ugi.getSingleton().getHfVersionMajor(), Ugi.getSingleton().getHfVersionMinor(), Ugi.getSingleton().getHfVersionBuild(), barcodeVersionString);
                    else {
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertBody), Ugi.getSingleton().getReaderHardwareModel(), Ugi.getSingleton().getReaderSerialNumber(), Ugi.getSingleton().getFirmwareVersionMajor(), Ugi.getSingleton().getFirmwareVersionMinor(), Ugi.getSingleton().getFirmwareVersionBuild());
                        // Outside PD67, the barcode suffix appears only inside these parentheses,
                        // so it is shown only when an HF reader exists. For example, HF 2.0.5 with
                        // barcode 1.2.3 gives " (2.0.5,1.2.3)".
                        if (Ugi.getSingleton().getHasHfReader())
                            message += " (" + Ugi.getSingleton().getHfVersionMajor() + "." + Ugi.getSingleton().getHfVersionMinor() + "." + Ugi.getSingleton().getHfVersionBuild() + barcodeVersionString + ")";
                    }
                    if (showExtraInfo)
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertExtraInfoGrokkerProtocol), Ugi.getSingleton().getReaderProtocolVersion());
                }
                if (!Ugi.isPD67()) {
                    message += "\n" + statusDescription;
                }
                // The dialog's message is replaced on each report, so it tracks the latest
                // connection, battery and status data until the alert is closed.
                updateAlert(dialog, message);
            }
        });
        return dialog;
    }

    public static String getStringWithDeviceName(String s) {
        // null stays null. Only when Ugi.isPD67() is true is every "PD20" replaced by "PD67"; the
        // pattern has no regex metacharacters, so it matches literally.
        return s == null ? null : (Ugi.isPD67() ? s.replaceAll("PD20", "PD67") : s);
    }

    public interface TraverseSubviewsCallback {
        /**
         * Return the view to stop the walk with that view as the result, or null to keep going.
         */
        View exec(View view);
    }

    /**
     * Used whenever no delegate is set, or after setUiDelegate(null). It supplies a fixed theme
     * color and white text, shows dialogs with a plain show(), and returns the singleton's current
     * activity as the context.
     */
    public static class DefaultUiDelegate implements UiDelegate {

        @Override
        public int getUiThemeColor() {
            return Color.parseColor("#446bcd");
        }

        @Override
        public int getUiTextColorOnThemeColor() {
            return Color.WHITE;
        }

        @Override
        public void showDialog(Dialog dialog) {
            dialog.show();
        }

        @Override
        public Context getContext() {
            return Ugi.getSingleton().getCurrentActivity();
        }
    }

    /**
     * A hook that supplies theme colors and a context and decides how dialogs are shown. The
     * native showChoices and showTextInput paths read buttons right after showing, so showDialog
     * should show the dialog before it returns.
     */
    public interface UiDelegate {
        int getUiThemeColor();
        int getUiTextColorOnThemeColor();
        void showDialog(Dialog dialog);
        Context getContext();
    }
}
