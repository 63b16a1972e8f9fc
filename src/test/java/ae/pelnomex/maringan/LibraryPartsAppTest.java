/*
 * Exercises app-side helpers against the server from ServerTest: a paged, searchable RecyclerView
 * list wired by AmtRecyclerViewAdapter and ListItemsDisplay, and the two location adapters that
 * pick Arabic or English names by the stored language. It also covers the mobile confirmation
 * dialog, fed by typing or by an SMS broadcast, and the activity's database reset. Each test
 * starts MainActivity with startMain and then drives views directly, using waitFor and settle to
 * let requests and the main looper catch up. The list test depends on step order, because each
 * search, scroll or close changes what the paging helper requests next.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.ActiveAndroid;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.MobileConfirmationDialog;
import ae.pelnomex.maringan.ListAdapters.LocationAdapter;
import ae.pelnomex.maringan.ListAdapters.LocationListAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app-side library parts (paging helper, location adapters, code dialog, database reset). */
public class LibraryPartsAppTest extends ServerTest {

    /**
     * Nudges the list one pixel and stops it, so the list ends in the idle scroll state that the
     * scroll listener reacts to; settle then lets any page request this starts run.
     */
    private static void scrollStops(RecyclerView rcv) throws Exception {
        rcv.smoothScrollBy(0, 1);
        rcv.stopScroll();
        settle();
    }

    @Test
    public void listItemsDisplayPagesSearchesAndStopsAtTheEnd() throws Exception {
        MainActivity activity = startMain();
        final List<JSONObject> rows = new ArrayList<>();
        RecyclerView rcv = new RecyclerView(activity);
        // The fixed 5000-pixel height lets all nine rows lay out at once, so getChildCount can
        // count them later.
        activity.addContentView(rcv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5000));
        // The assertions below read this same rows list, which the paging helper fills and the
        // adapter shows.
        AmtRecyclerViewAdapter.createVertical(activity, rcv, R.layout.list_item_display_item, rows, ItemDisplayRecyclerViewHolder.class);
        SearchView searchView = new SearchView(activity);
        ListItemsDisplay.initializeSearchView(searchView, rcv, 0);
        ListItemsDisplay.setListViewOnScroll(activity, rcv, searchView, 0);

        // The second argument true submits the query, which starts a search; only one row matches
        // it.
        searchView.setQuery("مطعم", true);
        waitFor(() -> rows.size() == 1);
        assertEquals("مطعم البحر", rows.get(0).getString("ITM_TITLE"));

        // Scrolling to the last row loads the rows after it (the box text is not submitted yet).
        // Two stops at the bottom before the page comes add it once.
        searchView.setQuery("", false);
        rcv.smoothScrollBy(0, 1);
        rcv.stopScroll();
        scrollStops(rcv);
        waitFor(() -> rows.size() == 9);
        settle();
        // Nine laid-out children, not just nine entries, shows the adapter was told about the
        // appended rows.
        assertEquals(9, rcv.getChildCount());

        // Past the end the server answers empty; from then on scrolling requests nothing.
        scrollStops(rcv);
        // Clearing the rows and notifying the adapter empties the screen; if the helper still
        // requested pages, the next stop would refill rows and the zero count below would fail.
        rows.clear();
        rcv.getAdapter().notifyDataSetChanged();
        settle();
        scrollStops(rcv);
        settle();
        assertEquals(0, rows.size());

        // A new search pages again.
        searchView.setQuery("مطعم", true);
        waitFor(() -> rows.size() == 1);
        searchView.setQuery("", false);
        scrollStops(rcv);
        waitFor(() -> rows.size() == 9);

        // Closing an empty search box reloads from the first row.
        searchView.setIconified(true);
        // setIconified(true) closes the box; with empty text the list refetches from the start,
        // giving nine rows again.
        waitFor(() -> rows.size() == 9);

