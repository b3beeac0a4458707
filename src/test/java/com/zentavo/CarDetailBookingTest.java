/*
 * Drives the car-rental booking flow end to end under Robolectric against a local backend server.
 * Each test reaches the home map as a user would, opens a car's detail, picks dates, logs in, and
 * checks the detail, map, summary invoice, payment and thank-you screens. The helpers depend on
 * order: home must run before openCar, and a booking click on the detail must have started the
 * login activity before logIn consumes it. State is shared through Global's static fields, which
 * setUp partly resets, and through the server, which runs around each test. Finished bookings are
 * checked by asking the server for get_my_bookings through WebService.
 */
package com.zentavo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zentavo.custom.Global;
import com.zentavo.custom.RangeTimePickerDialog;
import com.zentavo.custom.WebService;
import com.zentavo.custom.adapter.PagerAdapter;
import com.zentavo.fragments.CarDetailFragment;
import com.zentavo.fragments.FullMapFragment;
import com.zentavo.fragments.SummeryFragment;
import com.zentavo.fragments.ThankyouFragment;
import com.zentavo.fragments.WebviewPaymentFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the geocoder shadow here makes every Geocoder the app creates in these tests answer
 * through PlacesGeocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarDetailBookingTest.PlacesGeocoder.class)
public class CarDetailBookingTest {
    /**
     * The server's url() is the base for the expected image, share and static page addresses.
     */
    private BackendServer server;
    /**
     * The controller is kept so logIn can move the menu activity through pause, stop and restart
     * around the login screen.
     */
    private ActivityController<SlideMenuViewController> menuController;
    /**
     * Helpers look up views and the fragment manager on this activity.
     */
    private SlideMenuViewController menu;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        // Global fields are static and outlive a test, so leasing, offer and logged-in state are
        // reset here before each test.
        Global.is_lease_able_listing = false;
        Global.is_open_from_offer = false;
        Global.is_offer_accepted = false;
        Global.user_id = "";
    }

    @After
    public void tearDown() {
        // Stopping the server in tearDown means each test starts from the server's initial data.
        server.stop();
    }

    /** Geocoder that knows one place (Al Rawdah Street, Jeddah), for the Places stand-in and the delivery map's address; north of 22° it has no answer (null). */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Returning true lets code that checks Geocoder.isPresent() go on to use the geocoder.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.ENGLISH);
            a.setAddressLine(0, "Al Rawdah Street");
            a.setLocality("Jeddah");
            a.setLatitude(21.55);
            a.setLongitude(39.17);
            // Points within a summed distance of 0.01 get the one address. For example, the home
            // fix 21.5433, 39.1728 is 0.0067 + 0.0028 = 0.0095 away, so it resolves. A point north
            // of 22, such as the camera target 23, 39, gets null. Any other point gets an empty
            // list.
            return Math.abs(lat - 21.55) + Math.abs(lng - 39.17) < 0.01 ? List.of(a) : lat > 22 ? null : List.of();
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // Forward lookup delivers its result through the listener during the call. A name
            // containing "Rawdah" yields the same address at its exact coordinates; any other name
            // yields an empty list.
            listener.onGeocode(name.contains("Rawdah") ? getFromLocation(21.55, 39.17, 1) : List.of());
        }
    }

    // ---- helpers: reaching the screens as a user does ----

    /** The launcher caches the settings, English is chosen, and the menu opens on the home map, located in Jeddah. */
    private void home() {
        // Both lists are cleared so that the waits below see data loaded in this run rather than a
        // previous test's.
        Global.car_types.clear();
        Global.filter_items_maps.clear();
        // Permissions are granted before the menu is built. The map test without permission
        // revokes them afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LanguageSelectionViewController language = TestApp.chooseEnglish();
        // setup() takes the menu through create, start and resume before it is used.
        menuController = Robolectric.buildActivity(SlideMenuViewController.class).setup();
        menu = menuController.get();
        // The location fix is sent only after the car types have arrived. The second wait then
        // looks for map items.
        TestApp.waitUntil(() -> Global.car_types.size() > 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5433);
        fix.setLongitude(39.1728);
        // This fix lies within 0.01 of the geocoder's known place, so the home location resolves
        // to that address.
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestApp.waitUntil(() -> Global.filter_items_maps.size() > 0);
        // openCar reads list_cars from the menu after this click.
        menu.findViewById(R.id.txt_grid).performClick();
    }

    /** Taps the car in the map's list (of the car type at typeIndex, unless leasing) and waits for its detail. */
    private CarDetailFragment openCar(int typeIndex, String listingId) {
        // Index 0 skips the tab click and leaves the list on whatever type it already shows;
        // leasing and listings other than "3" pass 0.
        if (typeIndex > 0) {
            ((ViewGroup) menu.findViewById(R.id.layout_car_types)).getChildAt(typeIndex).findViewById(R.id.txt_car_type).performClick();
        }
        // The list may fill after the tab click, so the listing's position is polled until it
        // appears.
        TestApp.waitUntil(() -> position(listingId) >= 0);
        ListView list = menu.findViewById(R.id.list_cars);
        // performItemClick needs a row view, so the adapter builds one. position scans
        // Global.filter_items again on each of its three calls.
        list.performItemClick(list.getAdapter().getView(position(listingId), null, list), position(listingId), 0);
        assertTrue(top() instanceof CarDetailFragment);
        CarDetailFragment detail = Global.detail_fragment;
        // The detail counts as ready only once the selected car's JSON carries working_hours and
        // the fragment has a view.
        TestApp.waitUntil(() -> Global.selected_car_json.has("working_hours") && detail.getView() != null);
        return detail;
    }

    /**
     * This is a linear scan by listing_id with equals. It returns -1 when the listing is absent,
     * which callers treat as not loaded yet.
     */
    private static int position(String listingId) {
        for (int i = 0; i < Global.filter_items.size(); i++) {
            if (Global.filter_items.get(i).listing_id.equals(listingId)) {
                return i;
            }
        }
        return -1;
    }

    /** Logs in on the login screen the app has just started, then comes back to the menu. */
    private void logIn(String phone, String password) {
        // A booking click while logged out must already have started LoginViewController.
        // getNextStartedActivity consumes that intent, so a second call would return a later one.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginViewController.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the menu mirrors it going behind the login screen before the login
        // activity is built from the same intent.
        menuController.pause().stop();
        LoginViewController login = Robolectric.buildActivity(LoginViewController.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.txt_phone)).setText(phone);
        ((TextView) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // A login that never finishes its activity makes this wait fail.
        TestApp.waitUntil(login::isFinishing);
        // The menu comes back through restart, start and resume, the steps it takes when the login
        // activity closes.
        menuController.restart().start().resume();
    }

    /** Picks a day (days from today) and a time in the date and time pickers the field opens. */
    private void pickDateTime(View field, int daysAhead, int hour, int minute) {
        // The field's click must open a DatePickerDialog; the cast below fails otherwise.
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // The target day is today plus daysAhead, so 2 means the day after tomorrow; Calendar
        // rolls over month and year ends.
        day.add(Calendar.DATE, daysAhead);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog opens only after the date is confirmed, so it is waited for before being
        // cast.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RangeTimePickerDialog);
        RangeTimePickerDialog time = (RangeTimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The cast throws if the id names a view that is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog must be an AlertDialog; its message is read through the shadow.
     */
    private static String alert() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The summary's invoice as "key=value" lines. */
    private static String invoice(View summary) {
        // Each row adds one "key=value" line, so checks can use contains on a single string in row
        // order, for example "VAT=SAR 69.00".
        ViewGroup rows = summary.findViewById(R.id.layout_summery_items);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            s.append(text(rows.getChildAt(i), R.id.txt_key)).append('=').append(text(rows.getChildAt(i), R.id.txt_value)).append('\n');
        }
        return s.toString();
    }

    private Fragment top() {
        // Fragment commits made by clicks are flushed first, so the fragment now in content_frame
        // is the one returned.
        menu.getFragmentManager().executePendingTransactions();
        return menu.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The detail for a logged-in verified user, dates within the working hours, ready to rent. */
    private CarDetailFragment loggedInDetail(String listingId) throws Exception {
        home();
        // Listing "3" sits under type tab 1; any other listing is opened with index 0.
        CarDetailFragment detail = openCar(listingId.equals("3") ? 1 : 0, listingId);
        // A start two days ahead at 10:00 falls inside the listing's 08:00 AM - 10:00 PM hours, so
        // the add button passes the time checks.
        pickDateTime(detail.getView().findViewById(R.id.txt_start_date), 2, 10, 0);
        // Adding while logged out sends the user to the login screen, which logIn then completes.
        detail.getView().findViewById(R.id.btn_add).performClick();
        logIn("500000001", "secret1");
        return detail;
    }

    private View summary(CarDetailFragment detail) {
        // Once logged in, the same add button opens the summary, which must then be the top
        // fragment.
        detail.getView().findViewById(R.id.btn_add).performClick();
        assertTrue(top() instanceof SummeryFragment);
        return top().getView();
    }

    /** Ticks (or unticks) the terms and confirms the booking. */
    private static void confirm(View summary, boolean terms) {
        ((CheckBox) summary.findViewById(R.id.check_terms)).setChecked(terms);
        // The terms box is set before the click, so confirm reads its state at click time.
        summary.findViewById(R.id.btn_confirm_booking).performClick();
    }

    // ---- jobs ----

    @Test
    public void carDetailShowsTheListingAndKeepsTheTimesWithinTheWorkingHours() throws Exception {
        home();
        CarDetailFragment detail = openCar(1, "3");
        View v = detail.getView();
        assertEquals("Nissan Patrol", text(v, R.id.txt_car_model_type));
        ViewPager pager = v.findViewById(R.id.car_detail_pager);
        ViewGroup dots = v.findViewById(R.id.layout_page_ind);
        // Three dots stand for three pager images; the third dot must show the "on" drawable after
        // moving to item 2.
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(2);
        // The pager's first child view must carry the third image's URL as its img_car tag.
        assertEquals(server.url() + "images/cars/3_3.png", pager.getChildAt(0).findViewById(R.id.img_car).getTag());
        assertEquals(R.drawable.p_detail_on, shadowOf(((android.widget.ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        assertEquals(5, ((ViewGroup) v.findViewById(R.id.layout_features)).getChildCount());
        assertEquals("Weekly discount 10%", text(v, R.id.txt_weekly_discount));
        ViewGroup hours = v.findViewById(R.id.layout_working_hours);
        // Every day shares the same hours, so they collapse into one row.
        assertEquals(1, hours.getChildCount());
        assertEquals("08:00 AM - 10:00 PM", text(hours.getChildAt(0), R.id.txt_value));
        // Days with the same hours and a gap after the first day keep every day.
        JSONArray week = Global.selected_car_json.getJSONArray("working_hours");
        // Each set picks days by index from the listing's week. Consecutive days join with a dash
        // and separate runs with a comma: {0, 2, 3} gives "Sunday, Tuesday-Wednesday" and {0, 2,
        // 4} gives "Sunday, Tuesday, Thursday".
        int[][] days = {{0, 2, 3}, {0, 2, 4}, {0, 1, 3}};
        String[] shown = {"Sunday, Tuesday-Wednesday", "Sunday, Tuesday, Thursday", "Sunday-Monday, Wednesday"};
        for (int i = 0; i < days.length; i++) {
            JSONArray some = new JSONArray();
            for (int day : days[i]) {
                some.put(week.get(day));
            }
            detail.ParseWorkingHours(some);
            assertEquals(shown[i], Global.display_working_hours.get(0).day_name);
        }
        // The favourite button stays hidden while no user is logged in; setUp empties user_id.
        assertEquals(View.GONE, v.findViewById(R.id.btn_fav).getVisibility());

        pickDateTime(v.findViewById(R.id.txt_start_date), 2, 10, 0);
        // A start date alone prices one day at 400.
        assertTrue(text(v, R.id.txt_price).startsWith("400"));
        assertTrue(text(v, R.id.txt_no_of_days).startsWith("1"));
        pickDateTime(v.findViewById(R.id.txt_end_date), 10, 10, 0);
        // From day 2 to day 10 is eight days, at least a week, so the 10% weekly discount takes
        // 400 down to 360.
        assertTrue(text(v, R.id.txt_price).startsWith("360"));
        pickDateTime(v.findViewById(R.id.txt_end_date), 40, 10, 0);
        // A 38-day span prices at 320, 20% under the one-day rate.
        assertTrue(text(v, R.id.txt_price).startsWith("320"));

        // 07:00 is before the 08:00 opening, so adding shows start_time_not_matched instead of
        // going on.
        pickDateTime(v.findViewById(R.id.txt_start_date), 2, 7, 0);
        v.findViewById(R.id.btn_add).performClick();
        assertEquals(menu.getString(R.string.start_time_not_matched), alert());
        pickDateTime(v.findViewById(R.id.txt_start_date), 2, 10, 0);
        // An end at 23:00 is after the 10:00 PM close, so adding shows end_time_not_matched.
        pickDateTime(v.findViewById(R.id.txt_end_date), 4, 23, 0);
        v.findViewById(R.id.btn_add).performClick();
        assertEquals(menu.getString(R.string.end_time_not_matched), alert());

        v.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listing's page on the server.
        assertEquals(server.url() + "listing/3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void datePickersGiveBackTheAppLanguageAndFloorTodayOnly() throws Exception {
        home();
        // "ar" is stored as the app language before the detail opens, so the pickers have a stored
        // language to restore.
        Global.StoreFileToAppCache(menu, "ar", "app_language");
        View v = openCar(1, "3").getView();
        // The end time is recorded so the test can show that cancelling the start picker leaves it
        // unchanged.
        long end = Global.end_date_time.getTimeInMillis();
        v.findViewById(R.id.txt_start_date).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // After the picker is cancelled, the default locale must return to the stored "ar".
        TestApp.waitUntil(() -> "ar".equals(Locale.getDefault().getLanguage()));
        assertEquals(end, Global.end_date_time.getTimeInMillis());
        // The same day of next month takes an hour before today's earliest one.
        int nextMonth = (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.now().plusMonths(1));
        pickDateTime(v.findViewById(R.id.txt_start_date), nextMonth, 0, 30);
        // On a day other than today, 00:30 keeps hour 0; no earliest-time floor is applied.
        assertEquals(0, Global.start_date_time.get(Calendar.HOUR_OF_DAY));
        v.findViewById(R.id.txt_end_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RangeTimePickerDialog);
        ShadowDialog.getLatestDialog().cancel();
        TestApp.waitUntil(() -> "ar".equals(Locale.getDefault().getLanguage()));
    }

    @Test
    public void pagerRemovesThePageViewsItWasGiven() {
        Context ctx = RuntimeEnvironment.getApplication();
        ViewPager pager = new ViewPager(ctx);
        View a = new View(ctx), b = new View(ctx);
        PagerAdapter adapter = new PagerAdapter(new ArrayList<>(List.of(a, b)));
        pager.setAdapter(adapter);
        // Page 0 is given a new view, so a remains only as the view first handed to the adapter.
        adapter.setView(new View(ctx), 0);
        pager.setCurrentItem(1);
        assertEquals(1, pager.getChildCount());
        // Removing the original view a must leave b as the pager's only child.
        adapter.removeView(pager, a);
        assertEquals(b, pager.getChildAt(0));
    }

    @Test
    public void favouriteSwitchesOnceLoggedInAndDeliveryGoesToAPlacePickedOnTheMap() throws Exception {
        CarDetailFragment first = loggedInDetail("3");
        View fav = first.getView().findViewById(R.id.btn_fav);
        // Once logged in, the favourite button shows and starts with tag "off".
        TestApp.waitUntil(() -> fav.getVisibility() == View.VISIBLE && "off".equals(fav.getTag()));
        fav.performClick();
        // A favourite click replaces Global.detail_fragment with a new detail. favTag returns null
        // while that detail has no view, so the wait simply goes on until the tag reads "on".
        TestApp.waitUntil(() -> Global.detail_fragment != first && "on".equals(favTag()));
        CarDetailFragment second = Global.detail_fragment;
        second.getView().findViewById(R.id.btn_fav).performClick();
        TestApp.waitUntil(() -> Global.detail_fragment != second && "off".equals(favTag()));

        // The app keeps its delivery label hidden (CarDetailFragment.UpdateViewData); its own click opens the map.
        CarDetailFragment detail = Global.detail_fragment;
        // Clicking the hidden label still runs its listener, which opens FullMapFragment.
        detail.getView().findViewById(R.id.lbl_deliver_the_car_to_your_location).performClick();
        assertTrue(top() instanceof FullMapFragment);
        // The map and the menu's Google API client must both be ready before the location field
        // can be used.
        TestApp.waitUntil(() -> FullMapFragment.googleMap != null && SlideMenuViewController.mGoogleApiClient.isConnected());
        TestApp.waitUntil(() -> FullMapFragment.lbl_location_name.getAdapter() != null);
        Fragment map = top();
        LocationManager locations = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled, the my-location button must register the map fragment as a location
        // listener.
        map.getView().findViewById(2).performClick(); // the map's my-location button
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(map));
        FullMapFragment.lbl_location_name.setText("Rawdah");
        // Typing "Rawdah" fills the place adapter through the geocoder's name lookup, which finds
        // the one known address.
        TestApp.waitUntil(() -> SlideMenuViewController.mPlaceArrayAdapter.getCount() > 0);
        FullMapFragment.lbl_location_name.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Choosing the first suggestion shows the address line and locality joined as "Al Rawdah
        // Street, Jeddah".
        TestApp.waitUntil(() -> "Al Rawdah Street, Jeddah".equals(FullMapFragment.lbl_location_name.getText().toString()));
        TestApp.waitUntil(() -> true); // the map's camera listener hears of the move on the next frame
        // The right button returns to the detail, which must drop the map's location listener and
        // keep 21.55 as the selected latitude.
        SlideMenuViewController.btn_right.performClick();
        assertTrue(top() instanceof CarDetailFragment);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(map));
        assertEquals(21.55, Global.selected_lat, 1e-6);

        View summary = summary(detail);
        // A chosen delivery place adds a delivery cost row to the invoice.
        assertTrue(invoice(summary), invoice(summary).contains("Delivery cost=SAR 80.00"));
        confirm(summary, true);
        TestApp.waitUntil(() -> top() instanceof ThankyouFragment);
        // The booking stored on the server carries the picked latitude as the string "21.55".
        assertEquals("21.55", myBooking(Global.order_json.getString("booking_id")).getString("latitude"));
    }

    @Test
    public void deliveryMapPicksAPlaceWithoutLocationPermissionOrAnAnswer() throws Exception {
        home();
        // Permissions are revoked after home, so only the delivery map runs without them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openCar(1, "3").getView().findViewById(R.id.lbl_deliver_the_car_to_your_location).performClick();
        TestApp.waitUntil(() -> "Al Rawdah Street, Jeddah".equals(FullMapFragment.lbl_location_name.getText().toString()));
        assertNotNull(FullMapFragment.lbl_location_name.getAdapter());
        // Moving the camera to latitude 23 makes the geocoder return null (north of 22), and the
        // field must then be emptied.
        FullMapFragment.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(23, 39)).zoom(12).build()));
        TestApp.waitUntil(() -> FullMapFragment.lbl_location_name.getText().length() == 0);
    }

    @Test
    public void summaryAppliesACouponAndBooksCashOnDelivery() throws Exception {
        CarDetailFragment detail = loggedInDetail("3");
        View summary = summary(detail);
        String rows = invoice(summary);
        assertTrue(rows, rows.contains("VAT=SAR 69.00"));
        assertTrue(rows, rows.contains("Grand total=SAR 529"));
        // Grand total and total payable differ by 150 here.
        assertTrue(rows, rows.contains("Total payable=SAR 379"));

        ((TextView) summary.findViewById(R.id.txt_coupon_code)).setText("NOPE");
        summary.findViewById(R.id.btn_apply).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // An unknown code shows invalid_coupon, and the invoice keeps its totals.
        assertEquals(menu.getString(R.string.invalid_coupon), alert());
        ((TextView) summary.findViewById(R.id.txt_coupon_code)).setText("SAVE50");
        summary.findViewById(R.id.btn_apply).performClick();
        TestApp.waitUntil(() -> invoice(summary).contains("(SAVE50)"));
        // SAVE50 takes the grand total from 529 to 479, 50 less.
        assertTrue(invoice(summary), invoice(summary).contains("Grand total=SAR 479"));

        confirm(summary, false);
        // With the terms unticked, confirm only shows a toast starting with please_accept_our.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(menu.getString(R.string.please_accept_our)));
        confirm(summary, true);
        TestApp.waitUntil(() -> top() instanceof ThankyouFragment);
        String id = Global.order_json.getString("booking_id");
        // The thank-you screen shows the booking id returned in Global.order_json.
        assertEquals(id, text(top().getView(), R.id.txt_booking_number));
        assertNotNull(myBooking(id));
    }

    @Test
    public void onlinePaymentCancelsWhenUnpaidAndThanksWhenPaid() throws Exception {
        CarDetailFragment detail = loggedInDetail("3");
        // btn_cc chooses card payment, so confirming opens the payment WebView instead of the
        // thank-you screen.
        detail.getView().findViewById(R.id.btn_cc).performClick();
        View summary = summary(detail);
        confirm(summary, true);
        TestApp.waitUntil(() -> top() instanceof WebviewPaymentFragment);
        // The booking id is read before the payment page is played, because an unpaid return must
        // not leave this booking behind.
        String unpaid = Global.order_json.getString("booking_id");
        playBrowser();
        TestApp.waitUntil(() -> top() instanceof SummeryFragment);
        // A payment that is not marked paid sends the app back to the summary, and the booking is
        // not among the user's bookings.
        assertNull(myBooking(unpaid));

        // The left button goes back from the summary to the same detail.
        SlideMenuViewController.btn_left.performClick();
        assertTrue(top() instanceof CarDetailFragment);
        detail.getView().findViewById(R.id.btn_cc).performClick();
        View again = summary(detail);
        confirm(again, true);
        TestApp.waitUntil(() -> top() instanceof WebviewPaymentFragment);
        // A phone link on a second page, with no app to call: the page stays.
        WebView web = top().getView().findViewById(R.id.webview_browser);
        String payment = shadowOf(web).getLastLoadedUrl(), second = server.url() + "static_pages/2-milage-information.html";
        web.loadUrl(second);
        // With activity checks on, a tel: link that no activity can handle is not started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:920000000");
        assertEquals(second, web.getUrl());
        web.loadUrl(payment);
        // Marking the booking paid on the server makes the next playBrowser lead to the thank-you
        // screen.
        BackendServer.setPaid(Global.order_json.getString("booking_id"));
        playBrowser();
        TestApp.waitUntil(() -> top() instanceof ThankyouFragment);
        assertNotNull(myBooking(Global.order_json.getString("booking_id")));
    }

    @Test
    public void leasingBooksTheChosenMonthsWithTheirExtras() throws Exception {
        home();
        menu.findViewById(R.id.img_switch_on_off_leaseable).performClick();
        // The leasing switch reloads the list; the wait lasts until listing "1" appears with a
        // monthly price of 2400.
        TestApp.waitUntil(() -> position("1") >= 0 && Global.filter_items.get(position("1")).price_per_month.equals("2400"));
        CarDetailFragment detail = openCar(0, "1");
        // The lease notes open as pages of the server.
        int[] links = {R.id.lbl_more_info_one_time, R.id.lbl_more_info_additional_driver, R.id.lbl_more_info_milage};
        String[] pages = {"2-lease-one-time-start-fee.html", "2-additional-drive.html", "2-milage-information.html"};
        for (int i = 0; i < links.length; i++) {
            detail.getView().findViewById(links[i]).performClick();
            WebView web = top().getView().findViewById(R.id.webview_browser);
            assertEquals(server.url() + "static_pages/" + pages[i], shadowOf(web).getLastLoadedUrl());
            // Each note page is fetched from the server to show it has real content.
            assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("<h1>"));
            // The back key must return from the note page to the same detail.
            menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(top() instanceof CarDetailFragment);
        }
        View v = detail.getView();
        ViewGroup months = v.findViewById(R.id.layout_leaseable_items);
        // The detail offers three lease lengths; the first is priced 2400 and the second 2200.
        assertEquals(3, months.getChildCount());
        assertTrue(text(v, R.id.txt_price).startsWith("2400"));
        months.getChildAt(1).findViewById(R.id.btn).performClick();
        assertTrue(text(v, R.id.txt_price).startsWith("2200"));
        // Full insurance and the detail's leasing switch are chosen before the dates, so they are
        // part of the summary.
        v.findViewById(R.id.layout_insurance_full).performClick();
        v.findViewById(R.id.img_switch_on_off_leaseable).performClick();
        pickDateTime(v.findViewById(R.id.txt_start_date), 2, 10, 0);
        v.findViewById(R.id.btn_add).performClick();
        logIn("500000001", "secret1");

        View summary = summary(detail);
        String rows = invoice(summary);
        assertTrue(rows, rows.contains("=SAR 2200.00"));
        // The invoice lists the 2200.00 monthly price and a grand total of 20585.
        assertTrue(rows, rows.contains("Grand total=SAR 20585"));
        confirm(summary, true);
        TestApp.waitUntil(() -> top() instanceof ThankyouFragment);
        JSONObject booking = myBooking(Global.order_json.getString("booking_id"));
        assertEquals("1", booking.getString("is_listing_leaseable"));
        // The stored booking is marked leaseable and keeps the chosen month's price as a string.
        assertEquals("2200", booking.getString("monthly_lease_price"));
    }

    @Test
    public void anUnverifiedUserIsSentToVerifyInsteadOfBooking() throws Exception {
        home();
        CarDetailFragment detail = openCar(1, "3");
        pickDateTime(detail.getView().findViewById(R.id.txt_start_date), 2, 10, 0);
        detail.getView().findViewById(R.id.btn_add).performClick();
        logIn("500000003", "secret3");
        // Logging in as this user starts VerifyUserViewController rather than returning straight
        // to the booking.
        assertEquals(VerifyUserViewController.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        View summary = summary(detail);
        confirm(summary, true);
        // Confirming from the summary again sends the user to verify.
        assertEquals(VerifyUserViewController.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Twenty idle waits give any delayed navigation time to run; the summary must still be on
        // top, so no booking screen follows.
        for (int i = 0; i < 20; i++) {
            TestApp.waitUntil(() -> true);
        }
        assertTrue(top() instanceof SummeryFragment);
    }

    @Test
    public void couponScreenChecksTheCodeForTheSummary() throws Exception {
        CarDetailFragment detail = loggedInDetail("3");
        // The listing's insurance_type is changed to "Full" before the summary is built from it.
        Global.selected_car_json.put("insurance_type", "Full"); // as a listing may spell it
        View summary = summary(detail);
        CouponCodeViewController coupon = Robolectric.setupActivity(CouponCodeViewController.class);
        ((TextView) coupon.findViewById(R.id.txt_code)).setText("OLD20");
        coupon.findViewById(R.id.btn_done).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // OLD20 is rejected with coupon_expired, and the coupon screen stays open.
        assertEquals(coupon.getString(R.string.coupon_expired), alert());
        ((TextView) coupon.findViewById(R.id.txt_code)).setText("WELCOME10");
        coupon.findViewById(R.id.btn_done).performClick();
        // A valid code closes the coupon screen, and the summary already open must show the
        // discount.
        TestApp.waitUntil(coupon::isFinishing);
        String rows = invoice(summary);
        assertTrue(rows, rows.contains("(WELCOME10)=SAR 37.9"));
        assertEquals("SAR 37.9", text(summary, R.id.txt_discount_value));
    }

    private static Object favTag() {
        View v = Global.detail_fragment.getView();
        // Returns null while the current detail has no view or its button is hidden, so waits on
        // the tag keep polling instead of throwing.
        return v == null || v.findViewById(R.id.btn_fav).getVisibility() != View.VISIBLE ? null : v.findViewById(R.id.btn_fav).getTag();
    }


    /** Plays the browser: loads the page the payment WebView was given and hands the page it leads to to the app's WebViewClient. */
    private void playBrowser() throws Exception {
        // Works on the WebView of the current top fragment, which must be the payment or note
        // page.
        WebView web = top().getView().findViewById(R.id.webview_browser);
        String page = fetch(shadowOf(web).getLastLoadedUrl());
        // The pattern captures the text after "url=" up to the next double quote; the page itself
        // is the failure message when no match is found.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, next.find());
        // The captured URL goes to the app's WebViewClient, as a real browser would hand over the
        // next page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole response is read and decoded as UTF-8; try-with-resources closes the
            // stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The user's booking with this id from get_my_bookings, or null. */
    private JSONObject myBooking(String bookingId) throws Exception {
        // A one-element array lets the callback lambda store the reply for the wait below.
        String[] reply = new String[1];
        // The query always asks for user_id "1", whoever is logged in.
        new WebService(menu, new JSONObject().put("action", "get_my_bookings").put("language_id", "2").put("default_language_id", "2")
                .put("user_id", "1").toString(), r -> reply[0] = r, false, null, true, false);
        TestApp.waitUntil(() -> reply[0] != null);
        // Bookings are found under data.my_bookings; a reply without that shape makes
        // getJSONObject or getJSONArray throw.
        JSONArray list = new JSONObject(reply[0]).getJSONObject("data").getJSONArray("my_bookings");
        for (int i = 0; i < list.length(); i++) {
            // Matching is by exact string equality on booking_id; the first match is returned and
            // null means none was found.
            if (list.getJSONObject(i).getString("booking_id").equals(bookingId)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
