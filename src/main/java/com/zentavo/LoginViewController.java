/*
 * Runs the login screen for phone-and-password login and for Facebook, Twitter and Google sign-in,
 * and every path ends in Login, which posts a do_login JSON request through WebService and handles
 * the reply in mCallbackLogin. The selected country is kept as an index string in the phone
 * field's tag. parseCountryCodes and SelectedCountryCode set it from the cached country list, and
 * Login and the reset-password request read it back for phone_code and country_id. Social paths
 * first fill Global.signupJson with the provider's name, id, email and login_type, so a failed
 * server login can open the signup screen prefilled. State is shared through Global statics such
 * as language ids, the country list, the phone length limit and the login flags; onCreate builds
 * views and callbacks, and onResume reloads countries, ends provider sessions or closes the
 * screen.
 */
package com.zentavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.custom.array.countryCodesArray;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginViewController extends Activity {
    /**
     * Response handlers passed to WebService; each parses the raw JSON reply and copies message
     * and response into WebService's static fields before branching on response.
     */
    private WebService.myCallback mCallbackForgotPassword,mCallbackLogin;
    private WebService mWebService;
    /**
     * Twitter screen name and numeric user id from the last successful Twitter login; the Twitter
     * button click resets both to empty before a new attempt.
     */
    private String username = "",user_id = "";
    private ScrollView mscrollview;
    private TextView lbl_or,lbl_country_code,lbl_login;
    private EditText txt_phone,txt_password;
    private Button btn_reset_password,btn_login,btn_create_account;
    private ImageView btn_back,img_country_flag, btn_twitter;
    private RelativeLayout layout_country_code_click, layout_facebook_click;
    private LinearLayout layout_cocial_login;
    /**
     * Never reassigned in this class, so the social-login branches in onCreate, onResume and
     * onPause all run; with false the social row is hidden and no provider SDK is set up.
     */
    private boolean isSocialLogin = true;
    /**
     * Bounds of the Facebook button saved on ACTION_DOWN and read on ACTION_MOVE; null until the
     * first touch down.
     */
    private Rect rect = null;
    private LoginButton btn_facebook;
    private TwitterLoginButton twitter_login_button;
    private SignInButton btn_google_plus;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Labels for the three social buttons; all start empty and are applied in SocialLoginOnCreate,
     * so the buttons show these values instead of the SDK default texts.
     */
    private String facebook_button_text = "", twitter_button_text = "", google_plus_button_text = "";
    /**
     * Request code of the Google sign-in intent; onActivityResult matches it to send the result to
     * handleSignInResult.
     */
    private int RC_SIGN_IN = 1050;
    /**
     * Created in SocialLoginOnCreate; onActivityResult forwards Facebook results to it so the
     * FacebookCallback registered on btn_facebook fires.
     */
    private CallbackManager facebookCallback;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static final String EMAIL = "email";

    //Back key closes this screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the first back event is handled; repeated events from a held key fall through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            if (Global.isAnimatedSwitching) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //Destroy all objects, Clean the objects and memory
    protected void onDestroy(){
        super.onDestroy();
        Global.ReleaseMemoryOnDestory();
    }

    //On Activity Switching
    protected void onResume(){
        super.onResume();
        // Keeps the keyboard hidden each time the screen returns, so the layout listener in
        // onCreate starts from the unshifted layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen size is written into Global on every resume, so the shared values follow rotation
        // or display changes.
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth = metrics.widthPixels;
        //on user login success
        if(Global.isUserLogin){
            // The flag is cleared before closing so the next screen that checks it on resume does
            // not close as well.
            Global.isUserLogin = false;
            finish();
            //activity switching animation
            if(Global.isAnimatedSwitching){
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }else{
            // Each return to this screen signs out of Facebook and Twitter, so the next social
            // attempt starts a new provider login instead of an existing session.
            if(isSocialLogin){
                //Log out of Facebook if a session exists
                try{
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    boolean loggedOut = accessToken == null;
                    Global.ShowLog("loggedOut = "+loggedOut);
                    if(!loggedOut) {
                        LoginManager.getInstance().logOut();
                    }
                }catch(Exception e){
                    Global.ShowLog("google-onresume-error = "+e.getMessage());
                }
                //clear the cache of Twitter
                try{
                    TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    Global.ShowLog("twitterSession = "+twitterSession);
                    if (twitterSession != null) {
                        // WebView cookies are removed together with the active session, so cookies
                        // stored by a web-based Twitter sign-in go as well.
                        ClearCookies(getApplicationContext());
                        TwitterCore.getInstance().getSessionManager().clearActiveSession();
                    }
                }catch(Exception e){
                    Global.ShowLog("twitter-onresume-error = "+e.getMessage());
                }
                //Check the twitter button status
                set_twitter_button(false);
            }
            //Initaile the country codes
            parseCountryCodes();
        }
    }

    //Remove all WebView cookies
    public static void ClearCookies(Context context)
    {
        try{
            // API 22 and later use the asynchronous removeAllCookies with no completion callback,
            // then flush to persist the change; older releases need the CookieSyncManager start,
            // remove, stop and sync sequence. Any exception is only logged.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }else{
                CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager=CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }catch(Exception e){
            Global.ShowLog("ClearCookies-error = "+e.getMessage());
        }
    }

    //Set application default language and direction
    private void UpdateResources(Locale locale) {
        // Locale.setDefault changes the process-wide default, so later locale-dependent formatting
        // follows the app language rather than the device language.
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(locale);
        Configuration  configuration = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        Resources resources = getResources();
        // Must run before setContentView so the inflated layout resolves its resources in the
        // chosen language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    //Get default information and set default configuration
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Language settings are read from the app cache each time the screen is created;
        // language_id and default_language_id are then sent with every request this screen makes.
        Global.app_language = Global.ReadFileFromAppCache(LoginViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(LoginViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(LoginViewController.this, "default_language_id");
        // The cached language data is reloaded only when the in-memory copy's string form is
        // shorter than 20 characters, and languageObj is rebuilt by the same test, so a loaded
        // table is not read again.
        if(Global.language_data.toString().length() < 20){
            Global.language_data = Global.ReadFileFromAppCache(LoginViewController.this, "language_data");
        }
        if(Global.languageObj.toString().length() < 20){
            Global.languageObj = Global.getLanguage(Global.language_data);
        }
        Global.controllerName = "LoginViewController";
        // Order matters here: the locale is applied before the layout is inflated, social SDK
        // setup runs after the views exist, and the listeners below use callbacks created in this
        // method.
        UpdateResources(new Locale(Global.app_language));
        setContentView(R.layout.activity_login);
        mscrollview = findViewById(R.id.mscrollview);
        lbl_or = findViewById(R.id.lbl_or);
        btn_back = findViewById(R.id.btn_back);
        txt_phone = findViewById(R.id.txt_phone);
        txt_password = findViewById(R.id.txt_password);
        btn_reset_password = findViewById(R.id.btn_reset_password);
        btn_login = findViewById(R.id.btn_login);
        btn_create_account = findViewById(R.id.btn_create_account);
        lbl_country_code = findViewById(R.id.lbl_country_code);
        lbl_login = findViewById(R.id.lbl_login);
        img_country_flag = findViewById(R.id.img_country_flag);
        btn_twitter = findViewById(R.id.btn_twitter);
        layout_country_code_click =findViewById(R.id.layout_country_code_click);
        layout_cocial_login = findViewById(R.id.layout_cocial_login);
        Global.SetView(this,txt_phone, false);
        Global.SetView(this,txt_password, false);
        Global.SetView(this,btn_reset_password, true);
        Global.SetView(this,btn_login, true);
        Global.SetView(this,btn_create_account, true);
        Global.SetView(this,lbl_or, true);
        Global.SetView(this,lbl_login, true);
        Global.SetView(this,lbl_country_code, false);
        lbl_or.setText(Global.keyValue(this, "or"));
        txt_phone.setHint(Global.keyValue(this, "phone"));
        txt_password.setHint(Global.keyValue(this, "password"));
        lbl_login.setText(Global.keyValue(this, "login"));
        btn_login.setText(Global.keyValue(this, "login").toUpperCase());
        btn_reset_password.setText(Global.keyValue(this, "reset_password"));
        btn_create_account.setText(Global.keyValue(this, "register").toUpperCase());
        // The tag holds the selected country index as a string and starts empty until
        // SelectedCountryCode sets it. Login and reset password parse it, so with no country list
        // the parse throws and their catch shows the network error alert.
        txt_phone.setTag("");
        btn_reset_password.setPaintFlags(btn_reset_password.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if(isSocialLogin){
            layout_cocial_login.setVisibility(View.VISIBLE);
            SocialLoginOnCreate();
        }else{
            layout_cocial_login.setVisibility(View.GONE);
        }
        // Cleared here so a true value left over from an earlier login does not make onResume
        // close this screen at once.
        Global.isUserLogin = false;

        //Button click to go return
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(LoginViewController.this, btn_back);
                finish();
                if(Global.isAnimatedSwitching){
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        //Handle the login response
        mCallbackLogin = new WebService.myCallback(){
            public void onServiceResponse(String servicetData) {
                try {
                    JSONObject object = new JSONObject(servicetData);
                    // On success the user id, the full profile JSON and the verification code are
                    // written to the app cache, the login and menu-update flags are raised, the
                    // Firebase event is logged and the screen closes.
                    WebService.message = object.getString("message");
                    WebService.response = object.getString("response");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        JSONObject dataobj = object.getJSONObject("data");
                        String profile_data = dataobj.toString();
                        String verification_code = dataobj.getString("verification_code");
                        Global.user_id = dataobj.getString("user_id");
                        Global.StoreFileToAppCache(LoginViewController.this, Global.user_id, "user_id");
                        Global.StoreFileToAppCache(LoginViewController.this, profile_data, "profile_data");
                        Global.StoreFileToAppCache(LoginViewController.this, verification_code, "verification_code");
                        Global.isUserLogin = true;
                        Global.isUpdateMenu = true;
                        set_firebase_events();
                        finish();
                        if(Global.isAnimatedSwitching){
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }else {
                        // Only the social paths put a login_type into signupJson, and the login
                        // button resets it to an empty object. So a failed social login opens
                        // signup prefilled with the provider data, while a failed phone login
                        // shows the server message, looked up as a localized key, in an alert.
                        if(Global.signupJson.toString().contains("login_type")){
                            delete_profile_photo();
                            Global.ShowLog("SocialSignup = "+Global.signupJson.toString());
                            Intent goSignup =  new Intent();
                            goSignup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            goSignup.setClass(LoginViewController.this, SignupViewController.class);
                            startActivity(goSignup);
                            if(Global.isAnimatedSwitching){
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }else {
                            Global.isUpdateMenu = false;
                            Global.isUserLogin = false;
                            Global.ShowAlertMessage(LoginViewController.this, Global.keyValue(LoginViewController.this, WebService.message));
                        }
                    }
                }catch(Exception e){
                    // Any parse error, such as a missing data object or verification_code field,
                    // ends here and is shown as a network error, with neither login flag changed.
                    Global.ShowAlertMessage(LoginViewController.this, Global.keyValue(LoginViewController.this, "network_error"));
                }
            }
        };

        //Handle the forgot password response
        mCallbackForgotPassword = new WebService.myCallback(){
            public void onServiceResponse(String servicetData) {
                try {
                    JSONObject object = new JSONObject(servicetData);
                    WebService.message = object.getString("message");
                    WebService.response = object.getString("response");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        JSONObject dataobj = object.getJSONObject("data");
                        // A success reply without temporary_code does nothing. With it, the
                        // country, phone number and code are cached under forgotJson, and
                        // UpdateForgotPassword is opened.
                        if(dataobj.toString().contains("temporary_code")){
                            // The country index is read from the tag when the reply arrives, the
                            // same way Login reads it.
                            int index = Integer.parseInt(txt_phone.getTag().toString());
                            JSONObject loginjson = new JSONObject();
                            loginjson.put("country_code", Global.country_codes.get(index).phone_code);
                            loginjson.put("country_id", Global.country_codes.get(index).country_id);
                            loginjson.put("contact_number", txt_phone.getText().toString());
                            loginjson.put("temporary_code", dataobj.getString("temporary_code"));
                            Global.StoreFileToAppCache(LoginViewController.this, loginjson.toString(), "forgotJson");
                            Intent goUpdatePassword =  new Intent();
                            goUpdatePassword.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            goUpdatePassword.setClass(LoginViewController.this, UpdateForgotPassword.class);
                            startActivity(goUpdatePassword);
                            if(Global.isAnimatedSwitching){
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }
                    }else {
                        Global.ShowAlertMessage(LoginViewController.this, Global.keyValue(LoginViewController.this, WebService.message));
                    }
                }catch(Exception e){
                    Global.ShowAlertMessage(LoginViewController.this, Global.keyValue(LoginViewController.this, "network_error"));
                }
            }
        };

        //Do Login button click to post data on server and confirm to login
        btn_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(LoginViewController.this, btn_login);
                String required = " "+Global.keyValue(LoginViewController.this, "required");
                // An empty signupJson marks this as a phone login, so a failed reply shows an
                // alert instead of opening signup.
                Global.signupJson = new JSONObject();
                String email_address = txt_phone.getText().toString();
                String password = txt_password.getText().toString();
                if(email_address.equalsIgnoreCase("")==true){
                    String message = Global.keyValue(LoginViewController.this, "phone")+required;
                    Toast.makeText(LoginViewController.this, message, Toast.LENGTH_SHORT).show();
                }else if(email_address.length() < Global.max_phone_digits_count){
                    Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "phone_number_must_be"), Toast.LENGTH_SHORT).show();
                }else if(password.equalsIgnoreCase("")==true){
                    String message = Global.keyValue(LoginViewController.this, "password")+required;
                    Toast.makeText(LoginViewController.this, message, Toast.LENGTH_SHORT).show();
                }else{
                    // A phone login sends an empty reference id and the login type "application".
                    Login(email_address, password,"", "application");
                }
            }
        });

        //Reset password button click requests a temporary code from the server
        btn_reset_password.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(LoginViewController.this, btn_reset_password);
                String required = " "+Global.keyValue(LoginViewController.this, "required");
                String email_address = txt_phone.getText().toString();
                if(email_address.equalsIgnoreCase("")==true){
                    String message = Global.keyValue(LoginViewController.this, "phone")+required;
                    Toast.makeText(LoginViewController.this, message, Toast.LENGTH_SHORT).show();
                }else if(email_address.length() < Global.max_phone_digits_count){
                    Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "phone_number_must_be"), Toast.LENGTH_SHORT).show();
                }else if(Global.CheckInternetConnectivity(LoginViewController.this) == true){
                    try{
                        int index = Integer.parseInt(txt_phone.getTag().toString());
                        JSONObject newjson = new JSONObject();
                        newjson.put("action", "send_forget_passowrd");
                        newjson.put("language_id", Global.language_id);
                        newjson.put("default_language_id", Global.default_language_id);
                        newjson.put("contact_number", email_address);
                        newjson.put("phone_code", Global.country_codes.get(index).country_code);
                        newjson.put("country_id", Global.country_codes.get(index).country_id);
                        mWebService = new WebService(LoginViewController.this, newjson.toString(), mCallbackForgotPassword, false, null,
                                true, true);
                    }catch(Exception e){
                        Global.ShowAlertMessage(LoginViewController.this, Global.keyValue(LoginViewController.this, "network_error"));
                    }
                }
            }
        });

        //Create account button click opens the signup screen
        btn_create_account.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(LoginViewController.this, btn_create_account);
                // Removes any leftover profile photo and empties signupJson so the signup screen
                // starts without data from an earlier social attempt.
                delete_profile_photo();
                Global.signupJson = new JSONObject();
                Intent goSignup =  new Intent();
                goSignup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goSignup.setClass(LoginViewController.this, SignupViewController.class);
                startActivity(goSignup);
                if(Global.isAnimatedSwitching){
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        //Country code click opens the country code list
        layout_country_code_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(LoginViewController.this, layout_country_code_click);
                // Does nothing while the country list is empty, for example when the cached
                // country_codes could not be parsed.
                if(Global.country_codes.size() > 0 ) {
                    Intent goCountryCodes = new Intent();
                    goCountryCodes.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    goCountryCodes.setClass(LoginViewController.this, CountryCodesViewController.class);
                    startActivity(goCountryCodes);
                    if (Global.isAnimatedSwitching) {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            }
        });

        //Set Key Board show and hide listener
        mscrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    mscrollview.getWindowVisibleDisplayFrame(r);
                    // Height not covered by the visible frame, mostly the keyboard when it is
                    // open: root view height minus frame height. Example: root 1920 px and a
                    // visible frame of 1200 px give 720.
                    int hieghtDiff = mscrollview.getRootView().getHeight() - (r.bottom - r.top);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.BELOW, R.id.btn_back);
                    // A difference at or below the converted bottom navigation padding counts as
                    // keyboard hidden and removes the margin. Above it, the margin is the
                    // difference minus the converted top padding and the status bar height, so the
                    // scroll view ends above the keyboard: 720 minus 56 minus 72 gives 592.
                    if (hieghtDiff <= Global.dpToPx((int) getResources().getDimension(R.dimen.bottom_navigation_bar_padding))) {
                        params.bottomMargin = 0;
                    } else {
                        params.bottomMargin = hieghtDiff - Global.dpToPx((int) getResources().getDimension(R.dimen.top_navigation_bar_padding))-Global.getStatusBarHeight(LoginViewController.this);
                    }
                    params.topMargin = 0;
                    // New layout params replace the old ones on every layout pass, keeping the
                    // scroll view below the back button; any exception here is ignored.
                    mscrollview.setLayoutParams(params);
                }catch(Exception e){}
            }
        });
    }

    //Post data on server to do login
    public void Login(String contact_number, String password, String reference_id, String login_type){
        String device_token = Global.ReadFileFromAppCache(LoginViewController.this, "device_token");
        // With no connectivity the request is skipped and this method shows nothing.
        if(Global.CheckInternetConnectivity(LoginViewController.this) == true){
            try{
                // An empty tag or an index outside the country list throws here; the catch logs
                // the error and shows the network error alert, so no request is sent.
                int index = Integer.parseInt(txt_phone.getTag().toString());
                JSONObject loginjson = new JSONObject();
                loginjson.put("action", "do_login");
                loginjson.put("language_id", Global.language_id);
                loginjson.put("default_language_id", Global.default_language_id);
                loginjson.put("login_type", login_type);
                loginjson.put("user_type", "customer");
                loginjson.put("device_token", device_token);
                loginjson.put("contact_number", contact_number);
                loginjson.put("user_password", password);
                loginjson.put("reference_id", reference_id);
                loginjson.put("phone_code", Global.country_codes.get(index).country_code);
                loginjson.put("country_id", Global.country_codes.get(index).country_id);
                // The same callback handles phone and social logins; login_type and reference_id
                // are what tell the server which one this is.
                mWebService = new WebService(LoginViewController.this, loginjson.toString(), mCallbackLogin, false, null,
                        true, true);
            }catch(Exception e){
                Global.ShowLog("Login-error = "+e.getMessage());
                Global.ShowAlertMessage(LoginViewController.this, Global.keyValue(LoginViewController.this, "network_error"));
            }
        }
    }

    //Initialize the country codes from the app cache
    public void parseCountryCodes(){
        // The list is replaced on each call, so entries do not pile up across resumes.
        Global.country_codes = new ArrayList<countryCodesArray>();
        String country_codes = Global.ReadFileFromAppCache(LoginViewController.this, "country_codes");
        Global.ShowLog("parseCountryCodes-country_codes = "+country_codes);
        try {
            JSONArray myarr = new JSONArray(country_codes);
            for (int i = 0; i < myarr.length(); i++) {
                JSONObject obj = myarr.getJSONObject(i);
                countryCodesArray mycountry_codes = new countryCodesArray();
                mycountry_codes.country_code = obj.getString("country_code");
                mycountry_codes.country_id   = obj.getString("country_id");
                mycountry_codes.country_image = obj.getString("country_image");
                // The name key depends on the language id, for example country_name_2 when
                // language_id is "2". A missing key on any entry throws, which ends the loop and
                // keeps only the entries parsed before it.
                mycountry_codes.country_name  = obj.getString("country_name_"+Global.language_id);
                mycountry_codes.phone_code   = obj.getString("phone_code");
                mycountry_codes.phone_no_length = obj.getString("phone_no_length");
                mycountry_codes.phone_no_placeholder = obj.getString("phone_no_placeholder");
                mycountry_codes.obj = obj;
                Global.country_codes.add(mycountry_codes);
            }
        }catch(Exception e){
            Global.ShowLog("parseCountryCodes-error = "+e.getMessage());
        }
        Global.ShowLog("parseCountryCodes-size = "+Global.country_codes.size());
        // With an empty list nothing is selected and the phone tag keeps its previous value.
        if(Global.country_codes.size() > 0){
            String selected_country_code = Global.ReadFileFromAppCache(LoginViewController.this, "selected_country_code");
            int selection = 0;
            // With no stored selection, an empty string or the text "null", the entry whose
            // country_code is "sa" is chosen; otherwise the stored code is matched without regard
            // to case. Index 0 is used when nothing matches.
            if(selected_country_code.equalsIgnoreCase("") || selected_country_code.equalsIgnoreCase("null")){
                for(int i = 0; i < Global.country_codes.size(); i++) {
                    if(Global.country_codes.get(i).country_code.toLowerCase().equalsIgnoreCase("sa") == true){
                        selection = i;
                        break;
                    }
                }
            }else{
                for(int i = 0; i < Global.country_codes.size(); i++) {
                    if(Global.country_codes.get(i).country_code.toLowerCase().equalsIgnoreCase(selected_country_code) == true){
                        selection = i;
                        break;
                    }
                }
            }
            SelectedCountryCode(selection);
        }
    }

    //Initialize the Selected country code
    public void SelectedCountryCode(int i){
        Global.ShowLog("SelectedCountryCode-index = "+i+" , total = "+Global.country_codes.size());
        // The new index is compared with the current tag. The first call after onCreate compares
        // "" with "0" and counts as a change, while selecting the same index again keeps the typed
        // text.
        boolean isCountryChanged = !txt_phone.getTag().toString().equals(""+i);
        txt_phone.setTag(""+i);
        // The flag image is loaded without the memory cache, resized to 30 dp wide and the
        // text-field height tall, and centred inside the view.
        Picasso.with(LoginViewController.this).load(Global.country_codes.get(i).country_image).memoryPolicy(MemoryPolicy.NO_CACHE).
                resize(Global.dpToPx(30), Global.dpToPx((int) getResources().getDimension(R.dimen.edit_textfield_height))).centerInside().into(img_country_flag);
        if(isCountryChanged){
            // Switching country clears phone and password, since the allowed phone length changes
            // with the country.
            txt_phone.setText("");
            txt_password.setText("");
        }
        // phone_no_length must parse as an integer, otherwise NumberFormatException leaves this
        // method after the tag and flag have already changed.
        Global.max_phone_digits_count = Integer.parseInt(Global.country_codes.get(i).phone_no_length);
        txt_phone.setHint(Global.country_codes.get(i).phone_no_placeholder);
        lbl_country_code.setText(Global.country_codes.get(i).phone_code);
        // Replacing the filters sets the country's phone length as the maximum input length; the
        // length checks in the login and reset handlers depend on it.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(Global.max_phone_digits_count);
        txt_phone.setFilters(FilterArray);
    }

    //Initialize the Twitter SDK
    public void twitterInit(){
        // Takes the consumer key and secret from string resources; an exception during setup is
        // only logged.
        try{
            Twitter.initialize(new TwitterConfig.Builder(LoginViewController.this)
                    .logger(new DefaultLogger(Log.DEBUG))
                    .twitterAuthConfig(new TwitterAuthConfig(getString(R.string.CONSUMER_KEY), getString(R.string.CONSUMER_SECRET)))
                    .debug(false)
                    .build());
        }catch(Exception e){
            Global.ShowLog("twitterInit-error = "+e.getMessage());
        }
    }

    /**
     * Sets up the three providers: Twitter SDK and its callback, a Facebook CallbackManager with
     * email read permission, and a Google sign-in client asking for email and profile. Each ends
     * in Login with the provider's user id as reference id and its own login_type. It looks up
     * views, so it must run after setContentView.
     */
    public void SocialLoginOnCreate(){
        twitterInit();
        layout_facebook_click =  findViewById(R.id.layout_facebook_click);
        twitter_login_button =  findViewById(R.id.twitter_login_button);
        twitter_login_button.setTextSize(Global.PxToDp((int) getResources().getDimension(R.dimen.button_text_size)));
        twitter_login_button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        twitter_login_button.setBackgroundResource(R.drawable.img_transparent);
        twitter_login_button.setText(twitter_button_text);
        // The callback is attached while the button is set up, so a Twitter result delivered
        // through onActivityResult reaches it.
        SetTwitterCallback();
        btn_facebook =  findViewById(R.id.btn_facebook);
        btn_google_plus =  findViewById(R.id.btn_google);
        facebookCallback = CallbackManager.Factory.create();
        btn_facebook.setReadPermissions(Arrays.asList(EMAIL));
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        btn_google_plus.setColorScheme(SignInButton.COLOR_LIGHT);
        btn_google_plus.setSize(SignInButton.SIZE_STANDARD);
        btn_facebook.setSingleLine(false);
        btn_facebook.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        btn_facebook.setText(facebook_button_text);
        btn_facebook.setLoginText(facebook_button_text);
        btn_facebook.setLogoutText(facebook_button_text);
        // Every branch sets the same transparent background on the wrapping layout. Returning
        // false leaves the event to the Facebook button, so its own login still starts.
        btn_facebook.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        layout_facebook_click.setBackgroundResource(R.drawable.img_transparent);
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        layout_facebook_click.setBackgroundResource(R.drawable.img_transparent);
                        break;
                    case MotionEvent.ACTION_UP:
                        layout_facebook_click.setBackgroundResource(R.drawable.img_transparent);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Adds the button's left and top to the touch point so it can be compared
                        // with the parent-relative bounds saved on ACTION_DOWN.
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            layout_facebook_click.setBackgroundResource(R.drawable.img_transparent);
                        }
                        break;
                }
                return false;
            }
        });
        Global.SetView(this,twitter_login_button, true);
        Global.SetView(this,btn_facebook, true);
        // Restyles each child of the Google button as a TextView with the white label and a custom
        // background; a child of another type throws ClassCastException, which is logged and
        // skipped.
        for(int i =0; i< btn_google_plus.getChildCount(); i++ ){
            try{
                TextView google_btn_txt = (TextView) btn_google_plus.getChildAt(i);
                Global.SetView(this,google_btn_txt, true);
                google_btn_txt.setSingleLine(true);
                google_btn_txt.setBackgroundColor(Color.TRANSPARENT);
                try{
                    google_btn_txt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }catch (Exception e) {}
                Spannable str = new SpannableString(google_plus_button_text);
                // The span covers the whole label; with an empty label it runs from 0 to 0.
                str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, google_plus_button_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                google_btn_txt.setText(str);
                google_btn_txt.setBackgroundResource(R.drawable.button_class_google);
            }catch(Exception e){
                Global.ShowLog("error = "+e.getMessage());
            }
        }
        // A successful Facebook login continues in getUserDetails; cancel and error are only
        // logged, and no login request is sent.
        btn_facebook.registerCallback(facebookCallback, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Global.ShowLog("success");
                getUserDetails(loginResult);
            }
            @Override
            public void onCancel() {
                Global.ShowLog("cancel");
            }
            @Override
            public void onError(FacebookException e) {
                Global.ShowLog("error = "+e.getMessage());
            }
        });
        btn_twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Global.HideKeyBoard(LoginViewController.this, btn_twitter);
                Global.ShowLog("btn_twitter");
                username = "";
                user_id = "";
                // True lets a missing Twitter app open the store dialog. This click runs only that
                // check; the Twitter login itself starts from twitter_login_button, which
                // set_twitter_button brings to the front when it is shown.
                set_twitter_button(true);
            }
        });
        btn_google_plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result comes back through onActivityResult with RC_SIGN_IN.
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });
    }

    /**
     * Looks up the Twitter app package. When the lookup throws NameNotFoundException,
     * twitter_login_button is hidden and, with isjump true, the store dialog opens. onResume
     * passes false, so there only the visibility is updated.
     */
    public void set_twitter_button(boolean isjump){
        Global.ShowLog("set_twitter_button = "+isjump);
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.twitter.android", 0);
            if (info.toString().equals("com.twitter.android")){
                if(isjump){
                    JumpToPlayStore();
                }
                twitter_login_button.setVisibility(View.GONE);
            }else{
                //Twitter app is installed
                twitter_login_button.bringToFront();
                twitter_login_button.setVisibility(View.VISIBLE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Global.ShowLog("PackageManager-error = "+e.getMessage());
            if(isjump){
                JumpToPlayStore();
            }
            twitter_login_button.setVisibility(View.GONE);
        }
    }

    public void SetTwitterCallback(){
        twitter_login_button.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Global.ShowLog("twitter-success");
                // Fills signupJson with the screen name, user id and an empty email, then logs in
                // with the user id as reference id. If the server then reports a failure, signup
                // opens with these values.
                TwitterSession session = result.data;
                username = session.getUserName();
                user_id  = ""+session.getUserId();
                Global.ShowLog("twitter-username = "+username);
                Global.ShowLog("twitter-user_id = "+user_id);
                try {
                    Global.signupJson = new JSONObject();
                    Global.signupJson.put("profile_name", username);
                    Global.signupJson.put("reference_id", user_id);
                    Global.signupJson.put("email", "");
                    Global.signupJson.put("login_type", "twitter");
                    Login("", "",user_id, "twitter");
                }catch(Exception e){}
            }
            @Override
            public void failure(TwitterException exception) {
                Global.ShowLog("Login with Twitter failure = " + exception);
            }
        });
    }

    /**
     * Facebook app event logging is deactivated on pause only when social login is on.
     */
    protected void onPause() {
        super.onPause();
        if(isSocialLogin){
            AppEventsLogger.deactivateApp(this);
        }
    }

    /**
     * Asks the Graph API asynchronously for the id, name and email of the signed-in user. The
     * callback builds signupJson and calls Login with the Facebook id as reference id.
     */
    protected void getUserDetails(LoginResult loginResult){
        GraphRequest data_request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject json_object, GraphResponse response) {
                        Global.ShowLog("user_detail = "+json_object.toString());
                        Global.ShowLog("response = "+response);
                        try{
                            Global.signupJson = new JSONObject();
                            Global.signupJson.put("profile_name", json_object.getString("name"));
                            Global.signupJson.put("reference_id", json_object.getString("id"));
                            // getString throws when the reply has no email field, so no login
                            // request is sent and only the error is logged.
                            Global.signupJson.put("email", json_object.getString("email"));
                            Global.signupJson.put("login_type", "facebook");
                            Login("", "",json_object.getString("id"), "facebook");
                        }catch(Exception e){
                            Global.ShowLog("response-error = "+e.getMessage());
                        }
                    }
                });
        Bundle permission_param = new Bundle();
        permission_param.putString("fields", "id,name,email");
        data_request.setParameters(permission_param);
        data_request.executeAsync();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Global.ShowLog("requestCode = " + requestCode);
        // Routing by request code: RC_SIGN_IN goes to Google handling and 64206 to the Facebook
        // CallbackManager. Any other code goes to the Twitter button when the Twitter app package
        // is found, or opens the store dialog when it is not.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }else if(requestCode == 64206){
            facebookCallback.onActivityResult(requestCode, resultCode, data);
        }else{
            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo("com.twitter.android", 0);
                try{
                    twitter_login_button.onActivityResult(requestCode, resultCode, data);
                }catch(Exception e){
                    Global.ShowLog("twitter-error = "+e.getMessage());
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Global.ShowLog("PackageManager-error = "+e.getMessage());
                JumpToPlayStore();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void JumpToPlayStore(){
        // Message and button texts come from the localized key table.
        String message = Global.keyValue(LoginViewController.this, "twitter_app_not_found");
        String ok = Global.keyValue(LoginViewController.this, "ok");
        String cancel = Global.keyValue(LoginViewController.this, "cancel");
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginViewController.this, Global.dialog_theme);
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try{
                    ClearCookies(LoginViewController.this);
                }catch(Exception e){}
                try{
                    TwitterCore.getInstance().getSessionManager().clearActiveSession();
                }catch(Exception e){}
                // Tries the store app's market URI first; when no activity handles it, the same
                // listing opens as a web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.twitter.android")));
                }catch(ActivityNotFoundException e){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.twitter.android")));
                }
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Both buttons clear cookies and the active Twitter session, so no Twitter login
                // is left behind whichever one is pressed.
                try{
                    ClearCookies(LoginViewController.this);
                }catch(Exception e){}
                try{
                    TwitterCore.getInstance().getSessionManager().clearActiveSession();
                }catch(Exception e){}
            }
        });
        builder.show();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; only its status
            // code is logged and no request is sent.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Global.ShowLog("google account = "+account.toString());
            String displayName = account.getDisplayName();
            String email = account.getEmail();
            String unique_id = account.getId();
            try{
                Global.signupJson = new JSONObject();
                // Google data is stored like Facebook's, with login_type "googleplus" and the
                // account id as reference id.
                Global.signupJson.put("profile_name", displayName);
                Global.signupJson.put("reference_id", unique_id);
                Global.signupJson.put("email", email);
                Global.signupJson.put("login_type", "googleplus");
                Login("", "",unique_id, "googleplus");
            }catch(Exception e){}
        } catch (ApiException e) {
            Global.ShowLog("google login error = " + e.getStatusCode());
        }
    }

    /**
     * Deletes profile_photo.jpg from a .profile_data folder inside an app-named folder on external
     * storage, creating both folders first when missing. Any exception, for example from missing
     * storage access, is ignored.
     */
    public void delete_profile_photo(){
        try{
            File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
            if (!folder.exists()){
                folder.mkdir();
            }
            folder = new File(folder, ".profile_data");
            if (!folder.exists()){
                folder.mkdir();
            }
            File delte_file = new File(folder, "profile_photo.jpg");
            if(delte_file.exists()) {
                delte_file.delete();
            }
        }catch (Exception e){}
    }

    public void set_firebase_events(){
        // Logs a LOGIN event with no parameters only when Global enables Firebase events.
        // Global.mController is the context, and any exception is ignored, so the login flow goes
        // on either way.
        if(Global.is_firebase_events_enable){
            try{
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(Global.mController);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, new Bundle());
            }catch (Exception e){}
        }
    }

}
