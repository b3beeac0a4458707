/*
 * Shows a full-screen banner whose close button either finishes the screen directly or first
 * repeats a pending request. The button text comes from Global.banner_button_text, and a
 * placeholder image is set only when Global.image_path is "do_receive_car". On close, when
 * Global.isServiceExecute is set, Global.service_json is sent again through WebService with
 * mCallbackReload. The screen then closes only on a "success" reply, after setting
 * Global.ReloadService, and any other reply keeps it open with an alert. The language setup in
 * onCreate and the back-key, resume and destroy handling match the other screens.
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
import android.widget.ImageView;

import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;

import java.util.Locale;

import org.json.JSONObject;

public class FullScreenBannerViewController extends Activity {

	private ImageView img_banner;
	private Button btn_close;
	
	private WebService mWebService;
	private WebService.myCallback mCallbackReload;
	
    @Override
    public boolean onKeyDown(int keyCodes, KeyEvent event) {
    	if (keyCodes == KeyEvent.KEYCODE_BACK) {
			// Only the first back-key event finishes and consumes it; held-key repeats go to the
			// default handling.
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
        // Global device size is refreshed on each resume.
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
        
        Global.app_language = Global.ReadFileFromAppCache(FullScreenBannerViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(FullScreenBannerViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(FullScreenBannerViewController.this, "default_language_id");
        
        // language_data and languageObj are reloaded only when their string forms are shorter than
        // 20 characters. languageObj is rebuilt from language_data, so this order matters.
        if(Global.language_data.toString().length() < 20){
        	Global.language_data = Global.ReadFileFromAppCache(FullScreenBannerViewController.this, "language_data");
        }
        if(Global.languageObj.toString().length() < 20){
        	Global.languageObj = Global.getLanguage(Global.language_data);
        }
        
        // Runs before setContentView so the layout inflates with the stored locale.
        UpdateResources(new Locale(Global.app_language));
        
		setContentView(R.layout.activity_banner);
		
		img_banner					=	(ImageView)findViewById(R.id.img_banner);
		btn_close					=	(Button)findViewById(R.id.btn_close);
		
		Global.SetView(this, btn_close, true);
		
		btn_close.setText(Global.banner_button_text);
		
		// The comparison ignores case. For any other value the image keeps whatever the layout
		// sets.
		if(Global.image_path.equalsIgnoreCase("do_receive_car")){
			img_banner.setImageResource(R.drawable.checklist_placeholder);
		}
		
		/*
    	 * Runs the pending service request; the banner closes once it succeeds
    	 */
        mCallbackReload = new WebService.myCallback() {
			
			@Override
			public void onServiceResponse(String Response) {
				try{
					JSONObject object = new JSONObject(Response);
					// Both "response" and "message" must be present. A missing key throws, and the
					// catch shows network_error while the banner stays open.
					WebService.response = object.getString("response");
					WebService.message = object.getString("message");
					
					if(WebService.response.equalsIgnoreCase("success")){	
						// Set before finishing, so Global.ReloadService already reads true when
						// this screen closes after a success.
						Global.ReloadService = true;
						
						finish();
	        			if(Global.isAnimatedSwitching){
	            			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	            		}
					}
					else{
						// The server's message is passed to Global.keyValue as a key. The banner
						// stays open, so pressing close sends the request again.
						Global.ShowAlertMessage(FullScreenBannerViewController.this, Global.keyValue(FullScreenBannerViewController.this, WebService.message));
					}
				}
				catch (Exception e) {
					Global.ShowAlertMessage(FullScreenBannerViewController.this, Global.keyValue(FullScreenBannerViewController.this, "network_error"));
				}
			}
		};
		
		btn_close.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(FullScreenBannerViewController.this, btn_close);
				
				if(Global.isServiceExecute){
					// The body is the current string form of Global.service_json, read at click
					// time, and mCallbackReload handles the reply.
					mWebService = new WebService(FullScreenBannerViewController.this,Global.service_json.toString(), mCallbackReload, false, null, true, true);
				}
				else{
					finish();
					if(Global.isAnimatedSwitching){
		    			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		    		}
				}
			}
		});
	}
}
