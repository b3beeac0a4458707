/*
 * Builds one list row per car from filterDataArray items, mixing the item's own fields with values
 * read from its obj. The constructor fixes the price field, the distance field and the period
 * label once. Lease listings use a monthly label and monthly mileage; other listings choose by
 * Global.days(). getView reuses rows through a ViewHolder tag, blanks every text and hides the
 * actual-price block, then binds in two phases. A failure in the main phase logs and returns the
 * row early. The later mileage and bottom-spacing steps may each fail on their own.
 */
package com.zentavo.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.custom.Global;
import com.zentavo.custom.RoundedCornersTransform;
import com.zentavo.custom.array.filterDataArray;
import com.zentavo.custom.views.AutofitTextViewWithFont;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class CarsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Kept as passed and indexed directly by getCount and getView.
     */
    private ArrayList<filterDataArray> data;
    private Transformation transformation;

    /**
     * Name of the obj field that overrides the item's price_per_day. It is set only for non-lease
     * listings and left as initialized for lease listings.
     */
    private String key = "";
    private String distance_key = "";
    private String per_day = "";
    private String km = "";

    public CarsAdapter(Context mContext, ArrayList<filterDataArray> data) {
        this.mContext = mContext;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;

        // Lease listings show a per-month label and the monthly mileage field, whatever
        // Global.days() returns.
        if(Global.is_lease_able_listing){
            this.per_day = Global.keyValue(this.mContext, "per_month");
            distance_key =  "monthly_mileage_distance";
        }else{

            this.per_day = Global.keyValue(this.mContext, "per_day");

            // Same ranges for price and distance. For example, 3 days reads price_per_day and
            // distance_per_day, and 12 days reads the weekly pair. 30 or more, and also zero or
            // fewer, read the monthly pair.
            if(Global.days() > 0 && Global.days() < 7){
                this.key = "price_per_day";
                distance_key = "distance_per_day";
            }else if (Global.days() >= 7 && Global.days() < 30 ) {
                this.key = "price_per_week";
                distance_key =  "distance_per_week";
            }else{
                this.key = "price_per_month";
                distance_key =  "distance_per_month";
            }
        }

        int radius = Global.dpToPx(11);
        int margin = Global.dpToPx(0);
        transformation = new RoundedCornersTransform(radius, margin);
        // The label is read through Global.mController rather than mContext. The leading space
        // separates it from the number it is appended to in getView.
        km = " "+Global.keyValue(Global.mController,"kilometer");
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared outside the try because the second binding phase after it reuses the holder.
        ViewHolder holder;

        try {

            // New rows are inflated and their child views cached; recycled rows take the cached
            // holder from their tag.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.row_car, null);

                holder.txt_car_model = (AutofitTextViewWithFont) convertView.findViewById(R.id.txt_car_model);
                holder.txt_car_year = (TextView) convertView.findViewById(R.id.txt_car_year);
                holder.txt_km_status = (TextView) convertView.findViewById(R.id.txt_km_status);
                holder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
                holder.txt_price_per = (TextView) convertView.findViewById(R.id.txt_price_per);
                holder.img_car = (ImageView) convertView.findViewById(R.id.img_car);
                holder.img_vendor_class = (ImageView) convertView.findViewById(R.id.img_vendor_class);

                holder.layout_actual_price = (RelativeLayout) convertView.findViewById(R.id.layout_actual_price);
                holder.layout_bottom_spacing = (RelativeLayout) convertView.findViewById(R.id.layout_bottom_spacing);
                holder.txt_actual_price = (TextView) convertView.findViewById(R.id.txt_actual_price);
                holder.txt_rate_count = (TextView) convertView.findViewById(R.id.txt_rate_count);
                holder.txt_milage = (TextView) convertView.findViewById(R.id.txt_milage);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each text is blanked because the steps below may leave a field unset, and a recycled
            // row would otherwise show the previous car's values.
            holder.txt_car_model.setText("");
            holder.txt_car_year.setText("");
            holder.txt_km_status.setText("");
            holder.txt_price.setText("");
            holder.txt_price_per.setText("");
            holder.txt_actual_price.setText("");
            holder.txt_rate_count.setText("");
            holder.txt_milage.setText("");

            // Hidden on every bind and made visible again only for a nonzero actual price, so a
            // recycled row never keeps the block open.
            holder.layout_actual_price.setVisibility(View.GONE);

            Global.SetView(mContext, holder.txt_car_model, true);
            Global.SetView(mContext, holder.txt_car_year, true);
            Global.SetView(mContext, holder.txt_km_status, false);
            Global.SetView(mContext, holder.txt_price, true);
            Global.SetView(mContext, holder.txt_price_per, false);
            Global.SetView(mContext, holder.txt_actual_price, false);
            Global.SetView(mContext, holder.txt_rate_count, false);
            Global.SetView(mContext, holder.txt_milage, false);

            holder.txt_car_model.setMinTextSize(Global.minTextSize);
            holder.txt_car_model.setMaxTextSize(Global.maxTextSize);

            holder.txt_car_model.setText(data.get(position).make_name+" "+data.get(position).model_name);
            holder.txt_car_year.setText(data.get(position).vehicle_year+ " - " + data.get(position).obj.optString("color_name"));

            // Zero or a negative distance leaves the km status empty.
            if (data.get(position).distance_in_float > 0) {
                holder.txt_km_status.setText(Global.bigDecimalConvert("" + data.get(position).distance_in_float, 0));
            }

            // The item's price_per_day is the fallback. It is kept when the obj read for key
            // fails.
            String price = data.get(position).price_per_day;

            Global.ShowLog("price = " + price);

            try {

                price = data.get(position).obj.getString(this.key);

            } catch (Exception e) {
            }


            // Only non-lease listings have an actual price. If the int read fails, actual stays 0,
            // the block stays hidden, and "0" is written into its hidden text. A value of 250
            // shows the block with 250.
            if (!Global.is_lease_able_listing) {
                int actual = 0;
                try {
                    actual = data.get(position).obj.getInt("actual_price_per_day");
                    if (actual != 0) {
                        holder.layout_actual_price.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
                Global.SetHeaderText("" + actual, "", holder.txt_actual_price);
            }

            // The price is followed by a line break and the currency label, both passed to
            // SetHeaderText.
            Global.SetHeaderText(price+ "\n", Global.keyValue(mContext, "sar"), holder.txt_price);
            holder.txt_price_per.setText(this.per_day);

            // The image view is tagged with the URL it loads, and the image is cropped to 110 by
            // 129 dp with the shared rounded-corner transformation.
            holder.img_car.setTag(data.get(position).thumb_image);

            Picasso.with(mContext)
                    .load(data.get(position).thumb_image)
                    .transform(transformation)
                    .resize(Global.dpToPx(110), Global.dpToPx(129))
                    .centerCrop()
                    .into(holder.img_car);

            // The badge and the txt_price_per background are cleared for rows of other classes,
            // so neither carries over from a recycled row.
            holder.img_vendor_class.setImageBitmap(null);
            // A failure here, for example a null vendor_class, goes to the catch below. That skips
            // the rating, mileage and spacing steps for this row.
            String vendorClass = data.get(position).vendor_class.toLowerCase();
            if (vendorClass.equalsIgnoreCase("a")) {
                holder.img_vendor_class.setImageResource(R.drawable.img_class_a);
                holder.txt_price_per.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_view_class_a));
            }else if (vendorClass.equalsIgnoreCase("b")) {
                holder.img_vendor_class.setImageResource(R.drawable.img_class_b);
                holder.txt_price_per.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_view_class_b));
            }else {
                holder.txt_price_per.setBackground(null);
            }

            try {
                // If formatting the rating with one as the second argument throws, the raw rating
                // string is shown instead.
                holder.txt_rate_count.setText(Global.bigDecimalConvert(data.get(position).vehicle_rating.toString(), 1));
            } catch (Exception e) {
                holder.txt_rate_count.setText(data.get(position).vehicle_rating);
            }

        } catch (Exception e) {
            Global.ShowLog("adapter-error = " + e.getMessage());
            // Early return: the mileage and spacing steps below run only when the main binding
            // finished.
            return convertView;
        }


        try {

            // A failed read leaves the mileage blank, as reset above.
            String distance = Global.bigDecimalConvert(data.get(position).obj.getString(distance_key), 0);

            holder.txt_milage.setText(distance + km);

        } catch (Exception e) {}

        try {
            // "0" hides the spacer and any other value shows it. If the read fails, the row keeps
            // whatever visibility its recycled view had.
            if(data.get(position).obj.getString("is_last_item").equalsIgnoreCase("0"))
                holder.layout_bottom_spacing.setVisibility(View.GONE);
            else
                holder.layout_bottom_spacing.setVisibility(View.VISIBLE);
        }catch (Exception e){}


        return convertView;
    }

    /**
     * Caches one row's child views so that findViewById runs only when the row is first inflated.
     */
    class ViewHolder {
        private AutofitTextViewWithFont txt_car_model;
        private TextView txt_car_year;
        private TextView txt_km_status;
        private TextView txt_price;
        private TextView txt_price_per;
        private ImageView img_car;
        private ImageView img_vendor_class;
        private RelativeLayout layout_actual_price;
        private TextView txt_actual_price;
        private TextView txt_rate_count;
        private TextView txt_milage;
        private RelativeLayout layout_bottom_spacing;
    }

}
