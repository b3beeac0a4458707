/*
 * Shows the signed-in user's bookings split into a scheduled tab and a history tab, using each
 * booking's numeric status code. onCreateView applies the cached language and resets the shared
 * header held in static fields of SlideMenuViewController. It then builds the reply callback and
 * calls get_my_bookings, which clears the shared lists and posts a "get_my_bookings" request. The
 * callback parses the reply into Global.my_bookings. selectedBookings filters that into
 * Global.selected_my_bookings and rebinds a new adapter, and clicked_process reads from the
 * filtered list by row position, so taps line up with the tab on screen.
 */
package com.zentavo.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.custom.adapter.MyBookingAdapter;
import com.zentavo.custom.array.myBookingArray;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
	private ListView list_my_order;
	private TextView btn_schedule, btn_history;
	private WebService.myCallback mCallback;
	private WebService mWebService;

	private SwipeRefreshLayout swipeRefreshLayout;
	private MyBookingAdapter adapter = null;
	/**
	 * Set true by onRefresh and false when the view is built; the reply callback uses it to choose
	 * between Global.isHistorySelected (refresh) and Global.my_booking_history_click (first load)
	 * for the tab to show.
	 */
	private boolean isReload = false;

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Runs on every view teardown, including when clicked_process replaces this fragment with
		// the detail screen.
		Global.ReleaseMemoryOnDestory();
	}

	/**
	 * Sets the process default locale and pushes a configuration carrying it into this fragment's
	 * resources, so later lookups resolve in that language; setLocale is used from API 17, the
	 * public locale field before that.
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
		// language_data is reread only while empty, and languageObj is rebuilt only while its
		// string form is under 10 characters, which the code treats as not yet loaded.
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

		View rootView = inflater.inflate(R.layout.fragment_my_bookings, container, false);

		Global.controllerName = "MyBookingFragment";
		Global.isBackFunctionally = false;
		Global.device_back_tag = "job_";

		// These header widgets are static and shared with other screens, so this screen sets each
		// one it relies on rather than assuming earlier state.
		SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "my_rentals"));
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		SlideMenuViewController.header_line.setVisibility(View.VISIBLE);

		// With gestures off the drawer is locked closed against swipes, but the menu button below
		// still opens it with openDrawer.
		if (Global.isFingerGestureEnable)
		{
			SlideMenuViewController.mDrawerLayout.setDrawerLockMode(SlideMenuViewController.mDrawerLayout.LOCK_MODE_UNLOCKED);
		} else
		{
			SlideMenuViewController.mDrawerLayout.setDrawerLockMode(SlideMenuViewController.mDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);

		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
			}
		});

		// Drops any right-hand buttons that another screen added to the shared header.
		SlideMenuViewController.layout_right_buttons.removeAllViews();
		SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
		swipeRefreshLayout.setOnRefreshListener(this);

		list_my_order = (ListView) rootView.findViewById(R.id.list_my_order);
		list_my_order.setCacheColorHint(Color.TRANSPARENT);
		list_my_order.setDivider(null);

		btn_schedule = (TextView) rootView.findViewById(R.id.btn_schedule);
		btn_history = (TextView) rootView.findViewById(R.id.btn_history);

		btn_history.setText(Global.keyValue(getActivity(), "history"));
		btn_schedule.setText(Global.keyValue(getActivity(), "scheduled"));
		// ----- Initialization -----------------
		Global.my_bookings = new ArrayList<myBookingArray>();
		Global.selected_my_bookings = new ArrayList<myBookingArray>();
		// Filtering the just-emptied list shows an empty list with the saved tab highlighted while
		// the request is pending.
		isReload = false;
		selectedBookings(Global.my_booking_history_click);

		// Receives the raw reply string, stops the refresh spinner and discards earlier results
		// before parsing. Any exception (bad JSON, missing key, non-numeric status code) is only
		// logged, leaving the shared lists empty.
		mCallback = new WebService.myCallback()
		{

			@Override
			public void onServiceResponse(String result_in)
			{
				// Cleared on a non-success reply so the empty-list branch shows only the server's
				// message and not also "no_data_found".
				boolean appendData = true;
				swipeRefreshLayout.setRefreshing(false);

				// ----- Initialization -----------------
				Global.my_bookings = new ArrayList<myBookingArray>();
				Global.selected_my_bookings = new ArrayList<myBookingArray>();

				// WebService Response will be retrieve here

				try
				{
					JSONObject responseObject = new JSONObject(result_in);

					WebService.message = responseObject.getString("message");
					WebService.response = responseObject.getString("response");

					if (WebService.response.equalsIgnoreCase("success"))
					{

						JSONObject dataObj = responseObject.getJSONObject("data");

						// Profile refresh has its own catch so a missing user_info does not abort
						// parsing, whereas a missing cancellation_reasons below throws to the
						// outer catch and no bookings are shown.
						try
						{
							String profile_data = dataObj.getString("user_info");
							Global.StoreFileToAppCache(getActivity(), profile_data, "profile_data");

							Global.UpdateProfileView(getActivity());

						} catch (Exception ex)
						{

						}

						String cancellation_reasons = dataObj.getString("cancellation_reasons");
						Global.StoreFileToAppCache(getActivity(), cancellation_reasons, "cancellation_reasons");

						// getString throws on any missing key, so one incomplete entry abandons
						// that entry and all later ones.
						JSONArray my_bookings = dataObj.getJSONArray("my_bookings");
						for (int m = 0; m < my_bookings.length(); m++)
						{
							JSONObject obj = my_bookings.getJSONObject(m);
							Global.ShowLog("job = " + obj.toString());
							myBookingArray feed = new myBookingArray();
							feed.booking_id = obj.getString("booking_id");
							feed.booking_status = obj.getString("booking_status");
							feed.booking_status_code = obj.getString("booking_status_code");

							feed.make_name = obj.getString("make_name");
							feed.model_name = obj.getString("model_name");
							feed.vehicle_year = obj.getString("vehicle_year");
							feed.color_name = obj.getString("color_name");
							feed.trip_count = obj.getString("trip_count");
							feed.vehicle_rating = obj.getString("vehicle_rating");

							feed.formatted_delivery_start_date = obj.getString("formatted_delivery_start_date");
							feed.formatted_delivery_end_date = obj.getString("formatted_delivery_end_date");
							feed.formatted_booking_id = obj.getString("formatted_booking_id");

							feed.rent_per_day = obj.getString("rent_per_day");
							feed.rent_key = obj.getString("rent_key");
							feed.thumb_image = obj.getString("thumb_image");
							feed.vendor_class = obj.getString("vendor_class");
							feed.vendor_class_text = obj.getString("vendor_class_text");

							// mark the last booking of the list
							if (m == my_bookings.length() - 1)
							{
								obj.put("is_last_item", "1");
							} else
							{
								obj.put("is_last_item", "0");
							}

							// The entry keeps its JSON, now carrying is_last_item, and
							// clicked_process hands this object to the detail screen.
							feed.obj = obj;
							Global.my_bookings.add(feed);
						}

					} else
					{
						appendData = false;
						Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message.toString()));
					}

					Global.ShowLog("my_bookings = " + Global.my_bookings.size());
					// An empty result still goes through selectedBookings so the tab styling is
					// refreshed and the list rebinds to an empty adapter.
					if (Global.my_bookings.size() == 0)
					{
						if (appendData)
							Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "no_data_found"));
						selectedBookings(Global.my_booking_history_click);
					} else
					{
						if (!isReload)
						{
							// These tallies are only written to the log; the rows shown come from
							// selectedBookings.
							int schedule = 0, history = 0;
							for (int j = 0; j < Global.my_bookings.size(); j++)
							{
								int code = Integer.parseInt(Global.my_bookings.get(j).booking_status_code);
								if (code >= 5)
								{
									if (code != 8)
									{
										history++;
									}
								} else if (code < 5 || code == 8)
								{
									schedule++;
								}
							}

							Global.ShowLog("schedule = " + schedule);
							Global.ShowLog("history = " + history);

							selectedBookings(Global.my_booking_history_click);
						} else
						{
							// On a refresh the tab last shown is kept.
							selectedBookings(Global.isHistorySelected);
						}
						// The notification flag is consumed once. The matching booking opens only
						// if it is in the currently selected tab, and ids are compared ignoring
						// case.
						if (Global.isFromNotification)
						{
							Global.isFromNotification = false;

							boolean isFound = false;
							int foundIndex = 0;
							for (int k = 0; k < Global.selected_my_bookings.size(); k++)
							{
								if (Global.selected_my_bookings.get(k).booking_id.equalsIgnoreCase(Global.notification_job_id))
								{
									isFound = true;
									foundIndex = k;
									break;
								}
							}

							if (isFound)
							{
								clicked_process(foundIndex);
							}
						}
					}

				} catch (Exception err)
				{
					Global.ShowLog("service-error = " + err.getMessage());
				}
			}
		};

		// position indexes Global.selected_my_bookings, the list bound to the adapter.
		list_my_order.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				clicked_process(position);
			}
		});

		btn_schedule.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Stored globally so the chosen tab survives a rebuild of this view.
				Global.my_booking_history_click = false;
				selectedBookings(Global.my_booking_history_click);
			}
		});

		btn_history.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Global.my_booking_history_click = true;
				selectedBookings(Global.my_booking_history_click);
			}
		});

		get_my_bookings(false);

		return rootView;
	}

	/**
	 * Stores the chosen booking's JSON for MyBookingDetailFragment and swaps it into content_frame
	 * on the back stack under "job_detail", so back returns here; position must be a valid index
	 * into Global.selected_my_bookings.
	 */
	public void clicked_process(int position)
	{
		Global.gotoHome = false;
		Global.isBookingFromHomeScreen = false;
		Global.selected_booking_json = Global.selected_my_bookings.get(position).obj;
		Global.device_back_tag = "job_detail";
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, new MyBookingDetailFragment());
		fragmentTransaction.addToBackStack(Global.device_back_tag);
		fragmentTransaction.commit();
	}

	/**
	 * Empties both lists and binds an empty adapter right away so stale rows vanish while waiting;
	 * the reply arrives through mCallback, and reload is forwarded to WebService.
	 */
	public void get_my_bookings(boolean reload)
	{
		try
		{
			Global.my_bookings = new ArrayList<myBookingArray>();
			Global.selected_my_bookings = new ArrayList<myBookingArray>();
			adapter = new MyBookingAdapter(getActivity(), Global.selected_my_bookings);
			list_my_order.setAdapter(adapter);
		}catch (Exception ex){}

		// This progress bar is created here and not added to any layout.
		ProgressBar mPbar = new ProgressBar(getActivity());
		mPbar.setVisibility(View.INVISIBLE);

		// Reread on every request so the request carries the user id currently in the app cache.
		Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
		// With no connectivity no request is sent, so the list stays empty and the refresh
		// spinner is stopped here, as no reply will stop it.
		if (Global.CheckInternetConnectivity(getActivity()))
		{
			try
			{
				JSONObject mObj = new JSONObject();
				mObj.put("action", "get_my_bookings");
				mObj.put("language_id", Global.language_id);
				mObj.put("default_language_id", Global.default_language_id);
				mObj.put("user_id", Global.user_id);
				mWebService = new WebService(getActivity(), mObj.toString(), mCallback, reload, mPbar, true, true);
			} catch (Exception e)
			{
				// A failure while building the request stops the spinner, as no reply will come.
				swipeRefreshLayout.setRefreshing(false);
			}
		} else
		{
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onRefresh()
	{
		// Marks the next reply as a refresh so the callback keeps the current tab.
		isReload = true;
		swipeRefreshLayout.setRefreshing(true);
		get_my_bookings(true);
	}

	/**
	 * Rebuilds the filtered list from Global.my_bookings and restyles both buttons. For example,
	 * codes 3, 5 and 8 put 3 and 8 in scheduled and 5 in history. A non-numeric code makes
	 * parseInt throw to the caller.
	 */
	public void selectedBookings(boolean isHistory)
	{
		Global.isHistorySelected = isHistory;
		Global.selected_my_bookings = new ArrayList<myBookingArray>();
		// status codes of 5 and above (except 8) count as history, the rest as scheduled
		if (isHistory)
		{
			Global.SetView(getActivity(), btn_history, true);
			Global.SetView(getActivity(), btn_schedule, false);

			btn_schedule.setTextColor(getActivity().getResources().getColor(R.color.gray));
			btn_history.setTextColor(getActivity().getResources().getColor(R.color.white));
			btn_history.setBackground(getActivity().getResources().getDrawable(R.drawable.button_class_blue));
			btn_schedule.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_gray));

			for (int i = 0; i < Global.my_bookings.size(); i++)
			{
				int code = Integer.parseInt(Global.my_bookings.get(i).booking_status_code);
				if (code >= 5 && code != 8)
				{
					Global.selected_my_bookings.add(Global.my_bookings.get(i));
				}
			}
		} else
		{
			Global.SetView(getActivity(), btn_schedule, true);
			Global.SetView(getActivity(), btn_history, false);

			btn_history.setTextColor(getActivity().getResources().getColor(R.color.gray));
			btn_schedule.setTextColor(getActivity().getResources().getColor(R.color.white));
			btn_history.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_gray));
			btn_schedule.setBackground(getActivity().getResources().getDrawable(R.drawable.button_class_blue));
			for (int i = 0; i < Global.my_bookings.size(); i++)
			{
				int code = Integer.parseInt(Global.my_bookings.get(i).booking_status_code);
				if (code < 5 || code == 8)
				{
					Global.selected_my_bookings.add(Global.my_bookings.get(i));
				}
			}
		}

		// Each call binds a new adapter over the list just built.
		adapter = new MyBookingAdapter(getActivity(), Global.selected_my_bookings);
		list_my_order.setAdapter(adapter);
	}
}
