package ae.pelnomex.AmtExtensions.AmtSolutions;

import ae.pelnomex.AmtExtensions.Model;

import android.app.Activity;
import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic adapter that inflates one row layout for every item and builds each holder by reflection
 * from viewHolderClass.
 */
public class AmtRecyclerViewAdapter<TViewHolder extends AMTRecyclerViewHolder, TDataSet> extends RecyclerView.Adapter<TViewHolder> {

    protected Activity activity;
    public List<TDataSet> dataset;

    //Holds The Last Created View Holder
    public TViewHolder currentViewHolder;
    /**
     * Holds every holder ever created. Because RecyclerView recycles holders, its size follows how
     * many were created, not how many items are in dataset.
     */
    public List<TViewHolder> viewHolders = new ArrayList<>();

    OnItemClickListener OnItemClickListener;

    public Activity getActivity() {
        return activity;
    }

    int layout;
    private Class<TViewHolder> viewHolderClass;

    //region Generate

    /**
     * Create Horizontal RecyclerView found by its resource id
     *
     * @param parent      Activity or Fragment
     * @param lsvResource RecyclerView resource id
     * @param rowLayout   Row layout resource id
     * @param list        List of items
     * @return RecyclerView
     */
    @NonNull
    public static <T> RecyclerView createHorizontal(Object parent, int lsvResource, int rowLayout, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass) {
        return create(parent, lsvResource, rowLayout, LinearLayoutManager.HORIZONTAL, list, viewHolderClass);
    }

    /**
     * Create Vertical RecyclerView with certan RecyclerView
     *
     * @param parent Activity or Fragment
     * @param rcv    RecyclerView
     */
    @NonNull
    public static <T> RecyclerView createVertical(Object parent, RecyclerView rcv, int rowLayout, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass) {
        return create(parent, rcv, rowLayout, LinearLayoutManager.VERTICAL, list, viewHolderClass);
    }

    /**
     * Create Horizontal RecyclerView with certan RecyclerView
     *
     * @param parent Activity or Fragment
     * @param rcv    RecyclerView
     */
    @NonNull
    public static <T> RecyclerView createHorizontal(Object parent, RecyclerView rcv, int rowLayout, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass) {
        return create(parent, rcv, rowLayout, LinearLayoutManager.HORIZONTAL, list, viewHolderClass);
    }

