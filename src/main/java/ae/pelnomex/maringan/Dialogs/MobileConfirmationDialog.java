/*
 * A non-cancelable dialog that collects a confirmation code in one of two ways: the user types it
 * and presses OK, or an incoming SMS supplies it. onCreate registers an ISmsListener with
 * SmsReceiver, and each path sets isConfirm and code before dismissing. Cancel sets isConfirm to
 * false and leaves code untouched. Within this class, only these three paths close the dialog.
 */
package ae.pelnomex.maringan.Dialogs;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Interfaces.ISmsListener;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.SmsReceiver;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

public class MobileConfirmationDialog extends Dialog {

    Context context;
    public boolean isConfirm;
    public String code;
    @AnnView public ImageButton btnOk;
    @AnnView public ImageButton btnCancel;


    public MobileConfirmationDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mobile_confirmation);
        // The field is final so the anonymous SMS and OK listeners can capture it.
        final EditText txbCode = (EditText) findViewById(R.id.txbCode);
        // This call must run before the button listeners below are set, because btnOk and
        // btnCancel are not assigned anywhere else here.
        AmtIni.initializeComponents(this);
        // The soft keyboard is forced visible so the code can be typed without first tapping the
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // A received SMS confirms the dialog with its text as the code
        SmsReceiver.bindListener(new ISmsListener() {
            @Override
            public void messageReceived(String messageText) {
               // The whole message text becomes the code. Nothing is extracted from it.
               isConfirm = true;
                code = messageText;
                dismiss();
                // The received text is also copied into the text box after the dismiss call.
                txbCode.setText(messageText);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isConfirm = true;
                // The text box is read exactly as it stands when OK is pressed. An empty box
                // yields an empty code, and nothing here checks its format.
                code = txbCode.getText().toString();
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isConfirm = false;
                dismiss();
            }
        });
        getWindow().setBackgroundDrawable(  new ColorDrawable(Color.TRANSPARENT));
    }


}
