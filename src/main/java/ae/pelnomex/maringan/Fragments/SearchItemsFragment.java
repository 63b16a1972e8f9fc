/*
 * Shows a searchable, paged list of items in a RecyclerView. Data is loaded by
 * PageScrolledListView with the "getItems" request and the search view. Tapping an item opens
 * ItemDetailsFragment, built from this fragment's state or from the current
 * CategoryItemsFragment's state, depending on which of the two the activity is showing. Other
 * buttons refetch the data or open SearchRootCategoryFragment. Back returns to AddsFragment.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Interfaces.OnItemRetrieveComplete;
import ae.pelnomex.maringan.ItemDisplayRecyclerViewHolder;
import ae.pelnomex.maringan.PageScrolledListView;
import ae.pelnomex.maringan.R;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

public class SearchItemsFragment extends AmtBaseFragment {

    @AnnView
    public SearchView searchView;

    /**
     * Not annotated; assigned by findViewById in onCreateView, as are the other views.
     */
    public Button btnRefresh;

    public Spinner spnLocationSearch;

    RecyclerView listView;
    /**
     * Supplied by create() and forwarded to ItemDetailsFragment together with the clicked item's
     * position. That position is looked up in the adapter's dataset, which is built from
     * MainActivity.searList.
     */
    List<JSONObject> searchList;
    PageScrolledListView pageScrolledListView;
    Button btnChangeLocation;
    Button btnSearchByCategories;
    MainActivity activity;
    boolean favoriteItems;

    /**
     * Both values are kept only on fields of the new instance.
     */
    public static SearchItemsFragment create(boolean favoriteItems, List<JSONObject> searchList) {
        SearchItemsFragment fragment = new SearchItemsFragment();
        fragment.favoriteItems = favoriteItems;
        fragment.searchList = searchList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_search_items, container, false);
        listView = (RecyclerView) view.findViewById(R.id.listView);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        btnChangeLocation = (Button) view.findViewById(R.id.btnChangeLocation);
        btnSearchByCategories = (Button) view.findViewById(R.id.btnSearchByCategories);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageScrolledListView.getData();
            }
        });
        spnLocationSearch = (Spinner) view.findViewById(R.id.spnLocationSearch);
        MainActivity.initializeLocationSpinner(getContext(), spnLocationSearch);
        // The cast on the next statement relies on this call having placed an
        // AmtRecyclerViewAdapter on listView.
        AmtRecyclerViewAdapter.createVertical(getActivity(), listView,
                R.layout.list_item_display_item, MainActivity.searList, ItemDisplayRecyclerViewHolder.class);
        ((AmtRecyclerViewAdapter) ((listView).getAdapter())).setOnItemClickListener(new AmtRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Object item) {
                try {
                    // When the current fragment is neither of the two checked types, the click
                    // does nothing.
                    if (activity.getCurrentFragment() instanceof SearchItemsFragment) {
                        activity.initializeFragment(
                                ItemDetailsFragment.create((JSONObject) item, isService, SearchItemsFragment.class,
                                        searchList, ((AmtRecyclerViewAdapter) (listView).getAdapter()).dataset.indexOf(item)));
                    } else if (activity.getCurrentFragment() instanceof CategoryItemsFragment) {
                        // The category screen's tabCatId, category, selectedId and jTabsArray are
                        // copied into the details fragment along with the item.
                        CategoryItemsFragment fragment = (CategoryItemsFragment) activity.getCurrentFragment();
                        activity.initializeFragment(
                                ItemDetailsFragment.create(fragment.tabCatId, isService,
                                    fragment.category, (JSONObject) item, fragment.selectedId,
                                    fragment.jTabsArray, SearchItemsFragment.class,
                                    searchList, ((AmtRecyclerViewAdapter) (listView).getAdapter()).dataset.indexOf(item)));
                    }
                } catch (Exception e) {
                    // Any failure, such as a cast of the item, is printed and the click is
                    // dropped.
                    e.printStackTrace();
                }
            }
        });
        // Must be assigned before any refresh click, since the refresh listener calls getData on
        // it. The completion callback ignores its counts.
        pageScrolledListView = new PageScrolledListView(activity, searchView,
                listView, activity.dialog, "getItems", 0L, new OnItemRetrieveComplete() {
            @Override
            public void OnItemRetrieveSuccessful(long totalCount, int retrievedCount, int currentCount) {

            }
        });
        btnChangeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btnSearchByCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).dialog.show();
                ((MainActivity) getActivity()).initializeFragment(SearchRootCategoryFragment.class);
            }
        });
        // Loads the first data as soon as the view is built.
        pageScrolledListView.getData();
        return view;
    }

    @Override
    public void onBackPressed() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).initializeFragment(AddsFragment.class);
        }
    }
}
