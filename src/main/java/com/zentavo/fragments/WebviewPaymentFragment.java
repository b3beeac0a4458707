/*
 * Hosts a payment page in a WebView and watches the URLs it navigates to in order to settle a
 * checkout booking. onCreateView applies the cached locale, locks the drawer, sets up the shared
 * header and WebView, and loads Global.webviewLink. Reaching a failure page, or confirming the
 * back button, calls cancel_checkout_booking, which posts a cancel request through WebService. The
 * reply goes to mCallback, which returns to the previous screen on "success" and otherwise shows
 * the server's message. Reaching the success page replaces the content with ThankyouFragment.
 */
package com.zentavo.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
import com.zentavo.custom.WebService;

import java.util.Locale;

import org.json.JSONObject;

public class WebviewPaymentFragment extends Fragment {
	private RelativeLayout layout_main_webview_fragment;
	private WebView my_webview;
	private ProgressBar loadingProgressBar;
	
	/**
	 * Assigned only in onCreateView; cancel_checkout_booking hands it to WebService, so it relies
	 * on the view having been created first.
	 */
	private WebService.myCallback mCallback;
	private WebService mWebService;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Global.ReleaseMemoryOnDestory();
	}

	@SuppressWarnings("deprecation")
	private void UpdateResources(Locale locale) 
	{
		// Sets the default locale and updates this fragment's resources with it, through setLocale
		// from API 17 and the locale field before that.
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
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		
		
		// language_data is reloaded from the cache only while empty, and languageObj is rebuilt
		// below when its string form is shorter than 10 characters.
		if (Global.language_data.equalsIgnoreCase("")) 
		{
			Global.language_data = Global.ReadFileFromAppCache(getActivity(),"language_data");
		}		
		
		
		if (Global.languageObj.toString().length() < 10) 
		{
			Global.languageObj = Global.getLanguage(Global.language_data);			
		}
		
		
		// The locale is applied before inflating so the layout's strings use the chosen language.
		Locale locale = new Locale(Global.app_language);
		UpdateResources(locale);
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_webview, container,false);
		
		Global.controllerName = "WebviewPaymentFragment";
		Global.device_back_tag = "webview_payment";
		// Back navigation stays disabled during payment; the callback sets it to true only after a
		// cancel succeeds, just before leaving.
		Global.isBackFunctionally = false;			
	
		
		my_webview = (WebView) rootView.findViewById(R.id.webview_browser);
		loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_Horizontal);
		layout_main_webview_fragment = (RelativeLayout) rootView.findViewById(R.id.layout_main_webview_fragment);
				
		
		SlideMenuViewController.txt_heading.setText(Global.webviewHeading);			
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
		
		
		// The drawer is locked closed regardless of gesture settings, so the menu cannot be opened
		// mid-payment.
		SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);				
				
		
		/*Get the callback*/
		mCallback = new WebService.myCallback() 
		{						
			@Override
			public void onServiceResponse(String responseObj) 
			{
					
				try
				{
					// Reads message and response into WebService's shared fields; malformed JSON
					// or a missing key lands in the catch and shows the network_error text.
					JSONObject jobj 	= new JSONObject(responseObj);					
					WebService.message  = jobj.getString("message");
					WebService.response = jobj.getString("response");
							
							
					// The match ignores case, so "SUCCESS" also re-enables back and pops to the
					// previous screen.
					if(WebService.response.equalsIgnoreCase("success"))
					{
						Global.isBackFunctionally = true;
						Global.FragmentBackButtonClick(getActivity());
					}
					else
					{					
						// The server message is used as a key for localized text rather than shown
						// directly.
						Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
					}										
					
				}
				catch (Exception e)
				{						
					Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "network_error"));
				}
			}
		};
				
		
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.back);		
		
		
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Global.HideKeyBoard(getActivity(), v);		
				
				
				// Leaving the payment asks for confirmation first; setCancelable(false) means the
				// dialog closes only through yes or no.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),Global.dialog_theme);

				builder.setCancelable(false);
				builder.setMessage(Global.keyValue(getActivity(), "are_you_sure"));
				builder.setPositiveButton(Global.keyValue(getActivity(), "yes"),new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						
						// Yes cancels the booking on the server; the screen is left only if the
						// callback later sees "success".
						cancel_checkout_booking();
					}
				});

				builder.setNegativeButton(Global.keyValue(getActivity(), "no"),new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				});

				builder.show();
							
			}
		});
		
		
		
				
		//===============Remove LinearLayout RIGHT BUTTONS===================//
		SlideMenuViewController.layout_right_buttons.removeAllViews();
		// The header is shared, so right-hand buttons from earlier screens are cleared and their
		// container hidden.
		SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);		
		//===============End LinearLayout RIGHT BUTTONS===================//
		
		
		my_webview.getSettings().setJavaScriptEnabled(true);
		my_webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		my_webview.getSettings().setAllowContentAccess(true);
		my_webview.getSettings().setDomStorageEnabled(true);
		my_webview.getSettings().setAppCacheEnabled(true);
		my_webview.setWebViewClient(new myWebViewClient());
		my_webview.getSettings().setAllowFileAccess(true);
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
		// These settings mirror the plain web view screen: scripts, DOM storage and local files
		// are allowed, zoom is off, and file pages cannot reach other origins.
		my_webview.requestFocusFromTouch();
		  
			
		my_webview.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public void onProgressChanged(WebView view, int progress) 
			{
				super.onProgressChanged(view, progress);
				
				// Progress is shown until it reaches exactly 100, at which point the bar is
				// hidden.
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
	
	
	
	
	public void cancel_checkout_booking()
	{
		// The customer id is re-read from the cache on each call so the request carries the stored
		// user.
		Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
		
		// With no connection, nothing is sent and no message is shown.
		if (Global.CheckInternetConnectivity(getActivity())) 
		{
			try 
			{					
				JSONObject cancel_checkout_booking_obj = new JSONObject();
				cancel_checkout_booking_obj.put("action", "cancel_checkout_booking");
				cancel_checkout_booking_obj.put("language_id", Global.language_id);
				cancel_checkout_booking_obj.put("default_language_id", Global.default_language_id);
				cancel_checkout_booking_obj.put("customer_id", Global.user_id);
				// getString throws if order_json has no booking_id; the catch then skips the
				// request entirely.
				cancel_checkout_booking_obj.put("booking_id", Global.order_json.getString("booking_id"));												
				
				// The reply arrives through mCallback, which decides between navigating back and
				// showing an alert.
				mWebService = new WebService(getActivity(), cancel_checkout_booking_obj.toString(), mCallback, false,null, true, true);
										
			}
			catch (Exception e)
			{								
			}
		}		
		
	}
	
	
	private class myWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{	
			// mailto: and tel: links go to another app via ACTION_VIEW; if none can handle them,
			// the error is printed and the page stays.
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
				Global.ShowLog("url = "+url);
				
				// Any of these page names in the URL marks a failed or invalid checkout, and the
				// booking is cancelled on the server.
				if (url.contains("invalid-initialize-id.php") 
						|| url.contains("invalid-booking-id.php") 
						|| url.contains("missing-customer-id.php") 
						|| url.contains("missing-booking-id.php") 
						|| url.contains("transaction-failed.php")
						) 
				{
					cancel_checkout_booking();							
				}
				else if(url.contains("hyperpay-success.php"))
				{
					// The back tag is set before the transaction so that the back-stack entry for
					// the thank-you screen is named "thankyou".
					Global.device_back_tag = "thankyou";
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.content_frame, new ThankyouFragment());
					transaction.addToBackStack(Global.device_back_tag);
					transaction.commit();						
				}
				
				
				// Each URL is still loaded here after the checks above, including the failure and
				// success pages, and returning true keeps the WebView from loading it a second
				// time.
				view.loadUrl(url);	
			}
			
			
			return true;
		}
		
	}
}
