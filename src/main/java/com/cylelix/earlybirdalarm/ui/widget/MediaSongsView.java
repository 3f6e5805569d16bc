package com.cylelix.earlybirdalarm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tone picker's lists of songs and recordings; picking, preview and deletion are
 * MediaListView's.
 */
public class MediaSongsView extends MediaListView {

    public MediaSongsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
