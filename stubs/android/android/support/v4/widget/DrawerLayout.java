// Stand-in for the Android support library's DrawerLayout: a FrameLayout whose children with a
// left/right/start/end layout_gravity are drawers, hidden until openDrawer or a swipe in from
// their edge (unless locked closed) shows them; closeDrawer or a tap beside an open drawer hides
// them again. The listener hears each open and close.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_UNDEFINED = 3;

    private DrawerListener listener;
    private int lockMode = LOCK_MODE_UNLOCKED;
    private int scrimColor = 0x99000000;
    private final int edgeSize;
    private final int touchSlop;
    private float downX;
    private boolean fromEdge;

    /**
     * Lacks onDrawerStateChanged, which the library's DrawerListener also declares.
     */
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = (int) (20 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void setScrimColor(int color) {
        scrimColor = color;
        invalidate();
    }

    // Any mode other than LOCK_MODE_LOCKED_CLOSED leaves the drawer free to open by a swipe.
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        View drawer = findDrawer();
        if (lockMode == LOCK_MODE_LOCKED_CLOSED && drawer != null) {
            closeDrawer(drawer);
        }
    }

    /**
     * Any view is toggled here; the library throws IllegalArgumentException for a view that is not
     * a drawer.
     */
    public void openDrawer(View drawerView) {
        setDrawerOpen(drawerView, true);
    }

    public void closeDrawer(View drawerView) {
        setDrawerOpen(drawerView, false);
    }

    private void setDrawerOpen(View drawer, boolean open) {
        if ((drawer.getVisibility() == VISIBLE) == open) {
            return;
        }
        drawer.setVisibility(open ? VISIBLE : INVISIBLE);
        if (listener != null) {
            listener.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    // Gravity.LEFT or Gravity.RIGHT for a drawer, 0 for the content.
    private int drawerSide(View child) {
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
    }

    /**
     * Only the first drawer child is found, so gestures and locking act on it alone, unlike the
     * library's left and right drawers.
     */
    private View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (drawerSide(getChildAt(i)) != 0) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (drawerSide(child) != 0) {
            child.setVisibility(INVISIBLE);
        }
    }

    // The scrim dims what lies under an open drawer.
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (drawerSide(child) != 0 && child.getVisibility() == VISIBLE) {
            canvas.drawColor(scrimColor);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        return true;
    }

    // Returns true when the gesture is the drawer's: a touch beside an open drawer (closed on
    // release), or a drag from the closed drawer's edge toward the middle (opens it).
    private boolean trackTouch(MotionEvent ev) {
        View drawer = findDrawer();
        if (drawer == null) {
            return false;
        }
        boolean open = drawer.getVisibility() == VISIBLE;
        boolean left = drawerSide(drawer) == Gravity.LEFT;
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                fromEdge = !open && lockMode != LOCK_MODE_LOCKED_CLOSED
                        && (left ? x < edgeSize : x > getWidth() - edgeSize);
                return open && !isOverDrawer(drawer, x);
            case MotionEvent.ACTION_MOVE:
                if (fromEdge && (left ? x - downX : downX - x) > touchSlop) {
                    fromEdge = false;
                    openDrawer(drawer);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (open && !isOverDrawer(drawer, downX) && !isOverDrawer(drawer, x)) {
                    closeDrawer(drawer);
                }
                return false;
        }
        return false;
    }

    private boolean isOverDrawer(View drawer, float x) {
        return x >= drawer.getLeft() && x < drawer.getRight();
    }
}
