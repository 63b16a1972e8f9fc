/*
 * Lists the child categories of one root category in a RecyclerView and routes a tap to the next
 * screen. Static create methods set the fields directly instead of through an arguments Bundle.
 * onCreateView reads CAT_ID from rootCategory into rootCatId. getCatList then builds the list once
 * from the static SearchRootCategoryFragment.catList, keeping the entries whose CAT_ID_PARENT
 * equals rootCatId. Most roots also get a leading "search all" row. A tap on a row with CAT_TYPE 0
 * opens subcategories. Any other CAT_TYPE opens the item list for that category. A row without
 * CAT_TYPE, the "search all" row, opens the item list for the root category itself.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.RootTabInfo;
import ae.pelnomex.maringan.SearchCategoriesViewHolder;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesListFragment extends AmtBaseFragment {
    RecyclerView listView;

    JSONObject rootCategory;
    /**
     * selectedId is passed unchanged to the subcategory and item screens.
     */
    int selectedId;
    /**
     * jTabsArray is null from the two shorter create methods. It is handed on to
     * CategoryItemsFragment, whose back button uses it to choose its destination.
     */
    JSONArray jTabsArray;

    /**
     * The list is built only once per fragment instance, so a view recreated later reuses the same
     * rows.
     */
    List<JSONObject> list;
    /**
     * rootCatId stays 0 when rootCategory is null or has no CAT_ID.
     */
    long rootCatId;

    public static CategoriesListFragment create(JSONObject rootCategory, int selectedId, JSONArray jTabsArray, boolean isService){
        CategoriesListFragment fragment = new CategoriesListFragment();
        fragment.rootCategory = rootCategory;
        fragment.selectedId = selectedId;
        fragment.jTabsArray = jTabsArray;
        fragment.isService = isService;
        return fragment;
    }

    public static CategoriesListFragment create(JSONObject rootCategory, int selectedId, boolean isService){
        return create(rootCategory, selectedId, null, isService);
    }


    /**
     * This overload passes only tabInfo.category on and ignores itemPosition.
     */
    public static CategoriesListFragment create(RootTabInfo tabInfo, int selectedId, boolean isService, int itemPosition){
        return create(tabInfo.category, selectedId, null, isService);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories_list, container, false);
        listView = (RecyclerView) view.findViewById(R.id.listView);
        try {
            if(rootCategory!=null && rootCategory.has("CAT_ID"))
            rootCatId = rootCategory.getLong("CAT_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

            getCatList();
        return view;
    }

    private void getCatList(){
        if(list==null){
            list = new ArrayList<>();
            JSONObject JEmpty = new JSONObject();
            try {
                // Roots 293 and 1900 get no "search all" row, so their list holds only matching
                // child categories.
                if(rootCatId!=293 && rootCatId!=1900) {
                    JEmpty.put("CAT_NAME_AR", getString(R.string.search_all_sub_cats));
                    JEmpty.put("CAT_NAME_EN", getString(R.string.search_all_sub_cats));
                    // This row has CAT_ID 0 and no CAT_TYPE key. onCategoryClick relies on that
                    // missing key to send it to getHeaderCategoryItemsList.
                    JEmpty.put("CAT_ID", 0);
                    list.add(JEmpty);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Example: with rootCatId 1, only entries whose CAT_ID_PARENT is 1 are added, in the
            // same order as in catList.
            for (int i = 0; i < SearchRootCategoryFragment.catList.size(); i++) {
                try {
                    // Entries whose parent reads as the text "null" are skipped before getLong.
                    // Any other parse failure is printed and that entry is skipped.
                    if(!SearchRootCategoryFragment.catList.get(i).getString("CAT_ID_PARENT").equals("null"))
                    if (SearchRootCategoryFragment.catList.get(i).getLong("CAT_ID_PARENT") == rootCatId) {

                        list.add(SearchRootCategoryFragment.catList.get(i));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A freshly inflated view has no adapter, so each new view gets one bound to the same
        // list. The check keeps getCatList from binding a second adapter to a view that already
        // has one.
        if(listView.getAdapter()==null) {
            AmtRecyclerViewAdapter.createVertical(getActivity(), listView, R.layout.list_item_search_category, list, SearchCategoriesViewHolder.class);
            final AmtRecyclerViewAdapter adapter = (AmtRecyclerViewAdapter) listView.getAdapter();
            adapter.setOnItemClickListener(new AmtRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object item) {
                    onCategoryClick((JSONObject) item);
                }
            });
        }
    }

    private void onCategoryClick(final JSONObject item) {
        try {
            if(item.has("CAT_TYPE")) {
                // CAT_TYPE 0 leads to getSubCategory. Any other value leads to the item list for
                // that category.
                if (item.getInt("CAT_TYPE") == 0) {
                    getSubCategory(item);
                } else {
                    getCategoryItemsList(item);
                }
            }
            else {
                getHeaderCategoryItemsList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getSubCategory(JSONObject o) {
        // Under a SearchRootCategoryFragment, a new SearchSubcategoriesFragment opens with a
        // one-element tab array holding the category's JSON text. Under any other parent, the
        // parent is cast to SearchSubcategoriesFragment and gets a new tab.
        if (getParentFragment() instanceof SearchRootCategoryFragment) {
            JSONArray jsonArray = new JSONArray();
            // The array holds the category as a JSON string, not as a JSONObject.
            jsonArray.put(o.toString());
            ((MainActivity) getActivity()).initializeFragment(SearchSubcategoriesFragment.create(selectedId, jsonArray, isService));

        } else {
            ((SearchSubcategoriesFragment) getParentFragment()).createTab(o.toString());
        }


    }

    private void getCategoryItemsList(JSONObject category) {
        // rootCatId becomes the item screen's tab category id, together with the tapped category.
        // Any exception is ignored, and the current screen then stays in place.
        try {
            ((MainActivity) getActivity()).initializeFragment(CategoryItemsFragment.create(rootCatId, isService, category, selectedId, jTabsArray,null, 0));
        } catch (Exception e) {

        }
    }

    /**
     * The item screen opens for rootCategory itself, so it shows items from the whole root.
     */
    private void getHeaderCategoryItemsList() {
        try {
            ((MainActivity) getActivity()).initializeFragment(CategoryItemsFragment.create(rootCatId, isService, rootCategory, selectedId, jTabsArray,null, 0));
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {

    }
}
