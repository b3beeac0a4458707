/*
 * Shows a finished booking so the user can rate its car, host and service and leave a comment,
 * then sends the ratings to the server. onCreate loads the saved language settings, applies the
 * locale, binds and labels the views, and fills the booking summary from
 * Global.selected_booking_json about 200 ms later through GetCarDetails. The submit button checks
 * that all three ratings are set and posts them through WebService. Its reply goes to
 * mCallbackRate, which may ask a high rater to rate the app in the store before closing.
 * get_my_booking_detail can refresh the shared booking object and redraw the summary.
 */
package com.zentavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavo.custom.Global;
import com.zentavo.custom.RoundedCornersTransform;
import com.zentavo.custom.WebService;
import com.zentavo.custom.views.AutofitTextViewWithFont;
import com.zentavo.custom.views.LockableScrollView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Global.selected_booking_json must already hold the booking before this screen opens, since both
 * the summary and the submit request read its booking_id and other fields.
 */
public class MyBookingFeedbackActivity extends Activity {
 
    /**
     * Holds the most recent request object; each submit or detail fetch replaces it.
     */
    private WebService mWebService;
    /**
     * Reply handler for the booking detail fetch; it is created inside get_my_booking_detail each
     * time that method runs.
     */
    private WebService.myCallback mCallback;
    /**
     * Reply handler for the rating submit, built once in onCreate and reused for every submit.
     */
    private WebService.myCallback mCallbackRate;
    
    private LockableScrollView main_scrollbar;
    
    private ImageView btn_nav_left;
    
