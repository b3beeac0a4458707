/*
 * Drives the app's search and filter screens end to end under Robolectric, against the backend
 * replacement that setUp starts before each test. Each step taps a control, answers the dialog it
 * opens (a list, a date picker or a time picker) through the latest-dialog shadows, and submits.
 * It then closes the screen with back so the menu resumes, and polls the main looper until the
 * reply shows in the map, the grid or an alert. The checks read what the screens show and the
 * shared static state left in Global and MapFragment. Geocoding goes through CityGeocoder, which
 * also records whether any lookup ran on the main looper.
 */
package com.zentavo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zentavo.custom.Global;
import com.zentavo.fragments.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Registering CityGeocoder as a shadow makes every Geocoder the app creates in these tests answer
 * from it instead of Robolectric's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchFilterTest.CityGeocoder.class)
public class SearchFilterTest {
    private BackendServer server;

    /** Robolectric's Geocoder finds nothing; this one knows the two cities the tests search. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Set once any lookup runs on the main looper and never cleared in this class; the first
         * test asserts it stayed false.
         */
        static boolean calledOnMain;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The |= keeps a true from any earlier lookup, so a single main-looper call is enough
            // to fail that assertion.
            calledOnMain |= Looper.myLooper() == Looper.getMainLooper();
            List<Address> found = new ArrayList<>();
            // Only the exact names Jeddah and Riyadh resolve, to fixed coordinates the first test
            // checks again as latitude; any other name gives an empty list rather than null.
            double[] at = name.equals("Jeddah") ? new double[]{21.4858, 39.1925} : name.equals("Riyadh") ? new double[]{24.7136, 46.6753} : null;
            if (at != null) {
                Address a = new Address(Locale.ENGLISH);
                a.setLatitude(at[0]);
                a.setLongitude(at[1]);
                found.add(a);
            }
            return found;
        }
    }

    @Before
    public void setUp() {
        // Each test gets its own server; startServer also pauses the choreographer, so frames
        // advance only as waitUntil idles the looper.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start a fresh one.
        server.stop();
    }

    /** Taps the map's button (its heading opens the search) and starts the screen it asks for. */
    private static <T extends android.app.Activity> T open(SlideMenuViewController menu, View button, Class<T> screen) {
        // Robolectric records started activities without launching them, so the screen is built
        // here from the Intent that MenuMapTest.started returns, and setup() takes it through
        // create, start and resume.
        button.performClick();
        Intent i = MenuMapTest.started(menu, screen);
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /** The screen closes; the map comes back to the front. */
    private static void back(android.app.Activity screen) {
        // The screen must finish itself after its button; pausing and resuming MenuMapTest's
        // controller then gives the menu the lifecycle calls it would get on coming back to the
        // front.
        TestApp.waitUntil(screen::isFinishing);
        MenuMapTest.controller.pause().resume();
    }

    private static void choose(int item) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The list dialog's click listener reads the position, so the row view can be null;
        // indexes are 0-based, and a Nearest location row, where present, takes index 0.
        list.getListView().performItemClick(null, item, item);
    }

    private static String[] choices() {
        // Reads the labels of the latest AlertDialog's list through the adapter's toString; with
        // no dialog shown this throws a NullPointerException.
        ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String[] items = new String[lv.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = lv.getAdapter().getItem(i).toString();
        }
        return items;
    }

    /**
     * Sets the day and confirms, waits for the time picker that follows, then sets the time and
     * confirms. It returns the date picker's minimum as a Calendar, or null when the minimum is
     * not after the epoch; this is how the test reads the earliest end the screen allows.
     */
    private static Calendar pickDateAndTime(View field, Calendar day, int hour, int minute) {
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker appears only after the date's OK is handled, so it is polled for instead
        // of being read at once.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return date.getDatePicker().getMinDate() > 0 ? min(date) : null;
    }

    private static Calendar min(DatePickerDialog date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date.getDatePicker().getMinDate());
        return c;
    }

    /**
     * Keeps the current time of day; pickDateAndTime uses only its year, month and day.
     */
    private static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }

    private static String alert() {
        // Gives an empty string when no alert has been shown yet, so waitUntil keeps polling
        // instead of throwing.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void searchPicksDatesAndACityAndReloadsTheCarsForThem() {
        SlideMenuViewController menu = MenuMapTest.openMenu();
        GoogleMap map = MenuMapTest.locate(menu);
        SearchViewController search = open(menu, MapFragment.txt_heading, SearchViewController.class);
        TextView from = search.findViewById(R.id.txt_date_from), until = search.findViewById(R.id.txt_date_until);

        // Cancelling the start-date picker leaves the end as it was.
        long end0 = Global.end_date_time.getTimeInMillis();
        from.performClick();
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(end0, Global.end_date_time.getTimeInMillis());

        // The where list comes from the cached cities: an unreadable cache gives no rows, a name without a hyphen shows whole.
        String cities = Global.ReadFileFromAppCache(search, "cities_list");
        // An empty cache file must give an empty list, not a crash; the content read just before
        // is written back afterwards, so the later where list shows the server's cities again.
        Global.StoreFileToAppCache(search, "", "cities_list");
        search.findViewById(R.id.txt_select_where).performClick();
        assertEquals(0, choices().length);
        Global.StoreFileToAppCache(search, "[{\"city_id\":\"9\",\"city_name\":\"Taif\"}]", "cities_list");
        search.findViewById(R.id.txt_select_where).performClick();
        // The Nearest location row comes first, ahead of the cached cities.
        assertEquals("Nearest location,Taif", String.join(",", choices()));
        Global.StoreFileToAppCache(search, cities, "cities_list");

        // Today: a time before the next bookable half hour is moved up to it.
        Calendar earliest = Calendar.getInstance();
        // Rounds down to the half hour, then adds one hour: at 14:10 this gives 15:00, and at
        // 14:40 it gives 15:30. Picking 00:00 today falls before that time, so the screen has to
        // move the start up to it.
        earliest.set(Calendar.MINUTE, earliest.get(Calendar.MINUTE) < 30 ? 0 : 30);
        earliest.add(Calendar.HOUR_OF_DAY, 1);
        pickDateAndTime(from, Calendar.getInstance(), 0, 0);
        assertEquals(earliest.get(Calendar.HOUR_OF_DAY), Global.start_date_time.get(Calendar.HOUR_OF_DAY));
        assertEquals(earliest.get(Calendar.MINUTE), Global.start_date_time.get(Calendar.MINUTE));

        // Another day: the time stays, the end follows booking_day_range (1 day), and the end can't be before the start.
        pickDateAndTime(from, daysFromNow(3), 10, 30);
        SimpleDateFormat shown = new SimpleDateFormat(Global.pattern);
        assertEquals(shown.format(Global.start_date_time.getTime()), from.getText().toString());
        // With a 1-day range, a start on day 3 at 10:30 puts the end on day 4 at 10:30, exactly
        // 86,400,000 ms later.
        assertEquals(24 * 3600000L, Global.end_date_time.getTimeInMillis() - Global.start_date_time.getTimeInMillis());
        // The end picker's minimum equals the start, so an earlier end can't be chosen. Day 11 at
        // 18:00 against a start on day 3 at 10:30 is 8 days and 7.5 hours, which Global.days()
        // must count as 8.
        Calendar endMin = pickDateAndTime(until, daysFromNow(11), 18, 0);
        assertEquals(Global.start_date_time.getTimeInMillis(), endMin.getTimeInMillis());
        assertEquals(8, Global.days());
        assertEquals(shown.format(Global.end_date_time.getTime()), until.getText().toString());

        // Riyadh has no cars: the map says so.
        search.findViewById(R.id.txt_select_where).performClick();
        // The server's cities follow the fixed first row in the order the server gives them, so
        // index 2 is Riyadh.
        assertEquals("Nearest location,Jeddah,Riyadh,Makkah", String.join(",", choices()));
        choose(2);
        search.findViewById(R.id.btn_filter).performClick();
        back(search);
        TestApp.waitUntil(() -> alert().equals("No data found"));
        // The shared filter parameters carry Riyadh's city_id and the latitude that CityGeocoder
        // gave for the name, compared within 1e-9.
        assertEquals("2", Global.get_filterable_data.optString("city_id"));
        assertEquals(24.7136, Global.get_filterable_data.optDouble("latitude"), 1e-9);
        assertTrue(!CityGeocoder.calledOnMain);

        // Jeddah: its sedans come back, at week prices for the 8 days.
        search = open(menu, MapFragment.txt_heading, SearchViewController.class);
        search.findViewById(R.id.txt_select_where).performClick();
        choose(1);
        search.findViewById(R.id.btn_filter).performClick();
        back(search);
        // Waiting on both the city id and the two markers avoids reading the map before the Jeddah
        // reply is drawn.
        TestApp.waitUntil(() -> Global.get_filterable_data.optString("city_id").equals("1") && map.getMarkers().size() == 2);
        assertEquals(21.4858, Global.get_filterable_data.optDouble("latitude"), 1e-9);
        // Only the prefix up to "18:00:" is fixed, so whatever follows the minutes is not checked;
        // Locale.ENGLISH keeps the digits comparable.
        String end = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Global.end_date_time.getTime()) + " 18:00:";
        assertTrue(Global.get_filterable_data.optString("end_date_time").startsWith(end));
        String heading = MapFragment.txt_heading.getText().toString();
        // The heading is passed as the assertion message, so a failure shows what the map
        // displayed.
        assertTrue(heading, heading.startsWith("Jeddah") && heading.contains(shown.format(Global.end_date_time.getTime())));
        // The grid lists the same cars; each row is built straight from the adapter, so rows off
        // screen are checked too.
        menu.findViewById(R.id.txt_grid).performClick();
        ListView list = menu.findViewById(R.id.list_cars);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String model = ((TextView) row.findViewById(R.id.txt_car_model)).getText().toString();
            String price = ((TextView) row.findViewById(R.id.txt_price)).getText().toString();
            // Each price must begin with its model's rate: 130 for Toyota Camry, 105 for any other
            // model.
            assertTrue(model + " " + price, price.startsWith(model.equals("Toyota Camry") ? "130" : "105"));
        }
    }

    @Test
    public void filterNarrowsTheCarsByMakeModelYearAndPriceAndClearsBack() {
        SlideMenuViewController menu = MenuMapTest.openMenu();
        GoogleMap map = MenuMapTest.locate(menu);
        // The filter screen opens from the menu's own button, not from the map heading.
        FilterViewController filter = open(menu, menu.findViewById(R.id.txt_filter), FilterViewController.class);
        filter.findViewById(R.id.txt_select_maker).performClick();
        // Makers appear in the server's order, so choose(1) picks Hyundai.
        assertEquals("Toyota,Hyundai,Nissan,Kia", String.join(",", choices()));
        choose(1);
        filter.findViewById(R.id.txt_select_model).performClick();
        // Models arrive from the server after the make is picked, so the test waits until Elantra
        // heads the list before choose(0).
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && choices()[0].equals("Elantra"));
        choose(0);
        filter.findViewById(R.id.txt_select_year).performClick();
        // Years are listed newest first: choose(2) is 2021, and choose(0) further down is 2023.
        assertEquals("2023,2022,2021", String.join(",", choices()));
        choose(2);
        filter.findViewById(R.id.btn_filter).performClick();
        back(filter);
        // model_id 4 is sent for Elantra, and exactly one place remains, with listing 2 as its
        // first car.
        TestApp.waitUntil(() -> Global.get_filterable_data.optString("model_id").equals("4") && Global.filter_items_maps.size() == 1);
        assertEquals("2", Global.filter_items_maps.get(0).cars.get(0).listing_id);

        // The chosen make, model and year stay; no Hyundai Elantra is from 2023.
        filter = open(menu, menu.findViewById(R.id.txt_filter), FilterViewController.class);
        assertEquals("Elantra", ((TextView) filter.findViewById(R.id.txt_select_model)).getText().toString());
        filter.findViewById(R.id.txt_select_year).performClick();
        choose(0);
        filter.findViewById(R.id.btn_filter).performClick();
        back(filter);
        TestApp.waitUntil(() -> alert().equals("No data found"));
        // The result list is empty after the no-data reply.
        assertEquals(0, Global.filter_items.size());

        // Clear all: every type's cars come back, one place each.
        filter = open(menu, menu.findViewById(R.id.txt_filter), FilterViewController.class);
        filter.findViewById(R.id.btn_clear_all_filter).performClick();
        back(filter);
        TestApp.waitUntil(() -> map.getMarkers().size() == 6);

        // With no cached price range the filter still applies, without a price filter.
        String ranges = Global.ReadFileFromAppCache(menu, "price_ranges");
        // With an empty price_ranges file, applying the filter must leave MapFragment.price_range
        // empty; the cached ranges are restored right after, so the slider step below has its
        // range again.
        Global.StoreFileToAppCache(menu, "", "price_ranges");
        filter = open(menu, menu.findViewById(R.id.txt_filter), FilterViewController.class);
        filter.findViewById(R.id.btn_filter).performClick();
        back(filter);
        assertEquals("", MapFragment.price_range);
        Global.StoreFileToAppCache(menu, ranges, "price_ranges");

        // Price range dragged down to its lowest end: only the 90 SAR car is left.
        filter = open(menu, menu.findViewById(R.id.txt_filter), FilterViewController.class);
        View bar = filter.findViewById(R.id.rangeSeekbar);
        // The bar has no size until a paced frame lays it out, and a touch on a zero-width bar
        // would hit nothing.
        TestApp.waitUntil(() -> bar.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // Pressed at the far right edge (width minus 1, y 5), dragged to x 0 and released 100 ms
        // later, which takes what sat at the right end down to the lowest end of the range.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, 5, 0));
        filter.findViewById(R.id.btn_filter).performClick();
        back(filter);
        // The range is sent as low-high; at the bottom it is 90-91, and only listing 5 falls
        // inside it.
        TestApp.waitUntil(() -> Global.get_filterable_data.optString("price_range").equals("90-91") && Global.filter_items_maps.size() == 1);
        assertEquals("5", Global.filter_items_maps.get(0).cars.get(0).listing_id);

        // Riyadh, picked in the filter, has no cars.
        filter = open(menu, menu.findViewById(R.id.txt_filter), FilterViewController.class);
        filter.findViewById(R.id.txt_select_where).performClick();
        // Here index 1 gives Riyadh's city_id 2, while the search screen needed index 2 because of
        // its Nearest location row.
        choose(1);
        filter.findViewById(R.id.btn_filter).performClick();
        back(filter);
        TestApp.waitUntil(() -> alert().equals("No data found"));
        assertEquals("2", Global.get_filterable_data.optString("city_id"));
        // The slider's range stays in the request when only the city changes.
        assertEquals("90-91", Global.get_filterable_data.optString("price_range"));
    }
}
