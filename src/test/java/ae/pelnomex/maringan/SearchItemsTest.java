/*
 * Exercises MainActivity's Ads search against the server's seed data: the full list, a text query,
 * a location filter with refresh, an item's details and the way back, and the search-by-categories
 * tabs. It uses BrowseAdsTest's click, idle, list, row and view helpers together with
 * ServerTest's. The end shows that the category tabs follow static browse state: with nothing
 * browsed they are the Ads roots, and after Jobs is opened they are that category's children.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Fragments.ItemDetailsFragment;
import ae.pelnomex.maringan.Fragments.SearchItemsFragment;
import ae.pelnomex.maringan.Fragments.SearchRootCategoryFragment;

import android.support.design.widget.TabLayout;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Test;

import static ae.pelnomex.maringan.BrowseAdsTest.click;
import static ae.pelnomex.maringan.BrowseAdsTest.idle;
import static ae.pelnomex.maringan.BrowseAdsTest.list;
import static ae.pelnomex.maringan.BrowseAdsTest.row;
import static ae.pelnomex.maringan.BrowseAdsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Ads -> Search: text, location, refresh, details, search by categories. */
public class SearchItemsTest extends ServerTest {

    @Test
    public void searchAllItems() throws Exception {
        MainActivity a = startMain();
        click(a, R.id.btnAdds);
        click(a, R.id.btnSearch);
        assertTrue(a.getCurrentFragment() instanceof SearchItemsFragment);
        // every visible item of every category, newest first
        assertEquals(9, list(a).getAdapter().getItemCount());
        assertEquals("مطعم البحر", text(row(list(a), 0), R.id.lblTitle));

        SearchView search = (SearchView) view(a, R.id.searchView);
        search.setIconified(false);
        // Passing true submits the query; idle lets the filtered answer reach the list.
        search.setQuery("شقة", true);
        idle();
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("شقة ثلاث غرف للإيجار", text(row(list(a), 0), R.id.lblTitle));

        // The query is cleared without submitting, so the refresh filters by spinner position 3
        // alone.
        search.setQuery("", false);
        ((Spinner) view(a, R.id.spnLocationSearch)).setSelection(3);
        settle();
        click(a, R.id.btnRefresh);
        assertEquals(1, list(a).getAdapter().getItemCount());
        row(list(a), 0).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof ItemDetailsFragment);
        assertEquals("مطعم البحر", text(a.getCurrentFragment().getView(), R.id.lblTitle));
        assertEquals("البحث المحلي->مطاعم", text(a.getCurrentFragment().getView(), R.id.lblCategory));

        // Coming back keeps the filtered list of one item.
        click(a, R.id.btnBack);
        assertTrue(a.getCurrentFragment() instanceof SearchItemsFragment);
        assertEquals(1, list(a).getAdapter().getItemCount());

        // nothing browsed yet: the tabs of the Ads menu's roots
        click(a, R.id.btnSearchByCategories);
        assertTrue(a.getCurrentFragment() instanceof SearchRootCategoryFragment);
        TabLayout tabs = (TabLayout) view(a, R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Jobs", text(tabs.getTabAt(2).getCustomView(), R.id.txbTitle));
        assertEquals("مركبات للإيجار", text(row(BrowseAdsTest.tabList(a, 0), 1), R.id.lblName));
        // The shared progress dialog is closed once the tabs are loaded.
        assertFalse(a.dialog.isShowing());

        // tabs answered after the user left are not built
        click(a, R.id.btnHome);
        click(a, R.id.btnAdds);
        click(a, R.id.btnSearch);
        // Resets the browse state to the Ads roots, then opens categories and leaves for home at
        // once, so the tab answers arrive after the fragment is gone; the settle lets them arrive
        // without anything failing.
        SearchRootCategoryFragment.create(0, false, SearchRootCategoryFragment.ADS_ROOTS);
        view(a, R.id.btnSearchByCategories).performClick();
        a.btnHome.performClick();
        settle();

        // then the category tabs last browsed
        click(a, R.id.btnHome);
        click(a, R.id.btnAdds);
        click(a, R.id.btnJobs);
        click(a, R.id.btnHome);
        click(a, R.id.btnAdds);
        click(a, R.id.btnSearch);
        click(a, R.id.btnSearchByCategories);
        tabs = (TabLayout) view(a, R.id.tabLayout);
        assertEquals("Looking for a job", text(tabs.getTabAt(0).getCustomView(), R.id.txbTitle));
    }
}
