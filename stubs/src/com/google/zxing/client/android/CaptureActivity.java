// Stand-in for the ZXing barcode scanner's CaptureActivity. There is no camera here: the barcode's
// content is typed into a field that takes the camera frame's place.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The INTENT_SOURCE ordinal picks the mode, and any value other than ALARM's counts as SETTING. In
 * alarm mode, OK succeeds only when the typed content equals INTENT_CORRECT_BARCODE_VALUE, so a
 * missing value rejects every entry. Otherwise it returns the name and content as extras with
 * RESULT_OK.
 */
public class CaptureActivity extends Activity {
    /** Who opened the scanner: the settings, to record a barcode, or an alarm, to check one. */
    public enum Source {
        SETTING, ALARM
    }

    private Source source;
    private EditText contentField;
    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int ordinal = getIntent().getIntExtra("INTENT_SOURCE", Source.SETTING.ordinal());
        source = ordinal == Source.ALARM.ordinal() ? Source.ALARM : Source.SETTING;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        contentField = new EditText(this);
        contentField.setHint("Barcode content");
        contentField.setSingleLine(true);
        layout.addView(contentField, matchWidth());

        if (source == Source.SETTING) {
            nameField = new EditText(this);
            nameField.setHint("Barcode name");
            nameField.setSingleLine(true);
            layout.addView(nameField, matchWidth());
        }

        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        layout.addView(okButton, matchWidth());

        setContentView(layout);
    }

    private void onOk() {
        String content = contentField.getText().toString();
        String name;
        if (source == Source.SETTING) {
            name = nameField.getText().toString();
        } else {
            String correct = getIntent().getStringExtra("INTENT_CORRECT_BARCODE_VALUE");
            if (!content.equals(correct)) {
                Toast.makeText(this, "Wrong barcode", Toast.LENGTH_SHORT).show();
                return;
            }
            name = getIntent().getStringExtra("INTENT_CORRECT_BARCODE_NAME");
            if (name == null) {
                name = "";
            }
        }
        Intent data = new Intent();
        data.putExtra("INTENT_BARCODE_NAME", name);
        data.putExtra("INTENT_BARCODE_VALUE", content);
        setResult(RESULT_OK, data);
        finish();
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
