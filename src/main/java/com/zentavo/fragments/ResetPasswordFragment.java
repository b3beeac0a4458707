/*
 * Shows a two-field form for the old and new password under a close button, and sends nothing
 * itself; it hands the typed values back through Global. Done copies both fields into
 * Global.old_password and Global.new_password and then runs Global's shared back action. Close
 * clears both values before the same back action, so after a cancel both read as empty strings.
 */
package com.zentavo.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;

import java.util.Locale;

public class ResetPasswordFragment extends Fragment {
    private TextView lbl_reset_password;
    private EditText txt_old_password;
    private EditText txt_new_passwod;
    private Button btn_done;

    /**
     * Runs the shared Global cleanup each time this view is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Global.ReleaseMemoryOnDestory();
    }

    /**
     * Same locale switch as the other screens: it sets the default locale, pushes it into this
     * fragment's Resources, and uses setLocale on API 17 and up.
     */
    private void UpdateResources(Locale myLocale) {
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(myLocale);
        android.content.res.Configuration conf = new android.content.res.Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(myLocale);
        } else {
            conf.locale = myLocale;
        }
        Resources res = getResources();
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The language ids are reread from the cache on every view creation. The language data and
        // object are reloaded only when they look unset.
        Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
        Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
        if (Global.language_data.equalsIgnoreCase("")) {
            Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
        }
        if (Global.languageObj.toString().length() < 10) {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }
        UpdateResources(new Locale(Global.app_language));

        View rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);

        // Unlike the menu screens, the back flag is on and the back tag names this screen. The
        // drawer is locked closed, and the heading and header line are hidden.
        Global.controllerName = "ResetPasswordFragment";
        Global.isBackFunctionally = true;
        Global.device_back_tag = "ResetPasswordFragment";

        SlideMenuViewController.txt_heading.setVisibility(View.GONE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
        SlideMenuViewController.header_line.setVisibility(View.GONE);
        SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
        SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_left.setImageResource(R.drawable.btn_close);
        // Cancel path: both password values are cleared before going back, so a value left from an
        // earlier submit is not picked up.
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.old_password = "";
                Global.new_password = "";
                Global.FragmentBackButtonClick(getActivity());
            }
        });
        SlideMenuViewController.layout_right_buttons.removeAllViews();
        SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);

        lbl_reset_password = (TextView) rootView.findViewById(R.id.lbl_reset_password);
        txt_old_password = (EditText) rootView.findViewById(R.id.txt_old_password);
        txt_new_passwod = (EditText) rootView.findViewById(R.id.txt_new_password);
        btn_done = (Button) rootView.findViewById(R.id.btn_done);

        Global.SetView(getActivity(), lbl_reset_password, true);
        Global.SetView(getActivity(), txt_old_password, false);
        Global.SetView(getActivity(), txt_new_passwod, false);
        Global.SetView(getActivity(), btn_done, true);

        lbl_reset_password.setText(Global.keyValue(getActivity(), "reset_password"));
        txt_old_password.setHint(Global.keyValue(getActivity(), "old_password"));
        txt_new_passwod.setHint(Global.keyValue(getActivity(), "new_password"));
        // toUpperCase uses the default locale, which UpdateResources has just set to the app
        // language.
        btn_done.setText(Global.keyValue(getActivity(), "done").toUpperCase());
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is copied exactly as typed, so empty fields are handed back as empty
                // strings and identical passwords are passed on unchanged.
                Global.old_password = txt_old_password.getText().toString();
                Global.new_password = txt_new_passwod.getText().toString();
                Global.FragmentBackButtonClick(getActivity());
            }
        });

        return rootView;
    }
}
