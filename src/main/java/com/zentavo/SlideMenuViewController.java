/*
 * Runs the app's main screen: a navigation drawer beside a content frame whose fragment is swapped
 * as menu rows are tapped. onCreate loads the cached language, applies its locale, binds the
 * layout's views into static fields that fragments and static helpers reach through Global, builds
 * the menu for the current login state and opens the screen at Global.initIndex. Taps go through
 * SideMenuClickHandler, which either handles logout, the store page or the login screen itself or
 * hands the index to MenuClick to reset search state and commit a fragment. onResume consumes
 * one-shot Global flags to rebuild the menu or reload the current screen. The language button and
 * a completed logout both save state and relaunch this activity, and a Places client, once built,
 * feeds address suggestions whose chosen result is pinned on whichever map screen is current.
 */
package com.zentavo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.custom.adapter.PlaceArrayAdapter;
import com.zentavo.custom.animations.ProgressLoaderViewController;
import com.zentavo.custom.array.MenuArray;
import com.zentavo.custom.views.AutofitLayout;
import com.zentavo.custom.views.AutofitTextViewWithFont;
import com.zentavo.fragments.BlankFragment;
import com.zentavo.fragments.CarDetailFragment;
import com.zentavo.fragments.FullMapFragment;
import com.zentavo.fragments.MapFragment;
import com.zentavo.fragments.MyBookingDetailFragment;
import com.zentavo.fragments.MyBookingFragment;
import com.zentavo.fragments.MyFavFragment;
import com.zentavo.fragments.SettingsFragment;
import com.zentavo.fragments.WebviewFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drawer host activity; it listens for the language button click and for the Places client's
 * connection events, and keeps most of its views in static fields so other screens can change the
 * shared header and menu.
 */
