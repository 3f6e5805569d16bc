/*
 * Feeds a list or grid of alarm cells with a blank spacer at the first and at the last position.
 * Positions map to the alarm list shifted by one. getItemViewType tells spacers from alarm cells,
 * and getView builds or reuses a view for each type. Alarm cells are bound through AlarmItemHolder
 * together with the adapter's removable flag.
 */
package com.cylelix.earlybirdalarm.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.ui.holder.AlarmItemHolder;

import java.util.List;

public class AlarmItemAdapter extends BaseAdapter {
    private static final int ITEM_TYPE_EMPTY = 0;
    private static final int ITEM_TYPE_CLOCK = 1;

    private List<AlarmInfo> data;
    /**
     * Passed to every alarm cell when it is bound. Changing it does not refresh the list itself,
     * so cells on screen show the new value only after they are rebound, for example after
     * notifyDataSetChanged.
     */
    private boolean removable;
    private int itemWidth;
    private int itemHeight;
    private Context context;
    private LayoutInflater inflater;
    private Resources resources;

    public AlarmItemAdapter(Context context, List<AlarmInfo> data) {
        this.context = context;
        this.resources = context.getResources();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        removable = false;
        itemWidth = resources.getDimensionPixelSize(R.dimen.alarm_item_width);
        itemHeight = resources.getDimensionPixelSize(R.dimen.alarm_item_height);
    }

    @Override
    public int getCount() {
        // extra items for two empty space
        return (data == null) ? 0 : data.size() + 2;
    }

    /**
     * Replaces the backing list and asks the view to rebuild. A null list makes getCount report
     * zero positions, spacers included.
     */
    public void setData(List<AlarmInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Returns null for the two spacer positions and otherwise shifts by one. With three alarms the
     * count is 5, position 1 gives list index 0 and position 3 gives index 2.
     */
    public AlarmInfo getItem(int position) {
        AlarmInfo item = null;
        switch (getItemViewType(position)) {
            case ITEM_TYPE_EMPTY:
                break;
            case ITEM_TYPE_CLOCK:
                item = data.get(position - 1);
                break;
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list the count is 2, and both positions are spacers.
        return (position == 0 || position == getCount() - 1) ? ITEM_TYPE_EMPTY : ITEM_TYPE_CLOCK;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // Two view types are declared, so a recycled view always comes from the same type as this
        // position. Its tag is therefore null for a spacer and an AlarmItemHolder for an alarm
        // cell.
        ViewGroup view = (ViewGroup) convertView;

        if (view == null) {
            switch (getItemViewType(position)) {
                case ITEM_TYPE_EMPTY:
                    // A spacer is an empty FrameLayout that is exactly as big as an alarm cell.
                    view = new FrameLayout(context);
                    view.setTag(null);
                    view.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth, this.itemHeight));
                    break;
                case ITEM_TYPE_CLOCK:
                    view = (ViewGroup) inflater.inflate(R.layout.alarm_item, null);
                    view.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth, this.itemHeight));
                    AlarmItemHolder holder = new AlarmItemHolder(view);
                    view.setTag(holder);
                    break;
            }
        }

        // Binding runs for new and recycled views alike, so a reused cell never keeps another
        // alarm's data.
        switch (getItemViewType(position)) {
            case ITEM_TYPE_EMPTY:
                break;
            case ITEM_TYPE_CLOCK:
                AlarmItemHolder holder = (AlarmItemHolder) view.getTag();
                AlarmInfo alarmInfo = getItem(position);
                holder.bind(alarmInfo, removable);
                break;
        }
        return view;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public boolean toggleRemovable() {
        removable = !removable;
        return removable;
    }

    /**
     * Only views built after this call get the new size, because layout params are set when a view
     * is first created and recycled views keep theirs.
     */
    public void setSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }
}
