// Stand-in for the Android Wheel library's WheelView: shows its current item, moves by whole items
// on a vertical drag, and tells its changing listeners; no scrolling animation.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelTextAdapter;

public class WheelView extends FrameLayout {
    private final List<OnWheelChangedListener> changingListeners =
            new ArrayList<OnWheelChangedListener>();
    private WheelTextAdapter viewAdapter;
    private boolean cyclic;
    private int currentItem;
    private float lastTouchY;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the adapter's item at the current index, moved into range if the adapter is shorter. */
    public void setViewAdapter(WheelTextAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(count - 1, 0);
        }
        updateItemView();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Wraps the index into range on a cyclic wheel and clamps it on any other; listeners hear of a
     * change only. The animated flag is ignored: the wheel jumps at once.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
        }
        if (index == currentItem) {
            return;
        }
        int oldValue = currentItem;
        currentItem = index;
        updateItemView();
        List<OnWheelChangedListener> listeners =
                new ArrayList<OnWheelChangedListener>(changingListeners);
        for (OnWheelChangedListener listener : listeners) {
            listener.onChanged(this, oldValue, currentItem);
        }
    }

    /** Dragging up by one item height moves to the next item, dragging down to the previous. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int itemHeight = getItemHeight();
                if (itemHeight <= 0) {
                    return true;
                }
                int steps = (int) ((lastTouchY - event.getY()) / itemHeight);
                lastTouchY -= steps * itemHeight;
                int step = steps > 0 ? 1 : -1;
                // One item at a time, so listeners see every item passed.
                for (int i = 0; i != steps; i += step) {
                    setCurrentItem(currentItem + step);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return true;
        }
    }

    private int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    private int getItemHeight() {
        if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
            return getChildAt(0).getHeight();
        }
        return getHeight();
    }

    private void updateItemView() {
        removeAllViews();
        if (getItemsCount() == 0) {
            return;
        }
        View itemView = viewAdapter.getItemView(currentItem, this);
        addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }
}
