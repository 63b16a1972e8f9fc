/*
 * Lists the current user's conversations in a RecyclerView and can open one of them directly. The
 * parsed rows are cached in a static field shared by every instance, so recreating the view reuses
 * them instead of posting getChatList again. create with a positive customer id clears that cache.
 * This forces a reload in which the row whose CST_ID equals that id is opened in a ChatFragment
 * once the list is shown.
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
import ae.pelnomex.maringan.ListAdapters.NotificationRecyclerViewHolder;
import ae.pelnomex.maringan.R;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListFragment extends AmtBaseFragment  {

    /**
     * Static cache of chat rows; null means the next onCreateView must fetch from the server.
     */
    static  List<JSONObject> notificationList;
    @AnnView
    public RecyclerView recyclerView;
    /**
     * Id of the conversation to open after loading; an id of 0 in create leaves the cache as it
     * is.
     */
    long currentCstId;

    public static ChatListFragment create(long cstId)
    {
        ChatListFragment fragment = new ChatListFragment();
        fragment.currentCstId=cstId;

        // Only a positive id resets the cache, because opening that chat depends on the reload in
        // getNotifications.
        if(cstId>0)
        {
            notificationList=null;
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_chat_list,container,false);
        AmtIni.initializeComponents(view,this);
        if(notificationList==null) {
            getNotifications(0);
        }else
        {
            AmtRecyclerViewAdapter.createVertical(getActivity(), recyclerView, R.layout.list_item_notification, notificationList, NotificationRecyclerViewHolder.class);
        }

        return view;
    }

    /**
     * Posts the user's own CST_ID and lastId to getChatList; onCreateView always passes 0.
     */
    private void getNotifications(long lastId) {
        MainActivity.mainActivity.dialog.show();
        JSONObject jObject=new JSONObject();
        try {
            jObject.put("CST_ID", TBL_CUSTOMERS.getCST_ID(getActivity()));
            jObject.put("LAST_ID", lastId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AmtHttpResponse response = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                if(AmtExt.isNotNullOrEmpty(msg)) {
                    try {
                        JSONObject result=new JSONObject(msg);
                        // The cache is replaced before parsing. A JSONException partway through
                        // drops it again, so the next view reloads the list.
                        notificationList = new ArrayList<>();
                        JSONObject currentChat=null;

                        JSONArray array=new JSONArray(result.getString("ChatList"));
                        for(int i=0;i<array.length();i++) {

                            // Each array element is read as a string and parsed into its own
                            // object; if several rows share currentCstId, the last one is the one
                            // opened.
                            JSONObject chat = new JSONObject(array.getString(i));
                            if(currentCstId==chat.getLong("CST_ID")) {
                                currentChat = chat;
                            }

                            notificationList.add(chat);
                        }
                        AmtRecyclerViewAdapter.createVertical(getActivity(), recyclerView, R.layout.list_item_notification, notificationList, NotificationRecyclerViewHolder.class);

                        // The chat is opened only after the list adapter has been installed.
                        if(currentChat!=null)
                        {
                            ChatFragment fragment = ChatFragment.create(currentChat);
                            MainActivity.mainActivity.initializeFragment(fragment);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notificationList = null;
                    }
                }
                // The dialog is dismissed after both a parsed reply and an empty one.
                MainActivity.mainActivity.dialog.dismiss();
            }
            @Override
            public void onResponseFailed(String s) {
                MainActivity.mainActivity.dialog.dismiss();
            }
        });
        response.sendPostRequest("getChatList", jObject.toString());
    }

    @Override
    public void onBackPressed() {

    }

}
