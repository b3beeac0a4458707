package com.zentavo.custom.array;

import org.json.JSONObject;

// One country of the country code list, with its JSON in obj.
public class countryCodesArray {
	public String country_code = "", country_id = "", country_image = "", country_name = "";
	/**
	 * phone_no_length is text, so parse it before comparing lengths.
	 */
	public String phone_code = "", phone_no_length = "", phone_no_placeholder = "";
	public JSONObject obj = new JSONObject();
}
