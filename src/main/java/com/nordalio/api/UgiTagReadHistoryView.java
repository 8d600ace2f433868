package com.nordalio.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the displayed tag's read history as bars, one per history interval in the order the
 * library reports them, each as tall as its read count against the largest count.
 */
public class UgiTagReadHistoryView extends View
{
    private UgiTag displayTag;
    /**
     * NULL_COLOR means the UI delegate's theme colour is used instead.
     */
    private int themeColor = UgiUiUtil.NULL_COLOR;
    private final Paint paint = new Paint();

    public UgiTagReadHistoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UgiTag getDisplayTag() { return displayTag; }

    public void setDisplayTag(UgiTag t)
    {
        displayTag = t;
        invalidate();
    }

    public int getThemeColor() { return themeColor; }

    public void setThemeColor(int c)
    {
        themeColor = c;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The tag's read state is read at draw time, so invalidate() shows its latest update.
        UgiTagReadState state = (displayTag != null) ? displayTag.getTagReadState() : null;
        int[] history = (state != null) ? state.getReadHistory() : null;
        if (history == null || history.length == 0) return;

        // Starting at 1 keeps the divisor above 0: an all-zero history draws empty bars instead of
        // dividing by zero.
        int max = 1;
        for (int reads : history) max = Math.max(max, reads);
        // The colour is looked up at each draw, so a change in the delegate's theme shows on the
        // next invalidate.
        paint.setColor(themeColor != UgiUiUtil.NULL_COLOR ? themeColor : UgiUiUtil.getUiDelegate().getUiThemeColor());
        float barWidth = (float)getWidth() / history.length;
        int height = getHeight();
        for (int i = 0; i < history.length; i++)
        {
            // Example: history [2, 4, 0] in a 90 x 40 view gives max 4, bars 30 wide, and tops at
            // 20, 0 and 40.
            float top = height - (float)height * history[i] / max;
            // The right edge stops one pixel short, leaving a gap between neighbouring bars.
            canvas.drawRect(i * barWidth, top, (i + 1) * barWidth - 1, height, paint);
        }
    }
}
