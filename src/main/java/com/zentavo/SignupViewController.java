/*
 * Runs the customer sign-up screen. onCreate loads language settings from the app cache, localizes
 * and wires the form. onResume rebuilds Global.country_codes from cached JSON and selects a
 * country, whose list index is kept as text in txt_phone's tag. The register button checks the
 * fields in a fixed order, builds a do_signup JSON request and hands it to WebService, attaching
 * .profile_data/profile_photo.jpg when that file exists; mCallback caches the returned user data
 * and closes the screen on success. Tapping the picture leads through permissions to camera or
 * gallery results, which are scaled, written by SaveImage on a worker thread and redrawn as a
 * circle by SaveImageHandler on the main thread.
 */
package com.zentavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavo.custom.CircleTransform;
import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.custom.array.countryCodesArray;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Much of the state this screen reads and writes lives in static Global fields rather than
 * instance fields, so values such as Global.selectedBitmap, Global.max_phone_digits_count and
 * Global.country_codes outlive the activity and are shared with other screens.
 */
public class SignupViewController extends Activity {
    private ImageView btn_back, user_img;
    private TextView btn_dob, lbl_signup, lbl_terms_condition, txt_terms_condition;
    private TextView lbl_country_code;
    private RelativeLayout layout_country_code_click;
    private ImageView img_country_flag;
    private EditText txt_fullname, txt_email, txt_phone, txt_password;
    private Button btn_register;
    private ScrollView mscrollview;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the last confirmed date of birth and starts at today; the picker opens on it and
     * onDateSet writes the chosen date back, so reopening the picker starts from the previous
     * choice.
     */
    private Calendar calender_profile = Calendar.getInstance();
    /**
     * year, month and day are refreshed from calender_profile each time the picker opens; month is
     * zero-based as Calendar.MONTH returns it, so January is 0.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * The most recently built picker; the date listeners reach it through this field to update its
     * title text.
     */
    private DatePickerDialog dialog = null;

