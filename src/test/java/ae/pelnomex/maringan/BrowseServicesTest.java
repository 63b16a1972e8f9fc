/*
 * Walks the services and local-search screens of MainActivity against the server's seeded data,
 * reusing BrowseAdsTest's static helpers to find views and rows and to wait for answers.
 * servicesToServiceDetails grants the location and call permissions and fakes a device position so
 * that service rows show a distance, then checks a service row's call and map actions and its
 * details screen's property rows and buttons. A second test checks that the rating shown on a
 * service's details is not sent back to the server. The last checks that local search's first row
 * lists the root category and everything below it, with no distance when no position is known.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Fragments.CategoryItemsFragment;
import ae.pelnomex.maringan.Fragments.SearchSubcategoriesFragment;
import ae.pelnomex.maringan.Fragments.ServiceDetailsFragment;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static ae.pelnomex.maringan.BrowseAdsTest.click;
import static ae.pelnomex.maringan.BrowseAdsTest.idle;
import static ae.pelnomex.maringan.BrowseAdsTest.list;
import static ae.pelnomex.maringan.BrowseAdsTest.row;
import static ae.pelnomex.maringan.BrowseAdsTest.tabList;
import static ae.pelnomex.maringan.BrowseAdsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home -> services / local search -> service rows -> ServiceDetailsFragment. */
public class BrowseServicesTest extends ServerTest {

    /** Confirms the open confirmation dialog after checking its message, then lets the step's requests finish. */
    static void confirm(String message) throws Exception {
        answerConfirmation(message, true);
        idle();
    }

