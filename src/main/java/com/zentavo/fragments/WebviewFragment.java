/*
 * Shows a web page whose address and heading come from shared Global state, inside the header and
 * drawer owned by SlideMenuViewController. onCreateView reloads the language settings from the app
 * cache and applies the saved locale before inflating. It then sets the shared header, drawer and
 * left button according to Global.webviewBackEnable, configures the WebView and loads
 * Global.webviewLink. A WebChromeClient drives the progress bar, and myWebViewClient keeps
 * ordinary links in the view while sending mailto: and tel: links to other apps.
 */
package com.zentavo.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;

import java.util.Locale;

public class WebviewFragment extends Fragment {
	private RelativeLayout layout_main_webview_fragment;
	private WebView my_webview;
	private ProgressBar loadingProgressBar;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Global.ReleaseMemoryOnDestory();
	}

	@SuppressWarnings("deprecation")
	private void UpdateResources(Locale locale) 
	{
		Locale.setDefault(locale);
		
		Configuration configuration = new Configuration();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
		{
		    configuration.setLocale(locale);
		} 
		else 
		{
		    configuration.locale = locale;
		}

		Resources resources = getResources();
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}	
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("static-access")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		// These three values are read from the cache on every creation, so a language change
		// written to the cache shows up the next time this screen is built.
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		
		
		// language_data is only read from the cache while the in-memory copy is empty;
		// equalsIgnoreCase here needs the field to be non-null.
		if (Global.language_data.equalsIgnoreCase("")) 
		{
			Global.language_data = Global.ReadFileFromAppCache(getActivity(),"language_data");
		}		
		
		
		// A string form shorter than 10 characters is treated as not yet loaded, and languageObj
		// is rebuilt from language_data.
		if (Global.languageObj.toString().length() < 10) 
		{
			Global.languageObj = Global.getLanguage(Global.language_data);			
		}
		
		
		// The locale must be applied before the layout is inflated below so that its strings
		// resolve in the chosen language.
		Locale locale = new Locale(Global.app_language);
		UpdateResources(locale);
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_webview, container,false);
		
		Global.controllerName = "WebviewFragment";
		Global.device_back_tag = "webview";
		
		// isBackFunctionally simply mirrors webviewBackEnable for this screen.
		if (Global.webviewBackEnable) 
		{
			Global.isBackFunctionally = true;
		}
		else
		{
			Global.isBackFunctionally = false;	
		}
			
		
		my_webview = (WebView) rootView.findViewById(R.id.webview_browser);
		loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_Horizontal);
		layout_main_webview_fragment = (RelativeLayout) rootView.findViewById(R.id.layout_main_webview_fragment);
				
		
		SlideMenuViewController.txt_heading.setText(Global.webviewHeading);			
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
		        
		// In back mode the drawer is always locked closed; otherwise swiping it open is allowed
		// only when isFingerGestureEnable is true.
		if (Global.webviewBackEnable) 
		{
			SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		else
		{
			if (Global.isFingerGestureEnable == true) 
			{
				SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
			}
			else
			{
				SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}	
		
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);				
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
						
		// The same flag picks both the icon here and the click action below, so a back arrow
		// always goes back and a menu icon always opens the drawer.
		if (Global.webviewBackEnable) 
		{
			SlideMenuViewController.btn_left.setImageResource(R.drawable.back);
		}
		else
		{
			SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);	
		}						
		
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{		
				Global.HideKeyBoard(getActivity(), v);
				
				// The shared cleanup runs before either branch, whether the tap navigates back or
				// only opens the drawer.
				Global.ReleaseMemoryOnBackButton();
				
				if (Global.webviewBackEnable) 
				{
					Global.FragmentBackButtonClick(getActivity());	
				}
				else
				{
					SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
				}								
			}
		});
		
		
		
				
		//===============Remove LinearLayout RIGHT BUTTONS===================//
		SlideMenuViewController.layout_right_buttons.removeAllViews();
		SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);		
		//===============End LinearLayout RIGHT BUTTONS===================//
		
		
		my_webview.getSettings().setJavaScriptEnabled(true);
		my_webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		my_webview.getSettings().setAllowContentAccess(true);
		my_webview.getSettings().setDomStorageEnabled(true);
		my_webview.getSettings().setAppCacheEnabled(true);
		my_webview.setWebViewClient(new myWebViewClient());
		my_webview.getSettings().setAllowFileAccess(true);
		// Local file pages may be opened, but their scripts cannot read other file URLs or content
		// from other origins.
		my_webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		my_webview.getSettings().setAllowFileAccessFromFileURLs(false);
		my_webview.getSettings().setEnableSmoothTransition(true);
		my_webview.getSettings().setGeolocationEnabled(true);
		my_webview.getSettings().setLoadsImagesAutomatically(true);
		my_webview.getSettings().setLoadWithOverviewMode(true);
		my_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		my_webview.getSettings().setDefaultTextEncodingName("utf-8");
		my_webview.requestFocus(View.FOCUS_DOWN);
		my_webview.getSettings().setBuiltInZoomControls(false);
		my_webview.getSettings().setDisplayZoomControls(false);
		my_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		my_webview.getSettings().setSupportZoom(false);
		my_webview.getSettings().setUseWideViewPort(false);
		my_webview.requestFocusFromTouch();
		  
			
		my_webview.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public void onProgressChanged(WebView view, int progress) 
			{
				super.onProgressChanged(view, progress);
				
				// The bar follows page progress and is hidden only at 100; for example, 45 leaves
				// it visible and filled to 45.
				loadingProgressBar.setProgress(progress);
				
				if (progress == 100) 
				{
					loadingProgressBar.setVisibility(View.GONE);
				}
				else
				{
					loadingProgressBar.setVisibility(View.VISIBLE);
				}				
			}
		});
		
		
		Global.ShowLog("webviewLink = "+Global.webviewLink);
		my_webview.loadUrl(Global.webviewLink);
		
		return rootView;
	}
	
	
	/**
	 * Decides where each link followed inside the page goes.
	 */
	private class myWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{					
			// mailto: and tel: links open in whatever app handles ACTION_VIEW; if none exists, the
			// exception is printed and the current page stays.
			if (url.startsWith("mailto:") || url.startsWith("tel:"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			else
			{	
				// Any other URL loads in this same view, and returning true tells the WebView that
				// the load has already been handled here.
				view.loadUrl(url);
			}
			
			return true;
		}
		
	}
}
