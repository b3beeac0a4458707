package com.zentavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.twitter.sdk.android.core.TwitterCore;
import com.zentavo.custom.Global;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private BackendServer server;
    private ActivityController<IntroViewController> intro;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        Global.signupJson = new JSONObject();
        GoogleSignIn.setTestAccount(null, null, null);
        LoginManager.setTestAccount(null, null, null);
        TwitterCore.setTestAccount(0, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // The launcher in English (caching the app settings), the intro, then its login button.
    private ActivityController<LoginViewController> openLogin() {
        LanguageSelectionViewController language = Robolectric.setupActivity(LanguageSelectionViewController.class);
        TestApp.waitUntil(() -> Global.ReadFileFromAppCache(language, "country_codes").startsWith("["));
        language.findViewById(R.id.btn_english).performClick();
        TestApp.waitUntil(language::isFinishing);
        intro = Robolectric.buildActivity(IntroViewController.class, shadowOf(language).getNextStartedActivity()).setup();
        intro.get().findViewById(R.id.btn_login).performClick();
        return Robolectric.buildActivity(LoginViewController.class, shadowOf(intro.get()).getNextStartedActivity()).setup();
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void login(LoginViewController login, String phone, String password) {
        ((EditText) login.findViewById(R.id.txt_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static String alertAfterReply() {
        AlertDialog alert = alert();
        String text = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return text;
    }

    // The alert now showing, once the reply has come (the loader, a ProgressDialog, shows while waiting).
    private static AlertDialog alert() {
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // A dialog button's click reaches its listener through the main looper.
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestApp.waitUntil(() -> !dialog.isShowing());
    }

    private static JSONObject profile(Activity a) throws Exception {
        return new JSONObject(Global.ReadFileFromAppCache(a, "profile_data"));
    }

    // After a login the intro, resumed, goes on to the menu, which opens verification if the number is unverified.
    private SlideMenuViewController backToMenu() {
        intro.pause().resume();
        TestApp.waitUntil(intro.get()::isFinishing);
        return start(intro.get(), SlideMenuViewController.class);
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPasswordThenOpensTheMenu() throws Exception {
        LoginViewController login = openLogin().get();
        assertEquals("966", ((TextView) login.findViewById(R.id.lbl_country_code)).getText().toString());
        login(login, "", "secret1");
        assertEquals(login.getString(R.string.phone) + " " + login.getString(R.string.required), ShadowToast.getTextOfLatestToast());
        login(login, "500000001", "");
        assertEquals(login.getString(R.string.password) + " " + login.getString(R.string.required), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        login(login, "500000001", "wrong");
        assertEquals(login.getString(R.string.invalid_login), alertAfterReply());
        assertFalse(login.isFinishing());

        login(login, "500000001", "secret1");
        TestApp.waitUntil(login::isFinishing);
        assertEquals("1", Global.ReadFileFromAppCache(login, "user_id"));
        assertEquals("Sara Ahmed", profile(login).getString("profile_name"));
        SlideMenuViewController menu = backToMenu();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void anUnverifiedNumberIsVerifiedWithTheRightCodeAfterAWrongOneAndAResend() throws Exception {
        LoginViewController login = openLogin().get();
        login(login, "500000002", "secret2");
        TestApp.waitUntil(login::isFinishing);
        VerifyUserViewController verify = start(backToMenu(), VerifyUserViewController.class);
        assertTrue(((TextView) verify.findViewById(R.id.lbl_verify_description)).getText().toString().contains("500000002"));
        String first = Global.ReadFileFromAppCache(verify, "verification_code");

        EditText code = verify.findViewById(R.id.txt_code);
        code.setText(first.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.btn_verify).performClick();
        assertEquals(verify.getString(R.string.invalid_code), alertAfterReply());

        verify.findViewById(R.id.btn_resend_code).performClick();
        assertEquals(verify.getString(R.string.code_sent), alertAfterReply());
        String resent = Global.ReadFileFromAppCache(verify, "verification_code");
        code.setText(first);
        if (!resent.equals(first)) {
            verify.findViewById(R.id.btn_verify).performClick();
            assertEquals(verify.getString(R.string.invalid_code), alertAfterReply());
        }

        code.setText(resent);
        verify.findViewById(R.id.btn_verify).performClick();
        TestApp.waitUntil(verify::isFinishing);
        assertEquals("1", profile(verify).getString("number_verified"));
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsInWhileTheOldDoesNot() throws Exception {
        LoginViewController login = openLogin().get();
        ((EditText) login.findViewById(R.id.txt_phone)).setText("500000001");
        login.findViewById(R.id.btn_reset_password).performClick();
        TestApp.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        UpdateForgotPassword update = start(login, UpdateForgotPassword.class);
        String code = new JSONObject(Global.ReadFileFromAppCache(update, "forgotJson")).getString("temporary_code");

        ((EditText) update.findViewById(R.id.txt_new_password)).setText("newsecret");
        ((EditText) update.findViewById(R.id.txt_code)).setText(code.equals("0000") ? "1111" : "0000");
        update.findViewById(R.id.btn_done).performClick();
        assertEquals(update.getString(R.string.invalid_temporary_code), alertAfterReply());
        ((EditText) update.findViewById(R.id.txt_code)).setText(code);
        update.findViewById(R.id.btn_done).performClick();
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(update.isFinishing());

        login(login, "500000001", "secret1");
        assertEquals(login.getString(R.string.invalid_login), alertAfterReply());
        login(login, "500000001", "newsecret");
        TestApp.waitUntil(login::isFinishing);
        assertEquals("1", Global.ReadFileFromAppCache(login, "user_id"));
    }

    // Sign up from the login screen: picks Egypt in the country list, opens the terms page.
    private SignupViewController openSignup(LoginViewController login) throws Exception {
        login.findViewById(R.id.btn_create_account).performClick();
        ActivityController<SignupViewController> signup = Robolectric.buildActivity(SignupViewController.class,
                shadowOf(login).getNextStartedActivity()).setup();
        signup.get().findViewById(R.id.layout_country_code_click).performClick();
        CountryCodesViewController codes = start(signup.get(), CountryCodesViewController.class);
        shadowOf((ListView) codes.findViewById(R.id.list_country_codes)).performItemClick(2);
        assertTrue(codes.isFinishing());
        signup.pause().resume();
        assertEquals("20", ((TextView) signup.get().findViewById(R.id.lbl_country_code)).getText().toString());

        signup.get().findViewById(R.id.txt_terms_condition).performClick();
        WebviewViewController terms = start(signup.get(), WebviewViewController.class);
        String url = server.url() + "static_pages/2-terms-and-conditions.html";
        assertEquals(url, shadowOf((WebView) terms.findViewById(R.id.webview_browser)).getLastLoadedUrl());
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        return signup.get();
    }

    private static void register(SignupViewController signup, String name, String email, String phone) {
        ((EditText) signup.findViewById(R.id.txt_fullname)).setText(name);
        ((EditText) signup.findViewById(R.id.txt_email)).setText(email);
        ((EditText) signup.findViewById(R.id.txt_phone)).setText(phone);
        ((EditText) signup.findViewById(R.id.txt_password)).setText("pass123");
        signup.findViewById(R.id.btn_register).performClick();
    }

    // Signed up, the user is logged in: back on the login screen, it closes.
    private static void signedUp(SignupViewController signup, ActivityController<LoginViewController> login) {
        TestApp.waitUntil(signup::isFinishing);
        login.pause().resume();
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void signUpWithoutAPhotoMakesAUserWhoCanLogIn() throws Exception {
        ActivityController<LoginViewController> login = openLogin();
        SignupViewController signup = openSignup(login.get());
        register(signup, "", "new@example.com", "1000000001");
        assertEquals(signup.getString(R.string.name) + " " + signup.getString(R.string.required), ShadowToast.getTextOfLatestToast());
        register(signup, "New User", "new@example", "1000000001");
        assertEquals(signup.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        register(signup, "New User", "new@example.com", "500000001");
        assertEquals(signup.getString(R.string.phone_number_must_be), ShadowToast.getTextOfLatestToast());

        register(signup, "New User", "new@example.com", "1000000001");
        signedUp(signup, login);
        assertEquals("0", profile(signup).getString("number_verified"));
        assertEquals("", profile(signup).getString("profile_image"));

        LoginViewController again = Robolectric.setupActivity(LoginViewController.class);
        login(again, "1000000001", "pass123");
        TestApp.waitUntil(again::isFinishing);
        assertEquals("New User", profile(again).getString("profile_name"));
    }

    @Test
    public void signUpWithACameraPhotoUploadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignupViewController signup = openSignup(openLogin().get());
        signup.findViewById(R.id.user_img).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent camera = shadowOf(signup).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(signup).receiveResult(camera, Activity.RESULT_OK, null);
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        register(signup, "Photo User", "photo@example.com", "1000000002");
        TestApp.waitUntil(signup::isFinishing);
        String image = profile(signup).getString("profile_image");
        assertTrue(image, image.startsWith(server.url() + "images/users/"));
        HttpURLConnection get = (HttpURLConnection) new URL(image).openConnection();
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getContentLength() > 0);
    }

    private static void googleSignIn(LoginViewController login) {
        login.findViewById(R.id.btn_google).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    }

    // The social buttons; Twitter's shows when its app is installed.
    private ActivityController<LoginViewController> openSocialLogin() {
        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = "com.twitter.android";
        shadowOf((RuntimeEnvironment.getApplication()).getPackageManager()).installPackage(twitterApp);
        ActivityController<LoginViewController> login = openLogin();
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.twitter_login_button).getVisibility());
        return login;
    }

    @Test
    public void withoutAnAccountNoSocialButtonSignsIn() {
        LoginViewController login = openSocialLogin().get();
        login.findViewById(R.id.btn_facebook).performClick();
        login.findViewById(R.id.twitter_login_button).performClick();
        googleSignIn(login);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Global.signupJson.has("login_type"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aNewFacebookAccountSignsUpThenLogsIn() throws Exception {
        ActivityController<LoginViewController> login = openSocialLogin();
        LoginManager.setTestAccount("fb-1", "Face Book", "fb@example.com");
        login.get().findViewById(R.id.btn_facebook).performClick();
        TestApp.waitUntil(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        assertEquals("facebook", Global.signupJson.getString("login_type"));
        SignupViewController signup = start(login.get(), SignupViewController.class);
        assertEquals("Face Book", ((EditText) signup.findViewById(R.id.txt_fullname)).getText().toString());
        assertEquals("fb@example.com", ((EditText) signup.findViewById(R.id.txt_email)).getText().toString());
        register(signup, "Face Book", "fb@example.com", "500000009");
        signedUp(signup, login);
        String user = Global.ReadFileFromAppCache(signup, "user_id");

        LoginViewController again = Robolectric.setupActivity(LoginViewController.class);
        again.findViewById(R.id.btn_facebook).performClick();
        TestApp.waitUntil(again::isFinishing);
        assertEquals(user, Global.ReadFileFromAppCache(again, "user_id"));
    }

    @Test
    public void newTwitterAndGoogleAccountsGoOnToSignUpWithTheirType() throws Exception {
        TwitterCore.setTestAccount(42, "tweeter");
        GoogleSignIn.setTestAccount("g-7", "Gee", "g@example.com");
        LoginViewController login = openSocialLogin().get();
        login.findViewById(R.id.twitter_login_button).performClick();
        TestApp.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("42", Global.signupJson.getString("reference_id"));
        assertEquals("tweeter", ((EditText) start(login, SignupViewController.class).findViewById(R.id.txt_fullname)).getText().toString());

        googleSignIn(login);
        TestApp.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("googleplus", Global.signupJson.getString("login_type"));
        assertEquals("g@example.com", ((EditText) start(login, SignupViewController.class).findViewById(R.id.txt_email)).getText().toString());
    }
}
