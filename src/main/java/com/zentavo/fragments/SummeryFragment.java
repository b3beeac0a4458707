/*
 * Shows a booking summary for the car in Global.selected_car_json and Global.clicked_car_json: an
 * image pager with dots, mileage and rating, a vendor class badge, a price label and an itemized
 * invoice. onCreateView loads language settings, sets up the shared header, binds views and wires
 * the terms, coupon and booking handlers. It then calls GetCarDetails, which fills the screen and
 * ends with SetInvoice. SetInvoice is static and uses the static views, mInflater and totals, so
 * callbacks can rebuild the invoice once onCreateView has assigned them. Coupon state travels as
 * JSON text in btn_apply's tag, and mCallbackAdd routes the response to a confirmed booking.
 */
package com.zentavo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavo.LoginViewController;
import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.VerifyUserViewController;
import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.custom.WebService.myCallback;
import com.zentavo.custom.adapter.PagerAdapter;
import com.zentavo.custom.array.CommonArray;
import com.zentavo.custom.views.LockableScrollView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The many static fields let the static SetInvoice and the callbacks reach this screen's views;
 * each onCreateView reassigns them to the newest inflated layout.
 */
public class SummeryFragment extends Fragment 
{
	/**
	 * Runs Global.ReleaseMemoryOnDestory each time the view hierarchy is torn down, after the
	 * framework's own cleanup in super.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		
		// Release Memory	
		Global.ReleaseMemoryOnDestory();
	}
	
	 /**
	  * Switches the process default Locale and this fragment's Resources to the given locale. It
	  * is used around English-only formatting and again to restore Global.app_language afterwards,
	  * so calls come in pairs.
	  */
	 private void UpdateResources(Locale locale) 
	 {
		 Global.ChangeAppFontFromLanguage();
		// Set before the Configuration is applied, so objects created with the default locale,
		// such as SimpleDateFormat, pick it up.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		// API 17 and later expose setLocale, while older releases only have the public locale
		// field; both paths store the same locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(locale);
		} else {
			config.locale = locale;
		}
		// The new Configuration carries only the locale; the current display metrics are passed so
		// that sizes stay unchanged.
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	 }

	private ImageView img_vendor_class;
	private Button btn_confirm_booking;
	private ViewPager pager;
	private RelativeLayout layout_pager;
	/**
	 * Public and static so that the static SetInvoice can inflate invoice rows; it is null until
	 * onCreateView assigns it.
	 */
	public static LayoutInflater mInflater;
	private LinearLayout layout_page_ind;
	private static TextView txt_vendor_class_text;
	private static TextView txt_car_model_type;
	private static TextView txt_car_year;
	private static TextView txt_price;
	private static TextView txt_weekly_discount;
	private static TextView txt_monthly_discount;
	private static TextView txt_price_per;
	/**
	 * Image URLs in display order, reversed for right-to-left layouts. Its size sets the number of
	 * indicator dots and the index mirroring in onPageSelected.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Target size for Picasso resizing, set in GetCarDetails to the device width minus 20dp by a
	 * height of 240dp.
	 */
	private int view_width = 0;
	private int view_height = 0;
	private CheckBox check_terms;
	private static TextView lbl_terms;
	/**
	 * Row container that SetInvoice empties and refills on each rebuild.
	 */
	public static LinearLayout layout_summery_items;
	/**
	 * Its tag holds the coupon state as a string. It is "" before any coupon action,
	 * {"coupon_code":""} once a coupon is cleared or rejected, and the server's coupon data plus
	 * coupon_code once a coupon is accepted.
	 */
	public static Button btn_apply;
	private static TextView txt_milage;
	private RelativeLayout layout_actual_price;
	private static TextView txt_actual_price;
	private static TextView txt_rate_count;
	private static TextView txt_km_status;
	private static TextView lbl_discount_value;
	private static TextView txt_discount_value;
	private EditText txt_coupon_code;
	private static TextView lbl_coupon_code;
	/**
	 * Holds the last request object created by the apply and confirm handlers.
	 */
	private WebService mWebService;
	private LockableScrollView main_scrollbar;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Set by SetInvoice to the VAT-inclusive total truncated to int. In the no-coupon path it is
	 * then reduced by the wallet balance when credit-first is on, with a floor of 0.
	 */
	public static int grand_total;
	/**
	 * Set by SetInvoice to the VAT-inclusive total before any coupon or wallet deduction. It gates
	 * the apply button, is sent as total_amount to check_coupon and is logged in the analytics
	 * event.
	 */
	public static int service_grand_total;
	
	/**
	 * Sets up the header and views, wires the handlers and fills the data last. The order matters
	 * because GetCarDetails and SetInvoice read views, mInflater and btn_apply's tag that are
	 * assigned earlier in this method.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Language settings are read from the app cache on every creation, so a change made on
		// another screen is picked up here.
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
	      Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
	      Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
	      
	      // The cached language text is read only when nothing is held in memory yet.
	      if (Global.language_data.equalsIgnoreCase("")) {
	          Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
	      }   
	      
	      // A string form shorter than 10 characters is taken to mean the object is not loaded, so
	      // it is rebuilt from language_data.
	      if (Global.languageObj.toString().length() < 10) {
	          Global.languageObj = Global.getLanguage(Global.language_data);
	      }
	      
		// Applied before inflating so that the layout's resources resolve in the app language.
		UpdateResources(new Locale(Global.app_language));
		
		View rootView = inflater.inflate(R.layout.fragment_summery, container,false);
		
		// Global screen markers used by the shared back handling; device_back_tag "summery"
		// identifies this screen.
		Global.previous_controllerName = "SummeryFragment";
		Global.controllerName = "SummeryFragment";
		Global.isBackFunctionally = true;
		
		Global.device_back_tag = "summery";
		
		// Set Heading
		SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "summary"));
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		
		// The header belongs to SlideMenuViewController and is shared by every fragment, so each
		// visible part is reset here rather than inherited from the previous screen.
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
		
		// Locking the drawer closed keeps the side menu from opening over the summary.
		SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		
		// Right text Button
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		// The share button is hidden, but its listener below is still attached.
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		
		// Right Button
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right.setImageResource(R.drawable.btn_share);
		
		SlideMenuViewController.btn_right.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					// A missing share_url key throws and the exception is swallowed, so the tap
					// does nothing.
					String share_url = Global.selected_car_json.getString("share_url");
					
					// Only values starting with "http" are sent, as plain text, to an app that
					// handles ACTION_SEND.
					if (share_url.startsWith("http"))
					{
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						// Asks that the started activity be cleared from the task when the task is
						// reset from the launcher.
						sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						sendIntent.putExtra(Intent.EXTRA_TEXT, share_url);
						getActivity().startActivity(sendIntent);	
					}
					
				} catch (Exception e){}
			}
		});
		
		// btn_left
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.back);
		SlideMenuViewController.btn_left.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Delegates back navigation to the shared Global handler.
				Global.FragmentBackButtonClick(getActivity());
			}
		});
		
		// Remove Right Button
		SlideMenuViewController.layout_right_buttons.removeAllViews();
		// Removes buttons added by earlier screens so that none linger in this header.
		SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);
		
		// Scroll View
		main_scrollbar = (LockableScrollView)rootView.findViewById(R.id.main_scrollbar);
		// Scrolling is switched on when a finger goes down and off when it lifts. Other actions
		// leave the flag as it is.
		main_scrollbar.setOnTouchListener(new OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        int action = event.getAction();
		        // Masking strips the pointer index bits, so the comparison works on the bare
		        // action code.
		        switch (action & MotionEvent.ACTION_MASK) {
		            case MotionEvent.ACTION_DOWN:
		            	main_scrollbar.setScrollingEnabled(true);
		                break;

		            case MotionEvent.ACTION_UP:
		            	main_scrollbar.setScrollingEnabled(false);
		                break;
		        }

		        // Returning false leaves the event unconsumed, so the scroll view still handles
		        // the touch itself.
		        return false;
		    }
		});
		
		// Actual Price Layout
		layout_actual_price = (RelativeLayout)rootView.findViewById(R.id.layout_actual_price);
		
		txt_actual_price = (TextView)rootView.findViewById(R.id.txt_actual_price);
		
		layout_pager = (RelativeLayout)rootView.findViewById(R.id.layout_pager);
		pager = (ViewPager)rootView.findViewById(R.id.car_detail_pager);
		
		// Assigned to the static field used by SetInvoice; it must be set before GetCarDetails
		// runs at the end of this method.
		mInflater =(LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		layout_page_ind = (LinearLayout)rootView.findViewById(R.id.layout_page_ind);
		
		check_terms = (CheckBox)rootView.findViewById(R.id.check_terms);
		lbl_terms = (TextView)rootView.findViewById(R.id.lbl_terms);
		txt_vendor_class_text = (TextView)rootView.findViewById(R.id.txt_vendor_class_text);
		// Hidden until GetCarDetails finds vendor_class_text.
		txt_vendor_class_text.setVisibility(View.GONE);
		
		txt_car_model_type = (TextView)rootView.findViewById(R.id.txt_car_model_type);
		txt_car_year = (TextView)rootView.findViewById(R.id.txt_car_year);
		txt_weekly_discount = (TextView)rootView.findViewById(R.id.txt_weekly_discount);
		txt_monthly_discount = (TextView)rootView.findViewById(R.id.txt_monthly_discount);
		txt_price = (TextView)rootView.findViewById(R.id.txt_price);
		txt_price_per = (TextView)rootView.findViewById(R.id.txt_price_per);
		layout_summery_items = (LinearLayout)rootView.findViewById(R.id.layout_summery_items);
		btn_confirm_booking = (Button)rootView.findViewById(R.id.btn_confirm_booking);
		btn_apply = (Button)rootView.findViewById(R.id.btn_apply);
		txt_milage = (TextView)rootView.findViewById(R.id.txt_milage);
		txt_km_status = (TextView)rootView.findViewById(R.id.txt_km_status);
		txt_rate_count = (TextView)rootView.findViewById(R.id.txt_rate_count);
		lbl_coupon_code = (TextView)rootView.findViewById(R.id.lbl_coupon_code);
		lbl_discount_value = (TextView)rootView.findViewById(R.id.lbl_discount_value);
		txt_discount_value = (TextView)rootView.findViewById(R.id.txt_discount_value);
		txt_coupon_code = (EditText)rootView.findViewById(R.id.txt_coupon_code);
		
		img_vendor_class = (ImageView)rootView.findViewById(R.id.img_vendor_class);
		// Stays invisible unless GetCarDetails finds vendor class "a" or "b".
		img_vendor_class.setVisibility(View.INVISIBLE);
		
		// Set Font Style TextView
		Global.SetView(getActivity(), txt_milage, false);
		Global.SetView(getActivity(), txt_km_status, false);
		Global.SetView(getActivity(), txt_rate_count, false);
		Global.SetView(getActivity(), lbl_coupon_code, false);
		Global.SetView(getActivity(), lbl_discount_value, true);
		Global.SetView(getActivity(), txt_discount_value, true);
		Global.SetView(getActivity(), check_terms, false);
		Global.SetView(getActivity(), lbl_terms, false);
		Global.SetView(getActivity(), txt_vendor_class_text, false);
		Global.SetView(getActivity(), txt_car_model_type, true);
		Global.SetView(getActivity(), txt_car_year, true);
		Global.SetView(getActivity(), txt_weekly_discount, false);
		Global.SetView(getActivity(), txt_monthly_discount, false);
		Global.SetView(getActivity(), txt_price, true);
		Global.SetView(getActivity(), txt_price_per, false);
		Global.SetView(getActivity(), btn_confirm_booking, true);
		Global.SetView(getActivity(), txt_coupon_code, false);
		Global.SetView(getActivity(), btn_apply, true);
		Global.SetView(getActivity(), txt_actual_price, false);
		
		// Placeholders until set_header_data and UpdatePricesLable run; the rating keeps "0.0" if
		// the car has none.
		txt_milage.setText("");
		txt_km_status.setText("");
		txt_rate_count.setText("0.0");
		txt_actual_price.setText("");
		txt_price.setText("");
		// UpdatePricesLable shows this row only when a nonzero actual_price_per_day exists.
		layout_actual_price.setVisibility(View.GONE);
		
		// Leased listings are priced per month and rentals per day, which decides the unit shown
		// beside the price.
		if (Global.is_lease_able_listing)
		{
			txt_price_per.setText(Global.keyValue(getActivity(), "per_month"));	
		}
		else
		{
			txt_price_per.setText(Global.keyValue(getActivity(), "per_day"));	
		}
		
		btn_confirm_booking.setText(Global.keyValue(getActivity(), "confirm_booking"));
		btn_apply.setText(Global.keyValue(getActivity(), "apply"));
		txt_vendor_class_text.setText("");
		txt_coupon_code.setText("");
		txt_coupon_code.setHint(Global.keyValue(getActivity(), "coupon_code"));
		// The coupon heading is uppercased after localization, so it appears in capitals in every
		// language.
		lbl_coupon_code.setText(Global.keyValue(getActivity(), "coupon").toUpperCase());
		lbl_discount_value.setText(Global.keyValue(getActivity(), "discount_value"));
		// Shows zero until SetInvoice reads an applied amount from btn_apply's tag.
		txt_discount_value.setText(Global.keyValue(getActivity(), "sar") + " 0");
		check_terms.setText(Global.keyValue(getActivity(), "i_agree_with_zentavo"));
		lbl_terms.setText(Global.keyValue(getActivity(), "terms_conditions"));
		// OR-ing the flag adds an underline while keeping the paint flags already set.
		lbl_terms.setPaintFlags(lbl_terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		// Terms and Conditions
		lbl_terms.setOnClickListener(new OnClickListener() 
	     {
			@Override
			public void onClick(View v) 
			{
				// Opens the terms page in WebviewFragment. Shared globals carry the heading and
				// link, and the transaction is pushed under "webview" so that back returns to this
				// summary.
				Global.HideKeyBoard(getActivity(), lbl_terms);
				
				Global.webviewBackEnable = true;
				Global.isBackFunctionally = true;
				
				// Load Web View
				Global.webviewHeading = lbl_terms.getText().toString();
				// The page is chosen by language_id, which gives one terms file per language under
				// static_pages.
				Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-terms-and-conditions.html";
				Global.device_back_tag = "webview";
				
				// The fragment manager comes from Global.mController, not from this fragment.
				FragmentManager manager = Global.mController.getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Fragment fragment = new WebviewFragment();
				transaction.replace(R.id.content_frame, fragment);
				transaction.addToBackStack(Global.device_back_tag);
				transaction.commit();
			}
		});
		
		// Create Web Service for check_coupon
		mCallback = new myCallback() 
		{
			// Handles the check_coupon response. Both branches rewrite btn_apply's tag and rebuild
			// the invoice, and a parse failure changes nothing.
			@Override
			public void onServiceResponse(String response) 
			{
				try 
				{
		        	// The server's message and response are stored in WebService's static fields,
		        	// overwriting those of any earlier request.
		        	JSONObject object = new JSONObject(response);
		        	WebService.message = object.getString("message");
		        	WebService.response = object.getString("response");
		        	
		        	if (WebService.response.equalsIgnoreCase("success")) 
		        	{
		        		JSONObject data = object.getJSONObject("data");
		        		// The value is discarded. A missing applicable_on key throws, which skips
		        		// the rest of this branch, so the previous coupon stays in the tag.
		        		data.getString("applicable_on");
		        		// The typed code is added to the server data so that SetInvoice and the
		        		// booking request can read coupon_code from the tag.
		        		data.put("coupon_code", txt_coupon_code.getText().toString());
		        		
		        		btn_apply.setTag(data.toString());
		        		SetInvoice();
		        	}
		        	else 
		        	{
		        		// The server message is used as a language key, so the alert shows its
		        		// translated text.
		        		Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
		        		
		        		// Writing an empty code drops any earlier discount when the invoice is
		        		// rebuilt.
		        		JSONObject object2 = new JSONObject();
		        		object2.put("coupon_code", "");
		        		btn_apply.setTag(object2.toString());
		        		SetInvoice();
		        	}
		        } 
		        catch (Exception e) 
		        {
		        }
			}
		};
		
		// Set Pager Listener
		pager.setOnPageChangeListener(new OnPageChangeListener() 
		{
			// Reports the logical image index to the indicator, counted from the first image in
			// the server list.
			@Override
			public void onPageSelected(int position) 
			{
				// Pages are stored reversed for RTL
				if (getString(R.string.is_rtl).equalsIgnoreCase("yes"))
	            {
	            	// Pages are reversed for right-to-left, so the index is mirrored: with 4
	            	// images, page 3 maps to 4 - 1 - 3 = 0.
	            	position = images.size() - 1 - position;
	            }
	             
				Global.ShowLog("position = " + position);

				UpdatePageIndicator(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) 
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) 
			{
			}
		});
		
		// Confirm Booking
		btn_confirm_booking.setOnClickListener(new OnClickListener() 
		{
			// Checks login, then the terms box, then phone verification, and only then posts the
			// booking. Each failed check stops with its own screen or message.
			@Override
			public void onClick(View v) 
			{
				// Hide Keyboard
				Global.HideKeyBoard(getActivity(), btn_confirm_booking);
				
				// Check User is Logged - In or Not
				Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
				// An empty cache value and the literal text "null" both count as logged out.
				if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null"))
				{
					// Not logged in - open Login
					Intent intent = new Intent();
					// With CLEAR_TOP, an existing LoginViewController in the task is brought
					// forward and the activities above it are closed, instead of a new instance
					// being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(getActivity(), LoginViewController.class);
					startActivity(intent);
					if (Global.isAnimatedSwitching)
					{
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}
				else
				{
					// Check Terms & Conditions
					if (check_terms.isChecked())
					{
						// SMS Verification Alert - If Phone is not Verified
						Boolean isPhoneNotVerified = Global.SMSVerificationAlert(getActivity());
						// Per the comment, true means the phone is not verified, so the user is
						// sent to VerifyUserViewController and no booking is sent.
						if (isPhoneNotVerified)
						{
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(getActivity(), VerifyUserViewController.class);
							getActivity().startActivity(intent);
							if (Global.isAnimatedSwitching)
							{
								getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
						}
						else
						{
							// Lanaguage Switch to English
							UpdateResources(new Locale("en"));
							
							// Get Date Time in English
							SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy - hh:mm a");
							// The formatter is built while the default locale is English, so month
							// names and the AM/PM marker are in English whatever the app language.
							// The pattern gives the day, the full month, the year, then the
							// 12-hour time.
							String start_date = formatter.format(Global.start_date_time.getTime());
							String end_date = formatter.format(Global.end_date_time.getTime());
							
							// Lanaguage Switch to App's Default Language
							UpdateResources(new Locale(Global.app_language));
							
							// Stays "" when the tag is not JSON, such as the initial "" before any
							// coupon action.
							String coupon_code = "";
							
							String apply_data = btn_apply.getTag().toString();
							try 
							{
								JSONObject object = new JSONObject(apply_data);
								coupon_code = object.getString("coupon_code");
							} 
							catch (Exception e) { }
							
							try
							{
								JSONObject object = new JSONObject();
								// Leased bookings use a different action and add the mileage and
								// driver flags, the vendor and the insurance type; rentals send
								// only the common fields below.
								if (Global.is_lease_able_listing) 
								{
									object.put("action", "add_leaseable_booking");
									
									// The listing's raw flag strings are passed through unchanged
									// as the request's yes/no fields.
									String unlimited_millage = Global.selected_car_json.getString("unlimited_millage");
									object.put("is_extra_mileage_required", unlimited_millage);
									
									String additional_driver = Global.selected_car_json.getString("additional_cost");
									object.put("is_additional_driver_required", additional_driver);
									
									String vendor_id = Global.clicked_car_json.getString("vendor_id");
									object.put("vendor_id", vendor_id);
									
									String lease_insurance_type = Global.selected_car_json.getString("lease_insurance_type");
									// Compared against the localized full insurance label, since
									// lease_insurance_type holds display text; any other value is
									// sent as "liability".
									if (lease_insurance_type.equalsIgnoreCase(Global.keyValue(Global.mController, "full_insurance")))
									{
										object.put("insurance_type", "full");
									}
									else
									{
										object.put("insurance_type", "liability");
									}
								}
								else
								{
									object.put("action", "add_booking");
								}
								
								// Common fields for both booking types. Any missing key on the
								// listing throws, and the empty catch drops the whole request.
								object.put("language_id", Global.language_id);
								object.put("default_language_id", Global.default_language_id);
								
								String listing_id = Global.selected_car_json.getString("listing_id");
								object.put("listing_id", listing_id);
								
								object.put("user_id", Global.user_id);
								object.put("booking_source", "android");
								
								String payment_method = Global.selected_car_json.getString("payment_method");
								object.put("payment_method", payment_method);
								
								// Location and address come from the selections held in Global.
								object.put("another_location", Global.use_another_location);
								
								object.put("coupon_code", coupon_code);
								object.put("latitude", Global.selected_lat);
								object.put("longitude", Global.selected_lng);
								object.put("address", Global.selected_address);
								object.put("start_date_time", start_date);
								object.put("end_date_time", end_date);
								
								String use_credit_first = Global.selected_car_json.getString("use_credit_first");
								object.put("use_credit_first", use_credit_first);
								
								// mCallbackAdd is passed as the handler for this booking request.
								mWebService = new WebService(getActivity(), object.toString(), mCallbackAdd, false, null, true, true);
							}
							catch(Exception e){}
						}
					}
					else
					{
						// Display Alert Message
						String not_accepted = Global.keyValue(getActivity(), "please_accept_our");
						String terms_conditions = Global.keyValue(getActivity(), "terms_conditions");
						
						// Two localized fragments joined with a space form the toast text.
						not_accepted = not_accepted + " " + terms_conditions;
						
						Toast.makeText(getActivity(), not_accepted, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Clears the vendor text once the handlers above are in place.
		autoHideLable();
		
		// Vendor Class on Click
		img_vendor_class.setOnClickListener(new OnClickListener() 
		{
			// Tapping the class icon hides the vendor text again.
			@Override
			public void onClick(View v) 
			{
				Global.HideKeyBoard(getActivity(), img_vendor_class);
				autoHideLable();
			}
		});
		
		// Tag
		btn_apply.setTag("");
		
		// Apply Button
		btn_apply.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Does nothing until an invoice has produced a positive service_grand_total.
				Global.HideKeyBoard(getActivity(), btn_apply);
				
				String coupon_code = txt_coupon_code.getText().toString();
				
				if (service_grand_total > 0)
				{
					// An empty field clears the coupon locally, without a server call.
					if (coupon_code.equalsIgnoreCase(""))
					{
						try 
						{
							// Clear Coupon
				    		JSONObject object = new JSONObject();
				    		object.put("coupon_code", "");
				    		btn_apply.setTag(object.toString());
				    		SetInvoice();
					    }
				        catch (Exception e) 
				        {
				        }
					}
					else
					{
						try
						{
							// Apply Coupon
				    		JSONObject object = new JSONObject();
				    		// Sends the pre-coupon, VAT-inclusive total with the code. A missing
				    		// vendor_id or type_id throws, and the request is silently dropped.
				    		object.put("action", "check_coupon");
				    		object.put("language_id", Global.language_id);
				    		object.put("default_language_id", Global.default_language_id);
				    		object.put("user_id", Global.user_id);
				    		
				    		String vendor_id = Global.clicked_car_json.getString("vendor_id");
				    		object.put("vendor_id", vendor_id);
				    		
				    		String type_id = Global.selected_car_json.getString("type_id");
				    		object.put("type_id", type_id);
							
				    		object.put("coupon_code", coupon_code);
				    		// A coupon does not lower service_grand_total, so reapplying a code
				    		// sends the same base amount.
				    		object.put("total_amount", service_grand_total);
				    		
				    		// The response is handled by mCallback, which is assigned earlier in
				    		// this method.
				    		mWebService = new WebService(getActivity(), object.toString(), mCallback, false, null, true, true);
						}
						catch(Exception e){}
					}
				}
			}
		});
		
		// Update Data
		GetCarDetails();
		
		// GetCarDetails has run by this point. It must come last because SetInvoice calls
		// getTag().toString() on btn_apply outside any try, and the tag was set to "" just before.
		return rootView;
	}
	
	/**
	 * Fills the vendor badge, title, discounts and image pager from the car JSON, then calls
	 * set_header_data, UpdatePricesLable and SetInvoice. Each block has its own try, so one
	 * missing key does not blank the rest.
	 */
	public void GetCarDetails()
	{
		// get_vendor_class_text
		try
		{
			// Read from clicked_car_json rather than selected_car_json.
			String vendor_class_text = Global.clicked_car_json.getString("vendor_class_text");
			txt_vendor_class_text.setText(vendor_class_text);
			
			if (vendor_class_text.equalsIgnoreCase("")) 
			{
				txt_vendor_class_text.setVisibility(View.GONE);
			}
			else
			{
				// autoHideLable runs right after, so the label ends GONE on this path too.
				txt_vendor_class_text.setVisibility(View.VISIBLE);
				autoHideLable();
			}
		}
		catch(Exception e){}
		
		// Set Icon
		try
		{
			// Lowercased so that "A" and "a" both match. Any value other than a or b leaves the
			// icon invisible and the default backgrounds in place.
			String vendor_class = Global.clicked_car_json.getString("vendor_class").toLowerCase();
			if (vendor_class.equalsIgnoreCase("a")) 
			{
				img_vendor_class.setImageResource(R.drawable.img_class_a);
				txt_vendor_class_text.setBackgroundColor(getActivity().getResources().getColor(R.color.class_a));
				
				txt_price_per.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_view_class_a));
				img_vendor_class.setVisibility(View.VISIBLE);
			} 
			else if (vendor_class.equalsIgnoreCase("b")) 
			{
				img_vendor_class.setImageResource(R.drawable.img_class_b);
				txt_vendor_class_text.setBackgroundColor(getActivity().getResources().getColor(R.color.class_b));
				
				txt_price_per.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_view_class_b));
				img_vendor_class.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e){}
		
		// Set View Width & Height
		view_width = Global.deviceWidth - Global.dpToPx(20);
		// Images are resized into this box with centerInside, so each picture fits whole, without
		// cropping.
		view_height = Global.dpToPx(240);
		
		// Create Array
		images = new ArrayList<String>();
		
		// Remove View's from Page Indicator Layout
		layout_page_ind.removeAllViews();
		
		// Create Media Views
		final ArrayList<View> listViews = new ArrayList<View>();
		
		try
		{
			// A missing make, model, year or color aborts this whole block and leaves the pager
			// empty, but the calls after the try still run.
			String make_name = Global.selected_car_json.getString("make_name");
			String model_name = Global.selected_car_json.getString("model_name");
			txt_car_model_type.setText(make_name + " " + model_name);
			
			String model_year = Global.selected_car_json.getString("vehicle_year");
			String color_name = Global.selected_car_json.getString("color_name");
			txt_car_year.setText(model_year + " - " + color_name);
			
			// For leased cars the monthly discount field is reused to show the distance, and the
			// weekly field is cleared.
			if (Global.is_lease_able_listing)
			{
				try
				{
					// Distance
					txt_monthly_discount.setText(Global.selected_car_json.getString("distance"));
				}
				catch(Exception e){}
				
				txt_weekly_discount.setText("");
			}
			else
			{
				try
				{
					// Weekly Discount
					txt_weekly_discount.setText(Global.keyValue(getActivity(), "weekly_discount") + " " + Global.selected_car_json.getString("weekly_percent") + "%");
				}
				catch(Exception e){}
				
				try
				{
					// Monthly Discount
					txt_monthly_discount.setText(Global.keyValue(getActivity(), "monthly_discount") + " " + Global.selected_car_json.getString("monthly_percent") + "%");
				}
				catch(Exception e){}
			}
			
			// Each entry is read as a URL string, in server order, before the optional reversal.
			JSONArray vehicle_images = Global.selected_car_json.getJSONArray("vehicle_images");
		    for (int i = 0; i < vehicle_images.length(); i++)
		    {
		    	images.add(vehicle_images.getString(i));
		    }
		    
		    // Reverse Array for RTL
		    String isRTL = getString(R.string.is_rtl);
		    if (isRTL.equalsIgnoreCase("yes"))
		    {
		    	// Reversed so that swiping follows the reading direction in right-to-left layouts.
		    	Collections.reverse(images);
		    }
		    
		 	for (int i = 0; i < images.size(); i++)
	    	{
	    		View myView = mInflater.inflate(R.layout.pager_car_detail, null);

	    		ImageView img_car = (ImageView) myView.findViewById(R.id.img_car);
	    		String url = images.get(i);
	    		// Picasso loads each URL into its page's image view, scaled to view_width by
	    		// view_height.
	    		Picasso.with(getActivity())
	    			   .load(url)
	    			   .resize(view_width, view_height)
	    			   .centerInside()
	    	   		   .into(img_car);
	    		
	    		listViews.add(myView);
	    	}
	    
		 	// Create PagerAdapter & Set Adapter to ViewPager
	 		PagerAdapter mAdapter = new PagerAdapter(listViews);
	 		// Pages are built eagerly, one view per image, and handed to the adapter as a list.
	 		pager.setAdapter(mAdapter);
	 		
	 		// Set Pager Item
		    if (isRTL.equalsIgnoreCase("yes"))
		    {
		    	// In right-to-left layouts the first server image sits last, so the pager starts
		    	// at the last index, which onPageSelected maps back to 0.
		    	pager.setCurrentItem(images.size()-1);
		    }
		    else
		    {
		    	pager.setCurrentItem(0);
		    }
		    
		    // Update Page Indicator
		    if (images.size() > 0)
		    {
		    	// Skipped when there are no images, which leaves the indicator empty.
		    	UpdatePageIndicator(0);
		    }
		}
		catch(Exception e){}
		
		// SetInvoice runs before the analytics event, so service_grand_total holds the current
		// total when it is logged.
		set_header_data();
		UpdatePricesLable();
		SetInvoice();
		
		if (Global.is_post_event_on_summery)
		{
			// The flag is cleared before logging, so the event fires once for each time the flag
			// is set elsewhere.
			Global.is_post_event_on_summery = false;
			set_firebase_events();
		}
	}
	
	// update_pager_indicators
	public void UpdatePageIndicator(int position)
	{
		// Remove All Views
		layout_page_ind.removeAllViews();
		
		// Rebuilds every dot on each call: one 10dp-wide image per entry, with the dot at position
		// using the on drawable.
		for (int i = 0; i < images.size(); i++)
		{
			ImageView imageView = new ImageView(getActivity());
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(Global.dpToPx(10), LayoutParams.MATCH_PARENT);
			int padding = Global.dpToPx(3);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			
			if (position == i)
			{
				imageView.setImageResource(R.drawable.p_detail_on);	
			}
			else
			{
				imageView.setImageResource(R.drawable.p_detail_off);	
			}
			
			imageView.setLayoutParams(linearParams);
			
			// Add View
			layout_page_ind.addView(imageView);
		}

		// Check Child Count
		if (layout_page_ind.getChildCount() > 1)
		{
			// Dots show only when there are at least two. With a single image the bar is INVISIBLE
			// but still takes its space.
			layout_page_ind.setVisibility(View.VISIBLE);
		}
		else
		{
			layout_page_ind.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Writes the headline price into txt_price and, for rentals, the actual price. Any failure is
	 * logged and leaves the earlier text in place.
	 */
	public void UpdatePricesLable()
	{
		try
		{
			String key = "";
			String price_per_day = "";
			
			if (Global.is_lease_able_listing)
			{
				int index = 0;
				
				try
				{
					// The selected month count is matched as text against Global.leasing_month, so
					// 12 matches "12"; with no match, index stays 0.
					for (int i = 0; i < Global.leasing_month.size(); i++) 
					{
						String leasing_month = Global.leasing_month.get(i);
						if (leasing_month.equalsIgnoreCase("" + Global.number_of_leasing_months))
						{
							index = i;
							break;
						}
					}
					
					JSONArray monthly_lease_fee_structure = Global.selected_car_json.getJSONArray("monthly_lease_fee_structure");
					// An index past the end of the fee array leaves price_per_day empty.
					if (index < monthly_lease_fee_structure.length())
					{
						price_per_day = monthly_lease_fee_structure.get(index).toString();
					}
					
					Global.ShowLog("number_of_leasing_months = " + Global.number_of_leasing_months + " , index = " + index);
				}
				catch(Exception e)
				{
					Global.ShowLog("number_of_leasing_months-error = " + e.getMessage());
				}
			}
			else
			{
				// The day count picks the price key: 1 to 6 days uses price_per_day and 7 to 29
				// uses price_per_week. Anything else, including 0 and 30 or more, uses
				// price_per_month; for example, 10 days gives price_per_week.
				if (Global.days() > 0 && Global.days() < 7)
				{
					key = "price_per_day";	
				}
				else if (Global.days() >= 7 && Global.days() < 30)
				{
					key = "price_per_week";	
				}
				else
				{
					key = "price_per_month";	
				}
				
				// price_per_day is required. If it is absent, the outer catch logs the error and
				// the label stays blank.
				price_per_day = Global.selected_car_json.getString("price_per_day");
				
				try
				{
					// The chosen key overrides the daily price only when it is present; otherwise
					// the daily price is shown.
					price_per_day = Global.selected_car_json.getString(key);
				}catch(Exception e){}
			}
			
			Global.ShowLog("UpdatePricesLable-key = " + key + " , price = " + price_per_day);
			
			// Price
			Global.SetHeaderText(price_per_day + "\n", Global.keyValue(getActivity(), "sar"), txt_price);
			
			// Actual price
			if (Global.is_lease_able_listing) return;
			
			// Leased listings returned above, so the actual price applies to rentals only.
			int actual_price_per_day = 0;
			
			try
			{
				// A nonzero value reveals the actual price row. Zero or a missing key leaves the
				// row hidden, although its text is still set.
				actual_price_per_day = Global.selected_car_json.getInt("actual_price_per_day");
				if (actual_price_per_day != 0)
				{
					layout_actual_price.setVisibility(View.VISIBLE);	
				}
			}
			catch(Exception e){}
			
			Global.SetHeaderText("" + actual_price_per_day, "", txt_actual_price);
		}
		catch(Exception e)
		{
			Global.ShowLog("UpdatePricesLable-error = " + e.getMessage());
		}
	}
	
	/**
	 * Rebuilds Global.invoice and the rows in layout_summery_items and sets grand_total and
	 * service_grand_total. It draws on the car JSON, the cached profile and VAT, and the coupon in
	 * btn_apply's tag. It relies on onCreateView having assigned mInflater, btn_apply and the
	 * other static views.
	 */
	public static void SetInvoice()
	{
		// Use wallet credit first
		boolean is_use_credit_first = false;
		
		try 
		{
			// Only the string "1" turns on paying from the wallet balance first.
			String use_credit_first = Global.selected_car_json.getString("use_credit_first");
			if (use_credit_first.equalsIgnoreCase("1"))
			{
				is_use_credit_first = true;
			}
		} 
		catch (Exception e) { }
		
		
		// Global.mController serves as the context, since a static method has no fragment.
		String profile_data = Global.ReadFileFromAppCache(Global.mController, "profile_data");
		
   	 	// Uses the current default locale, so weekday and month names follow the app language,
   	 	// unlike the English dates sent with the booking.
   	 	SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMM, hh:mm a");
   	 	
   	 	String start_date = formatter.format(Global.start_date_time.getTime());
   	 	String end_date = formatter.format(Global.end_date_time.getTime());
   	 	
   	 	// Reset first: if a later step throws before the totals are assigned, both stay 0 and the
   	 	// apply button does nothing.
   	 	grand_total = 0;
   	 	service_grand_total = 0;
   	 	
   	 	float vat_percent = 0;
   	 	
   	 	// Read outside any try, so the tag must already be set; onCreateView sets it to "" before
   	 	// the first call.
   	 	String apply_data = btn_apply.getTag().toString();
   	 	
   	 	try
		{
   	 		// A missing or non-numeric cached VAT value leaves the rate at 0.
   	 		String vat_percentt = Global.ReadFileFromAppCache(Global.mController, "vat_percent");
   	 		vat_percent = Float.parseFloat(vat_percentt);
		} catch (Exception e) { }
   	 	
   	 	int delivery_cost = 0;
   	 	
   	 	double user_balance = 0;
   	 	
   	 	try
   	 	{
   	 		JSONObject object = new JSONObject(profile_data);
   	 		String user_balancee = object.getString("user_balance");
   	 		// A missing profile or balance is logged and the balance stays 0, so no wallet row
   	 		// appears.
   	 		user_balance = Float.parseFloat(user_balancee);
   	 	}
   	 	catch (Exception e) 
   	 	{
   	 		Global.ShowLog("user_balance-error = " + e.getMessage());
		}
   	 	
   	 	Global.ShowLog("user_balance = " + user_balance);
   	 	
   	 	// Additional Driver
   	 	double additional_driver_charges = 0;
   	 	
   	 	try
   	 	{
   	 		additional_driver_charges = Global.selected_car_json.getDouble("additional_driver_charges");
   	 		// Scaled by the lease length, so 100 per month over 6 months gives 600; only the
   	 		// leased path adds this to the total.
   	 		additional_driver_charges = additional_driver_charges * Global.number_of_leasing_months;
   	 	}catch(Exception e){}
   	 	
   	 	int guarantee_amount = 0;
   	 	
   	 	try
   	 	{
   	 		// Guarantee and penalty amounts are shown as rows but never added to total_rent.
   	 		guarantee_amount = Global.selected_car_json.getInt("guarantee_amount");
	 	} catch (Exception e) { }
   	 	
   	 	int accident_penalty = 0;
   	 	
   	 	try
   	 	{
   	 		accident_penalty = Global.selected_car_json.getInt("accident_penalty");
	 	} catch (Exception e) { }
   	 	
   	 	// Delivery is charged only for rentals whose user_location is "1".
   	 	if (!Global.is_lease_able_listing)
 		{
   	 		try
   	 		{
   	 			String user_location = Global.selected_car_json.getString("user_location");
   	 			if (user_location.equalsIgnoreCase("1"))
   	 			{
   	 				delivery_cost = Global.selected_car_json.getInt("delivery_cost");
   	 			}
   	 		}
   	 		catch(Exception e){}
 		}
   	 	
	 	// Rental
	 	int rental_days = 1;
	 	// rental_days counts months when leased and days otherwise; it stays 1 when no count is
	 	// read.
	 	double rent_per_day = 0;
	 	String price_per_day = "";
	 	
	 	// Insurance
	 	double insurace_cost = 0;
	 	float insurace_total_cost = 0;
	 			
	 	if (Global.is_lease_able_listing)
	 	{
	 		try
		 	{
	 			// For leases the month count is both the rental unit count and the fee lookup key.
	 			rental_days = Global.number_of_leasing_months;
	 		}
	 		catch(Exception e){}
	 		
	 		rent_per_day = 0;
	 			
	 		int index = 0;
			
			try
			{
				// Same lookup as in UpdatePricesLable: the month count matched as text in
				// Global.leasing_month picks the fee entry, defaulting to index 0.
				for (int i = 0; i < Global.leasing_month.size(); i++) 
				{
					String leasing_month = Global.leasing_month.get(i);
					if (leasing_month.equalsIgnoreCase("" + Global.number_of_leasing_months))
					{
						index = i;
						break;
					}
				}
				
				JSONArray monthly_lease_fee_structure = Global.selected_car_json.getJSONArray("monthly_lease_fee_structure");
				if (index < monthly_lease_fee_structure.length())
				{
					price_per_day = monthly_lease_fee_structure.get(index).toString();
				}
				
				Global.ShowLog("number_of_leasing_months = " + Global.number_of_leasing_months + " , index = " + index);
			}
			catch(Exception e)
			{
				Global.ShowLog("number_of_leasing_months-error = " + e.getMessage());
			}
	 			
	 		try
			{
	 			// The fee must parse as a whole number; a decimal string throws and leaves the
	 			// rent at 0.
	 			rent_per_day = Integer.parseInt(price_per_day);
	 			
	                Global.ShowLog("total_rent = " + rent_per_day);
	                            
	                String lease_insurance_type = Global.selected_car_json.getString("lease_insurance_type");
	                            
	                // Full insurance on a lease is charged at cost_per_month.
	                if (lease_insurance_type.equalsIgnoreCase(Global.keyValue(Global.mController, "full_insurance")))
	                {
	                	insurace_cost = (double) Global.selected_car_json.getInt("cost_per_month");
	                }
			 	}
			 	catch(Exception e){}
	 		
	 		// For example, 300 per month over 12 months gives 3600; the block below recalculates
	 		// this.
	 		insurace_total_cost = Float.parseFloat(insurace_cost + "") * rental_days * 1;
	 	}
	 	else
	 	{
	 		// The key ranges match UpdatePricesLable: 1 to 6 days is daily, 7 to 29 is weekly, and
	 		// anything else is monthly. In each range rental_days is the raw day count.
	 		long day_cnt = Global.days();
	 		
	 		if (day_cnt > 0 && day_cnt < 7)
			{
	 			try
			 	{
	 				// The count goes through a string parse, so a value outside int range throws
	 				// and rental_days stays 1.
	 				rental_days = Integer.parseInt(day_cnt + "");
			 	}catch(Exception e){}
	 			
	 			String key = "price_per_day";
	 			
	 			try
			 	{
	 				// The daily fields act as fallbacks: each is read first and replaced by the
	 				// range's key only when that key exists.
	 				price_per_day = Global.selected_car_json.getString("price_per_day");
	 				price_per_day = Global.selected_car_json.getString(key);
			 	}catch(Exception e){}
	 			
	 			rent_per_day = 0;
				
				try
			 	{
					rent_per_day = Global.selected_car_json.getInt("price_per_day");
					rent_per_day = Global.selected_car_json.getInt(key);
			 	}catch(Exception e){}
			}
			else if (day_cnt >= 7 && day_cnt < 30)
			{
				try
			 	{
					rental_days = Integer.parseInt(day_cnt + "");
			 	}catch(Exception e){}
				
				String key = "price_per_week";
	 			
	 			try
			 	{
	 				price_per_day = Global.selected_car_json.getString("price_per_day");
	 				price_per_day = Global.selected_car_json.getString(key);
			 	}catch(Exception e){}
	 			
	 			rent_per_day = 0;
				
				try
			 	{
					rent_per_day = Global.selected_car_json.getInt("price_per_day");
					rent_per_day = Global.selected_car_json.getInt(key);
			 	}catch(Exception e){}
			}
			else
			{
				// price_per_month
				try
			 	{
					rental_days = Integer.parseInt(day_cnt + "");
			 	}catch(Exception e){}
				
				String key = "price_per_month";
	 			
	 			try
			 	{
	 				price_per_day = Global.selected_car_json.getString("price_per_day");
	 				price_per_day = Global.selected_car_json.getString(key);
			 	}catch(Exception e){}
	 			
	 			rent_per_day = 0;
				
				try
			 	{
					rent_per_day = Global.selected_car_json.getInt("price_per_day");
					rent_per_day = Global.selected_car_json.getInt(key);
			 	}catch(Exception e){}
	 		}
	 	}
	 		
 		// Recomputes the insurance for both modes, overriding the leased value above, then
 		// multiplies the per-unit cost by rental_days.
 		try
 		{
		 	// If full-insurace selected
		 	String insurance_type = "";
		 	if (Global.is_lease_able_listing)
		 	{
		 		insurance_type = Global.selected_car_json.getString("lease_insurance_type");
		 		if (insurance_type.equalsIgnoreCase(Global.keyValue(Global.mController, "full_insurance")))
		 		{
		 			try
		 			{
		 				insurace_cost = Global.selected_car_json.getDouble("cost_per_month");
		 			}catch(Exception e){}
		 		}
		 	}
		 	else
		 	{
		 		// Rentals of 30 days or more use cost_per_month and shorter ones cost_per_day; for
		 		// example, a cost_per_day of 40 over 5 days gives 200.
		 		long days_cnt = Global.days();
		 		
		 		String car_insurace_type = Global.selected_car_json.getString("insurance_type");
		 		// Lowercased first, as for the invoice label below, so "Full" is charged too.
		 		if (car_insurace_type.toLowerCase().contains("full"))
		 		{
		 			try
		 			{
		 				if (days_cnt >= 30) {
							insurace_cost = Global.selected_car_json.getDouble("cost_per_month");
		 				} else {
		 					insurace_cost = Global.selected_car_json.getDouble("cost_per_day");
		 				}
			 	 	}catch(Exception e){}
		 		}
		 		else
		 		{
		 			insurace_cost = 0;
		 		}
		 	}
		 	
		 	// Total Insurace cost
		 	insurace_total_cost = Float.parseFloat(insurace_cost + "") * rental_days * 1;
		 	Global.ShowLog("SetInvoice-insurace_total_cost = " + insurace_total_cost);
		 	
 		} catch(Exception e){}
		
		Global.ShowLog("SetInvoice-rent_per_day = " + price_per_day);
		Global.ShowLog("SetInvoice-rental_days = " + rental_days);
		
		Global.ShowLog("SetInvoice-insurace_total_cost = " + insurace_total_cost);
		Global.ShowLog("SetInvoice-delivery_cost = " + delivery_cost);
		
		// Actual Total Rent
		double total_rent = (rent_per_day * rental_days) + insurace_total_cost + delivery_cost;
		// The pre-VAT total is rent times units plus insurance plus delivery, for example 150 × 5
		// + 200 + 50 = 1000.
		Global.ShowLog("SetInvoice-total_rent = " + total_rent);
		
		float tag_coupon_amount = 0;
		float extra_coupon_amount = 0;
		// Defaults to the raw tag, so when the tag is not JSON, such as "", the code stays "" and
		// the no-coupon path is taken.
		String coupon_code = apply_data;
		
		try
		{
			// A tag with coupon_code but no applied_amount, such as the cleared
			// {"coupon_code":""}, throws after the code is read, so the amount stays 0.
			JSONObject object = new JSONObject(apply_data);
			coupon_code = object.getString("coupon_code");
			tag_coupon_amount = Float.parseFloat(object.getString("applied_amount"));
			
			if (Global.is_lease_able_listing)
			{
				if (tag_coupon_amount > 0)
				{
					// A leased coupon is spread evenly over the months for the monthly message, so
					// 120 over 12 months gives 10.
					extra_coupon_amount = (float)(tag_coupon_amount / rental_days);
				}
			}
		}
		catch(Exception e){}
		
		Global.ShowLog("SetInvoice-extra_coupon_amount = " + extra_coupon_amount);
		
		layout_summery_items.removeAllViews();
		
		// Invoice rows
		Global.invoice = new ArrayList<CommonArray>();
		// Rows are appended in display order. An exception stops the list where it is, and the
		// rows collected so far are still rendered below.
		CommonArray commonArray = new CommonArray();
		
		float vat_value = 0;
		
		try
		{
			// From
			commonArray = new CommonArray();
			commonArray.key = Global.keyValue(Global.mController, "from");
			commonArray.value = start_date;
			commonArray.isKeyBold = false;
			commonArray.isValueBold = false;
			Global.invoice.add(commonArray);
			
			// Until
			commonArray = new CommonArray();
			commonArray.key = Global.keyValue(Global.mController, "until");
			commonArray.value = end_date;
			commonArray.isKeyBold = false;
			commonArray.isValueBold = false;
			Global.invoice.add(commonArray);
			
			// Rentals label the insurance by whether insurance_type contains "full", matching the
			// cost rule above; leases show lease_insurance_type as given.
			if (!Global.is_lease_able_listing)
		 	{
				// Insurance
				String car_insurace_type = Global.selected_car_json.getString("insurance_type");
		 		if (car_insurace_type.toLowerCase().contains("full"))
		 		{
		 			commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "insurance");
					commonArray.value = Global.keyValue(Global.mController, "full_insurance");
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
		 		}
		 		else
		 		{
		 			commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "insurance");
					commonArray.value = Global.keyValue(Global.mController, "liability_insurance");
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
		 		}
		 	}
			else
			{
				// For Leasable then only one Insurance
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "insurance");
				String lease_insurance_type = Global.selected_car_json.getString("lease_insurance_type");
				commonArray.value = lease_insurance_type;
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
			}
			
			// Payment Method
			commonArray = new CommonArray();
			// capitalizeFully gives each word of the label one capital followed by lower case, so
			// "PAYMENT method" becomes "Payment Method".
			String payment_method = WordUtils.capitalizeFully(Global.keyValue(Global.mController, "payment_method"));
			commonArray.key = payment_method;
			
			String payment_method_key = Global.selected_car_json.getString("payment_method_key");
			commonArray.value = Global.keyValue(Global.mController, payment_method_key);
			commonArray.isKeyBold = false;
			commonArray.isValueBold = false;
			Global.invoice.add(commonArray);
			
			if (!Global.is_lease_able_listing)
			{
				// Rent Per Day
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "rent_per_day");
				// Amounts are shown with two decimals through bigDecimalConvert.
				commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(price_per_day + "", 2);
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
				
				// Rental Days
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "rental_days");
				commonArray.value = "" + rental_days;
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
			}
			else
			{
				// Rent Per Month
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "rent_per_month");
				// For leases the same price_per_day variable holds the monthly fee, and the count
				// row shows months.
				commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(price_per_day + "", 2);
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
				
				// Rental Month
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "rental_month");
				commonArray.value = "" + rental_days;
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
			}
			
			// Insurance rows appear only when a cost was found; the per-unit label differs between
			// months and days.
			if (insurace_cost > 0)
 			{
				if (Global.is_lease_able_listing)
				{
					// Insurance Cost per Month
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "insurace_cost_per_month");
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(insurace_cost + "", 2);
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
				}
				else
				{
					// Insurance Cost per Day
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "insurace_cost_per_day");
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(insurace_cost + "", 2);
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
				}
				
				// Insurance Cost
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "insurace_total_cost");
				commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(insurace_total_cost + "", 2);
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
 			}
			
			if (delivery_cost > 0)
			{
				// Delivery Cost
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "delivery_cost");
				commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(delivery_cost + "", 2);
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
			}
			
			if (guarantee_amount > 0)
			{
				// guarantee_amount
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "guarantee_amount");
				commonArray.value = Global.keyValue(Global.mController, "sar") + " " + guarantee_amount;
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
			}
			
			if (accident_penalty > 0)
			{
				// accident_penalty
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "app_accident_penalty");
				commonArray.value = Global.keyValue(Global.mController, "sar") + " " + accident_penalty;
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
			}
			
			// The lease extras below are both listed and added to total_rent. one_time_setup_fee
			// is required, and a missing or non-integer value stops the remaining rows.
			if (Global.is_lease_able_listing)
			{
				// one_time_start_fee
				int one_time_setup_fee = Integer.parseInt(Global.selected_car_json.getString("one_time_setup_fee"));
				// Only a positive setup fee adds a row and enters the total.
				if (one_time_setup_fee > 0)
				{
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "one_time_start_fee");
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.selected_car_json.getString("one_time_setup_fee");
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
					
					total_rent = total_rent + (double) Integer.parseInt(Global.selected_car_json.getString("one_time_setup_fee"));
				}
				
				String unlimited_millage = Global.selected_car_json.getString("unlimited_millage");
				Global.ShowLog("unlimited_millage = " + unlimited_millage);
						
				// When the mileage flag is "1", the full-term amount from millage_amount is added
				// to the total and listed.
				if (unlimited_millage.equalsIgnoreCase("1"))
				{
					// Millage amount
					total_rent = total_rent + (double) millage_amount();
						
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "milage");
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(millage_amount()+"", 2);
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
				}
			
				// Additional Driver
				String additional_driver = Global.selected_car_json.getString("additional_cost");
				// The driver rows show the monthly charge and the scaled total computed earlier;
				// only the scaled total enters total_rent.
				if (additional_driver.equalsIgnoreCase("1"))
				{
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "additional_driver");
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(Global.selected_car_json.getString("additional_driver_charges"),2);
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
					
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "total_additional_driver");
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(additional_driver_charges+"",2);
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
					
					total_rent = total_rent + additional_driver_charges;
				}
			}
			
			// vat_percent
			try
			{
				// VAT is charged on the pre-VAT total, for example 1000 × 15 / 100 = 150.
				vat_value = Float.parseFloat(total_rent+"") * vat_percent * 1 / 100;
			}
			catch(Exception e){}
			
			// vat
			commonArray = new CommonArray();
			commonArray.key = Global.keyValue(Global.mController, "vat");
			commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(vat_value+"",2);
			commonArray.isKeyBold = false;
			commonArray.isValueBold = false;
			Global.invoice.add(commonArray);
			
			// total_rent
			commonArray = new CommonArray();
			// This row shows total_rent before the VAT is added below.
			commonArray.key = Global.keyValue(Global.mController, "total_rent_exc_vat");
			commonArray.value = Global.keyValue(Global.mController, "sar") + " " + Global.bigDecimalConvert(total_rent+"",2);
			commonArray.isKeyBold = false;
			commonArray.isValueBold = false;
			Global.invoice.add(commonArray);
			
			// A non-empty code from the tag selects the coupon path, which deducts the coupon into
			// payable_total and leaves grand_total at the full amount.
			if (!coupon_code.equalsIgnoreCase(""))
	 		{
				// The cast truncates, so 1150.75 becomes 1150.
				total_rent = total_rent + vat_value;
				grand_total = (int) total_rent;
				service_grand_total = (int) total_rent;
				
				// coupon_code
				commonArray = new CommonArray();
	 			commonArray.key = Global.keyValue(Global.mController, "coupon") + " " + "(" + coupon_code +")";
	 			commonArray.value = Global.keyValue(Global.mController, "sar") + " " + tag_coupon_amount;
	 			commonArray.isKeyBold = false;
	 			commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
				
				// For example, 1150 - 100.5 = 1049.5, which truncates to 1049.
				int payable_total = (int) (grand_total - tag_coupon_amount);
				
				// grand Total
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "grand_total");
				commonArray.value = Global.keyValue(Global.mController, "sar") + " " + payable_total;
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
				
				double use_from_wallet = 0;
				
				// Wallet use is the smaller of the balance and the payable amount. A balance of
				// 300 is used in full and leaves 749 payable, and a balance above the payable
				// amount brings it to 0.
				if (is_use_credit_first)
				{
					if (payable_total > user_balance)
					{
						use_from_wallet = user_balance;
					}
					else
					{
						use_from_wallet = payable_total;
					}
					
					payable_total = (int) (payable_total - user_balance);
					
					if (payable_total < 0)
					{
						payable_total = 0;
					}
				}
				
				if (use_from_wallet > 0)
				{
					// Use from Wallet
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "use_from_wallet");
					// Negated so that the wallet row reads as a deduction, for example -300.0.
					use_from_wallet = use_from_wallet * -1;
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + use_from_wallet;
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
					
					// total_payable
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "total_payable");
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + payable_total;
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
				}
			}
	 		else
	 		{
	 			// Without a coupon, the wallet is deducted from grand_total itself, so grand_total
	 			// becomes the payable amount while service_grand_total keeps the full total.
	 			total_rent = total_rent + vat_value;
	 			grand_total = (int) total_rent;
	 			service_grand_total = (int) total_rent;
	 			
	 			// grand Total
				commonArray = new CommonArray();
				commonArray.key = Global.keyValue(Global.mController, "grand_total");
				commonArray.value = Global.keyValue(Global.mController, "sar") + " " + grand_total;
				commonArray.isKeyBold = false;
				commonArray.isValueBold = false;
				Global.invoice.add(commonArray);
				
				double use_from_wallet = 0;
				
				if (is_use_credit_first)
 				{
	 				if (grand_total > user_balance)
	 				{
	 					use_from_wallet = user_balance;
	 				}
	 				else
	 				{
	 					use_from_wallet = grand_total;
	 				}
	 				
					grand_total = (int) (grand_total - user_balance);
	 				
	 				if (grand_total < 0)
	 				{
	 					grand_total = 0;
	 				}
 				}
	 			
	 			if (use_from_wallet > 0)
				{
					// Use from Wallet
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "use_from_wallet");
					use_from_wallet = use_from_wallet * -1;
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + use_from_wallet;
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
					
					// total_payable
					commonArray = new CommonArray();
					commonArray.key = Global.keyValue(Global.mController, "total_payable");
					commonArray.value = Global.keyValue(Global.mController, "sar") + " " + grand_total;
					commonArray.isKeyBold = false;
					commonArray.isValueBold = false;
					Global.invoice.add(commonArray);
				}
	 		}
		}
		catch(Exception e)
		{
			Global.ShowLog("SetInvoice-error = " + e.getMessage());
		}
		
		View myView = null;
		LinearLayout bottom_line = null;
		LinearLayout layout_row_bg = null;
		TextView txt_additional_message = null;
		TextView txt_key = null;
		TextView txt_value = null;
		
		// Insert Views
		for (int i = 0; i < Global.invoice.size(); i++) 
		{
			// Each invoice entry becomes one row_summary view. The grand total row is found by
			// comparing its key with the localized grand_total label.
			myView = mInflater.inflate(R.layout.row_summary, null);
			bottom_line = (LinearLayout)myView.findViewById(R.id.row_summery_bottom_line);
			layout_row_bg = (LinearLayout)myView.findViewById(R.id.layout_row_bg);
			txt_additional_message = (TextView)myView.findViewById(R.id.txt_additional_message);
			txt_key = (TextView)myView.findViewById(R.id.txt_key);
			txt_value = (TextView)myView.findViewById(R.id.txt_value);
			
			Global.SetView(Global.mController, txt_additional_message, false);
			
			txt_key.setText(Global.invoice.get(i).key);
			txt_value.setText(Global.invoice.get(i).value);
			
			if (Global.is_lease_able_listing)
			{
				// For leases, the grand total row also carries a message with the first-month and
				// per-month amounts.
				if (Global.invoice.get(i).key.equalsIgnoreCase(Global.keyValue(Global.mController, "grand_total")))
		 		{
					Global.SetView(Global.mController, txt_key, true);
					Global.SetView(Global.mController, txt_value, true);
					
					float amount1 = 1;
					
					try
					{
						float total_millage_amount_per_month = 0;
						
						String unlimited_millage = Global.selected_car_json.getString("unlimited_millage");
						if (unlimited_millage.equalsIgnoreCase("1"))
						{
							// millage_amount_per_month
							total_millage_amount_per_month = (float) millage_amount_per_month();
						}
						
						// total_rent First Month 
						String additional_driver = Global.selected_car_json.getString("additional_cost");
						if (additional_driver.equalsIgnoreCase("1"))
						{
							// The first month is the rent, plus the driver charge when chosen, the
							// setup fee, one month of mileage and the insurance. For example, rent
							// 2000, setup 500 and insurance 300 give 2800, which is 3220 with 15%
							// VAT, less the monthly coupon share.
							amount1 = (float) (rent_per_day + Global.selected_car_json.getDouble("additional_driver_charges") + Global.selected_car_json.getDouble("one_time_setup_fee") + total_millage_amount_per_month + insurace_cost);
						}
						else
						{
							amount1 = (float) (rent_per_day + Global.selected_car_json.getDouble("one_time_setup_fee") + total_millage_amount_per_month + insurace_cost);
						}
						
						// vat_percent
						try
						{
							vat_value = Float.parseFloat(amount1+"") * vat_percent * 1 / 100;
						}
						catch(Exception e){}
						
						amount1 = amount1 + vat_value;
		 			    amount1 = amount1 - extra_coupon_amount;
					}
					catch(Exception e)
					{
						Global.ShowLog("amount1-error = " + e.getMessage());
					}
					
					float amount2 = 1;
					
					try
					{
						float total_millage_amount_per_month = 0;
						
						String unlimited_millage = Global.selected_car_json.getString("unlimited_millage");
						if (unlimited_millage.equalsIgnoreCase("1"))
						{
							// millage_amount_per_month
							total_millage_amount_per_month = (float) millage_amount_per_month();
						}
						
						// total_rent per Month 
						String additional_driver = Global.selected_car_json.getString("additional_cost");
						if (additional_driver.equalsIgnoreCase("1"))
						{
							// Later months drop the setup fee: 2000 + 300 = 2300, which is 2645
							// with 15% VAT.
							amount2 = (float) (rent_per_day + Global.selected_car_json.getDouble("additional_driver_charges") + total_millage_amount_per_month + insurace_cost);
						}
						else
						{
							amount2 = (float) (rent_per_day + total_millage_amount_per_month + insurace_cost);
						}
						
						// vat_percent
						try
						{
							vat_value = Float.parseFloat(amount2+"") * vat_percent * 1 / 100;
						}
						catch(Exception e){}
						
						amount2 = amount2 + vat_value;
		 			    amount2 = amount2 - extra_coupon_amount;
					}
					catch(Exception e)
					{
						Global.ShowLog("amount2-error = " + e.getMessage());
					}
	 			    
	 			    // you_can_pay_monthly
	 				try 
	 				{
	 					String you_can_pay_monthly = Global.keyValue(Global.mController, "you_can_pay_monthly");
	 					// The localized text carries the placeholder words total_first_month_price
	 					// and total_per_month_price, which are replaced by the float values, for
	 					// example "3220.0". If a read fails before assignment, the value stays at
	 					// its initial 1.
	 					you_can_pay_monthly = you_can_pay_monthly.replace("total_first_month_price", amount1 + "");
	 					you_can_pay_monthly = you_can_pay_monthly.replace("total_per_month_price", amount2 + "");
	 					
	 					txt_additional_message.setText(you_can_pay_monthly);
	 					
	 					txt_additional_message.setVisibility(View.VISIBLE);
	 				} catch (Exception e) { }
	 				
	 				// With credit-first the message gets a flat gray background; otherwise it gets
	 				// the rounded gray drawable.
	 				if (is_use_credit_first)
	 				{
	 					txt_additional_message.setBackgroundColor(Global.mController.getResources().getColor(R.color.textcolor_light_gray));
	 				}
	 				else
	 				{
	 					txt_additional_message.setBackgroundResource(R.drawable.button_class_rounded_car_detail_bottom_gray2);	
	 				}
	 				layout_row_bg.setBackgroundColor(Global.mController.getResources().getColor(R.color.textcolor_light_gray));
		 		}
		 		else
		 		{ 			
		 			Global.SetView(Global.mController, txt_key, false);
					Global.SetView(Global.mController, txt_value, false);
					
		 			layout_row_bg.setBackgroundColor(Global.mController.getResources().getColor(R.color.transparent));
		 			txt_additional_message.setBackgroundColor(Global.mController.getResources().getColor(R.color.transparent));
		 			txt_additional_message.setVisibility(View.GONE);
		 		}
			}
			else
			{			
		 		if (Global.invoice.get(i).key.equalsIgnoreCase(Global.keyValue(Global.mController, "grand_total")))
		 		{
					Global.SetView(Global.mController, txt_key, true);
					Global.SetView(Global.mController, txt_value, true);
	 			    
	 			    txt_additional_message.setBackgroundColor(Global.mController.getResources().getColor(R.color.textcolor_light_gray));
	 			    
	 			    // For rentals the highlight goes on the row itself: a flat color with
	 			    // credit-first, otherwise the rounded drawable.
	 			    if (is_use_credit_first)
	 				{
	 			    	layout_row_bg.setBackgroundColor(Global.mController.getResources().getColor(R.color.textcolor_light_gray));	
	 				}
	 				else
	 				{
	 					layout_row_bg.setBackgroundResource(R.drawable.button_class_rounded_car_detail_bottom_gray2);	
	 				}
	 				txt_additional_message.setVisibility(View.GONE);
		 		}
		 		else
		 		{ 			
		 			Global.SetView(Global.mController, txt_key, false);
					Global.SetView(Global.mController, txt_value, false);
					
		 			layout_row_bg.setBackgroundColor(Global.mController.getResources().getColor(R.color.transparent));
		 			txt_additional_message.setBackgroundColor(Global.mController.getResources().getColor(R.color.transparent));
		 			txt_additional_message.setVisibility(View.GONE);
		 		}
			}
			
			// The separator is hidden under the last row only.
			if (i == Global.invoice.size()-1)
			{
				bottom_line.setVisibility(View.GONE);
			}
			else
			{
				bottom_line.setVisibility(View.VISIBLE);
			}
			
			// Add View
			layout_summery_items.addView(myView);
		}
		
		try
 		{
 			// Recomputes the discount label from the tag; a missing field or a non-JSON tag falls
 			// back to 0.
 			JSONObject object = new JSONObject(btn_apply.getTag().toString());
 			object.getString("coupon_code");
 			String applied_amount = object.getString("applied_amount");
			// Parsed as a float, so "50" shows as 50.0.
			txt_discount_value.setText(Global.keyValue(Global.mController, "sar") + " " + Float.parseFloat(applied_amount));
 		} 
 		catch (Exception e) 
 		{
 			txt_discount_value.setText(Global.keyValue(Global.mController, "sar") + " 0");
 		}
	}
	
	/**
	 * Returns the mileage charge for the whole lease: the month count's entry in
	 * extra_mileage_price_structure times the months, for example 200 × 12 = 2400. Any failure
	 * returns 0.
	 */
	public static int millage_amount()
	{
		int total_millage_amount = 0;
		
		try
		{
			 int index = 0;
				
			 // The index lookup matches UpdatePricesLable and SetInvoice and defaults to 0 when
			 // the count is not listed.
			 for (int i = 0; i < Global.leasing_month.size(); i++) 
			 {
				 String leasing_month = Global.leasing_month.get(i);
				 if (leasing_month.equalsIgnoreCase("" + Global.number_of_leasing_months))
				 {
					index = i;
					break;
				 }
			 }
			
			 JSONArray extra_mileage_price_structure = Global.selected_car_json.getJSONArray("extra_mileage_price_structure");
			 
			 // An index past the end of the array or a non-integer entry throws, which leaves the
			 // result at 0.
			 int millage_amount = Integer.parseInt(extra_mileage_price_structure.get(index).toString());
			 total_millage_amount = millage_amount * Global.number_of_leasing_months;
		}
		catch(Exception e){}
		
		Global.ShowLog("millage_amount = " + total_millage_amount);
				
		return total_millage_amount;
	}
	
	/**
	 * Returns the same entry as millage_amount without multiplying it, which is the mileage charge
	 * for one month, or 0 on failure.
	 */
	public static int millage_amount_per_month()
	{
		int total_millage_amount = 0;
		
		try
		{
			 int index = 0;
				
			 for (int i = 0; i < Global.leasing_month.size(); i++) 
			 {
				 String leasing_month = Global.leasing_month.get(i);
				 if (leasing_month.equalsIgnoreCase("" + Global.number_of_leasing_months))
				 {
					index = i;
					break;
				 }
			 }
			
			 JSONArray extra_mileage_price_structure = Global.selected_car_json.getJSONArray("extra_mileage_price_structure");
			 
			 total_millage_amount = Integer.parseInt(extra_mileage_price_structure.get(index).toString());
		}
		catch(Exception e){}
		
		Global.ShowLog("millage_amount = " + total_millage_amount);
				
		return total_millage_amount;
	}

	/**
	 * Fills mileage, distance and rating from clicked_car_json. Each block has its own try, so a
	 * missing key leaves only that field at its default.
	 */
	public void set_header_data()
	{
		// Leases use the monthly allowance. Rentals pick the distance key by the same day ranges
		// as the price, so 3 days uses distance_per_day.
		String distance_key = "";
		if (Global.is_lease_able_listing)
		{
			distance_key = "monthly_mileage_distance";
		}
		else
		{
			if (Global.days() > 0 && Global.days() < 7)
			{
				distance_key = "distance_per_day";	
			}
			else if (Global.days() >= 7 && Global.days() < 30)
			{
				distance_key = "distance_per_week";	
			}
			else
			{
				distance_key = "distance_per_month";
			}
		}
		
		
		// Milage
		try
		{
			String distance_per_day = Global.clicked_car_json.getString(distance_key);
			// Formatted with zero decimals and followed by the localized kilometer unit.
			distance_per_day = Global.bigDecimalConvert(distance_per_day, 0);
			
			txt_milage.setText(distance_per_day + " " + Global.keyValue(getActivity(), "kilometer"));
		}
		catch(Exception e){}
		
		// KM Status
		try
		{
			// Only a positive distance_in_float is shown, with two decimals; otherwise the field
			// stays empty.
			double distance_in_float = Global.clicked_car_json.getDouble("distance_in_float");
			if (distance_in_float > 0)
			{
				String distance_in_floatt = Global.bigDecimalConvert(Global.clicked_car_json.getString("distance_in_float"), 2);
				txt_km_status.setText(distance_in_floatt);
			}
		}
		catch(Exception e){}
		
		// Rating
		try
		{
			String vehicle_rating = Global.bigDecimalConvert(Global.clicked_car_json.getString("vehicle_rating"), 1);
			txt_rate_count.setText(vehicle_rating);
		}
		catch(Exception e)
		{
			try
			{
				// The fallback reads the rating as a number and formats it again only when it is
				// positive; otherwise the "0.0" set in onCreateView remains.
				double vehicle_rating2 = Global.clicked_car_json.getDouble("vehicle_rating");	
				if (vehicle_rating2 > 0)
				{
					String vehicle_rating = Global.bigDecimalConvert(Global.clicked_car_json.getString("vehicle_rating"), 1);
					txt_rate_count.setText(vehicle_rating);
				}
			}catch(Exception ee){}
		}
	}
	
	/**
	 * Hides the vendor class text. It is called on creation, after GetCarDetails shows the text,
	 * and on each icon tap.
	 */
	public void autoHideLable()
	{
		txt_vendor_class_text.setVisibility(View.GONE);
	}
	
	/**
	 * Logs a booking_initiated analytics event with the car, dates, duration and total, but only
	 * when Global.is_firebase_events_enable is set.
	 */
	public void set_firebase_events()
	{
	  // The locale is switched to English for the logging and restored after the catch, so it is
	  // restored even when a read fails.
	  if (Global.is_firebase_events_enable)
	  {
			// Lanaguage Switch to English
			UpdateResources(new Locale("en"));
			
			try 
			{
				String car_id = Global.selected_car_json.getString("listing_id");
				String car_make = Global.selected_car_json.getString("make_name");
				String car_model = Global.selected_car_json.getString("model_name");
				String car_year = Global.selected_car_json.getString("vehicle_year");
				
				String total_days = "";
				if (Global.is_lease_able_listing)
				{
					// The duration comes from the tag on CarDetailFragment.txt_no_of_days,
					// followed by "months" for leases and "days" otherwise.
					total_days = CarDetailFragment.txt_no_of_days.getTag() + " " + "months";
				}
				else
				{
					total_days = CarDetailFragment.txt_no_of_days.getTag() + " " + "days";
				}
				
				// start_data & end_date
				String start_data = "";
		  		String end_date = "";
		  		try 
		  		{
					// Dates are sent as year-month-day.
					SimpleDateFormat finalformatter = new SimpleDateFormat("yyyy-MM-dd");
					start_data = finalformatter.format(Global.start_date_time.getTime());
					end_date = finalformatter.format(Global.end_date_time.getTime());
		  		} 
		  		catch (Exception e) { }
		  		
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(Global.mController);
				
				// Sets the event and property names to be logged
				Bundle params = new Bundle();
				params.putString("car_id", car_id);
				params.putString("car_make", car_make);
				params.putString("car_model", car_model);
				params.putString("car_year", car_year);
				params.putString("start_data", start_data);
				params.putString("end_date", end_date);
				params.putString("total_days", total_days);
				params.putString("total_amount", service_grand_total + "");
				// total_amount is the pre-coupon, pre-wallet service_grand_total from the last
				// SetInvoice.
				mFirebaseAnalytics.logEvent("booking_initiated", params);	
			}
			catch(Exception e){}
			
			// Lanaguage Switch to App's Default Language
			UpdateResources(new Locale(Global.app_language));
      }
	}
	
	/**
	 * Assigned in onCreateView before the apply handler can run.
	 */
	private myCallback mCallback;
	
	/**
	 * Handles the booking response. On success it stores the order in Global.order_json and opens
	 * the thank-you or payment screen; on failure it shows the localized server message.
	 */
	private myCallback mCallbackAdd = new myCallback() 
	{
		@Override
		public void onServiceResponse(String response) 
		{
			// Reset before parsing, so an order from an earlier booking is not left behind when
			// parsing fails.
			Global.order_json = new JSONObject();
			
			try
			{
				JSONObject object = new JSONObject(response);
				
				WebService.response = object.getString("response");
				WebService.message = object.getString("message");
				
				if (WebService.response.equalsIgnoreCase("success"))
				{
					Global.order_json = object.getJSONObject("data");
					
					Global.ShowLog("order_json = " + Global.order_json);
					
					//add_booking
					String payment_method = Global.selected_car_json.getString("payment_method");
					
					// The payment_method value "cod" skips online payment.
					if (payment_method.equalsIgnoreCase("cod")) //show thankyou
					{
						Global.device_back_tag = "thankyou";
						// These transactions use this fragment's own manager, while the terms link
						// uses Global.mController's.
						FragmentManager manager = getFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						Fragment fragment = new ThankyouFragment();
						transaction.replace(R.id.content_frame, fragment);
						transaction.addToBackStack(Global.device_back_tag);
						transaction.commit();
					}
					else //pay with hyperpay
					{
						// A net_amount of 0 or less needs no online payment, so the thank-you page
						// opens directly.
						if (Float.parseFloat(Global.order_json.getString("net_amount")) <= 0) //direct show thank you page 
						{
							Global.device_back_tag = "thankyou";
							FragmentManager manager = getFragmentManager();
							FragmentTransaction transaction = manager.beginTransaction();
							Fragment fragment = new ThankyouFragment();
							transaction.replace(R.id.content_frame, fragment);
							transaction.addToBackStack(Global.device_back_tag);
							transaction.commit();	
						}
						else //open payment page
						{
							Global.webviewHeading = Global.keyValue(getActivity(), "online_payment");
							// The payment page URL carries the booking id, the user id as
							// customer_id, and android=1; the back tag "webview_payment" marks
							// this step.
							Global.webviewLink = WebService.domain_path + "pay-with-hyperpay.php?booking_id=" + Global.order_json.getString("booking_id") + "&customer_id=" + Global.user_id + "&android=1";
							Global.device_back_tag = "webview_payment";
							
							FragmentManager manager = getFragmentManager();
							FragmentTransaction transaction = manager.beginTransaction();
							Fragment fragment = new WebviewPaymentFragment();
							transaction.replace(R.id.content_frame, fragment);
							transaction.addToBackStack(Global.device_back_tag);
							transaction.commit();	
						}
					}
				}
				else
				{
					Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
				}
			}
			catch(Exception e){}
		}
	};
}
