/*
 * Collects a new ad's title, description, price, photos, location and category-specific
 * properties, then uploads them in up to three chained POST requests: addIem, then
 * editItemProperties with the returned item id, then addItemPictures when photos were added.
 * onCreateView wires the fixed views, the map and the location spinner from static state on
 * InsertItemActivity. setProperties then asks getCatProperties for the selected category and
 * builds one input view per property in layoutProperties, each tagged with its property JSON,
 * which checkBtnSaveEnabled and getItemProperties read back. The photo RecyclerView's Bitmap
 * dataset is the other shared state: onActivityResult fills it and the save chain reads it.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.InsertItemActivity;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.Dialogs.TakePhotoDialog;
import ae.pelnomex.maringan.ItemImageRecyclerViewHolder;
import ae.pelnomex.maringan.ListAdapters.AdLocationListAdapter;
import ae.pelnomex.maringan.ListAdapters.PropertyValuesListAdapter;
import ae.pelnomex.maringan.ListAdapters.StringListAdapter;
import ae.pelnomex.maringan.R;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for single location fixes through LocationListener. As a TextWatcher on the title,
 * description, price and every property EditText, it re-runs checkBtnSaveEnabled on each edit.
 */
public class InsertItemPropertiesFragment extends AmtBaseFragment implements LocationListener, TextWatcher, TextView.OnEditorActionListener {

    /**
     * onCreateView uses these views only after AmtIni.initializeComponents(rootView, this) has
     * run, and sets none of them but layoutRoot itself.
     */
    @AnnView
    public EditText txbTitle;
    @AnnView
    public EditText txbDescription;
    @AnnView
    public EditText txbPrice;
    @AnnView
    public Button btnSave;
    @AnnView
    public RecyclerView imageList;
    @AnnView
    public LinearLayout layoutRoot;
    @AnnView
    public LinearLayout layoutProperties;
    @AnnView
    public Button btnGetMainPhoto;
    @AnnView
    public TextView txbMobileNo;
    @AnnView
    public TextView lblCategoryPath;
    @AnnView
    public Button btnChangeCategory;
    @AnnView
    public Spinner spinnerLocations;

    JSONObject currentCat;

    /**
     * Set from the getCatProperties reply. setTitles reads it, so titles can only be applied after
     * that reply has arrived.
     */
    JSONArray parentCategories;

    /**
     * Stays null until onMapReady runs. onLocationChanged moves the camera only once it is set.
     */
    private GoogleMap googleMap;
    /**
     * Holds the latest fix from either provider. While it is null, saveItem sends no ITM_LATITUDE
     * or ITM_LONGITUDE.
     */
    Location currentLocation;

    /**
     * Every lifecycle override below forwards its call to this view.
     */
    MapView mapView;

    /**
     * Copies whichever category InsertItemActivity holds when the fragment is constructed.
     */
    public InsertItemPropertiesFragment() {
        // Required empty public constructor
        currentCat = InsertItemActivity.selectedCategory;
    }

