/*
 * Base holder for RecyclerView rows: the constructor keeps the adapter, context and view and runs
 * AmtIni.initializeBindComponents while currentItem is still null; each setBinding call then
 * stores the item and position, binds them through AmtIni.bindComponents and ends with the
 * subclass hook onBinding.
 */
package ae.pelnomex.AmtExtensions.AmtSolutions;

import ae.pelnomex.AmtExtensions.Model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AMTRecyclerViewHolder<D> extends RecyclerView.ViewHolder
{

    protected AmtRecyclerViewAdapter adapter ;
    protected Context context;
    public View itemView;
    public D currentItem;
    public int position;

    public AMTRecyclerViewHolder(View itemView, AmtRecyclerViewAdapter adapter)
    {
        super(itemView);
        this.adapter     = adapter;
        this.context     = itemView.getContext();
        this.itemView    = itemView;
        // Call Auto Bound
        AmtIni.initializeBindComponents(itemView,this,currentItem);
    }

    /**
     * Fields are set before binding so onBinding reads the new item and position.
     */
    public void setBinding(D currentItem, int position)
    {
        this.currentItem = currentItem;
        this.position    = position;

        // Bind to View
        AmtIni.bindComponents(this, currentItem);
        // Initialize Event
        onBinding();
    }

    public Model save(Object ...newData)
    {
        return null;
    }

    protected abstract void onBinding();
}
