/*
 * Shows the booking confirmation with the booking number taken from Global.order_json, plus a
 * button that restarts SlideMenuViewController. When Global.is_firebase_events_enable is set,
 * onCreateView ends by calling set_firebase_events. It logs booking_posted from the selected car,
 * the chosen dates and the summary total, then calls ecommerece_event, which logs
 * ecommerce_purchase with the same dates and day count. Resources are switched to English for
 * these values and switched back to the app language only at the end of ecommerece_event. The
 * events read static state left by CarDetailFragment and SummeryFragment.
 */
package com.zentavo.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class ThankyouFragment extends Fragment {
    private TextView lbl_thankyou_for_using, lbl_zentavo, lbl_booking_request, lbl_track_your_booking, lbl_booking_number, txt_booking_number;
    private Button btn_my_bookings;

    /**
     * Assigned in set_firebase_events just before booking_posted is logged, and read again by
     * ecommerece_event. If an earlier read in set_firebase_events throws, it is not assigned, and
     * the second event ends in ecommerece_event's catch.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Runs the shared Global cleanup each time this view is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Global.ReleaseMemoryOnDestory();
    }

    /**
     * Sets the default locale and this fragment's Resources to the given locale.
     * set_firebase_events and ecommerece_event call it again to switch to English and back.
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

        View rootView = inflater.inflate(R.layout.fragment_thankyou, container, false);

        // The back flag is off and the tag is thankyou. The whole header layout is hidden here,
        // while its buttons are still set up as on the menu screens.
        Global.controllerName = "ThankyouFragment";
        Global.isBackFunctionally = false;
        Global.device_back_tag = "thankyou";

        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.GONE);
        SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
        SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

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
        SlideMenuViewController.layout_right_buttons.removeAllViews();
        SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);

        btn_my_bookings = (Button) rootView.findViewById(R.id.btn_my_bookings);
        lbl_thankyou_for_using = (TextView) rootView.findViewById(R.id.lbl_thankyou_for_using);
        lbl_zentavo = (TextView) rootView.findViewById(R.id.lbl_zentavo);
        lbl_booking_request = (TextView) rootView.findViewById(R.id.lbl_booking_request);
        lbl_booking_number = (TextView) rootView.findViewById(R.id.lbl_booking_number);
        txt_booking_number = (TextView) rootView.findViewById(R.id.txt_booking_number);
        lbl_track_your_booking = (TextView) rootView.findViewById(R.id.lbl_track_your_booking);

        Global.SetView(getActivity(), btn_my_bookings, true);
        Global.SetView(getActivity(), lbl_booking_number, false);
        Global.SetView(getActivity(), lbl_booking_request, false);
        Global.SetView(getActivity(), lbl_zentavo, true);
        Global.SetView(getActivity(), lbl_thankyou_for_using, false);
        Global.SetView(getActivity(), lbl_track_your_booking, false);
        Global.SetView(getActivity(), txt_booking_number, false);

        btn_my_bookings.setText(Global.keyValue(getActivity(), "my_bookings"));
        lbl_booking_number.setText(Global.keyValue(getActivity(), "booking_number"));
        lbl_booking_request.setText(Global.keyValue(getActivity(), "booking_request_has_been_sent_to_the_car"));
        lbl_zentavo.setText(Global.keyValue(getActivity(), "zentavo"));
        lbl_thankyou_for_using.setText(Global.keyValue(getActivity(), "thank_you_for_using"));
        lbl_track_your_booking.setText(Global.keyValue(getActivity(), "track_your_booking_status_from_my_bookings"));

        // If order_json lacks formatted_booking_id, or the read fails, the booking number view is
        // left unchanged.
        try {
            txt_booking_number.setText(Global.order_json.getString("formatted_booking_id"));
        } catch (Exception ee) {
        }

        // The menu indices are set before startActivity, so they are in place when the controller
        // starts again. CLEAR_TOP is set and this activity is finished. The fade override follows
        // startActivity and finish, as overridePendingTransition requires.
        btn_my_bookings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), btn_my_bookings);
                Global.initIndex = 1;
                Global.clickedMenuIndex = 1;
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getActivity(), SlideMenuViewController.class);
                startActivity(intent);
                getActivity().finish();
                if (Global.isAnimatedSwitching)
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        set_firebase_events();

        return rootView;
    }

    /**
     * Sends the booking_posted event only when the Global flag allows it, then always hands the
     * dates and day count to ecommerece_event.
     */
    public void set_firebase_events() {
        if(Global.is_firebase_events_enable) {
            // English is set before any values are read. The app language is restored only at the
            // end of ecommerece_event.
            UpdateResources(new Locale("en"));
            // The strings start empty because ecommerece_event receives start_date, end_date and
            // no_of_days even when the try below fails partway. It then gets whatever was set
            // before the failure.
            String name = "";
            String make_name = "";
            String model_name = "";
            String vehicle_year = "";
            String start_date = "";
            String end_date = "";
            String no_of_days = "";
            try {
                name = Global.selected_car_json.getString("listing_id");
                make_name = Global.selected_car_json.getString("make_name");
                model_name = Global.selected_car_json.getString("model_name");
                vehicle_year = Global.selected_car_json.getString("vehicle_year");
                // The count comes from the tag of CarDetailFragment's static view, and the unit
                // depends on the leasable flag. A tag of 3 gives "3 months" for a leasable listing
                // and "3 days" otherwise; a null tag gives "null days".
                if (Global.is_lease_able_listing) {
                    no_of_days = CarDetailFragment.txt_no_of_days.getTag() + " months";
                } else {
                    no_of_days = CarDetailFragment.txt_no_of_days.getTag() + " days";
                }
                try {
                    // The formatter uses the default locale, which is English at this point. If
                    // either date fails, end_date is cleared, but start_date keeps any value
                    // already formatted.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    start_date = formatter.format(Global.start_date_time.getTime());
                    end_date = formatter.format(Global.end_date_time.getTime());
                } catch (Exception ee) {
                    end_date = "";
                }
                // The analytics instance is taken from Global.mController, not from this
                // fragment's activity.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(Global.mController);
                Bundle params = new Bundle();
                params.putString("car_id", name);
                params.putString("car_make", make_name);
                params.putString("car_model", model_name);
                params.putString("car_year", vehicle_year);
                params.putString("start_date", start_date);
                params.putString("end_date", end_date);
                params.putString("total_days", no_of_days);
                // total_amount is SummeryFragment's static grand total turned into text by string
                // concatenation.
                params.putString("total_amount", SummeryFragment.service_grand_total + "");
                mFirebaseAnalytics.logEvent("booking_posted", params);
            } catch (Exception ee) {
                Global.ShowLog("set_firebase_events-error = " + ee.getMessage());
            }
            // Called outside the try, so the purchase event is still attempted when booking_posted
            // failed.
            ecommerece_event(start_date, end_date, no_of_days);
        }
    }

    /**
     * Logs ecommerce_purchase in currency SAR with the coupon, city, booking id and summary total,
     * then restores the app language. Each input is read in its own try, so a missing part leaves
     * only that parameter empty.
     */
    public void ecommerece_event(String start_date, String end_date, String no_of_days) {
        String coupon_code = "";
        try{
            // The coupon comes from the JSON text stored as the tag of SummeryFragment's apply
            // button. A null tag or text without coupon_code leaves the coupon empty.
            JSONObject offer = new JSONObject(SummeryFragment.btn_apply.getTag().toString());
            coupon_code = offer.getString("coupon_code");
        }catch (Exception e){}

        String city = "";
        String transaction_id = "";
        try{
            city = Global.selected_car_json.getString("city_name");
        }catch (Exception e){}

        try{
            transaction_id = Global.order_json.getString("booking_id");
        }catch (Exception e){}

        try {
            Bundle params = new Bundle();
            params.putString("coupon", coupon_code);
            params.putString("currency", "SAR");
            // destination and location both get the city name.
            params.putString("destination", city);
            params.putString("location", city);
            params.putString("start_date", start_date);
            params.putString("end_date", end_date);
            // number_of_nights gets the same day or month text as total_days, for example "3
            // months" on a leasable listing.
            params.putString("number_of_nights", no_of_days);
            params.putString("transaction_id", transaction_id);
            params.putString("value", SummeryFragment.service_grand_total + "");
            Global.ShowLog("bundle = "+params.toString());
            mFirebaseAnalytics.logEvent("ecommerce_purchase", params);
        }catch (Exception ee){
            Global.ShowLog("ecommerece_event-error = "+ee.getMessage());
        }

        // Undoes the English switch made in set_firebase_events. It runs after the catch, so the
        // app language comes back whether or not logging succeeded.
        UpdateResources(new Locale(Global.app_language));
    }
}
