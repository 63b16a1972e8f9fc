/*
 * Exercises the buttons of ItemDetailsFragment as the seed customer, on an ad that a freshly
 * registered owner posts before each test. Most tests open the details logged out and log in
 * through the prompt a button raises, then check what reaches the server (ratings, offers,
 * favourites) or which intent the activity starts (SMS, call, e-mail). Robolectric shadows supply
 * the latest dialog, the requested permissions and the started activities. The remaining tests
 * check that taps made before the details answer arrives, offers of zero or cancelled offers, and
 * declined log-in prompts leave the screen and the server unchanged.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.Dialogs.SendOfferDialog;
import ae.pelnomex.maringan.Fragments.ChatFragment;
import ae.pelnomex.maringan.Fragments.HomeFragment;
import ae.pelnomex.maringan.Fragments.ItemDetailsFragment;
import ae.pelnomex.maringan.Fragments.LoginFragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions on an item's details screen, by the seed customer on another customer's ad. */
public class ItemActionsTest extends ServerTest {

    /**
     * Both are set anew before each test. The details screen writes FIM_ID into this same item
     * object, which the favourite test reads.
     */
    JSONObject owner;
    JSONObject item;

    @Before
    public void ownerWithAnAd() throws Exception {
        owner = register("owner@example.com", "Owner", "912345678");
        // The mobile is stored without a leading zero; the SMS and call intents below carry it as
        // 0912345678.
        post("addIem", new JSONObject().put("ITM_TITLE", "Bike").put("CAT_ID", 231).put("LOC_ID", 11)
                .put("ITM_PRICE", 100).put("ITM_MOBILE", "912345678"), owner);
        // LIST_COUNT 0 asks for the first page; the title search finds the one ad, asked for with
        // no session.
        item = new JSONObject(post("getItems", new JSONObject().put("LIST_COUNT", 0).put("SEARCH_TEXT", "Bike"), null))
                .getJSONArray("items").getJSONObject(0);
    }

    /**
     * Opens the ad's details as a logged-out user, then taps the button, confirms and logs in; waits for the
     * details the screen asks for then (category path, owner), which the chat, call, SMS and offer need.
     */
    ItemDetailsFragment detailsAfterLogIn(MainActivity activity, int button) throws Exception {
        // No session exists yet, so the tapped button raises the log-in prompt.
        activity.initializeFragment(ItemDetailsFragment.create(item, false, HomeFragment.class, null, 0));
        settle();
        activity.findViewById(button).performClick();
        settle();
        logInFromPrompt(activity);
        ItemDetailsFragment details = (ItemDetailsFragment) activity.getCurrentFragment();
        // lblCategory fills only when the details answer arrives, so a non-empty label shows the
        // owner and category path are in.
        waitFor(() -> details.lblCategory.length() > 0);
        return details;
    }

    /** The ad as getAddDetails gives it to the seed customer. */
    JSONObject addDetails() throws Exception {
        // Sent with the seed session, so the answer's Rating is that customer's own.
        return new JSONObject(post("getAddDetails", new JSONObject().put("ITM_ID", item.get("ITM_ID"))
                .put("CAT_ID", 231), seedSession()));
    }

