/*
 * Displays a reader's status as an image whose drawable follows the connection state and, on
 * non-PD67 readers, also the battery level, charging, temperature and ongoing operation. Reporting
 * is started and stopped by updateReporting, which runs whenever the window visibility or the
 * view's own visibility changes. On PD67 devices it subscribes a connection listener; otherwise it
 * registers a periodic report callback, and either way it keeps the subscription in one field so
 * it can be released later. Each drawable has a white variant, chosen when a tint color is set.
 * Touching the view can show a version alert while no inventory is running or the active one is
 * paused.
 */
package com.nordalio.api;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Custom {@link ImageView} that shows the reader's current connection and battery status.
 */
public class UgiStatusImageView extends ImageView
{
    /**
     * Holds either the PD67 ConnectionStateListener itself or the opaque handle returned by the
     * periodic report call. Non-null means reporting is active, and the teardown branch casts it
     * according to Ugi.isPD67(), so that check must give the same answer at subscribe and
     * unsubscribe time.
     */
    private Object reportingHandle;
    /**
     * Any value other than NULL_COLOR selects the white drawables and a SRC_ATOP tint. setColor
     * only stores the value, so the image changes on the next status update rather than
     * immediately.
     */
    private int color = UgiUiUtil.NULL_COLOR;
    /**
     * Read by the touch listener on every touch, so it can be changed at any time without
     * re-registering the listener.
     */
    private boolean displayVersionInfoOnTouch = false;
    /**
     * Checked only in onWindowVisibilityChanged, so setting it takes effect on the next window
     * visibility change.
     */
    private boolean hideOnPD67 = false;

    /**
     * Gets the image tint color (ARGB format, or {@link UgiUiUtil#NULL_COLOR UgiUiUtil.NULL_COLOR} if not tinted).
     */
    public int getColor() { return color; }

    /**
     * Sets the image tint color (ARGB format, or {@link UgiUiUtil#NULL_COLOR UgiUiUtil.NULL_COLOR} to turn off tinting).
     */
    public void setColor(int color) { this.color = color; }

    /**
     * If true and the reader is idle, library version information will be shown if the status image is touched.
     */
    public boolean getDisplayVersionInfoOnTouch() { return displayVersionInfoOnTouch; }

    /**
     * Specifies whether library version information should be displayed if the user touches the status
     * image, while the reader is idle.
     */
    public void setDisplayVersionInfoOnTouch(boolean displayVersionInfoOnTouch) { this.displayVersionInfoOnTouch = displayVersionInfoOnTouch; }

    /**
     * If true, the status image will be hidden if the reader is a PD67 device.
     */
    public boolean getHideOnPD67() { return hideOnPD67; }

    /**
     * If hideOnPD67 is true, the status image will be hidden if the reader is a PD67 device.
     */
    public void setHideOnPD67(boolean hideOnPD67) { this.hideOnPD67 = hideOnPD67; }

    /**
     * {@inheritDoc}
     */
    public UgiStatusImageView(Context context, AttributeSet attrs)
    {
        // Field initializers run after this call, so color still holds NULL_COLOR for the rest of
        // the constructor.
        super(context, attrs);
        // Because color is always NULL_COLOR at this point, the non-white not-connected drawable
        // is always chosen here; it stays shown until reporting starts and the first state
        // arrives.
        if(Ugi.isPD67())
            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_not_connected : R.drawable.ugi_pd67_not_connected);
        else
            setImageResource(R.drawable.ugi_battery_not_connected);

