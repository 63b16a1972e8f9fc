/*
 * Drives the ad-posting flow of the app end to end under Robolectric, then checks what the server
 * stored by querying it directly. Each test reaches InsertItemActivity through the footer's add
 * button while logged out: a confirmation leads to the log-in, the seed customer logs in, and the
 * Intent MainActivity fires is used to build the posting activity. openForm then picks a location,
 * presses Start, opens a root category and walks grid rows. Tests fill the form, add photos and
 * save, checking the category path, the save button's mandatory-field rule, location, photos, a
 * refused save and the confirm-before-leaving prompts.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.InsertItemActivity;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Fragments.InsertItemLocationFragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting an ad with InsertItemActivity. */
public class PostAdTest extends ServerTest {

    /** Waits for a screen's answer from the server to show the view. */
    static void waitShown(Activity activity, int id) throws Exception {
        // Checks isShown as well as non-null because the view can exist before the server's answer
        // makes it visible; waitFor keeps idling the main looper so that answer can be delivered,
        // and fails after ten seconds.
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
    }

    /** Logged out: the footer's add button, log in, then the posting activity as MainActivity starts it. */
    private InsertItemActivity openPostingActivity() throws Exception {
        MainActivity main = startMain();
        // Logged out, the add button first shows a ConfirmationDialog; settle lets it appear
        // before it is answered, and OK leads to the LoginFragment that submitSeedCredentials
        // fills in.
        main.btnAdd.performClick();
        settle();
        answerConfirmation(true);
        submitSeedCredentials(main);
        // A one-element array lets the lambda keep the Intent, since captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes the Intent from the queue, so ones without a
            // component are dropped and polling goes on; once an explicit one is found, started[0]
            // stays set even if later polls return null.
            Intent i = shadowOf(main).getNextStartedActivity();
            if (i != null && i.getComponent() != null)
                started[0] = i;
            return started[0] != null;
        });
        assertEquals(InsertItemActivity.class.getName(), started[0].getComponent().getClassName());
        // Building from the captured Intent gives the activity the same extras MainActivity put on
        // it; setup runs it through create, start and resume.
        InsertItemActivity activity = Robolectric.buildActivity(InsertItemActivity.class, started[0]).setup().get();
        waitShown(activity, R.id.btnStart);
        return activity;
    }

    /** Location step (Khartoum), then a root category button and the grid rows given. */
    private InsertItemActivity openForm(int rootButton, int... rows) throws Exception {
        InsertItemActivity activity = openPostingActivity();
        ((Spinner) activity.findViewById(R.id.spinnerLocations)).setSelection(1);
        // Settling lets the spinner's selection enable btnStart before it is clicked.
        settle();
        activity.findViewById(R.id.btnStart).performClick();
        settle();
        activity.findViewById(rootButton).performClick();
        waitShown(activity, R.id.listView);
        // Each clickRow settles after the click; callers pass rows down to a leaf, or none to stay
        // on the grid.
        for (int row : rows)
            clickRow(activity.findViewById(R.id.listView), row);
        return activity;
    }

    /** The newest ad the server lists under the category. */
    private static JSONObject newestItem(long catId) throws Exception {
        // Takes index 0, so it returns the ad just saved only while the server lists newest first
        // and nothing else was posted under the category since; catId is concatenated in as a JSON
        // number.
        return new JSONObject(post("getItems", "{\"CAT_ID\":" + catId + "}", null)).getJSONArray("items").getJSONObject(0);
    }

    @Test
    public void postAnAdFromTheFooter() throws Exception {
        InsertItemActivity activity = openPostingActivity();
        Spinner locations = activity.findViewById(R.id.spinnerLocations);
        Button start = activity.findViewById(R.id.btnStart);
        assertEquals(5, locations.getCount());
        // Start stays disabled until a location is selected; after setSelection(1) and a settle it
        // is enabled.
        assertFalse(start.isEnabled());
        locations.setSelection(1);
        settle();
        assertTrue(start.isEnabled());
        start.performClick();
        settle();
        assertEquals("المركبات", ((Button) activity.findViewById(R.id.btnMotors)).getText().toString());
        activity.findViewById(R.id.btnMotors).performClick();
        waitShown(activity, R.id.listView);
        RecyclerView grid = activity.findViewById(R.id.listView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Clicking row 1 adds one path row to layoutChild; clicking row 0 of the new grid reaches
        // a leaf, and the form in layoutRoot appears.
        clickRow(grid, 1);
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.layoutChild)).getChildCount());
        clickRow(grid, 0);
        waitShown(activity, R.id.layoutRoot);

        // The path joins the root button's label and the two rows clicked with "->".
        assertEquals("المركبات->مركبات للبيع->سيارات للبيع",
                ((TextView) activity.findViewById(R.id.lblCategoryPath)).getText().toString());
        EditText title = activity.findViewById(R.id.txbTitle);
        // The title's hint comes from the chosen category, not a fixed string.
        assertEquals("الماركة والموديل", title.getHint().toString());
        title.setText("Corolla");
        ((Spinner) activity.findViewById(R.id.spinnerLocations)).setSelection(1);
        // The first property view is a Spinner; its selection 2 is the value read back later as
        // the first property's IPP_VALUE.
        LinearLayout props = activity.findViewById(R.id.layoutProperties);
        ((Spinner) props.getChildAt(0)).setSelection(2);
        settle();

        // Granting CAMERA and registering a camera app lets the capture intent the photo button
        // sends resolve under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        installCameraApp();
        activity.findViewById(R.id.btnGetMainPhoto).performClick();
        settle();
        pickPhotoSource(true);
        // The result carries a Bitmap in the "data" extra, the form ACTION_IMAGE_CAPTURE returns
        // without EXTRA_OUTPUT.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // receiveResult answers the Intent popped from the queue, which calls the activity's
        // onActivityResult with RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, photo);
        settle();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.imageList)).getAdapter().getItemCount());

        activity.findViewById(R.id.btnSave).performClick();
        // The toast comes only after the server answers the save, so this waits rather than
        // settles once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.successful_add), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        JSONObject item = newestItem(231);
        assertEquals("Corolla", item.getString("ITM_TITLE"));
        // Position 1 of the locations spinner is stored as LOC_ID 11; the rangeValues test gets 12
        // for position 2.
        assertEquals(11, item.getLong("LOC_ID"));
        // Details and photos are looked up by the new ITM_ID without a session.
        JSONObject details = new JSONObject(post("getAddDetails", "{\"ITM_ID\":" + item.getLong("ITM_ID") + "}", null));
        assertEquals("هيونداي", details.getJSONArray("Properties").getJSONObject(0).getString("IPP_VALUE"));
        assertEquals(1, new JSONArray(post("getItemSmallPhoto", "{\"ITM_ID\":" + item.getLong("ITM_ID") + "}", null)).length());
    }

    @Test
    public void rangeValuesMandatoryFieldsAndPropertiesSent() throws Exception {
        // Rows 0 then 0 under the property root reach a leaf whose form has three property views.
        InsertItemActivity activity = openForm(R.id.btnProperty, 0, 0);
        waitShown(activity, R.id.layoutRoot);
        LinearLayout props = activity.findViewById(R.id.layoutProperties);
        EditText area = (EditText) props.getChildAt(0);
        Spinner rooms = (Spinner) props.getChildAt(1);
        CheckBox furnished = (CheckBox) props.getChildAt(2);
        assertEquals(3, props.getChildCount());
        // The rooms range becomes a spinner of 11 entries: a prompt at position 0, then the values
        // 1 to 10.
        assertEquals(11, rooms.getCount());
        assertEquals("عدد الغرف", rooms.getItemAtPosition(0));
        assertEquals("1", rooms.getItemAtPosition(1));
        assertEquals("10", rooms.getItemAtPosition(10));

        Button save = activity.findViewById(R.id.btnSave);
        // Save stays disabled until the title, a location and the mandatory area field are all
        // set; each step settles so the listeners can update it.
        assertFalse(save.isEnabled());
        ((EditText) activity.findViewById(R.id.txbTitle)).setText("Flat");
        settle();
        assertFalse(save.isEnabled());
        ((Spinner) activity.findViewById(R.id.spinnerLocations)).setSelection(2);
        settle();
        assertFalse(save.isEnabled());
        area.setText("120.5");
        settle();
        assertTrue(save.isEnabled());

        // Only two properties come back: the area with its text as typed, then PRT_ID 7 for the
        // checked box, while the rooms spinner is left at its prompt.
        furnished.setChecked(true);
        save.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        JSONObject item = newestItem(5);
        assertEquals("Flat", item.getString("ITM_TITLE"));
        assertEquals(12, item.getLong("LOC_ID"));
        JSONArray sent = new JSONObject(post("getAddDetails", "{\"ITM_ID\":" + item.getLong("ITM_ID") + "}", null))
                .getJSONArray("Properties");
        assertEquals(2, sent.length());
        assertEquals(5, sent.getJSONObject(0).getLong("PRT_ID"));
        assertEquals("120.5", sent.getJSONObject(0).getString("IPP_VALUE"));
        assertEquals(7, sent.getJSONObject(1).getLong("PRT_ID"));
    }

    @Test
    public void pathRowsGalleryPictureLocationAndCategoryTitles() throws Exception {
        // One row under btnSociety leaves one path row and a grid of two.
        InsertItemActivity activity = openForm(R.id.btnSociety, 0);
        LinearLayout rows = activity.findViewById(R.id.layoutChild);
        RecyclerView grid = activity.findViewById(R.id.listView);
        assertEquals(1, rows.getChildCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        // Clicking the path row's second child removes the row and goes back a level, so the grid
        // shows three entries again.
        settle();
        assertEquals(0, rows.getChildCount());
        assertEquals(3, grid.getAdapter().getItemCount());
        clickRow(grid, 1);
        waitShown(activity, R.id.layoutRoot);

        assertEquals("الخدمات->الخدمات القانونية",
                ((TextView) activity.findViewById(R.id.lblCategoryPath)).getText().toString());
        // This category hides the price field and gives the save button its own text.
        assertEquals(View.GONE, activity.findViewById(R.id.txbPrice).getVisibility());
        assertEquals("أضف الخدمة", ((Button) activity.findViewById(R.id.btnSave)).getText().toString());

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).grantPermissions(location);
        // The permissions are granted on the shadow app first, then the callback is called
        // directly with request code 1013 and both results granted.
        activity.onRequestPermissionsResult(1013, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // This GPS fix of 15.5, 32.5 makes the map visible, and its latitude is read back from the
        // saved ad.
        simulateLocation(LocationManager.GPS_PROVIDER, 15.5, 32.5);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapView).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The same uri is picked twice, giving two images from one picture.
        Uri uri = galleryPicture(60, 20);
        RecyclerView images = activity.findViewById(R.id.imageList);
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.btnGetMainPhoto).performClick();
            settle();
            pickPhotoSource(false);
            Intent pick = shadowOf(activity).getNextStartedActivity();
            // Other Intents queued before the pick are popped and skipped until the ACTION_PICK
            // one.
            while (!Intent.ACTION_PICK.equals(pick.getAction()))
                pick = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            settle();
        }
        assertEquals(2, images.getAdapter().getItemCount());
        // Laying the list out 300 px high gives row 0 a view holder whose remove button is
        // clicked; one image stays, which the server then reports.
        laidOutRow(images, 0, 300).findViewById(R.id.btnRemove).performClick();
        settle();
        assertEquals(1, images.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.txbTitle)).setText("Law office");
        ((Spinner) activity.findViewById(R.id.spinnerLocations)).setSelection(1);
        settle();
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        JSONObject item = newestItem(2649);
        assertEquals("Law office", item.getString("ITM_TITLE"));
        // A delta of 1e-9 compares the stored latitude as a double.
        assertEquals(15.5, item.getDouble("ITM_LATITUDE"), 1e-9);
        assertEquals(1, new JSONArray(post("getItemSmallPhoto", "{\"ITM_ID\":" + item.getLong("ITM_ID") + "}", null)).length());
    }

    @Test
    public void aRefusedSaveEndsTheWait() throws Exception {
        InsertItemActivity activity = openForm(R.id.btnClassifications, 0);
        waitShown(activity, R.id.layoutRoot);
        ((EditText) activity.findViewById(R.id.txbTitle)).setText("Phone");
        ((Spinner) activity.findViewById(R.id.spinnerLocations)).setSelection(1);
        settle();
        // The session has ended meanwhile (logged out elsewhere), so the server saves nothing.
        long sonId = TBL_CUSTOMERS.getSON_ID(activity);
        post("endSession", sonId, session(sonId, TBL_CUSTOMERS.getSON_KEY(activity)));
        activity.findViewById(R.id.btnSave).performClick();
        // Taken right after the click, this is the wait dialog the save opens; the test checks
        // that the failure toast also closes it.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.cannot_save_add), ShadowToast.getTextOfLatestToast());
        assertFalse(wait.isShowing());
    }

    @Test
    public void refreshStopAndBackAskFirst() throws Exception {
        InsertItemActivity activity = openForm(R.id.btnClassifications);
        // Refresh returns to the location step; the wait holds until frameLayout hosts
        // InsertItemLocationFragment.
        activity.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof InsertItemLocationFragment);
        // Clearing the queue keeps earlier Intents from confusing the null check below.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.btnStop).performClick();
        settle();
        // Cancel on the stop prompt starts nothing.
        answerConfirmation(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        settle();
        // Back asks too, and OK starts MainActivity.
        answerConfirmation(true);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }
}
