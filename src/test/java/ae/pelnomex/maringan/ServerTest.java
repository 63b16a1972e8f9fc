package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Fragments.ChatListFragment;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import stubserver.MaringanServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server on the port of the app's server_url setting, with the
 * app's static session state cleared, and lets a test wait for the app's background requests.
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
        TBL_CUSTOMERS.LOC_ID_SEARCH = -1;
        TBL_CUSTOMERS.LOC_NAME_SEARCH = null;
        MainActivity.rootLocation.clear();
        ChatListFragment.create(1); // a positive id drops the static chat list cache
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

    protected MainActivity startMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }
}