        // The listener reads displayVersionInfoOnTouch at touch time, so the setter works after
        // construction.
        setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // All three conditions must hold: the flag is set, there is no active inventory or
                // it is paused, and the event is ACTION_UP. That way one tap shows at most one
                // alert.
                if(displayVersionInfoOnTouch &&
                   (Ugi.getSingleton().getActiveInventory() == null || Ugi.getSingleton().getActiveInventory().isPaused()) &&
                   event.getAction() == MotionEvent.ACTION_UP) UgiUiUtil.showVersionAlert(context, null, false);
                // Returning true for every event consumes ACTION_DOWN, which is what makes the
                // later ACTION_UP of the same gesture get delivered to this listener.
                return true;
            }
        });
    }

    /**
     * Compares whether reporting should be running with whether it is running, and subscribes or
     * unsubscribes only on a mismatch. This makes the method safe to call repeatedly from the
     * visibility hooks without registering twice or removing twice.
     */
    private void updateReporting()
    {
        // Reporting runs only while both the window and this view are VISIBLE, and never in the
        // layout editor preview.
        boolean shouldBeReporting = getWindowVisibility() == VISIBLE && getVisibility() == VISIBLE && !isInEditMode();
        boolean isReporting = reportingHandle != null;
        // When the desired and actual states already match, nothing happens, so a visible view
        // keeps its single subscription.
        if(shouldBeReporting != isReporting)
        {
            if(shouldBeReporting)
            {
                // The PD67 path tracks only connected versus not connected, with no battery or
                // operation detail.
                if(Ugi.isPD67())
                {
                    // The listener object doubles as the handle. Right after registering it, it is
                    // invoked once with the current connection state so the image is correct
                    // immediately instead of waiting for the next state change.
                    reportingHandle = Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener(){
                        @Override
                        public void connectionStateChanged(Ugi.ConnectionStates connectionState)
                        {
                            if(connectionState == Ugi.ConnectionStates.CONNECTED)
                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_connected : R.drawable.ugi_pd67_connected);
                            else
                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_not_connected : R.drawable.ugi_pd67_not_connected);
                        }
                    });
                    ((Ugi.ConnectionStateListener)reportingHandle).connectionStateChanged(Ugi.getSingleton().getConnectionState());
                }
                else
                {
                    // The returned handle is later passed back to
                    // endReportConnectionStateAndBatteryInfoPeriodically. Each report replaces the
                    // drawable and then reapplies the tint.
                    reportingHandle = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(new Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback(){
                        @Override
                        public void exec(
                                Ugi.ConnectionStates connectionState,
                                Ugi.OngoingOperations ongoingOperation,
                                boolean batteryInformationIsValid,
                                boolean externalPowerIsConnected,
                                boolean isCharging,
                                boolean canScan,
                                boolean canGetBatteryWhileScanning,
                                boolean temperatureAtOrAboveThreshold,
                                boolean temperatureWithin5DegreesOfThreshold,
                                boolean temperatureWithin10DegreesOfThreshold,
                                boolean temperatureWithin20DegreesOfThreshold,
                                int averagedBatteryPercentage,
                                String statusDescription)
                        {
                            // NOT_CONNECTED and CONNECTING have dedicated images; every other
                            // connection state falls to default, which picks between an operation
                            // animation and a battery image.
                            switch(connectionState)
                            {
                                case NOT_CONNECTED:
                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_not_connected :
                                                     R.drawable.ugi_battery_not_connected);
                                    break;

                                // The connecting drawable is cast to AnimationDrawable and
                                // started, because setImageResource alone does not start the
                                // animation. Replacing the resource with a non-animated drawable
                                // would make that cast throw.
                                case CONNECTING:
                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_connecting :
                                                     R.drawable.ugi_battery_connecting);
                                    ((AnimationDrawable)getDrawable()).start();
                                    break;

                                default:
                                    // Becomes true when the battery or charging image should be
                                    // shown instead of an operation animation.
                                    boolean setWithBatteryLevel = false;
                                    // During an inventory, the battery image is shown only if the
                                    // reader can report battery while scanning; otherwise the
                                    // scanning animation is shown.
                                    if(ongoingOperation == Ugi.OngoingOperations.INVENTORY)
                                    {
                                        if(canGetBatteryWhileScanning) setWithBatteryLevel = true;
                                        else
                                        {
                                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_scanning :
                                                             R.drawable.ugi_battery_scanning);
                                            ((AnimationDrawable)getDrawable()).start();
                                        }
                                    }
                                    else if(ongoingOperation != Ugi.OngoingOperations.INACTIVE)
                                    {
                                        // Any operation other than INVENTORY or INACTIVE shows the
                                        // animated busy image; INACTIVE falls through to the
                                        // battery image.
                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_busy :
                                                         R.drawable.ugi_battery_busy);
                                        ((AnimationDrawable)getDrawable()).start();
                                    }
                                    else setWithBatteryLevel = true;

                                    // Reached only for INACTIVE, or for INVENTORY when battery can
                                    // be read while scanning.
                                    if(setWithBatteryLevel)
                                    {
                                        // Without valid battery data, the animated connected image
                                        // is shown instead of a level.
                                        if(!batteryInformationIsValid)
                                        {
                                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_connected :
                                                             R.drawable.ugi_battery_connected);
                                            ((AnimationDrawable)getDrawable()).start();
                                        }
                                        else if(externalPowerIsConnected)
                                        {
                                            // On external power, the image is either charging or
                                            // fully charged, each in a hot, warm or normal form.
                                            if(isCharging)
                                            {
                                                // Temperature is checked in order: at or above
                                                // threshold gives hot, otherwise within 10 degrees
                                                // gives warm, otherwise normal. The same order is
                                                // used for every battery image below.
                                                if(temperatureAtOrAboveThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging_hot :
                                                                     R.drawable.ugi_battery_charging_hot);
                                                else if(temperatureWithin10DegreesOfThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging_warm :
                                                                     R.drawable.ugi_battery_charging_warm);
                                                else setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging :
                                                                      R.drawable.ugi_battery_charging);
                                            }
                                            else
                                            {
                                                // Not charging while on external power selects the
                                                // fully-charged set.
                                                if(temperatureAtOrAboveThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged_hot :
                                                                     R.drawable.ugi_battery_fully_charged_hot);
                                                else if(temperatureWithin10DegreesOfThreshold)
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged_warm :
                                                                     R.drawable.ugi_battery_fully_charged_warm);
                                                else setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged :
                                                                      R.drawable.ugi_battery_fully_charged);
                                            }
                                        }
                                        else
                                        {
                                            // Integer division maps the percentage to five levels,
                                            // for example 0–19 gives 0, 45 gives 2 and 99 gives 4.
                                            // Java truncates toward zero, so -5 gives 0, while -20
                                            // or lower gives a negative level that falls to
                                            // default.
                                            int batteryLevel = averagedBatteryPercentage / 20;
                                            // Exactly 100 divides to 5, so it is clamped to level
                                            // 4.
                                            if(batteryLevel > 4) batteryLevel = 4;

                                            switch(batteryLevel)
                                            {
                                                // Level 0 covers 0–19 percent.
                                                case 0:
                                                    if(temperatureAtOrAboveThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0_hot :
                                                                         R.drawable.ugi_battery0_hot);
                                                    else if(temperatureWithin10DegreesOfThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0_warm :
                                                                         R.drawable.ugi_battery0_warm);
                                                    else setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0 :
                                                                          R.drawable.ugi_battery0);
                                                    break;

                                                // Level 1 covers 20–39 percent.
                                                case 1:
                                                    if(temperatureAtOrAboveThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1_hot :
                                                                         R.drawable.ugi_battery1_hot);
                                                    else if(temperatureWithin10DegreesOfThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1_warm :
                                                                         R.drawable.ugi_battery1_warm);
                                                    else setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1 :
                                                                          R.drawable.ugi_battery1);
                                                    break;

                                                // Level 2 covers 40–59 percent.
                                                case 2:
                                                    if(temperatureAtOrAboveThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2_hot :
                                                                         R.drawable.ugi_battery2_hot);
                                                    else if(temperatureWithin10DegreesOfThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2_warm :
                                                                         R.drawable.ugi_battery2_warm);
                                                    else setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2 :
                                                                          R.drawable.ugi_battery2);
                                                    break;

                                                // Level 3 covers 60–79 percent.
                                                case 3:
                                                    if(temperatureAtOrAboveThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3_hot :
                                                                         R.drawable.ugi_battery3_hot);
                                                    else if(temperatureWithin10DegreesOfThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3_warm :
                                                                         R.drawable.ugi_battery3_warm);
                                                    else setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3 :
                                                                          R.drawable.ugi_battery3);
                                                    break;

                                                // Level 4 covers 80–100 percent.
                                                case 4:
                                                    if(temperatureAtOrAboveThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4_hot :
                                                                         R.drawable.ugi_battery4_hot);
                                                    else if(temperatureWithin10DegreesOfThreshold)
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4_warm :
                                                                         R.drawable.ugi_battery4_warm);
                                                    else setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4 :
                                                                          R.drawable.ugi_battery4);
                                                    break;

                                                // Any other level leaves the previous image in
                                                // place.
                                                default: break;
                                            }
                                        }
                                    }
                                    break;
                            }

                            // SRC_ATOP keeps the drawable's alpha and replaces its color with the
                            // tint. Clearing the filter when no color is set removes an earlier
                            // tint on the next report.
                            if(color != UgiUiUtil.NULL_COLOR) setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            else setColorFilter(null);
                        }
                    });
                }
            }
            else
            {
                // The removal call is chosen by the same isPD67 check used when subscribing,
                // matching the type of handle that was stored.
                if(Ugi.isPD67()) Ugi.getSingleton().removeConnectionStateListener((Ugi.ConnectionStateListener)reportingHandle);
                else Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(reportingHandle);
                // Clearing the handle marks reporting as stopped, so the next visible transition
                // subscribes again.
                reportingHandle = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        // The superclass runs first, so getWindowVisibility() inside updateReporting already
        // returns the new value.
        super.onWindowVisibilityChanged(visibility);
        // This setVisibility call goes through the override below, which itself calls
        // updateReporting when visibility changes. The call on the next line is then a no-op
        // unless the window visibility alone changed the outcome.
        if(hideOnPD67 && Ugi.isPD67()) setVisibility(GONE);
        updateReporting();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisibility(int visibility)
    {
        // Skipping unchanged values avoids redundant superclass work and redundant reporting
        // checks.
        if(visibility != getVisibility())
        {
            // This must run before updateReporting, because updateReporting reads the new value
            // through getVisibility().
            super.setVisibility(visibility);
            updateReporting();
        }
    }
}