    /**
     * The .profile_data directory under external storage; each path that needs it rebuilds it and
     * creates it when missing before use.
     */
    private File resources = null;
    /**
     * Progress dialog shown by SaveImage and dismissed by SaveImageHandler; it is still null when
     * onCreate first posts to the handler, which is why the dismiss there sits in a try block.
     */
    private ProgressDialog cancelDialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) is handled, and returning true consumes
        // it, so holding the key does not run finish twice; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            if (Global.isAnimatedSwitching) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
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
        // Keeps the soft keyboard hidden each time the screen comes back to the foreground.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Screen size is measured again on every resume and stored in Global.deviceHeight and
        // Global.deviceWidth, so a rotation or size change is picked up.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth = metrics.widthPixels;

        // Runs on every resume, so the cached selected_country_code is read again each time; a
        // value stored there while this screen was in the background takes effect on return.
        parseCountryCodes();
    }

    /**
     * Sets both the JVM default locale and the resource configuration to the given locale, so
     * later string lookups and SimpleDateFormat calls built with the default locale follow it. A
     * fresh Configuration is used, so only the locale is set on it.
     */
    private void UpdateResources(Locale locale) {
        Global.ChangeAppFontFromLanguage();

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        // API 17 and above set the locale through setLocale; older versions only have the public
        // locale field.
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

        // The three language values are read from the app cache on every create, overwriting
        // whatever Global held.
        Global.app_language = Global.ReadFileFromAppCache(this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(this, "default_language_id");
        // The cached language data is reloaded only when the current value's text form is shorter
        // than 20 characters, so a value already loaded by an earlier screen is kept; languageObj
        // is rebuilt from it under the same rule.
        if (Global.language_data.toString().length() < 20) {
            Global.language_data = Global.ReadFileFromAppCache(this, "language_data");
        }
        if (Global.languageObj.toString().length() < 20) {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }

        // The locale is applied before setContentView so the layout is inflated and its resources
        // resolved in the app language.
        UpdateResources(new Locale(Global.app_language));

        setContentView(R.layout.activity_signup);

        mscrollview = (ScrollView) findViewById(R.id.mscrollview);

        user_img = (ImageView) findViewById(R.id.user_img);
        btn_dob = (TextView) findViewById(R.id.btn_dob);
        lbl_country_code = (TextView) findViewById(R.id.lbl_country_code);
        img_country_flag = (ImageView) findViewById(R.id.img_country_flag);
        layout_country_code_click = (RelativeLayout) findViewById(R.id.layout_country_code_click);

        btn_back = (ImageView) findViewById(R.id.btn_back);

        txt_phone = (EditText) findViewById(R.id.txt_phone);
        txt_password = (EditText) findViewById(R.id.txt_password);
        txt_fullname = (EditText) findViewById(R.id.txt_fullname);
        txt_email = (EditText) findViewById(R.id.txt_email);
        btn_register = (Button) findViewById(R.id.btn_register);

        lbl_signup = (TextView) findViewById(R.id.lbl_signup);
        lbl_terms_condition = (TextView) findViewById(R.id.lbl_terms_condition);
        txt_terms_condition = (TextView) findViewById(R.id.txt_terms_condition);

        Global.SetView(this, btn_dob, false);
        Global.SetView(this, lbl_country_code, false);
        Global.SetView(this, txt_fullname, false);
        Global.SetView(this, txt_email, false);
        Global.SetView(this, txt_phone, false);
        Global.SetView(this, txt_password, false);
        Global.SetView(this, btn_register, true);

        Global.SetView(this, lbl_signup, true);
        Global.SetView(this, lbl_terms_condition, false);
        Global.SetView(this, txt_terms_condition, true);

        // The tag holds the selected country's index as text; starting it empty makes the first
        // SelectedCountryCode call count as a country change.
        txt_phone.setTag("");

        // Hints and labels come from Global.keyValue lookups by key rather than from string
        // resources.
        txt_fullname.setHint(Global.keyValue(this, "full_name"));
        txt_email.setHint(Global.keyValue(this, "email"));
        txt_phone.setHint(Global.keyValue(this, "phone"));
        txt_password.setHint(Global.keyValue(this, "password"));

        btn_dob.setHint(Global.keyValue(this, "date_of_birth"));

        lbl_signup.setText(Global.keyValue(this, "signup"));
        // The register label is upper-cased under the default locale set by UpdateResources just
        // above.
        btn_register.setText(Global.keyValue(this, "register").toUpperCase());

        lbl_terms_condition.setText(Global.keyValue(this, "by_signup_you_agree_to_our"));
        txt_terms_condition.setText(Global.keyValue(this, "terms_conditions"));
        // OR-ing the underline flag into the current paint flags keeps the ones already set.
        txt_terms_condition.setPaintFlags(txt_terms_condition.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Prefills from Global.signupJson when it holds the key; a missing key or a null object
        // throws and is ignored, leaving the field empty.
        try {
            txt_fullname.setText(Global.signupJson.getString("profile_name"));
        } catch (Exception e) {
        }
        try {
            txt_email.setText(Global.signupJson.getString("email"));
        } catch (Exception e) {
        }

        // If onResume then selects a country, the empty tag makes it count as a change and this
        // text is cleared along with the password.
        txt_phone.setText(Global.PREFIX);

        // Reset so the login flag is only true after a successful sign-up response below.
        Global.isUserLogin = false;

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The keyboard is hidden before finishing so it does not stay up over the previous
                // screen.
                Global.HideKeyBoard(SignupViewController.this, btn_back);
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        // Handles the server reply as a JSON object with message and response fields. Any parse
        // error, or a success reply lacking data, user_id or verification_code, lands in the catch
        // and shows the network_error text instead.
        mCallback = new WebService.myCallback() {
            public void onServiceResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Both values are copied into WebService's static fields, where other code can
                    // read the last reply.
                    WebService.message = json.getString("message");
                    WebService.response = json.getString("response");

                    if (WebService.response.equalsIgnoreCase("success")) {
                        JSONObject data = json.getJSONObject("data");

                        Global.user_id = data.getString("user_id");

                        String profile_data = data.toString();
                        // Read before any cache write, so if verification_code is missing the
                        // exception skips all three writes below.
                        String verification_code = data.getString("verification_code");

                        // StoreFileToAppCache takes the value first and the cache name second, the
                        // same names ReadFileFromAppCache uses elsewhere.
                        Global.StoreFileToAppCache(SignupViewController.this, Global.user_id, "user_id");
                        Global.StoreFileToAppCache(SignupViewController.this, profile_data, "profile_data");
                        Global.StoreFileToAppCache(SignupViewController.this, verification_code, "verification_code");

                        // Both flags are set only on success, after the user data has been cached.
                        Global.isUserLogin = true;
                        Global.isUpdateMenu = true;

                        // The analytics event is logged only on a successful sign-up, before the
                        // screen closes.
                        set_firebase_events();

                        finish();
                        if (Global.isAnimatedSwitching) {
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    } else {
                        Global.isUpdateMenu = false;
                        // The server's message is used as a lookup key, so the alert shows the
                        // localized text stored for that key.
                        Global.ShowAlertMessage(SignupViewController.this, Global.keyValue(SignupViewController.this, WebService.message));
                    }
                } catch (Exception e) {
                    Global.ShowAlertMessage(SignupViewController.this, Global.keyValue(SignupViewController.this, "network_error"));
                }
            }
        };

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Global.HideKeyBoard(SignupViewController.this, btn_register);

                // The suffix starts with a space, so a missing name reads as the localized "name"
                // text, a space, then the localized "required" text.
                String required = " " + Global.keyValue(SignupViewController.this, "required");

                String full_name = txt_fullname.getText().toString();
                String email = txt_email.getText().toString();
                String phone = txt_phone.getText().toString();
                String password = txt_password.getText().toString();
                // The date tag is empty until a date is confirmed and is emptied again when the
                // picker is cancelled, so date_of_birth may be sent empty; it is not validated
                // below.
                String date_of_birth = btn_dob.getTag().toString();

                // reference_id falls back to an empty string and login_type to "application" when
                // signupJson lacks them or is null.
                String reference_id = "";
                try {
                    reference_id = Global.signupJson.getString("reference_id");
                } catch (Exception e) {
                }

                String login_type = "application";
                try {
                    login_type = Global.signupJson.getString("login_type");
                } catch (Exception e) {
                }

                // Only the first failing rule shows a toast and the request is not sent. The email
                // rule just needs an "@" and a "." anywhere, so "a.b@c" passes.
                if (full_name.equalsIgnoreCase("")) {
                    Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "name") + required, Toast.LENGTH_SHORT).show();
                } else if (email.equalsIgnoreCase("")) {
                    Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "email_should_not_be_empty"), Toast.LENGTH_SHORT).show();
                } else if (!email.contains("@") || !email.contains(".")) {
                    Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "invalid_email"), Toast.LENGTH_SHORT).show();
                } else if (phone.equalsIgnoreCase("")) {
                    Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "phone") + required, Toast.LENGTH_SHORT).show();
                } else if (phone.length() < Global.max_phone_digits_count) {
                    Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "phone_number_must_be"), Toast.LENGTH_SHORT).show();
                } else if (password.equalsIgnoreCase("")) {
                    Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "password") + required, Toast.LENGTH_SHORT).show();
                } else {
                    // Produces text of the form manufacturer-model-release, joined by hyphens; it
                    // stays empty if reading the build fields throws.
                    String device_version = "";
                    try {
                        device_version = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE;
                    } catch (Exception e) {
                    }

                    // "1.0" is sent only when the package lookup fails.
                    String app_version = "1.0";
                    try {
                        PackageManager manager = getPackageManager();
                        PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                        app_version = info.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String device_token = Global.ReadFileFromAppCache(SignupViewController.this, "device_token");

                    // When the connectivity check returns false, this handler does nothing
                    // further.
                    boolean isInternetPresent = Global.CheckInternetConnectivity(SignupViewController.this);
                    if (isInternetPresent) {
                        try {
                            // The country comes from the index kept in the phone field's tag; an
                            // empty tag (no countries parsed) or an index past the list throws and
                            // ends in the network_error alert.
                            int index = Integer.parseInt(txt_phone.getTag().toString());
                            String country_code = Global.country_codes.get(index).phone_code;
                            String country_id = Global.country_codes.get(index).country_id;

                            JSONObject parameters = new JSONObject();
                            parameters.put("action", "do_signup");
                            parameters.put("language_id", Global.language_id);
                            parameters.put("default_language_id", Global.default_language_id);
                            parameters.put("login_type", login_type);
                            parameters.put("user_type", "customer");
                            parameters.put("device_token", device_token);
                            parameters.put("contact_number", phone);
                            parameters.put("user_password", password);
                            parameters.put("reference_id", reference_id);
                            parameters.put("profile_name", full_name);
                            parameters.put("email", email);
                            parameters.put("device_version", device_version);
                            parameters.put("app_version", app_version);
                            parameters.put("user_source", "android");
                            parameters.put("country_code", country_code);
                            parameters.put("country_id", country_id);
                            parameters.put("date_of_birth", date_of_birth);

                            // Rebuilds the same app-name/.profile_data path that OpenForImage,
                            // onActivityResult and SaveImageHandler use, so the photo check below
                            // looks where the saved photo is written.
                            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
                            if (!mediaStorageDir.exists()) {
                                mediaStorageDir.mkdir();
                            }

                            resources = new File(mediaStorageDir, ".profile_data");
                            if (!resources.exists()) {
                                resources.mkdir();
                            }

                            File profile = new File(resources, "profile_photo.jpg");
                            // A saved profile photo is attached under the "profile_image" field;
                            // otherwise the constructor without a file is used. mCallback is
                            // passed in both cases as the reply handler.
                            if (profile.exists()) {
                                mWebService = new WebService(SignupViewController.this, parameters.toString(), mCallback, false, null, profile, "profile_image", true);
                            } else {
                                mWebService = new WebService(SignupViewController.this, parameters.toString(), mCallback, false, null, true, true);
                            }

                        } catch (Exception e) {
                            Global.ShowLog("Login-error = " + e.getMessage());
                            Global.ShowAlertMessage(SignupViewController.this, Global.keyValue(SignupViewController.this, "network_error"));
                        }
                    }
                }
            }
        });

        // The date field starts with empty text and an empty tag, so register reads an empty date
        // until one is picked.
        btn_dob.setText("");
        btn_dob.setTag("");

        // A new Calendar makes the first opening of the picker start at today's date.
        calender_profile = Calendar.getInstance();

        btn_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.HideKeyBoard(SignupViewController.this, btn_dob);

                // The locale is switched to English while the picker is built, so its labels and
                // the formatted titles use English; onDateSet and onCancel switch back to
                // Global.app_language.
                UpdateResources(new Locale("en"));

                year = calender_profile.get(Calendar.YEAR);
                month = calender_profile.get(Calendar.MONTH);
                day = calender_profile.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The confirmed date is written into calender_profile so the next opening
                        // starts from it.
                        calender_profile.set(Calendar.YEAR, year);
                        calender_profile.set(Calendar.MONTH, monthOfYear);
                        calender_profile.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // Two patterns are used: pattern_profile_formatted_dob gives the text
                        // shown on the button and as the dialog title, while pattern_profile_dob
                        // gives the tag that register sends. Both are formatted while the English
                        // locale is still in effect.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Global.pattern_profile_formatted_dob);
                        String text = simpleDateFormat.format(calender_profile.getTime());
                        dialog.setTitle(text);
                        btn_dob.setText(text);
                        Global.ShowLog("text = " + text);

                        simpleDateFormat = new SimpleDateFormat(Global.pattern_profile_dob);
                        String tag = simpleDateFormat.format(calender_profile.getTime());
                        Global.ShowLog("tag = " + tag);
                        btn_dob.setTag(tag);

                        // The app language is restored only after both strings are formatted.
                        UpdateResources(new Locale(Global.app_language));
                    }
                };

                // Month is passed zero-based, as DatePickerDialog expects.
                dialog = new DatePickerDialog(SignupViewController.this, mDateSetListener, year, month, day);
                try {
                    // Limits the selectable range to today, so a future birth date cannot be
                    // picked; an exception here is ignored and the picker stays unbounded.
                    dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                } catch (Exception e) {
                }

                // The title starts as the current calendar date in the display pattern.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Global.pattern_profile_formatted_dob);
                String text = simpleDateFormat.format(calender_profile.getTime());
                dialog.setTitle(text);

                // Each scroll of the picker rebuilds the title from a scratch Calendar, so
                // calender_profile changes only when the user confirms. English is set again first
                // because the title is formatted with the default locale.
                dialog.getDatePicker().init(year, month, day, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        UpdateResources(new Locale("en"));

                        try {
                            Calendar c = Calendar.getInstance();
                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, monthOfYear);
                            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Global.pattern_profile_formatted_dob);
                            String text = simpleDateFormat.format(c.getTime());
                            dialog.setTitle(text);
                        } catch (Exception e) {
                            Global.ShowLog("start_date-error = " + e.getMessage());
                        }
                    }
                });

                // Touching outside does not dismiss the picker; cancelling it clears the date text
                // and tag, dropping any date chosen earlier, and restores the app language.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        btn_dob.setTag("");
                        btn_dob.setText("");

                        UpdateResources(new Locale(Global.app_language));
                    }
                });

                dialog.show();
            }
        });

        txt_terms_condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Global.HideKeyBoard(SignupViewController.this, txt_terms_condition);

                // The heading and URL are handed over through Global fields rather than intent
                // extras. With a language_id of "2", the link ends in
                // static_pages/2-terms-and-conditions.html under WebService.domain_path.
                Global.webviewHeading = Global.keyValue(SignupViewController.this, "terms_conditions");

                Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-terms-and-conditions.html";

                Intent intent = new Intent();
                // CLEAR_TOP clears any activities above an existing WebviewViewController in the
                // task instead of stacking another instance above them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(SignupViewController.this, WebviewViewController.class);
                startActivity(intent);

                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        layout_country_code_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Global.HideKeyBoard(SignupViewController.this, layout_country_code_click);

                // The picker screen opens only when at least one country was parsed; otherwise the
                // tap does nothing beyond hiding the keyboard.
                if (Global.country_codes.size() > 0) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setClass(SignupViewController.this, CountryCodesViewController.class);
                    startActivity(intent);

                    if (Global.isAnimatedSwitching) {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            }
        });

        // Runs on every layout pass to keep the scroll view clear of the soft keyboard, estimating
        // the keyboard height as the root view height minus the height of the visible window
        // frame.
        mscrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();

                    //r will be populated with the coordinates of your view that area still visible.
                    mscrollview.getWindowVisibleDisplayFrame(r);

                    int screenHeight = mscrollview.getRootView().getHeight();
                    // For example, a 1920 px root with a visible frame from 72 to 1120 gives a
                    // keypadHeight of 1920 - 1048 = 872 px.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // New layout params are built on each pass, always placing the scroll view
                    // below the back button with a top margin of 0.
                    params.addRule(RelativeLayout.BELOW, R.id.btn_back);

                    // A small gap such as the status bar alone falls under the
                    // bottom_navigation_bar_padding threshold and counts as no keyboard, giving no
                    // bottom margin. A larger gap sets a bottom margin of keypadHeight minus the
                    // top_navigation_bar_padding value and the status bar height, so the content
                    // ends above the keyboard.
                    if (keypadHeight <= Global.dpToPx((int) (getResources().getDimension(R.dimen.bottom_navigation_bar_padding)))) {
                        params.bottomMargin = 0;
                    } else {
                        params.bottomMargin = keypadHeight - Global.dpToPx((int) (getResources().getDimension(R.dimen.top_navigation_bar_padding))) - Global.getStatusBarHeight(SignupViewController.this);
                    }
                    params.topMargin = 0;

                    mscrollview.setLayoutParams(params);
                } catch (Exception e) {
                }
            }
        });

        user_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.HideKeyBoard(SignupViewController.this, user_img);
                // Taps go through the permission check before the camera or gallery chooser opens.
                CheckPermission();
            }
        });

        // Posting message 1 during onCreate makes SaveImageHandler show an existing
        // profile_photo.jpg, or the default picture, as soon as the screen opens.
        Message message = new Message();
        message.what = 1;
        SaveImageHandler.sendMessage(message);
    }

    public void CheckPermission() {
        try {
            // Runtime permissions are checked only above API 22; on older versions, or if the
            // check throws, the chooser opens directly.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!checkIfAlreadyhavePermission()) {
                    requestForSpecificPermission();
                } else {
                    OpenForImage();
                }
            } else {
                OpenForImage();
            }
        } catch (Exception e) {
            OpenForImage();
        }
    }

    private boolean checkIfAlreadyhavePermission() {
        // All three permissions must be granted; if any is missing, all three are requested
        // together.
        int result = ContextCompat.checkSelfPermission(SignupViewController.this, Manifest.permission.CAMERA);
        int result_read = ContextCompat.checkSelfPermission(SignupViewController.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result_write = ContextCompat.checkSelfPermission(SignupViewController.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED && result_read == PackageManager.PERMISSION_GRANTED && result_write == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSpecificPermission() {
        // Request code 101 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(SignupViewController.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                // Starting from whether any results arrived means an empty result array, as for an
                // interrupted request, counts as denied. On denial nothing happens and the user
                // must tap the picture again.
                boolean granted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    OpenForImage();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void OpenForImage() {
        Global.ShowLog("OpenForImage");
        // The storage folders are created here so the camera branch can create its output file
        // inside them.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        resources = new File(mediaStorageDir, ".profile_data");
        if (!resources.exists()) {
            resources.mkdir();
        }

        // The positive button opens the camera and the negative button opens the gallery; the
        // dialog can be dismissed with neither.
        AlertDialog.Builder builder = new AlertDialog.Builder(SignupViewController.this, Global.dialog_theme);
        builder.setCancelable(true);

        builder.setPositiveButton(Global.keyValue(SignupViewController.this, "camera"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                try {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                } catch (Exception e) {
                    Global.ShowLog("StrictMode-error = " + e.getMessage());
                }

                try {
                    Intent take_photo = new Intent("android.media.action.IMAGE_CAPTURE");
                    // The file name is fixed, so each capture overwrites the same
                    // profile_photo.jpg; it is also kept in Global.image_file_name for
                    // onActivityResult.
                    Global.image_file_name = "profile_photo.jpg";

                    File file = new File(resources, Global.image_file_name);
                    Global.ShowLog("image file = " + file.getAbsolutePath());
                    // The output file is created in advance so it exists before its Uri is handed
                    // to the camera.
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    Global.imageUri = Uri.fromFile(file);
                    Global.ShowLog("Global.imageUri = " + Global.imageUri);

                    try {
                        take_photo.putExtra(MediaStore.EXTRA_OUTPUT, Global.imageUri);
                    } catch (Exception e) {
                        Global.ShowLog("uri-error = " + e.getMessage());
                    }
                    // Request code 105 marks camera results and 110 gallery results in
                    // onActivityResult.
                    startActivityForResult(take_photo, 105);
                } catch (Exception e) {
                    Global.ShowLog("image file-error = " + e.getMessage());
                }
            }
        });

        builder.setNegativeButton(Global.keyValue(SignupViewController.this, "choose_from_gallery"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                try {
                    Intent choose_photo = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(choose_photo, 110);
                } catch (Exception e) {
                }
            }
        });

        builder.show();
    }

    /**
     * Decodes the whole file, then, when its longer side is at least height_width, scales it so
     * that side equals height_width and keeps the aspect ratio; a square image takes the height
     * branch. For example, 4000x3000 with a limit of 1000 gives a factor of 4 and a 1000x750
     * bitmap. The EXIF orientation is then applied.
     */
    public Bitmap GetBitmap(File file, int height_width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Supplies a 16 KB temporary decode buffer and requests a purgeable bitmap.
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int o_width = bitmap.getWidth();
        int o_height = bitmap.getHeight();

        Global.ShowLog("o_width = " + o_width + " , o_height = " + o_height);

        if (o_width > o_height) {
            if (o_width >= height_width) {
                float factor = o_width / (float) height_width;
                int final_height = Math.round(o_height / factor);
                bitmap = Bitmap.createScaledBitmap(bitmap, height_width, final_height, false);
            }
        } else {
            if (o_height >= height_width) {
                float factor = o_height / (float) height_width;
                int final_width = Math.round(o_width / factor);
                bitmap = Bitmap.createScaledBitmap(bitmap, final_width, height_width, false);
            }
        }

        o_width = bitmap.getWidth();
        o_height = bitmap.getHeight();
        Global.ShowLog("o_width = " + o_width + " , o_height = " + o_height);

        // The orientation is read from the file, not the bitmap; only the 90, 180 and 270 tags are
        // handled, and any other value, including mirrored ones, leaves the image unrotated.
        try {
            int rotate = 0;
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

            Global.ShowLog("rotate = " + rotate);

            if (rotate != 0) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                Matrix mtx = new Matrix();
                mtx.preRotate(rotate);
                // The rotated copy swaps width and height for 90 and 270 degrees, so 1000x750
                // becomes 750x1000.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
            }

            // The EXIF data is written back unchanged; any exception here is ignored and the
            // bitmap is returned as far as it got, unrotated if reading the EXIF failed.
            exif.saveAttributes();
        } catch (Exception e) {
        }
        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        Global.ShowLog("requestCode = " + requestCode);

        // Cancelled or failed results are ignored, leaving the current picture as it is.
        if (resultCode == RESULT_OK) {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdir();
            }
            resources = new File(mediaStorageDir, ".profile_data");
            if (!resources.exists()) {
                resources.mkdir();
            }

            if (requestCode == 105) {
                File file = new File(resources, Global.image_file_name);

                // GetBitmap already brings the longer side to at most the limit, so the
                // ScaleBitmap pass after it keeps the same size.
                Global.selectedBitmap = GetBitmap(file, Global.capture_image_width_height);
                Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);

                file = new File(resources, Global.image_file_name);
                // SaveImage rewrites profile_photo.jpg from the bitmap, and Bitmap.compress writes
                // no EXIF orientation, so the rotation applied in GetBitmap stays in the pixels.
                SaveImage(file.getAbsolutePath());
            } else if (requestCode == 110) {
                // The gallery image is decoded at full size from its MediaStore file path and then
                // scaled; no EXIF rotation is applied in this branch.
                String path = getPathFromCameraData(returnIntent, SignupViewController.this);
                Global.ShowLog("path = " + path);

                Global.selectedBitmap = BitmapFactory.decodeFile(path);
                Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);

                // Gallery picks are saved to the same profile_photo.jpg the camera uses, so the
                // request sends whichever image was chosen last.
                Global.image_file_name = "profile_photo.jpg";
                File file = new File(resources, Global.image_file_name);
                SaveImage(file.getAbsolutePath());
            }
        }
    }

    /**
     * Resolves a gallery result Uri to a file path by querying the MediaStore DATA column through
     * the content resolver; the cursor is closed before the path is returned.
     */
    public static String getPathFromCameraData(Intent data, Context context) {
        Uri _uri = data.getData();
        String[] projection = {android.provider.MediaStore.Images.ImageColumns.DATA};

        Cursor cursor = context.getContentResolver().query(_uri, projection, null, null, null);
        int column = cursor.getColumnIndex(projection[0]);

        //Link to the image, or null when the content has no row or no such column
        final String imageFilePath = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
        cursor.close();

        return imageFilePath;
    }

    /**
     * Applies the same longer-side sizing as GetBitmap without rotation, returning the same object
     * when the image is already smaller. For example, 800x1200 with a limit of 1000 gives a factor
     * of 1.2 and 667x1000. A null input throws inside the try, so null is returned.
     */
    public Bitmap ScaleBitmap(Bitmap bitmap, int height_width) {
        Bitmap bitmap_new = null;

        try {
            int orignal_width = bitmap.getWidth();
            int original_height = bitmap.getHeight();

            Global.ShowLog("orignal_main_size = " + orignal_width + "x" + original_height + " , height_width = " + height_width);

            if (orignal_width > original_height) {
                if (orignal_width >= height_width) {
                    float factor = orignal_width / (float) height_width;
                    int final_height = Math.round(original_height / factor);
                    bitmap_new = Bitmap.createScaledBitmap(bitmap, height_width, final_height, false);
                } else {
                    bitmap_new = bitmap;
                }
            } else {
                if (original_height >= height_width) {
                    float factor = original_height / (float) height_width;
                    int final_width = Math.round(orignal_width / factor);
                    bitmap_new = Bitmap.createScaledBitmap(bitmap, final_width, height_width, false);
                } else {
                    bitmap_new = bitmap;
                }
            }
        } catch (Exception e) {
        }

        return bitmap_new;
    }


    /**
     * Shows a modal wait dialog that cannot be cancelled, then compresses Global.selectedBitmap on
     * a new thread with the Global format and quality and writes it to the given path. Message 1
     * is then sent to SaveImageHandler, which dismisses the dialog and redraws the picture.
     */
    public void SaveImage(String OutPutFilePath) {
        cancelDialog = new ProgressDialog(SignupViewController.this, Global.dialog_theme);
        cancelDialog.setCanceledOnTouchOutside(false);
        cancelDialog.setCancelable(false);
        cancelDialog.setMessage(Global.keyValue(SignupViewController.this, "please_wait"));
        cancelDialog.show();

        try {
            Runnable run = new Runnable() {
                @Override
                public void run() throws OutOfMemoryError {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // If selectedBitmap is null, for example after ScaleBitmap got a null
                        // input, this throws and the catch deletes the output file.
                        Global.selectedBitmap.compress(Global.bitmapCompressFormate, Global.bitmapSaveQuality, stream);

                        File file = new File(OutPutFilePath);
                        // createNewFile does nothing when the file exists; the FileOutputStream
                        // below truncates it before writing.
                        file.createNewFile();

                        FileOutputStream fo = new FileOutputStream(file);
                        fo.write(stream.toByteArray());
                        fo.close();
                    } catch (Exception e) {
                        // Deleting the file on any failure makes SaveImageHandler fall back to the
                        // default picture instead of showing a partial file.
                        new File(OutPutFilePath).delete();
                    }

                    Message message = new Message();
                    message.what = 1;
                    // The message is sent whether or not saving worked, so the wait dialog is
                    // always closed.
                    SaveImageHandler.sendMessage(message);
                }
            };
            new Thread(null, run, "thread").start();
        } catch (Exception e) {
        }
    }

    // Closes the progress dialog and shows the saved profile photo, or the default picture if none exists
    public Handler SaveImageHandler = new Handler() {
        // The Handler is created while the activity is constructed on the main thread, so messages
        // sent from SaveImage's worker thread are handled there and may touch views. Only message
        // 1 is acted on.
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    cancelDialog.dismiss();
                    cancelDialog.hide();
                } catch (Exception e) {
                }

                try {
                    File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdir();
                    }
                    resources = new File(mediaStorageDir, ".profile_data");
                    if (!resources.exists()) {
                        resources.mkdir();
                    }

                    File file = new File(resources, "profile_photo.jpg");
                    if (file.exists()) {
                        // NO_CACHE makes Picasso skip its memory cache, so after SaveImage
                        // rewrites the same path the new photo appears rather than an earlier
                        // copy; the image is center-cropped to 120 dp square and made circular by
                        // CircleTransform.
                        Picasso.with(SignupViewController.this)
                                .load(file)
                                .transform(new CircleTransform())
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .resize(Global.dpToPx(120), Global.dpToPx(120))
                                .centerCrop()
                                .transform(new CircleTransform())
                                .into(user_img);
                    } else {
                        Picasso.with(SignupViewController.this)
                                .load(R.drawable.profile_pic)
                                .transform(new CircleTransform())
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .resize(Global.dpToPx(120), Global.dpToPx(120))
                                .centerCrop()
                                .transform(new CircleTransform())
                                .into(user_img);
                    }
                } catch (Exception e) {
                }

                super.handleMessage(msg);
            }
        }
    };

    /**
     * Rebuilds Global.country_codes from the cached JSON array. Every listed key is required, and
     * an error on any entry stops the loop but keeps the entries parsed before it. The country
     * name key depends on language_id, for example country_name_1 for language "1".
     */
    public void parseCountryCodes() {
        Global.country_codes = new ArrayList<>();

        String country_codes = Global.ReadFileFromAppCache(SignupViewController.this, "country_codes");
        Global.ShowLog("parseCountryCodes-country_codes = " + country_codes);

        try {
            JSONArray json = new JSONArray(country_codes);
            for (int i = 0; i < json.length(); i++) {
                JSONObject object = json.getJSONObject(i);

                countryCodesArray country = new countryCodesArray();
                country.country_code = object.getString("country_code");
                country.country_id = object.getString("country_id");
                country.country_image = object.getString("country_image");
                country.country_name = object.getString("country_name_" + Global.language_id);
                country.phone_code = object.getString("phone_code");
                country.phone_no_length = object.getString("phone_no_length");
                country.phone_no_placeholder = object.getString("phone_no_placeholder");
                country.obj = object;

                Global.country_codes.add(country);
            }
        } catch (Exception e) {
            Global.ShowLog("parseCountryCodes-error = " + e.getMessage());
        }

        Global.ShowLog("parseCountryCodes-size = " + Global.country_codes.size());

        // With nothing cached, or the text "null", the entry whose country_code is "sa" is chosen;
        // otherwise the cached code is matched case-insensitively. When no entry matches, index
        // stays 0 and the first country is used.
        if (Global.country_codes.size() > 0) {
            String selected_country_code = Global.ReadFileFromAppCache(SignupViewController.this, "selected_country_code");

            if (selected_country_code.equalsIgnoreCase("") || selected_country_code.equalsIgnoreCase("null")) {
                int index = 0;
                for (int i = 0; i < Global.country_codes.size(); i++) {
                    if (Global.country_codes.get(i).country_code.toLowerCase().equalsIgnoreCase("sa")) {
                        index = i;
                        break;
                    }
                }

                SelectedCountryCode(index);
            } else {
                int index = 0;
                for (int i = 0; i < Global.country_codes.size(); i++) {
                    if (Global.country_codes.get(i).country_code.toLowerCase().equalsIgnoreCase(selected_country_code)) {
                        index = i;
                        break;
                    }
                }

                SelectedCountryCode(index);
            }
        }
    }

    /**
     * Compares the new index with the one in txt_phone's tag. A tag of "3" with index 3 keeps the
     * typed phone and password, while an empty tag or a different index clears both. The flag
     * image is loaded without using the memory cache.
     */
    public void SelectedCountryCode(int index) {
        Global.ShowLog("SelectedCountryCode-index = " + index + " , total = " + Global.country_codes.size());
        boolean isCountryChanged = !txt_phone.getTag().toString().equals("" + index);
        txt_phone.setTag("" + index);

        Picasso.with(SignupViewController.this).load(Global.country_codes.get(index).country_image)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .resize(Global.dpToPx(30), Global.dpToPx((int) (getResources().getDimension(R.dimen.edit_textfield_height))))
                .centerInside()
                .into(img_country_flag);

        if (isCountryChanged) {
            txt_phone.setText("");
            txt_password.setText("");
        }

        // The country's phone_no_length becomes both the cap enforced by the length filter below
        // and the minimum checked on register.
        Global.max_phone_digits_count = Integer.parseInt(Global.country_codes.get(index).phone_no_length);
        txt_phone.setHint(Global.country_codes.get(index).phone_no_placeholder);

        lbl_country_code.setText(Global.country_codes.get(index).phone_code);

        // setFilters replaces every input filter on the phone field with this single length
        // filter.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(Global.max_phone_digits_count);
        txt_phone.setFilters(FilterArray);
    }

    /**
     * mCallback is assigned in onCreate before register can be tapped; mWebService keeps the most
     * recent request object.
     */
    private WebService.myCallback mCallback;
    private WebService mWebService;

    /**
     * Logs the standard SIGN_UP event with an empty bundle only when
     * Global.is_firebase_events_enable is set, using Global.mController as the context; any
     * exception is ignored, so the finish in the success callback still runs.
     */
    public void set_firebase_events() {
        if (Global.is_firebase_events_enable) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(Global.mController);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, new Bundle());
            } catch (Exception e) {
            }
        }
    }
}
