/*
 * First category step of adding an item, where five buttons are each bound to a root category from
 * InsertItemActivity.rootsCategoriesList, which must already be loaded. Clicking a bound button
 * posts that category's id to getNewItemSubCategories. It then stores the returned categories and
 * the chosen root in InsertItemActivity's static state and moves to InsertItemSubCategoryFragment
 * in the same frame. The selection list is cleared each time this view is created, so the
 * selection begins again from this step.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.InsertItemActivity;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertItemCategoryFragment extends AmtBaseFragment implements View.OnClickListener {

    @AnnView
    public Button btnMotors;
    @AnnView
    public Button btnProperty;
    @AnnView
    public Button btnSociety;
    @AnnView
    public Button btnClassifications;
    @AnnView
    public Button btnLookingForJob;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_insert_item_category,container,false);
        InsertItemActivity.selectedCategories.clear();
        AmtIni.initializeComponents(view,this);
        // Each button is tied to a fixed category id, and its label and click handling come from
        // the matching row.
        setBtnTag(btnMotors,1);
        setBtnTag(btnProperty,2646);
        setBtnTag(btnClassifications,4);
        setBtnTag(btnSociety,1900);
        setBtnTag(btnLookingForJob,295);

        // Closes MainActivity's shared progress dialog once the buttons are set up.
        MainActivity.mainActivity.dialog.dismiss();
        return view;

    }

    /**
     * Scans every root row for a CAT_ID equal to catId. A match becomes the button's tag, gets
     * this click listener and shows CAT_NAME_AR as its text. A button with no match keeps its
     * layout text and gets no tag and no listener, and any exception silently ends the scan for
     * that button.
     */
    private void setBtnTag(Button btn, int catId)
    {
        try {
            for(int i=0;i<InsertItemActivity.rootsCategoriesList.length();i++)
            {
                JSONObject row=new JSONObject(InsertItemActivity.rootsCategoriesList.getString(i));
                if (row.getLong("CAT_ID")==catId)
                {
                    btn.setTag(row);
                    btn.setOnClickListener(this);
                    btn.setText(row.getString("CAT_NAME_AR"));
                }

            }
        }catch (Exception ex)
        {
        }
    }

    @Override
    public void onClick(View v) {

            final JSONObject parameters=new JSONObject();
            final JSONObject tag=(JSONObject)v.getTag();

            // Only buttons that setBtnTag matched carry a tag, so a click from any other view does
            // nothing.
            if(tag!=null) {
                final ProgressbarDialog d=new ProgressbarDialog(getActivity());
                d.show();
                try {
                    parameters.put("CAT_ID", tag.getLong("CAT_ID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AmtHttpResponse response = new AmtHttpResponse(new IUrlHttpResponse() {
                    @Override
                    public void onResponseCompleted(String msg) {
                        try {
                            // The new list is fully parsed before categoriesList is assigned, so a
                            // malformed or null reply leaves the stored categories and the
                            // selection as they were and only closes the dialog.
                            JSONObject dataSet = new JSONObject(msg);
                            InsertItemActivity.categoriesList=new JSONArray(dataSet.getString("Categories"));
                            // The root row is recorded as selected before the sub-category screen
                            // is shown.
                            InsertItemActivity.addSelectedCategory(tag);
                            AmtExt.initializeFragment(getActivity(), InsertItemSubCategoryFragment.class, R.id.frameLayout);

                        } catch (Exception e) {

                        }
                        d.dismiss();
                    }
                    @Override
                    public void onResponseFailed(String s) {
                        d.dismiss();
                    }
                });
                response.sendPostRequest("getNewItemSubCategories",parameters.toString());
            }
    }

    @Override
    public void onBackPressed() {

    }
}
