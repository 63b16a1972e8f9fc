/*
 * Lets the user drill down from the first selected category through its sub-categories.
 * getChildCategories filters the shared InsertItemActivity.categoriesList by CAT_ID_PARENT and
 * shows the matches in a two-column grid. A click hands the item to addSubItem, which passes it to
 * InsertItemActivity.addSelectedCategory. If the item has CAT_TYPE 0, the grid is refilled with
 * its children and a row with its name and a remove button is appended to layoutChild as a
 * breadcrumb. Any other type stores the item as selectedCategory and opens the properties
 * fragment, while a breadcrumb's remove button trims the path from that row on.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.maringan.Activities.InsertItemActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.SubCatRecyclerViewHolder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InsertItemSubCategoryFragment extends AmtBaseFragment {
    RecyclerView listView;
    LinearLayout layoutChild;
    TextView lblTitle;
    ProgressbarDialog dialog;
    ImageButton btnRemove;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

       View view= inflater.inflate(R.layout.fragment_insert_item_sub_category, container, false);
        listView=(RecyclerView)view.findViewById(R.id.listView);
        layoutChild=(LinearLayout)view.findViewById(R.id.layoutChild);
        dialog=new ProgressbarDialog(getActivity());
        btnRemove=(ImageButton) view.findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the sub-category screen by loading the top-level category fragment into
                // the same frameLayout.
                AmtExt.initializeFragment(getActivity(), InsertItemCategoryFragment.class, R.id.frameLayout);
            }
        });
        lblTitle=(TextView) view.findViewById(R.id.lblCategoryPath);
        // Both the title and the first grid come from the first entry of selectedCategories; if
        // that entry or its keys are missing, the exception is swallowed and the grid stays empty.
        try {
            lblTitle.setText(InsertItemActivity.selectedCategories.get(0).getString("CAT_NAME_AR"));
            getChildCategories(InsertItemActivity.selectedCategories.get(0).getLong("CAT_ID"));
        }catch (Exception ex){}
        return  view;
    }
    /**
     * Rebuilds the grid on every call, so the click listener is attached after createGrid, to
     * whatever adapter it has just installed.
     */
    private void getChildCategories(long parentId){
        try {
                List<JSONObject> list=new ArrayList<>();
                for (int i=0;i<InsertItemActivity.categoriesList.length();i++ ){
                    // Each entry has its own catch, so one malformed entry is skipped without
                    // emptying the whole list.
                    try {
                        JSONObject cat=new JSONObject(InsertItemActivity.categoriesList.getString(i));
                        // With parentId 5, only entries whose CAT_ID_PARENT is 5 are kept; entries
                        // with no parent never match.
                        if (AmtExt.isNotNullOrEmpty(cat,"CAT_ID_PARENT") && cat.getLong("CAT_ID_PARENT")==parentId){
                            list.add(cat);
                        }
                    }catch (Exception ex){}
                }
            AmtRecyclerViewAdapter.createGrid(getActivity(), listView, R.layout.list_item_sub_category,2, list, SubCatRecyclerViewHolder.class);
            ((AmtRecyclerViewAdapter)listView.getAdapter()).setOnItemClickListener(new AmtRecyclerViewAdapter.OnItemClickListener() {
                @Override public void onItemClick(Object item){
                    addSubItem((JSONObject)item);
                }
            });
        }catch (Exception ex){}
    }
    private void addSubItem(JSONObject item){
        // The item joins the selection before its type is checked, so a leaf is recorded both here
        // and as selectedCategory.
        InsertItemActivity.addSelectedCategory(item);
        try{
            if (item.getInt("CAT_TYPE")==0) {
                getChildCategories(item.getLong("CAT_ID"));
                final LinearLayout layout=new LinearLayout(getActivity());
                LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 40dp side margins indent each breadcrumb row; weightSum 1 lets the weight-1
                // title take the space left beside the button.
                params.setMargins(AmtExt.getDp(getActivity(), 40), AmtExt.getDp(getActivity(), 5),AmtExt.getDp(getActivity(), 40), AmtExt.getDp(getActivity(), 5));
                layout.setWeightSum(1.0f);
                layout.setLayoutParams(params);
                // The label must come first and the button second, and setRemoveButton also
                // attaches the row to layoutChild, so it has to run last.
                setTitle(item,layout);
                setRemoveButton(item,layout);

            }else{
                InsertItemActivity.selectedCategory=item;
                AmtExt.initializeFragment(getActivity(), InsertItemPropertiesFragment.class, R.id.frameLayout);

            }
        }catch (Exception ex){}
    }
    private void setRemoveButton(JSONObject item,LinearLayout layout){
        ImageButton btn=new ImageButton(getActivity());
        LinearLayout.LayoutParams ImgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImgParams.gravity=Gravity.CENTER;
        btn.setLayoutParams(ImgParams);
        btn.setImageResource(R.drawable.stop);
        btn.setPadding(0, 0, 0, 0);
        btn.setBackgroundColor(Color.GRAY);
        layout.addView(btn);
        // The row's tag holds its category; removal uses it to drop the category from
        // selectedCategories and to find which children to show next.
        layout.setTag(item);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's parent is the breadcrumb row, and that row's parent is expected to
                // be layoutChild.
                ViewGroup childLayout=(ViewGroup) v.getParent();
                ViewGroup parent=(ViewGroup)childLayout.getParent();
                int index=parent.indexOfChild(childLayout);
                // The tag of the row before the clicked one, the last row left after the removal,
                // is read before any row is removed.
                View lastView= parent.getChildAt(Math.max(index - 1, 0));
                // With rows A, B, C, clicking B (index 1) reads A, whose children refill the grid;
                // clicking A (index 0) reads A itself, but then every row is gone and the first
                // selected category is used instead.
                JSONObject lastCategory=(JSONObject)lastView.getTag();
                if (parent.equals(layoutChild)){
                    // remove the clicked row together with every row after it
                    List<View> deleteViews=new ArrayList<>();
                    // The views are collected first so that removing them cannot shift the indexes
                    // still being read.
                    for (int i=parent.getChildCount() - 1;i>=index;i--) {
                        deleteViews.add(parent.getChildAt(i));
                    }
                    for (View deleteView:deleteViews) {
                        parent.removeView(deleteView);
                        // JSONObject does not override equals, so this removes the very object
                        // stored as the row's tag.
                        InsertItemActivity.selectedCategories.remove(deleteView.getTag());
                    }
                    try {
                        if (parent.getChildCount()==0){
                            getChildCategories(InsertItemActivity.selectedCategories.get(0).getLong("CAT_ID"));
                        }else{
                            getChildCategories(lastCategory.getInt("CAT_ID"));
                        }
                    }catch (Exception ex){}
                }

            }
        });
        layoutChild.addView(layout);
    }
    private void setTitle(JSONObject item,LinearLayout layout){
        try {
        TextView lbl=new TextView(getActivity());
        // Text is right-aligned for Arabic and left-aligned otherwise, though the label always
        // shows CAT_NAME_AR.
        if (!TBL_CUSTOMERS.getLanguage(getActivity()).equals("ar") ){
            lbl.setGravity(Gravity.LEFT);
        }else {
            lbl.setGravity(Gravity.RIGHT);
        }
        LinearLayout.LayoutParams lblParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f);
        lblParams.setMargins(AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10),AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10));
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        lblParams.gravity=Gravity.CENTER;
        lbl.setLayoutParams(lblParams);
        lbl.setText(item.getString("CAT_NAME_AR"));
        layout.addView(lbl);
    }catch (Exception ex){}
    }

  /**
   * The back key does nothing on this screen, so the way out is the btnRemove button.
   */
  @Override
    public void onBackPressed(){
    }
   
}
