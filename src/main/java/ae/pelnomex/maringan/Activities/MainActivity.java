/*
 * Runs the app's main screen: it hosts one fragment at a time in frameLayout, switches between
 * them from the footer buttons, and sends logged-out users to a login screen before chat or item
 * insertion. At start it checks the server's version number, begins location tracking into the
 * static lat and lng, and loads the top-level locations into the static rootLocation, from a
 * cached copy or from the server. The static mainActivity reference lets static helpers, network
 * callbacks and dialog listeners reach this activity and its shared progress dialog. Location
 * spinners built by initializeLocationSpinner keep their choice in the static currentLocation.
 */
package ae.pelnomex.maringan.Activities;

import ae.pelnomex.AmtExtensions.ActiveAndroid;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.Fragments.ChatFragment;
import ae.pelnomex.maringan.Fragments.ChatListFragment;
import ae.pelnomex.maringan.Fragments.HomeFragment;
import ae.pelnomex.maringan.Fragments.ItemDetailsFragment;
import ae.pelnomex.maringan.Fragments.LoginFragment;
import ae.pelnomex.maringan.Fragments.OptionsFragment;
import ae.pelnomex.maringan.Fragments.SearchItemsFragment;
import ae.pelnomex.maringan.Interfaces.IRequestForAction;
import ae.pelnomex.maringan.ListAdapters.AdLocationListAdapter;
import ae.pelnomex.maringan.R;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for every footer button and as the LocationListener that
 * getCurrentLocation registers and onDestroy unregisters.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, LocationListener {

    /**
     * None of these view fields is assigned in this class; onCreate first dereferences them after
     * AmtIni.initializeComponents has run.
     */
    @AnnView
    public
    ImageButton btnHome;
    @AnnView
    public ImageButton btnChat;
    @AnnView
    public ImageButton btnMySpace;
    @AnnView
    public ImageButton btnNotifications;
    @AnnView
    public Button btnAdd;
    @AnnView
    public FrameLayout frameLayout;
    @AnnView
    public LinearLayout layoutFooter;
    @AnnView
    public ImageButton btnBack;
    @AnnView
    public ImageButton btnExit;

    /**
     * Shared progress dialog; retrieveLocations and the network failure callbacks reach it through
     * mainActivity, so it must exist before any location fetch starts.
     */
    public ProgressbarDialog dialog;
    /**
     * Holds the most recently created instance and is set at the start of onCreate; the static
     * helpers and the login-prompt dismiss listeners go through it.
     */
    public static MainActivity mainActivity;

    public static List<JSONObject> searList = new ArrayList<>();
    /**
     * Top-level locations, shared by every location spinner; each spinner puts a made-up "all"
     * entry first, so spinner position equals the index here plus one.
     */
    public static List<JSONObject> rootLocation = new ArrayList<>();
    /**
     * Taken from the MaringanCategory object of either the cached JSON or the server reply, and
     * null until one of them has been read.
     */
    public static JSONObject maringanCategory;
    /**
     * Fragment that was showing before the latest switch; btnBack builds a new fragment of its
     * class.
     */
    public Fragment lastFragment;

    //Search vars
    public static final long MEDICAL_SERVICES = 2648L,
            LEGAL_SERVICES = 2649L,
            LOCAL_SEARCH = 2660L,
            TRAVEL_SERVICES = 3171L,
            RESTAURANTS_SERVICES = 3175L,
            FINANCIAL_SERVICES = 3186L;


    /**
     * Footer button treated as selected; onClick clears its background first, and
     * checkFooterLayout changes it only for SearchItemsFragment and OptionsFragment.
     */
    ImageButton currentButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both database layers are set up before anything reads the customer table, including
        // getLocationList a few lines below.
        TBL_CUSTOMERS.initialize(this);
        ActiveAndroid.initialize(this);
        // Set before getLocationList below, because retrieveLocations shows and
        // dismisses the progress dialog through this static reference.
        mainActivity = this;
        super.onCreate(savedInstanceState);
        // When neither location permission is held, this only asks for them, and
        // onRequestPermissionsResult calls it again once fine location is granted.
        getCurrentLocation();
        dialog = new ProgressbarDialog(this);
        // Must run after the dialog is created above. When no cached location JSON exists,
        // this goes to the network and calls mainActivity.dialog.show() straight away.
        getLocationList(this);
        // Applied before setContentView, so the layout is inflated after the locale change.
        AmtExt.changeLocale(this, "ar");
        setContentView(R.layout.activity_main);
        AmtIni.initializeComponents(this);

        // Stored in a static field of AmtHttpResponse, so it is shared by every instance of that
        // class.
        AmtHttpResponse.DeviceId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        btnHome.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        btnMySpace.setOnClickListener(this);
        btnNotifications.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        currentButton = btnHome;
        // Launch paths: no extras, or extras without CST_INFO, open the home screen; CST_INFO
        // carries a customer as JSON text and opens a chat with that customer directly. A
        // malformed CST_INFO is only logged, and the frame is left empty.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            this.onClick(btnHome);
        } else if (extras.containsKey("CST_INFO")) {
            try {


                JSONObject jCST = new JSONObject((extras.get("CST_INFO")).toString());
                Fragment f = ChatFragment.create(jCST);
                initializeFragment(f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.onClick(btnHome);
        }
        // Runs on every onCreate, so a new instance asks the server again.
        checkVersion();
    }

    /**
     * Posts getCurrentVersion and reads the reply as a long, then compares it with this build's
     * versionCode; only a strictly larger number opens the update prompt. For example, a reply of
     * 12 with versionCode 11 shows the dialog, while 11 or 10 shows nothing.
     */
    private void checkVersion() {
        AmtHttpResponse http = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                long currentVersion = AmtExt.toLong(msg);

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int version = pInfo.versionCode;
                    if (currentVersion > version) {
                        // The dialog is built inside runOnUiThread, so this works whichever thread
                        // delivers the response.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final ConfirmationDialog d = new ConfirmationDialog(MainActivity.this,
                                        getString(R.string.new_version_confirmation));
                                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // isConfirm is read when the dialog closes, so any way of
                                        // closing it other than confirming leaves the app as it
                                        // is.
                                        if(d.isConfirm){
                                            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                            // The store app's market URI is tried first; if no
                                            // activity can handle it, the same package is opened
                                            // on the web store page instead.
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    }
                                });
                                d.show();
                            }
                        });
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseFailed(String s) {
                // The shared progress dialog is dismissed when the version request fails.
                mainActivity.dialog.dismiss();
            }
        });
        http.sendPostRequest("getCurrentVersion");

    }

    @Override
    public void onClick(View v) {
        // The previous selection is cleared before the new screen is chosen.
        if (currentButton != null)
            currentButton.setBackgroundColor(Color.TRANSPARENT);
        Intent i;
        switch (v.getId()) {
            case R.id.btnHome:
                initializeFragment(HomeFragment.class);
                break;
            case R.id.btnChat:
                // A positive customer id counts as logged in; otherwise a confirmation prompt is
                // shown, and only on confirm does a LoginFragment built with a new
                // ChatListFragment replace the current screen.
                if (TBL_CUSTOMERS.getCST_ID(this) > 0) {
                    initializeFragment(ChatListFragment.class);
                } else {
                    final ConfirmationDialog lDialog = new ConfirmationDialog(this,
                            R.string.you_have_to_login_to_continue);
                    lDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (lDialog.isConfirm) {
                                ChatListFragment fragment = new ChatListFragment();
                                mainActivity.initializeFragment(LoginFragment.create(fragment));

                            }
                        }
                    });

                    lDialog.show();
                }
                break;
            case R.id.btnMySpace:
                initializeFragment(OptionsFragment.class);
                break;
            // No screen is tied to this button; only the background reset after the switch runs.
            case R.id.btnNotifications:
                break;
            case R.id.btnAdd:
                // Item insertion is a separate activity, so when logged out the login screen is
                // given the activity class rather than a fragment.
                if (TBL_CUSTOMERS.getCST_ID(this) > 0) {
                    i = new Intent(this, InsertItemActivity.class);
                    startActivity(i);
                } else {
                    final ConfirmationDialog lDialog = new ConfirmationDialog(this,
                            R.string.you_have_to_login_to_continue);
                    lDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (lDialog.isConfirm) {

                                mainActivity.initializeFragment(LoginFragment.create(InsertItemActivity.class));
                            }
                        }
                    });

                    lDialog.show();
                }
                break;
            case R.id.btnBack:
                // This recreates the previous screen from its class with no bundle, so the old
                // instance's arguments and state are not carried over; a log-in asked for by that
                // screen holds a filled-in copy of it, which is shown instead.
                Fragment current = getCurrentFragment();
                // With screens A then B, back saves B as lastFragment and rebuilds A, and a second
                // press rebuilds B, so repeated presses swap between the last two screens. With no
                // previous screen nothing happens.
                if (current instanceof LoginFragment && lastFragment != null
                        && lastFragment.getClass().isInstance(((LoginFragment) current).onFinishFragment)) {
                    initializeFragment(((LoginFragment) current).onFinishFragment);
                } else if (lastFragment != null) {
                    initializeFragment(lastFragment.getClass());
                }
                break;
            case R.id.btnExit:
                // The back key is ignored by onBackPressed, so this button and btnBack handle
                // leaving and going back.
                finish();
                break;
        }


        // All four tab backgrounds are reset after every click; the null checks cover fields that
        // are not bound.
        if (btnHome != null)
            btnHome.setBackgroundColor(Color.TRANSPARENT);
        if (btnChat != null)
            btnChat.setBackgroundColor(Color.TRANSPARENT);
        if (btnMySpace != null)
            btnMySpace.setBackgroundColor(Color.TRANSPARENT);
        if (btnNotifications != null)
            btnNotifications.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Switches with no arguments bundle.
     */
    public void initializeFragment(final Class<? extends Fragment> fragmentType) {
        initializeFragment(fragmentType, null);
    }

    /**
     * Looks up whatever occupies the frameLayout container through AmtExt.
     */
    public Fragment getCurrentFragment() {
        return AmtExt.getCurrentFragment(this, R.id.frameLayout);
    }

    /**
     * Posted to the UI thread, so callers on other threads, such as network callbacks, can use it.
     * lastFragment is saved before the swap, so it changes even if the swap then throws.
     */
    public void initializeFragment(final Class<? extends Fragment> fragmentType, final Bundle bundle) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        lastFragment = getCurrentFragment();
                        AmtExt.initializeFragment(MainActivity.this, fragmentType, R.id.frameLayout, bundle);
                        checkFooterLayout(fragmentType);
                    } catch (Exception e) {
                        Log.d("TAG", e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The footer is hidden only for ItemDetailsFragment. Any other type keeps the earlier
     * currentButton, because only the search and options screens set it.
     */
    private void checkFooterLayout(Class<? extends Fragment> fragmentType) {

        if (fragmentType == ItemDetailsFragment.class) {
            layoutFooter.setVisibility(View.GONE);
        } else {
            layoutFooter.setVisibility(View.VISIBLE);
        }
        btnHome.setBackgroundColor(Color.TRANSPARENT);
        btnMySpace.setBackgroundColor(Color.TRANSPARENT);
        btnChat.setBackgroundColor(Color.TRANSPARENT);
        btnNotifications.setBackgroundColor(Color.TRANSPARENT);
        if (fragmentType == SearchItemsFragment.class) {
            currentButton = btnHome;
        } else if (fragmentType == OptionsFragment.class) {
            currentButton = btnMySpace;
        }
        // Runs after the fragment swap has been requested for this container.
        if (frameLayout != null)
            frameLayout.removeAllViews();
    }

    /**
     * Unlike the class overload, lastFragment is assigned only after the swap and footer update
     * succeed, so a failure leaves it unchanged.
     */
    public void initializeFragment(final Fragment fragment) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    Fragment f = getCurrentFragment();
                    AmtExt.initializeFragment(MainActivity.this, fragment, R.id.frameLayout);
                    checkFooterLayout(fragment.getClass());
                    lastFragment = f;
                } catch (Exception e) {
                    Log.e("initializeFragment", e.getMessage());
                }
            }
        });
    }

    /**
     * Without CALL_PHONE only the permission request is made; once it is granted,
     * onRequestPermissionsResult passes MAKE_CALL to the current fragment's doAction. A null or
     * empty number does nothing.
     */
    public void makeCall(String phoneNo) {
        try {
            if (AmtExt.isNotNullOrEmpty(phoneNo)) {
                if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.CALL_PHONE}, MAKE_CALL);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // A nine-character number gets a leading zero, so 912345678 is dialled as
                        // 0912345678; any other length is used as given.
                        final String mobile = phoneNo.length() == 9 ? "0" + phoneNo : phoneNo;
                        intent.setData(Uri.parse("tel:" + mobile));
                        startActivity(intent);
                    } catch (Exception e) {
                        ae.pelnomex.AmtExtensions.util.Log.d("TAG", "Fail");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the messaging app with the address filled in rather than sending anything, using the
     * same nine-character leading-zero rule as makeCall. A null mobile throws inside the try and
     * only logs Fail.
     */
    public void sendSMS(String mobile) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, SEND_SMS);
        } else {
            try {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", mobile.length() == 9 ? "0" + mobile : mobile);
                startActivity(smsIntent);
            } catch (Exception e) {
                ae.pelnomex.AmtExtensions.util.Log.d("TAG", "Fail");
            }
        }
    }

    /**
     * mailTo is the recipient in the mailto URI, EXTRA_EMAIL carries the stored customer email,
     * the body is empty, and a chooser lets the user pick the mail app.
     */
    public void btnSendEmail_OnClick(String mailTo, String subject) {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", mailTo, null));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{TBL_CUSTOMERS.getCST_EMAIL(this)});

            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, "");

            startActivity(Intent.createChooser(i, "Send email"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the database file existed. The database is disposed before the file
     * is deleted, then initialized again so later ActiveAndroid calls have a database; any
     * exception returns false.
     */
    public boolean deleteDatabase() {
        try {
            File fDelete = new File(ActiveAndroid.getDatabase().getPath());
            if (fDelete.exists()) {
                ActiveAndroid.dispose();
                fDelete.delete();
                ActiveAndroid.initialize(this);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; codes
     * other than these three go to the fragment in the frame.
     */
    public static final int MAKE_CALL = 4882;
    public static final int SEND_SMS = 4881;
    static final int REQUEST_LOCATION = 1013;

    /**
     * Acts only when the first result is a grant, so denials are dropped. For location the first
     * entry is fine location, so a grant of coarse alone does not restart updates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_LOCATION) {
                getCurrentLocation();
            } else if (requestCode == MAKE_CALL) {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The fragment showing must implement IRequestForAction or this cast throws;
                    // it repeats its own call or SMS action when given the request code.
                    IRequestForAction f = (IRequestForAction) getCurrentFragment();
                    if (f != null) {
                        f.doAction(requestCode);
                    }
                }
            } else if (requestCode == SEND_SMS) {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    IRequestForAction f = (IRequestForAction) getCurrentFragment();
                    if (f != null) {
                        f.doAction(requestCode);
                    }
                }
            } else {

                // Any other request code is forwarded to the fragment in the frame, which must be
                // present.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the fragment in the frame, which must be present.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        f.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each entry is a JSON object stored as a string. Entries are read from last to first, and the
     * first non-empty name is returned, taken from arCol when the stored language is ar and from
     * enCol otherwise. The text null counts as empty, and a missing enCol throws, is logged and
     * skipped. For example, with entries Cars then null, the last is skipped and Cars is returned;
     * def is returned when none qualifies.
     */
    public static String getCategoryText(JSONArray parentCategories, String arCol, String enCol, String def) {
        for (int i = parentCategories.length() - 1; i >= 0; --i) {
            try {
                JSONObject row = new JSONObject(parentCategories.getString(i));
                String str = row.optString(arCol);
                if (!TBL_CUSTOMERS.getLanguage(mainActivity).equals("ar")) {
                    str = row.getString(enCol);
                }
                if (!str.equals("null") && AmtExt.isNotNullOrEmpty(str)) {
                    return str;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    /**
     * Scans from the last entry back and hides v at the first entry whose col equals 1. Entries
     * that lack col or hold null or empty text are skipped, and a value that is not a number is
     * logged and the scan goes on. v is never made visible here.
     */
    public static void hideCategoryView(JSONArray parentCategories, String col, View v) {
        for (int i = parentCategories.length() - 1; i >= 0; --i) {
            try {
                JSONObject row = new JSONObject(parentCategories.getString(i));
                if (row.has(col) && !row.getString(col).equals("null") && !row.getString(col).equals("")) {
                    if (row.getInt(col) == 1) {
                        v.setVisibility(View.GONE);
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * date is expected as yyyy-MM-dd HH:mm:ss. The same calendar day as now gives the today string
     * plus h:mm aa, the day before gives the yesterday string plus the time, and anything else
     * gives yyyy/MM/dd (hh:mm a).
     */
    public static String getFormattedDate(Context context, String date) {
        SimpleDateFormat dat = new SimpleDateFormat("yyyy/MM/dd (hh:mm a)");
        Calendar d = Calendar.getInstance();
        Date msgDate = AmtExt.getDateFromString(date, "yyyy-MM-dd HH:mm:ss");
        d.setTime(msgDate);
        Calendar now = Calendar.getInstance();
        Calendar yesterday = (Calendar) now.clone();
        // Calendar.add rolls the year back as well, so the last day of a year counts as yesterday
        // on the first day of the next one.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        if (now.get(Calendar.YEAR) == d.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR)) {
            date = context.getString(R.string.today) + " " + timeFormat.format(msgDate);
        } else {
            if (yesterday.get(Calendar.YEAR) == d.get(Calendar.YEAR)
                    && yesterday.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR)) {
                date = context.getString(R.string.yesterday) + " " + timeFormat.format(msgDate);
            } else {
                date = dat.format(msgDate);
            }
        }
        return date;
    }

    @Override
    protected void onDestroy() {
        // Sends a Goodbye post with no response handler, then stops location updates to this
        // listener before super runs.
        AmtHttpResponse http = new AmtHttpResponse();
        http.sendPostRequest("Goodbye");
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    /**
     * The back key is swallowed; going back is done by btnBack.
     */
    @Override
    public void onBackPressed() {
        //Nothing to do
    }

    /**
     * Index in rootLocation of the chosen search location, shared by all spinners; picking the
     * "all" entry at position 0 stores -1.
     */
    public static int currentLocation;

    public static void initializeLocationSpinner(final Context context, Spinner spinner) {
        initializeLocationSpinner(context, spinner, null, null);
    }

    /**
     * Null labels fall back to the defaults. The dataset is a new list, so a later refill of
     * rootLocation does not change a spinner already built.
     */
    public static void initializeLocationSpinner(final Context context, Spinner spinner, String emptyArabicName, String emptyEnglishName) {
        if (emptyArabicName == null) {
            emptyArabicName = "كل الولايات";
        }

        if (emptyEnglishName == null) {
            emptyEnglishName = "All States";
        }

        // When the locations must come from the server, rootLocation may still be empty when the
        // dataset is built, leaving only the "all" entry.
        if (rootLocation.isEmpty()) {
            getLocationList(context);
        }

        final List<JSONObject> dataset = new ArrayList<>();
        JSONObject empty = new JSONObject();
        try {
            empty.put("LOC_ID", 0);
            empty.put("LOC_NAME_AR", emptyArabicName);
            empty.put("LOC_NAME_EN", emptyEnglishName);
            dataset.add(empty);
            dataset.addAll(rootLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        AdLocationListAdapter adapter = new AdLocationListAdapter(context,
                dataset);
        spinner.setAdapter(adapter);
        // Selection is restored only when the stored search location id is positive. For example,
        // a stored location that is the third root gives currentLocation 2 and selection 3.
        if (TBL_CUSTOMERS.getSearchLocationId(context) > 0) {
            spinner.setSelection(currentLocation + 1);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection is saved as the search location, including the "all" entry with
                // LOC_ID 0.
                JSONObject location = dataset.get(position);
                try {
                    TBL_CUSTOMERS.setSearchLocation(context, location);
                    currentLocation = position - 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The cache is used only when it has both Locations and MaringanCategory; otherwise, or with
     * no cache, the server is asked. A cache that is not valid JSON is only logged, and nothing is
     * fetched.
     */
    private static void getLocationList(Context context) {
        try {
            String str = TBL_CUSTOMERS.getSearchLocationJson(context);
            if (AmtExt.isNotNullOrEmpty(str)) {
                JSONObject jObject = new JSONObject(str);
                if (jObject.has("Locations") && jObject.has("MaringanCategory")) {
                    initializeRootLocations(jObject.getJSONArray("Locations"), context);
                    maringanCategory = jObject.getJSONObject("MaringanCategory");
                } else {
                    retrieveLocations(context);
                }
            } else {
                retrieveLocations(context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * mainActivity and its dialog must already exist. The raw reply is cached only after
     * MaringanCategory and Locations are both read, so a reply missing either is not stored and
     * the next load asks again. The dialog is dismissed on success and on failure.
     */
    private static void retrieveLocations(final Context context) {
        mainActivity.dialog.show();
        AmtHttpResponse http = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                try {
                    JSONObject JsResult = new JSONObject(msg);
                    maringanCategory = JsResult.getJSONObject("MaringanCategory");
                    initializeRootLocations(JsResult.getJSONArray("Locations"), context);
                    TBL_CUSTOMERS.setSearchLocationJson(context, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mainActivity.dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String s) {
                mainActivity.dialog.dismiss();
            }
        });
        http.sendPostRequest("getRootLocations");
    }

    /**
     * rootLocation is cleared, then refilled. Only entries without LOC_ID_PARENT count as roots. An
     * entry that fails to parse is skipped silently.
     */
    private static void initializeRootLocations(JSONArray locations, Context context) {
        try {
            // A stored id of 0, or one not found in the list, leaves currentLocation at its old
            // value.
            long locId = TBL_CUSTOMERS.getSearchLocationId(context);
            rootLocation.clear();
            for (int i = 0; i < locations.length(); ++i) {
                try {
                    JSONObject loc = new JSONObject(locations.getString(i));
                    if (locId > 0 && locId == loc.getLong("LOC_ID")) {
                        // The index among the roots, which the location spinners hold.
                        currentLocation = rootLocation.size();
                    }
                    if (!AmtExt.isNotNullOrEmpty(loc, "LOC_ID_PARENT")) {
                        rootLocation.add(loc);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Last fix from either provider; both stay 0 until the first location callback.
     */
    public static double lat, lng;

    /**
     * Continues when either fine or coarse location is granted, and asks for both when neither is.
     * The network provider then reports with no minimum time or distance until onDestroy removes
     * this listener, while GPS sends a single fix; both deliver on the main looper.
     */
    private void getCurrentLocation() {
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        } else {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0l, 0f, this, getMainLooper());
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update overwrites both statics and changes nothing else.
        lat = (location.getLatitude());
        lng = (location.getLongitude());
    }

    /**
     * Provider status and enable or disable events are ignored.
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
}
