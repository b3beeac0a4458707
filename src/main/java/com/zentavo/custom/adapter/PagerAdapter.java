package com.zentavo.custom.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager whose pages are a list of views, each view serving as its own page key.
 */
public class PagerAdapter extends android.support.v4.view.PagerAdapter {
   public ArrayList<View> myViews = new ArrayList<>();

    public PagerAdapter(ArrayList<View> views) {
        try {
            // The caller's list is kept as is, so changes to it also change this pager's pages.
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
        // Views not in the list report POSITION_NONE, so notifyDataSetChanged drops their pages.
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
            // Removes the page's own view, which after a list change may no longer be at the
            // position; errors are ignored.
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
        // A view not in the list gives -1, which fails inside the try before the adapter is
        // detached, and is returned unchanged.
        return removeView(pager, myViews.indexOf(v));
    }

    public int removeView(ViewPager pager, int position) {
        // ViewPager has no delete method; the view is removed from the list, the adapter
        // is detached and set on the pager again.
        try {
            myViews.remove(position);
            pager.setAdapter(null);
            pager.setAdapter(this);
        } catch (Exception e) {

        }

        return position;
    }

    public View getView(int position) {
        return myViews.get(position);
    }

    public View setView(View v, int position) {
        return myViews.set(position, v);
    }
}
