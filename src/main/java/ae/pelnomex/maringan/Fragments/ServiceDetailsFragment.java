/*
 * Shows one listed item: its title, contact, location, category and description come from the
 * passed JSON, a map pin appears when it has coordinates, and extra property rows and a rating
 * come from a getAddDetails POST. The create factory stores the caller's navigation state (tab,
 * category, selection, search list and position) in fields. onCreateView binds the views and fills
 * the static labels, then getItemDetails starts the request whose response sets iacId and adds the
 * rows. Rating changes, favorite toggles and the call, SMS and email buttons either send requests
 * or hand off to MainActivity. The stored navigation state rebuilds the list screen on back, and
 * rebuilds this screen again after login.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.Interfaces.IRequestForAction;
import ae.pelnomex.maringan.R;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailsFragment extends AmtBaseFragment implements View.OnClickListener
        , IRequestForAction{
    /**
     * item is the JSON row shown here, and the favorite toggle updates its FIM_ID. category is
     * only passed on to the screens this one creates.
     */
    JSONObject item, category;
    /**
     * iacId stays 0 until the getAddDetails response sets it. rateItem sends whatever value it
     * holds at that moment.
     */
    long tabCatId, iacId;
    /**
     * selectedId, itemPosition, jTabsArray and searList are carried unchanged into
     * CategoryItemsFragment on back, and into a new copy of this fragment on login.
     */
    int selectedId, itemPosition;
    JSONArray jTabsArray;
    Class<? extends Fragment> backFragment;
    List<JSONObject> searList;

    /**
     * Assigns the arguments straight to fields instead of using a Bundle. The caller's own JSON
     * objects and list are kept, so a change to item here, such as to FIM_ID, changes the caller's
     * object too.
     */
    public static synchronized ServiceDetailsFragment create(long tabCatId, boolean isService
            , JSONObject category, JSONObject item, int selectedId
            , JSONArray jTabsArray, Class<? extends Fragment> backFragment
            , List<JSONObject> searList, int itemPosition) {
        ServiceDetailsFragment fragment = new ServiceDetailsFragment();
        fragment.item = item;
        fragment.tabCatId = tabCatId;
        fragment.selectedId = selectedId;
        fragment.jTabsArray = jTabsArray;
        fragment.category = category;
        fragment.isService = isService;
        fragment.backFragment = backFragment;
        fragment.searList = searList;
        fragment.itemPosition = itemPosition;
        return fragment;
    }

    @AnnView
    public TextView lblTitle, lblContact, lblLocation, lblCategory, lblDescription, lblOpenGoogleMaps;
    @AnnView
    public ImageButton btnBack, btnMakeCall;
    @AnnView
    public Button btnAddToFavorites, btnInformAdd;
    @AnnView
    public RatingBar rtbRating;

    @AnnView
    public LinearLayout layoutImages, layoutProperties, layoutPhone;
    /**
     * Built by setLocation, and only once the map is ready.
     */
    MarkerOptions marker;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).layoutFooter.setVisibility(View.GONE);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_service_details, container, false);
        // The @AnnView fields are used right after this call with no other assignment, so it has
        // to run before any of them.
        AmtIni.initializeComponents(view, this);
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before initializeMapView asks it for the
        // map.
        mMapView.onCreate(savedInstanceState);
        // Cleared here and filled from CAT_NAME_AR in getItemDetails. The image strip stays
        // hidden.
        lblCategory.setText(null);
        layoutImages.setVisibility(View.GONE);

        if (!getResources().getConfiguration().locale.getLanguage().equals("ar")) {
            btnBack.setImageDrawable(getResources().getDrawable(R.drawable.left_arw));
        }

        btnBack.setOnClickListener(this);
        btnMakeCall.setOnClickListener(this);
        btnAddToFavorites.setOnClickListener(this);
        btnInformAdd.setOnClickListener(this);
        // Only the user's own rating is sent: the setRating call in getRating sends no rateItem
        // request.
        rtbRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (!fromUser)
                    return;
                MainActivity.mainActivity.dialog.show();
                JSONObject params = new JSONObject();
                // If ITM_ID is missing, the put throws after IAC_ID and Rating were added, and the
                // request is still sent without it.
                try {
                    params.put("IAC_ID", iacId);
                    params.put("Rating", rating);
                    params.put("ITM_ID", item.getLong("ITM_ID"));
                } catch (Exception e) {
                }

                // The busy dialog shown above is dismissed on either outcome, and the response
                // body is not read.
                new AmtHttpResponse(
                        new IUrlHttpResponse() {
                            @Override
                            public void onResponseCompleted(String msg) {
                                MainActivity.mainActivity.dialog.dismiss();
                            }

                            @Override
                            public void onResponseFailed(String s) {
                                MainActivity.mainActivity.dialog.dismiss();
                            }
                        })
                        .sendPostRequest("rateItem", params.toString());
            }
        });
        try{
            // A positive FIM_ID marks the item as a favorite, so the filled icon replaces the
            // layout's default.
            if(AmtExt.isNotNullOrEmpty(item, "FIM_ID") && item.getLong("FIM_ID") > 0){
                Drawable img = getContext().getResources().getDrawable(R.mipmap.favorite);
                btnAddToFavorites.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
            }
        }catch (JSONException e){

        }
        getItemDetails();
        return view;
    }

    /**
     * Fills the labels from item, then posts ITM_ID and CAT_ID to getAddDetails. A JSONException,
     * for example from a missing LOC_NAME_AR, jumps to the empty catch. The later labels are then
     * left untouched, no request is sent and the busy dialog is never shown.
     */
    private void getItemDetails(){
        try{
            JSONObject params = new JSONObject();
            params.put("ITM_ID", item.getString("ITM_ID"));
            params.put("CAT_ID", item.getString("CAT_ID"));
            lblTitle.setText(item.getString("ITM_TITLE"));
            if (AmtExt.isNotNullOrEmpty(item, "ITM_CONTACT")) {
                layoutPhone.setVisibility(View.VISIBLE);
                lblContact.setText(item.getString("ITM_CONTACT"));
            }else{
                layoutPhone.setVisibility(View.GONE);
                lblContact.setText(R.string.not_available);
            }

            // The Arabic names are used for location and category whatever the device language.
            lblLocation.setText(item.getString("LOC_NAME_AR"));
            lblCategory.setText(item.getString("CAT_NAME_AR"));
            if (AmtExt.isNotNullOrEmpty(item, "ITM_DESCRIPTION")) {
                lblDescription.setText(item.getString("ITM_DESCRIPTION"));
            }else{
                lblDescription.setVisibility(View.GONE);
            }
            // Uses the same ITM_CONTACT test as the phone row above, so the call button and the
            // phone row are shown or hidden together.
            if (AmtExt.isNotNullOrEmpty(item, "ITM_CONTACT")) {
                btnMakeCall.setVisibility(View.VISIBLE);
            }else{
                btnMakeCall.setVisibility(View.GONE);
            }

            // The map is set up only when both coordinates are present. setLocation sets the same
            // visibility again once the map is ready.
            if(AmtExt.isNotNullOrEmpty(item, "ITM_LATITUDE") && AmtExt.isNotNullOrEmpty(item, "ITM_LONGITUDE")){
                initializeMapView();
                mMapView.setVisibility(View.VISIBLE);
                lblOpenGoogleMaps.setVisibility(View.VISIBLE);
            }else{
                mMapView.setVisibility(View.GONE);
                lblOpenGoogleMaps.setVisibility(View.GONE);
            }

            ((MainActivity) getActivity()).dialog.show();
            // On success the body must be a JSON object with IAC_ID. If it has none, getLong
            // throws and neither properties nor rating are applied, though the dialog is still
            // dismissed.
            new AmtHttpResponse(
                    new IUrlHttpResponse() {
                        @Override
                        public void onResponseCompleted(String msg) {
                            try{
                                JSONObject itemProperties = new JSONObject(msg);
                                iacId = itemProperties.getLong("IAC_ID");
                                getProperties(itemProperties);
                                getRating(itemProperties);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            MainActivity.mainActivity.dialog.dismiss();
                        }
                        @Override
                        public void onResponseFailed(String s) {
                            MainActivity.mainActivity.dialog.dismiss();
                        }
                    }).sendPostRequest("getAddDetails", params.toString());


        }catch (Exception e){

        }
    }

    /**
     * Sets the stars only for a positive Rating: for example, 4 shows four stars, while 0 or an
     * absent value leaves the bar unchanged.
     */
    private void getRating(JSONObject jObject) {
        try {
            if(AmtExt.isNotNullOrEmpty(jObject, "Rating") && jObject.getInt("Rating") > 0) {
                rtbRating.setRating(jObject.getInt("Rating"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Properties arrives as a string that holds a JSON array, hence the second parse. Each entry
     * is routed by PRT_VALUE_TYPE, and any code other than 5, 7, 8, 9 or 11 becomes a plain text
     * row. Rows are appended in array order. A bad entry throws out of the loop, which keeps the
     * earlier rows but makes the caller skip getRating.
     */
    private void getProperties(JSONObject jObject) throws JSONException {
        if(jObject.has("Properties")) {
            JSONArray properties = new JSONArray(jObject.getString("Properties"));
            if (properties != null) {
                for (int i = 0; i < properties.length(); i++) {
                    JSONObject property = (JSONObject) properties.get(i);
                    int type = property.getInt("PRT_VALUE_TYPE");
                    if (type == 5) { // CheckBox
                        setCheckBoxProperty(property);
                    } else if (type == 7) { // Phone
                        setPhoneProperty(property);
                    }else if (type == 8) { // ContactPerson
                        setContactPersonProperty(property);
                    }else if (type == 9) { // Email
                        setEmailProperty(property);
                    } else if (type == 11) { // Multiline
                        setMultilineProperty(property);
                    } else { // Text
                        setTextProperty(property);
                    }
                }
            }
        }
    }

    private void setEmailProperty(JSONObject property) throws JSONException {
        // The send button goes through this fragment's onClick, whose btnSendEmail case mails the
        // item's CST_EMAIL. IPP_VALUE here serves only as the underlined label.
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_email, null);
        final TextView txbTitle = (TextView) view.findViewById(R.id.lblTitle);
        ImageButton button = (ImageButton) view.findViewById(R.id.btnSendEmail);
        button.setOnClickListener(this);
        txbTitle.setText(AmtExt.getUnderLneText(property.getString("IPP_VALUE")));
        layoutProperties.addView(view);
    }

    /**
     * Uses the same phone layout as setPhoneProperty, but the title comes from IPP_TITLE instead
     * of PRT_NAME_AR.
     */
    private void setContactPersonProperty(JSONObject property) throws JSONException {
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_phone, null);
        final TextView txbTitle = (TextView) view.findViewById(R.id.lblTitle);
        final TextView txbValue = (TextView) view.findViewById(R.id.lblValue);
        final ImageButton btnMakeCall = (ImageButton) view.findViewById(R.id.btnMakeCall);
        // The number is stored on the button's tag, so each row's listener reads its own value.
        // The call starts without the confirmation used for the main contact.
        btnMakeCall.setTag(property.getString("IPP_VALUE"));
        btnMakeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNo = v.getTag().toString();
                ((MainActivity) getActivity()).makeCall(phoneNo);
            }
        });

        txbTitle.setText(AmtExt.getUnderLneText(property.getString("IPP_TITLE")));
        txbValue.setText(property.getString("IPP_VALUE"));
        layoutProperties.addView(view);
    }

    private void setPhoneProperty(JSONObject property) throws JSONException {
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_phone, null);
        final TextView txbTitle = (TextView) view.findViewById(R.id.lblTitle);
        final TextView txbValue = (TextView) view.findViewById(R.id.lblValue);

        final ImageButton btnMakeCall = (ImageButton) view.findViewById(R.id.btnMakeCall);
        // As in setContactPersonProperty, the tag carries this row's number to its listener.
        btnMakeCall.setTag(property.getString("IPP_VALUE"));
        btnMakeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNo = v.getTag().toString();
                ((MainActivity) getActivity()).makeCall(phoneNo);
            }
        });

        txbTitle.setText(AmtExt.getUnderLneText(property.getString("PRT_NAME_AR")));
        txbValue.setText(property.getString("IPP_VALUE"));
        layoutProperties.addView(view);
    }

    private void setTextProperty(JSONObject property) throws JSONException {
        View view;
        boolean isOpeningHours = false;
        // PRT_ID strictly between 92 and 100 (93 to 99) takes the opening-hours layout with a
        // plain title. For example, 95 does, while 92 and 100 get the text layout with an
        // underlined title.
        if(AmtExt.getLong(property, "PRT_ID") > 92
                && AmtExt.getLong(property, "PRT_ID") < 100) {
            isOpeningHours = true;
            view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_opening_hours, null);
        }else{
            view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_text, null);
        }
        final TextView txbTitle = (TextView) view.findViewById(R.id.lblTitle);
        final TextView txbValue = (TextView) view.findViewById(R.id.lblValue);
        if(isOpeningHours) {
            txbTitle.setText(property.getString("PRT_NAME_AR"));
        }else{
            txbTitle.setText(AmtExt.getUnderLneText(property.getString("PRT_NAME_AR")));
        }
        txbValue.setText(property.getString("IPP_VALUE"));
        layoutProperties.addView(view);
    }
    private void setMultilineProperty(JSONObject property) throws JSONException {
        // Same shape as the text row, in a layout meant for longer values.
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_multiline, null);
        final TextView txbTitle = (TextView) view.findViewById(R.id.lblTitle);
        final TextView txbValue = (TextView) view.findViewById(R.id.lblValue);

        txbTitle.setText(AmtExt.getUnderLneText(property.getString("PRT_NAME_AR")));
        txbValue.setText(property.getString("IPP_VALUE"));
        layoutProperties.addView(view);
    }

    private void setCheckBoxProperty(JSONObject property) throws JSONException {
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_property_checkbox, null);
        final TextView txbTitle = (TextView) view.findViewById(R.id.lblTitle);
        // Only the name is shown, and IPP_VALUE is not read.
        txbTitle.setText(property.getString("PRT_NAME_AR"));
        layoutProperties.addView(view);
    }

    @Override
    public void onClick(View v) {
        // Handles the header buttons and the property email button, which are registered with this
        // listener. The call buttons on property rows have their own listeners.
        switch (v.getId()) {
            case R.id.btnBack:
                btnBack_OnClick();
                break;
            case R.id.btnInformAdd:
                btnInformAdd_OnClick();
                break;
            case R.id.btnMakeCall:
                try{
                    final String phoneNo = item.getString("ITM_CONTACT");
                    // The call is placed only if the dialog is dismissed with isConfirm set. A
                    // missing ITM_CONTACT throws before the dialog is built, so nothing is shown.
                    final ConfirmationDialog lDialog = new ConfirmationDialog(getActivity(), getString(R.string.do_want_to_make_call) + ": "+phoneNo);
                    lDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(lDialog.isConfirm){
                                ((MainActivity)getActivity()).makeCall(phoneNo);
                            }
                        }
                    });
                    lDialog.show();
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            case R.id.btnAddToFavorites:
                btnAddToFavorites_OnClick();
                break;
            case R.id.btnSendSMS:
                ((MainActivity)getActivity()).sendSMS(AmtExt.getString(item, "ITM_CONTACT"));
                break;
            case R.id.btnSendEmail:
                ((MainActivity)getActivity()).btnSendEmail_OnClick(AmtExt.getString(item, "CST_EMAIL"), "");
                break;
            default:
                break;
        }
    }

    /**
     * Acts only for a customer without a positive CST_ID, by opening the login prompt.
     */
    private void btnInformAdd_OnClick() {
        long cust_id = TBL_CUSTOMERS.getCST_ID(getActivity());
        if (!(cust_id > 0)) {
            getLoginFragment();
        }
    }

    /**
     * A logged-in customer toggles the favorite: FIM_ID 0 adds it and any other value removes it.
     * Without a positive CST_ID the login prompt opens instead.
     */
    private void btnAddToFavorites_OnClick() {
        long cust_id = TBL_CUSTOMERS.getCST_ID(getActivity());
        if(cust_id > 0){
            long fimId = AmtExt.getLong(item, "FIM_ID");
            if(fimId == 0){
                addToFavorites();
            }else{
                removeFromFavorites(fimId);
            }
        }else{
            getLoginFragment();
        }

    }

    private void removeFromFavorites(long fimId) {
        JSONObject params = new JSONObject();
        try {
            params.put("FIM_ID", fimId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent without a callback, so the icon and FIM_ID change right away, whatever the server
        // answers.
        new AmtHttpResponse().sendPostRequest("removeItemFromFavorites", params);
        Drawable img = getContext().getResources().getDrawable(R.mipmap.add_favorites);
        btnAddToFavorites.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
        try {
            // In org.json, putting null removes the FIM_ID key from item.
            item.put("FIM_ID", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addToFavorites() {
        JSONObject params = new JSONObject();
        try {
            params.put("ITM_ID", item.getLong("ITM_ID"));
        } catch (JSONException e1) {
        }
        // The filled icon is set right after sending, before any answer, and a failed request
        // sets the empty one back. FIM_ID is stored only when the response carries a positive id.
        // Until then, another tap takes the add branch again.
        new AmtHttpResponse(
                new IUrlHttpResponse() {
                    @Override
                    public void onResponseCompleted(String msg) {
                        try {
                            JSONObject jResponse = new JSONObject(msg);
                            long fimId = AmtExt.getLong(jResponse, "FIM_ID");
                            if(fimId > 0){
                                item.put("FIM_ID", fimId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseFailed(String s) {
                        btnAddToFavorites.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.add_favorites, 0, 0, 0);
                    }
                }).sendPostRequest("addItemToFavorites", params);
        Drawable img = getContext().getResources().getDrawable(R.mipmap.favorite);
        btnAddToFavorites.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
    }

    private void getLoginFragment() {
        // On confirm, a new fragment with the same arguments, and so the same item object, is
        // passed to LoginFragment.create, and the result is shown.
        final ConfirmationDialog lDialog = new ConfirmationDialog(getActivity(), R.string.you_have_to_login_to_continue);
        lDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(lDialog.isConfirm){
                    Fragment f = ServiceDetailsFragment.create(tabCatId
                            , isService, category, item, selectedId
                            , jTabsArray, backFragment, searList, itemPosition);
                    MainActivity.mainActivity.initializeFragment(
                            LoginFragment.create(f));
                }
            }
        });
        lDialog.show();
    }

    /**
     * Rebuilds the list screen from the stored tab, selection, search list and position, instead
     * of popping a back stack.
     */
    private void btnBack_OnClick() {
        Fragment f = CategoryItemsFragment.create(tabCatId
                , isService, category, selectedId, jTabsArray, searList, itemPosition);
        MainActivity.mainActivity.initializeFragment(f);
    }


    private GoogleMap googleMap;
    MapView mMapView;
    /**
     * Resumes the map view and initializes the Maps library before asking for the map. The
     * listeners and the marker are set in the async callback, which may run after getItemDetails
     * has returned.
     */
    private void initializeMapView() {
        try {
            mMapView.onResume();
            MapsInitializer.initialize(getActivity().getApplicationContext());
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override public void onMapReady(GoogleMap mMap) {
                    googleMap = mMap;
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            try {
                                AmtExt.openGoogleMaps(getContext(), marker.getPosition().latitude
                                        , marker.getPosition().longitude, item.getString("ITM_TITLE"));
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                            // Returning false keeps the default marker behaviour, centering and
                            // the info window, alongside opening Google Maps.
                            return false;
                        }
                    });

                    // A tap anywhere on the map opens the tapped point, not the item's
                    // coordinates.
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            try {
                                AmtExt.openGoogleMaps(getContext(), latLng.latitude
                                        , latLng.longitude, item.getString("ITM_TITLE"));
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    });

                    setLocation();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLocation() {
        // Guards against a call before onMapReady. A missing or non-numeric coordinate throws into
        // the empty catch, and no marker is added.
        if(googleMap != null && mMapView != null){
            try{
                double lat = item.getDouble("ITM_LATITUDE");
                double lng = item.getDouble("ITM_LONGITUDE");
                // Centres the camera on the item at zoom level 10.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 10));
                marker = new MarkerOptions().position(
                        new LatLng(lat, lng))
                        .title(item.getString("ITM_TITLE"));
                // The info window is opened at once, so the title shows without a tap.
                googleMap.addMarker(marker).showInfoWindow();
                mMapView.setVisibility(View.VISIBLE);
                lblOpenGoogleMaps.setVisibility(View.VISIBLE);
            }catch (Exception e){

            }
        }

    }
    /**
     * MapView has to receive its host's lifecycle calls, which this method and the three below it
     * forward.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }


    /**
     * Left empty, so this hook does nothing on this screen. btnBack_OnClick is the way back to the
     * list.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * SEND_SMS sends an SMS to the item's contact and MAKE_CALL calls it. A missing contact is silently
     * ignored.
     */
    @Override
    public void doAction(int requestCode) {
        switch (requestCode) {
            case MainActivity.SEND_SMS:
                try{
                    ((MainActivity)getActivity()).sendSMS(item.getString("ITM_CONTACT"));
                }catch (Exception e){

                }
                break;
            case MainActivity.MAKE_CALL:
                try{
                    ((MainActivity)getActivity()).makeCall(item.getString("ITM_CONTACT"));
                }catch (Exception e){

                }                break;
        }
    }
}
