// Stand-in for Play services' SignInButton: a frame holding the "Sign in" button, styled by size and
// colour scheme.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {
    public static final int SIZE_STANDARD = 0;
    public static final int COLOR_LIGHT = 1;

    private final Button mButton;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButton = new Button(context);
        addView(mButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A tap on the inner button is a click of the SignInButton, as the real one passes it on.
        mButton.setOnClickListener(v -> performClick());
        setSize(SIZE_STANDARD);
        setColorScheme(COLOR_LIGHT);
    }

    public void setSize(int size) {
        // The library's button also shows the Google logo; this one shows text only.
        mButton.setText(size == SIZE_STANDARD ? "Sign in" : "Sign in with Google");
    }

    public void setColorScheme(int colorScheme) {
        boolean light = colorScheme == COLOR_LIGHT;
        mButton.setBackgroundColor(light ? Color.WHITE : 0xFF4285F4);
        mButton.setTextColor(light ? Color.DKGRAY : Color.WHITE);
    }
}
