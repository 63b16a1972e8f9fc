package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Fragments.HomeFragment;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
