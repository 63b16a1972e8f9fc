/*
 * Pages items from the server into a RecyclerView adapter. initializeListView posts the current
 * row count as LIST_COUNT, with optional search text, category and location filters, to
 * "getItems", and appends the reply's "items" array. setListViewOnScroll asks for the next page
 * when scrolling stops with the last row fully visible. initializeSearchView clears the list and
 * restarts from row zero when a query is submitted or an empty search is closed. endOfList and
 * favoriteItems are static, so every list shown through this class shares them.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;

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

public final class ListItemsDisplay {

    /**
     * Set when a page request returns an empty body, so scrolling requests no more pages.
     * setListViewOnScroll and a search restarted from the first row reset it.
     */
    private static boolean endOfList;
    /**
     * The four-argument initializeListView passes on the last value given to the five-argument
     * one.
     */
    private static boolean favoriteItems;

    public ListItemsDisplay() {

    }

    public static void initializeSearchView(final SearchView searchView, final RecyclerView listView, final long catId) {
        // The adapter is captured once at setup and cleared in onClose.
        final AmtRecyclerViewAdapter searchListAdapter = ((AmtRecyclerViewAdapter) listView.getAdapter());
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing reloads only when the query is empty; closing with text leaves the
                // current results.
                if (!AmtExt.isNotNullOrEmpty(searchView.getQuery().toString())) {
                    MainActivity.mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    MainActivity.mainActivity.dialog.show();
                    searchListAdapter.dataset.clear();
                    searchListAdapter.notifyDataSetChanged();
                    endOfList = false;
                    initializeListView(MainActivity.mainActivity, (AmtRecyclerViewAdapter) listView.getAdapter(), null, catId);
                }

                // Returning false keeps SearchView's default close behaviour.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MainActivity.mainActivity.dialog.show();
                ((AmtRecyclerViewAdapter) listView.getAdapter()).dataset.clear();
                listView.getAdapter().notifyDataSetChanged();
                endOfList = false;

                initializeListView(MainActivity.mainActivity, (AmtRecyclerViewAdapter) listView.getAdapter(), query, catId);
                MainActivity.mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });
    }

    public static void setListViewOnScroll(final MainActivity activity, final RecyclerView listView, final SearchView searchView, final long catId) {
        // Attaching a listener starts a fresh list, so paging is allowed again.
        endOfList = false;
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The static flag is read at each scroll event and passed as a value.
                ListItemsDisplay.onScrollStateChanged(activity, newState, listView, searchView, endOfList, catId);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


            }
        });
    }

    /**
     * Fetches only when scrolling comes to rest with the last row fully visible. With 20 rows, a
     * last visible index of 19 triggers a request. For an empty list the position is -1 and
     * numItems - 1 is also -1, so a request is still sent.
     */
    private static void onScrollStateChanged(MainActivity activity, int newState, RecyclerView listView, SearchView searchView, boolean endOfList, long catId) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
            layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastPos = layoutManager.findLastCompletelyVisibleItemPosition();
            int numItems = listView.getAdapter().getItemCount();
            String searchString = null;
            if (searchView != null) {
                searchString = searchView.getQuery().toString();
            }
            // Any exception from building or sending the request is swallowed.
            if (lastPos == numItems - 1 && !endOfList) {
                try {
                    initializeListView(activity, (AmtRecyclerViewAdapter) listView.getAdapter(), searchString, catId);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void initializeListView(final MainActivity activity, final AmtRecyclerViewAdapter adapter, String searchText, final long catId) {
        initializeListView(activity, adapter, searchText, catId, favoriteItems);
    }

    /**
     * The row count at send time becomes LIST_COUNT, and the reply handler checks it against the
     * adapter's size when the reply arrives.
     */
    public static void initializeListView(final MainActivity activity, final AmtRecyclerViewAdapter adapter, String searchText, final long catId, final boolean myFavoriteItems) {
        favoriteItems = myFavoriteItems;
        final int listCount = adapter.dataset.size();
        JSONObject params = new JSONObject();
        try {
            params.put("LIST_COUNT", listCount);
            if (AmtExt.isNotNullOrEmpty(searchText))
                params.put("SEARCH_TEXT", searchText);
            if (catId > 0)
                params.put("CAT_ID", catId);
            // The location filter is sent only when the stored search location id is positive.
            if (TBL_CUSTOMERS.getSearchLocationId(activity) > 0)
                params.put("LOC_ID", TBL_CUSTOMERS.getSearchLocationId(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AmtHttpResponse httpResponse = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                // A reply to a request sent from another row count (a second stop at the bottom
                // before the first page came, or a search since) is dropped. Otherwise an empty
                // body marks the end of the list, and a non-empty body appends a page and leaves
                // endOfList as it was.
                if (adapter.dataset.size() != listCount) {
                } else if (AmtExt.isNotNullOrEmpty(msg)) {
                    setItems(activity, msg, adapter);
                } else {
                    endOfList = true;
                }
                // The dialog is dismissed on every outcome, dropped replies included.
                activity.dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String error) {
                activity.dialog.dismiss();
            }
        });
        httpResponse.sendPostRequest("getItems", params.toString());
    }

    /**
     * The reply must be an object whose "items" value parses as an array of objects. Because
     * addAll runs after the loop, a bad element appends nothing.
     */
    private static void setItems(Activity activity, String msg, final AmtRecyclerViewAdapter adapter) {
        try {
            JSONObject jResult = new JSONObject(msg);
            JSONArray jArray = new JSONArray(jResult.getString("items"));
            List<JSONObject> list = new ArrayList<JSONObject>();

            for (int i = 0; i < jArray.length(); i++) {
                list.add((JSONObject) jArray.get(i));
            }

            adapter.dataset.addAll(list);
            // The rows are added on the calling thread, but the adapter is notified on the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
