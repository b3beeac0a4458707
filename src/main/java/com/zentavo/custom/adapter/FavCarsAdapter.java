/*
 * Binds a list of favArray entries to list rows, one row per entry, showing the car's name, year
 * and color, status, price with its period label, thumbnail, rating, vendor-class badge and
 * distance. The constructor does the per-adapter work once. It loads labels, builds the thumbnail
 * transform, picks the JSON price key from Global.days(), and finds the index into each leaseable
 * car's monthly fee list from the cached leasing months and Global.number_of_leasing_months.
 * getView recycles rows through a ViewHolder, resets them and fills them from the entry at the
 * position. Each construction also replaces the shared Global.leasing_month list.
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
import com.zentavo.custom.array.favArray;
import com.zentavo.custom.views.AutofitTextViewWithFont;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import org.json.JSONArray;

public class FavCarsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<favArray> data;
    private Transformation transformation;
    /**
     * Index into each row's monthly_lease_fee_structure array; stays 0 when the cache is
     * unreadable or no month count matches.
     */
    private int leaseing_index = 0;

    private String sar = "";
    private String key = "";
    /**
     * These keys are chosen once in the constructor, so a later change to Global.days() only takes
     * effect when a new adapter is built.
     */
    private String distance_key = "";
    private String per_day = "";
    private String km = "";

    public FavCarsAdapter(Context c, ArrayList<favArray> data) {
        this.mContext = c;
        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        km = " " + Global.keyValue(mContext, "kilometer");
        sar = Global.keyValue(mContext, "sar");

        // The radius is 11dp converted to pixels and the margin is zero; this one transform is
        // shared by every thumbnail load.
        int radius = Global.dpToPx(11);
        int margin = Global.dpToPx(0);
        transformation = new RoundedCornersTransform(radius, margin);

        // Price key by rental length: 1 to 6 days reads price_per_day, 7 to 29 reads
        // price_per_week, and 0, negative or 30 and above fall to price_per_month. For example,
        // days() of 10 gives price_per_week. The distance key is distance_per_month in every
        // branch.
        if (Global.days() > 0 && Global.days() < 7) {
            distance_key = "distance_per_month";
            key = "price_per_day";
        } else if (Global.days() >= 7 && Global.days() < 30) {
            distance_key = "distance_per_month";
            key = "price_per_week";
        } else {
            distance_key = "distance_per_month";
            key = "price_per_month";
        }

        // The shared list is replaced before reading, so a failed or empty cache read leaves it
        // empty instead of holding an earlier load. Each JSON element is stored in its string
        // form.
        Global.leasing_month = new ArrayList<>();
        try {
            String Json = Global.ReadFileFromAppCache(mContext, "leasing_months");
            JSONArray jsonArray = new JSONArray(Json);
            for (int i = 0; i < jsonArray.length(); i++) {
               Global.leasing_month.add(jsonArray.get(i).toString());
            }
        } catch (Exception e) {

        }

        // Month counts are matched as text, ignoring case: with cached ["3","6","12"] and
        // number_of_leasing_months 6, the loop stops at i = 1. The first match wins.
        try {
            for (int i=0; i<Global.leasing_month.size(); i++) {
                if (Global.leasing_month.get(i).equalsIgnoreCase(Global.number_of_leasing_months+"")) {
                    leaseing_index = i;
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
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
            // With no row to recycle, the layout is inflated and its views are looked up once into
            // a ViewHolder kept as the view's tag; recycled rows get the holder back from that
            // tag.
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
                holder.layout_distance = (RelativeLayout) convertView.findViewById(R.id.layout_distance);
                holder.layout_items_main = (LinearLayout) convertView.findViewById(R.id.layout_items_main);
                holder.txt_actual_price = (TextView) convertView.findViewById(R.id.txt_actual_price);
                holder.txt_rate_count = (TextView) convertView.findViewById(R.id.txt_rate_count);
                holder.txt_milage = (TextView) convertView.findViewById(R.id.txt_milage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row still shows the previous car's values, so texts, visibility and
            // styles are reset before binding; a field whose lookup below fails then stays blank
            // instead of stale.
            holder.txt_car_model.setText("");
            holder.txt_car_year.setText("");
            holder.txt_km_status.setText("");
            holder.txt_price.setText("");
            holder.txt_price_per.setText("");
            holder.txt_actual_price.setText("");
            holder.txt_rate_count.setText("");
            holder.txt_milage.setText("");

            holder.txt_car_model.setMinTextSize(Global.minTextSize);
            holder.txt_car_model.setMaxTextSize(Global.maxTextSize);

            holder.layout_actual_price.setVisibility(View.GONE);

            holder.layout_distance.setVisibility(View.GONE);

            holder.layout_items_main.setWeightSum(2.0f);

            Global.SetView(mContext, holder.txt_car_model, true);
            Global.SetView(mContext, holder.txt_car_year, true);
            Global.SetView(mContext, holder.txt_km_status, false);
            Global.SetView(mContext, holder.txt_price, true);
            Global.SetView(mContext, holder.txt_price_per, false);
            Global.SetView(mContext, holder.txt_actual_price, false);
            Global.SetView(mContext, holder.txt_rate_count, false);
            Global.SetView(mContext, holder.txt_milage, false);

            holder.txt_car_model.setText(data.get(position).make_name + " " + data.get(position).model_name);
            holder.txt_car_year.setText(data.get(position).vehicle_year + " - " + data.get(position).obj.getString("color_name"));
            holder.txt_km_status.setText(data.get(position).listing_status);

            try {
                // Leaseable cars (is_leaseable "1") show the fee at leaseing_index in
                // monthly_lease_fee_structure, with the sar label. If the array is shorter than
                // that index, the price stays blank.
                if (data.get(position).obj.getString("is_leaseable").equalsIgnoreCase("1")) {
                    holder.txt_price_per.setText(Global.keyValue(mContext, "per_month"));
                    JSONArray jsonArray = data.get(position).obj.getJSONArray("monthly_lease_fee_structure");
                    if (leaseing_index < jsonArray.length()) {
                        String pprice = jsonArray.get(leaseing_index).toString();
                        Global.SetHeaderText(pprice + "\n", sar, holder.txt_price);
                    }
                } else {
                    // Non-leaseable cars start from the entry's price_per_day and switch to the
                    // JSON value under key when it exists, so a missing key falls back without
                    // skipping the row.
                    String pprice = data.get(position).price_per_day;
                    try {
                        pprice = data.get(position).obj.getString(key);
                    } catch (Exception e) {

                    }
                    holder.txt_price_per.setText(Global.keyValue(mContext, "per_day"));
                    Global.SetHeaderText(pprice + "\n", sar, holder.txt_price);
                }
            } catch (Exception e) {
                Global.ShowLog("price-error = " + e.getMessage());
            }

            // The image view is tagged with the URL being loaded, then Picasso resizes to 100 by
            // 80 dp, center-crops and applies the shared transform.
            holder.img_car.setTag(data.get(position).thumb_image);
            Global.ShowLog("thumb_image = " + data.get(position).thumb_image);
            Picasso.with(mContext).load(data.get(position).thumb_image).transform(transformation)
                    .resize(Global.dpToPx(100), Global.dpToPx(80))
                    .centerCrop()
                    .into(holder.img_car);

            // The rating goes through Global.bigDecimalConvert with 1 as the second argument; if
            // that throws, the raw rating is shown.
            try {
                holder.txt_rate_count.setText(Global.bigDecimalConvert(data.get(position).vehicle_rating.toString(), 1));
            } catch (Exception e) {
                holder.txt_rate_count.setText(data.get(position).vehicle_rating);
            }

            // The image is cleared first, so classes other than a and b show no badge, and their
            // price_per label has no background, as in the layout.
            holder.img_vendor_class.setImageBitmap(null);
            // A null vendor_class throws here, and the outer catch leaves the rest of the row as
            // reset above.
            String class_name = data.get(position).vendor_class.toLowerCase();
            if (class_name.equalsIgnoreCase("a")) {
                holder.img_vendor_class.setImageResource(R.drawable.img_class_a);
                holder.txt_price_per.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_view_class_a));
            } else if (class_name.equalsIgnoreCase("b")) {
                holder.img_vendor_class.setImageResource(R.drawable.img_class_b);
                holder.txt_price_per.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_view_class_b));
            } else {
                holder.txt_price_per.setBackground(null);
            }

            try {
                // is_last_item "0" hides the bottom spacer and any other value shows it; a missing
                // key leaves the recycled row's previous visibility.
                if (data.get(position).obj.getString("is_last_item").equalsIgnoreCase("0")) {
                    holder.layout_bottom_spacing.setVisibility(View.GONE);
                } else {
                    holder.layout_bottom_spacing.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {

            }

            try {
                // Reads the value under distance_key, converts it with 0 as the second argument
                // and appends the kilometer label. A missing key leaves the mileage text empty
                // from the reset.
                String distance = data.get(position).obj.getString(distance_key);
                distance = Global.bigDecimalConvert(distance, 0);
                holder.txt_milage.setText(distance + km);
            } catch (Exception e) {
            }

        } catch (Exception e) {
            // Any other failure is only logged, and the row is returned partly bound.
            Global.ShowLog("adapter-error = " + e.getMessage());
        }
        return convertView;
    }

    class ViewHolder {
        private AutofitTextViewWithFont txt_car_model;
        private TextView txt_car_year, txt_price, txt_price_per, txt_milage, txt_km_status, txt_actual_price, txt_rate_count;
        private ImageView img_car, img_vendor_class;
        private RelativeLayout layout_actual_price, layout_bottom_spacing, layout_distance;
        private LinearLayout layout_items_main;
    }
}
