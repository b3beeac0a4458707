/*
 * Every field starts as an empty string, zero or an empty object, so a value that is never set
 * reads as empty rather than null. Only no_of_cars and trip_count are numbers.
 */
package com.zentavo.custom.array;

import org.json.JSONObject;

// One favourite car, with its JSON in obj.
public class favArray {
	public String listing_id = "", vendor_id = "", type_id = "", type_name = "", make_id = "", make_name = "";
	public String model_id = "", model_name = "", vehicle_year = "", vehicle_image = "", thumb_image = "";
	public String price_per_day = "", price_per_week = "", price_per_month = "", vehicle_rating = "";
	public String address = "", latitude = "", longitude = "", city_id = "", city_name = "";
	public String listing_status_code = "", listing_status = "", vendor_class = "", vendor_class_text = "";
	public int no_of_cars = 0, trip_count = 0;
	public JSONObject obj = new JSONObject();
}
