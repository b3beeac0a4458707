package com.zentavo.custom.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.zentavo.custom.Global;

// A TextView that takes the largest text size (in sp, between its min and max) at which each
// line of its text fits its width.
public class AutofitTextViewWithFont extends TextView {
	/**
	 * These initialisers run only after the TextView constructor, so they are 0 while it runs.
	 */
	private int minTextSize = Global.minTextSize, maxTextSize = Global.maxTextSize;

	public AutofitTextViewWithFont(Context context) {
		super(context);
		refitText();
	}

	public AutofitTextViewWithFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		refitText();
	}

	public void setMinTextSize(int minTextSize) {
		this.minTextSize = minTextSize;
		refitText();
	}

	public void setMaxTextSize(int maxTextSize) {
		this.maxTextSize = maxTextSize;
		refitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the width decides the fit, so a change in height alone does not refit.
		if (w != oldw) {
			refitText();
		}
	}

	private void refitText() {
		// The TextView constructor sets the text before the fields are set; the constructors call
		// this again afterwards.
		if (maxTextSize <= 0) {
			return;
		}
		// Compound padding covers both padding and drawables, leaving only the width the text can
		// use.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Pixels per sp. Example: where 1sp is 3px, a size of 20 is measured at 60px.
		float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
		float size = maxTextSize;
		// The width is 0 before layout, so the text keeps the max size until onSizeChanged refits
		// it.
		if (width > 0) {
			TextPaint paint = new TextPaint(getPaint());
			// Measured as shown, after its transformation (e.g. all caps).
			CharSequence shown = getTransformationMethod() == null ? getText() : getTransformationMethod().getTransformation(getText(), this);
			// Only explicit line breaks split the text. A long line is measured whole.
			String[] lines = shown.toString().split("\n");
			// Steps down 1sp at a time from max and stops at the first size that fits or at min.
			// Example: max 20, min 12, fitting at 17 tries 20, 19, 18 and 17.
			while (size > minTextSize) {
				paint.setTextSize(size * scale);
				boolean fits = true;
				for (String line : lines) {
					if (paint.measureText(line) > width) {
						fits = false;
						break;
					}
				}
				if (fits) {
					break;
				}
				size = size - 1;
			}
		}
		// If min is set above max, min wins.
		if (size < minTextSize) {
			size = minTextSize;
		}
		// The comparison is in px, and setTextSize is skipped when nothing changed because it
		// requests a new layout.
		if (getTextSize() != size * scale) {
			setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}
}
