/*
 * Shows one conversation with a single customer and lets the user send messages to them. create
 * builds the fragment from the other party's JSON record. onCreateView binds the views, wires the
 * back, send and keyboard-send actions, and calls getChats, which posts getChat and installs a
 * ChatItemAdapter over the returned array. btnSend_OnClick posts sendNotification and, on reply,
 * appends the returned message to that same adapter's array, so it relies on the adapter getChats
 * installed. The shared progress dialog on MainActivity.mainActivity is shown for the initial load
 * and dismissed on every response path of that load.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.ChatItemAdapter;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.R;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends AmtBaseFragment implements TextWatcher, TextView.OnEditorActionListener {

    @AnnView
    public TextView lblHeader,lblLastAction;
    @AnnView
    public EditText txbMessage;
    @AnnView
    public ImageButton btnBack,btnSend;
    @AnnView
    public ListView lsvChat;
    /**
     * Raw JSON record of the other party, read for CST_NAME in the header and for CST_ID when
     * sending.
     */
    JSONObject jSender;
    /**
     * Other party's id, sent as CST_ID by getChats; stays 0 if the record has no usable CST_ID.
     */
    public long cstId;

    /**
     * A missing or non-numeric CST_ID is only logged, so the fragment is still returned with cstId
     * at 0.
     */
    public static ChatFragment create(JSONObject sender)
    {
        ChatFragment fragment = new ChatFragment();
        fragment.jSender=sender;
        try {
            fragment.cstId=sender.getLong("CST_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view=inflater.inflate(R.layout.fragment_chat,container,false);
        AmtExt.changeLocale(getActivity(), "ar");
        // Must run before any annotated view field is touched below, since nothing else in this
        // class assigns them.
        AmtIni.initializeComponents(view, this);

        try {
            lblHeader.setText(jSender.getString("CST_NAME"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back is handed to MainActivity's click handler as though its chat button
                // had been pressed.
                MainActivity.mainActivity.onClick(MainActivity.mainActivity.btnChat);
            }
        });
        txbMessage.addTextChangedListener(this);
        txbMessage.setOnEditorActionListener(this);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSend_OnClick();
            }
        });



        AmtExt.hideKeyboard(getActivity());
        // The history load starts as soon as the view exists; its result arrives later through the
        // callback.
        getChats();
        return view;
    }

    /**
     * Does nothing unless the message box has text. The request carries the current user's record
     * as a string in CST_FROM, the other party's id in CST_TO and the typed text, and the box is
     * cleared right after the text is put into the parameters.
     */
    private void btnSend_OnClick() {

        if(AmtExt.isNotNullOrEmpty(txbMessage))
        {
            AmtExt.hideKeyboard(getActivity());
            JSONObject params=new JSONObject();
            try {
                params.put("CST_FROM",TBL_CUSTOMERS.getInfo(getContext()).toString());
                params.put("CST_TO",jSender.getLong("CST_ID"));
                params.put("Message",txbMessage.getText());
                txbMessage.setText(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AmtHttpResponse httpResponse = new AmtHttpResponse(new IUrlHttpResponse() {
                @Override
                public void onResponseCompleted(String msg) {

                    // On a non-empty reply the first JSON object in it is taken as the stored
                    // message and appended to the array the list adapter already shows.
                    if(AmtExt.isNotNullOrEmpty(msg))
                    {
                        try {
                            JSONObject newMessage = AmtExt.getFirstJsonObject(msg);
                            // chatList is the adapter's own array, so after the put below its
                            // length counts the new message: with 5 messages shown the length
                            // becomes 6 and the list scrolls to position 5.
                            JSONArray chatList = ((ChatItemAdapter) lsvChat.getAdapter()).dataSet;
                            ((ChatItemAdapter) lsvChat.getAdapter()).dataSet.put(newMessage);
                            // The adapter notification and the scroll are posted to the UI thread,
                            // where Android requires view updates to happen.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ChatItemAdapter) lsvChat.getAdapter()).notifyDataSetChanged();
                                    lsvChat.setSelection(chatList.length() - 1);
                                }
                            });
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                    }
                }

                // A failed send changes nothing on screen.
                @Override
                public void onResponseFailed(String s) {

                }
            });
            httpResponse.sendPostRequest("sendNotification",params);
        }
    }

    /**
     * Loads the conversation with cstId, with LAST_ID fixed at 0, and replaces the list adapter
     * with one built from the reply.
     */
    private void getChats()
    {

        MainActivity.mainActivity.dialog.show();
        JSONObject params=new JSONObject();
        try {
            params.put("CST_ID",cstId);
            params.put("LAST_ID",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AmtHttpResponse httpResponse = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                if(AmtExt.isNotNullOrEmpty(msg))
                {
                    try {
                        JSONObject result=new JSONObject(msg);
                        // chats arrives as a string holding a JSON array and is parsed a second
                        // time; the list then scrolls to its last item, so a count of 12 selects
                        // position 11.
                        JSONArray array=new JSONArray( result.getString("chats"));
                        BaseAdapter adapter = new ChatItemAdapter(getContext(), array);
                        lsvChat.setAdapter(adapter);
                        lsvChat.setSelection(lsvChat.getAdapter().getCount() - 1);

                        // lastAction is shown only when non-empty, formatted by
                        // MainActivity.getFormattedDate and prefixed with the last_seen string.
                        String lastAction = result.getString("lastAction");
                        if(AmtExt.isNotNullOrEmpty(lastAction)) {
                            lastAction=MainActivity.getFormattedDate(getContext(),lastAction);
                            lblLastAction.setText(getString(R.string.last_seen) + ": " + lastAction);
                        }
                        MainActivity.mainActivity.dialog.dismiss();

                    }catch (Exception e)
                    {
                        // A parse failure drops the update but still dismisses the dialog, as do
                        // the empty-reply and failure paths below.
                        MainActivity.mainActivity.dialog.dismiss();
                    }
                }
                else
                    MainActivity.mainActivity.dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String s) {
                MainActivity.mainActivity.dialog.dismiss();
            }
        });
        httpResponse.sendPostRequest("getChat",params);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's send action sends the message when the box has text. Returning false
        // leaves the event unconsumed, so the editor's default handling still runs.
        if(actionId== EditorInfo.IME_ACTION_SEND)
        {
            if(AmtExt.isNotNullOrEmpty(txbMessage)) {
                this.btnSend_OnClick();
            }
        }
        return false;
    }
}