    @Test
    public void actionsOnItemDetails() throws Exception {
        MainActivity activity = startMain();
        ItemDetailsFragment details = detailsAfterLogIn(activity, R.id.btnBeginChat);
        assertEquals("Bike", details.lblTitle.getText().toString());
        assertEquals("Owner", details.lblOwner.getText().toString());

        tapStars(details.rtbRating, 3);
        waitFor(() -> !addDetails().isNull("Rating")); // the rating has reached the server
        assertEquals(3, addDetails().getInt("Rating"));
        // The ad's rating in the list becomes 3.0 from this single rating.
        assertEquals(3.0, new JSONObject(post("getItems", new JSONObject().put("LIST_COUNT", 0)
                .put("SEARCH_TEXT", "Bike"), null)).getJSONArray("items").getJSONObject(0).getDouble("ITM_RATE"), 0);

        details.btnSendYourOffer.performClick();
        settle();
        // The latest dialog is the offer dialog the button just opened.
        SendOfferDialog offer = (SendOfferDialog) ShadowDialog.getLatestDialog();
        offer.txbOffer.setText("500");
        offer.btnOk.performClick();
        waitFor(() -> new JSONObject(chatList(owner)).getJSONArray("ChatList").length() > 0); // the offer has reached the server
        String message = new JSONObject(chatList(owner)).getJSONArray("ChatList").getJSONObject(0).getString("NTF_BODY");
        // The message is also the failure text, so a failed check shows what arrived.
        assertTrue(message, message.startsWith(app.getString(R.string.you_have_got_new_offer)) && message.contains("Bike"));

        // SMS and call ask for their permission; MainActivity hands the grant back to the screen.
        details.btnSendSMS.performClick();
        // The SMS button first requests SEND_SMS; only the grant passed to the activity with the
        // SEND_SMS code starts the SMS intent.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(activity, Manifest.permission.SEND_SMS, MainActivity.SEND_SMS);
        assertEquals("0912345678", shadowOf(activity).getNextStartedActivity().getStringExtra("address"));

        // The call asks for confirmation first and then for the permission; after the grant with
        // MAKE_CALL, an ACTION_CALL intent starts.
        details.btnMakeCall.performClick();
        settle();
        answerConfirmation(true);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(activity, Manifest.permission.CALL_PHONE, MainActivity.MAKE_CALL);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912345678", call.getData().toString());

        assertTrue(details.btnSendEmail.isEnabled());
        details.btnSendEmail.performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Bike", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        details.btnBeginChat.performClick();
        settle();
        assertEquals("Owner", ((ChatFragment) activity.getCurrentFragment()).lblHeader.getText().toString());
    }

    /** Taps the bar on the given star, as a user rates. */
    static void tapStars(RatingBar bar, int stars) {
        // Lays the bar out 500 px wide so touch positions map to stars. x lands 0.2 of a star
        // short of the chosen star's right edge; with no padding and five stars, 3 stars gives x =
        // 500 × 2.8 / 5 = 280.
        bar.layout(0, 0, 500, 50);
        float x = bar.getPaddingLeft() + (500 - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.2f) / bar.getNumStars();
        // A down and then an up at the same point, since RatingBar sets its rating from where it
        // is touched.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 25, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 25, 0));
    }

