/*
 * Shows one of the customer's own listings, passed in as a JSON row through create. Values already
 * in the row (title, price, dates, location, approval, comment, pictures) are shown at once. The
 * item and category ids are then posted to "getAddDetails", and the reply adds the owner, the
 * category path and the property rows. The buttons toggle the listing's visibility or delete it,
 * each behind a confirmation dialog, and both return to MyItemsFragment right after sending. The
 * item row is state shared across these steps, and the visibility toggle updates it in place when
 * the server answers.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.ItemDetailsImageRecyclerViewHolder;
import ae.pelnomex.maringan.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyItemDetailsFragment extends AmtBaseFragment implements View.OnClickListener {
    /**
     * Filled by getOwner from the first object in the reply's "Customer" field.
     */
    JSONObject Owner;
    /**
     * Set by create and read from onCreateView on, so it must be assigned before the view is
     * built.
     */
    JSONObject item;

    @AnnView
    public ImageButton btnBack;
    @AnnView
    public LinearLayout layoutProperties;
    @AnnView
    public LinearLayout layoutImages;
    @AnnView
    public TextView lblDescription;
    @AnnView
    public TextView lblDescriptionHeader;
    @AnnView
    public TextView lblPrice;
    @AnnView
    public TextView lblInsertionDate;
    @AnnView
    public TextView lblTitle;
    @AnnView
    public TextView lblLocation;
    @AnnView
    public TextView lblImageCount;
    @AnnView
    public TextView lblCategory;
    @AnnView
    public TextView lblComment;
    @AnnView
    public TextView lblPeriod;
    @AnnView
    public Button btnStopAdd;
    @AnnView
    public Button btnDeleteAdd;
    @AnnView
    public CheckBox chbApproved;

    @AnnView
    public RecyclerView listViewImages;

    /**
     * Stores the row directly on the new instance; no arguments bundle is used.
     */
    public static synchronized MyItemDetailsFragment create(JSONObject item) {
        MyItemDetailsFragment itemDetailsFragment = new MyItemDetailsFragment();
        itemDetailsFragment.item = item;
        return itemDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).layoutFooter.setVisibility(View.GONE);
        View v = inflater.inflate(R.layout.fragment_my_item_details, container, false);
        AmtIni.initializeComponents(v, this);

        // Cleared so that getCatPath can tell the first path entry from the ones after it.
        lblCategory.setText(null);
        // The images block stays hidden unless getPhoto finds ITEM_PICTURES. The description views
        // are not made visible anywhere in this class.
        layoutImages.setVisibility(View.GONE);
        lblDescriptionHeader.setVisibility(View.GONE);
        lblDescription.setVisibility(View.GONE);
        // Only non-Arabic locales swap in the left_arw drawable; Arabic keeps the layout's default
        // image.
        if (!this.getResources().getConfiguration().locale.getLanguage().equals("ar"))
            btnBack.setImageDrawable(getResources().getDrawable(R.drawable.left_arw));
        btnBack.setOnClickListener(this);
        getItemDetails();
        btnStopAdd.setOnClickListener(this);
        btnDeleteAdd.setOnClickListener(this);

        return v;
    }

    /**
     * Any exception outside the response callbacks reaches the empty catch at the end. A missing
     * key therefore leaves the later views unfilled and skips the request.
     */
    private void getItemDetails() {
        try {
            JSONObject main = new JSONObject();

            main.put("ITM_ID", item.getString("ITM_ID"));
            main.put("CAT_ID", item.getString("CAT_ID"));

            lblTitle.setText(item.getString("ITM_TITLE"));
            // The currency string is appended with no separator, so a price of 150 shows as "150"
            // directly followed by that string.
            lblPrice.setText(item.getString("ITM_PRICE") + getString(R.string.sdg_currency));

            // Server dates arrive as "yyyy-MM-dd HH:mm:ss" and are shown in 12-hour form, so an
            // hour of 14 appears as 02 with the PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd (hh:mm a)");
            String strDate = sdf.format(AmtExt.getDateFromString(item.getString("ITM_INSERTION_DATE"), "yyyy-MM-dd HH:mm:ss"));
            lblInsertionDate.setText(strDate);

            lblLocation.setText(getActivity().getString(R.string.location) + item.getString("LOC_NAME_AR"));
            // Approved only when the date is non-empty and not the text "null", which is what
            // org.json's getString gives for a JSON null.
            chbApproved.setChecked(AmtExt.isNotNullOrEmpty(item.getString("ITM_APPROVAL_DATE")) && !item.getString("ITM_APPROVAL_DATE").equals("null"));

            strDate = sdf.format(AmtExt.getDateFromString(item.getString("ITM_END_DATE"), "yyyy-MM-dd HH:mm:ss"));
            lblPeriod.setText(strDate);

            // A visibility of 0 shows the stop-showing label; any other value shows the
            // start-showing label. The toggle callback uses the same mapping.
            if (item.getInt("ITM_VISIBILITY") == 0)
                btnStopAdd.setText(R.string.stop_add_showing);
            else
                btnStopAdd.setText(R.string.start_add_showing);

            // Uses the same null check as the approval date. Otherwise the label keeps its layout
            // text.
            if (AmtExt.isNotNullOrEmpty(item.getString("ITM_COMMENT"))
                    && !item.getString("ITM_COMMENT").equals("null"))
                lblComment.setText(item.getString("ITM_COMMENT"));

            // Runs before the request, so a JSONException here skips the details request entirely.
            getPhoto();

            ((MainActivity) getActivity()).dialog.show();
            new AmtHttpResponse(new IUrlHttpResponse() {
                @Override
                public void onResponseCompleted(String msg) {
                    try {
                        // Steps run in order: owner, then category path, then properties. An
                        // exception in one skips the later steps, but the dialog is still
                        // dismissed.
                        JSONObject jObject = new JSONObject(msg);
                        getOwner(jObject);
                        getCatPath(jObject);
                        getProperties(jObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MainActivity.mainActivity.dialog.dismiss();
                }

                @Override
                public void onResponseFailed(String msg) {
                    MainActivity.mainActivity.dialog.dismiss();
                }
            }).sendPostRequest("getAddDetails", main.toString());
        } catch (Exception e) {
        }
    }

    private void getOwner(JSONObject jObject) {
        try {
            // A parse failure is printed and leaves Owner with its previous value.
            Owner = AmtExt.getFirstJsonObject(jObject.getString("Customer"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Properties arrives as JSON text and is parsed here. Rows with PRT_VALUE_TYPE 5 become
     * checkbox rows and every other type becomes a text row, in array order.
     */
    private void getProperties(JSONObject jObject) throws JSONException {
        if (jObject.has("Properties")) {
            JSONArray properties = new JSONArray(jObject.getString("Properties"));
            if (properties != null) {
                for (int i = 0; i < properties.length(); i++) {
                    // The cast expects object elements; anything else throws, and the exception
                    // stops at the catch in the response callback.
                    JSONObject row = (JSONObject) properties.get(i);
                    if (row.getInt("PRT_VALUE_TYPE") != 5)
                        setTextProperty(row);
                    else
                        setCheckBoxProperty(row);
                }
            }
        }
    }

    private void setTextProperty(JSONObject row) throws JSONException {
        // Inflated with no parent, so the row is attached with addView's default layout
        // parameters.
        View v = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_text, null);
        TextView txbTitle = (TextView) v.findViewById(R.id.lblTitle);
        TextView txbValue = (TextView) v.findViewById(R.id.lblValue);

        txbTitle.setText(row.getString("PRT_NAME_AR"));
        txbValue.setText(row.getString("IPP_VALUE"));
        layoutProperties.addView(v);
    }

    /**
     * Shows only the property name; no value is read from the row.
     */
    private void setCheckBoxProperty(JSONObject row) throws JSONException {
        View v = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_checkbox, null);
        TextView txbTitle = (TextView) v.findViewById(R.id.lblTitle);

        txbTitle.setText(row.getString("PRT_NAME_AR"));
        layoutProperties.addView(v);
    }

    /**
     * Joins each CAT_NAME_AR in array order with "->", so entries A, B and C read "A->B->C". The
     * first name is set directly because the label was cleared in onCreateView.
     */
    private void getCatPath(JSONObject jObject) throws JSONException {
        if (jObject.has("CatPath")) {
            JSONArray catPath = new JSONArray(jObject.getString("CatPath"));
            if (catPath != null) {
                for (int i = 0; i < catPath.length(); i++) {
                    // Re-parsing from toString accepts elements given either as objects or as JSON
                    // text.
                    JSONObject catObject = new JSONObject(catPath.get(i).toString());
                    String catName = catObject.getString("CAT_NAME_AR");
                    if (!AmtExt.isNotNullOrEmpty(lblCategory))
                        lblCategory.setText(catName);
                    else
                        lblCategory.setText(lblCategory.getText().toString() + "->" + catName);
                }
            }
        }
    }

    private void getPhoto() throws JSONException {
        if (item.has("ITEM_PICTURES")) {
            // ITEM_PICTURES is JSON text whose elements are themselves JSON strings, each parsed
            // into an object for the horizontal image list.
            JSONArray pictures = new JSONArray(item.getString("ITEM_PICTURES"));

            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < pictures.length(); i++) {
                list.add(new JSONObject(pictures.getString(i)));
            }

            AmtRecyclerViewAdapter.createHorizontal(getActivity(), listViewImages, R.layout.list_item_item_details_image, list,
                    ItemDetailsImageRecyclerViewHolder.class);
            // The count is taken from the adapter just built, so three pictures give "3 " followed
            // by the images string.
            lblImageCount.setText(String.format("%d " + getString(R.string.images),
                    listViewImages.getAdapter().getItemCount(), TBL_CUSTOMERS.getLanguage(getActivity())));
            layoutImages.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves all three buttons, dispatched by view id. Other ids are ignored.
        switch (view.getId()) {
            case R.id.btnBack:
                btnBack_OnClick();
                break;
            case R.id.btnStopAdd:
                btnStopAdd_OnClick();
                break;
            case R.id.btnDeleteAdd:
                btnDeleteAdd_OnClick();
                break;
        }
    }

    private void btnDeleteAdd_OnClick() {
        // Nothing is sent until the dialog closes with isConfirm set.
        final ConfirmationDialog d = new ConfirmationDialog(getActivity(), getString(R.string.delete_add_confirmation));

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing without confirming leaves the item untouched and stays on this
                // screen.
                if (d.isConfirm) {
                    JSONObject j = new JSONObject();

                    try {
                        j.put("ITM_ID", item.getInt("ITM_ID"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both callbacks are empty, so the outcome of the delete is not shown.
                    new AmtHttpResponse(new IUrlHttpResponse() {
                        @Override
                        public void onResponseCompleted(String msg) {
                        }

                        @Override
                        public void onResponseFailed(String msg) {
                        }
                    }).sendPostRequest("deleteItem", j.toString());
                    // Navigates back right after sending, without waiting for the reply.
                    onClick(btnBack);
                }
            }
        });
        d.show();
    }

    private void btnStopAdd_OnClick() {
        // A current visibility of 1 picks the start message and sends 0. Any other value, or a
        // failed read, keeps the stop message and sends 1.
        int newVisibility = 1;
        String message = getString(R.string.stop_add_confirmation);
        try {
            if (item.getInt("ITM_VISIBILITY") == 1) {
                message = getString(R.string.start_add_confirmation);
                newVisibility = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A final copy is required for capture by the anonymous listener.
        final int finalVisibility = newVisibility;
        final ConfirmationDialog d = new ConfirmationDialog(getActivity(), message);

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (d.isConfirm) {
                    JSONObject j = new JSONObject();

                    try {
                        j.put("ITM_ID", item.getInt("ITM_ID"));
                        j.put("ITM_VISIBILITY", finalVisibility);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new AmtHttpResponse(new IUrlHttpResponse() {
                        @Override
                        public void onResponseCompleted(String msg) {
                            try {
                                // On reply the row's own visibility flips, and the button label is
                                // recomputed with the same mapping used in getItemDetails.
                                if (item.getInt("ITM_VISIBILITY") == 0)
                                    item.put("ITM_VISIBILITY", 1);
                                else
                                    item.put("ITM_VISIBILITY", 0);

                                if (item.getInt("ITM_VISIBILITY") == 0)
                                    btnStopAdd.setText(R.string.stop_add_showing);
                                else
                                    btnStopAdd.setText(R.string.start_add_showing);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponseFailed(String msg) {

                        }
                    }).sendPostRequest("stopItemShowing", j.toString());
                    // Returns to the list right after sending, so the reply may arrive after this
                    // screen is gone.
                    onClick(btnBack);
                }
            }
        });
        d.show();
    }

    /**
     * Always returns to the list screen, whatever screen came before.
     */
    private void btnBack_OnClick() {
        ((MainActivity) getActivity()).initializeFragment(MyItemsFragment.class);
    }

    /**
     * Empty body: back presses routed here take no action.
     */
    @Override
    public void onBackPressed() {

    }
}
