/*
 * Lists the items owned by the stored customer. The customer's CST_ID is posted to "getMyItems",
 * and each object in the reply becomes a row in a vertical RecyclerView. Tapping a row opens
 * MyItemDetailsFragment for that row, while the back button goes to OptionsFragment.
 * MainActivity's shared progress dialog is shown for the request and dismissed on either outcome.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.ItemDisplayRecyclerViewHolder;
import ae.pelnomex.maringan.R;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyItemsFragment extends AmtBaseFragment {
    ImageButton btnBack;

    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_items, container, false);
        // Views are looked up directly with findViewById rather than through @AnnView injection.
        btnBack = (ImageButton) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).initializeFragment(OptionsFragment.class);
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Runs on every view creation, so coming back from the details screen reloads the list.
        getItems();
        return view;
    }

    private void getItems() {
        // Captured once so the callbacks reuse it. The host must be MainActivity.
        final MainActivity activity = ((MainActivity) MyItemsFragment.this.getActivity());
        activity.dialog.show();

        JSONObject j = new JSONObject();

        try {
            // If the put fails, the request is still sent with an empty object.
            j.put("CST_ID", TBL_CUSTOMERS.getCST_ID(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                // An empty reply builds no adapter, so the list stays as it was, while the dialog
                // below is still dismissed.
                if (AmtExt.isNotNullOrEmpty(msg)) {
                    List<JSONObject> list = AmtExt.getJsonObjectList(msg);

                    AmtRecyclerViewAdapter.createVertical(getActivity(),
                            recyclerView, R.layout.list_item_display_item, list, ItemDisplayRecyclerViewHolder.class);

                    ((AmtRecyclerViewAdapter) recyclerView.getAdapter()).setOnItemClickListener(new AmtRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o) {
                            try {
                                // The tapped row object is passed unchanged to the details screen,
                                // which reads its fields directly.
                                activity.initializeFragment(MyItemDetailsFragment.create((JSONObject) o));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                activity.dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String msg) {
                activity.dialog.dismiss();
            }
        }).sendPostRequest("getMyItems", j.toString());
    }

    /**
     * Empty body: back presses routed here take no action.
     */
    @Override
    public void onBackPressed() {

    }
}
