package com.zentavo.custom.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager whose pages are a list of views held directly, so each page key is its view.
 */
public class MapPagerAdapter extends android.support.v4.view.PagerAdapter {
    public ArrayList<View> myViews = new ArrayList<>();

    public MapPagerAdapter(ArrayList<View> views) {
        try {
            // The given list is used as is, so changes made to it by the caller also change this
            // adapter's pages.
            myViews = views;
        } catch (Exception e) {

        }
    }

    /**
     * Checks whether the view is the object returned by instantiateItem.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Views no longer in the list report POSITION_NONE, so notifyDataSetChanged makes the
        // pager drop them.
        int index = myViews.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    /**
     * Adds the view stored at the given position to the container and returns it as the page key.
     */
    // INITIALIZE THE ITEMS
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        View v = myViews.get(position);

        collection.addView(v);

        return v;
    }


    // REMOVE THE ITEMS
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // Removes the page's own view; after a list change the view now stored at the
            // position can differ from it.
            container.removeView((View) object);
        } catch (Exception e) {

        }
    }

    // ADDIND THE ITEM SIZE
    @Override
    public int getCount() {
        return myViews.size();
    }

    public int addView(View v) {
        return addView(v, myViews.size());
    }

    /**
     * The position must lie between 0 and the size; the pager is not notified here.
     */
    public int addView(View v, int position) {
        myViews.add(position, v);
        return position;
    }

    public int removeView(ViewPager pager, View v) {
        // A view not in the list gives -1, which fails inside the try and is returned unchanged.
        return removeView(pager, myViews.indexOf(v));
    }

    public int removeView(ViewPager pager, int position) {
        // ViewPager has no delete method; the adapter is detached, the view is
        // removed from the list and the adapter is set on the pager again, also when the removal fails.
        try {
            pager.setAdapter(null);
            myViews.remove(position);
        } catch (Exception e) {

        }
        pager.setAdapter(this);

        return position;
    }

    public View getView(int position) {
        return myViews.get(position);
    }

    public View setView(View v, int position) {
        return myViews.set(position, v);
    }
}
