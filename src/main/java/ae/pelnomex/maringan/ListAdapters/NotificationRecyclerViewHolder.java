/*
 * Recycler row for one notification JSON object. The constructor hands the view and this holder to
 * AmtIni.initializeComponents before any binding. onBinding fills in the sender name, message body
 * and formatted date, then makes the chat button open, in the main activity, a chat fragment built
 * from that same notification object.
 */
package ae.pelnomex.maringan.ListAdapters;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Fragments.ChatFragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRecyclerViewHolder extends AMTRecyclerViewHolder {
    @AnnView()
    public TextView lblUserName;
    @AnnView()
    public TextView lblMessage;
    @AnnView()
    public TextView lblTime;
    @AnnView()
    public ImageButton btnGetChat;

    public NotificationRecyclerViewHolder(View view, AmtRecyclerViewAdapter adapter) {
        super(view, adapter);

        AmtIni.initializeComponents(view, this);
    }

    @Override
    protected void onBinding() {
        // currentItem comes from the base holder and must be a JSONObject, or the cast throws.
        final JSONObject jObject = (JSONObject) currentItem;
        // A missing key stops binding at that point, so later labels and the click listener stay
        // as a recycled row had them.
        try {
            lblUserName.setText(jObject.getString("CST_NAME"));
            lblMessage.setText(jObject.getString("NTF_BODY"));
            lblTime.setText(MainActivity.getFormattedDate(context, jObject.getString("NTF_DATE")));
            btnGetChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        ChatFragment f = ChatFragment.create(jObject);
                        MainActivity.mainActivity.initializeFragment(f);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
