package com.zentavo.custom.array;

import java.util.ArrayList;

// The cars found at one map location (same latitude/longitude strings).
public class filterArrayGroups {
	/**
	 * count is its own field and does not follow cars.size() by itself.
	 */
	public int count = 0;
	public ArrayList<filterDataArray> cars = new ArrayList<filterDataArray>();
	/**
	 * Places are matched as strings, so "24.7" and "24.70" count as different places.
	 */
	public String lati = "", longi = "";
}