        // A search whose request fails leaves no row of the old list on screen.
        server.stop();
        searchView.setQuery("x", true);
        settle();
        assertEquals(0, rcv.getChildCount());
    }

    @Test
    public void locationAdaptersNameByStoredLanguage() throws Exception {
        MainActivity activity = startMain();
        // Location 0 is the "all" entry; location 2 has an empty English name, so Arabic is
        // expected for it even in English.
        JSONArray locations = new JSONArray()
                .put(new JSONObject("{LOC_ID:0,LOC_NAME_AR:'الكل',LOC_NAME_EN:'All'}"))
                .put(new JSONObject("{LOC_ID:1,LOC_NAME_AR:'الخرطوم',LOC_NAME_EN:'Khartoum'}"))
                .put(new JSONObject("{LOC_ID:2,LOC_NAME_AR:'كسلا',LOC_NAME_EN:''}"));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++)
            list.add(locations.getJSONObject(i));
        // LocationAdapter takes the JSONArray and LocationListAdapter takes a List, so the same
        // rows are built both ways.
        LocationAdapter adapter = new LocationAdapter(activity, locations);
        LocationListAdapter listAdapter = new LocationListAdapter(activity, list);
        FrameLayout parent = new FrameLayout(activity);
        try {
            // Before any language is set, Arabic names are shown.
            assertEquals("الخرطوم", name(adapter.getView(1, null, parent)));
            assertEquals("الخرطوم", name(listAdapter.getView(1, null, parent)));
            TBL_CUSTOMERS.setLanguage(activity, "en");
            TextView first = (TextView) adapter.getView(0, null, parent);
            assertEquals("All", first.getText().toString());
            // Position 0 is drawn gray; handing that same view back for position 1 must turn it
            // black, so the adapter resets the color on reused views.
            assertEquals(Color.GRAY, first.getCurrentTextColor());
            assertEquals("Khartoum", name(adapter.getView(1, first, parent)));
            assertEquals(Color.BLACK, first.getCurrentTextColor());
            assertEquals("كسلا", name(adapter.getDropDownView(2, null, parent)));
            assertEquals("Khartoum", name(listAdapter.getView(1, null, parent)));
            assertEquals("كسلا", name(listAdapter.getDropDownView(2, null, parent)));
        } finally {
            // Restores Arabic even when an assertion fails, so the stored language does not carry
            // into later tests.
            TBL_CUSTOMERS.setLanguage(activity, "ar");
        }
    }

    /**
     * Rows from both location adapters are plain TextViews, so the cast holds here.
     */
    private static String name(Object row) {
        return ((TextView) row).getText().toString();
    }

    @Test
    public void mobileConfirmationTakesTypedCodeOrSmsText() throws Exception {
        MainActivity activity = startMain();
        MobileConfirmationDialog typed = new MobileConfirmationDialog(activity);
        typed.show();
        ((EditText) typed.findViewById(R.id.txbCode)).setText("4321");
        typed.findViewById(R.id.btnOk).performClick();
        // OK with a typed code sets isConfirm and code and dismisses the dialog.
        assertTrue(typed.isConfirm);
        assertEquals("4321", typed.code);
        assertFalse(typed.isShowing());

        MobileConfirmationDialog cancelled = new MobileConfirmationDialog(activity);
        cancelled.show();
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertFalse(cancelled.isConfirm);
        assertFalse(cancelled.isShowing());

        MobileConfirmationDialog bySms = new MobileConfirmationDialog(activity);
        bySms.show();
        // An SMS-DELIVER PDU from +31641600986 whose text is "1234" (GSM 7-bit).
        byte[] pdu = hex("00040B911346610089F60000208062917314080431D98C06");
        // The PDU goes in the "pdus" extra with format "3gpp", as in the system's SMS received
        // intent; the dialog has to pick up the code with no click, so it listens while showing.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        settle();
        assertTrue(bySms.isConfirm);
        assertEquals("1234", bySms.code);
        assertFalse(bySms.isShowing());
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. "0A1F" gives {10, 31}; a trailing odd
     * digit is dropped because length / 2 rounds down.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void deleteDatabaseRecreatesAnEmptyDatabase() throws Exception {
        MainActivity activity = startMain();
        // A table created here must be gone after deleteDatabase, so the database is rebuilt, not
        // kept.
        ActiveAndroid.getDatabase().execSQL("CREATE TABLE notes (text TEXT)");
        assertTrue(activity.deleteDatabase());
        // sqlite_master lists every table by name, so a count of 0 for "notes" means it no longer
        // exists.
        Cursor c = ActiveAndroid.getDatabase().rawQuery("SELECT count(*) FROM sqlite_master WHERE name = ?",
                new String[]{"notes"});
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }
}
