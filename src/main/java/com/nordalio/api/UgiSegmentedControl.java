package com.nordalio.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 *
 * A segmented control is a horizontal control made of multiple segments. The control allows only a single segment to be
 * selected at any given time.
 *
 * The segments are laid out horizontally and sized proportionally to the text size of each segment (*not* equally, like
 * they are on iOS). There are some styling properties you can set in Android Studio (see
 * attr.xml for more info). You can also specify the segment titles in code (if you do that to a control that has
 * segments defined in the layout, the layout-defined segments are removed).
 *
 */
@SuppressWarnings("deprecation")
public class UgiSegmentedControl extends RadioGroup
{
    public int getThemeColor()
    {
        return themeColor;
    }

    /**
     * Setting UgiUiUtil.NULL_COLOR will cause this view to use the Ugi UI theme color.
     */
    public void setThemeColor(int themeColor)
    {
        this.themeColor = themeColor;
        updateColors();
    }

    public int getTextColorOnThemeColor()
    {
        return textColorOnThemeColor;
    }

    /**
     * Setting UgiUiUtil.NULL_COLOR will cause this view to derive the color from the Ugi UI theme.
     */
    public void setTextColorOnThemeColor(int textColorOnThemeColor)
    {
        this.textColorOnThemeColor = textColorOnThemeColor;
        updateColors();
    }

    public int getTextColorOnBackground()
    {
        return textColorOnBackground;
    }

    /**
     * Setting UgiUiUtil.NULL_COLOR will cause this view to derive the color from the Ugi UI theme.
     */
    public void setTextColorOnBackground(int textColorOnBackground)
    {
        this.textColorOnBackground = textColorOnBackground;
        updateColors();
    }
    /**
     * Specifies what color to use to draw text on the UI for
     * controls whose background is not the theme color.
     */
    private int textColorOnBackground;

    /**
     * Specifies what color to use to draw text on the ui for
     * controls whose background color is the theme color.
     */
    private int textColorOnThemeColor;

    /**
     * The theme color. Segments are stroked with this color and the selected segment is filled with it.
     */
    private int themeColor;

    private SelectedIndexChangedListener listener;