    static boolean underlined(View row) {
        // A title counts as underlined when its text carries any span, of any type; a plain string
        // is not Spanned, so it counts as not underlined.
        CharSequence title = ((TextView) row.findViewById(R.id.lblTitle)).getText();
        return title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), Object.class).length > 0;
    }

    @Test
    public void servicesToServiceDetails() throws Exception {
        // Both permissions are granted ahead, so reading the position and placing the call raise
        // no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        MainActivity a = startMain();
        // The row's distance of 10.5 km is measured from this point to the service at 15.588,
        // 32.535, which is about 9.8 km away in latitude and 3.8 km in longitude.
        simulateLocation(LocationManager.NETWORK_PROVIDER, 15.5, 32.5);

        click(a, R.id.btnServices);
        RecyclerView categories = tabList(a, 0);
        // the services root has no "search all" row
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("الخدمات الطبية", text(row(categories, 0), R.id.lblName));
        row(categories, 0).performClick();
        idle();
        // a branch opens its own tab
        assertTrue(a.getCurrentFragment() instanceof SearchSubcategoriesFragment);
        TabLayout tabs = (TabLayout) view(a, R.id.tabLayout);
        // The new tab is titled with the branch's name.
        assertEquals("الخدمات الطبية", text(tabs.getTabAt(0).getCustomView(), R.id.txbTitle));
        categories = tabList(a, 0);
        // Here row 0 is "search all", so row 1 is the first sub-category.
        assertEquals("Search all sub-categories", text(row(categories, 0), R.id.lblName));
        row(categories, 1).performClick();
        idle();

        assertTrue(a.getCurrentFragment() instanceof CategoryItemsFragment);
        View service = row(list(a), 0);
        assertEquals("مستشفى الأمل", text(service, R.id.lblTitle));
        assertEquals("0183000001", text(service, R.id.lblContact));
        assertEquals("الخرطوم", text(service, R.id.lblCity));
        assertEquals("مستشفى عام وطوارئ", text(service, R.id.lblDescription));
        // The expected text ends with a space after the unit, so the match is exact.
        assertEquals("Distance: 10.5 كلم ", text(service, R.id.lblDistance));
        service.findViewById(R.id.imvCall).performClick();
        // The call intent starts only after the confirmation is answered yes.
        confirm("Do you want to call : 0183000001");
        assertEquals("tel:0183000001", shadowOf(a).getNextStartedActivity().getDataString());
        service.findViewById(R.id.imvLocation).performClick();
        // Only the coordinate prefix of the geo URI is checked; whatever follows "?" is not.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("geo:15.588,32.535?"));

        service.performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof ServiceDetailsFragment);
        View details = a.getCurrentFragment().getView();
        assertEquals("مستشفيات", text(details, R.id.lblCategory));
        LinearLayout properties = details.findViewById(R.id.layoutProperties);
        // The first six property rows are picked by position, so a change in the seed's property
        // order changes which row each variable holds.
        assertEquals(12, properties.getChildCount());
        View phone = properties.getChildAt(0), contact = properties.getChildAt(1), email = properties.getChildAt(2),
                multiline = properties.getChildAt(3), checkbox = properties.getChildAt(4), hours = properties.getChildAt(5);
        assertEquals("الهاتف", text(phone, R.id.lblTitle));
        assertEquals("0183000001", text(phone, R.id.lblValue));
        assertEquals("د. أحمد علي", text(contact, R.id.lblTitle));
        assertEquals("0912000001", text(contact, R.id.lblValue));
        // In the e-mail row the address is the title text.
        assertEquals("info@alamal.example", text(email, R.id.lblTitle));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) multiline).getOrientation());
        assertEquals("موقف سيارات", text(checkbox, R.id.lblTitle));
        assertNull(checkbox.findViewById(R.id.lblValue));
        assertEquals("السبت", text(hours, R.id.lblTitle));
        // The multiline property is laid out vertically with a spanned title, and the hours row
        // has a plain one.
        assertTrue(underlined(multiline) && !underlined(hours));

        contact.findViewById(R.id.btnMakeCall).performClick();
        assertEquals("tel:0912000001", shadowOf(a).getNextStartedActivity().getDataString());
        email.findViewById(R.id.btnSendEmail).performClick();
        // The e-mail button starts a chooser whose EXTRA_INTENT holds the mail intent; the address
        // it targets is not the one shown in the row's title.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@maringan.example", mail.getData().getSchemeSpecificPart());
        details.findViewById(R.id.mapView).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("geo:15.588,32.535?"));
        // The details screen's own call button asks for the same confirmation as the row's call
        // icon.
        details.findViewById(R.id.btnMakeCall).performClick();
        confirm("Do you want to call : 0183000001");
        assertEquals("tel:0183000001", shadowOf(a).getNextStartedActivity().getDataString());

        click(a, R.id.btnBack);
        assertTrue(a.getCurrentFragment() instanceof CategoryItemsFragment);
        // Back returns to the list with the same service as row 0.
        assertEquals("مستشفى الأمل", text(row(list(a), 0), R.id.lblTitle));
    }

    @Test
    public void serviceDetailsSendNoRatingOfTheirOwn() throws Exception {
        JSONObject seed = BrowseAdsTest.logIn();
        // The service is the first item of category 2650, fetched without a session.
        JSONObject service = new JSONObject(post("getItems", "{\"CAT_ID\":2650}", null)).getJSONArray("items").getJSONObject(0);
        JSONObject query = new JSONObject().put("ITM_ID", service.get("ITM_ID"));
        // The seed customer's rating is 3.5 while the bar shows 3 below, so if the screen sent its
        // shown value back, the stored 3.5 would change.
        post("rateItem", new JSONObject(query.toString()).put("Rating", 3.5), seed);
        MainActivity a = startMain();
        // Opens the details screen directly with the fetched service object, bypassing the list
        // screens.
        a.initializeFragment(ServiceDetailsFragment.create(0, true, null, service, 0, null, null, null, 0));
        idle();
        assertEquals(3, ((RatingBar) view(a, R.id.rtbRating)).getRating(), 0);
        assertEquals(3.5, new JSONObject(post("getAddDetails", query, seed)).getDouble("Rating"), 0);
    }

    @Test
    public void localSearchAllListsTheRootAndBelow() throws Exception {
        MainActivity a = startMain();
        click(a, R.id.btnLocalSearch);
        RecyclerView categories = tabList(a, 0);
        assertEquals(3, categories.getAdapter().getItemCount());
        row(categories, 0).performClick();
        idle();
        assertEquals("البحث المحلي", text(a.findViewById(R.id.layoutHeader), R.id.lblTitle));
        // The header counts 2 rows for the root and everything below it, listed as the two rows
        // checked next.
        assertEquals("2", text(a.findViewById(R.id.layoutHeader), R.id.lblCount));
        assertEquals("مطعم البحر", text(row(list(a), 0), R.id.lblTitle));
        assertEquals("فندق القصر", text(row(list(a), 1), R.id.lblTitle));
        // no position known: no distance
        assertEquals(View.GONE, row(list(a), 0).findViewById(R.id.lblDistance).getVisibility());
    }
}
