/*
 * A menu of six buttons, each opening a search screen through MainActivity.initializeFragment.
 * onCreateView inflates the layout, binds the buttons and makes this fragment their click handler.
 * onClick maps the clicked id to a new fragment. Five buttons build a SearchRootCategoryFragment
 * from a root category id, a boolean and one or two RootTabInfo tabs, each made of an id, a title
 * string and an icon. The Search button opens a SearchItemsFragment instead. Back returns to
 * HomeFragment.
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

public class AddsFragment extends AmtBaseFragment implements View.OnClickListener{
    @AnnView public Button btnMotors;
    @AnnView public Button btnProperty;
    @AnnView public Button btnJobs;
    @AnnView public Button btnClassifications;
    @AnnView public Button btnSearch;
    @AnnView public Button btnServices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adds, container, false);
        // The button fields are not assigned in this class, so this binding must come before
        // setOnClickListener, or those calls fail on null.
        AmtIni.initializeComponents(view, this);


        btnMotors.setOnClickListener(this);
        btnProperty.setOnClickListener(this);
        btnJobs.setOnClickListener(this);
        btnClassifications.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnServices.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // f stays null for any id not listed below, and the check at the end then skips
        // navigation.
        Fragment f = null;
        switch (v.getId()) {
            case R.id.btnClassifications:

               f= SearchRootCategoryFragment.create(4, false,
                        RootTabInfo.create(4,R.string.classifieds, R.mipmap.classifieds));

                break;
            case R.id.btnJobs:

               // Jobs uses root 293 with two tabs, 295 and 294. CategoriesListFragment omits its
               // "search all" row for root 293.
               f= SearchRootCategoryFragment.create(293, false,
                        RootTabInfo.create(295,R.string.looking_for_job, R.mipmap.looking_for_job),
                        RootTabInfo.create(294, R.string.looking_for_employee, R.mipmap.looking_for_emplooyee)
                        );

                break;
            case R.id.btnMotors:

               f= SearchRootCategoryFragment.create(1, false,
                        RootTabInfo.create(227,R.string.motors_for_rent, R.mipmap.motor),
                        RootTabInfo.create(228, R.string.motors_for_sales, R.mipmap.motor)
                );

                break;
            case R.id.btnProperty:

               // Property uses root 2646, while its tabs use the separate ids 2 and 3.
               f= SearchRootCategoryFragment.create(2646, false,
                        RootTabInfo.create(2,R.string.property_for_sale, R.mipmap.property_for_sale),
                        RootTabInfo.create(3, R.string.property_for_rent, R.mipmap.property_for_rent)
                );

                break;
            case R.id.btnSearch:
                f= new SearchItemsFragment();
                break;
            case R.id.btnServices:
                // Services is the only case that passes true as the second argument. Its root id
                // 1900 is also its tab id, and CategoriesListFragment omits the "search all" row
                // for it.
                f = SearchRootCategoryFragment.create(1900, true, RootTabInfo.create(1900,R.string.services,R.mipmap.services));
                break;
        }

        // Navigation goes through the static MainActivity.mainActivity reference, while
        // onBackPressed uses getActivity().
        if(f!=null)
            MainActivity.mainActivity.initializeFragment(f);

    }


    @Override
    public void onBackPressed() {
        ((MainActivity)getActivity()).initializeFragment(HomeFragment.class);
    }
}
