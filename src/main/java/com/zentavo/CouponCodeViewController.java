/*
 * Lets the user enter a coupon code, checks it with a "check_coupon" web request and writes the
 * result back through SummeryFragment. The static tag on SummeryFragment.btn_apply is the shared
 * state: onCreate prefills the field from the tag's "coupon_code", and every outcome rewrites the
 * tag and then calls SummeryFragment.SetInvoice. onCreate builds mCallback first, and the done
 * handler passes it to each WebService it creates. A "success" reply stores the server's data
 * object, plus the entered code, in the tag and closes the screen. Any other reply shows the
 * server's message and clears the coupon, and an empty field clears it and closes without a
 * request.
 */
package com.zentavo;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.fragments.SummeryFragment;

import java.util.Locale;

import org.json.JSONObject;

public class CouponCodeViewController extends Activity {

	private ImageView btn_back;
	private Button btn_done;
	private TextView lbl_reset_password;
	private EditText txt_code;
	
	private WebService mWebService;
	private WebService.myCallback mCallback;
	
    @Override
    public boolean onKeyDown(int keyCodes, KeyEvent event) {
    	if (keyCodes == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				finish();	
				if(Global.isAnimatedSwitching){
	    			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	    		}
				return true;
			}
		}
		return super.onKeyDown(keyCodes, event);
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

	private void UpdateResources(Locale local){

		Global.ChangeAppFontFromLanguage();
		
		Locale.setDefault(local);
		Configuration config = new Configuration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){ 
		    config.setLocale(local);
		} else {
		    config.locale = local;
		}
		Resources resources = getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Global.app_language = Global.ReadFileFromAppCache(CouponCodeViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(CouponCodeViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(CouponCodeViewController.this, "default_language_id");
        
        if(Global.language_data.toString().length() < 20){
        	Global.language_data = Global.ReadFileFromAppCache(CouponCodeViewController.this, "language_data");
        }
        if(Global.languageObj.toString().length() < 20){
        	Global.languageObj = Global.getLanguage(Global.language_data);
        }
        
        UpdateResources(new Locale(Global.app_language));
        
		setContentView(R.layout.activity_coupon_code);
		
		btn_back					=	(ImageView)findViewById(R.id.btn_back);
		lbl_reset_password			=	(TextView)findViewById(R.id.lbl_reset_password);
		txt_code					=	(EditText)findViewById(R.id.txt_code);
		btn_done					=	(Button)findViewById(R.id.btn_done);
		
		Global.SetView(this, lbl_reset_password, true);
	    Global.SetView(this, txt_code, false);
	    Global.SetView(this, btn_done, true);
	    
	    String coupon_code = "";
	    try{
	    	// The tag must hold a JSON string with "coupon_code". A null tag, invalid JSON or a
	    	// missing key all land in the catch and leave the field empty.
	    	String invData = SummeryFragment.btn_apply.getTag().toString();
	    	JSONObject invObj = new JSONObject(invData);
	    	coupon_code = invObj.getString("coupon_code");
	    }
	    catch (Exception e) {
	    	coupon_code = "";
		}
	    
	    lbl_reset_password.setText(Global.keyValue(CouponCodeViewController.this, "coupon_code"));
	    
	    btn_done.setText(Global.keyValue(CouponCodeViewController.this, "apply"));
	    
	    txt_code.setHint(Global.keyValue(CouponCodeViewController.this, "coupon_code"));
	    txt_code.setText(coupon_code);
	    
	    mCallback = new WebService.myCallback() {
			@Override
			public void onServiceResponse(String posResponse) {
				
				try{
					JSONObject objData = new JSONObject(posResponse);
					// A missing "message" or "response" key throws here and the catch shows an
					// error.
					WebService.message		=	objData.getString("message");
					WebService.response 	= 	objData.getString("response");
					
					if(WebService.response.equalsIgnoreCase("success")){
						// A success reply without a "data" object throws here, and the catch shows
						// network_error.
						JSONObject data = objData.getJSONObject("data");
						
						// Fails the response when "applicable_on" is missing
						data.getString("applicable_on");
						
						data.put("coupon_code", txt_code.getText().toString());
						
						// The tag now carries the server's data object, so SetInvoice reads that
						// object.
						SummeryFragment.btn_apply.setTag(data.toString());
						SummeryFragment.SetInvoice();
						
						finish();
						if(Global.isAnimatedSwitching){
			    			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			    		}
					}
					else{
						// The server's message is used as the lookup key for Global.keyValue, not
						// shown verbatim. The screen stays open so the user can try another code.
						Global.ShowAlertMessage(CouponCodeViewController.this, Global.keyValue(CouponCodeViewController.this, WebService.message));
						// The tag is replaced by {"coupon_code":""}, so a reopened screen starts
						// with an empty field.
						JSONObject invObj = new JSONObject();
						invObj.put("coupon_code", "");
						SummeryFragment.btn_apply.setTag(invObj.toString());
						SummeryFragment.SetInvoice();
					}
				}
				catch (Exception e) {
					// Every exception in this handler ends here, including JSON errors on a reply
					// that did arrive.
					Global.ShowAlertMessage(CouponCodeViewController.this, Global.keyValue(CouponCodeViewController.this, "network_error"));
				}
			}
		};
        
        btn_done.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				String code = txt_code.getText().toString();
				// The check matches only an exactly empty field. A field holding only spaces still
				// sends a request.
				if(!code.equalsIgnoreCase("")){
					try{
						JSONObject dataObj = new JSONObject();
						dataObj.put("action", "check_coupon");
						dataObj.put("language_id", Global.language_id);
						dataObj.put("default_language_id", Global.default_language_id);
						dataObj.put("user_id", Global.user_id);
						// getString throws if clicked_car_json lacks "vendor_id" or
						// selected_car_json lacks "type_id". The empty catch then skips the
						// request and shows nothing.
						dataObj.put("vendor_id", Global.clicked_car_json.getString("vendor_id"));
						dataObj.put("type_id", Global.selected_car_json.getString("type_id"));
						dataObj.put("coupon_code", code);
						// The amount sent is SummeryFragment.grand_total as it stands when done is
						// pressed.
						dataObj.put("total_amount", SummeryFragment.grand_total);
						
						// mCallback, built in onCreate, is the onServiceResponse handler given to
						// this request.
						mWebService = new WebService(CouponCodeViewController.this, dataObj.toString(), mCallback, false, null, true, true);
					}
					catch (Exception e) {
					}
				}
				else{
					try{
						// An empty field clears the coupon and closes without calling the server.
						JSONObject invObj = new JSONObject();
						invObj.put("coupon_code", "");
						SummeryFragment.btn_apply.setTag(invObj.toString());
						SummeryFragment.SetInvoice();
					}
					catch (Exception e) {
					}
					
					finish();
					if(Global.isAnimatedSwitching){
		    			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		    		}
				}
			}
		});
		
		btn_back.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(CouponCodeViewController.this, btn_back);
				
				finish();
				if(Global.isAnimatedSwitching){
	    			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	    		}
			}
		});
		
	}
}
