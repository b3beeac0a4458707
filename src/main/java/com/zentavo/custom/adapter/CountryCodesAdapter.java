/*
 * Shows one row per country with its name, phone code and flag image, built from countryCodesArray
 * items. getView reuses rows through a ViewHolder kept as the view's tag and blanks the texts
 * before refilling them. Any failure while binding is logged, and the row is returned as far as it
 * got.
 */
package com.zentavo.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavo.R;
import com.zentavo.custom.Global;
import com.zentavo.custom.array.countryCodesArray;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CountryCodesAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<countryCodesArray> data;

    public CountryCodesAdapter(Context mContext, ArrayList<countryCodesArray> data) {
        this.mContext = mContext;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself, not the countryCodesArray item, and getItemId uses the
        // position as the id.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            ViewHolder holder;

            // New rows are inflated and their child views cached; recycled rows take the cached
            // holder from their tag.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.row_country_code, null);

                holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.txt_code = (TextView) convertView.findViewById(R.id.txt_code);
                holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Blanked first so that a failed bind does not leave a recycled row showing another
            // country.
            holder.txt_name.setText("");
            holder.txt_code.setText("");

            Global.SetView(mContext, holder.txt_name, true);
            Global.SetView(mContext, holder.txt_code, true);

            holder.txt_name.setText(data.get(position).country_name);
            holder.txt_code.setText(data.get(position).phone_code);

            // The image view is tagged with its flag URL, and the image is cropped to 60 by 40 dp.
            holder.img_icon.setTag(data.get(position).country_image);
            Picasso.with(mContext).load(data.get(position).country_image).resize(Global.dpToPx(60), Global.dpToPx(40)).centerCrop().into(holder.img_icon);

        } catch (Exception e) {
            Global.ShowLog("adapter-error = "+e.getMessage());
        }

        return convertView;
    }

    class ViewHolder {
        private TextView txt_name;
        private TextView txt_code;
        private ImageView img_icon;
    }

}
