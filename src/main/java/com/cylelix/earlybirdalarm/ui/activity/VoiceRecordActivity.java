/*
 * A toggle drives the recorder. Checking it builds a MediaRecorder that writes AMR narrow-band
 * audio into a 3GP file named from the prefix and the current time. Unchecking it stops the
 * recorder and registers the file with MediaStore. The recorder field is non-null only while a
 * recording runs; onPause relies on that to stop a running recording and reset the toggle. A
 * failed prepare or start releases the recorder and unchecks the toggle, so the next click starts
 * afresh.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.Settings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a voice from the microphone for use as an alarm tone. The recording goes to the app's
 * folder on external storage and into MediaStore with a title starting "Early", which is what the
 * tone picker's recordings tab lists.
 */
public class VoiceRecordActivity extends Activity implements View.OnClickListener {
    /**
     * The prefix begins with the "Early" that the tone picker matches, so changing it can drop
     * recordings from that list.
     */
    private static final String TITLE_PREFIX = "EarlyBird_";

    private ToggleButton tb_record;
    private TextView tv_record_status;
    private MediaRecorder recorder;
    private File recordFile;
    private String recordTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_record);
        tb_record = (ToggleButton) findViewById(R.id.tb_record);
        tv_record_status = (TextView) findViewById(R.id.tv_record_status);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording is not left running behind another screen.
        if (recorder != null) {
            stopRecording();
            // setChecked does not fire onClick, so stopRecording does not run twice.
            tb_record.setChecked(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tb_record:
                if (tb_record.isChecked()) {
                    startRecording();
                } else {
                    stopRecording();
                }
                break;
            default:
                break;
        }
    }

    private void startRecording() {
        File exportDir = new File(Environment.getExternalStorageDirectory(), Settings.EXPORT_FOLDER);
        if (!exportDir.exists()) {
            // mkdirs also creates any missing parent folders.
            exportDir.mkdirs();
        }
        // The yyyyMMdd_HHmmss pattern adds eight date digits, an underscore and six time digits
        // after the prefix, so names sort by time; two recordings started in the same second get
        // the same name.
        recordTitle = TITLE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        recordFile = new File(exportDir, recordTitle + ".3gp");

        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, output format, encoder, output file, then
        // prepare and start. Setting the encoder before the format throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(recordFile.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
            tv_record_status.setText(R.string.recording);
        } catch (IOException e) {
            Log.w("EarlyBirdAlarm", e.toString());
            Toast.makeText(this, R.string.error_has_occured, Toast.LENGTH_SHORT).show();
            recorder.release();
            recorder = null;
            tb_record.setChecked(false);
        }
    }

    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;

        ContentValues values = new ContentValues();
        // DATA points MediaStore at the file and MIME_TYPE marks it as audio, so it appears in
        // audio queries; TITLE carries the prefix the picker uses to find it.
        values.put(MediaStore.Audio.Media.TITLE, recordTitle);
        values.put(MediaStore.Audio.Media.DATA, recordFile.getAbsolutePath());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
        // The URI returned for the new row is not kept; the recording is found later by its title.
        getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        tv_record_status.setText(getString(R.string.recording_saved, recordTitle));
    }
}
