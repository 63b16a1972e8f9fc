package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.Dialogs.MobileConfirmationDialog;
import ae.pelnomex.maringan.Dialogs.TakePhotoDialog;
import ae.pelnomex.maringan.Fragments.ChatListFragment;
import ae.pelnomex.maringan.Fragments.LoginFragment;
import ae.pelnomex.maringan.Fragments.OptionsFragment;
import ae.pelnomex.maringan.Fragments.SearchRootCategoryFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import stubserver.MaringanServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server on the port of the app's server_url setting, with the
 * app's static session state cleared, and lets a test wait for the app's background requests. Also holds the
 * steps several tests share: asking the server directly, logging the seed customer in, answering dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected MaringanServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MaringanServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        TBL_CUSTOMERS.CST_ID = 0;
        TBL_CUSTOMERS.SON_ID = 0;
        TBL_CUSTOMERS.SON_KEY = null;
        TBL_CUSTOMERS.setCST_MOBILE(app, null);
        TBL_CUSTOMERS.LOC_ID_SEARCH = -1;
        TBL_CUSTOMERS.LOC_NAME_SEARCH = null;
        MainActivity.rootLocation.clear();
        ChatListFragment.create(1); // a positive id drops the static chat list cache
        SearchRootCategoryFragment.create(0, false, SearchRootCategoryFragment.ADS_ROOTS); // nothing browsed yet
        MainActivity.lat = MainActivity.lng = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the requests in flight finish and their answers reach the UI thread. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts MainActivity and waits for the root locations its start asks for: that answer closes the shared
     * progress dialog, so while it is out it would close the dialog of a test's first step too early.
     */
    protected MainActivity startMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> !MainActivity.rootLocation.isEmpty() && !activity.dialog.isShowing());
        settle();
        return activity;
    }

    /** The seed customer's log-in; the server keeps the password as its MD5, which register() gives new customers too. */
    static final String SEED_EMAIL = "info@maringan.example";
    static final String SEED_PASSWORD = "123456";
    static final String SEED_PASSWORD_MD5 = "E10ADC3949BA59ABBE56E057F20F883E";

    /**
     * POSTs straight to the stand-in server, as a second client would, with the SON_ID and SON_KEY headers of
     * the session given (a register/login row, or see session) or, when it is null, none.
     */
    static String post(String method, Object body, JSONObject session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.server_url) + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (session != null) {
            c.setRequestProperty("SON_ID", session.getString("SON_ID"));
            c.setRequestProperty("SON_KEY", session.getString("SON_KEY"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A session for post from its SON_ID and SON_KEY, e.g. the ones the app stored. */
    static JSONObject session(long sonId, String sonKey) throws Exception {
        return new JSONObject().put("SON_ID", sonId).put("SON_KEY", sonKey);
    }

    /** A new customer (password 123456) and his session. */
    static JSONObject register(String email, String name, String mobile) throws Exception {
        return new JSONArray(post("register", new JSONObject().put("CST_EMAIL", email).put("CST_NAME", name)
                .put("CST_PASSWORD", SEED_PASSWORD_MD5).put("CST_MOBILE", mobile), null)).getJSONObject(0);
    }

    /** Logs the seed customer in on the server directly: the new session's login row. */
    static JSONObject seedSession() throws Exception {
        return new JSONArray(post("login", new JSONObject().put("CST_EMAIL", SEED_EMAIL)
                .put("CST_PASSWORD", SEED_PASSWORD_MD5), null)).getJSONObject(0);
    }

    /** The chat list the server gives the session's customer. */
    static String chatList(JSONObject session) throws Exception {
        return post("getChatList", new JSONObject().put("CST_ID", 0).put("LAST_ID", 0), session);
    }

    /** The ConfirmationDialog shown last, which must still be open. */
    static ConfirmationDialog shownConfirmation() {
        ConfirmationDialog d = (ConfirmationDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Clicks OK (true) or Cancel (false) on the open ConfirmationDialog, then settles. */
    static void answerConfirmation(boolean ok) throws Exception {
        ConfirmationDialog d = shownConfirmation();
        (ok ? d.btnOk : d.btnCancel).performClick();
        settle();
    }

    /** Checks the open ConfirmationDialog asks the message, then answers it as answerConfirmation(ok). */
    static void answerConfirmation(String expectedMessage, boolean ok) throws Exception {
        assertEquals(expectedMessage, ((TextView) shownConfirmation().findViewById(R.id.lblMessage)).getText().toString());
        answerConfirmation(ok);
    }

    /** Waits for the code the server sends to the mobile number (its map cleared before the request): that code. */
    String sentCode(String mobile) throws Exception {
        waitFor(() -> server.verificationCodes.containsKey(mobile));
        return server.verificationCodes.get(mobile);
    }

    /** Waits for the MobileConfirmationDialog, types the code and clicks OK, or with null clicks Cancel; then settles. */
    static void answerMobileConfirmation(String code) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MobileConfirmationDialog
                && ShadowDialog.getLatestDialog().isShowing());
        MobileConfirmationDialog d = (MobileConfirmationDialog) ShadowDialog.getLatestDialog();
        if (code != null)
            ((EditText) d.findViewById(R.id.txbCode)).setText(code);
        (code != null ? d.btnOk : d.btnCancel).performClick();
        settle();
    }

    /** The profile the server gives the session the app stored. */
    JSONObject storedProfile(MainActivity activity) throws Exception {
        return new JSONArray(post("getMyProfile", "{}",
                session(TBL_CUSTOMERS.getSON_ID(activity), TBL_CUSTOMERS.getSON_KEY(activity)))).getJSONObject(0);
    }

    /** Picks the camera (true) or the gallery (false) on the open TakePhotoDialog, then settles. */
    static void pickPhotoSource(boolean camera) throws Exception {
        TakePhotoDialog d = (TakePhotoDialog) ShadowDialog.getLatestDialog();
        (camera ? d.btnCamera : d.btnGallery).performClick();
        settle();
    }

    /** Fills in the seed customer's e-mail and password on the LoginFragment shown and clicks Log in. */
    static void submitSeedCredentials(MainActivity activity) {
        LoginFragment f = (LoginFragment) activity.getCurrentFragment();
        f.txbEmail.setText(SEED_EMAIL);
        f.txbPassword.setText(SEED_PASSWORD);
        f.btnLogin.performClick();
    }

    /** Confirms the log-in prompt, logs in on LoginFragment as the seed customer and waits until the app leaves it. */
    static void logInFromPrompt(MainActivity activity) throws Exception {
        answerConfirmation(true);
        waitFor(() -> activity.getCurrentFragment() instanceof LoginFragment);
        submitSeedCredentials(activity);
        waitFor(() -> !(activity.getCurrentFragment() instanceof LoginFragment));
        settle();
    }

    /** Clicks the row of the My space options (OptionsFragment shown) whose text has the title, then settles. */
    static void clickOption(MainActivity activity, int title) throws Exception {
        shadowOf(((OptionsFragment) activity.getCurrentFragment()).getListView())
                .clickFirstItemContainingText(activity.getString(title));
        settle();
    }

    /** My space, then its Log in option: the LoginFragment it opens. */
    static LoginFragment openLogInFromMySpace(MainActivity activity) throws Exception {
        activity.btnMySpace.performClick();
        settle();
        clickOption(activity, R.string.option_login);
        return (LoginFragment) activity.getCurrentFragment();
    }

    /** Logs in as the seed customer from My space and waits for the options to come back. */
    static void logInFromMySpace(MainActivity activity) throws Exception {
        openLogInFromMySpace(activity);
        submitSeedCredentials(activity);
        waitFor(() -> activity.getCurrentFragment() instanceof OptionsFragment);
    }

    /** Lays the list out 1000 px wide and the given height, so it has a view for the row; that view. */
    static View laidOutRow(RecyclerView list, int position, int height) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, height);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the list's row (the list laid out 2000 px high), then settles. */
    static void clickRow(RecyclerView list, int position) throws Exception {
        laidOutRow(list, position, 2000).performClick();
        settle();
    }

    /** The text of the TextView with the id under the parent. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Makes a camera app answer MediaStore.ACTION_IMAGE_CAPTURE. */
    void installCameraApp() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.name = "camera.Camera";
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Puts a PNG picture of the given size in the gallery: its content uri. */
    Uri galleryPicture(int width, int height) {
        Uri uri = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** Reports a position from the provider to the application's LocationManager. */
    public static void simulateLocation(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }
}
