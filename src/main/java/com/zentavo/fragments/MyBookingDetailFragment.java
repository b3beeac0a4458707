/*
 * Shows the detail screen for one booking: a map, the car summary row, an image pager, the
 * features strip, the invoice and actions chosen by status code (cancel, call, SMS, offers, car
 * received, feedback). onCreateView calls InitMap, whose background thread initializes maps and
 * messages MyHandler. MyHandler binds the GoogleMap and calls get_my_booking_detail, whose
 * callback replaces Global.selected_booking_json and runs GetCarDetails, which chains into
 * SetInvoice and then SetDataFromStatusCodes. Every step reads that shared booking JSON, so it
 * must hold booking_id before the request, and the header controls are the static views of
 * SlideMenuViewController reconfigured here.
 */
package com.zentavo.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavo.FullScreenBannerViewController;
import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.VerifyUserViewController;
import com.zentavo.custom.CircleTransform;
import com.zentavo.custom.Global;
import com.zentavo.custom.RoundedCornersTransform;
import com.zentavo.custom.WebService;
import com.zentavo.custom.adapter.PagerAdapter;
import com.zentavo.custom.array.CommonArray;
import com.zentavo.custom.views.AutofitTextViewWithFont;
import com.zentavo.custom.views.LockableScrollView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View references are found in onCreateView, except the summary-row views, which UpdateListRowItem
 * reassigns each time it inflates a new row.
 */
public class MyBookingDetailFragment extends Fragment {

    /**
     * Section labels and info texts are bound once in onCreateView, which sets their wording
     * through Global.keyValue; GetCarDetails and the later steps fill in booking data.
     */
    private TextView lbl_rate_host, lbl_car, lbl_host
            , lbl_service, lbl_write_comments, lbl_pickup_and_return, lbl_get_direction, lbl_insurance_coverage
            , txt_full_insurance_cost, txt_mileage_included, txt_extra_included
            , lbl_car_features, lbl_description,
            txt_description, lbl_status, lbl_booking_message;

    private TextView txt_vendor_profile_name, txt_vendor_office_phone_number;

    /**
     * btn_call and btn_sms both read vendor_office_phone_number from the booking JSON at click
     * time; showVandorInfo makes them visible only for status codes below 5.
     */
    private Button btn_submit_feedback, btn_call, btn_sms;

    private EditText txt_write_comments;

    /**
     * Three five-star bars feed the feedback request; the listeners in onCreateView keep them at
     * whole values, and the submit handler requires each one to be non-zero.
     */
    private RatingBar rating_car, rating_host, rating_service;

    // Layout
    private RelativeLayout layout_vandor_info, layout_map_pin_maker;

    /**
     * layout_review holds the feedback form, which SetDataFromStatusCodes shows only for status
     * code 4 when no rating exists yet; layout_booking_list_row receives the row that
     * UpdateListRowItem rebuilds.
     */
    private LinearLayout layout_booking_detail, layout_review, layout_booking_list_row;

    /**
     * SetDataFromStatusCodes empties and hides layout_buttons at its start, so a reload does not
     * stack a second offers or car-received button.
     */
    private LinearLayout layout_buttons, layout_description, layout_features, layout_car_features_parent;

    // Car List Row Id's
    private ImageView img_car, img_vendor_class;
    /**
     * These views belong to the most recently inflated summary row and are replaced on every
     * UpdateListRowItem call.
     */
    private TextView txt_car_model, txt_car_year, txt_milage, txt_price, txt_price_per, txt_rate_count;
    private LinearLayout layout_status, layout_alli_detail;

    /**
     * InitMap creates and resumes this MapView from the layout; onDestroyView pauses and destroys
     * it.
     */
    private MapView mMapView;
    // map booking detail
    private GoogleMap googleMap;

    /**
     * Holds the latest request; each call builds a new WebService with the JSON body and the
     * callback that handles its response.
     */
    private WebService mWebService;
    /**
     * mCallback is rebuilt on each get_my_booking_detail call, mCallbackRate handles the feedback
     * result, and mCallbackReload fetches the booking detail again after a successful response.
     */
    private WebService.myCallback mCallback, mCallbackRate, mCallbackReload;
    /**
     * The call and SMS buttons set selected_number and isCallPress together before ActivityCode or
     * the permission flow runs; isCallPress decides between dialing and texting.
     */
    private String selected_number = "";
    private boolean isCallPress = false;

    /**
     * The platform needs an empty public constructor to recreate the fragment.
     */
    public MyBookingDetailFragment() {
    }

    /**
     * Pauses and then destroys the MapView, removes any MapFragment registered under the map id,
     * and releases shared memory through Global. The null check covers a view destroyed before
     * InitMap ran, which happens when Global.gotoHome sent the user straight back.
     */
    public void onDestroyView() {
        super.onDestroyView();
        if (mMapView != null) {
            mMapView.onPause();
            mMapView.onDestroy();
        }
        removeMapFragment();
        Global.ReleaseMemoryOnDestory();
    }

