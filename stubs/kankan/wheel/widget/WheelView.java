/*
 * Stand-in for the kankan Android wheel widget, which no package registry serves. It shows the
 * adapter's current item between its neighbours; a vertical drag turns the wheel one item for
 * every item height dragged, within the adapter's range.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NumericWheelAdapter adapter;
    private int currentItem;
    private int dragStartItem;
    private float dragStartY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        invalidate();
    }

    /** The zero-based index of the item in the middle of the wheel. */
    public int getCurrentItem() {
        return currentItem;
    }

    private float itemHeight() {
        return Math.max(1, getHeight()) / (float) VISIBLE_ITEMS;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            dragStartY = event.getY();
            dragStartItem = currentItem;
            return true;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Dragging up brings the next items into the middle.
            int item = dragStartItem + Math.round((dragStartY - event.getY()) / itemHeight());
            currentItem = Math.max(0, Math.min(adapter.getItemsCount() - 1, item));
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        float height = itemHeight();
        paint.setTextSize(height * 0.6f);
        for (int row = 0; row < VISIBLE_ITEMS; row++) {
            int index = currentItem + row - VISIBLE_ITEMS / 2;
            if (index < 0 || index >= adapter.getItemsCount()) {
                continue;
            }
            paint.setColor(index == currentItem ? Color.WHITE : Color.GRAY);
            canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f,
                    height * row + height * 0.75f, paint);
        }
    }
}
