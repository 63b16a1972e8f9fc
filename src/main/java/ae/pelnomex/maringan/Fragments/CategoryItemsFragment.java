/*
 * Shows a paged, searchable list of the items in one category, with a total count and a way back.
 * create sets the fields directly and reads catId from the category's CAT_ID. onCreateView binds
 * the views and titles the screen with CAT_NAME_AR. It then builds a PageScrolledListView over the
 * search view and RecyclerView, using the "getItems" request with catId, and its callback writes
 * the total count into lblCount. getData picks the row layout and holder by isService, binds an
 * adapter over searList, and starts a fetch only when searList is empty. Tapping an item opens a
 * service or item details screen and passes it searList and the item's index.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Interfaces.OnItemRetrieveComplete;
import ae.pelnomex.maringan.ItemDisplayRecyclerViewHolder;
import ae.pelnomex.maringan.PageScrolledListView;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.ServiceDisplayRecyclerViewHolder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItemsFragment extends AmtBaseFragment {

    MainActivity activity;
    /**
     * A self reference set in onCreateView. The retrieval callback uses it to reach lblCount.
     */
    CategoryItemsFragment categoryItemsFragment;
    /**
     * Set from create's first argument and passed unchanged to the details screens.
     */
    long tabCatId;
    /**
     * Used as the id for the "getItems" request. It stays 0 if the category has no CAT_ID.
     */
    long catId;
    String catTitle;
    public JSONObject category;
    PageScrolledListView pageScrolledListView;
    @AnnView public Button btnSort;
    @AnnView public Button btnFilter;
    @AnnView public ImageButton btnBack;
    @AnnView public TextView lblTitle;
    @AnnView public LinearLayout layoutHeader;
    @AnnView public RecyclerView listView;
    private boolean endOfList;
    @AnnView public Button btnRefresh;
    @AnnView public TextView lblCount;
    @AnnView public SearchView searchView;
    @AnnView public Spinner spnLocationSearch;
    /**
     * Starts empty and is replaced in create. It is the list the adapter displays.
     */
    List<JSONObject> searList = new ArrayList<>();
    AmtRecyclerViewAdapter listAdapter;
    int itemPosition;
    /**
     * The layout and holder class default to plain items. getData switches both together for
     * services.
     */
    int itemLayout = R.layout.list_item_display_item;
    Class<? extends AMTRecyclerViewHolder> itemDetailsViewHolderClass = ItemDisplayRecyclerViewHolder.class;
    public JSONArray jTabsArray;
    public int selectedId;
    public static CategoryItemsFragment create(long tabCatId, boolean isService, JSONObject category, int selectedId, JSONArray jTabsArray, List<JSONObject> searList, int itemPosition){
        CategoryItemsFragment fragment = new CategoryItemsFragment();
        // A given list is kept as the same object, so the caller and this fragment share its
        // contents.
        if(searList!=null)
            fragment.searList = searList;
        else
            fragment.searList = new ArrayList<>();
        fragment.isService = isService;
        fragment.category = category;
        fragment.tabCatId = tabCatId;
        fragment.selectedId = selectedId;
        fragment.jTabsArray = jTabsArray;
        fragment.itemPosition = itemPosition;
        try {
            // If CAT_ID is missing or not a number, the error is printed and catId stays 0.
            fragment.catId = category.getLong("CAT_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public void onBackPressed() {
        btnBack_OnClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must be set before the retrieval callback below can run, because the callback reads
        // lblCount through it.
        categoryItemsFragment = this;
        activity = ((MainActivity)getActivity());
        View view= inflater.inflate(R.layout.fragment_category_items, container, false);
        AmtIni.initializeComponents(view, this);

        searchView = (SearchView) view.findViewById(R.id.searchView);
        try {
            // Any failure leaves catTitle null, and the title then shows empty.
            catTitle = category.getString("CAT_NAME_AR");
        } catch (Exception e) {

        }
        lblTitle.setText(catTitle);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh calls PageScrolledListView.getData, not this fragment's getData, so the
                // adapter is not rebuilt.
                pageScrolledListView.getData();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBack_OnClick();
            }
        });

        // Of the three counts the callback receives, only totalCount is used, and it is shown as
        // plain text.
        pageScrolledListView = new PageScrolledListView(activity, searchView,
                listView, activity.dialog,
                "getItems", catId,
                new OnItemRetrieveComplete() {
            @Override
            public void OnItemRetrieveSuccessful(long totalCount, int retrievedCount, int currentCount) {
                categoryItemsFragment.lblCount.setText(String.valueOf(totalCount));
            }
        });
        MainActivity.initializeLocationSpinner(activity, spnLocationSearch);
        // getData must run after pageScrolledListView is built, because it may start a fetch
        // through it.
        getData();
        return view;
    }

    private void btnBack_OnClick() {
        // A non-null jTabsArray sends the user back to the subcategory tabs. Without one, the user
        // goes back to the root category screen.
        if (jTabsArray != null) {
            ((MainActivity) getActivity()).initializeFragment(SearchSubcategoriesFragment.create(selectedId, jTabsArray, this.isService));
        } else
            ((MainActivity) getActivity()).initializeFragment(SearchRootCategoryFragment.create(selectedId, this.isService));
    }

    private void getData(){

        // Both values feed createVertical below, so they must be switched before the adapter is
        // made.
        if(isService){
            itemLayout =R.layout.list_item_display_service;
            itemDetailsViewHolderClass =ServiceDisplayRecyclerViewHolder.class;
        }

        AmtRecyclerViewAdapter.createVertical(getActivity(), listView, itemLayout, searList, itemDetailsViewHolderClass);
        listAdapter = (AmtRecyclerViewAdapter) listView.getAdapter();

        listAdapter.setOnItemClickListener(new AmtRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Object item) {

                try {
                    // category, selectedId and jTabsArray are read from the activity's current
                    // fragment, not from this instance. If that fragment is not a
                    // CategoryItemsFragment, the cast fails, the error is printed, and nothing
                    // opens.
                    CategoryItemsFragment fragment = (CategoryItemsFragment) activity.getCurrentFragment();
                    Fragment detailsFragment;
                    // The holder class equals ServiceDisplayRecyclerViewHolder only when getData
                    // switched it for isService.
                    if(itemDetailsViewHolderClass == ServiceDisplayRecyclerViewHolder.class){
                         // indexOf returns the first position whose element equals the tapped
                         // item, or -1 if there is none. JSONObject does not override equals, so
                         // the match is by identity.
                         detailsFragment = ServiceDetailsFragment.create(tabCatId, isService, fragment.category, (JSONObject) item, fragment.selectedId, fragment.jTabsArray, CategoryItemsFragment.class, searList, listAdapter.dataset.indexOf(item));
                    }
                    else{
                         detailsFragment = ItemDetailsFragment.create(tabCatId, isService, fragment.category, (JSONObject) item, fragment.selectedId, fragment.jTabsArray, CategoryItemsFragment.class, searList, listAdapter.dataset.indexOf(item));

                    }
                    activity.initializeFragment(detailsFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Only an empty list triggers a fetch. A restored list is shown as is and scrolled only
        // when itemPosition is above 0.
        if(searList.size()==0) {
            pageScrolledListView.getData();
        }
        else if(itemPosition>0){
            listView.smoothScrollToPosition(itemPosition);
        }
    }
}
