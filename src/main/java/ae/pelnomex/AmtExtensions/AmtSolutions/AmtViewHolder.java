/*
 * Abstract base for list row holders that keeps the adapter, the row view, the bound item and the
 * view's Activity. Subclasses fill the row in onBinding, and setCheck does nothing unless
 * overridden.
 */
package ae.pelnomex.AmtExtensions.AmtSolutions;

import android.app.Activity;
import android.view.View;

public abstract class AmtViewHolder {
    public int Index;
    protected View convertView;
    protected Object currentItem;
    protected AMTListAdapter adapter;
    protected Activity context;

    public AmtViewHolder(AMTListAdapter adapter, View convertView, Object currentItem) {
        this.adapter = adapter;
        this.currentItem = currentItem;
        // The row view's context must be an Activity, or this cast throws.
        this.context = ((Activity) convertView.getContext());
        this.convertView = convertView;
    }

    public abstract void onBinding(Object item);

    public void setCheck(boolean isChecked) {

    }
}
