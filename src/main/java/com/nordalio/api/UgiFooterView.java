/*
 * Footer bar of up to three text buttons whose labels and click handlers are set through setLeft,
 * setCenter and setRight. The bar hides itself as GONE when it is forced hidden or when no button
 * is VISIBLE, and each setter that can change that recomputes it. Text color and size come from
 * updateForColor, which darkens the theme color, or the UI delegate's theme color when none is
 * set, for use against white, and which scales the base sizes by buttonSize.
 */
package com.nordalio.api;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class UgiFooterView extends LinearLayout {

    public UgiFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.ugi_footer, this, true);

        // In edit mode the buttons get no listeners and the footer's visibility is left as
        // inflated.
        if(!this.isInEditMode()) {
            this.getLeftButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler field is read at click time, so a later setLeft replaces the
                    // handler without registering the listener again; a null handler makes the
                    // click do nothing.
                    if(UgiFooterView.this.leftCompletion != null) {
                        UgiFooterView.this.leftCompletion.run();
                    }
                }
            });
    
            this.getCenterButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(UgiFooterView.this.centerCompletion != null) {
                        UgiFooterView.this.centerCompletion.run();
                    }
                }
            });
    
            this.getRightButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(UgiFooterView.this.rightCompletion != null) {
                        UgiFooterView.this.rightCompletion.run();
                    }
                }
            });
    
            this.setVisibilityBasedOnButtons();
        }
    }

    private Runnable leftCompletion, centerCompletion, rightCompletion;

    public int getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        this.updateForColor();
    }

    /**
     * NULL_COLOR means the footer has no color of its own, and updateForColor then uses the UI
     * delegate's theme color.
     */
    private int themeColor = UgiUiUtil.NULL_COLOR;



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!this.isInEditMode()) {
            // Colors are applied on attach, so the delegate's theme color is read again each time
            // the view is attached.
            this.updateForColor();
        }
    }

    public boolean isForcedHidden() {
        return forcedHidden;
    }

    public void setForcedHidden(boolean forcedHidden) {
        this.forcedHidden = forcedHidden;
        this.setVisibilityBasedOnButtons();
    }

    private boolean forcedHidden = false;

    public float getButtonSize() {
        return buttonSize;
    }

    public void setButtonSize(float buttonSize) {
        this.buttonSize = buttonSize;
        // Text sizes are set only in updateForColor, so a size change must go through it to take
        // effect.
        this.updateForColor();
    }

    private float buttonSize = 1;



    private void updateButton(Button button, int textColor, boolean isCenter) {
        button.setTextColor(textColor);
        // The base size is 26 sp for the center button and 18 sp for the side buttons, times
        // buttonSize; for example, 1.5 gives 39 and 27 sp.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, (isCenter ? 26 : 18) * this.buttonSize);
    }

    private void updateForColor() {
        final int textColor = UgiUiUtil.modifyColorToBeSufficientlyDarkForText(this.themeColor != UgiUiUtil.NULL_COLOR ? this.themeColor : UgiUiUtil.getUiDelegate().getUiThemeColor(), Color.WHITE);

        this.updateButton(this.getLeftButton(), textColor, false);
        this.updateButton(this.getCenterButton(), textColor, true);
        this.updateButton(this.getRightButton(), textColor, false);

        // The divider takes the same color as the button text.
        this.findViewById(R.id.ugi_footer_divider).setBackgroundColor(textColor);
    }


    public boolean anyButtonsDisplayed() {
        // Only VISIBLE counts: an INVISIBLE or GONE button does not keep the footer shown.
        return this.getLeftButton().getVisibility() == VISIBLE ||
               this.getCenterButton().getVisibility() == VISIBLE ||
               this.getRightButton().getVisibility() == VISIBLE;
    }


    private void setVisibilityBasedOnButtons() {
        this.setVisibility((!this.forcedHidden && this.anyButtonsDisplayed()) ? View.VISIBLE : View.GONE);
    }

    
    private Button getLeftButton() {
        return (Button)this.findViewById(R.id.ugi_footer_left_button);
    }

    private Button getCenterButton() {
        return (Button)this.findViewById(R.id.ugi_footer_center_button);
    }

    private Button getRightButton() {
        return (Button)this.findViewById(R.id.ugi_footer_right_button);
    }

    public void setLeft(String text, Runnable handler) {
        final Button button = this.getLeftButton();
        this.leftCompletion = handler;
        if(text != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
        else {
            // A null label hides a side button as INVISIBLE, which keeps its space, while
            // setCenter uses GONE; the handler is stored either way.
            button.setVisibility(View.INVISIBLE);
        }
 
        this.setVisibilityBasedOnButtons();
    }

    public void setCenter(String text, Runnable handler) {
        final Button button = this.getCenterButton();
        this.centerCompletion = handler;
        if(text != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
        else {
            button.setVisibility(View.GONE);
        }
        
        this.setVisibilityBasedOnButtons();
    }

    public void setRight(String text, Runnable handler) {
        final Button button = this.getRightButton();
        this.rightCompletion = handler;
        if(text != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
        else {
            button.setVisibility(View.INVISIBLE);
        }
        
        this.setVisibilityBasedOnButtons();
    }
    
}
