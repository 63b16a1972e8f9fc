/*
 * Shows a chain of subcategories as tabs. Each element of jTabsArray is a category JSON string
 * that becomes a CategoriesListFragment tab titled with its CAT_NAME_AR, and the last tab is
 * selected once all are built. The on-screen back button returns to SearchRootCategoryFragment at
 * selectedId, while the system back handler does nothing.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtViewPagerAdapter;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.R;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSubcategoriesFragment extends AmtBaseFragment {

    @AnnView
    public ViewPager viewPager;
    @AnnView
    public TabLayout tabLayout;
    @AnnView
    public ImageButton btnBack;
    MainActivity context;

    AmtViewPagerAdapter amtViewPagerAdapter;
    /**
     * Each element is a category as a JSON string. The whole array is also handed to every tab's
     * fragment.
     */
    JSONArray jTabsArray;
    int selectedId;

    public static SearchSubcategoriesFragment create(int selectedId, JSONArray jTabsArray, boolean isService) {
        SearchSubcategoriesFragment fragment = new SearchSubcategoriesFragment();
        fragment.isService = isService;
        fragment.jTabsArray = jTabsArray;
        fragment.selectedId = selectedId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_sub_category, container, false);
        context = (MainActivity) getContext();

        AmtIni.initializeComponents(view, this);
        if (jTabsArray != null) {
            try {
                for (int i = 0; i < jTabsArray.length(); i++) {
                    createTab(jTabsArray.getString(i));
                }
                // Selects the last tab, i.e. the deepest category in the chain.
                viewPager.setCurrentItem(jTabsArray.length() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).initializeFragment(
                        SearchRootCategoryFragment.create(selectedId, isService));
            }
        });
        return view;
    }

    /**
     * Each call appends one tab, rebinds the adapter and sets up tabLayout again, then re-applies
     * every custom tab view, since setup replaces the tabs. For example, three strings leave count
     * 3 with item 2 selected. An exception such as a missing CAT_NAME_AR is swallowed; if it is
     * thrown before add, that entry gets no tab.
     */
    public void createTab(String cateJsonString) {
        try {
            JSONObject o = new JSONObject(cateJsonString);
            String catName = o.getString("CAT_NAME_AR");
            if (amtViewPagerAdapter == null)
                amtViewPagerAdapter = new AmtViewPagerAdapter(getChildFragmentManager());
            amtViewPagerAdapter.add(CategoriesListFragment.create(o, selectedId, jTabsArray, isService), catName);
            viewPager.setAdapter(amtViewPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < amtViewPagerAdapter.getCount(); i++)
                setTabView(i);
            viewPager.setCurrentItem(amtViewPagerAdapter.getCount() - 1);
        } catch (Exception e) {
        }
    }

    private void setTabView(int i) {
        // Title only; sub-category tabs carry no icon.
        View v = LayoutInflater.from(context).inflate(R.layout.sub_category_custom_tab, null);
        TextView title = (TextView) v.findViewById(R.id.txbTitle);
        title.setText(amtViewPagerAdapter.getPageTitle(i));
        tabLayout.getTabAt(i).setCustomView(v);
    }

    /**
     * Intentionally empty: only btnBack navigates away from this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
