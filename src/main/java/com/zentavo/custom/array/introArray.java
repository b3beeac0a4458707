package com.zentavo.custom.array;

import org.json.JSONObject;

// One intro page: top and bottom image (a resource id or a path) and its text.
public class introArray {
	public String image_path = "", image_path_Bottom = "", description = "";
	/**
	 * Each flag picks imageID over image_path for its own image.
	 */
	public boolean isImageID = false, isImageID_Bottom = false;
	public int imageID = 0, imageID_Bottom = 0;
	public JSONObject obj = new JSONObject();
}
