/*
 * Lists vendor offers on the booking held in Global.selected_booking_json, and lets the user open
 * an offer's car or accept the offer. onCreateView sets the shared header with a back button. It
 * then either builds the list from that booking's JSON or, when Global.is_offer_accepted is set,
 * clears the flag and goes straight back. A row tap fills Global's car-selection fields and opens
 * CarDetailFragment. accept_offer posts "accept_booking_offer", and a success reply makes the
 * callback go back one screen.
 */
package com.zentavo.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.custom.adapter.BookingOffersAdapter;
import com.zentavo.custom.array.BookingOffersArray;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookingOfferFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private ListView list_offers;
	private WebService mWebService;
	private WebService.myCallback mCallback;

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Global.ReleaseMemoryOnDestory();
	}

	/**
	 * Same locale update as the bookings screen: default locale plus a resource configuration,
	 * with setLocale from API 17.
	 */
	private void updateResources(Locale locale)
	{
		Global.ChangeAppFontFromLanguage();

		Locale.setDefault(locale);

		Configuration config = new Configuration();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			config.setLocale(locale);
		} else
		{
			config.locale = locale;
		}

		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		if(Global.language_data.equalsIgnoreCase(""))
		{
			Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
		}
		if(Global.languageObj.toString().length() < 10)
		{
			Global.languageObj = Global.getLanguage(Global.language_data);
		}
		Locale locale = new Locale(Global.app_language);
		updateResources(locale);

		View mFragmentView = inflater.inflate(R.layout.fragment_booking_offers, container, false);

		Global.controllerName = "MyBookingOfferFragment";
		// Unlike the bookings screen this one has back behaviour, and the drawer is locked closed
		// with the left button acting as back.
		Global.isBackFunctionally = true;
		Global.device_back_tag = "booking_offers";
		SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "offers"));
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		SlideMenuViewController.header_line.setVisibility(View.VISIBLE);

		SlideMenuViewController.mDrawerLayout.setDrawerLockMode(SlideMenuViewController.mDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.back);
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Global.FragmentBackButtonClick(getActivity());
			}
		});

		SlideMenuViewController.layout_right_buttons.removeAllViews();
		SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);

		list_offers = (ListView) mFragmentView.findViewById(R.id.list_offers);
		list_offers.setCacheColorHint(Color.TRANSPARENT);
		list_offers.setOnItemClickListener(this);
		list_offers.setDivider(null);
		list_offers.setDividerHeight(0);

		// Handles only the accept request's reply: success goes back one screen, a server failure
		// shows its message, and an unparsable reply shows "network_error".
		mCallback = new WebService.myCallback()
		{

			@Override
			public void onServiceResponse(String result_in)
			{
				try
				{
					JSONObject responseObject = new JSONObject(result_in);

					WebService.response = responseObject.getString("response");
					WebService.message = responseObject.getString("message");

					if (WebService.response.equalsIgnoreCase("success"))
					{
						Global.FragmentBackButtonClick(getActivity());
					} else
					{
						Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
					}
				} catch (Exception err)
				{
					Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "network_error"));
				}
			}
		};

		// Clearing the flag before going back means the next time this screen is built it lists
		// offers normally.
		if(Global.is_offer_accepted)
		{
			Global.is_offer_accepted = false;
			Global.FragmentBackButtonClick(getActivity());
		}
		else
		{
			booking_offer_list();
		}

		return mFragmentView;
	}

	/**
	 * Rebuilds Global.booking_offers from the booking's booking_offer_list. A missing key stops
	 * the loop, keeping offers parsed so far, and the adapter is bound anyway, so a booking
	 * without offers shows an empty list.
	 */
	public void booking_offer_list()
	{
		Global.booking_offers = new ArrayList<BookingOffersArray>();
		try
		{
			JSONArray booking_offer_list = Global.selected_booking_json
					.getJSONArray("booking_offer_list");
			for (int i = 0; i < booking_offer_list.length(); i++)
			{
				JSONObject item = booking_offer_list.getJSONObject(i);
				BookingOffersArray feed = new BookingOffersArray();
				// The parent booking's id is copied into every offer.
				feed.booking_id = Global.selected_booking_json.getString("booking_id");
				feed.vendor_id = item.getString("vendor_id");
				feed.listing_id = item.getString("listing_id");
				feed.vender_name = item.getString("vendor_profile_name");
				feed.offer_price = item.getString("offer_price");
				feed.obj = item;
				Global.booking_offers.add(feed);
			}
		} catch (Exception ex)
		{

		}

		// The adapter receives this fragment so it can call back into it.
		BookingOffersAdapter adapter = new BookingOffersAdapter(getActivity(),
				Global.booking_offers, MyBookingOfferFragment.this);
		list_offers.setAdapter(adapter);
	}

	/**
	 * index must be a valid position in Global.booking_offers. Any exception here is swallowed, so
	 * no request is sent and nothing is shown.
	 */
	public void accept_offer(int index)
	{
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", "accept_booking_offer");
			jsonObj.put("language_id", Global.language_id);
			jsonObj.put("default_language_id", Global.default_language_id);
			// Global.user_id is not reread here; it holds whatever value was last loaded into it.
			jsonObj.put("customer_id", Global.user_id);
			jsonObj.put("booking_id",
					Global.selected_booking_json.getString("booking_id"));
			jsonObj.put("vendor_id", Global.booking_offers.get(index).vendor_id);
			jsonObj.put("listing_id", Global.booking_offers.get(index).listing_id);

			mWebService = new WebService(getActivity(), jsonObj.toString(),
					mCallback, false, null, true, true);
		} catch (Exception ex)
		{
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		// Resets the chosen delivery location to 0.0, 0.0 and empty, so the car detail screen
		// starts without a custom location.
		Global.is_open_from_offer = true;
		Global.ShowLog("CarDetail-filter_items.size() = " + Global.filter_items.size());

		Global.ShowLog("CarDetail-selectedJson = " + Global.booking_offers.get(index).obj);

		Global.selected_lat = 0.0;
		Global.selected_lng = 0.0;
		Global.selected_address = "";
		Global.use_another_location = "0";
		try
		{
			// Missing listing_id or coordinates leave the previous global values in place.
			Global.listing_id = Global.booking_offers.get(index).obj
					.getString("listing_id");
		} catch (Exception ex)
		{
		}

		try
		{
			Global.selected_car_lat = Double
					.parseDouble(Global.booking_offers.get(index).obj
							.getString("latitude"));
			Global.selected_car_lng = Double
					.parseDouble(Global.booking_offers.get(index).obj
							.getString("longitude"));
		} catch (Exception ex)
		{
		}

		Global.selected_car_json = new JSONObject();
		Global.clicked_car_json = new JSONObject();
		// The offer's own JSON object becomes the clicked car, replacing the empty object assigned
		// just above.
		Global.clicked_car_json = Global.booking_offers.get(index).obj;
		Global.isReloadControllerData = true;
		Global.device_back_tag = "car_detail";
		Global.detail_fragment = new CarDetailFragment();
		// Uses the fragment manager of Global.mController rather than this fragment's.
		FragmentManager fragmentManager = Global.mController.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, Global.detail_fragment);
		fragmentTransaction.addToBackStack(Global.device_back_tag);
		fragmentTransaction.commit();
	}
}