    private ImageView img_vendor_class;
    private AutofitTextViewWithFont txt_heading;
    private TextView txt_car_model, txt_car_year, txt_milage, txt_rate_count, txt_vendor_name,txt_rate_host;
    private AutofitTextViewWithFont txt_status;
    private ImageView img_car;
    private TextView lbl_car,lbl_host,lbl_service,lbl_write_comments;
    private EditText txt_write_comments;
    private Button btn_submit_feedback;
    private RatingBar rating_car,rating_host,rating_service;
    /**
     * Rounded-corner transform for the car thumbnail, rebuilt on each GetCarDetails call.
     */
    private Transformation transformation;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event closes the screen with the optional fade; repeated key events
        // from holding the key, and other keys, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            if (Global.isAnimatedSwitching) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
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
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth = metrics.widthPixels;
    }

    /**
     * Makes the given locale the JVM default and the resources' configuration, after refreshing
     * the app font for the language.
     */
    private void UpdateResources(Locale myLocale) {
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        // Configuration.setLocale exists from API 17 on; older devices get the public locale field
        // set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(myLocale);
        } else {
            config.locale = myLocale;
        }
        Resources res = getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.app_language = Global.ReadFileFromAppCache(this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(this, "default_language_id");

        // The cached language data is reread only when the in-memory copy is empty, so an already
        // loaded value is kept.
        if (Global.language_data.equalsIgnoreCase("")) {
        	Global.language_data = Global.ReadFileFromAppCache(this, "language_data");
        }

        // A parsed language object whose text form has fewer than 10 characters is taken as not
        // loaded and is rebuilt from language_data.
        if (Global.languageObj.toString().length() < 10) {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }
        UpdateResources(new Locale(Global.app_language));
        setContentView(R.layout.activity_feedback);
        
        txt_heading = (AutofitTextViewWithFont) findViewById(R.id.txt_heading);
         Global.SetView(this, txt_heading, true);

        btn_nav_left = (ImageView) findViewById(R.id.btn_nav_left);
        img_vendor_class = (ImageView) findViewById(R.id.img_vendor_class);
       
        txt_heading.setMinTextSize(Global.minTextSize);
        txt_heading.setMaxTextSize(Global.maxHeadingTextSize);
        txt_heading.setSingleLine(true);
        txt_heading.setText(Global.keyValue(this, "rate_your_booking"));
        txt_heading.setVisibility(View.VISIBLE);
        
        // Writes "0" under the check_booking cache key each time this screen is created.
        Global.StoreFileToAppCache(this, "0", "check_booking");
        
        btn_nav_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });
        
        main_scrollbar = (LockableScrollView) findViewById(R.id.main_scrollbar);
        // Scrolling is switched on while a finger is down and off again when it lifts; returning
        // false lets the scroll view still handle the same touch.
        main_scrollbar.setOnTouchListener(new View.OnTouchListener() {
	          @Override
	              public boolean onTouch(View v, MotionEvent ev) {
	                  final int action = ev.getAction();
	                  switch (action & MotionEvent.ACTION_MASK) {

	                  case MotionEvent.ACTION_DOWN:
	        		   main_scrollbar.setScrollingEnabled(true);
	              	   break;
	                  
	        	       case MotionEvent.ACTION_UP:
	        		   main_scrollbar.setScrollingEnabled(false);
	            	   break;
	                  }
	             return false;
		      }
    });
        
        txt_car_model = (TextView) findViewById(R.id.txt_car_model);
        txt_car_year = (TextView) findViewById(R.id.txt_car_year);
        txt_milage = (TextView) findViewById(R.id.txt_milage);
        txt_rate_count = (TextView) findViewById(R.id.txt_rate_count);
        txt_status = (AutofitTextViewWithFont) findViewById(R.id.txt_status);
          txt_status.setMinTextSize(Global.minTextSize);
        txt_status.setMaxTextSize(Global.maxTextSize);
        img_car = (ImageView) findViewById(R.id.img_car);
        lbl_car = (TextView) findViewById(R.id.lbl_car);
        lbl_host = (TextView) findViewById(R.id.lbl_host);
        lbl_service = (TextView) findViewById(R.id.lbl_service);
        lbl_write_comments = (TextView) findViewById(R.id.lbl_write_comments);
        txt_write_comments = (EditText) findViewById(R.id.txt_write_comments);
        btn_submit_feedback = (Button) findViewById(R.id.btn_submit_feedback);
        txt_rate_host = (TextView) findViewById(R.id.txt_rate_host);
        txt_vendor_name = (TextView) findViewById(R.id.txt_vendor_name);
        rating_car  = (RatingBar) findViewById(R.id.rating_car);
        rating_host  = (RatingBar) findViewById(R.id.rating_host);
        rating_service  = (RatingBar) findViewById(R.id.rating_service);
        // Each bar is fixed at five stars, so a submitted rating is a whole number from 0 to 5.
        rating_car.setNumStars(5);
        rating_host.setNumStars(5);
        rating_service.setNumStars(5);

        Global.SetView(this, lbl_car, true);
        Global.SetView(this, lbl_host, true);
        Global.SetView(this, lbl_service, true);
        Global.SetView(this, lbl_write_comments, true);
        Global.SetView(this, txt_write_comments, false);
        Global.SetView(this, txt_rate_host, true);
        Global.SetView(this, txt_vendor_name, false);
        Global.SetView(this, txt_car_model, true);
        Global.SetView(this, txt_car_year, true);
        Global.SetView(this, txt_milage, false);
        Global.SetView(this, txt_rate_count, false);
        Global.SetView(this, txt_status, true);
        Global.SetView(this, btn_submit_feedback, true);
        
        lbl_car.setText(Global.keyValue(this, "car"));
        lbl_host.setText(Global.keyValue(this, "host"));
        lbl_service.setText(Global.keyValue(this, "service"));
        lbl_write_comments.setText(Global.keyValue(this, "wtite_comments"));
        txt_rate_host.setText(Global.keyValue(this, "rate_host"));
        txt_write_comments.setHint(Global.keyValue(this, "wtite_comments"));
        btn_submit_feedback.setText(Global.keyValue(this, "submit_feedback"));

        txt_vendor_name.setText("");
        
        // Each listener cuts the rating down to whole stars, so 3.5 becomes 3. The setRating call
        // raises the listener again with the whole value, and truncating that value changes
        // nothing, so the calls stop there.
        rating_car.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingBar.setRating((int) rating_car.getRating());
            }
        });
        rating_host.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingBar.setRating((int) rating_host.getRating());
            }
        });
        rating_service.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingBar.setRating((int) rating_service.getRating());
            }
        });
        
        // Parses the submit reply and copies its response and message into WebService's static
        // fields. Any parse error or missing key is caught and ignored, which leaves the screen
        // open with no message.
        mCallbackRate = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    WebService.response = jObj.getString("response");
                    WebService.message = jObj.getString("message");
                    if (WebService.response.equalsIgnoreCase("success")) {
                    	
                    	// A stored value of "1" means the user chose never to be asked again, so a
                    	// successful submit just closes the screen.
                    	String api_store_ratting_never_remind = Global.ReadFileFromAppCache(MyBookingFeedbackActivity.this, "store_ratting_never_remind");
                    	
                    	if(api_store_ratting_never_remind.equalsIgnoreCase("1")){
                    		
                            finish();
                            
                            if (Global.isAnimatedSwitching) {
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                    		
                    	}else{
                    		
                    		// Average of the three whole-star ratings, divided as a float. For 5,
                    		// 4 and 3 it is 12/3 = 4.0, which shows the store prompt. For 4, 4 and
                    		// 3 it is 11/3 ≈ 3.67, which closes the screen at once.
                    		Float avg = ((int) rating_car.getRating()+(int) rating_host.getRating()+(int) rating_service.getRating())/(float) 3;
                    		if(avg>=4){
                    			
                    			AlertDialog.Builder builder = new AlertDialog.Builder(
                                        MyBookingFeedbackActivity.this, Global.dialog_theme);
                                // The dialog cannot be cancelled, so the user must choose one of
                                // its three buttons, and each one closes the screen.
                                builder.setCancelable(false);
                                builder.setMessage(Global.keyValue(MyBookingFeedbackActivity.this, "app_store_ratting_title"));
                                 builder.setPositiveButton(Global.keyValue(MyBookingFeedbackActivity.this, "rate"), new DialogInterface.OnClickListener() {
                                	  	@Override
	                         	        public void onClick(final DialogInterface dialog,int id) {
                                		dialog.dismiss();
                                        
  		                        		// Opens this package's store listing through the market
  		                        		// scheme. If no app can handle that intent, the exception
  		                        		// is ignored and the screen still closes.
  		                        		try {
  		                            		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.zentavo")));
  		                        		}catch (Exception e){}
	                                	  	
                          	  		// The close waits 200 ms after the store intent starts instead
                          	  		// of happening at once.
                          	  		new Handler().postDelayed(new Runnable() {
	                      	     		 @Override
	                                      public void run() {
	                      	     			finish();
		                                    if (Global.isAnimatedSwitching) {
		                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		                                    }
	                                      }
	                      	     	  }, 200);
	                                }
	                        	});
                            
		                        builder.setNegativeButton(Global.keyValue(MyBookingFeedbackActivity.this, "never_remind"), new DialogInterface.OnClickListener() {
		                                @Override
		                                public void onClick(final DialogInterface dialog,int id) {
	                                            dialog.dismiss();
	                                            
	                                            // Storing "1" makes every later successful submit
	                                            // skip this dialog, as checked above.
	                                            Global.StoreFileToAppCache(MyBookingFeedbackActivity.this, "1", "store_ratting_never_remind");
	                                            finish();
	                                                
	                                            if (Global.isAnimatedSwitching) {
	                                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	                                            }
		                                } 
		                        });
                                
                                // Remind later closes the screen without storing anything, so the
                                // prompt can show again after the next high rating.
                                builder.setNeutralButton(Global.keyValue(MyBookingFeedbackActivity.this, "remind_me_later"), new DialogInterface.OnClickListener() {
											@Override
	                              	         public void onClick(final DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                
                                                finish();
                                                
                                                if (Global.isAnimatedSwitching) {
                                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                }
                                            }
						    	 });
                                
                                builder.show();
                                
                    		}else{
                            	 finish();
                                 if (Global.isAnimatedSwitching) {
                                     overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                 }
                    		}
                    		
                    	}
                    	
                    } else {
                    	// On a non-success reply, the server message is used as a lookup key for
                    	// the alert text, and the screen stays open so the user can try again.
                    	Global.ShowAlertMessage(MyBookingFeedbackActivity.this,Global.keyValue(MyBookingFeedbackActivity.this, WebService.message));
                    }
                } catch (Exception e) {
                }
            }
        };
        
        btn_submit_feedback.setOnClickListener(new View.OnClickListener() {
	           	@Override
	        	       public void onClick(View v) {
	           		 // The keyboard is hidden first, so the toast or dialog that follows is not
	           		 // covered by it.
	           		 Global.HideKeyBoard(MyBookingFeedbackActivity.this, btn_submit_feedback);
			 
                        Global.user_id = Global.ReadFileFromAppCache(MyBookingFeedbackActivity.this, "user_id");
            			
	   				 		String booking_review = txt_write_comments.getText().toString();
	   					    int car_rating = (int) rating_car.getRating();
	   					    int host_rating = (int) rating_host.getRating();
	   					    int service_rating = (int) rating_service.getRating();
                            // The remarks field is always sent as an empty string.
                            String remark_for_zentavo = "";
	   					    // Suffix for the validation toast: a space and the text for
	   					    // "required". It is appended to the name of the first missing rating.
	   					    String err_msg_extra = " "+Global.keyValue(MyBookingFeedbackActivity.this, "required");


	   					    // Checks run in the order car, host, service, and only the first
	   					    // rating still at 0 is reported. No request is sent until all three
	   					    // are at least one star.
	   					    if(car_rating==0){
	   					    	Toast.makeText(MyBookingFeedbackActivity.this, Global.keyValue(MyBookingFeedbackActivity.this, "car_rating")+err_msg_extra, Toast.LENGTH_SHORT).show();
	   					    }else if(host_rating==0){
	   					    	Toast.makeText(MyBookingFeedbackActivity.this, Global.keyValue(MyBookingFeedbackActivity.this, "host_rating")+err_msg_extra, Toast.LENGTH_SHORT).show();
	   					    }else if(service_rating==0){
	   					    	Toast.makeText(MyBookingFeedbackActivity.this, Global.keyValue(MyBookingFeedbackActivity.this, "service_rating")+err_msg_extra, Toast.LENGTH_SHORT).show();
	   					    }else{
	   					    	
	   						    // If the booking object has no booking_id, the exception is
	   						    // swallowed and the tap sends nothing.
	   						    try {
		   				    		JSONObject json_post = new JSONObject();
		   				    		json_post.put("action", "do_rate_to_booking_vendor");
		   				    		json_post.put("language_id", Global.language_id);
		   				    		json_post.put("default_language_id", Global.default_language_id);

		   				    		json_post.put("user_id", Global.user_id);
		   				    		json_post.put("booking_id", Global.selected_booking_json.getString("booking_id"));
		   				    		json_post.put("booking_review", booking_review);
		   				    		json_post.put("car_rating", car_rating);
		   				    		json_post.put("host_rating", host_rating);
		   				    		json_post.put("service_rating", service_rating);
		   				    		json_post.put("remarks_for_zentavo", remark_for_zentavo);

		   				            // Passes the JSON request and mCallbackRate to WebService; the
		   				            // reply comes back through that callback.
		   				            mWebService = new WebService(MyBookingFeedbackActivity.this, json_post.toString(), mCallbackRate, false,null, true, true);

		   					    }catch (Exception e) {
		   					    }
	   					    }
	         	           
	        	          }
	                });
        
        // The summary is filled 200 ms after onCreate, from the booking already held in Global.
        new Handler().postDelayed(new Runnable() {
		     		 @Override
		                    public void run() {
		     			 GetCarDetails();
		                    }
		     	  }, 200);
        
    }

    /**
     * Fetches fresh details for the current booking_id. On success it replaces
     * Global.selected_booking_json with the reply's data object and redraws the summary through
     * GetCarDetails.
     */
    public void get_my_booking_detail() {
    	
    	mCallback = new WebService.myCallback() {
	           
            @Override
            public void onServiceResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    WebService.response = jObj.getString("response");
                    WebService.message = jObj.getString("message");
                    if (WebService.response.equalsIgnoreCase("success")) {
                    	
                    	Global.selected_booking_json = jObj.getJSONObject("data");
                    	
                    	GetCarDetails();
                    	
                    } else {
                        Global.ShowAlertMessage(MyBookingFeedbackActivity.this, Global.keyValue(MyBookingFeedbackActivity.this, WebService.message));
                    }
                } catch (Exception e) {
                }
            }
        };

        // A missing user id, or one stored as the text "null", is sent as an empty string.
        Global.user_id = Global.ReadFileFromAppCache(this, "user_id");
		if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
			Global.user_id = "";
		}
	
        try {
		    JSONObject json_post = new JSONObject();
		    json_post.put("action", "get_my_booking_detail");
		    json_post.put("language_id", Global.language_id);
		    json_post.put("default_language_id", Global.default_language_id);
		    json_post.put("booking_id", Global.selected_booking_json.getString("booking_id"));
		    json_post.put("user_id", Global.user_id);
            // Any JSON failure, such as a missing booking_id, is caught and ignored, so no request
            // is made.
            mWebService = new WebService(MyBookingFeedbackActivity.this, json_post.toString(), mCallback, false, null, true, true);
	    }catch (Exception e) {
		}
	}

	/**
	 * Fills the booking summary from Global.selected_booking_json. It can run more than once, from
	 * onCreate and after a detail refresh.
	 */
	public void GetCarDetails() {		
		// Corner radius is 11 dp with no margin, both turned into pixels for the thumbnail
		// transform.
		int dp =11;
		int margindp =0;
	    int roundPixelSize = Global.dpToPx(dp);
	    int margin = Global.dpToPx(margindp);
	    transformation =  new RoundedCornersTransform(roundPixelSize,margin);
        // The booking length is read but the monthly distance is always shown
        long booking_day_count = Global.days();

		try {
			txt_car_model.setText(Global.selected_booking_json.getString("make_name") + " " + Global.selected_booking_json.getString("model_name"));
			txt_car_year.setText(Global.selected_booking_json.getString("vehicle_year") + " - " + Global.selected_booking_json.getString("color_name"));

			// Distance has its own try block, so a missing or bad value only blanks the mileage
			// text and the rest of the summary still fills.
			try {
	            String distance_per_month = Global.selected_booking_json.getString("distance_per_month");

	            String converted_distance = Global.bigDecimalConvert(distance_per_month, 0);
	            txt_milage.setText(converted_distance+" "+Global.keyValue(MyBookingFeedbackActivity.this, "kilometer"));
	        } catch (Exception e) {
	        	txt_milage.setText("");
	        }

			// A missing vendor name is ignored and the empty text set in onCreate stays.
			try {
	    		txt_vendor_name.setText(Global.selected_booking_json.getString("vendor_profile_name"));
	        } catch (Exception e) {
	        }
			
			String ref_id_text = Global.keyValue(MyBookingFeedbackActivity.this, "booking_number");
			// The text is the booking-number label, a space, then the formatted id. The orange
			// span runs from the end of the label to the end of the text, so with a label of 11
			// characters and id 123 it colours " 123", space included.
			String title_ref_text = ref_id_text+" "+Global.selected_booking_json.getString("formatted_booking_id");
			Spannable titleSb = new SpannableString(title_ref_text);
			titleSb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), ref_id_text.length(), title_ref_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt_status.setText(titleSb);

			// Vehicle rating goes through Global.bigDecimalConvert with a second argument of 1,
			// while the distance above used 0.
			txt_rate_count.setText(Global.bigDecimalConvert(Global.selected_booking_json.getString("vehicle_rating"), 1));
			
	     	// The image URL is kept as the view's tag, and Picasso loads it rounded, resized to
	     	// 100×80 dp and centre-cropped.
	     	img_car.setTag(Global.selected_booking_json.getString("thumb_image"));
	    	Picasso.with(MyBookingFeedbackActivity.this).
	    	load(Global.selected_booking_json.getString("thumb_image")).
	    	transform(transformation).
	    	resize(Global.dpToPx(100), Global.dpToPx(80)).centerCrop().into(img_car);
	    	
	    	// The badge is cleared first, so a class other than a or b, or a later redraw, never
	    	// shows a leftover badge.
	    	img_vendor_class.setImageBitmap(null);
		  	// The value is lowercased and then compared without case, so "A" and "a" both map to
		  	// the class A badge.
		  	String vendor_class = Global.selected_booking_json.getString("vendor_class").toLowerCase();
		  	
		  	if(vendor_class.equalsIgnoreCase("a")){
		  		img_vendor_class.setImageResource(R.drawable.img_class_a);
		  	}else if(vendor_class.equalsIgnoreCase("b")){
		  		img_vendor_class.setImageResource(R.drawable.img_class_b);
		  	}

	    	
		} catch (Exception e) {
		}

	}
    
}
