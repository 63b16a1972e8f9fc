/*
 * Binds a JSONArray of location objects to one-line text rows for a spinner or list, and serves
 * the same row to its drop-down. getView starts from the Arabic name and switches to the English
 * name when the stored customer language is not "ar" and an English name is present. It then draws
 * row 0 grey and the others black. Rows are inflated with the context held by Cache, not the one
 * passed to the constructor.
 */
package ae.pelnomex.maringan.ListAdapters;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.Cache;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.R;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationAdapter extends BaseAdapter{


    public Context context;
    public JSONObject currentItem;
    JSONArray dataset;

    public LocationAdapter(Context context, JSONArray dataset) {
        this.dataset = dataset;
        this.context = context;
    }

    @Override
    public int getCount() {
        return dataset.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // An index outside the array makes get throw. The exception is printed and null is
            // returned, which leaves getView with a null item whose name lookup fails inside its
            // try block.
            return dataset.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder currentViewHolder;
        currentItem = (JSONObject) getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(Cache.getContext())
                    .inflate(R.layout.list_item_string, parent, false);
            currentViewHolder = new ViewHolder();
            currentViewHolder.lblName = (TextView) convertView.findViewById(R.id.lblName);
            convertView.setTag(currentViewHolder);
        } else {
            currentViewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            // With language "en" and an empty LOC_NAME_EN, optString gives an empty string, so the
            // Arabic name stays. A missing LOC_NAME_AR skips the text update, but the colour below
            // is still set.
            String locName = currentItem.getString("LOC_NAME_AR");
            if (!TBL_CUSTOMERS.getLanguage(Cache.getContext()).equals("ar")){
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
