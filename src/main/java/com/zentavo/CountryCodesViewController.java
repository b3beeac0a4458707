/*
 * Shows a picker list of country codes taken from Global.country_codes. onCreate first restores
 * the language globals through Global.ReadFileFromAppCache and applies that locale, and only then
 * inflates the layout and builds the adapter. Tapping a row stores that row's code in lower case
 * under "selected_country_code", sets Global.isCountryCodeChange and finishes. The back key and
 * the cancel label both finish without storing anything, with a fade when
 * Global.isAnimatedSwitching is set.
 */
package com.zentavo;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavo.custom.Global;
import com.zentavo.custom.adapter.CountryCodesAdapter;

import java.util.Locale;

public class CountryCodesViewController extends Activity {
	
	private TextView btn_back;
    private ListView list_country_codes;
    
    @Override
    public boolean onKeyDown(int keyCodes, KeyEvent event) {
    	// Only the first event of a held back key (repeat count 0) finishes and consumes it;
    	// repeats fall through to the default handling.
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
		
		// Runs after the framework teardown each time this screen is destroyed.
		Global.ReleaseMemoryOnDestory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		DisplayMetrics metrics = new DisplayMetrics();
        // Device size in Global is refreshed on every resume, so it follows the current display
        // metrics rather than those at creation.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth = metrics.widthPixels;
	}

	/**
	 * Sets both the JVM default locale and the resource configuration, so resource lookups made
	 * afterwards use the given locale.
	 */
	private void UpdateResources(Locale local){

		Global.ChangeAppFontFromLanguage();
		
		Locale.setDefault(local);
		// Starts from a blank Configuration, so only the locale is set in what is passed to
		// updateConfiguration.
		Configuration config = new Configuration();
		config.locale = local;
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
        
        Global.app_language = Global.ReadFileFromAppCache(CountryCodesViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(CountryCodesViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(CountryCodesViewController.this, "default_language_id");
        
        // language_data is reloaded only when its string form is shorter than 20 characters. A
        // 5-character value is replaced and a 500-character one is kept.
        if(Global.language_data.toString().length() < 20){
        	Global.language_data = Global.ReadFileFromAppCache(CountryCodesViewController.this, "language_data");
        }
        // Must follow the reload above, because languageObj is rebuilt from language_data, and
        // only when its own string form is shorter than 20 characters.
        if(Global.languageObj.toString().length() < 20){
        	Global.languageObj = Global.getLanguage(Global.language_data);
        }
        
        // Has to run before setContentView so that the inflated layout resolves its resources with
        // the stored language.
        UpdateResources(new Locale(Global.app_language));
		
		setContentView(R.layout.activity_country_code);
		
		btn_back					=	(TextView)findViewById(R.id.btn_back);
		list_country_codes			=	(ListView)findViewById(R.id.list_country_codes);
		
		// Transparent cache hint and no divider, set together so rows are drawn without
		// separators.
		list_country_codes.setCacheColorHint(Color.TRANSPARENT);
		list_country_codes.setDividerHeight(0);
	    list_country_codes.setDivider(null);
	    
	    Global.SetView(this, btn_back, true);
	    
	    btn_back.setText(Global.keyValue(CountryCodesViewController.this, "cancel"));
		
		// The adapter and the click handler both read Global.country_codes, so the clicked
		// position indexes the same list the row was drawn from.
		CountryCodesAdapter countryCodesAdapter = new CountryCodesAdapter(CountryCodesViewController.this,Global.country_codes);
		list_country_codes.setAdapter(countryCodesAdapter);
		
		btn_back.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(CountryCodesViewController.this, btn_back);
				
				finish();
				if(Global.isAnimatedSwitching){
	    			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	    		}
			}
		});
		
		list_country_codes.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Global.isCountryCodeChange = true;
				// Example: a code of "IN" is stored as "in".
				Global.StoreFileToAppCache(CountryCodesViewController.this, Global.country_codes.get(position).country_code.toLowerCase(), "selected_country_code");
				
				finish();
				if(Global.isAnimatedSwitching){
	    			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	    		}
			}
		});
	}
}
