/*
 * Drives the slide-menu activity under Robolectric against a local backend that is started before
 * each test and stopped after it. The tests cover the home map's car-type tabs with their markers,
 * pager and list, leasing mode, the drawer for signed-out and signed-in users, and the language
 * switch. Static helpers open the menu through the English language screen, feed a GPS fix once
 * the map listens for one, and find started intents and the fragment in content_frame. Much of the
 * state sits in static fields of Global and SlideMenuViewController, which the tests read
 * directly, so openMenuAsIs empties the car-type and map lists before each opening.
 */
package com.zentavo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zentavo.custom.Global;
import com.zentavo.custom.adapter.MapPagerAdapter;
import com.zentavo.fragments.CarDetailFragment;
import com.zentavo.fragments.MapFragment;
import com.zentavo.fragments.WebviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuMapTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The launcher caches the settings, English is chosen, and the menu opens on the home map with location allowed. */
    static SlideMenuViewController openMenu() {
        return openMenu(null);
    }

    /** As openMenu(), with userId (if not null) cached as the signed-in user. */
    static SlideMenuViewController openMenu(String userId) {
        // With both location permissions granted up front, the map has no request to make; tests
        // that check the request itself call openMenuAsIs instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return openMenuAsIs(userId);
    }

    private static SlideMenuViewController openMenuAsIs(String userId) {
        // These lists are static, so a previous opening's car types or map items could otherwise
        // satisfy the waits in locate and the tests at once; filter_items_maps may still be null,
        // hence the check.
        Global.car_types.clear();
        if (Global.filter_items_maps != null) {
            Global.filter_items_maps.clear();
        }
        LanguageSelectionViewController language = TestApp.chooseEnglish();
        if (userId != null) {
            // The id is cached through the language activity's context under "user_id", the key
            // the tests later read back to tell a signed-in user from a signed-out one.
            Global.StoreFileToAppCache(language, userId, "user_id");
        }
        // setup() runs create, start, resume and visible; the controller is kept in the static
        // field so a caller can drive the menu's lifecycle afterwards.
        controller = Robolectric.buildActivity(SlideMenuViewController.class).setup();
        return controller.get();
    }

    /** The menu activity last opened by openMenu, to bring it back to the front. */
    static ActivityController<SlideMenuViewController> controller;

    /** When the map asks for a fix, the device reports its position in Jeddah; the map then loads the first car type's cars. */
    static GoogleMap locate(SlideMenuViewController menu) {
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE));
        // A fix simulated before the map registers its listener would reach no one, so this waits
        // for the registration first.
        TestApp.waitUntil(() -> !gps.getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5433);
        fix.setLongitude(39.1728);
        gps.simulateLocation(fix);
        // Waiting for a non-empty filter_items_maps means the search around the fix has returned,
        // not merely started.
        TestApp.waitUntil(() -> Global.filter_items_maps != null && Global.filter_items_maps.size() > 0);
        return Global.parent_fragment.googleMap;
    }

    /**
     * Drains the menu's started-activity queue in order until an intent for the given class turns
     * up; intents taken before it are used up and cannot be found by a later call, and an empty
     * queue ends in an AssertionError.
     */
    static Intent started(SlideMenuViewController menu, Class<?> activity) {
        for (Intent i = shadowOf(menu).getNextStartedActivity(); i != null; i = shadowOf(menu).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + activity.getSimpleName());
    }

    private static Fragment shown(SlideMenuViewController menu) {
        // A click only queues the fragment transaction, so it is run here before content_frame is
        // read.
        menu.getFragmentManager().executePendingTransactions();
        return menu.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void homeMapShowsCarTypesAndTheirCarsOnTheMapListAndPager() {
        SlideMenuViewController menu = openMenu();
        GoogleMap map = locate(menu);
        LinearLayout types = menu.findViewById(R.id.layout_car_types);
        // The strip holds three car-type views; the first two are checked by name.
        assertEquals(3, types.getChildCount());
        assertEquals("Sedan", text(types.getChildAt(0), R.id.txt_car_type));
        assertEquals("SUV", text(types.getChildAt(1), R.id.txt_car_type));

        // The header shows the search dates: from the next hour to booking_day_range (1) day later.
        SimpleDateFormat shown = new SimpleDateFormat(Global.pattern);
        String heading = MapFragment.txt_heading.getText().toString();
        assertTrue(heading, heading.contains(shown.format(Global.start_date_time.getTime()) + " - " + shown.format(Global.end_date_time.getTime())));
        // 24 * 3600000 ms is 86,400,000 ms, exactly one day between start and end.
        assertEquals(24 * 3600000L, Global.end_date_time.getTimeInMillis() - Global.start_date_time.getTimeInMillis());
        assertTrue(Global.start_date_time.after(Calendar.getInstance()));

        // The first type (sedans: two cars at two places) loads by itself.
        assertEquals(2, map.getMarkers().size());
        Marker camry = null;
        // The Camry is picked by an exact latitude match with 21.5433, the same value as the fix
        // in locate; if no marker matches, camry stays null and that null is passed to
        // clickMarker.
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().latitude == 21.5433) {
                camry = m;
            }
        }
        map.clickMarker(camry);
        ViewPager pager = menu.findViewById(R.id.pager);
        // The pager's pages are added after the click, so the test polls for them.
        TestApp.waitUntil(() -> pager.getChildCount() > 0);
        assertEquals("Toyota Camry", text(pager.getChildAt(0), R.id.txt_car_model));
        // Only the leading digits are checked, so any text after the price does not matter.
        assertTrue(text(pager.getChildAt(0), R.id.txt_price).startsWith("150"));
        pager.getChildAt(0).findViewById(R.id.layout_item_click).performClick();
        assertTrue(shown(menu) instanceof CarDetailFragment);
        assertEquals("1", Global.listing_id);
        // The back key is expected to pop the car detail and bring the map fragment back.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shown(menu) instanceof MapFragment);

        // SUVs: three cars at three places; the list in the server's order, nearest first.
        types.getChildAt(1).findViewById(R.id.txt_car_type).performClick();
        // The SUV tab's cars load through another request; the wait ends once all three markers
        // are on the map.
        TestApp.waitUntil(() -> map.getMarkers().size() == 3);
        menu.findViewById(R.id.txt_grid).performClick();
        ListView list = menu.findViewById(R.id.list_cars);
        assertEquals(3, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row from the adapter, which works whether
        // or not the list has been laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nissan Patrol", text(row, R.id.txt_car_model));
        list.performItemClick(row, 0, 0);
        assertTrue(shown(menu) instanceof CarDetailFragment);
        assertEquals("3", Global.listing_id);
    }

    @Test
    public void withoutLocationPermissionTheMapAsksForItAndLoadsOnceAllowed() {
        SlideMenuViewController menu = openMenuAsIs(null);
        Intent[] asked = new Intent[1];
        // The one-element array lets the lambda hand back the intent, since a lambda may only
        // capture effectively final locals; the first started activity is the permission request.
        TestApp.waitUntil(() -> (asked[0] = shadowOf(menu).getNextStartedActivity()) != null);
        // This extra of the framework's permission-request intent lists the permissions asked for,
        // fine location first.
        String[] permissions = asked[0].getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, permissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The result is delivered by hand with request code 101 and 0
        // (PackageManager.PERMISSION_GRANTED) for both permissions, after the shadow has granted
        // them.
        Global.parent_fragment.onRequestPermissionsResult(101, permissions, new int[]{0, 0});
        locate(menu);
        assertEquals(3, Global.car_types.size());
    }

    @Test
    public void withLocationDeniedTheMapStillShowsItsCarTypesAndTheCarsAtTheDefaultPlace() {
        // The shared position is zeroed so no position left by an earlier test can take part in
        // this search.
        Global.currentlat = 0;
        Global.currentlng = 0;
        SlideMenuViewController menu = openMenuAsIs(null);
        Intent[] asked = new Intent[1];
        TestApp.waitUntil(() -> (asked[0] = shadowOf(menu).getNextStartedActivity()) != null);
        // Both results are -1 (PackageManager.PERMISSION_DENIED); the map is still expected to
        // load car types and items without a fix.
        Global.parent_fragment.onRequestPermissionsResult(101, asked[0].getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"), new int[]{-1, -1});
        TestApp.waitUntil(() -> Global.filter_items_maps != null && Global.filter_items_maps.size() > 0);
        assertEquals(3, Global.car_types.size());
        GoogleMap map = Global.parent_fragment.googleMap;
        // Tapping any marker must still fill the pager, as with a real fix.
        map.clickMarker(map.getMarkers().get(0));
        ViewPager pager = menu.findViewById(R.id.pager);
        TestApp.waitUntil(() -> pager.getChildCount() > 0);
    }

    @Test
    public void mapPagerKeepsItsPagesWhenAViewIsInsertedOrAMissingOneRemoved() {
        Context c = RuntimeEnvironment.getApplication();
        ViewPager pager = new ViewPager(c);
        View a = new View(c), added = new View(c);
        // The initial views sit in an ArrayList rather than the fixed-size list from
        // Arrays.asList, so the list the adapter gets can take insertions.
        MapPagerAdapter adapter = new MapPagerAdapter(new ArrayList<>(Arrays.asList(a, new View(c))));
        pager.setAdapter(adapter);
        // The new view goes in at index 0, ahead of the two views the adapter started with.
        adapter.addView(added, 0);
        pager.setCurrentItem(1);
        assertEquals(1, pager.getChildCount());
        assertEquals(a, pager.getChildAt(0));
        // A view the adapter never held is removed; the pager is then expected to show the
        // inserted view as its first child.
        adapter.removeView(pager, new View(c));
        assertEquals(added, pager.getChildAt(0));
    }

    @Test
    public void leasingLoadsLeaseableCarsPricedForTheChosenMonths() {
        SlideMenuViewController menu = openMenu();
        GoogleMap map = locate(menu);
        menu.findViewById(R.id.txt_grid).performClick();
        // The list mode is opened first and leaseable mode switched on there, with the list of
        // cars then read from Global.filter_items.
        menu.findViewById(R.id.img_switch_on_off_leaseable).performClick();
        // camry() returns -1 until leasing mode is on and listing 1 is loaded, so the wait covers
        // both the reload and the mode switch.
        TestApp.waitUntil(() -> Global.filter_items.size() == 2 && camry() >= 0);
        assertEquals("2400", Global.filter_items.get(camry()).price_per_month);
        // 3 months by default: the end is 3 * 30 - 1 days after the start.
        assertEquals(89, (Global.end_date_time.getTimeInMillis() - Global.start_date_time.getTimeInMillis()) / (24 * 3600000L));
        LinearLayout months = menu.findViewById(R.id.layout_leaseable_items);
        assertEquals(3, months.getChildCount());
        // The third month button gives 359 days, which is 12 * 30 - 1, so it picks a twelve-month
        // term.
        months.getChildAt(2).findViewById(R.id.btn).performClick();
        assertEquals(359, (Global.end_date_time.getTimeInMillis() - Global.start_date_time.getTimeInMillis()) / (24 * 3600000L));
        ListView list = menu.findViewById(R.id.list_cars);
        View row = list.getAdapter().getView(camry(), null, list);
        // The row is rebuilt for the Camry's position after the term change, and its price is
        // expected to start with 2000 instead of the 2400 per month held for the default term; the
        // failure message carries the text shown.
        assertTrue(text(row, R.id.txt_price), text(row, R.id.txt_price).startsWith("2000"));
    }

    /** Position of listing 1 (a leaseable Camry) in the loaded cars, or -1. */
    private static int camry() {
        for (int i = 0; i < Global.filter_items.size(); i++) {
            // is_lease_able_listing is one global flag rather than a field of each item, so
            // listing 1 counts only while leasing mode is on.
            if (Global.filter_items.get(i).listing_id.equals("1") && Global.is_lease_able_listing) {
                return i;
            }
        }
        return -1;
    }

    private static LinearLayout rows(SlideMenuViewController menu) {
        return menu.findViewById(R.id.layout_menu_items);
    }

    private static void tapRow(SlideMenuViewController menu, int index) {
        rows(menu).getChildAt(index).findViewById(R.id.txt).performClick();
    }

    private static boolean drawerOpen() {
        // The drawer counts as open only while the menu layout is VISIBLE.
        return SlideMenuViewController.layout_menu.getVisibility() == View.VISIBLE;
    }

    private static void swipeFromEdge() {
        long t = SystemClock.uptimeMillis();
        View d = SlideMenuViewController.mDrawerLayout;
        // The touch goes down 2 px from the left edge, moves to x 200 over 50 ms and lifts at 100
        // ms, all at y 300: a swipe that would open an unlocked drawer.
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 300, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 300, 0));
    }

    @Test
    public void loggedOutMenuOpensItsPagesAndLogin() {
        SlideMenuViewController menu = openMenu();
        // Waiting for the car types means the home screen's first load is done before the menu
        // rows are read.
        TestApp.waitUntil(() -> Global.car_types.size() > 0);
        assertEquals(5, rows(menu).getChildCount());
        String[] titles = {"SEARCH CARS", "ABOUT US", "CONTACT US", "TERMS & CONDITIONS", "LOG IN / SIGN UP"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows(menu).getChildAt(i), R.id.txt).toUpperCase());
            ImageView icon = rows(menu).getChildAt(i).findViewById(R.id.img_icon);
            // Each icon is matched by the resource id its drawable was created from, in the order
            // of menuIconsWithoutLogin.
            assertEquals((int) SlideMenuViewController.menuIconsWithoutLogin[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.INVISIBLE, SlideMenuViewController.txt_profile_name.getVisibility());

        // The screens lock the drawer closed: a swipe from the edge leaves it shut, the menu button opens it.
        assertTrue(!drawerOpen());
        swipeFromEdge();
        assertTrue(!drawerOpen());
        Global.parent_fragment.btn_left.performClick();
        assertTrue(drawerOpen());

        String[] pages = {"about-zentavo", "contact-us", "terms-and-conditions"};
        // Rows 1 to 3 each open a static page in the web view; row 2, for example, gives
        // server.url() + "static_pages/2-contact-us.html". Each tap closes the drawer, and the
        // menu button reopens it before the next tap.
        for (int i = 1; i <= 3; i++) {
            tapRow(menu, i);
            assertTrue(!drawerOpen());
            assertTrue(shown(menu) instanceof WebviewFragment);
            assertEquals(server.url() + "static_pages/2-" + pages[i - 1] + ".html", Global.webviewLink);
            assertEquals(Global.menu_items.get(i).title, SlideMenuViewController.txt_heading.getText().toString());
            SlideMenuViewController.btn_left.performClick();
            assertTrue(drawerOpen());
        }
        // A phone link with no app to take it: the page stays, and nothing crashes.
        WebView web = shown(menu).getView().findViewById(R.id.webview_browser);
        web.loadUrl(server.url() + "static_pages/2-contact-us.html");
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // device with no dialler; it is turned off again so later starts are only recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:920000000");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals(server.url() + "static_pages/2-contact-us.html", web.getUrl());
        // Row 0, search, brings back the home map; row 4 starts the login screen.
        tapRow(menu, 0);
        assertTrue(shown(menu) instanceof MapFragment);
        tapRow(menu, 4);
        started(menu, LoginViewController.class);
    }

    @Test
    public void signedInMenuShowsTheProfileOpensItsScreensAndLogsOut() {
        SlideMenuViewController menu = openMenu("1");
        GoogleMap map = locate(menu);
        // A signed-in user gets ten rows, each with the icon at the same index of
        // menuIconsWithLogin.
        assertEquals(10, rows(menu).getChildCount());
        for (int i = 0; i < 10; i++) {
            ImageView icon = rows(menu).getChildAt(i).findViewById(R.id.img_icon);
            assertEquals((int) SlideMenuViewController.menuIconsWithLogin[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals("MY RENTALS", text(rows(menu).getChildAt(1), R.id.txt).toUpperCase());
        // get_my_bookings caches the profile for the header and finds booking 1004 finished and unrated.
        assertEquals("Sara Ahmed", SlideMenuViewController.txt_profile_name.getText().toString());
        assertTrue(SlideMenuViewController.txt_profile_balance.getText().toString().endsWith("150.00"));
        // Booking 1004 needs a rating, so opening the menu starts the feedback screen by itself;
        // the call fails if it was not started.
        Intent feedback = started(menu, MyBookingFeedbackActivity.class);
        assertEquals("1004", Global.selected_booking_json.optString("booking_id"));

        // The null at index 0 keeps indices equal to row numbers; row 0 is not tapped in this
        // loop.
        Class<?>[] screens = {null, com.zentavo.fragments.MyBookingFragment.class, com.zentavo.fragments.SettingsFragment.class,
                com.zentavo.fragments.MyFavFragment.class, WebviewFragment.class};
        for (int i = 1; i < screens.length; i++) {
            tapRow(menu, i);
            assertEquals(screens[i], shown(menu).getClass());
        }
        // Row 4, the last one tapped, leaves the business form in the web view with the user id 1
        // in its query.
        assertEquals(server.url() + "en/business-form?user_id=1&android=1", Global.webviewLink);
        // The wallet button replaces the link with the balance history for the same user.
        SlideMenuViewController.btn_user_wallet.performClick();
        assertEquals(server.url() + "customer-blanace-history.php?uid=1&android=1", Global.webviewLink);

        tapRow(menu, 9);
        // Row 9 starts a market: URL for the app's store page.
        assertEquals("market://details?id=com.zentavo.allie", shadowOf(menu).getNextStartedActivity().getDataString());

        tapRow(menu, 8);
        // Row 8 asks for confirmation first; the negative button leaves the cached user id in
        // place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("1", Global.ReadFileFromAppCache(menu, "user_id"));
        tapRow(menu, 8);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming logs out: the menu finishes and the cached user id reads back as an empty
        // string.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(menu::isFinishing);
        assertEquals("", Global.ReadFileFromAppCache(menu, "user_id"));
        // The menu restarts itself through an intent, so a new activity is built from that intent
        // and shows the signed-out rows on the map.
        SlideMenuViewController again = Robolectric.buildActivity(SlideMenuViewController.class, started(menu, SlideMenuViewController.class)).setup().get();
        assertEquals(5, rows(again).getChildCount());
        assertTrue(shown(again) instanceof MapFragment);
    }

    @Test
    public void anUnverifiedUserWithoutBookingsIsSentToVerifyTheirNumber() {
        SlideMenuViewController menu = openMenu("2");
        locate(menu);
        // User 2 has no bookings, and check_booking is expected to be cached as "0".
        assertEquals("0", Global.ReadFileFromAppCache(menu, "check_booking"));
        // The verification screen for the phone number is started after the map has loaded.
        started(menu, VerifyUserViewController.class);
        assertEquals("Omar Khalid", SlideMenuViewController.txt_profile_name.getText().toString());
    }

    @Test
    public void languageButtonRestartsTheMenuInArabic() {
        SlideMenuViewController menu = openMenu();
        menu.findViewById(R.id.btn_lang).performClick();
        // The switch finishes the menu and caches language_id "1".
        TestApp.waitUntil(menu::isFinishing);
        assertEquals("1", Global.ReadFileFromAppCache(menu, "language_id"));
        SlideMenuViewController arabic = Robolectric.buildActivity(SlideMenuViewController.class, started(menu, SlideMenuViewController.class)).setup().get();
        // The restarted menu reads is_rtl as "yes", which shows its resources now come from the
        // Arabic configuration.
        assertEquals("yes", arabic.getString(R.string.is_rtl));
        // \p{InArabic} matches any character in the Unicode Arabic block, so the row title must
        // contain Arabic script.
        assertTrue(text(rows(arabic).getChildAt(1), R.id.txt).matches(".*\\p{InArabic}.*"));
        assertEquals(R.drawable.btn_ar, shadowOf(((ImageView) arabic.findViewById(R.id.btn_lang)).getDrawable()).getCreatedFromResId());
    }
}
