/*
 * Drives the login, verification, password reset, sign-up and social sign-in flows end to end
 * under Robolectric. A BackendServer is started before each test and stopped after it. The tests
 * move between screens by taking the intent an activity started and building the next activity
 * from it, so screens open in the order the app opens them. Replies come back from a worker thread
 * posted to the main looper, so checks on alerts and finishing go through TestApp.waitUntil rather
 * than reading state at once. Codes the server issues are read from the app cache, which the
 * screens share through Global.
 */
package com.zentavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private BackendServer server;
    private ActivityController<IntroViewController> intro;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        // Global.signupJson is static and outlives a test. Resetting it lets the social test
        // assert that no login_type was set.
        Global.signupJson = new JSONObject();
        // Clears any social account a previous test set, so a social button finds no account
        // unless the test sets one.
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
        LanguageSelectionViewController language = TestApp.chooseEnglish();
        // setup() takes each activity through create, start and resume, as a real launch would.
        intro = Robolectric.buildActivity(IntroViewController.class, shadowOf(language).getNextStartedActivity()).setup();
        intro.get().findViewById(R.id.btn_login).performClick();
        return Robolectric.buildActivity(LoginViewController.class, shadowOf(intro.get()).getNextStartedActivity()).setup();
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // getNextStartedActivity also removes the intent, so each started intent can be consumed
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails the test when the next screen is of another type than expected.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void login(LoginViewController login, String phone, String password) {
        type(login, R.id.txt_phone, phone);
        type(login, R.id.txt_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    // The alert shown once the reply has come (the loader, a ProgressDialog, shows while waiting).
    private static AlertDialog alert() {
        // ProgressDialog is itself an AlertDialog, so the latest alert may be the loader. The wait
        // accepts only a shown alert that is not a ProgressDialog.
        TestApp.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String alertAfterReply() {
        AlertDialog alert = alert();
        // Dismissed first, so a later alert() call cannot take this one again: once closed it
        // fails the isShowing check.
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    // A dialog button's click reaches its listener through the main looper.
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestApp.waitUntil(() -> !dialog.isShowing());
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static JSONObject profile(Activity a) throws Exception {
        return new JSONObject(Global.ReadFileFromAppCache(a, "profile_data"));
    }

    // After a login the intro goes on to the menu, which opens verification for an unverified number.
    private SlideMenuViewController backToMenu() {
        // Pausing and resuming replays the intro coming back to the front once the login screen
        // has closed.
        intro.pause().resume();
        TestApp.waitUntil(intro.get()::isFinishing);
        return start(intro.get(), SlideMenuViewController.class);
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPasswordThenOpensTheMenu() throws Exception {
        LoginViewController login = openLogin().get();
        // Before any choice, the login form shows country code 966.
        assertEquals("966", text(login, R.id.lbl_country_code));
        login(login, "", "secret1");
        // Empty fields give a toast naming the field, with no request sent.
        assertEquals(login.getString(R.string.phone) + " " + login.getString(R.string.required), ShadowToast.getTextOfLatestToast());
        login(login, "500000001", "");
        assertEquals(login.getString(R.string.password) + " " + login.getString(R.string.required), ShadowToast.getTextOfLatestToast());
        // No dialog was ever shown, not even the loader, so neither empty-field case reached the
        // server.
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong password brings an alert, and the login screen stays open.
        login(login, "500000001", "wrong");
        assertEquals(login.getString(R.string.invalid_login), alertAfterReply());
        assertFalse(login.isFinishing());

        login(login, "500000001", "secret1");
        TestApp.waitUntil(login::isFinishing);
        // The user id and profile cached on login come from the server's reply for this number.
        assertEquals("1", Global.ReadFileFromAppCache(login, "user_id"));
        assertEquals("Sara Ahmed", profile(login).getString("profile_name"));
        // The menu starts nothing after this login, unlike 500000002 in the next test, which opens
        // verification.
        assertNull(shadowOf(backToMenu()).getNextStartedActivity());
    }

    @Test
    public void anUnverifiedNumberIsVerifiedWithTheRightCodeAfterAWrongOneAndAResend() throws Exception {
        LoginViewController login = openLogin().get();
        login(login, "500000002", "secret2");
        TestApp.waitUntil(login::isFinishing);
        VerifyUserViewController verify = start(backToMenu(), VerifyUserViewController.class);
        assertTrue(text(verify, R.id.lbl_verify_description).contains("500000002"));
        // The issued code is read from the cache so that a surely different one can be typed: 1111
        // if the code is 0000, otherwise 0000.
        String first = Global.ReadFileFromAppCache(verify, "verification_code");
        String wrong = verify.getString(R.string.invalid_code);
        assertEquals(wrong, verifyCode(verify, first.equals("0000") ? "1111" : "0000"));

        // A resend may issue the same code or a new one. Only when the code changed must the first
        // one now fail.
        verify.findViewById(R.id.btn_resend_code).performClick();
        assertEquals(verify.getString(R.string.code_sent), alertAfterReply());
        String resent = Global.ReadFileFromAppCache(verify, "verification_code");
        if (!resent.equals(first)) {
            assertEquals(wrong, verifyCode(verify, first));
        }
        type(verify, R.id.txt_code, resent);
        verify.findViewById(R.id.btn_verify).performClick();
        TestApp.waitUntil(verify::isFinishing);
        // Verification sets number_verified to 1 in the cached profile.
        assertEquals("1", profile(verify).getString("number_verified"));
    }

    private static String verifyCode(VerifyUserViewController verify, String code) {
        type(verify, R.id.txt_code, code);
        verify.findViewById(R.id.btn_verify).performClick();
        return alertAfterReply();
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsInWhileTheOldDoesNot() throws Exception {
        LoginViewController login = openLogin().get();
        type(login, R.id.txt_phone, "500000001");
        login.findViewById(R.id.btn_reset_password).performClick();
        // Uses peek rather than get, so the intent is left for start() to consume.
        TestApp.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        UpdateForgotPassword update = start(login, UpdateForgotPassword.class);
        // The temporary code from the reset request is cached under forgotJson.
        String code = new JSONObject(Global.ReadFileFromAppCache(update, "forgotJson")).getString("temporary_code");

        type(update, R.id.txt_new_password, "newsecret");
        type(update, R.id.txt_code, code.equals("0000") ? "1111" : "0000");
        update.findViewById(R.id.btn_done).performClick();
        assertEquals(update.getString(R.string.invalid_temporary_code), alertAfterReply());
        type(update, R.id.txt_code, code);
        update.findViewById(R.id.btn_done).performClick();
        // The success alert must be confirmed before the update screen finishes.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(update.isFinishing());

        // The login screen is still open beneath: the old password is now refused and the new one
        // accepted.
        login(login, "500000001", "secret1");
        assertEquals(login.getString(R.string.invalid_login), alertAfterReply());
        login(login, "500000001", "newsecret");
        TestApp.waitUntil(login::isFinishing);
        assertEquals("1", Global.ReadFileFromAppCache(login, "user_id"));
    }

    /**
     * Uses the fixed password pass123 and presses register once with the fields as given.
     */
    private static void register(SignupViewController signup, String name, String email, String phone) {
        type(signup, R.id.txt_fullname, name);
        type(signup, R.id.txt_email, email);
        type(signup, R.id.txt_phone, phone);
        type(signup, R.id.txt_password, "pass123");
        signup.findViewById(R.id.btn_register).performClick();
    }

    // Signed up, the user is logged in: back on the login screen, it closes.
    private static void signedUp(SignupViewController signup, ActivityController<LoginViewController> login) {
        TestApp.waitUntil(signup::isFinishing);
        login.pause().resume();
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void signUpThroughTheCountryListAndTermsMakesAUserWhoCanLogIn() throws Exception {
        ActivityController<LoginViewController> login = openLogin();
        login.get().findViewById(R.id.btn_create_account).performClick();
        ActivityController<SignupViewController> form = Robolectric.buildActivity(SignupViewController.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        SignupViewController signup = form.get();
        signup.findViewById(R.id.layout_country_code_click).performClick();
        CountryCodesViewController codes = start(signup, CountryCodesViewController.class);
        // Row 2 of the country list has phone code 20. Tapping it closes the list.
        shadowOf((ListView) codes.findViewById(R.id.list_country_codes)).performItemClick(2);
        assertTrue(codes.isFinishing());
        // The form shows the picked code once it is resumed.
        form.pause().resume();
        assertEquals("20", text(signup, R.id.lbl_country_code));
        type(signup, R.id.txt_phone, "1000000001");
        type(signup, R.id.txt_password, "pass123");
        signup.findViewById(R.id.txt_terms_condition).performClick();
        // The terms link must load the server's static page in the in-app web view, and the server
        // must serve that page with status 200.
        String terms = server.url() + "static_pages/2-terms-and-conditions.html";
        WebView page = start(signup, WebviewViewController.class).findViewById(R.id.webview_browser);
        assertEquals(terms, shadowOf(page).getLastLoadedUrl());
        assertEquals(200, ((HttpURLConnection) new URL(terms).openConnection()).getResponseCode());
        // A phone link with no dialer app leaves the page that holds it in view.
        String privacy = server.url() + "static_pages/2-privacy-policy.html";
        // Follows a link from the terms page to the privacy page.
        page.getWebViewClient().shouldOverrideUrlLoading(page, privacy);
        shadowOf(page).pushEntryToHistory(terms); // the stand-in keeps no history of its own
        shadowOf(page).pushEntryToHistory(privacy);
        // From here on, starting an activity that no app handles fails, as a tel: link does when
        // no dialer is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.getWebViewClient().shouldOverrideUrlLoading(page, "tel:920000000");
        assertEquals(privacy, page.getUrl());
        // Back from the pages, the phone and password typed earlier are still in the form.
        form.pause().resume();
        assertEquals("1000000001 pass123", text(signup, R.id.txt_phone) + " " + text(signup, R.id.txt_password));

        register(signup, "", "new@example.com", "1000000001");
        assertEquals(signup.getString(R.string.name) + " " + signup.getString(R.string.required), ShadowToast.getTextOfLatestToast());
        // Each bad field gets its own toast: first a missing name, then an email with no domain
        // ending, then a 9-digit phone where the accepted number for code 20 has 10 digits.
        register(signup, "New User", "new@example", "1000000001");
        assertEquals(signup.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        register(signup, "New User", "new@example.com", "500000001");
        assertEquals(signup.getString(R.string.phone_number_must_be), ShadowToast.getTextOfLatestToast());

        register(signup, "New User", "new@example.com", "1000000001");
        signedUp(signup, login);
        // A new sign-up is unverified and has no profile photo.
        assertEquals("0", profile(signup).getString("number_verified"));
        assertEquals("", profile(signup).getString("profile_image"));

        // A fresh login screen, not opened from the intro, logs the new user in.
        LoginViewController again = Robolectric.setupActivity(LoginViewController.class);
        login(again, "1000000001", "pass123");
        TestApp.waitUntil(again::isFinishing);
        assertEquals("New User", profile(again).getString("profile_name"));
    }

    @Test
    public void signUpWithACameraPhotoUploadsIt() throws Exception {
        // Permissions are granted up front, so tapping the photo goes straight to the camera or
        // gallery choice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginViewController login = openLogin().get();
        login.findViewById(R.id.btn_create_account).performClick();
        SignupViewController signup = start(login, SignupViewController.class);
        signup.findViewById(R.id.user_img).performClick();
        // The positive button of the photo choice opens the camera.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent camera = shadowOf(signup).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes an 800×600 JPEG at the path the camera intent named, where the camera would have
        // saved its photo.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(signup).receiveResult(camera, Activity.RESULT_OK, null);
        // Waits until the latest dialog has closed before registering.
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        register(signup, "Photo User", "photo@example.com", "500000009");
        TestApp.waitUntil(signup::isFinishing);
        String image = profile(signup).getString("profile_image");
        // The uploaded photo gets a server address under images/users/, and that address must be
        // served with status 200.
        assertTrue(image, image.startsWith(server.url() + "images/users/"));
        assertEquals(200, ((HttpURLConnection) new URL(image).openConnection()).getResponseCode());
    }

    @Test
    public void aDeniedPhotoPermissionIsNotAskedAgainAndAnEmptyGalleryPickKeepsTheForm() {
        LoginViewController login = openLogin().get();
        login.findViewById(R.id.btn_create_account).performClick();
        SignupViewController signup = start(login, SignupViewController.class);
        signup.findViewById(R.id.user_img).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(signup).getLastRequestedPermission();
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // First every permission is denied, then two of three are granted. Neither result asks
        // again or opens a dialog, and the recorded request stays the first one.
        signup.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{denied, denied, denied});
        signup.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{granted, granted, denied});
        assertSame(asked, shadowOf(signup).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        signup.findViewById(R.id.user_img).performClick();
        // The negative button of the photo choice opens the gallery.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // A picked item that the media store holds no row for.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(signup).receiveResult(shadowOf(signup).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A pick with no media row leaves the form open.
        assertFalse(signup.isFinishing());
    }

    private static void googleSignIn(LoginViewController login) {
        login.findViewById(R.id.btn_google).performClick();
        // Answers the sign-in screen's intent with an empty OK result.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    }

    @Test
    public void aNewFacebookAccountSignsUpThenLogsIn() throws Exception {
        ActivityController<LoginViewController> login = openLogin();
        // With a Facebook account set, the button leads to sign-up with that account's name and
        // email filled in and login_type set to facebook.
        LoginManager.setTestAccount("fb-1", "Face Book", "fb@example.com");
        login.get().findViewById(R.id.btn_facebook).performClick();
        TestApp.waitUntil(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        assertEquals("facebook", Global.signupJson.getString("login_type"));
        SignupViewController signup = start(login.get(), SignupViewController.class);
        assertEquals("Face Book", text(signup, R.id.txt_fullname));
        assertEquals("fb@example.com", text(signup, R.id.txt_email));
        register(signup, "Face Book", "fb@example.com", "500000009");
        signedUp(signup, login);
        String user = Global.ReadFileFromAppCache(signup, "user_id");

        LoginViewController again = Robolectric.setupActivity(LoginViewController.class);
        // The second press finds the account already signed up, so it logs straight in as the same
        // user.
        again.findViewById(R.id.btn_facebook).performClick();
        TestApp.waitUntil(again::isFinishing);
        assertEquals(user, Global.ReadFileFromAppCache(again, "user_id"));
    }

    @Test
    public void socialButtonsSignInOnlyWithAnAccountAndNewOnesGoOnToSignUp() throws Exception {
        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = "com.twitter.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitterApp);
        LoginViewController login = openLogin().get();
        // With the Twitter app installed, the Twitter button must show.
        assertEquals(View.VISIBLE, login.findViewById(R.id.twitter_login_button).getVisibility());
        login.findViewById(R.id.btn_facebook).performClick();
        login.findViewById(R.id.twitter_login_button).performClick();
        googleSignIn(login);
        // Lets a second of main-looper time pass so any posted work runs. With no accounts set,
        // none of the three buttons may open anything or set login_type.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Global.signupJson.has("login_type"));

        TwitterCore.setTestAccount(42, "tweeter");
        login.findViewById(R.id.twitter_login_button).performClick();
        TestApp.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // reference_id holds the account's id, here 42 for Twitter and g-7 for Google.
        assertEquals("twitter 42", Global.signupJson.getString("login_type") + " " + Global.signupJson.getString("reference_id"));
        assertEquals("tweeter", text(start(login, SignupViewController.class), R.id.txt_fullname));

        GoogleSignIn.setTestAccount("g-7", "Gee", "g@example.com");
        googleSignIn(login);
        TestApp.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("googleplus g-7", Global.signupJson.getString("login_type") + " " + Global.signupJson.getString("reference_id"));
        assertEquals("g@example.com", text(start(login, SignupViewController.class), R.id.txt_email));
    }
}