    /**
     * Each code serves both as a permission request code and as an activity request code.
     * onRequestPermissionsResult and onActivityResult route on the same numbers.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1001;
    static final int REQUEST_SELECT_IMAGE = 1002;
    static final int REQUEST_LOCATION = 1013;

    static final int RESULT_IMAGE_CAPTURE = 1001;
    static final int RESULT_SELECT_IMAGE = 1002;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_insert_item_properties, container, false);
        // Stays hidden until the getCatProperties reply has been parsed. If the request fails or
        // the reply has no ParentCategories, the form stays hidden.
        layoutRoot = (LinearLayout) rootView.findViewById(R.id.layoutRoot);
        layoutRoot.setVisibility(View.INVISIBLE);
        AmtIni.initializeComponents(rootView, this);
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // May run before the map exists. A fix that arrives early is still stored in
        // currentLocation for saveItem, but the camera is not moved.
        getCurrentLocation();
        // MapView needs the host's onCreate forwarded before initializeMapView calls onResume and
        // getMapAsync on it.
        mapView.onCreate(savedInstanceState);
        // Starts disabled. checkBtnSaveEnabled re-evaluates it on text edits, spinner selections
        // and image results.
        btnSave.setEnabled(false);
        // Hidden until onActivityResult adds the first photo.
        imageList.setVisibility(View.GONE);
        List<Bitmap> list = new ArrayList<>();
        // Starts empty. saveItem and sendItemImages cast this adapter back to
        // AmtRecyclerViewAdapter<?, Bitmap> and read its dataset.
        AmtRecyclerViewAdapter.createHorizontal(getActivity(), imageList, R.layout.list_item_item_image, list, ItemImageRecyclerViewHolder.class);
        // Prefilled from the stored customer record.
        txbMobileNo.setText(TBL_CUSTOMERS.getCST_MOBILE(getActivity()));
        // Fills the category path label before the network reply comes back.
        initializeCategoryPathTitle();
        btnGetMainPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhoto();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItem();
            }
        });

        btnChangeCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this fragment in frameLayout with the category picker.
                // InsertItemActivity's static selection is what a new properties fragment would
                // read.
                AmtExt.initializeFragment(getActivity(), InsertItemCategoryFragment.class, R.id.frameLayout);
            }
        });

        initializeMapView();

        initializeSpinner();

        // Property EditTexts get the same watcher later, as getPropertyEditText builds them.
        txbTitle.addTextChangedListener(this);
        txbDescription.addTextChangedListener(this);
        txbPrice.addTextChangedListener(this);

        // Runs last: the reply adds the property views, applies the titles and shows layoutRoot.
        setProperties();

        return rootView;
    }

    /**
     * Each getCategoryText call gets the Arabic and English column names and the view's current
     * text. The photo button and price box are passed to hideCategoryView with their CAT_HIDE
     * flags.
     */
    private void setTitles() {
        txbTitle.setHint(MainActivity.getCategoryText(parentCategories, "CAT_TITLE_TITLE_AR", "CAT_TITLE_TITLE_EN", txbTitle.getHint().toString()));
        txbDescription.setHint(MainActivity.getCategoryText(parentCategories, "CAT_DESC_TITLE_AR", "CAT_DESC_TITLE_EN", txbDescription.getHint().toString()));
        txbPrice.setHint(MainActivity.getCategoryText(parentCategories, "CAT_PRICE_TITLE_AR", "CAT_PRICE_TITLE_EN", txbPrice.getHint().toString()));
        btnSave.setText(MainActivity.getCategoryText(parentCategories, "CAT_SAVE_BUTTON_TEXT_AR", "CAT_SAVE_BUTTON_TEXT_EN", btnSave.getText().toString()));
        MainActivity.hideCategoryView(parentCategories, "CAT_HIDE_PHOTO", btnGetMainPhoto);
        MainActivity.hideCategoryView(parentCategories, "CAT_HIDE_PRICE", txbPrice);
    }

