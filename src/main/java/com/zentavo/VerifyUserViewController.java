/*
 * Verifies the user's phone number with a code of up to four characters. onCreate restores the
 * language settings, applies the locale, inflates the layout and shows the cached profile's
 * contact number in the description. Verify posts "verify_code" with the entered code and the
 * user_id read from the app cache, and Resend posts "resend_verify_code" with the user_id
 * currently held in Global. After a success reply, both callbacks write the returned user_id,
 * profile and verification_code back to the app cache. Verify then closes the screen, while Resend
 * stays open and always shows the server's message.
 */
package com.zentavo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;

import java.util.Locale;

import org.json.JSONObject;

public class VerifyUserViewController extends Activity {
	private Button btn_verify, btn_resend_code;
	private EditText txt_code;
	private ImageView btn_back;
	private TextView lbl_verify_heading, lbl_verify_description;
	/**
	 * Two callbacks, one per request type, because a verify success closes the screen while a
	 * resend success keeps it open.
	 */
	private WebService.myCallback mCallbackVerify, mCallbackResend;
	/**
	 * Replaced by each new request, verify or resend.
	 */
	private WebService mWebService;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event (repeat count 0) closes the screen; repeats from a held key
		// fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			if (Global.isAnimatedSwitching)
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
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Global.deviceHeight = metrics.heightPixels;
		Global.deviceWidth = metrics.widthPixels;
	}

	/**
	 * Applies the app font, the default locale and the resource configuration, using setLocale
	 * from API 17 and the older public field below it. It must run before setContentView and
	 * before any text is converted to upper case with the default locale.
	 */
	private void UpdateResources(Locale myLocale) {
		Global.ChangeAppFontFromLanguage();
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			config.setLocale(myLocale);
		else
			config.locale = myLocale;
		getResources().updateConfiguration(config,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.app_language = Global.ReadFileFromAppCache(
				VerifyUserViewController.this, "app_language");
		Global.language_id = Global.ReadFileFromAppCache(
				VerifyUserViewController.this, "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(
				VerifyUserViewController.this, "default_language_id");
		
		// Unlike the other screens, language data is always re-read and languageObj always rebuilt
		// here, whatever is already in memory.
		Global.language_data = Global.ReadFileFromAppCache(
				VerifyUserViewController.this, "language_data");
		
		Global.languageObj = Global.getLanguage(Global.language_data);
		UpdateResources(new Locale(Global.app_language));
		setContentView(R.layout.activity_verify_account);
		Global.controllerName = "VerifyUserViewController";
		btn_back = (ImageView) findViewById(R.id.btn_back);
		txt_code = (EditText) findViewById(R.id.txt_code);
		lbl_verify_heading = (TextView) findViewById(R.id.lbl_verify_heading);
		lbl_verify_description = (TextView) findViewById(R.id.lbl_verify_description);
		btn_verify = (Button) findViewById(R.id.btn_verify);
		btn_resend_code = (Button) findViewById(R.id.btn_resend_code);
		
		Global.SetView(VerifyUserViewController.this, txt_code, false);
		Global.SetView(VerifyUserViewController.this, btn_verify, true);
		Global.SetView(VerifyUserViewController.this, btn_resend_code, true);
		Global.SetView(VerifyUserViewController.this, lbl_verify_heading, true);
		Global.SetView(VerifyUserViewController.this, lbl_verify_description, false);
		
		
		InputFilter[] FilterArray = new InputFilter[1];
		// LengthFilter caps the field at four characters; typing or pasting more keeps only the
		// first four, so "12345" becomes "1234".
		FilterArray[0] = new InputFilter.LengthFilter(4);
		txt_code.setFilters(FilterArray);
		
		// Set Text
		txt_code.setHint(Global.keyValue(VerifyUserViewController.this, "verfication_code"));
		// toUpperCase() uses the default locale, which UpdateResources has just set to the app
		// language.
		lbl_verify_heading
				.setText(Global.keyValue(VerifyUserViewController.this,
						"verify_phone_number").toUpperCase());
		btn_verify.setText(Global.keyValue(VerifyUserViewController.this,
				"verify_code"));
		btn_resend_code.setText(Global.keyValue(
				VerifyUserViewController.this, "re_send_sms"));
		
		try {
			// Only contact_number from the cached profile is substituted for "#mobile_number#",
			// with no country code. If the profile is missing or not JSON, the layout's own text
			// stays.
			String profile_data = Global.ReadFileFromAppCache(
					VerifyUserViewController.this, "profile_data");

			JSONObject userData = new JSONObject(profile_data);

			String contact_number = userData.getString("contact_number");

			String verfiedMessage = Global.keyValue(
					VerifyUserViewController.this,
					"verification_code_has_been_sent").replace(
					"#mobile_number#", contact_number);
			lbl_verify_description.setText(verfiedMessage);
		} catch (Exception e) {
		}

		// Called here and again after every resend reply.
		UpdateVerificationCode();

		// Back to Main View
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(VerifyUserViewController.this, btn_back);
				finish();
				if (Global.isAnimatedSwitching)
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
			}
		});

		// Web Service Call back For Resend code SMS
		mCallbackResend = new WebService.myCallback() {
			@Override
			public void onServiceResponse(String response) {
				try {
					JSONObject jsonMainObj = new JSONObject(response);
					WebService.message = jsonMainObj.getString("message");
					WebService.response = jsonMainObj.getString("response");
					if (WebService.response.equalsIgnoreCase("success")) {
						// A success reply without a "data" object throws, so the catch's alert
						// shows instead of the one below.
						JSONObject responseObj = jsonMainObj
								.getJSONObject("data");
						Global.user_id = responseObj.getString("user_id");
						String profileString = responseObj.toString();
						String verification_code = responseObj
								.getString("verification_code");

						// The argument order is context, value, key, unlike the read calls, which
						// take context then key.
						Global.StoreFileToAppCache(VerifyUserViewController.this,
								Global.user_id, "user_id");
						Global.StoreFileToAppCache(VerifyUserViewController.this,
								profileString, "profile_data");
						Global.StoreFileToAppCache(VerifyUserViewController.this,
								verification_code, "verification_code");

					}
					// Runs for success and failure replies alike, before the alert is shown.
					UpdateVerificationCode();
					Global.ShowAlertMessage(VerifyUserViewController.this,
							Global.keyValue(VerifyUserViewController.this,
									WebService.message));
				} catch (Exception e) {
					// Reached when the reply is not JSON or lacks a field read above; a generic
					// "network_error" text is shown instead.
					Global.ShowAlertMessage(VerifyUserViewController.this,
							Global.keyValue(VerifyUserViewController.this,
									"network_error"));
				}
			}
		};

		// Web Service Call back for SMS CODE
		mCallbackVerify = new WebService.myCallback() {
			@Override
			public void onServiceResponse(String response) {
				try {
					JSONObject jsonMainObj = new JSONObject(response);
					WebService.message = jsonMainObj.getString("message");
					WebService.response = jsonMainObj.getString("response");
					if (WebService.response.equalsIgnoreCase("success")) {
						// The toast is shown before "data" is read, so a success reply without
						// data shows both this toast and the network_error alert.
						Toast.makeText(
								VerifyUserViewController.this,
								Global.keyValue(VerifyUserViewController.this,
										WebService.message), Toast.LENGTH_SHORT)
								.show();
						JSONObject responseObj = jsonMainObj
								.getJSONObject("data");
						Global.user_id = responseObj.getString("user_id");
						String profileString = responseObj.toString();
						String verification_code = responseObj
								.getString("verification_code");

						Global.StoreFileToAppCache(VerifyUserViewController.this,
								Global.user_id, "user_id");
						Global.StoreFileToAppCache(VerifyUserViewController.this,
								profileString, "profile_data");
						Global.StoreFileToAppCache(VerifyUserViewController.this,
								verification_code, "verification_code");
						// Closes only after the cache writes, so the next screen can read the new
						// profile and user_id.
						finish();
						if (Global.isAnimatedSwitching)
							overridePendingTransition(
									android.R.anim.fade_in,
									android.R.anim.fade_out);

					} else {
						Global.ShowAlertMessage(
								VerifyUserViewController.this,
								Global.keyValue(VerifyUserViewController.this,
										WebService.message));
					}
				} catch (Exception e) {
					Global.ShowAlertMessage(VerifyUserViewController.this,
							Global.keyValue(VerifyUserViewController.this,
									"network_error"));
				}
			}
		};

		// Click Event
		btn_verify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(VerifyUserViewController.this, btn_verify);
				// Re-read at each tap, so a user_id cached by an earlier resend reply is the one
				// sent.
				Global.user_id = Global.ReadFileFromAppCache(
						VerifyUserViewController.this, "user_id");
				String verfiedCode = txt_code.getText().toString();
				// An empty code sends nothing and shows no message.
				if (!verfiedCode.equalsIgnoreCase("")) {
					if (Global.CheckInternetConnectivity(VerifyUserViewController.this)) {
						try {
							JSONObject mObj = new JSONObject();
							mObj.put("action", "verify_code");
							mObj.put("language_id", Global.language_id);
							mObj.put("default_language_id",
									Global.default_language_id);
							mObj.put("user_id", Global.user_id);
							mObj.put("verification_code", verfiedCode);

							// The reply is handled in mCallbackVerify.
							mWebService = new WebService(
									VerifyUserViewController.this,
									mObj.toString(), mCallbackVerify, false, null, true, true);

						} catch (Exception e) {

						}
					}
				}
			}
		});

		// Click Event
		btn_resend_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(VerifyUserViewController.this,
						btn_resend_code);
				if (Global.CheckInternetConnectivity(VerifyUserViewController.this)) {
					try {
						JSONObject mObj = new JSONObject();
						mObj.put("action", "resend_verify_code");
						mObj.put("language_id", Global.language_id);
						mObj.put("default_language_id",
								Global.default_language_id);
						// Uses the user_id already in Global without re-reading the cache, unlike
						// verify.
						mObj.put("user_id", Global.user_id);

						mWebService = new WebService(
								VerifyUserViewController.this,
								mObj.toString(), mCallbackResend, false, null, true, true);

					} catch (Exception e) {

					}
				}
			}
		});
	}

	/**
	 * Public and called from onCreate and from the resend callback; it only writes a log line.
	 */
	public void UpdateVerificationCode() {
		// The code itself is kept out of the log
		Global.ShowLog("verification_code updated");
	}
}
