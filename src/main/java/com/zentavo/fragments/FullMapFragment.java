/*
 * Shows a full-screen map on which the user picks a location. The map's camera target becomes
 * Global.selected_lat/selected_lng, and a worker thread reverse-geocodes it into
 * Global.selected_address, which then appears in the search box. onCreateView sets up the shared
 * header and calls InitMap. After a 100 ms delay, InitMap starts the MapView by hand and runs
 * MapsInitializer off the main thread, then messages MyHandler, which asks for the map and
 * configures it in onMapReady. Camera moves, the my-location button (one fix through
 * onLocationChanged) and the starting pin all go through AddPinOnMap and GetLocationName, which
 * report back through the static ResponseHandler.
 */
package com.zentavo.fragments;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener so that GetLocation and StopLocationListner can pass this fragment
 * itself to requestSingleUpdate and removeUpdates.
 */
public class FullMapFragment extends Fragment implements LocationListener
{
	/**
	 * Set in onCreateView; ChangeLocationButtonPosition adds the map-type button to it.
	 */
	private static RelativeLayout layout_main_map;
	
	/**
	 * Static so that the static ResponseHandler can write the geocoded address into it.
	 */
	public static AutoCompleteTextView lbl_location_name;
	public static EditText txt_sub_address;
	
	/**
	 * Assigned only in GetLocation or by the my-location button click, so it is null until one of
	 * those runs; StopLocationListner's try block absorbs a call made before then.
	 */
	private LocationManager locationManager;

	/**
	 * Null until onMapReady assigns it, which is why AddPinOnMap checks for null before drawing.
	 */
	public static GoogleMap googleMap;
	public static Geocoder geocoder;
	/**
	 * Holds the latest reverse-geocode result and is written from GetLocationName's worker thread.
	 */
	public static List<Address> addresses;

	/**
	 * Tears down in reverse order of setup: drop any MapFragment, cancel a pending location
	 * request, then pause and destroy the MapView that InitMap created and resumed by hand.
	 */
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
        	
