/*
 * Binds a list of myBookingArray entries to booking rows, each showing the car's name, year and
 * color, price with its period label, thumbnail, rating, booking number, status, vendor-class
 * badge and distance. The constructor loads the labels once and builds the thumbnail transform
 * shared by all rows. getView recycles rows through a ViewHolder and resets them. It then decides
 * per row whether price and distance come from the lease fields or from the day-based rental
 * fields. The chosen distance key is kept in a field that the later distance step reads.
 */
package com.zentavo.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.custom.Global;
import com.zentavo.custom.RoundedCornersTransform;
import com.zentavo.custom.array.myBookingArray;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class MyBookingAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<myBookingArray> data;
    private Transformation transformation;

    /**
     * Labels fetched once; kilometer carries a leading space so it can be appended directly after
     * the distance number.
     */
    private String kilometer = "", sar = "", booking_number = "", booking_status = "";
    /**
     * Shared across rows, but both branches of the leaseable check set it in each getView before
     * the distance step reads it.
     */
    private String distance_key = "";

    public MyBookingAdapter(Context c, ArrayList<myBookingArray> data) {
        this.mContext = c;
        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        kilometer = " " + Global.keyValue(mContext, "kilometer");
        sar = Global.keyValue(mContext, "sar");
        booking_number = Global.keyValue(mContext, "booking_number");
        booking_status = Global.keyValue(mContext, "booking_status");

        int radius = Global.dpToPx(11);
        int margin = Global.dpToPx(0);
        transformation = new RoundedCornersTransform(radius, margin);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than the booking entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        try {
            // When there is no row to recycle, the layout is inflated and its views are looked up
            // once into a ViewHolder stored as the tag; recycled rows read it back.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row_my_booking, null);
                holder.layout_status = (LinearLayout) convertView.findViewById(R.id.layout_status);
                holder.layout_bottom_spacing = (RelativeLayout) convertView.findViewById(R.id.layout_bottom_spacing);
                holder.txt_car_model = (TextView) convertView.findViewById(R.id.txt_car_model);
                holder.txt_car_year = (TextView) convertView.findViewById(R.id.txt_car_year);
                holder.txt_milage = (TextView) convertView.findViewById(R.id.txt_milage);
                holder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
                holder.txt_price_per = (TextView) convertView.findViewById(R.id.txt_price_per);
                holder.img_car = (ImageView) convertView.findViewById(R.id.img_car);
                holder.img_vendor_class = (ImageView) convertView.findViewById(R.id.img_vendor_class);

                holder.lbl_booking_number = (TextView) convertView.findViewById(R.id.lbl_booking_number);
                holder.txt_booking_number = (TextView) convertView.findViewById(R.id.txt_booking_number);

                holder.txt_rate_count = (TextView) convertView.findViewById(R.id.txt_rate_count);
                holder.lbl_status = (TextView) convertView.findViewById(R.id.lbl_status);
                holder.txt_status = (TextView) convertView.findViewById(R.id.txt_status);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows carry the previous booking's values, so texts are cleared and the two
            // fixed labels rewritten on every bind. layout_status is forced visible for the same
            // reason.
            holder.txt_car_model.setText("");
            holder.txt_car_year.setText("");
            holder.txt_milage.setText("");
            holder.txt_price.setText("");
            holder.txt_price_per.setText("");
            holder.lbl_booking_number.setText(booking_number);
            holder.lbl_status.setText(booking_status);
            holder.txt_booking_number.setText("");
            holder.txt_rate_count.setText("");
            holder.txt_status.setText("");

            Global.SetView(mContext, holder.txt_car_model, true);
            Global.SetView(mContext, holder.txt_car_year, true);
            Global.SetView(mContext, holder.txt_milage, false);
            Global.SetView(mContext, holder.txt_price, true);
            Global.SetView(mContext, holder.txt_price_per, false);
            Global.SetView(mContext, holder.lbl_booking_number, false);
            Global.SetView(mContext, holder.txt_booking_number, true);
            Global.SetView(mContext, holder.txt_rate_count, false);
            Global.SetView(mContext, holder.lbl_status, false);
            Global.SetView(mContext, holder.txt_status, true);

            holder.layout_status.setVisibility(View.VISIBLE);

            holder.txt_car_model.setText(data.get(position).make_name + " " + data.get(position).model_name);
            holder.txt_car_year.setText(data.get(position).vehicle_year + " - " + data.get(position).color_name);

            // Leaseable bookings (is_listing_leaseable "1") show monthly_lease_price per month and
            // take mileage from monthly_mileage_distance. Others show rent_per_day with the
            // per_day label, and the distance key depends on Global.days(): 1 to 6 gives
            // distance_per_day, 7 to 29 distance_per_week, and anything else distance_per_month.
            // For example, 3 days gives distance_per_day. If reading is_listing_leaseable throws,
            // the outer catch returns before price and image are set.
            if (data.get(position).obj.getString("is_listing_leaseable").equalsIgnoreCase("1")) {
                distance_key = "monthly_mileage_distance";
                holder.txt_price_per.setText(Global.keyValue(mContext, "per_month"));
                Global.SetHeaderText(data.get(position).obj.getString("monthly_lease_price") + "\n", Global.keyValue(mContext, "sar"), holder.txt_price);
            } else {
                if (Global.days() > 0 && Global.days() < 7) {
                    distance_key = "distance_per_day";
                } else if (Global.days() >= 7 && Global.days() < 30) {
                    distance_key = "distance_per_week";
                } else {
                    distance_key = "distance_per_month";
                }
                holder.txt_price_per.setText(Global.keyValue(mContext, "per_day"));
                Global.SetHeaderText(data.get(position).rent_per_day + "\n", sar, holder.txt_price);
            }

            // The URL tag is set before Picasso loads the thumbnail, resized to 110 by 110 dp,
            // center-cropped and passed through the shared transform.
            holder.img_car.setTag(data.get(position).thumb_image);
            Picasso.with(mContext).load(data.get(position).thumb_image).transform(transformation)
                    .resize(Global.dpToPx(110), Global.dpToPx(110))
                    .centerCrop()
                    .into(holder.img_car);

            // The rating is converted with 1 as the second argument; on any exception the raw
            // rating is shown instead.
            try {
                holder.txt_rate_count.setText(Global.bigDecimalConvert(data.get(position).vehicle_rating.toString(), 1));
            } catch (Exception e) {
                holder.txt_rate_count.setText(data.get(position).vehicle_rating);
            }
            holder.txt_booking_number.setText(data.get(position).formatted_booking_id);
            holder.txt_status.setText(data.get(position).booking_status);

            // The badge is cleared first, so classes other than a and b show none, and their
            // price_per background is the layout's gray.
            holder.img_vendor_class.setImageBitmap(null);
            // A null vendor_class throws here, and the outer catch returns the row without its
            // distance or spacer state.
            String class_name = data.get(position).vendor_class.toLowerCase();
            if (class_name.equalsIgnoreCase("a")) {
                holder.img_vendor_class.setImageResource(R.drawable.img_class_a);
                holder.txt_price_per.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_view_class_a));
            } else if (class_name.equalsIgnoreCase("b")) {
                holder.img_vendor_class.setImageResource(R.drawable.img_class_b);
                holder.txt_price_per.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_view_class_b));
            } else {
                holder.txt_price_per.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
            }

            try {
                // A missing distance key is logged and leaves the mileage text blank from the
                // reset.
                String distance = data.get(position).obj.getString(distance_key);
                distance = Global.bigDecimalConvert(distance, 0);
                holder.txt_milage.setText(distance + kilometer);
            } catch (Exception e) {
                Global.ShowLog("distance_key-error = "+e.getMessage());
            }

        } catch (Exception e) {
            // This return skips the spacer step below. Because this catch cannot complete
            // normally, Java treats holder as definitely assigned after the try, which lets the
            // code below use it.
            Global.ShowLog("adapter-error = " + e.getMessage());
            return convertView;
        }

        try {
            // is_last_item "0" hides the bottom spacer and any other value shows it; a missing key
            // keeps the recycled row's previous visibility.
            if (data.get(position).obj.getString("is_last_item").equalsIgnoreCase("0")) {
                holder.layout_bottom_spacing.setVisibility(View.GONE);
            } else {
                holder.layout_bottom_spacing.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

        return convertView;
    }

    private String getKey(int days) {
        String key = "";
        if (days > 0 && days < 7) {
            key = "per_day";
        } else if (days >= 7 && days < 30) {
            key = "per_week";
        } else {
            key = "per_month";
        }
        return key;
    }

    /**
     * Holds the row's looked-up views so recycled rows skip the findViewById calls.
     */
    class ViewHolder {
        private TextView txt_car_model, txt_car_year, txt_price, txt_price_per, txt_milage, lbl_booking_number, txt_booking_number, lbl_status, txt_status, txt_rate_count;
        private ImageView img_car, img_vendor_class;
        private RelativeLayout layout_bottom_spacing;
        private LinearLayout layout_status;
    }
}
