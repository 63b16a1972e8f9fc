package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Fragments.MyItemDetailsFragment;
import ae.pelnomex.maringan.Fragments.MyItemsFragment;
import ae.pelnomex.maringan.Fragments.OptionsFragment;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import ae.pelnomex.AmtExtensions.AmtSolutions.OptionDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ae.pelnomex.maringan.PostAdTest.clickOk;
import static ae.pelnomex.maringan.PostAdTest.clickRow;
import static ae.pelnomex.maringan.PostAdTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: My ads (My space) with stop/start showing and delete. */
public class MyAdsTest extends ServerTest {

    private static void clickOption(MainActivity main, int title) throws Exception {
        OptionsFragment options = (OptionsFragment) main.getCurrentFragment();
        ListAdapter adapter = options.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (main.getString(title).equals(((OptionDetails) adapter.getItem(i)).getTitle()))
                options.getListView().performItemClick(null, i, i);
        settle();
    }

    /** Logs in from My space and opens My ads. */
    private MainActivity openMyAds() throws Exception {
        MainActivity main = startMain();
        main.btnMySpace.performClick();
        settle();
        clickOption(main, R.string.option_login);
        PostAdTest.logIn(main);
        waitFor(() -> main.getCurrentFragment() instanceof OptionsFragment);
        clickOption(main, R.string.option_my_adds);
        assertTrue(main.getCurrentFragment() instanceof MyItemsFragment);
        waitFor(() -> list(main).getAdapter() != null);
        return main;
    }

    private static boolean listed(long itemId) throws Exception {
        JSONArray items = new JSONObject(post("getItems", "{}")).getJSONArray("items");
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
        assertEquals(main.getString(R.string.start_add_showing), stop.getText().toString());

        stop.performClick();
        settle();
        clickOk();
        waitFor(() -> listed(10));
        assertTrue(main.getCurrentFragment() instanceof MyItemsFragment);
    }

    @Test
    public void stopAndDeleteOnlyAfterConfirmation() throws Exception {
        MainActivity main = openMyAds();
        clickRow(list(main), 1);
        LinearLayout properties = main.findViewById(R.id.layoutProperties);
        waitFor(() -> properties.getChildCount() == 2);
        assertEquals(main.getString(R.string.stop_add_showing),
                ((Button) main.findViewById(R.id.btnStopAdd)).getText().toString());

        main.findViewById(R.id.btnStopAdd).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        settle();
        assertTrue(listed(9));
        main.findViewById(R.id.btnStopAdd).performClick();
        settle();
        clickOk();
        waitFor(() -> !listed(9));

        waitFor(() -> list(main).getAdapter() != null);
        clickRow(list(main), 1);
        main.findViewById(R.id.btnDeleteAdd).performClick();
        settle();
        clickOk();
        waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 9);
    }
}
