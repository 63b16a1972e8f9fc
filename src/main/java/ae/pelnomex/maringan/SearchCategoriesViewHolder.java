/*
 * Binds one category row from a JSONObject item and shows its CAT_NAME_AR. The row whose CAT_ID is
 * 0 is drawn in bold red and every other row in plain black. The text is aligned right when the
 * saved language is "ar" and left otherwise.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCategoriesViewHolder  extends AMTRecyclerViewHolder {

    TextView lblName;

    public SearchCategoriesViewHolder(View itemView, AmtRecyclerViewAdapter Adapter) {
        super(itemView, Adapter);
        lblName = (TextView)itemView.findViewById(R.id.lblName);
    }

    @Override
    protected void onBinding() {
        try {
            JSONObject jCurrent= (JSONObject)currentItem;
            // Both branches set typeface and colour because holders are recycled; a row that once
            // held CAT_ID 0 would otherwise stay red. A missing CAT_ID throws before any text is
            // set.
            if(jCurrent.getLong("CAT_ID")==0){
                lblName.setTypeface(Typeface.DEFAULT_BOLD);
                lblName.setTextColor(Color.RED);
            }else{
                lblName.setTypeface(Typeface.DEFAULT);
                lblName.setTextColor(Color.BLACK);
            }
            lblName.setText(jCurrent.get("CAT_NAME_AR").toString());

            // Any language code other than exactly "ar" falls to left alignment.
            if (TBL_CUSTOMERS.getLanguage(context).equals("ar")) {

                lblName.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                lblName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
