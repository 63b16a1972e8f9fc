/*
 * A non-cancelable yes/no dialog that shows one message and records in isConfirm which of its two
 * image buttons closed it. The message comes from a string or a string resource and is fixed at
 * construction. onCreate lays out the view, binds the buttons, and routes both clicks to onClick.
 * onClick sets the flag and dismisses. isConfirm stays false until a button is pressed.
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
import android.widget.ImageButton;
import android.widget.TextView;

public class ConfirmationDialog extends Dialog implements View.OnClickListener {

    String message;
    public boolean isConfirm;
    @AnnView public ImageButton btnOk;
    @AnnView public ImageButton btnCancel;


    public ConfirmationDialog(@NonNull Context context, String message) {
        super(context);
        this.message = message;
        // With setCancelable(false), the back key and touches outside do not close the dialog, so
        // within this class only the two buttons dismiss it.
        setCancelable(false);
    }

    public ConfirmationDialog(@NonNull Context context, int messageRes) {
        super(context);
        this.message = context.getResources().getString(messageRes);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirmation);
        TextView lblMessage = (TextView)findViewById(R.id.lblMessage);
        lblMessage.setText(message);
        // btnOk and btnCancel are not assigned anywhere else in this class, so this call must set
        // them before listeners are attached.
        AmtIni.initializeComponents(this);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(  new ColorDrawable(Color.TRANSPARENT));
    }


    @Override
    public void onClick(View v) {
        // Only the two button ids are handled. A click from any other view is ignored.
        switch (v.getId()) {
            case R.id.btnCancel: {
                isConfirm = false;
                dismiss();
                break;
            }
            case R.id.btnOk: {
                isConfirm = true;
                dismiss();
                break;
            }

        }
    }

}
