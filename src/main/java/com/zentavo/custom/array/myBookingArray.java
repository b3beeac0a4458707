package com.zentavo.custom.array;

import org.json.JSONObject;

// One booking of the user's booking list, with its JSON in obj.
public class myBookingArray {
	public String booking_id = "", booking_status = "", booking_status_code = "";
	/**
	 * trip_count and vehicle_rating are text here, not ints as in favArray.
	 */
	public String make_name = "", model_name = "", vehicle_year = "", color_name = "", trip_count = "", vehicle_rating = "";
	public String formatted_delivery_start_date = "", formatted_delivery_end_date = "", formatted_booking_id = "";
	public String rent_per_day = "", rent_key = "", thumb_image = "", vendor_class = "", vendor_class_text = "";
	public JSONObject obj = new JSONObject();
}
