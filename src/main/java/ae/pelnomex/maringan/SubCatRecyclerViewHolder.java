package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class SubCatRecyclerViewHolder extends AMTRecyclerViewHolder {
    TextView lblName;
    LinearLayout layoutChild;
    public SubCatRecyclerViewHolder(View itemView, AmtRecyclerViewAdapter Adapter) {
        super(itemView, Adapter);
        lblName=(TextView)itemView.findViewById(R.id.lblName);
        layoutChild=(LinearLayout)itemView.findViewById(R.id.layoutChild);
    }

    @Override
    protected void onBinding() {
        // Shows CAT_NAME_AR, or no text when the value is missing. If the item is not a JSONObject,
        // the error is swallowed and the recycled row keeps its old text.
        try {
            lblName.setText(((JSONObject)currentItem).optString("CAT_NAME_AR"));
        }catch (Exception e){

        }
    }
}
