// Stand-in for CrystalRangeSeekbar: a bar with two thumbs choosing a whole-number range between
// its minimum and maximum, at least the gap apart. A touch moves the nearer thumb and the
// listener hears the new range. The setters take effect at once.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {
    private float minValue = 0;
    private float maxValue = 100;
    private float gap = 0;
    private float selectedMin = 0;
    private float selectedMax = 100;
    private boolean movingMin;
    private OnRangeSeekbarChangeListener listener;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setMinValue(float value) {
        minValue = value;
        selectedMin = value;
        invalidate();
    }

    public void setMaxValue(float value) {
        maxValue = value;
        selectedMax = value;
        invalidate();
    }

    public void setGap(float gap) {
        this.gap = gap;
    }

    public void setMinStartValue(float value) {
        selectedMin = Math.max(minValue, Math.min(value, selectedMax - gap));
        invalidate();
    }

    public void setMaxStartValue(float value) {
        selectedMax = Math.min(maxValue, Math.max(value, selectedMin + gap));
        invalidate();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return Math.max(1, getWidth() - getPaddingRight() - thumbRadius - trackLeft());
    }

    private float xOf(float value) {
        float range = maxValue - minValue;
        return trackLeft() + (range > 0 ? (value - minValue) / range : 0) * trackWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float minX = xOf(selectedMin);
        float maxX = xOf(selectedMax);
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(0xFFCCCCCC);
        canvas.drawLine(trackLeft(), y, trackLeft() + trackWidth(), y, paint);
        paint.setColor(0xFF333333);
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            movingMin = Math.abs(x - xOf(selectedMin)) < Math.abs(x - xOf(selectedMax))
                    || (x < xOf(selectedMin));
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() != MotionEvent.ACTION_MOVE && event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float value = Math.round(minValue + (x - trackLeft()) / trackWidth() * (maxValue - minValue));
        if (movingMin) {
            setMinStartValue(value);
        } else {
            setMaxStartValue(value);
        }
        if (listener != null) {
            listener.valueChanged(Math.round(selectedMin), Math.round(selectedMax));
        }
        return true;
    }
}
