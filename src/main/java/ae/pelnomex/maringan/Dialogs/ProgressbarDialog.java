package ae.pelnomex.maringan.Dialogs;

import ae.pelnomex.maringan.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;

/**
 * Spinning progress bar shown while a request runs; the caller shows it and dismisses it when the
 * answer arrives.
 */
public class ProgressbarDialog extends Dialog {

    public ProgressbarDialog(@NonNull Context context) {
        super(context);
        // Only the caller ends the wait.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
