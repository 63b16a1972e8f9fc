/*
 * Shows a dialog with no title, an amount box and two buttons; onCreate lets AmtIni fill the three
 * annotated view fields, then wires both buttons to onClick, which records the choice and
 * dismisses. Because it is not cancellable, back and outside taps do nothing, so the dialog only
 * closes through a button.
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
import android.widget.EditText;

/**
 * Asks for the amount of an offer. The caller reads isConfirmed and offer (the text as typed, "0"
 * when nothing is typed) after it is dismissed.
 */
public class SendOfferDialog extends Dialog implements View.OnClickListener {

    /**
     * False after Cancel; offer then keeps its earlier value, null on first use.
     */
    public boolean isConfirmed;
    public String offer;
    @AnnView public EditText txbOffer;
    @AnnView public Button btnOk;
    @AnnView public Button btnCancel;

    public SendOfferDialog(@NonNull Context context) {
        super(context);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_send_offer);
        // Must come after setContentView and before the setOnClickListener calls, which would
        // otherwise hit null fields; the field names have to match ids in dialog_send_offer.
        AmtIni.initializeComponents(this);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        // Any view other than btnOk counts as cancel.
        isConfirmed = v.getId() == R.id.btnOk;
        if (isConfirmed)
            offer = txbOffer.length() == 0 ? "0" : txbOffer.getText().toString();
        dismiss();
    }
}
