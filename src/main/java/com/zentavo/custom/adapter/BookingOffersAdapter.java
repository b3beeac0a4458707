/*
 * Builds one list row per booking offer and sends taps on a row's accept button back to the
 * MyBookingOfferFragment passed in. Every row field is read from the item's obj. The constructor
 * reads the translated labels once and picks which distance field to show from Global.days().
 * getView reuses rows through a ViewHolder kept as the view's tag, blanks each text, then refills
 * it. Most fields are read in their own try block, so a failed read leaves only that field empty;
 * a failure on offer_price or vendor_class ends the rest of the row's binding through the outer
 * catch.
 */
package com.zentavo.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.custom.Global;
import com.zentavo.custom.RoundedCornersTransform;
import com.zentavo.custom.array.BookingOffersArray;
import com.zentavo.fragments.MyBookingOfferFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class BookingOffersAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Kept as passed. getCount and getView index it directly, so it must not shrink between a
     * count and the following getView calls.
     */
    private ArrayList<BookingOffersArray> data;
    private MyBookingOfferFragment mController;
    private Transformation transformation;
    /**
     * Uppercased period label, read once here and written into every row's txt_price_per.
     */
    private String price_per_day = "";
    private String accept = "";
    /**
     * Name of the obj field shown as mileage. It is fixed at construction, so a later change in
     * Global.days() is not seen until a new adapter is made.
     */
    private String distance_key = "";

    public BookingOffersAdapter(Context mContext, ArrayList<BookingOffersArray> data, MyBookingOfferFragment mController) {
        this.mContext = mContext;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.mController = mController;

        this.price_per_day = Global.keyValue(this.mContext, "per_day").toUpperCase();
        this.accept = Global.keyValue(this.mContext, "accept").toUpperCase();


        // All thumbnails share this one transformation: 11 dp corner radius and no margin.
        int radius = Global.dpToPx(11);
        int margin = Global.dpToPx(0);

        transformation = new RoundedCornersTransform(radius, margin);




        // Splits the booking length into three ranges. 1 to 6 days reads distance_per_day, 7 to 29
        // reads distance_per_week, and 30 or more reads distance_per_month. Zero or a negative
        // count also falls to the month case. For example, 10 days selects distance_per_week.
        if (Global.days() > 0 && Global.days() < 7) {
            distance_key =  "distance_per_day";
        }else if (Global.days() >= 7 && Global.days()  < 30 ) {
            distance_key =  "distance_per_week";
        }else{
            distance_key =  "distance_per_month";
        }

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself, boxed, rather than the BookingOffersArray item. getItemId
        // likewise uses the position as the id.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Any uncaught failure below is logged, and the row is returned in whatever state it
        // reached. If convertView was null and inflation failed, that is null.
        try {

            ViewHolder holder;

            // A null convertView means a new row, whose looked-up child views are cached in a
            // ViewHolder. A recycled row gets its holder back from the tag.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.row_booking_offers, null);

                holder.txt_car_model = (TextView) convertView.findViewById(R.id.txt_car_model);
                holder.txt_car_year = (TextView) convertView.findViewById(R.id.txt_car_year);
                holder.txt_milage = (TextView) convertView.findViewById(R.id.txt_milage);
                holder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
                holder.txt_price_per = (TextView) convertView.findViewById(R.id.txt_price_per);
                holder.txt_actual_price = (TextView) convertView.findViewById(R.id.txt_actual_price);
                holder.img_car = (ImageView) convertView.findViewById(R.id.img_car);
                holder.img_vendor_class = (ImageView) convertView.findViewById(R.id.img_vendor_class);
                holder.txt_rate_count = (TextView) convertView.findViewById(R.id.txt_rate_count);
                holder.btn_accept_offer = (Button) convertView.findViewById(R.id.btn_accept_offer);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows still show the previous offer's texts, so each one is blanked before
            // the per-field reads that may leave it unset.
            holder.txt_car_model.setText("");
            holder.txt_car_year.setText("");
            holder.txt_milage.setText("");
            holder.txt_price.setText("");
            holder.txt_price_per.setText("");
            holder.txt_actual_price.setText("");
            holder.txt_rate_count.setText("");

            Global.SetView(mContext, holder.txt_car_model, true);
            Global.SetView(mContext, holder.txt_car_year, true);
            Global.SetView(mContext, holder.txt_milage, false);
            Global.SetView(mContext, holder.txt_price, true);
            Global.SetView(mContext, holder.txt_price_per, false);
            Global.SetView(mContext, holder.txt_actual_price, false);
            Global.SetView(mContext, holder.txt_rate_count, false);

            holder.btn_accept_offer.setText(this.accept);

            holder.txt_price_per.setText(this.price_per_day);

            // The button is hidden on every bind here. The text and listener set on it still take
            // effect only if it is shown.
            holder.btn_accept_offer.setVisibility(View.GONE);

            // Not guarded by its own try: a failed offer_price read skips every step after it,
            // including the image and the listener.
            Global.SetHeaderText(data.get(position).obj.getString("offer_price")+"\n",Global.keyValue(mContext, "sar"),holder.txt_price);

            try{
                holder.txt_actual_price.setText(data.get(position).obj.getString("actual_price_per_day"));
            }catch (Exception e){}

            try{
                holder.txt_car_model.setText(data.get(position).obj.getString("make_name") + " " + data.get(position).obj.getString("model_name"));
            }catch (Exception e){}


            try{
                holder.txt_car_year.setText(data.get(position).obj.getString("vehicle_year") + " - " + data.get(position).obj.getString("color_name"));
            }catch (Exception e){}

            try{
                holder.txt_milage.setText(Global.bigDecimalConvert(data.get(position).obj.getString(distance_key), 0));
            }catch (Exception e){}

            try {
                String thumb_image = data.get(position).obj.getString("thumb_image");
                Global.ShowLog("thumb_image = "+thumb_image);
                // The image view is tagged with the URL it is loading for this position.
                holder.img_car.setTag(thumb_image);

                   Picasso.with(mContext)
                            .load(thumb_image)
                            .transform(transformation)
                            .resize(Global.dpToPx(100), Global.dpToPx(80))
                            .centerCrop()
                            .into(holder.img_car);
            }catch (Exception e){
                // No thumbnail: the recycled row's photo and any load still on its way are dropped.
                Picasso.with(mContext).cancelRequest(holder.img_car);
                holder.img_car.setImageDrawable(null);
            }

            try{
                // Rating is formatted with one as the second argument. If formatting throws, the
                // raw string is shown instead. If reading the field fails again there, the outer
                // catch takes over.
                holder.txt_rate_count.setText(Global.bigDecimalConvert(data.get(position).obj.getString("vehicle_rating").toString(),1));
            }catch (Exception e){
                holder.txt_rate_count.setText(data.get(position).obj.getString("vehicle_rating"));
            }

            // The badge is cleared first because rows whose class is neither "a" nor "b" would
            // otherwise keep a recycled row's badge; such rows get the layout's gray price_per
            // background back.
            holder.img_vendor_class.setImageBitmap(null);
            // Read outside any inner try, so a failed vendor_class read leaves the badge empty and
            // skips the listener below.
            String vendorClass = data.get(position).obj.getString("vendor_class").toLowerCase();
            if (vendorClass.equalsIgnoreCase("a")) {
                holder.img_vendor_class.setImageResource(R.drawable.img_class_a);
                holder.txt_price_per.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_view_class_a));
            }else if (vendorClass.equalsIgnoreCase("b")) {
                holder.img_vendor_class.setImageResource(R.drawable.img_class_b);
                holder.txt_price_per.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_view_class_b));
            }else {
                holder.txt_price_per.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
            }

            // The position is stored on the button as a string, so one listener can find the row
            // at click time. Because every bind rewrites the tag, a recycled button reports its
            // newest position.
            holder.btn_accept_offer.setTag(position+"");

            holder.btn_accept_offer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.HideKeyBoard(mContext, v);
                    // Reads the tag set at bind time back into the index into data that
                    // accept_offer expects.
                    int position = Integer.parseInt(v.getTag().toString());
                    mController.accept_offer(position);
                }
            });

        } catch (Exception e) {
            Global.ShowLog("adapter-error = "+e.getMessage());
        }

        return convertView;
    }

    /**
     * Caches one row's child views so they are looked up only when the row is first inflated.
     */
    class ViewHolder {
        private TextView txt_car_model;
        private TextView txt_car_year;
        private TextView txt_milage;
        private TextView txt_price;
        private TextView txt_price_per;
        private TextView txt_actual_price;
        private ImageView img_car;
        private ImageView img_vendor_class;
        private TextView txt_rate_count;
        private Button btn_accept_offer;
    }

}