    /**
     * The handler is created on the thread that constructs the fragment, the main thread, so the
     * background thread started in InitMap hands control back here. Message what 1 means the maps
     * library has been initialized: the handler asks for the GoogleMap asynchronously and then
     * starts the booking request. Other message values are ignored.
     */
    public Handler MyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The map can arrive before or after the booking response. AddPinOnMap checks
                // googleMap for null and draws nothing while it is not ready.
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        googleMap = map;
                        try {
                            // Applies the JSON map style from res/raw. A false result or a missing
                            // resource is only logged, and the map keeps its default style.
                            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style));

                            if (!success) {
                                Global.ShowLog("Style parsing failed.");
                            }
                        } catch (Resources.NotFoundException e) {
                            Global.ShowLog("Can't find style. Error: " + e.getMessage());
                        }
                        Global.ShowLog("onMapReady");
                        // Enables every gesture and turns off the toolbar and the my-location
                        // button. Any failure is ignored.
                        try {
                            googleMap.getUiSettings().setAllGesturesEnabled(true);
                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        } catch (Exception e) {

                        }
                    }
                });
                // The request starts right after getMapAsync returns, not inside onMapReady, so
                // the map and the booking data arrive independently of each other.
                get_my_booking_detail();
                super.handleMessage(msg);
            }
        }
    };

    /**
     * pager shows the vehicle images, and mInflater inflates pages, rows and buttons throughout
     * the fragment.
     */
    private ViewPager pager;
    private LayoutInflater mInflater;
    private LinearLayout layout_page_ind, layout_summery_items;
    private HorizontalScrollView bottom_scroller;
    /**
     * GetCarDetails recomputes view_width and view_height as the pixel size each pager image is
     * resized to. imagewigth is the feature icon size used by DrawFeatures and is fixed when the
     * fragment is created.
     */
    private int view_width = 0, view_height = 0, imagewigth = Global.dpToPx(70);
    /**
     * Vehicle image URLs in display order, reversed for right-to-left. The list size drives the
     * page dots and the index conversion in onPageSelected.
     */
    private ArrayList<String> images = new ArrayList<>();
    // Pager View
    private RelativeLayout layout_pager;

    /**
     * Starts invisible in onCreateView and becomes visible in SetDataFromStatusCodes once the data
     * is bound.
     */
    private LockableScrollView main_scrollbar;

    /**
     * Applies the cached language in three places: the font choice through Global, the JVM default
     * Locale, and a new Configuration pushed into this fragment's Resources. setLocale is used
     * from API 17 on, and the public locale field on older versions.
     */
    private void UpdateResources(Locale locale) {

        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        Resources resources = getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

    }

    /**
     * Removes the MapFragment registered under the map id in the activity's fragment manager, if
     * there is one. Every exception is swallowed, including a null activity after detach, so
     * teardown paths can call this without checks.
     */
    public void removeMapFragment() {
        try {
            MapFragment fragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map_booking_detail);
            if (fragment != null) {
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the language settings, configures the shared header, binds views and listeners, and
     * then either goes straight back when Global.gotoHome is set or starts the map. The data views
     * stay empty until the booking response arrives through MyHandler.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // The language ids are read from the app cache on every creation, but the full language
        // data only when the in-memory copy is empty.
        Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
        Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
        if (Global.language_data.equalsIgnoreCase("")) {
            Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
        }

        // languageObj is rebuilt from language_data when its string form is shorter than 10
        // characters. For example, an empty JSON object prints as two characters and is rebuilt.
        if (Global.languageObj.toString().length() < 10) {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }

        // The locale is applied before inflation so the layout resolves resources for that
        // language.
        UpdateResources(new Locale(Global.app_language));
        View rootView = inflater.inflate(R.layout.fragment_booking_detail, container, false);
        // Global state that other code reads: the controller name, whether back handling is on,
        // and this screen's back tag.
        Global.controllerName = "MyBookingDetailFragment";
        Global.isBackFunctionally = true;
        Global.device_back_tag = "job_detail";

        // The title is the translated booking label plus formatted_booking_id from the booking
        // already selected. If the key is missing, the exception is swallowed and the previous
        // title text remains.
        try {
            SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "booking") + " # " + Global.selected_booking_json.getString("formatted_booking_id"));
        } catch (Exception e) {
        }
        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
        SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
        // The side drawer stays locked closed while this screen is shown.
        SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);

        // The cancel text button starts invisible; SetDataFromStatusCodes shows it only for status
        // codes 0, 1 and 8.
        SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_right_text.setTextColor(getActivity().getResources().getColor(R.color.textcolor_default));
        SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
        SlideMenuViewController.btn_right_text.setText(Global.keyValue(getActivity(), "cancel"));
        Global.SetView(getActivity(), SlideMenuViewController.btn_right_text, false);
        // Cancel replaces this screen with CancelJobFragment in the content frame and pushes the
        // change on the back stack under the tag cancel_job, which is also stored as the device
        // back tag.
        SlideMenuViewController.btn_right_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), SlideMenuViewController.btn_right_text);
                Global.device_back_tag = "cancel_job";
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, new CancelJobFragment());
                transaction.addToBackStack(Global.device_back_tag);
                transaction.commit();
            }
        });

        SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_left.setImageResource(R.drawable.back);
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.FragmentBackButtonClick(getActivity());
            }
        });
        // Clears and hides any buttons that another screen put in the header's right area.
        SlideMenuViewController.layout_right_buttons.removeAllViews();
        SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);

        // Reset on each creation so a number from an earlier visit is not dialed or texted.
        selected_number = "";
        layout_booking_detail = (LinearLayout) rootView.findViewById(R.id.layout_booking_detail);
        layout_booking_list_row = (LinearLayout) rootView.findViewById(R.id.layout_booking_list_row);
        layout_map_pin_maker = (RelativeLayout) rootView.findViewById(R.id.layout_map_pin_maker);
        // The pin layout stays hidden until AddPinOnMap shows it so that CustomMarker can build a
        // pin inside it.
        layout_map_pin_maker.setVisibility(View.GONE);
        // <--------------- main_scrollbar -------------> //
        main_scrollbar = (LockableScrollView) rootView.findViewById(R.id.main_scrollbar);
        // Enables scrolling when a touch starts and disables it when the touch ends. Returning
        // false leaves the event unconsumed, so the scroll view and its children still receive it.
        main_scrollbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // ACTION_MASK removes the pointer-index bits before the comparison.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        main_scrollbar.setScrollingEnabled(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        main_scrollbar.setScrollingEnabled(false);
                        break;
                }

                return false;
            }
        });
        layout_review = (LinearLayout) rootView.findViewById(R.id.layout_review);
        layout_vandor_info = (RelativeLayout) rootView.findViewById(R.id.layout_vandor_info);
        layout_alli_detail = (LinearLayout) rootView.findViewById(R.id.layout_alli_detail);
        layout_buttons = (LinearLayout) rootView.findViewById(R.id.layout_buttons);

        txt_vendor_office_phone_number = (TextView) rootView.findViewById(R.id.txt_vendor_office_phone_number);

        btn_call = (Button) rootView.findViewById(R.id.btn_call);
        btn_sms = (Button) rootView.findViewById(R.id.btn_sms);

        layout_pager = (RelativeLayout) rootView.findViewById(R.id.layout_pager);
        pager = (ViewPager) rootView.findViewById(R.id.car_detail_pager);
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout_page_ind = (LinearLayout) rootView.findViewById(R.id.layout_page_ind);

        lbl_status = (TextView) rootView.findViewById(R.id.lbl_status);
        lbl_booking_message = (TextView) rootView.findViewById(R.id.lbl_booking_message);

        layout_summery_items = (LinearLayout) rootView.findViewById(R.id.layout_summery_items);
        lbl_pickup_and_return = (TextView) rootView.findViewById(R.id.lbl_pickup_and_return);
        bottom_scroller = (HorizontalScrollView) rootView.findViewById(R.id.bottom_scroller);
        lbl_get_direction = (TextView) rootView.findViewById(R.id.lbl_get_direction);
        lbl_insurance_coverage = (TextView) rootView.findViewById(R.id.lbl_insurance_coverage);
        txt_full_insurance_cost = (TextView) rootView.findViewById(R.id.txt_full_insurance_cost);
        txt_mileage_included = (TextView) rootView.findViewById(R.id.txt_mileage_included);
        txt_extra_included = (TextView) rootView.findViewById(R.id.txt_extra_included);
        lbl_car_features = (TextView) rootView.findViewById(R.id.lbl_car_features);
        lbl_description = (TextView) rootView.findViewById(R.id.lbl_description);
        txt_description = (TextView) rootView.findViewById(R.id.txt_description);
        img_vendor_profile_image = (ImageView) rootView.findViewById(R.id.img_vendor_profile_image);
        txt_vendor_profile_name = (TextView) rootView.findViewById(R.id.txt_vendor_profile_name);

        layout_car_features_parent = (LinearLayout) rootView.findViewById(R.id.layout_car_features_parent);
        // The features and description sections stay hidden until DrawFeatures and GetCarDetails
        // find content for them.
        layout_car_features_parent.setVisibility(View.GONE);
        layout_features = (LinearLayout) rootView.findViewById(R.id.layout_features);
        layout_description = (LinearLayout) rootView.findViewById(R.id.layout_description);
        layout_description.setVisibility(View.GONE);

        lbl_rate_host = (TextView) rootView.findViewById(R.id.lbl_rate_host);
        lbl_car = (TextView) rootView.findViewById(R.id.lbl_car);
        lbl_host = (TextView) rootView.findViewById(R.id.lbl_host);
        lbl_service = (TextView) rootView.findViewById(R.id.lbl_service);
        lbl_write_comments = (TextView) rootView.findViewById(R.id.lbl_write_comments);
        txt_write_comments = (EditText) rootView.findViewById(R.id.txt_write_comments);

        btn_submit_feedback = (Button) rootView.findViewById(R.id.btn_submit_feedback);

        rating_car = (RatingBar) rootView.findViewById(R.id.rating_car);
        rating_host = (RatingBar) rootView.findViewById(R.id.rating_host);
        rating_service = (RatingBar) rootView.findViewById(R.id.rating_service);

        // SetView receives true for headings and false for body text; SetInvoice later passes the
        // same flag from each entry's bold fields.
        Global.SetView(getActivity(), lbl_rate_host, true);
        Global.SetView(getActivity(), lbl_car, true);
        Global.SetView(getActivity(), lbl_host, true);
        Global.SetView(getActivity(), lbl_service, true);
        Global.SetView(getActivity(), lbl_write_comments, true);
        Global.SetView(getActivity(), txt_write_comments, false);

        Global.SetView(getActivity(), lbl_pickup_and_return, true);
        Global.SetView(getActivity(), lbl_get_direction, false);
        Global.SetView(getActivity(), lbl_insurance_coverage, true);
        Global.SetView(getActivity(), txt_full_insurance_cost, false);
        Global.SetView(getActivity(), txt_mileage_included, false);
        Global.SetView(getActivity(), txt_extra_included, false);
        Global.SetView(getActivity(), lbl_car_features, true);
        Global.SetView(getActivity(), lbl_description, true);
        Global.SetView(getActivity(), txt_description, false);
        Global.SetView(getActivity(), lbl_status, true);
        Global.SetView(getActivity(), lbl_booking_message, false);
        Global.SetView(getActivity(), txt_vendor_profile_name, true);
        Global.SetView(getActivity(), btn_call, false);
        Global.SetView(getActivity(), txt_vendor_office_phone_number, false);
        Global.SetView(getActivity(), btn_sms, false);
        Global.SetView(getActivity(), btn_submit_feedback, true);

        rating_car.setNumStars(5);
        rating_host.setNumStars(5);
        rating_service.setNumStars(5);

        lbl_pickup_and_return.setText(Global.keyValue(getActivity(), "pickup_return"));
        lbl_insurance_coverage.setText(Global.keyValue(getActivity(), "insurance_coverage"));
        lbl_car_features.setText(Global.keyValue(getActivity(), "car_features").toUpperCase());
        lbl_description.setText(Global.keyValue(getActivity(), "description").toUpperCase());
        lbl_get_direction.setText(Global.keyValue(getActivity(), "get_direction"));
        lbl_get_direction.setVisibility(View.GONE);

        btn_call.setText(Global.keyValue(getActivity(), "call"));
        btn_sms.setText(Global.keyValue(getActivity(), "sms"));

        lbl_rate_host.setText(Global.keyValue(getActivity(), "rate_host"));
        lbl_car.setText(Global.keyValue(getActivity(), "car"));
        lbl_host.setText(Global.keyValue(getActivity(), "host"));
        lbl_service.setText(Global.keyValue(getActivity(), "service"));
        lbl_write_comments.setText(Global.keyValue(getActivity(), "wtite_comments"));
        txt_write_comments.setHint(Global.keyValue(getActivity(), "wtite_comments"));
        btn_submit_feedback.setText(Global.keyValue(getActivity(), "submit_feedback"));


        // Each listener sets its bar back to the whole part of its current rating, so a drag to
        // 3.5 is stored as 3. The submit handler truncates to int the same way.
        rating_car.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingBar.setRating((int) rating_car.getRating());
            }
        });

        rating_host.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingBar.setRating((int) rating_host.getRating());
            }
        });

        rating_service.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingBar.setRating((int) rating_service.getRating());
            }
        });

        // Handles the feedback response. On success the screen goes back, sometimes after an
        // app-store prompt; on failure the server message key is translated and shown. Parse
        // errors are swallowed and leave the user on the form.
        mCallbackRate = new WebService.myCallback() {
            public void onServiceResponse(String result) {
                try {
                    JSONObject rootObj = new JSONObject(result);
                    WebService.response = rootObj.getString("response");
                    WebService.message = rootObj.getString("message");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        // A cached store_ratting_never_remind value of 1 records the user's
                        // earlier never-remind choice, so the screen goes back without the prompt.
                        if (Global.ReadFileFromAppCache(getActivity(), "store_ratting_never_remind").equalsIgnoreCase("1")) {
                            Global.FragmentBackButtonClick(getActivity());
                        } else {
                            // The whole-star sum is divided as an int before it is widened to
                            // float. For example, 5+5+4 = 14 and 14/3 = 4, which reaches the 4.0
                            // threshold; 4+4+3 = 11 gives 3, which skips the prompt.
                            float avg_rate = ((int) rating_car.getRating() + (int) rating_host.getRating() + (int) rating_service.getRating()) / 3;
                            if (avg_rate >= 4f) {
                                // The dialog cannot be cancelled, so the user must pick one of the
                                // three buttons; each one dismisses the dialog and then leaves the
                                // screen.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Global.dialog_theme);
                                builder.setCancelable(false);
                                builder.setMessage(Global.keyValue(getActivity(), "app_store_ratting_title"));
                                builder.setPositiveButton(Global.keyValue(getActivity(), "rate"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Opens the app's store page through a market URI. If no
                                        // activity handles it, the exception is ignored.
                                        try {
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zentavo"));
                                            startActivity(webIntent);
                                        } catch (Exception e) {
                                        }
                                        // The back navigation is posted 200 ms later, after the
                                        // store intent has started.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Global.FragmentBackButtonClick(getActivity());
                                            }
                                        }, 200);
                                    }
                                });
                                builder.setNegativeButton(Global.keyValue(getActivity(), "never_remind"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Stores 1 under the never-remind key, which the check
                                        // above reads on later submissions.
                                        Global.StoreFileToAppCache(getActivity(), "1", "store_ratting_never_remind");
                                        Global.FragmentBackButtonClick(getActivity());
                                    }
                                });
                                builder.setNeutralButton(Global.keyValue(getActivity(), "remind_me_later"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Global.FragmentBackButtonClick(getActivity());
                                    }
                                });
                                builder.show();

                            } else {
                                Global.FragmentBackButtonClick(getActivity());
                            }
                        }
                    } else {
                        Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
                    }
                } catch (Exception e) {
                }
            }
        };

        // Converts the pager position to the logical image index before the dots are updated. In
        // right-to-left the pages are reversed, so with 3 images page 2 becomes index 0 and page 0
        // becomes index 2.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (getString(R.string.is_rtl).equalsIgnoreCase("yes")) {
                    position = images.size() - 1 - position;
                }
                Global.ShowLog("position = " + position);
                UpdatePageIndicator(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // The vendor blocks stay hidden until SetDataFromStatusCodes decides by status code.
        layout_alli_detail.setVisibility(View.GONE);
        layout_vandor_info.setVisibility(View.GONE);

        // On a successful response this callback fetches the booking detail again; otherwise it
        // shows the translated server message.
        mCallbackReload = new WebService.myCallback() {
            public void onServiceResponse(String result) {
                try {
                    JSONObject rootObj = new JSONObject(result);
                    WebService.response = rootObj.getString("response");
                    WebService.message = rootObj.getString("message");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        get_my_booking_detail();
                    } else {
                        Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
                    }
                } catch (Exception e) {
                }
            }
        };

        // An empty number does nothing, and a missing key is caught silently. isCallPress records
        // that ActivityCode should dial rather than text.
        btn_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), btn_call);
                try {
                    String phone_no = Global.selected_booking_json.getString("vendor_office_phone_number");
                    if (!phone_no.equalsIgnoreCase("")) {
                        selected_number = phone_no;
                        isCallPress = true;
                        ActivityCode();
                    }
                } catch (Exception e) {
                }
            }
        });

        btn_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), btn_sms);
                try {
                    String phone_no = Global.selected_booking_json.getString("vendor_office_phone_number");
                    if (!phone_no.equalsIgnoreCase("")) {
                        selected_number = phone_no;
                        isCallPress = false;
                        ActivityCode();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Checks the car, host and service ratings in that order and shows one toast for the first
        // one that is zero. If Global.SMSVerificationAlert returns true, the verification screen
        // opens instead of the request being sent.
        btn_submit_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), btn_submit_feedback);
                // user_id is read from the cache again so the request uses the current login.
                Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
                String booking_review = txt_write_comments.getText().toString();
                int car_rating = (int) rating_car.getRating();
                int host_rating = (int) rating_host.getRating();
                int service_rating = (int) rating_service.getRating();

                String required_msg = " " + Global.keyValue(getActivity(), "required");

                if (car_rating == 0) {
                    Toast.makeText(getActivity(), Global.keyValue(getActivity(), "car_rating") + required_msg, Toast.LENGTH_SHORT).show();
                } else if (host_rating == 0) {
                    Toast.makeText(getActivity(), Global.keyValue(getActivity(), "host_rating") + required_msg, Toast.LENGTH_SHORT).show();
                } else if (service_rating == 0) {
                    Toast.makeText(getActivity(), Global.keyValue(getActivity(), "service_rating") + required_msg, Toast.LENGTH_SHORT).show();
                } else if (Global.SMSVerificationAlert(getActivity())) {
                    Intent intent = new Intent();
                    // With CLEAR_TOP, if VerifyUserViewController is already in the task, the
                    // activities above it are closed instead of a new copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(getActivity(), VerifyUserViewController.class);
                    getActivity().startActivity(intent);
                    if (Global.isAnimatedSwitching)
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // The body carries the three integer ratings and the review text as typed, and
                    // an empty comment is allowed. The remarks field is always sent empty.
                    JSONObject mJsonObj = new JSONObject();
                    try {
                        mJsonObj.put("action", "do_rate_to_booking_vendor");
                        mJsonObj.put("language_id", Global.language_id);
                        mJsonObj.put("default_language_id", Global.default_language_id);
                        mJsonObj.put("user_id", Global.user_id);
                        mJsonObj.put("booking_id", Global.selected_booking_json.getString("booking_id"));

                        mJsonObj.put("booking_review", booking_review);

                        mJsonObj.put("car_rating", car_rating);
                        mJsonObj.put("host_rating", host_rating);
                        mJsonObj.put("service_rating", service_rating);
                        mJsonObj.put("remarks_for_zentavo", "");

                        // The response is handled by mCallbackRate.
                        mWebService = new WebService(getActivity(), mJsonObj.toString(), mCallbackRate, false, null, true, true);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // The scroll view stays hidden until the data is bound, so empty views are never shown.
        main_scrollbar.setVisibility(View.INVISIBLE);

        // Opens a map directions view with the booking's latitude and longitude as the
        // destination. Missing coordinates or a missing handler app are logged and ignored.
        lbl_get_direction.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Global.HideKeyBoard(getActivity(), lbl_get_direction);
                Intent intent = null;
                try {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + Global.selected_booking_json.getDouble("latitude")
                                    + "," + Global.selected_booking_json.getDouble("longitude")));
                    startActivity(intent);
                } catch (Exception e) {
                    Global.ShowLog("direction-error = " + e.getMessage());
                }
            }
        });

        // With Global.gotoHome set, the screen backs out at once, and neither the map nor the data
        // request starts.
        if (Global.gotoHome) {
            Global.FragmentBackButtonClick(getActivity());
        } else {
            InitMap(savedInstanceState, rootView);
        }
        return rootView;
    }

    /**
     * Finds the MapView, then 100 ms later on the main thread removes any leftover MapFragment and
     * passes onCreate and onResume to the MapView. It then starts a background thread that
     * initializes the maps library and sends message 1 to MyHandler. The map can be used only
     * after that message arrives. Every error along the way is swallowed, which leaves the screen
     * without data.
     */
    public void InitMap(final Bundle savedInstanceState, final View rootView) {
        // Gets the MapView from the XML layout and creates it
        try {
            mMapView = (MapView) rootView.findViewById(R.id.map_booking_detail);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeMapFragment();
                    try {
                        mMapView.onCreate(savedInstanceState);
                        mMapView.onResume();// needed to get the map to display immediately

                        Runnable r = new Runnable() {
                            public void run() {
                                // Initializes the MapsInitializer
                                try {
                                    MapsInitializer.initialize(getActivity().getApplicationContext());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // What value 1 is the only one MyHandler acts on.
                                Message message = new Message();
                                message.what = 1;
                                MyHandler.sendMessage(message);
                            }
                        };
                        Thread t = new Thread(null, r, "thread");
                        t.start();
                    } catch (Exception e) {

                    }
                }
            }, 100);
        } catch (Exception e) {

        }
    }


    /**
     * Sends get_my_booking_detail with the booking_id from the current
     * Global.selected_booking_json. On success the whole JSON object is replaced by the response's
     * data object and GetCarDetails rebuilds the screen from it. Without a booking_id the
     * exception is swallowed and no request is sent.
     */
    public void get_my_booking_detail() {
        mCallback = new WebService.myCallback() {
            public void onServiceResponse(String result) {
                try {
                    JSONObject rootObj = new JSONObject(result);
                    WebService.response = rootObj.getString("response");
                    WebService.message = rootObj.getString("message");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        Global.selected_booking_json = rootObj.getJSONObject("data");
                        GetCarDetails();
                    } else {
                        Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
                    }
                } catch (Exception e) {
                }
            }
        };

        // A stored user id that is empty or is the text null is sent as empty.
        Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
        if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null"))
            Global.user_id = "";

        JSONObject mJsonObj = new JSONObject();
        try {
            mJsonObj.put("action", "get_my_booking_detail");
            mJsonObj.put("language_id", Global.language_id);
            mJsonObj.put("default_language_id", Global.default_language_id);
            mJsonObj.put("booking_id", Global.selected_booking_json.getString("booking_id"));
            mJsonObj.put("user_id", Global.user_id);

            mWebService = new WebService(getActivity(), mJsonObj.toString(), mCallback, false, null, true, true);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the car part of the screen from the booking JSON: summary row, image list,
     * insurance and mileage texts, description, features and image pager. SetInvoice runs
     * afterwards even when a step above threw, so the invoice and status views still update.
     */
    public void GetCarDetails() {
        // Each pager image is resized to the device width minus dpToPx(20) and to dpToPx(240)
        // high. If dpToPx(20) is 60 on a 1080 px screen, the width is 1020 px.
        view_width = Global.deviceWidth - Global.dpToPx(20);
        view_height = Global.dpToPx(240);
        images = new ArrayList<>();
        layout_page_ind.removeAllViews();
        ArrayList<View> listOfViews = new ArrayList<>();
        UpdateListRowItem();
        try {
            JSONArray jsonArray = Global.selected_booking_json.getJSONArray("vehicle_images");
            for (int i = 0; i < jsonArray.length(); i++) {
                images.add(jsonArray.getString(i));
            }
            // The insurance line joins the full-insurance label, the per-day label, the currency
            // label and cost_per_day with spaces.
            txt_full_insurance_cost.setText(Global.keyValue(getActivity(), "full_insurance") + " - " + Global.keyValue(getActivity(), "insurace_cost_per_day") + " " + Global.keyValue(getActivity(), "sar") + " " + Global.selected_booking_json.getString("cost_per_day"));

            txt_mileage_included.setText(Global.keyValue(getActivity(), "mileage_included") + " " + Global.selected_booking_json.getString("distance_per_day") + " " + Global.keyValue(getActivity(), "km_per_day"));

            txt_extra_included.setText(Global.keyValue(getActivity(), "extra_mileage_cost") + " " + Global.selected_booking_json.getString("extra_mileage_price") + " " + Global.keyValue(getActivity(), "sar_per_km"));

            String description = Global.selected_booking_json.getString("description");

            txt_description.setText(description);
            setDescriptionLabel(description);

            // The literal text null counts as empty, because getString returns that text for a
            // JSON null.
            if (description.equalsIgnoreCase("") || description.equalsIgnoreCase("null"))
                layout_description.setVisibility(View.GONE);
            else
                layout_description.setVisibility(View.VISIBLE);

            DrawFeatures();
            // Right-to-left reverses the list so the images run from the right, and the pager then
            // starts on its last page, which holds the first image.
            String is_rtl = getString(R.string.is_rtl);
            if (is_rtl.equalsIgnoreCase("yes")) {
                Collections.reverse(images);
            }

            // One page per URL; Picasso loads each image and scales it to fit inside view_width by
            // view_height.
            for (int i = 0; i < images.size(); i++) {
                View view = mInflater.inflate(R.layout.pager_car_detail, null);
                ImageView img_car = (ImageView) view.findViewById(R.id.img_car);
                String url = images.get(i);

                Picasso.with(getActivity()).load(url).resize(view_width, view_height).centerInside().into(img_car);
                listOfViews.add(view);
            }

            // instantiate our PagerAdapter here
            PagerAdapter pagerAdapter = new PagerAdapter(listOfViews);
            pager.setAdapter(pagerAdapter);
            if (is_rtl.equalsIgnoreCase("yes"))
                pager.setCurrentItem(images.size() - 1);
            else
                pager.setCurrentItem(0);

            // The indicator is built only when there is at least one image; with none,
            // layout_page_ind stays empty from the earlier removeAllViews. Like onPageSelected,
            // it takes the logical index, which is 0 on the starting page in both directions.
            if (images.size() > 0) {
                UpdatePageIndicator(0);
            }
        } catch (Exception e) {

        }
        SetInvoice();
    }

    /**
     * Rebuilds one dot per image, with the dot at position turned on and the others off. position
     * is the logical index, so right-to-left callers pass the converted value. The row is visible
     * only with two or more dots; with one image or none it is invisible but still takes up space.
     */
    public void UpdatePageIndicator(int position) {
        layout_page_ind.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            ImageView imgIv = new ImageView(getActivity());
            // Each dot is 10 dp wide and as tall as the row, with 3 dp of padding on every side.
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(Global.dpToPx(10), LinearLayout.LayoutParams.MATCH_PARENT);
            int padding = Global.dpToPx(3);
            imgIv.setPadding(padding, padding, padding, padding);
            imgIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            if (position == i) {
                imgIv.setImageResource(R.drawable.p_detail_on);
            } else imgIv.setImageResource(R.drawable.p_detail_off);

            imgIv.setLayoutParams(pl);
            layout_page_ind.addView(imgIv);
        }
        if (layout_page_ind.getChildCount() > 1)
            layout_page_ind.setVisibility(View.VISIBLE);
        else
            layout_page_ind.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills Global.invoice with label-value entries from the booking JSON in a fixed order, then
     * inflates one row per entry. A missing key or an unparsable number ends the filling with a
     * log line, and the entries added before that point are still shown. SetDataFromStatusCodes is
     * called at the end, so the status views update only through this method.
     */
    public void SetInvoice() {
        layout_summery_items.removeAllViews();
        Global.invoice = new ArrayList<>();
        CommonArray pMap = new CommonArray();
        try {
            // All amounts are read as strings before any entry is added, so a missing amount key
            // leaves the invoice empty.
            String total_booking_days = Global.selected_booking_json.getString("total_booking_days");
            String total_amount = Global.selected_booking_json.getString("total_amount");
            String billing_amount = Global.selected_booking_json.getString("billing_amount");
            String customer_paid_amount = Global.selected_booking_json.getString("customer_paid_amount");
            String remaining_amount = Global.selected_booking_json.getString("remaining_amount");
            String cost_per_day = Global.selected_booking_json.getString("cost_per_day");
            String guarantee_amount = Global.selected_booking_json.getString("guarantee_amount");
            String vat_amount = Global.selected_booking_json.getString("vat_amount");
            String insurance = Global.selected_booking_json.getString("total_insurance_amount");
            String rent_per_day = Global.selected_booking_json.getString("rent_per_day");
            String delivery_cost = Global.selected_booking_json.getString("delivery_cost");
            String accident_penalty = Global.selected_booking_json.getString("accident_penalty");

            String coupon_amount = Global.selected_booking_json.getString("coupon_amount");

            // An is_deliverable_to_customer value of 0 drops the delivery cost row further down,
            // whatever the cost value is.
            int is_deliverable_to_customer = Global.selected_booking_json.getInt("is_deliverable_to_customer");

            pMap = new CommonArray();
            pMap.key = Global.keyValue(getActivity(), "from");
            pMap.value = Global.selected_booking_json.getString("formatted_delivery_start_date");
            pMap.isKeyBold = false;
            pMap.isValueBold = false;
            Global.invoice.add(pMap);
            pMap = new CommonArray();
            pMap.key = Global.keyValue(getActivity(), "until");
            pMap.value = Global.selected_booking_json.getString("formatted_delivery_end_date");
            pMap.isKeyBold = false;
            pMap.isValueBold = false;
            Global.invoice.add(pMap);

            // insurance_type
            String insurance_type = Global.selected_booking_json.getString("insurance_type");
            // Any insurance_type that contains the word full, in any case, shows the full
            // insurance label; every other value, including empty, shows liability insurance.
            if (insurance_type.toLowerCase().contains("full")) {
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "insurance");
                pMap.value = Global.keyValue(getActivity(), "full_insurance");
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            } else {
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "insurance");
                pMap.value = Global.keyValue(getActivity(), "liability_insurance");
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            // The payment method entry always shows the cash label.
            pMap = new CommonArray();
            pMap.key = WordUtils.capitalizeFully(Global.keyValue(getActivity(), "payment_method"));
            pMap.value = Global.keyValue(getActivity(), "cash_payment");
            pMap.isKeyBold = false;
            pMap.isValueBold = false;
            Global.invoice.add(pMap);

            // Lease

            if (Global.selected_booking_json.getString("is_listing_leaseable").equalsIgnoreCase("1")) {
                // A leaseable listing (flag 1) shows the monthly price with 2 decimals and the
                // lease duration; otherwise the daily rent and the day count are shown.
                String monthly_lease_price = Global.selected_booking_json.getString("monthly_lease_price");
                String lease_duration = Global.selected_booking_json.getString("lease_duration");

                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "rent_per_month");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + Global.bigDecimalConvert(monthly_lease_price, 2);
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);

                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "rental_month");
                pMap.value = lease_duration + "";
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            // Rent

            else {
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "rent_per_day");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + Global.bigDecimalConvert(rent_per_day, 2);
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);

                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "rental_days");
                pMap.value = total_booking_days + "";
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            // Insurance

            if (Float.parseFloat(cost_per_day) > 0) {
                // The insurance entries appear only for a positive cost_per_day. The label
                // switches to per month for a leaseable listing, but the value is cost_per_day in
                // both cases. A non-numeric value throws here and ends the invoice.
                pMap = new CommonArray();

                if (Global.selected_booking_json.getString("is_listing_leaseable").equalsIgnoreCase("1"))
                    pMap.key = Global.keyValue(getActivity(), "insurace_cost_per_month");
                else
                    pMap.key = Global.keyValue(getActivity(), "insurace_cost_per_day");

                pMap.value = Global.keyValue(getActivity(), "sar") + " " + cost_per_day;
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);

                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "insurace_total_cost");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + insurance;
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            // Delivery Cost

            float f_delivery_cost = Float.parseFloat(delivery_cost);
            // A delivery cost counts only when the car is deliverable. With
            // is_deliverable_to_customer at 0, a cost of 25 is set to zero and its entry is
            // skipped.
            if (is_deliverable_to_customer == 0)
                f_delivery_cost = 0f;
            if (f_delivery_cost > 0) {
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "delivery_cost");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + delivery_cost;
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            // Deposit Charges

            if (Float.parseFloat(guarantee_amount) > 0) {
                // The guarantee entry appears only for an amount above zero; the accident penalty,
                // VAT and coupon entries below follow the same rule.
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "guarantee_amount");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + guarantee_amount;
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            // Accident Penalty

            if (Float.parseFloat(accident_penalty) > 0) {
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "app_accident_penalty");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + accident_penalty;
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }
            // Lease

            if (Global.selected_booking_json.getString("is_listing_leaseable").equalsIgnoreCase("1")) {
                // Lease-only entries (setup fee, mileage price, per-driver charge and total driver
                // charges) are shown as received, without a check that they are positive.
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "one_time_start_fee");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + Global.selected_booking_json.getString("lease_setup_fee");
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);

                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "milage");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + Global.selected_booking_json.getString("extra_mileage_price");
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);

                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "additional_driver");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + Global.selected_booking_json.getString("additional_driver_charges");
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);

                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "total_additional_driver");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + Global.selected_booking_json.getString("total_additional_driver_charges");
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            // VAT

            if (Float.parseFloat(vat_amount) > 0) {
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "vat");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + vat_amount;
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            // Total Rental/Lease

            pMap = new CommonArray();
            // Once the reads above succeed, the total before VAT is always added.
            pMap.key = Global.keyValue(getActivity(), "total_rent_exc_vat");
            pMap.value = Global.keyValue(getActivity(), "sar") + " " + total_amount;
            pMap.isKeyBold = false;
            pMap.isValueBold = false;
            Global.invoice.add(pMap);


            // coupon_amount

            if (Float.parseFloat(coupon_amount) > 0) {
                pMap = new CommonArray();
                pMap.key = Global.keyValue(getActivity(), "coupon_amount");
                pMap.value = Global.keyValue(getActivity(), "sar") + " " + coupon_amount;
                pMap.isKeyBold = false;
                pMap.isValueBold = false;
                Global.invoice.add(pMap);
            }

            pMap = new CommonArray();
            pMap.key = Global.keyValue(getActivity(), "grand_total");
            pMap.value = Global.keyValue(getActivity(), "sar") + " " + billing_amount;
            pMap.isKeyBold = false;
            pMap.isValueBold = false;
            Global.invoice.add(pMap);

            pMap = new CommonArray();
            pMap.key = Global.keyValue(getActivity(), "amount_received");
            pMap.value = Global.keyValue(getActivity(), "sar") + " " + customer_paid_amount;
            pMap.isKeyBold = false;
            pMap.isValueBold = false;
            Global.invoice.add(pMap);

            // The last entry is the only one created with both bold flags set to true.
            pMap = new CommonArray();
            pMap.key = Global.keyValue(getActivity(), "total_payable");
            pMap.value = Global.keyValue(getActivity(), "sar") + " " + remaining_amount;
            pMap.isKeyBold = true;
            pMap.isValueBold = true;
            Global.invoice.add(pMap);
        } catch (Exception e) {
            Global.ShowLog("SetInvoice-error = " + e.getMessage());
        }

        // Renders each entry. Some styling calls and resource lookups use Global.mController as
        // context, and others use getActivity.
        for (int i = 0; i < Global.invoice.size(); i++) {
            View view = mInflater.inflate(R.layout.row_summary, null);
            LinearLayout row_summery_bottom_line = (LinearLayout) view.findViewById(R.id.row_summery_bottom_line);
            LinearLayout layout_row_bg = (LinearLayout) view.findViewById(R.id.layout_row_bg);

            TextView txt_additional_message = (TextView) view.findViewById(R.id.txt_additional_message);
            Global.SetView(Global.mController, txt_additional_message, false);

            TextView txt_key = (TextView) view.findViewById(R.id.txt_key);
            TextView txt_value = (TextView) view.findViewById(R.id.txt_value);

            Global.SetView(getActivity(), txt_key, Global.invoice.get(i).isKeyBold);
            Global.SetView(getActivity(), txt_value, Global.invoice.get(i).isValueBold);

            txt_key.setText(Global.invoice.get(i).key);
            txt_value.setText(Global.invoice.get(i).value);

            layout_row_bg.setBackgroundColor(Global.mController.getResources().getColor(R.color.transparent));
            txt_additional_message.setBackgroundColor(Global.mController.getResources().getColor(R.color.transparent));

            // After the bold-flag SetView calls above, SetView runs again with false for every row
            // except the grand-total row of a leaseable booking. Only that row shows the monthly
            // note, in which the placeholder words total_first_month_price and
            // total_per_month_price are replaced by the two amounts.
            try {
                if (!Global.selected_booking_json.getString("is_listing_leaseable").equalsIgnoreCase("1")) {
                    Global.SetView(Global.mController, txt_key, false);
                    Global.SetView(Global.mController, txt_value, false);
                    txt_additional_message.setVisibility(View.GONE);
                } else {
                    if (!Global.invoice.get(i).key.equalsIgnoreCase(Global.keyValue(getActivity(), "grand_total"))) {
                        Global.SetView(Global.mController, txt_key, false);
                        Global.SetView(Global.mController, txt_value, false);
                        txt_additional_message.setVisibility(View.GONE);
                    } else {
                        try {
                            String total_first_month_price, total_per_month_price;
                            total_first_month_price = Global.selected_booking_json.getString("total_first_month_price");
                            total_per_month_price = Global.selected_booking_json.getString("total_per_month_price");

                            txt_additional_message.setText(Global.keyValue(Global.mController, "you_can_pay_monthly")
                                    .replace("total_first_month_price", "" + total_first_month_price)
                                    .replace("total_per_month_price", "" + total_per_month_price));
                            txt_additional_message.setVisibility(View.VISIBLE);
                        } catch (Exception e) {

                        }

                    }
                }
            } catch (Exception e) {
                Global.SetView(Global.mController, txt_key, false);
                Global.SetView(Global.mController, txt_value, false);
                layout_row_bg.setBackgroundColor(Global.mController.getResources().getColor(R.color.transparent));
                txt_additional_message.setBackgroundColor(Global.mController.getResources().getColor(R.color.transparent));
                txt_additional_message.setVisibility(View.GONE);
            }

            // The last row gets the rounded bottom background, no separator line and a 1 dp bottom
            // margin; every other row is transparent and shows its separator.
            if (i == Global.invoice.size() - 1) {
                layout_row_bg.setBackgroundResource(R.drawable.button_class_rounded_car_detail_bottom_gray2);
                row_summery_bottom_line.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout_row_bg.getLayoutParams();
                layoutParams.bottomMargin = Global.dpToPx(1);
                layout_row_bg.setLayoutParams(layoutParams);
            } else {
                layout_row_bg.setBackgroundColor(Color.TRANSPARENT);
                row_summery_bottom_line.setVisibility(View.VISIBLE);
            }
            layout_summery_items.addView(view);
        }
        // The status-dependent views are set only after the invoice is drawn.
        SetDataFromStatusCodes();
    }

    /**
     * Refreshes the device size in Global, then rebuilds the feature strip from vehicle_features,
     * with one item per entry holding its name and icon and separators between items. With no
     * features the section is hidden. A missing array or a bad entry is swallowed, which keeps the
     * items added so far.
     */
    public void DrawFeatures() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Global.deviceHeight = displaymetrics.heightPixels;
        Global.deviceWidth = displaymetrics.widthPixels;
        layout_features.removeAllViews();
        // A single 90 by 150 dp LayoutParams instance is shared by every item.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                Global.dpToPx(90), Global.dpToPx(150));
        try {
            JSONArray jsonArray = Global.selected_booking_json.getJSONArray("vehicle_features");
            JSONObject jsonObj = null;
            if (jsonArray.length() == 0)
                layout_car_features_parent.setVisibility(View.GONE);
            else {
                layout_car_features_parent.setVisibility(View.VISIBLE);

                int total_view_width = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = jsonArray.getJSONObject(i);
                    View viewCommon = mInflater.inflate(R.layout.item_car_type, null);
                    RelativeLayout layout_car_type_main = (RelativeLayout) viewCommon.findViewById(R.id.layout_car_type_main);

                    ImageView img_car_logo = (ImageView) viewCommon.findViewById(R.id.img_car_logo);

                    AutofitTextViewWithFont txt_car_type = (AutofitTextViewWithFont) viewCommon.findViewById(R.id.txt_car_type);

                    layout_car_type_main.setLayoutParams(layoutParams);
                    txt_car_type.setMinTextSize(Global.minTextSize);
                    txt_car_type.setMaxTextSize(Global.maxTextSize);

                    Global.SetView(getActivity(), txt_car_type, false);
                    txt_car_type.setText(jsonObj.getString("facility_name"));
                    String featured_image = jsonObj.getString("facility_image");

                    Picasso.with(getActivity()).load(featured_image).resize(imagewigth, imagewigth).centerInside().into(img_car_logo);
                    // The width estimate adds imagewigth once per item. If dpToPx(70) is 210 px,
                    // four items sum to 840 px, which is below a 1080 px screen, so the strip is
                    // centered.
                    total_view_width = total_view_width + imagewigth;
                    RelativeLayout img_seperator = (RelativeLayout) viewCommon.findViewById(R.id.img_seperator);
                    // The last item hides its separator, so n items show n-1 separators.
                    if (i == jsonArray.length() - 1)
                        img_seperator.setVisibility(View.GONE);
                    else
                        img_seperator.setVisibility(View.VISIBLE);
                    layout_features.addView(viewCommon);
                }

                Global.ShowLog("layout_features-deviceWidth = " + Global.deviceWidth + " , total_view_width = " + total_view_width + " , imagewigth = " + imagewigth);

                if (total_view_width < Global.deviceWidth) {
                    try {
                        // The cast assumes a FrameLayout parent; any other parent type throws, and
                        // the exception is only logged.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout_features.getLayoutParams();
                        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        layout_features.setLayoutParams(lp);
                    } catch (Exception e) {
                        Global.ShowLog("layout_features-error = " + e.getMessage());
                    }
                }
                // The scroll is posted so it runs after the new items are laid out. Right-to-left
                // starts at the right end and left-to-right at the left end.
                String is_rtl = getString(R.string.is_rtl);

                try {
                    if (is_rtl.equalsIgnoreCase("yes")) {
                        bottom_scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                bottom_scroller.fullScroll(View.FOCUS_RIGHT);
                            }
                        });
                    } else {
                        bottom_scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                bottom_scroller.fullScroll(View.FOCUS_LEFT);
                            }
                        });
                    }
                } catch (Exception e) {
                    Global.ShowLog("error-postscroll = " + e.getMessage());
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Shows the pin layout at the pin size taken from Global.parent_fragment, clears the map and
     * stores the target in latLng. With isPinShow, CustomMarker builds a price pin; otherwise a
     * marker with a transparent icon is added, the camera centers at zoom 14 and a 450 m circle is
     * drawn. Nothing is drawn while googleMap is still null.
     */
    public void AddPinOnMap(final double lat, final double lng, final boolean isPinShow) {
        layout_map_pin_maker.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Global.parent_fragment.map_pin_width, Global.parent_fragment.map_pin_height);
        layout_map_pin_maker.setLayoutParams(params);

        try {
            if (googleMap != null) {
                googleMap.clear();
                // latLng is stored in a field because CustomMarkerHandler places the marker later.
                latLng = new LatLng(lat, lng);
                if (isPinShow) {
                    CustomMarker();
                } else {
                    googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_transparent)));
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    googleMap.addCircle(new CircleOptions()
                            .center(new LatLng(lat, lng))
                            .radius(450) // 1000 Meter == 1 Kilometer
                            .strokeColor(getActivity().getResources().getColor(R.color.textcolor_default))
                            .strokeWidth(2)
                            .fillColor(getActivity().getResources().getColor(R.color.textcolor_light_gray)));
                }
            }
        } catch (Exception e) {

        }
    }

    private LatLng latLng;

    /**
     * Prepares the pin image. It inflates the pin layout with the daily rent and currency text
     * into layout_map_pin_maker, with a green background for vendor class a. If that fails, a
     * fixed drawable scaled to the pin size is used instead. It then queues message 1 on
     * CustomMarkerHandler, so the capture happens in a later main-thread turn.
     */
    public void CustomMarker() {
        layout_map_pin_maker.removeAllViews();
        // The bitmap is cleared so the handler renders the new layout instead of reusing an older
        // image.
        capture_pin_bitmap = null;

        String show_price = "";

        try {
            // The pin shows rent_per_day, or nothing if the key is missing.
            show_price = Global.selected_booking_json.getString("rent_per_day");
        } catch (Exception e) {
        }

        try {
            View view = mInflater.inflate(R.layout.item_map_pin, null);
            RelativeLayout layout_custom_map_pin = (RelativeLayout) view.findViewById(R.id.layout_custom_map_pin);
            AutofitTextViewWithFont txt_pin = (AutofitTextViewWithFont) view.findViewById(R.id.txt_pin);
            ImageView img_custom_pin = (ImageView) view.findViewById(R.id.img_custom_pin);

            try {
                if (Global.selected_booking_json.getString("vendor_class").equalsIgnoreCase("a"))
                    img_custom_pin.setBackgroundResource(R.drawable.pin_green_bg);
            } catch (Exception e) {
            }

            layout_custom_map_pin.setLayoutParams(new RelativeLayout.LayoutParams(Global.parent_fragment.map_pin_width, Global.parent_fragment.map_pin_height));
            Global.SetView(Global.mController, txt_pin, false);
            // A minimum text size of 2 lets long prices shrink to fit inside the pin.
            txt_pin.setMinTextSize(2);
            txt_pin.setMaxTextSize(Global.maxTextSize);
            Global.SetHeaderText(show_price + "\n", Global.keyValue(Global.mController, "sar"), txt_pin);
            Global.ShowLog("CustomMarker-addview");
            layout_map_pin_maker.addView(view);
        } catch (Exception e) {
            Global.ShowLog("CustomMarker-error = " + e.getMessage());
            capture_pin_bitmap = BitmapFactory.decodeResource(Global.mController.getResources(), R.drawable.img_map_pin2);
            capture_pin_bitmap = Bitmap.createScaledBitmap(capture_pin_bitmap, Global.parent_fragment.map_pin_width, Global.parent_fragment.map_pin_height, true);
        }
        Message message = new Message();
        message.what = 1;
        CustomMarkerHandler.sendMessage(message);
    }

    /**
     * Passed from CustomMarker to CustomMarkerHandler: null means the handler renders the layout,
     * and non-null means a fallback image is already prepared.
     */
    private Bitmap capture_pin_bitmap = null;

    /**
     * Renders layout_map_pin_maker into a bitmap, scales it to the pin size, adds it as the marker
     * at latLng, centers the camera at zoom 14 and hides the layout. Errors such as a null
     * googleMap are swallowed, and no marker appears.
     */
    public Handler CustomMarkerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    // EXACTLY specs built from the layout params make the measured size equal to
                    // the pin width and height set in AddPinOnMap.
                    layout_map_pin_maker.measure(
                            View.MeasureSpec.makeMeasureSpec(layout_map_pin_maker.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(layout_map_pin_maker.getLayoutParams().height, View.MeasureSpec.EXACTLY));
                    // Laid out at that size, so getWidth and getHeight are set before the capture.
                    layout_map_pin_maker.layout(0, 0, layout_map_pin_maker.getMeasuredWidth(), layout_map_pin_maker.getMeasuredHeight());

                    // The fixed pin image prepared by CustomMarker, if any, is used as it is.
                    if (capture_pin_bitmap == null) {
                        capture_pin_bitmap = Bitmap.createBitmap(layout_map_pin_maker.getWidth(),
                                layout_map_pin_maker.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(capture_pin_bitmap);
                        layout_map_pin_maker.draw(canvas);
                    }
                    capture_pin_bitmap = Bitmap.createScaledBitmap(capture_pin_bitmap, Global.parent_fragment.map_pin_width, Global.parent_fragment.map_pin_height, true);
                    Global.ShowLog("CustomMarker-width = " + capture_pin_bitmap.getWidth() + " , height = " + capture_pin_bitmap.getHeight());
                    googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromBitmap(capture_pin_bitmap)));
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    layout_map_pin_maker.setVisibility(View.GONE);
                } catch (Exception e) {

                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * UpdateListRowItem builds this rounded-corner transform for the car thumbnail.
     */
    private Transformation transformation;
    private ImageView img_vendor_profile_image;

    /**
     * Resets the vendor and action views, then shows parts of the screen by booking_status_code:
     * offers button, cancel button, pin style and directions, status message, vendor info,
     * car-received button and feedback form. It ends by scrolling to the top. A missing status key
     * stops every step after it and writes a log line.
     */
    public void SetDataFromStatusCodes() {
        main_scrollbar.setVisibility(View.VISIBLE);

        try {
            // A placeholder profile picture, which showVandorInfo replaces when an http image URL
            // is present.
            Picasso.with(getActivity()).load(R.drawable.profile_pic)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .resize(Global.dpToPx(90), Global.dpToPx(90))
                    .centerCrop()
                    .transform(new CircleTransform())
                    .into(img_vendor_profile_image);

            txt_vendor_office_phone_number.setText("");
            txt_vendor_profile_name.setText("");

            layout_buttons.removeAllViews();
            layout_buttons.setVisibility(View.GONE);
            layout_review.setVisibility(View.GONE);

            lbl_status.setText(Global.selected_booking_json.getString("booking_status"));
            int booking_status_code = Global.selected_booking_json.getInt("booking_status_code");
            Global.ShowLog("booking_status_code = " + booking_status_code);

            // The offers button appears only for a non-leaseable booking (flag 0) with status code
            // 0.
            if (Global.selected_booking_json.getString("is_listing_leaseable").equalsIgnoreCase("0")) {
                if (booking_status_code == 0)
                    button_show_offers();
            }


            // The cancel header button is visible only for codes 0, 1 and 8.
            if (booking_status_code == 0 || booking_status_code == 1 || booking_status_code == 8)
                SlideMenuViewController.btn_right_text.setVisibility(View.VISIBLE);
            else
                SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);


            // Codes 0, 6, 7 and 8 get the area circle without a pin and no directions. Every other
            // code gets the price pin, with directions for every code except 5. For example, code
            // 3 shows the pin and directions, and code 5 shows the pin only.
            if (booking_status_code == 0 || booking_status_code == 6 || booking_status_code == 7 || booking_status_code == 8) {
                lbl_get_direction.setVisibility(View.GONE);
                try {
                    AddPinOnMap(Global.selected_booking_json.getDouble("latitude"), Global.selected_booking_json.getDouble("longitude"), false);
                } catch (Exception e) {
                }
            } else {
                if (booking_status_code == 5)
                    lbl_get_direction.setVisibility(View.GONE);
                else
                    lbl_get_direction.setVisibility(View.VISIBLE);
                try {
                    AddPinOnMap(Global.selected_booking_json.getDouble("latitude"), Global.selected_booking_json.getDouble("longitude"), true);
                } catch (Exception e) {
                }
            }

            // Codes 0 and 8 show the detail block with a fixed message and no vendor details.
            // Codes 6, 7 and 9 show the server's booking_status text, and the other codes show the
            // confirmed message. Vendor details appear for every code except 0, 5, 6, 7 and 8.
            if (booking_status_code == 0 || booking_status_code == 8) {
                layout_alli_detail.setVisibility(View.VISIBLE);
                if (booking_status_code == 0)
                    lbl_booking_message.setText(Global.keyValue(getActivity(), "waiting_for_ally_to_confirm_your_booking"));
                else
                    lbl_booking_message.setText(Global.keyValue(getActivity(), "car_host_declined_your_booking"));
            } else {
                if (booking_status_code == 6 || booking_status_code == 7 || booking_status_code == 9) {
                    lbl_booking_message.setText(Global.selected_booking_json.getString("booking_status"));
                } else {
                    lbl_booking_message.setText(Global.keyValue(getActivity(), "car_host_confirmed_your_booking"));
                }
                if (booking_status_code == 5 || booking_status_code == 6 || booking_status_code == 7)
                    layout_vandor_info.setVisibility(View.GONE);
                else
                    showVandorInfo();
            }

            if (booking_status_code == 2)
                button_car_received();

            // For code 4, the feedback form appears only when all three stored ratings are 0; any
            // existing rating keeps it hidden.
            if (booking_status_code == 4) {
                layout_alli_detail.setVisibility(View.VISIBLE);
                int car_rating = Global.selected_booking_json.getInt("car_rating");
                int host_rating = Global.selected_booking_json.getInt("host_rating");
                int service_rating = Global.selected_booking_json.getInt("service_rating");
                if (car_rating == 0 && host_rating == 0 && service_rating == 0) {
                    lbl_booking_message.setText(Global.keyValue(getActivity(), "please_provide_your_feedback"));
                    layout_review.setVisibility(View.VISIBLE);
                }
            }

            // The booking block is hidden when Global.isBookingFromHomeScreen is set.
            if (Global.isBookingFromHomeScreen) {
                layout_booking_detail.setVisibility(View.GONE);
            } else layout_booking_detail.setVisibility(View.VISIBLE);

            // The scroll to the top is posted so it runs after the new content is laid out.
            main_scrollbar.post(new Runnable() {
                @Override
                public void run() {
                    main_scrollbar.fullScroll(ScrollView.FOCUS_UP);
                }
            });

        } catch (Exception e) {
            Global.ShowLog("SetDataFromStatusCodes-error = " + e.getMessage());
        }
    }

    /**
     * Fills the vendor block. Each field has its own try, so a missing name does not stop the
     * image or the phone number. The image loads only for values that start with http; otherwise
     * the placeholder stays. The phone text and the call and SMS buttons appear for status codes
     * below 5; for other codes they are cleared and made invisible.
     */
    public void showVandorInfo() {
        layout_alli_detail.setVisibility(View.VISIBLE);
        layout_vandor_info.setVisibility(View.VISIBLE);

        try {
            txt_vendor_profile_name.setText(Global.selected_booking_json.getString("vendor_profile_name"));
        } catch (Exception e) {
        }

        try {
            String vendor_profile_image = Global.selected_booking_json.getString("vendor_profile_image");
            Global.ShowLog("link = " + vendor_profile_image);
            if (vendor_profile_image.startsWith("http")) {
                img_vendor_profile_image.setTag(vendor_profile_image);
                Picasso.with(getActivity()).load(vendor_profile_image)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .resize(Global.dpToPx(90), Global.dpToPx(90))
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(img_vendor_profile_image);
            }
        } catch (Exception e) {
        }

        try {
            int booking_status_code = Global.selected_booking_json.getInt("booking_status_code");
            if (booking_status_code < 5) {
                String vendor_office_phone_number = Global.selected_booking_json.getString("vendor_office_phone_number");
                txt_vendor_office_phone_number.setText(vendor_office_phone_number);
                btn_call.setVisibility(View.VISIBLE);
                btn_sms.setVisibility(View.VISIBLE);
            } else {
                txt_vendor_office_phone_number.setText("");
                btn_call.setVisibility(View.INVISIBLE);
                btn_sms.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds a button that first runs the verification check, then fills Global.service_json with a
     * do_receive_car request for this booking and opens FullScreenBannerViewController, with the
     * confirm text and flags stored in Global beforehand. The request uses Global.user_id as last
     * stored, because this handler does not read the cache again.
     */
    public void button_car_received() {
        layout_buttons.setVisibility(View.VISIBLE);
        View view = mInflater.inflate(R.layout.row_button, null);
        Button btn = (Button) view.findViewById(R.id.btn);

        Global.SetView(getActivity(), btn, true);
        btn.setText(Global.keyValue(getActivity(), "car_received"));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Global.HideKeyBoard(getActivity(), v);
                if (Global.SMSVerificationAlert(getActivity())) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(getActivity(), VerifyUserViewController.class);
                    getActivity().startActivity(intent);
                    if (Global.isAnimatedSwitching)
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    Global.banner_button_text = Global.keyValue(getActivity(), "confirm").toUpperCase();
                    Global.isServiceExecute = true;
                    Global.image_path = "do_receive_car";

                    try {
                        Global.service_json = new JSONObject();
                        Global.service_json.put("action", "do_receive_car");
                        Global.service_json.put("language_id", Global.language_id);
                        Global.service_json.put("default_language_id", Global.default_language_id);
                        Global.service_json.put("booking_id", Global.selected_booking_json.getString("booking_id"));
                        Global.service_json.put("user_id", Global.user_id);
                        Intent intent = new Intent();
                        // SINGLE_TOP reuses the banner activity instead of creating a second one
                        // when it is already at the top of the task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClass(getActivity(), FullScreenBannerViewController.class);
                        getActivity().startActivity(intent);
                        if (Global.isAnimatedSwitching)
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } catch (Exception e) {
                    }
                }
            }
        });
        layout_buttons.addView(view);
    }

    /**
     * On API levels above 22, asks for CALL_PHONE or SEND_SMS (chosen by isCallPress) when it is
     * not yet granted. Otherwise, and on any exception, ActivityCode runs directly.
     */
    public void CheckPermission() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!checkIfAlreadyhavePermission()) {
                    requestForSpecificPermission();
                } else {
                    ActivityCode();
                }
            } else {
                ActivityCode();
            }
        } catch (Exception e) {
            ActivityCode();
        }
    }

    /**
     * Both permissions are checked, but only the one that matches isCallPress is returned.
     */
    private boolean checkIfAlreadyhavePermission() {
        int call_phone = 0;
        call_phone = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
        int send_sms = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS);

        if (isCallPress)
            return call_phone == PackageManager.PERMISSION_GRANTED;
        else return send_sms == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 101 pairs this request with its case in onRequestPermissionsResult.
     */
    private void requestForSpecificPermission() {
        if (isCallPress)
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 101);
        else
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 101);

    }

    /**
     * A grant runs ActivityCode. A refusal goes back through CheckPermission, which asks again
     * while the permission is still missing. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityCode();
                } else {
                    CheckPermission();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * For a call, opens the dialer with selected_number filled in, since ACTION_DIAL does not
     * place the call itself; otherwise opens an SMS compose screen addressed to that number. A
     * missing handler app is ignored.
     */
    public void ActivityCode() {
        try {
            if (isCallPress) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selected_number)));
            } else {
                Intent native_share = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + selected_number));
                startActivity(native_share);
            }
        } catch (Exception e) {

        }
    }

    /**
     * A single ASCII Latin letter anywhere in the text is enough for left alignment. "Toyota 2020"
     * goes left; text with no A-Z letter, such as digits only or an empty string, goes right.
     */
    public void setDescriptionLabel(String text) {
        Pattern pattern = Pattern.compile("[a-zA-Z]");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            // Latin text is left aligned
            txt_description.setGravity(Gravity.LEFT);
        } else {
            txt_description.setGravity(Gravity.RIGHT);
        }
    }

    /**
     * Adds a button that opens MyBookingOfferFragment on the back stack when booking_offer_list
     * has entries, or shows the no-data alert when the list is empty. A missing list throws inside
     * the handler, and the tap does nothing.
     */
    public void button_show_offers() {
        layout_buttons.setVisibility(View.VISIBLE);
        View view = mInflater.inflate(R.layout.row_button, null);
        Button btn = (Button) view.findViewById(R.id.btn);

        Global.SetView(getActivity(), btn, true);
        btn.setText(Global.keyValue(getActivity(), "view_offers"));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Global.HideKeyBoard(getActivity(), v);
                try {
                    if(Global.selected_booking_json.getJSONArray("booking_offer_list").length() > 0) {
                        Global.device_back_tag = "booking_offers";
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, new MyBookingOfferFragment());
                        transaction.addToBackStack(Global.device_back_tag);
                        transaction.commit();
                    }
                    else Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "no_data_found"));

                } catch (Exception e) {
                }
            }
        });
        layout_buttons.addView(view);
    }

    // Car List Row Id's
    private String kilometer = "";
    /**
     * kilometer, sar and distance_key are recomputed on each UpdateListRowItem call; kilometer
     * keeps a leading space so it can be appended after the number.
     */
    private String sar = "";
    private String distance_key = "";

    /**
     * Inflates a new summary row from the booking JSON: make and model, year and colour, price and
     * period, thumbnail, rating, vendor class badge and mileage. A missing required key abandons
     * the row before it is added, which leaves the container empty.
     */
    public void UpdateListRowItem() {
        layout_booking_list_row.removeAllViews();
        try {
            kilometer = " " + Global.keyValue(getActivity(), "kilometer");
            sar = Global.keyValue(getActivity(), "sar");
            // The thumbnail uses dpToPx(11) for the top corner radius and 0 for the bottom.
            int radious_top = Global.dpToPx(11);
            int radious_bottom = Global.dpToPx(0);
            transformation = new RoundedCornersTransform(radious_top, radious_bottom);

            if (Global.selected_booking_json.getString("is_listing_leaseable").equalsIgnoreCase("1")) {
                distance_key = "monthly_mileage_distance";
            } else {
                // The mileage key depends on Global.days(): values from above 0 to below 7 read
                // the daily distance, 7 to below 30 the weekly distance, and everything else the
                // monthly distance, including 0. For example, 10 days reads distance_per_week.
                if (Global.days() > 0 && Global.days() < 7)
                    distance_key = "distance_per_day";
                else if (Global.days() >= 7 && Global.days() < 30)
                    distance_key = "distance_per_week";
                else distance_key = "distance_per_month";
            }


            View view = mInflater.inflate(R.layout.row_my_booking_detail, null);
            // Status
            layout_status = (LinearLayout) view.findViewById(R.id.layout_status);
            txt_car_model = (TextView) view.findViewById(R.id.txt_car_model);
            txt_car_year = (TextView) view.findViewById(R.id.txt_car_year);
            txt_milage = (TextView) view.findViewById(R.id.txt_milage);
            txt_price = (TextView) view.findViewById(R.id.txt_price);
            txt_price_per = (TextView) view.findViewById(R.id.txt_price_per);
            img_car = (ImageView) view.findViewById(R.id.img_car);
            img_vendor_class = (ImageView) view.findViewById(R.id.img_vendor_class);
            txt_rate_count = (TextView) view.findViewById(R.id.txt_rate_count);

            txt_car_model.setText("");
            txt_car_year.setText("");
            txt_milage.setText("");
            txt_price.setText("");
            txt_price_per.setText("");
            txt_rate_count.setText("");

            Global.SetView(getActivity(), txt_car_model, true);
            Global.SetView(getActivity(), txt_car_year, true);
            Global.SetView(getActivity(), txt_milage, false);
            Global.SetView(getActivity(), txt_price, true);
            Global.SetView(getActivity(), txt_price_per, false);
            Global.SetView(getActivity(), txt_rate_count, false);

            layout_status.setVisibility(View.GONE);
            txt_car_model.setText(Global.selected_booking_json.getString("make_name") + " " + Global.selected_booking_json.getString("model_name"));

            txt_car_year.setText(Global.selected_booking_json.getString("vehicle_year") + " - " + Global.selected_booking_json.getString("color_name"));

            if (Global.selected_booking_json.getString("is_listing_leaseable").equalsIgnoreCase("1")) {
                txt_price_per.setText(Global.keyValue(getActivity(), "per_month"));
                // The price goes through Global.SetHeaderText with a trailing newline and the
                // currency label. The lease path looks up the currency label again, while the
                // daily path uses the sar field.
                Global.SetHeaderText(Global.selected_booking_json.getString("monthly_lease_price") + "\n", Global.keyValue(getActivity(), "sar"), txt_price);
            } else {
                txt_price_per.setText(Global.keyValue(getActivity(), "per_day"));
                Global.SetHeaderText(Global.selected_booking_json.getString("rent_per_day") + "\n", sar, txt_price);
            }

            img_car.setTag(Global.selected_booking_json.getString("thumb_image"));
            Picasso.with(getActivity())
                    .load(Global.selected_booking_json.getString("thumb_image"))
                    .transform(transformation)
                    .resize(Global.dpToPx(110), Global.dpToPx(110))
                    .centerCrop()
                    .into(img_car);
            // The rating is formatted to one decimal; if the formatting throws, the raw string is
            // shown.
            try {
                txt_rate_count.setText(Global.bigDecimalConvert(Global.selected_booking_json.getString("vehicle_rating"), 1));
            } catch (Exception e) {
                txt_rate_count.setText(Global.selected_booking_json.getString("vehicle_rating"));
            }

            // The badge is cleared first. Vendor classes other than a and b leave it empty and
            // keep the default period background.
            img_vendor_class.setImageBitmap(null);
            String vendor_class = Global.selected_booking_json.getString("vendor_class").toLowerCase();
            if (vendor_class.equalsIgnoreCase("a")) {
                img_vendor_class.setImageResource(R.drawable.img_class_a);
                txt_price_per.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_view_class_a));
            } else if (vendor_class.equalsIgnoreCase("b")) {
                img_vendor_class.setImageResource(R.drawable.img_class_b);
                txt_price_per.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_view_class_b));
            }
            // The mileage is shown with no decimals followed by the kilometer label; a missing key
            // leaves it blank.
            try {
                String distance = Global.bigDecimalConvert(Global.selected_booking_json.getString(distance_key), 0);
                txt_milage.setText(distance + kilometer);
            } catch (Exception e) {
            }
            // The row is added only after every step above succeeds.
            layout_booking_list_row.addView(view);


        } catch (Exception e) {

        }
    }
}
