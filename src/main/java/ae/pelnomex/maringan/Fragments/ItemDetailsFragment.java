/*
 * Shows the full detail screen for one listing and lets the viewer act on it. The listing JSON and
 * the navigation state come in through create. onCreateView fills the labels from that JSON and
 * sends a details request, whose answer sets Owner, iacId, the category path, the property rows
 * and the rating. Favorites, offer, chat, call, SMS and email all check for a signed-in customer
 * first and show a login prompt otherwise. Call and SMS need Owner and may wait on a permission
 * grant that comes back through doAction or onRequestPermissionsResult.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.AmtExtensions.util.Log;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.Dialogs.SendOfferDialog;
import ae.pelnomex.maringan.ItemDetailsImageRecyclerViewHolder;
import ae.pelnomex.maringan.Interfaces.IRequestForAction;
import ae.pelnomex.maringan.R;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick handles every button by switching on the view id, and IRequestForAction gives
 * MainActivity the doAction entry used to resume after a permission grant.
 */
public class ItemDetailsFragment extends AmtBaseFragment implements View.OnClickListener, IRequestForAction {

    /**
     * The codes are taken from MainActivity so that a result requested for the activity matches
     * here by value, both in onRequestPermissionsResult and in doAction.
     */
    final int SEND_SMS = MainActivity.SEND_SMS;
    final int MAKE_CALL = MainActivity.MAKE_CALL;
    /**
     * onCreateView calls AmtIni.initializeComponents with the inflated view and this fragment
     * before any of these annotated views is used.
     */
    @AnnView
    public ImageButton btnBack;

    @AnnView
    public TextView lblTitle;

    @AnnView
    public TextView lblImageCount;

    @AnnView
    public TextView lblCategory;

    @AnnView
    public RecyclerView listViewImages;

    @AnnView
    public Button btnSendSMS;

    @AnnView
    public Button btnSendEmail;

    @AnnView
    public Button btnMakeCall;

    @AnnView
    public LinearLayout layoutImages;

    @AnnView
    public TextView lblOwner;

    @AnnView
    public TextView lblDescriptionHeader;

    @AnnView
    public TextView lblDescription;

    @AnnView
    public TextView lblPrice;

    @AnnView
    public TextView lblInsertionDate;

    @AnnView
    public TextView lblLocation;

    @AnnView
    public Button btnSendYourOffer;

    @AnnView
    public Button btnBeginChat;

    @AnnView
    public ImageButton btnAddToFavorites;

    @AnnView
    public ImageButton btnInformAdd;

    @AnnView
    public RatingBar rtbRating;

    @AnnView
    public LinearLayout layoutProperties;

    /**
     * A positive value sends back navigation to CategoryItemsFragment. The short create passes 0,
     * which makes back use backFragment.
     */
    long tabCatId;
    /**
     * The same object the caller passed in, changed in place: FIM_ID follows favorite toggles, and
     * ITEM_PICTURES and ITM_SMALL_PHOTO are filled after a photo request.
     */
    JSONObject item;
    int selectedId;
    JSONArray jTabsArray;
    JSONObject category;
    Class<? extends Fragment> backFragment;
    boolean isServices;
    List<JSONObject> searList;
    int itemPosition;
    /**
     * Stays null until the details answer arrives. Chat and call check for null first, while
     * sendSms and makeCall read it directly.
     */
    JSONObject Owner;
    /**
     * Comes from the details answer and is sent with each rating, so it is 0 until that answer is
     * in.
     */
    long iacId;

    /**
     * Delegates with tabCatId 0, selectedId 0 and no category or tab array, so only backFragment,
     * searList and itemPosition matter for navigation.
     */
    public static ItemDetailsFragment create(JSONObject item, boolean isServices, Class<? extends Fragment> backFragment, List<JSONObject> searList, int itemPosition) {
        return create(0, isServices, null, item, 0, null, backFragment, searList, itemPosition);
    }

