package com.zentavo.custom.animations;

import android.app.ProgressDialog;
import android.content.Context;

// The loading dialog: a spinning ProgressBar with no text. As an AlertDialog it accepts the
// AlertDialog.THEME_* values the callers pass (Global.dialog_theme) as well as style ids.
public class ProgressLoaderViewController extends ProgressDialog {

	public ProgressLoaderViewController(Context context, int theme) {
		super(context, theme);
		// Indeterminate with STYLE_SPINNER, so no percentage or maximum is shown or needs setting.
		setIndeterminate(true);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
}
