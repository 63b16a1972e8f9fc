/*
 * Home screen with three buttons, each opening another screen through
 * MainActivity.mainActivity.initializeFragment. One click handler serves all three and picks the
 * target fragment from the clicked view's id.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.RootTabInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {

    List<JSONObject> maringanCatList;

    @AnnView
    public Button btnServices,btnAdds;
    @AnnView
    public ImageButton btnLocalSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_home,container,false);
        AmtIni.initializeComponents(view, this);
        btnServices.setOnClickListener(this);
        btnLocalSearch.setOnClickListener(this);
        btnAdds.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Fragment f=null;
        // Ads open AddsFragment. Local search and services open SearchRootCategoryFragment with
        // root ids 2660 and 1900, each paired with a tab built from the same id, its title string
        // and its icon.
        switch (v.getId())
        {
            case R.id.btnAdds:
                f=new AddsFragment();
                break;
            case R.id.btnLocalSearch:
                f = SearchRootCategoryFragment.create(2660, true, RootTabInfo.create(2660,R.string.LocalSearch,R.mipmap.local_search));
                break;
            case R.id.btnServices:
                f = SearchRootCategoryFragment.create(1900, true, RootTabInfo.create(1900,R.string.services,R.mipmap.services));
                break;
        }

        // A click from any other view leaves f null and does nothing.
        if(f!=null)
        {
            MainActivity.mainActivity.initializeFragment(f);
        }
    }

}
