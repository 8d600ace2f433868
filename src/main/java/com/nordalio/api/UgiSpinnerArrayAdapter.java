package com.nordalio.api;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** This class overrides ArrayAdapter to provide a different layout.  It extracts the text color
 * and size from a style given to the constructor and applies them to each item view. */
public class UgiSpinnerArrayAdapter<T> extends ArrayAdapter<T> {

	/**
	 * NULL_COLOR and -1 mark "not set by the style", so the layout's own color and size stay in
	 * effect.
	 */
	private int textColor = UgiUiUtil.NULL_COLOR;
	private float textSize = -1;

	public UgiSpinnerArrayAdapter(Context context, List<T> items, int styleId) {
		super(context,R.layout.ugi_spinner_item,R.id.ugi_spinner_item_text, items);
		// A style id of 0 skips attribute lookup and keeps the defaults.
		if (styleId != 0) {
			TypedArray ta = context.obtainStyledAttributes(styleId,new int[]{android.R.attr.textColor});
			textColor = ta.getColor(0, UgiUiUtil.NULL_COLOR);
			ta.recycle();
			ta = context.obtainStyledAttributes(styleId,new int[]{android.R.attr.textSize});
			// The size is read in pixels, so getView must apply it as COMPLEX_UNIT_PX to avoid
			// rescaling it by density again.
			textSize = ta.getDimensionPixelSize(0,-1);
			ta.recycle();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position,convertView,parent);
		TextView tv = (TextView)v.findViewById(R.id.ugi_spinner_item_text);
		if (textColor != UgiUiUtil.NULL_COLOR) tv.setTextColor(textColor);
		if (textSize != -1) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
		return v;
	}

}
