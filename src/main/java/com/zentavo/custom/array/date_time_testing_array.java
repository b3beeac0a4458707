package com.zentavo.custom.array;

import java.util.ArrayList;

import org.json.JSONObject;

// The working hours of one weekday: its name, position in Global.days and time ranges.
public class date_time_testing_array {
	public String day_name = "", formatted_day_name = "";
	public int day_id = 0;
	/**
	 * Each day gets its own list, so time ranges are never shared between days.
	 */
	public ArrayList<String> times = new ArrayList<String>();
	public JSONObject obj = new JSONObject();
}
