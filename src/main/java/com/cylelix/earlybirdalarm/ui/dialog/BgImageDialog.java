/*
 * Shows a titled dialog with camera, gallery and delete buttons for the background image. The
 * dialog handles all three clicks itself and forwards each one, by button id, to the matching
 * BtnListener method. The dialog then closes.
 */
package com.cylelix.earlybirdalarm.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cylelix.earlybirdalarm.R;

public class BgImageDialog extends AlertDialog implements View.OnClickListener {
    private Button btn_camera;
    private Button btn_gallery;
    private Button btn_delete;
    private BtnListener listener;

    public BgImageDialog(Context context) {
        super(context);

        setIcon(android.R.drawable.ic_dialog_info);
        setTitle(R.string.bg_image);
        ViewGroup vg = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bg_image_dialog, null);
        setView(vg);

        btn_camera = (Button) vg.findViewById(R.id.btn_camera);
        btn_gallery = (Button) vg.findViewById(R.id.btn_gallery);
        btn_delete = (Button) vg.findViewById(R.id.btn_delete);

        btn_camera.setOnClickListener(this);
        btn_gallery.setOnClickListener(this);
        btn_delete.setOnClickListener(this);

        // make red-background button
        btn_delete.getBackground().setColorFilter(0xffcc0000, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Must be set before any button is pressed, because onClick calls the listener without
     * checking for null.
     */
    public void setOnClickListener(BtnListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_camera:listener.onCameraBtnClick(this);break;
            case R.id.btn_gallery:listener.onGalleryBtnClick(this);break;
            case R.id.btn_delete:listener.onDeleteBtnClick(this);break;
        }
        // Runs after every click, so the listener acts while the dialog is still showing, and the
        // dialog closes in all three cases.
        dismiss();
    }

    public interface BtnListener {
        void onCameraBtnClick(BgImageDialog dialog);

        void onGalleryBtnClick(BgImageDialog dialog);

        void onDeleteBtnClick(BgImageDialog dialog);
    }
}
