/*
 * Shows location JSON objects from a list as one-line text rows, inflated from a shared row
 * layout, for both a spinner's closed view and its drop-down. getView reuses recycled rows through
 * a holder kept in the view's tag, writes the Arabic location name, and draws position 0 grey and
 * every other row black.
 */
package ae.pelnomex.maringan.ListAdapters;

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

public class AdLocationListAdapter extends ArrayAdapter<JSONObject> {

    List<JSONObject> dataset;
    /**
     * Overwritten by every getView call, so it holds only the most recently bound item, not a
     * selected one.
     */
    public JSONObject currentItem;

    public AdLocationListAdapter(Context context, List<JSONObject> dataset) {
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
        // Any failure, such as a missing LOC_NAME_AR key, is swallowed before the colour is set,
        // so the row keeps whatever text and colour a recycled view last had.
        try {
            currentViewHolder.lblName.setText(currentItem.getString("LOC_NAME_AR"));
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
