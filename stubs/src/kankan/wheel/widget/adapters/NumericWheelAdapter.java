// Stand-in for the Android Wheel library's NumericWheelAdapter: the numbers min..max as items.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends WheelTextAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(Context context, int min, int max) {
        this(context, min, max, null);
    }

    /** @param format a String.format pattern for each number, or null for plain digits */
    public NumericWheelAdapter(Context context, int min, int max, String format) {
        super(context);
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return max - min + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        int value = min + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
