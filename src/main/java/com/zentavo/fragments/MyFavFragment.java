/*
 * Loads the favourite cars for the user id kept in the app cache, shows them in a pull-to-refresh
 * list, and opens a car detail screen when a row is tapped. onCreateView restores language
 * settings into Global, resets the shared header in SlideMenuViewController, builds the response
 * callback, and then makes the first request. get_favorite_cars sends the request through
 * WebService with mCallback, and the callback parses the reply into Global.fav and binds a new
 * adapter over that list. clicked_process looks up the tapped row in Global.fav by position, so
 * the list on screen and Global.fav must stay in step. onRefresh reuses the same request path with
 * the pull-to-refresh flag set.
 */
package com.zentavo.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.custom.adapter.FavCarsAdapter;
import com.zentavo.custom.array.favArray;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView list_my_fav;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Assigned in onCreateView before the first request. get_favorite_cars passes it to
     * WebService, so a call made before onCreateView would pass null.
     */
    private WebService.myCallback mCallback;
    private WebService mWebService;

    /**
     * Runs the shared Global cleanup each time this view is torn down, after the framework's own
     * onDestroyView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Global.ReleaseMemoryOnDestory();
    }

    /**
     * Sets the JVM default locale and pushes a new Configuration holding only that locale into
     * this fragment's Resources, so later resource lookups use it. API 17 and up use setLocale,
     * which also sets the layout direction; older releases only have the public locale field.
     * Global's font change runs before the locale is applied.
     */
    private void UpdateResources(Locale myLocale) {
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(myLocale);
        android.content.res.Configuration conf = new android.content.res.Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(myLocale);
        } else {
            conf.locale = myLocale;
        }
        Resources res = getResources();
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The language ids are reread from the cache on every view creation. language_data is
        // reloaded only when it is empty, and languageObj is rebuilt only when its string form is
        // shorter than 10 characters.
        Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
        Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
        if (Global.language_data.equalsIgnoreCase("")) {
            Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
        }
        if (Global.languageObj.toString().length() < 10) {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }
        UpdateResources(new Locale(Global.app_language));

        View rootView = inflater.inflate(R.layout.fragment_my_fav, container, false);

        // Records this screen in Global with the back flag off and an empty back tag;
        // clicked_process later sets the tag to car_detail before opening the detail screen.
        Global.controllerName = "MyFavFragment";
        Global.isBackFunctionally = false;
        Global.device_back_tag = "";

        // The header views are static fields shared by every screen, so each fragment resets all
        // of them. Here the left button becomes a menu button that opens the drawer.
        SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "my_favourites"));
        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
        SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
        // Swiping the drawer open is allowed only when finger gestures are enabled; otherwise the
        // drawer is locked closed.
        if(Global.isFingerGestureEnable){
            SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }else{
            SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
        SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
            }
        });
        // Drops any right-side buttons that a previous screen added to the shared header.
        SlideMenuViewController.layout_right_buttons.removeAllViews();
        SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        list_my_fav = (ListView) rootView.findViewById(R.id.list_my_fav);
        list_my_fav.setCacheColorHint(Color.TRANSPARENT);
        list_my_fav.setDivider(null);

        // Resets the booking defaults before any car is picked: listings count as non-leasable and
        // end dates auto-change. MapFragment's static SetTimes and SetDateRange then run with
        // these flags in place.
        Global.is_lease_able_listing = false;
        Global.is_auto_change_end_date = true;
        MapFragment.SetTimes();
        MapFragment.SetDateRange();

        // Runs when WebService delivers the reply text. It stops the spinner first and replaces
        // Global.fav with a new empty list, so an error reply leaves an empty list instead of the
        // previous favourites.
        mCallback = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String result) {
                swipeRefreshLayout.setRefreshing(false);
                Global.fav = new ArrayList<>();
                try {
                    JSONObject jo = new JSONObject(result);
                    // message and response are stored in WebService's static fields. A response
                    // other than success (case-insensitive) shows the message, looked up as a
                    // language key, in an alert; the list is still rebound, but to the empty
                    // Global.fav.
                    WebService.message = jo.getString("message");
                    WebService.response = jo.getString("response");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        JSONArray ja = jo.getJSONArray("data");
                        // A missing key throws and the loop stops; the catch below then shows the
                        // rows read so far, so the list always matches Global.fav.
                        for (int ii = 0; ii < ja.length(); ii++) {
                            JSONObject obj = ja.getJSONObject(ii);
                            Global.ShowLog("job = " + obj.toString());
                            favArray bn_array = new favArray();
                            bn_array.listing_id = obj.getString("listing_id");
                            bn_array.vendor_id = obj.getString("vendor_id");
                            bn_array.type_id = obj.getString("type_id");
                            bn_array.type_name = obj.getString("type_name");
                            bn_array.make_id = obj.getString("make_id");
                            bn_array.make_name = obj.getString("make_name");
                            bn_array.model_id = obj.getString("model_id");
                            bn_array.model_name = obj.getString("model_name");
                            bn_array.vehicle_year = obj.getString("vehicle_year");
                            // no_of_cars and trip_count are read with getInt. A value that can't
                            // be converted throws and ends the loop in the same way as a missing
                            // key.
                            bn_array.no_of_cars = obj.getInt("no_of_cars");
                            bn_array.vehicle_image = obj.getString("vehicle_image");
                            bn_array.thumb_image = obj.getString("thumb_image");
                            bn_array.price_per_day = obj.getString("price_per_day");
                            bn_array.price_per_week = obj.getString("price_per_week");
                            bn_array.price_per_month = obj.getString("price_per_month");
                            bn_array.vehicle_rating = obj.getString("vehicle_rating");
                            bn_array.address = obj.getString("address");
                            bn_array.latitude = obj.getString("latitude");
                            bn_array.longitude = obj.getString("longitude");
                            bn_array.city_id = obj.getString("city_id");
                            bn_array.city_name = obj.getString("city_name");
                            bn_array.listing_status_code = obj.getString("listing_status_code");
                            bn_array.listing_status = obj.getString("listing_status");
                            bn_array.trip_count = obj.getInt("trip_count");
                            bn_array.vendor_class = obj.getString("vendor_class");
                            bn_array.vendor_class_text = obj.getString("vendor_class_text");
                            // Each row's JSON gets an is_last_item flag set to "1" only on the
                            // final index. With 3 rows, indices 0 and 1 get "0" and index 2 gets
                            // "1".
                            if(ii == ja.length() - 1)
                                obj.put("is_last_item","1");
                            else
                                obj.put("is_last_item","0");
                            // The raw row JSON, including the added flag, is kept as obj;
                            // clicked_process passes it on as the clicked car.
                            bn_array.obj = obj;
                            Global.fav.add(bn_array);
                        }
                    } else {
                        Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
                    }

                    // A new adapter over Global.fav is built on every reply, including the failure
                    // branch, so each load replaces the whole list.
                    FavCarsAdapter pcadapter = new FavCarsAdapter(getActivity(), Global.fav);
                    list_my_fav.setAdapter(pcadapter);
                } catch (Exception ee) {
                    Global.ShowLog("service-error = " + ee.getMessage());
                    // Invalid reply JSON lands here before any row is read, so the list is bound
                    // to the empty Global.fav.
                    list_my_fav.setAdapter(new FavCarsAdapter(getActivity(), Global.fav));
                }
            }
        };

        // The click position indexes Global.fav directly. This holds because the adapter is built
        // on that same list.
        list_my_fav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                clicked_process(position);
            }
        });

        // The first load passes false as the pull-to-refresh flag; onRefresh passes true.
        get_favorite_cars(false);

        return rootView;
    }

    /**
     * Prepares Global for a fresh booking of the tapped car. Earlier location and selected-car
     * values are cleared, then the content frame is replaced with a new CarDetailFragment that is
     * added to the back stack, so back returns to this list.
     */
    public void clicked_process(int position) {
        Global.is_open_from_offer = false;
        Global.selected_lat = 0.0;
        Global.selected_lng = 0.0;
        Global.selected_address = "";
        Global.use_another_location = "0";
        Global.selected_car_json = new JSONObject();

        Global.clicked_car_json = new JSONObject();
        // The new JSONObject is replaced at once by the row's stored JSON, so clicked_car_json
        // refers to the same object held in Global.fav.
        Global.clicked_car_json = Global.fav.get(position).obj;
        // Each read has its own try, so a missing or unparsable field skips only that value. A bad
        // latitude leaves the previous car coordinates in place, and listing_id is still read.
        try {
            Global.selected_car_lat = Double.parseDouble(Global.clicked_car_json.getString("latitude"));
            Global.selected_car_lng = Double.parseDouble(Global.clicked_car_json.getString("longitude"));
        } catch (Exception e) {
        }
        try {
            Global.listing_id = Global.clicked_car_json.getString("listing_id");
        } catch (Exception e) {
        }
        try {
            // is_leaseable is not one of the keys the callback copies, so it is read from the raw
            // row JSON. Without it, the flag keeps its current value.
            if (Global.clicked_car_json.getString("is_leaseable").equalsIgnoreCase("1")) {
                Global.is_lease_able_listing = true;
            } else {
                Global.is_lease_able_listing = false;
            }
        } catch (Exception e) {
        }

        // SetTimes and SetDateRange run again once is_lease_able_listing has been set for this
        // car.
        Global.is_auto_change_end_date = true;
        MapFragment.SetTimes();
        MapFragment.SetDateRange();

        // The back tag is set before addToBackStack, which uses it as the back stack entry name.
        // The detail fragment is also kept in Global.detail_fragment.
        Global.device_back_tag = "car_detail";
        Global.isReloadControllerData = true;
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        Global.detail_fragment = new CarDetailFragment();
        fragmentTransaction.replace(R.id.content_frame, Global.detail_fragment);
        fragmentTransaction.addToBackStack(Global.device_back_tag);
        fragmentTransaction.commit();
    }

    /**
     * The progress bar is created hidden and is never attached here. Without a connection, or when
     * building the request fails, nothing is sent and the refresh spinner is stopped here.
     */
    public void get_favorite_cars(boolean is_pull_to_refresh) {
        ProgressBar pb = new ProgressBar(getActivity());
        pb.setVisibility(View.INVISIBLE);

        // user_id is reread from the cache on each call, so a refresh always sends the id
        // currently stored.
        Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");

        if (Global.CheckInternetConnectivity(getActivity())) {
            JSONObject parameters;
            try {
                parameters = new JSONObject();
                // The request body is a JSON string that carries the action name, both language
                // ids and the user id; mCallback handles the reply.
                parameters.put("action", "get_favorite_cars");
                parameters.put("language_id", Global.language_id);
                parameters.put("default_language_id", Global.default_language_id);
                parameters.put("user_id", Global.user_id);
                // No method is called on the WebService after construction. The fragment passes
                // the pull-to-refresh flag, the hidden progress bar and two fixed true flags.
                mWebService = new WebService(getActivity(), parameters.toString(), mCallback, is_pull_to_refresh, pb, true, true);
            } catch (Exception e) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * SwipeRefreshLayout calls this on a pull. The spinner is kept on and the list reloads;
     * mCallback or the no-connection branch of get_favorite_cars turns it off.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        get_favorite_cars(true);
    }
}
