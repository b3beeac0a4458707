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
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentavo.FilterViewController;
import com.zentavo.MyBookingFeedbackActivity;
import com.zentavo.R;
import com.zentavo.SearchViewController;
import com.zentavo.SlideMenuViewController;
import com.zentavo.VerifyUserViewController;
import com.zentavo.custom.Global;
import com.zentavo.custom.RoundedCornersTransform;
import com.zentavo.custom.WebService;
import com.zentavo.custom.adapter.CarsAdapter;
import com.zentavo.custom.adapter.MapPagerAdapter;
import com.zentavo.custom.animations.ProgressLoaderViewController;
import com.zentavo.custom.array.filterArrayGroups;
import com.zentavo.custom.array.filterDataArray;
import com.zentavo.custom.array.mapCarTypesArray;
import com.zentavo.custom.array.myBookingArray;
import com.zentavo.custom.views.AutofitTextViewWithFont;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the framework android.app.Fragment, so getFragmentManager() in CarDetail and
 * requestPermissions in onMapReady use the framework fragment API. Most views are held in static
 * fields, so every static method and every later instance sees the views of the last onCreateView
 * until the next onCreateView reassigns them.
 */
public class MapFragment extends Fragment {

    /**
     * Static so that the static SetDateRange can write the header without an instance; it shows
     * heading_text over the start and end dates.
     */
    public static AutofitTextViewWithFont txt_heading;

    private static ImageView icon_list_map;
    private static TextView txt_grid, txt_filter, txt_sort_by;
    private static LinearLayout layout_car_types;
    private static ImageView icon_sort_by, icon_filter;
    private static RelativeLayout layout_main;
    private static ListView list_cars;
    private static CarsAdapter adapter;
    private static ImageView img_map_pin, img_animation_arrow;
    private static RelativeLayout layout_map_pin_maker;
    private static TextView lbl_search_in_this_area, lbl_alert_message, lbl_info_message;
    private static ImageView icon_close_alert;
    private static RelativeLayout layout_info, layout_alert, layout_info_alert, layout_main_map;
    /**
     * Card views for the marker group tapped last. The worker thread in the marker-click listener
     * fills this list, DelayHandler hands it to MapPagerAdapter, and UpdatePageIndicator draws one
     * dot per entry. Each marker click replaces it with a new list.
     */
    private static ArrayList<View> car_pager_views = new ArrayList<View>();
    private static ArrayList<View> car_pager_views_Empty = new ArrayList<View>();
    /**
     * Both inflaters are taken from the activity in onCreateView. DrawCarTypes, DrawLeasingMonths,
     * CustomMarker and the card worker inflate through them, so those methods depend on
     * onCreateView having run first.
     */
    private static LayoutInflater mInflater;
    private static LayoutInflater mInflaterEmpty;
    private MapPagerAdapter page_adapter;
    /**
     * A single MarkerOptions object is reused for every marker in ShowMarkers and
     * CustomMarkerHandler; each addMarker call reads its position, snippet and icon at that
     * moment, and the next marker overwrites them.
     */
    private static MarkerOptions options = new MarkerOptions();
    /**
     * Counts the groups made by GroupCarsByLocation; ShowMarkers resets it to 0 before grouping.
     */
    private static int index = 0;
    /**
     * Working list that GroupCarsByLocation drains one location group at a time.
     */
    private static ArrayList<filterDataArray> temp = new ArrayList<filterDataArray>();
    /**
     * Number of markers added in the current pass; in custom-pin mode it is also the index of the
     * next group that CustomMarker renders.
     */
    private static int count = 0;
    /**
     * Collects marker positions so that the camera can be fitted to all of them; ShowMarkers
     * starts a fresh builder on each redraw.
     */
    private static LatLngBounds.Builder builder = new LatLngBounds.Builder();
    private static LatLng latLng = null;
    private ViewPager pager;
    private static RelativeLayout layout_progress_info;
    /**
     * Set by get_my_bookings when it finds a booking that still needs feedback; the FilterData
     * callback then opens MyBookingFeedbackActivity if the check_booking cache flag is also "1".
     */
    private static boolean isCorrect = false;
    /**
     * Sent as type_ids in each filter request. CarTypeClick replaces it with the one-element array
     * it also stores in Global.filter_type_ids.
     */
    public static JSONArray type_id = new JSONArray();
    /**
     * Filter values that FilterData sends as they are, with empty strings when nothing is chosen.
     * The *_name labels are reset to the localized "select" text in onCreateView and CarTypeClick.
     */
    public static String make_id = "", model_id = "", city_id = "", car_year = "", price_range = "", car_year_name = "", make_name = "", model_name = "", sort_by = "";
    /**
     * One-shot trigger for the first search. The next ResponseHandler run or the fallback branch
     * of executrService clears it, copies the current coordinates to the temp ones, empties
     * Global.filter_type_ids and starts a search.
     */
    public static boolean execute_once = false;
    /**
     * search_in_this_area is raised by the search-in-this-area label and by the my-location
     * button; ResponseHandler consumes it to run FilterData once. isPlaceSearch shows the address
     * inputs and connects place autocomplete in onMapReady.
     */
    private static boolean search_in_this_area = false, isPlaceSearch = false;
    /**
     * isDrawPins tells AddPinOnMainMap to close the loader and call ShowMarkers instead of
     * starting a search; AddPinOnMainMap clears it when it reads it as true. is_row_animation
     * enables the sideways nudge of the card row when a group holds more than one car.
     */
    public static boolean isDrawPins = false, is_row_animation;
    /**
     * Address from GetLocationName's geocoding worker; ResponseHandler shows it in
     * lbl_location_name, and FilterData sends it as the address field.
     */
    public static String locationName = "";
    /**
     * Vendor class ("a" or "b") and its text for the info banner. The card loop overwrites them
     * for each card, so after the loop they hold the values of the last card built, which
     * DelayHandler then shows.
     */
    private static String message_class = "", message_class_text = "";
    private LinearLayout map_tabs_container, sort_by_tab;
    /**
     * Kept so that StopAnimation can cancel the arrow hint. It is null until StartAnimation loads
     * it, and the try around the cancel covers that case.
     */
    private static Animation my_animation = null;
    private static WebService mWebService;
    /**
     * Each callback object is created again just before its request is sent, so these fields point
     * to the handler of the latest request of each kind.
     */
    private static WebService.myCallback mCallback, mCallbackFilters, mCallbackBooking;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Side length in pixels of the car-type icons, 90 dp passed through Global.dpToPx; for
     * example, 270 px if dpToPx scales by a density of 3.
     */
    private static int imagewigth = Global.dpToPx(90);
    private MapView mMapView;
    public GoogleMap googleMap;
    public RelativeLayout layout_leaseable_parent, layout_leaseable_button;
    private HorizontalScrollView horizontal_leaseable, bottom_scroller;
    private LinearLayout layout_leaseable_items, layout_page_indicator;
    private ImageView img_switch_on_off_leaseable;
    public ImageView btn_left_search;
    private TextView lbl_leaseable;
    public LinearLayout layout_right_buttons;
    private ImageView img_car, img_vendor_class;
    private TextView txt_car_year, txt_km_status, txt_price, txt_price_per, txt_actual_price, txt_rate_count, txt_milage;
    private RelativeLayout layout_actual_price, layout_item_click;
    private AutofitTextViewWithFont txt_car_model;
    public ImageView btn_right, btn_left;
    public Geocoder geocoder;
    public List<Address> addresses;
    public AutoCompleteTextView lbl_location_name;
    public EditText txt_sub_address;
    /**
     * Left and right margin of the tab bar in map mode; AnimationOn sets it to a tenth of the
     * screen width.
     */
    private int left_rignt_margin = 100;
    /**
     * A new progress dialog is created each time a load starts. The completion paths
     * (AddPinOnMainMap, ShowMarkers, the FilterData callback, CustomMarkerHandler) dismiss and
     * hide whichever instance the field holds at that moment.
     */
    public ProgressLoaderViewController customLoader = null;
    /**
     * Size of one map pin in pixels, 35 by 50 dp. The off-screen pin layout and every captured pin
     * bitmap are scaled to it.
     */
    public int map_pin_width = Global.dpToPx(35), map_pin_height = Global.dpToPx(50);
    /**
     * Bitmap of the pin rendered off screen. CustomMarkerHandler draws it, builds the marker icon
     * from it and then passes it to Global.RecycleBitmap.
     */
    private static Bitmap capture_pin_bitmap = null;
    /**
     * Localized currency label drawn under the price on custom pins; ShowMarkers reads it once per
     * run.
     */
    private static String sar = "";
    /**
     * Rounded-corner Picasso transform for the card thumbnails. It is created in onMapReady before
     * the marker-click listener is set, so every card load can use it.
     */
    private Transformation transformation;

    public MapFragment() {
        Global.ShowLog("MapFragment-constructor");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeMapFragment();
        Global.ReleaseMemoryOnDestory();
    }

