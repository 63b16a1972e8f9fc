/*
 * Checks MainActivity on start, on a second start with cached root locations, and on destroy. The
 * location test fills TBL_CUSTOMERS storage before the activity starts, then checks that the
 * static root list is not duplicated and the saved location is selected. The destroy test grants
 * location permission and compares the LocationManager's update listeners before and after.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Fragments.HomeFragment;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ServerTest {

    @Test
    public void startShowsHomeScreenAndFooter() throws Exception {
        MainActivity activity = startMain();

        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnServices).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAdds).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLocalSearch).getVisibility());
        assertEquals(View.VISIBLE, activity.layoutFooter.getVisibility());
        assertTrue(activity.btnHome.isShown());
        assertTrue(activity.btnAdd.isShown());
    }

    @Test
    public void restartKeepsOneCopyOfTheRootLocationsAndSelectsTheSavedOne() throws Exception {
        // the cached answer lists the child locations first, then the roots 4, 3, 2, 1
        JSONObject answer = new JSONObject(post("getRootLocations", new JSONObject(), null));
        // Reverses the server's order before caching it, so the cached list differs from a fresh
        // answer.
        JSONArray locations = answer.getJSONArray("Locations"), reversed = new JSONArray();
        for (int i = locations.length() - 1; i >= 0; i--)
            reversed.put(locations.get(i));
        TBL_CUSTOMERS.setSearchLocationJson(app, answer.put("Locations", reversed).toString());
        TBL_CUSTOMERS.setSearchLocation(app, new JSONObject().put("LOC_ID", 2).put("LOC_NAME_AR", "2"));
        startMain();
        // rootLocation is static, so starting twice must not append the roots again; four roots
        // means one copy.
        MainActivity a = startMain();
        assertEquals(4, MainActivity.rootLocation.size());
        BrowseAdsTest.click(a, R.id.btnAdds);
        BrowseAdsTest.click(a, R.id.btnSearch);
        // Position 3 must hold the saved location, the one with LOC_ID 2.
        assertEquals(3, ((Spinner) BrowseAdsTest.view(a, R.id.spnLocationSearch)).getSelectedItemPosition());
    }

    @Test
    public void destroyStopsTheLocationUpdates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With permission granted, setup registers at least one listener; destroy must remove
        // every one.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
