package com.zentavo.custom.array;

// One booking cancel reason.
public class reasonArray {
	/**
	 * reason_id is what cancel_booking sends. reason is the text shown in the list.
	 */
	public String reason_id = "", reason = "";
}
