// Stand-in for the Android support library's ViewPager: shows its adapter's current page
// full-size and turns pages on setCurrentItem or a horizontal swipe (left = next page).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int curItem;
    private Object curObject;
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        destroyPage();
        this.adapter = adapter;
        curItem = 0;
        showPage();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        // Jumps without smoothScroll here, while the support library's one-argument setCurrentItem
        // smooth-scrolls once the pager has been laid out.
        setCurrentItem(item, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == curItem && curObject != null) {
            return;
        }
        // state 2 = settling, 0 = idle
        if (smoothScroll) {
            stateChanged(2);
        }
        destroyPage();
        curItem = item;
        showPage();
        if (listener != null) {
            listener.onPageSelected(item);
            listener.onPageScrolled(item, 0, 0);
        }
        if (smoothScroll) {
            stateChanged(0);
        }
    }

    /**
     * Only the current page is instantiated, after the previous one is destroyed; the support
     * library also keeps the neighbouring pages (offscreenPageLimit, 1 by default) alive.
     */
    private void showPage() {
        if (adapter != null && curItem < adapter.getCount()) {
            curObject = adapter.instantiateItem(this, curItem);
        }
    }

    private void destroyPage() {
        if (adapter != null && curObject != null) {
            adapter.destroyItem(this, curItem, curObject);
        }
        curObject = null;
    }

    private void stateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        return true;
    }

    // A drag past the touch slop turns the page on release: to the next one when the finger went
    // left, to the previous one when it went right (state 1 = dragging).
    private void trackTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    stateChanged(1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Any drag past the slop turns the page, whatever its length or speed; the
                    // support library also weighs drag distance and fling velocity.
                    int next = curItem + (ev.getX() < downX ? 1 : -1);
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && adapter != null && next >= 0 && next < adapter.getCount()) {
                        setCurrentItem(next, true);
                    } else {
                        stateChanged(0);
                    }
                }
                break;
        }
    }
}
