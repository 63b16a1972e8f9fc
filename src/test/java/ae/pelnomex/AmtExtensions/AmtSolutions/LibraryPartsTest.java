/*
 * Runs the AmtExtensions helpers under Robolectric with views built in code or from the app's
 * layouts: AmtIni's view wiring and two-way text binding, AmtExt's keyboard and JSON helpers, both
 * adapters with their holders, and AmtService's location and connectivity forwarding. Each test
 * gets a fresh Activity from setUp as context and content host. Where layout, a posted change or a
 * broadcast must run before an assertion, the test idles the main looper first.
 */
package ae.pelnomex.AmtExtensions.AmtSolutions;

import ae.pelnomex.AmtExtensions.Interfaces.IAmtLocationContext;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.SearchCategoriesViewHolder;
import ae.pelnomex.maringan.ServerTest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The AmtExtensions parts driven the way their callers use them, on plain Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so it can host content and
        // show the soft keyboard.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Binding source covering each conversion the binder needs: a String, a nullable boxed Float,
     * an int with a non-zero default, a boolean, and a method reached by a "name()" path.
     */
    public static class Row {
        public String title;
        public Float price;
        public int count = 7;
        public boolean flag;

        public String caption() {
            return "cap:" + title;
        }
    }

    /**
     * lblTitle uses its field name as the view id; the rest give name() to point at another id,
     * and each Path names a Row member.
     */
    public static class Form {
        @AnnView(Path = "title") public TextView lblTitle;
        @AnnView(name = "lblPrice", Path = "caption()") public TextView caption;
        @AnnView(name = "txbPrice", Path = "price") public EditText price;
        @AnnView(name = "txbMobileNo", Path = "count") public EditText count;
        @AnnView(name = "txbEmail", Path = "flag") public EditText flag;
    }

    /**
     * The id is what AmtIni matches against the field or name() under root.
     */
    private View add(LinearLayout root, View v, int id) {
        v.setId(id);
        root.addView(v);
        return v;
    }

    @Test
    public void amtIniWiresByIdOrNameAndBindsTextBothWays() {
        LinearLayout root = new LinearLayout(activity);
        View title = add(root, new TextView(activity), R.id.lblTitle);
        View caption = add(root, new TextView(activity), R.id.lblPrice);
        add(root, new EditText(activity), R.id.txbPrice);
        add(root, new EditText(activity), R.id.txbMobileNo);
        add(root, new EditText(activity), R.id.txbEmail);
        Row row = new Row();
        row.title = "Corolla";
        row.price = 2.5f;
        Form form = new Form();

        // The expected texts are each value's string form: 2.5f shows as "2.5", the default 7 as
        // "7" and false as "false".
        AmtIni.initializeBindComponents(root, form, row);
        assertSame(title, form.lblTitle);
        assertSame(caption, form.caption);
        assertEquals("Corolla", form.lblTitle.getText().toString());
        assertEquals("cap:Corolla", form.caption.getText().toString());
        assertEquals("2.5", form.price.getText().toString());
        assertEquals("7", form.count.getText().toString());
        assertEquals("false", form.flag.getText().toString());

        // A null String is expected to show as empty text, while caption() still runs and joins
        // null into "cap:null".
        row.title = null;
        AmtIni.bindComponents(form, row);
        assertEquals("", form.lblTitle.getText().toString());
        assertEquals("cap:null", form.caption.getText().toString());

        form.lblTitle.setText("Camry");
        form.price.setText("3.75");
        form.count.setText("42");
        form.flag.setText("true");
        // Writes view text back into Row, parsed to each field's type: "3.75" to Float, "42" to
        // int, "true" to boolean.
        AmtIni.callbackBindingComponents(form, row);
        assertEquals("Camry", row.title);
        assertEquals(3.75f, row.price, 0f);
        assertEquals(42, row.count);
        assertTrue(row.flag);

        // Empty text is expected to set the String and the boxed Float to null, while "x" cannot
        // parse as int and leaves count at 42 without failing the call.
        form.lblTitle.setText("");
        form.price.setText("");
        form.count.setText("x");
        AmtIni.callbackBindingComponents(form, row);
        assertNull(row.title);
        assertNull(row.price);
        assertEquals(42, row.count);
    }

    /**
     * Private members on both sides check that wiring and both binding directions reach fields
     * without public access.
     */
    public static class PrivateRow {
        private String title = "Corolla";
    }

    public static class PrivateForm {
        @AnnView(name = "lblTitle", Path = "title") private TextView title;
    }

    @Test
    public void amtIniWiresAndBindsPrivateFields() {
        LinearLayout root = new LinearLayout(activity);
        View view = add(root, new TextView(activity), R.id.lblTitle);
        PrivateForm form = new PrivateForm();
        PrivateRow row = new PrivateRow();
        AmtIni.initializeBindComponents(root, form, row);
        assertSame(view, form.title);
        assertEquals("Corolla", form.title.getText().toString());
        form.title.setText("Camry");
        AmtIni.callbackBindingComponents(form, row);
        assertEquals("Camry", row.title);
    }

    @Test
    public void amtExtHidesAShownKeyboardAndWritesPlainListValues() {
        EditText box = new EditText(activity);
        activity.setContentView(box);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the visibility check after hideKeyboard proves it was
        // closed using only the Activity.
        imm.showSoftInput(box, 0);
        AmtExt.hideKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Plain list values go in as they are: the String stays quoted and the Integer stays a
        // number, in list order.
        assertEquals("[\"a\",2]", AmtExt.toJsonArray(Arrays.asList("a", 2)).toString());
    }

    /**
     * The adapter receives only the class, so it must build each holder itself through this
     * adapter, view, item constructor.
     */
    public static class NameHolder extends AmtViewHolder {
        @AnnView public TextView lblName;

        public NameHolder(AMTListAdapter adapter, View convertView, JSONObject item) {
            super(adapter, convertView, item);
        }

        @Override
        public void onBinding(Object item) {
            // lblName is already wired here; list_item_string's root is the TextView itself, as
            // the tag check below shows.
            lblName.setText(((JSONObject) item).optString("LOC_NAME_EN"));
        }
    }

    /**
     * org.json's lenient parser accepts the unquoted keys and single-quoted strings used in these
     * rows.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void amtListAdapterBindsJsonRowsThroughItsHolder() throws Exception {
        List<Object> rows = new ArrayList<>();
        rows.add(json("{LOC_ID:1,LOC_NAME_EN:'Khartoum'}"));
        rows.add(json("{LOC_ID:2,LOC_NAME_EN:'Gezira'}"));
        ListView listView = new ListView(activity);
        AMTListAdapter<NameHolder> adapter = new AMTListAdapter<>(activity, R.layout.list_item_string, rows, NameHolder.class);
        listView.setAdapter(adapter);
        activity.setContentView(listView);
        // Idling runs the pending layout pass so the ListView creates its rows.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, listView.getChildCount());
        TextView second = (TextView) listView.getChildAt(1);
        assertEquals("Gezira", second.getText().toString());
        assertSame(second, ((NameHolder) second.getTag()).lblName);

        // A drop-down request with a convert view is expected to reuse that view and rebind it to
        // row 0.
        View recycled = adapter.getDropDownView(0, second, listView);
        assertSame(second, recycled);
        assertEquals("Khartoum", second.getText().toString());
    }

    public static class JsonHolder extends AmtViewHolder {
        /**
         * The "toString()" path binds the whole JSONObject's text, so the row shows the item with
         * an empty onBinding.
         */
        @AnnView(Path = "toString()") public TextView lblName;

        public JsonHolder(AMTListAdapter adapter, View convertView, JSONObject item) {
            super(adapter, convertView, item);
        }

        @Override
        public void onBinding(Object item) {
        }
    }

    @Test
    public void amtListAdapterRebindsReusedRowsAndFailsOnItemsItCannotHold() throws Exception {
        List<Object> rows = new ArrayList<>();
        rows.add(json("{LOC_ID:1}"));
        rows.add(json("{LOC_ID:2}"));
        // A String row, which the holder's JSONObject constructor cannot take.
        rows.add("Kassala");
        AMTListAdapter<JsonHolder> adapter = new AMTListAdapter<>(activity, R.layout.list_item_string, rows, JsonHolder.class);
        ListView parent = new ListView(activity);
        View row = adapter.getView(0, null, parent);
        // Passing row 0's view back for position 1 is expected to return that view rebound to the
        // second item, with Index now 1.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("{\"LOC_ID\":2}", ((TextView) row).getText().toString());
        assertEquals(1, ((JsonHolder) row.getTag()).Index);
        try {
            // The String item is expected to throw an unchecked exception rather than return a row
            // without a holder.
            adapter.getView(2, null, parent);
            fail("a row without a holder was returned");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void recyclerAdapterCreatesListsAndKeepsItsItems() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        rows.add(json("{CAT_ID:1,CAT_NAME_AR:'a'}"));
        rows.add(json("{CAT_ID:2,CAT_NAME_AR:'b'}"));
        RecyclerView rcv = new RecyclerView(activity);
        activity.setContentView(rcv);
        // SearchCategoriesViewHolder shows CAT_NAME_AR, which is why the second child reads "b".
        AmtRecyclerViewAdapter.createVertical(activity, rcv, R.layout.list_item_string, rows, SearchCategoriesViewHolder.class);
        final AmtRecyclerViewAdapter adapter = (AmtRecyclerViewAdapter) rcv.getAdapter();
        final List<Object> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(new AmtRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Object item) {
                clicked.add(item);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LinearLayoutManager.VERTICAL, ((LinearLayoutManager) rcv.getLayoutManager()).getOrientation());
        assertEquals(2, rcv.getChildCount());
        assertEquals("b", ((TextView) rcv.getChildAt(1)).getText().toString());
        rcv.getChildAt(1).performClick();
        assertEquals(1, clicked.size());
        // The listener is expected to get the very JSONObject from rows, not a copy.
        assertSame(rows.get(1), clicked.get(0));

        adapter.add(json("{CAT_ID:3,CAT_NAME_AR:'c'}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c", ((TextView) rcv.getChildAt(2)).getText().toString());
        // After removing item 0 the list is CAT_ID 2, 3; index 1 selects 3, and index 2, past the
        // end, is expected to keep 3 as the current item.
        adapter.remove(0);
        List<JSONObject> fresh = new ArrayList<>();
        fresh.add(json("{CAT_ID:4,CAT_NAME_AR:'d'}"));
        adapter.setSelectedIndex(1);
        assertEquals(3L, ((JSONObject) adapter.getCurrentItem()).getLong("CAT_ID"));
        adapter.setSelectedIndex(2);
        assertEquals(3L, ((JSONObject) adapter.getCurrentItem()).getLong("CAT_ID"));
        // update replaces the whole list, so only "d" remains on screen.
        adapter.update(fresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rcv.getChildCount());
        assertEquals("d", ((TextView) rcv.getChildAt(0)).getText().toString());
        adapter.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rcv.getChildCount());
        final JSONObject late = json("{CAT_ID:5,CAT_NAME_AR:'e'}");
        // Adding from a worker thread is expected to leave dataset untouched there (size 0 after
        // join); the item appears only after the main looper runs, so the change is posted to the
        // UI thread.
        Thread worker = new Thread(() -> adapter.add(late));
        worker.start();
        worker.join();
        assertEquals(0, adapter.dataset.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("e", ((TextView) rcv.getChildAt(0)).getText().toString());

        RecyclerView row = new RecyclerView(activity);
        AmtRecyclerViewAdapter.createHorizontal(activity, row, R.layout.list_item_string, rows, SearchCategoriesViewHolder.class);
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) row.getLayoutManager()).getOrientation());
        RecyclerView grid = new RecyclerView(activity);
        AmtRecyclerViewAdapter.createGrid(activity, grid, R.layout.list_item_string, 2, rows, SearchCategoriesViewHolder.class);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The id overload finds the RecyclerView in the Activity's current content, so byId is set
        // as content first; showing "e" means rows itself was edited in place by the first
        // adapter.
        RecyclerView byId = new RecyclerView(activity);
        byId.setId(R.id.listView);
        activity.setContentView(byId);
        AmtRecyclerViewAdapter.createHorizontal(activity, R.id.listView, R.layout.list_item_string, rows, SearchCategoriesViewHolder.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("e", ((TextView) byId.getChildAt(0)).getText().toString());
    }

    /**
     * A Vector because callbacks may arrive off the test thread; onStatusChanged records nothing,
     * so in this test index 0 is the fix and 1 and 2 are the connectivity changes.
     */
    static class Recorder implements IAmtLocationContext {
        final List<Object> calls = new Vector<>();

        public void onLocationChanged(Location location) {
            calls.add(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
            calls.add("enabled " + provider);
        }

        public void onProviderDisabled(String provider) {
            calls.add("disabled " + provider);
        }

        public void onInternetAvailabilityChanged(boolean isAvailable) {
            calls.add(isAvailable);
        }
    }

    @Test
    public void amtServiceForwardsLocationAndConnectivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but no fix yet, no last location is expected.
        assertNull(AmtLocation.getLastKnownLocation(app));
        AmtService service = Robolectric.buildService(AmtService.class).create().get();
        Recorder recorder = new Recorder();
        ((AmtService.LocalBinder) service.onBind(new Intent(app, AmtService.class))).getService().setActivity(recorder);

        ServerTest.simulateLocation(LocationManager.GPS_PROVIDER, 15.5, 32.5);
        // The fix may arrive asynchronously, so this polls up to 100 times 20 ms, about two
        // seconds.
        for (int i = 0; i < 100 && recorder.calls.isEmpty(); i++)
            Thread.sleep(20);
        assertEquals(15.5, ((Location) recorder.calls.get(0)).getLatitude(), 0);
        // The stored last location is expected to carry the same fix, read through its Longitude
        // field.
        assertEquals(32.5, AmtLocation.getLastKnownLocation(app).Longitude, 0);

        // The default network starts active, so the first broadcast is expected to forward true.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, recorder.calls.get(1));
        // With the default network inactive the next broadcast forwards false, and
        // getNetworkAvailability agrees.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, recorder.calls.get(2));
        assertFalse(service.getNetworkAvailability());
    }
}
