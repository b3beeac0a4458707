/*
 * Shows a search filter screen for choosing a place, a start and end date-time and a value range,
 * and hands the choices back through shared static state. onCreate loads language settings from
 * the app cache, switches the resource locale and fills the labels, then wires each control. Dates
 * are written into Global.start_date_time and Global.end_date_time through a date picker followed
 * by a RangeTimePickerDialog. The place is kept as text plus a view tag that holds its id. The
 * search button copies both into MapFragment and Global, sets the search centre, and closes the
 * screen; for a named city it first runs a geocoder lookup on a worker thread.
 */
package com.zentavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentavo.custom.Global;
import com.zentavo.custom.RangeTimePickerDialog;
import com.zentavo.fragments.MapFragment;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchViewController extends Activity {
	private TextView txt_where;
	private TextView txt_select_where;
	private ImageView btn_back;
	private TextView txt_from;
	private TextView txt_date_from;
	private TextView txt_until;
	private TextView txt_date_until;
	private TextView txt_make;
	private TextView txt_select_maker;
	private TextView txt_year;
	private TextView txt_select_year;
	private TextView txt_decrement;
	private TextView txt_increment;
	private TextView txt_search_heading;
	private Button btn_filter;
	private Button btn_clear_all_filter;
	private ScrollView mscrollview;
	private CrystalRangeSeekbar rangeSeekbar;
	/**
	 * Date and time parts read from whichever calendar a picker was opened on; they become the
	 * picker's starting values.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	private int hour = 0;
	private int minute = 0;
	/**
	 * The date picker shown last, kept so its date-changed listener can retitle it while the user
	 * scrolls.
	 */
	private DatePickerDialog dialog = null;
	/**
	 * Parallel arrays filled by ParseCities: the entry at each index of the names array belongs to
	 * the id at the same index.
	 */
	private String[] items_city_names = new String[0];
	private String[] items_city_ids = new String[0];
	/**
	 * Date picked in the date dialog, held here until the time dialog that follows it writes the
	 * full date-time.
	 */
	private int selected_year = 0;
	private int selected_month = 0;
	private int selected_day = 0;
	/**
	 * Copy of the start time, used as the earliest date the until picker allows.
	 */
	private Calendar minCal = Calendar.getInstance();
	/**
	 * Date picked in the date dialog, formatted as the title of the time picker.
	 */
	private Calendar title_cal = Calendar.getInstance();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event acts, so a held key does not finish twice; returning true
        // consumes it. Unlike the back button, this path leaves Global.ReloadService as it is.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            if(Global.isAnimatedSwitching)
            overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Global.ReleaseMemoryOnDestory();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        
        // Screen size is stored in Global for use elsewhere, refreshed each time the screen
        // resumes.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Global.deviceHeight = displaymetrics.heightPixels;
        Global.deviceWidth = displaymetrics.widthPixels;
        // A set login flag is consumed here: it is cleared and this screen closes at once.
        if(Global.isUserLogin){
        	Global.isUserLogin = false;  
            finish();
            if(Global.isAnimatedSwitching)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
	}
	
	/**
	 * Sets the JVM default locale and pushes a configuration with only that locale into the
	 * resources. onCreate calls it before inflating so the layout uses the app language, the date
	 * fields call it with English before opening pickers, and each time-set handler restores the
	 * app language before formatting.
	 */
	private void UpdateResources(Locale locale){
    	Global.ChangeAppFontFromLanguage();
    	Locale.setDefault(locale);
        Configuration config = new Configuration();
        // API 17 and later take setLocale; older versions need the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            config.setLocale(locale);
        }
        else{
            config.locale = locale;
        }
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Language settings are read from the app cache before any label lookup needs them.
		Global.app_language = Global.ReadFileFromAppCache(SearchViewController.this,"app_language");
		Global.language_id = Global.ReadFileFromAppCache(SearchViewController.this,"language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(SearchViewController.this,"default_language_id");
		// The language data and its parsed form are reloaded only when their string form is
		// shorter than 20 characters, which is treated as not yet loaded.
		if(Global.language_data.toString().length()<20)
			Global.language_data = Global.ReadFileFromAppCache(SearchViewController.this,"language_data");
		if(Global.languageObj.toString().length()<20)
			Global.languageObj = Global.getLanguage(Global.language_data);
		
		// Must run before setContentView so the layout's resources resolve in the app language.
		UpdateResources(new Locale(Global.app_language));
		setContentView(R.layout.activity_search);
		mscrollview = (ScrollView) findViewById(R.id.mscrollview);
		txt_where = (TextView) findViewById(R.id.txt_where);
		txt_select_where = (TextView) findViewById(R.id.txt_select_where);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		txt_from = (TextView) findViewById(R.id.txt_from);
		txt_date_from = (TextView) findViewById(R.id.txt_date_from);
		txt_until = (TextView) findViewById(R.id.txt_until);
		txt_date_until = (TextView) findViewById(R.id.txt_date_until);
		txt_make = (TextView) findViewById(R.id.txt_make);
		txt_select_maker = (TextView) findViewById(R.id.txt_select_maker);
		txt_year = (TextView) findViewById(R.id.txt_year);
		txt_select_year = (TextView) findViewById(R.id.txt_select_year);
		txt_decrement = (TextView) findViewById(R.id.txt_decrement);
		txt_increment = (TextView) findViewById(R.id.txt_increment);
		txt_search_heading = (TextView) findViewById(R.id.txt_search_heading);
		btn_filter = (Button) findViewById(R.id.btn_filter);
		btn_clear_all_filter = (Button) findViewById(R.id.btn_clear_all_filter);
		rangeSeekbar = (CrystalRangeSeekbar) findViewById(R.id.rangeSeekbar);
		
		Global.SetView(this, txt_where, false);
		Global.SetView(this, txt_select_where, false);
		Global.SetView(this, txt_from, false);
		Global.SetView(this, txt_date_from, false);
		Global.SetView(this, txt_until, false);
		Global.SetView(this, txt_date_until, false);
		Global.SetView(this, txt_make, false);
		Global.SetView(this, txt_select_maker, false);
		Global.SetView(this, txt_year, false);
		Global.SetView(this, txt_decrement, false);
		Global.SetView(this, txt_increment, false);
		Global.SetView(this, txt_search_heading, true);
		Global.SetView(this, btn_filter, true);
		Global.SetView(this, btn_clear_all_filter, true);
		
		// Labels come from Global.keyValue lookups by key; txt_select_year keeps its "select" text
		// since nothing below replaces it.
		txt_where.setText(Global.keyValue(this, "where"));
		txt_select_where.setText(Global.keyValue(this, "nearby_you"));
		txt_from.setText(Global.keyValue(this, "from"));
		txt_date_from.setText(Global.keyValue(this, "select"));
		txt_until.setText(Global.keyValue(this, "until"));
		txt_date_until.setText(Global.keyValue(this, "select"));
		txt_make.setText(Global.keyValue(this, "make"));
		txt_select_maker.setText(Global.keyValue(this, "select"));
		txt_year.setText(Global.keyValue(this, "year"));
		txt_select_year.setText(Global.keyValue(this, "select"));
		btn_filter.setText(Global.keyValue(this, "search"));
		btn_clear_all_filter.setText(Global.keyValue(this, "cancel"));
		txt_search_heading.setText(Global.keyValue(this, "search")+" "+Global.keyValue(this, "results"));
		
		// The two date fields show the current shared start and end, replacing the "select" text
		// set just above.
		SimpleDateFormat formatter = new SimpleDateFormat(Global.pattern);
		String start_date = formatter.format(Global.start_date_time.getTime());
		String end_date = formatter.format(Global.end_date_time.getTime());
		txt_date_from.setText(start_date);
		txt_date_until.setText(end_date);
		
		// Cancel and back behave alike: ReloadService is cleared so the search is not rerun, then
		// the screen slides away.
		btn_clear_all_filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(SearchViewController.this,btn_clear_all_filter);
				Global.ReloadService = false;
				finish();
				if(Global.isAnimatedSwitching)
				overridePendingTransition(R.anim.slide_up, R.anim.slide_up);	
			}
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(SearchViewController.this, btn_back);
				Global.ReloadService = false;
				finish();
				if(Global.isAnimatedSwitching)
				overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
			}
		});
		
		// The seekbar's low and high values are mirrored into the two text views on every change.
		rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
			@Override
			public void valueChanged(Number minValue, Number maxValue) {
				txt_decrement.setText(String.valueOf(minValue));
                txt_increment.setText(String.valueOf(maxValue));
			}
		});
		
		btn_filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ReloadService is set to true and the chosen place's id (the view tag) and
				// display text are copied out before the screen closes.
				Global.ReloadService = true;
				MapFragment.city_id = txt_select_where.getTag().toString();
				Global.heading_text = txt_select_where.getText().toString();
				MapFragment.SetDateRange();
				// The near location entry blanks the city id and centres the search on the user's
				// stored coordinates.
				if(MapFragment.city_id.equalsIgnoreCase("near_location")){
					MapFragment.city_id = "";
					Global.currentlat = Global.user_latitite;
					Global.currentlng = Global.user_longitude;
				}else{
					// The geocoder may wait on the network, so the lookup runs off the main
					// thread and the screen closes once it is done.
					new Thread(new Runnable() {
						@Override
						public void run() {
							SearchLocationByName(Global.heading_text);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
									if(Global.isAnimatedSwitching)
									overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
								}
							});
						}
					}).start();
					// Returning here keeps the screen open until the worker thread's finish call,
					// so finish is not called twice.
					return;
				}
				
				finish();
				if(Global.isAnimatedSwitching)
				overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
			}
		});
		
		txt_date_from.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resources switch to English while the pickers are open; the time-set handler
				// switches back to the app language.
				UpdateResources(new Locale("en"));
				year = Global.start_date_time.get(Calendar.YEAR);
		    	month = Global.start_date_time.get(Calendar.MONTH);
		    	day = Global.start_date_time.get(Calendar.DAY_OF_MONTH);
		    	hour = Global.start_date_time.get(Calendar.HOUR_OF_DAY);
		    	minute = Global.start_date_time.get(Calendar.MINUTE);
				// Holds the start date's day until onDateSet replaces it with the picked day,
				// which the time picker step compares with the reference date.
				Global.selected_day_of_month = day;
				DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, final int selectedYear, int selectedMonth, int selectedDay) {
						selected_year = selectedYear;
						selected_month = selectedMonth;
						selected_day = selectedDay;
						Global.selected_day_of_month = selectedDay;
						title_cal = Calendar.getInstance();
	            		 title_cal.set(Calendar.YEAR, selectedYear);
	            		 title_cal.set(Calendar.MONTH, selectedMonth);
	            		 title_cal.set(Calendar.DAY_OF_MONTH, selectedDay);
	                    
	                    // short delay so the time picker opens after the date picker has closed
	                    final Handler handler = new Handler();
	                    handler.postDelayed(new Runnable() {
	                      @Override
	                      public void run() {
	                    	  Calendar currentTime = Calendar.getInstance();
	          				int current_hour_of_day = currentTime.get(Calendar.HOUR_OF_DAY);
	          				int current_minute = currentTime.get(Calendar.MINUTE);
	          				// Rounds the current time down to a half hour and adds one hour, e.g.
	          				// 14:40 gives 15:30. Only the date of the result is used, to tell
	          				// whether the picked day is today; a clock near midnight rolls it to
	          				// the next day.
	          				if(current_minute<30){
	          					currentTime.set(Calendar.MINUTE, 0);
	          				}else{
	          					currentTime.set(Calendar.MINUTE, 30);
	          				}
	          				currentTime.set(Calendar.HOUR_OF_DAY, current_hour_of_day+1);
	          				
	          				int day_of_month = currentTime.get(Calendar.DAY_OF_MONTH);
	                    	  Global.ShowLog("day_of_month = "+day_of_month);
	                    	  
	          					boolean is_24_hr_view = false;
	          					boolean is_current_date = false;
	          					// The picked day, month and year are compared with the reference,
	          					// so only that date counts as the current date for the range picker.
	          					if(Global.selected_day_of_month==day_of_month && selected_month==currentTime.get(Calendar.MONTH) && selected_year==currentTime.get(Calendar.YEAR)){
	          						is_current_date = true;
	          					}
	          					
	          					// The time picker starts at the start time's hour and minute in
	          					// 12-hour view. The is_current_date flag, true only when the
	          					// picked date matches the reference date, is passed as the
	          					// dialog's last argument.
	          					RangeTimePickerDialog mTimePicker = new RangeTimePickerDialog(SearchViewController.this, new TimePickerDialog.OnTimeSetListener() {
	      						@Override
	      						public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
	      							try {
	      								// The picked date and time replace those fields of the
	      								// shared start; seconds and milliseconds keep their old
	      								// values. Any exception in this handler is swallowed, so a
	      								// failure leaves both fields showing old text.
	      								Global.start_date_time.set(Calendar.YEAR, selected_year);
	      								Global.start_date_time.set(Calendar.MONTH, selected_month);
	      								Global.start_date_time.set(Calendar.DAY_OF_MONTH, selected_day);
	          							Global.start_date_time.set(Calendar.HOUR_OF_DAY, selectedHour);
	          							Global.start_date_time.set(Calendar.MINUTE, selectedMinute);
	          						
	          							// The app language is restored before formatting, so the
	          							// shown date uses its words.
	          							UpdateResources(new Locale(Global.app_language));
	              						
	              						SimpleDateFormat formatter = new SimpleDateFormat(Global.pattern);
	                  					String dateString = formatter.format(Global.start_date_time.getTime());
	              						txt_date_from.setText(dateString);
	              						
	              						// Once a start time is chosen the end is reset to now; with no
	              						// extra hours and auto-change on, SetTimes derives end_date_time
	              						// from the new start, and the until field is refreshed from it
	              						// right after.
	              						Global.end_date_time = Calendar.getInstance();
	              						Global.no_of_hours_to_add = 0;
	              						Global.is_auto_change_end_date = true;
	              						MapFragment.SetTimes();
	              						
	              						String end_dateString = formatter.format(Global.end_date_time.getTime());
	              						txt_date_until.setText(end_dateString);
	          							
	      							} catch (Exception e) {
	      							}
	      						}
	      					}, hour, minute, is_24_hr_view,is_current_date);
	          					
	          				Global.ShowLog("selected_day_of_month = "+Global.selected_day_of_month+" , day_of_month = "+day_of_month);
	      					
	      					// The time picker's title is the picked date in
	      					// Global.time_title_pattern, not a time.
	      					SimpleDateFormat formatter = new SimpleDateFormat(Global.time_title_pattern);
	      					String time_title = formatter.format(title_cal.getTime());
	                        
	      					mTimePicker.setTitle(time_title);
	      					mTimePicker.show();
	                      }
	                    }, 15);
						
					}
				};
				// Opens on the current start date.
				dialog = new DatePickerDialog(SearchViewController.this, datePickerListener, year, month, day);
				try {
					// The minimum is two seconds before now, so today stays selectable and earlier
					// days are blocked; a failure here is ignored and the picker opens without a
					// minimum.
					dialog.getDatePicker().setMinDate(System.currentTimeMillis()-2000);
				} catch (Exception e) {
				}
				
				SimpleDateFormat formatter = new SimpleDateFormat(Global.pattern);
				String dateString = formatter.format(Global.start_date_time.getTime());
				// The title starts as the current start date in Global.pattern; the listener below
				// retitles it each time the user changes the date.
				dialog.setTitle(dateString);
				dialog.getDatePicker().init(year, month, day, new DatePicker.OnDateChangedListener() {
	                public void onDateChanged(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
	                    try {
	                        Calendar calendar = Calendar.getInstance();
	                        calendar.set(Calendar.YEAR, selectedYear);
	                        calendar.set(Calendar.MONTH, selectedMonth);
	                        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
	                        SimpleDateFormat formatter = new SimpleDateFormat(Global.pattern);
	                        String start_date = formatter.format(calendar.getTime());
	                        Global.ShowLog("start_date = "+start_date);
	                        dialog.setTitle(start_date);
	                    } catch (Exception e) {
	                    	Global.ShowLog("start_date-error = "+e.getMessage());
	                    }
	                }
	            });
				dialog.show();
			}
		});
		
		txt_date_until.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a lease-able listing the end date is locked: only an alert is shown and no
				// picker opens.
				if(Global.is_lease_able_listing){
            		Global.ShowAlertMessage(SearchViewController.this, Global.keyValue(SearchViewController.this, "can_not_change_end_date"));
	            }else{
	        		UpdateResources(new Locale("en"));
	            	// The picker opens on the current end date and time.
	            	year = Global.end_date_time.get(Calendar.YEAR);
					month = Global.end_date_time.get(Calendar.MONTH);
					day = Global.end_date_time.get(Calendar.DAY_OF_MONTH);
					hour = Global.end_date_time.get(Calendar.HOUR_OF_DAY);
					minute = Global.end_date_time.get(Calendar.MINUTE);
					
					// A separate copy of the start time, so setting the picker's minimum cannot
					// change the shared start.
					minCal = Calendar.getInstance();
	            	 minCal.setTimeInMillis(Global.start_date_time.getTimeInMillis());
	            	 
					// For this field the reference day is the start's day of the month, not today.
					Global.selected_day_of_month = minCal.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, final int selectedYear, int selectedMonth, int selectedDay) {
							selected_year = selectedYear;
							selected_month = selectedMonth;
							selected_day = selectedDay;
							
							 title_cal = Calendar.getInstance();
		            		 title_cal.set(Calendar.YEAR, selectedYear);
		            		 title_cal.set(Calendar.MONTH, selectedMonth);
		            		 title_cal.set(Calendar.DAY_OF_MONTH, selectedDay);
		                    
		                    final Handler handler = new Handler();
		                    handler.postDelayed(new Runnable() {
		                      @Override
		                      public void run() {
		                    	// Only the day of month is compared with the start's day, so
		                    	// is_current_date is true whenever the two days match, in any
		                    	// month. A start on the 5th gives true for a pick on the 5th of
		                    	// any later month.
		                    	int day_of_month = selected_day;
		                    	Global.ShowLog("day_of_month = "+day_of_month+" , global = "+Global.selected_day_of_month);
		          					boolean is_24_hr_view = false;
		          					boolean is_current_date = false;
		          					if(Global.selected_day_of_month==day_of_month){
		          						is_current_date = true;
		          					}
		          					
		          					RangeTimePickerDialog mTimePicker = new RangeTimePickerDialog(SearchViewController.this, new TimePickerDialog.OnTimeSetListener() {
		      						@Override
		      						public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
		      							try {
		      								// Only the shared end changes here; the start and the
		      								// auto-change settings stay as they were.
		      								Global.end_date_time.set(Calendar.YEAR, selected_year);
		      								Global.end_date_time.set(Calendar.MONTH, selected_month);
		      								Global.end_date_time.set(Calendar.DAY_OF_MONTH, selected_day);
		      								Global.end_date_time.set(Calendar.HOUR_OF_DAY, selectedHour);
		      								Global.end_date_time.set(Calendar.MINUTE, selectedMinute);
		      								
		      								UpdateResources(new Locale(Global.app_language));
		      								
		      								SimpleDateFormat formatter = new SimpleDateFormat(Global.pattern);
		                  					String dateString = formatter.format(Global.end_date_time.getTime());
		      								txt_date_until.setText(dateString);
		      							} catch (Exception e) {
		      							}
		      						}
		      					}, hour, minute, is_24_hr_view,is_current_date);
		      					
		      					SimpleDateFormat formatter = new SimpleDateFormat(Global.time_title_pattern);
		      					String time_title = formatter.format(title_cal.getTime());
		                        
		      					mTimePicker.setTitle(time_title);
		      					mTimePicker.show();
		                      }
		                    }, 15);
							
						}
					};
					dialog = new DatePickerDialog(SearchViewController.this, datePickerListener, year, month, day);
					try {
						// The earliest selectable end date is the start date; a failure here is
						// ignored.
						dialog.getDatePicker().setMinDate(minCal.getTimeInMillis());
					} catch (Exception e) {
					}
					
					SimpleDateFormat formatter = new SimpleDateFormat(Global.pattern);
					String dateString = formatter.format(Global.end_date_time.getTime());
					dialog.setTitle(dateString);
					// The title tracks the date being scrolled in Global.pattern, like the from
					// field's picker.
					dialog.getDatePicker().init(year, month, day, new DatePicker.OnDateChangedListener() {
	                public void onDateChanged(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
	                    try {
	                        Calendar calendar = Calendar.getInstance();
	                        calendar.set(Calendar.YEAR, selectedYear);
	                        calendar.set(Calendar.MONTH, selectedMonth);
	                        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
	                        SimpleDateFormat formatter = new SimpleDateFormat(Global.pattern);
	                        String start_date = formatter.format(calendar.getTime());
	                        dialog.setTitle(start_date);
	                    } catch (Exception e) {
	                    	Global.ShowLog("start_date-error = "+e.getMessage());
	                    }
	                }
	            });
					dialog.show();
	            }
			}
		});
		
		// The tag carries the place id and the text its display name; the search button reads both
		// back.
		txt_select_where.setTag(MapFragment.city_id);
		txt_select_where.setText(Global.heading_text);
		txt_select_where.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(SearchViewController.this, txt_select_where);
				int selected_position =0;
				try {
					// ParseCities rebuilds both arrays and returns the index of the current city,
					// which becomes the pre-checked entry.
					selected_position = ParseCities();
				} catch (Exception e) {
					ParseCities();
					selected_position = 0;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchViewController.this, Global.dialog_theme);
				builder.setCancelable(true);
				builder.setSingleChoiceItems(items_city_names, selected_position, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	 dialog.dismiss();
				    	// Name and id are read from the same checked position of the parallel
				    	// arrays, so the text and the tag stay paired.
				    	ListView lw = ((AlertDialog)dialog).getListView();
				        int checked_id = lw.getCheckedItemPosition();
				        txt_select_where.setText(items_city_names[checked_id]);
				        txt_select_where.setTag(items_city_ids[checked_id]);
				    }
				});
				builder.show();
			}
		});
		
		// Runs on every layout pass of the scroll view; any exception inside is ignored.
		mscrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
				 Rect r = new Rect();
			        mscrollview.getWindowVisibleDisplayFrame(r);
			        int screenHeight = mscrollview.getRootView().getHeight();
			        int heightDiff = screenHeight - (r.bottom - r.top);
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			        if(heightDiff>Global.dpToPx(23)){
			        	heightDiff = heightDiff - Global.dpToPx(23);
			        }
			        params.bottomMargin = 0;
			        params.topMargin = 0;

			        // Each pass gives the scroll view fresh match-parent params with zero top and
			        // bottom margins.
			        mscrollview.setLayoutParams(params);
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Builds the city choice list from the cached "cities_list" JSON array and returns the index
	 * of the entry whose id matches MapFragment.city_id, or 0 if none matches. Any exception ends
	 * parsing and returns the index found so far. It also stores a LocationManager on
	 * Global.parent_fragment as a side effect.
	 */
	public int ParseCities(){
		int selected_pos = 0;
		try {
			String json = Global.ReadFileFromAppCache(SearchViewController.this, "cities_list");
			JSONArray array = new JSONArray(json);
			int array_length = array.length();
			items_city_names = new String[array_length];
			items_city_ids = new String[array_length];

			boolean is_gps_enable = false;
			Global.parent_fragment.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			is_gps_enable = Global.parent_fragment.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// With the GPS provider on, both arrays are recreated one slot longer and slot 0 holds
			// the near location entry, so each city moves up one index.
			if(is_gps_enable){
				// first entry is the "near location" option
				array_length = array_length+1;
				items_city_names = new String[array_length];
				items_city_ids = new String[array_length];
				items_city_names[0] = Global.keyValue(SearchViewController.this, "near_location");
				items_city_ids[0] = "near_location";
			}
			
			
			for(int i=0;i<array_length;i++){
				JSONObject obj = array.getJSONObject(i);
				String city_name = obj.getString("city_name");
				int index = i;
				if(is_gps_enable){
					index = i+1;
				}
				// city_name holds both languages split by a hyphen; Arabic takes the part before
				// the space ahead of the hyphen, other languages the part after the hyphen and the
				// space that follows it. For "A - B" that gives "A" or "B". A name with no hyphen
				// is shown whole.
				if(city_name.indexOf("-")<0){
					items_city_names[index] = city_name;
				}else if(Global.app_language.equalsIgnoreCase("ar")){
					items_city_names[index] = city_name.substring(0, city_name.indexOf("-")-1);
				}else{
					items_city_names[index] = city_name.substring(city_name.indexOf("-")+2, city_name.length());
				}
				
				// The match is case-insensitive. With GPS on, a city read as JSON item 2 goes to
				// index 3, so a match there returns 3.
				String city_id = obj.getString("city_id");
				items_city_ids[index] = city_id;
				if(city_id.equalsIgnoreCase(MapFragment.city_id)){
					selected_pos = index;
				}
			}
			
		} catch (Exception e) {
		}
		return selected_pos;
	}
	
	/**
	 * Moves the search centre to the first geocoder match for the given text. With no match,
	 * currentlat and currentlng keep their old values. This runs on the calling thread (the search
	 * button calls it off the main thread), and the geocoder may do network I/O.
	 */
	public void SearchLocationByName(String search_text){
		try {
			Global.parent_fragment.geocoder = new Geocoder(SearchViewController.this, Locale.getDefault());
			// Up to 20 matches are requested, but only the first sets the search centre.
			Global.parent_fragment.addresses = Global.parent_fragment.geocoder.getFromLocationName(search_text, 20);
			if(Global.parent_fragment.addresses.size()>0){
				double latitude = Global.parent_fragment.addresses.get(0).getLatitude();
				double longitude = Global.parent_fragment.addresses.get(0).getLongitude();
				Global.currentlng = longitude;
				Global.currentlat = latitude;
				Global.ShowLog("GetUserLocationDetails-currentlng"+Global.currentlng);
				Global.ShowLog("GetUserLocationDetails-currentlat"+Global.currentlat);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
