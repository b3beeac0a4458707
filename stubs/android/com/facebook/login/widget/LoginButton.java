// Stand-in for the Facebook SDK's LoginButton: a click logs in through LoginManager with the read
// permissions and tells the registered callback on the main thread: onSuccess with the LoginResult,
// or onCancel when nobody logs in. It shows the login text when logged out, the logout text when in.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private List<String> mPermissions = new ArrayList<>();
    private String mLoginText, mLogoutText;
    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
        mPermissions = permissions;
    }

    public void setLoginText(String loginText) {
        mLoginText = loginText;
        showText();
    }

    public void setLogoutText(String logoutText) {
        mLogoutText = logoutText;
        showText();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    @Override
    public boolean performClick() {
        // Unlike the SDK's button, which logs out when an account is logged in, this one always
        // logs in.
        final LoginResult result = LoginManager.getInstance().logIn(mPermissions);
        showText();
        final FacebookCallback<LoginResult> callback = mCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onCancel();
                }
            });
        }
        return super.performClick();
    }

    private void showText() {
        String text = AccessToken.getCurrentAccessToken() == null ? mLoginText : mLogoutText;
        if (text != null) {
            setText(text);
        }
    }
}
