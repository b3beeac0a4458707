package com.zentavo.custom.array;

import org.json.JSONObject;

// One vendor offer for a booking, with the offer JSON in obj.
public class BookingOffersArray {
	/**
	 * Fields start as empty strings, so unset values never read as null.
	 */
	public String booking_id = "", vendor_id = "", listing_id = "", vender_name = "", offer_price = "";
	public JSONObject obj = new JSONObject();
}
