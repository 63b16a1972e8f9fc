/*
 * Shows plain strings as single text rows for a spinner and its drop-down, reusing recycled rows
 * through a holder kept in the view's tag. Row 0 is drawn grey and every later row black.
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

public class StringListAdapter extends ArrayAdapter<String> {

    List<String> dataset;
    public String currentItem;

    public StringListAdapter(Context context, List<String> dataset) {
        super(context, R.layout.list_item_string, dataset);
        this.dataset = dataset;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder currentViewHolder;
        // ArrayAdapter.getItem reads from the list given to the constructor, so currentItem ends
        // up as the last string drawn.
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
        // Unlike the JSON-backed adapters, this binding has no try block, so the text and colour
        // are both updated on every call.
        currentViewHolder.lblName.setText(currentItem);
        // The colour is set in both branches because a recycled row may still carry the colour
        // from a different position.
        if (position == 0) {
            currentViewHolder.lblName.setTextColor(Color.GRAY);
        } else {
            currentViewHolder.lblName.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    class ViewHolder {
        public TextView lblName;
    }

}
