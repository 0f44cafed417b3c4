// Stand-in for Android-PickerView's WheelView (the library is not served): the members the app calls, as a working
// wheel that draws the chosen item between its neighbours and moves one item for each row height dragged.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {
    public enum DividerType { FILL, WRAP }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private int selected;
    private boolean cyclic = true;
    private int visibleCount = 5;
    private int colorCenter = 0xFF000000;
    private int colorOut = 0xFF999999;
    private int dividerColor = 0xFFCCCCCC;
    private DividerType dividerType = DividerType.FILL;
    private float downY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(16f);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int item) {
        selected = item;
        invalidate();
    }

    /** The chosen item, kept within the adapter's items. */
    public int getCurrentItem() {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        return Math.max(0, Math.min(selected, count - 1));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /**
     * The count is used as given here, so the wheel shows that many rows; the library makes an
     * even count odd and adds two more rows.
     */
    public void setItemsVisibleCount(int count) {
        visibleCount = count;
        requestLayout();
    }

    public void setTextColorCenter(int color) {
        colorCenter = color;
        invalidate();
    }

    public void setTextColorOut(int color) {
        colorOut = color;
        invalidate();
    }

    /** In sp, as the library takes it. */
    public void setTextSize(float size) {
        paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        requestLayout();
    }

    public void setDividerType(DividerType type) {
        dividerType = type;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public int getTextWidth(Paint paint, String text) {
        return (int) Math.ceil(paint.measureText(text));
    }

    private float rowHeight() {
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (rowHeight() * visibleCount);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        float row = rowHeight();
        float centerTop = (getHeight() - row) / 2;
        int current = getCurrentItem();
        for (int offset = -visibleCount / 2; offset <= visibleCount / 2; offset++) {
            int index = cyclic ? Math.floorMod(current + offset, count) : current + offset;
            if (index < 0 || index >= count) continue;
            String text = String.valueOf(adapter.getItem(index));
            paint.setColor(offset == 0 ? colorCenter : colorOut);
            float baseline = centerTop + offset * row + (row - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(text, (getWidth() - paint.measureText(text)) / 2, baseline, paint);
        }
        paint.setColor(dividerColor);
        float inset = dividerType == DividerType.WRAP ? getWidth() / 4f : 0;
        canvas.drawLine(inset, centerTop, getWidth() - inset, centerTop, paint);
        canvas.drawLine(inset, centerTop + row, getWidth() - inset, centerTop + row, paint);
    }

    /**
     * Flings do nothing here and the wheel jumps a row at a time, whereas the library's wheel
     * scrolls smoothly, keeps going after a fling and then settles on an item.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((downY - event.getY()) / rowHeight());
                if (steps != 0) {
                    downY -= steps * rowHeight();
                    move(steps);
                }
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the choice by [steps] items (up the list for negative ones), wrapping round when cyclic. */
    private void move(int steps) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        int target = cyclic ? Math.floorMod(getCurrentItem() + steps, count) : Math.max(0, Math.min(getCurrentItem() + steps, count - 1));
        if (target == getCurrentItem()) return;
        setCurrentItem(target);
        // Called on each change while the finger is still dragging, whereas the library reports
        // the choice once scrolling has come to rest.
        if (listener != null) listener.onItemSelected(target);
    }
}
