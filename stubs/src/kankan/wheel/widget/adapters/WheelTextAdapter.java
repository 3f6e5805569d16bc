// Stand-in for the Android Wheel library's text adapter base: makes the view of one wheel item
// from an optional item layout and the id of its text view.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class WheelTextAdapter {
    private final Context context;
    private int itemResource;
    private int itemTextResource;

    protected WheelTextAdapter(Context context) {
        this.context = context;
    }

    public void setItemResource(int layoutId) {
        this.itemResource = layoutId;
    }

    public void setItemTextResource(int textViewId) {
        this.itemTextResource = textViewId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * The item layout inflated with the item's text put into its text view, or a plain centred
     * TextView when no layout is set.
     */
    public View getItemView(int index, ViewGroup parent) {
        View view;
        TextView textView;
        if (itemResource != 0) {
            view = LayoutInflater.from(context).inflate(itemResource, parent, false);
            textView = (TextView) (itemTextResource != 0 ? view.findViewById(itemTextResource) : view);
        } else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            view = textView;
        }
        textView.setText(getItemText(index));
        return view;
    }
}
