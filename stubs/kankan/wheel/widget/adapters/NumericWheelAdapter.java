/*
 * Stand-in for the adapter of the kankan Android wheel widget, which no package registry serves.
 * It offers the whole numbers from min to max, one item each.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public CharSequence getItemText(int index) {
        return Integer.toString(minValue + index);
    }
}
