/*
 * Drives MainActivity under Robolectric against the server from ServerTest to check two things:
 * the version check at start-up, and where each footer button leads.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.Fragments.HomeFragment;
import ae.pelnomex.maringan.Fragments.OptionsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up version check and the footer buttons. */
public class StartVersionTest extends ServerTest {

    @Test
    public void higherServerVersionAsksToUpdateAndOpensTheStore() throws Exception {
        // The version has to be set before startMain, because the check runs while the activity
        // starts.
        server.currentVersion = 2; // the manifest's versionCode is 1
        MainActivity a = startMain();
        // The dialog shows only after the version reply comes back, so the test waits for it
        // rather than checking at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmationDialog);
        answerConfirmation(a.getString(R.string.new_version_confirmation), true);
        // Accepting the update starts an activity whose data is the store page for this package.
        assertEquals("market://details?id=" + a.getPackageName(),
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void equalServerVersionShowsNothing() throws Exception {
        server.currentVersion = 1;
        startMain();
        // Pending work is let finish first, so a dialog that comes late would still be caught.
        settle();
        // This also passes when no dialog has shown at all, since null is no ConfirmationDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmationDialog);
    }

    @Test
    public void footerButtons() throws Exception {
        MainActivity a = startMain();
        a.btnMySpace.performClick();
        settle();
        assertTrue(a.getCurrentFragment() instanceof OptionsFragment);
        a.btnBack.performClick();
        settle();
        assertTrue(a.getCurrentFragment() instanceof HomeFragment);

        // Logged out, "add" asks to log in first; cancelling stays where it was.
        shadowOf(a).clearNextStartedActivities();
        a.btnAdd.performClick();
        settle();
        answerConfirmation(a.getString(R.string.you_have_to_login_to_continue), false);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.getCurrentFragment() instanceof HomeFragment);

        // Exit only finishes the activity, so no settle is needed before the check.
        a.btnExit.performClick();
        assertTrue(a.isFinishing());
    }
}
