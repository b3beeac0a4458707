/*
 * Each field starts as an empty string, zero or an empty JSON array, so a value that is never set
 * reads as empty rather than null.
 */
package com.zentavo.custom.array;

import org.json.JSONArray;
import org.json.JSONObject;

// One car listing of the search result, with its JSON in obj.
public class filterDataArray {
	public String listing_id = "", vendor_id = "", type_id = "", type_name = "", make_id = "", make_name = "";
	public String model_id = "", model_name = "", vehicle_year = "", vehicle_image = "", thumb_image = "";
	public String price_per_day = "", price_per_week = "", price_per_month = "", vehicle_rating = "";
	public String address = "", latitude = "", longitude = "", city_id = "", city_name = "";
	public String listing_status_code = "", listing_status = "", distance = "", vendor_class = "", vendor_class_text = "";
	/**
	 * A numeric field held separately from the distance string.
	 */
	public float distance_in_float = 0;
	public int trip_count = 0, no_of_cars = 0;
	/**
	 * The raw features array, kept unparsed.
	 */
	public JSONArray vehicle_features = new JSONArray();
	public JSONObject obj = new JSONObject();
}
