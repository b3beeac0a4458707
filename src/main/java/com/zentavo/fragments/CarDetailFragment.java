/*
 * Shows one car listing, rental or lease, and collects the booking choices for it. onCreateView
 * binds the views and fills them from the cached Global.selected_car_json through
 * set_oncreate_functions. It then assigns the static WebService callbacks and starts the map
 * through InitMap. Once the map is ready, MyHandler either requests fresh listing data, which
 * mCallback stores in Global before calling UpdateViewData, or re-renders the cached data. Date
 * and time pickers, lease months, insurance boxes, payment buttons and switches write into
 * Global.start_date_time, Global.end_date_time and Global.selected_car_json, and each change
 * recomputes the prices. btn_add checks the times against office hours and then opens the summary,
 * or accepts an offer instead.
 */
package com.zentavo.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zentavo.LoginViewController;
import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;
import com.zentavo.custom.RangeTimePickerDialog;
import com.zentavo.custom.WebService;
import com.zentavo.custom.adapter.PagerAdapter;
import com.zentavo.custom.array.date_time_testing_array;
import com.zentavo.custom.array.display_working_hours_array;
import com.zentavo.custom.views.AutofitTextViewWithFont;
import com.zentavo.custom.views.LockableScrollView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives outside the instance: the listing JSON, dates, language and flags are in
 * Global, and views and callbacks are in static fields. A second instance created by mCallbackSave
 * therefore takes over the static references from this one.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class CarDetailFragment extends Fragment {
	private MapView mMapView;
	private FirebaseAnalytics mFirebaseAnalytics;
	// These views are public static so other code can reach them; each onCreateView overwrites
	// them with the newest instance's views, so they point at whichever detail screen was built
	// last.
	public static TextView txt_car_model_type;
	public static TextView txt_car_year;
	public static TextView txt_weekly_discount;
	public static TextView txt_monthly_discount;
	public static TextView lbl_trip_dates;
	public static TextView txt_price;
	public static TextView txt_price_per;
	private AutofitTextViewWithFont txt_start_date;
	public static TextView txt_select_start_date;
	private AutofitTextViewWithFont txt_end_date;
	public static TextView txt_select_end_date;
	public static TextView lbl_pickup_and_return;
    public static TextView txt_car_delivery_charges;
	private HorizontalScrollView bottom_scroller;
	private LockableScrollView main_scrollbar;
	private ViewPager pager;
	private LinearLayout layout_page_ind;
	private LinearLayout layout_trip_dates;
	private LayoutInflater mInflater;
	public static TextView lbl_deliver_the_car_to_your_location;
	public static TextView lbl_insurance_coverage;
	public static TextView lbl_payment_method;
	public static TextView txt_description;
	private LinearLayout layout_description;
	public static TextView lbl_car_features;
	private LinearLayout layout_car_features_parent;
    private LinearLayout layout_features;
	public static TextView lbl_working_hours;
	public static TextView txt_no_of_days;
	private AutofitTextViewWithFont txt_lib_insurance_cost;
	private AutofitTextViewWithFont txt_full_insurance_cost;
	private LinearLayout layout_items_main;

	private LinearLayout layout_lease_additional_details;
	private LinearLayout layout_additional_driver;
	private LinearLayout layout_one_time_fee;
	private TextView txt_one_time_startup_fee;
	private TextView txt_milage;
	private TextView txt_km_status;
	private TextView txt_rate_count;
	private TextView txt_milage_inner;
	private TextView lbl_milage;
	private TextView lbl_monthly_milage_include;

	// When true, date changes and data loads go through SetPriceButton, which resets payment to
	// cash and lets the listing decide on the card button; when false, cash is forced and the card
	// button is hidden.
	public boolean is_enable_cc = true;
	private LinearLayout layout_leaseable_items;
	private ImageView img_switch_on_off_leaseable;
	private ImageView img_switch_on_off_use_creadit_first;
	private static ImageView btn_share;
	private ImageView img_switch_on_off_additional_cost;
	private LinearLayout layout_lease_periods;
	private LinearLayout layout_working_hours;
	private LinearLayout layout_working_hours_parent;
	public static TextView txt_vendor_class_text;
	private static ImageView img_vendor_class;
	private static ImageView btn_fav;
	private LinearLayout layout_insurance_lib;
	private LinearLayout layout_insurance_full;
	public static TextView txt_full_mileage_included;
	public static TextView txt_lib_mileage_included;
	private LinearLayout layout_distance;
	private RelativeLayout layout_use_creadit_first;
	
	private HorizontalScrollView horizontal_leaseable;
	private TextView lbl_contract_length;
	private TextView lbl_use_creadit_first;
	private TextView txt_monthly_cost_amount;
	private TextView lbl_change_once;
	private TextView lbl_more_info_milage;
	private TextView lbl_more_info_one_time;
	private TextView lbl_more_info_additional_driver;
	private TextView lbl_add_additional_driver;
	public static TextView txt_actual_price;
	private TextView txt_monthly_cost;
	private TextView lbl_additional_driver;
	private TextView lbl_one_time_startup_fee;
	private TextView lbl_updrade_milage;
	public static TextView lbl_notes_heading;

	private RelativeLayout layout_pager;
	private RelativeLayout layout_actual_price;
	private RelativeLayout layout_map_pin_maker;
	
	private Button btn_cash;
	private Button btn_cc;
	
	private CheckBox check_terms;
	private Button btn_add; 
	public static TextView lbl_terms;
	public static TextView lbl_description;

	private GoogleMap googleMap;
	// Initial values for the date and time pickers; the start picker copies them from
	// Global.start_date_time, the end picker from Global.end_date_time.
	private int year = 0;
	private int month = 0;
	private int day = 0;
	private int hour = 0;
	private int minute = 0;
	// Holds the last date picker shown; its OnDateChangedListener retitles this field, so the
	// title tracks the day the user is browsing.
	private DatePickerDialog dialog = null;
	// Cancelling a date or time picker switches back to app_language, as setting a time does.
	private DialogInterface.OnCancelListener restoreLanguage = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			UpdateResources(new Locale(Global.app_language));
		}
	};
	// Position of the last pin drawn by AddPinOnDetailMap.
	private LatLng  latLng = null;
	// Date chosen in the date picker, kept until the time picker's callback writes it, together
	// with the picked time, into the start or end calendar.
	private int selected_year = 0;
	private int selected_month = 0;
	private int selected_day = 0;
	// Earliest allowed end, the start plus 24 hours; set when the end picker opens and read again
	// when its time step decides is_current_day.
	private Calendar minCal = Calendar.getInstance();
	// Date picked in the date picker, formatted with Global.time_title_pattern as the time
	// picker's title.
	private Calendar title_cal = Calendar.getInstance();

	// Runs on the looper of the thread that creates the fragment. InitMap's worker thread sends
	// message 1 here once the Maps SDK is initialised, so getMapAsync and all view work happen off
	// the worker.
	public Handler MyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mMapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap map) {
						// googleMap is null until this point, and AddPinOnDetailMap draws nothing
						// while it is null, so pins requested earlier only appear through the
						// refresh below.
						googleMap = map;
						Global.ShowLog("onMapReady-detail fragment-isReloadControllerData = "+Global.isReloadControllerData); 
						 try {
				                // Customise the styling of the base map using a JSON object defined
				                // in a raw resource file.
				                boolean success = googleMap.setMapStyle(
				                        MapStyleOptions.loadRawResourceStyle(
				                                getActivity(), R.raw.style));
				                

				                if (!success) {
				                    Global.ShowLog("Style parsing failed.");
				                }
				            } catch (Resources.NotFoundException e) {
				            	Global.ShowLog("Can't find style. Error: "+e.getMessage());
				            }
						 
							try {
								googleMap.getUiSettings().setAllGesturesEnabled(true);
								googleMap.getUiSettings().setMapToolbarEnabled(false);
							} catch (Exception e1) {}
							
						// mCallbackSave sets this flag before it adds a fresh CarDetailFragment.
						// The new instance clears it and loads the listing from the server instead
						// of re-rendering the cached Global.selected_car_json.
						if (Global.isReloadControllerData) {
							Global.isReloadControllerData = false;
							try {
								lbl_deliver_the_car_to_your_location.setText(Global.keyValue(getActivity(), "deliver_to_another_location"));
								lbl_deliver_the_car_to_your_location.setVisibility(View.INVISIBLE);
								lbl_deliver_the_car_to_your_location.setTag(Global.use_another_location);
							} catch (Exception e) {}
							
							get_listing_detail();
						} else {
							// The label text follows Global.use_another_location: "0" offers
							// delivery, any other value offers to cancel it.
							try {
								if (Global.use_another_location.equalsIgnoreCase("0")) {
									lbl_deliver_the_car_to_your_location.setText(Global.keyValue(getActivity(), "deliver_to_another_location"));
								} else {
									lbl_deliver_the_car_to_your_location.setText(Global.keyValue(getActivity(), "cancel_delivery"));
								}
							} catch (Exception e) {}
							
							// Re-renders the cached listing; now that googleMap is set, this also
							// draws the pin.
							UpdateViewData();
							} 
					}
				});
				super.handleMessage(msg);
			}
		}
	};

	// Photo URLs from vehicle_images, reversed in RTL layouts; their count drives the page dots
	// and the RTL position mirroring in the pager listener.
	private ArrayList<String> images = new ArrayList<>();
	// Target size for pager photos, set by get_listing_detail to the device width minus 20dp, by
	// 240dp.
	private int view_width = 0;
	private int view_height = 0;
	// Feature icon size in pixels, also added up in DrawFeatures to decide whether the feature row
	// fits on screen.
	private int imagewigth = Global.dpToPx(70);
	// Static, so each onCreateView replaces these callbacks with ones bound to the newest
	// fragment; the static ReloadControllerData relies on this to reach a callback without an
	// instance.
	private static WebService mWebService;
	private static WebService.myCallback mCallback;
	private static WebService.myCallback mCallbackReloadSection;
	private static WebService.myCallback mCallbackSave;
	private static WebService.myCallback mCallbackOffer;
	
	// The map view lifecycle is forwarded by hand, so it is paused and destroyed here to match the
	// onCreate and onResume that InitMap sends.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		removeMapFragment();
		mMapView.onPause();
		mMapView.onDestroy();
		Global.ReleaseMemoryOnDestory();
	}  
	
	// Calls Global.ChangeAppFontFromLanguage, then switches the process default locale and this
	// fragment's resources to myLocale. Calls come in pairs, English first and Global.app_language
	// afterwards, so any SimpleDateFormat built in between uses English names.
	private void UpdateResources(Locale myLocale) {
 		Global.ChangeAppFontFromLanguage();
 		Locale.setDefault(myLocale);
 		Configuration config = new Configuration();
 		// Configuration.setLocale exists from API 17; older versions set the public locale field
 		// instead.
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
 			config.setLocale(myLocale);
 		} else {
 			config.locale = myLocale;
 		}
 		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
 	}

	@SuppressLint("Recycle")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Language settings are reloaded from the app cache on every view creation, before any
		// label is looked up with Global.keyValue.
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		
		// language_data is read from cache only when the in-memory copy is empty. languageObj is
		// rebuilt only when its JSON text is shorter than 10 characters, so an empty or near-empty
		// object counts as not loaded.
		if (Global.language_data.equalsIgnoreCase("")) {
			Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
		}
		
		if (Global.languageObj.toString().length() < 10) {
			Global.languageObj = Global.getLanguage(Global.language_data);
		}
		
		UpdateResources(new Locale(Global.app_language));
		
		final View myView = inflater.inflate(R.layout.fragment_car_detail, container, false);
		// SetHeader runs before the view lookups because it only touches the activity's shared
		// header through SlideMenuViewController.
		SetHeader();
		main_scrollbar = (LockableScrollView) myView.findViewById(R.id.main_scrollbar);
		layout_actual_price = (RelativeLayout) myView.findViewById(R.id.layout_actual_price);
		txt_actual_price = (TextView) myView.findViewById(R.id.txt_actual_price);
		btn_fav = (ImageView) myView.findViewById(R.id.btn_fav);
		btn_share = (ImageView) myView.findViewById(R.id.btn_share);
		// The save button stays hidden until listing data says whether the car can be saved and a
		// user is logged in.
		btn_fav.setVisibility(View.GONE);
		
		img_vendor_class = (ImageView) myView.findViewById(R.id.img_vendor_class);
		img_vendor_class.setVisibility(View.INVISIBLE);
		
		img_switch_on_off_leaseable = (ImageView) myView.findViewById(R.id.img_switch_on_off_leaseable);
		img_switch_on_off_use_creadit_first = (ImageView) myView.findViewById(R.id.img_switch_on_off_use_creadit_first);
		img_switch_on_off_additional_cost = (ImageView) myView.findViewById(R.id.img_switch_on_off_additional_cost);
		layout_map_pin_maker = (RelativeLayout) myView.findViewById(R.id.layout_map_pin_maker);
		layout_map_pin_maker.setVisibility(View.GONE);
		
        layout_pager = (RelativeLayout) myView.findViewById(R.id.layout_pager);
        pager = (ViewPager) myView.findViewById(R.id.car_detail_pager);
       mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout_page_ind = (LinearLayout) myView.findViewById(R.id.layout_page_ind);
        layout_trip_dates = (LinearLayout) myView.findViewById(R.id.layout_trip_dates);
        // A car opened from a booking offer has fixed dates, so the trip-date row is hidden and
        // btn_add accepts the offer instead of booking.
        if (Global.is_open_from_offer) {
        	layout_trip_dates.setVisibility(View.GONE); 
        } else {
        	layout_trip_dates.setVisibility(View.VISIBLE);
        }
        
        txt_car_model_type = (TextView) myView.findViewById(R.id.txt_car_model_type);
        txt_car_year = (TextView) myView.findViewById(R.id.txt_car_year);
        txt_weekly_discount = (TextView) myView.findViewById(R.id.txt_weekly_discount);
        txt_monthly_discount = (TextView) myView.findViewById(R.id.txt_monthly_discount);
        lbl_trip_dates = (TextView) myView.findViewById(R.id.lbl_trip_dates);
        txt_price = (TextView) myView.findViewById(R.id.txt_price);
        txt_price_per = (TextView) myView.findViewById(R.id.txt_price_per);
        txt_start_date = (AutofitTextViewWithFont) myView.findViewById(R.id.txt_start_date);
        txt_select_start_date= (TextView) myView.findViewById(R.id.txt_select_start_date);
        txt_end_date = (AutofitTextViewWithFont) myView.findViewById(R.id.txt_end_date);
        txt_select_end_date= (TextView) myView.findViewById(R.id.txt_select_end_date);
        lbl_pickup_and_return = (TextView) myView.findViewById(R.id.lbl_pickup_and_return);
		txt_car_delivery_charges = (TextView) myView.findViewById(R.id.txt_car_delivery_charges);
		bottom_scroller = (HorizontalScrollView) myView.findViewById(R.id.bottom_scroller);
		horizontal_leaseable = (HorizontalScrollView) myView.findViewById(R.id.horizontal_leaseable);
        lbl_deliver_the_car_to_your_location = (TextView) myView.findViewById(R.id.lbl_deliver_the_car_to_your_location);
        lbl_insurance_coverage = (TextView) myView.findViewById(R.id.lbl_insurance_coverage);
        txt_lib_insurance_cost = (AutofitTextViewWithFont) myView.findViewById(R.id.txt_lib_insurance_cost);
        txt_full_insurance_cost = (AutofitTextViewWithFont) myView.findViewById(R.id.txt_full_insurance_cost);
        txt_full_mileage_included = (TextView) myView.findViewById(R.id.txt_full_mileage_included);
        txt_lib_mileage_included = (TextView) myView.findViewById(R.id.txt_lib_mileage_included);
        lbl_payment_method = (TextView) myView.findViewById(R.id.lbl_payment_method);
        btn_cash = (Button) myView.findViewById(R.id.btn_cash);
        btn_cc = (Button) myView.findViewById(R.id.btn_cc);
        lbl_car_features = (TextView) myView.findViewById(R.id.lbl_car_features);
        lbl_description = (TextView) myView.findViewById(R.id.lbl_description);
        txt_description = (TextView) myView.findViewById(R.id.txt_description);
        layout_car_features_parent = (LinearLayout) myView.findViewById(R.id.layout_car_features_parent);
        layout_car_features_parent.setVisibility(View.GONE);
		layout_features = (LinearLayout) myView.findViewById(R.id.layout_features);
		layout_description = (LinearLayout) myView.findViewById(R.id.layout_description);
		layout_description.setVisibility(View.GONE);
		check_terms = (CheckBox) myView.findViewById(R.id.check_terms);
		lbl_terms = (TextView) myView.findViewById(R.id.lbl_terms);
		lbl_notes_heading =  (TextView) myView.findViewById(R.id.lbl_notes_heading);
		check_terms.setChecked(true);
		btn_add = (Button) myView.findViewById(R.id.btn_add);
		lbl_working_hours = (TextView) myView.findViewById(R.id.lbl_working_hours);
		txt_no_of_days = (TextView) myView.findViewById(R.id.txt_no_of_days);
		lbl_contract_length = (TextView) myView.findViewById(R.id.lbl_contract_length);
		
		txt_vendor_class_text = (TextView) myView.findViewById(R.id.txt_vendor_class_text);
		
		lbl_one_time_startup_fee = (TextView) myView.findViewById(R.id.lbl_one_time_startup_fee);
		txt_one_time_startup_fee = (TextView) myView.findViewById(R.id.txt_one_time_startup_fee);
		lbl_change_once = (TextView) myView.findViewById(R.id.lbl_change_once);
		lbl_more_info_one_time = (TextView) myView.findViewById(R.id.lbl_more_info_one_time);
		
		lbl_additional_driver = (TextView) myView.findViewById(R.id.lbl_additional_driver);
		txt_monthly_cost = (TextView) myView.findViewById(R.id.txt_monthly_cost);
		txt_monthly_cost_amount = (TextView) myView.findViewById(R.id.txt_monthly_cost_amount);
		lbl_add_additional_driver = (TextView) myView.findViewById(R.id.lbl_add_additional_driver);
		lbl_more_info_additional_driver = (TextView) myView.findViewById(R.id.lbl_more_info_additional_driver);

		txt_milage = (TextView) myView.findViewById(R.id.txt_milage);
		txt_km_status = (TextView) myView.findViewById(R.id.txt_km_status);
		txt_rate_count = (TextView) myView.findViewById(R.id.txt_rate_count);
		lbl_use_creadit_first = (TextView) myView.findViewById(R.id.lbl_use_creadit_first);
		
		lbl_milage = (TextView) myView.findViewById(R.id.lbl_milage);
		lbl_monthly_milage_include = (TextView) myView.findViewById(R.id.lbl_monthly_milage_include);
		txt_milage_inner = (TextView) myView.findViewById(R.id.txt_milage_inner);
		lbl_updrade_milage = (TextView) myView.findViewById(R.id.lbl_updrade_milage);
		lbl_more_info_milage = (TextView) myView.findViewById(R.id.lbl_more_info_milage);
		
		layout_lease_additional_details = (LinearLayout) myView.findViewById(R.id.layout_lease_additional_details);
		layout_additional_driver = (LinearLayout) myView.findViewById(R.id.layout_additional_driver);
		layout_one_time_fee = (LinearLayout) myView.findViewById(R.id.layout_one_time_fee);
		layout_leaseable_items = (LinearLayout) myView.findViewById(R.id.layout_leaseable_items);
        layout_lease_periods = (LinearLayout) myView.findViewById(R.id.layout_lease_periods);
        layout_working_hours = (LinearLayout) myView.findViewById(R.id.layout_working_hours);
        layout_working_hours_parent = (LinearLayout) myView.findViewById(R.id.layout_working_hours_parent);
        layout_insurance_lib = (LinearLayout) myView.findViewById(R.id.layout_insurance_lib);
        layout_insurance_full = (LinearLayout) myView.findViewById(R.id.layout_insurance_full);
        layout_items_main = (LinearLayout) myView.findViewById(R.id.layout_items_main);
        layout_distance = (LinearLayout) myView.findViewById(R.id.layout_distance);
        layout_items_main.setWeightSum(3);
        layout_distance.setVisibility(View.VISIBLE);
        layout_use_creadit_first = (RelativeLayout) myView.findViewById(R.id.layout_use_creadit_first);
        layout_use_creadit_first.setVisibility(View.GONE);
        
        txt_start_date.setMinTextSize(Global.minTextSize);
        txt_start_date.setMaxTextSize(Global.maxTextSize);
        txt_end_date.setMinTextSize(Global.minTextSize);
        txt_end_date.setMaxTextSize(Global.maxTextSize);
        txt_lib_insurance_cost.setMinTextSize(Global.minTextSize);
        txt_lib_insurance_cost.setMaxTextSize(Global.maxTextSize);
        txt_full_insurance_cost.setMinTextSize(Global.minTextSize);
        txt_full_insurance_cost.setMaxTextSize(Global.maxTextSize);
        
        Global.SetView(getActivity(), txt_car_model_type, true);
        Global.SetView(getActivity(), txt_car_year, true);
        Global.SetView(getActivity(), txt_weekly_discount, false);
        Global.SetView(getActivity(), txt_monthly_discount, false);
        Global.SetView(getActivity(), lbl_trip_dates, true);
        Global.SetView(getActivity(), txt_price, true);
        Global.SetView(getActivity(), txt_price_per, false);
        Global.SetView(getActivity(), txt_start_date, false);
        Global.SetView(getActivity(), txt_select_start_date, true);
        Global.SetView(getActivity(), txt_end_date, false);
        Global.SetView(getActivity(), txt_select_end_date, true);
        Global.SetView(getActivity(), lbl_pickup_and_return, true);
		Global.SetView(getActivity(), txt_car_delivery_charges, false);
		Global.SetView(getActivity(), lbl_deliver_the_car_to_your_location, false);
        Global.SetView(getActivity(), lbl_insurance_coverage, true);
        Global.SetView(getActivity(), txt_lib_insurance_cost, false);
        Global.SetView(getActivity(), txt_full_insurance_cost, false);
        Global.SetView(getActivity(), txt_full_mileage_included, false);
        Global.SetView(getActivity(), txt_lib_mileage_included, false);
        Global.SetView(getActivity(), lbl_payment_method, true);
        Global.SetView(getActivity(), btn_cash, false);
        Global.SetView(getActivity(), btn_cc, false);
        Global.SetView(getActivity(), lbl_car_features, true);
        Global.SetView(getActivity(), lbl_description, true);
        Global.SetView(getActivity(), txt_description, false);
        Global.SetView(getActivity(), check_terms, false);
        Global.SetView(getActivity(), lbl_notes_heading, true);
        Global.SetView(getActivity(), lbl_terms, false);
        Global.SetView(getActivity(), btn_add, true);
        Global.SetView(getActivity(), lbl_working_hours, true);
        Global.SetView(getActivity(), txt_no_of_days, true);
        Global.SetView(getActivity(), txt_vendor_class_text, false);
        Global.SetView(getActivity(), txt_actual_price, false);
        
        Global.SetView(getActivity(), lbl_contract_length, true);
        Global.SetView(getActivity(), lbl_one_time_startup_fee, true);
        Global.SetView(getActivity(), txt_one_time_startup_fee, true);
        Global.SetView(getActivity(), lbl_change_once, false);
        Global.SetView(getActivity(), lbl_more_info_one_time, false);
        
        Global.SetView(getActivity(), lbl_additional_driver, true);
        Global.SetView(getActivity(), txt_monthly_cost, false);
        Global.SetView(getActivity(), txt_monthly_cost_amount, false);
        Global.SetView(getActivity(), lbl_add_additional_driver, false);
        Global.SetView(getActivity(), lbl_more_info_additional_driver, false);
        
        
        Global.SetView(getActivity(), txt_rate_count, false);

        Global.SetView(getActivity(), lbl_use_creadit_first, false);
        Global.SetView(getActivity(), txt_km_status, false);
        Global.SetView(getActivity(), txt_milage, false);

        Global.SetView(getActivity(), lbl_milage, true);
        Global.SetView(getActivity(), lbl_monthly_milage_include, false);
        Global.SetView(getActivity(), txt_milage_inner, false);
        Global.SetView(getActivity(), lbl_updrade_milage, false);
        Global.SetView(getActivity(), lbl_more_info_milage, false);
		
		// An empty tag gives set_firebase_events a string from getTag().toString() before
		// UpdatePricesLable stores the real price.
		txt_price.setTag(""); 
        
        // The liability box text depends on whether the listing is a lease; the full-insurance
        // text is the same for both types.
        txt_full_insurance_cost.setText(Global.keyValue(getActivity(), "full_insurance"));
        if (Global.is_lease_able_listing) {
        	txt_lib_insurance_cost.setText(Global.keyValue(getActivity(), "lease_liability_insurance"));
        } else {
        	txt_lib_insurance_cost.setText(Global.keyValue(getActivity(), "liability_insurance"));
        }
        
        // The tag holds the saved state: "off" means not saved, so a tap sends add_to_favorites;
        // "on" sends remove_from_favorites.
        btn_fav.setTag("off");
        // Guests, meaning no cached user_id or the text "null", are sent to the login screen
        // instead. The reply goes to mCallbackSave, which stacks a fresh detail fragment on
        // success.
        btn_fav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), v);
				Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
				if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(getActivity(), LoginViewController.class);
					startActivity(intent);
					if (Global.isAnimatedSwitching) {
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				} else {
					try {
						JSONObject jsonObject = new JSONObject();
						if (v.getTag().toString().equalsIgnoreCase("off")) {
							jsonObject.put("action", "add_to_favorites");
						} else {
							jsonObject.put("action", "remove_from_favorites");
						}
						jsonObject.put("language_id", Global.language_id);
						jsonObject.put("default_language_id", Global.default_language_id);
						jsonObject.put("listing_id", Global.selected_car_json.getString("listing_id"));
						jsonObject.put("user_id", Global.user_id);
						jsonObject.put("vendor_id", Global.clicked_car_json.getString("vendor_id"));
						
						mWebService = new WebService(getActivity(),jsonObject.toString(), mCallbackSave, false, null, true, true);	
					} catch (Exception e) {
					}
				}
				
			}
		});
        
        btn_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), v);
				try {
					String shareBody = Global.selected_car_json.getString("share_url");

					// Only a share_url starting with "http" is shared, as plain text through
					// ACTION_SEND; a missing key throws into the empty catch and nothing happens.
					if (shareBody.startsWith("http")) {
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						getActivity().startActivity(sharingIntent);
					}
				} catch (Exception e) {
				}
				
			}
		});
        
        
        // The extra-cost and unlimited-mileage switches start off, and for leases their flags are
        // written as "0" so the JSON matches the switch. mCallback writes them again after a load
        // because it replaces the JSON object.
        img_switch_on_off_additional_cost.setTag("off");
        img_switch_on_off_additional_cost.setImageResource(R.drawable.btn_off);
        
        try {
			if (Global.is_lease_able_listing) {
				Global.selected_car_json.put("additional_cost", "0");
			}
		} catch (Exception e) {
		}
        
        // Tag and image flip together, and the JSON flag follows them: "on" writes additional_cost
        // "1", "off" writes "0".
        img_switch_on_off_additional_cost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (v.getTag().toString().equalsIgnoreCase("off")) {
						img_switch_on_off_additional_cost.setTag("on");
						img_switch_on_off_additional_cost.setImageResource(R.drawable.btn_on);
						Global.selected_car_json.put("additional_cost", "1");
					} else {
						img_switch_on_off_additional_cost.setTag("off");
						img_switch_on_off_additional_cost.setImageResource(R.drawable.btn_off);
						Global.selected_car_json.put("additional_cost", "0");
					}
				} catch (Exception e) {}
				
			}
		});
        
        
        // Credit-first starts on, with use_credit_first "1" for every listing type; its row stays
        // hidden unless UpdateViewData finds a positive user balance.
        img_switch_on_off_use_creadit_first.setTag("on");
        img_switch_on_off_use_creadit_first.setImageResource(R.drawable.btn_on);
        try {
			Global.selected_car_json.put("use_credit_first", "1");
		} catch (Exception e) {
		}
        img_switch_on_off_use_creadit_first.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (v.getTag().toString().equalsIgnoreCase("off")) {
						img_switch_on_off_use_creadit_first.setTag("on");
						img_switch_on_off_use_creadit_first.setImageResource(R.drawable.btn_on);
						Global.selected_car_json.put("use_credit_first", "1");
					} else {
						img_switch_on_off_use_creadit_first.setTag("off");
						img_switch_on_off_use_creadit_first.setImageResource(R.drawable.btn_off);
						Global.selected_car_json.put("use_credit_first", "0");
					}
				} catch (Exception e) {}
				
			}
		});
        
        
        
        
        // Same tag-driven toggle as the other switches, writing unlimited_millage "1" or "0";
        // failures are logged, not shown.
        img_switch_on_off_leaseable.setTag("off");
        img_switch_on_off_leaseable.setImageResource(R.drawable.btn_off);
        
        try {
			if (Global.is_lease_able_listing) {
				Global.selected_car_json.put("unlimited_millage", "0");
			}
		} catch (Exception e) {
		}
        
        img_switch_on_off_leaseable.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (v.getTag().toString().equalsIgnoreCase("off")) {
						img_switch_on_off_leaseable.setTag("on");
						img_switch_on_off_leaseable.setImageResource(R.drawable.btn_on);
						Global.selected_car_json.put("unlimited_millage", "1");
					} else {
						img_switch_on_off_leaseable.setTag("off");
						img_switch_on_off_leaseable.setImageResource(R.drawable.btn_off);
						Global.selected_car_json.put("unlimited_millage", "0");
					}
				} catch (Exception e) {
					Global.ShowLog("error = "+e.getMessage());
				}
				
			}
		}); 
        
        // Each more-info link passes its heading and page URL to WebviewFragment through Global
        // fields, then replaces the content frame with a back-stack entry tagged "webview". The
        // URL joins WebService.domain_path, static_pages/, the language id and a fixed page name,
        // so each language gets its own page.
        lbl_more_info_one_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), v);

				Global.webviewBackEnable = true;
				Global.webviewHeading = Global.keyValue(getActivity(), "one_time_start_fee");
				Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-lease-one-time-start-fee.html";
				FragmentManager fragmentManager = getActivity().getFragmentManager();
				Global.device_back_tag = "webview";
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				Fragment frag = new WebviewFragment();
				fragmentTransaction.replace(R.id.content_frame, frag);
				fragmentTransaction.addToBackStack(Global.device_back_tag);
				fragmentTransaction.commit(); 
			}
		});
        
        lbl_more_info_additional_driver.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), v);

				Global.webviewBackEnable = true;
				Global.webviewHeading = Global.keyValue(getActivity(), "additional_driver");
				Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-additional-drive.html";
				FragmentManager fragmentManager = getActivity().getFragmentManager();
				Global.device_back_tag = "webview";
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				Fragment frag = new WebviewFragment();
				fragmentTransaction.replace(R.id.content_frame, frag);
				fragmentTransaction.addToBackStack(Global.device_back_tag);
				fragmentTransaction.commit(); 
			}
		});
        
        lbl_more_info_milage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), v);

				Global.webviewBackEnable = true;
				Global.webviewHeading = Global.keyValue(getActivity(), "milage");
				Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-milage-information.html";
				FragmentManager fragmentManager = getActivity().getFragmentManager();
				Global.device_back_tag = "webview";
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				Fragment frag = new WebviewFragment();
				fragmentTransaction.replace(R.id.content_frame, frag);
				fragmentTransaction.addToBackStack(Global.device_back_tag);
				fragmentTransaction.commit(); 
			}
		});
        
        // Tapping a box selects that insurance type; set_insurance_type restyles both boxes and
        // records the choice in the listing JSON.
        layout_insurance_lib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Global.HideKeyBoard(getActivity(), arg0);
				set_insurance_type(false);
				
			}
		});
        
        layout_insurance_full.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Global.HideKeyBoard(getActivity(), arg0);
				set_insurance_type(true);
				
			}
		});
        
        
		// Fills the screen from the cached Global.selected_car_json before the callbacks below
		// exist; that order works because nothing it calls sends a request. The listing request is
		// sent later from the map-ready handler, after mCallback is assigned.
		set_oncreate_functions();
        
		// Handles get_listing_detail. On success the data object replaces Global.selected_car_json
		// as a whole, so every flag the switches wrote earlier is gone. The next lines restore the
		// defaults before UpdateViewData and the analytics event: liability insurance,
		// additional_cost and unlimited_millage "0" for leases, and use_credit_first "1". On
		// failure the server message is looked up as a language key and shown.
		mCallback = new WebService.myCallback() {
			
			@Override
			public void onServiceResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					WebService.response = jsonObject.getString("response");
					WebService.message = jsonObject.getString("message");
					if (WebService.response.equalsIgnoreCase("success")) {
						JSONObject data_json = jsonObject.getJSONObject("data");
						Global.selected_car_json = new JSONObject();
						Global.selected_car_json = data_json;

						set_insurance_type(false);
						try {
							if (Global.is_lease_able_listing) {
								Global.selected_car_json.put("additional_cost", "0");
							}
						} catch (Exception e1) {}
						try {
							if (Global.is_lease_able_listing) {
								Global.selected_car_json.put("unlimited_millage", "0");
							}
						} catch (Exception e1) {}
						
						try {
							Global.selected_car_json.put("use_credit_first", "1");
						} catch (Exception e) {
						}
						
						UpdateViewData();
						
						set_firebase_events();
						 
					} else {
						Global.ShowAlertMessage(getActivity(), Global.keyValue(
								getActivity(), WebService.message));
					}
				} catch (Exception e) {
				}
			}
		};
		
		// Handles the reply to ReloadControllerData and only refreshes the save button:
		// is_listing_saveable "1" shows the plain icon tagged "off", any other value shows the
		// active icon tagged "on".
		mCallbackReloadSection = new WebService.myCallback() {
			
			@Override
			public void onServiceResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					WebService.response = jsonObject.getString("response");
					WebService.message = jsonObject.getString("message");
					if (WebService.response.equalsIgnoreCase("success")) {
						JSONObject data_json = jsonObject.getJSONObject("data");
					
						// The key is found by searching the JSON text, so a reply without it
						// leaves the button as it was.
						if (data_json.toString().contains("is_listing_saveable")) {
							if (data_json.getString("is_listing_saveable").equalsIgnoreCase("1")) {
								btn_fav.setImageResource(R.drawable.btn_save);
								btn_fav.setTag("off");
							} else {
								btn_fav.setImageResource(R.drawable.btn_save_active);
								btn_fav.setTag("on");
							}
							
							btn_fav.setVisibility(View.VISIBLE);
						}
						
					} else {
						Global.ShowAlertMessage(getActivity(), Global.keyValue(
								getActivity(), WebService.message));
					}
				} catch (Exception e) {
				}
			}
		};
		
		// On success the save request flags a reload and stacks a brand-new CarDetailFragment over
		// this one. That instance's map-ready handler sees Global.isReloadControllerData and
		// fetches the listing again, so its button shows the new saved state.
		mCallbackSave = new WebService.myCallback() {
			
			@Override
			public void onServiceResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					WebService.response = jsonObject.getString("response");
					WebService.message = jsonObject.getString("message");
					if (WebService.response.equalsIgnoreCase("success")) {
						Global.isReloadControllerData = true;
						Global.detail_fragment = new CarDetailFragment();
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.add(R.id.content_frame, Global.detail_fragment);
						ft.show(Global.detail_fragment);
						ft.addToBackStack(Global.device_back_tag);
						ft.commit();
					} else {
						Global.ShowAlertMessage(getActivity(), Global.keyValue(
								getActivity(), WebService.message));
					}
				} catch (Exception e) {
				}
			}
		};
		
		
		  
		// Reply to accept_offer: on success the offer is marked accepted in Global and this screen
		// is left through Global.FragmentBackButtonClick.
		mCallbackOffer = new WebService.myCallback() {
			
			@Override
			public void onServiceResponse(String response) { 
				try {
					JSONObject jsonObject = new JSONObject(response);
					WebService.response = jsonObject.getString("response");
					WebService.message = jsonObject.getString("message");
					if (WebService.response.equalsIgnoreCase("success")) {
						Global.is_offer_accepted = true;
						Global.FragmentBackButtonClick(getActivity());
					} else {
						Global.ShowAlertMessage(getActivity(), Global.keyValue(
								getActivity(), WebService.message));
					}
				} catch (Exception e) {
				}
			}
		};
		

		// The page dots follow the pager. In RTL the photo list was reversed, so the pager
		// position is mirrored before a dot is lit: with 3 photos, position 2 lights dot 0.
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				
				if (getString(R.string.is_rtl).equalsIgnoreCase("yes")) {
					pos = images.size() -1 - pos;
				}
				Global.ShowLog("position = "+pos);
				UpdatePageIndicator(pos);
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		btn_cash.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Global.HideKeyBoard(getActivity(), btn_cash);
				
			}
		});
		
		// Opens a date picker and, 15 ms after a date is set, a time picker; only the time
		// callback commits the new start.
		txt_start_date.setOnClickListener(new View.OnClickListener() {

			@RequiresApi(api = Build.VERSION_CODES.N)
			@Override
			public void onClick(View arg0) {
				
				// The pickers are opened in English; the time callback, or cancelling a picker,
				// switches back to app_language before formatting.
				UpdateResources(new Locale("en"));
				// The picker opens on the current start. The day also goes into
				// Global.selected_day_of_month, which onDateSet overwrites with the picked day.
				year = Global.start_date_time.get(Calendar.YEAR);
				month = Global.start_date_time.get(Calendar.MONTH);
				day = Global.start_date_time.get(Calendar.DAY_OF_MONTH);
				hour = Global.start_date_time.get(Calendar.HOUR_OF_DAY);
				minute = Global.start_date_time.get(Calendar.MINUTE);
				
				
				Global.selected_day_of_month = day;
				OnDateSetListener listener = new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int yearl,
							int monthOfYear, int dayOfMonth) {
						selected_year =  yearl;
						selected_month = monthOfYear;
						selected_day = dayOfMonth;
						
						Global.selected_day_of_month = dayOfMonth;
						
						// title_cal keeps the picked date with the current time of day and becomes
						// the time picker's title.
						title_cal = Calendar.getInstance();
						title_cal.set(Calendar.YEAR, yearl);
						title_cal.set(Calendar.MONTH, monthOfYear);
						title_cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						
						Handler handler=new Handler();
						Runnable runnable = new Runnable() {
							
							@Override
							public void run() {
								
								// calendar becomes the earliest bookable time today: minutes are
								// rounded down to :00 or :30, then one hour is added. At 14:40
								// this gives 15:30; at 23:40, setting HOUR_OF_DAY to 24 rolls over
								// to 00:30 the next day, so is_current_day below compares against
								// tomorrow.
								Calendar calendar = Calendar.getInstance();
								
								int hour_start = calendar.get(Calendar.HOUR_OF_DAY);
								int mins_start = calendar.get(Calendar.MINUTE);
								if (mins_start < 30) {
									calendar.set(Calendar.MINUTE, 0);
								} else {
									calendar.set(Calendar.MINUTE, 30);
								}
								calendar.set(Calendar.HOUR_OF_DAY,hour_start+1);
								
								int old_day_minimum = calendar.get(Calendar.DAY_OF_MONTH);
								Global.ShowLog("day_of_month = "+old_day_minimum);
								
								
								boolean is_current_day;
							// The picked day counts as today only in this month and year.
							if( Global.selected_day_of_month == old_day_minimum && selected_month == calendar.get(Calendar.MONTH) && selected_year == calendar.get(Calendar.YEAR)) {
									is_current_day = true;
								} else {
									is_current_day = false;
								}
								
							   // RangeTimePickerDialog gets the current hour and minute, false,
							   // and is_current_day; its listener commits the picked date and
							   // time.
							   RangeTimePickerDialog timeDialog = new RangeTimePickerDialog(getActivity(),new OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker arg0, int hours, int mins) {
										try {
											// The new start is built from the picked date and
											// time; seconds and milliseconds keep whatever
											// Global.start_date_time already held.
											Global.start_date_time.set(Calendar.YEAR, selected_year);
											Global.start_date_time.set(Calendar.MONTH, selected_month);
											Global.start_date_time.set(Calendar.DAY_OF_MONTH, selected_day);
											Global.start_date_time.set(Calendar.HOUR_OF_DAY, hours);
											Global.start_date_time.set(Calendar.MINUTE, mins);
											// The app language is restored before formatting, so
											// txt_start_date shows localised names.
											UpdateResources(new Locale(Global.app_language));
											SimpleDateFormat parser = new SimpleDateFormat(Global.car_detail_pattern);

											String start_date = parser.format(Global.start_date_time.getTime());
											txt_start_date.setText(start_date);
											
											// end_date_time is reset to now here, not when a picker
											// opens, so a cancelled picker keeps the end date;
											// SetTimes sets the real end date from the new start.
											Global.end_date_time = Calendar.getInstance();
											Global.no_of_hours_to_add = 0;
											Global.is_auto_change_end_date = true;
											Global.parent_fragment.SetTimes();
											// The end text is read after SetTimes, which has
											// rebuilt Global.end_date_time from the new start.
											String end_date = parser.format(Global.end_date_time.getTime());
											txt_end_date.setText(end_date);
											
											// Restyles both dates, then recomputes price, day
											// count, insurance text and payment buttons, all of
											// which depend on the trip length.
											UpdateStartEndTimeStyle(start_date,end_date);
											
											UpdatePricesLable();
											UpdateDateTime();

											SetInsurance();
											
											// With is_enable_cc false, payment is forced to cash
											// in the JSON and the cash button is highlighted.
											if (is_enable_cc) {
												SetPriceButton();
											} else {
												Global.selected_car_json.put("payment_method", "cod");
												Global.selected_car_json.put("payment_method_key", "cash_payment");
												btn_cash.setBackgroundResource(R.drawable.button_class_rounded_orange);
												
											}
										} catch (Exception e) {
										}
									}
								},hour, minute, false, is_current_day);
							  
								timeDialog.setTitle((new SimpleDateFormat(Global.time_title_pattern)).format(title_cal.getTime()));
								timeDialog.setOnCancelListener(restoreLanguage);
								timeDialog.show();
							}
							
						}; 
						
						handler.postDelayed(runnable, 15);
					}
				};

				// The date dialog and its listeners are created anew on every tap; dialog is a
				// field so the OnDateChangedListener can retitle it.
				dialog = new DatePickerDialog(getActivity(), listener, year,
						month, day);
				dialog.setOnCancelListener(restoreLanguage);
				
				try {
					 // Days before today are blocked; the minimum is set two seconds before now.
					 dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 2000);
					} catch (Exception e) {}
				

				SimpleDateFormat parser = new SimpleDateFormat(Global.time_title_pattern);
				
				String formattedDate = parser.format(Global.start_date_time.getTime());
				dialog.setTitle(formattedDate);
				
				// init sets the shown date again and installs a change listener that retitles the
				// dialog with the browsed date in Global.time_title_pattern.
				dialog.getDatePicker().init(year,month, day, new OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker arg0, int yearl, int monthOfYear, int dayOfMonth) {
						try {

							Calendar calendar = Calendar.getInstance();
					    	calendar.set(Calendar.YEAR, yearl); 
					    	calendar.set(Calendar.MONTH, monthOfYear); 
					    	calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth); 
					    	SimpleDateFormat parser = new SimpleDateFormat(Global.time_title_pattern);
							String start_date = parser.format(calendar.getTime());
						
							
							Global.ShowLog("start_date = "+start_date);
							dialog.setTitle(start_date);
						} catch (Exception e) {
							Global.ShowLog("start_date-error = "+e.getMessage());
						}
						
					}
				});
				dialog.show();

			}
		});
		
		// End-date picker: the same two-step date-then-time flow as the start picker, but bounded
		// by the start.
		txt_end_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Lease end dates follow from the chosen number of months, so editing is refused
				// with a message.
				if (Global.is_lease_able_listing) {
					Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "can_not_change_end_date"));
				} else {
					
					UpdateResources(new Locale("en"));
					
					year = Global.end_date_time.get(Calendar.YEAR);
					month = Global.end_date_time.get(Calendar.MONTH);
					day = Global.end_date_time.get(Calendar.DAY_OF_MONTH);
					hour = Global.end_date_time.get(Calendar.HOUR_OF_DAY);
					minute = Global.end_date_time.get(Calendar.MINUTE);
					
					
					// The earliest end is 24 hours after the current start: a start of 10 Mar
					// 14:00 gives 11 Mar 14:00, which becomes the picker's minimum date.
					minCal = Calendar.getInstance();
						minCal.setTimeInMillis( Global.start_date_time.getTimeInMillis());
					minCal.add(Calendar.HOUR_OF_DAY, 24);
					
					// Global.selected_day_of_month is set to minCal's day, and this onDateSet does
					// not change it. So is_current_day is true only when the picked date equals
					// minCal's date; in the example, picking 11 Mar tells the time picker it is on
					// the minimum day.
					Global.selected_day_of_month = minCal.get(Calendar.DAY_OF_MONTH);
					OnDateSetListener listener = new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							selected_year =  year;
							selected_month = monthOfYear;
							selected_day = dayOfMonth;

							title_cal = Calendar.getInstance();
							title_cal.set(Calendar.YEAR, year);
							title_cal.set(Calendar.MONTH, monthOfYear);
							title_cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							
							Handler handler=new Handler();
					        Runnable runnable = new Runnable() {
					            @Override
					            public void run() {

					    			int day_of_month = selected_day ;
					    			
					    			Global.ShowLog("day_of_month = "+day_of_month+" , global = "+Global.selected_day_of_month);
					    			
					    			boolean is_current_day;
					    			
					    			if( Global.selected_day_of_month == day_of_month && selected_month == minCal.get(Calendar.MONTH) && selected_year == minCal.get(Calendar.YEAR)) {
					    				is_current_day = true;
					    			} else {
					    				is_current_day = false;
					    			}
					    			
					    			RangeTimePickerDialog timeDialog = new RangeTimePickerDialog(getActivity(),new OnTimeSetListener() {
					    				
					    			@Override
					    			public void onTimeSet(TimePicker arg0, int hours, int mins) {
					    				try {
					    				// Only the end changes here; the start and
					    				// Global.is_auto_change_end_date are left as they are.
					    				Global.end_date_time.set(Calendar.YEAR, selected_year);
					    				Global.end_date_time.set(Calendar.MONTH, selected_month);
					    				Global.end_date_time.set(Calendar.DAY_OF_MONTH, selected_day);
					    				Global.end_date_time.set(Calendar.HOUR_OF_DAY, hours);
					    				Global.end_date_time.set(Calendar.MINUTE, mins);
					    				UpdateResources(new Locale(Global.app_language));
					    				SimpleDateFormat parser = new SimpleDateFormat(Global.car_detail_pattern);
					    				String end_date = parser.format(Global.end_date_time.getTime());
					    				txt_end_date.setText(end_date);
					    				
					    				
					    				UpdatePricesLable();
					    				UpdateDateTime();
					    				
					    				
					    				// An empty start text makes UpdateStartEndTimeStyle leave
					    				// txt_start_date alone and restyle only the end.
					    				UpdateStartEndTimeStyle("",end_date);
					    				
					    				SetInsurance();
					    				
					    				if (is_enable_cc) {
											SetPriceButton();
										} else {
											Global.selected_car_json.put("payment_method", "cod");
											Global.selected_car_json.put("payment_method_key", "cash_payment");
											btn_cash.setBackgroundResource(R.drawable.button_class_rounded_orange);
											
										}
					    				
					    				
					    				} catch (Exception e) {}
					    				}

					    				},hour, minute, false , is_current_day);

					    				timeDialog.setTitle((new SimpleDateFormat(Global.time_title_pattern)).format(title_cal.getTime()));
					    				timeDialog.setOnCancelListener(restoreLanguage);
					    				timeDialog.show();
					            }
					        };
					        handler.postDelayed(runnable, 15);
							
						}
					};

					dialog = new DatePickerDialog(getActivity(), listener, year,
							month, day);
					dialog.setOnCancelListener(restoreLanguage);
					try {
						dialog.getDatePicker().setMinDate(minCal.getTimeInMillis());
					} catch (Exception e) {}
					
				
					SimpleDateFormat parser = new SimpleDateFormat(Global.time_title_pattern);

					String formattedDate = parser.format(Global.end_date_time.getTime());
					dialog.setTitle(formattedDate);
					
					dialog.getDatePicker().init(year,month, day, new OnDateChangedListener() {
						
						@Override
						public void onDateChanged(DatePicker view, int yearl, int monthOfYear, int dayOfMonth) {
							try {
								Calendar calendar = Calendar.getInstance();
						    	calendar.set(Calendar.YEAR, yearl); 
						    	calendar.set(Calendar.MONTH, monthOfYear); 
						    	calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth); 
						    	SimpleDateFormat parser = new SimpleDateFormat(Global.time_title_pattern);
								String start_date = parser.format(calendar.getTime());
								
								Global.ShowLog("start_date = "+start_date);
								dialog.setTitle(start_date); 
							} catch (Exception e) {
								Global.ShowLog("start_date-error = "+e.getMessage());
							}
							

						}
					});
					dialog.show();
					
				}
			}
		});
		
		// Booking button. The terms box must be ticked, and it starts ticked. Offers go straight
		// to accept_offer, listings with working_hours are checked against office hours, and all
		// others go to GotoSummery.
		btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Global.HideKeyBoard(getActivity(), btn_add);
				if (check_terms.isChecked()) {
					
				if (Global.is_open_from_offer) {
					accept_offer();
				} else  if(Global.selected_car_json.toString().contains("working_hours")) {
					
					// Both flags stay false when working_hours is an empty array, so an empty
					// schedule does not block the booking.
					boolean isStartTimeError = false;
					boolean isEndTimeError = false;
					
					try {
						
						// English locale, so weekday names formatted and parsed with EEEE are
						// English whatever the app language is.
						UpdateResources(new Locale("en"));
						
						// Formats time plus weekday, such as "10:30:00, monday" after
						// lower-casing. Parsing that back keeps only those fields, the same ones
						// the opening and closing strings below carry, so both sides of each
						// comparison come from the same pattern.
						SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss, EEEE");
						
						// Copies of the start and end with seconds zeroed; the format has no
						// milliseconds.
						Calendar startTimeCalendar = Calendar.getInstance();
						startTimeCalendar.set(Calendar.HOUR_OF_DAY, Global.start_date_time.get(Calendar.HOUR_OF_DAY));
						startTimeCalendar.set(Calendar.MINUTE, Global.start_date_time.get(Calendar.MINUTE));
						startTimeCalendar.set(Calendar.SECOND, 00);
						startTimeCalendar.set(Calendar.DAY_OF_MONTH, Global.start_date_time.get(Calendar.DAY_OF_MONTH));
						startTimeCalendar.set(Calendar.MONTH, Global.start_date_time.get(Calendar.MONTH));
						startTimeCalendar.set(Calendar.YEAR, Global.start_date_time.get(Calendar.YEAR));
						
						Calendar endTimeCalendar = Calendar.getInstance();
						endTimeCalendar.set(Calendar.HOUR_OF_DAY, Global.end_date_time.get(Calendar.HOUR_OF_DAY));
						endTimeCalendar.set(Calendar.MINUTE, Global.end_date_time.get(Calendar.MINUTE));
						endTimeCalendar.set(Calendar.SECOND, 00);
						endTimeCalendar.set(Calendar.DAY_OF_MONTH, Global.end_date_time.get(Calendar.DAY_OF_MONTH));
						endTimeCalendar.set(Calendar.MONTH, Global.end_date_time.get(Calendar.MONTH));
						endTimeCalendar.set(Calendar.YEAR, Global.end_date_time.get(Calendar.YEAR));
						
						/* Start DAY & Time */ 
						String start_day = parser.format(startTimeCalendar.getTime()).toLowerCase(); 
						/* End DAY & Time */ 
						String end_day = parser.format(endTimeCalendar.getTime()).toLowerCase(); 
						
						/* Start Time */  
							Date start_date = parser.parse(start_day);
						/* End Time */ 
							Date end_date = parser.parse(end_day);
							
						Global.ShowLog("start_day = "+start_day);
						Global.ShowLog("end_day = "+end_day);
						
							if (Global.selected_car_json.toString().contains("working_hours")) {
								JSONArray working_hours = Global.selected_car_json.getJSONArray("working_hours");
								
								Global.ShowLog("working_hours = "+working_hours);
								
								Global.ShowLog("working_hours.length = "+working_hours.length());
								
								if (working_hours.length() > 0) {
									
									// With a schedule present, the start counts as wrong until
									// some window proves it fits. The end is checked the same way,
									// but not for leases.
									isStartTimeError = true;
									
									if (Global.is_lease_able_listing) {
										isEndTimeError = false;
									} else {
										isEndTimeError = true;
									}
									
									for (int i = 0; i < working_hours.length(); i++) { 
										JSONObject enntry = working_hours.getJSONObject(i);
										
										String day_title = enntry.getString("title");
										day_title = day_title.toLowerCase();
										
										// A day counts when its title appears in either the start
										// or the end string. For a trip from Monday to Friday,
										// both days' windows are scanned, and a start time that
										// falls inside a Friday window also clears the start
										// error.
										if (start_day.contains(day_title) || end_day.contains(day_title)) {
											
											JSONArray active_hours = enntry.getJSONArray("active_hours");
											
											for (int j = 0; j < active_hours.length(); j++) {
												JSONObject active_hour = active_hours.getJSONObject(j);
												Global.ShowLog("--------------------------------------------------------");
												// opening_time and closing_time must be HH:mm:ss
												// strings. Any other form throws a ParseException,
												// and the catch below then reports the start as
												// wrong, and the end too unless it is a lease.
												String opening_time = active_hour.getString("opening_time")+", "+day_title;
												String closing_time = active_hour.getString("closing_time")+", "+day_title;
												
												
												Global.ShowLog("opening_time = "+opening_time);
												Global.ShowLog("closing_time = "+closing_time);
												
												Date opening_date = parser.parse(opening_time);
												Date closing_date = parser.parse(closing_time);
												
												Global.ShowLog("opening_date = "+opening_date.getTime());
												Global.ShowLog("closing_date = "+closing_date.getTime());
												Global.ShowLog("start_date = "+start_date.getTime());
												Global.ShowLog("end_date = "+end_date.getTime());
												
												// Both bounds are inclusive: with a monday window of
												// 09:00:00 to 18:00:00, a Monday start at 18:00:00
												// passes and one at 18:30:00 does not.
												if (opening_date.getTime() <= start_date.getTime() && start_date.getTime() <= closing_date.getTime()) {
													isStartTimeError = false;
												}
												
												if (Global.is_lease_able_listing) {
													
												} else {
													if (opening_date.getTime() <= end_date.getTime() && end_date.getTime() <= closing_date.getTime()) {
														isEndTimeError = false;
													}
												}
												
												Global.ShowLog("isStartTimeError = "+isStartTimeError+" , isEndTimeError = "+isEndTimeError);
												Global.ShowLog("--------------------------------------------------------");
												
											}
											
										}
									}
								}
							}
							
							Global.ShowLog("isStartTimeError = "+isStartTimeError+" , isEndTimeError = "+isEndTimeError);
						
					} catch (Exception e) {
						
						isStartTimeError = true;
						if (Global.is_lease_able_listing) {
							isEndTimeError = false;
						} else {
							isEndTimeError = true;
						}
						
						Global.ShowLog("calculation-error = "+e.getMessage());
					}
					
					// The app language is restored whether or not the check threw.
					UpdateResources(new Locale(Global.app_language));
					
					// The start error wins: when both fail, only start_time_not_matched is shown.
					if (isStartTimeError || isEndTimeError) {
						
						if (isStartTimeError) {
							Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "start_time_not_matched"));
						} else if(isEndTimeError) {
							Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "end_time_not_matched"));
						}
					} else { 
						GotoSummery();
					} 
				} else { 
					GotoSummery();
				}
					
				} else {
					// Unticked terms only show a short toast that joins two localised strings.
					Toast.makeText(getActivity(), Global.keyValue(getActivity(), "please_accept_our")+" "+Global.keyValue(getActivity(), "terms_conditions") , Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		// The label's tag mirrors Global.use_another_location ("0" or "1") and decides what a tap
		// does; UpdateViewData later hides the label.
		lbl_deliver_the_car_to_your_location.setText(Global.keyValue(getActivity(), "deliver_to_another_location"));
		lbl_deliver_the_car_to_your_location.setVisibility(View.INVISIBLE);
		lbl_deliver_the_car_to_your_location.setTag(Global.use_another_location);
		lbl_deliver_the_car_to_your_location.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Global.HideKeyBoard(getActivity(), lbl_deliver_the_car_to_your_location);
				try {
					// Delivery on: user_location "1" is written and FullMapFragment is added over
					// this screen to choose the place.
					if (lbl_deliver_the_car_to_your_location.getTag().toString().equalsIgnoreCase("0")) {
						Global.selected_car_json.put("user_location", "1");
						lbl_deliver_the_car_to_your_location.setText(Global.keyValue(getActivity(), "cancel_delivery"));
						Global.use_another_location = "1";
						
						
						Global.device_back_tag = "full_map";
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						Fragment fragment = new FullMapFragment();
						ft.add(R.id.content_frame, fragment);
						ft.show(fragment);
						ft.addToBackStack(Global.device_back_tag);
						ft.commit();
						
					} else {
						// Delivery off: the chosen spot is reset to 0, 0 with an empty address,
						// and the map is pinned again at the car's own position.
						Global.selected_car_json.put("user_location", "0");
						lbl_deliver_the_car_to_your_location.setText(Global.keyValue(getActivity(), "deliver_to_another_location"));
						Global.use_another_location = "0";
						Global.selected_lat = 0;
						Global.selected_lng = 0;
						Global.selected_address = "";
						
						try {
							AddPinOnDetailMap(Global.selected_car_lat, Global.selected_car_lng);
						} catch (Exception e) {
						}
					}
					
					// The tag is refreshed last from Global.use_another_location, so the next tap
					// takes the other branch.
					lbl_deliver_the_car_to_your_location.setTag(Global.use_another_location);
				} catch (Exception e) {
				}
			}
		});
 
		
		// Tapping the class badge shows its text and schedules autoHideLable's five-second hide.
		img_vendor_class.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), img_vendor_class); 
				txt_vendor_class_text.setVisibility(View.VISIBLE);  
				autoHideLable();
			}
		});
		
		// Each payment button writes both payment_method and payment_method_key into the listing
		// JSON and swaps the orange and gray backgrounds.
		btn_cash.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Global.HideKeyBoard(getActivity(), arg0);
				try {  
					Global.selected_car_json.put("payment_method", "cod");
					Global.selected_car_json.put("payment_method_key", "cash_payment");
					btn_cash.setBackgroundResource(R.drawable.button_class_rounded_orange);
					btn_cc.setBackgroundResource(R.drawable.button_class_rounded_gray);
				} catch (Exception e) {
				}
			}
		});
		
		btn_cc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Global.HideKeyBoard(getActivity(), arg0);
				try {  
					Global.selected_car_json.put("payment_method", "online");
					Global.selected_car_json.put("payment_method_key", "online_payment");
					btn_cc.setBackgroundResource(R.drawable.button_class_rounded_orange);
					btn_cash.setBackgroundResource(R.drawable.button_class_rounded_gray);
				} catch (Exception e) {
				}
			}
		});
		
		// Card-button visibility is first decided from the cached listing, before any reload.
		updateCCButton();
		
		// InitMap defers the map setup by 100 ms, so insideOnCreate and the return below run
		// before the map exists.
		InitMap(savedInstanceState, myView);

		// Runs after set_oncreate_functions, so it blanks values UpdateViewData filled from the
		// cached listing, such as rating, distance status and class text. Its own
		// UpdatePricesLable and update_additional_details calls refill price, day count and
		// distance.
		insideOnCreate(savedInstanceState, myView);

		return myView;
	}

	public void removeMapFragment() {
	}

	// Takes over the shared header for this screen: records the controller name and back tag in
	// Global, clears the title, locks the drawer closed, shows a back button wired to
	// Global.FragmentBackButtonClick and hides the right-hand buttons.
	public void SetHeader() {
		Global.previous_controllerName = "CarDetailFragment";
		Global.controllerName = "CarDetailFragment";
		Global.isBackFunctionally = true;
		Global.device_back_tag = "car_detail";

		SlideMenuViewController.txt_heading.setText("");
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
		SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);

		// An empty listener replaces whatever click action an earlier screen put on the heading.
		SlideMenuViewController.txt_heading.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
					}
				});
		
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.back);
		SlideMenuViewController.btn_left
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Global.FragmentBackButtonClick(getActivity());
					}
				});
		SlideMenuViewController.layout_right_buttons.removeAllViews();
		SlideMenuViewController.layout_right_buttons.setVisibility(View.INVISIBLE);
	}

	// Finds the map view and, 100 ms later on the main looper, forwards onCreate and onResume to
	// it. It then starts a worker thread that initialises the Maps SDK and sends message 1 to
	// MyHandler, which requests the GoogleMap. Errors are swallowed at each step, leaving
	// googleMap null so the pin methods draw nothing.
	public void InitMap(final Bundle savedInstanceState, final View myView) {

		try {

			mMapView = (MapView) myView.findViewById(R.id.map_detail);
			Handler handler1 = new Handler();
	        Runnable runnable1 = new Runnable() {
	            @Override
	            public void run() {
	            	removeMapFragment();
	            	try {
	            		// The MapView lifecycle is forwarded by hand: onCreate and onResume here,
	            		// onPause and onDestroy in onDestroyView.
	            		mMapView.onCreate(savedInstanceState);
						mMapView.onResume();

						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								try {
									MapsInitializer.initialize(getActivity().getApplicationContext());
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Message 1 is the only code MyHandler acts on.
								Message myMessage = new Message();
								myMessage.what = 1;
								MyHandler.sendMessage(myMessage);
							}
						}; 
						Thread thread = new Thread(null, runnable, "thread");
						thread.start();
					} catch (Exception e) {
					}
	            }
	        };
	        handler1.postDelayed(runnable1, 100);
			

		} catch (Exception e) {}

	}
	// Redraws the map around one point: clears old overlays, adds a marker and centres the camera
	// at zoom 13. At the car's own location the marker is a transparent image and a 450 m circle
	// marks the area; at a delivery spot the pin image is used with no circle. Does nothing until
	// MyHandler has set googleMap.
	public void AddPinOnDetailMap(double lat, double lng) {

		try {

			if (googleMap != null) {

				 googleMap.clear();

                 latLng = new LatLng(lat,	lng);
				 
				 if (Global.use_another_location.equalsIgnoreCase("0")) {
					   googleMap.addMarker(new MarkerOptions()
					     .position(latLng)
						 .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_transparent)) 
					     );
				 } else {
					   googleMap.addMarker(new MarkerOptions()
					     .position(latLng)
						 .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)) 
					     );
				 }
				 
				 CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(13).build();
				  googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				  
				  
				  if (Global.use_another_location.equalsIgnoreCase("0")) {
				  googleMap.addCircle(new CircleOptions()
					     .center(new LatLng(lat, lng))
					     .radius(450)
					     .strokeColor(getActivity().getResources().getColor(R.color.textcolor_default))
					     .strokeWidth(2)
					     .fillColor(getActivity().getResources().getColor(R.color.textcolor_light_gray))); // Fill color
				  }
			}
		} catch (Exception e) {
			Global.ShowLog("AddPinOnMap-error = " + e.getMessage());
		}
	}

	


	// Builds the get_listing_detail request for Global.listing_id and hands it to a new WebService
	// with mCallback. Guests send an empty user_id, with a cached "null" text counted as empty,
	// and vendor_id is added only for leases. It also sets the photo size UpdateViewData uses for
	// the pager.
	@SuppressWarnings("deprecation")
	public void get_listing_detail() {

		view_width = Global.deviceWidth-Global.dpToPx(20);
		view_height = Global.dpToPx(240);

		Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
		if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
			Global.user_id = "";
		}  
		try {
			JSONObject jsonObject = new JSONObject(); 
			jsonObject.put("action", "get_listing_detail");
			jsonObject.put("language_id",Global.language_id);
			jsonObject.put("default_language_id",Global.default_language_id);
			jsonObject.put("listing_id", Global.listing_id);
			jsonObject.put("user_id",Global.user_id);
			
			try {
				if (Global.is_lease_able_listing) {
					jsonObject.put("vendor_id", Global.clicked_car_json.getString("vendor_id"));
				}
			} catch (Exception e) {
			}
			mWebService = new WebService(getActivity(),jsonObject.toString(), mCallback, false, null, true, true);
		} catch (Exception e) {
		}
	}



	// Sets the fixed localised texts and clears the values that listing data fills later.
	public void insideOnCreate(Bundle savedInstanceState, View myView) {
		main_scrollbar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                // Scrolling stays enabled only while a finger is down.
                switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    main_scrollbar.setScrollingEnabled(true);
                    break;

                case MotionEvent.ACTION_UP:
                    main_scrollbar.setScrollingEnabled(false);
                 break;
                }

                // Returning false lets the scroll view still receive the touch after the lock has
                // changed.
                return false;
            }
        });
		txt_actual_price.setText("");
		layout_actual_price.setVisibility(View.GONE);
		if (Global.is_lease_able_listing) {
			txt_price_per.setText(Global.keyValue(getActivity(), "per_month"));
		} else {
			txt_price_per.setText(Global.keyValue(getActivity(), "per_day"));
		}
		lbl_trip_dates.setText(Global.keyValue(getActivity(), "trip_dates").toUpperCase());
		 lbl_pickup_and_return.setText(Global.keyValue(getActivity(), "pickup_return").toUpperCase());
		 txt_select_start_date.setText(Global.keyValue(getActivity(), "start_date").toUpperCase());
		 txt_select_end_date.setText(Global.keyValue(getActivity(), "end_date").toUpperCase());
	       lbl_insurance_coverage.setText(Global.keyValue(getActivity(), "insurance_coverage").toUpperCase());
	       lbl_payment_method.setText(Global.keyValue(getActivity(), "payment_method").toUpperCase());
	       lbl_car_features.setText(Global.keyValue(getActivity(), "car_features").toUpperCase());
	       lbl_description.setText(Global.keyValue(getActivity(), "description").toUpperCase());
	       
	 
	       btn_cash.setText(Global.keyValue(getActivity(), "cash_payment"));
	       btn_cc.setText(Global.keyValue(getActivity(), "online_payment"));
	        check_terms.setText(Global.keyValue(getActivity(), "i_agree_with_zentavo"));
			btn_add.setText(Global.keyValue(getActivity(), "rent_this_car"));
			
			// The notes text uses the literal marker new_line for line breaks; it is replaced here
			// with real newlines.
			String term_string = Global.keyValue(getActivity(), "other_notes");
			try {
				term_string = term_string.replaceAll("new_line", "\n");
			} catch (Exception e) {
			} 
			lbl_terms.setText(term_string);
			lbl_notes_heading.setText(Global.keyValue(getActivity(), "title_other_notes").toUpperCase());
			lbl_contract_length.setText(Global.keyValue(getActivity(), "contract_length").toUpperCase());
			lbl_working_hours.setText(Global.keyValue(getActivity(), "office_hours").toUpperCase());
			txt_no_of_days.setText("");
			txt_no_of_days.setTag("");
			
			txt_vendor_class_text.setText("");
			
			lbl_one_time_startup_fee.setText(Global.keyValue(getActivity(), "one_time_start_fee").toUpperCase());
			lbl_change_once.setText(Global.keyValue(getActivity(), "charged_once_at_time_of_booking"));  
			lbl_more_info_one_time.setText(Global.keyValue(getActivity(), "more_info"));
			
			lbl_more_info_milage.setText(Global.keyValue(getActivity(), "more_info"));
			
			txt_monthly_cost_amount.setText("");
			lbl_additional_driver.setText(Global.keyValue(getActivity(), "additional_driver").toUpperCase());
			txt_monthly_cost.setText(Global.keyValue(getActivity(), "monthly_cost"));  
			lbl_add_additional_driver.setText(Global.keyValue(getActivity(), "add_additional_driver"));
			lbl_more_info_additional_driver.setText(Global.keyValue(getActivity(), "more_info"));

			lbl_use_creadit_first.setText(Global.keyValue(getActivity(), "use_credit_first"));
			txt_milage.setText("");
			txt_km_status.setText("");
			txt_rate_count.setText("0.0");
			
			lbl_milage.setText(Global.keyValue(getActivity(), "milage").toUpperCase());
			lbl_monthly_milage_include.setText(Global.keyValue(getActivity(), "monthly_milage_included"));
			txt_milage_inner.setText("");
			lbl_updrade_milage.setText("");
			
			UpdatePricesLable();
			
			// With empty arguments, parseInt fails and the fee row is left as it is; the distance
			// and upgrade text are still computed from Global data.
			update_additional_details("", "", "", "");
	}

	// Rebuilds one 10dp dot per photo and lights the dot at position; with one photo or none, the
	// strip is made invisible but keeps its space.
	public void UpdatePageIndicator(int position){
		layout_page_ind.removeAllViews();
		for(int i=0;i<images.size();i++) {   
			ImageView img = new ImageView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Global.dpToPx(10), LinearLayout.LayoutParams.MATCH_PARENT);
			int padding = Global.dpToPx(3);
			img.setPadding(padding, padding, padding, padding);
			img.setScaleType(ScaleType.CENTER_INSIDE);
			if (position == i) {
				img.setImageResource(R.drawable.p_detail_on);
			} else {
				img.setImageResource(R.drawable.p_detail_off);
			}
			img.setLayoutParams(params);
			
			layout_page_ind.addView(img);
		}
		if (layout_page_ind.getChildCount() > 1) {
			layout_page_ind.setVisibility(View.VISIBLE);
		} else {
			layout_page_ind.setVisibility(View.INVISIBLE);
		}
	}
	
	
	// Chooses the price to show. It writes the price with the currency into txt_price, the raw
	// value into its tag, and the trip length into txt_no_of_days. Leases use the fee for the
	// chosen contract length, rentals pick a rate by trip days, and an offer's price overrides
	// both.
	public void UpdatePricesLable() {
		try {
			String key = "";

			
			String monthly_price = "";
			
			if (Global.is_lease_able_listing) {

				try {
					// Falls back to the first entry when the selected month is not in the list.
					int index = 0;
					for (int i = 0; i < Global.leasing_month.size(); i++) {
						if (Global.leasing_month.get(i).equalsIgnoreCase(Global.number_of_leasing_months+"")) {
							index = i;
							break;
						}
					}
					
					// The fee array runs parallel to Global.leasing_month: with months [6, 12, 24]
					// and 12 chosen, index 1 picks the second fee. A shorter fee array leaves the
					// price empty.
					JSONArray lease_fees = Global.selected_car_json.getJSONArray("monthly_lease_fee_structure");
					
					if (index < lease_fees.length()) {
						monthly_price = lease_fees.get(index).toString();
					}
					
					Global.ShowLog("number_of_leasing_months = "+Global.number_of_leasing_months+" , index = "+index);
				} catch (Exception e) {
					Global.ShowLog("number_of_leasing_months-error = "+e.getMessage()); 
				}
				
				txt_no_of_days.setTag(""+Global.number_of_leasing_months);
				txt_no_of_days.setText(Global.number_of_leasing_months + "\n" + Global.keyValue(getActivity(), "months"));
				

			} else {
				// Rate by trip length from Global.days(): 1-6 days use price_per_day, 7-29 use
				// price_per_week, and anything else, including 0 or less, uses price_per_month.
				// For 10 days the weekly key is used.
				if (Global.days() > 0 && Global.days() < 7) {
					key = "price_per_day";
				} else if (Global.days() >= 7 && Global.days() < 30) {
					key = "price_per_week";
				} else {
					key = "price_per_month";
				}

				// price_per_day is read outside the inner try, so a listing without it throws into
				// the outer catch and the label is not updated. The chosen key replaces it only
				// when present.
				monthly_price = Global.selected_car_json.getString("price_per_day");
				
				try {
					monthly_price = Global.selected_car_json.getString(key);

				} catch (Exception e) {
				}

				txt_no_of_days.setTag(""+Global.days());
				txt_no_of_days.setText(Global.days()+"\n"+Global.keyValue(getActivity(),"days"));
	
			}
			
			try {

				// The offer price wins over both the lease and the rental price; a missing
				// offer_price keeps the computed one.
				if (Global.is_open_from_offer) {
					try {
						monthly_price = Global.clicked_car_json.getString("offer_price");
					} catch (Exception e) {
					}
				}
			} catch (Exception e1) {
			}
			
			Global.ShowLog("UpdatePricesLable-key = "+key+" , price = "+ monthly_price);
			txt_price.setTag("" + monthly_price);
			Global.SetHeaderText(monthly_price + "\n",Global.keyValue(getActivity(), "sar") , txt_price); 
			
			


			if (Global.is_lease_able_listing) {

			} else {
				if (Global.is_open_from_offer) {
					layout_actual_price.setVisibility(View.GONE);
				} else {
					try {
						// Non-offer rentals show an actual daily price row when
						// actual_price_per_day is non-zero; zero or a missing key leaves the row's
						// visibility unchanged.
						int actual_price = Global.selected_car_json.getInt("actual_price_per_day");
						if (actual_price == 0) {

						} else {
							layout_actual_price.setVisibility(View.VISIBLE);
						}

						
						Global.SetHeaderText(""+ actual_price, "", txt_actual_price);
					} catch (Exception e) {
					} 
				}
			}

		} catch (Exception e) {
			Global.ShowLog("UpdatePricesLable-error = "+e.getMessage());
		}
	}
	
	// Formats both Global calendars with Global.car_detail_pattern in the current default locale,
	// restyles them and refreshes the price; a formatting failure leaves both texts empty.
	public void UpdateDateTime() {


		String start_date = "", end_date = "";
		try {
			SimpleDateFormat parser = new SimpleDateFormat(Global.car_detail_pattern);
			start_date = parser.format(Global.start_date_time.getTime());
			end_date = parser.format(Global.end_date_time.getTime());
		} catch (Exception e) {
		}
		
	  	txt_start_date.setText(start_date);
		txt_end_date.setText(end_date);
		
		
		UpdateStartEndTimeStyle(start_date,end_date);
		UpdatePricesLable();
	}

	// Rebuilds the feature strip from vehicle_features: one 90x150dp tile per entry with name and
	// icon, separators between tiles, and the strip hidden when the array is empty. It also
	// refreshes Global.deviceWidth and Global.deviceHeight from the display.
	public void DrawFeatures() {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Global.deviceHeight = metrics.heightPixels;
		Global.deviceWidth = metrics.widthPixels;
		layout_features.removeAllViews();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Global.dpToPx(90), Global.dpToPx(150));
		try {
			JSONArray features = Global.selected_car_json.getJSONArray("vehicle_features");
			Global.ShowLog("vehicle_features = "+features.length());
			if (features.length() == 0) {
				layout_car_features_parent.setVisibility(View.GONE);
			} else {
				layout_car_features_parent.setVisibility(View.VISIBLE);
				
				int total_view_width = 0;
				for (int i = 0; i < features.length(); i++) {
					JSONObject entry = features.getJSONObject(i);

					View rowView = mInflater.inflate(R.layout.item_car_type, null);
					 RelativeLayout layout_car_type_main = (RelativeLayout) rowView.findViewById(R.id.layout_car_type_main);
					final ImageView img_car_logo = (ImageView) rowView.findViewById(R.id.img_car_logo);
					AutofitTextViewWithFont txt_car_type = (AutofitTextViewWithFont) rowView.findViewById(R.id.txt_car_type);
					layout_car_type_main.setLayoutParams(params);
					txt_car_type.setMinTextSize(Global.minTextSize);
					txt_car_type.setMaxTextSize(Global.maxTextSize);
					Global.SetView(getActivity(), txt_car_type, false);
					txt_car_type.setText(entry.getString("facility_name"));
					
					// Picasso loads each icon asynchronously, scaled to fit an imagewigth square.
					final String car_logo = entry.getString("facility_image");
					Picasso.with(getActivity()).load(car_logo)
					.resize(imagewigth, imagewigth)
					.centerInside()
					.into(img_car_logo);

					total_view_width += imagewigth;
					
					RelativeLayout img_seperator = (RelativeLayout) rowView.findViewById(R.id.img_seperator);
					if (i == features.length()-1) {
						img_seperator.setVisibility(View.GONE);
					} else {
						img_seperator.setVisibility(View.VISIBLE);
					}
					
					layout_features.addView(rowView);
				}
				
				Global.ShowLog("layout_features-deviceWidth = "+Global.deviceWidth+" , total_view_width = "+total_view_width+" , imagewigth = "+imagewigth);
				
				// If dpToPx(70) gives 210 pixels, four features add up to 840, which is less than
				// a 1080-pixel screen, so the strip is centred.
				if (total_view_width < Global.deviceWidth) {
					try { 
						// The cast expects FrameLayout params on layout_features; any other kind
						// throws, the catch logs it and the gravity stays as it was.
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout_features.getLayoutParams();
						lp.gravity = Gravity.CENTER;
						layout_features.setLayoutParams(lp);
					} catch (Exception e) {
						Global.ShowLog("layout_features-error = "+e.getMessage());
					}
				}
				
				try {
					Global.ShowLog("layout_features-isScrollContainer = "+bottom_scroller.isScrollContainer());
				} catch (Exception e) {}

			    // The scroll is posted so it runs after layout: RTL starts at the right end, LTR
			    // at the left.
			    String is_rtl = getString(R.string.is_rtl);
			    
				try {
					
				if (is_rtl.equalsIgnoreCase("yes")) {
					bottom_scroller.post(new Runnable() {
			            public void run() {
			            	bottom_scroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			            }
			        });
				} else {
				      bottom_scroller.post(new Runnable() {
				            public void run() {
				            	bottom_scroller.fullScroll(HorizontalScrollView.FOCUS_LEFT);
				            }
				        });
				}
				
				} catch (Exception e) {
					Global.ShowLog("error-postscroll = "+e.getMessage());
				}

			}

		} catch (Exception e) {}
	}
	
	
	// Refreshes the whole screen from Global.selected_car_json and Global.clicked_car_json. Most
	// sections sit in their own try, so a missing key only skips that section. In the block from
	// the model name to working hours, one failure skips the rest of the block. The method ends by
	// rebuilding the photo pager.
	@SuppressLint("DefaultLocale")
	public void UpdateViewData() {
		Global.ShowLog("UpdateViewData-selected_car_json = "+Global.selected_car_json);
		// The credit-first row shows only for a positive cached user_balance; unreadable profile
		// data leaves it as it was.
		String profile_data = Global.ReadFileFromAppCache(Global.mController, "profile_data");
		try {
			JSONObject userObj = new JSONObject(profile_data);
			
    		String user_balance = userObj.getString("user_balance");
    		float balance = Float.parseFloat(user_balance);
    		if (balance > 0) {
    			layout_use_creadit_first.setVisibility(View.VISIBLE);
    		} else {
    			layout_use_creadit_first.setVisibility(View.GONE);
    		}
    		
		} catch (Exception e) {
		}
		
		
		
		// The additional details need four keys from the listing; if any one is missing, none of
		// them are applied.
		try {
			update_additional_details(Global.selected_car_json.getString("one_time_setup_fee"), Global.selected_car_json.getString("monthly_mileage_distance"), Global.selected_car_json.getString("extra_mileage_distance"), Global.selected_car_json.getString("monthly_mileage_price"));
		} catch (Exception e) {
		}
		
		try {
			txt_full_mileage_included.setText(Global.keyValue(getActivity(), "sar") + " "+Global.selected_car_json.getString("cost_per_month")+" "+Global.keyValue(getActivity(), "per_month"));
		} catch (Exception e) {
		}
		
		SetInsurance();
		
		try {
			Global.SetHeaderTextMapFragment(Global.selected_car_json.getString("make_name") + " "+ Global.selected_car_json.getString("model_name") + "\n", Global.selected_car_json.getString("listing_code"), SlideMenuViewController.txt_heading);
		} catch (Exception e) {
			
			Global.ShowLog("heading-error = "+e.getMessage());
			try {
				Global.SetHeaderTextMapFragment(Global.selected_car_json.getString("make_name") + " "+ Global.selected_car_json.getString("model_name") + "\n","", SlideMenuViewController.txt_heading);
			} catch (Exception e1) {
				
			}
			
			}

		// Photos, dots and office hours are cleared before refilling; office hours stay hidden
		// unless ParseWorkingHours draws some.
		images = new ArrayList<String>();
		layout_page_ind.removeAllViews();
		layout_working_hours.removeAllViews();
		final ArrayList<View> views = new ArrayList<View>();
		
		lbl_working_hours.setVisibility(View.GONE);
		layout_working_hours.setVisibility(View.GONE);
		layout_working_hours_parent.setVisibility(View.GONE);
		if (is_enable_cc) {
			SetPriceButton();
		} else {
			btn_cash.setBackgroundResource(R.drawable.button_class_rounded_orange);
			btn_cash.setVisibility(View.VISIBLE);
			btn_cc.setVisibility(View.GONE);
		}
		
		// The class text comes from the listing card in clicked_car_json; a non-empty text is
		// shown and hidden again after five seconds.
		try {
				String description = Global.clicked_car_json.getString("vendor_class_text");
				txt_vendor_class_text.setText(description);
				
				
				if (description.equalsIgnoreCase("")) {
					txt_vendor_class_text.setVisibility(View.GONE);
				} else {
					txt_vendor_class_text.setVisibility(View.VISIBLE);
					
					autoHideLable();
				}
			 
		} catch (Exception e) {
		}
		
		
		// Only classes "a" and "b" get a badge and colours; any other value leaves the badge
		// invisible, as onCreateView set it.
		try {
			String car_vendor_class = Global.clicked_car_json.getString("vendor_class").toLowerCase();
			if (car_vendor_class.equalsIgnoreCase("a")) {
				img_vendor_class.setImageResource(R.drawable.img_class_a);
				txt_vendor_class_text.setBackgroundColor(getActivity().getResources().getColor(R.color.class_a));
				txt_price_per.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_view_class_a));
				img_vendor_class.setVisibility(View.VISIBLE);
			}  else if (car_vendor_class.equalsIgnoreCase("b")) {
				img_vendor_class.setImageResource(R.drawable.img_class_b);
				txt_vendor_class_text.setBackgroundColor(getActivity().getResources().getColor(R.color.class_b));
				txt_price_per.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_view_class_b));
				img_vendor_class.setVisibility(View.VISIBLE);
			}
		} catch (Exception e1) {
		}
		


		try { 
			 
			Global.ShowLog("use_another_location = "+Global.use_another_location);
			Global.ShowLog("selected_car_lat = "+Global.selected_car_lat+" , selected_car_lng = "+Global.selected_car_lng);
			Global.ShowLog("selected_lat = "+Global.selected_lat+" , selected_lng = "+Global.selected_lng);
			
			// The pin goes to the car when Global.use_another_location is "0", otherwise to the
			// chosen delivery spot.
			if (Global.use_another_location.equalsIgnoreCase("0")) {
				try {
					AddPinOnDetailMap(Global.selected_car_lat, Global.selected_car_lng);
		        } catch (Exception e) {
		        	Global.ShowLog("map-error = "+e.getMessage());
				}
			} else {
				try {
					AddPinOnDetailMap(Global.selected_lat, Global.selected_lng);
		        } catch (Exception e) {
		        	Global.ShowLog("map-error = "+e.getMessage());
				}
			}
	
			
			txt_car_delivery_charges.setVisibility(View.GONE);
			lbl_deliver_the_car_to_your_location.setVisibility(View.GONE);
		} catch (Exception e3) {}
		
		
		try {
			txt_car_year.setText(Global.selected_car_json.getString("vehicle_year")+" - "
					+Global.selected_car_json.getString("color_name"));
		} catch (Exception e) {
		}

		// The rating is shown with one decimal. If the string form fails, the numeric value is
		// tried and shown only when it is positive.
		try {
			String vehicle_rating = Global.selected_car_json.getString("vehicle_rating");
			Global.ShowLog("bigDecimalConvert-vehicle_rating = "+vehicle_rating);
			try {
				txt_rate_count.setText(Global.bigDecimalConvert(vehicle_rating, 1));
			} catch (Exception e) {
				try {
					if (Global.selected_car_json.getDouble("vehicle_rating") > 0) {
						txt_rate_count.setText(Global.bigDecimalConvert(vehicle_rating, 1));
					}
				} catch (Exception e2) {}
			}
		} catch (Exception e) {
			Global.ShowLog("bigDecimalConvert-error = "+e.getMessage());
		}
		
		 
		
		// Distance comes from the listing card and is shown with two decimals, only when it is
		// positive.
		try {
			Double distance = Global.clicked_car_json.getDouble("distance_in_float");
			if (distance > 0) {
				txt_km_status.setText(Global.bigDecimalConvert(Global.clicked_car_json.getString("distance_in_float"), 2));
			}
		} catch (Exception e) {
		}
		
		// Leases blank the discount texts and show the additional-driver row only when its charge
		// is positive; rentals hide that row and show the weekly and monthly discount percents.
		if (Global.is_lease_able_listing) {
			txt_monthly_discount.setText("");
			txt_weekly_discount.setText("");
			try {
				double monthly_cost_amount = Global.selected_car_json.getDouble("additional_driver_charges");

				txt_monthly_cost_amount.setText(Global.keyValue(getActivity(), "sar")+" "+Global.bigDecimalConvert(monthly_cost_amount+"", 0));
				
				if (monthly_cost_amount > 0) {
					layout_additional_driver.setVisibility(View.VISIBLE);
				} else {
					layout_additional_driver.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				
			}
			
		} else {
			
			layout_additional_driver.setVisibility(View.GONE);
			
				try {
					txt_weekly_discount.setText(Global.keyValue(getActivity(), "weekly_discount")+" "+Global.selected_car_json.getString("weekly_percent")+"%");
					} catch (Exception e) {}	
				
				try {
					txt_monthly_discount.setText(Global.keyValue(getActivity(), "monthly_discount")+" "+Global.selected_car_json.getString("monthly_percent")+"%");
					} catch (Exception e) {}	
		}
		UpdatePricesLable();
		
		UpdateDateTime();
		try {
			txt_car_model_type.setText(Global.selected_car_json.getString("make_name")+" "+Global.selected_car_json.getString("model_name"));

			JSONArray platesArray = Global.selected_car_json.getJSONArray("vehicle_images");
			
			for (int i = 0; i < platesArray.length(); i++) {
				images.add(platesArray.getString(i));
			}

			// delivery_cost is read with getInt: a non-numeric value throws and skips the
			// description, features, save button and office hours that follow in this block.
			txt_car_delivery_charges.setText(Global.keyValue(getActivity(), "car_delivery_charges")+" "+Global.selected_car_json.getInt("delivery_cost")+" "+Global.keyValue(getActivity(), "sar"));
			
			String description = Global.selected_car_json.getString("description");
			txt_description.setText(description);
			
			setDescriptionLabel(description);
			
			// A description whose text is "null" counts as empty.
			if (description.equalsIgnoreCase("") || description.equalsIgnoreCase("null")) {
				layout_description.setVisibility(View.GONE);
			} else {
				layout_description.setVisibility(View.VISIBLE);
			}
		 
			DrawFeatures();
			
			// Save button: hidden for guests. Logged-in users see it only when the listing has
			// is_listing_saveable, tagged "off" when that is "1".
			Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
			if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
				btn_fav.setVisibility(View.GONE);
			} else {
				if (Global.selected_car_json.toString().contains("is_listing_saveable")) {
					if (Global.selected_car_json.getString("is_listing_saveable").equalsIgnoreCase("1")) {
						btn_fav.setImageResource(R.drawable.btn_save);
						btn_fav.setTag("off");
						
					} else {
						btn_fav.setImageResource(R.drawable.btn_save_active);
						btn_fav.setTag("on");
					}
					btn_fav.setVisibility(View.VISIBLE);
				}
			}
			
			// Office hours are drawn only for a non-empty working_hours array.
			if(Global.selected_car_json.toString().contains("working_hours")) {
				 try {
					 JSONArray working_hours = Global.selected_car_json.getJSONArray("working_hours");
					 if (working_hours.length() > 0) {
						 ParseWorkingHours(working_hours);
					 }
				} catch (Exception e) {
				}
			 } 
			
		} catch (Exception e) {  
			Global.ShowLog("UpdateViewData-error = "+e.getMessage());
		}

		// In RTL the photo order is reversed and the pager opens on its last page, which holds the
		// original first photo; the dots start at 0 either way.
		try {
			if (images.size() > 0) {
				String is_rtl = getString(R.string.is_rtl);
				if (is_rtl.equalsIgnoreCase("yes")) {
					Collections.reverse(images);
				}
				for (int i = 0; i < images.size(); i++) {
					View view = mInflater.inflate(R.layout.pager_car_detail,
							null);
					ImageView img_car = (ImageView) view.findViewById(R.id.img_car);
					
					String image_path = images.get(i);
					img_car.setTag(image_path);
					Global.ShowLog("image_path = "+image_path);
					
					try {
						Picasso.with(getActivity()).load(image_path)
						.resize(view_width, view_height)
						.centerInside()
						.into(img_car);
    					
					} catch (Exception e) {
					}
		
					views.add(view);
				}
				// Each photo page is inflated and loaded with Picasso at view_width by
				// view_height; a failed load leaves that page without an image but keeps it in the
				// pager.
				PagerAdapter adapter = new PagerAdapter(views);
				pager.setAdapter(adapter);

				if (is_rtl.equalsIgnoreCase("yes")) {
					pager.setCurrentItem(images.size() -1 );
				} else {
					pager.setCurrentItem(0);
				}
			    UpdatePageIndicator(0);
			}
			
		} catch (Exception e) {
		}

	}
	
	// Fills the insurance texts for the listing type. Leases show both boxes and the liability
	// penalty with the coverage word. Rentals show only the liability box, and their
	// full-insurance cost switches from cost_per_day to cost_per_month at 30 days or more.
	public void SetInsurance() {
		Global.ShowLog("SetInsurance-is_lease_able_listing = "+Global.is_lease_able_listing);
		if (Global.is_lease_able_listing) {
			try {
				txt_lib_mileage_included.setText(Global.keyValue(getActivity(), "sar") + " "+Global.selected_car_json.getString("accident_penalty")+" "+Global.keyValue(getActivity(), "coverage"));
			} catch (Exception e) {
			}
			
			layout_insurance_lib.setVisibility(View.VISIBLE);
			layout_insurance_full.setVisibility(View.VISIBLE);
		} else {
			try {
				txt_lib_mileage_included.setText(Global.keyValue(getActivity(), "sar") + " "+Global.selected_car_json.getString("accident_penalty"));
			} catch (Exception e) {
			} 
			layout_insurance_lib.setVisibility(View.VISIBLE);
			layout_insurance_full.setVisibility(View.GONE);
			
			try {
				if (Global.days() >= 30) {
					txt_full_mileage_included.setText(Global.keyValue(getActivity(), "sar") + " "+Global.selected_car_json.getString("cost_per_month"));
				} else {
					txt_full_mileage_included.setText(Global.keyValue(getActivity(), "sar") + " "+Global.selected_car_json.getString("cost_per_day"));
				}
			} catch (Exception e) {
			}
			
		}
	}
	
	// Hides the class text five seconds after each call. Every call posts its own hide, so an
	// earlier post can hide a text that a later tap showed again before that tap's five seconds
	// are up.
	public void autoHideLable() {
		try {
		      Handler handler=new Handler();
		        Runnable runnable = new Runnable() {
		            @Override
		            public void run() {
		            	try {
		            		txt_vendor_class_text.setVisibility(View.GONE);
						} catch (Exception e) {}
		            }
		        };
		        handler.postDelayed(runnable, 5000); 
		        
			} catch (Exception e) {}
	}
	
	
	// Splits each formatted date on spaces and rebuilds it over lines: tokens 0, 2 and from 4 on
	// end with a line break, tokens 1 and 3 with a space. The text up to the break after token 2
	// is bold at 1.4 times size; the rest is 0.9 times in the divider colour. "Mon 12 Mar 10:30
	// AM" becomes "Mon", "12 Mar" large and bold, then "10:30 AM" small, with the bold part ending
	// at index 11.
	public void UpdateStartEndTimeStyle(String start_date, String end_date) {
		// An empty start is skipped so callers can restyle only the end; the end has no such
		// check.
		if (! start_date.equalsIgnoreCase("")) {
			String[] start_ary = start_date.split(" ");
			String s = "";
			String s2 = "";
			int ref = 0;
			for (int i = 0; i < start_ary.length; i++) {
				String text = start_ary[i];
				if (i != 1 && i != 3) {
					text = text+"\n";
					s += text;
					
					if (i == 2) {
						ref = s.length();
					}
				} else {
					text = text+" ";
					s += text;
				}
			}
			
			// Drops the line break added after the last token.
			s2 = s.substring(0, s.length()-1);
			
			SpannableString d1 = new SpannableString(s2);
			d1.setSpan(new RelativeSizeSpan(1.4f), 0, ref, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			d1.setSpan(new StyleSpan(Typeface.BOLD), 0,ref, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			d1.setSpan(new RelativeSizeSpan(0.9f), ref, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			d1.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.list_divider)), ref, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt_start_date.setText(d1);
		}

		
			
			String[] end_ary = end_date.split(" ");
			String e = "";
			String e2 = "";
			int ref = 0;
			for (int i = 0; i < end_ary.length; i++) {
				String text = end_ary[i];
				if (i != 1 && i != 3) {
					text = text+"\n";
					e += text;
					if (i == 2) {
						ref = e.length();
					}
				} else {
					text = text+" ";
					e += text;
				}
			}
			
			e2 = e.substring(0, e.length()-1);
			SpannableString d2 = new SpannableString(e2);

			d2.setSpan(new RelativeSizeSpan(1.4f), 0, ref, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			d2.setSpan(new StyleSpan(Typeface.BOLD), 0,ref, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			d2.setSpan(new RelativeSizeSpan(0.9f), ref, e2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			d2.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.list_divider)), ref, e2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt_end_date.setText(d2);
	}

	// Saves Global.detail_fragment.isHidden() under the key isFragAVisible, so true there means
	// hidden.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Global.ShowLog("CarDetailFragment-onSaveInstanceState");
		outState.putBoolean("isFragAVisible",Global.detail_fragment.isHidden());
		super.onSaveInstanceState(outState);
	}

	// Next step of booking. Guests go to login. Users with no national id, or with either ID-image
	// flag "0", are sent to menu item 2 through SlideMenuViewController.MenuClick. Everyone else
	// gets SummeryFragment added on top with back tag "summery" and
	// Global.is_post_event_on_summery set.
	public void GotoSummery() {

		FragmentManager fm = getFragmentManager();
		fm.saveFragmentInstanceState(Global.detail_fragment);
		
		
		Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
		if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(getActivity(), LoginViewController.class);
			startActivity(intent);
			if (Global.isAnimatedSwitching) {
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		} else {
			
			// Unreadable profile data keeps this true, so the summary then opens without the
			// document check.
			boolean isDoucmentAvailable = true;
			
			try {
				String profile_data = Global.ReadFileFromAppCache(getActivity(), "profile_data");
				JSONObject jobj = new JSONObject(profile_data);
				
				String is_nic_front_image_available = jobj.getString("is_nic_front_image_available");
				String is_nic_selfie_image_available = jobj.getString("is_nic_selfie_image_available");
				String national_id = jobj.getString("national_id");
				
				if (national_id.equalsIgnoreCase("") || national_id.equalsIgnoreCase("null")) {
					isDoucmentAvailable = false;
				}
				
				if (is_nic_front_image_available.equalsIgnoreCase("0")) {
					isDoucmentAvailable = false;
				} 
				if (is_nic_selfie_image_available.equalsIgnoreCase("0")) {
					isDoucmentAvailable = false;
				} 
			} catch (Exception e) {}
			
			
			if (isDoucmentAvailable) {
				Global.is_post_event_on_summery = true;
				Global.device_back_tag = "summery";
				
				FragmentManager fm1 = getFragmentManager();
				FragmentTransaction ft1 = fm1.beginTransaction();
				Fragment frag1 = new SummeryFragment();
				ft1.add(R.id.content_frame, frag1);
				ft1.show(frag1);
				ft1.addToBackStack(Global.device_back_tag);
				ft1.commit();
			} else {
				Global.clickedMenuIndex = 2 ; 
				SlideMenuViewController.MenuClick();
			}
		}
	}
	
	// Aligns the description left when it contains at least one ASCII letter a-z or A-Z, otherwise
	// right: "Toyota 2020" aligns left, "2020" aligns right.
	public void setDescriptionLabel(String myString) {
		Pattern pattern;
	    Matcher matcher;
		String PATTERN = "[a-zA-Z]";
		pattern = Pattern.compile(PATTERN);
		matcher = pattern.matcher(myString);
		
		if (matcher.find()) {
			txt_description.setGravity(Gravity.LEFT);
		} else {
			txt_description.setGravity(Gravity.RIGHT);
		}
		
	} 
	
	// Turns working_hours into display rows. Hours are first grouped per day. Days whose hour list
	// equals the first day's are merged into one row with ranges like "Sun-Tue, Thu". Other days
	// get their own rows, merged only with the row before when their hours match it. The rows are
	// stored reversed in Global.display_working_hours and drawn into layout_working_hours.
	public void ParseWorkingHours(JSONArray working_hours) {
		
		Global.display_working_hours =  new ArrayList<display_working_hours_array>();
		display_working_hours_array obj = new display_working_hours_array();
		
		String day_name, first_time; 
		boolean is_similar;
		 ArrayList<String> tempArray;
		ArrayList<date_time_testing_array> items = new ArrayList<>(); 
		ArrayList<date_time_testing_array> similar_items = new ArrayList<>(); 
		ArrayList<date_time_testing_array> unsimilar_items = new ArrayList<>(); 
		 
		first_time = "";
		tempArray = new ArrayList<String>();
		
		// day_id tracking starts from the first similar day, so consecutive day ids can be joined
		// into ranges.
		int previous_match = Global.start_index;
		try {
			// Each active window becomes "opening - closing" from the formatted fields;
			// SetWorkingHourData collects several windows of one day under that day.
			for (int j = 0; j < working_hours.length(); j++) {
				 JSONObject obj1 = working_hours.getJSONObject(j);
				 String title = obj1.getString("title");
						    
				 JSONArray active_hours = obj1.getJSONArray("active_hours");
				  for (int k = 0; k < active_hours.length(); k++) {
				   
				   JSONObject ah = active_hours.getJSONObject(k);
				   String formatted_opening_time = ah.getString("formatted_opening_time");
				   String formatted_closing_time = ah.getString("formatted_closing_time");
				    
				   String time =formatted_opening_time+" - "+formatted_closing_time;
				   SetWorkingHourData(title ,time,items,obj1);
				  }
				 }
		} catch (Exception e) {
		}
		  
		
		// The reference hours are those of the first day in JSON order, before sorting. Example:
		// Sun and Mon with "09:00 AM - 05:00 PM" and Fri with "10:00 AM - 02:00 PM" put Sun and
		// Mon in similar_items and Fri in unsimilar_items.
		for (int j = 0; j < items.size(); j++) { 
			String str = "";
			
			for (int k = 0; k < items.get(j).times.size(); k++) {
				String time = items.get(j).times.get(k);
				str += time+", ";
			}
			
			if (str.length() > 2) {
				str = str.substring(0, str.length()-2);
			}
			
			if (j == 0) {
				first_time = str;
			}
			
			if (first_time.equalsIgnoreCase(str)) {
				similar_items.add(items.get(j));
				is_similar = true;
			} else {
				unsimilar_items.add(items.get(j));
				is_similar = false;
			}
			
			Global.ShowLog("day_name = "+items.get(j).formatted_day_name+" , day_id = "+items.get(j).day_id+" , is_similar = "+is_similar+" , times = "+str+" , first_time = "+first_time);
		}
		
		// sort week days in ascending order
	    MyComparator comparator = new MyComparator();
	    Collections.sort(similar_items, comparator);
	    Collections.sort(unsimilar_items, comparator);
	    

		Global.ShowLog("day_name---------------------------------------------");
		
		Global.ShowLog("day_name-similar_items.size() = "+similar_items.size());
		Global.ShowLog("day_name-unsimilar_items.size() = "+unsimilar_items.size());
		day_name = "";
		String temp_name = "";
		// Walks the similar days in week order, joining consecutive day_ids into ranges. With
		// day_ids 0, 1, 2 and 4 for Sun, Mon, Tue and Thu: Sun starts the text, and Mon and Tue
		// match the expected next id, so only temp_name moves. Thu breaks the run, and because the
		// text does not end with Tue it becomes "Sun-Tue, Thu". A run reaching the last item is
		// closed with "-name".
		for (int j = 0; j < similar_items.size(); j++)
		{
			tempArray = similar_items.get(j).times;
			String formatted_day_name = similar_items.get(j).formatted_day_name;
			
			
			Global.ShowLog("day_name-previous_match = "+previous_match+" , day_id = "+similar_items.get(j).day_id+" , day_name = "+formatted_day_name+",  a = "+j+" , length = "+similar_items.size()+" , temp_name = "+temp_name+" , days = "+day_name);
			
			if (j == 0) {
				day_name = day_name+formatted_day_name;
				previous_match = similar_items.get(j).day_id;
			} else {
				
				if (previous_match != similar_items.get(j).day_id) {	
					previous_match = similar_items.get(j).day_id;
					
					// A part of one day already ends with that day; a longer part is closed
					// with its last day before the gap.
					if (day_name.endsWith(temp_name)) {
						day_name+= ", "+formatted_day_name;
					} else {
						day_name+= "-"+temp_name+", "+formatted_day_name;
					}
				} else {
					if (j == similar_items.size()-1) {
						day_name+= "-"+formatted_day_name;
					} else {
						Global.ShowLog("day_name = "+formatted_day_name);
					}
				}

				temp_name = formatted_day_name; 
				
			} 
			
			// previous_match now holds the id expected for the next day.
			previous_match = previous_match + 1;
		}
		
		// One row holds all similar days; tempArray is the last similar day's list, the same text
		// as the others. With no similar days, the row is still added with an empty name and an
		// empty list.
		obj = new display_working_hours_array();
		obj.day_name = day_name;
		obj.times = tempArray;
		Global.display_working_hours.add(obj);
		
		
	    // Other days, in week order: a day with the same hours text as the previous new row
	    // renames that row to the row's first day plus this day; different hours start a new row.
	    String previous_times = "";
	    temp_name = "";
	    for (int j = 0; j < unsimilar_items.size(); j++)
	    {
	    	
	    	String formatted_day_name = unsimilar_items.get(j).formatted_day_name;
	    	String times = "";
	    	
	    	for (int k = 0; k < unsimilar_items.get(j).times.size(); k++) {
				String time = unsimilar_items.get(j).times.get(k);
				times += time+", ";
			}
	    	
			if (times.length() > 2) {
				times = times.substring(0, times.length()-2);
			}
			
			Global.ShowLog("day_name-previous_times = "+previous_times+" , times_string = "+times);
			
			if (times.equalsIgnoreCase(previous_times)) {
				int index = Global.display_working_hours.size()-1;
				obj = Global.display_working_hours.get(index);
				obj.day_name = temp_name+", "+formatted_day_name;
				Global.display_working_hours.set(index, obj);
			} else {
				obj = new display_working_hours_array();
				obj.day_name = formatted_day_name;
				obj.times = unsimilar_items.get(j).times;
				Global.display_working_hours.add(obj);
				
				temp_name = formatted_day_name;
				previous_times = times;
			}
		}
		
	    Global.ShowLog("day_name---------------------------------------------");
	    
	    for (int j = 0; j < Global.display_working_hours.size(); j++) {
			String time_value = "";
			for (int k = 0; k < Global.display_working_hours.get(j).times.size(); k++) {
				time_value += Global.display_working_hours.get(j).times.get(k)+", ";
			}
			Global.ShowLog("day_name = "+Global.display_working_hours.get(j).day_name+" , time = "+time_value);
		}
		
	    // Reversed, so the separate rows come first in reverse week order and the combined similar
	    // row comes last.
	    Collections.reverse(Global.display_working_hours);
		
		layout_working_hours_parent.setVisibility(View.VISIBLE);
		lbl_working_hours.setVisibility(View.VISIBLE);
		layout_working_hours.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < Global.display_working_hours.size(); i++) { 
			
			View view = mInflater.inflate(R.layout.row_working_hours, null);
			TextView txt_key = (TextView) view.findViewById(R.id.txt_key);
			TextView txt_value = (TextView) view.findViewById(R.id.txt_value);
			Global.SetView(getActivity(), txt_key, true);
			Global.SetView(getActivity(), txt_value, false);
			
			txt_key.setText(Global.display_working_hours.get(i).day_name);
			String time_value = "";
			for (int j = 0; j < Global.display_working_hours.get(i).times.size(); j++) {
				time_value += Global.display_working_hours.get(i).times.get(j)+"\n";
			}
			
			// Times are stacked one per line, and the trailing newline is cut off.
			if (time_value.length() > 1) {
				time_value = time_value.substring(0, time_value.length()-1);
			}
			
			txt_value.setText(time_value);
			layout_working_hours.addView(view);
		}
		
	}
	
	// Adds one window text to items under its day title, matched ignoring case. A new title gets a
	// record with formatted_title, its day_id and the source JSON; a known title just gets the
	// window appended, so windows keep JSON order.
	private void SetWorkingHourData(String title, String times,ArrayList<date_time_testing_array> items,JSONObject obj1) {
	    
		try {
			date_time_testing_array obj = new date_time_testing_array();
			int index = 0;
			boolean is_new_record = true;
			
			if (items.size() == 0) {
				
			} else {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).day_name.equalsIgnoreCase(title))
					{
						is_new_record = false;
						index = i;
						obj = items.get(i);
						break;
					}
				}
			}
			
			Global.ShowLog("day_name-is_new_record = "+is_new_record+" , day_name = "+title+" , times = "+times+" , index = "+index+" , day_id = "+day_id(title)+" , items.size() = "+items.size());
			
			if (is_new_record) {
				obj.day_name = title;
				obj.formatted_day_name = obj1.getString("formatted_title");
				obj.day_id = day_id(title);
				obj.times = new ArrayList<String>(); 
				obj.times.add(times);
				obj.obj = obj1; 
				items.add(obj);
			} else {
				obj.times.add(times);
				items.set(index, obj);
			}
			

		} catch (Exception e) {}
	}
	
	// Returns the position of the first Global.days entry that contains the title, ignoring case,
	// or 100 when none matches or the lookup throws.
	private int day_id(String day) {
		int index = 100;
		try {
			for (int i = 0; i < Global.days.length; i++) {
				  if (Global.days[i].toLowerCase().contains(day.toLowerCase())) {
					  index = i;
					  break;
				  }
			}
		} catch (Exception e) {}
		
		return index;
	}
	
	// Orders days by their position in Global.days, using exact matches that ignore case; a name
	// not in the list gets Global.days.length and sorts after every known day.
	private final class MyComparator implements Comparator<date_time_testing_array> {
		
		@Override
		public int compare(date_time_testing_array a, date_time_testing_array b) {
			int index_a = Global.days.length, index_b = Global.days.length;
			
			for (int i = 0; i < Global.days.length; i++) {
				if (Global.days[i].equalsIgnoreCase(a.day_name)) {
					index_a = i;
				}
				
				if (Global.days[i].equalsIgnoreCase(b.day_name)) {
					index_b = i;
				}
			}
			
			return (index_a - index_b);
		}
	}
	
	// Resets payment to cash, then shows the card button only when Global.nowToStartTime() is 1 to
	// 6. updateCCButton then overrides that with the listing's is_online_payment_enabled flag when
	// the key is present.
	public void SetPriceButton() {
		try {
			Global.selected_car_json.put("payment_method", "cod");
			Global.selected_car_json.put("payment_method_key", "cash_payment");
			btn_cash.setBackgroundResource(R.drawable.button_class_rounded_orange);
			btn_cc.setBackgroundResource(R.drawable.button_class_rounded_gray);
			
			if (Global.nowToStartTime() > 0 && Global.nowToStartTime() < 7) {
				btn_cc.setVisibility(View.VISIBLE);
			} else {
				btn_cc.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		
		updateCCButton();
	}
	
	// "1" shows the card button, any other value hides it, and a missing key leaves it as it was.
	public void updateCCButton() {
		try {
			if (Global.selected_car_json.getString("is_online_payment_enabled").equalsIgnoreCase("1")) {
				btn_cc.setVisibility(View.VISIBLE);
			} else {
				btn_cc.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		
		
	}
	
	 // The lease-only sections, contract lengths and additional details, are shown only for lease
	 // listings.
	 public void SetLeaseableOrNomalViwes() {
		if (Global.is_lease_able_listing) {
			layout_lease_periods.setVisibility(View.VISIBLE);
			layout_lease_additional_details.setVisibility(View.VISIBLE);
		} else {
			layout_lease_periods.setVisibility(View.GONE);
			layout_lease_additional_details.setVisibility(View.GONE);
		} 
	}
	
	// Rebuilds the contract-length buttons from the cached leasing_months array. It also refills
	// Global.leasing_month, which the price and mileage lookups index into. The button matching
	// Global.number_of_leasing_months is blue. Does nothing for non-lease listings.
	public void DrawLeasingMonths() {
		
		Global.ShowLog("DrawLeasingMonths");
		
		if (Global.is_lease_able_listing) {
			
			layout_leaseable_items.removeAllViews();
			Global.leasing_month = new ArrayList<String>();
			
			try {
				String leasing_months = Global.ReadFileFromAppCache(getActivity(), "leasing_months");
				JSONArray months_ary = new JSONArray(leasing_months);
				for (int i = 0; i < months_ary.length(); i++) {
					Global.leasing_month.add(months_ary.get(i).toString());
				}
			} catch (Exception e) {
			}
			
			final String months = " "+Global.keyValue(getActivity(), "months");
			for (int i = 0; i < Global.leasing_month.size(); i++) {
				
				View rowView = mInflater.inflate(R.layout.row_button_leasing_month,	null);
				Button btn = (Button) rowView.findViewById(R.id.btn);
				Global.SetView(getActivity(), btn, false);
				btn.setText(Global.leasing_month.get(i)+months);
				
				if (Global.leasing_month.get(i).equalsIgnoreCase(Global.number_of_leasing_months+"")) {
					btn.setBackgroundResource(R.drawable.button_class_rounded_blue);
					btn.setTextColor(getActivity().getResources().getColor(R.color.white));
				} else {
					btn.setBackgroundResource(R.drawable.button_class_rounded_white);
					btn.setTextColor(getActivity().getResources().getColor(R.color.textcolor_default));
				}
				
				btn.setTag(""+Global.leasing_month.get(i));
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Global.HideKeyBoard(getActivity(), v);
						// The tag holds the month count as text. The tap redraws the buttons to
						// move the highlight, then recomputes the end date through SetTimes along
						// with every price, insurance, mileage and payment value that depends on
						// it.
						Global.number_of_leasing_months = Integer.parseInt(v.getTag().toString());
						
						Global.ShowLog("number_of_leasing_months = "+Global.number_of_leasing_months);
						
						DrawLeasingMonths();
						Global.is_auto_change_end_date = true;
						SimpleDateFormat parser = new SimpleDateFormat(Global.car_detail_pattern);
						String start_date = parser.format(Global.start_date_time.getTime());
						txt_start_date.setText(start_date);
						
						Global.parent_fragment.SetTimes();
						String end_date = parser.format(Global.end_date_time.getTime());
						txt_end_date.setText(end_date);
						
						UpdateStartEndTimeStyle(start_date,end_date);
						
						UpdatePricesLable();
						UpdateDateTime();
						SetInsurance();
						
						try {
							// Here the mileage argument has the kilometre word appended, unlike
							// the call in UpdateViewData.
							update_additional_details(Global.selected_car_json.getString("one_time_setup_fee"), Global.selected_car_json.getString("monthly_mileage_distance")+" "+Global.keyValue(getActivity(), "kilometer"), Global.selected_car_json.getString("extra_mileage_distance"), Global.selected_car_json.getString("monthly_mileage_price"));
						} catch (Exception e) {
						}
						
						try {
							if (is_enable_cc) {
								SetPriceButton();
							} else {
								Global.selected_car_json.put("payment_method", "cod");
								Global.selected_car_json.put("payment_method_key", "cash_payment");
								btn_cash.setBackgroundResource(R.drawable.button_class_rounded_orange);
								
							}
						} catch (Exception e) {
						}
						
					}
				});
				
				layout_leaseable_items.addView(rowView);
			}
		
		    String is_rtl = getString(R.string.is_rtl);
		    
			try {
			if (is_rtl.equalsIgnoreCase("yes")) {
				horizontal_leaseable.post(new Runnable() {
		            public void run() {
		            	horizontal_leaseable.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		            }
		        });
			} else {
			      horizontal_leaseable.post(new Runnable() {
			            public void run() {
			            	horizontal_leaseable.fullScroll(HorizontalScrollView.FOCUS_LEFT);
			            }
			        });
			}
			} catch (Exception e) {
				Global.ShowLog("error-postscroll = "+e.getMessage());
			}
		}
	}
	

	// Order matters: DrawLeasingMonths fills Global.leasing_month before UpdateViewData looks up
	// lease fees by month index.
	public void set_oncreate_functions() {
		SetLeaseableOrNomalViwes();
		DrawLeasingMonths();
		UpdateViewData();
	}
	
	// Shows the one-time fee, the included distance and the mileage-upgrade text. The fee row is
	// hidden at 0 and left unchanged when the fee is not a number.
	public void update_additional_details(String one_time_startup_fee, String milage, String next_price_milage, String milage_price) {
		
		Global.ShowLog("update_additional_details-milage = "+milage);
		try {
			int fee = Integer.parseInt(one_time_startup_fee);
			txt_one_time_startup_fee.setText(Global.keyValue(getActivity(), "sar") + " "+fee);
			if (fee == 0) {
				layout_one_time_fee.setVisibility(View.GONE);
			} else {
				layout_one_time_fee.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	
		// The distance key follows the trip length like the price keys do: leases use
		// monthly_mileage_distance; rentals use daily for 1-6 days, weekly for 7-29 and monthly
		// otherwise. The value is read from Global.clicked_car_json and rounded to whole units.
		String key = "monthly_mileage_distance";
		if (! Global.is_lease_able_listing) {
			if (Global.days() > 0 && Global.days() < 7) {
				key = "distance_per_day";
			} else if (Global.days() >= 7 && Global.days() < 30) {
				key = "distance_per_week";
			} else {
				key = "distance_per_month";
			}
		}
		
		try {
			String distance = Global.bigDecimalConvert(Global.clicked_car_json.getString(key), 0);
			txt_milage.setText(distance+" "+Global.keyValue(getActivity(), "kilometer"));
			txt_milage_inner.setText(distance+" "+Global.keyValue(getActivity(), "kilometer"));
		} catch (Exception e) {
		}
		
		
		// The entry of extra_mileage_price_structure at the chosen contract-length index replaces
		// milage_price when present; otherwise milage_price is used.
		String func_milage = milage_price;
			
			try {
				// Falls back to the first entry when the selected month is not in the list.
				int index = 0;
				for (int i = 0; i < Global.leasing_month.size(); i++) {
					if (Global.leasing_month.get(i).equalsIgnoreCase(Global.number_of_leasing_months+"")) {
						index = i;
						break;
					}
				}
				
				JSONArray lease_fees = Global.selected_car_json.getJSONArray("extra_mileage_price_structure");
				
				func_milage = lease_fees.get(index).toString();
			} catch (Exception e) {
			}
		
		// Fills the localised template's ##MONTHLY_MILAGE## with next_price_milage and
		// ##MONTHLY_MILAGE_PRICE## with that price.
		String mile_update_func = Global.keyValue(getActivity(), "update_to_milage_price");
		try { 
			mile_update_func = mile_update_func.replace("##MONTHLY_MILAGE##", next_price_milage);
			mile_update_func = mile_update_func.replace("##MONTHLY_MILAGE_PRICE##", func_milage);
		} catch (Exception e) {
		}
		
		lbl_updrade_milage.setText(mile_update_func);		
	}
	
	// Static, so it can be called without an instance. It sends get_listing_detail again with
	// Global.mController as context, but routes the reply to mCallbackReloadSection, which only
	// updates the save button.
	public static void ReloadControllerData() {
		try {
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", "get_listing_detail");
			jsonObject.put("language_id",Global.language_id);
			jsonObject.put("default_language_id",Global.default_language_id);
			jsonObject.put("listing_id", Global.listing_id);
			jsonObject.put("user_id",Global.user_id);
			
			try {
				if (Global.is_lease_able_listing) {
					jsonObject.put("vendor_id", Global.clicked_car_json.getString("vendor_id"));
				}
			} catch (Exception e) {
			}
			mWebService = new WebService(Global.mController,jsonObject.toString(), mCallbackReloadSection, false, null, true, true);
		} catch (Exception e) {
		}
	}
	
	// Stores the chosen type as the localised label text under lease_insurance_type and restyles
	// the boxes. For leases the chosen box gets the highlighted background. For rentals liability
	// is the only choice, and both boxes keep the plain style.
	public void set_insurance_type(boolean is_full_insurance) {
		txt_lib_mileage_included.setTextColor(getActivity().getResources().getColor(R.color.textcolor_hint));
		try {
			if (is_full_insurance) {
				Global.selected_car_json.put("lease_insurance_type", Global.keyValue(getActivity(), "full_insurance"));
				layout_insurance_full.setBackgroundResource(R.drawable.button_class_rounded_car_detail_no_of_days);
				layout_insurance_lib.setBackgroundResource(R.drawable.button_class_rounded_car_detail_complete_boxes);
				
				txt_full_mileage_included.setTextColor(getActivity().getResources().getColor(R.color.white));
			} else {
				
				if (Global.is_lease_able_listing) {
					Global.selected_car_json.put("lease_insurance_type", Global.keyValue(getActivity(), "liability_insurance"));
					layout_insurance_lib.setBackgroundResource(R.drawable.button_class_rounded_car_detail_no_of_days);
					layout_insurance_full.setBackgroundResource(R.drawable.button_class_rounded_car_detail_complete_boxes);
					
					txt_full_mileage_included.setTextColor(getActivity().getResources().getColor(R.color.white));
				} else {
					Global.selected_car_json.put("lease_insurance_type", Global.keyValue(getActivity(), "liability_insurance"));
					layout_insurance_lib.setBackgroundResource(R.drawable.button_class_rounded_car_detail_complete_boxes);
					layout_insurance_full.setBackgroundResource(R.drawable.button_class_rounded_car_detail_complete_boxes);
					
					txt_full_mileage_included.setTextColor(getActivity().getResources().getColor(R.color.textcolor_hint));
				}
			}
		} catch (Exception e1) {}
		
	}
	
	// When Global enables it, logs a view_item event with the listing id, make, model and the
	// price taken from txt_price's tag, with the locale switched to English while the bundle is
	// built.
	public void set_firebase_events() {
		
		if (Global.is_firebase_events_enable) {
			
			UpdateResources(new Locale("en")); 
			
			try {
				String car_id = Global.selected_car_json.getString("listing_id");
				String make_name = Global.selected_car_json.getString("make_name");
				String model_name = Global.selected_car_json.getString("model_name");
				String rent_per_day = txt_price.getTag().toString();
				
			    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			            Bundle bundle = new Bundle();
			    bundle.putString("car_id", car_id);
			    bundle.putString("car_make", make_name);
			    bundle.putString("model", model_name);
			    bundle.putString("rent_per_day", rent_per_day);
			    mFirebaseAnalytics.logEvent("view_item", bundle);
			} catch (Exception e) {
			}
		 
			UpdateResources(new Locale(Global.app_language)); 
		}
	}
	
	// Sends accept_booking_offer for the booking in Global.selected_booking_json, with vendor and
	// listing ids from the listing card; mCallbackOffer handles the reply.
	public void accept_offer() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", "accept_booking_offer");
			jsonObject.put("language_id",Global.language_id);
			jsonObject.put("default_language_id",Global.default_language_id);
			jsonObject.put("customer_id",Global.user_id);
			jsonObject.put("booking_id",Global.selected_booking_json.getString("booking_id"));
			jsonObject.put("vendor_id",Global.clicked_car_json.getString("vendor_id"));

			jsonObject.put("listing_id", Global.clicked_car_json.getString("listing_id"));
			
			mWebService = new WebService(getActivity(),jsonObject.toString(), mCallbackOffer, false, null, true, true);
		} catch (Exception e) {
		}
	}
	

}
