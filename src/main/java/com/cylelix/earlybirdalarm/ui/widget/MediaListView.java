/*
 * Shows MediaStore audio rows for a content Uri in a single-choice list, optionally headed by a
 * row for the system's default alarm sound. query builds the merged cursor and the adapter over
 * it. A click goes through setSelectionAtPosition, which records the row's Uri and title, then
 * previews that Uri on the supplied MediaPlayer and passes it to the pick listener.
 * setCursorManager must be called before query, and includeDefault before query for the default
 * row to appear. deleteSelectedSong acts on the last recorded selection and then clears it.
 */
package com.cylelix.earlybirdalarm.ui.widget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.util.AlarmUtil;

import java.io.File;

/**
 * A single-choice list of MediaStore audio. A click previews the item and reports its content Uri
 * and title to the pick listener.
 */
public class MediaListView extends ListView implements AdapterView.OnItemClickListener {

    public interface OnItemPickListener {
        void onItemPick(Uri uri, String name);
    }

    /**
     * Row id of the default alarm sound that includeDefault puts first.
     */
    private static final long DEFAULT_ID = -1;
    /**
     * Column 0 is the id and column 1 the title; setSelectionAtPosition reads them by these
     * indexes, and the default row is built on the same columns so MergeCursor can stack both
     * cursors.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE};

    /**
     * query calls managedQuery on this, so it must be set before the first query or that call
     * throws a NullPointerException.
     */
    private Activity cursorManager;
    private boolean includeDefault = false;
    private Uri contentUri;
    private Cursor cursor;
    private MediaPlayer mediaPlayer;
    private OnItemPickListener pickListener;
    private Uri lastSelectedUri;
    private String lastSelectedName;

    public MediaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener(this);
    }

    /**
     * The activity that manages the list's cursors.
     */
    public void setCursorManager(Activity activity) {
        cursorManager = activity;
    }

    public void includeDefault() {
        includeDefault = true;
    }

    public void setMediaPickListener(OnItemPickListener listener) {
        pickListener = listener;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void query(Uri uri) {
        query(uri, null);
    }

    /**
     * Lists the audio at uri matching selection, by title. A null cursor (no media provider) is an
     * empty list.
     */
    public void query(Uri uri, String selection) {
        contentUri = uri;
        Cursor media = cursorManager.managedQuery(uri, COLUMNS, selection, null,
                MediaStore.Audio.Media.TITLE + " ASC");
        // The MatrixCursor is merged even when empty, so list positions always equal cursor
        // positions: with the default row, position 0 is the default and media row k sits at
        // position k+1; without it, positions match the media rows.
        MatrixCursor defaultRow = new MatrixCursor(COLUMNS);
        if (includeDefault) {
            defaultRow.addRow(new Object[]{DEFAULT_ID, getContext().getString(R.string.default_ring)});
        }
        cursor = new MergeCursor(new Cursor[]{defaultRow, media});
        setAdapter(new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_single_choice,
                cursor, new String[]{MediaStore.Audio.Media.TITLE}, new int[]{android.R.id.text1},
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Must run first, because both the preview and the listener below read lastSelectedUri,
        // which this call sets.
        setSelectionAtPosition(position);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getContext(), lastSelectedUri);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                Log.w("EarlyBirdAlarm", e.toString());
            }
        }
        if (pickListener != null) {
            pickListener.onItemPick(lastSelectedUri, lastSelectedName);
        }
    }

    /**
     * Checks the row at position and makes it the one getLastSelectedName and deleteSelectedSong
     * refer to.
     */
    public void setSelectionAtPosition(int position) {
        setItemChecked(position, true);
        cursor.moveToPosition(position);
        // The default row's id is -1 and maps to the system alarm Uri; any other id is appended to
        // the Uri last passed to query, so id 42 gives contentUri/42.
        long id = cursor.getLong(0);
        lastSelectedName = cursor.getString(1);
        lastSelectedUri = (id == DEFAULT_ID) ? AlarmUtil.getDefaultAlarmUri()
                : ContentUris.withAppendedId(contentUri, id);
    }

    public String getLastSelectedName() {
        return lastSelectedName;
    }

    public Uri getLastSelectedUri() {
        return lastSelectedUri;
    }

    /**
     * Removes the selected item from MediaStore and deletes its file.
     */
    public void deleteSelectedSong() {
        if (lastSelectedUri == null) {
            return;
        }
        // The file path is read first, because the delete below removes the row that holds it.
        Cursor data = getContext().getContentResolver().query(lastSelectedUri,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        if (data != null) {
            if (data.moveToFirst() && data.getString(0) != null) {
                new File(data.getString(0)).delete();
            }
            data.close();
        }
        getContext().getContentResolver().delete(lastSelectedUri, null, null);
        // Cleared so that a second call returns at once and both getters return null.
        lastSelectedUri = null;
        lastSelectedName = null;
    }
}
