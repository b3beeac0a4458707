/*
 * Shows a web page inside the app. The address and title come from Global.webviewLink and
 * Global.webviewHeading, which must be set before this screen starts. onCreate restores the
 * language settings, applies the locale, styles the heading and configures the WebView. It then
 * attaches a progress bar driven by the chrome client and a client that keeps navigation in this
 * view. Back and the left navigation button both close the screen with the optional fade.
 */
package com.zentavo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zentavo.custom.Global;
import com.zentavo.custom.views.AutofitTextViewWithFont;

import java.util.Locale;

public class WebviewViewController extends Activity {
	private AutofitTextViewWithFont txt_heading;
	private ImageView btn_left;
	private WebView my_webview; 
	private ProgressBar loadingProgressBar;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event closes the screen; the WebView's own history is not walked
		// back first.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			if(Global.isAnimatedSwitching)
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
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
		// Runs on every resume, so the keyboard stays hidden and Global's device size stays
		// current.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Global.deviceHeight = metrics.heightPixels;
		Global.deviceWidth =  metrics.widthPixels;
	}
	
	/**
	 * Applies the app font, default locale and resource configuration; it must run before
	 * setContentView so the layout is inflated in this locale.
	 */
	private void UpdateResources(Locale myLocale) {
		Global.ChangeAppFontFromLanguage();
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) 
		    config.setLocale(myLocale);
		else 
		    config.locale = myLocale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		Global.app_language = Global.ReadFileFromAppCache(WebviewViewController.this, "app_language");
		Global.language_id = Global.ReadFileFromAppCache(WebviewViewController.this, "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(WebviewViewController.this, "default_language_id");
		
		// Reloads only when the in-memory text is shorter than 20 characters, e.g. an empty value
		// of length 0. languageObj is checked afterwards so it can be rebuilt from freshly read
		// data.
		if(Global.language_data.toString().length() < 20) {
			Global.language_data = Global.ReadFileFromAppCache(WebviewViewController.this, "language_data");
		}
		
		if(Global.languageObj.toString().length() < 20) {
			Global.languageObj = Global.getLanguage(Global.language_data);
		}
		
		Global.controllerName = "WebviewViewController";
		
		UpdateResources(new Locale(Global.app_language));
		setContentView(R.layout.activity_webview);
		
		txt_heading = (AutofitTextViewWithFont)findViewById(R.id.txt_heading);
		btn_left = (ImageView)findViewById(R.id.btn_nav_left);
		my_webview = (WebView)findViewById(R.id.webview_browser);
		loadingProgressBar = (ProgressBar)findViewById(R.id.progressbar_Horizontal);
		// The bold font is loaded from assets by the file name in Global.appFontNameBold, only
		// when Global.useFontFotViews is set; otherwise the view keeps its own typeface.
		if(Global.useFontFotViews) {
			Typeface boldFont = Typeface.createFromAsset(getAssets(), Global.appFontNameBold);
			txt_heading.setTypeface(boldFont);	
		}
		// The autofit heading shrinks between the Global minimum and maximum sizes to fit its
		// width.
		txt_heading.setMinTextSize(Global.minTextSize);
		txt_heading.setMaxTextSize(Global.maxHeadingTextSize);
		txt_heading.setAllCaps(true);
		txt_heading.setText(Global.webviewHeading);
	 
	  my_webview.getSettings().setJavaScriptEnabled(true);
	  my_webview.getSettings().setPluginState(WebSettings.PluginState.ON);
	  my_webview.getSettings().setAllowContentAccess(true);
	  my_webview.getSettings().setDomStorageEnabled(true);		  
	  my_webview.getSettings().setAppCacheEnabled(true);		 
	  // The custom client decides how every clicked link is handled.
	  my_webview.setWebViewClient(new myWebViewClient());		  
	  my_webview.getSettings().setAllowFileAccess(true);
	  my_webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
	  my_webview.getSettings().setAllowFileAccessFromFileURLs(false);
	  my_webview.getSettings().setEnableSmoothTransition(true);
	  my_webview.getSettings().setGeolocationEnabled(true);
	  my_webview.getSettings().setLoadsImagesAutomatically (true);  
	  my_webview.getSettings().setLoadWithOverviewMode(true);		 
	  my_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);	 
	  my_webview.getSettings().setDefaultTextEncodingName("utf-8");
	  // Requests focus so the page can take touch and key input as soon as it loads.
	  my_webview.requestFocus(View.FOCUS_DOWN);
	  my_webview.getSettings().setBuiltInZoomControls(false);
	  my_webview.getSettings().setDisplayZoomControls(false); 
	  my_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	  my_webview.getSettings().setSupportZoom(false);
	  my_webview.getSettings().setUseWideViewPort(false);
	  my_webview.requestFocusFromTouch();
	  
	  // Progress runs from 0 to 100, and the bar is hidden only at exactly 100. For example, 45
	  // shows the bar at 45, and a later navigation that reports less than 100 makes it visible
	  // again.
	  my_webview.setWebChromeClient(new WebChromeClient(){
		  @Override
		  public void onProgressChanged(WebView view, int progress)
		  {
			  super.onProgressChanged(view, progress);
			  loadingProgressBar.setProgress(progress);
			  if(progress == 100)
			  {
				  loadingProgressBar.setVisibility(View.GONE);
			  }else {
				  loadingProgressBar.setVisibility(View.VISIBLE);
			  }
		  }
		});
	  
	  
	  
	  Global.ShowLog("webviewLink = "+Global.webviewLink);
	  // The address is logged and loaded exactly as stored in Global.
	  my_webview.loadUrl(Global.webviewLink);
		
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
					finish();
					if(Global.isAnimatedSwitching)
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
			}
		});
		
	}
	
	/**
	 * Returns true for every URL, so the WebView never loads a link on its own; this method either
	 * hands it to another app or loads it itself.
	 */
	private class myWebViewClient extends WebViewClient {
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {	
		  	// These schemes go to an outside app; returning true below keeps the WebView on the
		  	// current page.
		  	if (url.startsWith("mailto:") || url.startsWith("tel:")) { 
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// With no app to handle the link, the error is only printed and the page stays
					// as it is.
					e.printStackTrace();
				}
			} else{
				// All other links, such as http and https, open in this same WebView rather than
				// an external browser.
				view.loadUrl(url);
			}
			return true;
		  }
	 }
}
