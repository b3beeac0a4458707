package com.zentavo.custom.array;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentavo.custom.views.AutofitTextViewWithFont;

import org.json.JSONObject;

// One car type button of the map screen; its views are kept once it is drawn.
public class mapCarTypesArray {
	public String type_id = "", type_title = "", app_type_image = "", app_hover_image = "";
	public JSONObject obj = new JSONObject();
	/**
	 * The views are null until the button is drawn. obj keeps the type's full JSON.
	 */
	public ImageView img_logo = null;
	public AutofitTextViewWithFont txt_car_type = null;
	public RelativeLayout main_layout = null;
}
