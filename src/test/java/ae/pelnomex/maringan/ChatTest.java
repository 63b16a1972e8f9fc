/*
 * Checks the chat flow end to end. A partner registered in the test writes to customer 1, and the
 * app's user logs in from the prompt the chat button raises. The user then opens the chat from the
 * list and sends a message. A second MainActivity is then started straight into that chat from an
 * intent carrying CST_INFO. Server answers arrive asynchronously, so each step polls the views
 * with waitFor until they are filled.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Fragments.ChatFragment;
import ae.pelnomex.maringan.Fragments.ChatListFragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chat list and a chat, for the seed customer and a partner who wrote to him. */
public class ChatTest extends ServerTest {

    /** The row's visible label: lblMe for my messages, lblSender for the partner's. */
    static String side(View row) {
        // lblMe is checked first; a row with neither label visible gives an empty string, which
        // fails the equality checks below.
        return row.findViewById(R.id.lblMe).getVisibility() == View.VISIBLE ? "me: " + text(row, R.id.lblMe)
                : row.findViewById(R.id.lblSender).getVisibility() == View.VISIBLE ? "sender: " + text(row, R.id.lblSender) : "";
    }

    @Test
    public void chatListChatAndSend() throws Exception {
        // The partner's message to customer 1 is the only chat, so the list shown after logging in
        // has exactly one row.
        JSONObject partner = register("partner@example.com", "Partner", "912345678");
        post("sendNotification", new JSONObject().put("CST_TO", 1).put("Message", "hello").put("CST_FROM", "{}"), partner);
        MainActivity activity = startMain();
        // Chat needs a session, so the tap raises the log-in prompt, which logInFromPrompt
        // answers.
        activity.btnChat.performClick();
        settle();
        logInFromPrompt(activity);

        ChatListFragment list = (ChatListFragment) activity.getCurrentFragment();
        waitFor(() -> list.recyclerView.getChildCount() > 0); // the server's chat list
        assertEquals(1, list.recyclerView.getChildCount());
        View row = list.recyclerView.getChildAt(0);
        assertEquals("Partner", text(row, R.id.lblUserName));
        assertEquals("hello", text(row, R.id.lblMessage));
        // A message sent today shows a time starting with the localized "today" word.
        assertTrue(text(row, R.id.lblTime).startsWith(app.getString(R.string.today)));
        row.findViewById(R.id.btnGetChat).performClick();
        waitFor(() -> activity.getCurrentFragment() instanceof ChatFragment);

        ChatFragment chat = (ChatFragment) activity.getCurrentFragment();
        assertEquals("Partner", chat.lblHeader.getText().toString());
        // The chat's answer fills the rows, then the last-seen label, then closes the progress dialog.
        waitFor(() -> chat.lblLastAction.length() > 0 && chat.lsvChat.getChildCount() > 0);
        assertTrue(chat.lblLastAction.getText().toString().startsWith(app.getString(R.string.last_seen)));
        chat.txbMessage.setText("hi there");
        chat.btnSend.performClick();
        ListView rows = chat.lsvChat;
        waitFor(() -> rows.getChildCount() > 1); // the server's answer adds the message sent
        assertEquals(2, rows.getChildCount());
        assertEquals("sender: hello", side(rows.getChildAt(0)));
        assertEquals("me: hi there", side(rows.getChildAt(1)));
        // The input box is emptied once the message is sent.
        assertEquals("", chat.txbMessage.getText().toString());
        assertFalse(activity.dialog.isShowing());

        // A second tap with the empty box sends nothing: the partner's last message is still "hi
        // there", and its NTF_ID of 2 shows no third notification was stored after "hello" and "hi
        // there".
        chat.btnSend.performClick();
        settle();
        JSONObject last = new JSONObject(chatList(partner)).getJSONArray("ChatList").getJSONObject(0);
        assertEquals("hi there", last.getString("NTF_BODY"));
        assertEquals(2, last.getLong("NTF_ID"));

        // A notification's CST_INFO extra opens that chat directly.
        Intent intent = new Intent(app, MainActivity.class).putExtra("CST_INFO", new JSONObject()
                .put("CST_ID", partner.getLong("CST_ID")).put("CST_NAME", "Partner").toString());
        // setup() runs the activity's lifecycle up to resumed with this intent, so the CST_INFO
        // extra is read as it starts.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        ChatFragment direct = (ChatFragment) opened.getCurrentFragment();
        assertEquals("Partner", direct.lblHeader.getText().toString());
        waitFor(() -> direct.lsvChat.getChildCount() > 1); // the server's chat
        assertEquals(2, direct.lsvChat.getChildCount());
        // The reopened chat loads both messages from the server, with the sent one on the user's
        // side.
        assertEquals("me: hi there", side(direct.lsvChat.getChildAt(1)));
    }
}