public class SlideMenuViewController extends FragmentActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Scratch reference reused for each row while PrepareSideMenu builds Global.menu_items; the
     * list, not this field, owns the rows.
     */
    private MenuArray items;
    /**
     * Response handler that LogOut builds before it creates the request.
     */
    private WebService.myCallback mCallback;
    private WebService mWebService;
    /**
     * Application context set in onCreate; the static place-details callback needs it to hide the
     * keyboard because it has no activity reference of its own.
     */
    public static Context mContext;
    /**
     * Obtained in onCreate before setupDrawer and PrepareSideMenu run, since PrepareSideMenu
     * inflates every menu row with it.
     */
    private LayoutInflater inflater = null;
    public static DrawerLayout mDrawerLayout;
    /**
     * Created anew by setupDrawer, both in onCreate and when onResume rebuilds the menu;
     * onPostCreate and the drawer callbacks sync its indicator.
     */
    public static ActionBarDrawerToggle mDrawerToggle;

    /**
     * Icons for the logged-out menu, indexed by row position: UpdateMenuShade gives row i entry i,
     * so this array must have at least as many entries as the five rows PrepareSideMenu builds for
     * that state.
     */
    public static Integer[] menuIconsWithoutLogin = {
            R.drawable.icon_sidemenu_search,
            R.drawable.icon_sidemenu_about,
            R.drawable.icon_sidemenu_contact,
            R.drawable.icon_sidemenu_terms,
            R.drawable.icon_sidemenu_logout
    };

    /**
     * Icon set used for the selected row in the logged-out menu; its entries are the same
     * drawables as the unselected set, so selecting a row does not change its icon.
     */
    public static Integer[] menuIconsWhiteWithoutLogin = {
            R.drawable.icon_sidemenu_search,
            R.drawable.icon_sidemenu_about,
            R.drawable.icon_sidemenu_contact,
            R.drawable.icon_sidemenu_terms,
            R.drawable.icon_sidemenu_logout
    };

    /**
     * Icons for the logged-in menu, one per row in PrepareSideMenu's order (search through
     * list-your-car, ten rows); adding a row there without adding an entry here makes
     * UpdateMenuShade index past the end.
     */
    public static Integer[] menuIconsWithLogin = {
            R.drawable.icon_sidemenu_search,
            R.drawable.icon_sidemenu_myrental,
            R.drawable.icon_sidemenu_settings,
            R.drawable.icon_sidemenu_fav,
            R.drawable.icon_sidemenu_business,
            R.drawable.icon_sidemenu_about,
            R.drawable.icon_sidemenu_contact,
            R.drawable.icon_sidemenu_terms,
            R.drawable.icon_sidemenu_logout,
            R.drawable.icon_sidemenu_listyourcar
    };

    /**
     * Selected-row icons for the logged-in menu, matched position by position with the unselected
     * set and holding the same drawables.
     */
    public static Integer[] menuIconsWhiteWithLogin = {
            R.drawable.icon_sidemenu_search,
            R.drawable.icon_sidemenu_myrental,
            R.drawable.icon_sidemenu_settings,
            R.drawable.icon_sidemenu_fav,
            R.drawable.icon_sidemenu_business,
            R.drawable.icon_sidemenu_about,
            R.drawable.icon_sidemenu_contact,
            R.drawable.icon_sidemenu_terms,
            R.drawable.icon_sidemenu_logout,
            R.drawable.icon_sidemenu_listyourcar
    };


    /**
     * Root and header views kept static so MenuClick, UpdateMenuShade and fragments can change
     * them without an activity instance; each onCreate overwrites them with the newest activity's
     * views.
     */
    public static RelativeLayout layout_parent;
    public static LinearLayout layout_right_buttons;
    public static RelativeLayout layout_content_data_keyboard;
    public static RelativeLayout layout_header, layout_header_bg;
    public static RelativeLayout layout_right, header_line;
    public static ImageView btn_left, btn_right;
    public static AutofitTextViewWithFont btn_right_text;
    public static AutofitTextViewWithFont txt_heading;
    /**
     * Autofit wrappers around the heading and the right-hand text button; the right one is looked
     * up under the id abc.
     */
    public static AutofitLayout txt_heading_view, btn_right_text_view;
    public static RelativeLayout layout_menu, layout_content;
    /**
     * Container that PrepareSideMenu empties and refills with one inflated row per menu entry.
     */
    public static LinearLayout layout_menu_items;
    public static TextView lbl_copyright;

    /**
     * Profile header views in the drawer; onCreate and onResume fill them through
     * Global.UpdateProfileView.
     */
    public static RelativeLayout layout_user_balance;
    public static TextView txt_profile_name;
    public static TextView txt_profile_balance;
    public static ImageView img_sidemenu_logo, img_user_star;

    /**
     * Opens the balance history web page, only for a logged-in user.
     */
    public static ImageView btn_user_wallet;

    /**
     * Toggles the app language; onCreate sets its image from the current language id and registers
     * this activity as its click listener.
     */
    public static ImageView btn_lang;

    /**
     * Suggestion adapter built by InsideOnCreateView; it stays null until that runs, and each use
     * of it below sits inside a try block that swallows the resulting exception.
     */
    public static PlaceArrayAdapter mPlaceArrayAdapter = null;
    /**
     * Places client built by InsideOnCreateView and connected or disconnected in onStart and
     * onStop; like the adapter it is null until then.
     */
    public static GoogleApiClient mGoogleApiClient = null;
    /**
     * Southwest and northeast corners of the region handed to the suggestion adapter when it is
     * built in InsideOnCreateView.
     */
    public static LatLngBounds BOUNDS_MOUNTAIN_VIEW = new LatLngBounds(new LatLng(37.398160, -122.180831), new LatLng(37.430610, -121.972090));

    /**
     * Handles a tap on an address suggestion: it looks up the tapped entry's place id and asks the
     * Places API for that place, and the answer arrives later in mUpdatePlaceDetailsCallback.
     */
    public static AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {
                // A null adapter or a position outside its items ends the handler through the
                // empty catch, so the tap does nothing.
                final PlaceArrayAdapter.PlaceAutocomplete item = mPlaceArrayAdapter.getItem(position);
                final String placeId = String.valueOf(item.placeId);
                Global.ShowLog("Selected: " + item.description);
                // Asynchronous lookup; nothing happens to the map until the result callback fires.
                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
                placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            } catch (Exception ex) {
            }

        }
    };

    // Callback for Places Geo Data API queries; pins the first place result on the current map screen.
    public static ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // The keyboard is hidden before the status check, so it closes even when the lookup
            // failed; which view is used depends on which map screen Global.controllerName names.
            if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
                try {
                    Global.HideKeyBoard(mContext.getApplicationContext(), Global.parent_fragment.lbl_location_name);
                } catch (Exception ex) {

                }
            } else if (Global.controllerName.equalsIgnoreCase("FullMapFragment")) {
                try {
                    Global.HideKeyBoard(mContext.getApplicationContext(), FullMapFragment.lbl_location_name);
                } catch (Exception ex) {

                }
            }
            try {
                // A failed lookup leaves all stored coordinates untouched.
                if (!places.getStatus().isSuccess()) {
                    Global.ShowLog("Place query did not complete. Error: " + places.getStatus().toString());
                    return;
                }
                Global.ShowLog("places.getCount() " + places.getCount());

                if (Global.controllerName.equalsIgnoreCase("MapFragment")) {
                    // Only the first place in the buffer is used; an empty buffer throws here and
                    // the catch drops the result silently.
                    final Place place = places.get(0);
                    LatLng queriedLocation = place.getLatLng();
                    Global.currentlat = queriedLocation.latitude;
                    Global.currentlng = queriedLocation.longitude;
                    // Focus moves to the sub-address field before the pin is placed.
                    Global.parent_fragment.txt_sub_address.requestFocus();
                    Global.parent_fragment.AddPinOnMainMap(Global.mController.getApplicationContext(), false);
                } else if (Global.controllerName.equalsIgnoreCase("FullMapFragment")) {
                    final Place place = places.get(0);
                    LatLng queriedLocation = place.getLatLng();
                    Global.selected_lat = queriedLocation.latitude;
                    Global.selected_lng = queriedLocation.longitude;
                    FullMapFragment.txt_sub_address.requestFocus();
                    FullMapFragment.AddPinOnMap(Global.mController.getApplicationContext());
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Time in milliseconds of the last back press this activity consumed.
     */
    private static long back_pressed;

    /**
     * Back is always consumed on its first event (repeat count 0), so the system never finishes
     * the activity on back; navigation runs only while Global.isBackFunctionally is true, and
     * repeat events of a held key fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            Global.ShowLog("device_back_tag = " + Global.device_back_tag + " , isBackFunctionally = " + Global.isBackFunctionally);
            if (Global.isBackFunctionally) {

                // Leaving the full-map screen drops any alternate location chosen there, resetting
                // the flag to "0" and the coordinates to 0, so the next visit starts without one.
                if (Global.device_back_tag.equalsIgnoreCase("full_map")) {
                    Global.use_another_location = "0";
                    Global.selected_lat = 0;
                    Global.selected_lng = 0;
                    Global.selected_address = "";
                }

                // Memory is released before Global.FragmentBackButtonClick navigates away from the
                // current fragment.
                Global.ReleaseMemoryOnBackButton();
                Global.FragmentBackButtonClick(Global.mController);
            }
            back_pressed = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs each time the activity returns to the foreground: it refreshes screen size, keeps the
     * keyboard hidden, then consumes the one-shot flags other screens set before returning here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Width and height are read again because they can differ from onCreate, for example after
        // a rotation.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Global.deviceHeight = displayMetrics.heightPixels;
        Global.deviceWidth = displayMetrics.widthPixels;

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Global.ShowLog("isUpdateMenu = " + Global.isUpdateMenu);
        // The flag is cleared before the rebuild so the menu is rebuilt only once per request.
        if (Global.isUpdateMenu) {
            Global.isUpdateMenu = false;
            // Restores the screen name saved before the other activity was opened, so the checks
            // below test the screen the user returned to.
            Global.controllerName = Global.previous_controllerName;
            Global.StoreFileToAppCache(this, "1", "check_booking");
            // The order matters: setupDrawer recreates the toggle, PrepareSideMenu rebuilds
            // Global.menu_items with new row views, and only then can UpdateMenuShade set icons on
            // those views.
            setupDrawer();
            PrepareSideMenu();
            UpdateMenuShade(getApplicationContext());

            Global.UpdateProfileView(this);

            // When Global.SMSVerificationAlert returns true, the user is sent on to the
            // verification screen with CLEAR_TOP.
            if (Global.SMSVerificationAlert(SlideMenuViewController.this)) {
                Intent i = new Intent();
                i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);
                i.setClass(SlideMenuViewController.this, VerifyUserViewController.class);
                startActivity(i);
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }

            // Returning to a car detail screen reloads its data through the fragment's static
            // reload method.
            if (Global.device_back_tag.equalsIgnoreCase("car_detail")) {
                CarDetailFragment.ReloadControllerData();
            }
        }

        Global.ShowLog("ReloadService = " + Global.ReloadService);
        Global.ShowLog("controllerName = " + Global.controllerName);
        // This is a one-shot request to reload the data of the screen returned to: the map, or a
        // booking detail after the banner's request.
        if (Global.ReloadService) {
            // Cleared first so the reload below runs only once per request.
            Global.ReloadService = false;

            if (Global.controllerName.equalsIgnoreCase("MapFragment")) {

                // The loader hangs off Global.parent_fragment; if that fragment or its fields are
                // missing the exception is swallowed and the reload below still runs.
                try {
                    Global.parent_fragment.customLoader = new ProgressLoaderViewController(Global.mController, Global.dialog_theme);
                    Global.parent_fragment.customLoader.setCanceledOnTouchOutside(false);
                    Global.parent_fragment.customLoader.setCancelable(true);
                    Global.parent_fragment.customLoader.show();
                } catch (Exception ex) {
                }

                MapFragment.SetDateRange();

                Global.ShowLog("city_id = " + MapFragment.city_id);

                // With no city filter the map is re-pinned at the current location; with a city,
                // the stored user coordinates are zeroed and the filter request is run instead.
                if (MapFragment.city_id.equalsIgnoreCase("")) {
                    Global.parent_fragment.AddPinOnMainMap(Global.mController, false);
                } else {
                    Global.user_latitite = 0;
                    Global.user_longitude = 0;
                    Global.parent_fragment.FilterData();
                }
            } else if (Global.controllerName.equalsIgnoreCase("MyBookingDetailFragment")) {
                ((MyBookingDetailFragment) getFragmentManager().findFragmentById(R.id.content_frame)).get_my_booking_detail();
            }
        }

        // Country codes are parsed again only when the settings screen is current and the change
        // flag is set, and the flag is cleared first.
        if (Global.controllerName.equalsIgnoreCase("SettingsFragment")) {
            if (Global.isCountryCodeChange) {
                Global.isCountryCodeChange = false;
                SettingsFragment.parseCountryCodes(Global.mController, "");
            }
        }
    }

    /**
     * Applies a language: it sets the font for that language, makes the locale the process
     * default, and pushes a Configuration holding that locale into this activity's resources; on
     * API 17 and up setLocale also sets the layout direction. onCreate calls it before
     * setContentView so the layout inflates with the chosen language's resources.
     */
    private void UpdateResources(Locale locale) {

        Global.ChangeAppFontFromLanguage();

        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        Resources resources = getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

    }

    /**
     * Frees the shared state held in Global after the framework has torn the activity down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Global.ReleaseMemoryOnDestory();
    }

    /**
     * Ordering matters here: the cached language must be loaded and applied before the layout is
     * inflated or any localized text is read, and Global.mController must be set before the
     * helpers that use it run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language id, default language id and language data are read from the app cache;
        // Global.getLanguage parses the data that Global.keyValue looks up later.
        Global.app_language = Global.ReadFileFromAppCache(SlideMenuViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "default_language_id");
        Global.language_data = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_data");
        Global.languageObj = Global.getLanguage(Global.language_data);

        UpdateResources(new Locale(Global.app_language));

        setContentView(R.layout.activity_slidemenu);

        // Static helpers such as MenuClick and UpdateMenuShade reach this activity through
        // Global.mController.
        Global.mController = SlideMenuViewController.this;
        mContext = getApplicationContext();

        txt_heading_view = (AutofitLayout) findViewById(R.id.txt_heading_view);
        layout_parent = (RelativeLayout) findViewById(R.id.layout_parent);
        layout_right_buttons = (LinearLayout) findViewById(R.id.layout_right_buttons);
        layout_content_data_keyboard = (RelativeLayout) findViewById(R.id.layout_content_data_keyboard);
        layout_header = (RelativeLayout) findViewById(R.id.layout_header);
        layout_header_bg = (RelativeLayout) findViewById(R.id.layout_header_bg);
        layout_right = (RelativeLayout) findViewById(R.id.layout_right);
        btn_right_text_view = (AutofitLayout) findViewById(R.id.abc);
        btn_right = (ImageView) findViewById(R.id.btn_nav_right);
        btn_left = (ImageView) findViewById(R.id.btn_nav_left);
        btn_right_text = (AutofitTextViewWithFont) findViewById(R.id.btn_right_text);
        txt_heading = (AutofitTextViewWithFont) findViewById(R.id.txt_heading);
        layout_menu = (RelativeLayout) findViewById(R.id.layout_menu);
        layout_content = (RelativeLayout) findViewById(R.id.layout_content);
        layout_menu_items = (LinearLayout) findViewById(R.id.layout_menu_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = " - " + "V." + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        lbl_copyright = (TextView) findViewById(R.id.lbl_copyright);
        Global.SetView(SlideMenuViewController.this, lbl_copyright, false);
        lbl_copyright.setText(Global.keyValue(SlideMenuViewController.this, "copyright") + version);

        header_line = (RelativeLayout) findViewById(R.id.header_line);

        layout_user_balance = (RelativeLayout) findViewById(R.id.layout_user_balance);
        txt_profile_name = (TextView) findViewById(R.id.txt_profile_name);
        txt_profile_balance = (TextView) findViewById(R.id.txt_profile_balance);
        img_sidemenu_logo = (ImageView) findViewById(R.id.img_profile_pic);
        img_user_star = (ImageView) findViewById(R.id.img_user_star);

        btn_user_wallet = (ImageView) findViewById(R.id.btn_user_wallet);

        btn_lang = (ImageView) findViewById(R.id.btn_lang);
        btn_lang.setOnClickListener(this);

        // Language id "1" sets the btn_ar image and "2" sets btn_en; any other id leaves the
        // layout's default image.
        if (Global.language_id.equalsIgnoreCase("1")) {
            btn_lang.setImageResource(R.drawable.btn_ar);
        } else if (Global.language_id.equalsIgnoreCase("2")) {
            btn_lang.setImageResource(R.drawable.btn_en);
        }

        Global.SetView(SlideMenuViewController.this, txt_profile_name, true);
        Global.SetView(SlideMenuViewController.this, txt_profile_balance, true);

        // Stores the value first_time under the key first_time, since StoreFileToAppCache takes
        // the value before the key.
        Global.StoreFileToAppCache(this, "first_time", "first_time");

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The bold asset font is applied only when Global.useFontFotViews is set; otherwise both
        // views keep the layout's typeface.
        if (Global.useFontFotViews) {
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), Global.appFontNameBold);
            txt_heading.setTypeface(myTypeface);
            btn_right_text.setTypeface(myTypeface);
        }

        txt_heading.setMinTextSize(Global.minTextSize);
        txt_heading.setMaxTextSize(Global.maxHeadingTextSize);
        txt_heading.setAllCaps(true);
        btn_right_text.setMinTextSize(Global.minTextSize);
        btn_right_text.setMaxTextSize(Global.maxTextSize);

        // Opens the balance history page in a WebviewFragment that replaces the current content
        // and goes on the back stack; nothing happens when no user id is cached.
        btn_user_wallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Global.HideKeyBoard(Global.mController, view);

                Global.user_id = Global.ReadFileFromAppCache(Global.mController, "user_id");
                String profile_data = Global.ReadFileFromAppCache(Global.mController, "profile_data");

                Global.ShowLog("user_id " + Global.user_id);
                Global.ShowLog("profile_data " + profile_data);

                // The logged-in test used throughout this class: the cached user id is neither
                // empty nor the text "null", compared without case.
                if (!Global.user_id.equalsIgnoreCase("") && !Global.user_id.equalsIgnoreCase("null")) {
                    Global.webviewBackEnable = false;
                    Global.webviewHeading = Global.keyValue(Global.mController, "wallet");
                    Global.webviewLink = WebService.domain_path + "customer-blanace-history.php?uid=" + Global.user_id + "&android=1";
                    FragmentManager fm = Global.mController.getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    Fragment fragment = new WebviewFragment();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.addToBackStack("");
                    fragmentTransaction.commit();
                }
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Global.deviceHeight = displayMetrics.heightPixels;
        Global.deviceWidth = displayMetrics.widthPixels;

        // The drawer leaves 55dp of content visible: on a 1080px-wide screen where dpToPx(55)
        // gives 165, the menu is 915px wide, and onDrawerSlide moves the content by this width.
        Global.slideMenuWidth = Global.deviceWidth - Global.dpToPx(55);

        Global.ShowLog("viewHeight = " + Global.deviceHeight + " , deviceHeight = " + Global.deviceHeight);

        DrawerLayout.LayoutParams params =  (DrawerLayout.LayoutParams) layout_menu.getLayoutParams();
        params.width = Global.slideMenuWidth;
        layout_menu.setLayoutParams(params);

        // Detects the soft keyboard on every layout pass and lifts the content container above it
        // with a bottom margin.
        final ViewTreeObserver observer = layout_content_data_keyboard.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    layout_content_data_keyboard.getWindowVisibleDisplayFrame(r);
                    // The obscured height is the root height minus the visible frame: a 2000px
                    // root with a 1200px visible frame gives 800.
                    int heightDiff = layout_content_data_keyboard.getRootView().getHeight() - (r.bottom - r.top);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    int bottom_navigation_bar_padding = (int)Global.mController.getResources().getDimension(R.dimen.bottom_navigation_bar_padding);
                    // Differences up to the bottom navigation bar padding are treated as no
                    // keyboard, so the margin becomes 0.
                    if(heightDiff <= bottom_navigation_bar_padding) {
                        heightDiff = 0;
                    } else {
                        // Layouts flagged as having a large bottom view also subtract the top bar
                        // padding; both branches correct for the status bar, so 800 with a 60px
                        // status bar becomes 740 in the plain branch.
                        if(getResources().getString(R.string.is_large_bottom_view).equalsIgnoreCase("1")) {
                            int top_navigation_bar_padding = (int)Global.mController.getResources().getDimension(R.dimen.top_navigation_bar_padding);
                            heightDiff = heightDiff - top_navigation_bar_padding + Global.getStatusBarHeight(Global.mController);
                        } else {
                            heightDiff = heightDiff - Global.getStatusBarHeight(Global.mController);
                        }
                    }

                    // Fresh MATCH_PARENT params replace the old ones on each pass, so the margin
                    // never builds up from earlier passes.
                    params.bottomMargin = heightDiff;
                    params.topMargin = 0;
                    layout_content_data_keyboard.setLayoutParams(params);
                } catch (Exception ex) {
                }
            }
        });

        // The menu must exist before SideMenuClickHandler runs, because the handler reads
        // Global.menu_items at the given index.
        setupDrawer();
        PrepareSideMenu();

        SideMenuClickHandler(Global.initIndex);
        // The drawer starts closed even though SideMenuClickHandler closes it only when online.
        mDrawerLayout.closeDrawer(layout_menu);

        Global.UpdateProfileView(SlideMenuViewController.this);

        // Swipe opening is allowed only when Global.isFingerGestureEnable is set; otherwise the
        // drawer is locked closed.
        if (Global.isFingerGestureEnable) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Entry point for every menu tap and for the first screen opened in onCreate; with no
     * connection it does nothing at all, not even closing the drawer.
     */
    public void SideMenuClickHandler(int index) {

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Global.deviceHeight = displayMetrics.heightPixels;
        Global.deviceWidth = displayMetrics.widthPixels;

        // An index outside Global.menu_items throws here, before any action is taken.
        Global.ShowLog("menu_items = " + Global.menu_items.get(index).title + " , index = " + index);

        if (Global.CheckInternetConnectivity(SlideMenuViewController.this)) {

            // The device token is saved again on each menu action taken while online.
            UpdateDeviceToken();
            Global.HideKeyBoard(SlideMenuViewController.this, txt_heading);
            mDrawerLayout.closeDrawer(layout_menu);
            // The user id is re-read from the cache so the choice between logged-in and logged-out
            // actions matches the latest login state.
            Global.user_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "user_id");

            if (!Global.user_id.equalsIgnoreCase("") && !Global.user_id.equalsIgnoreCase("null")) {
                // Logged-in index 8 is the logout row: a confirmation dialog that can't be
                // dismissed by tapping outside must be answered yes before LogOut runs.
                if (index == 8) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SlideMenuViewController.this, Global.dialog_theme);
                    builder.setCancelable(false);
                    builder.setMessage(Global.keyValue(SlideMenuViewController.this, "are_you_sure"));
                    builder.setPositiveButton(Global.keyValue(SlideMenuViewController.this, "yes"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Call Logout Web Service
                            LogOut();
                        }
                    });
                    builder.setNegativeButton(Global.keyValue(SlideMenuViewController.this, "no"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if (index == 9) { // List your car: open the store page
                    try {
                        // The market scheme is tried first; if no app can handle it the
                        // ActivityNotFoundException falls back to the web page for the same id.
                        Intent intent_rateus = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zentavo.allie"));
                        startActivity(intent_rateus);
                    } catch (ActivityNotFoundException anfe) {
                        Intent intent_rateus = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zentavo.allie"));
                        startActivity(intent_rateus);
                    }
                } else {
                    // Clicked index is stored before MenuClick, which reads it from
                    // Global.clickedMenuIndex rather than taking a parameter.
                    Global.clickedMenuIndex = index;
                    MenuClick();
                }
            } else {
                // Logged-out index 4 is the login and sign-up row; it opens the login screen and
                // leaves Global.clickedMenuIndex unchanged, so the highlighted row stays the same.
                if (index == 4) {
                    Intent i = new Intent();
                    i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setClass(SlideMenuViewController.this, LoginViewController.class);
                    startActivity(i);
                    if (Global.isAnimatedSwitching) {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } else {
                    Global.clickedMenuIndex = index;
                    MenuClick();
                }
            }
        }
    }

    /**
     * Opens the screen for Global.clickedMenuIndex, using the user id its caller has just read. It
     * first resets search, lease and date state, then commits one fragment transaction; the same
     * index means different screens by login state (logged in: 0 map, 1 rentals, 2 settings, 3
     * favourites, 4 business form, 5 to 7 static pages; logged out: 0 map, 1 to 3 static pages),
     * and any other index opens a BlankFragment.
     */
    public static void MenuClick() {
        header_line.setVisibility(View.VISIBLE);
        Global.is_lease_first_time_loading = true;
        Global.is_lease_able_listing = false;
        Global.number_of_leasing_months = 3;
        Global.car_type_index = 0;
        Global.device_back_tag = "";
        // Saving the index as initIndex makes a rebuilt activity open on this same screen.
        Global.initIndex = Global.clickedMenuIndex;

        // Icons are reshaded before the fragment changes so the new selection shows at once.
        UpdateMenuShade(Global.mController);

        txt_heading.setText(Global.menu_items.get(Global.clickedMenuIndex).title);

        FragmentManager fm = Global.mController.getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        Global.no_of_hours_to_add = 1;
        Global.is_auto_change_end_date = true;
        // Start and end times are both reset to now before MapFragment.SetTimes runs.
        Global.start_date_time = Calendar.getInstance();
        Global.end_date_time = Calendar.getInstance();

        MapFragment.SetTimes();

        Global.right_arrow_animation = true;
        if (!Global.user_id.equalsIgnoreCase("") && !Global.user_id.equalsIgnoreCase("null")) {
            // Opening the map clears every search filter and stored coordinate so the map starts
            // as a fresh nearby search.
            if (Global.clickedMenuIndex == 0) {
                Global.isClearFilters = true;
                MapFragment.execute_once = true;
                MapFragment.sort_by = "";
                MapFragment.type_id = new JSONArray();
                MapFragment.make_id = "";
                MapFragment.model_id = "";
                MapFragment.city_id = "";
                MapFragment.car_year = "";
                MapFragment.price_range = "";
                MapFragment.locationName = "";
                Global.get_pre_filter_data = "";
                Global.currentlat = 0;
                Global.currentlng = 0;
                Global.user_latitite = 0;
                Global.user_longitude = 0;
                Global.no_of_hours_to_add = 1;
                Global.is_auto_change_end_date = true;

                Global.StoreFileToAppCache(Global.mController, "1", "check_booking");
                Global.StoreFileToAppCache(Global.mController, "1", "load_first_type_automatically");

                Global.heading_text = Global.keyValue(Global.mController, "nearby_you");
                Global.parent_fragment = new MapFragment();
                // The map is added rather than replacing the current fragment, and
                // Global.parent_fragment keeps it so onResume and the place callback can reach it.
                fragmentTransaction.add(R.id.content_frame, Global.parent_fragment);
                fragmentTransaction.show(Global.parent_fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 1) {
                Global.my_booking_history_click = false;
                // The tag "job_" names this back stack entry and is left in Global.device_back_tag
                // for the back handling.
                Global.device_back_tag = "job_";
                Fragment fragment = new MyBookingFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack(Global.device_back_tag);
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 2) {
                Fragment fragment = new SettingsFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 3) {
                Fragment fragment = new MyFavFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 4) {
                Global.webviewBackEnable = false;
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                // The business form page's path includes the app language, and the user id is
                // passed as a query parameter.
                Global.webviewLink = WebService.domain_path + Global.app_language + "/business-form?user_id=" + Global.user_id + "&android=1";
                Fragment fragment = new WebviewFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 5) {
                Global.webviewBackEnable = false;
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                // Static pages are picked by language id, so each language loads its own copy of
                // the page.
                Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-about-zentavo.html";
                Fragment fragment = new WebviewFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 6) {
                Global.webviewBackEnable = false;
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-contact-us.html";
                Fragment fragment = new WebviewFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 7) {
                Global.webviewBackEnable = false;
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-terms-and-conditions.html";
                Fragment fragment = new WebviewFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else {
                Fragment fragment = new BlankFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            }
        } else {
            // Same filter reset as the logged-in map branch; the hour count and end-date flag need
            // no second reset here because they were already reset above.
            if (Global.clickedMenuIndex == 0) {
                Global.isClearFilters = true;
                MapFragment.execute_once = true;
                MapFragment.sort_by = "";
                MapFragment.type_id = new JSONArray();
                MapFragment.make_id = "";
                MapFragment.model_id = "";
                MapFragment.city_id = "";
                MapFragment.car_year = "";
                MapFragment.price_range = "";
                MapFragment.locationName = "";
                Global.get_pre_filter_data = "";
                Global.currentlat = 0;
                Global.currentlng = 0;
                Global.user_latitite = 0;
                Global.user_longitude = 0;

                Global.StoreFileToAppCache(Global.mController, "1", "check_booking");
                Global.StoreFileToAppCache(Global.mController, "1", "load_first_type_automatically");

                Global.heading_text = Global.keyValue(Global.mController, "nearby_you");
                Global.parent_fragment = new MapFragment();
                fragmentTransaction.add(R.id.content_frame, Global.parent_fragment);
                fragmentTransaction.show(Global.parent_fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 1) {
                // In the logged-out menu, indexes 1 to 3 are the about, contact and terms pages
                // that sit at 5 to 7 when logged in.
                Global.webviewBackEnable = false;
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-about-zentavo.html";
                Fragment fragment = new WebviewFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 2) {
                Global.webviewBackEnable = false;
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-contact-us.html";
                Fragment fragment = new WebviewFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else if (Global.clickedMenuIndex == 3) {
                Global.webviewBackEnable = false;
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                Global.webviewLink = WebService.domain_path + "static_pages/" + Global.language_id + "-terms-and-conditions.html";
                Fragment fragment = new WebviewFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            } else {
                Fragment fragment = new BlankFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Syncs the drawer indicator once the activity has finished restoring; if the toggle does not
     * exist yet, the exception is swallowed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            mDrawerToggle.syncState();
        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds the drawer rows from scratch: it clears the old views, makes a new
     * Global.menu_items list for the current login state, inflates one row per entry and keeps
     * each row's views in its entry so UpdateMenuShade can change their icons. The list order
     * defines the indexes that SideMenuClickHandler and MenuClick act on.
     */
    private void PrepareSideMenu() {

        layout_menu_items.removeAllViews();
        Global.menu_items = new ArrayList<MenuArray>();
        Global.user_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "user_id");

        Global.ShowLog("user_id = " + Global.user_id);

        if (!Global.user_id.equalsIgnoreCase("") && !Global.user_id.equalsIgnoreCase("null")) {
            // Logged-in order, ten rows: search, rentals, settings, favourites, business, about,
            // contact, terms, logout (8) and list your car (9).
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "nearby_you");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "search_cars").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "my_rentals");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "my_rentals").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "settings");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "settings").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "my_favourites");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "my_favourites").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            // isBottomLine draws a divider under a row: here after favourites and again after
            // terms.
            items.isBottomLine = true;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "zentavo_business");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "zentavo_business").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "about_us");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "about_us").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "contact_us");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "contact_us").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "terms_conditions");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "terms_conditions").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = true;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "logout");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "logout").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "list_your_car");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "list_your_car").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);
        } else {
            // Logged-out order, five rows: search, about, contact, terms and login or sign-up (4).
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "nearby_you");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "search_cars").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = true;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "about_us");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "about_us").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "contact_us");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "contact_us").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "terms_conditions");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "terms_conditions").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = true;
            Global.menu_items.add(items);

            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "login_signup");
            items.menuText = Global.keyValue(SlideMenuViewController.this, "login_signup").toUpperCase();
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            items.isBottomLine = false;
            Global.menu_items.add(items);
        }

        // Each row gets a transparent placeholder icon first; the real icons are set later by
        // UpdateMenuShade.
        for (int i = 0; i < Global.menu_items.size(); i++) {
            View view = inflater.inflate(R.layout.row_menu, null);

            ImageView img_icon = (ImageView) view.findViewById(R.id.img_icon);
            AutofitTextViewWithFont txt = (AutofitTextViewWithFont) view.findViewById(R.id.txt);
            RelativeLayout layout_menu_row_bg = (RelativeLayout) view.findViewById(R.id.layout_menu_row_bg);
            RelativeLayout layout_menu_line = (RelativeLayout) view.findViewById(R.id.layout_menu_line);

            txt.setMinTextSize(Global.minTextSize);
            txt.setMaxTextSize(Global.maxHeadingTextSize);

            String title = Global.menu_items.get(i).menuText;
            Global.SetView(getApplicationContext(), txt, true);
            // The row's position is kept as a string tag, and the click listener parses it back
            // into the index passed to SideMenuClickHandler.
            txt.setTag(i + "");
            txt.setText("");

            if (Global.menu_items.get(i).isBottomLine) {
                layout_menu_line.setVisibility(View.VISIBLE);
            } else {
                layout_menu_line.setVisibility(View.GONE);
            }

            // An entry whose text is "space", in any case, stays a blank row with no icon and no
            // click listener.
            if (!Global.menu_items.get(i).menuText.equalsIgnoreCase("space")) {
                img_icon.setImageResource(Global.menu_items.get(i).icon);
                txt.setText(title);

                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = Integer.parseInt(v.getTag().toString());
                        SideMenuClickHandler(index);
                    }
                });
            }

            // The row views are saved back into the entry so later calls can reach this row
            // without searching the layout.
            Global.menu_items.get(i).layout_main = layout_menu_row_bg;
            Global.menu_items.get(i).imageview_icon = img_icon;
            Global.menu_items.get(i).textview_autofit = txt;

            layout_menu_items.addView(view);
        }
    }

    /**
     * Last x offset applied by the pre-Honeycomb animation path, so each zero-length animation
     * starts where the previous one ended.
     */
    private float lastTranslate = 0.0f;
    /**
     * Tracks whether the drawer is open; set by the toggle's open and close callbacks.
     */
    boolean isMenuOpen = false;

    /**
     * Builds the drawer toggle whose callbacks keep the locale applied, hide the keyboard and
     * slide the content with the menu, then registers it as the drawer's listener. It runs in
     * onCreate and again in onResume when the menu is rebuilt.
     */
    private void setupDrawer() {

        UpdateResources(new Locale(Global.app_language));

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The open and close callbacks are identical apart from the value stored in
                // isMenuOpen.
                isMenuOpen = true;
                try {
                    mDrawerToggle.syncState();
                } catch (Exception ex) {

                }

                // The locale is applied again on each open and close so any text shown after the
                // drawer moves uses the selected language.
                UpdateResources(new Locale(Global.app_language));

                invalidateOptionsMenu();
                // The menu is brought to the front so it draws over the content that slides beside
                // it.
                layout_menu.bringToFront();

                try {
                    Global.HideKeyBoard(SlideMenuViewController.this, layout_menu);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                isMenuOpen = false;
                try {
                    mDrawerToggle.syncState();
                } catch (Exception ex) {

                }

                UpdateResources(new Locale(Global.app_language));

                invalidateOptionsMenu();
                layout_menu.bringToFront();

                try {
                    Global.HideKeyBoard(SlideMenuViewController.this, layout_menu);
                } catch (Exception ex) {

                }
            }

            @Override
            @SuppressLint("NewApi")
            public void onDrawerSlide(View drawerView, float slideOffset) {

                try {
                    Global.HideKeyBoard(SlideMenuViewController.this, mDrawerLayout);
                } catch (Exception ex) {

                }

                // Slide the content along with the drawer (mirrored for RTL layouts)
                try {
                    // The content moves by the menu width times the slide fraction: a 915px menu
                    // at 0.5 open moves the content 457.5px.
                    float moveFactor = (layout_menu.getWidth() * slideOffset);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        String is_rtl = getString(R.string.is_rtl);
                        int rightedge = Global.slideMenuWidth + Global.dpToPx(30);
                        // When the is_rtl string resource is "yes" the drawer opens from the other
                        // side, so the content moves left by the same amount.
                        if(is_rtl.equalsIgnoreCase("yes")) {
                            layout_content.setTranslationX(moveFactor * (-1));
                        } else {
                            layout_content.setTranslationX(moveFactor);
                        }
                    } else {
                        // Older versions lack setTranslationX, so a zero-length animation with
                        // fill-after moves the content from the last offset to the new one.
                        TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                        anim.setDuration(0);
                        anim.setFillAfter(true);
                        layout_content.startAnimation(anim);

                        lastTranslate = moveFactor;
                    }

                } catch (Exception ex) {

                }

            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);

        try {
            // A transparent scrim keeps the content from being dimmed while it slides beside the
            // menu.
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        } catch (Exception ex) {

        }

        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    /**
     * Reads the current Firebase messaging token and saves it in the app cache under device_token.
     */
    public void UpdateDeviceToken() {
        String device_token = FirebaseInstanceId.getInstance().getToken();

        Global.ShowLog("android_id = " + device_token);

        Global.StoreFileToAppCache(SlideMenuViewController.this, device_token, "device_token");
    }

    /**
     * Sets each row's icon from the array for the current login state, using the selected variant
     * for the row at Global.clickedMenuIndex; PrepareSideMenu must have run first so every entry
     * holds its icon view.
     */
    public static void UpdateMenuShade(Context context) {

        if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
            for (int i = 0; i < Global.menu_items.size(); i++) {
                if (i == Global.clickedMenuIndex) {
                    Global.menu_items.get(i).imageview_icon.setImageResource(menuIconsWhiteWithoutLogin[i]);
                } else {
                    Global.menu_items.get(i).imageview_icon.setImageResource(menuIconsWithoutLogin[i]);
                }
            }
        } else {
            for (int i = 0; i < Global.menu_items.size(); i++) {
                if (i < Global.menu_items.size()) {
                    if (i == Global.clickedMenuIndex) {
                        Global.menu_items.get(i).imageview_icon.setImageResource(menuIconsWhiteWithLogin[i]);
                    } else {
                        Global.menu_items.get(i).imageview_icon.setImageResource(menuIconsWithLogin[i]);
                    }
                }
            }
        }
    }

    /**
     * Sends a logout request for the cached user id and handles the reply in the callback built
     * first. With no connection nothing is sent and no message is shown.
     */
    public void LogOut() {
        mCallback = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String content) {
                try {
                    JSONObject jsonObj = new JSONObject(content);

                    WebService.message = jsonObj.getString("message");
                    WebService.response = jsonObj.getString("response");

                    // The logout counts as done when the response is success or the message is
                    // user_data_not_found or error_while_inserting_record; any other reply shows
                    // its localized message and keeps the user logged in.
                    if (!WebService.response.equalsIgnoreCase("success") && !WebService.message.equalsIgnoreCase("user_data_not_found") && !WebService.message.equalsIgnoreCase("error_while_inserting_record")) {
                        Global.isUpdateMenu = false;
                        // The server's message code is the key for the localized alert text.
                        String message_text = Global.keyValue(SlideMenuViewController.this, WebService.message);

                        Global.ShowAlertMessage(SlideMenuViewController.this, message_text);
                    } else {
                        // The user id, profile data and verification code are blanked in the cache
                        // and the first screen is selected, so the relaunched activity builds the
                        // logged-out menu on the map.
                        Global.user_id = "";
                        Global.StoreFileToAppCache(SlideMenuViewController.this, Global.user_id, "user_id");
                        Global.StoreFileToAppCache(SlideMenuViewController.this, "", "profile_data");
                        Global.StoreFileToAppCache(SlideMenuViewController.this, "", "verification_code");

                        Global.initIndex = 0;
                        Global.clickedMenuIndex = 0;

                        Intent i = new Intent();
                        i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);
                        i.setClass(SlideMenuViewController.this, SlideMenuViewController.class);
                        // This activity is relaunched with CLEAR_TOP and the current one finished,
                        // so onCreate runs again with the new login state.
                        startActivity(i);
                        finish();
                        if (Global.isAnimatedSwitching) {
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                } catch (Exception ex) {
                    // Any parse failure, such as a missing message or response field, shows the
                    // network error alert.
                    Global.ShowAlertMessage(SlideMenuViewController.this, Global.keyValue(SlideMenuViewController.this, "network_error"));
                }
            }
        };

        Global.user_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "user_id");

        // The request is only built when a connection exists.
        if (Global.CheckInternetConnectivity(SlideMenuViewController.this)) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("action", "do_logout");
                jsonObj.put("language_id", Global.language_id);
                jsonObj.put("default_language_id", Global.default_language_id);

                jsonObj.put("user_id", Global.user_id);

                mWebService = new WebService(SlideMenuViewController.this, jsonObj.toString(), mCallback, false, null, true, true);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Swaps the language pair: id "2" becomes Arabic "ar" with id "1", and id "1" becomes English
     * "en" with id "2"; any other id is left as is. The relaunch still follows, run through a
     * message to ResponseHandler.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_lang) {
            if (Global.language_id.equalsIgnoreCase("2")) {
                Global.app_language = "ar";
                Global.language_id = "1";
            } else if (Global.language_id.equalsIgnoreCase("1")) {
                Global.app_language = "en";
                Global.language_id = "2";
            }
            Message messagex = new Message();
            messagex.what = 1;
            ResponseHandler.sendMessage(messagex);
        }
    }

    /**
     * Handles message 1 from the language button: it saves the language ids and code to the cache,
     * selects the first screen and relaunches this activity so onCreate reads the new language and
     * rebuilds every view.
     */
    public Handler ResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.language_id, "language_id");
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.default_language_id, "default_language_id");
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.app_language, "app_language");
                Global.initIndex = 0;
                Global.clickedMenuIndex = 0;

                Intent i = new Intent();
                i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);
                i.setClass(SlideMenuViewController.this, SlideMenuViewController.class);
                startActivity(i);
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * On message 1, reloads the language settings and data from the cache and applies the locale
     * without relaunching, so text already on screen keeps its old language.
     */
    public Handler ResponseHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Global.app_language = Global.ReadFileFromAppCache(SlideMenuViewController.this, "app_language");
                Global.language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_id");
                Global.default_language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "default_language_id");
                Global.language_data = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_data");
                Global.languageObj = Global.getLanguage(Global.language_data);

                UpdateResources(new Locale(Global.app_language));
                super.handleMessage(msg);
            }
        }
    };

    // Auto Complete Location
    public void InsideOnCreateView() {
        // Builds the Places client and suggestion adapter used by the statics above; until this
        // runs both stay null and their uses fail inside try blocks.
        Global.ShowLog("InsideOnCreateView");
        try {
            // enableAutoManage ties the client's connection to this activity's lifecycle, and
            // connection failures go to onConnectionFailed here.
            SlideMenuViewController.mGoogleApiClient = new GoogleApiClient.Builder(SlideMenuViewController.this)
                    .addApi(Places.GEO_DATA_API)
                    .enableAutoManage(SlideMenuViewController.this, 0 /*clientId*/, this)
                    .addConnectionCallbacks(SlideMenuViewController.this)
                    .build();

            // Suggestions are biased to BOUNDS_MOUNTAIN_VIEW, and no filter is passed.
            SlideMenuViewController.mPlaceArrayAdapter = new PlaceArrayAdapter(SlideMenuViewController.this, android.R.layout.simple_list_item_1,
                    BOUNDS_MOUNTAIN_VIEW, null);
        } catch (Exception ex) {

        }
    }

    /**
     * Drops the Places connection when the activity stops; before InsideOnCreateView the client is
     * null and the exception is swallowed.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            mGoogleApiClient.disconnect();
        } catch (Exception ex) {

        }
    }

    /**
     * Reconnects the Places client each time the activity starts, so suggestions resume after a
     * stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            mGoogleApiClient.connect();
        } catch (Exception ex) {

        }
    }

    /**
     * Connection failures are ignored, so the adapter keeps whatever client it last received.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The adapter only gets the client once it is connected, so suggestion queries wait for a live
     * connection.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);
        } catch (Exception ex) {

        }
    }

    /**
     * On suspension the adapter's client is cleared until onConnected hands it back.
     */
    @Override
    public void onConnectionSuspended(int i) {
        try {
            mPlaceArrayAdapter.setGoogleApiClient(null);
        } catch (Exception ex) {

        }
    }

}
