/*
 * The same base as AmtBaseFragment, but for list fragments.
 */
package ae.pelnomex.maringan.Fragments;

import android.support.v4.app.ListFragment;

public abstract class AmtBaseListFragment extends ListFragment {

   protected boolean isService;

    public abstract void onBackPressed();
}
