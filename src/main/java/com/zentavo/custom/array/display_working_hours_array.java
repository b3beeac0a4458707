package com.zentavo.custom.array;

import java.util.ArrayList;

// One shown working hours row: the joined day names and their time ranges.
public class display_working_hours_array {
	public String day_name = "";
	/**
	 * Each row gets its own list, so rows never share time ranges.
	 */
	public ArrayList<String> times = new ArrayList<String>();
}
