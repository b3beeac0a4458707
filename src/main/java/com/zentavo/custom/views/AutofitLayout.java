package com.zentavo.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// The frame around the header title; the AutofitTextViewWithFont inside it fits its own text.
public class AutofitLayout extends FrameLayout {

	/**
	 * Adds no behaviour. The second constructor is the one used when inflating from XML.
	 */
	public AutofitLayout(Context context) {
		super(context);
	}

	public AutofitLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
