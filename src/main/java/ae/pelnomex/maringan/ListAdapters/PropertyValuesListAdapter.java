/*
 * Lists property value JSON objects as single text rows for a spinner and its drop-down. It uses
 * PVL_NAME_AR when the customer language read through TBL_CUSTOMERS is "ar" and PVL_NAME_EN
 * otherwise, with no fallback between the two. Row views are recycled through a holder kept in the
 * view's tag, and row 0 is drawn grey while every other row is black.
 */
package ae.pelnomex.maringan.ListAdapters;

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

public class PropertyValuesListAdapter extends ArrayAdapter<JSONObject> {

    List<JSONObject> dataset;
    /**
     * Set on each getView call, so it holds the last row bound rather than any selection.
     */
    public JSONObject currentItem;

    public PropertyValuesListAdapter(Context context, List<JSONObject> dataset) {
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
            // With language "en", an item that has only PVL_NAME_AR gets an empty label, because
            // optString returns an empty string for the absent English key.
            if (TBL_CUSTOMERS.getLanguage(getContext()).equals("ar")){
                currentViewHolder.lblName.setText(currentItem.optString("PVL_NAME_AR"));
            }else {
                currentViewHolder.lblName.setText(currentItem.optString("PVL_NAME_EN"));
            }
            // The colour and holder item are set after the name. A missing name shows no text.
            if (position == 0) {
                currentViewHolder.lblName.setTextColor(Color.GRAY);
            } else {
                currentViewHolder.lblName.setTextColor(Color.BLACK);
            }
            currentViewHolder.item = currentItem;
        } catch (Exception e) {
        }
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
