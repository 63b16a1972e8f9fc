/*
 * Shows a dialog with no title and two source buttons whose fields AmtIni fills from the layout; a
 * click stores the matching dialogResult and dismisses. It stays cancellable, so back or an
 * outside tap closes it with result left as it was.
 */
package ae.pelnomex.maringan.Dialogs;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Asks where a picture comes from. The caller reads result after it is dismissed; it stays null
 * when the dialog is cancelled.
 */
public class TakePhotoDialog extends Dialog implements View.OnClickListener {

    public enum dialogResult {camera, gallery}

    public dialogResult result;
    @AnnView public Button btnCamera;
    @AnnView public Button btnGallery;

    public TakePhotoDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_take_photo);
        // Needs the content set just above, since the views are looked up by field name in it, and
        // must run before the listeners are attached.
        AmtIni.initializeComponents(this);
        btnCamera.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        // Every click that is not btnCamera maps to gallery.
        result = v.getId() == R.id.btnCamera ? dialogResult.camera : dialogResult.gallery;
        dismiss();
    }
}
