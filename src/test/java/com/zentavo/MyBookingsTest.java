/*
 * Signs in through the language screen, intro and login, then drives the My rentals screens of the
 * slide menu against a local backend. The tests cover the upcoming and history tabs with
 * pull-to-refresh, a booking's detail with its photos, invoice, vendor contact and car-received
 * step, rating and cancelling, accepting an offer, and the feedback prompt the home map raises for
 * a finished booking. Each test logs in with one of two phone numbers, and logIn keeps the menu's
 * controller and activity in fields for the helpers. The helpers find started intents by class or
 * action and read views from whatever fragment fills content_frame.
 */
package com.zentavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zentavo.custom.Global;
import com.zentavo.fragments.CancelJobFragment;
import com.zentavo.fragments.CarDetailFragment;
import com.zentavo.fragments.MyBookingDetailFragment;
import com.zentavo.fragments.MyBookingFragment;
import com.zentavo.fragments.MyBookingOfferFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyBookingsTest {
    private BackendServer server;
    /**
     * Kept so a test can pause and resume the menu around another activity; it and activity stay
     * null until logIn runs.
     */
    private ActivityController<SlideMenuViewController> menu;
    private SlideMenuViewController activity;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The launcher in English, the intro's login button, the user's login, then the menu the intro goes on to. */
    private void logIn(String phone, String password) {
        LanguageSelectionViewController language = TestApp.chooseEnglish();
        ActivityController<IntroViewController> intro = Robolectric.buildActivity(IntroViewController.class,
                shadowOf(language).getNextStartedActivity()).setup();
        intro.get().findViewById(R.id.btn_login).performClick();
        // Clicking the intro's login button only records the intent, and start builds the login
        // screen from it.
        LoginViewController login = start(intro.get(), LoginViewController.class);
        ((EditText) login.findViewById(R.id.txt_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes once the server accepts the credentials; the test waits for
        // that before going on.
        TestApp.waitUntil(login::isFinishing);
        // Pausing and resuming the intro replays its return to the front after login, after which
        // it finishes and starts the menu.
        intro.pause().resume();
        TestApp.waitUntil(intro.get()::isFinishing);
        // The menu is built from the intent the intro started, so it opens with that intent's
        // extras.
        menu = Robolectric.buildActivity(SlideMenuViewController.class, shadowOf(intro.get()).getNextStartedActivity()).setup();
        activity = menu.get();
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // The activity is built from the intent that from started for that class and is taken
        // through setup, so the screen a test gets is the one the app launched.
        return Robolectric.buildActivity(type, started(from, type.getName())).setup().get();
    }

    /** The next intent the activity started for the class or action (the home screen may start others meanwhile). */
    private static Intent started(Activity from, String classOrAction) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // && binds tighter than ||, so the component is checked only when the action does not
            // match, and a null component is never dereferenced.
            if (classOrAction.equals(next.getAction()) || next.getComponent() != null && classOrAction.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("not started: " + classOrAction);
    }

    private Fragment content() {
        // A click only queues its fragment transaction; running it here means the fragment found
        // is the one just shown.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private <T extends View> T view(int id) {
        // Needs a fragment with a view in content_frame; otherwise getView() returns null and the
        // lookup throws.
        return content().getView().findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static View menuRow(int index) {
        // Row 0 is the search row and row 1 is My rentals, read from the static menu layout.
        return ((ViewGroup) SlideMenuViewController.layout_menu_items.getChildAt(index)).findViewById(R.id.txt);
    }

    private ListView openMyBookings() {
        menuRow(1).performClick();
        assertTrue(content() instanceof MyBookingFragment);
        // Waits for a non-empty list, so this helper suits only a user with bookings;
        // noBookingsShowsTheMessage opens the screen by hand.
        TestApp.waitUntil(() -> Global.my_bookings.size() > 0);
        return view(R.id.list_my_order);
    }

    /** Opens a scheduled booking from My bookings and waits for its detail from the server. */
    private void openDetail(String bookingId) {
        ListView list = openMyBookings();
        int position = 0;
        // Positions in selected_my_bookings are taken as list positions; an id that is not there
        // runs past the end and throws IndexOutOfBoundsException.
        while (!Global.selected_my_bookings.get(position).booking_id.equals(bookingId)) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        assertTrue(content() instanceof MyBookingDetailFragment);
        // The detail arrives after a separate request, so the wait needs both the images in the
        // JSON and a status on screen.
        TestApp.waitUntil(() -> Global.selected_booking_json.has("vehicle_images") && text(view(R.id.lbl_status)).length() > 0);
    }

    private static String rowText(View row, int id) {
        return text(row.findViewById(id));
    }

    /** The heading, in the capitals it is shown in, fits its one line. */
    private static void assertHeadingFits() {
        TextView heading = SlideMenuViewController.txt_heading;
        // The line count is read only after layout has run, so the layout reflects the current
        // text.
        TestApp.waitUntil(() -> !heading.isLayoutRequested());
        assertEquals(1, heading.getLayout().getLineCount());
    }

    private static AlertDialog alert() {
        // ProgressDialog is an AlertDialog too, so the wait skips a loading spinner and returns
        // only a dialog that is showing.
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void swipeDown(View v) {
        long t = SystemClock.uptimeMillis();
        // The drag goes from y 10 to y 500 at x 100 in two moves 50 ms apart, a pull long enough
        // to start a refresh.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myBookingsShowTabsRefreshAndOpenADetail() throws Exception {
        logIn("500000001", "secret1");
        ListView list = openMyBookings();
        assertEquals(Global.keyValue(activity, "my_rentals"), text(SlideMenuViewController.txt_heading));
        assertHeadingFits();
        // This user has five upcoming bookings, 1006 first and confirmed, and one cancelled
        // booking in history.
        assertEquals(5, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("1006", rowText(first, R.id.txt_booking_number));
        assertEquals("Confirmed", rowText(first, R.id.txt_status));

        view(R.id.btn_history).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cancelled", rowText(list.getAdapter().getView(0, null, list), R.id.txt_status));

        Object before = list.getAdapter();
        swipeDown(view(R.id.refresh));
        // The adapter is replaced on reload, so a new adapter object means the refresh has
        // finished; the history tab stays selected through it.
        TestApp.waitUntil(() -> list.getAdapter() != before && list.getAdapter().getCount() == 1);
        assertTrue(Global.isHistorySelected);
        // A pull while offline sends nothing and stops the spinner, so a pull back online reloads.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network reads as offline; the saved info is put back before the next pull.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        swipeDown(view(R.id.refresh));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        swipeDown(view(R.id.refresh));
        TestApp.waitUntil(() -> list.getAdapter().getCount() == 1);

        shadowOf(list).performItemClick(0);
        assertTrue(content() instanceof MyBookingDetailFragment);
        TestApp.waitUntil(() -> Global.selected_booking_json.has("vehicle_images"));
        assertEquals("Cancelled", text(view(R.id.lbl_status)));
        assertEquals("Cancelled", text(view(R.id.lbl_booking_message)));
        // The heading shows "Booking # " followed by the id from the loaded detail JSON.
        assertEquals("Booking # " + Global.selected_booking_json.getString("booking_id"), text(SlideMenuViewController.txt_heading));
        assertHeadingFits();
    }

    @Test
    public void noBookingsShowsTheMessage() {
        logIn("500000002", "secret2");
        menuRow(1).performClick();
        assertTrue(content() instanceof MyBookingFragment);
        // With no bookings the screen shows the no_data_found message in a dialog and leaves the
        // list empty.
        assertEquals(Global.keyValue(activity, "no_data_found"), shadowOf(alert()).getMessage().toString());
        assertEquals(0, ((ListView) view(R.id.list_my_order)).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailShowsTheBookingContactsTheVendorAndReceivesTheCar() throws Exception {
        logIn("500000001", "secret1");
        openDetail("1003");
        int photos = Global.selected_booking_json.getJSONArray("vehicle_images").length();
        assertTrue(photos > 0);
        // The detail shows one page indicator for each photo in vehicle_images.
        assertEquals(photos, ((ViewGroup) view(R.id.layout_page_ind)).getChildCount());
        assertEquals("Car delivered", text(view(R.id.lbl_status)));
        ViewGroup invoice = view(R.id.layout_summery_items);
        // The invoice's last row is expected to be the total payable.
        View last = invoice.getChildAt(invoice.getChildCount() - 1);
        assertEquals(Global.keyValue(activity, "total_payable"), rowText(last, R.id.txt_key));
        String phone = Global.selected_booking_json.getString("vendor_office_phone_number");
        assertEquals(phone, text(view(R.id.txt_vendor_office_phone_number)));
        assertEquals(Global.selected_booking_json.getString("vendor_profile_name"), text(view(R.id.txt_vendor_profile_name)));
        // The extra mileage line joins the extra_mileage_cost text, the price from the detail JSON
        // and the sar_per_km text, with single spaces.
        assertEquals(Global.keyValue(activity, "extra_mileage_cost") + " " + Global.selected_booking_json.getString("extra_mileage_price") + " "
                + Global.keyValue(activity, "sar_per_km"), text(view(R.id.txt_extra_included)));
        // The vendor's name and phone stay beside the call and SMS buttons.
        View callSms = (View) view(R.id.btn_call).getParent();
        // Positions are only known after layout, so the test waits for the button group to get a
        // width.
        TestApp.waitUntil(() -> callSms.getWidth() > 0);
        assertTrue(view(R.id.txt_vendor_profile_name).getRight() <= callSms.getLeft());
        assertTrue(view(R.id.txt_vendor_office_phone_number).getRight() <= callSms.getLeft());

        view(R.id.btn_call).performClick();
        // Call and SMS start dial and sendto intents on the vendor phone, and directions open a
        // maps URL with the booking's coordinates.
        assertEquals("tel:" + phone, started(activity, Intent.ACTION_DIAL).getDataString());
        view(R.id.btn_sms).performClick();
        assertEquals("smsto:" + phone, started(activity, Intent.ACTION_SENDTO).getDataString());
        view(R.id.lbl_get_direction).performClick();
        assertEquals("http://maps.google.com/maps?daddr=21.55,39.17", started(activity, Intent.ACTION_VIEW).getDataString());

        ViewGroup buttons = view(R.id.layout_buttons);
        TextView received = buttons.getChildAt(0).findViewById(R.id.btn);
        assertEquals(Global.keyValue(activity, "car_received"), text(received));
        received.performClick();
        // The menu is paused while the banner is in front and resumed after it closes, as when a
        // real activity covers it; the detail then reloads to show "Car received" with no buttons
        // left.
        menu.pause();
        FullScreenBannerViewController banner = start(activity, FullScreenBannerViewController.class);
        // The banner's close button shows the confirm text in capitals.
        assertEquals(Global.keyValue(activity, "confirm").toUpperCase(), text(banner.findViewById(R.id.btn_close)));
        banner.findViewById(R.id.btn_close).performClick();
        TestApp.waitUntil(banner::isFinishing);
        menu.resume();
        TestApp.waitUntil(() -> text(view(R.id.lbl_status)).equals("Car received"));
        assertEquals(0, ((ViewGroup) view(R.id.layout_buttons)).getChildCount());
    }

    @Test
    public void ratingNeedsStarsAndCancellingUsesAReason() {
        logIn("500000001", "secret1");
        openDetail("1004");
        assertEquals(View.VISIBLE, view(R.id.layout_review).getVisibility());
        view(R.id.btn_submit_feedback).performClick();
        // Submitting with no stars shows a toast naming the car rating as required.
        assertEquals(Global.keyValue(activity, "car_rating") + " " + Global.keyValue(activity, "required"), ShadowToast.getTextOfLatestToast());
        ((RatingBar) view(R.id.rating_car)).setRating(5);
        ((RatingBar) view(R.id.rating_host)).setRating(4);
        ((RatingBar) view(R.id.rating_service)).setRating(4);
        ((EditText) view(R.id.txt_write_comments)).setText("Clean car");
        view(R.id.btn_submit_feedback).performClick();
        AlertDialog storePrompt = alert();
        assertEquals(Global.keyValue(activity, "app_store_ratting_title"), shadowOf(storePrompt).getMessage().toString());
        // After a rating, the store prompt's neutral button leads back to the bookings list.
        storePrompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestApp.waitUntil(() -> content() instanceof MyBookingFragment);
        TestApp.waitUntil(() -> Global.my_bookings.size() > 0);
        ListView list = view(R.id.list_my_order);
        // Booking 1004 has moved to history: upcoming goes from five to four and history from one
        // to two, with 1004 completed at position 1.
        assertEquals(4, list.getAdapter().getCount());
        view(R.id.btn_history).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1004", rowText(list.getAdapter().getView(1, null, list), R.id.txt_booking_number));
        assertEquals("Completed", rowText(list.getAdapter().getView(1, null, list), R.id.txt_status));

        openDetail("1002");
        // The header's right button is visible for booking 1002 and opens the cancellation screen.
        assertEquals(View.VISIBLE, SlideMenuViewController.btn_right_text.getVisibility());
        SlideMenuViewController.btn_right_text.performClick();
        assertTrue(content() instanceof CancelJobFragment);
        ListView reasons = view(R.id.list_reasons);
        assertEquals(4, reasons.getAdapter().getCount());
        view(R.id.btn_cancel_booking).performClick();
        // Cancelling without a chosen reason only shows a dialog asking for one.
        assertEquals(Global.keyValue(activity, "select_cancellation_reason"), shadowOf(alert()).getMessage().toString());
        shadowOf(reasons).performItemClick(1);
        view(R.id.btn_cancel_booking).performClick();
        // With the reason at index 1 chosen, cancelling returns to the detail as Cancelled and
        // hides the header button.
        TestApp.waitUntil(() -> content() instanceof MyBookingDetailFragment && text(view(R.id.lbl_status)).equals("Cancelled"));
        assertEquals(View.INVISIBLE, SlideMenuViewController.btn_right_text.getVisibility());
    }

    @Test
    public void acceptingAnOfferConfirmsTheBooking() throws Exception {
        logIn("500000001", "secret1");
        openDetail("1001");
        ViewGroup buttons = view(R.id.layout_buttons);
        TextView offersButton = buttons.getChildAt(0).findViewById(R.id.btn);
        assertEquals(Global.keyValue(activity, "view_offers"), text(offersButton));
        offersButton.performClick();
        assertTrue(content() instanceof MyBookingOfferFragment);
        ListView offers = view(R.id.list_offers);
        assertEquals(2, offers.getAdapter().getCount());
        // The first offer's listing and price are read before any click so they can be matched on
        // the car detail and the confirmed booking.
        String listingId = Global.booking_offers.get(0).listing_id, price = Global.booking_offers.get(0).offer_price;
        assertTrue(rowText(offers.getAdapter().getView(0, null, offers), R.id.txt_price).startsWith(price));
        // A row recycled for an offer without a thumbnail drops the earlier offer's photo.
        View row = offers.getAdapter().getView(0, null, offers);
        ImageView photo = row.findViewById(R.id.img_car);
        // The photo loads after the row is made, so the test waits for a drawable before recycling
        // the row.
        TestApp.waitUntil(() -> photo.getDrawable() != null);
        Global.booking_offers.get(1).obj.remove("thumb_image");
        // The row is passed as convertView, so the adapter fills the same ImageView for offer 1,
        // whose JSON no longer has a thumb_image.
        offers.getAdapter().getView(1, row, offers);
        assertNull(photo.getDrawable());

        shadowOf(offers).performItemClick(0);
        assertTrue(content() instanceof CarDetailFragment);
        TestApp.waitUntil(() -> Global.selected_car_json.has("listing_id") && view(R.id.btn_add).isShown());
        // A car opened from an offer hides the trip dates and shows the offer's price.
        assertEquals(View.GONE, view(R.id.layout_trip_dates).getVisibility());
        assertTrue(text(view(R.id.txt_price)).startsWith(price));
        ((CheckBox) view(R.id.check_terms)).setChecked(true);
        view(R.id.btn_add).performClick();
        TestApp.waitUntil(() -> content() instanceof MyBookingDetailFragment && text(view(R.id.lbl_status)).equals("Confirmed"));
        assertEquals(listingId, Global.selected_booking_json.getString("listing_id"));
        // Accepting the offer confirms the booking for that listing and leaves no action buttons.
        assertEquals(0, ((ViewGroup) view(R.id.layout_buttons)).getChildCount());
    }

    /** Once the home map asks for the position, the device reports one in Jeddah; the map then searches around it. */
    private void locate() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        TestApp.waitUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5433);
        fix.setLongitude(39.1728);
        shadowOf(locations).simulateLocation(fix);
    }

    @Test
    public void homeScreenAsksForFeedbackOnceForAFinishedBooking() {
        // Granted before logIn so the map on the menu can ask for position updates without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn("500000001", "secret1");
        locate();
        // peek leaves the intent in the queue, so start can still take it below.
        TestApp.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        MyBookingFeedbackActivity feedback = start(activity, MyBookingFeedbackActivity.class);
        TestApp.waitUntil(() -> text(feedback.findViewById(R.id.txt_car_model)).length() > 0);
        // The feedback screen names booking 1004 at the end of its status text.
        assertTrue(text(feedback.findViewById(R.id.txt_status)).endsWith(" 1004"));

        feedback.findViewById(R.id.btn_submit_feedback).performClick();
        assertEquals(Global.keyValue(feedback, "car_rating") + " " + Global.keyValue(feedback, "required"), ShadowToast.getTextOfLatestToast());
        ((RatingBar) feedback.findViewById(R.id.rating_car)).setRating(3);
        ((RatingBar) feedback.findViewById(R.id.rating_host)).setRating(3);
        ((RatingBar) feedback.findViewById(R.id.rating_service)).setRating(3);
        feedback.findViewById(R.id.btn_submit_feedback).performClick();
        // Three stars for each rating is enough to submit, after which the feedback screen
        // finishes.
        TestApp.waitUntil(feedback::isFinishing);

        // Searching again checks the bookings again: nothing is left to rate.
        Global.filter_items_maps = null;
        menuRow(0).performClick();
        // Called for its side effect of running the pending transaction, so the map is attached
        // before locate looks for its listener.
        content();
        locate();
        TestApp.waitUntil(() -> Global.filter_items_maps != null && Global.filter_items_maps.size() > 0);
        assertEquals("0", Global.ReadFileFromAppCache(activity, "check_booking"));
        // After the rating, check_booking reads "0" and no further feedback screen is started.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