    /**
     * Only stores the values on a new instance. Nothing is loaded or shown until onCreateView.
     */
    public synchronized static ItemDetailsFragment create(long tabCatId, boolean isServices, JSONObject category, JSONObject item, int selectedId, JSONArray jTabsArray, Class<? extends Fragment> backFragment, List<JSONObject> searList, int itemPosition) {
        ItemDetailsFragment fragment = new ItemDetailsFragment();
        fragment.item = item;
        fragment.tabCatId = tabCatId;
        fragment.selectedId = selectedId;
        fragment.jTabsArray = jTabsArray;
        fragment.category = category;
        fragment.backFragment = backFragment;
        fragment.isServices = isServices;
        fragment.searList = searList;
        fragment.itemPosition = itemPosition;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).layoutFooter.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.fragment_item_details, container, false);
        AmtIni.initializeComponents(view, this);

        // lblCategory starts empty because getCatPath appends to it. The image block stays hidden
        // until setImages succeeds, and no code here shows the description views again.
        lblCategory.setText(null);
        layoutImages.setVisibility(View.GONE);
        lblDescriptionHeader.setVisibility(View.GONE);
        lblDescription.setVisibility(View.GONE);

        // In a non-Arabic locale the back arrow is swapped for the left-pointing one; in Arabic
        // the layout's drawable is kept.
        if (!getResources().getConfiguration().locale.getLanguage().equals("ar"))
            btnBack.setImageDrawable(getResources().getDrawable(R.drawable.left_arw));

        btnBack.setOnClickListener(this);
        btnSendSMS.setOnClickListener(this);
        btnSendEmail.setOnClickListener(this);
        btnBeginChat.setOnClickListener(this);
        btnMakeCall.setOnClickListener(this);
        btnSendYourOffer.setOnClickListener(this);
        btnAddToFavorites.setOnClickListener(this);
        btnInformAdd.setOnClickListener(this);

        rtbRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only the user's own rating is sent, not the one getRating sets. The shared
                // progress dialog is shown before the request and dismissed on both success and
                // failure.
                if (!fromUser)
                    return;
                MainActivity.mainActivity.dialog.show();
                // If a JSON put fails, the exception is swallowed and the request still goes out
                // with whatever fields were set.
                JSONObject params = new JSONObject();
                try {
                    params.put("IAC_ID", iacId);
                    params.put("Rating", rating);
                    params.put("ITM_ID", item.getLong("ITM_ID"));
                } catch (Exception ex) {
                }
                AmtHttpResponse http = new AmtHttpResponse(new IUrlHttpResponse() {
                    @Override
                    public void onResponseCompleted(String url) {
                        MainActivity.mainActivity.dialog.dismiss();
                    }

                    @Override
                    public void onResponseFailed(String url) {
                        MainActivity.mainActivity.dialog.dismiss();
                    }
                });
                http.sendPostRequest("rateItem", params.toString());
            }
        });

        try {
            // A positive FIM_ID means the item is already a favorite, so the filled icon is shown;
            // if reading it fails, the layout's icon stays.
            if (AmtExt.isNotNullOrEmpty(item, "FIM_ID") && item.getLong("FIM_ID") > 0)
                btnAddToFavorites.setImageDrawable(getResources().getDrawable(R.mipmap.favorite));
        } catch (JSONException e) {
        }
        getItemDetails();
        // Enabled only when the signed-in customer has a stored email, which sendEmail uses as the
        // recipient.
        btnSendEmail.setEnabled(AmtExt.isNotNullOrEmpty(TBL_CUSTOMERS.getCST_EMAIL(getActivity())));
        return view;
    }


    /**
     * Fills the labels from item right away and starts the photo load, then posts getAddDetails
     * with ITM_ID and CAT_ID. A missing key in item throws before the request is sent, and the
     * outer catch drops it silently, leaving later labels and the progress dialog untouched.
     */
    private void getItemDetails() {
        try {
            JSONObject params = new JSONObject();
            params.put("ITM_ID", item.getString("ITM_ID"));
            params.put("CAT_ID", item.getString("CAT_ID"));

            lblTitle.setText(item.getString("ITM_TITLE"));
            lblOwner.setText(item.getString("CST_NAME"));
            // The price is plain text followed by the currency string, so ITM_PRICE "1500" shows
            // as 1500 followed by that string.
            lblPrice.setText(item.getString("ITM_PRICE") + getString(R.string.sdg_currency));
            // The stored 24-hour time is reformatted into 12-hour time with a marker, so 14:05
            // shows as (02:05 PM) after the date part.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd (hh:mm a)");
            String insertionDate = format.format(AmtExt.getDateFromString(item.getString("ITM_INSERTION_DATE"), "yyyy-MM-dd HH:mm:ss"));
            lblInsertionDate.setText(insertionDate);
            lblLocation.setText(item.getString("LOC_NAME_AR"));
            getPhoto();

            ((MainActivity) getActivity()).dialog.show();
            AmtHttpResponse http = new AmtHttpResponse(new IUrlHttpResponse() {
                @Override
                public void onResponseCompleted(String response) {
                    try {
                        JSONObject itemProperties = new JSONObject(response);
                        // IAC_ID is read first; if it is missing, none of the four steps run, but
                        // the dialog is still dismissed after the catch.
                        iacId = itemProperties.getLong("IAC_ID");
                        // getOwner and getRating catch their own errors, but getCatPath and
                        // getProperties throw, so a bad category path skips the properties and the
                        // rating.
                        getOwner(itemProperties);
                        getCatPath(itemProperties);
                        getProperties(itemProperties);
                        getRating(itemProperties);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    MainActivity.mainActivity.dialog.dismiss();
                }

                @Override
                public void onResponseFailed(String response) {
                    MainActivity.mainActivity.dialog.dismiss();
                }
            });
            http.sendPostRequest("getAddDetails", params.toString());
        } catch (Exception ex) {

        }
    }

    /**
     * Only a positive value is shown, so 0 or a missing key leaves the bar at its layout value.
     * org.json's getInt truncates a decimal, so 3.5 shows as 3.
     */
    private void getRating(JSONObject jObject) {
        try {
            if (AmtExt.isNotNullOrEmpty(jObject, "Rating")) {
                if (jObject.getInt("Rating") > 0)
                    rtbRating.setRating(jObject.getInt("Rating"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Customer is read as text and passed to AmtExt.getFirstJsonObject. On a JSONException, Owner
     * keeps its earlier value, which is null on first load.
     */
    private void getOwner(JSONObject jObject) {
        try {
            Owner = AmtExt.getFirstJsonObject(jObject.getString("Customer"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Properties holds a JSON array as text. A PRT_VALUE_TYPE of 5 gives a checkbox row; any other
     * type gives a title and value row. Rows are added to layoutProperties in array order.
     */
    private void getProperties(JSONObject jObject) throws JSONException {
        if (jObject.has("Properties")) {
            JSONArray properties = new JSONArray((jObject.getString("Properties")));
            if (properties != null) {
                for (int i = 0; i < properties.length(); i++) {
                    // An element that is not a JSON object throws ClassCastException, which the
                    // details callback catches, leaving the remaining rows and the rating unset.
                    JSONObject property = (JSONObject) properties.get(i);
                    if(property.getInt("PRT_VALUE_TYPE") != 5)
                        setTextProperty(property);
                    else
                        setCheckBoxProperty(property);
                }
            }
        }
    }

    private void setTextProperty(JSONObject property) throws JSONException {
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_text, null);
        TextView txbTitle = (TextView) view.findViewById(R.id.lblTitle);
        TextView txbValue = (TextView) view.findViewById(R.id.lblValue);
        txbTitle.setText(property.getString("PRT_NAME_AR"));
        txbValue.setText(property.getString("IPP_VALUE"));
        layoutProperties.addView(view);
    }

    private void setCheckBoxProperty(JSONObject property) throws JSONException {
        // Only the name is filled in; no value field of the property is read for this row type.
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_checkbox, null);
        TextView txbTitle = (TextView) view.findViewById(R.id.lblTitle);
        txbTitle.setText(property.getString("PRT_NAME_AR"));
        layoutProperties.addView(view);
    }

    /**
     * Joins each CAT_NAME_AR with "->", so entries Cars and Sedans give "Cars->Sedans". The whole
     * path is then handed to MainActivity.hideCategoryView with the CAT_HIDE_SEND_OFFER key and
     * the offer button.
     */
    private void getCatPath(JSONObject jObject) throws JSONException {
        if (jObject.has("CatPath")) {
            JSONArray catPath = new JSONArray((jObject.getString("CatPath")));
            String catName;
            if (catPath != null) {
                for (int i = 0; i < catPath.length(); i++) {
                    // Each element is parsed again from its text, so it works whether it is stored
                    // as an object or as a string holding JSON.
                    catName = new JSONObject(catPath.get(i).toString()).getString("CAT_NAME_AR");
                    // The first name goes into the label as-is, since onCreateView cleared it;
                    // every later name is appended after an arrow.
                    if (!AmtExt.isNotNullOrEmpty(lblCategory))
                        lblCategory.setText(catName);
                    else
                        lblCategory.setText(lblCategory.getText().toString() + "->" + catName);
                }
            }
            MainActivity.hideCategoryView(catPath, "CAT_HIDE_SEND_OFFER", btnSendYourOffer);
        }
    }

    /**
     * Pictures already on item are shown at once. Otherwise getItemSmallPhoto is requested, and a
     * failed request leaves the image block hidden.
     */
    private void getPhoto() throws JSONException {
        if (item.has("ITEM_PICTURES")) {
            setImages();
        } else {
            JSONObject jObject = new JSONObject();
            jObject.put("ITM_ID", item.getLong("ITM_ID"));
            AmtHttpResponse http = new AmtHttpResponse(new IUrlHttpResponse() {
                @Override
                public void onResponseCompleted(final String response) {
                    // setPhoto changes views, so it is posted to the UI thread. A screen left
                    // before the answer has no activity any more, and shows nothing.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPhoto(response);
                            }
                        });
                }

                @Override
                public void onResponseFailed(String response) {
                }
            });
            http.sendPostRequest("getItemSmallPhoto", jObject.toString());
        }
    }

    /**
     * An empty answer is ignored. The answer is stored on item as ITEM_PICTURES, and the first
     * photo's ICP_PHOTO as ITM_SMALL_PHOTO, so a later screen built from the same object takes the
     * direct setImages path.
     */
    private void setPhoto(String response) {
        if (AmtExt.isNotNullOrEmpty(response)) {
            JSONObject jPhoto = AmtExt.getFirstJsonObject(response);
            try {
                item.put("ITM_SMALL_PHOTO", jPhoto.getString("ICP_PHOTO"));
                item.put("ITEM_PICTURES", response);
                setImages();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each element of the ITEM_PICTURES array becomes a JSONObject for the horizontal adapter. The
     * count label uses the adapter's item count, so three pictures give "3 " followed by the
     * images string. The block is made visible only after both steps succeed.
     */
    private void setImages() {
        try {
            JSONArray photo = new JSONArray(item.getString("ITEM_PICTURES"));
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < photo.length(); i++) {
                list.add(new JSONObject(photo.getString(i)));
            }
            AmtRecyclerViewAdapter.createHorizontal(getActivity(), listViewImages, R.layout.list_item_item_details_image, list, ItemDetailsImageRecyclerViewHolder.class);
            lblImageCount.setText(String.format("%d " + getString(R.string.images), listViewImages.getAdapter().getItemCount(), TBL_CUSTOMERS.getLanguage(getActivity())));
            layoutImages.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through with no action.
        switch (v.getId()) {
            case R.id.btnAddToFavorites:
                btnAddToFavorites_OnClick();
                break;

            case R.id.btnBack:
                btnBack_OnClick();
                break;

            case R.id.btnBeginChat:
                btnBeginChat_OnClick();
                break;

            case R.id.btnInformAdd:
                btnInformAdd_OnClick();
                break;

            case R.id.btnMakeCall:
                btnMakeCall_OnClick();
                break;

            case R.id.btnSendEmail:
                btnSendEmail_OnClick();
                break;

            case R.id.btnSendSMS:
                btnSendSMS_OnClick();
                break;

            case R.id.btnSendYourOffer:
                btnSendYourOffer_OnClick();
                break;
        }
    }

    /**
     * Only a guest, whose customer id is 0 or less, gets a response: the login prompt.
     */
    private void btnInformAdd_OnClick() {
        if (TBL_CUSTOMERS.getCST_ID(getActivity()) <= 0)
            getLoginFragment();
    }

    /**
     * A FIM_ID of 0 means the item is not a favorite yet, so the tap adds it; any other value is
     * the id passed to the removal.
     */
    private void btnAddToFavorites_OnClick() {
        if (TBL_CUSTOMERS.getCST_ID(getActivity()) > 0) {
            long fimId = AmtExt.getLong(item, "FIM_ID");
            if (fimId == 0)
                addToFavorites();
            else
                removeFromFavorites(fimId);
        } else
            getLoginFragment();
    }

    /**
     * The request is sent without a callback. The empty icon and the cleared FIM_ID are applied
     * immediately, whatever the server answers. In org.json, putting null removes the key.
     */
    private void removeFromFavorites(long fimId) {
        JSONObject params = new JSONObject();
        try {
            params.put("FIM_ID", fimId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AmtHttpResponse http = new AmtHttpResponse();
        http.sendPostRequest("removeItemFromFavorites", params);
        btnAddToFavorites.setImageDrawable(getResources().getDrawable(R.drawable.add_favorites));
        try {
            item.put("FIM_ID", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The filled icon is set before the server answers, and a failed request sets the empty one
     * back. FIM_ID is stored only when the response carries a positive id, so until then another
     * tap adds again.
     */
    private void addToFavorites() {
        JSONObject params = new JSONObject();
        try {
            params.put("ITM_ID", item.getLong("ITM_ID"));
        } catch (JSONException e1) {
        }
        AmtHttpResponse http = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String response) {
                try {
                    long fimId = AmtExt.getLong(new JSONObject(response), "FIM_ID");
                    if (fimId > 0)
                        item.put("FIM_ID", fimId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseFailed(String response) {
                btnAddToFavorites.setImageResource(R.drawable.add_favorites);
            }
        });
        http.sendPostRequest("addItemToFavorites", params);
        btnAddToFavorites.setImageDrawable(getResources().getDrawable(R.mipmap.favorite));
    }

    /**
     * Guests get no login prompt here, unlike the other actions.
     */
    private void btnSendYourOffer_OnClick() {
        if (TBL_CUSTOMERS.getCST_ID(getActivity()) > 0)
            sendOffer();
    }

    /**
     * CST_FROM carries the stored customer info as text and CST_TO the owner's id. For item 42,
     * "Bike" and value 300, the message reads: the new-offer text, then " 42: Bike، ", the
     * value-of text, then " 300".
     */
    public JSONObject getNotificationString(long cstIdTo, JSONObject item, long value) {
        JSONObject notification = new JSONObject();
        try {
            notification.put("CST_FROM", TBL_CUSTOMERS.getInfo(getContext()).toString());
            notification.put("CST_TO", cstIdTo);
            String message = String.format(getString(R.string.you_have_got_new_offer) + " %d: %s، " + getString(R.string.value_of) + " %d", item.getLong("ITM_ID"), item.getString("ITM_TITLE"), value, "ar");
            notification.put("Message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * Runs when the dialog closes. It sends only if the user confirmed and the offer is not "0".
     * Owner must already be set; any exception, including a missing owner, ends the attempt
     * silently.
     */
    private void sendOffer() {
        final SendOfferDialog d = new SendOfferDialog(getActivity());
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (d.isConfirmed && !"0".equals(d.offer)) {
                    try {
                        // The typed offer text is turned into a number with AmtExt.toLong before
                        // it goes into the message.
                        JSONObject notificationMessage = getNotificationString(Owner.getLong("CST_ID"), item, AmtExt.toLong(d.offer));
                        MainActivity.mainActivity.dialog.show();
                        AmtHttpResponse http = new AmtHttpResponse(new IUrlHttpResponse() {
                            @Override
                            public void onResponseCompleted(String url) {
                                MainActivity.mainActivity.dialog.dismiss();
                            }

                            @Override
                            public void onResponseFailed(String url) {
                                MainActivity.mainActivity.dialog.dismiss();
                            }
                        });
                        http.sendPostRequest("sendNotification", notificationMessage);
                    } catch (Exception ex) {

                    }
                }
            }
        });
        d.show();
    }

    private void btnSendSMS_OnClick() {
        if (TBL_CUSTOMERS.getCST_ID(getActivity()) > 0) {
            // Without the SMS permission this only requests it; sendSms then runs from
            // doAction (from MainActivity.onRequestPermissionsResult) if it is granted.
            if (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.SEND_SMS},
                        SEND_SMS);
            } else {
                sendSms();
            }
        } else
            getLoginFragment();
    }

    private void btnSendEmail_OnClick() {
        if (TBL_CUSTOMERS.getCST_ID(getActivity()) > 0) {
            sendEmail();
        } else {
            getLoginFragment();
        }
    }

    private void btnBeginChat_OnClick() {
        if (TBL_CUSTOMERS.getCST_ID(getActivity()) > 0) {
            // Before the details answer there is no owner to chat with.
            if (Owner == null)
                return;
            // Opens the chat with the owner object from the details answer, through MainActivity's
            // fragment switch.
            Fragment f = ChatFragment.create(Owner);
            MainActivity.mainActivity.initializeFragment(f);
        } else
            getLoginFragment();
    }

    /**
     * The mailto address and EXTRA_EMAIL both hold the signed-in customer's own stored email, and
     * the subject is the listing title.
     */
    private void sendEmail() {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", TBL_CUSTOMERS.getCST_EMAIL(getActivity()), null));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{TBL_CUSTOMERS.getCST_EMAIL(getActivity())});
            i.putExtra(Intent.EXTRA_SUBJECT, item.getString("ITM_TITLE"));
            i.putExtra(Intent.EXTRA_TEXT, "");
            // The chooser lets the user pick any mail app that handles the intent.
            startActivity(Intent.createChooser(i, "Send email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void btnMakeCall_OnClick() {
        if (TBL_CUSTOMERS.getCST_ID(getActivity()) > 0) {
            try {
                // Owner is null until the details answer has come. The server can send a missing
                // mobile as JSON null, which org.json's getString returns as the text "null", so
                // that literal is rejected along with empty values.
                if (Owner != null && Owner.has("CST_MOBILE") && AmtExt.isNotNullOrEmpty(Owner.getString("CST_MOBILE")) && !Owner.getString("CST_MOBILE").equals("null")) {
                    // The dialog text is the prompt string followed directly by the owner's mobile
                    // number.
                    final ConfirmationDialog lDialog = new ConfirmationDialog(getActivity(), getString(R.string.do_want_to_make_call) + Owner.getString("CST_MOBILE"));
                    lDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The CALL_PHONE permission is asked for only after the user confirms.
                            // A grant later resumes through doAction.
                            if (lDialog.isConfirm) {
                                if (ActivityCompat.checkSelfPermission(getContext(),
                                        Manifest.permission.CALL_PHONE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            MAKE_CALL);
                                } else {
                                    makeCall();
                                }
                            }
                        }
                    });
                    lDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            getLoginFragment();
        }
    }

    /**
     * Used by every action that needs a signed-in customer. On confirm, a new copy of this screen
     * with the same navigation state is built and passed to LoginFragment.create.
     */
    private void getLoginFragment() {
        final ConfirmationDialog lDialog = new ConfirmationDialog(getActivity(), R.string.you_have_to_login_to_continue);
        lDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (lDialog.isConfirm) {
                    Fragment f = create(tabCatId, isServices, category, item, selectedId, jTabsArray, backFragment, searList, itemPosition);
                    MainActivity.mainActivity.initializeFragment(LoginFragment.create(f));
                }
            }
        });
        lDialog.show();
    }

    /**
     * A positive tabCatId rebuilds the category list with the saved tab, selection, search list
     * and position; otherwise the stored backFragment class is opened.
     */
    private void btnBack_OnClick() {
        if (tabCatId > 0) {
            ((MainActivity) getActivity()).initializeFragment(CategoryItemsFragment.create(tabCatId, isServices, category, selectedId, jTabsArray, searList, itemPosition));
        } else {
            ((MainActivity) getActivity()).initializeFragment(backFragment);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Acts only on a single granted result whose code is one of the two request codes; a
        // denial does nothing.
        if (requestCode == SEND_SMS && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSms();
        } else if (requestCode == MAKE_CALL && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            makeCall();
        }
    }

    /**
     * MainActivity hands a granted SMS or call permission on here (requested for the activity).
     */
    @Override
    public void doAction(int requestCode) {
        if (requestCode == SEND_SMS)
            sendSms();
        else if (requestCode == MAKE_CALL)
            makeCall();
    }

    /**
     * The number is checked again because this also runs after a permission grant. A 9-digit
     * number gets a leading 0, so "123456789" becomes "0123456789". Any failure is logged as
     * "Fail" and nothing opens.
     */
    private void sendSms() {
        try {
            if (Owner.has("CST_MOBILE") && AmtExt.isNotNullOrEmpty(Owner.getString("CST_MOBILE")) && !Owner.getString("CST_MOBILE").equals("null")) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // The SMS MIME type and the "address" extra target the device's messaging app with
                // the number already filled in.
                smsIntent.setType("vnd.android-dir/mms-sms");
                String mobile = Owner.getString("CST_MOBILE");
                if (mobile.length() == 9)
                    mobile = "0" + mobile;
                smsIntent.putExtra("address", mobile);
                startActivity(smsIntent);
            }
        } catch (Exception e) {
            Log.d("TAG", "Fail");
        }
    }

    /**
     * ACTION_CALL dials without a further step and needs CALL_PHONE, which btnMakeCall_OnClick
     * checks before calling this. The same 9-digit rule adds a leading 0.
     */
    private void makeCall() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            String mobile = Owner.getString("CST_MOBILE");
            if (mobile.length() == 9)
                mobile = "0" + mobile;
            intent.setData(Uri.parse("tel:" + mobile));
            startActivity(intent);
        } catch (Exception ex) {
            Log.d("TAG", "Fail");
        }
    }

    /**
     * The body is empty; btnBack_OnClick is the navigation path this class defines.
     */
    @Override
    public void onBackPressed() {

    }
}
