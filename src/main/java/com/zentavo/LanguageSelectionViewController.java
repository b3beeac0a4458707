/*
 * Runs the language choice screen: it applies the cached language and sends a get_app_settings
 * request whose four returned values are stored in the app cache. Each language button sets
 * Global.app_language and Global.language_id and posts message 1. ResponseHandler writes the
 * choice to the cache, reads all the language values back, applies the locale, then opens
 * IntroViewController and finishes.
 */
package com.zentavo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;

import org.json.JSONObject;

import java.util.Locale;

public class LanguageSelectionViewController extends Activity {

    private TextView txt_select_languages;
    private Button btn_english, btn_arabic;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed, so back does nothing here; repeated key events go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Global.ReleaseMemoryOnDestory();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Change WindowSoftInputMode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The screen size is stored in Global on each resume for other code to read.
        Global.deviceHeight = displaymetrics.heightPixels;
        Global.deviceWidth = displaymetrics.widthPixels;
    }

    /**
     * Applies the font change first, then sets the locale as the JVM default and in the resource
     * configuration, using setLocale from API 17 and the locale field before that.
     */
    private void UpdateResources(Locale locale) {

        Global.ChangeAppFontFromLanguage();

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cached language is applied before setContentView, so the layout's strings resolve in
        // it.
        Global.app_language = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "default_language_id");
        Global.language_data = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "language_data");
        Global.languageObj = Global.getLanguage(Global.language_data);
        UpdateResources(new Locale(Global.app_language));

        setContentView(R.layout.activity_language);

        Global.controllerName = "LanguageSelectionViewController";

        txt_select_languages = (TextView) findViewById(R.id.txt_select_languages);
        btn_english = (Button) findViewById(R.id.btn_english);
        btn_arabic = (Button) findViewById(R.id.btn_arabic);

        Global.SetView(LanguageSelectionViewController.this, btn_english, false);
        Global.SetView(LanguageSelectionViewController.this, btn_arabic, false);

        Global.SetView(LanguageSelectionViewController.this, txt_select_languages, true);

        // toUpperCase() without an argument uses the default locale, which UpdateResources has
        // just set to the cached language.
        txt_select_languages.setText(Global.keyValue(LanguageSelectionViewController.this, "change_language").toUpperCase());

        btn_english.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button sets a language code and id pair in Global but leaves
                // default_language_id unchanged; the handler then stores all three.
                Global.app_language = "en";
                Global.language_id = "2";
                Message msg = new Message();
                msg.what = 1;
                ResponseHandler.sendMessage(msg);
            }
        });

        btn_arabic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.app_language = "ar";
                Global.language_id = "1";
                Message msg = new Message();
                msg.what = 1;
                ResponseHandler.sendMessage(msg);
            }
        });

        // The request carries the language ids read from the cache above, not the choice the user
        // is about to make.
        get_app_settings();
    }

    /**
     * Caches the settings the other screens read (country codes, VAT, booking days, language data),
     * once at the start.
     */
    private void get_app_settings() {
        try {
            // The request body is a JSON object with the action name and the two language ids.
            JSONObject MainObj = new JSONObject();
            MainObj.put("action", "get_app_settings");
            MainObj.put("language_id", Global.language_id);
            MainObj.put("default_language_id", Global.default_language_id);
            new WebService(LanguageSelectionViewController.this, MainObj.toString(), new WebService.myCallback() {
                @Override
                public void onServiceResponse(String response) {
                    try {
                        JSONObject responseData = new JSONObject(response);
                        // The response and message are kept in WebService's static fields. A
                        // missing key throws, and the empty catch below then ends handling without
                        // storing anything or showing an alert.
                        WebService.response = responseData.getString("response");
                        WebService.message = responseData.getString("message");
                        if (WebService.response.equalsIgnoreCase("success")) {
                            JSONObject data = responseData.getJSONObject("data");
                            // Each of the four values is stored in the cache under its own key
                            // name. If a key is missing, getString throws and stops the loop, so
                            // only the keys before it stay stored.
                            for (String key : new String[]{"country_codes", "vat_percent", "booking_day_range", "language_data"}) {
                                Global.StoreFileToAppCache(LanguageSelectionViewController.this, data.getString(key), key);
                            }
                        } else {
                            // On any result other than "success", the server message is used as a
                            // key for localized text and shown in an alert.
                            Global.ShowAlertMessage(LanguageSelectionViewController.this, Global.keyValue(LanguageSelectionViewController.this, WebService.message));
                        }
                    } catch (Exception e) {
                    }
                }
            }, false, null, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Acts only on what == 1, sent by either language button.
     */
    public Handler ResponseHandler = new Handler() {
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                Global.initIndex = 0;
                Global.clickedMenuIndex = 0;

                // The choice is stored before the reads below, so the Global values match the
                // cache afterwards. language_data comes from whatever get_app_settings has cached
                // by then.
                Global.StoreFileToAppCache(LanguageSelectionViewController.this, Global.language_id, "language_id");
                Global.StoreFileToAppCache(LanguageSelectionViewController.this, Global.default_language_id, "default_language_id");
                Global.StoreFileToAppCache(LanguageSelectionViewController.this, Global.app_language, "app_language");

                Global.app_language = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "app_language");
                Global.language_id = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "language_id");
                Global.default_language_id = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "default_language_id");
                Global.language_data = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "language_data");
                Global.languageObj = Global.getLanguage(Global.language_data);
                UpdateResources(new Locale(Global.app_language));

                Global.initIndex = 0;
                Global.clickedMenuIndex = 0;

                Intent i = new Intent();

                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The intro screen comes next, and finishing removes the language screen from the
                // back stack.
                i.setClass(LanguageSelectionViewController.this, IntroViewController.class);
                startActivity(i);
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }

                super.handleMessage(msg);
            }
        }
    };
}