		removeMapFragment();
		StopLocationListner();
		mMapView.onPause();
		mMapView.onDestroy();
		Global.ReleaseMemoryOnDestory();
 	}
 
	/**
	 * Makes resource lookups follow the app language by setting the JVM default locale and pushing
	 * a Configuration that carries it; API 17 and up use setLocale, older releases set the public
	 * field.
	 */
	private void UpdateResources(Locale locale) 
	{
		Global.ChangeAppFontFromLanguage();
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			config.setLocale(locale); 
		}
		else
		{
	    	config.locale = locale;
		}
	    Resources resources = getResources();
	    resources.updateConfiguration(config, resources.getDisplayMetrics());
	 }
  
	/**
	 * Reloads the language settings from the app cache before inflating, so that UpdateResources
	 * and keyValue resolve text in the chosen language. It then reconfigures the shared
	 * SlideMenuViewController header for this screen and starts the map.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		// The cache is read only when language_data is empty, and languageObj is rebuilt only when
		// its string form is shorter than 10 characters.
		if(Global.language_data.equalsIgnoreCase(""))
		{
			Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
		}
		if(Global.languageObj.toString().length() < 10)
		{
			Global.languageObj = Global.getLanguage(Global.language_data);
		}
		UpdateResources(new Locale(Global.app_language));
		View rootView = inflater.inflate(R.layout.fragment_full_map, container, false);
	
		Global.controllerName = "FullMapFragment";
		Global.isBackFunctionally = true;
		// InitMap's failure path pops the back stack up to and including the entry with this tag.
		Global.device_back_tag = "full_map";
		
		SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "add_car_location"));
		
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
		SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		
		SlideMenuViewController.btn_right.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right.setImageResource(R.drawable.tick);
		// The tick keeps the current selection and sets use_another_location to "1" before going
		// back.
		SlideMenuViewController.btn_right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Global.use_another_location = "1";
				Global.FragmentBackButtonClick(getActivity());
			}
		});
		
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.back);
		// Back discards the selection: it sets the flag to "0" and zeroes the coordinates. Because
		// AddPinOnMap and onMapReady only treat positive coordinates as set, zero means nothing is
		// selected.
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Global.use_another_location = "0";
				Global.selected_lat = 0.0;
				Global.selected_lng = 0.0;
				Global.selected_address = "";
				
				Global.FragmentBackButtonClick(getActivity());
			}
		});
	
		SlideMenuViewController.layout_right_buttons.removeAllViews();
			
		SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);
		
		Global.UpdateProfileView(getActivity());
		
		lbl_location_name = (AutoCompleteTextView) rootView.findViewById(R.id.lbl_location_name);
		txt_sub_address = (EditText) rootView.findViewById(R.id.txt_sub_address);
		layout_main_map = (RelativeLayout) rootView.findViewById(R.id.layout_main_map);
		mMapView = (MapView) rootView.findViewById(R.id.map_full_screen);
		
		// Cleared so that an earlier pick does not show before a new geocode result arrives.
		Global.selected_address = "";
		lbl_location_name.setText("");
		lbl_location_name.setHint(Global.keyValue(getActivity(), "hint_search_location"));
		
		Global.SetView(getActivity(), lbl_location_name, false);
		Global.SetView(getActivity(), txt_sub_address, false);
		
		InitMap(savedInstanceState, rootView);
	
		return rootView;
	}

	/**
	 * Receives what == 1 from GetLocationName's worker thread and, on this handler's looper,
	 * copies Global.selected_address into the search box and moves focus to the sub-address field.
	 * Any failure, such as views that are not yet bound, is swallowed.
	 */
	public static Handler ResponseHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			if (msg.what==1)
			{
				try
				{
					lbl_location_name.setText(Global.selected_address);
					
					txt_sub_address.requestFocus();
				}
				catch(Exception ex){}
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Looks up a MapFragment under the map's id in the activity's fragment manager and removes it
	 * if one is there. Any exception, including a failed cast, is ignored.
	 */
	public void removeMapFragment() 
	{
		try
		{
			com.google.android.gms.maps.MapFragment f = (com.google.android.gms.maps.MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map_full_screen);
			if (f != null) 
			{
				getActivity().getFragmentManager().beginTransaction().remove(f).commit();
			}
		}
		catch (Exception e) 
		{
		}
	}
	
	public void InitMap(final Bundle savedInstanceState, final View rootView)
	{
		try
		{
			// The MapView lifecycle is driven by hand with onCreate/onResume below and
			// onPause/onDestroy in onDestroyView rather than through a fragment.
			mMapView = (MapView) rootView.findViewById(R.id.map_full_screen);
			
	        // Deferred by 100 ms on the current thread's looper, so the MapView starts only after
	        // onCreateView has returned the inflated view.
	        new Handler().postDelayed(
	        		new Runnable() 
					{
						@Override
						public void run() 
						{						
							removeMapFragment();
							
							try
							{
								mMapView.onCreate(savedInstanceState);
								mMapView.onResume();

								Runnable runnable = new Runnable() 
								{
									public void run() 
									{
										try
										{
									        // A failure to initialize is only printed; the message
									        // below is still sent, so MyHandler asks for the map
									        // anyway.
									        MapsInitializer.initialize(getActivity().getApplicationContext());
										}
										catch(Exception ex){ex.printStackTrace();}

										Message msg = new Message();
										msg.what = 1;
										MyHandler.sendMessage(msg);
									}
								};
								
								// Initialization runs off the main thread, and MyHandler brings
								// control back to the thread it was created on.
								Thread th = new Thread(null, runnable, "thread");
								th.start();
							}
							catch(Exception ex)
							{
								// If starting the MapView throws, the screen closes itself: memory
								// is released, any map fragment is removed, and the stack pops
								// through the "full_map" entry.
								Global.ReleaseMemoryOnBackButton();
								
								removeMapFragment();
								getFragmentManager().popBackStack(Global.device_back_tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}
							
						}
					}
					, 100);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Runs once for the single fix asked for in GetLocation. It stores the fix as the selection,
	 * pins it and geocodes it through AddPinOnMap, then cancels further updates.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		Global.selected_lng = location.getLongitude();
		Global.selected_lat = location.getLatitude();
		
		AddPinOnMap(getActivity());
		StopLocationListner();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		// Any status or provider change also cancels the pending request, so at most one callback
		// is acted on.
		StopLocationListner();
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		StopLocationListner();
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
		StopLocationListner();
	}
	
	/**
	 * removeUpdates is attempted only when at least one location permission is granted; otherwise
	 * the method returns without doing anything.
	 */
	public void StopLocationListner()
	{
		try
		{
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
			{
				return;
			}
			locationManager.removeUpdates(this);
		}
		catch(Exception e){}
	}
	
	/**
	 * Asks for one fine-accuracy fix, also requesting speed and bearing, delivered on the main
	 * looper so that onLocationChanged can touch the map directly. Without either location
	 * permission, no request is made.
	 */
	public void GetLocation()
	{
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setSpeedRequired(true);
		criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setBearingRequired(true);
		criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);

		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
		{
			return;
		}
		
		// Assumes locationManager is non-null; it is assigned at the top of this method.
		locationManager.requestSingleUpdate(criteria, this, Looper.getMainLooper());
	}

	/**
	 * Acts only when both coordinates are strictly positive. For example, 21.5/39.1 is pinned and
	 * geocoded, while -33.9/18.4 does nothing. It clears earlier markers, adds one marker with a
	 * transparent icon, and jumps the camera there at Global.zoom without animation. Geocoding
	 * still runs when googleMap is null.
	 */
	public static void AddPinOnMap(Context mContext)
	{
		try
		{
			if((Global.selected_lat > 0) && (Global.selected_lng > 0))
			{
				if(googleMap != null)
				{
					googleMap.clear();
					
					LatLng point = new LatLng(Global.selected_lat, Global.selected_lng);
					googleMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.img_transparent)));
					
					CameraPosition cameraPosition = new CameraPosition.Builder().target(point).zoom(Global.zoom).build();
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
		}
		catch(Exception ex){}
		
		if((Global.selected_lat > 0) && (Global.selected_lng > 0))
		{
			GetLocationName(mContext);
		}
	}
	
	private MapView mMapView;

	/**
	 * Hold the most recent geocode job; each call replaces these references without stopping any
	 * earlier thread.
	 */
	public static Runnable locationRunnable = null;
	public static Thread th = null;
	
	/**
	 * Reverse-geocodes the selected coordinates on a new thread, asking for at most one result,
	 * and always ends by messaging ResponseHandler. The address starts as "" so a failed lookup
	 * leaves the box empty. Example: address line "L" with locality "C" gives "L, C".
	 */
	public static void GetLocationName(final Context mContext) 
	{
		locationRunnable = null;
		th = null;
		Global.selected_address = "";
		
		locationRunnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
			        geocoder = new Geocoder(mContext, Locale.getDefault());
					addresses = geocoder.getFromLocation(new Double(Global.selected_lat), new Double(Global.selected_lng), 1);
					if(addresses != null && addresses.size() > 0)
					{
						String address = addresses.get(0).getAddressLine(0);
						String city = addresses.get(0).getLocality();
						
						try
						{
							// If the locality is null, isEmpty throws and the catch leaves city as
							// null, so the concatenation below yields "Lnull".
							if(city.isEmpty() || city.contains("null"))
							{
								city = "";
							}
							else
							{
								city = ", " + city;
							}
						}
						catch(Exception ex){}
						
						try
						{
							if(address.contains("null"))
							{
								address = "";
							}
						}
						catch(Exception ex){}
						
						Global.selected_address = address + city;
					}
					else
					{
						Global.selected_address = "";
					}
					
					try
					{
						// Strips literal "null" text left by concatenating missing parts, turning
						// "Lnull" back into "L".
						if(Global.selected_address.contains(""))
						{
							Global.selected_address = Global.selected_address.replace("null", "");
						}
					}
					catch(Exception ex){}
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			
				Message msg = new Message();
				msg.what = 1;
				ResponseHandler.sendMessage(msg);
			}
		};
		
		th = new Thread(null, locationRunnable, "thread");
		th.start();
	}
	
	/**
	 * Finds the map's built-in my-location button through the MapView's internal view ids, resizes
	 * it to a 40 dp square and docks it at the bottom: right for "en", left otherwise. It then
	 * adds a map-type toggle on the same side. Any failure is only logged.
	 */
	public void ChangeLocationButtonPosition()
	{
		try
		{
			int px = Global.dpToPx(40);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);

			 // Get the button view 
			View location_button = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
			     
			// and next place it at the bottom
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) location_button.getLayoutParams();
			     
			// position at the bottom, right or left depending on the language
			layoutParams.width = px;
			layoutParams.height = px;
			
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			layoutParams.setMargins(30, 30, 30, 30);
			
			if(Global.app_language.equalsIgnoreCase("en"))
			{
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
			else
			{
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			}
			
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			// A bottom margin of px + 30 stacks the toggle just above the location button, which
			// has a 30 margin. For example, px = 120 gives 150.
			params.setMargins(30, px+30, 30, px+30);
			
			ImageView map_change_button = new ImageView(getActivity());
			
			map_change_button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			map_change_button.setImageResource(R.drawable.btn_map_type);
			 
			map_change_button.setLayoutParams(params);
			
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			
			// The view's tag records the current mode: "map" switches to satellite, anything else
			// switches back to normal.
			map_change_button.setTag("map");
			
			map_change_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(v.getTag().toString().equalsIgnoreCase("map"))
					{
						v.setTag("setlite");
						googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					}
					else
					{
						v.setTag("map");
						googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
				}
			});
			 
			layout_main_map.addView(map_change_button);
		}
		catch(Exception ex)
		{
			Global.ShowLog("ChangeLocationButtonPosition-error = " + ex.getMessage());
		}
	}
	
	/**
	 * An instance handler, so onMapReady can use this fragment's activity, mMapView and location
	 * methods. It runs on the message from InitMap's thread.
	 */
	public Handler MyHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			if (msg.what==1)
			{
				mMapView.getMapAsync(new OnMapReadyCallback() 
				{
					@Override
					public void onMapReady(GoogleMap gmap) 
					{
						googleMap = gmap;
						
						Global.ShowLog("onMapReady");

						try 
						{
							// Customise the styling of the base map using a JSON object defined
							// in a raw resource file.
							boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style));

							if (!success) 
							{
								Global.ShowLog("Style parsing failed.");
							}
						}
						catch (Resources.NotFoundException e) 
						{
							Global.ShowLog("Can't find style. Error: "+ e.getMessage());
						}

						try
						{
							// Tilt is turned off after enabling all gestures, so the later, more
							// specific setting wins.
							googleMap.setIndoorEnabled(true);
							googleMap.getUiSettings().setAllGesturesEnabled(true);
							googleMap.getUiSettings().setMapToolbarEnabled(false);
							googleMap.getUiSettings().setTiltGesturesEnabled(false);
							googleMap.getUiSettings().setScrollGesturesEnabled(true);
							googleMap.getUiSettings().isIndoorLevelPickerEnabled();

							try
							{
								// Without either location permission only the my-location layer is
								// left off; the rest below is still set up.
								if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
								{
									googleMap.setMyLocationEnabled(true);
								}
							}
							catch(Exception e)
							{
								Global.ShowLog("error-mylocation_button = " + e.getMessage());
							}

							// Enabled before ChangeLocationButtonPosition, which needs the button
							// to exist in order to move it.
							try
							{
								googleMap.getUiSettings().setMyLocationButtonEnabled(true);
							}
							catch(Exception e)
							{
								Global.ShowLog("error-mylocation_button2 = " + e.getMessage());
							}

							ChangeLocationButtonPosition();

							try
							{
								// Suggestions start after 3 typed characters, using the adapter
								// and click listener shared from SlideMenuViewController.
								lbl_location_name.setThreshold(3);
								lbl_location_name.setOnItemClickListener(SlideMenuViewController.mAutocompleteClickListener);
								lbl_location_name.setAdapter(SlideMenuViewController.mPlaceArrayAdapter);
							}
							catch(Exception ex)
							{
							}

							try
							{
								googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener()
								{
									@Override
									public boolean onMyLocationButtonClick() 
									{
										Global.ShowLog("onMyLocationButtonClick");
								
										// Returning true consumes the click, so the map does not
										// recenter on its own. A fix is requested only when the
										// GPS provider is on; otherwise the click does nothing.
										locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
								
										//Check gps is enable or not
										if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
										{
											GetLocation();
										}
										
										return true;
									}
								});
							}
							catch(Exception ex){}

							// A previous selection is re-pinned. Otherwise a fixed starting
							// coordinate is used, geocoded with Global.mController as the context.
							if((Global.selected_lat > 0) && (Global.selected_lng > 0))
							{
								AddPinOnMap(getActivity());
							}
							else
							{
								Global.selected_lat = 21.543486;
								Global.selected_lng = 39.172989;
								AddPinOnMap(Global.mController);
							}

							// Every camera move makes the new centre the selection and starts
							// another geocode thread. The marker itself stays where AddPinOnMap
							// placed it.
							googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
								@Override
								public void onCameraChange(CameraPosition cameraPosition){
									LatLng position = googleMap.getCameraPosition().target;

									Global.selected_lat = position.latitude;
									Global.selected_lng = position.longitude;

									GetLocationName(getActivity());
								}
							});

						} catch (Exception e) {
						}
					}
				});
				// Runs right after the map is requested, without waiting for onMapReady.
				Global.mController.InsideOnCreateView();
				super.handleMessage(msg);
			}
		}
	};
}