    public UgiSegmentedControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0, 0, 0, 0);

        /*
         * Setting RadioGroup.OnCheckedChangeListener before calling setSegments() means the listener will be called
         * multiple times while creating the buttons, but that's ok because it only calls the real listener if it is not
         * null.
         */
        this.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (UgiSegmentedControl.this.listener != null)
                {
                    UgiSegmentedControl.this.listener.onSelectedIndexChanged(UgiSegmentedControl.this.getSelectedIndex());
                }
            }
        });

        // Color fields are read before setSegments, whose updateColors call colors the segments.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UgiSegmentedControl, 0, 0);
        try
        {
            this.themeColor = a.getColor(R.styleable.UgiSegmentedControl_themeColor, UgiUiUtil.NULL_COLOR);
            this.textColorOnThemeColor = a.getColor(R.styleable.UgiSegmentedControl_textColorOnThemeColor, UgiUiUtil.NULL_COLOR);
            this.textColorOnBackground = a.getColor(R.styleable.UgiSegmentedControl_textColorOnBackground, UgiUiUtil.NULL_COLOR);

            // note that if attribute not found, segments is null
            CharSequence[] segments = a.getTextArray(R.styleable.UgiSegmentedControl_segments);
            if (segments != null)
            {
                String[] sa = new String[segments.length];
                for (int i = 0; i < segments.length; i++)
                {
                    sa[i] = segments[i].toString();
                }
                // Passing false keeps layout-defined segments from firing the listener during
                // construction.
                setSegments(sa, false);
            }

            // -1 means no initial selection
            int initialSelection = a.getInt(R.styleable.UgiSegmentedControl_initialSelection, -1);
            if (initialSelection != -1)
            {
                // Passing false means the initial selection does not notify the listener.
                setSelectedIndex(initialSelection, false);
            }
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * Removes any existing segments from the control and add new segments.
     *
     * @param segments Strings to display in each segment
     * @param callListener If true, changing the selected index will fire the SelectedIndexChangedListener set by {@link #setSelectedIndexChangedListener(SelectedIndexChangedListener)}.
     */
    public void setSegments(List<String> segments, boolean callListener)
    {
        String[] sa = new String[segments.size()];
        segments.toArray(sa);
        setSegments(sa, callListener);
    }
    /**
     * Removes any existing segments from the control and add new segments.
     *
     * @param segments Strings to display in each segment
     * @param callListener If true, changing the selected index will fire the SelectedIndexChangedListener set by {@link #setSelectedIndexChangedListener(SelectedIndexChangedListener)}.
     */
    public void setSegments(String[] segments, boolean callListener)
    {
        // The listener is muted by nulling the field and restoring it afterwards. The outer
        // RadioGroup callback checks for null, so nothing fires while it is muted.
        SelectedIndexChangedListener savedListener = this.listener;
        if (!callListener)
        {
            // temporarily unset the listener call while creating the segments
            this.listener = null;
        }

        // The current index is captured before the views are removed, so the same position stays
        // selected in the new segments when it still exists.
        int selectedIndex = getSelectedIndex();

        removeAllViews();
        for (int i = 0; i < segments.length; i++)
        {
            // The flags for the first and last segment decide which corners get rounded. A single
            // segment is both, so all four corners are rounded.
            SegmentedControlButton b = new SegmentedControlButton(this.getContext(), i == 0, i == segments.length - 1);
            b.setText(segments[i]);
            b.setChecked(i == selectedIndex);
            addView(b);
        }

        // The saved listener is restored even when callListener was true, so this assignment is
        // harmless in both cases.
        this.listener = savedListener;

        updateColors();
    }


    void updateColors()
    {
        // NULL_COLOR means "use the theme". Text colors fall back to theme-derived colors,
        // darkened as needed to stay readable on the theme color or on white.
        final int themeColorToUse = this.themeColor != UgiUiUtil.NULL_COLOR ? this.themeColor : UgiUiUtil.getUiDelegate().getUiThemeColor();
        final int textColorOnThemeColorToUse = this.textColorOnThemeColor != UgiUiUtil.NULL_COLOR ? this.textColorOnThemeColor : UgiUiUtil.modifyColorToBeSufficientlyDarkForText(UgiUiUtil.getUiDelegate().getUiTextColorOnThemeColor(), themeColorToUse);
        final int textColorOnBackgroundToUse = this.textColorOnBackground != UgiUiUtil.NULL_COLOR ? this.textColorOnBackground : UgiUiUtil.modifyColorToBeSufficientlyDarkForText(themeColorToUse, Color.WHITE);


        // apply the resolved colors to each segment
        for (int i = 0; i < this.getChildCount(); i++)
        {
            // All children are assumed to be SegmentedControlButton, because setSegments adds only
            // that type.
            final SegmentedControlButton b = (SegmentedControlButton) this.getChildAt(i);
            b.updateColors(themeColorToUse, textColorOnThemeColorToUse, textColorOnBackgroundToUse);
        }
    }

    /**
     * Return the index of the selected segment or -1 if no segment is selected.
     */
    public int getSelectedIndex()
    {
        int i = -1;

        int id = getCheckedRadioButtonId();
        if (id != -1)
        {
            // RadioGroup tracks selection by view id. This call maps the id back to a child
            // position, and the result is -1 if the view is not found.
            RadioButton radioButton = (RadioButton) findViewById(id);
            if (radioButton != null)
            {
                i = this.indexOfChild(radioButton);
            }
        }
        return i;
    }

    /**
     * Setting {@param index} to -1 will unset all segments.
     *
     * @param index Pass a valid index to select that segment.
     * @param callListener If true, changing the selected index will fire the SelectedIndexChangedListener set by {@link #setSelectedIndexChangedListener(SelectedIndexChangedListener)}.
     */
    public void setSelectedIndex(int index, boolean callListener)
    {
        SelectedIndexChangedListener savedListener = this.listener;
        if (!callListener)
        {
            // temporarily unset the listener call while changing the selection
            this.listener = null;
        }

        if (index == -1)
        {
            // Unchecking a button makes RadioGroup record that button's id as checked, so the
            // listener is muted while unchecking, and clearCheck then records and reports -1.
            SelectedIndexChangedListener listenerToCall = this.listener;
            this.listener = null;
            for (int i = 0; i < this.getChildCount(); i++)
            {
                RadioButton r = (RadioButton) this.getChildAt(i);
                r.setChecked(false);
            }
            this.listener = listenerToCall;
            clearCheck();
        }

        // getChildAt returns null for an out-of-range index, including -1. In that case the method
        // only clears the selection and selects nothing.
        RadioButton radioButton = (RadioButton) this.getChildAt(index);
        if (radioButton != null)
        {
            radioButton.setChecked(true);
        }

        this.listener = savedListener;
    }

    public void setSelectedIndexChangedListener(SelectedIndexChangedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Listener for when the selected segment index changes. No event fires when a segment is reselected when it is already
     * selected.
     */
    public interface SelectedIndexChangedListener
    {

        /**
         * @param index The selected index.
         */
        void onSelectedIndexChanged(int index);
    }

    class SegmentedControlButton extends RadioButton
    {
        private final RoundRectShape backgroundShape;

        public SegmentedControlButton(Context context, boolean isFirst, boolean isLast)
        {
            super(context);
            // Each button needs a unique id because RadioGroup's single-selection logic and
            // getCheckedRadioButtonId are based on ids.
            setId(UgiUiUtil.generateViewId());
            setButtonDrawable(new StateListDrawable()); // this removes the bullet from the radio buttons

            float r = UgiUiUtil.dpToPx(6);
            // The corner radii are x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left. Only the outer ends of the control are rounded.
            float[] rarray = new float[] {
                isFirst ? r : 0, isFirst ? r : 0,
                isLast ? r : 0, isLast ? r : 0,
                isLast ? r : 0, isLast ? r : 0,
                isFirst ? r : 0, isFirst ? r : 0
            };
            this.backgroundShape = new RoundRectShape(rarray, null, null);

            this.setPadding((int) UgiUiUtil.dpToPx(14), (int) UgiUiUtil.dpToPx(7), (int) UgiUiUtil.dpToPx(14), (int) UgiUiUtil.dpToPx(7));
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        void updateColors(int themeColorToUse, int textColorOnThemeColorToUse, int textColorOnBackgroundToUse)
        {
            // On newer SDKs, a state-list background is used: an outline when unchecked, and a
            // filled shape plus the outline when checked.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            {

                ShapeDrawable bgChecked = new ShapeDrawable(this.backgroundShape);
                bgChecked.getPaint().setColor(themeColorToUse);
                bgChecked.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

                ShapeDrawable border = new ShapeDrawable(this.backgroundShape);
                border.getPaint().setColor(themeColorToUse);
                border.getPaint().setStyle(Paint.Style.STROKE);
                border.getPaint().setStrokeWidth(UgiUiUtil.dpToPx(2));

                // the order you specify layer drawable is the z order
                StateListDrawable sld = new StateListDrawable();
                sld.addState(new int[] { -android.R.attr.state_checked }, new LayerDrawable(new Drawable[] { border }));
                // The first layer is drawn underneath, so the border is drawn on top of the fill.
                sld.addState(new int[] { android.R.attr.state_checked }, new LayerDrawable(new Drawable[] { bgChecked, border }));

                setBackground(sld);
            }
            else
            {
                // The fallback swaps a flat background color whenever the checked state changes.
                // The color is captured when this method runs, and each call replaces the previous
                // listener and sets the background for the current state.
                this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (SegmentedControlButton.this.isChecked())
                        {
                            SegmentedControlButton.this.setBackgroundColor(themeColorToUse);
                        }
                        else
                        {
                            SegmentedControlButton.this.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });
                this.setBackgroundColor(this.isChecked() ? themeColorToUse : Color.TRANSPARENT);
            }

            // The text color follows the checked state: the on-theme color when selected, the
            // on-background color otherwise.
            ColorStateList cl = new ColorStateList(
                new int[][] {
                    new int[] { -android.R.attr.state_checked},
                    new int[] { android.R.attr.state_checked},
                },
                new int[] {
                    textColorOnBackgroundToUse, // text color for unchecked segments aka colors of text on the background color
                    textColorOnThemeColorToUse // text color for checked segments aka color of text on the theme color
                }
            );

            setTextColor(cl);
        }
    }
}
