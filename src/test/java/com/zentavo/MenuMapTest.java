package com.zentavo;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zentavo.custom.Global;
import com.zentavo.fragments.CarDetailFragment;
import com.zentavo.fragments.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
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
        Global.car_types.clear();
        if (Global.filter_items_maps != null) {
            Global.filter_items_maps.clear();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LanguageSelectionViewController language = Robolectric.setupActivity(LanguageSelectionViewController.class);
        TestApp.waitUntil(() -> Global.ReadFileFromAppCache(language, "country_codes").startsWith("["));
        language.findViewById(R.id.btn_english).performClick();
        TestApp.waitUntil(language::isFinishing);
        return Robolectric.setupActivity(SlideMenuViewController.class);
    }

    /** The device reports its position in Jeddah; the map then loads the first car type's cars. */
    static GoogleMap locate(SlideMenuViewController menu) {
        TestApp.waitUntil(() -> Global.car_types.size() > 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5433);
        fix.setLongitude(39.1728);
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestApp.waitUntil(() -> Global.filter_items_maps != null && Global.filter_items_maps.size() > 0);
        return Global.parent_fragment.googleMap;
    }

    static Intent started(SlideMenuViewController menu, Class<?> activity) {
        for (Intent i = shadowOf(menu).getNextStartedActivity(); i != null; i = shadowOf(menu).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + activity.getSimpleName());
    }

    private static Fragment shown(SlideMenuViewController menu) {
        menu.getFragmentManager().executePendingTransactions();
        return menu.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void homeMapShowsCarTypesAndTheirCarsOnTheMapListAndPager() {
        SlideMenuViewController menu = openMenu();
        GoogleMap map = locate(menu);
        android.widget.LinearLayout types = menu.findViewById(R.id.layout_car_types);
        assertEquals(3, types.getChildCount());
        assertEquals("Sedan", text(types.getChildAt(0), R.id.txt_car_type));
        assertEquals("SUV", text(types.getChildAt(1), R.id.txt_car_type));

        // The header shows the search dates: from the next hour to booking_day_range (1) day later.
        SimpleDateFormat shown = new SimpleDateFormat(Global.pattern);
        String heading = MapFragment.txt_heading.getText().toString();
        assertTrue(heading, heading.contains(shown.format(Global.start_date_time.getTime()) + " - " + shown.format(Global.end_date_time.getTime())));
        assertEquals(24 * 3600000L, Global.end_date_time.getTimeInMillis() - Global.start_date_time.getTimeInMillis());
        assertTrue(Global.start_date_time.after(Calendar.getInstance()));

        // The first type (sedans: two cars at two places) loads by itself.
        assertEquals(2, map.getMarkers().size());
        Marker camry = null;
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().latitude == 21.5433) {
                camry = m;
            }
        }
        map.clickMarker(camry);
        android.support.v4.view.ViewPager pager = menu.findViewById(R.id.pager);
        TestApp.waitUntil(() -> pager.getChildCount() > 0);
        assertEquals("Toyota Camry", text(pager.getChildAt(0), R.id.txt_car_model));
        assertTrue(text(pager.getChildAt(0), R.id.txt_price).startsWith("150"));
        pager.getChildAt(0).findViewById(R.id.layout_item_click).performClick();
        assertTrue(shown(menu) instanceof CarDetailFragment);
        assertEquals("1", Global.listing_id);
        menu.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(shown(menu) instanceof MapFragment);

        // SUVs: three cars at three places; the list in the server's order, nearest first.
        types.getChildAt(1).findViewById(R.id.txt_car_type).performClick();
        TestApp.waitUntil(() -> map.getMarkers().size() == 3);
        menu.findViewById(R.id.txt_grid).performClick();
        ListView list = menu.findViewById(R.id.list_cars);
        assertEquals(3, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nissan Patrol", text(row, R.id.txt_car_model));
        list.performItemClick(row, 0, 0);
        assertTrue(shown(menu) instanceof CarDetailFragment);
        assertEquals("3", Global.listing_id);
    }

    @Test
    public void leasingLoadsLeaseableCarsPricedForTheChosenMonths() {
        SlideMenuViewController menu = openMenu();
        GoogleMap map = locate(menu);
        menu.findViewById(R.id.txt_grid).performClick();
        menu.findViewById(R.id.img_switch_on_off_leaseable).performClick();
        TestApp.waitUntil(() -> Global.filter_items.size() == 2 && camry() >= 0);
        assertEquals("2400", Global.filter_items.get(camry()).price_per_month);
        // 3 months by default: the end is 3 * 30 - 1 days after the start.
        assertEquals(89, (Global.end_date_time.getTimeInMillis() - Global.start_date_time.getTimeInMillis()) / (24 * 3600000L));
        android.widget.LinearLayout months = menu.findViewById(R.id.layout_leaseable_items);
        assertEquals(3, months.getChildCount());
        months.getChildAt(2).findViewById(R.id.btn).performClick();
        assertEquals(359, (Global.end_date_time.getTimeInMillis() - Global.start_date_time.getTimeInMillis()) / (24 * 3600000L));
        ListView list = menu.findViewById(R.id.list_cars);
        android.view.View row = list.getAdapter().getView(camry(), null, list);
        assertTrue(text(row, R.id.txt_price), text(row, R.id.txt_price).startsWith("2000"));
    }

    /** Position of listing 1 (a leaseable Camry) in the loaded cars, or -1. */
    private static int camry() {
        for (int i = 0; i < Global.filter_items.size(); i++) {
            if (Global.filter_items.get(i).listing_id.equals("1") && Global.is_lease_able_listing) {
                return i;
            }
        }
        return -1;
    }
}
