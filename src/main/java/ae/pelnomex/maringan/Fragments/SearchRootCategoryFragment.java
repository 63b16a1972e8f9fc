/*
 * Shows root categories as tabs in a ViewPager, each tab a CategoriesListFragment for one
 * RootTabInfo. Category data is fetched by posting the static catId to "getSearchCategories02" and
 * is cached in static catList, so later views reuse it until create(long, ...) clears it. catId,
 * tabInfos, catList and the adapter are static, so the last create(long, ...) call decides the
 * tabs that any later instance shows. Back returns to MainActivity.lastFragment, or to
 * HomeFragment when that is null.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtViewPagerAdapter;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.RootTabInfo;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRootCategoryFragment extends AmtBaseFragment implements ViewPager.OnPageChangeListener {

    @AnnView
    public ViewPager viewPager;
    @AnnView
    public TabLayout tabLayout;
    @AnnView
    public ImageButton btnBack;
    MainActivity context;
    /**
     * A null value means the next view must fetch. It is set to an empty list before the request
     * and filled while the response is parsed. It is reset to null when parsing fails.
     */
    public static List<JSONObject> catList;
    static long catId;

    static AmtViewPagerAdapter amtViewPagerAdapter;
    /**
     * Tab index to select. Only create(int, boolean) sets it; the other factory leaves it at 0.
     */
    int selectedId;

    /**
     * Leaves catId, tabInfos and catList untouched, so the previous tabs and cached list are
     * reused with a chosen tab. SearchSubcategoriesFragment's back button uses this factory.
     */
    public static SearchRootCategoryFragment create(int selectedId, boolean isService) {
        SearchRootCategoryFragment fragment = new SearchRootCategoryFragment();
        fragment.isService = isService;
        fragment.selectedId = selectedId;
        return fragment;
    }
    // Until a category is browsed (Ads -> Search -> search by categories on a fresh start), the
    // tabs of the Ads menu's roots, fetched together under catId 0.
    public static final RootTabInfo[] ADS_ROOTS = {
            RootTabInfo.create(1, R.string.btn_motors, R.mipmap.motor),
            RootTabInfo.create(2646, R.string.btn_property, R.mipmap.property_for_sale),
            RootTabInfo.create(293, R.string.btn_jobs, R.mipmap.looking_for_job),
            RootTabInfo.create(4, R.string.classifieds, R.mipmap.classifieds)};
    static RootTabInfo[] tabInfos = ADS_ROOTS;
    /**
     * Clearing catList forces a fetch for the new catId. With no varargs, tabInfos becomes an
     * empty array and no tabs are built.
     */
    public static SearchRootCategoryFragment create(long catId, boolean isService, RootTabInfo... tabInfos) {
        SearchRootCategoryFragment fragment = new SearchRootCategoryFragment();
        SearchRootCategoryFragment.catId = catId;
        fragment.isService = isService;
        SearchRootCategoryFragment.tabInfos = tabInfos;
        catList = null;
        return fragment;
    }

    /**
     * Linear scan. Entries without CAT_ID are skipped through the caught exception, and null is
     * returned when no entry matches. catList must be non-null.
     */
    public JSONObject getCategory(long catId) {
        for (int i = 0; i < catList.size(); i++) {
            try {
                if (catList.get(i).getLong("CAT_ID") == catId)
                    return catList.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_root_category, container, false);
        context = (MainActivity) getContext();

        AmtIni.initializeComponents(view, this);
        // All three page callbacks below are empty.
        viewPager.setOnPageChangeListener(this);
        getCatList();
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return view;
    }


    private void getCatList() {
        if (catList == null) {
            MainActivity.mainActivity.dialog.show();
            JSONObject p = new JSONObject();
            try {
                p.put("CAT_ID", catId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catList = new ArrayList<>();
            new AmtHttpResponse(new IUrlHttpResponse() {
                @Override
                public void onResponseCompleted(String s) {
                    // An empty response adds nothing and builds no tabs; the dialog is still
                    // dismissed below.
                    if (AmtExt.isNotNullOrEmpty(s)) {
                        try {
                            JSONObject cats = new JSONObject(s);
                            JSONArray jArray = new JSONArray(cats.getString("CategoryList"));
                            for (int i = 0; i < jArray.length(); i++) {
                                // Each element is rebuilt as a JSONObject from its string form.
                                catList.add(new JSONObject(jArray.getString(i)));
                            }
                            // The response can arrive after the fragment is detached. createTabs
                            // needs getChildFragmentManager and getString, which require the
                            // fragment to be attached.
                            if (isAdded())
                                createTabs();
                            MainActivity.mainActivity.dialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reset so that a later getCatList sends the request again.
                            catList = null;
                            MainActivity.mainActivity.dialog.dismiss();
                        }
                    }
                    MainActivity.mainActivity.dialog.dismiss();
                }

                @Override
                public void onResponseFailed(String s) {
                    MainActivity.mainActivity.dialog.dismiss();
                }
            }).sendPostRequest("getSearchCategories02", p.toString());
        } else {
            // Cached path: tabs are built at once, with no request.
            createTabs();
        }
    }

    /**
     * Each RootTabInfo gets its matching category from catList, or null when none matches; these
     * are the shared static objects, including the ADS_ROOTS entries. A tab's index is the adapter
     * count before it is added, so tab i receives i. Custom tab views are set only after
     * setupWithViewPager, because the tabs exist only from then on. With ADS_ROOTS, selectedId 2
     * opens the tab for id 293, while selectedId 4 fails the range check and keeps the first tab.
     */
    private void createTabs() {
        amtViewPagerAdapter = new AmtViewPagerAdapter(getChildFragmentManager());
        for (RootTabInfo tab : tabInfos) {
            tab.category = getCategory(tab.catId);
            amtViewPagerAdapter.add(CategoriesListFragment.create(tab,
                    amtViewPagerAdapter.getCount(), isService, 0),
                    getString(tab.catTitle), tab.catLogo);
        }
        viewPager.setAdapter(amtViewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < amtViewPagerAdapter.getCount(); i++) {
            setTabView(i);
        }
        if (selectedId < viewPager.getAdapter().getCount())
            viewPager.setCurrentItem(selectedId);
        ((MainActivity) getActivity()).dialog.dismiss();
    }

    private void setTabView(int i) {
        // Custom tab layout showing the adapter's icon and title for position i.
        View v = LayoutInflater.from(context).inflate(R.layout.root_category_custom_tab, null);
        ImageView icon = (ImageView) v.findViewById(R.id.imgIcon);
        icon.setImageResource(amtViewPagerAdapter.getIcon(i));
        TextView title = (TextView) v.findViewById(R.id.txbTitle);
        title.setText(amtViewPagerAdapter.getPageTitle(i));
        tabLayout.getTabAt(i).setCustomView(v);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        if (getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).lastFragment != null)
                ((MainActivity) getActivity()).initializeFragment(((MainActivity) getActivity()).lastFragment);
            else
                ((MainActivity) getActivity()).initializeFragment(HomeFragment.class);
        }
    }
}