    /**
     * Sets the JVM default locale and pushes it into this fragment's Resources configuration, so
     * later resource lookups and default-locale formatting follow it. FilterData and
     * set_firebase_events switch to "en" and back around their work. API 17 and above use
     * setLocale; older releases assign the public locale field.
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

        Resources res = getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Takes over the shared header and navigation state for this screen. The controllerName set
     * here is the value that nearly every later method checks before it does any work, so
     * onCreateView calls this before InitMap.
     */
    public void onCreateItems(View v) {
        Global.previous_controllerName = "MapFragment";
        Global.controllerName = "MapFragment";
        Global.isBackFunctionally = false;
        Global.device_back_tag = "";
        SlideMenuViewController.layout_header.setVisibility(View.GONE);
        SlideMenuViewController.header_line.setVisibility(View.GONE);
        // The drawer opens by swipe only when finger gestures are enabled; otherwise it stays
        // closed until btn_left opens it.
        if (Global.isFingerGestureEnable) {
            SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        btn_right = (ImageView) v.findViewById(R.id.btn_nav_right);
        btn_left = (ImageView) v.findViewById(R.id.btn_nav_left);
        btn_left_search = (ImageView) v.findViewById(R.id.btn_nav_left_search);
        txt_heading = (AutofitTextViewWithFont) v.findViewById(R.id.txt_heading);
        txt_heading.setMinTextSize(Global.minTextSize);
        txt_heading.setMaxTextSize(Global.maxHeadingTextSize);

        // The heading, the left search icon and the hidden right button behave the same way: each
        // closes the card overlay and banners, then opens SearchViewController with CLEAR_TOP,
        // sliding down when animated switching is on.
        txt_heading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetInfoAlertAnimation(false);
                layout_main.setVisibility(View.VISIBLE);
                layout_info.setVisibility(View.GONE);
                layout_page_indicator.setVisibility(View.GONE);
                layout_info_alert.setVisibility(View.INVISIBLE);
                lbl_search_in_this_area.setVisibility(View.INVISIBLE);

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getActivity(), SearchViewController.class);
                startActivity(intent);

                if (Global.isAnimatedSwitching) {
                    getActivity().overridePendingTransition(R.anim.slide_down, R.anim.slide_down);
                }
            }
        });

        btn_left_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetInfoAlertAnimation(false);
                layout_main.setVisibility(View.VISIBLE);
                layout_info.setVisibility(View.GONE);
                layout_page_indicator.setVisibility(View.GONE);
                layout_info_alert.setVisibility(View.INVISIBLE);
                lbl_search_in_this_area.setVisibility(View.INVISIBLE);

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getActivity(), SearchViewController.class);
                startActivity(intent);

                if (Global.isAnimatedSwitching) {
                    getActivity().overridePendingTransition(R.anim.slide_down, R.anim.slide_down);
                }
            }
        });

        // Kept hidden; its image and listener are still set, so if it is shown it acts like the
        // heading.
        btn_right.setVisibility(View.GONE);
        btn_right.setImageResource(R.drawable.btn_search);
        btn_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SetInfoAlertAnimation(false);
                layout_main.setVisibility(View.VISIBLE);
                layout_info.setVisibility(View.GONE);
                layout_page_indicator.setVisibility(View.GONE);
                layout_info_alert.setVisibility(View.INVISIBLE);
                lbl_search_in_this_area.setVisibility(View.INVISIBLE);

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getActivity(), SearchViewController.class);
                startActivity(intent);

                if (Global.isAnimatedSwitching) {
                    getActivity().overridePendingTransition(R.anim.slide_down, R.anim.slide_down);
                }
            }
        });

        btn_left.setVisibility(View.VISIBLE);
        btn_left.setImageResource(R.drawable.button_class_menu);
        // Opens the slide menu whatever the gesture lock mode is, because openDrawer works even
        // when swiping is locked.
        btn_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
            }
        });

        Global.UpdateProfileView(getActivity());
        // Fills txt_heading right away with heading_text and the current start and end dates.
        SetDateRange();
    }

    /**
     * Restores the language state, inflates fragment_map and wires up every control. The order
     * matters: onCreateItems sets controllerName, which the InitMap call at the end and most
     * handlers check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Language settings are read again from the app cache on every view creation.
        // language_data is reloaded only when empty, and languageObj only when its string form is
        // shorter than 10 characters, for example "{}".
        Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
        Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
        if (Global.language_data.equalsIgnoreCase("")) {
            Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
        }
        if (Global.languageObj.toString().length() < 10) {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }

        // The locale is applied before inflation, so the layout is built with the resources of the
        // app language.
        UpdateResources(new Locale(Global.app_language));
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        onCreateItems(v);

        layout_map_pin_maker = (RelativeLayout) v.findViewById(R.id.layout_map_pin_maker);
        // The off-screen pin renderer stays hidden until ShowMarkers needs it.
        layout_map_pin_maker.setVisibility(View.GONE);

        layout_main = (RelativeLayout) v.findViewById(R.id.layout_main);
        // Stays invisible until a search path (AddPinOnMainMap, the FilterData callback or a tab
        // click) makes it visible.
        layout_main.setVisibility(View.INVISIBLE);

        map_tabs_container = (LinearLayout) v.findViewById(R.id.map_tabs_container);
        sort_by_tab = (LinearLayout) v.findViewById(R.id.sort_by_tab);
        list_cars = (ListView) v.findViewById(R.id.list_cars);
        list_cars.setCacheColorHint(Color.TRANSPARENT);
        list_cars.setDivider(null);
        list_cars.setDividerHeight(0);
        pager = (ViewPager) v.findViewById(R.id.pager);
        mMapView = (MapView) v.findViewById(R.id.map);
        txt_sub_address = (EditText) v.findViewById(R.id.txt_sub_address);
        icon_list_map = (ImageView) v.findViewById(R.id.icon_list_map);
        txt_grid = (TextView) v.findViewById(R.id.txt_grid);
        icon_sort_by = (ImageView) v.findViewById(R.id.icon_sort_by);
        txt_sort_by = (TextView) v.findViewById(R.id.txt_sort_by);
        icon_filter = (ImageView) v.findViewById(R.id.icon_filter);
        txt_filter = (TextView) v.findViewById(R.id.txt_filter);
        layout_car_types = (LinearLayout) v.findViewById(R.id.layout_car_types);
        // Emptied here; DrawCarTypes fills it once pre-filter data is available.
        layout_car_types.removeAllViews();

        img_animation_arrow = (ImageView) v.findViewById(R.id.img_animation_arrow);
        img_animation_arrow.setVisibility(View.GONE);

        Global.SetView(getActivity(), txt_grid, true);
        Global.SetView(getActivity(), txt_sort_by, true);
        Global.SetView(getActivity(), txt_filter, true);

        txt_sort_by.setText(Global.keyValue(getActivity(), "sorty_by"));
        txt_filter.setText(Global.keyValue(getActivity(), "filter"));
        img_map_pin = (ImageView) v.findViewById(R.id.img_map_pin);
        img_map_pin.setVisibility(View.GONE);

        lbl_location_name = (AutoCompleteTextView) v.findViewById(R.id.lbl_location_name);
        layout_main_map = (RelativeLayout) v.findViewById(R.id.layout_main_map);
        lbl_search_in_this_area = (TextView) v.findViewById(R.id.lbl_search_in_this_area);
        Global.SetView(getActivity(), lbl_search_in_this_area, false);
        lbl_search_in_this_area.setText(Global.keyValue(getActivity(), "search_cars_in_this_area"));
        lbl_search_in_this_area.setVisibility(View.INVISIBLE);
        // Reset so that the search-in-this-area label stays hidden until the user drags the map;
        // onCameraMoveStarted sets it to true again only for gesture moves.
        Global.is_first_time_load = false;

        layout_info = (RelativeLayout) v.findViewById(R.id.layout_info);
        layout_info.setVisibility(View.GONE);
        layout_page_indicator = (LinearLayout) v.findViewById(R.id.layout_page_indicator);
        layout_page_indicator.setVisibility(View.GONE);
        layout_progress_info = (RelativeLayout) v.findViewById(R.id.layout_progress_info);
        layout_progress_info.setVisibility(View.INVISIBLE);

        layout_leaseable_parent = (RelativeLayout) v.findViewById(R.id.layout_leaseable_parent);
        layout_leaseable_button = (RelativeLayout) v.findViewById(R.id.layout_leaseable_button);
        layout_leaseable_parent.setVisibility(View.GONE);
        horizontal_leaseable = (HorizontalScrollView) v.findViewById(R.id.horizontal_leaseable);
        layout_leaseable_items = (LinearLayout) v.findViewById(R.id.layout_leaseable_items);
        img_switch_on_off_leaseable = (ImageView) v.findViewById(R.id.img_switch_on_off_leaseable);
        lbl_leaseable = (TextView) v.findViewById(R.id.lbl_leaseable);
        Global.SetView(getActivity(), lbl_leaseable, true);
        lbl_leaseable.setText(Global.keyValue(getActivity(), "lease_cars"));

        bottom_scroller = (HorizontalScrollView) v.findViewById(R.id.bottom_scroller);
        // Any touch on the car-type strip stops the arrow hint; returning false lets the scroll
        // view still handle the scroll.
        bottom_scroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    StopAnimation();
                }
                return false;
            }
        });

        lbl_alert_message = (TextView) v.findViewById(R.id.lbl_alert_message);
        lbl_info_message = (TextView) v.findViewById(R.id.lbl_info_message);
        icon_close_alert = (ImageView) v.findViewById(R.id.icon_close_alert);
        layout_alert = (RelativeLayout) v.findViewById(R.id.layout_alert);
        layout_alert.setVisibility(View.GONE);
        layout_info_alert = (RelativeLayout) v.findViewById(R.id.layout_info_alert);
        layout_info_alert.setVisibility(View.INVISIBLE);

        Global.SetView(getActivity(), lbl_location_name, false);
        Global.SetView(getActivity(), lbl_alert_message, false);
        Global.SetView(getActivity(), lbl_info_message, false);
        lbl_alert_message.setText(Global.keyValue(getActivity(), "please_enable_gps_location"));

        // The make, model and year labels start at the localized "select" text, the same reset
        // that CarTypeClick applies.
        car_year_name = Global.keyValue(getActivity(), "select");
        make_name = Global.keyValue(getActivity(), "select");
        model_name = Global.keyValue(getActivity(), "select");

        lbl_location_name.setText("");
        lbl_location_name.setHint(Global.keyValue(getActivity(), "search_cars_in_this_area"));

        // The address inputs appear only in place-search mode.
        if (isPlaceSearch) {
            lbl_location_name.setVisibility(View.VISIBLE);
            txt_sub_address.setVisibility(View.VISIBLE);
        } else {
            lbl_location_name.setVisibility(View.GONE);
            txt_sub_address.setVisibility(View.GONE);
        }

        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflaterEmpty = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The screen opens in map mode. The tag "map" on txt_grid records which view is showing,
        // while its text names the view that a tap switches to. The sort tab is hidden, and the
        // tab bar's weight sum of 2 matches the two tabs left.
        list_cars.setVisibility(View.GONE);
        txt_grid.setText(Global.keyValue(getActivity(), "list"));
        icon_list_map.setImageResource(R.drawable.icon_grid);
        layout_main_map.setVisibility(View.VISIBLE);
        txt_grid.setTag("map");
        sort_by_tab.setVisibility(View.GONE);
        map_tabs_container.setWeightSum(2);
        AnimationOn();
        icon_sort_by.setVisibility(View.INVISIBLE);
        txt_sort_by.setVisibility(View.INVISIBLE);

        // The icon and the text of the list/map tab both switch modes through ListMapClick.
        icon_list_map.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), icon_list_map);
                ListMapClick();
            }
        });

        txt_grid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), txt_grid);
                ListMapClick();
            }
        });

        // The current sort key is mirrored in the tag of txt_sort_by; SortButtonClick preselects
        // the option that matches sort_by.
        txt_sort_by.setTag(sort_by);
        icon_sort_by.setImageResource(R.drawable.icon_sort);
        icon_sort_by.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), icon_sort_by);
                SortButtonClick();
            }
        });

        txt_sort_by.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), txt_sort_by);
                SortButtonClick();
            }
        });

        // The filter icon and its text both close the card overlay and open FilterViewController
        // with CLEAR_TOP.
        icon_filter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layout_main.setVisibility(View.VISIBLE);
                layout_info.setVisibility(View.GONE);
                layout_page_indicator.setVisibility(View.GONE);
                lbl_search_in_this_area.setVisibility(View.INVISIBLE);

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getActivity(), FilterViewController.class);
                startActivity(intent);

                if (Global.isAnimatedSwitching) {
                    getActivity().overridePendingTransition(R.anim.slide_down, R.anim.slide_down);
                }
            }
        });

        txt_filter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layout_main.setVisibility(View.VISIBLE);
                layout_info.setVisibility(View.GONE);
                layout_page_indicator.setVisibility(View.GONE);
                lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getActivity(), FilterViewController.class);
                startActivity(intent);

                if (Global.isAnimatedSwitching) {
                    getActivity().overridePendingTransition(R.anim.slide_down, R.anim.slide_down);
                }
            }
        });

        // Uses the camera centre as the new search point. The current and temp coordinates both
        // take the map target, city_id is cleared so the request carries only coordinates and
        // filters, and GetLocationName geocodes the point; ResponseHandler then sees
        // search_in_this_area and calls FilterData. A search starts only when both values are
        // above 0: a centre at (24.7, 46.7) passes, one at (-33.9, 18.4) does nothing. Before the
        // map is ready googleMap is null, and the outer catch ends the click.
        lbl_search_in_this_area.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), lbl_search_in_this_area);
                layout_main.setVisibility(View.VISIBLE);

                try {
                    if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
                        LatLng pinLoc = googleMap.getCameraPosition().target;
                        Global.temp_currentlat = pinLoc.latitude;
                        Global.temp_currentlng = pinLoc.longitude;
                        Global.currentlat = Global.temp_currentlat;
                        Global.currentlng = Global.temp_currentlng;
                        Global.ShowLog("lat = " + Global.currentlat + " , lng = " + Global.currentlng);
                        if (Global.currentlat > 0 && Global.currentlng > 0) {
                            layout_info.setVisibility(View.GONE);
                            layout_page_indicator.setVisibility(View.GONE);
                            lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                            Global.heading_text = Global.keyValue(Global.mController, "nearby_you");
                            SetDateRange();
                            city_id = "";
                            search_in_this_area = true;
                            try {
                                customLoader = new ProgressLoaderViewController(getActivity(), Global.dialog_theme);
                                customLoader.setCanceledOnTouchOutside(false);
                                customLoader.show();
                            } catch (Exception e) {
                            }
                            GetLocationName(getActivity());
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // The row index maps directly into Global.filter_items, the list the adapter was built
        // from, and CarDetail opens that car's JSON.
        list_cars.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
                CarDetail(Global.filter_items.get(index).obj);
            }
        });

        icon_close_alert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), icon_close_alert);
                layout_alert.setVisibility(View.GONE);
            }
        });

        // Tapping the GPS banner asks for confirmation before it opens the location settings.
        lbl_alert_message.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), lbl_alert_message);
                OpenLocationSettings(true);
            }
        });

        // The switch image and its tag "on"/"off" follow Global.is_lease_able_listing; the click
        // handler reads the tag, not the global, to choose the direction.
        if (Global.is_lease_able_listing) {
            img_switch_on_off_leaseable.setTag("on");
            img_switch_on_off_leaseable.setImageResource(R.drawable.btn_on);
        } else {
            img_switch_on_off_leaseable.setTag("off");
            img_switch_on_off_leaseable.setImageResource(R.drawable.btn_off);
        }

        img_switch_on_off_leaseable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), v);
                try {
                    // Turning leasing off hides the months strip and recomputes start and end with
                    // is_auto_change_end_date raised, so SetTimes adds booking_day_range days.
                    if (v.getTag().toString().equalsIgnoreCase("on")) {
                        img_switch_on_off_leaseable.setTag("off");
                        img_switch_on_off_leaseable.setImageResource(R.drawable.btn_off);
                        Global.is_lease_able_listing = false;
                        horizontal_leaseable.setVisibility(View.GONE);
                        Global.is_auto_change_end_date = true;
                        SetTimes();
                        SetDateRange();
                    } else {
                        // Turning leasing on makes the map centre the search point; SetTimes then
                        // covers number_of_leasing_months × 30 − 1 days, and the month buttons are
                        // drawn.
                        LatLng pinLoc = googleMap.getCameraPosition().target;
                        Global.temp_currentlat = pinLoc.latitude;
                        Global.temp_currentlng = pinLoc.longitude;
                        Global.currentlat = Global.temp_currentlat;
                        Global.currentlng = Global.temp_currentlng;

                        img_switch_on_off_leaseable.setTag("on");
                        img_switch_on_off_leaseable.setImageResource(R.drawable.btn_on);
                        Global.is_lease_able_listing = true;
                        Global.is_auto_change_end_date = true;
                        SetTimes();
                        SetDateRange();
                        horizontal_leaseable.setVisibility(View.VISIBLE);
                        DrawLeasingMonths();
                    }

                    try {
                        customLoader = new ProgressLoaderViewController(getActivity(), Global.dialog_theme);
                        customLoader.setCanceledOnTouchOutside(false);
                        customLoader.show();
                    } catch (Exception e) {
                    }

                    // In both cases FilterData sends the request, with the action
                    // get_leaseable_data or get_filterable_data according to the new flag. Before
                    // the map is ready, reading the camera throws and the outer catch ends the
                    // tap.
                    FilterData();
                } catch (Exception e) {
                }
            }
        });

        // InitMap runs only while this screen owns controllerName, which onCreateItems set just
        // above. isUseService is raised so that the next CarTypeClick sends a request.
        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            isUseService = true;
            InitMap(savedInstanceState, v);
        }

        return v;
    }

    /**
     * Stores, under the key "isFragAVisible", whether Global.parent_fragment is hidden, before the
     * framework saves its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Global.ShowLog("MapFragment-onSaveInstanceState");
        boolean isAFragHidden = Global.parent_fragment.isHidden();
        outState.putBoolean("isFragAVisible", isAFragHidden);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the sort dialog. With GPS on it offers five keys, the last being near_location; with
     * GPS off it offers only the first four. items_keys holds the server keys in the same order as
     * the labels in items_names, so one chosen position indexes both.
     */
    public void SortButtonClick() {
        try {
            layout_main.setVisibility(View.VISIBLE);
            layout_info.setVisibility(View.GONE);
            layout_page_indicator.setVisibility(View.GONE);
            lbl_search_in_this_area.setVisibility(View.INVISIBLE);

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabled) {
                items_names = new String[5];
                items_keys = new String[5];
                items_names[0] = Global.keyValue(getActivity(), "price_low_to_high");
                items_keys[0] = "price_low_to_high";
                items_names[1] = Global.keyValue(getActivity(), "price_high_to_low");
                items_keys[1] = "price_high_to_low";
                items_names[2] = Global.keyValue(getActivity(), "sort_with_category_a");
                items_keys[2] = "user_class_a";
                items_names[3] = Global.keyValue(getActivity(), "sort_with_category_b");
                items_keys[3] = "user_class_b";
                items_names[4] = Global.keyValue(getActivity(), "near_location");
                items_keys[4] = "near_location";
            } else {
                items_names = new String[4];
                items_keys = new String[4];
                items_names[0] = Global.keyValue(getActivity(), "price_low_to_high");
                items_keys[0] = "price_low_to_high";
                items_names[1] = Global.keyValue(getActivity(), "price_high_to_low");
                items_keys[1] = "price_high_to_low";
                items_names[2] = Global.keyValue(getActivity(), "sort_with_category_a");
                items_keys[2] = "user_class_a";
                items_names[3] = Global.keyValue(getActivity(), "sort_with_category_b");
                items_keys[3] = "user_class_b";
            }

            // Preselects the option whose key matches sort_by, ignoring case. When sort_by is
            // empty or not on offer, such as near_location after GPS has been turned off, the
            // first option stays checked.
            int selected_index = 0;
            try {
                for (int i = 0; i < items_keys.length; i++) {
                    if (items_keys[i].equalsIgnoreCase(sort_by)) {
                        selected_index = i;
                        break;
                    }
                }
            } catch (Exception e) {
            }

            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(), Global.dialog_theme);
            ab.setCancelable(true);
            ab.setSingleChoiceItems(items_names, selected_index, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    dialog.dismiss();
                    // The checked position is read back from the dialog's list. GPS state is read
                    // again because it may have changed while the dialog was open.
                    int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                    try {
                        customLoader = new ProgressLoaderViewController(getActivity(), Global.dialog_theme);
                        customLoader.setCanceledOnTouchOutside(false);
                        customLoader.show();
                    } catch (Exception e) {
                    }

                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (enabled) {
                        if (position == 5) {
                            sort_by = items_keys[position];
                            Collections.sort(Global.filter_items, new Comparator<filterDataArray>() {
                                @Override
                                public int compare(filterDataArray o1, filterDataArray o2) {
                                    return Float.compare(o1.distance_in_float, o2.distance_in_float);
                                }
                            });

                            adapter = new CarsAdapter(getActivity(), Global.filter_items);
                            list_cars.setAdapter(adapter);
                        } else {
                            // The chosen key goes into sort_by and the tag of txt_sort_by.
                            // FilterData sends it as sort_by, so the new order comes from the
                            // server's reply rather than from sorting on the device.
                            sort_by = items_keys[position];
                            txt_sort_by.setTag(sort_by);
                            FilterData();
                        }
                    } else {
                        sort_by = items_keys[position];
                        txt_sort_by.setTag(sort_by);
                        FilterData();
                    }
                }
            });
            ab.show();
        } catch (Exception e) {
        }
    }

    /**
     * Switches between map and list using the txt_grid tag: "map" means the map is showing and a
     * tap opens the list, "list" the reverse. The lease bar, banners and card overlay are hidden
     * first, and the map branch shows the lease bar again.
     */
    public void ListMapClick() {
        Global.ShowLog("clicked_count = " + Global.filter_items.size());
        try {
            layout_leaseable_parent.setVisibility(View.GONE);
            layout_main.setVisibility(View.VISIBLE);
            layout_info.setVisibility(View.GONE);
            layout_page_indicator.setVisibility(View.GONE);
            lbl_search_in_this_area.setVisibility(View.INVISIBLE);
            layout_alert.setVisibility(View.GONE);
            SetInfoAlertAnimation(false);

            // ShowMarkers drains Global.filter_items while it groups them, so after pins are drawn
            // the list is empty. Parsing the cached Global.filter_data again restores it before
            // the list adapter or ShowMarkers reads it.
            if (Global.filter_items.size() == 0) {
                ParseJson("");
            }

            String flag = txt_grid.getTag().toString();
            Global.ShowLog("clicked_count-tag = " + flag);
            if (flag.equalsIgnoreCase("map")) {
                // List mode shows the sort tab, so the tab bar's weight sum becomes 3, and
                // AnimationOff removes the side margins.
                list_cars.setVisibility(View.VISIBLE);
                txt_grid.setText(Global.keyValue(getActivity(), "map"));
                icon_list_map.setImageResource(R.drawable.icon_location);
                layout_main_map.setVisibility(View.GONE);
                txt_grid.setTag("list");
                sort_by_tab.setVisibility(View.VISIBLE);
                map_tabs_container.setWeightSum(3);
                AnimationOff();
                icon_sort_by.setVisibility(View.VISIBLE);
                txt_sort_by.setVisibility(View.VISIBLE);
                adapter = new CarsAdapter(getActivity(), Global.filter_items);
                list_cars.setAdapter(adapter);
            } else {
                layout_leaseable_parent.setVisibility(View.VISIBLE);

                list_cars.setVisibility(View.GONE);
                txt_grid.setText(Global.keyValue(getActivity(), "list"));
                icon_list_map.setImageResource(R.drawable.icon_grid);
                layout_main_map.setVisibility(View.VISIBLE);
                txt_grid.setTag("map");
                sort_by_tab.setVisibility(View.GONE);
                map_tabs_container.setWeightSum(2);
                AnimationOn();
                icon_sort_by.setVisibility(View.INVISIBLE);
                txt_sort_by.setVisibility(View.INVISIBLE);
                // Pins are redrawn only when there are items. isDrawPins stays true afterwards,
                // because ShowMarkers does not clear it, so the next AddPinOnMainMap call also
                // redraws pins instead of starting a search.
                if (Global.filter_items.size() > 0) {
                    isDrawPins = true;
                    ShowMarkers();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the screen size in Global and gives the tab bar side margins of a tenth of the screen
     * width each, placed under the header. For example, 1080 px wide gives 1080 / 5 = 216, then
     * 216 / 2 = 108 px on each side.
     */
    public void AnimationOn() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            Global.deviceHeight = displaymetrics.heightPixels;
            Global.deviceWidth = displaymetrics.widthPixels;

            left_rignt_margin = Global.deviceWidth / 5;
            left_rignt_margin = left_rignt_margin / 2;

            RelativeLayout.LayoutParams mapTabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) getActivity().getResources().getDimension(R.dimen.slide_menu_row_height));
            mapTabParams.leftMargin = left_rignt_margin;
            mapTabParams.rightMargin = left_rignt_margin;
            mapTabParams.addRule(RelativeLayout.BELOW, R.id.layout_header_bg);
            map_tabs_container.setLayoutParams(mapTabParams);
        } catch (Exception e) {
        }
    }

    /**
     * List-mode layout for the tab bar: the same height and position under the header, but with no
     * side margins, so it spans the full width.
     */
    public void AnimationOff() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            Global.deviceHeight = displaymetrics.heightPixels;
            Global.deviceWidth = displaymetrics.widthPixels;

            RelativeLayout.LayoutParams mapTabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) getActivity().getResources().getDimension(R.dimen.slide_menu_row_height));
            mapTabParams.addRule(RelativeLayout.BELOW, R.id.layout_header_bg);
            map_tabs_container.setLayoutParams(mapTabParams);
        } catch (Exception e) {
        }
    }

    /**
     * A grant of the first requested permission, whatever the request code, restarts map setup
     * with no saved state so that the location layer can be turned on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            InitMap(null, getView());
        }
    }

    /**
     * Forwards onCreate and onResume to the MapView by hand, as a MapView inside a fragment
     * requires, then runs MapsInitializer on a worker thread and sends what == 1 to MyHandler,
     * which asks for the map on the main thread.
     */
    public void InitMap(Bundle savedInstanceState, View v) {
        try {
            mMapView = (MapView) v.findViewById(R.id.map);
            removeMapFragment();
        } catch (Exception e) {

        }

        try {
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume();

            Runnable r = new Runnable() {
                public void run() {
                    // Checked again on the worker because the user may have left this screen
                    // before the thread runs; in that case no message is sent and the map is not
                    // requested.
                    if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
                        try {
                            MapsInitializer.initialize(getActivity().getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        MyHandler.sendMessage(msg);
                    }
                }
            };

            Thread thread = new Thread(null, r, "thread");
            thread.start();
        } catch (Exception e) {
        }
    }

    /**
     * A Handler built with no looper argument uses the looper of the thread that constructs the
     * fragment. getMapAsync and all the view setup in onMapReady rely on that being the UI thread.
     */
    public Handler MyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap mMap) {
                        googleMap = mMap;
                        Global.ShowLog("onMapReady-map fragment");
                        try {
                            // Applies the JSON map style from res/raw. A false return or a missing
                            // resource is only logged, and the default style stays.
                            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style));
                            if (!success) {
                                Global.ShowLog("Style parsing failed.");
                            }
                        } catch (Resources.NotFoundException e) {
                            Global.ShowLog("Can't find style. Error: " + e.getMessage());
                        }

                        // Suggestions start after 3 typed characters and come from the adapter and
                        // click listener held by SlideMenuViewController.
                        if (isPlaceSearch) {
                            try {
                                lbl_location_name.setThreshold(3);
                                lbl_location_name.setOnItemClickListener(SlideMenuViewController.mAutocompleteClickListener);
                                lbl_location_name.setAdapter(SlideMenuViewController.mPlaceArrayAdapter);
                            } catch (Exception e) {
                            }
                        }

                        try {
                            // Tilt gestures are off and scrolling is on; the map toolbar that
                            // would appear after a marker tap is switched off.
                            googleMap.setIndoorEnabled(true);
                            googleMap.getUiSettings().setAllGesturesEnabled(true);
                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                            googleMap.getUiSettings().setTiltGesturesEnabled(false);
                            googleMap.getUiSettings().setScrollGesturesEnabled(true);
                            googleMap.getUiSettings().isIndoorLevelPickerEnabled();

                            try {
                                // Without any location permission this asks for it and sets up the
                                // map without the location layer; once it is allowed, the map is
                                // set up again.
                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                                } else {
                                    googleMap.setMyLocationEnabled(true);
                                }
                            } catch (Exception e) {
                                Global.ShowLog("error-mylocation_button = " + e.getMessage());
                            }

                            try {
                                // The built-in location button is enabled separately; the map
                                // shows it only while the location layer is on.
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            } catch (Exception e) {
                                Global.ShowLog("error-mylocation_button2 = " + e.getMessage());
                            }

                            // Moves and restyles the location button and adds the map-type toggle.
                            // This needs the MapView's own child views, which exist once the map
                            // is ready.
                            ChangeLocationButtonPosition();

                            try {
                                // Takes over the location button. Returning true stops the map's
                                // own camera move. With GPS on it shows a cancelable loader,
                                // clears city_id, raises search_in_this_area and asks GetLocation
                                // for a fresh fix, which AddPinOnMainMap turns into a search. With
                                // GPS off it offers to open the location settings.
                                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                    @Override
                                    public boolean onMyLocationButtonClick() {
                                        SetInfoAlertAnimation(false);
                                        Global.ShowLog("onMyLocationButtonClick");
                                        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                                        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                        if (enabled) {
                                            try {
                                                customLoader = new ProgressLoaderViewController(getActivity(), Global.dialog_theme);
                                                customLoader.setCanceledOnTouchOutside(false);
                                                customLoader.setCancelable(true);
                                                customLoader.show();
                                            } catch (Exception e) {
                                            }
                                            layout_info.setVisibility(View.GONE);
                                            layout_page_indicator.setVisibility(View.GONE);
                                            lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                                            Global.heading_text = Global.keyValue(Global.mController, "nearby_you");
                                            SetDateRange();
                                            city_id = "";
                                            search_in_this_area = true;
                                            GetLocation();
                                        } else {
                                            OpenLocationSettings(true);
                                        }
                                        return true;
                                    }
                                });
                            } catch (Exception e) {
                            }

                            transformation = new RoundedCornersTransform(Global.dpToPx(11), Global.dpToPx(0));

                            try {
                                // Clears the overlay and shows the progress strip while the card
                                // views are built. An empty adapter is set first so that pages
                                // from the previous marker disappear at once. Returning true stops
                                // the map's default centring and info window.
                                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker marker) {
                                        SetInfoAlertAnimation(false);
                                        message_class = "";
                                        message_class_text = "";
                                        lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                                        layout_info.setVisibility(View.VISIBLE);
                                        layout_page_indicator.setVisibility(View.VISIBLE);
                                        layout_progress_info.setVisibility(View.VISIBLE);

                                        car_pager_views = new ArrayList<View>();
                                        car_pager_views_Empty = new ArrayList<View>();
                                        layout_page_indicator.removeAllViews();
                                        try {
                                            page_adapter = new MapPagerAdapter(new ArrayList<View>());
                                            pager.setAdapter(page_adapter);
                                        } catch (Exception e) {
                                        }

                                        try {
                                            String snippet = marker.getSnippet();
                                            Global.ShowLog("Snippet = " + snippet);
                                            // The snippet holds the group index in
                                            // Global.filter_items_maps written by ShowMarkers or
                                            // CustomMarkerHandler; for example, "2" selects the
                                            // third location group. The centre marker added by
                                            // AddPinOnMainMap has no snippet, so parsing throws
                                            // and the catch skips card building.
                                            marker_clicked_index = Integer.parseInt(snippet);
                                            array_index = 0;
                                            // Car pages are inflated on a worker thread, and
                                            // DelayHandler attaches them on the UI thread. The
                                            // Picasso into() call throws off the main thread, so
                                            // the catch retries on the main looper with that
                                            // card's own image view and index.
                                            Runnable r = new Runnable() {
                                                public void run() {
                                                    Global.ShowLog("cars = " + Global.filter_items_maps.get(marker_clicked_index).cars.size());
                                                    try {
                                                        String price_per = "", distance_per = "";
                                                        // Picks the price and mileage fields for the booking
                                                        // length returned by Global.days(): above 0 and
                                                        // under 7 is per day, 7 to under 30 is per week,
                                                        // anything else, including 0, is per month. For
                                                        // example, 3 days uses price_per_day, 10 uses
                                                        // price_per_week and 30 uses price_per_month.
                                                        if (Global.days() > 0 && Global.days() < 7) {
                                                            price_per = "price_per_day";
                                                            distance_per = "distance_per_day";
                                                        } else if (Global.days() >= 7 && Global.days() < 30) {
                                                            price_per = "price_per_week";
                                                            distance_per = "distance_per_week";
                                                        } else {
                                                            price_per = "price_per_month";
                                                            distance_per = "distance_per_month";
                                                        }

                                                        // In RTL builds the group's car list is reversed in
                                                        // place. The pager then opens on the last page (see
                                                        // DelayHandler), which now holds the car that came
                                                        // first.
                                                        String is_rtl = getString(R.string.is_rtl);
                                                        if (is_rtl.equalsIgnoreCase("yes")) {
                                                            Collections.reverse(Global.filter_items_maps.get(marker_clicked_index).cars);
                                                        }

                                                        String sar = Global.keyValue(getActivity(), "sar");
                                                        String perDay = Global.keyValue(getActivity(), "per_day");
                                                        // Lease listings always label the price per month
                                                        // and show the monthly mileage allowance, whatever
                                                        // the booking length.
                                                        if (Global.is_lease_able_listing) {
                                                            perDay = Global.keyValue(getActivity(), "per_month");
                                                            distance_per = "monthly_mileage_distance";
                                                        }

                                                        String km = " " + Global.keyValue(Global.mController, "kilometer");
                                                        int imagewigth2 = Global.dpToPx(110);
                                                        int image_height = Global.dpToPx(129);

                                                        // Builds one card per car in the group. The txt_*
                                                        // and img_* fields are reassigned for each card, so
                                                        // the listeners below find their car through the
                                                        // view tag rather than through those fields.
                                                        for (int i = 0; i < Global.filter_items_maps.get(marker_clicked_index).cars.size(); i++) {
                                                            View v = mInflater.inflate(R.layout.row_car, null);
                                                            final View vEmpty = mInflaterEmpty.inflate(R.layout.row_car, null);

                                                            array_index = i;
                                                            txt_car_model = (AutofitTextViewWithFont) v.findViewById(R.id.txt_car_model);
                                                            txt_car_year = (TextView) v.findViewById(R.id.txt_car_year);
                                                            txt_km_status = (TextView) v.findViewById(R.id.txt_km_status);
                                                            txt_price = (TextView) v.findViewById(R.id.txt_price);
                                                            txt_price_per = (TextView) v.findViewById(R.id.txt_price_per);
                                                            layout_actual_price = (RelativeLayout) v.findViewById(R.id.layout_actual_price);
                                                            txt_actual_price = (TextView) v.findViewById(R.id.txt_actual_price);
                                                            txt_rate_count = (TextView) v.findViewById(R.id.txt_rate_count);
                                                            txt_milage = (TextView) v.findViewById(R.id.txt_milage);
                                                            layout_item_click = (RelativeLayout) v.findViewById(R.id.layout_item_click);
                                                            img_car = (ImageView) v.findViewById(R.id.img_car);
                                                            img_vendor_class = (ImageView) v.findViewById(R.id.img_vendor_class);

                                                            txt_car_model.setMinTextSize(Global.minTextSize);
                                                            txt_car_model.setMaxTextSize(Global.maxTextSize);

                                                            // image code
                                                            img_car.setTag(i + "");
                                                            img_car.setOnClickListener(new View.OnClickListener() {
                                                                public void onClick(View view) {
                                                                    int index = Integer.parseInt(view.getTag().toString());
                                                                    try {
                                                                        message_class_text = Global.filter_items_maps.get(marker_clicked_index).cars.get(index).obj.getString("vendor_class_text");
                                                                        message_class = Global.filter_items_maps.get(marker_clicked_index).cars.get(index).vendor_class.toLowerCase();
                                                                        if (message_class.equalsIgnoreCase("a")) {
                                                                            lbl_info_message.setText(message_class_text);
                                                                            layout_info_alert.setBackgroundResource(R.drawable.bg_info_alert_class_a);
                                                                            layout_info_alert.setVisibility(View.VISIBLE);
                                                                            SetInfoAlertAnimation(true);
                                                                        } else if (message_class.equalsIgnoreCase("b")) {
                                                                            lbl_info_message.setText(message_class_text);
                                                                            layout_info_alert.setBackgroundResource(R.drawable.bg_info_alert_class_b);
                                                                            layout_info_alert.setVisibility(View.VISIBLE);
                                                                            SetInfoAlertAnimation(true);
                                                                        }
                                                                    } catch (Exception e) {
                                                                    }
                                                                }
                                                            });

                                                            final ImageView card_img = img_car;
                                                            final int card_index = i;
                                                            try {
                                                                Picasso.with(getActivity()).load(Global.filter_items_maps.get(marker_clicked_index).cars.get(i).thumb_image).transform(transformation).resize(imagewigth2, image_height).centerCrop().into(img_car);
                                                            } catch (Exception e) {
                                                                // retry the image load on the main thread
                                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            Picasso.with(getActivity()).load(Global.filter_items_maps.get(marker_clicked_index).cars.get(card_index).thumb_image).transform(transformation).resize(imagewigth2, image_height).centerCrop().into(card_img);
                                                                        } catch (Exception e1) {
                                                                        }
                                                                    }
                                                                });
                                                            }

                                                            try {
                                                                // The row area carries the same index tag and opens
                                                                // CarDetail with that car's JSON.
                                                                layout_item_click.setTag(i + "");
                                                                layout_item_click.setOnClickListener(new View.OnClickListener() {
                                                                    public void onClick(View view) {
                                                                        SetInfoAlertAnimation(false);
                                                                        Global.HideKeyBoard(getActivity(), view);
                                                                        int pos = Integer.parseInt(view.getTag().toString());
                                                                        CarDetail(Global.filter_items_maps.get(marker_clicked_index).cars.get(pos).obj);
                                                                    }
                                                                });
                                                            } catch (Exception e) {
                                                            }

                                                            // Texts and hints are cleared before filling, so a
                                                            // field with no data shows empty.
                                                            txt_car_model.setText("");
                                                            txt_car_year.setText("");
                                                            txt_km_status.setText("");
                                                            txt_price.setText("");
                                                            txt_price_per.setText("");
                                                            txt_actual_price.setText("");
                                                            txt_rate_count.setText("");
                                                            txt_milage.setText("");

                                                            txt_car_model.setHint("");
                                                            txt_car_year.setHint("");
                                                            txt_km_status.setHint("");
                                                            txt_price.setHint("");
                                                            txt_price_per.setHint("");
                                                            txt_actual_price.setHint("");

                                                            layout_actual_price.setVisibility(View.GONE);
                                                            img_vendor_class.setImageBitmap(null);
                                                            Global.SetView(getActivity(), txt_car_model, true);
                                                            Global.SetView(getActivity(), txt_car_year, true);
                                                            Global.SetView(getActivity(), txt_km_status, false);
                                                            Global.SetView(getActivity(), txt_price, true);
                                                            Global.SetView(getActivity(), txt_price_per, false);
                                                            Global.SetView(getActivity(), txt_actual_price, false);
                                                            Global.SetView(getActivity(), txt_rate_count, false);
                                                            Global.SetView(getActivity(), txt_milage, false);

                                                            txt_car_model.setText(Global.filter_items_maps.get(marker_clicked_index).cars.get(i).make_name + " " + Global.filter_items_maps.get(marker_clicked_index).cars.get(i).model_name);
                                                            txt_car_year.setText(Global.filter_items_maps.get(marker_clicked_index).cars.get(i).vehicle_year + " - " + Global.filter_items_maps.get(marker_clicked_index).cars.get(i).obj.optString("color_name"));

                                                            // Distance appears only when it is positive;
                                                            // ParseJson leaves it at 0 when GPS was off.
                                                            if (Global.filter_items_maps.get(marker_clicked_index).cars.get(i).distance_in_float > 0) {
                                                                txt_km_status.setText(Global.filter_items_maps.get(marker_clicked_index).cars.get(i).distance_in_float + "");
                                                            }

                                                            // price starts as price_per_day and is replaced by
                                                            // the field chosen above when the car JSON has it.
                                                            // In lease mode ParseJson stored the month's fee in
                                                            // price_per_day, so that fee is the value used when
                                                            // the JSON lacks the chosen field.
                                                            String price = Global.filter_items_maps.get(marker_clicked_index).cars.get(i).price_per_day;
                                                            try {
                                                                price = Global.filter_items_maps.get(marker_clicked_index).cars.get(i).obj.getString(price_per);
                                                            } catch (Exception e) {
                                                            }

                                                            // actual_price stays 0 when actual_price_per_day is
                                                            // absent or not an int, and the block is shown only
                                                            // for a nonzero value.
                                                            int actual_price = 0;
                                                            try {
                                                                actual_price = Global.filter_items_maps.get(marker_clicked_index).cars.get(i).obj.getInt("actual_price_per_day");
                                                                if (actual_price != 0) {
                                                                    layout_actual_price.setVisibility(View.VISIBLE);
                                                                }
                                                            } catch (Exception e) {
                                                            }

                                                            Global.SetHeaderText(actual_price + "", "", txt_actual_price);
                                                            Global.SetHeaderText(price + "\n", sar, txt_price);
                                                            txt_price_per.setText(perDay);

                                                            // Class "a" and class "b" each get their own badge
                                                            // and price-label background; any other class keeps
                                                            // the defaults, because the badge was cleared above.
                                                            message_class = Global.filter_items_maps.get(marker_clicked_index).cars.get(i).vendor_class.toLowerCase();
                                                            message_class_text = Global.filter_items_maps.get(marker_clicked_index).cars.get(i).obj.getString("vendor_class_text");
                                                            if (message_class.equalsIgnoreCase("a")) {
                                                                img_vendor_class.setImageResource(R.drawable.img_class_a);
                                                                txt_price_per.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_view_class_a));
                                                            } else if (message_class.equalsIgnoreCase("b")) {
                                                                img_vendor_class.setImageResource(R.drawable.img_class_b);
                                                                txt_price_per.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_view_class_b));
                                                            }

                                                            txt_rate_count.setText(Global.bigDecimalConvert(Global.filter_items_maps.get(marker_clicked_index).cars.get(i).vehicle_rating, 1));

                                                            try {
                                                                // The mileage allowance is rounded to 0 decimals by
                                                                // Global.bigDecimalConvert and followed by the
                                                                // localized kilometre word; if the field is missing
                                                                // the label stays empty.
                                                                String km_temp = Global.bigDecimalConvert(Global.filter_items_maps.get(marker_clicked_index).cars.get(i).obj.getString(distance_per), 0);
                                                                txt_milage.setText(km_temp + km);
                                                            } catch (Exception e) {
                                                            }

                                                            Global.ShowLog("position = " + array_index);
                                                            car_pager_views_Empty.add(vEmpty);
                                                            car_pager_views.add(v);
                                                        }
                                                    } catch (Exception e) {
                                                        Global.ShowLog("position-error = " + e.getMessage());
                                                    }

                                                    // Sent even after a failure part-way through, so
                                                    // DelayHandler still hides the progress strip and
                                                    // shows whatever cards were built.
                                                    Message msg = new Message();
                                                    msg.what = 1;
                                                    DelayHandler.sendMessage(msg);
                                                }
                                            };

                                            Thread thread = new Thread(null, r, "thread");
                                            thread.start();
                                        } catch (Exception e) {
                                        }

                                        return true;
                                    }
                                });
                            } catch (Exception e) {
                            }

                            // A tap on empty map closes the cards, the dot strip, the search label
                            // and the banner.
                            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                @Override
                                public void onMapClick(LatLng latLng) {
                                    try {
                                        layout_info.setVisibility(View.GONE);
                                        layout_page_indicator.setVisibility(View.GONE);
                                        lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                                        SetInfoAlertAnimation(false);
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            // Every camera move closes the overlay. Only moves the user starts by
                            // gesture set is_first_time_load, which lets onCameraIdle show the
                            // search-in-this-area label.
                            googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                                @Override
                                public void onCameraMoveStarted(int ev) {
                                    try {
                                        SetInfoAlertAnimation(false);
                                        if (ev == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                                            Global.is_first_time_load = true;
                                        }

                                        layout_info.setVisibility(View.GONE);
                                        layout_page_indicator.setVisibility(View.GONE);
                                        lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            // Once the user has dragged the map at least once, the camera stopping
                            // shows the search-in-this-area label unless the car cards are open.
                            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                                @Override
                                public void onCameraIdle() {
                                    try {
                                        SetInfoAlertAnimation(false);
                                        if (Global.is_first_time_load) {
                                            if (layout_info.getVisibility() == View.VISIBLE) {
                                                lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                                            } else {
                                                lbl_search_in_this_area.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }

                        /* get all pre filtered data */
                        try {
                            // Pre-filter data is requested only when Global.get_pre_filter_data is
                            // empty or "null"; otherwise the car types are drawn from the cache at
                            // once. Both paths reach DrawCarTypes, which starts the booking check
                            // and leads to the first search.
                            if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
                                if (Global.get_pre_filter_data.equalsIgnoreCase("") || Global.get_pre_filter_data.equalsIgnoreCase("null")) {
                                    get_pre_filter_data();
                                } else {
                                    layout_leaseable_parent.setVisibility(View.VISIBLE);
                                    DrawCarTypes();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                try {
                    if (Global.controllerName.equalsIgnoreCase("MapFragment") && isPlaceSearch) {
                        Global.mController.InsideOnCreateView();
                    }
                } catch (Exception e) {
                }

                super.handleMessage(msg);
            }
        }
    };

    /**
     * Page the pager opens on: 0, or the last page in RTL builds.
     */
    int page_position = 0;
    /**
     * Runs on the UI thread after the marker-click worker has inflated the cards. It attaches them
     * through a new MapPagerAdapter, opens the pager at page_position, wires the dot indicator,
     * then shows the card overlay and hides the progress strip.
     */
    public Handler DelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Global.ShowLog("car_pager_views-count = " + car_pager_views.size());

                try {
                    String is_rtl = getString(R.string.is_rtl);
                    page_adapter = new MapPagerAdapter(car_pager_views);
                    pager.setAdapter(page_adapter);
                    page_position = 0;
                    if (is_rtl.equalsIgnoreCase("yes")) {
                        // In RTL the pager opens at the last card, which after the reversal in the
                        // worker is the group's first car.
                        page_position = Global.filter_items_maps.get(marker_clicked_index).cars.size() - 1;
                    }
                    pager.setCurrentItem(page_position, true);
                } catch (Exception e) {
                }

                try {
                    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            String is_rtl = getString(R.string.is_rtl);
                            if (is_rtl.equalsIgnoreCase("yes")) {
                                // In RTL the pager positions run opposite to the dot order, so
                                // position p maps to size − 1 − p; with 4 cards, page 3 lights dot
                                // 0.
                                position = car_pager_views.size() - 1 - position;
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
                } catch (Exception e) {
                }

                // The first dot is lit at the start; in RTL the pager opens at the last page,
                // which the mapping above also places on dot 0.
                UpdatePageIndicator(0);

                // message_class and message_class_text still hold the values of the last card the
                // worker built, so the banner shows that car's class.
                try {
                    if (message_class.equalsIgnoreCase("a")) {
                        lbl_info_message.setText(message_class_text);
                        layout_info_alert.setBackgroundResource(R.drawable.bg_info_alert_class_a);
                        layout_info_alert.setVisibility(View.VISIBLE);
                        SetInfoAlertAnimation(true);
                    } else if (message_class.equalsIgnoreCase("b")) {
                        lbl_info_message.setText(message_class_text);
                        layout_info_alert.setBackgroundResource(R.drawable.bg_info_alert_class_b);
                        layout_info_alert.setVisibility(View.VISIBLE);
                        SetInfoAlertAnimation(true);
                    }

                    lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                    layout_info.setVisibility(View.VISIBLE);
                    layout_page_indicator.setVisibility(View.VISIBLE);
                    layout_progress_info.setVisibility(View.GONE);

                    // The sideways nudge plays only for groups with more than one car, to the left
                    // for English and to the right for any other language.
                    if (is_row_animation && Global.filter_items_maps.get(marker_clicked_index).count > 1) {
                        if (Global.app_language.equalsIgnoreCase("en")) {
                            AnimationEN();
                        } else {
                            AnimationAR();
                        }
                    }
                } catch (Exception e) {
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * UI-thread end of GetLocationName. It shows the address, moves focus to the sub-address
     * field, then runs FilterData once for whichever trigger is pending, execute_once being
     * checked first. Without positive coordinates no search starts.
     */
    public Handler ResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    lbl_location_name.setText(locationName);
                    txt_sub_address.requestFocus();
                    if (Global.currentlat > 0 && Global.currentlng > 0) {
                        if (execute_once) {
                            execute_once = false;
                            Global.temp_currentlat = Global.currentlat;
                            Global.temp_currentlng = Global.currentlng;
                            Global.filter_type_ids = new JSONArray();
                            FilterData();
                        } else if (search_in_this_area) {
                            search_in_this_area = false;
                            FilterData();
                        }
                    }
                } catch (Exception e) {
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Asks the server for the user's bookings, caches user_info and cancellation_reasons, and
     * looks for a booking that needs feedback. Each response path, including a parse failure, ends
     * in CheckService, so the map search still runs.
     */
    public void get_my_bookings() {
        mCallbackBooking = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String response) {
                Global.my_bookings = new ArrayList<>();
                try {
                    JSONObject responseData = new JSONObject(response);
                    WebService.message = responseData.getString("message");
                    WebService.response = responseData.getString("response");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        JSONObject data = responseData.getJSONObject("data");

                        try {
                            String profile_data = data.getString("user_info");
                            Global.StoreFileToAppCache(getActivity(), profile_data, "profile_data");
                            Global.UpdateProfileView(getActivity());
                        } catch (Exception e) {
                        }

                        String cancellation_reasons = data.getString("cancellation_reasons");
                        Global.StoreFileToAppCache(getActivity(), cancellation_reasons, "cancellation_reasons");
                        JSONArray array = data.getJSONArray("my_bookings");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            Global.ShowLog("job = " + obj.toString());

                            myBookingArray info = new myBookingArray();
                            info.booking_id = obj.getString("booking_id");
                            info.booking_status = obj.getString("booking_status");
                            info.booking_status_code = obj.getString("booking_status_code");
                            info.make_name = obj.getString("make_name");
                            info.model_name = obj.getString("model_name");
                            info.vehicle_year = obj.getString("vehicle_year");
                            info.color_name = obj.getString("color_name");
                            info.trip_count = obj.getString("trip_count");
                            info.vehicle_rating = obj.getString("vehicle_rating");
                            info.formatted_delivery_start_date = obj.getString("formatted_delivery_start_date");
                            info.formatted_delivery_end_date = obj.getString("formatted_delivery_end_date");
                            info.formatted_booking_id = obj.getString("formatted_booking_id");
                            info.rent_per_day = obj.getString("rent_per_day");
                            info.rent_key = obj.getString("rent_key");
                            info.thumb_image = obj.getString("thumb_image");

                            info.obj = obj;
                            Global.my_bookings.add(info);
                        }
                    }
                } catch (Exception e) {
                    Global.ShowLog("service-error = " + e.getMessage());
                }

                Global.ShowLog("total bookings = " + Global.my_bookings.size());
                if (Global.my_bookings.size() == 0) {
                    Global.StoreFileToAppCache(getActivity(), "0", "check_booking");
                    CheckService();
                } else {
                    try {
                        isCorrect = false;
                        for (int i = 0; i < Global.my_bookings.size(); i++) {
                            // A booking qualifies when booking_status_code is "4" and its car,
                            // host and service ratings are all 0: ratings (0, 0, 0) qualify, (5,
                            // 0, 0) do not. The first match is kept in
                            // Global.selected_booking_json.
                            if (Global.my_bookings.get(i).booking_status_code.equalsIgnoreCase("4")) {
                                Global.selected_booking_json = Global.my_bookings.get(i).obj;
                                int user_rating = Global.selected_booking_json.getInt("car_rating");
                                int host_rating = Global.selected_booking_json.getInt("host_rating");
                                int servie_rating = Global.selected_booking_json.getInt("service_rating");
                                if (user_rating == 0 && host_rating == 0 && servie_rating == 0) {
                                    isCorrect = true;
                                    break;
                                }
                            }
                        }

                        Global.ShowLog("isCorrect = " + isCorrect);
                        // With no qualifying booking the check_booking cache flag is set to "0",
                        // so DrawCarTypes goes straight to CheckService next time.
                        if (!isCorrect) {
                            Global.StoreFileToAppCache(getActivity(), "0", "check_booking");
                        }

                        CheckService();
                    } catch (Exception e) {
                        Global.ShowLog("error = " + e.getMessage());
                        CheckService();
                    }
                }

            }
        };

        // Sent only while this screen is active and the device is online; otherwise no callback
        // arrives and CheckService is not reached from this method.
        if (Global.controllerName.equalsIgnoreCase("MapFragment") && Global.CheckInternetConnectivity(getActivity())) {
            try {
                JSONObject MainObj = new JSONObject();
                MainObj.put("action", "get_my_bookings");
                MainObj.put("language_id", Global.language_id);
                MainObj.put("default_language_id", Global.default_language_id);
                MainObj.put("user_id", Global.user_id);
                mWebService = new WebService(getActivity(), MainObj.toString(), mCallbackBooking, false, null, true, false);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Chooses how the first search gets a position. Without a city_id and with GPS on, it asks for
     * a fix. With GPS off, it shows the GPS banner when the home_screen_show_alert cache flag is
     * "1" (then sets it to "0") and carries on with the stored coordinates. With a city_id it goes
     * straight to executrService.
     */
    public void CheckService() {
        Global.ShowLog("CheckService-city_id = " + city_id);
        if (city_id.equalsIgnoreCase("")) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabled) {
                GetLocation();
            } else {
                if (Global.ReadFileFromAppCache(getActivity(), "home_screen_show_alert").equalsIgnoreCase("1")) {
                    Global.StoreFileToAppCache(getActivity(), "0", "home_screen_show_alert");
                    ShowLocationAlert();
                }

                executrService();
            }
        } else {
            executrService();
        }
    }

    /**
     * With positive coordinates it only redraws: pins through AddPinOnMainMap with isDrawPins
     * raised in map mode, or a new adapter in list mode. Otherwise it falls back to fixed
     * coordinates, centres the camera there and, when execute_once is still set, starts a search
     * either by picking the first car type or directly.
     */
    public void executrService() {
        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            if (Global.currentlat > 0 && Global.currentlng > 0) {
                Global.ShowLog("INIT-MAP-if-lat = " + Global.currentlat + " , lng = " + Global.currentlng);
                Global.ShowLog("orignal = " + Global.filter_items.size());
                if (txt_grid.getTag().toString().equalsIgnoreCase("map")) {
                    isDrawPins = true;
                    AddPinOnMainMap(Global.mController, true);
                } else {
                    adapter = new CarsAdapter(Global.mController, Global.filter_items);
                    list_cars.setAdapter(adapter);
                }
            } else {
                Global.ShowLog("INIT-MAP-else-lat = " + Global.currentlat + " , lng = " + Global.currentlng);
                // Fixed fallback position used when no positive coordinates are known; the check
                // on the next lines then passes.
                Global.currentlat = 21.543486;
                Global.currentlng = 39.172989;
                AddPinOnMainMap(Global.mController, true);
                if (Global.currentlat > 0 && Global.currentlng > 0 && execute_once) {
                    execute_once = false;
                    Global.temp_currentlat = Global.currentlat;
                    Global.temp_currentlng = Global.currentlng;
                    Global.filter_type_ids = new JSONArray();
                    if(Global.car_types.size() > 0) {
                        CarTypeClick(0);
                    } else {
                        FilterData();
                    }
                }
            }

            Global.ShowLog("lat = " + Global.currentlat + " , lng = " + Global.currentlng);
        }
    }

    /**
     * Slides the card row 200 px to the left over 300 ms and back over another 300 ms, to hint
     * that more cards lie to the side. With fillAfter false the row ends where it started.
     * AnimationAR does the same to the right.
     */
    private void AnimationEN() {
        TranslateAnimation animationX = new TranslateAnimation(0, -200, 0, 0);
        animationX.setDuration(300);
        animationX.setFillAfter(false);
        animationX.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    layout_info.getAnimation().cancel();
                } catch (Exception e) {
                }
                lbl_search_in_this_area.setVisibility(View.INVISIBLE);

                TranslateAnimation animationX1 = new TranslateAnimation(-200, 0, 0, 0);
                animationX1.setDuration(300);
                animationX1.setFillAfter(false);
                animationX1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            layout_info.getAnimation().cancel();
                        } catch (Exception e) {
                        }
                        lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                layout_info.startAnimation(animationX1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        layout_info.startAnimation(animationX);
    }

    private void AnimationAR() {
        TranslateAnimation animationX = new TranslateAnimation(0, 200, 0, 0);
        animationX.setDuration(300);
        animationX.setFillAfter(false);
        animationX.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    layout_info.getAnimation().cancel();
                } catch (Exception e) {
                }
                lbl_search_in_this_area.setVisibility(View.INVISIBLE);

                TranslateAnimation animationX1 = new TranslateAnimation(200, 0, 0, 0);
                animationX1.setDuration(300);
                animationX1.setFillAfter(false);
                animationX1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            layout_info.getAnimation().cancel();
                        } catch (Exception e) {
                        }
                        lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                layout_info.startAnimation(animationX1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        layout_info.startAnimation(animationX);
    }

    /**
     * Reaches into the MapView's own child views to restyle the view held as locationButton, then
     * adds a map-type toggle to layout_main_map. Any failure, such as a lookup returning null, is
     * logged and leaves the defaults in place.
     */
    public void ChangeLocationButtonPosition() {
        try {
            int margin = Global.dpToPx(10);
            int position = Global.dpToPx(50);
            int footer_height = Global.dpToPx(185) + (int) getActivity().getResources().getDimension(R.dimen.bottom_navigation_bar_padding);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(position, position);
            final View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            ((ImageView) locationButton).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ImageView) locationButton).setImageResource(R.drawable.btn_location);
            rlp.width = position;
            rlp.height = position;
            // addRule with 0 removes a rule and -1 (RelativeLayout.TRUE) sets it, so the button
            // drops its top and centre anchors and is pinned to the bottom.
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

            // The location button sits above the map-type toggle. Its bottom margin is the footer
            // height plus position / 0.95; with position at 150 px that adds about 157 px, a
            // little more than the toggle's own 150 px height.
            rlp.setMargins(margin, margin, margin, (int) (footer_height + position / 0.95F));

            // For English both controls go to the right edge; for any other language, to the left.
            if (Global.app_language.equalsIgnoreCase("en")) {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            } else {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            }

            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            params.setMargins(margin, margin, margin, footer_height);

            final ImageView btnMapType = new ImageView(getActivity());
            btnMapType.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btnMapType.setImageResource(R.drawable.btn_map_type);
            btnMapType.setLayoutParams(params);
            // Starts in normal mode to match the toggle's first tag, "map"; each tap switches tag,
            // icon and map type between normal and satellite.
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            btnMapType.setTag("map");
            btnMapType.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String mapTag = v.getTag().toString();
                    ImageView img = (ImageView) v;
                    SetInfoAlertAnimation(false);

                    if (mapTag.equalsIgnoreCase("map")) {
                        v.setTag("setlite");
                        img.setImageResource(R.drawable.btn_map_type_open);
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    } else {
                        v.setTag("map");
                        img.setImageResource(R.drawable.btn_map_type);
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
            });
            layout_main_map.addView(btnMapType);
        } catch (Exception e) {
            Global.ShowLog("ChangeLocationButtonPosition-error = " + e.getMessage());
        }
    }

    /**
     * Listener of the single pending fix request. StopLocationListner removes whichever listener
     * this field holds, so each GetLocation call replaces the reference.
     */
    public LocationListener locationListner;
    public LocationManager locationManager;

    /**
     * Requests one fix on the main looper. Any status or provider change also removes the
     * listener, so at most one callback does work. Without a location permission it shows the
     * results for the default place, as with GPS off.
     */
    public void GetLocation() {
        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            Global.ShowLog("GetLocation");
            // city_id is cleared so that the search after the fix goes by coordinates.
            city_id = "";
            locationListner = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    // A fix becomes both the search centre and the user position that ParseJson
                    // measures distances from. AddPinOnMainMap with only_move_camera false then
                    // decides which search to start.
                    Global.currentlng = location.getLongitude();
                    Global.currentlat = location.getLatitude();
                    Global.user_longitude = Global.currentlng;
                    Global.user_latitite = Global.currentlat;
                    AddPinOnMainMap(Global.mController, false);
                    StopLocationListner();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    StopLocationListner();
                }

                @Override
                public void onProviderEnabled(String provider) {
                    StopLocationListner();
                }

                @Override
                public void onProviderDisabled(String provider) {
                    StopLocationListner();
                }
            };

            locationManager = (LocationManager) Global.mController.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // The criteria ask for a provider with fine accuracy that also reports speed and
            // bearing; requestSingleUpdate picks the provider from them.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setSpeedRequired(true);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setBearingRequired(true);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            if (ActivityCompat.checkSelfPermission(Global.mController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Global.mController, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                executrService();
                return;
            }

            locationManager.requestSingleUpdate(criteria, locationListner, Looper.getMainLooper());
        }
    }

    /**
     * removeUpdates is called only while a location permission is held, as with the request.
     * Failures, such as the manager or listener not having been set, are swallowed.
     */
    public void StopLocationListner() {
        try {
            if (ActivityCompat.checkSelfPermission(Global.mController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Global.mController, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            locationManager.removeUpdates(locationListner);
        } catch (Exception e) {
        }
    }

    /**
     * Centres the map on the current coordinates at Global.zoom with an invisible marker, clears
     * the overlays, then does one of three things: draws pins if isDrawPins was raised, stops if
     * only_move_camera is true, or otherwise starts the first search after a location fix.
     * googleMap.clear() also removes any earlier pins.
     */
    public void AddPinOnMainMap(Context mContext, boolean only_move_camera) {
        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            locationManager = (LocationManager) Global.mController.getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Global.ShowLog("AddPinOnMainMap-enabled = " + enabled + " , user_latitite = " + Global.user_latitite + " , user_longitude = " + Global.user_longitude);

            layout_main.setVisibility(View.VISIBLE);
            try {
                if (Global.currentlat > 0 && Global.currentlng > 0 && googleMap != null) {
                    googleMap.clear();
                    LatLng center = new LatLng(Global.currentlat, Global.currentlng);
                    // The transparent icon gives the centre a marker with no visible pin; it has
                    // no snippet, so the marker-click handler builds no cards for it.
                    googleMap.addMarker(new MarkerOptions().position(center).icon(BitmapDescriptorFactory.fromResource(R.drawable.img_transparent)));
                    MapMove(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(center).zoom(Global.zoom).build()));
                }
            } catch (Exception e) {
                Global.ShowLog("AddPinOnMainMap-error = " + e.getMessage());
            }

            SetInfoAlertAnimation(false);
            layout_info.setVisibility(View.GONE);
            layout_page_indicator.setVisibility(View.GONE);
            layout_info_alert.setVisibility(View.INVISIBLE);
            lbl_search_in_this_area.setVisibility(View.INVISIBLE);
            Global.ShowLog("AddPinOnMainMap-only_move_camera = " + only_move_camera + " , isDrawPins = " + isDrawPins);
            if (isDrawPins) {
                isDrawPins = false;
                // Requires customLoader to be set already, since dismiss is called here outside
                // any try.
                customLoader.dismiss();
                customLoader.hide();
                ShowMarkers();
            } else if (!only_move_camera) {
                Global.ShowLog("AddPinOnMainMap-user_latitite = " + Global.user_latitite + " , user_longitude = " + Global.user_longitude);
                Global.ShowLog("AddPinOnMainMap-city_id = " + city_id);
                Global.ShowLog("AddPinOnMainMap-Global.isClearFilters = " + Global.isClearFilters);
                Global.ShowLog("AddPinOnMainMap-Global.car_types.size() = " + Global.car_types.size());
                // A search starts from this path only when no city is chosen.
                if (city_id.equalsIgnoreCase("")) {
                    locationManager = (LocationManager) Global.mController.getSystemService(Context.LOCATION_SERVICE);
                    enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    Global.ShowLog("AddPinOnMainMap-enabled = " + enabled);
                    if (enabled) {
                        // With GPS on but no user fix yet (both values 0), it asks for one; the
                        // fix calls back into this method.
                        if (Global.user_latitite != 0 && Global.user_longitude != 0) {
                            // The user's coordinates become the search centre when either value is
                            // positive.
                            if (Global.user_latitite > 0 || Global.user_longitude > 0) {
                                Global.currentlat = Global.user_latitite;
                                Global.currentlng = Global.user_longitude;
                            }

                            // isClearFilters is cleared if it was set. The
                            // load_first_type_automatically cache flag then decides, one time
                            // only, whether the first car type is selected (which runs FilterData
                            // itself) or FilterData runs with the current filters.
                            if (Global.isClearFilters) {
                                Global.isClearFilters = false;
                                if (Global.ReadFileFromAppCache(Global.mController, "load_first_type_automatically").equalsIgnoreCase("1")) {
                                    Global.StoreFileToAppCache(Global.mController, "0", "load_first_type_automatically");
                                    if (Global.car_types.size() > 0) {
                                        CarTypeClick(0);
                                    } else {
                                        FilterData();
                                    }
                                } else {
                                    FilterData();
                                }
                            } else {
                                if (Global.ReadFileFromAppCache(Global.mController, "load_first_type_automatically").equalsIgnoreCase("1")) {
                                    Global.StoreFileToAppCache(Global.mController, "0", "load_first_type_automatically");
                                    if (Global.car_types.size() > 0) {
                                        CarTypeClick(0);
                                    } else {
                                        FilterData();
                                    }
                                } else {
                                    FilterData();
                                }
                            }
                        } else {
                            GetLocation();
                        }
                    } else {
                        if (Global.user_latitite > 0 || Global.user_longitude > 0) {
                            Global.currentlat = Global.user_latitite;
                            Global.currentlng = Global.user_longitude;
                        }

                        // With GPS off and filters cleared, every car-type icon is reset to its
                        // normal image before the search.
                        if (Global.isClearFilters) {
                            Global.isClearFilters = false;
                            int photo_width = imagewigth;
                            for (int i = 0; i < Global.car_types.size(); i++) {
                                Picasso.with(Global.mController).load(Global.car_types.get(i).app_type_image).resize(photo_width, photo_width).centerInside().into(Global.car_types.get(i).img_logo);
                            }

                            if (Global.ReadFileFromAppCache(Global.mController, "load_first_type_automatically").equalsIgnoreCase("1")) {
                                Global.StoreFileToAppCache(Global.mController, "0", "load_first_type_automatically");
                                if (Global.car_types.size() > 0) {
                                    CarTypeClick(0);
                                } else {
                                    FilterData();
                                }
                            } else {
                                FilterData();
                            }
                        } else {
                            if (Global.ReadFileFromAppCache(Global.mController, "load_first_type_automatically").equalsIgnoreCase("1")) {
                                Global.StoreFileToAppCache(Global.mController, "0", "load_first_type_automatically");
                                if (Global.car_types.size() > 0) {
                                    CarTypeClick(0);
                                } else {
                                    FilterData();
                                }
                            } else {
                                FilterData();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Points to the latest geocoding worker; each GetLocationName call replaces both references.
     */
    public Runnable locationRunnable = null;
    public Thread th = null;

    /**
     * Reverse-geocodes the current coordinates on a worker thread, because Geocoder does blocking
     * network work. It posts what == 1 to ResponseHandler even after an IOException, so the
     * pending search still starts, with an empty address in that case.
     */
    public void GetLocationName(final Context mContext) {
        locationRunnable = null;
        th = null;
        locationName = "";
        locationRunnable = new Runnable() {
            public void run() {
                try {
                    geocoder = new Geocoder(mContext, Locale.getDefault());
                    addresses = geocoder.getFromLocation(new Double(Global.currentlat), new Double(Global.currentlng), 1);
                    if (addresses.size() > 0) {
                        String address = addresses.get(0).getAddressLine(0);
                        String city = addresses.get(0).getLocality();
                        try {
                            // The city is appended as ", city" only when present, so address line
                            // A with locality B gives "A, B", and A with no locality gives "A".
                            if (city.isEmpty() || city.contains("null")) {
                                city = "";
                            } else {
                                city = ", " + city;
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (address.contains("null")) {
                                address = "";
                            }
                        } catch (Exception e) {
                        }

                        locationName = address + city;
                    } else {
                        locationName = "";
                    }

                    try {
                        if (locationName.contains("")) {
                            locationName = locationName.replace("null", "");
                        }
                    } catch (Exception e) {
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Message msg = new Message();
                msg.what = 1;
                ResponseHandler.sendMessage(msg);
            }
        };

        th = new Thread(null, locationRunnable, "thread");
        th.start();
    }

    /**
     * Fetches the lookup lists used by the filters and stores each under its own cache key. The
     * whole data object is kept in Global.get_pre_filter_data, so MyHandler skips this request
     * next time. Whether or not the call succeeded, the callback shows the lease bar and runs
     * DrawCarTypes, which reads car_types from the cache.
     */
    public void get_pre_filter_data() {
        Global.ShowLog("mapfragment-get_pre_filter_data = " + Global.device_back_tag);
        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            mCallback = new WebService.myCallback() {
                @Override
                public void onServiceResponse(String response) {
                    Global.ShowLog("mapfragment-get_pre_filter_data-onServiceResponse = " + Global.device_back_tag);
                    try {
                        JSONObject responseData = new JSONObject(response);
                        WebService.response = responseData.getString("response");
                        WebService.message = responseData.getString("message");
                        if (WebService.response.equalsIgnoreCase("success")) {
                            JSONObject data = responseData.getJSONObject("data");

                            Global.get_pre_filter_data = data.toString();
                            Global.StoreFileToAppCache(getActivity(), data.getString("car_types"), "car_types");
                            Global.StoreFileToAppCache(getActivity(), data.getString("car_years"), "car_years");
                            Global.StoreFileToAppCache(getActivity(), data.getString("cities_list"), "cities_list");
                            Global.StoreFileToAppCache(getActivity(), data.getString("make_list"), "make_list");
                            Global.StoreFileToAppCache(getActivity(), data.getString("price_ranges"), "price_ranges");
                            try {
                                // A reply without leasing_months still writes that cache key, so
                                // DrawLeasingMonths does not read an earlier list.
                                Global.StoreFileToAppCache(getActivity(), data.getString("leasing_months"), "leasing_months");
                            } catch (Exception e) {
                                Global.StoreFileToAppCache(getActivity(), "", "leasing_months");
                            }
                        } else {
                            String message = Global.keyValue(getActivity(), WebService.message);
                            Global.ShowAlertMessage(getActivity(), message);
                        }
                    } catch (Exception e) {
                    }
                    layout_leaseable_parent.setVisibility(View.VISIBLE);
                    DrawCarTypes();
                }
            };

            try {
                JSONObject MainObj = new JSONObject();
                MainObj.put("action", "get_pre_filter_data");
                MainObj.put("language_id", Global.language_id);
                MainObj.put("default_language_id", Global.default_language_id);
                mWebService = new WebService(getActivity(), MainObj.toString(), mCallback, false, null, true, false);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Rebuilds Global.car_types from the cached car_types JSON and adds one tappable tile per
     * type, storing each tile's views in its entry so that CarTypeClick can restyle them. It then
     * scrolls the strip to its start edge, plays the arrow hint, shows a loader and starts either
     * the booking check or CheckService, a chain that leads to the first search.
     */
    public void DrawCarTypes() {
        Global.ShowLog("DrawCarTypes");
        // Applies the app locale again before building the localized tiles.
        UpdateResources(new Locale(Global.app_language));

        layout_car_types.removeAllViews();
        Global.car_types = new ArrayList<mapCarTypesArray>();
        try {
            String car_types = Global.ReadFileFromAppCache(getActivity(), "car_types");
            JSONArray carTypes = new JSONArray(car_types);
            for (int i = 0; i < carTypes.length(); i++) {
                JSONObject innerObj = carTypes.getJSONObject(i);
                mapCarTypesArray data = new mapCarTypesArray();
                data.type_id = innerObj.getString("type_id");
                data.type_title = innerObj.getString("type_title");
                data.app_type_image = innerObj.getString("app_type_image");
                data.app_hover_image = innerObj.getString("app_hover_image");
                data.obj = innerObj;

                data.img_logo = null;
                data.txt_car_type = null;
                data.main_layout = null;
                Global.car_types.add(data);
            }
        } catch (Exception e) {
            Global.ShowLog("CarTypeClick-error = " + e.getMessage());
        }

        int margin = Global.dpToPx(5);
        // A single LayoutParams object, 95 by 80 dp with 5 dp side margins, is shared by all
        // tiles.
        RelativeLayout.LayoutParams main_params = new RelativeLayout.LayoutParams(Global.dpToPx(95), Global.dpToPx(80));
        main_params.leftMargin = margin;
        main_params.rightMargin = margin;

        for (int i = 0; i < Global.car_types.size(); i++) {
            View v = mInflater.inflate(R.layout.item_map_car_type, null);
            RelativeLayout layout_car_type_main = (RelativeLayout) v.findViewById(R.id.layout_car_type_main);
            ImageView img_car_logo = (ImageView) v.findViewById(R.id.img_car_logo);

            AutofitTextViewWithFont txt_car_type = (AutofitTextViewWithFont) v.findViewById(R.id.txt_car_type);
            layout_car_type_main.setLayoutParams(main_params);

            Global.SetView(getActivity(), txt_car_type, false);
            txt_car_type.setMinTextSize(Global.minTextSize);
            txt_car_type.setMaxTextSize(Global.maxTextSize);
            txt_car_type.setText(Global.car_types.get(i).type_title);
            Picasso.with(getActivity()).load(Global.car_types.get(i).app_type_image).resize(imagewigth, imagewigth).centerInside().into(img_car_logo);

            // Touching an icon stops the arrow hint before the tap is handled; returning false
            // lets the click listener still fire.
            img_car_logo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        StopAnimation();
                    }
                    return false;
                }
            });

            img_car_logo.setTag(i + "");
            img_car_logo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Global.HideKeyBoard(getActivity(), view);
                    SetInfoAlertAnimation(false);

                    if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
                        try {
                            customLoader = new ProgressLoaderViewController(getActivity(), Global.dialog_theme);
                            customLoader.setCanceledOnTouchOutside(false);
                            customLoader.setCancelable(true);
                            customLoader.show();
                        } catch (Exception e) {
                        }

                        int pos = Integer.parseInt(view.getTag().toString());
                        CarTypeClick(pos);
                    }
                }
            });

            txt_car_type.setTag(i + "");
            txt_car_type.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Global.HideKeyBoard(getActivity(), view);
                    SetInfoAlertAnimation(false);
                    if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
                        StopAnimation();

                        try {
                            customLoader = new ProgressLoaderViewController(getActivity(), Global.dialog_theme);
                            customLoader.setCanceledOnTouchOutside(false);
                            customLoader.setCancelable(true);
                            customLoader.show();
                        } catch (Exception e) {
                        }

                        int pos = Integer.parseInt(view.getTag().toString());
                        CarTypeClick(pos);
                    }
                }
            });

            Global.car_types.get(i).img_logo = img_car_logo;
            Global.car_types.get(i).txt_car_type = txt_car_type;
            Global.car_types.get(i).main_layout = layout_car_type_main;

            layout_car_types.addView(v);
        }

        // After layout, scrolls the strip to its right end in RTL builds and to its left end
        // otherwise; post delays the scroll until the children have been measured.
        String is_rtl = getString(R.string.is_rtl);
        try {
            if (is_rtl.equalsIgnoreCase("yes")) {
                bottom_scroller.post(new Runnable() {
                    @Override
                    public void run() {
                        bottom_scroller.fullScroll(ScrollView.FOCUS_RIGHT);
                    }
                });
            } else {
                bottom_scroller.post(new Runnable() {
                    @Override
                    public void run() {
                        bottom_scroller.fullScroll(ScrollView.FOCUS_LEFT);
                    }
                });
            }
        } catch (Exception e) {
            Global.ShowLog("error-postscroll = " + e.getMessage());
        }

        StartAnimation();
        try {
            customLoader = new ProgressLoaderViewController(getActivity(), Global.dialog_theme);
            customLoader.setCanceledOnTouchOutside(false);
            customLoader.setCancelable(true);
            customLoader.show();
        } catch (Exception e) {
        }

        // check_booking "1" with a logged-in user triggers get_my_bookings, which calls
        // CheckService when it is done; with no user id, or with the flag off, CheckService runs
        // directly.
        String check_booking = Global.ReadFileFromAppCache(getActivity(), "check_booking");
        Global.ShowLog("check_booking = " + check_booking);
        if (check_booking.equalsIgnoreCase("1")) {
            Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
            if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
                CheckService();
            } else {
                get_my_bookings();
            }
        } else {
            CheckService();
        }
    }

    /**
     * Selects car type j. Every tile is reset to its normal icon, default text colour and white
     * background, then j is highlighted in blue with its hover icon. With isUseService true it
     * filters by that one type, resets the make, model and year labels and calls FilterData; with
     * it false it only highlights and sets isUseService back to true. An index outside car_types,
     * or tiles not yet built, makes the catch log and nothing is sent.
     */
    public void CarTypeClick(int j) {
        Global.car_type_index = j;

        try {
            for (int i = 0; i < Global.car_types.size(); i++) {
                Picasso.with(Global.mController).load(Global.car_types.get(i).app_type_image).resize(imagewigth, imagewigth).centerInside().into(Global.car_types.get(i).img_logo);
                Global.car_types.get(i).txt_car_type.setTextColor(getActivity().getResources().getColor(R.color.textcolor_default));
                Global.car_types.get(i).main_layout.setBackgroundResource(R.drawable.button_class_rounded_white);
            }

            Global.car_types.get(j).txt_car_type.setTextColor(getActivity().getResources().getColor(R.color.white));
            Global.car_types.get(j).main_layout.setBackgroundResource(R.drawable.button_class_rounded_blue);
            Picasso.with(Global.mController).load(Global.car_types.get(j).app_hover_image).resize(imagewigth, imagewigth).centerInside().into(Global.car_types.get(j).img_logo);

            if (isUseService) {
                Global.filter_type_ids = new JSONArray();
                Global.filter_type_ids.put(Global.car_types.get(j).type_id);
                type_id = Global.filter_type_ids;
                Global.ShowLog("CarTypeClick-type_id = " + type_id + " , index = " + j);
                car_year_name = Global.keyValue(Global.mController, "select");
                make_name = Global.keyValue(Global.mController, "select");
                model_name = Global.keyValue(Global.mController, "select");

                FilterData();
            } else {
                isUseService = true;
            }
        } catch (Exception e) {
            Global.ShowLog("CarTypeClick-error = " + e.getMessage());
        }
    }

    /**
     * Normalises the booking window each time is_auto_change_end_date is raised. Start minutes are
     * rounded down to :00 or :30, one hour is added if Global.no_of_hours_to_add is 1 (then reset
     * to 0), and the end becomes the start plus a lease length or the cached booking_day_range in
     * days. For example, 14:40 with the extra hour and a 3-month lease gives a start of 15:30 and
     * an end 89 days later.
     */
    public static void SetTimes() {
        if (Global.is_auto_change_end_date) {
            Global.is_auto_change_end_date = false;

            int current_hour = Global.start_date_time.get(Calendar.HOUR_OF_DAY);
            int current_minute = Global.start_date_time.get(Calendar.MINUTE);
            Global.ShowLog("SetTimes-current_minute = " + current_minute + " , current_hour = " + current_hour + " , no_of_hours_to_add = " + Global.no_of_hours_to_add);
            if (Global.no_of_hours_to_add == 1) {
                Global.no_of_hours_to_add = 0;
                current_hour = current_hour + 1;
            }
            Global.ShowLog("SetTimes-current_minute = " + current_minute + " , current_hour = " + current_hour);

            if (current_minute < 30) {
                Global.start_date_time.set(Calendar.MINUTE, 0);
                Global.end_date_time.set(Calendar.MINUTE, 0);
            } else {
                Global.start_date_time.set(Calendar.MINUTE, 30);
                Global.end_date_time.set(Calendar.MINUTE, 30);
            }

            Global.start_date_time.set(Calendar.HOUR_OF_DAY, current_hour);
            // The end is copied from the final start, so both share date, hour and minute before
            // the days are added.
            Global.end_date_time.setTimeInMillis(Global.start_date_time.getTimeInMillis());

            if (Global.is_lease_able_listing) {
                // Lease length counts 30-day months minus one day; 6 months gives 179 days.
                int no_of_days_to_add = (Global.number_of_leasing_months * 30) - 1;
                Global.end_date_time.add(Calendar.DATE, no_of_days_to_add);
            } else {
                // booking_day_range has to be a cached integer; otherwise parseInt throws out of
                // this static method.
                int booking_day_range = Integer.parseInt(Global.ReadFileFromAppCache(Global.mController, "booking_day_range"));
                Global.ShowLog("booking_day_range = " + booking_day_range);
                Global.end_date_time.add(Calendar.DATE, booking_day_range);
            }
        }
    }

    /**
     * Formats start and end with Global.pattern in the current default locale and writes
     * heading_text followed by "start - end" into txt_heading. If formatting fails, both parts
     * stay empty. The header is written only while this screen is active.
     */
    public static void SetDateRange() {
        String actual_start_date_time = "", actual_end_date_time = "";
        try {
            SimpleDateFormat obj = new SimpleDateFormat(Global.pattern);
            actual_start_date_time = obj.format(Global.start_date_time.getTime());
            actual_end_date_time = obj.format(Global.end_date_time.getTime());
        } catch (Exception e1) {

        }

        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            Global.SetHeaderTextMapFragment(Global.heading_text + "\n", actual_start_date_time + " - " + actual_end_date_time, txt_heading);
        }
    }

    /**
     * Common entry point for searches. It clears the overlay, builds the request in
     * Global.get_filterable_data from the shared filter fields, the coordinates and the dates, and
     * sends it with mCallbackFilters, which refills Global.filter_items and redraws.
     */
    public void FilterData() {
        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            Global.ShowLog("FilterData() = " + Global.controllerName);
            SetInfoAlertAnimation(false);
            lbl_search_in_this_area.setVisibility(View.INVISIBLE);
            layout_info.setVisibility(View.GONE);
            layout_page_indicator.setVisibility(View.GONE);
            layout_info_alert.setVisibility(View.INVISIBLE);

            mCallbackFilters = new WebService.myCallback() {
                @Override
                public void onServiceResponse(String response) {
                    // Results are reset and the map cleared before anything is parsed, so a reply
                    // that fails leaves an empty map.
                    Global.filter_items = new ArrayList<filterDataArray>();
                    try {
                        googleMap.clear();
                    } catch (Exception e) {
                    }

                    // Before drawing, the callback may leave this screen. With no user id the
                    // booking check is turned off. With one, a booking that needs feedback
                    // (check_booking "1" and isCorrect) opens MyBookingFeedbackActivity, and
                    // Global.SMSVerificationAlert may open VerifyUserViewController.
                    Global.user_id = Global.ReadFileFromAppCache(Global.mController, "user_id");
                    if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
                        Global.StoreFileToAppCache(Global.mController, "0", "check_booking");
                    } else {
                        String check_booking = Global.ReadFileFromAppCache(Global.mController, "check_booking");
                        Global.ShowLog("check_booking = " + check_booking);
                        if (check_booking.equalsIgnoreCase("1") && isCorrect) {
                            try {
                                customLoader.dismiss();
                                customLoader.hide();
                            } catch (Exception e) {
                            }

                            Global.gotoHome = false;
                            Global.isBookingFromHomeScreen = true;
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(Global.mController, MyBookingFeedbackActivity.class);
                            Global.mController.startActivity(intent);

                            if (Global.isAnimatedSwitching) {
                                Global.mController.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }

                        if (Global.SMSVerificationAlert(getActivity())) {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(getActivity(), VerifyUserViewController.class);
                            getActivity().startActivity(intent);

                            if (Global.isAnimatedSwitching) {
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }
                    }

                    try {
                        JSONObject responseData = new JSONObject(response);
                        WebService.response = responseData.getString("response");
                        WebService.message = responseData.getString("message");
                        Global.filter_data = "";

                        boolean canDraw = false;
                        // Only a success reply stores its data and logs the analytics search
                        // event. A failure shows the server message translated by key, closes the
                        // loader and centres the camera again without drawing pins.
                        if (WebService.response.equalsIgnoreCase("success")) {
                            Global.filter_data = responseData.getString("data");
                            canDraw = true;
                        } else {
                            Global.ShowAlertMessage(Global.mController, Global.keyValue(Global.mController, WebService.message));
                            try {
                                customLoader.dismiss();
                                customLoader.hide();
                            } catch (Exception e) {
                            }
                            AddPinOnMainMap(Global.mController, true);
                        }

                        ParseJson(Global.filter_data);
                        Global.ShowLog("orignal = " + Global.filter_items.size());
                        if (canDraw) {
                            set_firebase_events();
                        }

                        SetInfoAlertAnimation(false);
                        layout_main.setVisibility(View.VISIBLE);
                        layout_info.setVisibility(View.GONE);
                        layout_page_indicator.setVisibility(View.GONE);
                        layout_info_alert.setVisibility(View.INVISIBLE);
                        lbl_search_in_this_area.setVisibility(View.INVISIBLE);

                        String flag = txt_grid.getTag().toString();
                        Global.ShowLog("tag = " + flag);
                        // In map mode with results, AddPinOnMainMap with isDrawPins raised closes
                        // the loader and calls ShowMarkers; with no results the loader is closed
                        // here. List mode builds a new adapter over filter_items.
                        if (flag.equalsIgnoreCase("map")) {
                            if (Global.filter_items.size() > 0) {
                                isDrawPins = true;
                                AddPinOnMainMap(Global.mController, true);
                            } else {
                                SetInfoAlertAnimation(false);
                                layout_info.setVisibility(View.GONE);
                                layout_page_indicator.setVisibility(View.GONE);
                                layout_info_alert.setVisibility(View.INVISIBLE);
                                lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                                customLoader.dismiss();
                                customLoader.hide();
                            }
                        } else {
                            SetInfoAlertAnimation(false);
                            layout_info.setVisibility(View.GONE);
                            layout_page_indicator.setVisibility(View.GONE);
                            layout_info_alert.setVisibility(View.INVISIBLE);
                            lbl_search_in_this_area.setVisibility(View.INVISIBLE);

                            try {
                                customLoader.dismiss();
                                customLoader.hide();
                            } catch (Exception e) {
                            }

                            adapter = new CarsAdapter(Global.mController, Global.filter_items);
                            list_cars.setAdapter(adapter);
                        }
                    } catch (Exception e) {
                    }
                }
            };

            try {
                // Dates are formatted under an English locale so the server gets Latin digits. The
                // app locale is restored before sending.
                UpdateResources(new Locale("en"));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatted_delivery_start_date = formatter.format(Global.start_date_time.getTime());
                String formatted_delivery_end_date = formatter.format(Global.end_date_time.getTime());

                // The action picks the kind of listing: leaseable or regular.
                Global.get_filterable_data = new JSONObject();
                if (Global.is_lease_able_listing) {
                    Global.get_filterable_data.put("action", "get_leaseable_data");
                } else {
                    Global.get_filterable_data.put("action", "get_filterable_data");
                }

                Global.get_filterable_data.put("language_id", Global.language_id);
                Global.get_filterable_data.put("default_language_id", Global.default_language_id);
                Global.get_filterable_data.put("address", locationName);
                Global.get_filterable_data.put("latitude", Global.currentlat);
                Global.get_filterable_data.put("longitude", Global.currentlng);

                Global.get_filterable_data.put("start_date_time", formatted_delivery_start_date);
                Global.get_filterable_data.put("end_date_time", formatted_delivery_end_date);
                // type_id is the static array set by CarTypeClick; after CarTypeClick it is the
                // same object as Global.filter_type_ids.
                Global.get_filterable_data.put("type_ids", type_id);
                Global.get_filterable_data.put("make_id", make_id);
                Global.get_filterable_data.put("model_id", model_id);
                Global.get_filterable_data.put("city_id", city_id);
                Global.get_filterable_data.put("car_year", car_year);
                Global.get_filterable_data.put("price_range", price_range);
                Global.get_filterable_data.put("sort_by", sort_by);

                UpdateResources(new Locale(Global.app_language));
                mWebService = new WebService(Global.mController, Global.get_filterable_data.toString(), mCallbackFilters, false, null, true, false);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Takes the first car left in temp as the key, gathers every car whose latitude and longitude
     * strings match it (ignoring case), sorts that group with FilterPricesComparator and appends
     * it to Global.filter_items_maps, then removes the group and calls itself again. Cars A(1,2),
     * B(3,4), C(1,2) give the groups {A, C} and then {B}. The recursion stops when temp is empty:
     * temp.get(0) throws and the catch ends the chain.
     */
    private void GroupCarsByLocation() {
        try {
            // info.latitude and info.longitude were read from the same JSON keys in ParseJson, so
            // the first car matches itself and every group holds at least one car.
            String lat1 = temp.get(0).latitude;
            String lng1 = temp.get(0).longitude;
            int total = 0;
            ArrayList<filterDataArray> alAdd = new ArrayList<filterDataArray>();
            for (int i = 0; i < temp.size(); i++) {
                String lat2 = temp.get(i).obj.getString("latitude");
                String lng2 = temp.get(i).obj.getString("longitude");
                if (lat2.equalsIgnoreCase(lat1) && lng2.equalsIgnoreCase(lng1)) {
                    total = total + 1;
                    alAdd.add(temp.get(i));
                }
            }

            Collections.sort(alAdd, new FilterPricesComparator());
            filterArrayGroups info = new filterArrayGroups();
            info.count = total;
            info.cars = alAdd;
            info.lati = lat1;
            info.longi = lng1;

            Global.filter_items_maps.add(info);
            temp.removeAll(alAdd);
            index = index + 1;
            GroupCarsByLocation();
        } catch (Exception e) {
            Global.ShowLog("function-error = " + e.getMessage());
        }
    }

    /**
     * Re-sorts, regroups and redraws all markers from Global.filter_items, then fits the camera to
     * them. This consumes filter_items through GroupCarsByLocation().
     */
    public void ShowMarkers() {
        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            try {
                // Regular listings are sorted by price_per_day, lowest first, before grouping;
                // groups are created in order of first appearance, so they follow each location's
                // cheapest car. Lease results keep the server's order.
                if (!Global.is_lease_able_listing) {
                    Collections.sort(Global.filter_items, new Comparator<filterDataArray>() {
                        @Override
                        public int compare(filterDataArray lhs, filterDataArray rhs) {
                            return Integer.parseInt(lhs.price_per_day) - Integer.parseInt(rhs.price_per_day);
                        }
                    });
                }
                Global.ShowLog("orignal = " + Global.filter_items.size());

                /* making arrays according to lat lng */
                temp = new ArrayList<filterDataArray>();
                // This is an alias, not a copy. The GroupCarsByLocation() call below consumes
                // Global.filter_items.
                temp = Global.filter_items;
                Global.filter_items_maps = new ArrayList<filterArrayGroups>();
                index = 0;
                GroupCarsByLocation();
                Global.ShowLog("modified = " + Global.filter_items_maps.size());

                googleMap.clear();

                builder = new LatLngBounds.Builder();
                options = new MarkerOptions();
                latLng = null;
                // The off-screen pin layout is shown at pin size so that CustomMarkerHandler can
                // measure and draw it.
                layout_map_pin_maker.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(map_pin_width, map_pin_height);
                layout_map_pin_maker.setLayoutParams(lparams);
                count = 0;
                sar = Global.keyValue(Global.mController, "sar");
                // In custom mode a transparent marker is added for each group, with the group
                // index as snippet, to collect the bounds and fit the camera in one step;
                // CustomMarker then adds the visible price pins one at a time at the same places
                // with the same snippets.
                if (Global.isShowCustomMarker) {
                    for (int i = 0; i < Global.filter_items_maps.size(); i++) {
                        latLng = new LatLng(Double.parseDouble(Global.filter_items_maps.get(i).lati), Double.parseDouble(Global.filter_items_maps.get(i).longi));
                        options.position(latLng);
                        options.snippet(i + "");

                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_transparent));
                        googleMap.addMarker(options);
                        builder.include(options.getPosition());
                        count = count + 1;
                    }

                    if (count > 0) {
                        LatLngBounds bounds = builder.build();
                        DisplayMetrics dm = Global.mController.getResources().getDisplayMetrics();
                        int deviceWidth = dm.widthPixels;
                        int deviceHeight = dm.heightPixels;

                        // newLatLngBounds here takes the width and height of the area: the screen
                        // size minus 200 dp each way, with 15 px of padding. For example, 1080 ×
                        // 1920 px at density 3 gives a 480 × 1320 px area.
                        int padding_h = deviceWidth - Global.dpToPx(200);
                        int padding_v = deviceHeight - Global.dpToPx(200);

                        MapMove(CameraUpdateFactory.newLatLngBounds(bounds, padding_h, padding_v, 15));
                    }

                    // count starts again at 0 as the index of the next group for CustomMarker.
                    count = 0;
                    CustomMarker();
                } else {
                    for (int i = 0; i < Global.filter_items_maps.size(); i++) {
                        latLng = new LatLng(Double.parseDouble(Global.filter_items_maps.get(i).lati), Double.parseDouble(Global.filter_items_maps.get(i).longi));
                        options.position(latLng);
                        options.snippet(i + "");

                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
                        googleMap.addMarker(options);
                        builder.include(options.getPosition());
                        count = count + 1;
                    }

                    if (count > 0) {
                        LatLngBounds bounds = builder.build();
                        int deviceWidth = Global.deviceWidth;
                        int deviceHeight = Global.deviceHeight;
                        // Standard pins use the full stored screen size as the area, with padding
                        // of 15 % of its width: 162 px on a 1080 px screen.
                        int padding = (int) (deviceWidth * 0.15);
                        MapMove(CameraUpdateFactory.newLatLngBounds(bounds, deviceWidth, deviceHeight, padding));
                    }

                    SetInfoAlertAnimation(false);
                    layout_info.setVisibility(View.GONE);
                    layout_page_indicator.setVisibility(View.GONE);
                    layout_info_alert.setVisibility(View.INVISIBLE);
                    lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                    customLoader.dismiss();
                    customLoader.hide();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns the listings JSON array into Global.filter_items, replacing the list; an empty
     * argument reuses the cached Global.filter_data. A missing required key stops parsing at that
     * item and keeps the items already added.
     */
    public void ParseJson(String jsonData) {
        if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
            if (jsonData.equalsIgnoreCase("")) {
                jsonData = Global.filter_data;
                Global.ShowLog("clicked_count-FilterData = " + jsonData);
            }

            Global.filter_items = new ArrayList<filterDataArray>();
            locationManager = (LocationManager) Global.mController.getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            String km = " " + Global.keyValue(Global.mController, "km");
            try {
                JSONArray array = new JSONArray(jsonData);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Global.ShowLog("obj = " + obj.toString());

                    // Object Data Model
                    filterDataArray info = new filterDataArray();
                    info.listing_id = obj.getString("listing_id");
                    info.vendor_id = obj.getString("vendor_id");
                    info.type_id = obj.getString("type_id");
                    info.type_name = obj.getString("type_name");
                    info.make_id = obj.getString("make_id");
                    info.make_name = obj.getString("make_name");
                    info.model_id = obj.getString("model_id");
                    info.model_name = obj.getString("model_name");
                    info.vehicle_year = obj.getString("vehicle_year");
                    info.vehicle_image = obj.getString("vehicle_image");
                    info.thumb_image = obj.getString("thumb_image");

                    if (Global.is_lease_able_listing) {
                        // The fee is taken from monthly_lease_fee_structure at the position of the
                        // chosen month count in Global.leasing_month. With leasing_month ["3",
                        // "6", "12"] and 6 months, index 1 is used; if the count is not listed,
                        // index 0 is used; if the fee array is too short, the price fields are not
                        // assigned.
                        int index = 0;
                        try {
                            for (int j = 0; j < Global.leasing_month.size(); j++) {
                                if (Global.leasing_month.get(j).equalsIgnoreCase(Global.number_of_leasing_months + "")) {
                                    index = j;
                                    break;
                                }
                            }

                            JSONArray fees = obj.getJSONArray("monthly_lease_fee_structure");
                            if (index < fees.length()) {
                                info.price_per_day = fees.get(index).toString();
                                info.price_per_week = fees.get(index).toString();
                                info.price_per_month = fees.get(index).toString();
                            }
                            Global.ShowLog("number_of_leasing_months = " + Global.number_of_leasing_months + " , index = " + index);
                        } catch (Exception e) {
                            Global.ShowLog("number_of_leasing_months-error = " + e.getMessage());
                        }
                    } else {
                        info.price_per_day = obj.getString("price_per_day");
                        info.price_per_week = obj.getString("price_per_week");
                        info.price_per_month = obj.getString("price_per_month");
                    }

                    info.vehicle_rating = obj.getString("vehicle_rating");
                    info.address = obj.getString("address");
                    info.latitude = obj.getString("latitude");
                    info.longitude = obj.getString("longitude");
                    info.city_id = obj.getString("city_id");
                    info.city_name = obj.getString("city_name");
                    info.listing_status_code = obj.getString("listing_status_code");
                    info.listing_status = obj.getString("listing_status");
                    info.distance = "";
                    info.distance_in_float = 0;
                    // Distance from the user to the car, in km rounded to 2 places, is worked out
                    // only with GPS on; otherwise distance_in_float stays 0. Both values are also
                    // written back into the car's JSON for the adapters that read it.
                    if (enabled) {
                        Location Loc = new Location("locationA");
                        Loc.setLatitude(Global.user_latitite);
                        Loc.setLongitude(Global.user_longitude);
                        Location Loc1 = new Location("locationB");
                        Loc1.setLatitude(new Double(info.latitude));
                        Loc1.setLongitude(new Double(info.longitude));
                        double distance1 = calculate_distance(Loc, Loc1);
                        info.distance_in_float = Float.parseFloat(Global.bigDecimalConvert(distance1 + "", 2));
                        info.distance = info.distance_in_float + km;
                    }

                    obj.put("distance", info.distance);
                    obj.put("distance_in_float", info.distance_in_float);
                    info.vehicle_features = new JSONArray();
                    info.trip_count = 0;
                    info.no_of_cars = 0;

                    info.vendor_class = obj.getString("vendor_class");
                    info.vendor_class_text = obj.getString("vendor_class_text");

                    try {
                        info.trip_count = obj.getInt("trip_count");
                    } catch (Exception e) {
                    }

                    try {
                        info.no_of_cars = obj.getInt("no_of_cars");
                    } catch (Exception e) {
                    }

                    try {
                        info.vehicle_features = obj.getJSONArray("vehicle_features");
                    } catch (Exception e) {
                    }

                    // The last entry is marked "1" in its JSON and every other entry "0".
                    if (i == array.length() - 1) {
                        obj.put("is_last_item", "1");
                    } else {
                        obj.put("is_last_item", "0");
                    }

                    info.obj = obj;
                    Global.filter_items.add(info);

                    Global.ShowLog("listing_id = " + info.listing_id);
                }
            } catch (Exception e) {
                Global.ShowLog("ParseJson-error = " + e.getMessage());
            }

            Global.ShowLog("clicked_count-filter_items = " + Global.filter_items.size());
        }
    }

    /**
     * Example: 2,500 m from distanceTo becomes 2.5. The sign check makes sure the result is never
     * negative.
     */
    public double calculate_distance(Location baseLocation, Location nextLocation) {
        // Returns the distance in kilometres between the two locations
        double distance = baseLocation.distanceTo(nextLocation) * 0.001;
        if (distance < 0) {
            distance = distance * -1;
        }
        return distance;
    }

    /**
     * Orders a group's cars by the price for the booking length, lowest first, using the same day,
     * week and month thresholds on Global.days() as the cards. The price fields must parse as
     * integers.
     */
    public class FilterPricesComparator implements Comparator<filterDataArray> {
        @Override
        public int compare(filterDataArray p1, filterDataArray p2) {
            int obj1, obj2;
            if (Global.days() > 0 && Global.days() < 7) {
                obj1 = Integer.parseInt(p1.price_per_day);
                obj2 = Integer.parseInt(p2.price_per_day);
            } else if (Global.days() >= 7 && Global.days() < 30) {
                obj1 = Integer.parseInt(p1.price_per_week);
                obj2 = Integer.parseInt(p2.price_per_week);
            } else {
                obj1 = Integer.parseInt(p1.price_per_month);
                obj2 = Integer.parseInt(p2.price_per_month);
            }

            return obj1 - obj2;
        }
    }

    /**
     * Opens CarDetailFragment over content_frame for the given car JSON. It clears the
     * selected-location fields, records the listing id and car coordinates in Global, and adds a
     * back-stack entry tagged car_detail so that the back button returns to this screen.
     */
    public void CarDetail(JSONObject selectedJson) {
        Global.is_open_from_offer = false;
        Global.ShowLog("CarDetail-filter_items.size() = " + Global.filter_items.size());
        Global.ShowLog("CarDetail-selectedJson = " + selectedJson);
        Global.selected_lat = 0.0;
        Global.selected_lng = 0.0;
        Global.selected_address = "";
        Global.use_another_location = "0";
        try {
            Global.listing_id = selectedJson.getString("listing_id");
        } catch (Exception e1) {
        }

        try {
            Global.selected_car_lat = Double.parseDouble(selectedJson.getString("latitude"));
            Global.selected_car_lng = Double.parseDouble(selectedJson.getString("longitude"));
        } catch (Exception e) {
        }

        Global.selected_car_json = new JSONObject();
        Global.clicked_car_json = new JSONObject();
        Global.clicked_car_json = selectedJson;
        Global.isReloadControllerData = true;

        FragmentManager fm = getFragmentManager();
        fm.saveFragmentInstanceState(Global.parent_fragment);

        Global.device_back_tag = "car_detail";
        Global.detail_fragment = new CarDetailFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, Global.detail_fragment);
        ft.show(Global.detail_fragment);
        ft.addToBackStack(Global.device_back_tag);
        ft.commit();
    }

    /**
     * Renders the pin for group count: it inflates item_map_pin with the price for the booking
     * length into the off-screen layout_map_pin_maker, with a green background for vendor class
     * "a", then posts to CustomMarkerHandler to capture it. With no groups it only sets
     * is_first_time_load.
     */
    public void CustomMarker() {
        String price_per = "price_per_day";
        layout_map_pin_maker.removeAllViews();
        capture_pin_bitmap = null;
        try {
            if (Global.filter_items_maps.size() > 0) {
                try {
                    if (Global.days() > 0 && Global.days() < 7) {
                        price_per = "price_per_day";
                    } else if (Global.days() >= 7 && Global.days() < 30) {
                        price_per = "price_per_week";
                    } else {
                        price_per = "price_per_month";
                    }
                } catch (Exception e1) {
                    price_per = "price_per_day";
                }

                /* the pin shows the price of the first car in the group */
                String price = Global.filter_items_maps.get(count).cars.get(0).price_per_day;
                try {
                    price = Global.filter_items_maps.get(count).cars.get(0).obj.getString(price_per);
                } catch (Exception e1) {
                }

                try {
                    final View vEmpty = mInflater.inflate(R.layout.item_map_pin, null);
                    final RelativeLayout layout_custom_map_pin = (RelativeLayout) vEmpty.findViewById(R.id.layout_custom_map_pin);
                    final AutofitTextViewWithFont txt_pin = (AutofitTextViewWithFont) vEmpty.findViewById(R.id.txt_pin);
                    ImageView img_custom_pin = (ImageView) vEmpty.findViewById(R.id.img_custom_pin);

                    try {
                        String vendor_class = Global.filter_items_maps.get(count).cars.get(0).vendor_class.toLowerCase();
                        if (vendor_class.equalsIgnoreCase("a")) {
                            img_custom_pin.setBackgroundResource(R.drawable.pin_green_bg);
                        }
                    } catch (Exception e) {
                    }

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(map_pin_width, map_pin_height);
                    layout_custom_map_pin.setLayoutParams(lp);

                    Global.SetView(Global.mController, txt_pin, false);
                    txt_pin.setMinTextSize(2);
                    txt_pin.setMaxTextSize(Global.maxTextSize);
                    Global.SetHeaderText(price + "\n", sar, txt_pin);

                    layout_map_pin_maker.addView(vEmpty);
                } catch (Exception e) {
                    Global.ShowLog("CustomMarker-error = " + e.getMessage());
                    // If building the pin view fails, a scaled stock pin image is loaded instead,
                    // and the handler still runs for this group.
                    capture_pin_bitmap = BitmapFactory.decodeResource(Global.mController.getResources(), R.drawable.img_map_pin2);
                    capture_pin_bitmap = Bitmap.createScaledBitmap(capture_pin_bitmap, map_pin_width, map_pin_height, true);
                }

                Message msg = new Message();
                msg.what = 1;
                CustomMarkerHandler.sendMessage(msg);
            } else {
                Global.is_first_time_load = true;
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Captures the off-screen pin. It measures the layout at its fixed pin size, draws it into an
     * ARGB_8888 bitmap the size of its last layout, adds a marker with that icon and the group
     * index as snippet, then calls CustomMarker for the next group until count reaches the group
     * total. Three groups take three rounds, count going 0, 1, 2, 3; after the last one the
     * renderer is hidden and the loader closed. Each round passes through the message queue.
     */
    public Handler CustomMarkerHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) {
                try {
                    layout_map_pin_maker.measure(View.MeasureSpec.makeMeasureSpec(layout_map_pin_maker.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(layout_map_pin_maker.getLayoutParams().height, View.MeasureSpec.EXACTLY));
                    capture_pin_bitmap = Bitmap.createBitmap(layout_map_pin_maker.getWidth(), layout_map_pin_maker.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(capture_pin_bitmap);
                    layout_map_pin_maker.draw(canvas);
                    capture_pin_bitmap = Bitmap.createScaledBitmap(capture_pin_bitmap, map_pin_width, map_pin_height, true);
                    latLng = new LatLng(Double.parseDouble(Global.filter_items_maps.get(count).lati), Double.parseDouble(Global.filter_items_maps.get(count).longi));
                    options.position(latLng);
                    options.snippet(count + "");
                    options.icon(BitmapDescriptorFactory.fromBitmap(capture_pin_bitmap));
                    googleMap.addMarker(options);

                    builder.include(options.getPosition());
                    count = count + 1;

                    Global.RecycleBitmap(capture_pin_bitmap);
                } catch (Exception e) {
                }

                SetInfoAlertAnimation(false);
                layout_info.setVisibility(View.GONE);
                layout_page_indicator.setVisibility(View.GONE);
                layout_info_alert.setVisibility(View.INVISIBLE);
                lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                if (count < Global.filter_items_maps.size()) {
                    CustomMarker();
                } else {
                    layout_map_pin_maker.setVisibility(View.GONE);
                    SetInfoAlertAnimation(false);
                    layout_info.setVisibility(View.GONE);
                    layout_page_indicator.setVisibility(View.GONE);
                    layout_info_alert.setVisibility(View.INVISIBLE);
                    lbl_search_in_this_area.setVisibility(View.INVISIBLE);
                    try {
                        customLoader.dismiss();
                        customLoader.hide();
                    } catch (Exception e1) {
                    }
                }

                super.handleMessage(msg);
            }
        }
    };

    /**
     * marker_clicked_index is the group index of the last tapped marker; the card click handlers
     * and DelayHandler look up Global.filter_items_maps with it.
     */
    private int marker_clicked_index = 0, array_index = 0;
    /**
     * Sort option labels and server keys, rebuilt side by side by each SortButtonClick and read
     * again by the dialog's click handler.
     */
    private String[] items_names = new String[1];
    private String[] items_keys = new String[1];

    /**
     * Plays the arrow hint once: only when Global.right_arrow_animation is set and there are more
     * than 4 car types, so 5 types animate and 4 do not. The flag is cleared first, so later calls
     * go to StopAnimation.
     */
    public void StartAnimation() {
        if (Global.right_arrow_animation) {
            Global.right_arrow_animation = false;
            if (Global.car_types.size() > 4) {
                try {
                    my_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_animation);
                    my_animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            img_animation_arrow.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            StopAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    img_animation_arrow.startAnimation(my_animation);
                } catch (Exception e) {
                }
            }
        } else {
            StopAnimation();
        }
    }

    /**
     * Hides the arrow, cancels the hint and clears the flag; the try covers the case where no
     * animation was loaded.
     */
    public void StopAnimation() {
        Global.ShowLog("StopAnimation");
        img_animation_arrow.setVisibility(View.GONE);
        try {
            my_animation.cancel();
        } catch (Exception e) {
        }
        Global.right_arrow_animation = false;
    }

    /**
     * googleMap is null until onMapReady; the catch turns calls made before then into no-ops.
     */
    public void MapMove(CameraUpdate move) {
        try {
            googleMap.moveCamera(move);
        } catch (Exception e) {
        }
    }

    /**
     * The banner asks the user to enable GPS; tapping its text opens OpenLocationSettings(true),
     * and the close icon hides it.
     */
    public void ShowLocationAlert() {
        Global.ShowLog("ShowLocationAlert");
        layout_alert.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the month buttons from the cached leasing_months array into Global.leasing_month,
     * highlighting the one equal to number_of_leasing_months in blue.
     */
    public void DrawLeasingMonths() {
        Global.ShowLog("DrawLeasingMonths");
        layout_leaseable_items.removeAllViews();
        Global.leasing_month = new ArrayList<>();

        try {
            String leasing_months = Global.ReadFileFromAppCache(getActivity(), "leasing_months");
            Global.ShowLog("leasing_months = " + leasing_months);
            JSONArray leasing = new JSONArray(leasing_months);
            for (int i = 0; i < leasing.length(); i++) {
                Global.leasing_month.add(leasing.get(i).toString());
            }
        } catch (Exception e) {
        }

        String mnt = " " + Global.keyValue(getActivity(), "months");
        for (int i = 0; i < Global.leasing_month.size(); i++) {
            View v = mInflater.inflate(R.layout.row_button_leasing_month, null);
            Button btn = (Button) v.findViewById(R.id.btn);
            Global.SetView(getActivity(), btn, false);
            btn.setText(Global.leasing_month.get(i) + mnt);
            if (Global.leasing_month.get(i).equalsIgnoreCase(Global.number_of_leasing_months + "")) {
                btn.setBackgroundResource(R.drawable.button_class_rounded_blue);
                btn.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else {
                btn.setBackgroundResource(R.drawable.button_class_rounded_white);
                btn.setTextColor(getActivity().getResources().getColor(R.color.textcolor_default));
            }

            btn.setTag(Global.leasing_month.get(i) + "");
            btn.setOnClickListener(new View.OnClickListener() {
                // Picking a month redraws the buttons, sets the window to that many months through
                // SetTimes and parses the cached Global.filter_data again with that month's fee,
                // without a server call. It then refreshes the list or, when data exists, the
                // pins.
                public void onClick(View view) {
                    Global.HideKeyBoard(getActivity(), view);
                    SetInfoAlertAnimation(false);
                    if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
                        Global.is_lease_first_time_loading = false;
                        Global.number_of_leasing_months = Integer.parseInt(view.getTag().toString());
                        Global.ShowLog("number_of_leasing_months = " + Global.number_of_leasing_months);

                        DrawLeasingMonths();
                        Global.is_auto_change_end_date = true;
                        SetTimes();
                        SetDateRange();
                        ParseJson(Global.filter_data);
                        if (txt_grid.getTag().toString().equalsIgnoreCase("list")) {
                            adapter = new CarsAdapter(getActivity(), Global.filter_items);
                            list_cars.setAdapter(adapter);
                        } else {
                            if (!Global.filter_data.equalsIgnoreCase("")) {
                                ShowMarkers();
                            }
                        }
                    }
                }
            });

            layout_leaseable_items.addView(v);
        }

        // The strip scrolls to its start edge only while is_lease_first_time_loading is set; a
        // month tap clears it, so later redraws keep the user's scroll position.
        if (Global.is_lease_first_time_loading) {
            String is_rtl = getString(R.string.is_rtl);
            try {
                if (is_rtl.equalsIgnoreCase("yes")) {
                    horizontal_leaseable.post(new Runnable() {
                        @Override
                        public void run() {
                            horizontal_leaseable.fullScroll(ScrollView.FOCUS_RIGHT);
                        }
                    });
                } else {
                    horizontal_leaseable.post(new Runnable() {
                        @Override
                        public void run() {
                            horizontal_leaseable.fullScroll(ScrollView.FOCUS_LEFT);
                        }
                    });
                }
            } catch (Exception e) {
                Global.ShowLog("error-postscroll = " + e.getMessage());
            }
        }
    }

    /**
     * With true it shows the vendor-class banner and plays time_animation with one repeat; the
     * banner hides on that repeat and on the end. With false it cancels any running animation and
     * hides the banner.
     */
    public void SetInfoAlertAnimation(boolean isStart) {
        if (isStart) {
            layout_info_alert.setVisibility(View.VISIBLE);
            try {
                layout_info_alert.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.time_animation));
                layout_info_alert.getAnimation().setRepeatCount(1);
                layout_info_alert.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layout_info_alert.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        layout_info_alert.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (Exception e) {
            }
        } else {
            try {
                layout_info_alert.getAnimation().cancel();
            } catch (Exception e) {
            }

            layout_info_alert.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With showAlert true it asks first in a dialog that cannot be dismissed by tapping outside;
     * with false it hides the GPS banner and opens the location settings directly.
     */
    public void OpenLocationSettings(boolean showAlert) {
        if (showAlert == true) {
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(), Global.dialog_theme);
            ab.setCancelable(false);
            ab.setMessage(Global.keyValue(getActivity(), "please_enable_gps_location"));
            ab.setPositiveButton(Global.keyValue(getActivity(), "yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    layout_alert.setVisibility(View.GONE);
                    try {
                        getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception e) {
                    }
                }
            });

            ab.setNegativeButton(Global.keyValue(getActivity(), "no"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ab.show();
        } else {
            layout_alert.setVisibility(View.GONE);
            try {
                getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws one 20 dp dot per card with the one at position lit. A single card leaves the strip
     * invisible; 3 cards at position 1 show off, on, off.
     */
    public void UpdatePageIndicator(int position) {
        layout_page_indicator.removeAllViews();
        Global.ShowLog("UpdatePageIndicator-total = " + car_pager_views.size() + " , index = " + position);
        for (int i = 0; i < car_pager_views.size(); i++) {
            ImageView img = new ImageView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Global.dpToPx(20), LinearLayout.LayoutParams.MATCH_PARENT);
            int padding = Global.dpToPx(3);
            img.setPadding(padding, padding, padding, padding);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (position == i) {
                img.setImageResource(R.drawable.p_detail_on);
            } else {
                img.setImageResource(R.drawable.p_detail_off);
            }
            img.setLayoutParams(layoutParams);
            layout_page_indicator.addView(img);
        }

        if (layout_page_indicator.getChildCount() > 1) {
            layout_page_indicator.setVisibility(View.VISIBLE);
        } else {
            layout_page_indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Logs an analytics "search" event with the category lease or regular, the chosen car type id
     * and the first zone_name found in the results. It switches to English around this work and
     * then restores the app language. An empty car_types list or an out-of-range car_type_index
     * makes the catch skip the event.
     */
    public void set_firebase_events() {
        if (Global.is_firebase_events_enable) {
            UpdateResources(new Locale("en"));
            try {
                String zone_name = "";
                String car_type_id = Global.car_types.get(Global.car_type_index).type_id;
                String is_lease_able_listing = "";

                if (Global.is_lease_able_listing) {
                    is_lease_able_listing = "lease";
                } else {
                    is_lease_able_listing = "regular";
                }

                for (int i = 0; i < Global.filter_items.size(); i++) {
                    try {
                        zone_name = Global.filter_items.get(i).obj.getString("zone_name");
                        break;
                    } catch (Exception e) {
                    }
                }

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

                Global.ShowLog("set_firebase_events-car_type_id = " + car_type_id + " , zone_name = " + zone_name + " , car_category = " + is_lease_able_listing + " , filter_items = " + Global.filter_items.size());
                Bundle params = new Bundle();
                params.putString("car_category", is_lease_able_listing);
                params.putString("car_type", car_type_id);
                params.putString("zone_name", zone_name);

                mFirebaseAnalytics.logEvent("search", params);
            } catch (Exception e) {
            }

            UpdateResources(new Locale(Global.app_language));
        }
    }

    /**
     * When true, CarTypeClick sends a filter request; when false, it only highlights the tile and
     * sets this back to true.
     */
    public boolean isUseService = true;

    public void removeMapFragment() {
    }
}