    /**
     * Create Grid RecyclerView with certan RecyclerView
     *
     * @param parent Activity or Fragment
     * @param rcv    RecyclerView
     */
    @NonNull
    public static <T> RecyclerView createGrid(Object parent, RecyclerView rcv, int rowLayout, int columns, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass) {
        // Only android.app.Fragment is recognised. Any other parent, a fragment that is not
        // attached, or a null rcv makes this return null.
        try {
            Activity activity = null;
            if (parent instanceof Activity)
                activity = ((Activity) parent);
            else if (parent instanceof Fragment) {
                Method getActivity = parent.getClass().getMethod("getActivity");
                activity = (Activity) getActivity.invoke(parent);
            }

            if (rcv != null && activity != null) {
                rcv.setHasFixedSize(true);
                // columns must be at least 1, because GridLayoutManager rejects smaller counts.
                // That exception is logged and null is returned.
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, columns);

                return create(activity, rcv, rowLayout, list, viewHolderClass, layoutManager);
            }
        } catch (Exception e) {
            Log.d("RecyclerView_Create", e.getMessage());
        }
        return null;
    }

    /**
     * Create linear RecyclerView with certan RecyclerView
     *
     * @param parent Activity or Fragment
     * @param rcv    RecyclerView
     */
    @NonNull
    private static <T> RecyclerView create(Object parent, RecyclerView rcv, int rowLayout, int orientaion, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass) {
        try {
            Activity activity = null;
            if (parent instanceof Activity)
                activity = ((Activity) parent);
            else if (parent instanceof Fragment) {
                Method getActivity = parent.getClass().getMethod("getActivity");
                activity = (Activity) getActivity.invoke(parent);
            }

            if (rcv != null && activity != null) {
                rcv.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, orientaion, false);

                return create(activity, rcv, rowLayout, list, viewHolderClass, layoutManager);
            }
        } catch (Exception e) {
            Log.d("RecyclerView_Create", e.getMessage());
        }
        return null;
    }

    /**
     * Create linear RecyclerView found by its resource id
     *
     * @param parent      Activity or Fragment
     * @param lsvResource RecyclerView resource id
     */
    @NonNull
    private static <T> RecyclerView create(Object parent, int lsvResource, int rowLayout, int orientaion, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass) {
        try {
            // parent must have a public findViewById(int), and it must also be an Activity or
            // Fragment for an activity to be found.
            Method findViewById = parent.getClass().getMethod("findViewById", int.class);
            RecyclerView rcv = (RecyclerView) findViewById.invoke(parent, lsvResource);
            Activity activity = null;
            if (parent instanceof Activity)
                activity = ((Activity) parent);
            else if (parent instanceof Fragment) {
                Method getActivity = parent.getClass().getMethod("getActivity");
                activity = (Activity) getActivity.invoke(parent);
            }

            if (rcv != null && activity != null) {
                rcv.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, orientaion, false);

                return create(activity, rcv, rowLayout, list, viewHolderClass, layoutManager);
            }
        } catch (Exception e) {
            Log.d("RecyclerView_Create", e.getMessage());
        }
        return null;
    }

    /**
     * Attach an adapter to the RecyclerView using the given layout manager
     *
     * @param activity Activity
     * @param rcv      RecyclerView
     */
    @NonNull
    private static <T> RecyclerView createVertical(Activity activity, RecyclerView rcv, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass, RecyclerView.LayoutManager layoutManager) {
        return create(activity, rcv, 1, list, viewHolderClass, layoutManager);
    }

    /**
     * Attach an adapter to the RecyclerView using the given layout manager
     *
     * @param activity Activity
     * @param rcv      RecyclerView
     */
    @NonNull
    private static <T> RecyclerView createHorizontal(Activity activity, RecyclerView rcv, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass, RecyclerView.LayoutManager layoutManager) {
        return create(activity, rcv, 0, list, viewHolderClass, layoutManager);
    }

    //endregion

    /**
     * Constructor
     *
     * @param activity The holding Activity must be passed
     * @param resource The Row Resource
     * @param dataset  The list of items
     */
    public AmtRecyclerViewAdapter(Activity activity, int resource, final List<TDataSet> dataset, Class<TViewHolder> viewHolderClass) {
        this.activity = activity;
        this.dataset = dataset;
        layout = resource;
        this.viewHolderClass = viewHolderClass;
    }

    @NonNull
    private static <T> RecyclerView create(Activity activity, RecyclerView rcv, int rowLayout, List<T> list, Class<? extends AMTRecyclerViewHolder> viewHolderClass, RecyclerView.LayoutManager layoutManager) {
        rcv.setLayoutManager(layoutManager);

        // Raw type: the item type and the holder class are not checked against each other at
        // compile time.
        RecyclerView.Adapter adapter = new AmtRecyclerViewAdapter(activity, rowLayout, list, viewHolderClass);
        rcv.setAdapter(adapter);
        // The size is in pixels.
        rcv.setScrollBarSize(10);

        return rcv;
    }

    public void setOnItemClickListener(AmtRecyclerViewAdapter.OnItemClickListener listener) {
        OnItemClickListener = listener;
    }

    /**
     * viewHolderClass needs a public constructor taking (View, AmtRecyclerViewAdapter). If it
     * fails, the exception is printed and thrown on.
     */
    @Override
    public TViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        convertView = inflater.inflate(layout, parent, false);
        try {
            Constructor<?> cTor = viewHolderClass.getConstructor(View.class, AmtRecyclerViewAdapter.class);
            currentViewHolder = (TViewHolder) cTor.newInstance(convertView, this);

            viewHolders.add(currentViewHolder);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return currentViewHolder;
    }

    /**
     * The click handler is set again on every bind so that it captures the item at this position.
     * notifyDataSetChanged runs before the listener, so any click rebinds every row.
     */
    @Override
    public void onBindViewHolder(TViewHolder holder, int position) {

        holder.setBinding(dataset.get(position), position);

        final TDataSet element = dataset.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    notifyDataSetChanged();

                    if (OnItemClickListener != null)
                        OnItemClickListener.onItemClick(element);

                } catch (Exception e) {
                    Log.d("onBindViewHolder", e.getMessage());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Save all Changes in All ViewHolders
     *
     * @param params passed to each view holder's save
     */

    public List<Model> saveAll(Object... params) {
        List<Model> savedObjects = new ArrayList<>();

        // Returns one result per holder that was created, which can differ from the number of
        // items.
        for (TViewHolder vh : viewHolders) {
            Model savedObject = vh.save(params);
            savedObjects.add(savedObject);
        }

        return savedObjects;
    }

    /**
     * Save changes in current view holder
     */
    public Model saveCurrent(Object... params) {
        // currentViewHolder is the most recently created holder, not the clicked or selected row;
        // it is null before the first holder exists.
        return currentViewHolder.save(params);
    }

    //region AddItems

    public void add(final TDataSet item) {
        // runOnUiThread lets add be called from a background thread; dataset is changed on the UI
        // thread too, right before the notify.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dataset.add(item);
                notifyDataSetChanged();
            }
        });
    }

    public void add(final List<TDataSet> items) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dataset.addAll(items);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Inserts and notifies at once, so the row appears right away.
     */
    public void add(int index, TDataSet item) {
        dataset.add(index, item);
        notifyDataSetChanged();
    }

    public void add(int index, List<TDataSet> items) {
        dataset.addAll(index, items);
        notifyDataSetChanged();
    }

    //endregion

    //region RemoveItems

    public void refresh(Model item) {
        for (AMTRecyclerViewHolder holder : viewHolders) {
            // Items are matched by reference, not with equals.
            if (item == holder.currentItem) {
                holder.setBinding(item, holder.position);
            }
        }

        notifyDataSetChanged();
    }

    public void clear() {
        dataset.clear();
        notifyDataSetChanged();
    }

    public void remove(List<Model> items) {
        dataset.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        dataset.remove(index);
        notifyDataSetChanged();
    }

    //endregion

    public void update(List<TDataSet> items) {
        // add(items) notifies once on the UI thread, covering the clear as well.
        dataset.clear();
        add(items);
    }

    //region getter&setter


    public TDataSet currentItem;

    public TDataSet getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(TDataSet currentItem) {
        this.currentItem = currentItem;
    }

    /**
     * An index at or past size is ignored; a negative index passes the check and makes get throw.
     */
    public void setSelectedIndex(int index) {
        if (dataset.size() > index)
            setCurrentItem(dataset.get(index));
    }

    //endregion


    //region Events

    public interface OnItemClickListener {
        /**
         * Receives the dataset element bound to the clicked row.
         */
        void onItemClick(Object item);
    }

    //endregion
}
