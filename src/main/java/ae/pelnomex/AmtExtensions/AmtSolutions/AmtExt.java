/*
 * Static helpers for Android screens: parsing numbers from text, reading typed values out of
 * org.json objects with fallbacks, turning objects into JSON through reflection or Gson, starting
 * activities and fragments, styling window backgrounds, switching locale, converting bitmaps to
 * and from Base64, formatting dates and storing single preference strings. The typed JSON getters
 * all pass through isNotNullOrEmpty(JSONObject, key) first, so a missing key, a JSON null and an
 * empty string are treated alike. toJson and toJsonArray call each other to walk nested Model
 * values and lists. Apart from the Gson instances built per call, the helpers keep no state
 * between calls.
 */
package ae.pelnomex.AmtExtensions.AmtSolutions;

import ae.pelnomex.AmtExtensions.Model;
import ae.pelnomex.AmtExtensions.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmtExt {
    private NetworkInfo ActiveNetwork;
    public static String DeviceId;

    public static void backToHome(Activity context, Class<?> homeActivity) {
        backToHome(context, homeActivity, null);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of the home activity in the task come
     * forward, with the activities above it finished, instead of a new copy being stacked; a null
     * bundle starts it with no extras.
     */
    public static void backToHome(Activity context, Class<?> homeActivity, Bundle bundle) {
        Intent intent = new Intent(context, homeActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * Any parse failure gives 0, including a null string, since Long.parseLong(null) throws
     * NumberFormatException: "12a" gives 0, "42" gives 42, and "9223372036854775808" overflows and
     * also gives 0.
     */
    public static long toLong(String str) {
        long myNum = 0;
        try {
            myNum = Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }
        return myNum;
    }

    /**
     * Same as the one-argument form but the caller picks the fallback: toLong("abc", -1) returns
     * -1, while toLong("7", -1) returns 7.
     */
    public static long toLong(String str, long def) {
        long myNum = def;
        try {
            myNum = Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }
        return myNum;
    }

    /**
     * Text with surrounding spaces fails to parse and yields 0, so callers may need trim(EditText)
     * first.
     */
    public static long toLong(EditText txb) {
        long myNum = 0;
        try {
            myNum = Long.parseLong(txb.getText().toString());
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }
        return myNum;
    }

    public static long toLong(EditText txb, long def) {
        long myNum = def;
        try {
            myNum = Long.parseLong(txb.getText().toString());
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }
        return myNum;
    }

    /**
     * The digest is read as a positive BigInteger and printed as uppercase hex, and any failure,
     * including a null input throwing inside the inner try, ends in the empty string.
     */
    public static String md5(String s) {
        try {
            try {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest
                        .getInstance("MD5");
                byte[] bytes = s.getBytes();
                digest.update(bytes, 0, bytes.length);
                String hex = new BigInteger(1, digest.digest()).toString(16).toUpperCase();
                // BigInteger drops leading zero bytes, so a digest starting with 0x0A prints as 31
                // characters beginning "A"; padding restores the fixed 32-character width as
                // "0A...".
                while (hex.length() < 32) {
                    hex = "0" + hex;
                }
                return hex;

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null when the key is absent, holds JSON null or holds an empty string; org.json
     * converts non-string values to text, so a number 5 comes back as "5".
     */
    @Nullable
    public static String getString(JSONObject jObject, String key) {
        String str = null;
        if (jObject.has(key) && isNotNullOrEmpty(jObject, key)) {
            try {
                str = jObject.getString(key);
            } catch (JSONException e) {
            }
        }
        return str;
    }

    /**
     * Falls back to 0 for absent, null, empty or unconvertible values, so a stored 0 and a missing
     * key look the same; org.json accepts numeric strings, so "5" gives 5, while "abc" throws and
     * leaves 0.
     */
    @Nullable
    public static int getInt(JSONObject jObject, String key) {
        int i = 0;
        if (jObject.has(key) && isNotNullOrEmpty(jObject, key)) {
            try {
                i = jObject.getInt(key);
            } catch (JSONException e) {
            }
        }
        return i;
    }

    @Nullable
    public static double getDouble(JSONObject jObject, String key) {
        double d = 0;
        if (jObject.has(key) && isNotNullOrEmpty(jObject, key)) {
            try {
                d = jObject.getDouble(key);
            } catch (JSONException e) {
            }
        }
        return d;
    }

    @Nullable
    public static long getLong(JSONObject jObject, String key) {
        long l = 0;
        if (jObject.has(key) && isNotNullOrEmpty(jObject, key)) {
            try {
                l = jObject.getLong(key);
            } catch (JSONException e) {
            }
        }
        return l;
    }

    /**
     * The boxed return lets callers tell an absent or null key (null) from a stored false;
     * org.json also accepts the strings "true" and "false".
     */
    @Nullable
    public static Boolean getBoolean(JSONObject jObject, String key) {
        Boolean b = null;
        if (jObject.has(key) && isNotNullOrEmpty(jObject, key)) {
            try {
                b = jObject.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * The guard reads the value with getString, which succeeds for a nested object too, so only a
     * value that is not an object reaches the catch and yields null.
     */
    @Nullable
    public static JSONObject getJSONObject(JSONObject jObject, String key) {
        JSONObject jsonObject = null;
        if (jObject.has(key) && isNotNullOrEmpty(jObject, key)) {
            try {
                jsonObject = jObject.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    @Nullable
    public static JSONArray getJSONArray(JSONObject jObject, String key) {
        JSONArray jsonArray = null;
        if (jObject.has(key) && isNotNullOrEmpty(jObject, key)) {
            try {
                jsonArray = jObject.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Only null and length 0 count as empty; a string of spaces such as " " is reported as
     * non-empty.
     */
    @NonNull
    public static Boolean isNotNullOrEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * org.json hands a JSON null back as the text "null", which the equals check catches; a real
     * string value "null" is therefore also treated as empty, and any exception gives false.
     */
    @NonNull
    public static Boolean isNotNullOrEmpty(JSONObject jsonObject, String key) {
        Boolean ch;
        try {
            if (jsonObject.has(key) && !jsonObject.getString(key).equals("null")) {
                ch = isNotNullOrEmpty(jsonObject.getString(key));
            } else {
                ch = false;
            }
        } catch (Exception e) {
            ch = false;
        }
        return ch;
    }

    /**
     * Every field is checked because &= does not short-circuit; the result is true only if all
     * have text, and true when called with no arguments.
     */
    @NonNull
    public static Boolean isNotNullOrEmpty(EditText... edits) {
        Boolean ch = true;
        for (EditText edit : edits) {
            ch &= isNotNullOrEmpty(edit.getText().toString());
        }
        return ch;
    }

    @NonNull
    public static Boolean isNotNullOrEmpty(EditText editText) {
        return isNotNullOrEmpty(editText.getText().toString());
    }

    @NonNull
    public static Boolean isNotNullOrEmpty(TextView textView) {
        return isNotNullOrEmpty(textView.getText().toString());
    }

    /**
     * A missing id gives false, while a view of another type under that id throws
     * ClassCastException from the cast.
     */
    @NonNull
    public static Boolean isNotNullOrEmpty(Activity context, int Id) {
        EditText editText = (EditText) context.findViewById(Id);
        if (editText != null) {
            return isNotNullOrEmpty(editText.getText().toString());
        }
        return false;
    }

    /**
     * The lookup runs in the fragment's host activity, so it needs the fragment to be attached; a
     * detached fragment returns a null activity here.
     */
    @NonNull
    public static Boolean isNotNullOrEmpty(Fragment context, int Id) {
        EditText editText = (EditText) context.getActivity().findViewById(Id);
        if (editText != null) {
            return isNotNullOrEmpty(editText.getText().toString());
        }
        return false;
    }

    /**
     * Unlike getString above, a JSON null or empty value is not filtered: JSON null comes back as
     * the text "null" and "" comes back as "".
     */
    @Nullable
    public static String getStringField(JSONObject object, String Key) {
        if (object.has(Key)) {
            try {
                return object.getString(Key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null rather than 0 when the key is absent or the value cannot be read as an int, so
     * callers can tell the two cases apart.
     */
    @Nullable
    public static Integer getIntField(JSONObject object, String Key) {
        if (object.has(Key)) {
            try {
                return object.getInt(Key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only the runtime type of destination matters; it picks the getter and is never modified. An
     * Integer picks getInt, a Float still gets a Double back, and null or any other type gives
     * null.
     */
    @Nullable
    public static Object assignJsonObject(Object destination, JSONObject object, String Key) {
        if (destination instanceof Integer) {
            return getInt(object, Key);
        } else if (destination instanceof String) {
            return getString(object, Key);
        } else if (destination instanceof Float || destination instanceof Double) {
            return getDouble(object, Key);
        } else if (destination instanceof Long) {
            return getLong(object, Key);
        } else if (destination instanceof Boolean) {
            return getBoolean(object, Key);
        }
        return null;
    }

    public static void assignCursorObject(Object destination, Cursor cursor, String Key) {
        if (destination instanceof Integer) {
            Integer i = cursor.getInt(cursor.getColumnIndex(Key));
        } else if (destination instanceof String) {
            String s = cursor.getString(cursor.getColumnIndex(Key));
        } else if (destination instanceof Float || destination instanceof Double) {
            Double d = cursor.getDouble(cursor.getColumnIndex(Key));
        } else if (destination instanceof Long) {
            Long l = cursor.getLong(cursor.getColumnIndex(Key));
        } else if (destination instanceof Boolean) {
            Object blob = cursor.getBlob(cursor.getColumnIndex(Key));
        }
    }

    /**
     * The empty listener still closes the dialog, since the builder's buttons dismiss it after the
     * click; show() builds and displays the dialog in one call.
     */
    public static void showMessage(Context context, String Title, String Msg) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(Title);
        builder.setMessage(Msg);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Returns the first IPv4 address that is not loopback, in the order the system lists
     * interfaces and addresses, or null when none exists or enumeration throws SocketException.
     */
    @Nullable
    public static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.d("Json Response", ex.toString());
        }
        return null;
    }

    /**
     * The decor view's root is cast to FrameLayout; its first child gets the theme background
     * colour, and a new ImageView at 15% opacity is inserted at index 0 so it draws beneath the
     * existing content. Each call adds another such view.
     */
    public static void setBackground(Activity context) {
        FrameLayout layout = (FrameLayout) context.getWindow().getDecorView().getRootView();
        if (layout.getChildCount() > 0) {
            View childLayout = layout.getChildAt(0);
            childLayout.setBackgroundColor(context.getResources().getColor(R.color.colorAmtBackground));
            ImageView img = new ImageView(context);
            img.setAlpha(.15f);
            layout.addView(img, 0);
        }
    }

    public static void setBackground(Dialog dialog) {
        FrameLayout layout = (FrameLayout) dialog.getWindow().getDecorView().getRootView();
        if (layout.getChildCount() > 0) {
            View childLayout = layout.getChildAt(0);
            childLayout.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.colorAmtBackground));
            ImageView img = new ImageView(dialog.getContext());
            img.setAlpha(.15f);
            layout.addView(img, 0);
        }
    }

    /**
     * Unlike the Activity and Dialog forms there is no child-count check, so an empty group makes
     * getChildAt(0) return null and the colour call throws.
     */
    public static void setBackground(ViewGroup view) {
        View childLayout = view.getChildAt(0);
        childLayout.setBackgroundColor(view.getContext().getResources().getColor(R.color.colorAmtBackground));
        ImageView img = new ImageView(view.getContext());
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setAlpha(.2f);
        view.addView(img, 0);
    }

    /**
     * Each array element is converted with Gson separately; elements that fail to convert or give
     * null are left out, and text that is not a JSON array gives an empty list.
     */
    public static <T> List fromJsonArray(Class<T> objectType, String arrayString) {
        List<T> list = new ArrayList<T>();
        try {
            JSONArray array = new JSONArray(arrayString);
            for (int i = 0; i < array.length(); i++) {
                try {
                    // get(i).toString() yields the element's JSON text; a nested object therefore
                    // becomes a full JSON document for Gson.
                    T object = (T) fromJsonString(array.get(i).toString(), objectType);
                    if (object != null) {
                        list.add(object);
                    }
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Listing modifiers replaces Gson's default exclusions, so transient and static are named
     * again and final is added; a final field is never written.
     */
    public static String toJsonString(Object obj) {
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        return gson.toJson(obj);
    }

    public static Object fromJsonString(JSONObject jsonObject, Class<?> classType) {
        return fromJsonString(jsonObject.toString(), classType);
    }

    /**
     * Uses the same exclusions as toJsonString so both directions skip the same fields; a final
     * field in the JSON is ignored on input.
     */
    public static Object fromJsonString(String jsonString, Class<?> classType) {
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        return gson.fromJson(jsonString, classType);
    }

    public static SpannableString getUnderLneText(String str) {
        SpannableString content = new SpannableString(str);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    public static void changeLocale(Activity activity, String lang) {
        changeLocale(activity, lang, false);
    }

    /**
     * The process default locale and the activity's resources are both switched; views already
     * inflated keep their old text unless recreate is true, which rebuilds the activity so it
     * reloads resources.
     */
    public static void changeLocale(Activity activity, String lang, boolean recreate) {
        Resources resources = activity.getResources();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        if (recreate) {
            activity.recreate();
        }
    }

    /**
     * Wraps the reflective conversion under one key, for example {"user": {...}}; if put throws,
     * the empty object is returned.
     */
    public static JSONObject toJson(String keyName, Object object) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(keyName, toJson(object));
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * Reads only fields declared on the runtime class, not inherited ones, and without
     * setAccessible, so fields it cannot access throw IllegalAccessException and are skipped. Each
     * non-null value is stored as a string: an int field count 3 becomes "count":"3", and a nested
     * Model or List is stored as its JSON text, not as a nested object. Null fields are left out.
     */
    public static JSONObject toJson(Object object) {
        Field[] fields = object.getClass().getDeclaredFields();
        JSONObject jObject = new JSONObject();
        for (Field f : fields) {
            try {
                Object value = f.get(object);
                String str;
                if (value != null) {
                    str = String.valueOf(value);
                    if (value instanceof Model) {
                        str = toJson(value).toString();
                    } else if (value instanceof List) {
                        str = toJsonArray((List) value).toString();
                    }
                    try {
                        jObject.put(f.getName(), str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return jObject;
    }


    /**
     * The English locale keeps digits and month text Latin whatever the device language; the time
     * zone is the device default.
     */
    public static String getDateString(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en")).format(d);
    }

    public static String getDateString(Date d, String format) {
        return new SimpleDateFormat(format, new Locale("en")).format(d);
    }

    public static String getDateString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en")).format(new Date());
    }

    /**
     * Strings, numbers and booleans go in unchanged and every other element goes through toJson; a
     * null element reaches object.getClass() there and throws NullPointerException.
     */
    public static JSONArray toJsonArray(List list) {
        JSONArray jsonArray = new JSONArray();
        for (Object o : list) {
            jsonArray.put(o instanceof String || o instanceof Number || o instanceof Boolean ? o : toJson(o));
        }
        return jsonArray;
    }

    /**
     * getFields only sees public fields, inherited ones included, so a private field of that name
     * gives false.
     */
    public static boolean hasField(Class<?> type, String fieldName) {
        boolean bool = false;
        for (Field field : type.getFields()) {
            if (field.getName().equals(fieldName)) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    public static void trim(EditText txb) {
        txb.setText(txb.getText().toString().trim());
    }

    public static void showActivity(Activity context, Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent(context, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * Only Long and Integer values become extras; any other type, or a null name or value, starts
     * the activity with no extra.
     */
    public static void showActivity(Activity context, Class<?> activityClass, String paramName, Object param) {
        Intent intent = new Intent(context, activityClass);
        if (param != null && paramName != null) {
            if (param instanceof Long) {
                intent.putExtra(paramName, (Long) param);
            } else if (param instanceof Integer) {
                intent.putExtra(paramName, (Integer) param);
            }
        }
        context.startActivity(intent);
    }

    @Nullable
    public static android.support.v4.app.Fragment initializeFragment(FragmentActivity activity, Class<? extends android.support.v4.app.Fragment> fClass, int frameLayout) {
        return initializeFragment(activity, fClass, frameLayout, null);
    }

    /**
     * The fragment needs a public no-argument constructor. replace removes whatever fragments the
     * container holds, and commit runs later on the main thread. Any failure, such as a missing
     * constructor or a commit after the activity saved its state, returns null.
     */
    @Nullable
    public static android.support.v4.app.Fragment initializeFragment(FragmentActivity activity, Class<? extends android.support.v4.app.Fragment> fClass, int frameLayout, Bundle bundle) {
        android.support.v4.app.Fragment fragment;
        try {
            Constructor<?> cTor = fClass.getConstructor();
            fragment = (android.support.v4.app.Fragment) cTor.newInstance();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(frameLayout, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fragment;
    }

    /**
     * Uses add rather than replace, so the fragment is stacked over any fragments already in the
     * container.
     */
    @Nullable
    public static android.support.v4.app.Fragment initializeFragment(FragmentActivity activity, android.support.v4.app.Fragment fragment, int frameLayout) {
        try {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(frameLayout, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fragment;
    }

    /**
     * Copies every public field, inherited ones included, of source's runtime class onto
     * destination as a shallow copy, so object fields end up shared. A null source copies nothing;
     * a field that cannot be set, for example on a destination of another class, is printed and
     * skipped.
     */
    public static <T> void Assign(T destination, T source) {
        if (source != null) {
            Field[] fields = source.getClass().getFields();
            for (Field field : fields) {
                try {
                    field.set(destination, field.get(source));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * PNG is lossless, so the quality argument has no effect; Base64.DEFAULT breaks the text into
     * lines, and a null bitmap gives null.
     */
    public static String getStringFromBitmap(Bitmap bitmapPicture) {
        if (bitmapPicture != null) {
            try {
                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                bitmapPicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                byte[] byteArray = byteArrayBitmapStream.toByteArray();
                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Invalid Base64 throws IllegalArgumentException, which is swallowed, and undecodable bytes
     * make decodeByteArray return null; both cases end in null.
     */
    public static Bitmap getBitmapFromString(String stringPicture) {
        try {
            if (AmtExt.isNotNullOrEmpty(stringPicture)) {
                byte[] decodedString = Base64.decode(stringPicture, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
                        decodedString.length);
                if (bitmap instanceof Bitmap) {
                    return bitmap;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The longer side becomes maxSize and the other keeps the aspect ratio: 400x200 with maxSize
     * 100 gives ratio 2, so 100x50; a square image takes the else branch and gives 100x100.
     * Smaller images are scaled up.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10 dp gives 27.5 + 0.5 = 28.
     */
    public static int getDp(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    public static void rotateButtonDrawable(ImageButton btn, int arabicDrawable) {
        btn.setImageResource(arabicDrawable);
    }

    /**
     * The drawable goes in the top slot at its own size, and the start, end and bottom drawables
     * are cleared.
     */
    public static void rotateButtonDrawable(Button btn, Drawable arabicDrawable) {
        btn.setCompoundDrawablesWithIntrinsicBounds(null, arabicDrawable, null, null);
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Uses the default locale, and a null or unparseable string gives null; parse reads only as
     * much text as the pattern needs, so trailing text is ignored.
     */
    public static Date getDateFromString(String dateString, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * The first element is turned back into text and parsed again, so a first element that is not
     * an object, an empty array or bad input all give null.
     */
    public static JSONObject getFirstJsonObject(String jsonArrayString) {
        try {
            JSONArray array = new JSONArray(jsonArrayString);
            if (array.length() > 0) {
                return new JSONObject(array.getString(0));
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A bad element stops the loop, and the objects already parsed are still returned.
     */
    public static List<JSONObject> getJsonObjectList(String msg) {

        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(msg);
            for (int i = 0; i < array.length(); i++) {
                list.add(new JSONObject(array.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The preference name serves as both the file name and the key, and commit writes to storage
     * synchronously.
     */
    public static void setSharedPreferences(Context context, String preferenceName, String inputText) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(preferenceName, inputText);
            editor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * A stored empty string is reported as null, the same as a value that was never set.
     */
    public static String getSharedPreference(Context context, String preferenceName) {
        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            String string = sharedPreferences.getString(preferenceName, "");
            return !string.equals("") ? string : null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            // Sets the window's soft input state, which takes effect when the window has input
            // focus, and hides a keyboard that is already shown.
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the fragment currently attached in the container with that id, or null when it holds
     * none.
     */
    public static android.support.v4.app.Fragment getCurrentFragment(AppCompatActivity activity, int layout){
        return activity.getSupportFragmentManager().findFragmentById(layout);
    }

    /**
     * Builds a geo URI with the point and a label: lat 25.2, lng 55.3 and title "A B" give
     * "geo:25.2,55.3?q=25.2%2C55.3(A%20B)&z=16", with z=16 as the zoom. If no app can open it, the
     * exception is caught and a long toast is shown.
     */
    public static void openGoogleMaps(Context context, double lat, double lng, String title){
        try{
            String uriBegin = "geo:" + lat + "," + lng;
            String query = lat + "," + lng + "(" + title + ")";
            String encodedQuery = Uri.encode(query);
            String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }catch (Exception ex){
            Toast.makeText(context, "يجب تفعيل الخرائط", Toast.LENGTH_LONG).show();
        }
    }
}
