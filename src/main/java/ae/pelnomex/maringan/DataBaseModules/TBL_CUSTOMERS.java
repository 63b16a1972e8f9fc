/*
 * Keeps the signed-in customer's profile, server keys, language and search location in shared
 * preferences, and mirrors the customer id, SON id, SON key, mobile, language and search location
 * in static fields so repeated reads skip the store. Cached getters load from preferences lazily,
 * while setters update the field and the store together, so the two agree only when writes go
 * through the setters. registerCustomer builds a JSON body from the stored profile plus the FCM
 * token and posts it to "register". registerCompleted then either saves the returned ids and key
 * or wipes the profile through deleteCurrentUser.
 */
package ae.pelnomex.maringan.DataBaseModules;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.Interfaces.OnRegistrationComplete;
import ae.pelnomex.maringan.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class TBL_CUSTOMERS {

    /**
     * Zero means "not loaded yet", so it doubles as "no customer"; getCST_ID reads preferences
     * again on every call while it stays 0.
     */
    public static long CST_ID = 0;
    public static long SON_ID = 0;
    public static String SON_KEY = null;
    static String CST_MOBILE = null;
    static String language = null;
    /**
     * -1 marks "not loaded yet", while 0 is the "all states" choice written by setAllStateSearch.
     */
    public static long LOC_ID_SEARCH = -1;
    public static String LOC_NAME_SEARCH = null;

    public static long getCST_ID(Context context) {

        // With nothing stored, or a stored "0", this branch runs on every call. A stored value
        // that is not a decimal number makes Long.parseLong throw NumberFormatException to the
        // caller.
        if (CST_ID == 0) {
            String result = AmtExt.getSharedPreference(context,
                    context.getString(R.string.CST_ID));
            if (result != null)
                CST_ID = Long.parseLong(result);
        }
        return CST_ID;
    }

    public static void setCST_ID(Context context, long CST_ID) {
        TBL_CUSTOMERS.CST_ID = CST_ID;

        // The id is stored as its decimal string, which is the form getCST_ID parses back.
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.CST_ID),
                String.valueOf(CST_ID));
    }

    public static String getCST_NAME(Context context) {

        return AmtExt.getSharedPreference(context,
                context.getString(R.string.CST_NAME));
    }

    public static void setCST_NAME(Context context, String CST_NAME) {
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.CST_NAME), CST_NAME);
    }

    public static String getCST_EMAIL(Context context) {

        return AmtExt.getSharedPreference(context,
                context.getString(R.string.CST_EMAIL));
    }

    public static void setCST_EMAIL(Context context, String CST_EMAIL) {
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.CST_EMAIL), CST_EMAIL);
    }

    public static String getCST_MOBILE(Context context) {
        // The value is cached only once it is non-null, so after deleteCurrentUser stores null the
        // next call reads preferences again.
        if (CST_MOBILE == null)
            CST_MOBILE = AmtExt.getSharedPreference(context,
                    context.getString(R.string.CST_MOBILE));
        return CST_MOBILE;
    }

    public static void setCST_MOBILE(Context context, String CST_MOBILE) {
        TBL_CUSTOMERS.CST_MOBILE = CST_MOBILE;

        AmtExt.setSharedPreferences(context,
                context.getString(R.string.CST_MOBILE),
                CST_MOBILE);
    }

    public static String getCST_PASSWORD(Context context) {

        return AmtExt.getSharedPreference(context,
                context.getString(R.string.CST_PASSWORD));
    }

    public static void setCST_PASSWORD(Context context, String CST_PASSWORD) {
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.CST_PASSWORD),
                CST_PASSWORD);
    }

    /**
     * Language which is selected by default by customer or shop;
     * falls back to "ar" when none is stored.
     */
    public static String getLanguage(Context context) {

        if (language == null) {
            language = AmtExt.getSharedPreference(context,
                    context.getString(R.string.Language));
        }

        // When nothing is stored, "ar" is both cached and written to preferences, so later calls
        // and later app starts find it without this fallback.
        if (language == null) {

            setLanguage(context, "ar");
        }

        return language;
    }

    public static void setLanguage(Context context, String Language) {
        language = Language;

        AmtExt.setSharedPreferences(context,
                context.getString(R.string.Language),
                Language);
    }

    public static String getCST_PHOTO(Context context) {

        return AmtExt.getSharedPreference(context,
                context.getString(R.string.CST_PHOTO));
    }

    public static void setCST_PHOTO(Context context, String CST_PHOTO) {
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.CST_PHOTO),
                CST_PHOTO);
    }

    public static long getSON_ID(Context context) {

        if (SON_ID == 0) {
            String result = AmtExt.getSharedPreference(context,
                    context.getString(R.string.SON_ID));
            if (result != null)
                SON_ID = Long.parseLong(result);
        }
        return SON_ID;
    }

    public static void setSON_ID(Context context, long SON_ID) {
        TBL_CUSTOMERS.SON_ID = SON_ID;

        AmtExt.setSharedPreferences(context,
                context.getString(R.string.SON_ID),
                String.valueOf(SON_ID));
    }

    public static String getSON_KEY(Context context) {

        // Reloads whenever the cached key fails AmtExt.isNotNullOrEmpty, so a key cleared to null
        // by deleteCurrentUser is looked up again on the next call.
        if (!AmtExt.isNotNullOrEmpty(SON_KEY)) {
            SON_KEY = AmtExt.getSharedPreference(context,
                    context.getString(R.string.SON_KEY));
        }
        return SON_KEY;

    }

    public static long getSearchLocationId(Context context) {
        // Trace on a fresh install: nothing is stored, so AmtExt.toLong falls back to -1. The next
        // check then calls setAllStateSearch, which caches and stores 0, and 0 is returned. Later
        // calls skip both branches.
        if (LOC_ID_SEARCH == -1) {
            LOC_ID_SEARCH = AmtExt.toLong(AmtExt.getSharedPreference(context,
                    context.getString(R.string.SEARCH_LOCATION_ID)), -1L);
        }
        if (LOC_ID_SEARCH == -1) {
            setAllStateSearch(context);
        }
        return LOC_ID_SEARCH;
    }

    public static String getSearchLocationName(Context context) {
        if (LOC_NAME_SEARCH == null) {
            LOC_NAME_SEARCH = AmtExt.getSharedPreference(context,
                    context.getString(R.string.SEARCH_LOCATION_NAME));
        }
        // A missing or empty name also resets the id to 0 through setAllStateSearch, replacing any
        // id that was stored without a name.
        if (!AmtExt.isNotNullOrEmpty(LOC_NAME_SEARCH)) {
            setAllStateSearch(context);
        }
        return LOC_NAME_SEARCH;
    }

    // Resets the search location to "all states" (id 0)
    private static void setAllStateSearch(Context context) {
        // The name comes from a string resource, so it follows the device locale rather than the
        // stored language.
        LOC_NAME_SEARCH = context.getString(R.string.all_states);
        LOC_ID_SEARCH = 0;
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.SEARCH_LOCATION_ID),
                String.valueOf(LOC_ID_SEARCH));

        AmtExt.setSharedPreferences(context,
                context.getString(R.string.SEARCH_LOCATION_NAME),
                LOC_NAME_SEARCH);
    }

    /**
     * Takes the id from "LOC_ID" and the name from "LOC_NAME_AR". If "LOC_ID" is absent, nothing
     * changes. If only "LOC_NAME_AR" is absent, the new id is cached in memory but neither value
     * is written to preferences.
     */
    public static void setSearchLocation(Context context, JSONObject loc) {

        try {
            LOC_ID_SEARCH = loc.getLong("LOC_ID");
            LOC_NAME_SEARCH = loc.getString("LOC_NAME_AR");
            AmtExt.setSharedPreferences(context,
                    context.getString(R.string.SEARCH_LOCATION_ID),
                    String.valueOf(LOC_ID_SEARCH));

            AmtExt.setSharedPreferences(context,
                    context.getString(R.string.SEARCH_LOCATION_NAME),
                    LOC_NAME_SEARCH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setSON_KEY(Context context, String SON_KEY) {
        TBL_CUSTOMERS.SON_KEY = SON_KEY;

        AmtExt.setSharedPreferences(context,
                context.getString(R.string.SON_KEY),
                SON_KEY);
    }

    public static String getCST_GOOGLE_ID(Context context) {

        return AmtExt.getSharedPreference(context,
                context.getString(R.string.CST_GOOGLE_ID));
    }

    public static void setCST_GOOGLE_ID(Context context,
                                        String CST_GOOGLE_ID) {
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.CST_GOOGLE_ID),
                CST_GOOGLE_ID);
    }

    public static String getCST_FACEBOOK_ID(Context context) {

        return AmtExt.getSharedPreference(context,
                context.getString(R.string.CST_FACEBOOK_ID));
    }

    public static void setCST_FACEBOOK_ID(Context context,
                                          String CST_FACEBOOK_ID) {
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.CST_FACEBOOK_ID),
                CST_FACEBOOK_ID);
    }

    /**
     * The dialog is shown before any work, and every path below dismisses it. On a failed request
     * only the dialog is dismissed, and the listener is not called.
     */
    public static void registerCustomer(final Activity currentActivity, final
    ProgressbarDialog d, final OnRegistrationComplete
                                                onRegistrationComplete) {

        d.show();
        // The FCM token lives in its own preferences file, apart from the profile values that
        // AmtExt reads. It falls back to an empty string when no token has been saved.
        SharedPreferences sharedPreferences = currentActivity
                .getApplicationContext()
                .getSharedPreferences(currentActivity.getString(R.string
                        .FCM_PREF), Context.MODE_PRIVATE);
        String token = sharedPreferences.getString(currentActivity.getString
                (R.string.FCM_TOKEN), "");
        JSONObject p = getJsonCustomerRegistration(currentActivity,
                token);
        new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                registerCompleted(msg, currentActivity, d,
                        onRegistrationComplete);
            }

            @Override
            public void onResponseFailed(String s) {
                d.dismiss();
            }
        }).sendPostRequest("register", p.toString());
    }

    /**
     * The dialog is only dismissed here, so the caller is expected to have shown it. Success is
     * reported only when the response body is exactly "[]"; any other body dismisses the dialog
     * without notifying the listener.
     */
    public static void editCustomer(JSONObject p, final ProgressbarDialog d,
                                    final OnRegistrationComplete
                                            onRegistrationComplete) {
        new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                d.dismiss();
                if (msg.equals("[]")) {
                    onRegistrationComplete.onRegistrationSuccessful();
                }
            }

            @Override
            public void onResponseFailed(String s) {
                d.dismiss();
            }
        }).sendPostRequest("editCustomer", p.toString());
    }

    public static void registerCompleted(String msg, Activity
            currentActivity, final ProgressbarDialog d,
                                         final OnRegistrationComplete
                                                 onRegistrationComplete) {
        try {
            JSONObject customer = AmtExt.getFirstJsonObject(msg);
            // A response with no first object, or without "CST_ID", is treated as a rejected
            // login. The stored profile is wiped and the listener is not called.
            if (customer == null || !customer.has("CST_ID")) {
                deleteCurrentUser(currentActivity);
            } else {
                // The getInt and getString calls throw JSONException when a field is missing. The
                // exception is caught below, and the setters that already ran keep their saved
                // values, so a partial profile can remain.
                setCST_ID(currentActivity, customer.getInt("CST_ID"));
                setSON_ID(currentActivity, customer.getInt("SON_ID"));
                setSON_KEY(currentActivity, customer.getString("SON_KEY"));
                setCST_PHOTO(currentActivity, customer.getString
                        ("CST_PHOTO"));
                setCST_MOBILE(currentActivity, customer.getString
                        ("CST_MOBILE"));
                setCST_NAME(currentActivity, customer.getString
                        ("CST_NAME"));

                d.dismiss();
                onRegistrationComplete.onRegistrationSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers the rejected-login and exception paths, which have not dismissed the dialog yet.
        if (d != null)
            d.dismiss();
    }

    /**
     * Clears every profile field and server key, with ids set to 0 and strings to null, and
     * restores the language to "ar". The search location settings are left as they were.
     */
    public static void deleteCurrentUser(Activity currentActivity) {
        setCST_ID(currentActivity, 0);
        setCST_EMAIL(currentActivity, null);
        setCST_NAME(currentActivity, null);
        setCST_PASSWORD(currentActivity, null);
        setCST_MOBILE(currentActivity, null);
        setCST_PHOTO(currentActivity, null);
        setCST_GOOGLE_ID(currentActivity, null);
        setCST_FACEBOOK_ID(currentActivity, null);
        setSON_ID(currentActivity, 0);
        setSON_KEY(currentActivity, null);
        setLanguage(currentActivity, "ar");
        Toast.makeText(currentActivity, "Can not login, check the Email",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Each profile value goes through getJValue, so missing values are sent as explicit JSON nulls
     * instead of being dropped. org.json's put removes a key when given a Java null. A missing or
     * empty social id is sent as the number 0. Any exception is swallowed and the object built so
     * far is returned.
     */
    @NonNull
    private static JSONObject getJsonCustomerRegistration(Context context,
                                                          String token) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("CST_EMAIL", getJValue(getCST_EMAIL(context)));
            parameters.put("CST_NAME", getJValue(getCST_NAME
                    (context)));
            parameters.put("CST_PASSWORD", getJValue
                    (getCST_PASSWORD(context)));
            parameters.put("CST_MOBILE", getJValue(getCST_MOBILE
                    (context)));
            parameters.put("CST_PHOTO", getJValue(getCST_PHOTO
                    (context)));
            parameters.put("Token", token);
            if (AmtExt.isNotNullOrEmpty(getCST_FACEBOOK_ID
                    (context)))
                parameters.put("CST_FACEBOOK_ID",
                        getJValue(getCST_FACEBOOK_ID
                                (context)));
            else
                parameters.put("CST_FACEBOOK_ID", 0);

            if (AmtExt.isNotNullOrEmpty(getCST_GOOGLE_ID(context)))
                parameters.put("CST_GOOGLE_ID",
                        getJValue(getCST_GOOGLE_ID(context)));
            else
                parameters.put("CST_GOOGLE_ID", 0);

        } catch (Exception e) {

        }
        return parameters;
    }

    @Nullable
    private static Object getJValue(Object value) {
        if (value == null)
            return JSONObject.NULL;
        else
            return value;
    }

    /**
     * Warms only the three cached ids and keys. The mobile, language and search location are still
     * loaded lazily on first use.
     */
    public static void initialize(Context context) {
        getCST_ID(context);
        getSON_ID(context);
        getSON_KEY(context);

    }

    /**
     * Unlike the registration body, null email, mobile or name values are passed straight to put,
     * which drops those keys, so the result may contain only "CST_ID".
     */
    public static JSONObject getInfo(Context context) {

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("CST_ID", getCST_ID(context));
            jObject.put("CST_EMAIL", getCST_EMAIL(context));
            jObject.put("CST_MOBILE", getCST_MOBILE(context));
            jObject.put("CST_NAME", getCST_NAME(context));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObject;
    }

    public static String getSearchLocationJson(Context context) {
        // Stored under its own key and separate from the id and name that setSearchLocation
        // writes; nothing in this class keeps the two in step.
        return AmtExt.getSharedPreference(context,
                context.getString(R.string.SEARCH_LOCATION_JSON_STRING));
    }

    public static void setSearchLocationJson(Context context, String msg) {
        AmtExt.setSharedPreferences(context,
                context.getString(R.string.SEARCH_LOCATION_JSON_STRING), msg);
    }

}
