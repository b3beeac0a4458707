/*
 * Robolectric tests that drive the app's screens against a local backend that is started before
 * each test and stopped after it. The screens covered are the favourites list and car detail,
 * profile editing with a camera photo, the profile checks and a camera permission refusal, and a
 * password change. Each test first runs loggedIn, which grants permissions, picks English, passes
 * the intro, logs in through the menu's login row and returns the resumed menu controller. The
 * tests share state through Global's static fields and the app cache files, read with the small
 * view helpers at the end.
 */
package com.zentavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.fragments.CarDetailFragment;
import com.zentavo.fragments.ResetPasswordFragment;
import com.zentavo.fragments.SettingsFragment;
import com.zentavo.fragments.SummeryFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesProfileTest {
    private BackendServer server;
    /**
     * Captured when the test instance is built, so tearDown can put back the default zone that the
     * favourites test replaces.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this, the shifted zone would stay in place for later tests in the same JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void favouritesListTheMarkedCarsAndOpenTheirDetailForANormalBooking() throws Exception {
        // The device clock reads about 10:00, so the default trip lies in the cars' working hours (08:00-22:00).
        int offset = 10 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset is wrapped into -12..+14 hours. At 23:00 UTC it is 10-23 = -13, which becomes
        // +11, so the local time is 10:00 the next day. At 20:00 UTC it is -10, which is kept.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset)));
        // This account's favourites on the backend hold exactly one car, listing 2, as the next
        // assertions check.
        SlideMenuViewController menu = loggedIn("500000001", "secret1").get();
        // Menu row 3 opens the favourites screen that holds list_my_fav.
        menuRow(menu, 3);
        ListView list = menu.findViewById(R.id.list_my_fav);
        // The list loads asynchronously, so the adapter is only set once the fetch has returned.
        TestApp.waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Global.fav holds the parsed rows in the same order the list shows them.
        assertEquals("2", Global.fav.get(0).listing_id);
        assertEquals("Hyundai Elantra", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_car_model)).getText().toString());

        // Tapping it opens its detail; its favourite switch is on and turns it off.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Fragment commits are deferred; running them now attaches the detail fragment before its
        // view is read.
        menu.getFragmentManager().executePendingTransactions();
        // The switch's tag only turns "on" once the detail has loaded the car's favourite state.
        TestApp.waitUntil(() -> "on".equals(Global.detail_fragment.getView().findViewById(R.id.btn_fav).getTag()));
        assertEquals("2", Global.selected_car_json.optString("listing_id"));
        // Kept so the wait below can tell when toggling has swapped in a new detail fragment
        // instance.
        CarDetailFragment first = Global.detail_fragment;
        first.getView().findViewById(R.id.btn_fav).performClick();
        // Both the new instance and a non-null view are required, because the replacement's view
        // may not exist yet when the instance changes.
        TestApp.waitUntil(() -> Global.detail_fragment != first && Global.detail_fragment.getView() != null
                && "off".equals(Global.detail_fragment.getView().findViewById(R.id.btn_fav).getTag()));
        // The book button goes on to the booking summary, not to the offer path.
        Global.detail_fragment.getView().findViewById(R.id.btn_add).performClick();
        menu.getFragmentManager().executePendingTransactions();
        assertTrue(menu.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SummeryFragment);

        // No favourite left: the list is empty under the code's message.
        menuRow(menu, 3);
        ListView empty = menu.findViewById(R.id.list_my_fav);
        TestApp.waitUntil(() -> empty.getAdapter() != null);
        assertEquals(0, empty.getAdapter().getCount());
        // alertMessage returns the newest visible alert text, which for an empty list is the
        // no_data_found string.
        assertEquals(menu.getString(R.string.no_data_found), alertMessage());

        // The user marks listing 1 on another device; pulling the list down reloads it.
        boolean[] marked = {false};
        // Adds listing 1 through a direct backend call, outside the screen, so the list only
        // learns of it on a reload.
        new WebService(menu, "{\"action\":\"add_to_favorites\",\"user_id\":\"1\",\"listing_id\":\"1\",\"vendor_id\":\"1\"}",
                response -> marked[0] = true, false, null, true, false);
        // The callback runs when the response arrives, so the wait ends only after the backend has
        // stored the favourite.
        TestApp.waitUntil(() -> marked[0]);
        SwipeRefreshLayout refresh = menu.findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        // A synthetic downward drag: each pair is an action and a y coordinate at x=100, going
        // from 10 to 600, long enough to start the SwipeRefreshLayout reload.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        // The same list view is reused, so its adapter count reflects the reloaded data.
        TestApp.waitUntil(() -> empty.getAdapter().getCount() == 1);
        assertEquals("1", Global.fav.get(0).listing_id);

        // A reload whose row lacks a key: the list shows what Global.fav holds, which taps index.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", x -> {
            // The only row carries listing_id alone, without the other fields a normal favourites
            // row has.
            byte[] body = "{\"response\":\"success\",\"message\":\"data_found\",\"data\":[{\"listing_id\":\"1\"}]}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        bad.start();
        // domain_path is static, so every later WebService request from this point goes to the
        // stub server.
        WebService.domain_path = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        TestApp.waitUntil(() -> Global.fav.isEmpty());
        // A delay of 0 stops the stub at once, without waiting for open exchanges.
        bad.stop(0);
        assertEquals(0, empty.getAdapter().getCount());
    }

    @Test
    public void theProfileShowsEditsAndSavesWithANewCameraPhoto() throws Exception {
        ActivityController<SlideMenuViewController> menu = loggedIn("500000001", "secret1");
        // A profile not cached yet is fetched with get_user_profile.
        Global.StoreFileToAppCache(menu.get(), "", "profile_data");
        menuRow(menu.get(), 2);
        EditText name = menu.get().findViewById(R.id.et_user_name);
        // The wait ends once the fetched profile has filled the name field.
        TestApp.waitUntil(() -> name.getText().toString().equals("Sara Ahmed"));
        assertEquals("sara@example.com", text(menu.get(), R.id.et_user_email));
        assertEquals("500000001", text(menu.get(), R.id.et_user_number));
        assertEquals("966", text(menu.get(), R.id.lbl_country_code));
        assertEquals("15 March 1990", text(menu.get(), R.id.btn_dob));
        // The saved gender is what the update sends unless the user picks another.
        assertEquals("female", menu.get().findViewById(R.id.btn_gender).getTag());
        assertTrue(menu.get().findViewById(R.id.user_img).getTag().toString().startsWith("http"));
        assertTrue(menu.get().findViewById(R.id.img_driving_license_front_img).getTag().toString().startsWith("http"));

        name.setText("Sara Ali");
        menu.get().findViewById(R.id.btn_dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May and the tag becomes 20/05/1991.
        picker.updateDate(1991, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> !picker.isShowing());
        assertEquals("20/05/1991", menu.get().findViewById(R.id.btn_dob).getTag());

        // Country code: the picker screen stores the choice, the menu applies it on resume.
        menu.get().findViewById(R.id.layout_country_code_click).performClick();
        // Pausing mirrors the menu leaving the foreground, so the later resume is what applies the
        // stored country choice.
        menu.pause();
        // Builds the picker screen from the intent the menu just started.
        CountryCodesViewController codes = Robolectric.buildActivity(CountryCodesViewController.class, shadowOf(menu.get()).getNextStartedActivity()).setup().get();
        ListView rows = codes.findViewById(R.id.list_country_codes);
        // Row 1 is the entry that later shows as 971 and is saved as country_id 2.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertTrue(codes.isFinishing());
        menu.resume();
        assertEquals("971", text(menu.get(), R.id.lbl_country_code));

        // A photo from the camera: the camera app writes the picture where the intent says.
        menu.get().findViewById(R.id.img_edit_profile_image).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button picks the camera, as the intent action check below confirms.
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> !choose.isShowing());
        Intent camera = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT carries the file Uri the app chose for the photo, and it must sit under the
        // external files directory.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(shot.getPath().startsWith(menu.get().getExternalFilesDir(null).getPath()));
        // Does the camera app's part by writing a real 800x600 JPEG to that path, so the app has a
        // file it can decode.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // RESULT_OK is delivered with an empty data intent, so the app must read the photo from
        // the path it chose rather than from the result.
        shadowOf(menu.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The latest dialog is the loader shown while the photo is handled; it closes when
        // handling ends.
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        menu.get().findViewById(R.id.btn_done).performClick();
        // After saving, Done restarts the menu, so the started activity marks the end of the
        // update.
        TestApp.waitUntil(() -> shadowOf(menu.get()).peekNextStartedActivity() != null);
        Intent restart = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(SlideMenuViewController.class.getName(), restart.getComponent().getClassName());
        // profile_data in the cache now holds the profile as the update saved it.
        JSONObject saved = new JSONObject(Global.ReadFileFromAppCache(menu.get(), "profile_data"));
        assertEquals("2", saved.getString("country_id"));
        assertEquals("20/05/1991", saved.getString("date_of_birth"));
        // The uploaded image name carries the user id 1 prefix.
        assertTrue(saved.getString("profile_image").contains("1_profile_image_"));
        // A menu built from the restart intent reads the saved profile, so it shows the new name.
        SlideMenuViewController again = Robolectric.buildActivity(SlideMenuViewController.class, restart).setup().get();
        assertEquals("Sara Ali", text(again, R.id.txt_profile_name));
    }

    @Test
    public void theProfileChecksRefuseAnEmptyNameAndABadEmail() {
        SlideMenuViewController menu = loggedIn("500000001", "secret1").get();
        menuRow(menu, 2);
        EditText name = menu.findViewById(R.id.et_user_name), email = menu.findViewById(R.id.et_user_email);
        // Packed profile data would be written to this file, so its absence proves the checks
        // stopped the save.
        File info = new File(menu.getExternalFilesDir(null), menu.getString(R.string.app_name) + "/.profile_data/info.json");
        name.setText("");
        menu.findViewById(R.id.btn_done).performClick();
        // A failing field gets the cross icon and a passing one gets icon_tick; the second click
        // shows the name passing and the email failing.
        assertEquals(R.drawable.cross, icon(menu, R.id.icon_name));
        name.setText("Sara Ahmed");
        email.setText("sara");
        menu.findViewById(R.id.btn_done).performClick();
        assertEquals(R.drawable.icon_tick, icon(menu, R.id.icon_name));
        assertEquals(R.drawable.cross, icon(menu, R.id.icon_email));
        // Nothing was packed or sent.
        assertFalse(info.exists());

        // Permissions refused: the screen neither asks again nor goes on to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Recorded beforehand so that any new permission request or dialog after the results would
        // show up as a change.
        Object asked = shadowOf(menu).getLastRequestedPermission();
        Dialog shown = ShadowDialog.getLatestDialog();
        SettingsFragment settings = (SettingsFragment) menu.getFragmentManager().findFragmentById(R.id.content_frame);
        // Request code 2999 with a mixed result that denies only the camera, followed by a
        // camera-only denial; neither result may re-ask or open a dialog.
        settings.onRequestPermissionsResult(2999, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        settings.onRequestPermissionsResult(2999, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(asked, shadowOf(menu).getLastRequestedPermission());
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPasswordChangeNeedsTheOldPasswordAndThenOnlyTheNewOneLogsIn() {
        SlideMenuViewController menu = loggedIn("500000001", "secret1").get();
        menuRow(menu, 2);
        changePassword(menu, "wrong", "secret9");
        // The backend rejects the wrong old password with the invalid_old_password message.
        TestApp.waitUntil(() -> menu.getString(R.string.invalid_old_password).equals(alertMessage()));

        changePassword(menu, "secret1", "secret9");
        // A successful change restarts the menu.
        TestApp.waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(SlideMenuViewController.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        LoginViewController old = login("500000001", "secret1");
        // After the change, the old password gets the invalid_login alert.
        TestApp.waitUntil(() -> menu.getString(R.string.invalid_login).equals(alertMessage()));
        // A failed login leaves the login screen open; only a success finishes it.
        assertFalse(old.isFinishing());
        LoginViewController fresh = login("500000001", "secret9");
        TestApp.waitUntil(fresh::isFinishing);
    }

    // Settings → reset password (header button) → Done → back on settings → Update.
    private static void changePassword(SlideMenuViewController menu, String oldPassword, String newPassword) {
        // Waits until the settings screen has loaded the profile, so its fields are filled before
        // leaving it.
        TestApp.waitUntil(() -> ((EditText) menu.findViewById(R.id.et_user_name)).getText().length() > 0);
        // The header's right button is a static field on the menu activity and opens the reset
        // password fragment.
        SlideMenuViewController.btn_right_text.performClick();
        menu.getFragmentManager().executePendingTransactions();
        assertTrue(menu.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ResetPasswordFragment);
        ((EditText) menu.findViewById(R.id.txt_old_password)).setText(oldPassword);
        ((EditText) menu.findViewById(R.id.txt_new_password)).setText(newPassword);
        // btn_done exists on both fragments: this click on the reset screen returns to settings.
        menu.findViewById(R.id.btn_done).performClick();
        // Running the pending transaction before the second click makes findViewById return the
        // settings fragment's btn_done, so the click triggers Update.
        menu.getFragmentManager().executePendingTransactions();
        menu.findViewById(R.id.btn_done).performClick();
    }

    // Launcher (English) → intro → menu → login screen; returns the logged-in menu.
    private ActivityController<SlideMenuViewController> loggedIn(String phone, String password) {
        // All four permissions are granted up front, so no permission prompt interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LanguageSelectionViewController language = TestApp.chooseEnglish();
        IntroViewController intro = Robolectric.buildActivity(IntroViewController.class, shadowOf(language).getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.btn_get_started).performClick();
        TestApp.waitUntil(intro::isFinishing);
        // The menu is built from the intent the intro started, and its controller is returned so
        // callers can pause and resume it.
        ActivityController<SlideMenuViewController> menu = Robolectric.buildActivity(SlideMenuViewController.class, shadowOf(intro).getNextStartedActivity()).setup();
        // Menu row 4 starts the login screen, which is built next from the started intent.
        menuRow(menu.get(), 4);
        // The menu is paused while login runs, and resumed after it, so it can show the logged-in
        // state.
        menu.pause();
        LoginViewController login = Robolectric.buildActivity(LoginViewController.class, shadowOf(menu.get()).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.txt_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Login finishes its activity only on success, so this wait also asserts that the
        // credentials were accepted.
        TestApp.waitUntil(login::isFinishing);
        menu.resume();
        return menu;
    }

    /**
     * Opens a standalone login screen and returns before the reply arrives, so callers wait on an
     * alert or on isFinishing.
     */
    private static LoginViewController login(String phone, String password) {
        LoginViewController login = Robolectric.setupActivity(LoginViewController.class);
        ((EditText) login.findViewById(R.id.txt_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * index is the child position in layout_menu_items; the click goes to each row's txt view, and
     * pending transactions run so the new fragment is attached.
     */
    private static void menuRow(Activity menu, int index) {
        LinearLayout rows = menu.findViewById(R.id.layout_menu_items);
        rows.getChildAt(index).findViewById(R.id.txt).performClick();
        menu.getFragmentManager().executePendingTransactions();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        // getCreatedFromResId yields the drawable's resource id, so tests compare it with
        // R.drawable constants.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // The message of the latest alert shown (loaders have none).
    private static String alertMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest and skips dialogs that are not AlertDialogs, are hidden or
        // have no message, such as loaders; it returns null when none is left.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                CharSequence message = shadowOf((AlertDialog) shown.get(i)).getMessage();
                if (message != null && message.length() > 0) {
                    return message.toString();
                }
            }
        }
        return null;
    }
}
