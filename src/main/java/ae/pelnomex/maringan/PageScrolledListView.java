/*
 * Loads a RecyclerView's rows page by page from a server action. Each request sends how many rows
 * are already held as LIST_COUNT, along with optional search text, category and saved location and
 * the MainActivity coordinates. The items in the reply are appended to the adapter's dataset. The
 * constructor wires the search box and a scroll listener, so submitting or clearing a search
 * reloads from the first row, and scrolling to the last row asks for the next page. An empty reply
 * stops further paging until getData runs again.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.Interfaces.OnItemRetrieveComplete;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageScrolledListView {
    public String itemCount;
    Activity activity;
    SearchView searchView;
    RecyclerView listView;
    /**
     * Category filter, sent as CAT_ID only when above zero, so zero or a negative value means no
     * category filter.
     */
    long catId;
    OnItemRetrieveComplete onItemRetrieveComplete;
    ProgressbarDialog dialog;
    String action;
    /**
     * Static, so every instance shares it, and each new instance and each reload from the first
     * row resets it to false. Once set, scrolling to the end stops requesting pages.
     */
    private static boolean endOfList;

    /**
     * Assumes the list already has an AmtRecyclerViewAdapter; its dataset is the row store that
     * paging counts and appends to.
     */
    AmtRecyclerViewAdapter getAdapter() {
        return (AmtRecyclerViewAdapter) listView.getAdapter();
    }

    public PageScrolledListView(final Activity activity, final SearchView searchView, final RecyclerView listView, ProgressbarDialog dialog, String action, long catId, OnItemRetrieveComplete onItemRetrieveComplete) {
        this.onItemRetrieveComplete = onItemRetrieveComplete;
        this.activity = activity;
        this.searchView = searchView;
        this.listView = listView;
        this.catId = catId;
        this.dialog = dialog;
        this.action = action;
        endOfList = false;
        if (searchView != null) {
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Only a close with an empty query reloads, bringing back the unfiltered list;
                    // here the keyboard is hidden through the shared MainActivity instance rather
                    // than the passed activity.
                    if (!AmtExt.isNotNullOrEmpty(searchView.getQuery().toString())) {
                        MainActivity.mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        getData();
                    }
                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting restarts from the first row; retrieveItems reads the query text
                    // itself, so the new filter takes effect.
                    getData();
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
                    // With no rows this returns -1 and the count is 0, so -1 equals 0 - 1 and an
                    // empty idle list also requests a page.
                    int lastPos = layoutManager.findLastCompletelyVisibleItemPosition();
                    int numItems = listView.getAdapter().getItemCount();

                    // Load the next page once the last item is fully visible
                    if (lastPos == numItems - 1) {
                        try {
                            if (!endOfList)
                                retrieveItems();
                        } catch (Exception e) {

                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Clearing the dataset first makes the next LIST_COUNT 0, so the server returns the first
     * page, and resetting endOfList lets paging resume.
     */
    public void getData() {

        getAdapter().dataset.clear();
        getAdapter().notifyDataSetChanged();
        endOfList = false;

        retrieveItems();
    }

    private void retrieveItems() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String searchText = null;
        if (searchView != null) {
            searchText = searchView.getQuery().toString();
        }
        dialog.show();

        JSONObject params = new JSONObject();

        try {
            // The row count doubles as the paging offset: with 20 rows held, the next request
            // sends LIST_COUNT 20.
            params.put("LIST_COUNT", getAdapter().dataset.size());

            if (AmtExt.isNotNullOrEmpty(searchText))
                params.put("SEARCH_TEXT", searchText);

            if (catId > 0)
                params.put("CAT_ID", catId);

            // LOC_ID is sent only when the saved search location id is above zero; lat and lng are
            // always sent.
            if (TBL_CUSTOMERS.getSearchLocationId(activity) > 0)
                params.put("LOC_ID", TBL_CUSTOMERS.getSearchLocationId(activity));

            params.put("lat", MainActivity.lat);
            params.put("lng", MainActivity.lng);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AmtHttpResponse(new IUrlHttpResponse() {

            @Override
            public void onResponseCompleted(String msg) {
                if (AmtExt.isNotNullOrEmpty(msg)) {

                    // Items are appended before the counts are read; Count and RetrievedCount come
                    // from the same reply and are passed along with the adapter's row count.
                    setItems(msg);

                    try {
                        JSONObject jResult = new JSONObject(msg);
                        if (onItemRetrieveComplete != null)
                            onItemRetrieveComplete.OnItemRetrieveSuccessful(jResult.getLong("Count"), jResult.getInt("RetrievedCount"), listView.getAdapter().getItemCount());
                    } catch (JSONException e) {
                    }
                } else {
                    // An empty reply marks the end, and scroll loading stops for every instance
                    // until a reload.
                    endOfList = true;
                }

                dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String msg) {
                // A failure only closes the dialog and leaves endOfList unchanged, so the next
                // scroll to the end asks for the same page again.
                dialog.dismiss();
            }

        }).sendPostRequest(action, params.toString());
    }


    /**
     * The whole list is built before addAll, so an element that is not a JSONObject throws before
     * the dataset changes.
     */
    private void setItems(String msg) {

        try {
            JSONObject jResult = new JSONObject(msg);

            // getString also returns a nested array as its JSON text, so items may arrive either
            // as an array or as a string holding one.
            JSONArray jArray = new JSONArray(jResult.getString("items"));
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < jArray.length(); i++) {
                list.add((JSONObject) jArray.get(i));
            }

            getAdapter().dataset.addAll(list);

            // The refresh is posted to the UI thread, where notifyDataSetChanged has to run.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getAdapter().notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
