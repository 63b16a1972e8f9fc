/*
 * First step of adding an item, where the user picks a top-level location before choosing a
 * category. The spinner lists a placeholder row followed by the locations in
 * InsertItemActivity.locationsList that have no LOC_ID_PARENT. The start button stays disabled
 * until the adapter gives the selection a positive id. Pressing start saves the choice and moves
 * to InsertItemCategoryFragment.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.maringan.Activities.InsertItemActivity;
import ae.pelnomex.maringan.ListAdapters.AdLocationListAdapter;
import ae.pelnomex.maringan.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertItemLocationFragment extends AmtBaseFragment {

    Spinner spinnerLocations;
    Button btnStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_insert_item_location,container,false);
        // Views are looked up directly here rather than through annotated fields.
        spinnerLocations=(Spinner)view.findViewById(R.id.spinnerLocations);
        btnStart=(Button)view.findViewById(R.id.btnStart);


        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored statically on InsertItemActivity for the later steps.
                InsertItemActivity.mainLocation =(JSONObject) spinnerLocations.getSelectedItem();
                AmtExt.initializeFragment(getActivity(),InsertItemCategoryFragment.class,R.id.frameLayout);
            }
        });

        initializeSpinner();
        // Starts disabled; the selection listener enables it later, based on the chosen item's id.
        btnStart.setEnabled(false);
        return view;
    }

    /**
     * The placeholder, with Arabic and English names, goes first at index 0. It is followed by
     * each location for which isNotNullOrEmpty reports no LOC_ID_PARENT, so for rows A (no
     * parent), B (parent A) and C (no parent) the spinner shows the placeholder, A and C.
     */
    private void initializeSpinner() {

        JSONObject empty=new JSONObject();
        List<JSONObject> dataset=new ArrayList<>();

        try {

            empty.put("LOC_NAME_AR","إختر الولاية");
            empty.put("LOC_NAME_EN","Select The State");
            dataset.add(0,empty);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for(int i=0;i<InsertItemActivity.locationsList.length();i++)
        {
            // A row that fails to parse is skipped silently, and the rest are still read.
            try {
            JSONObject loc=new JSONObject(InsertItemActivity.locationsList.getString(i));
            if(!AmtExt.isNotNullOrEmpty(loc,"LOC_ID_PARENT")) {
                dataset.add(loc);
            }

            }catch (Exception ex){}
        }
        AdLocationListAdapter adapter = new AdLocationListAdapter(getActivity(), dataset);
        spinnerLocations.setAdapter(adapter);
        spinnerLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getSelectedItemId comes from AdLocationListAdapter, and only a positive id
                // enables the button.
                btnStart.setEnabled(spinnerLocations.getSelectedItemId()>0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected the item is null, so the button is disabled.
                btnStart.setEnabled(spinnerLocations.getSelectedItem()!=null);
            }
        });
    }


    @Override
    public void onBackPressed() {

    }
}
