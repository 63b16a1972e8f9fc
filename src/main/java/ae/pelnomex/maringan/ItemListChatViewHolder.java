/*
 * Binds one chat message row. A message whose CST_FROM equals TBL_CUSTOMERS.CST_ID is shown in
 * lblMe; any other message goes in lblSender. The unused label is hidden on every bind because
 * rows are recycled.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;

import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemListChatViewHolder extends AMTRecyclerViewHolder {

    @AnnView
    public TextView lblSender;
    @AnnView
    public TextView lblMe;

    public ItemListChatViewHolder(View itemView, AmtRecyclerViewAdapter adapter) {
        super(itemView, adapter);
        AmtIni.initializeComponents(itemView, this);

    }

    @Override
    protected void onBinding() {
        JSONObject current = ((JSONObject) currentItem);

        try {
            // If CST_FROM or NTF_BODY is missing, the exception is printed and the labels keep
            // whatever the previous bind left.
            long cstId = current.getLong("CST_FROM");

            if (cstId == TBL_CUSTOMERS.CST_ID) {
                lblSender.setVisibility(View.GONE);
                lblMe.setVisibility(View.VISIBLE);
                lblMe.setText(current.getString("NTF_BODY"));
            } else {
                lblMe.setVisibility(View.GONE);
                lblSender.setVisibility(View.VISIBLE);
                lblSender.setText(current.getString("NTF_BODY"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