    /**
     * The dialog is handed on so that getProperties can dismiss it on both success and failure.
     */
    private void setProperties() {
        final ProgressbarDialog dialog = new ProgressbarDialog(getActivity());
        dialog.show();
        JSONObject params = new JSONObject();
        try {
            // If selectedCategory has no CAT_ID, the exception is printed and the request still
            // goes out with empty params.
            params.put("CAT_ID", InsertItemActivity.selectedCategory.getLong("CAT_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getProperties(dialog, params);
    }

    private void getProperties(final ProgressbarDialog dialog, JSONObject params) {
        AmtHttpResponse response = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                try {
                    JSONObject result = new JSONObject(msg);

                    // ParentCategories comes as a string holding a JSON array, so it is parsed
                    // again. A failure here jumps straight to the dismissal below.
                    parentCategories = new JSONArray(result.getString("ParentCategories"));
                    setTitles();
                    layoutRoot.setVisibility(View.VISIBLE);
                    JSONArray valuesList = null;
                    String properties = result.getString("properties");
                    String propertyValues = result.getString("propertyValues");
                    // org.json's getString turns a JSON null into the text "null", so that text is
                    // rejected as well as an empty string.
                    if (!propertyValues.equals("null") && AmtExt.isNotNullOrEmpty(propertyValues)) {
                        valuesList = new JSONArray(propertyValues);
                    }
                    if (!properties.equals("null") && AmtExt.isNotNullOrEmpty(properties)) {
                        JSONArray allProperties = new JSONArray(properties);
                        for (int i = 0; i < allProperties.length(); i++) {
                            // Each property has its own try, so one malformed entry is skipped and
                            // the rest are still built.
                            try {
                                JSONObject prop = new JSONObject(allProperties.getString(i));
                                // PRT_VALUE_TYPE picks the view. A type below 4 gets an EditText,
                                // 4 a number range spinner, 5 a CheckBox and 6 a value list
                                // spinner. Any other type gets no view.
                                if (prop.getInt("PRT_VALUE_TYPE") < 4) {
                                    layoutProperties.addView(getPropertyEditText(prop));
                                } else if (prop.getInt("PRT_VALUE_TYPE") == 4) {
                                    layoutProperties.addView(getPropertyRange(prop));
                                } else if (prop.getInt("PRT_VALUE_TYPE") == 5) {
                                    layoutProperties.addView(getPropertyCheckBox(prop));
                                } else if (prop.getInt("PRT_VALUE_TYPE") == 6) {
                                    // A type 6 property is dropped when the reply has no
                                    // propertyValues.
                                    if (valuesList != null && valuesList.length() > 0) {
                                        layoutProperties.addView(getPropertyValues(prop, valuesList));
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                // Reached both after success and after an outer parse failure.
                dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String s) {
                dialog.dismiss();
            }
        });
        response.sendPostRequest("getCatProperties", params.toString());
    }

    /**
     * The property JSON is kept as the view's tag. checkBtnSaveEnabled and getItemProperties read
     * PRT_MANDATORY and PRT_ID back from it. A mandatory field gets the red background.
     */
    private TextView getPropertyEditText(JSONObject tag) {
        EditText txb = new EditText(getActivity());
        try {
            if (tag.getInt("PRT_MANDATORY") == 1) {
                txb.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_shape));
            } else {
                txb.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
            }
            txb.setHint(tag.getString("PRT_NAME_AR"));
            // Takes txbTitle's layout params so property fields line up with the title box.
            txb.setLayoutParams(txbTitle.getLayoutParams());
            txb.setPadding(AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10));
            txb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            txb.setTextColor(Color.BLACK);
            // Set after the PRT_MANDATORY read. If that key is missing, the exception leaves the
            // view untagged, and checkBtnSaveEnabled and getItemProperties then skip it.
            txb.setTag(tag);
            // Type 0 takes text, 1 integers, 2 decimals and 3 URIs. Any other type, such as a
            // negative one, keeps the default input type.
            switch (tag.getInt("PRT_VALUE_TYPE")) {
                case 0:
                    txb.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case 1:
                    txb.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case 2:
                    txb.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    break;
                case 3:
                    txb.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    break;
                default:
                    break;
            }
            txb.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Every keystroke in a property field re-runs checkBtnSaveEnabled, just like the fixed
            // fields.
            txb.addTextChangedListener(InsertItemPropertiesFragment.this);
        } catch (Exception ex) {

        }
        return txb;
    }

    /**
     * A CheckBox is always optional here: it gets the plain background whatever PRT_MANDATORY
     * says, and checkBtnSaveEnabled only tests EditTexts and Spinners.
     */
    private CheckBox getPropertyCheckBox(JSONObject tag) {
        CheckBox chb = new CheckBox(getActivity());
        chb.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
        try {
            chb.setHint(tag.getString("PRT_NAME_AR"));
        } catch (Exception ex) {
        }
        chb.setLayoutParams(txbTitle.getLayoutParams());
        chb.setPadding(AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10));
        chb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // getItemProperties reads PRT_ID from this tag and sends only that id when the box is
        // checked.
        chb.setTag(tag);
        chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBtnSaveEnabled();
            }
        });
        return chb;
    }

    /**
     * Builds a Spinner listing every whole number between PRT_RANGE_MIN and PRT_RANGE_MAX, with
     * the property name first as a prompt.
     */
    private Spinner getPropertyRange(JSONObject tag) {
        Spinner spinner = new Spinner(getActivity());
        spinner.setLayoutParams(txbTitle.getLayoutParams());
        spinner.setPadding(AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10));
        spinner.setTag(tag);

        List<String> list = new ArrayList<>();
        try {
            // Index 0 is the prompt. checkBtnSaveEnabled and getItemProperties accept a selection
            // only when getSelectedItemId is above zero.
            list.add(tag.getString("PRT_NAME_AR"));
            // Ascending when min is below max: min 1 and max 3 gives name, "1", "2", "3".
            // Otherwise it counts down: min 5 and max 3 gives name, "5", "4", "3". Equal bounds
            // give one number.
            if (tag.getLong("PRT_RANGE_MIN") < tag.getLong("PRT_RANGE_MAX")) {
                for (long i = tag.getLong("PRT_RANGE_MIN"); i <= tag.getLong("PRT_RANGE_MAX"); i++) {
                    list.add(String.valueOf(i));
                }
            } else {
                for (long i = tag.getLong("PRT_RANGE_MIN"); i >= tag.getLong("PRT_RANGE_MAX"); i--) {
                    list.add(String.valueOf(i));
                }
            }
            if (tag.getInt("PRT_MANDATORY") == 1) {
                spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_shape));
            } else {
                spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
            }
        } catch (Exception ex) {
        }
        StringListAdapter adapter = new StringListAdapter(getActivity(), list);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkBtnSaveEnabled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /**
     * Builds a Spinner with the property's allowed values from the shared valuesList, behind a
     * prompt entry.
     */
    private Spinner getPropertyValues(JSONObject tag, JSONArray valuesList) {
        Spinner spinner = new Spinner(getActivity());
        spinner.setLayoutParams(txbTitle.getLayoutParams());
        spinner.setPadding(AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10), AmtExt.getDp(getActivity(), 10));
        spinner.setTag(tag);

        List<JSONObject> list = new ArrayList<>();
        try {
            for (int i = 0; i < valuesList.length(); i++) {
                JSONObject value = new JSONObject(valuesList.getString(i));
                // Keeps only the values for this property. With PRT_IDs 7, 7 and 9 in valuesList
                // and a tag of 7, the list is the prompt plus two values.
                if (value.getLong("PRT_ID") == tag.getLong("PRT_ID")) {
                    list.add(value);
                }
            }
            // The prompt has names but no PVL_ID, so getItemProperties would never send it as a
            // value.
            JSONObject empty = new JSONObject();
            empty.put("PVL_NAME_AR", tag.getString("PRT_NAME_AR"));
            empty.put("PVL_NAME_EN", tag.getString("PRT_NAME_EN"));
            list.add(0, empty);
            if (tag.getInt("PRT_MANDATORY") == 1) {
                spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_shape));
            } else {
                spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
            }
        } catch (Exception ex) {
        }
        PropertyValuesListAdapter adapter = new PropertyValuesListAdapter(getActivity(), list);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkBtnSaveEnabled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /**
     * While the label is empty, the first name replaces it. Each later name is appended after
     * "->", so two levels named A and B give "A->B". Any failure keeps the text built so far.
     */
    private void initializeCategoryPathTitle() {
        try {
            for (JSONObject cat : InsertItemActivity.selectedCategories) {
                if (!AmtExt.isNotNullOrEmpty(lblCategoryPath)) {
                    lblCategoryPath.setText(cat.getString("CAT_NAME_AR"));
                } else {
                    lblCategoryPath.setText(lblCategoryPath.getText().toString() + "->" + cat.getString("CAT_NAME_AR"));
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Starts the map and, once it is ready, turns on the my-location layer if fine location is
     * granted.
     */
    private void initializeMapView() {
        mapView.onResume();
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;

                // For showing a move to my location button
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Returns without the location layer. When the REQUEST_LOCATION grant arrives,
                    // onRequestPermissionsResult calls this method again.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                    return;
                } else {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        });
    }

    /**
     * Offers the child locations of InsertItemActivity.mainLocation in spinnerLocations.
     */
    private void initializeSpinner() {
        List<JSONObject> dataset = new ArrayList<>();
        for (int i = 0; i < InsertItemActivity.locationsList.length(); i++) {
            try {
                JSONObject loc = new JSONObject(InsertItemActivity.locationsList.getString(i));

                // Keeps only entries whose parent is the main location. An entry that cannot be
                // parsed is skipped.
                if (loc.getLong("LOC_ID_PARENT") == InsertItemActivity.mainLocation.getLong("LOC_ID")) {
                    dataset.add(loc);
                }
            } catch (Exception ex) {

            }
        }
        // With children present, a prompt entry without LOC_ID goes at index 0. The save check
        // rejects that entry, and saveItem fails on it.
        if (!dataset.isEmpty()) {
            try {
                JSONObject empty = new JSONObject();
                empty.put("LOC_NAME_AR", "في أي مكان تريد أن تضع إعلانك");
                empty.put("LOC_NAME_EN", "\u064bWhere would you like to put your add");
                dataset.add(0, empty);
            } catch (Exception ex) {

            }
        } else {
            // With no children, the main location becomes the only entry and the spinner is
            // hidden. checkBtnSaveEnabled then treats the location as chosen, and saveItem reads
            // mainLocation's LOC_ID.
            dataset.add(InsertItemActivity.mainLocation);
            spinnerLocations.setVisibility(View.GONE);
        }
        AdLocationListAdapter adapter = new AdLocationListAdapter(getActivity(), dataset);

        // The listener is attached before the adapter, so the selection made when the adapter is
        // set is checked as well.
        spinnerLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkBtnSaveEnabled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                checkBtnSaveEnabled();
            }
        });
        spinnerLocations.setAdapter(adapter);
    }

    /**
     * Builds the item JSON from the form and posts it to addIem. The reply starts
     * sendItemProperties, which may in turn start sendItemImages.
     */
    private void saveItem() {
        try {
            final ProgressbarDialog dialog = new ProgressbarDialog(getActivity());
            dialog.show();
            final JSONObject item = new JSONObject();
            item.put("ITM_TITLE", txbTitle.getText().toString());
            item.put("CAT_ID", InsertItemActivity.selectedCategory.getLong("CAT_ID"));
            item.put("CST_ID", TBL_CUSTOMERS.getCST_ID(getActivity()));
            // The price is converted by AmtExt.toLong rather than sent as text.
            item.put("ITM_PRICE", AmtExt.toLong(txbPrice));
            // The first photo, passed to getResizedBitmap with 100, becomes the small photo. With
            // no photos the key is left out.
            if (imageList.getAdapter().getItemCount() > 0) {
                item.put("ITM_SMALL_PHOTO", AmtExt.getStringFromBitmap(AmtExt.getResizedBitmap(((AmtRecyclerViewAdapter<?, Bitmap>) imageList.getAdapter()).dataset.get(0), 100)));
            }
            // The placeholder location has no LOC_ID, so this getLong throws and the outer catch
            // abandons the save. checkBtnSaveEnabled keeps the button disabled until a real
            // location is picked or the spinner is hidden.
            item.put("LOC_ID", ((JSONObject) spinnerLocations.getSelectedItem()).getLong("LOC_ID"));
            item.put("ITM_DESCRIPTION", txbDescription.getText().toString());
            item.put("ITM_MOBILE", txbMobileNo.getText().toString());
            // Coordinates go only when a provider has already answered.
            if (currentLocation != null) {
                item.put("ITM_LATITUDE", currentLocation.getLatitude());
                item.put("ITM_LONGITUDE", currentLocation.getLongitude());
            }
            AmtHttpResponse response = new AmtHttpResponse(new IUrlHttpResponse() {
                @Override
                public void onResponseCompleted(String msg) {
                    if (AmtExt.isNotNullOrEmpty(msg)) {
                        try {
                            JSONArray jArray = new JSONArray(msg);
                            // Only a one-element array counts as success. It must carry ITM_ID,
                            // ITM_INSERTION_DATE and ITM_DISPLAY_PERIOD, and any missing key falls
                            // through to the failure toast.
                            if (jArray != null && jArray.length() == 1) {
                                JSONObject jObject = (JSONObject) jArray.get(0);
                                // ITM_ID must be in item before getItemProperties runs. Each
                                // property reads it from there, and without it every property
                                // would be dropped.
                                item.put("ITM_ID", jObject.getLong("ITM_ID"));
                                item.put("ITM_INSERTION_DATE", AmtExt.getDateFromString(jObject.getString("ITM_INSERTION_DATE"), "yyyy-MM-dd HH:mm:ss"));
                                item.put("ITM_DISPLAY_PERIOD", jObject.getInt("ITM_DISPLAY_PERIOD"));
                                JSONArray itemProperties = getItemProperties(item);
                                sendItemProperties(jObject.getLong("ITM_ID"), itemProperties, dialog);
                                // Returns so the failure toast below is not shown. The dialog now
                                // belongs to the next request.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Any other reply, an empty one too, saved nothing: the wait ends and the user
                    // is told.
                    dialog.dismiss();
                    Toast.makeText(getActivity(), R.string.cannot_save_add, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponseFailed(String s) {
                    // A transport failure only closes the dialog, without the toast used for a bad
                    // reply.
                    dialog.dismiss();
                }
            });
            response.sendPostRequest("addIem", item.toString());
        } catch (Exception ex) {

        }
    }

    /**
     * The reply body is not inspected: a completed request counts as success. The flow then ends
     * here or moves on to the photos.
     */
    private void sendItemProperties(final long itemId, JSONArray itemProperties, final ProgressbarDialog dialog) {
        AmtHttpResponse response = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                // With no photos the flow ends here: success toast, then back to MainActivity.
                if (imageList.getAdapter().getItemCount() == 0) {
                    dialog.dismiss();
                    Toast.makeText(getActivity(), R.string.successful_add, Toast.LENGTH_LONG).show();
                    AmtExt.backToHome(getActivity(), MainActivity.class);
                } else {
                    sendItemImages(itemId, dialog);
                }
            }

            @Override
            public void onResponseFailed(String msg) {
                dialog.dismiss();
                // The failure text from AmtHttpResponse is shown as it is.
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        });
        response.sendPostRequest("editItemProperties", itemProperties.toString());
    }

    /**
     * Sends one JSON object per photo in the adapter's dataset, each holding the item id and the
     * bitmap as a string.
     */
    private void sendItemImages(long itemId, final ProgressbarDialog dialog) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < imageList.getAdapter().getItemCount(); i++) {
                JSONObject image = new JSONObject();
                image.put("ITM_ID", itemId);
                // Each photo passes through getResizedBitmap with 400, the same size
                // onActivityResult used when adding it.
                image.put("ICP_PHOTO", AmtExt.getStringFromBitmap(AmtExt.getResizedBitmap(((AmtRecyclerViewAdapter<?, Bitmap>) imageList.getAdapter()).dataset.get(i), 400)));
                array.put(image);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AmtHttpResponse response = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                try {
                    // The success steps are posted to the UI thread. If getActivity() fails here,
                    // the exception is logged and the dialog stays open.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.successful_add, Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                            AmtExt.backToHome(getActivity(), MainActivity.class);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("tag", ex.getMessage());
                }
            }

            @Override
            public void onResponseFailed(String msg) {
                dialog.dismiss();
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        });
        response.sendPostRequest("addItemPictures", array.toString());
    }

    /**
     * Builds one entry per filled property view, reading the property JSON back from each view's
     * tag.
     */
    private JSONArray getItemProperties(JSONObject item) {
        JSONArray itemProperties = new JSONArray();
        for (int i = 0; i < layoutProperties.getChildCount(); i++) {

            try {
                View v = layoutProperties.getChildAt(i);
                JSONObject property = (JSONObject) v.getTag();
                JSONObject itemProperty = new JSONObject();
                itemProperty.put("ITM_ID", item.getLong("ITM_ID"));

                // An EditText counts only when it has text, which is sent as IPP_VALUE.
                if (v instanceof EditText && AmtExt.isNotNullOrEmpty((EditText) v)) {
                    itemProperty.put("PRT_ID", property.getLong("PRT_ID"));
                    itemProperty.put("IPP_VALUE", ((EditText) v).getText().toString());
                } else if (v instanceof Spinner && ((Spinner) v).getSelectedItemId() > 0) {
                    Spinner s = (Spinner) v;
                    itemProperty.put("PRT_ID", property.getLong("PRT_ID"));
                    if(s.getSelectedItem() instanceof String){
                        itemProperty.put("IPP_VALUE", s.getSelectedItem());
                    }else if(s.getSelectedItem() instanceof JSONObject && ((JSONObject)s.getSelectedItem()).has("PVL_ID")) {
                        JSONObject pv = (JSONObject) s.getSelectedItem();
                        if (TBL_CUSTOMERS.getLanguage(getActivity()).equals("ar")) {
                            itemProperty.put("IPP_VALUE", pv.getString("PVL_NAME_AR"));
                        } else {
                            itemProperty.put("IPP_VALUE", pv.getString("PVL_NAME_EN"));
                        }
                        itemProperty.put("PVL_ID", pv.getLong("PVL_ID"));
                    }
                } else if (v instanceof CheckBox && ((CheckBox) v).isChecked()) {
                    itemProperty.put("PRT_ID", property.getLong("PRT_ID"));
                }
                // Views left empty never got a PRT_ID, so getLong throws and the catch drops them.
                // A PRT_ID of 0 is dropped as well.
                if (itemProperty.getLong("PRT_ID") != 0) {
                    itemProperties.put(itemProperty);
                }
            } catch (Exception ex) {
            }
        }
        return itemProperties;
    }

    /**
     * Overrides the base fragment's hook with no action.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Only the first grant result is read. For REQUEST_LOCATION that is ACCESS_FINE_LOCATION, so a
     * coarse-only grant does not retry the location setup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getPhotoFromCamera();
        } else if (requestCode == REQUEST_SELECT_IMAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getPhotoFromGallery();
        } else if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocation();
            initializeMapView();
        }
    }

    /**
     * Shows TakePhotoDialog and acts on its result when it closes. A missing permission is
     * requested with the same code as the later activity request.
     */
    private void getPhoto() {
        final TakePhotoDialog d = new TakePhotoDialog(getActivity());
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any result other than camera or gallery does nothing.
                if (d.result == TakePhotoDialog.dialogResult.camera) {
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        getPhotoFromCamera();
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_IMAGE_CAPTURE);
                    }
                } else if (d.result == TakePhotoDialog.dialogResult.gallery) {
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        getPhotoFromGallery();
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SELECT_IMAGE);
                    }
                }
            }
        });
        d.show();
    }

    private void getPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Uri data = Uri.parse(pictureDirectory.getPath());
        intent.setDataAndType(data, "image/*");
        startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    private void getPhotoFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles the capture intent, nothing happens.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Runs for camera, gallery and any other result. A cancel adds no photo, but the save check
     * still runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap imageBitmap = null;
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == getActivity().RESULT_OK) {
            Bundle extras = data.getExtras();
            // Without an output Uri, the camera returns its picture as a Bitmap in the "data"
            // extra.
            imageBitmap = (Bitmap) extras.get("data");
        } else if (requestCode == REQUEST_SELECT_IMAGE && resultCode == getActivity().RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                imageBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (imageBitmap != null) {
            // Every added photo goes through getResizedBitmap with 400 before it joins the list.
            imageBitmap = AmtExt.getResizedBitmap(imageBitmap, 400);
            AmtRecyclerViewAdapter<?, Bitmap> adapter = (AmtRecyclerViewAdapter<?, Bitmap>) imageList.getAdapter();
            adapter.add(imageBitmap);
            imageList.setVisibility(View.VISIBLE);
        }
        // Photos do not affect the result of checkBtnSaveEnabled.
        checkBtnSaveEnabled();
    }

    /**
     * Either fine or coarse permission is enough for the network provider; the GPS provider needs
     * fine. Each delivers one update on the main looper, so a later fix overwrites an earlier one
     * in currentLocation.
     */
    private void getCurrentLocation() {
        // Called again from onRequestPermissionsResult once the location grant comes back.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks for both location permissions and requests no fix now. A fine location grant
            // re-runs this method.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        } else {
            // Either grant is enough to request a network fix.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, getActivity().getMainLooper());
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, getActivity().getMainLooper());
        }
    }

    /**
     * Each MapView lifecycle call mirrors the fragment's own.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Records every fix for saveItem, including those that arrive before the map is ready.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        // Zooms to level 15 and shows the map only once both the map and its view exist.
        if (googleMap != null && mapView != null) {
            // Zoom the map to the received location
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
            mapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Provider state changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs the save check on every change in any watched field, fixed or property.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkBtnSaveEnabled();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Enables Save only when the title has text, the location is chosen or hidden, and each
     * mandatory EditText and Spinner is filled. For example, a title "Car" with a chosen location
     * but an empty mandatory text property leaves Save disabled.
     */
    private void checkBtnSaveEnabled() {
        // A hidden location spinner counts as chosen, because initializeSpinner then placed
        // mainLocation in it.
        boolean check = AmtExt.isNotNullOrEmpty(txbTitle) && (spinnerLocations.getSelectedItemId() > 0 || spinnerLocations.getVisibility() == View.GONE);
        for (int i = 0; i < layoutProperties.getChildCount(); i++) {
            try {
                JSONObject tag = (JSONObject) layoutProperties.getChildAt(i).getTag();
                try {
                    // Views with no tag or a tag that cannot be read are skipped by the catches,
                    // so they never block saving.
                    if (tag.getInt("PRT_MANDATORY") == 1) {
                        if (layoutProperties.getChildAt(i) instanceof EditText) {
                            check &= AmtExt.isNotNullOrEmpty((EditText) layoutProperties.getChildAt(i));
                        } else if (layoutProperties.getChildAt(i) instanceof Spinner) {
                            Spinner spinner = (Spinner) layoutProperties.getChildAt(i);
                            check &= spinner.getSelectedItemId() > 0;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
            }
        }
        btnSave.setEnabled(check);
    }

    /**
     * Returning false leaves the editor action to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
