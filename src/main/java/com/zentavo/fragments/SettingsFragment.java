/*
 * Shows and edits the user's profile on the settings screen, with a reset-password shortcut in the
 * shared top bar. On creation it fills the fields from the cached profile_data JSON, or requests
 * get_user_profile when nothing is cached; mCallback stores the reply and calls ParseData. Profile
 * and license photos come from the camera or gallery and pass through GetBitmap/ScaleBitmap and
 * SaveImage into a .profile_data folder; SaveImageHandler then shows them. Update validates the
 * fields, sets permission_for to "uploading" and calls CheckPermission, so OpenForImage zips the
 * folder on a worker thread. ZipHandler sends do_update_user, and mCallbackUpldateProfile restarts
 * the menu activity on success. Most state is shared through static fields and the Global class.
 */
package com.zentavo.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentavo.CountryCodesViewController;
import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Compress;
import com.zentavo.custom.Global;
import com.zentavo.custom.RoundedCornersTransform;
import com.zentavo.custom.WebService;
import com.zentavo.custom.array.countryCodesArray;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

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
 * Fragment behind the settings screen; it owns the form views and writes shared values such as
 * image_file_name, max_phone_digits_count and country_codes into Global.
 */
public class SettingsFragment extends Fragment
{
    // Controls
    //*******************************************************************************
    private LinearLayout layout_name, layout_email, layout_contact_number, layout_national_id;
    private RelativeLayout layout_country_code_click, layout_dob;
    private ImageView icon_name, icon_email, icon_contact_number, icon_national_id, icon_company_name, icon_gender, icon_dob;
    private Button btn_done, btn_gender, btn_dob;
    private ImageView img_driving_license_front_img, img_driving_license_with_selfie;
    private ImageView user_img, img_edit_profile_image;
    /**
     * These views are static so the static methods parseCountryCodes and SelectedCountryCode can
     * reach them; each onCreateView overwrites them with the views of the newest inflated layout.
     */
    private static TextView txt_driving_license_front_img, txt_driving_license_with_selfie;
    private static TextView lbl_user_name, lbl_user_email, lbl_user_number, lbl_user_nationality_id, lbl_country_code, lbl_company_name, lbl_gender, lbl_name_message, lbl_dob;
    /**
     * The tag of et_user_number holds the selected country's index into Global.country_codes as a
     * string, written by SelectedCountryCode and parsed back in ZipHandler.
     */
    private static EditText et_user_name, et_user_email, et_user_number, et_user_nationality_id, et_company_name;
    /**
     * Target of the flag image that SelectedCountryCode loads with Picasso for the chosen country.
     */
    private static ImageView img_country_flag;
    //*******************************************************************************

    // Variables
    //*******************************************************************************
    private static String permission_for = "";
    /**
     * Absolute path of the zip archive that OpenForImage fills and ZipHandler uploads; it is the
     * user_data path under the app folder with ".zip" appended.
     */
    private static String zip_path = "";
    /**
     * Set to true by OpenForImage when at least one of the three image files exists; ZipHandler
     * uploads the zip only when it is true and the zip file exists.
     */
    private static boolean zipContainsImages = false;
    /**
     * Inset of 5 dp, used together with the orange_box background to frame a license image that is
     * still required.
     */
    private int padding = Global.dpToPx(5);
    /**
     * Language id captured when the view is built and sent as profile_language_id in the update
     * request.
     */
    private String profile_language_id = Global.language_id;
    /**
     * Holds the last date of birth picked in the dialog; the picker opens at this date, which is
     * the current date until a pick is made.
     */
    private Calendar calender_profile = Calendar.getInstance();
    /**
     * year, month and day are copied from calender_profile each time the picker opens and used as
     * its start date; month is 0-based, as Calendar gives it.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * The open date picker, kept in a field so the set and change listeners can retitle it.
     */
    private DatePickerDialog dialog = null;
    /**
     * Parallel arrays for the gender dialog: index i holds the translated label and the id stored
     * in the button tag, for example "male" at index 0.
     */
    private String[] items_names = new String[1];
    private String[] items_ids = new String[1];
    private WebService mWebService;
    /**
     * Handles the get_user_profile reply; it caches the returned profile and refreshes the form.
     */
    private WebService.myCallback mCallback = null;
    /**
     * Handles the do_update_user reply; on success it caches the new profile, clears local images
     * and relaunches the menu activity.
     */
    private WebService.myCallback mCallbackUpldateProfile = null;

    /**
     * Rounded-corner transform applied to the profile photo in both the remote and local Picasso
     * loads.
     */
    private Transformation transformation;
    /**
     * The .profile_data directory. Several methods reassign it before use, and the zip thread
     * started in OpenForImage reads it from that thread.
     */
    private File resources = null;
    /**
     * Compressor for the current upload; it is created on the worker thread with the file list and
     * the zip path.
     */
    private Compress _compress;
    /**
     * Progress dialog shared by SaveImage and OpenForImage; each handler dismisses whichever
     * dialog was assigned last.
     */
    private ProgressDialog cancelDialog;
    //*******************************************************************************

    @Override
    public void onDestroyView()
    {
        // Calls Global.ReleaseMemoryOnDestory when the view is torn down.
        super.onDestroyView();
        Global.ReleaseMemoryOnDestory();
    }

