package com.zentavo.custom.array;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentavo.custom.views.AutofitTextViewWithFont;

// One side menu entry; the row views are kept once the menu is drawn.
public class MenuArray {
	public String title = "", menuText = "";
	public int icon = 0;
	public boolean isBottomLine = false;
	/**
	 * The view fields stay null until the row is drawn, so check them before use.
	 */
	public RelativeLayout layout_main = null;
	public ImageView imageview_icon = null;
	public AutofitTextViewWithFont textview_autofit = null;
}
