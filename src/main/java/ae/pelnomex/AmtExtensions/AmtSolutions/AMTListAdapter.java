package ae.pelnomex.AmtExtensions.AmtSolutions;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Creates one holder of the given class per inflated row by reflection and stores it in the row's
 * tag.
 */
public class AMTListAdapter<T extends AmtViewHolder> extends ArrayAdapter<Object> {

    public List<Object> dataset;
    int layout;
    public AmtViewHolder currentAmtViewHolder;
    public Object currentItem;
    public List<AmtViewHolder> amtViewHolders = new ArrayList<>();
    public List<Boolean> checkList   = new ArrayList<>();
    private Class<? extends AmtViewHolder> viewHolderClass;

    public AMTListAdapter(Activity context, int resource, List<Object> dataset, Class<T> viewHolderClass)
    {

        super(context, resource, dataset);
        this.dataset     = dataset;
        this.layout      = resource;
        this.viewHolderClass = viewHolderClass;
    }

    protected void initializeMainViewHolder()
    {

    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // This is overwritten on every call, so it holds only the last requested item.
        currentItem = getItem(position);

        // first time viewHolder created
        if (convertView == null)
        {
            try
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView             = inflater.inflate(layout, parent, false);
                // The holder class needs a public constructor taking exactly (AMTListAdapter,
                // View, JSONObject). An item that is not a JSONObject fails here, and the error is
                // thrown on, so no row without a holder is returned.
                Constructor<?> constructor = viewHolderClass.getConstructor(AMTListAdapter.class, View.class, JSONObject.class);
                currentAmtViewHolder    = (AmtViewHolder) constructor.newInstance(this,convertView,currentItem);
                if(currentAmtViewHolder != null) {
                    AmtIni.initializeBindComponents(convertView,currentAmtViewHolder, currentItem);
                    // These lists grow once per inflated row, not per data position.
                    amtViewHolders.add(currentAmtViewHolder);

                    // Set Position Value
                    currentAmtViewHolder.Index = position;
                    // set checklist value
                    checkList.add(false);
                    // To Speed up for the next operation
                    convertView.setTag(currentAmtViewHolder);

                    // Bind component after create viewholder
                    AmtIni.bindComponents(currentAmtViewHolder, currentItem);
                    currentAmtViewHolder.onBinding(dataset.get(position));
                }

            } catch (Exception e)
            {
                Log.e("AMTListAdapter", String.valueOf(e.getMessage()));
                throw new RuntimeException(e);
            }

            // recycled view: reuse its viewHolder
        } else {
            // This relies on the tag set when the row was first inflated.
            currentAmtViewHolder = (AmtViewHolder)  convertView.getTag();
            // Bind the reused viewholder to the current item
            currentAmtViewHolder.Index = position;
            AmtIni.bindComponents(currentAmtViewHolder, currentItem);
            currentAmtViewHolder.onBinding(dataset.get(position));
        }

        // convertView is never null here, and it carries its holder in the tag
        return convertView;
    }

    /**
     * Drop-down rows reuse the normal row layout and holder.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position,convertView,parent);
    }
}