    /** Call and chat tapped before the details answer do nothing; the rating the answer shows is not sent back. */
    @Test
    public void earlyTapsWaitAndTheLoadedRatingIsNotSent() throws Exception {
        JSONObject seed = BrowseAdsTest.logIn();
        // Stores 3.5 for the seed customer before the screen opens, so the value on the server can
        // be compared afterwards.
        post("rateItem", new JSONObject().put("ITM_ID", item.get("ITM_ID")).put("Rating", 3.5), seed);
        MainActivity activity = startMain();
        activity.initializeFragment(ItemDetailsFragment.create(item, false, HomeFragment.class, null, 0));
        // Runs the transaction at once, so the fragment's views exist for the taps below while the
        // details request is still pending.
        activity.getSupportFragmentManager().executePendingTransactions();
        ItemDetailsFragment details = (ItemDetailsFragment) activity.getCurrentFragment();
        details.btnMakeCall.performClick();
        details.btnBeginChat.performClick();
        waitFor(() -> details.lblCategory.length() > 0);
        settle();
        // The same fragment is still showing and no confirmation came up; the bar shows 3 for the
        // stored 3.5, and 3.5 is still stored, so filling the bar sent no rating.
        assertSame(details, activity.getCurrentFragment());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmationDialog);
        assertEquals(3, details.rtbRating.getRating(), 0);
        assertEquals(3.5, addDetails().getDouble("Rating"), 0);
    }

    private void grant(MainActivity activity, String permission, int requestCode) throws Exception {
        // Robolectric records the permission request but does not answer it, so the grant is set
        // on the application and the result callback is called here by hand.
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
    }

    @Test
    public void favouriteTogglesBetweenAddAndRemove() throws Exception {
        MainActivity activity = startMain();
        ItemDetailsFragment details = detailsAfterLogIn(activity, R.id.btnAddToFavorites);
        JSONObject query = new JSONObject().put("LIST_COUNT", 0).put("SEARCH_TEXT", "Bike");
        JSONObject seed = seedSession();

        details.btnAddToFavorites.performClick();
        settle();
        // The icon switches to the favourite image before the server answers.
        assertEquals(R.mipmap.favorite, shadowOf(details.btnAddToFavorites.getDrawable()).getCreatedFromResId());
        waitFor(() -> item.optLong("FIM_ID") > 0); // the server's answer gives the ad its favourite id
        long fimId = new JSONObject(post("getItems", query, seed)).getJSONArray("items").getJSONObject(0).getLong("FIM_ID");
        // The id written into the item object matches the one the server lists for the seed
        // customer.
        assertEquals(fimId, item.getLong("FIM_ID"));

        details.btnAddToFavorites.performClick();
        settle();
        // A second tap puts the add icon back straight away.
        assertEquals(R.drawable.add_favorites, shadowOf(details.btnAddToFavorites.getDrawable()).getCreatedFromResId());
        // The removal is sent without a callback: wait until the server has it.
        waitFor(() -> new JSONObject(post("getItems", query, seed)).getJSONArray("items").getJSONObject(0).isNull("FIM_ID"));
        assertTrue(new JSONObject(post("getItems", query, seed)).getJSONArray("items").getJSONObject(0).isNull("FIM_ID"));
        // Removal takes FIM_ID off the item object itself.
        assertFalse(item.has("FIM_ID"));

        // A third tap adds the ad again, and the server gives it a new, larger id.
        details.btnAddToFavorites.performClick();
        waitFor(() -> item.optLong("FIM_ID") > 0);
        assertTrue(item.getLong("FIM_ID") > fimId);
    }

    @Test
    public void offerOfZeroOrCancelSendsNothing() throws Exception {
        MainActivity activity = startMain();
        ItemDetailsFragment details = detailsAfterLogIn(activity, R.id.btnInformAdd);
        // null stands for typing 700 and then cancelling; "0" and the empty string are sent with
        // OK. In all three cases the dialog must close without sending an offer.
        for (String typed : new String[]{null, "0", ""}) {
            details.btnSendYourOffer.performClick();
            settle();
            SendOfferDialog offer = (SendOfferDialog) ShadowDialog.getLatestDialog();
            if (typed == null) {
                offer.txbOffer.setText("700");
                offer.btnCancel.performClick();
            } else {
                offer.txbOffer.setText(typed);
                offer.btnOk.performClick();
            }
            settle();
            assertFalse(offer.isShowing());
        }
        // The owner received no message, so none of the three attempts reached the server.
        assertEquals(0, new JSONObject(chatList(owner)).getJSONArray("ChatList").length());
    }

    @Test
    public void loggedOutActionsAskToLogIn() throws Exception {
        MainActivity activity = startMain();
        activity.initializeFragment(ItemDetailsFragment.create(item, false, HomeFragment.class, null, 0));
        settle();
        ItemDetailsFragment details = (ItemDetailsFragment) activity.getCurrentFragment();
        // Each of these five buttons needs a session; each raises a new confirmation, and
        // declining it leaves the details on screen.
        for (int id : new int[]{R.id.btnAddToFavorites, R.id.btnSendSMS, R.id.btnMakeCall, R.id.btnBeginChat, R.id.btnInformAdd}) {
            // The dialog from before the tap is kept so that one left over from the previous round
            // is not taken for the new prompt.
            Dialog before = ShadowDialog.getLatestDialog();
            details.getView().findViewById(id).performClick();
            settle();
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt != before && prompt instanceof ConfirmationDialog);
            answerConfirmation(false);
            assertSame(details, activity.getCurrentFragment());
        }
        // Back from the log-in it asks for returns to the details, filled in.
        details.btnBeginChat.performClick();
        settle();
        answerConfirmation(true);
        waitFor(() -> activity.getCurrentFragment() instanceof LoginFragment);
        // Back from the log-in screen brings up a details fragment, read anew from the activity,
        // whose title is filled in.
        activity.btnBack.performClick();
        settle();
        assertEquals("Bike", ((ItemDetailsFragment) activity.getCurrentFragment()).lblTitle.getText().toString());
    }
}
