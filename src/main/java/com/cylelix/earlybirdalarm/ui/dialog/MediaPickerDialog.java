/*
 * Lets the user pick an alarm sound from three tabs: internal audio with includeDefault turned on,
 * external audio whose title does not start with Early, and external audio whose title does. All
 * three lists report picks to one shared listener, which stores the last chosen uri and name and
 * shows the name in a status line. OK hands that pick to the OnMediaPickListener, or cancels when
 * nothing is picked. One MediaPlayer is created each time the dialog starts, shared by the three
 * lists and released when it stops.
 */
package com.cylelix.earlybirdalarm.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.ui.activity.VoiceRecordActivity;
import com.cylelix.earlybirdalarm.ui.widget.MediaListView;
import com.cylelix.earlybirdalarm.ui.widget.MediaSongsView;

import java.io.File;

public class MediaPickerDialog extends AlertDialog implements TabHost.OnTabChangeListener {
    private final String INTERNAL_TAB = "internal";
    private final String ALL_SONGS_TAB = "songs";
    private final String RECORDING_TAB = "include_recording";
    private String mediaPath = "";
    private String defaultFilename = "";
    private File mediaFile = null;
    private View body_view;
    private TabHost tabs;
    private MediaSongsView songsList;
    private MediaSongsView recordingList;
    private MediaSongsView internalList;
    private MediaPlayer mediaPlayer;
    private Uri selectedUri;
    private String selectedName;
    private OnMediaPickListener pickListener;
    private Context context;

    public MediaPickerDialog(final Activity context) {
        super(context, android.R.style.Theme_Black);
        this.context = context;

        body_view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_picker_dialog, null);
        // The body view is set with zero spacing on all four sides.
        this.setView(body_view, 0, 0, 0, 0);

        tabs = (TabHost) body_view.findViewById(R.id.media_tabs);
        // A TabHost found in an inflated layout needs setup before any tab can be added.
        tabs.setup();

