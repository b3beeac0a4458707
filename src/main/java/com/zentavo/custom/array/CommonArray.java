package com.zentavo.custom.array;

// One key/value row of an invoice (Global.invoice), with the bold flag of each side.
public class CommonArray {
	public String key = "", value = "";
	/**
	 * Both flags default to false, so a row is plain unless they are set.
	 */
	public boolean isKeyBold = false, isValueBold = false;
}
