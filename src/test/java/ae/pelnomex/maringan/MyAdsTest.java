/*
 * Exercises My ads: logs in from My space, opens the list of the customer's ads, and checks
 * details, pictures, stopping and starting showing, and deletion. listed asks the server's public
 * getItems directly, so a stop or start is confirmed on the server, not just on screen. Stop and
 * delete go through a confirmation dialog, and answering no must leave the ad as it was.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Fragments.MyItemDetailsFragment;
import ae.pelnomex.maringan.Fragments.MyItemsFragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My ads (My space) with stop/start showing and delete. */
public class MyAdsTest extends ServerTest {

    /** Logs in from My space and opens My ads. */
    private MainActivity openMyAds() throws Exception {
        MainActivity main = startMain();
        logInFromMySpace(main);
        clickOption(main, R.string.option_my_adds);
        assertTrue(main.getCurrentFragment() instanceof MyItemsFragment);
        // The adapter is set only once the list's answer has arrived.
        waitFor(() -> list(main).getAdapter() != null);
        return main;
    }

    /**
     * Scans the public item list for the id; true only if the ad is being shown.
     */
    private static boolean listed(long itemId) throws Exception {
        JSONArray items = new JSONObject(post("getItems", "{}", null)).getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getLong("ITM_ID") == itemId)
                return true;
        return false;
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recyclerView);
    }

    @Test
    public void myAdsShowsDetailsAndStartsAStoppedAd() throws Exception {
        MainActivity main = openMyAds();
        // Ten ads are mine, but ad 10 is stopped and so missing from the public list; row 0 opens
        // it.
        assertEquals(10, list(main).getAdapter().getItemCount());
        assertFalse(listed(10));
        clickRow(list(main), 0);

        assertTrue(main.getCurrentFragment() instanceof MyItemDetailsFragment);
        TextView category = main.findViewById(R.id.lblCategory);
        waitFor(() -> category.length() > 0);
        assertEquals("دراجة نارية مستعملة", ((TextView) main.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("المركبات->مركبات للبيع->دراجات نارية للبيع",
                category.getText().toString());
        assertTrue(((CheckBox) main.findViewById(R.id.chbApproved)).isChecked());
        assertTrue(((TextView) main.findViewById(R.id.lblPeriod)).getText().length() > 0);
        Button stop = main.findViewById(R.id.btnStopAdd);
        // For a stopped ad the button offers to start showing.
        assertEquals(main.getString(R.string.start_add_showing), stop.getText().toString());

        stop.performClick();
        settle();
        answerConfirmation(true);
        // After confirming, ad 10 appears publicly and the screen goes back to the list.
        waitFor(() -> listed(10));
        assertTrue(main.getCurrentFragment() instanceof MyItemsFragment);
    }

    @Test
    public void myAdDetailsShowThePicturesItsRowFetched() throws Exception {
        MainActivity main = openMyAds();
        // Row 9 is laid out so it binds and fetches its picture; the image button shows once it
        // has one, and the details reuse that picture.
        View row = laidOutRow(list(main), 9, 20000);
        waitFor(() -> row.findViewById(R.id.btnImage).getVisibility() == View.VISIBLE);
        row.performClick();
        settle();
        assertTrue(main.findViewById(R.id.layoutImages).isShown());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.listViewImages)).getAdapter().getItemCount());
    }

    @Test
    public void leavingBeforeTheDetailsAnswerEndsTheWait() throws Exception {
        MainActivity main = openMyAds();
        // Opening details and going back at once, before their answer, must still leave the wait
        // dialog closed.
        laidOutRow(list(main), 0, 2000).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        ((MyItemDetailsFragment) main.getCurrentFragment()).btnBack.performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> list(main).getAdapter() != null);
        settle();
        assertFalse(main.dialog.isShowing());
    }

    @Test
    public void stopAndDeleteOnlyAfterConfirmation() throws Exception {
        MainActivity main = openMyAds();
        clickRow(list(main), 1);
        LinearLayout properties = main.findViewById(R.id.layoutProperties);
        // Two property rows mean ad 9's details have loaded.
        waitFor(() -> properties.getChildCount() == 2);
        assertEquals(main.getString(R.string.stop_add_showing),
                ((Button) main.findViewById(R.id.btnStopAdd)).getText().toString());

        main.findViewById(R.id.btnStopAdd).performClick();
        settle();
        // Answering no leaves ad 9 in the public list.
        answerConfirmation(false);
        assertTrue(listed(9));
        main.findViewById(R.id.btnStopAdd).performClick();
        settle();
        answerConfirmation(true);
        waitFor(() -> !listed(9));

        // Stopping returns to the list, which reloads before row 1 can be opened again.
        waitFor(() -> list(main).getAdapter() != null);
        clickRow(list(main), 1);
        // Wait for its details before deleting.
        TextView category = main.findViewById(R.id.lblCategory);
        waitFor(() -> category.length() > 0);
        main.findViewById(R.id.btnDeleteAdd).performClick();
        settle();
        answerConfirmation(true);
        // Deleting drops my list from ten ads to nine.
        waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 9);
    }
}