        LayoutInflater li = context.getLayoutInflater();
        TextView tv_bell = (TextView) li.inflate(R.layout.media_picker_tab_indicator, null);
        TextView tv_mp3 = (TextView) li.inflate(R.layout.media_picker_tab_indicator, null);
        TextView tv_recording = (TextView) li.inflate(R.layout.media_picker_tab_indicator, null);
        tv_bell.setText(R.string.bell);
        tv_bell.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_default_ring, 0, 0);
        tv_mp3.setText(R.string.mp3);
        tv_mp3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_mp3_ring, 0, 0);
        tv_recording.setText(R.string.recording);
        tv_recording.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_record_ring, 0, 0);

        // The content ids point at views already inside body_view. The order of addTab calls fixes
        // the tab indexes at 0, 1 and 2.
        tabs.addTab(tabs.newTabSpec(INTERNAL_TAB).setContent(R.id.media_picker_internal).setIndicator(tv_bell));
        tabs.addTab(tabs.newTabSpec(ALL_SONGS_TAB).setContent(R.id.media_picker_songs).setIndicator(tv_mp3));
        tabs.addTab(tabs.newTabSpec(RECORDING_TAB).setContent(R.id.media_picker_recording).setIndicator(tv_recording));
        tabs.setOnTabChangedListener(this);

        // Paints the starting highlight, since onTabChanged only handles later switches.
        refreshTabWidget();

        final TextView lastSelected = (TextView) body_view.findViewById(R.id.media_picker_status);

        // Shared by all three lists, so a pick in any tab replaces the previous one. Switching
        // tabs does not clear it.
        MediaListView.OnItemPickListener listener = new MediaListView.OnItemPickListener() {
            public void onItemPick(Uri uri, String name) {
                selectedUri = uri;
                selectedName = name;
                lastSelected.setText(name);
            }
        };

        internalList = (MediaSongsView) body_view.findViewById(R.id.media_picker_internal);
        internalList.setCursorManager(context);
        internalList.includeDefault();
        internalList.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
        internalList.setMediaPickListener(listener);

        songsList = (MediaSongsView) body_view.findViewById(R.id.media_picker_songs);
        songsList.setCursorManager(context);
        // An SQL prefix match on the title. The recordings tab uses the opposite condition, so the
        // two external lists split the audio by that prefix.
        songsList.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title NOT LIKE 'Early%'");
        songsList.setMediaPickListener(listener);

        recordingList = (MediaSongsView) body_view.findViewById(R.id.media_picker_recording_listview);
        recordingList.setCursorManager(context);
        recordingList.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title LIKE 'Early%'");
        recordingList.setMediaPickListener(listener);
        recordingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long rowId) {
                // Called before the confirmation is built, so the name shown and the later delete
                // both refer to the pressed row.
                recordingList.setSelectionAtPosition(position);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.delete);
                builder.setIcon(android.R.drawable.ic_delete);
                builder.setMessage(recordingList.getLastSelectedName());
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A deleted recording that was the pick is no longer one.
                        if (recordingList.getLastSelectedUri().equals(selectedUri)) {
                            selectedUri = null;
                            selectedName = null;
                            lastSelected.setText("");
                        }
                        recordingList.deleteSelectedSong();
                        // Re-querying rebuilds the list without the deleted recording.
                        recordingList.query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                "title LIKE 'Early%'");
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
                // Returning true consumes the long press, so it is not also handled as a normal
                // click.
                return true;
            }
        });

        Button btn_recording = (Button) body_view.findViewById(R.id.btn_recording);
        btn_recording.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent recordActivity = new Intent(context, VoiceRecordActivity.class);
                context.startActivity(recordActivity);
            }
        });

        // Uses super because this class's own setButton overloads are empty. Outside callers
        // therefore cannot replace these two buttons.
        super.setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With no pick or no listener, OK behaves like cancel, and no pick
                        // callback is made.
                        if (selectedUri != null && pickListener != null)
                            pickListener.onMediaPick(selectedName, selectedUri);
                        else
                            MediaPickerDialog.this.cancel();
                    }
                });

        super.setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dropping the pick means a later OK reports nothing until a new row is
                        // picked.
                        selectedName = null;
                        selectedUri = null;
                        lastSelected.setText("");
                        MediaPickerDialog.this.cancel();
                    }
                });
    }

    /**
     * Changes only the status label. OK reports selectedUri, which this method does not set.
     */
    public void setSelectedName(String selectName){
        TextView lastSelected = (TextView) body_view.findViewById(R.id.media_picker_status);
        lastSelected.setText(selectName);
    }

    public void clearChoices(){
        // The pick made for the last alarm is dropped, so OK reports only a new one.
        selectedUri = null;
        selectedName = null;
        MediaSongsView[] lists = {
                (MediaSongsView) body_view.findViewById(R.id.media_picker_internal),
                (MediaSongsView) body_view.findViewById(R.id.media_picker_songs),
                (MediaSongsView) body_view.findViewById(R.id.media_picker_recording_listview)};

        int position;
        for(MediaSongsView view:lists){
            // INVALID_POSITION means no row is checked, so only a list that has a checked row is
            // changed.
            position = view.getCheckedItemPosition();
            if(position != MediaSongsView.INVALID_POSITION){
                view.setItemChecked(position, false);
            }
        }
    }

    /**
     * Gives every tab the normal background and then gives the current tab the highlighted one, so
     * exactly one tab is highlighted after each call.
     */
    private void refreshTabWidget() {
        TabWidget tw = tabs.getTabWidget();

        for (int i = 0; i < tw.getTabCount(); ++i) {
            View v = tw.getChildTabViewAt(i);
            v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tab_indicator));
        }

        View v = tw.getChildTabViewAt(tabs.getCurrentTab());
        v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tab_cur_indicator));
    }

    public void setPickListener(OnMediaPickListener listener) {
        this.pickListener = listener;
    }

    public interface OnMediaPickListener {
        void onMediaPick(String title, Uri uri);
    }

    // buttons are set up in the constructor; outside calls are ignored
    @Override
    public final void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
    }

    @Override
    public final void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
    }

    @Override
    public final void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
    }

    @Override
    public final void setButton3(CharSequence text, DialogInterface.OnClickListener listener) {
    }

    @Override
    public void setButton(CharSequence text, Message msg) {
    }

    @Override
    public final void setButton(int whichButton, CharSequence text, Message msg) {
    }

    @Override
    public final void setButton2(CharSequence text, Message msg) {
    }

    @Override
    public final void setButton3(CharSequence text, Message msg) {
    }

    @Override
    public void onTabChanged(String s) {
        refreshTabWidget();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new player is created on every start because onStop releases the previous one. The
        // lists only have a player while the dialog is started.
        this.mediaPlayer = new MediaPlayer();
        internalList.setMediaPlayer(mediaPlayer);
        songsList.setMediaPlayer(mediaPlayer);
        recordingList.setMediaPlayer(mediaPlayer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check stops a second onStop from touching a player that was already released.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
