/*
 * A base fragment carrying an isService flag that requires an onBackPressed handler.
 */
package ae.pelnomex.maringan.Fragments;

import android.support.v4.app.Fragment;

public abstract class AmtBaseFragment extends Fragment {

   protected boolean isService;

    public abstract void onBackPressed();
}
