/*
 * Collects map search filters (city, date range, car make, model, year and price range) and hands
 * them back by writing static fields of MapFragment and Global before the activity finishes.
 * onCreate loads the cached language data and applies the locale before inflating the layout, then
 * fills every label and restores the previous choices from MapFragment. Each chosen id is kept as
 * the tag of its TextView, and the filter button copies those tags into MapFragment. The city,
 * make and year pickers and the model response each refill the same pair of name and id arrays
 * just before their dialog opens, so each dialog shows whatever list was parsed last.
 */
package com.zentavo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.fragments.MapFragment;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterViewController extends Activity {

    private ScrollView mscrollview;
    private TextView txt_where, txt_select_where, txt_from, txt_date_from, txt_until, txt_date_until,
            txt_make, txt_select_maker, txt_year, txt_select_year;
    private TextView txt_decrement, txt_increment, txt_model, txt_filter_heading,
            txt_select_model;
    private ImageView btn_back;
    private Button btn_filter, btn_clear_all_filter, btn_cancel;
    /**
     * Written by the date click handlers only to seed the DatePickerDialog; the onDateSet
     * parameters of the same names shadow these fields, so a picked date never lands here.
     */
    private int year, month, day;
    /**
     * Replaced on every get_make_models call, and it must exist before the WebService is
     * constructed because it is handed to that constructor.
     */
    private WebService.myCallback mCallback;
    private WebService mWebService;
    private CrystalRangeSeekbar rangeSeekbar;
    /**
     * Parallel arrays in which index i of the names matches index i of the ids. Each starts with a
     * single null entry and is reassigned by ParseCities, ParseMakes, ParseModels, ParseYears and
     * the model response, so their contents depend on the last picker used.
     */
    private String[] items_city_names = new String[1];
    private String[] items_city_ids = new String[1];

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press (repeat count 0) closes the screen. Returning true
        // consumes it, so the default back handling does not also run; repeats of a held key fall
        // through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                finish();
                // overridePendingTransition only takes effect when called right after finish,
                // which is why it follows finish here and in each button handler.
                if (Global.isAnimatedSwitching == true)
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the activity is already torn down by the framework when
        // the global cleanup starts.
        Global.ReleaseMemoryOnDestory();
    }

    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the soft keyboard is hidden again when the user returns to this
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // get device width and height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen size is stored again on each resume, so the global values follow rotation and
        // window size changes.
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth = metrics.widthPixels;

        // The flag is cleared before finishing, so a later resume of another screen does not also
        // close itself because of the same login.
        if (Global.isUserLogin == true) {
            Global.isUserLogin = false;
            finish();
            if (Global.isAnimatedSwitching == true)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void UpdateResources(Locale locale) {
        // init app font
        Global.ChangeAppFontFromLanguage();

        // set language resources
        Locale.setDefault(locale);
        // A fresh Configuration carries only the locale. updateConfiguration applies it to this
        // activity's Resources, so it has to run before setContentView and before any string
        // lookup.
        Configuration config = new Configuration();

        // setLocale is used on API 17 and above; older versions fall back to assigning the public
        // locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load saved language data from app cache
        Global.app_language = Global.ReadFileFromAppCache(FilterViewController.this, "app_language");
        // Read before UpdateResources, because Global.app_language builds the Locale and
        // language_id selects the make and model title keys later on.
        Global.language_id = Global.ReadFileFromAppCache(FilterViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(FilterViewController.this, "default_language_id");

        // A string shorter than 20 characters is treated as not loaded, and the cached copy is
        // read instead. languageObj is built from language_data afterwards, so the two checks must
        // stay in this order.
        if (Global.language_data.toString().length() < 20) {
            Global.language_data = Global.ReadFileFromAppCache(FilterViewController.this, "language_data");
        }

        if (Global.languageObj.toString().length() < 20) {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }

        // init activity resources
        UpdateResources(new Locale(Global.app_language));

        // set layout
        setContentView(R.layout.activity_filter);

        // init components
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
        txt_model = (TextView) findViewById(R.id.txt_model);
        txt_select_model = (TextView) findViewById(R.id.txt_select_model);

        txt_filter_heading = (TextView) findViewById(R.id.txt_filter_heading);
        btn_filter = (Button) findViewById(R.id.btn_filter);
        btn_clear_all_filter = (Button) findViewById(R.id.btn_clear_all_filter);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        // get rangebar seek bar
        rangeSeekbar = (CrystalRangeSeekbar) findViewById(R.id.rangeSeekbar);

        // set typefaces
        Global.SetView(FilterViewController.this, txt_where, false);
        Global.SetView(FilterViewController.this, txt_select_where, false);
        Global.SetView(FilterViewController.this, txt_from, false);
        Global.SetView(FilterViewController.this, txt_date_from, false);
        Global.SetView(FilterViewController.this, txt_until, false);
        Global.SetView(FilterViewController.this, txt_date_until, false);
        Global.SetView(FilterViewController.this, txt_make, false);
        Global.SetView(FilterViewController.this, txt_select_maker, false);
        Global.SetView(FilterViewController.this, txt_year, false);
        Global.SetView(FilterViewController.this, txt_decrement, false);
        Global.SetView(FilterViewController.this, txt_increment, false);
        Global.SetView(FilterViewController.this, txt_model, false);
        Global.SetView(FilterViewController.this, txt_select_model, false);

        // The heading and the three buttons pass true while every label passes false, so the two
        // groups are styled differently by Global.SetView.
        Global.SetView(FilterViewController.this, txt_filter_heading, true);
        Global.SetView(FilterViewController.this, btn_filter, true);
        Global.SetView(FilterViewController.this, btn_clear_all_filter, true);
        Global.SetView(FilterViewController.this, btn_cancel, true);

        // set texts
        txt_where.setText(Global.keyValue(FilterViewController.this, "where"));
        txt_select_where.setText(Global.keyValue(FilterViewController.this, "nearby_you"));
        txt_from.setText(Global.keyValue(FilterViewController.this, "from"));
        txt_date_from.setText(Global.keyValue(FilterViewController.this, "select"));
        txt_until.setText(Global.keyValue(FilterViewController.this, "until"));
        txt_date_until.setText(Global.keyValue(FilterViewController.this, "select"));
        txt_make.setText(Global.keyValue(FilterViewController.this, "make"));
        txt_select_maker.setText(Global.keyValue(FilterViewController.this, "select"));
        txt_model.setText(Global.keyValue(FilterViewController.this, "model"));
        txt_select_model.setText(Global.keyValue(FilterViewController.this, "select"));
        txt_year.setText(Global.keyValue(FilterViewController.this, "year"));
        txt_select_year.setText(Global.keyValue(FilterViewController.this, "select"));
        txt_filter_heading.setText(Global.keyValue(FilterViewController.this, "filter") + " " + Global.keyValue(FilterViewController.this, "results"));
        btn_filter.setText(Global.keyValue(FilterViewController.this, "filter"));
        btn_clear_all_filter.setText(Global.keyValue(FilterViewController.this, "clear_all_filters"));
        btn_cancel.setText(Global.keyValue(FilterViewController.this, "cancel"));

        // default selected dates
        SimpleDateFormat sdf = new SimpleDateFormat(Global.pattern);
        String from_date = sdf.format(Global.start_date_time.getTime());
        String until_date = sdf.format(Global.end_date_time.getTime());
        txt_date_from.setText(from_date);
        txt_date_until.setText(until_date);

        // get price range from cache
        try {
            // The cache holds a JSON array whose first two entries are integer strings; for
            // example ["50","900"] gives minimum 50 and maximum 900 and the labels "<sar> 50" and
            // "<sar> 900". A missing cache or a non-integer value jumps to the catch, leaving the
            // seek bar at its defaults and both tags unset.
            String price_ranges = Global.ReadFileFromAppCache(FilterViewController.this, "price_ranges");
            Global.ShowLog("price_ranges = " + price_ranges);
            JSONArray json_price_range = new JSONArray(price_ranges);
            int minimum = Integer.parseInt(json_price_range.getString(0).toString());
            int maximum = Integer.parseInt(json_price_range.getString(1).toString());
            Global.ShowLog("minimum = " + minimum);
            Global.ShowLog("maximum = " + maximum);

            // init seek bar
            rangeSeekbar.setMinValue(minimum);
            rangeSeekbar.setMaxValue(maximum);
            rangeSeekbar.setGap(1);

            // min value textview
            txt_decrement.setText(Global.keyValue(FilterViewController.this, "sar") + " " + String.valueOf(minimum));

            // max value text view
            txt_increment.setText(Global.keyValue(FilterViewController.this, "sar") + " " + String.valueOf(maximum));

            // save min and max values
            txt_decrement.setTag(String.valueOf(minimum));
            txt_increment.setTag(String.valueOf(maximum));

            // hide range seek bar when min and max values are both zero
            if (minimum == 0 && maximum == 0) {
                rangeSeekbar.setVisibility(View.GONE);
                txt_decrement.setVisibility(View.GONE);
                txt_increment.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Global.ShowLog("price_range_error = " + e.getMessage());
        }

        // restore price range saved in map fragment
        try {
            // MapFragment.price_range uses the "min-max" form written by the filter button, e.g.
            // "50-900" splits into "50" and "900". The texts and tags are set before the Float
            // parsing, so a value without a dash or with a non-number can change the labels but
            // not the thumbs. Both cases end in the catch.
            if (!MapFragment.price_range.equalsIgnoreCase("")) {
                String[] price_range = MapFragment.price_range.split("-");
                // The restored texts carry no currency prefix, unlike the texts set when the bar
                // moves; the tags take the saved range, so it stays until the bar is moved.
                txt_decrement.setText(price_range[0]);
                txt_increment.setText(price_range[1]);
                txt_decrement.setTag(price_range[0]);
                txt_increment.setTag(price_range[1]);
                rangeSeekbar.setMinStartValue(new Float(price_range[0]));
                rangeSeekbar.setMaxStartValue(new Float(price_range[1]));
            }
        } catch (Exception e) {
            Global.ShowLog("price_range-error = " + e.getMessage());
        }

        // back button
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refresh || pause map service
                Global.ReloadService = false;

                // call keyboard hide method
                Global.HideKeyBoard(FilterViewController.this, btn_back);

                // finish class
                finish();
                if (Global.isAnimatedSwitching == true)
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
            }
        });

        // cancel button
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // refresh || pause map service
                Global.ReloadService = false;

                // call keyboard hide method
                Global.HideKeyBoard(FilterViewController.this, btn_cancel);

                // finish class
                finish();
                if (Global.isAnimatedSwitching == true)
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
            }
        });


        // range seek bar value change event
        rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // Runs on every thumb move and rewrites both the labels and the tags, so after any
                // move the tags hold the live range that the filter button stores.
                txt_decrement.setText(Global.keyValue(FilterViewController.this, "sar") + " " + minValue);
                txt_increment.setText(Global.keyValue(FilterViewController.this, "sar") + " " + maxValue);

                // save min and max values
                txt_decrement.setTag(String.valueOf(minValue));
                txt_increment.setTag(String.valueOf(maxValue));
            }
        });

        // txt date from
        txt_date_from.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calendar.MONTH is zero-based, as is the month that DatePickerDialog expects and
                // returns, so the value passes through without adjustment.
                year = Global.start_date_time.get(Calendar.YEAR);
                month = Global.start_date_time.get(Calendar.MONTH);
                day = Global.start_date_time.get(Calendar.DAY_OF_MONTH);

                // open date picker dialog
                DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are replaced; the time-of-day fields of the
                        // shared Calendar keep their earlier values.
                        Global.start_date_time.set(Calendar.YEAR, year);
                        Global.start_date_time.set(Calendar.MONTH, monthOfYear);
                        Global.start_date_time.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat(Global.pattern);
                        String from_date = sdf.format(Global.start_date_time.getTime());
                        txt_date_from.setText(from_date);
                    }
                };
                DatePickerDialog myDateDialog = new DatePickerDialog(FilterViewController.this, myDateListener, year, month, day);
                myDateDialog.show();
            }
        });

        // txt date until
        txt_date_until.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The until picker mirrors the from picker but reads and writes
                // Global.end_date_time. The code does not check that it stays after the start
                // date.
                year = Global.end_date_time.get(Calendar.YEAR);
                month = Global.end_date_time.get(Calendar.MONTH);
                day = Global.end_date_time.get(Calendar.DAY_OF_MONTH);

                // open date picker dialog
                DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Global.end_date_time.set(Calendar.YEAR, year);
                        Global.end_date_time.set(Calendar.MONTH, monthOfYear);
                        Global.end_date_time.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat(Global.pattern);
                        String until_date = sdf.format(Global.end_date_time.getTime());
                        txt_date_until.setText(until_date);
                    }
                };
                DatePickerDialog myDateDialog = new DatePickerDialog(FilterViewController.this, myDateListener, year, month, day);
                myDateDialog.show();
            }
        });

        // select cities
        txt_select_where.setTag(""); // txt tag for cities
        txt_select_where.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call keyboard hide method
                Global.HideKeyBoard(FilterViewController.this, txt_select_where);

                // parse city list
                ParseCities();

                // open dialog
                AlertDialog.Builder mDialog = new AlertDialog.Builder(FilterViewController.this, Global.dialog_theme);
                mDialog.setCancelable(true);
                // The dialog takes items_city_names as filled by ParseCities just above; if
                // ParseCities fails, the list is empty.
                mDialog.setSingleChoiceItems(items_city_names, 0, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog opens with row 0 checked, and a tap checks the tapped row
                        // before this handler runs, so the position indexes both arrays, which
                        // share one length.
                        int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        txt_select_where.setTag(items_city_ids[checkedItem]);
                        txt_select_where.setText(items_city_names[checkedItem]);
                    }
                });
                mDialog.show();
            }
        });

        // select make
        txt_select_maker.setTag(MapFragment.make_id); // make id
        txt_select_maker.setText(MapFragment.make_name); // make name
        txt_select_maker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // call keyboard hide method
                Global.HideKeyBoard(FilterViewController.this, txt_select_maker);

                // parse make list
                ParseMakes();

                // open dialog
                AlertDialog.Builder mDialog = new AlertDialog.Builder(FilterViewController.this, Global.dialog_theme);
                mDialog.setCancelable(true);
                // items_city_names now holds the make titles that ParseMakes just loaded; the
                // city-named arrays serve every list.
                mDialog.setSingleChoiceItems(items_city_names, 0, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        txt_select_maker.setTag(items_city_ids[checkedItem]);
                        txt_select_maker.setText(items_city_names[checkedItem]);
                        // a model of the former make no longer applies
                        txt_select_model.setTag("");
                        txt_select_model.setText(Global.keyValue(FilterViewController.this, "select"));
                    }
                });
                mDialog.show();
            }
        });

        // select year
        txt_select_year.setTag(MapFragment.car_year); // car year
        txt_select_year.setText(MapFragment.car_year_name); // year name
        txt_select_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call keyboard hide method
                Global.HideKeyBoard(FilterViewController.this, txt_select_year);

                // parse year list
                ParseYears();

                // open dialog
                AlertDialog.Builder mDialog = new AlertDialog.Builder(FilterViewController.this, Global.dialog_theme);
                mDialog.setCancelable(true);
                mDialog.setSingleChoiceItems(items_city_names, 0, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // ParseYears puts the same string in both arrays, so the tag and the text
                        // receive the same value, e.g. "2015".
                        txt_select_year.setTag(items_city_ids[checkedItem]);
                        txt_select_year.setText(items_city_names[checkedItem]);
                    }
                });
                mDialog.show();
            }
        });

        // select model
        txt_select_model.setTag(MapFragment.model_id);
        txt_select_model.setText(MapFragment.model_name);
        txt_select_model.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call keyboard hide method
                Global.HideKeyBoard(FilterViewController.this, txt_select_model);

                // get selected make id
                String make_id = txt_select_maker.getTag().toString();

                // get models of selected make from server
                if (!make_id.equalsIgnoreCase("")) {
                    get_make_models(make_id);
                }
            }
        });

        // filter button click
        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set refresh action on service and call refresh
                Global.ReloadService = true;

                // set selected data to map fragment
                MapFragment.make_id = txt_select_maker.getTag().toString(); // make id
                MapFragment.model_id = txt_select_model.getTag().toString(); // model id
                MapFragment.car_year = txt_select_year.getTag().toString(); // year id
                // An empty city tag leaves MapFragment.city_id unchanged, so a city applied
                // earlier stays in effect.
                if (!txt_select_where.getTag().toString().equalsIgnoreCase(""))
                    MapFragment.city_id = txt_select_where.getTag().toString(); // city id

                MapFragment.model_name = txt_select_model.getText().toString(); // model name for GUI

                // check if year value selected
                if (MapFragment.car_year.equalsIgnoreCase("")) {
                    // no year selected
                    MapFragment.car_year_name = Global.keyValue(FilterViewController.this, "select");
                } else {
                    // year selected
                    MapFragment.car_year_name = txt_select_year.getTag().toString(); // year name
                }

                // An empty make id resets the saved name to "select", so the label never shows a
                // make without an id.
                if (MapFragment.make_id.equalsIgnoreCase("")) {
                    // no make selected or clear all filter
                    MapFragment.make_name = Global.keyValue(FilterViewController.this, "select");
                } else {
                    MapFragment.make_name = txt_select_maker.getText().toString(); // make name for GUI
                }

                // apply price range for nearby; without a cached or saved range the tags stay
                // unset and the price filter is left as it is
                if (txt_decrement.getTag() != null && txt_increment.getTag() != null) {
                    // For example, tags "50" and "900" store "50-900", which onCreate later splits
                    // back into the seek bar and labels.
                    String price_min = txt_decrement.getTag().toString();
                    String price_max = txt_increment.getTag().toString();
                    MapFragment.price_range = price_min + "-" + price_max;
                }

                // finish current activity
                finish();
                if (Global.isAnimatedSwitching == true)
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
            }
        });

        // clear all filters
        btn_clear_all_filter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // clear all selected filter data

                // set clear filter to true
                Global.isClearFilters = true;

                // set refresh action on service and call refresh
                Global.ReloadService = true;

                // set data on fragment controller
                MapFragment.type_id = new JSONArray();
                MapFragment.make_id = "";
                MapFragment.model_id = "";
                MapFragment.city_id = "";
                MapFragment.car_year = "";
                MapFragment.price_range = "";
                MapFragment.car_year_name = Global.keyValue(FilterViewController.this, "select");
                MapFragment.make_name = Global.keyValue(FilterViewController.this, "select");
                MapFragment.model_name = Global.keyValue(FilterViewController.this, "select");

                // finish current activity
                finish();
                if (Global.isAnimatedSwitching == true)
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_up);
            }
        });

        // reset scroll view layout on every layout change
        mscrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    mscrollview.getWindowVisibleDisplayFrame(r);
                    int screenHeight = mscrollview.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device
                    // button.
                    // if keypad is shown, the r.bottom is smaller than that
                    // before.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    // layout parameters
                    RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

                    // The height is capped at 23 dp converted to pixels, so any larger value
                    // becomes that cap.
                    if (keypadHeight > Global.dpToPx(23)) {
                        keypadHeight = Global.dpToPx(23);
                    }

                    // adjust layout parameters
                    rel_btn.bottomMargin = 0;
                    rel_btn.topMargin = 0;
                    // apply changes
                    mscrollview.setLayoutParams(rel_btn);

                } catch (Exception e) {

                }
            }
        });

    }

    // cities list parsing method
    public void ParseCities() {
        // The cache "cities_list" holds a JSON array of objects with "city_name" and "city_id";
        // for example, one entry with id "3" gives a one-row dialog whose pick stores "3" in the
        // tag.
        try {
            // Any parse error leaves the arrays empty, so no list of another kind or null entry
            // is offered.
            String cities = Global.ReadFileFromAppCache(FilterViewController.this, "cities_list");
            JSONArray mArray = new JSONArray(cities);
            items_city_names = new String[mArray.length()];
            items_city_ids = new String[mArray.length()];

            for (int i = 0; i < mArray.length(); i++) {
                JSONObject mObj = mArray.getJSONObject(i);
                items_city_names[i] = mObj.getString("city_name");
                items_city_ids[i] = mObj.getString("city_id");
            }
        } catch (Exception e) {
            items_city_names = new String[0];
            items_city_ids = new String[0];
        }
    }

    // make parsing method
    public void ParseMakes() {
        // The title key is built from the language id, so language_id "2" reads "make_title_2".
        // Errors are swallowed, so a failed read before the arrays are replaced leaves the
        // previous list in place.
        try {
            String makes = Global.ReadFileFromAppCache(FilterViewController.this, "make_list");
            JSONArray mArray = new JSONArray(makes);
            items_city_names = new String[mArray.length()];
            items_city_ids = new String[mArray.length()];

            for (int i = 0; i < mArray.length(); i++) {
                JSONObject mObj = mArray.getJSONObject(i);
                items_city_names[i] = mObj.getString("make_title_" + Global.language_id);
                items_city_ids[i] = mObj.getString("make_id");
            }
        } catch (Exception e) {

        }
    }

    // model parsing method
    public void ParseModels() {
        // Reads the "car_types" cache, taking the display name from "city_name" and the id from
        // "type_id". Errors are swallowed as in ParseMakes.
        try {
            String models = Global.ReadFileFromAppCache(FilterViewController.this, "car_types");
            JSONArray mArray = new JSONArray(models);
            items_city_names = new String[mArray.length()];
            items_city_ids = new String[mArray.length()];

            for (int i = 0; i < mArray.length(); i++) {
                JSONObject mObj = mArray.getJSONObject(i);
                items_city_names[i] = mObj.getString("city_name");
                items_city_ids[i] = mObj.getString("type_id");
            }
        } catch (Exception e) {

        }
    }

    // year parsing method
    public void ParseYears() {
        // "car_years" is a flat JSON array such as ["2019","2020"], and each value serves as both
        // the name and the id.
        try {
            String years = Global.ReadFileFromAppCache(FilterViewController.this, "car_years");
            JSONArray mArray = new JSONArray(years);
            items_city_names = new String[mArray.length()];
            items_city_ids = new String[mArray.length()];

            for (int i = 0; i < mArray.length(); i++) {
                items_city_names[i] = mArray.getString(i);
                items_city_ids[i] = mArray.getString(i);
            }
        } catch (Exception e) {

        }
    }

    // get models of selected make
    public void get_make_models(String make_id) {

        // service response handler
        mCallback = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String rslt) {
                try {
                    // create json object(s) from string
                    JSONObject mainObj = new JSONObject(rslt);
                    // The message and status are kept in WebService statics. "success" is compared
                    // ignoring case, and any other status shows the localized text found under the
                    // server message as its key.
                    WebService.message = mainObj.getString("message");
                    WebService.response = mainObj.getString("response");

                    // parse response and show message
                    if (WebService.response.equalsIgnoreCase("success")) {
                        // Each entry of "data" supplies "model_title_<language_id>" and
                        // "model_id". The shared arrays are replaced by the model list before the
                        // dialog reads them.
                        JSONArray mArray = mainObj.getJSONArray("data");
                        items_city_names = new String[mArray.length()];
                        items_city_ids = new String[mArray.length()];

                        // fill model items
                        for (int i = 0; i < mArray.length(); i++) {
                            JSONObject mObj = mArray.getJSONObject(i);
                            items_city_names[i] = mObj.getString("model_title_" + Global.language_id);
                            items_city_ids[i] = mObj.getString("model_id");
                        }

                        // open dialog
                        AlertDialog.Builder mDialog = new AlertDialog.Builder(FilterViewController.this, Global.dialog_theme);
                        mDialog.setCancelable(true);
                        mDialog.setSingleChoiceItems(items_city_names, 0, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                txt_select_model.setTag(items_city_ids[checkedItem]);
                                txt_select_model.setText(items_city_names[checkedItem]);
                            }
                        });
                        mDialog.show();
                    } else {
                        // show server message with popup
                        Global.ShowAlertMessage(FilterViewController.this, Global.keyValue(FilterViewController.this, WebService.message));
                    }
                } catch (Exception e) {
                    // Any failure while parsing, such as a missing "message" key or invalid JSON,
                    // shows the localized "network_error" text.
                    Global.ShowAlertMessage(FilterViewController.this, Global.keyValue(FilterViewController.this, "network_error"));
                }
            }
        };

        // load user_id from cache
        Global.user_id = Global.ReadFileFromAppCache(FilterViewController.this, "user_id");

        // call service if there is internet connectivity
        if (Global.CheckInternetConnectivity(FilterViewController.this) == true) {
            try {
                // create request json object
                JSONObject jsonObj = new JSONObject();

                // prepare data pairs
                jsonObj.put("action", "get_make_models");
                jsonObj.put("language_id", Global.language_id);
                jsonObj.put("default_language_id", Global.default_language_id);
                jsonObj.put("make_id", make_id);

                // create new service instance and call it
                mWebService = new WebService(this, jsonObj.toString(), mCallback, false, null, true, true);
            } catch (Exception e) {
            }
        }
    }

}
