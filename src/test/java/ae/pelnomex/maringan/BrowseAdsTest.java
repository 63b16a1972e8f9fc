/*
 * Drives MainActivity through the ads browsing screens against the server data the ServerTest base
 * provides, and asserts what each screen shows. Small static helpers find views in the current
 * fragment, bring list rows into being, click and wait; BrowseServicesTest imports them and
 * ItemActionsTest calls logIn. Every step that fires requests is followed by idle, which waits for
 * the progress dialog to close, so the assertions read screens that already have their answers.
 * Tests that add ads first put the seed customer's session into the static TBL_CUSTOMERS fields to
 * post them, then clear those fields so the app starts with no session.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.AmtViewPagerAdapter;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Fragments.CategoryItemsFragment;
import ae.pelnomex.maringan.Fragments.ItemDetailsFragment;
import ae.pelnomex.maringan.Fragments.SearchRootCategoryFragment;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads -> root category tabs -> category list -> item list -> item details and back. */
public class BrowseAdsTest extends ServerTest {

    /**
     * Searches only the current fragment's view and gives null when the id is not there; click
     * relies on that null to fall back to the whole activity.
     */
    static View view(MainActivity a, int id) {
        return a.getCurrentFragment().getView().findViewById(id);
    }

    /**
     * The cast assumes the current fragment has a RecyclerView with id listView; on any other
     * screen it throws.
     */
    static RecyclerView list(MainActivity a) {
        return (RecyclerView) view(a, R.id.listView);
    }

