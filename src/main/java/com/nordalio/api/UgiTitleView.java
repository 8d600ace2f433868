/*
 * A title bar that paints itself in a theme colour and a text colour, and animates while an
 * inventory runs. Each colour field left at NULL_COLOR falls back to the UI delegate's colour each
 * time updateForColor runs. That happens on each setter call and again on attach, so a colour set
 * before the view is shown still applies. Attaching registers an inventory state listener with the
 * Ugi singleton and keeps its handle; detaching hands the same handle back to remove it. The
 * listener calls updateSearching, which looks up the active inventory afresh on every call. In
 * edit mode no SDK call is made.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The title bar (layout ugi_tltle_view): the activity's title on the theme colour, a back button
 * shown once a back completion is set, the reader status, and an animation while an inventory
 * is scanning.
 */
public class UgiTitleView extends LinearLayout {

    /**
     * Called on each back-button click; while null the button is hidden and clicks do nothing.
     */
    private Runnable backButtonCompletion;
    /**
     * Handle from addInventoryStateListener, kept so onDetachedFromWindow can remove exactly this
     * listener; null while detached or when no singleton existed at attach.
     */
    private Object inventoryStateHandle;

    /**
     * NULL_COLOR means the UI delegate's colour is used instead.
     */
    private int themeColor = UgiUiUtil.NULL_COLOR;
    /**
     * Same NULL_COLOR fallback, to the delegate's getUiTextColorOnThemeColor, for the title, the
     * icons and the bottom line.
     */
    private int textColorOnThemeColor = UgiUiUtil.NULL_COLOR;

    public UgiTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attachToRoot true makes the inflated views children of this view, so every findViewById
        // below searches them.
        LayoutInflater.from(context).inflate(R.layout.ugi_tltle_view, this, true);

        // In a layout editor no app is running, so the listener, the title and the back-button
        // setup are skipped.
        if(!this.isInEditMode()) {
            this.findViewById(R.id.ugi_title_bar_back_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at click time, so a later setBackButtonCompletion takes
                    // effect without a new listener.
                    if(UgiTitleView.this.backButtonCompletion != null) {
                        UgiTitleView.this.backButtonCompletion.run();
                    }
                }
            });
            // With any other context the layout's own title text stays.
            if(context instanceof Activity) {
                ((TextView)this.findViewById(R.id.ugi_title_bar_title)).setText(((Activity)context).getTitle());
            }
            // Starts with the back button hidden until a caller supplies a completion.
            this.setBackButtonCompletion(null);
        }
    }

    /**
     * Sets what the back button does. The button is shown only while a completion is set.
     */
    public void setBackButtonCompletion(Runnable completion) {
        this.backButtonCompletion = completion;
        // INVISIBLE keeps the button's space in the layout.
        this.findViewById(R.id.ugi_title_bar_back_button).setVisibility(completion != null ? View.VISIBLE : View.INVISIBLE);
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        this.updateForColor();
    }

    public void setTextColorOnThemeColor(int textColorOnThemeColor) {
        this.textColorOnThemeColor = textColorOnThemeColor;
        this.updateForColor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Colours are resolved on attach as well, so delegate colours are applied even if no
        // setter was ever called.
        if(!this.isInEditMode()) {
            this.updateForColor();
            // Without a singleton no listener is added and the handle stays null.
            if(Ugi.getSingleton() != null) {
                this.inventoryStateHandle = Ugi.getSingleton().addInventoryStateListener(new Runnable() {
                    @Override
                    public void run() {
                        UgiTitleView.this.updateSearching();
                    }
                });
            }
            // Brings the animation in line with the current inventory right away rather than
            // waiting for the listener to fire.
            this.updateSearching();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The singleton is checked again because it may be gone by now; the handle is cleared
        // either way so a re-attach registers afresh.
        if(this.inventoryStateHandle != null && Ugi.getSingleton() != null) {
            Ugi.getSingleton().removeInventoryStateListener(this.inventoryStateHandle);
        }
        this.inventoryStateHandle = null;
        super.onDetachedFromWindow();
    }

    private void updateForColor() {
        // Example: with themeColor still NULL_COLOR the delegate's theme colour is used; after
        // setThemeColor(c), c is used.
        final int background = this.themeColor != UgiUiUtil.NULL_COLOR ? this.themeColor : UgiUiUtil.getUiDelegate().getUiThemeColor();
        final int textColor = this.textColorOnThemeColor != UgiUiUtil.NULL_COLOR ? this.textColorOnThemeColor : UgiUiUtil.getUiDelegate().getUiTextColorOnThemeColor();

        this.setBackgroundColor(background);
        ((TextView)this.findViewById(R.id.ugi_title_bar_title)).setTextColor(textColor);
        ((TextView)this.findViewById(R.id.ugi_title_bar_right_button)).setTextColor(textColor);
        ((ImageView)this.findViewById(R.id.ugi_title_bar_back_button)).setColorFilter(textColor);
        ((ImageView)this.findViewById(R.id.ugi_title_bar_searching_animation)).setColorFilter(textColor);
        ((UgiStatusImageView)this.findViewById(R.id.ugi_title_bar_status_view)).setColor(textColor);
        this.findViewById(R.id.ugi_title_bar_bottom_line).setBackgroundColor(textColor);
    }

    /**
     * The searching animation runs only while the active inventory is scanning.
     */
    private void updateSearching() {
        UgiInventory inventory = (Ugi.getSingleton() != null) ? Ugi.getSingleton().getActiveInventory() : null;
        // A paused inventory counts as not searching, as does having no inventory or no singleton.
        boolean searching = inventory != null && !inventory.isPaused();
        ImageView searchingView = (ImageView)this.findViewById(R.id.ugi_title_bar_searching_animation);
        // GONE also frees the animation's space.
        searchingView.setVisibility(searching ? View.VISIBLE : View.GONE);
        Drawable animation = searchingView.getDrawable();
        // Only an AnimationDrawable can be started or stopped; any other drawable is just shown or
        // hidden.
        if(animation instanceof AnimationDrawable) {
            if(searching) ((AnimationDrawable)animation).start();
            else ((AnimationDrawable)animation).stop();
        }
    }
}
