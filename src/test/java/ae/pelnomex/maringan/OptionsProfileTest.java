/*
 * Tests the My space option list and the profile screen. titles reads OptionDetails titles from
 * the adapter, so the rows for logged-out and logged-in states are compared as whole lists, with
 * null for the untitled first row. The version row compares with server.currentVersion: equal
 * gives a toast, higher opens the store page. Profile tests load from the server, save edits and a
 * camera or gallery photo, and confirm the mobile number with the code the server sends. They also
 * cover answers that arrive after leaving and a save after a failed load; storedProfile reads back
 * what the server keeps.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.OptionDetails;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Fragments.LoginFragment;
import ae.pelnomex.maringan.Fragments.OptionsFragment;
import ae.pelnomex.maringan.Fragments.ProfileFragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.MaringanServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My space menu (rows, version row, log out) and the profile. */
public class OptionsProfileTest extends ServerTest {

    /**
     * A field so the waitFor lambdas can read the current activity.
     */
    MainActivity a;

    /**
     * Holds only while OptionsFragment is the current fragment; otherwise the cast throws.
     */
    private ListView options() {
        return ((OptionsFragment) a.getCurrentFragment()).getListView();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < options().getAdapter().getCount(); i++)
            titles.add(((OptionDetails) options().getAdapter().getItem(i)).getTitle());
        return titles;
    }

    private void logIn() throws Exception {
        a = startMain();
        logInFromMySpace(a);
    }

    @Test
    public void rowsByLoginStateVersionRowAndLogOut() throws Exception {
        a = startMain();
        a.btnMySpace.performClick();
        settle();
        assertEquals(Arrays.asList(null, "Version: 1.0", "Log in", "Search location", "Help desk",
                "Terms and conditions"), titles());

        clickOption(a, R.string.version_no);
        waitFor(() -> a.getString(R.string.you_have_the_last_version).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(a).clearNextStartedActivities();
        // Raising the server's version makes the same row open the store page for this package.
        server.currentVersion = 2;
        clickOption(a, R.string.version_no);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());

        logIn();
        assertEquals(Arrays.asList(null, "Version: 1.0", "My space", "My ads", "My favourites", "Saved searches",
                "Last searches", "Search location", "Help desk", "Terms and conditions", "Log out"), titles());
        long sonId = TBL_CUSTOMERS.getSON_ID(a);
        String sonKey = TBL_CUSTOMERS.getSON_KEY(a);
        // Logging out also ends the session on the server, so getMyProfile with the old id and key
        // returns an empty array.
        clickOption(a, R.string.option_logout);
        waitFor(() -> titles().contains("Log in"));
        assertFalse(titles().contains("Log out"));
        assertEquals(0, TBL_CUSTOMERS.getCST_ID(a));
        // The server no longer knows the session.
        assertEquals("[]", post("getMyProfile", "{}", session(sonId, sonKey)));
    }

    @Test
    public void englishOptionsKeepTheSearchLocation() throws Exception {
        a = startMain();
        AmtExt.changeLocale(a, "en"); // as the language choice does
        a.btnMySpace.performClick();
        settle();
        // Switching to English must leave the stored search location id at 0.
        assertEquals(0, TBL_CUSTOMERS.getSearchLocationId(a));
    }

    @Test
    public void rowsScrolledIntoViewShowTheirOwnTitles() throws Exception {
        logIn();
        ListView list = options();
        // Scrolling 300 pixels makes the list reuse row views; each child's second view must show
        // the title of its own position, or be absent where that row has none.
        list.scrollListBy(300);
        settle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = ((LinearLayout) list.getChildAt(i)).getChildAt(1);
            String expected = titles().get(list.getFirstVisiblePosition() + i);
            assertEquals(expected, title == null ? null : ((TextView) title).getText().toString());
        }
    }

    @Test
    public void profileLoadsFromTheServerSavesEditsAndThePhoto() throws Exception {
        logIn();
        // Sets the gender on the server first, so the save below can be checked to keep the loaded
        // value.
        post("editCustomer", new JSONObject().put("CST_GENDER", 1), seedSession());
        clickOption(a, R.string.option_my_space);
        ProfileFragment f = (ProfileFragment) a.getCurrentFragment();
        // The server marks the number verified, so Confirm ends up disabled.
        waitFor(() -> !f.btnConfirm.isEnabled()); // the server's CST_MOBILE_VERIFIED is 1
        assertEquals("info@maringan.example", f.txbEmail.getText().toString());
        assertEquals("0912345678", f.txbMobileNo.getText().toString());
        assertFalse(f.chbNewsletter.isChecked());

        f.txbName.setText("");
        // Save needs a name.
        assertFalse(f.btnSave.isEnabled());
        f.txbName.setText("Maringan Office");
        assertTrue(f.btnSave.isEnabled());
        f.chbNewsletter.setChecked(true);

        // A camera picture.
        installCameraApp();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult request = choosePhoto(f, true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        // The 40x20 camera picture is scaled to a width of 300; the 20x40 gallery picture below
        // gets a height of 300.
        assertEquals(300, ((BitmapDrawable) f.imagePhoto.getDrawable()).getBitmap().getWidth());
        f.btnSave.performClick();
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        JSONObject saved = storedProfile(a);
        assertEquals("Maringan Office", saved.getString("CST_NAME"));
        assertEquals(1, saved.getInt("CST_SEND_NEWS"));
        assertEquals(1, saved.getInt("CST_GENDER")); // as loaded
        assertEquals(TBL_CUSTOMERS.getCST_PHOTO(a), saved.getString("CST_PHOTO"));

        // Opened again, the form shows the saved values; a gallery picture replaces the photo.
        clickOption(a, R.string.option_my_space);
        ProfileFragment g = (ProfileFragment) a.getCurrentFragment();
        waitFor(() -> g.chbNewsletter.isChecked());
        request = choosePhoto(g, false);
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        Uri picture = galleryPicture(20, 40);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(300, ((BitmapDrawable) g.imagePhoto.getDrawable()).getBitmap().getHeight());
        g.btnSave.performClick();
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        saved = storedProfile(a);
        assertEquals(TBL_CUSTOMERS.getCST_PHOTO(a), saved.getString("CST_PHOTO"));
    }

    @Test
    public void confirmMobileChecksTheSentCodeAndVerifiesTheNumberOnlyWithIt() throws Exception {
        // The new customer's mobile number starts unverified, so Confirm is enabled on the
        // profile.
        register("new@maringan.example", "New", "0500000002");
        a = startMain();
        LoginFragment login = openLogInFromMySpace(a);
        login.txbEmail.setText("new@maringan.example");
        login.txbPassword.setText(SEED_PASSWORD);
        login.btnLogin.performClick();
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        clickOption(a, R.string.option_my_space);
        ProfileFragment f = (ProfileFragment) a.getCurrentFragment();
        // Waits for the profile load to finish before checking Confirm.
        waitFor(() -> !a.dialog.isShowing());
        assertTrue(f.btnConfirm.isEnabled());

        // Each Confirm has the server send a new code; cancelled or wrong, Confirm stays for another try.
        for (String code : new String[]{null, "wrong"}) {
            // Clearing the codes lets sentCode see only the code this click asked for.
            server.verificationCodes.clear();
            f.btnConfirm.performClick();
            sentCode("0500000002");
            answerMobileConfirmation(code);
            assertTrue(f.btnConfirm.isEnabled());
        }
        // Neither a cancel nor a wrong code verified the number.
        assertEquals(0, storedProfile(a).getInt("CST_MOBILE_VERIFIED"));

        server.verificationCodes.clear();
        f.btnConfirm.performClick();
        answerMobileConfirmation(sentCode("0500000002"));
        waitFor(() -> !f.btnConfirm.isEnabled());
        assertEquals(1, storedProfile(a).getInt("CST_MOBILE_VERIFIED"));
    }

    @Test
    public void profileAnswerAfterLeavingAndSaveAfterAFailedLoad() throws Exception {
        logIn();
        // Clicking through the shadow and leaving at once lets the profile answer arrive after its
        // screen is gone.
        shadowOf(options()).clickFirstItemContainingText(a.getString(R.string.option_my_space));
        a.btnHome.performClick(); // before the profile screen that asks for the profile gets its answer
        settle();

        a.btnMySpace.performClick();
        settle();
        // With the server stopped the profile load fails; Save then must not leave the wait dialog
        // showing.
        server.stop();
        clickOption(a, R.string.option_my_space);
        ((ProfileFragment) a.getCurrentFragment()).btnSave.performClick();
        settle();
        assertFalse(a.dialog.isShowing());
        // Starts the server again on the default port, since this test stopped it.
        server = MaringanServer.start(MaringanServer.DEFAULT_PORT);
    }

    /**
     * Clicks update image, picks camera or gallery, and returns the started-for-result request so
     * the test can answer it with receiveResult.
     */
    private ShadowActivity.IntentForResult choosePhoto(ProfileFragment f, boolean fromCamera) throws Exception {
        f.btnUpdateImage.performClick();
        settle();
        pickPhotoSource(fromCamera);
        return shadowOf(a).getNextStartedActivityForResult();
    }
}
