/*
 * Lets a user finish a password reset by entering the code they received and a new password.
 * onCreate first restores the shared language settings in Global, applies the locale and then
 * inflates the layout so every label is looked up in the chosen language. The cached "forgotJson"
 * record supplies the phone number shown in the message and the country and contact fields sent
 * with the request. Done validates the two fields and posts a JSON request through WebService,
 * whose reply reaches mCallback. A success reply shows a dialog whose OK closes the screen, and
 * any other reply shows an alert.
 */
package com.zentavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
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

public class UpdateForgotPassword extends Activity {
	private TextView lbl_reset_password, lbl_message;
	private EditText txt_code, txt_new_password;
	private Button btn_done;
	/**
	 * Holds the most recent request; each accepted tap on Done replaces it with a new one.
	 */
	private WebService mWebService;
	private ImageView btn_back;
	/**
	 * Built once in onCreate and passed to every request, so every reply is handled the same way.
	 */
	private WebService.myCallback mCallback;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event (repeat count 0) closes the screen; repeats from a held key
		// fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			// overridePendingTransition runs right after finish() so the fade applies to this
			// close; without the flag the system's default transition is used.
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
		// Runs on every resume, so the keyboard stays hidden and Global's device size is
		// refreshed, for example after a rotation.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Global.deviceHeight = metrics.heightPixels;
		Global.deviceWidth = metrics.widthPixels;
	}

	/**
	 * Sets the app font for the language, makes the locale the JVM default and then pushes it into
	 * the resource configuration. It uses setLocale from API 17 (JELLY_BEAN_MR1) and the older
	 * public field before that, and it must run before setContentView so the inflated layout
	 * resolves resources in this locale.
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
		// Language ids are re-read from the app cache on each creation instead of trusting the
		// values already held in Global.
		Global.app_language = Global.ReadFileFromAppCache(UpdateForgotPassword.this, "app_language");
		Global.language_id = Global.ReadFileFromAppCache(UpdateForgotPassword.this, "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(UpdateForgotPassword.this, "default_language_id");
		
		// Reloads only when the in-memory text is shorter than 20 characters, so an empty value
		// (length 0) is refreshed while longer data is reused. languageObj is checked after this
		// step so it can be rebuilt from freshly loaded data.
		if(Global.language_data.toString().length() < 20) {
			Global.language_data = Global.ReadFileFromAppCache(UpdateForgotPassword.this, "language_data");
		}
		
		if(Global.languageObj.toString().length() < 20) {
			Global.languageObj = Global.getLanguage(Global.language_data);
		}
		
		UpdateResources(new Locale(Global.app_language));
		setContentView(R.layout.activity_update_password);
		Global.controllerName = "UpdateForgotPassword";
		btn_back = (ImageView)findViewById(R.id.btn_back);
		lbl_reset_password = (TextView)findViewById(R.id.lbl_reset_password);
		lbl_message = (TextView)findViewById(R.id.lbl_message);
		txt_code = (EditText)findViewById(R.id.txt_code);
		txt_new_password = (EditText)findViewById(R.id.txt_new_password);
		btn_done = (Button)findViewById(R.id.btn_done);
		
		Global.SetView(UpdateForgotPassword.this, lbl_reset_password, true);
		Global.SetView(UpdateForgotPassword.this, lbl_message, true);
		Global.SetView(UpdateForgotPassword.this, txt_code, false);
		Global.SetView(UpdateForgotPassword.this, txt_new_password, false);
		Global.SetView(UpdateForgotPassword.this, btn_done, true);
		
		try {
			// Joins country code and number with a space, so "44" and "12345" give "44 12345" in
			// place of "#mobile_number#". A missing cache entry or field throws, and the message
			// is then left empty.
			String forgotJsonString = Global.ReadFileFromAppCache(UpdateForgotPassword.this, "forgotJson");
			Global.ShowLog("forgotJsonString = " + forgotJsonString);
			JSONObject jObj = new JSONObject(forgotJsonString);
			String mobileNumber = jObj.getString("country_code") + " " + jObj.getString("contact_number");
			String mobileMessage = Global.keyValue(UpdateForgotPassword.this, "verification_code_has_been_sent").replace("#mobile_number#", mobileNumber);
			lbl_message.setText(mobileMessage);
		} catch (Exception e) {
			lbl_message.setText("");
		}
		
		//Set Text
		lbl_reset_password.setText(Global.keyValue(UpdateForgotPassword.this, "reset_password"));
		btn_done.setText(Global.keyValue(UpdateForgotPassword.this, "confirm"));
		txt_code.setHint(Global.keyValue(UpdateForgotPassword.this, "verfication_code"));
		txt_new_password.setHint(Global.keyValue(UpdateForgotPassword.this, "new_password"));
		
		// Web Service Call back
		mCallback = new WebService.myCallback() {
			@Override
			public void onServiceResponse(String response) {
				try {
					// The reply's message is stored in WebService's shared fields and then used as
					// a key into the translation table rather than shown as raw text.
					JSONObject jsonMainObj = new JSONObject(response);
					WebService.message = jsonMainObj.getString("message");
					WebService.response = jsonMainObj.getString("response");
					if (WebService.response.equalsIgnoreCase("success")) {
						
						android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
								UpdateForgotPassword.this, Global.dialog_theme);
						builder.setCancelable(true);
						builder.setMessage(Global.keyValue(UpdateForgotPassword.this, WebService.message));
						builder.setPositiveButton(Global.keyValue(UpdateForgotPassword.this, "ok"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
										// Dismisses the dialog first, then closes the reset screen
										// so the user returns to the previous one.
										finish();
										if (Global.isAnimatedSwitching)
											overridePendingTransition(
													android.R.anim.fade_in,
													android.R.anim.fade_out);

									}
								});
						builder.show();
						
					} else {
						Global.ShowAlertMessage(UpdateForgotPassword.this, Global.keyValue(UpdateForgotPassword.this, WebService.message));
					}
				} catch (Exception e) {
				}
			}
		};
		
		btn_done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks the new password before the code, so only the first empty field is
				// reported, e.g. the "required" text, a space, then the "new_password" text.
				String empty_field = Global.keyValue(UpdateForgotPassword.this, "required") + " ";
				String newPassword = txt_new_password.getText().toString();
				String verification_code = txt_code.getText().toString();
				if(newPassword.equalsIgnoreCase("")) {
					Toast.makeText(UpdateForgotPassword.this, empty_field+ Global.keyValue(UpdateForgotPassword.this, "new_password"), Toast.LENGTH_SHORT).show();
					
				} else if(verification_code.equalsIgnoreCase("")) {
					Toast.makeText(UpdateForgotPassword.this, empty_field+ Global.keyValue(UpdateForgotPassword.this, "verfication_code"), Toast.LENGTH_SHORT).show();
				} else if(Global.CheckInternetConnectivity(UpdateForgotPassword.this)){
					try {
						// The identifiers are re-read from the cache at tap time rather than
						// parsed back out of the label text.
						String forgotJsonString = Global.ReadFileFromAppCache(UpdateForgotPassword.this, "forgotJson");
						Global.ShowLog("forgotJsonString = " + forgotJsonString);
						JSONObject jObj = new JSONObject(forgotJsonString);
						JSONObject mObj = new JSONObject();
						mObj.put("action", "update_forget_passowrd");
						mObj.put("language_id", Global.language_id);
						mObj.put("default_language_id", Global.default_language_id);
						mObj.put("temporary_code", verification_code);
						mObj.put("user_password", newPassword);
						mObj.put("contact_number", jObj.getString("contact_number"));
						mObj.put("country_code", jObj.getString("country_code"));
						mObj.put("country_id", jObj.getString("country_id"));
						
						
						// The reply arrives later through mCallback; nothing after this line waits
						// for it.
						mWebService = new WebService(UpdateForgotPassword.this, mObj.toString(),
								mCallback, false, null, true, true);
					} catch (Exception e) {
						// Any failure while building the request is only logged, and no request is
						// sent.
						Global.ShowLog("forgotJsonString-error = " + e.getMessage());
					}
					
				}
			}
		});
		
		// Back to Main View
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the keyboard before finishing so it does not remain on the previous
				// screen.
				Global.HideKeyBoard(UpdateForgotPassword.this, btn_back);
				finish();
				if (Global.isAnimatedSwitching)
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
			}
		});
	}
}