    /**
     * Applies a locale to the default Locale and to this fragment's Resources. The date picker
     * switches to English with it and switches back to Global.app_language afterwards.
     */
    private void UpdateResources(Locale locale)
    {
        // The app font is switched through Global before the locale is changed.
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        // Configuration.setLocale exists from API 17; older releases only expose the public locale
        // field, so the branch assigns that instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            config.setLocale(locale);
        else
            config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Language settings are reread from the app cache on every view creation, so the Global
        // fields match what is stored before any text is translated.
        Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
        Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");

        // language_data is loaded from the cache only while the in-memory copy is empty.
        if(Global.language_data.equalsIgnoreCase(""))
        {
            Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
        }

        // A serialized languageObj shorter than 10 characters counts as not loaded; an empty JSON
        // object, "{}", is 2 characters long and triggers a reparse.
        if(Global.languageObj.toString().length() < 10)
        {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }

        // The locale is applied before inflation, so the inflated views pick up resources for the
        // stored app language.
        Locale locale = new Locale(Global.app_language);
        UpdateResources(locale);

        View view = inflater.inflate(R.layout.fragment_setting,container,false);
        // Records the active screen in Global and clears the device-back state left by an earlier
        // screen.
        Global.controllerName = "SettingsFragment";
        Global.isBackFunctionally = false;
        Global.device_back_tag = "";

        // Start - Updating the Top Bar View
        //***************************************************************************
        SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(),"settings"));
        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
        SlideMenuViewController.header_line.setVisibility(View.VISIBLE);

        // The drawer can be swiped open only when finger gestures are enabled; otherwise it stays
        // locked closed and opens only through btn_left.
        if(Global.isFingerGestureEnable)
        {
            SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else
        {
            SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_right_text.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_right_text.setTextColor(getActivity().getResources().getColor(R.color.textcolor_default));
        SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
        SlideMenuViewController.btn_right_text.setText(Global.keyValue(getActivity(),"reset_password"));
        Global.SetView(getActivity(),SlideMenuViewController.btn_right_text,true);
        // The right-hand text button opens ResetPasswordFragment in content_frame. The transaction
        // goes onto the back stack, so going back rebuilds this fragment's view and runs
        // onCreateView again.
        SlideMenuViewController.btn_right_text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), v);
                Global.device_back_tag = "ResetPasswordFragment";
                // replace removes this fragment's view from content_frame, so its view is
                // destroyed while the reset screen is shown.
                FragmentTransaction tx = getFragmentManager().beginTransaction();
                tx.replace(R.id.content_frame, new ResetPasswordFragment());
                // The back-stack entry takes the same name as device_back_tag.
                tx.addToBackStack(Global.device_back_tag);
                tx.commit();
            }
        });

        SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);
        // The left button shows the menu icon and opens the drawer's layout_menu panel.
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), v);
                SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
            }
        });

        // Buttons from an earlier screen are removed from the shared right-hand container, and the
        // container is hidden.
        SlideMenuViewController.layout_right_buttons.removeAllViews();
        SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);
        // End - Updating the Top Bar View
        //***************************************************************************

        // Start - Change the Local Variables
        //***************************************************************************
        icon_name = (ImageView) view.findViewById(R.id.icon_name);
        icon_email = (ImageView) view.findViewById(R.id.icon_email);
        icon_contact_number = (ImageView) view.findViewById(R.id.icon_contact_number);
        icon_national_id = (ImageView) view.findViewById(R.id.icon_national_id);
        icon_company_name = (ImageView) view.findViewById(R.id.icon_company_name);
        icon_gender = (ImageView) view.findViewById(R.id.icon_gender);
        icon_dob = (ImageView) view.findViewById(R.id.icon_dob);

        user_img = (ImageView) view.findViewById(R.id.user_img);
        img_edit_profile_image = (ImageView) view.findViewById(R.id.img_edit_profile_image);

        et_user_name = (EditText) view.findViewById(R.id.et_user_name);
        et_user_email = (EditText) view.findViewById(R.id.et_user_email);
        et_user_number = (EditText) view.findViewById(R.id.et_user_number);
        et_user_nationality_id = (EditText) view.findViewById(R.id.et_user_nationality_id);
        et_company_name = (EditText) view.findViewById(R.id.et_company_name);

        // Each of the five text watchers calls RecheckEmptyFiels only when its field has just
        // become empty, so clearing a field turns its icon into a cross; typing into a non-empty
        // field leaves the icons as they are.
        et_user_name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                // The current field text is read here rather than the Editable argument; both
                // refer to the same content.
                if(et_user_name.getText().toString().equalsIgnoreCase(""))
                {
                    RecheckEmptyFiels();
                }
            }
        });

        et_user_email.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if(et_user_email.getText().toString().equalsIgnoreCase(""))
                {
                    RecheckEmptyFiels();
                }
            }
        });

        et_user_number.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if(et_user_number.getText().toString().equalsIgnoreCase(""))
                {
                    RecheckEmptyFiels();
                }
            }
        });

        et_user_nationality_id.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if(et_user_nationality_id.getText().toString().equalsIgnoreCase(""))
                {
                    RecheckEmptyFiels();
                }
            }
        });

        et_company_name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if(et_company_name.getText().toString().equalsIgnoreCase(""))
                {
                    RecheckEmptyFiels();
                }
            }
        });


        txt_driving_license_front_img = (TextView) view.findViewById(R.id.txt_driving_license_front_img);
        txt_driving_license_with_selfie = (TextView) view.findViewById(R.id.txt_driving_license_with_selfie);

        btn_done = (Button) view.findViewById(R.id.btn_done);
        btn_gender = (Button) view.findViewById(R.id.btn_gender);
        btn_dob = (Button) view.findViewById(R.id.btn_dob);

        lbl_user_name = (TextView) view.findViewById(R.id.lbl_user_name);
        lbl_user_email = (TextView) view.findViewById(R.id.lbl_user_email);
        lbl_user_number = (TextView) view.findViewById(R.id.lbl_user_number);
        lbl_user_nationality_id = (TextView) view.findViewById(R.id.lbl_user_nationality_id);
        lbl_country_code = (TextView) view.findViewById(R.id.lbl_country_code);
        lbl_company_name = (TextView) view.findViewById(R.id.lbl_company_name);
        lbl_gender = (TextView) view.findViewById(R.id.lbl_gender);
        lbl_name_message = (TextView) view.findViewById(R.id.lbl_name_message);
        lbl_dob = (TextView) view.findViewById(R.id.lbl_dob);

        img_country_flag = (ImageView) view.findViewById(R.id.img_country_flag);
        layout_country_code_click = (RelativeLayout) view.findViewById(R.id.layout_country_code_click);

        layout_name = (LinearLayout) view.findViewById(R.id.layout_name);
        layout_email = (LinearLayout) view.findViewById(R.id.layout_email);
        layout_contact_number = (LinearLayout) view.findViewById(R.id.layout_contact_number);
        layout_national_id = (LinearLayout) view.findViewById(R.id.layout_national_id);
        layout_dob = (RelativeLayout) view.findViewById(R.id.layout_dob);

        // Clears the backgrounds of the input rows; validation and AutoCheck can later set other
        // backgrounds on them.
        layout_name.setBackground(null);
        layout_email.setBackground(null);
        layout_contact_number.setBackground(null);
        layout_national_id.setBackground(null);
        layout_dob.setBackground(null);

        Global.SetView(getActivity(), lbl_user_name, false);
        Global.SetView(getActivity(), lbl_user_email, false);
        Global.SetView(getActivity(), lbl_user_number, false);
        Global.SetView(getActivity(), lbl_user_nationality_id, false);
        Global.SetView(getActivity(), txt_driving_license_front_img, true);
        Global.SetView(getActivity(), txt_driving_license_with_selfie, true);
        Global.SetView(getActivity(), btn_done, true);
        Global.SetView(getActivity(), btn_gender, true);
        Global.SetView(getActivity(), btn_dob, true);
        Global.SetView(getActivity(), et_user_name, true);
        Global.SetView(getActivity(), et_user_email, true);
        Global.SetView(getActivity(), et_user_number, true);
        Global.SetView(getActivity(), et_user_nationality_id, true);
        Global.SetView(getActivity(), et_company_name, true);
        Global.SetView(getActivity(), lbl_country_code, true);
        Global.SetView(getActivity(), lbl_company_name, false);
        Global.SetView(getActivity(), lbl_gender, false);
        Global.SetView(getActivity(), lbl_name_message, true);
        Global.SetView(getActivity(), lbl_dob, false);

        // All visible strings come from Global.keyValue lookups by key, so they follow the loaded
        // language.
        btn_done.setText(Global.keyValue(getActivity(),"update").toUpperCase());
        btn_gender.setText(Global.keyValue(getActivity(),"gender"));
        btn_dob.setHint(Global.keyValue(getActivity(),"select"));
        et_user_name.setHint(Global.keyValue(getActivity(),"full_name"));
        et_user_email.setHint(Global.keyValue(getActivity(),"email"));
        et_user_number.setHint(Global.keyValue(getActivity(), "phone"));
        et_user_nationality_id.setHint(Global.keyValue(getActivity(),"national_id_number"));
        et_company_name.setHint(Global.keyValue(getActivity(),"company_name"));
        // The two license image captions carry a "* " prefix, matching the images that
        // OpenForImage can require before upload.
        txt_driving_license_front_img.setText("* "+Global.keyValue(getActivity(),"driving_license_front_image"));
        txt_driving_license_with_selfie.setText("* "+Global.keyValue(getActivity(),"driving_license_with_selfie"));

        // The license ImageViews are looked up only here, after the labels; their click listeners
        // are attached further below.
        img_driving_license_with_selfie = (ImageView) view.findViewById(R.id.img_driving_license_with_selfie);
        img_driving_license_front_img = (ImageView) view.findViewById(R.id.img_driving_license_front_img);

        lbl_user_name.setText(Global.keyValue(getActivity(),"full_name"));
        lbl_user_email.setText(Global.keyValue(getActivity(),"email"));
        lbl_user_number.setText(Global.keyValue(getActivity(), "phone"));
        lbl_user_nationality_id.setText(Global.keyValue(getActivity(),"national_id_number"));
        lbl_company_name.setText(Global.keyValue(getActivity(),"company_name"));
        lbl_gender.setText(Global.keyValue(getActivity(),"gender"));
        lbl_name_message.setText(Global.keyValue(getActivity(),"please_add_name_same_as_on_your_license_for_verification"));
        lbl_dob.setText(Global.keyValue(getActivity(),"date_of_birth"));
        // End - Change the Local Variables
        //***************************************************************************

        // Initialize Variables
        //***************************************************************************
        int pixelForRounded = Global.dpToPx(11);
        int pixelForBorder = Global.dpToPx(0);
        transformation = new RoundedCornersTransform(pixelForRounded, pixelForBorder);

        // user_id is reread from the cache; below, the profile is loaded only when this is neither
        // empty nor the text "null".
        Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
        // An empty tag means no country index has been chosen yet. ZipHandler parses this tag as
        // an integer, so the update needs SelectedCountryCode to have run first.
        et_user_number.setTag("");
        // Resets the country-change flag that Global holds, so a change from an earlier visit is
        // not carried over.
        Global.isCountryCodeChange = false;
        // Recaptured here because the language id may have been reloaded from the cache above.
        profile_language_id = Global.language_id;
        // Initialize Variables
        //***************************************************************************


        DeleteLocalImages();

        // Step-1 Setup the Webservice Callback
        //***************************************************************************
        mCallback = new WebService.myCallback()
        {
            // Parses the get_user_profile reply. On "success" it stores user_id, the whole data
            // object and verification_code in the app cache before ParseData runs, because
            // ParseData and AutoCheck read the profile back from that cache. Any parse failure or
            // missing key is swallowed and the form stays as it is.
            @Override
            public void onServiceResponse(String result)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    WebService.message = jsonObject.getString("message");
                    WebService.response = jsonObject.getString("response");

                    // The response field is compared case-insensitively, so "Success" also counts.
                    if (WebService.response.equalsIgnoreCase("success"))
                    {
                        JSONObject obj = jsonObject.getJSONObject("data");
                        Global.user_id = obj.getString("user_id");
                        String profile_data = obj.toString();
                        String verification_code = obj.getString("verification_code");

                        // The cache keys written here are the ones read later: "user_id" in
                        // onCreateView and "profile_data" in ParseData, OpenForImage, AutoCheck
                        // and RecheckEmptyFiels.
                        Global.StoreFileToAppCache(getActivity(), Global.user_id, "user_id");
                        Global.StoreFileToAppCache(getActivity(), profile_data, "profile_data");
                        Global.StoreFileToAppCache(getActivity(), verification_code, "verification_code");

                        // Refreshes the profile views that Global manages outside this fragment
                        // with the new data.
                        Global.UpdateProfileView(getActivity());

                        // ParseData runs only after the three cache writes above.
                        ParseData();
                    }
                    else
                    {
                        // The server message is used as a translation key; Global.keyValue maps it
                        // to the displayed alert text.
                        String message = WebService.message;
                        message = Global.keyValue(getActivity(), message);
                        Global.ShowAlertMessage(getActivity(), message);
                    }
                }
                catch (Exception e)
                {
                }
            }
        };
        // Step-1 Setup the Webservice Callback
        //***************************************************************************


        mCallbackUpldateProfile = new WebService.myCallback()
        {
            // Same success handling as mCallback, except that afterwards it clears the local image
            // folder and relaunches the main menu activity instead of refreshing the form. Any
            // exception, including a malformed reply, shows the network_error alert.
            @Override
            public void onServiceResponse(String result)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    WebService.message = jsonObject.getString("message");
                    WebService.response = jsonObject.getString("response");

                    if (WebService.response.equalsIgnoreCase("success"))
                    {
                        JSONObject obj = jsonObject.getJSONObject("data");
                        Global.user_id = obj.getString("user_id");
                        String profile_data = obj.toString();
                        String verification_code = obj.getString("verification_code");

                        Global.StoreFileToAppCache(getActivity(), Global.user_id, "user_id");
                        Global.StoreFileToAppCache(getActivity(), profile_data, "profile_data");
                        Global.StoreFileToAppCache(getActivity(), verification_code, "verification_code");

                        Global.UpdateProfileView(getActivity());

                        // The uploaded images are deleted so a later update does not zip them
                        // again.
                        DeleteLocalImages();

                        // Both menu indexes are set to 0 before the menu activity is relaunched.
                        Global.initIndex = 0;
                        Global.clickedMenuIndex = 0;
                        Intent newActivity = new Intent();
                        // With CLEAR_TOP, an existing SlideMenuViewController in the task has the
                        // activities above it cleared when it is brought back.
                        newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newActivity.setClass(getActivity(), SlideMenuViewController.class);
                        getActivity().startActivity(newActivity);
                        if (Global.isAnimatedSwitching)
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    else
                    {
                        String message = WebService.message;
                        message = Global.keyValue(getActivity(), message);
                        Global.ShowAlertMessage(getActivity(), message);
                    }
                }
                catch (Exception e)
                {
                    // Covers JSON errors and missing keys as well as transport problems; each
                    // shows the same translated network_error alert.
                    Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "network_error"));
                }
            }
        };

        // The gender button keeps the untranslated id ("male" or "female") in its tag for the
        // request and the translated label as its text; an empty tag means nothing is selected.
        btn_gender.setTag("");
        btn_gender.setText("");
        // The options are rebuilt on every click, so the labels follow the current language.
        btn_gender.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), btn_gender);
                items_names = new String[2];
                items_ids = new String[2];

                items_names[0] = Global.keyValue(getActivity(), "male");
                items_ids[0] = "male";

                items_names[1] = Global.keyValue(getActivity(), "female");
                items_ids[1] = "female";

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), Global.dialog_theme);
                alertDialog.setCancelable(true);
                // The dialog always opens with the first option, male, checked, whatever is
                // currently selected.
                alertDialog.setSingleChoiceItems(items_names, 0, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        AlertDialog alert = (AlertDialog)dialog;
                        // The position is read back from the dialog's list view and then used as
                        // an index into both arrays.
                        int checkedItem = alert.getListView().getCheckedItemPosition();
                        btn_gender.setTag(items_ids[checkedItem]);
                        btn_gender.setText(items_names[checkedItem]);
                    }
                });
                alertDialog.show();
            }
        });


        // The date button keeps two forms: the text uses pattern_profile_formatted_dob for
        // display, and the tag uses pattern_profile_dob and is sent as date_of_birth. Empty text
        // and tag mean no date is chosen.
        btn_dob.setText("");
        btn_dob.setTag("");
        // A fresh Calendar makes the first picker open at the current date.
        calender_profile = Calendar.getInstance();
        // The resources are switched to English while the picker is shown; the set and cancel
        // listeners switch them back to app_language.
        btn_dob.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), btn_dob);
                // UpdateResources also calls Locale.setDefault, so the SimpleDateFormat instances
                // created during picking format with the English default locale.
                UpdateResources(new Locale("en"));
                // Start the picker at the last chosen date (initially today)
                year = calender_profile.get(Calendar.YEAR);
                month = calender_profile.get(Calendar.MONTH);
                day = calender_profile.get(Calendar.DAY_OF_MONTH);

                // Called on confirmation; it stores the pick in calender_profile, so the next
                // opening starts at this date.
                DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
                {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        calender_profile.set(Calendar.YEAR, year);
                        calender_profile.set(Calendar.MONTH, monthOfYear);
                        calender_profile.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The same date is formatted twice: once for the visible text and dialog
                        // title, once for the tag sent to the server.
                        String myFormat = Global.pattern_profile_formatted_dob;
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                        String formattedDate = sdf.format(calender_profile.getTime());
                        dialog.setTitle(formattedDate);
                        btn_dob.setText(formattedDate);

                        Global.ShowLog("text = "+formattedDate);

                        // Second format: the value stored in the button tag.
                        myFormat = Global.pattern_profile_dob;
                        sdf = new SimpleDateFormat(myFormat);
                        formattedDate = sdf.format(calender_profile.getTime());

                        Global.ShowLog("tag = "+formattedDate);
                        btn_dob.setTag(formattedDate);

                        // Restores the app language once both formatted strings have been
                        // produced.
                        UpdateResources(new Locale(Global.app_language));
                    }
                };
                // The DatePickerDialog takes a 0-based month, matching the value read from
                // Calendar.
                dialog = new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
                try
                {
                    // The latest selectable date is the current moment; a failure here is ignored
                    // and the picker keeps no maximum.
                    dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                }
                catch (Exception e)
                {
                }

                // The title shows the starting date before the user changes anything.
                String myFormat = Global.pattern_profile_formatted_dob;
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                String formattedDate = sdf.format(calender_profile.getTime());
                dialog.setTitle(formattedDate);


                // init replaces the date and the change listener. Each change retitles the dialog
                // with a temporary Calendar, so calender_profile changes only when the pick is
                // confirmed. Each change also switches the resources to English again.
                dialog.getDatePicker().init(year, month, day, new DatePicker.OnDateChangedListener()
                {
                    @Override
                    public void onDateChanged(DatePicker view, int year_, int monthOfYear, int dayOfMonth)
                    {
                        UpdateResources(new Locale("en"));
                        try
                        {
                            // Ccalendar starts at the current time, and only the year, month and
                            // day fields are overwritten.
                            Calendar Ccalendar = Calendar.getInstance();
                            Ccalendar.set(Calendar.YEAR, year_);
                            Ccalendar.set(Calendar.MONTH, monthOfYear);
                            Ccalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            String myFormat_view = Global.pattern_profile_formatted_dob;
                            SimpleDateFormat sdf_view = new SimpleDateFormat(myFormat_view);
                            String formattedDate_view = sdf_view.format(Ccalendar.getTime());

                            dialog.setTitle(formattedDate_view);
                        }
                        catch (Exception e)
                        {
                            Global.ShowLog("start_date-error = " + e.getMessage());
                        }
                    }
                });


                // Touching outside does not close the picker; a cancel, such as the back key,
                // clears both the tag and the text, so an earlier chosen date is dropped.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override

                    public void onCancel(DialogInterface dialog)
                    {
                        // An empty tag makes RecheckEmptyFiels treat the date of birth as missing.
                        btn_dob.setTag("");
                        btn_dob.setText("");
                        UpdateResources(new Locale(Global.app_language));
                    }
                });
                dialog.show();
            }
        });


        // Only Update View if User Id available
        //****************************************************************************
        if(!Global.user_id.equalsIgnoreCase("") && !Global.user_id.equalsIgnoreCase("null"))
        {
            String profile_data = Global.ReadFileFromAppCache(getActivity(),"profile_data");
            Global.ShowLog("profile_data = "+profile_data);
            // The cache returns text, so the literal "null" is treated like an empty value.
            if(!profile_data.equalsIgnoreCase("") && !profile_data.equalsIgnoreCase("null"))
            {
                ParseData();
            }
            else
            {
                // Without connectivity nothing is requested, and the fields keep their hints.
                if (Global.CheckInternetConnectivity(getActivity()))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "get_user_profile");
                        jsonObject.put("language_id", Global.language_id);
                        jsonObject.put("default_language_id", Global.default_language_id);
                        jsonObject.put("user_id", Global.user_id);

                        // Step-2 Execute the Webservice
                        //***************************************************************************
                        mWebService = new WebService(getActivity(), jsonObject.toString(), mCallback, false, null, true, true);
                        // Step-2 Execute the Webservice
                        //***************************************************************************
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        //****************************************************************************

        btn_done.setOnClickListener(new View.OnClickListener()
        {
            // Validates on Update. The checks run in order: name, phone present, phone length,
            // national id, email present, email shape. Only the first failing field gets a cross
            // and the upload is not started. When all pass, an empty company name still gets a
            // cross but does not block the upload.
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), btn_done);
                String required = " " + Global.keyValue(getActivity(),"required");

                String user_name = et_user_name.getText().toString();
                String user_email = et_user_email.getText().toString();
                String user_phone = et_user_number.getText().toString();
                String user_nationality_id = et_user_nationality_id.getText().toString();
                String user_company_name = et_company_name.getText().toString();
                btn_dob.getTag().toString();

                // Every highlight is reset first, so only the marks from this attempt remain.
                layout_name.setBackground(null);
                layout_email.setBackground(null);
                layout_contact_number.setBackground(null);
                layout_national_id.setBackground(null);
                layout_dob.setBackground(null);
                img_driving_license_with_selfie.setBackground(null);
                img_driving_license_front_img.setBackground(null);
                icon_name.setImageResource(R.drawable.icon_tick);
                icon_email.setImageResource(R.drawable.icon_tick);
                icon_contact_number.setImageResource(R.drawable.icon_tick);
                icon_national_id.setImageResource(R.drawable.icon_tick);
                icon_company_name.setImageResource(R.drawable.icon_tick);
                icon_gender.setImageResource(R.drawable.icon_tick);
                icon_dob.setImageResource(R.drawable.icon_tick);

                // Validate Data
                //*************************************************************************************************
                if(user_name.equalsIgnoreCase(""))
                {
                    // A cross here ends validation; the fields checked after it keep their ticks.
                    icon_name.setImageResource(R.drawable.cross);
                }
                else if(user_phone.equalsIgnoreCase(""))
                {
                    icon_contact_number.setImageResource(R.drawable.cross);
                }
                else if(user_phone.length() < Global.max_phone_digits_count)
                {
                    // max_phone_digits_count comes from the selected country. With a
                    // phone_no_length of 9, an 8-digit number is rejected, and the length filter
                    // stops input beyond 9, so exactly 9 digits pass.
                    icon_contact_number.setImageResource(R.drawable.cross);
                }
                else if(user_nationality_id.equalsIgnoreCase(""))
                {
                    icon_national_id.setImageResource(R.drawable.cross);
                }
                else if(user_email.equalsIgnoreCase(""))
                {
                    icon_email.setImageResource(R.drawable.cross);
                }
                else if(user_email.contains("@") == false || user_email.contains(".") == false)
                {
                    icon_email.setImageResource(R.drawable.cross);
                }
                else
                {
                    // Company name is optional: an empty value gets a cross, and the update still
                    // goes ahead.
                    if(user_company_name.equalsIgnoreCase(""))
                    {
                        icon_company_name.setImageResource(R.drawable.cross);
                    }

                    // permission_for has to be set before CheckPermission, because OpenForImage
                    // takes the zip-and-upload branch only when it reads "uploading", and it then
                    // clears the flag.
                    permission_for = "uploading";
                    CheckPermission();
                }
                // Validate Data
                //*************************************************************************************************
            }
        });

        // The profile, front-license and selfie listeners each set Global.image_file_name first.
        // OpenForImage's picker branch and onActivityResult then use that name as the file inside
        // .profile_data.
        img_edit_profile_image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), img_edit_profile_image);
                // These three file names match the ones OpenForImage looks for when it builds the
                // upload.
                Global.image_file_name = "profile_photo.jpg";
                CheckPermission();
            }
        });

        // The front-license image writes its photo to nic_front_image.jpg.
        img_driving_license_front_img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), img_driving_license_front_img);
                Global.image_file_name = "nic_front_image.jpg";
                CheckPermission();
            }
        });

        img_driving_license_with_selfie.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), img_driving_license_with_selfie);
                Global.image_file_name = "nic_selfie_image.jpg";
                CheckPermission();
            }
        });

        // Opens the country list screen with SINGLE_TOP, and only once parseCountryCodes has
        // filled Global.country_codes; with an empty list the tap does nothing.
        layout_country_code_click.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HideKeyBoard(getActivity(), layout_country_code_click);
                // Global.country_codes is filled by parseCountryCodes, which ParseData calls.
                if(Global.country_codes.size() > 0)
                {
                    Intent newActivity = new Intent();
                    newActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    newActivity.setClass(getActivity(), CountryCodesViewController.class);
                    startActivity(newActivity);
                    if (Global.isAnimatedSwitching)
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        return view;
    }

    /**
     * Ensures camera and storage permissions before OpenForImage. On API 23 and later it asks when
     * any of them is missing; older releases, or any exception, go straight to OpenForImage.
     */
    public void CheckPermission()
    {
        try
        {
            // LOLLIPOP_MR1 is API 22, so runtime permissions are checked from API 23.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                if (!checkIfAlreadyhavePermission())
                {
                    requestForSpecificPermission();
                }
                else
                {
                    OpenForImage();
                }
            }
            else
            {
                OpenForImage();
            }

        }
        catch (Exception e)
        {
            // Any exception during the check also falls through to OpenForImage.
            OpenForImage();
        }

    }

    /**
     * Returns true only when CAMERA, READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE are all
     * granted.
     */
    private boolean checkIfAlreadyhavePermission()
    {
        int camera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int read_external_storage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int write_external_storage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (camera == PackageManager.PERMISSION_GRANTED
                && read_external_storage == PackageManager.PERMISSION_GRANTED && write_external_storage == PackageManager.PERMISSION_GRANTED
                )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Requests all three permissions through the activity under request code 2999, the code
     * onRequestPermissionsResult checks.
     */
    private void requestForSpecificPermission()
    {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
                }, 2999);
    }

    /**
     * For code 2999, OpenForImage runs only if the result array is non-empty and every entry is
     * granted. An empty array, as after a cancelled prompt, or a single denial does nothing; other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 2999:
                // Starting from length > 0 makes an empty result count as not granted.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults)
                {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }
                // After a grant, OpenForImage still reads permission_for, so an Update click
                // continues with the upload.
                if (granted)
                {
                    OpenForImage();

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fills the form from the cached profile JSON. Icons start as ticks; country data is parsed
     * first, then the text fields, gender, date of birth and the remote images. AutoCheck runs at
     * the end even if parsing failed part-way.
     */
    public void ParseData()
    {
        icon_name.setImageResource(R.drawable.icon_tick);
        icon_email.setImageResource(R.drawable.icon_tick);
        icon_contact_number.setImageResource(R.drawable.icon_tick);
        icon_national_id.setImageResource(R.drawable.icon_tick);
        icon_company_name.setImageResource(R.drawable.icon_tick);
        icon_gender.setImageResource(R.drawable.icon_tick);
        icon_dob.setImageResource(R.drawable.icon_tick);

        // Screen size is stored in Global and used for the license thumbnail width.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth = metrics.widthPixels;
        // Two thumbnails share the width left after 20 dp; if dpToPx(20) gives 60 on a
        // 1080-pixel-wide screen, each is (1080 - 60) / 2 = 510 pixels.
        int licenseWidthHeight = (Global.deviceWidth - Global.dpToPx(20)) / 2;

        String profile_data = Global.ReadFileFromAppCache(getActivity(),"profile_data");
        Global.ShowLog("profile_data = "+profile_data);

        // The number field starts with Global.PREFIX and keeps it only if parsing fails before
        // contact_number is set.
        et_user_number.setText(Global.PREFIX);
        try
        {
            JSONObject obj = new JSONObject(profile_data);
            // Country parsing runs before the number is written, so the selected country's length
            // filter is already installed; TextView filters also apply to setText.
            parseCountryCodes(getActivity(), obj.getString("country_id"));

            et_user_name.setText(obj.getString("profile_name"));
            et_user_email.setText(obj.getString("email"));
            et_user_number.setText(obj.getString("contact_number"));
            et_user_nationality_id.setText(obj.getString("national_id"));

            // The test is a substring match on the serialized object, not a key lookup; without a
            // match the company icon becomes a cross.
            if(obj.toString().contains("company_name"))
            {
                String company_name = obj.getString("company_name");
                et_company_name.setText(company_name);
                if(company_name.equalsIgnoreCase(""))
                {
                    icon_company_name.setImageResource(R.drawable.cross);
                }
                else
                {
                    icon_company_name.setImageResource(R.drawable.icon_tick);
                }
            }
            else
            {
                icon_company_name.setImageResource(R.drawable.cross);
            }

            // When the profile carries a gender, the tag keeps the stored id and the text shows
            // its translation.
            if(obj.toString().contains("gender"))
            {
                String gender = obj.getString("gender");
                btn_gender.setTag(gender);
                btn_gender.setText(Global.keyValue(getActivity(), gender));
            }

            // The check is on formatted_date_of_birth, but both keys are read: date_of_birth goes
            // to the tag and the formatted value to the text.
            if(obj.toString().contains("formatted_date_of_birth"))
            {
                String date_of_birth = obj.getString("date_of_birth");
                btn_dob.setTag(date_of_birth);
                date_of_birth = obj.getString("formatted_date_of_birth");
                btn_dob.setText(date_of_birth);
            }

            String profile_image = obj.getString("profile_image");
            Global.ShowLog("profile_image = "+profile_image);
            // Only values starting with "http" are loaded; the URL is also kept in the view's tag.
            if(profile_image.startsWith("http"))
            {
                user_img.setTag(profile_image);
                Picasso.with(getActivity())
                        .load(profile_image)
                        .transform(transformation)
                        .resize(Global.dpToPx(120), Global.dpToPx(120))
                        .centerCrop()
                        .into(user_img);
            }

            // License thumbnails are scaled to fit inside licenseWidthHeight by 90 dp and show a
            // placeholder while loading.
            String nic_selfie_image = obj.getString("nic_selfie_image");
            if(nic_selfie_image.startsWith("http"))
            {
                img_driving_license_with_selfie.setTag(nic_selfie_image);
                Picasso.with(getActivity())
                        .load(nic_selfie_image)
                        .placeholder(R.drawable.license_front)
                        .resize(licenseWidthHeight, Global.dpToPx(90))
                        .centerInside()
                        .into(img_driving_license_with_selfie);
            }

            String nic_front_image = obj.getString("nic_front_image");
            if(nic_front_image.startsWith("http"))
            {
                img_driving_license_front_img.setTag(nic_front_image);
                Picasso.with(getActivity())
                        .load(nic_front_image)
                        .placeholder(R.drawable.license_back)
                        .resize(licenseWidthHeight, Global.dpToPx(90))
                        .centerInside()
                        .into(img_driving_license_front_img);
            }

        }
        catch(Exception e)
        {
            // Any missing key or bad JSON stops filling at that point and is only logged.
            Global.ShowLog("ParseData-error = "+e.getMessage());
        }
        // Runs even after a parse error and marks missing national id and license images from the
        // cached profile.
        AutoCheck();
    }

    /**
     * Two modes. With permission_for "uploading" it checks the required license images, writes
     * info.json and zips .profile_data on a worker thread for ZipHandler. Otherwise it offers
     * camera or gallery to capture the image named by Global.image_file_name.
     */
    public void OpenForImage()
    {
        Global.ShowLog("OpenForImage");
        // Clearing the flag at once means the next call, from an image tap, opens the picker.
        if(permission_for.equalsIgnoreCase("uploading"))
        {
            permission_for = "";
            String profile_name = "profile_photo.jpg";
            String front_name = "nic_front_image.jpg";
            String selfie_name = "nic_selfie_image.jpg";

            // Working files live under the app-specific external files directory, in <app
            // name>/.profile_data.
            File Ddir = new File(getActivity().getExternalFilesDir(null), getString(R.string.app_name));
            if (!Ddir.exists())
                Ddir.mkdir();

            // Each image is stored under its fixed name inside this folder.
            resources = new File(Ddir,".profile_data");
            if (!resources.exists())
                resources.mkdir();

            // Any existing entry named user_data in the app folder is deleted.
            File get_file = new File(Ddir,"user_data");
            if (get_file.exists())
            {
                get_file.delete();
            }

            // The archive path is the user_data path with ".zip" appended.
            zip_path = get_file.getAbsolutePath()+".zip";

            File profile_path = new File(resources, profile_name);
            File front_path = new File(resources, front_name);
            File selfie_path = new File(resources, selfie_name);

            // A name is blanked when its file is absent, so info.json lists only images that
            // exist.
            if(!profile_path.exists())
            {
                profile_name = "";
            }
            if(!front_path.exists())
            {
                front_name = "";
            }
            if(!selfie_path.exists())
            {
                selfie_name = "";
            }


            String profile_data = Global.ReadFileFromAppCache(getActivity(),"profile_data");
            Global.ShowLog("profile_data = "+profile_data);
            // Set when the server marks a license image as unavailable ("0") and no local file
            // replaces it. That image gets the orange frame, and no zip or request is started.
            boolean returnableError = false;
            img_driving_license_with_selfie.setPadding(0, 0, 0, 0);
            img_driving_license_with_selfie.setBackground(null);
            img_driving_license_front_img.setPadding(0, 0, 0, 0);
            img_driving_license_front_img.setBackground(null);
            // If the cached profile cannot be parsed or lacks the flags, the error stays false and
            // the upload goes ahead.
            try
            {
                JSONObject obj = new JSONObject(profile_data);
                String is_nic_front_image_available = obj.getString("is_nic_front_image_available");
                String is_nic_selfie_image_available = obj.getString("is_nic_selfie_image_available");

                // With the flag "0" the frame is drawn first and removed again below if a local
                // file exists.
                if (is_nic_front_image_available.equalsIgnoreCase("0"))
                {
                    img_driving_license_front_img.setPadding(padding, padding, padding, padding);
                    img_driving_license_front_img.setBackgroundResource(R.drawable.orange_box);

                    if(!front_path.exists())
                    {
                        img_driving_license_front_img.setPadding(padding, padding, padding, padding);
                        img_driving_license_front_img.setBackgroundResource(R.drawable.orange_box);
                        returnableError = true;
                    }
                    else
                    {
                        img_driving_license_front_img.setPadding(0, 0, 0, 0);
                        img_driving_license_front_img.setBackground(null);
                    }
                }

                if(is_nic_selfie_image_available.equalsIgnoreCase("0"))
                {
                    img_driving_license_with_selfie.setPadding(padding, padding, padding, padding);
                    img_driving_license_with_selfie.setBackgroundResource(R.drawable.orange_box);

                    if(!selfie_path.exists())
                    {
                        img_driving_license_with_selfie.setPadding(padding, padding, padding, padding);
                        img_driving_license_with_selfie.setBackgroundResource(R.drawable.orange_box);
                        returnableError = true;
                    }
                    else
                    {
                        img_driving_license_with_selfie.setPadding(0, 0, 0, 0);
                        img_driving_license_with_selfie.setBackground(null);
                    }
                }
            }
            catch (Exception e)
            {
            }

            // info.json maps the request fields profile_image, nic_front_image and
            // nic_selfie_image to file names inside the archive; its entries exist only for images
            // present locally.
            if(returnableError == false)
            {
                // Reset before the three checks; with no local image it stays false and ZipHandler
                // sends the request without the archive.
                zipContainsImages = false;
                try
                {
                    JSONObject infoObj = new JSONObject();
                    // Each present image adds its key and marks the archive as carrying images.
                    if(!profile_name.equalsIgnoreCase(""))
                    {
                        infoObj.put("profile_image", profile_name);
                        zipContainsImages = true;
                    }
                    if(!front_name.equalsIgnoreCase(""))
                    {
                        infoObj.put("nic_front_image", front_name);
                        zipContainsImages = true;
                    }
                    if(!selfie_name.equalsIgnoreCase(""))
                    {
                        infoObj.put("nic_selfie_image", selfie_name);
                        zipContainsImages = true;
                    }


                    // info.json is written into the same folder, so the zip thread includes it in
                    // the archive.
                    File infoPath = new File(resources, "info.json");
                    Global.ShowLog("info = "+infoObj.toString());
                    Global.StoreFileToPath(getActivity(), infoObj.toString(), infoPath, false);
                }
                catch (Exception e)
                {

                }

                // The dialog cannot be cancelled; ZipHandler dismisses it when the archive is
                // done.
                cancelDialog = new ProgressDialog(getActivity(), Global.dialog_theme);
                cancelDialog.setCanceledOnTouchOutside(false);
                cancelDialog.setCancelable(false);
                cancelDialog.setMessage(Global.keyValue(getActivity(),"please_wait"));
                cancelDialog.show();
                // Runs off the main thread: it lists every file in .profile_data, zips them to
                // zip_path, then posts what = 1 to ZipHandler, which handles it on that handler's
                // thread.
                Runnable run = new Runnable()
                {
                    public void run()
                    {
                        // listFiles returns the folder contents, including info.json, in no
                        // guaranteed order.
                        File files[] = resources.listFiles();
                        String[] paths = new String[files.length];
                        for(int i = 0; i < files.length; i++)
                        {
                            paths[i] = files[i].getAbsolutePath();
                        }
                        // The compressor gets the full paths and the target zip path.
                        _compress = new Compress(paths, zip_path);
                        _compress.zip();
                        Message msg = new Message();
                        msg.what = 1;
                        // what = 1 is the only value ZipHandler acts on.
                        ZipHandler.sendMessage(msg);
                    }
                };
                Thread thread = new Thread(null, run, "thread");
                thread.start();


            }

        }
        else
        {
            // Picker mode: the folder is recreated if needed so the camera has a place to write.
            File Ddir = new File(getActivity().getExternalFilesDir(null), getString(R.string.app_name));
            if (!Ddir.exists())
                Ddir.mkdir();

            resources = new File(Ddir,".profile_data");
            if (!resources.exists())
                resources.mkdir();


            // The positive button takes a camera shot; the negative button picks from the gallery.
            // The results come back to onActivityResult as codes 105 and 110.
            AlertDialog.Builder alertD = new AlertDialog.Builder(getActivity(),Global.dialog_theme);
            alertD.setCancelable(true);
            alertD.setPositiveButton(Global.keyValue(getActivity(),"camera"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try
                    {
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());
                    }
                    catch (Exception e)
                    {
                        Global.ShowLog("StrictMode-error = "+e.getMessage());
                    }
                    try
                    {
                        // The camera writes the full image to EXTRA_OUTPUT instead of returning a
                        // thumbnail in the result Intent.
                        Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
                        // An empty target file is created in advance; onActivityResult later
                        // decodes and overwrites this same file.
                        File image_file = new File(resources, Global.image_file_name);
                        Global.ShowLog("image file = "+image_file.getAbsolutePath());
                        if(!image_file.exists())
                        {
                            image_file.createNewFile();
                        }
                        // The Uri is kept in Global.imageUri.
                        Global.imageUri = Uri.fromFile(image_file);

                        Global.ShowLog("Global.imageUri = "+Global.imageUri);
                        try
                        {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Global.imageUri);
                        }
                        catch (Exception e)
                        {
                            Global.ShowLog("uri-error = "+e.getMessage());
                        }

                        // Request code 105 marks a camera result in onActivityResult.
                        startActivityForResult(cameraIntent, 105);
                    }
                    catch (Exception e)
                    {
                        Global.ShowLog("image file-error = "+e.getMessage());
                    }
                }
            });
            alertD.setNegativeButton(Global.keyValue(getActivity(),"choose_from_gallery"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try
                    {
                        // Picks from MediaStore images under request code 110;
                        // getPathFromCameraData turns the returned Uri into a file path.
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 110);
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

            alertD.show();
        }
    }

    /**
     * Decodes an image file, scales it so its longer side is at most height_width, and applies the
     * EXIF rotation. For example, 4000x3000 with a limit of 1024 gives a factor of 3.906 and
     * 1024x768; smaller images keep their size.
     */
    public Bitmap GetBitmap(File selectedImageapth, int height_width)
    {
        Bitmap b = null;
        BitmapFactory.Options o1 = new BitmapFactory.Options();
        // A 16 KB decode buffer; with inPurgeable set, older releases may purge the pixel memory.
        o1.inTempStorage = new byte[16 * 1024];

        o1.inPurgeable=true;
        // The full-resolution image is decoded first, so its memory use depends on the camera
        // resolution.
        b = BitmapFactory.decodeFile(selectedImageapth.getAbsolutePath(),o1);

        int o_width = b.getWidth();
        int o_height = b.getHeight();
        int new_width,new_height;
        Global.ShowLog("o_width = " + o_width + " , o_height = " + o_height);

        // Square images go to the height branch; both branches give the same result for them.
        if (o_width > o_height)
        {
            if (o_width >= height_width)
            {
                new_width = height_width;
                // The ratio divides the shorter side so the aspect ratio is kept; Math.round gives
                // the nearest whole pixel.
                float deg = (float) o_width / (float) height_width;
                new_height = Math.round(o_height / deg);
                b = Bitmap.createScaledBitmap(b, new_width, new_height, false);
            }
        }
        else
        {
            if (o_height >= height_width)
            {
                new_height = height_width;
                float deg = (float) o_height / (float) height_width;
                new_width = Math.round(o_width / deg);
                b = Bitmap.createScaledBitmap(b, new_width, new_height, false);
            }
        }
        Global.ShowLog("o_width = " + b.getWidth() + " , o_height = " + b.getHeight());

        ExifInterface exif = null;
        int rotate = 0;
        try
        {
            exif = new ExifInterface(selectedImageapth.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the 90, 180 and 270 rotations are handled; flipped or transposed orientations
            // leave the bitmap as decoded.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Global.ShowLog("rotate = " + rotate);
            // Rotating with a Matrix swaps width and height for 90 and 270 degrees.
            if (rotate != 0)
            {
                // Getting width & height of the given image.
                int w = b.getWidth();
                int h = b.getHeight();

                // Setting pre rotate
                Matrix mtx = new Matrix();
                mtx.preRotate(rotate);

                // Rotating Bitmap
                b = Bitmap.createBitmap(b, 0, 0, w, h, mtx, false);
            }
            // Writes the unchanged EXIF back to the source file, which SaveImage then overwrites.
            exif.saveAttributes();

        }
        catch (Exception e)
        {
        }
        return b;
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or gallery leaves everything unchanged.
     * Both paths scale into Global.selectedBitmap and save it as Global.image_file_name inside
     * .profile_data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Global.ShowLog("requestCode = "+requestCode);
        // The folder is recreated because the fragment may have been recreated while the other
        // activity was in front.
        if (resultCode == Activity.RESULT_OK)
        {
            File Ddir = new File(getActivity().getExternalFilesDir(null), getString(R.string.app_name));
            if (!Ddir.exists())
                Ddir.mkdir();

            resources = new File(Ddir,".profile_data");
            if (!resources.exists())
                resources.mkdir();


            // Camera result: decode from the file the camera wrote, with EXIF rotation; the second
            // scale leaves an already-small bitmap as it is.
            if (requestCode == 105)
            {
                // Global.capture_image_width_height sets the longest side of saved images.
                Global.selectedBitmap = GetBitmap(new File(resources, Global.image_file_name),Global.capture_image_width_height);
                Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);
                SaveImage(new File(resources,Global.image_file_name).getAbsolutePath());
            }
            else if (requestCode == 110)// ============= getting result from gallery
            {
                // Gallery result: the chosen image is decoded from its MediaStore path without
                // EXIF rotation, then copied into the folder under the current file name.
                String path = getPathFromCameraData(data, getActivity());
                Global.ShowLog("path = "+path);
                // decodeFile gives null for a missing or unreadable path; ScaleBitmap then returns
                // null.
                Global.selectedBitmap = BitmapFactory.decodeFile(path);
                Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);
                SaveImage(new File(resources,Global.image_file_name).getAbsolutePath());
            }
        }
    }

    /**
     * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first row
     * of the query result.
     */
    public static String getPathFromCameraData(Intent data, Context context)
    {
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        // The first row is read without checking whether the query returned any rows.
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        return picturePath;
    }

    /**
     * Same size rule as GetBitmap, for a bitmap already in memory. Portrait 600x1200 with a limit
     * of 1024 gives a factor of 1.172 and 512x1024. An image within the limit is returned as is,
     * and any exception, such as a null input, returns null.
     */
    public Bitmap ScaleBitmap(Bitmap image,int height_width)
    {
        try
        {
            Bitmap b = image;
            int new_width,new_height;
            int o_width = image.getWidth();
            int o_height = image.getHeight();
            Global.ShowLog("orignal_main_size = "+o_width+ "x"+o_height+" , "+"height_width = "+height_width);
            // Width is the longer side only when strictly greater; otherwise height is scaled.
            if(o_width > o_height)
            {
                if(o_width >= height_width)
                {
                    new_width = height_width;
                    float deg = (float) o_width / (float) height_width;
                    new_height = Math.round(o_height / deg);
                    b = Bitmap.createScaledBitmap(image, new_width, new_height, false);
                }
            }
            else
            {
                if(o_height >= height_width)
                {
                    new_height = height_width;
                    float deg = (float) o_height / (float) height_width;
                    new_width = Math.round(o_width / deg);
                    b = Bitmap.createScaledBitmap(image, new_width, new_height, false);
                }
            }
            return b;
        }
        catch (Exception e)
        {

        }
        // Reached only through the catch block.
        return null;
    }

    /**
     * Shows a non-cancellable dialog and writes Global.selectedBitmap to the given path on a
     * worker thread. It then posts what = 1 to SaveImageHandler, even when the write failed, so
     * the dialog is always dismissed.
     */
    public void SaveImage(final String OutPutFilePath)
    {
        cancelDialog = new ProgressDialog(getActivity(), Global.dialog_theme);
        cancelDialog.setCanceledOnTouchOutside(false);
        cancelDialog.setCancelable(false);
        cancelDialog.setMessage(Global.keyValue(getActivity(),"please_wait"));
        cancelDialog.show();
        try
        {
            Runnable run = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Format and quality come from Global, so the bytes may not be JPEG even
                        // though the file name ends in .jpg.
                        Global.selectedBitmap.compress(Global.bitmapCompressFormate, Global.bitmapSaveQuality, bytes);
                        File f = new File(OutPutFilePath);
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        fo.write(bytes.toByteArray());
                        fo.close();
                    }
                    catch (Exception e)
                    {
                    }
                    // The message is sent after the try block, so errors from compress or the file
                    // write do not prevent it.
                    Message msg = new Message();
                    msg.what = 1;
                    SaveImageHandler.sendMessage(msg);
                }
            };
            Thread thread = new Thread(null, run, "thread");
            thread.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes the .profile_data folder and everything in it. The folders are created first so the
     * delete always has a target, and later steps recreate .profile_data when they need it.
     */
    public void DeleteLocalImages()
    {
        File Ddir = new File(getActivity().getExternalFilesDir(null), getString(R.string.app_name));
        if (!Ddir.exists())
            Ddir.mkdir();

        File dirName = new File(Ddir,".profile_data");
        if (!dirName.exists())
            dirName.mkdir();

        // DeleteRecursive removes the folder itself as well as its contents.
        DeleteRecursive(dirName);
    }

    /**
     * Depth-first delete: children are removed before their parent, because File.delete fails on a
     * non-empty directory. Exceptions are swallowed, which leaves the remaining entries in place.
     */
    void DeleteRecursive(File fileOrDirectory)
    {
        try
        {
            // listFiles may return null for an unreadable directory; the loop then throws, which
            // the catch absorbs.
            if (fileOrDirectory.isDirectory())
            {
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);
            }
            fileOrDirectory.delete();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Rebuilds Global.country_codes from the cached country_codes JSON and selects one entry. A
     * given country id wins; otherwise the cached selected_country_code is used, and failing that
     * the entry with code "sa". Without a match the index stays 0, and an empty list selects
     * nothing.
     */
    public static void parseCountryCodes(Context cons, String selected_country_id)
    {
        // The old list is replaced before parsing, so a parse failure leaves only the entries read
        // before the error.
        Global.country_codes = new ArrayList<countryCodesArray>();
        String country_codes = Global.ReadFileFromAppCache(cons, "country_codes");
        Global.ShowLog("parseCountryCodes-country_id = " + selected_country_id + " , country_codes = " + country_codes);
        countryCodesArray temp = null;

        try
        {
            JSONArray country_codes_array = new JSONArray(country_codes);
            for (int j = 0; j < country_codes_array.length(); j++)
            {
                JSONObject obj1 = country_codes_array.getJSONObject(j);
                temp = new countryCodesArray();
                temp.country_code = obj1.getString("country_code");
                temp.country_id = obj1.getString("country_id");
                temp.country_image = obj1.getString("country_image");
                // The name key depends on the language; with language_id "2" the field read is
                // country_name_2.
                temp.country_name = obj1.getString("country_name_"+Global.language_id);
                temp.phone_code = obj1.getString("phone_code");
                temp.phone_no_length = obj1.getString("phone_no_length");
                temp.phone_no_placeholder = obj1.getString("phone_no_placeholder");
                temp.obj = obj1;
                Global.country_codes.add(temp);
            }
        }
        catch (Exception e)
        {
            Global.ShowLog("parseCountryCodes-error = " + e.getMessage());
        }
        Global.ShowLog("parseCountryCodes-size = " + Global.country_codes.size());
        try
        {
            // Selection is skipped entirely when no country was parsed, leaving the number tag as
            // it was.
            if (Global.country_codes.size() > 0)
            {
                int position = 0;
                String selected_country_code = Global.ReadFileFromAppCache(cons, "selected_country_code");
                // The cache returns text, so "null" counts as absent, as with the other cache
                // reads.
                if (!selected_country_code.equalsIgnoreCase("") && !selected_country_code.equalsIgnoreCase("null"))
                {
                    // An empty country id means the profile had none, so the saved country code is
                    // used instead.
                    if (selected_country_id.equalsIgnoreCase(""))
                    {
                        for (int i = 0; i < Global.country_codes.size(); i++)
                        {
                            if (Global.country_codes.get(i).country_code.toLowerCase().equalsIgnoreCase(selected_country_code))
                            {
                                position = i;
                                break;
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < Global.country_codes.size(); i++)
                        {
                            if (Global.country_codes.get(i).country_id.equalsIgnoreCase(selected_country_id))
                            {
                                position = i;
                                break;
                            }
                        }
                    }
                    SelectedCountryCode(cons, position);
                }
                else
                {
                    // Without a saved code and without a country id, the default is the entry
                    // whose code is "sa".
                    if (selected_country_id.equalsIgnoreCase(""))
                    {
                        for (int i = 0; i < Global.country_codes.size(); i++)
                        {
                            // toLowerCase followed by equalsIgnoreCase makes the comparison
                            // case-insensitive either way.
                            if (Global.country_codes.get(i).country_code.toLowerCase().equalsIgnoreCase("sa"))
                            {
                                position = i;
                                break;
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < Global.country_codes.size(); i++)
                        {
                            if (Global.country_codes.get(i).country_id.equalsIgnoreCase(selected_country_id))
                            {
                                position = i;
                                break;
                            }
                        }
                    }
                    SelectedCountryCode(cons, position);
                }
            }
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Applies the country at the given index. It stores the index in the number field's tag, loads
     * the flag, sets the hint and phone-code label, and caps the number's length. For example, a
     * phone_no_length of "9" sets max_phone_digits_count to 9 and a 9-character filter.
     */
    public static void SelectedCountryCode(Context context,final int position)
    {
        Global.ShowLog("SelectedCountryCode-index = "+ position +" , total = "+Global.country_codes.size());
        try
        {

            // ZipHandler reads this tag back with Integer.parseInt to pick phone_code and
            // country_id for the request.
            et_user_number.setTag("" + position);

            // NO_CACHE skips the Picasso memory cache for this load.
            Picasso.with(context)
                    .load(Global.country_codes.get(position).country_image)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .resize(Global.dpToPx(30), Global.dpToPx((int) context.getResources().getDimension(R.dimen.edit_textfield_height)))
                    .centerInside()
                    .into(img_country_flag);

            // A non-numeric phone_no_length throws here, and the catch skips the hint, label and
            // filter updates.
            Global.max_phone_digits_count = Integer.parseInt(Global.country_codes.get(position).phone_no_length);
            et_user_number.setHint(Global.country_codes.get(position).phone_no_placeholder);
            lbl_country_code.setText(Global.country_codes.get(position).phone_code);

            InputFilter[] phoneFilterArray = new InputFilter[1];
            // setFilters replaces all filters on the field; the length filter truncates both typed
            // input and setText values.
            phoneFilterArray[0] = new InputFilter.LengthFilter(Global.max_phone_digits_count);
            et_user_number.setFilters(phoneFilterArray);

        }
        catch (Exception e)
        {

        }
    }

    /**
     * Runs when SaveImage's worker posts its message. It dismisses the progress dialog, then
     * reloads whichever of the three local images exist, bypassing Picasso's memory cache because
     * the file paths stay the same between saves. A shown license image loses its orange frame.
     */
    public Handler SaveImageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                try
                {
                    // After dismiss, hide has no visible effect.
                    cancelDialog.dismiss();
                    cancelDialog.hide();


                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    Global.deviceHeight = metrics.heightPixels;
                    Global.deviceWidth = metrics.widthPixels;
                    // Same thumbnail width rule as in ParseData, recomputed from the current
                    // screen size.
                    int licenseWidthHeight = (Global.deviceWidth - Global.dpToPx(20)) / 2;

                    File Ddir = new File(getActivity().getExternalFilesDir(null), getString(R.string.app_name));
                    if (!Ddir.exists())
                        Ddir.mkdir();

                    resources = new File(Ddir, ".profile_data");
                    if (!resources.exists())
                        resources.mkdir();

                    // The profile photo is reloaded only if it exists, with the rounded transform
                    // and the 120 dp square crop used for remote photos.
                    File profilePath = new File(resources, "profile_photo.jpg");
                    if (profilePath.exists())
                    {
                        // NO_CACHE and NO_STORE make Picasso read the file again instead of
                        // showing a cached bitmap from an earlier save.
                        Picasso.with(getActivity())
                                .load(profilePath)
                                .transform(transformation)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .resize(Global.dpToPx(120), Global.dpToPx(120))
                                .centerCrop()
                                .into(user_img);

                    }

                    File front_path = new File(resources, "nic_front_image.jpg");
                    if (front_path.exists())
                    {
                        Picasso.with(getActivity())
                                .load(front_path)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .placeholder(R.drawable.license_front)
                                .resize(licenseWidthHeight, Global.dpToPx(90))
                                .centerInside()
                                .into(img_driving_license_front_img);

                        // Once a local image is shown, its orange frame and padding are removed.
                        img_driving_license_front_img.setPadding(0, 0, 0, 0);
                        img_driving_license_front_img.setBackground(null);

                    }

                    File selfie_path = new File(resources, "nic_selfie_image.jpg");
                    if (selfie_path.exists())
                    {
                        Picasso.with(getActivity())
                                .load(selfie_path)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .placeholder(R.drawable.license_back)
                                .resize(licenseWidthHeight, Global.dpToPx(90))
                                .centerInside()
                                .into(img_driving_license_with_selfie);

                        img_driving_license_with_selfie.setPadding(0, 0, 0, 0);
                        img_driving_license_with_selfie.setBackground(null);

                    }
                }
                catch (Exception e)
                {
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Runs after the zip thread finishes and sends do_update_user. The request combines the form
     * values, the tags for gender, date and country, and pending password values from Global. The
     * archive is attached only when the zip exists and holds an image; the reply goes to
     * mCallbackUpldateProfile.
     */
    public Handler ZipHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                try
                {
                    cancelDialog.dismiss();
                    cancelDialog.hide();
                    Global.ShowLog("ZIP CREATED");

                    // The company name is sent even when empty.
                    String company_name = et_company_name.getText().toString();
                    String gender = btn_gender.getTag().toString();
                    // The country index comes from the number field's tag; an empty tag makes
                    // parseInt throw, and the catch shows network_error.
                    int country = Integer.parseInt(et_user_number.getTag().toString());
                    String device_token = Global.ReadFileFromAppCache(getActivity(), "device_token");

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "do_update_user");
                    jsonObject.put("language_id", Global.language_id);
                    jsonObject.put("default_language_id", Global.default_language_id);
                    jsonObject.put("profile_language_id", profile_language_id);
                    jsonObject.put("user_id", Global.user_id);
                    jsonObject.put("contact_number", et_user_number.getText().toString());
                    jsonObject.put("email", et_user_email.getText().toString());
                    jsonObject.put("profile_name", et_user_name.getText().toString());
                    jsonObject.put("reference_id", "");
                    // Old and new passwords come from Global and are sent with the profile update.
                    jsonObject.put("old_user_password", Global.old_password);
                    jsonObject.put("user_password", Global.new_password);
                    // Cleared once sent (not in onCreateView, which runs again on the way back from ResetPasswordFragment).
                    Global.old_password = "";
                    // Both password values are cleared as soon as they are in the request, so a
                    // later update sends them empty.
                    Global.new_password = "";
                    // Both notification settings are always sent as "1".
                    jsonObject.put("email_notification_enabled", "1");
                    jsonObject.put("sms_notification_enabled", "1");
                    jsonObject.put("national_id", et_user_nationality_id.getText().toString());
                    jsonObject.put("device_token", device_token);
                    // country_code and country_id both come from the entry at the tagged index.
                    jsonObject.put("country_code", Global.country_codes.get(country).phone_code);
                    jsonObject.put("country_id", Global.country_codes.get(country).country_id);
                    jsonObject.put("company_name", company_name);
                    jsonObject.put("gender", gender);
                    // The tag holds the date in pattern_profile_dob form, or is empty when no date
                    // is chosen.
                    jsonObject.put("date_of_birth", btn_dob.getTag().toString());


                    File zipFile = new File(zip_path);
                    Global.ShowLog("zipFile = "+zipFile.getAbsolutePath());
                    Global.ShowLog("zipContainsImages = "+zipContainsImages);

                    // Execute Webservice
                    //****************************************************************************
                    if(zipFile.exists())
                    {
                        // With images, the archive is sent under the name user_data; otherwise, or
                        // when the zip is missing, the plain request is sent.
                        if(zipContainsImages)
                        {
                            // The images are sent in the archive as named in info.json.
                            mWebService = new WebService(getActivity(), jsonObject.toString(), mCallbackUpldateProfile, false, null, zipFile, "user_data", true);
                        }
                        else
                        {
                            mWebService = new WebService(getActivity(), jsonObject.toString(), mCallbackUpldateProfile, false, null, true, true);
                        }
                    }
                    else
                    {
                        mWebService = new WebService(getActivity(), jsonObject.toString(), mCallbackUpldateProfile, false, null, true, true);
                    }
                    //****************************************************************************


                }
                catch (Exception e)
                {
                    // Any failure while building or sending, including a parse error or a bad
                    // index, shows the network_error alert.
                    Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "network_error"));
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Marks the national id and license images from the cached profile. An empty or "null"
     * national id gets a cross, and each image flagged "0" gets the orange frame. The national id
     * icon starts as a tick.
     */
    public void AutoCheck()
    {
        icon_national_id.setImageResource(R.drawable.icon_tick);

        try
        {
            String profile_data = Global.ReadFileFromAppCache(getActivity(),"profile_data");
            JSONObject obj = new JSONObject(profile_data);

            String is_nic_front_image_available = obj.getString("is_nic_front_image_available");
            String is_nic_selfie_image_available = obj.getString("is_nic_selfie_image_available");
            String national_id = obj.getString("national_id");
            // This read requires the date_of_birth key; when it is absent, the exception skips
            // every check below.
            obj.getString("date_of_birth");

            // The cached text may hold the literal "null", so it is treated like an empty value.
            if(national_id.equalsIgnoreCase("") || national_id.equalsIgnoreCase("null"))
            {
                icon_national_id.setImageResource(R.drawable.cross);
            }

            // "0" means the server has no front image; the padding and orange frame mark it.
            if(is_nic_front_image_available.equalsIgnoreCase("0"))
            {
                img_driving_license_front_img.setPadding(padding, padding, padding, padding);
                img_driving_license_front_img.setBackgroundResource(R.drawable.orange_box);
            }

            if(is_nic_selfie_image_available.equalsIgnoreCase("0"))
            {
                img_driving_license_with_selfie.setPadding(padding, padding, padding, padding);
                img_driving_license_with_selfie.setBackgroundResource(R.drawable.orange_box);
            }


        }
        catch (Exception e)
        {
        }
    }

    /**
     * Re-marks the form when a field becomes empty. All icons are reset, the gender icon gets a
     * cross when the cached profile text has no "gender", and then the first failing field in the
     * chain gets a cross. The email test here fails only when neither "@" nor "." is present, so
     * "ab@c" passes.
     */
    public void RecheckEmptyFiels()
    {

        String user_name = et_user_name.getText().toString();
        String user_email = et_user_email.getText().toString();
        String user_phone = et_user_number.getText().toString();
        String user_nationality_id = et_user_nationality_id.getText().toString();
        String user_company_name = et_company_name.getText().toString();
        String user_dob = btn_dob.getTag().toString();

        icon_name.setImageResource(R.drawable.icon_tick);
        icon_email.setImageResource(R.drawable.icon_tick);
        icon_contact_number.setImageResource(R.drawable.icon_tick);
        icon_national_id.setImageResource(R.drawable.icon_tick);
        icon_company_name.setImageResource(R.drawable.icon_tick);
        icon_gender.setImageResource(R.drawable.icon_tick);
        icon_dob.setImageResource(R.drawable.icon_tick);

        try
        {
            String profile_data = Global.ReadFileFromAppCache(getActivity(), "profile_data");
            JSONObject jsonObject = new JSONObject(profile_data);

            // A substring search over the whole serialized profile, matching "gender" anywhere in
            // keys or values.
            boolean gender_tag_exist = jsonObject.toString().contains("gender") ? true : false;
            if(gender_tag_exist == false)
            {
                icon_gender.setImageResource(R.drawable.cross);

            }
        }
        catch (Exception e)
        {
        }
        // Only the first failing check is marked; later fields keep the ticks set above.
        if(user_name.equalsIgnoreCase(""))
        {
            icon_name.setImageResource(R.drawable.cross);
        }
        else if(user_phone.equalsIgnoreCase(""))
        {
            icon_contact_number.setImageResource(R.drawable.cross);
        }
        else if(user_phone.length() < Global.max_phone_digits_count)
        {
            icon_contact_number.setImageResource(R.drawable.cross);
        }
        else if(user_nationality_id.equalsIgnoreCase(""))
        {
            icon_national_id.setImageResource(R.drawable.cross);
        }
        else if(user_email.equalsIgnoreCase(""))
        {
            icon_email.setImageResource(R.drawable.cross);
        }
        else if(user_email.contains("@") == false && user_email.contains(".") == false)
        {
            // Reached only for an email with no "@" and no "."; an email containing either one
            // passes this step.
            icon_email.setImageResource(R.drawable.cross);
        }
        else if(user_dob.equalsIgnoreCase(""))
        {
            // A missing date marks the whole date row through its background rather than icon_dob.
            layout_dob.setBackgroundResource(R.drawable.cross);
        }
        else if (user_company_name.equalsIgnoreCase(""))
        {
            // The cross for an empty company name is set as the icon's background; the tick set
            // earlier stays as its image.
            icon_company_name.setBackgroundResource(R.drawable.cross);
        }
    }
}
