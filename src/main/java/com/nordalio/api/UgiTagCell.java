package com.nordalio.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom {@link android.widget.LinearLayout LinearLayout} that holds a title, an optional detail line,
 * and a {@link com.nordalio.api.UgiTagReadHistoryView UgiTagReadHistoryView}.  Set its contents with
 * {@link #setTitle(String) setTitle}, {@link #setDetail(String) setDetail} and {@link #setDisplayTag(UgiTag)}.
 */
public class UgiTagCell extends LinearLayout
{
    /**
     * Gets the tag displayed in the embedded history view.
     *
     * @return Tag displayed in history view.
     */
    public UgiTag getDisplayTag()
    {
        // Each accessor looks its child up by id, so the inflated layout must contain all these
        // ids.
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        return v.getDisplayTag();
    }

    /**
     * Sets the tag displayed in the embedded history view.  The history view is shown only if the tag
     * has a read history.
     *
     * @param t Tag to display in history view.
     */
    public void setDisplayTag(UgiTag t)
    {
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        v.setDisplayTag(t);
        // Shown only for a non-null tag whose read state has a read history. A non-null tag needs
        // a read state here.
        v.setVisibility(t != null && t.getTagReadState().getReadHistory() != null ? VISIBLE : GONE);
    }

    /**
     * Gets the theme color of the embedded history view.
     *
     * @return Theme color.
     */
    public int getThemeColor()
    {
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        return v.getThemeColor();
    }

    /**
     * Sets the theme color of the embedded history view.
     *
     * @param c Theme color.
     */
    public void setThemeColor(int c)
    {
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        v.setThemeColor(c);
    }

    /**
     * {@inheritDoc}
     */
    public UgiTagCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attaching to this view makes the inflated layout part of this cell.
        LayoutInflater.from(context).inflate(R.layout.ugi_tag_list_item, this, true);
        // In edit mode it stays visible, so the preview shows the history view.
        if(!isInEditMode()) findViewById(R.id.ugi_tag_list_item_history).setVisibility(View.GONE); // Hidden until a tag with read history is displayed
    }

    /**
     * Gets the cell's 1st line title text.
     *
     * @return Title text.
     */
    public String getTitle()
    {
        TextView tv = findViewById(R.id.ugi_tag_list_item_title);
        // setText(null) stores empty text in TextView, so this returns "" rather than null after
        // that.
        return tv.getText().toString();
    }

    /**
     * Sets the cell's 1st line title text.
     *
     * @param title Title text.
     */
    public void setTitle(String title)
    {
        TextView tv = findViewById(R.id.ugi_tag_list_item_title);
        tv.setText(title);
    }

    /**
     * Gets the cell's 2nd line detail text.
     *
     * @return Detail text.
     */
    public String getDetail()
    {
        TextView tv = findViewById(R.id.ugi_tag_list_item_detail);
        return tv.getText().toString();
    }

    /**
     * Sets the cell's 2nd line detail text (set to null for no 2nd line).
     *
     * @param detail Detail text (null to hide 2nd line).
     */
    public void setDetail(String detail)
    {
        TextView tv = findViewById(R.id.ugi_tag_list_item_detail);
        tv.setText(detail);
        // Null both clears and hides the line. An empty string keeps the line visible.
        tv.setVisibility(detail != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws the cell and its embedded history view.
     */
    public void updateHistoryView()
    {
        // The history view is invalidated separately so it redraws its current read state.
        super.invalidate();
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        v.invalidate();
    }
}
