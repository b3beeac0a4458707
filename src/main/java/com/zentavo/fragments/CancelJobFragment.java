/*
 * Builds the cancel screen in a single pass of onCreateView. First it resets the shared header
 * views held in SlideMenuViewController's static fields and records the current screen in Global.
 * Then it fills Global.reasons and a single-choice list from the cached JSON in the same loop, so
 * a checked row position indexes straight into Global.reasons. The confirm button reads that
 * position and the booking id from Global.selected_booking_json. The reply returns on the main
 * thread through mCallback, which stores the envelope in WebService.message and
 * WebService.response.
 */
package com.zentavo.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.SlideMenuViewController;
import com.zentavo.custom.Global;
import com.zentavo.custom.WebService;
import com.zentavo.custom.array.reasonArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the cached cancellation reasons of the selected booking and sends cancel_booking with the
 * picked one; on success it goes back to the booking detail, which fetches the booking again.
 */
public class CancelJobFragment extends Fragment {
    private ListView list_reasons;
    private WebService mWebService;
    /**
     * Built once per view and shared by every confirm press, so each reply is handled the same
     * way.
     */
    private WebService.myCallback mCallback;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Global.ReleaseMemoryOnDestory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cancel_job, container, false);

        // Records in shared Global state which screen is current and that back handling is on,
        // under the tag cancel_job.
        Global.controllerName = "CancelJobFragment";
        Global.isBackFunctionally = true;
        Global.device_back_tag = "cancel_job";

        // These header views are static and shared by every screen, so this one sets each of them.
        // Any view not set here would keep the previous screen's state.
        SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "cancel_booking"));
        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
        SlideMenuViewController.header_line.setVisibility(View.VISIBLE);
        // Locked closed, so the side menu cannot be swiped open over this screen.
        SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The right-hand text container stays visible while its text and the right button are
        // invisible, so they keep their space without showing.
        SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
        SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_left.setImageResource(R.drawable.back);
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back takes the same fragment back step that a successful cancel takes.
                Global.FragmentBackButtonClick(getActivity());
            }
        });
        // Removes any extra right-hand buttons left by the previous screen.
        SlideMenuViewController.layout_right_buttons.removeAllViews();
        SlideMenuViewController.layout_right_buttons.setVisibility(View.GONE);

        TextView lbl_cancellation_reason = (TextView) rootView.findViewById(R.id.lbl_cancellation_reason);
        list_reasons = (ListView) rootView.findViewById(R.id.list_reasons);
        final Button btn_cancel_booking = (Button) rootView.findViewById(R.id.btn_cancel_booking);

        Global.SetView(getActivity(), lbl_cancellation_reason, true);
        Global.SetView(getActivity(), btn_cancel_booking, true);
        lbl_cancellation_reason.setText(Global.keyValue(getActivity(), "cancellation_reason"));
        btn_cancel_booking.setText(Global.keyValue(getActivity(), "confirm").toUpperCase());

        // The reasons come from the get_my_bookings reply, cached in the language of that request.
        Global.reasons = new ArrayList<reasonArray>();
        // Filled in step with Global.reasons, so list row i shows reasons.get(i).reason.
        ArrayList<String> titles = new ArrayList<String>();
        try {
            // If reading or parsing fails, the empty catch ends the loop quietly, and the list
            // keeps the rows read so far, possibly none.
            JSONArray jsonArray = new JSONArray(Global.ReadFileFromAppCache(getActivity(), "cancellation_reasons"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                reasonArray feed = new reasonArray();
                feed.reason_id = obj.getString("reason_id");
                feed.reason = obj.getString("reason");
                Global.reasons.add(feed);
                titles.add(feed.reason);
            }
        } catch (Exception e) {
        }
        // Single-choice mode lets getCheckedItemPosition report the picked row. It returns
        // INVALID_POSITION until a row is tapped.
        list_reasons.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list_reasons.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, titles));

        mCallback = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String result) {
                try {
                    // The reply must carry both message and response. A body that is not JSON, or
                    // lacks either key, throws into the empty catch and nothing is shown.
                    JSONObject rootObj = new JSONObject(result);
                    WebService.message = rootObj.getString("message");
                    WebService.response = rootObj.getString("response");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        Global.FragmentBackButtonClick(getActivity());
                    } else {
                        // On failure the server's message is used as a localisation key for the
                        // alert text.
                        Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
                    }
                } catch (Exception e) {
                }
            }
        };

        btn_cancel_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), btn_cancel_booking);
                // The checked row index is also the index into Global.reasons, because both lists
                // were filled in one loop.
                int position = list_reasons.getCheckedItemPosition();
                if (position == ListView.INVALID_POSITION) {
                    Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "select_cancellation_reason"));
                    return;
                }
                try {
                    // Each press builds the request anew. If selected_booking_json has no
                    // booking_id, getString throws and nothing is sent.
                    JSONObject mJsonObj = new JSONObject();
                    mJsonObj.put("action", "cancel_booking");
                    mJsonObj.put("language_id", Global.language_id);
                    mJsonObj.put("default_language_id", Global.default_language_id);
                    mJsonObj.put("user_id", Global.ReadFileFromAppCache(getActivity(), "user_id"));
                    mJsonObj.put("booking_id", Global.selected_booking_json.getString("booking_id"));
                    mJsonObj.put("reason_id", Global.reasons.get(position).reason_id);
                    // Not a pull-to-refresh and with no progress bar, so the non-cancelable loader
                    // dialog shows until the reply arrives.
                    mWebService = new WebService(getActivity(), mJsonObj.toString(), mCallback, false, null, true, true);
                } catch (Exception e) {
                }
            }
        });

        return rootView;
    }
}
