/*
 * Holds the app's shared mutable state as public static fields and the static helpers that read
 * and change it. That state covers session, language, fonts, booking dates, filters and fragment
 * references. App text is looked up through keyValue, which tries languageObj first, then a string
 * resource of the same name, then a visible placeholder. Cache files go through a matching pair:
 * StoreFileToAppCache URL-encodes text before writing and ReadFileFromAppCache decodes it after
 * reading. Back navigation and notification handling are driven by device_back_tag and
 * isBackFunctionally. Several helpers use SlideMenuViewController's static views or mController,
 * so these must be set before those helpers are called.
 */
package com.zentavo.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.array.BookingOffersArray;
import com.zentavo.custom.array.CommonArray;
import com.zentavo.custom.array.MenuArray;
import com.zentavo.custom.array.countryCodesArray;
import com.zentavo.custom.array.display_working_hours_array;
import com.zentavo.custom.array.favArray;
import com.zentavo.custom.array.filterArrayGroups;
import com.zentavo.custom.array.filterDataArray;
import com.zentavo.custom.array.introArray;
import com.zentavo.custom.array.mapCarTypesArray;
import com.zentavo.custom.array.myBookingArray;
import com.zentavo.custom.array.reasonArray;
import com.zentavo.custom.views.AutofitTextViewWithFont;
import com.zentavo.fragments.CarDetailFragment;
import com.zentavo.fragments.MapFragment;
import com.zentavo.fragments.MyBookingFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Global {
	public static String PREFIX = "";
	public static int minTextSize = 6, maxTextSize = 20;
	public static int maxHeadingTextSize = 26;
	public static int deviceWidth = 720, deviceHeight = 1280;
	/**
	 * Theme passed to every AlertDialog.Builder in this class, both the network error and the
	 * generic alert.
	 */
	public static int dialog_theme = AlertDialog.THEME_HOLO_LIGHT;
	/**
	 * Default font asset names, replaced as a pair by ChangeAppFontFromLanguage and read by each
	 * SetView overload.
	 */
	public static String appFontName = "Cairo-Regular.ttf";
	public static String appFontNameBold = "HelveticaNeueLTArabic-Roman.ttf";
	public static String app_language = "en";//en for English & ar for Arabic
	public static int max_phone_digits_count = 10;
		
	public static boolean isShowCustomMarker = true;
	public static boolean isAnimatedSwitching = true;
	public static boolean gotoHome = false;
	public static int initIndex = 0;

	/**
	 * SimpleDateFormat patterns; hh is the 12-hour clock and is paired with the a marker for
	 * AM/PM.
	 */
	public static String pattern = "MMM dd, hh:mm a";
	public static String time_title_pattern = "EEEE, MMM dd";
	public static String car_detail_pattern = "EEEE dd MMM hh:mm a";
	public static String pattern_profile_dob = "dd/MM/yyyy";
	public static String pattern_profile_formatted_dob = "dd-MM-yyyy";
	/**
	 * Fragment back-stack name that FragmentBackButtonClick pops to and
	 * ManageNotificationController branches on; the empty string and "job" both lead to opening
	 * MyBookingFragment.
	 */
	public static String device_back_tag = "";
	public static String controllerName = "";
	public static String previous_controllerName = "";
	public static String heading_text = "";
	public static String get_pre_filter_data = "";
	public static int slideMenuWidth = 100;
	public static float zoom = 13.0f;
	public static double currentlat = 0.0;
	public static double currentlng = 0.0;
	public static double temp_currentlat = 0.0;
	public static double temp_currentlng = 0.0;
	public static int clickedMenuIndex = 0;
	public static boolean isUserLogin = false;
	public static boolean isFingerGestureEnable = false;
	public static boolean isUpdateMenu = false;
	/**
	 * When false, every SetView overload returns without touching the view's typeface.
	 */
	public static boolean useFontFotViews = true;
	public static boolean is_firebase_events_enable = true;
	public static boolean isLanguageChanged = false;

	public static String default_language_id = "2";
	/**
	 * Key into the multi-language JSON that getLanguage uses to pick one language's table.
	 */
	public static String language_id = "1";
	public static String language_data = "";
	/**
	 * First table keyValue searches; it stays an empty object until it is given a table such as
	 * one built by getLanguage.
	 */
	public static JSONObject languageObj = new JSONObject();

	public static ArrayList<introArray> intro = new ArrayList<introArray>();
	public static ArrayList<MenuArray> menu_items = new ArrayList<MenuArray>();
	public static JSONObject signupJson = new JSONObject();
	/**
	 * Activity used for fragment transactions and color resources; it must be set before
	 * SetHeaderTextMapFragment or ManageNotificationController runs.
	 */
	public static SlideMenuViewController mController;
	public static boolean webviewBackEnable = false;
	public static String webviewHeading = "";
	public static String webviewLink = "";


	public static ArrayList<mapCarTypesArray> car_types = new ArrayList<mapCarTypesArray>();
	public static int car_type_index = 0;
	public static JSONObject get_filterable_data = new JSONObject();
	public static int selected_day_of_month = 0;
	/**
	 * Booking start and end; days() and nowToStartTime() compare only their calendar dates and
	 * ignore the time of day.
	 */
	public static Calendar start_date_time = Calendar.getInstance();
	public static Calendar end_date_time = Calendar.getInstance();
	public static JSONArray filter_type_ids = new JSONArray();
	public static ArrayList<filterDataArray> filter_items = new ArrayList<filterDataArray>();
	public static ArrayList<filterArrayGroups> filter_items_maps = new ArrayList<filterArrayGroups>();
	public static boolean ReloadService = false;

	/**
	 * Indexed directly by the profile's user_rating, so only ratings 0 to 5 have an image.
	 */
	public static Integer ratting_stars[] = {R.drawable.star_0, R.drawable.star_1, R.drawable.star_2, R.drawable.star_3, R.drawable.star_4, R.drawable.star_5};
	public static String listing_id = "";
	public static JSONObject selected_car_json = new JSONObject();
	public static JSONObject clicked_car_json = new JSONObject();

	/**
	 * Filled from the cache by UpdateProfileView; both "" and the text "null" are treated as no
	 * logged-in user.
	 */
	public static String user_id = "";
	public static String old_password = "", new_password = "";

	public static Bitmap.CompressFormat bitmapCompressFormate = Bitmap.CompressFormat.JPEG;
	public static int bitmapSaveQuality = 100;
	public static Bitmap selectedBitmap = null;
	public static int capture_image_width_height = 600;
	public static Uri imageUri = null;
	public static String image_file_name = "";

	public static ArrayList<CommonArray> invoice = new ArrayList<CommonArray>();
	public static double selected_car_lat = 0.0, selected_car_lng = 0.0;
	public static double selected_lat = 0.0, selected_lng = 0.0;
	public static double user_latitite = 0.0, user_longitude = 0.0;
	public static String selected_address = "";
	public static String use_another_location = "0";
	public static boolean isReloadControllerData = false;
	public static JSONObject order_json = new JSONObject();
	/**
	 * While true, FragmentBackButtonClick pops the back stack and UpdateProfileView skips
	 * refreshing a logged-in profile.
	 */
	public static boolean isBackFunctionally = false;
	public static boolean isHistorySelected = false;
	public static ArrayList<myBookingArray> my_bookings = new ArrayList<myBookingArray>();
	public static ArrayList<myBookingArray> selected_my_bookings = new ArrayList<myBookingArray>();
	public static ArrayList<favArray> fav = new ArrayList<favArray>();

	public static String notification_job_id = "";
	public static boolean isFromNotification = false;
	public static JSONObject selected_booking_json = new JSONObject();
	public static ArrayList<reasonArray> reasons = new ArrayList<reasonArray>();
	public static JSONObject service_json = new JSONObject();
	public static String banner_button_text = "";
	public static boolean isServiceExecute = false;
	public static boolean isFromThankyou = false;
	public static String image_path = "";
	public static ArrayList<countryCodesArray> country_codes = new ArrayList<countryCodesArray>();
	public static boolean isCountryCodeChange = false;
	public static boolean isBookingFromHomeScreen = false;
	public static boolean isClearFilters = false;

	/*
	START : HOURLY BOOKING
	*/
	public static int no_of_hours_to_add = 0;
	public static boolean is_auto_change_end_date = false;

	public static boolean is_first_time_load = false;

	public static boolean right_arrow_animation = true;
	public static MapFragment parent_fragment = null;

	/**
	 * Must be non-null when FragmentBackButtonClick handles the "summery" or "full_map" tag.
	 */
	public static CarDetailFragment detail_fragment = null;
	public static boolean is_open_from_offer = false, is_offer_accepted = false;
	/*
	END : HOURLY BOOKING
	*/

	/*
	START : WORKING HOURS
	*/
    public static int start_index = 0;
	/**
	 * Seven day names starting from Saturday; this field and the days() method share a name
	 * legally because Java keeps fields and methods apart.
	 */
	public static String[] days = new String[]{"SATURDAY", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"};
	public static ArrayList<display_working_hours_array> display_working_hours = new ArrayList<display_working_hours_array>();
	/*
	END : WORKING HOURS
	*/
	public static String filter_data = "";

	public static ArrayList<BookingOffersArray> booking_offers = new ArrayList<BookingOffersArray>();
	public static boolean is_lease_first_time_loading = false;
	public static boolean is_lease_able_listing = false;
	public static int number_of_leasing_months = 3;
	public static ArrayList<String> leasing_month = new ArrayList<String>();
	public static boolean my_booking_history_click = false;
	public static boolean is_post_event_on_summery = true;

	// Logging is disabled; the message is only walked in 2048-character chunks.
	public static void ShowLog(String str) {
		for (int i = 0; i < str.length(); i += 2048) {
		}
	}


	/**
	 * Hides the soft keyboard for the window holding v; a null context or view ends in a caught
	 * and printed exception.
	 */
	public static void HideKeyBoard(final Context act, final View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when a default network exists and reports both available and connected;
	 * otherwise it shows the network error dialog and returns false.
	 */
	public static boolean CheckInternetConnectivity(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			NetworkError(ctx);
			return false;
		}
	}

	/**
	 * The dialog cannot be cancelled by back or an outside tap, so it closes only through its OK
	 * button, whose label comes from keyValue.
	 */
	private static void NetworkError(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, dialog_theme);
		builder.setCancelable(false);
		builder.setMessage(Global.keyValue(ctx, "network_error"));
		builder.setPositiveButton(Global.keyValue(ctx, "ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Cancelable, unlike NetworkError, so back or an outside tap also closes it.
	 */
	public static void ShowAlertMessage(Context ctx, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, dialog_theme);
		builder.setCancelable(true);
		builder.setMessage(msg);
		builder.setPositiveButton(Global.keyValue(ctx, "ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Reads a file from the app's internal files directory and returns its URL-decoded text.
	 * Callers in this class test for both "" and "null", which covers a missing file.
	 */
	public static String ReadFileFromAppCache(Context ctx, String file_name) {
		File file = new File(ctx.getFilesDir() + "/" + file_name);
		String resp = "";
		StringBuffer datax = new StringBuffer("");
		try {
			FileInputStream fIn = new FileInputStream(file);
			int i;
			try {
				// Each byte is cast to one char. This is lossless only because StoreFileToAppCache
				// writes URL-encoded ASCII, and the decode below restores any multibyte
				// characters.
				while ((i = fIn.read()) != -1) {
					datax = datax.append((char) i);
				}
				fIn.close();
			} catch (IOException e) {
			}
		} catch (FileNotFoundException e) {
			resp = "null";
		}

		try {
			resp = URLDecoder.decode(datax.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return resp;
	}

	/**
	 * With isFromCache set, the given file is ignored and the text goes URL-encoded to info.json
	 * in the app files directory; otherwise it is written raw to the given file in the platform
	 * default charset.
	 */
	public static void StoreFileToPath(Context ctx, String jsonStr, File file, boolean isFromCache) {
		if (isFromCache) {
			StoreFileToAppCache(ctx, jsonStr, "info.json");
		} else {
			try {
				boolean append = false;
				// Opening the stream with append false creates or truncates the file first, so the
				// exists check that follows passes whenever the open succeeds.
				FileOutputStream fOut = new FileOutputStream(file, append);
				if (file.exists()) {
					fOut.write(jsonStr.toString().getBytes());
					fOut.flush();
					fOut.close();
				} else {
					System.out.println("This file is not exist");
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes URL-encoded text to the named file in the app's internal files directory, replacing
	 * earlier content. ReadFileFromAppCache reverses it, and any failure is caught and passed only
	 * to ShowLog.
	 */
	public static void StoreFileToAppCache(Context ctx, String jsonStr, String file_name) {
		Global.ShowLog("StoreFileToAppCache = " + file_name);
		try {
			String res = "";
			try {
				// Encoding turns spaces into + and other non-ASCII-safe characters into %XX
				// escapes, so the stored file is plain ASCII.
				res = URLEncoder.encode(jsonStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			File file = new File(ctx.getFilesDir() + "/" + file_name);
			boolean append = false;
			FileOutputStream fOut = new FileOutputStream(file, append);
			if (file.exists()) {
				fOut.write(res.toString().getBytes());
				fOut.flush();
				fOut.close();
			} else {
				System.out.println("This file is not exist");
			}
		} catch (Exception e) {
			Global.ShowLog("StoreFileToAppCache-error = " + e.getMessage());
		}
	}

	/**
	 * Divides by the system display density and truncates; at density 2.0, 15 px gives 7 dp.
	 */
	public static int PxToDp(int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Multiplies by the system display density and truncates; at density 2.0, 100 dp gives 200 px.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Only asks the runtime to collect garbage twice; the JVM may ignore both requests, and this
	 * method behaves exactly like ReleaseMemoryOnBackButton.
	 */
	public static void ReleaseMemoryOnDestory() {
		try {
			System.gc();
		} catch (Exception e) {
		}
		try {
			Runtime.getRuntime().gc();
		} catch (Exception e) {
		}
	}

	public static void ReleaseMemoryOnBackButton() {
		try {
			System.gc();
		} catch (Exception e) {
		}
		try {
			Runtime.getRuntime().gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Recycles a bitmap that is not already recycled; a null bitmap causes a NullPointerException
	 * that is caught, so the call does nothing.
	 */
	public static void RecycleBitmap(Bitmap bitmap) {
		try {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Any app_language other than "en", in any letter case, selects the Arabic font pair; both
	 * names are set so later SetView calls pick them up.
	 */
	public static void ChangeAppFontFromLanguage() {
		if (app_language.equalsIgnoreCase("en"))
		{
			appFontName = "Cairo-Regular.ttf";
			appFontNameBold = "Cairo-Bold.ttf";
		} else {
			appFontName = "HelveticaNeueLTArabic-Roman.ttf";
			appFontNameBold = "HelveticaNeueLTArabic-Bold.ttf";
		}
	}

	/**
	 * Loads the regular or bold app font from assets and applies it; the three overloads differ
	 * only in the view type they accept.
	 */
	public static void SetView(final Context ctx, final Button v, boolean isBold) {
		if (useFontFotViews) {
			String appFontName = Global.appFontName;
			if(isBold) {
				appFontName = Global.appFontNameBold;
			}
			v.setTypeface(Typeface.createFromAsset(ctx.getAssets(), appFontName));
		}
	}

	public static void SetView(final Context ctx, final TextView v, boolean isBold) {
		if (useFontFotViews) {
			String appFontName = Global.appFontName;
			if(isBold) {
				appFontName = Global.appFontNameBold;
			}
			v.setTypeface(Typeface.createFromAsset(ctx.getAssets(), appFontName));
		}
	}

	public static void SetView(final Context ctx, final EditText v, boolean isBold) {
		if (useFontFotViews) {
			String appFontName = Global.appFontName;
			if(isBold) {
				appFontName = Global.appFontNameBold;
			}
			v.setTypeface(Typeface.createFromAsset(ctx.getAssets(), appFontName));
		}
	}

	/**
	 * Returns true only when a user id is stored and the cached profile's number_verified field
	 * reads "0"; a missing or unparsable profile or a missing key gives false.
	 */
	public static boolean SMSVerificationAlert(Context ctx){
		boolean is_sms_verify = false;

		if (!user_id.equalsIgnoreCase("") && !user_id.equalsIgnoreCase("null")) {
			String srtProfileData = Global.ReadFileFromAppCache(ctx, "profile_data");
			Global.ShowLog("SMSVerificationAlert-profile_data = " + srtProfileData);
			try {
				JSONObject jsonObj = new JSONObject(srtProfileData);
				String key = "number_verified";
				// The key is searched in the serialized JSON text, so a match inside a value or a
				// nested object passes this check. getString then throws, and the catch leaves the
				// result false.
				if (jsonObj.toString().contains(key)) {
					Global.ShowLog("SMSVerificationAlert-contains = " + key);
					String number_verified = jsonObj.getString(key).toLowerCase();
					is_sms_verify = number_verified.equalsIgnoreCase("0");
					Global.ShowLog("SMSVerificationAlert-is_sms_verify = " + is_sms_verify + " , key = " + key);
				}
			} catch (Exception e) {
				Global.ShowLog("SMSVerificationAlert-is_sms_verify-error = " + e.getMessage());
			}
		}

		return is_sms_verify;
	}

	/**
	 * Does nothing unless isBackFunctionally is set. It then pops every back-stack entry down to
	 * and including the one named device_back_tag, and restores header and drawer state for the
	 * tags it knows.
	 */
	public static void FragmentBackButtonClick(Activity mActivity){
		Global.ShowLog("FragmentBackButtonClick-isBackFunctionally = " + isBackFunctionally + " , device_back_tag = " + device_back_tag);
		try {
			if (isBackFunctionally) {
				Global.isReloadControllerData = false;
				mActivity.getFragmentManager().popBackStack(device_back_tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// Returning from car detail restores the map state: the header and its line are
				// hidden, and the drawer is unlocked only when finger gestures are enabled.
				if (device_back_tag.equalsIgnoreCase("car_detail")) {
					Global.isBackFunctionally = false;
					Global.controllerName = "MapFragment";
					device_back_tag = "";
					SlideMenuViewController.layout_header.setVisibility(View.GONE);
					SlideMenuViewController.header_line.setVisibility(View.GONE);
					if (isFingerGestureEnable) {
						SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					} else {
						SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				}
				else if (device_back_tag.equalsIgnoreCase("summery") || device_back_tag.equalsIgnoreCase("full_map") ) {
					detail_fragment.SetHeader();
					detail_fragment.UpdateViewData();
				}
			}
		} catch (Exception e) {
			Global.ShowLog("FragmentBackButtonClick-error = " + e.getMessage());
		}
	}

	/**
	 * Parses a table keyed by language id and returns the entry for language_id. For example,
	 * {"1":{"ok":"OK"}} with id "1" gives {"ok":"OK"}. Empty or "null" input, bad JSON or a
	 * missing id all return an empty object.
	 */
	public static JSONObject getLanguage(String jsonStr)
	{
		JSONObject jsonObj = new JSONObject();
		if(!jsonStr.equalsIgnoreCase("") && !jsonStr.equalsIgnoreCase("null"))
		{
			try
			{
				JSONObject resObj = new JSONObject(jsonStr);
				// The entry is read as text and parsed again; a non-object entry fails to parse
				// and leaves the empty object.
				jsonObj =  new JSONObject(resObj.getString(Global.language_id));
			}
			catch (Exception e){
			}
		}

		return jsonObj;
	}

	/**
	 * Looks up a display string in languageObj and falls back to a string resource with the same
	 * name. If both are empty or missing, it returns the key wrapped in markers, so "ok" becomes
	 * "<< ok >>".
	 */
	public static String keyValue(Context ctx, String key){
		String value = "";
		// The contains test only feeds the no-op log, so it has no effect on the result.
		Global.ShowLog("contains = " + languageObj.toString().contains(key));
		try {
			value = languageObj.getString(key);
		} catch (Exception e) {
			value = getResponseMessage(ctx,key);
		}

		Global.ShowLog("key = " + key + ", value = " + value);

		if(value.equalsIgnoreCase("")) {
			value = "<< " + key + " >>";
		}
		return value;
	}

	/**
	 * Resolves a name to the app's string resource of that name. An unknown name gives "", and an
	 * exception returns the input unchanged.
	 */
	public static String getResponseMessage(Context ctx, String response_message) {
		try {
			int resourceId = ctx.getResources().getIdentifier(response_message, "string", ctx.getPackageName());
			if (resourceId != 0) {
				response_message = ctx.getResources().getString(resourceId);
			} else {
				response_message = "";
			}
		} catch (Exception e) {
		}

		return response_message;
	}
	/*
	START : SETUP PROFILE VIEW
	 */
	public static void UpdateProfileView(final Context ctx) {
		// A missing or "null" user id clears and hides the side menu's name, balance and rating
		// star. A logged-in user's profile is filled in only while isBackFunctionally is false.
		try {
			String srtProfileData = Global.ReadFileFromAppCache(ctx, "profile_data");
			Global.user_id = Global.ReadFileFromAppCache(ctx, "user_id");
			if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
				SlideMenuViewController.img_sidemenu_logo.setImageResource(R.drawable.logo_menu);
				SlideMenuViewController.txt_profile_name.setText("");
				SlideMenuViewController.txt_profile_balance.setText("");
				SlideMenuViewController.img_user_star.setImageBitmap(null);

				SlideMenuViewController.txt_profile_name.setVisibility(View.INVISIBLE);
				SlideMenuViewController.layout_user_balance.setVisibility(View.INVISIBLE);
				SlideMenuViewController.img_user_star.setVisibility(View.INVISIBLE);
			} else if (!Global.isBackFunctionally) {
				// The avatar is requested at 100 dp square, converted with the system density.
				int image_height_width = Global.dpToPx(100);
				SlideMenuViewController.layout_user_balance.setVisibility(View.VISIBLE);
				SlideMenuViewController.txt_profile_name.setVisibility(View.VISIBLE);
				SlideMenuViewController.img_user_star.setVisibility(View.VISIBLE);


				JSONObject json = new JSONObject(srtProfileData);
				String profile_name = json.getString("profile_name");
				int user_rating = json.getInt("user_rating");
				// Joins two localized strings and the raw balance, for example "Wallet: " + "SAR"
				// + "12.5" with no space before the amount.
				String profile_balance = keyValue(ctx, "your_wallet_amount") + ": " + keyValue(ctx, "sar") + json.getString("user_balance");
				Global.ShowLog("profilename-profile_name = " + profile_name);
				Global.ShowLog("profilename-user_rating = " + user_rating);

				// A rating outside 0 to 5 throws here; the catch then leaves the name, balance and
				// avatar views unchanged.
				SlideMenuViewController.img_user_star.setImageResource(Global.ratting_stars[user_rating]);
				SlideMenuViewController.txt_profile_name.setText(profile_name);
				SlideMenuViewController.txt_profile_balance.setText("" + profile_balance);
				String profile_image = json.getString("profile_image");
				Global.ShowLog("profilename-profile_image = " + profile_image);
				// Only http or https URLs are loaded. The view tag keeps the URL, and Picasso
				// center-crops the image to the requested size before applying CircleTransform.
				if (profile_image.startsWith("http")) {
					SlideMenuViewController.img_sidemenu_logo.setTag(profile_image);
					Picasso.with(ctx).load(profile_image)
							.resize(image_height_width, image_height_width)
							.centerCrop().transform(new CircleTransform())
							.into(SlideMenuViewController.img_sidemenu_logo);
				}
			}
		} catch (Exception e) {
			Global.ShowLog("profilename-error = " + e.getMessage());
		}
	}
	/*
	END : SETUP PROFILE VIEW
	*/

	public static void SetHeaderTextMapFragment(String fullValue, String valueToAddAsSubscript, AutofitTextViewWithFont v) {
		// The combined text reuses the suffix parameter. For example, "Map" plus "\nNear you"
		// gives 12 characters, and the suffix span covers indexes 3 to 12.
		valueToAddAsSubscript = fullValue + valueToAddAsSubscript;
		// A newline anywhere in the combined text switches the view to two lines; otherwise it is
		// forced to one line.
		if (valueToAddAsSubscript.contains("\n")) {
			v.setSingleLine(false);
			v.setLines(2);
		} else {
			v.setSingleLine(true);
			v.setLines(1);
		}
		Spannable wordtoSpan = new SpannableString(valueToAddAsSubscript);
		// The suffix is drawn at 70 percent size and the prefix in the default text color; both
		// colors are read from mController's resources.
		wordtoSpan.setSpan(new RelativeSizeSpan(0.7f), fullValue.length(), valueToAddAsSubscript.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordtoSpan.setSpan(new ForegroundColorSpan(Global.mController.getResources().getColor(R.color.textcolor_default)), 0, fullValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (valueToAddAsSubscript.contains("\n")) {
			// The suffix is greyed only when the text has a newline, so a same-line suffix keeps
			// the view's own color.
			wordtoSpan.setSpan(new ForegroundColorSpan(Global.mController.getResources().getColor(R.color.gray)), fullValue.length(), valueToAddAsSubscript.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		v.setText(wordtoSpan);
	}

	/**
	 * Like SetHeaderTextMapFragment but without color spans; only the suffix is shrunk to 70
	 * percent.
	 */
	public static void SetHeaderText(String fullValue, String valueToAddAsSubscript, AutofitTextViewWithFont v) {
		valueToAddAsSubscript = fullValue + valueToAddAsSubscript;
		Spannable wordtoSpan = new SpannableString(valueToAddAsSubscript);
		wordtoSpan.setSpan(new RelativeSizeSpan(0.7f), fullValue.length(), valueToAddAsSubscript.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (valueToAddAsSubscript.contains("\n")) {
			v.setSingleLine(false);
			v.setLines(2);
		} else {
			v.setSingleLine(true);
			v.setLines(1);
		}
		v.setText(wordtoSpan);
	}

	public static void SetHeaderText(String fullValue, String valueToAddAsSubscript, TextView v) {
		valueToAddAsSubscript = fullValue + valueToAddAsSubscript;
		Spannable wordtoSpan = new SpannableString(valueToAddAsSubscript);
		wordtoSpan.setSpan(new RelativeSizeSpan(0.7f), fullValue.length(), valueToAddAsSubscript.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (valueToAddAsSubscript.contains("\n")) {
			v.setSingleLine(false);
			v.setLines(2);
		} else {
			v.setSingleLine(true);
			v.setLines(1);
		}
		v.setText(wordtoSpan);
	}
	/**
	 * Unlike the header helpers, the strike and the 70 percent size apply to the first part, and
	 * the appended part stays plain; the line mode is not changed.
	 */
	public static void SetStrikeThroughText(String fullValue, String valueToAddAsSubscript, TextView v) {
		valueToAddAsSubscript = fullValue + valueToAddAsSubscript;
		Spannable wordtoSpan = new SpannableString(valueToAddAsSubscript);
		wordtoSpan.setSpan(new StrikethroughSpan(), 0, fullValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordtoSpan.setSpan(new RelativeSizeSpan(0.7f), 0, fullValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		v.setText(wordtoSpan);
	}
	/**
	 * Returns input rounded to decimal_digits places with banker's rounding. Unparsable or null
	 * input gives a zero string of that scale instead, so "abc" with 2 gives "0.00" and with 0
	 * gives "0".
	 */
	public static String bigDecimalConvert(String input, int decimal_digits) {
		String get_bigDecimal = "0";
		try {
			BigDecimal price = new BigDecimal(input.trim());
			// HALF_EVEN rounds a tie toward the even digit, so "2.345" becomes "2.34" while
			// "2.355" becomes "2.36".
			get_bigDecimal = price.setScale(decimal_digits, BigDecimal.ROUND_HALF_EVEN).toString();
		} catch (Exception e) {
			ShowLog("bigDecimalConvert-error = " + e.getMessage() + " , input = " + input);
			String strVal = "0";
			if(decimal_digits > 0) {
				strVal += ".";
			}
			for(int i=0;i<decimal_digits;i++){
				strVal += "0";
			}
			get_bigDecimal = strVal;
		}

		ShowLog("bigDecimalConvert = " + get_bigDecimal);
		return get_bigDecimal;
	}


	/**
	 * Decides where a notification lands from the current back tag. Tags starting with "job_" are
	 * popped as a back press; "job" or "" open a fresh MyBookingFragment; any other tag is left
	 * alone, and exceptions are ignored.
	 */
	public static void ManageNotificationController() {
		try {
			if (Global.device_back_tag.startsWith("job_")) {
				Global.FragmentBackButtonClick(mController);
			} else if (Global.device_back_tag.equalsIgnoreCase("job") || Global.device_back_tag.equalsIgnoreCase("")) {
				Global.device_back_tag = "";
				FragmentManager fragmentManager = mController.getFragmentManager();
				FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
				fragTransaction.replace(R.id.content_frame, new MyBookingFragment());
				// The tag was cleared just above, so this entry goes on the back stack under the
				// empty name.
				fragTransaction.addToBackStack(device_back_tag);
				fragTransaction.commit();
			}
		}catch (Exception e){
		}
	}


	/*
	START : DAYS COUNT
	*/
	public static long days(){
		// Counts calendar days from start_date_time to end_date_time. Formatting and reparsing at
		// day precision drops the time of day, and the difference is truncated to whole days. For
		// example, day 3 at 22:00 to day 5 at 09:00 gives 2, and a same-day booking gives 0, which
		// is raised to 1.
		long days = 1;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
			String strStartDate = sdf.format(start_date_time.getTime());
			String strEndDate = sdf.format(end_date_time.getTime());
			Date startDate = sdf.parse(strStartDate);
			Date endDate = sdf.parse(strEndDate);
			long difference = endDate.getTime() - startDate.getTime();
			days = TimeUnit.MILLISECONDS.toDays(difference);
			if(days == 0) {
				days = 1;
			}
		} catch (Exception e) {
		}
		return days;
	}

	/**
	 * Same day count from today to start_date_time; a start date of today or tomorrow both return
	 * 1, and a parse failure also leaves 1.
	 */
	public static long nowToStartTime(){
		long days = 1;
		try {
			Calendar now = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
			String strNowDate = sdf.format(now.getTime());
			String strEndDate = sdf.format(start_date_time.getTime());
			Date startDate = sdf.parse(strNowDate);
			Date endDate = sdf.parse(strEndDate);
			long difference = endDate.getTime() - startDate.getTime();
			days = TimeUnit.MILLISECONDS.toDays(difference);
			if(days == 0) {
				days = 1;
			}
		} catch (Exception e) {
		}
		Global.ShowLog("nowToStartTime-days = " + days);
		return days;
	}
	/*END : DAYS COUNT*/

	public static int getStatusBarHeight(Context ctx) {
		// Uses the platform's status_bar_height resource in pixels when it exists. Otherwise it
		// returns the app's top_navigation_bar_padding dimension, as returned by getDimension and
		// truncated, passed through dpToPx; that fallback is computed on every call.
		int top_navigation_bar_padding = Global.dpToPx((int) ctx.getResources().getDimension(R.dimen.top_navigation_bar_padding));
		int result = 0;
		int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = ctx.getResources().getDimensionPixelSize(resourceId);
		} else {
			result = top_navigation_bar_padding;
		}
		return result;
	}
}