    /** The category list on the given tab of the current tab screen. */
    static RecyclerView tabList(MainActivity a, int tab) {
        // Reads the list from the fragment the pager's adapter returns for the tab, so that
        // fragment's view must already exist or getView gives null.
        ViewPager pager = (ViewPager) view(a, R.id.viewPager);
        return (RecyclerView) ((AmtViewPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.listView);
    }

    static View row(RecyclerView list, int position) throws Exception {
        // A RecyclerView binds only rows near the visible range, so the row is scrolled to and
        // layout is settled before its holder is looked up; an unbound position gives a null
        // holder, and the next line would throw.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets the requests of a step finish: the progress dialog closes when their answers are in. */
    static void idle() throws Exception {
        // The settle before the wait lets the step's posted work start, so the dialog check cannot
        // pass before the dialog appears; the settle after it runs work posted once the answers
        // are in.
        settle();
        waitFor(() -> !MainActivity.mainActivity.dialog.isShowing());
        settle();
    }

    static void click(MainActivity a, int id) throws Exception {
        View v = view(a, id);
        (v != null ? v : a.findViewById(id)).performClick();
        idle();
    }

    /** Logs the seed customer in on the server and makes that session the app's: the session. */
    static JSONObject logIn() throws Exception {
        // The session fields are static, so every request the app makes afterwards runs as the
        // seed customer until they are cleared, as addCars does.
        JSONObject s = seedSession();
        TBL_CUSTOMERS.CST_ID = s.getLong("CST_ID");
        TBL_CUSTOMERS.SON_ID = s.getLong("SON_ID");
        TBL_CUSTOMERS.SON_KEY = s.getString("SON_KEY");
        return s;
    }

    @Test
    public void browseMotorsToItemDetailsAndBack() throws Exception {
        // Logging in first lets the rating of 3 be stored, which the details screen's bar shows
        // later.
        JSONObject seed = logIn();
        post("rateItem", "{\"ITM_ID\":1,\"Rating\":3}", seed);
        MainActivity a = startMain();
        click(a, R.id.btnAdds);
        click(a, R.id.btnMotors);
        assertTrue(a.getCurrentFragment() instanceof SearchRootCategoryFragment);
        TabLayout tabs = (TabLayout) view(a, R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Motors for sale", text(tabs.getTabAt(1).getCustomView(), R.id.txbTitle));
        assertTrue(((ImageView) tabs.getTabAt(1).getCustomView().findViewById(R.id.imgIcon)).getDrawable() != null);

        RecyclerView categories = tabList(a, 1);
        // Row 0 is the added "Search all sub-categories" row, so the tab's own categories start at
        // row 1.
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Search all sub-categories", text(row(categories, 0), R.id.lblName));
        assertEquals("سيارات للبيع", text(row(categories, 1), R.id.lblName));
        row(categories, 0).performClick();
        idle();

        // "search all" lists the tab's category and everything below it; the hidden ad is left out
        assertTrue(a.getCurrentFragment() instanceof CategoryItemsFragment);
        // The header count and the list size are both 1, which shows that the hidden ad is counted
        // nowhere.
        assertEquals("مركبات للبيع", text(a.findViewById(R.id.layoutHeader), R.id.lblTitle));
        assertEquals("1", text(a.findViewById(R.id.layoutHeader), R.id.lblCount));
        assertEquals(1, list(a).getAdapter().getItemCount());
        row(list(a), 0).performClick();
        idle();

        assertTrue(a.getCurrentFragment() instanceof ItemDetailsFragment);
        // Polls until the images layout is shown, the sign taken here that the details answer has
        // filled the screen.
        waitFor(() -> a.findViewById(R.id.layoutImages).isShown());
        View details = a.getCurrentFragment().getView();
        assertEquals("تويوتا كورولا 2015", text(details, R.id.lblTitle));
        assertEquals("مارينجان", text(details, R.id.lblOwner));
        assertEquals("9500000 SDG", text(details, R.id.lblPrice));
        // The date is reformatted from the server's 24-hour form to a 12-hour form in the default
        // locale, so the expected text is built the same way; in an English locale 2024-05-01
        // 09:00:00 gives 2024/05/01 (09:00 AM).
        assertEquals(new SimpleDateFormat("yyyy/MM/dd (hh:mm a)").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .parse("2024-05-01 09:00:00")), text(details, R.id.lblInsertionDate));
        assertEquals("الخرطوم", text(details, R.id.lblLocation));
        // The category path runs from the root to the ad's own category, joined with "->".
        assertEquals("المركبات->مركبات للبيع->سيارات للبيع", text(details, R.id.lblCategory));
        assertEquals(String.format("%d images", 1), text(details, R.id.lblImageCount));
        assertEquals(1, ((RecyclerView) details.findViewById(R.id.listViewImages)).getAdapter().getItemCount());
        // The bar shows the 3 posted at the start of the test.
        assertEquals(3, ((RatingBar) details.findViewById(R.id.rtbRating)).getRating(), 0);
        LinearLayout properties = details.findViewById(R.id.layoutProperties);
        assertEquals(4, properties.getChildCount());
        assertEquals("الماركة", text(properties.getChildAt(0), R.id.lblTitle));
        assertEquals("تويوتا", text(properties.getChildAt(0), R.id.lblValue));
        assertEquals("مكيف هواء", text(properties.getChildAt(3), R.id.lblTitle));
        // The fourth property row has a title but no value view at all, not an empty one.
        assertNull(properties.getChildAt(3).findViewById(R.id.lblValue));

        // Back first returns to the item list with its rows bound again, then to the tab screen
        // still on tab 1.
        click(a, R.id.btnBack);
        assertTrue(a.getCurrentFragment() instanceof CategoryItemsFragment);
        assertEquals("تويوتا كورولا 2015", text(row(list(a), 0), R.id.lblTitle));
        click(a, R.id.btnBack);
        assertTrue(a.getCurrentFragment() instanceof SearchRootCategoryFragment);
        assertEquals(1, ((ViewPager) view(a, R.id.viewPager)).getCurrentItem());
    }

    /**
     * Twelve cars for rent (229), newest last, in Khartoum city (11) and Wad Madani (21) by turns; car i has
     * the picture "pic i".
     */
    void addCars() throws Exception {
        JSONObject seed = logIn();
        for (int i = 1; i <= 12; i++) {
            // Odd i go to location 11 and even i to 21, and the price is i; for example, car 4
            // gets LOC_ID 21 and price 4. The new id is read from the first object of the array
            // the add request returns.
            long id = new JSONArray(post("addIem", "{\"ITM_TITLE\":\"car " + i + "\",\"CAT_ID\":229,\"LOC_ID\":"
                    + (i % 2 == 0 ? 21 : 11) + ",\"ITM_PRICE\":" + i + "}", seed)).getJSONObject(0).getLong("ITM_ID");
            // Each car gets one picture, so row pictures can be matched to their cars later.
            post("addItemPictures", "[{\"ITM_ID\":" + id + ",\"ICP_PHOTO\":\"pic " + i + "\"}]", seed);
        }
        // Clears the static session, so the activity started next has no logged-in customer.
        TBL_CUSTOMERS.CST_ID = TBL_CUSTOMERS.SON_ID = 0;
        TBL_CUSTOMERS.SON_KEY = null;
    }

    MainActivity openCarsForRent() throws Exception {
        MainActivity a = startMain();
        click(a, R.id.btnAdds);
        click(a, R.id.btnMotors);
        // Row 1 of tab 0 is the first real category after "search all", the one the added cars are
        // in, as the header count of 12 in the paging test shows.
        row(tabList(a, 0), 1).performClick();
        idle();
        return a;
    }

    void scrollToEnd(RecyclerView list) throws Exception {
        // smoothScrollToPosition animates, so the main looper runs two seconds of fake time to let
        // the scroll reach the end and ask for the next page; idle then waits for that page's
        // answer.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void pagingAsksFromTheLoadedCountAndStopsAtTheEnd() throws Exception {
        addCars();
        MainActivity a = openCarsForRent();
        assertEquals("سيارات للإيجار", text(a.findViewById(R.id.layoutHeader), R.id.lblTitle));
        assertEquals("12", text(a.findViewById(R.id.layoutHeader), R.id.lblCount));
        // The first page holds 10 of the 12 ads, newest first, so row 0 is car 12.
        assertEquals(10, list(a).getAdapter().getItemCount());
        assertEquals("car 12", text(row(list(a), 0), R.id.lblTitle));
        // Reaching the end asks for the page that follows the 10 rows already loaded, which brings
        // the last two, car 2 and car 1.
        scrollToEnd(list(a));
        assertEquals(12, list(a).getAdapter().getItemCount());
        assertEquals("car 2", text(row(list(a), 10), R.id.lblTitle));
        assertEquals("car 1", text(row(list(a), 11), R.id.lblTitle));
        // A second scroll to the end asks from 12, gets nothing back and adds no rows.
        scrollToEnd(list(a));
        assertEquals(12, list(a).getAdapter().getItemCount());
        // Past the end the answer is empty; a refresh starts over, and the new list pages again.
        list(a).smoothScrollBy(0, 1);
        list(a).stopScroll();
        idle();
        click(a, R.id.btnRefresh);
        // Refresh reloads the first page of 10, and paging from it reaches 12 again, so the end
        // met earlier does not block paging on the new list.
        assertEquals(10, list(a).getAdapter().getItemCount());
        scrollToEnd(list(a));
        assertEquals(12, list(a).getAdapter().getItemCount());
    }

    @Test
    public void rowsShownAgainBeforeTheOtherRowsPicturesComeKeepTheirOwn() throws Exception {
        addCars();
        MainActivity a = openCarsForRent();
        // The first rows' holders show later rows, whose pictures are asked for, and then the first rows again.
        list(a).scrollBy(0, 5000);
        list(a).scrollBy(0, -5000);
        settle();
        // Rows 0 and 1 hold cars 12 and 11, so their small photos must be "pic 12" and "pic 11",
        // not the pictures fetched for the rows shown in between.
        for (int i = 0; i < 2; i++)
            assertEquals("pic " + (12 - i), ((JSONObject) ((AmtRecyclerViewAdapter) list(a).getAdapter()).dataset.get(i))
                    .getString("ITM_SMALL_PHOTO"));
    }

    @Test
    public void itemListSearchBoxLocationAndRefresh() throws Exception {
        addCars();
        MainActivity a = openCarsForRent();
        SearchView search = (SearchView) view(a, R.id.searchView);
        search.setIconified(false);
        search.setQuery("car 1", true);
        // Scrolls while the search answer is still pending; the list must still hold only the four
        // matches once it arrives.
        list(a).scrollBy(0, 500); // before the answer
        idle();
        // car 1, car 10, car 11, car 12
        assertEquals(4, list(a).getAdapter().getItemCount());
        assertEquals("4", text(a.findViewById(R.id.layoutHeader), R.id.lblCount));
        // The SearchView close button is found by its platform id name. The first tap clears the
        // query text and the second acts on the empty box, after which the unfiltered first page
        // of 10 is back.
        View close = search.findViewById(a.getResources().getIdentifier("search_close_btn", "id", "android"));
        close.performClick();
        close.performClick();
        idle();
        assertEquals(10, list(a).getAdapter().getItemCount());

        // Gezira (LOC 2) takes in its child Wad Madani (21)
        Spinner locations = (Spinner) view(a, R.id.spnLocationSearch);
        // Selecting only sets the filter; the refresh click that follows sends it.
        locations.setSelection(2);
        settle();
        click(a, R.id.btnRefresh);
        // Six of the twelve cars have even numbers and so sit in Wad Madani (21); none of the
        // Khartoum city cars are listed.
        assertEquals("6", text(a.findViewById(R.id.layoutHeader), R.id.lblCount));
        for (int i = 0; i < 6; i++)
            assertEquals("Location: ود مدني", text(row(list(a), i), R.id.lblLocation));
    }
}
