/*
 * Binds location JSON objects the same way as the JSONArray-based location adapter, but is backed
 * by a List through ArrayAdapter, which supplies the count, item lookup and context. getView shows
 * the English name instead of the Arabic one only when the customer language read through
 * TBL_CUSTOMERS is not "ar" and LOC_NAME_EN is non-empty. It draws row 0 grey and the rest black.
 */
package ae.pelnomex.maringan.ListAdapters;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.R;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class LocationListAdapter extends ArrayAdapter<JSONObject> {

    List<JSONObject> dataset;
    /**
     * Replaced on each getView call, so it reflects the last row drawn, not a selection.
     */
    public JSONObject currentItem;

    public LocationListAdapter(Context context, List<JSONObject> dataset) {
        super(context, R.layout.list_item_string, dataset);
        this.dataset = dataset;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder currentViewHolder;
        currentItem = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_string, parent, false);
            currentViewHolder = new ViewHolder();
            currentViewHolder.lblName = (TextView) convertView.findViewById(R.id.lblName);
            convertView.setTag(currentViewHolder);
        } else {
            currentViewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            // A missing LOC_NAME_AR throws before setText, so the recycled row keeps its old text,
            // yet the colour and holder item below are still updated.
            String locName = currentItem.getString("LOC_NAME_AR");
            if (!TBL_CUSTOMERS.getLanguage(getContext()).equals("ar")){
                if (AmtExt.isNotNullOrEmpty(currentItem.optString("LOC_NAME_EN"))) {
                    locName = currentItem.getString("LOC_NAME_EN");
                }
            }
            currentViewHolder.lblName.setText(locName);
        } catch (Exception e) {
        }
        if (position == 0) {
            currentViewHolder.lblName.setTextColor(Color.GRAY);
        } else {
            currentViewHolder.lblName.setTextColor(Color.BLACK);
        }
        currentViewHolder.item = currentItem;
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    class ViewHolder {
        public TextView lblName;
        public JSONObject item;
    }

}
