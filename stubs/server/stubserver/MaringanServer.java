/*
 * Serves the app's POST /method calls from in-memory JSON rows. The handle method reads the path
 * and body and finds the caller from the session headers. While holding a lock on the server
 * object, it hands both to answer, whose switch routes each method name to one handler; an unknown
 * name gets 404, and a thrown RuntimeException gets 500 with its text. Handlers read request
 * fields through str, num and dbl, so a missing field, a JSON null or an unparsable number comes
 * back as null. Rows are shared JsonObjects changed in place, and nextId counts new ids up per
 * key, from the largest seed id or from 1 for keys the seed does not set. Only register and login
 * open sessions.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own server, which is not available here. It listens on 127.0.0.1 and
 * answers POST /method the way the app's callers parse it. Categories, locations, properties,
 * property values, one customer and a few items are read from stubs/server/seed.json at start;
 * everything else (customers, sessions, items, pictures, item properties, favourites, ratings,
 * messages) is kept in memory until the server stops.
 * <p>
 * The caller is the customer whose session matches the SON_ID and SON_KEY request headers; each
 * such request records the customer's last action. Values sent as the text "null" count as
 * absent. Passwords arrive as MD5 hex and are compared as such.
 */
public class MaringanServer {

    public static final int DEFAULT_PORT = 18765;
    static final File SEED = new File("stubs/server/seed.json");
    static final int PAGE_SIZE = 10;
    static final int DISPLAY_PERIOD = 30;

    static final String[] CAT_LIST_KEYS = {"CAT_ID", "CAT_ID_PARENT", "CAT_NAME_AR", "CAT_NAME_EN", "CAT_TYPE"};
    static final String[] CAT_KEYS = {"CAT_ID", "CAT_ID_PARENT", "CAT_NAME_AR", "CAT_NAME_EN", "CAT_TYPE",
            "CAT_TITLE_TITLE_AR", "CAT_TITLE_TITLE_EN", "CAT_DESC_TITLE_AR", "CAT_DESC_TITLE_EN",
            "CAT_PRICE_TITLE_AR", "CAT_PRICE_TITLE_EN", "CAT_SAVE_BUTTON_TEXT_AR", "CAT_SAVE_BUTTON_TEXT_EN",
            "CAT_HIDE_PHOTO", "CAT_HIDE_PRICE", "CAT_HIDE_SEND_OFFER"};
    static final String[] PRT_KEYS = {"PRT_ID", "PRT_NAME_AR", "PRT_NAME_EN", "PRT_VALUE_TYPE", "PRT_MANDATORY",
            "PRT_RANGE_MIN", "PRT_RANGE_MAX"};
    static final String[] ITEM_KEYS = {"ITM_ID", "CST_ID", "CAT_ID", "LOC_ID", "ITM_TITLE", "ITM_PRICE",
            "ITM_INSERTION_DATE", "ITM_DESCRIPTION", "ITM_LATITUDE", "ITM_LONGITUDE", "ITM_RATE", "ITM_SMALL_PHOTO"};
    static final String[] PROFILE_KEYS = {"CST_ID", "CST_NAME", "CST_EMAIL", "CST_MOBILE", "CST_PHOTO",
            "CST_SHOW_PHOTO", "CST_SEND_NEWS", "CST_SEND_OFFERS", "CST_MOBILE_VERIFIED", "CST_GENDER"};

    /** The number getCurrentVersion answers; tests may change it. */
    public volatile long currentVersion = 1;

    final List<JsonObject> categories = new ArrayList<>();
    final List<JsonObject> locations = new ArrayList<>();
    final List<JsonObject> properties = new ArrayList<>();
    final List<JsonObject> propertyValues = new ArrayList<>();
    final List<JsonObject> customers = new ArrayList<>();
    final List<JsonObject> sessions = new ArrayList<>();
    /** Each item keeps its own "properties" and "pictures" arrays. */
    final List<JsonObject> items = new ArrayList<>();
    final List<JsonObject> favorites = new ArrayList<>();
    /** The item-customer records (IAC): one per customer and item, holding the rating. */
    final List<JsonObject> actions = new ArrayList<>();
    final List<JsonObject> notifications = new ArrayList<>();
    final Map<String, Long> lastIds = new HashMap<>();
    /** The code last sent to each mobile number and not used yet; tests read it in place of the SMS. */
    public final Map<String, String> verificationCodes = new ConcurrentHashMap<>();
    final Random random = new Random();
    long maringanCategory;

    private HttpServer server;
    private ExecutorService executor;

    MaringanServer(File seed) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        maringanCategory = data.get("maringanCategory").getAsLong();
        for (JsonElement e : data.getAsJsonArray("categories"))
            categories.add(withKeys(e.getAsJsonObject(), CAT_KEYS));
        for (JsonElement e : data.getAsJsonArray("locations"))
            locations.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("properties")) {
            JsonObject p = e.getAsJsonObject();
            // The post-an-ad form reads PRT_MANDATORY with getInt before anything else of a field.
            if (!p.has("PRT_MANDATORY"))
                p.addProperty("PRT_MANDATORY", 0);
            properties.add(withKeys(p, PRT_KEYS));
        }
        for (JsonElement e : data.getAsJsonArray("propertyValues"))
            propertyValues.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("customers"))
            customers.add(newCustomer(e.getAsJsonObject()));
        for (JsonElement e : data.getAsJsonArray("items"))
            items.add(newItem(e.getAsJsonObject()));
        lastIds.put("CST_ID", maxId(customers, "CST_ID"));
        lastIds.put("ITM_ID", maxId(items, "ITM_ID"));
        long icp = 0;
        for (JsonObject item : items)
            icp = Math.max(icp, maxId(list(item, "pictures"), "ICP_ID"));
        lastIds.put("ICP_ID", icp);
    }

    /** Reads the seed file, binds 127.0.0.1:port and serves on daemon threads. */
    public static MaringanServer start(int port) throws IOException {
        MaringanServer s = new MaringanServer(SEED);
        s.listen(port);
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Port from args[0] (default 18765); runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Maringan stand-in server on http://127.0.0.1:" + port + "/");
        new CountDownLatch(1).await();
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "maringan-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                answer = answer(method, body, caller(exchange.getRequestHeaders()));
            }
            if (answer == null) {
                status = 404;
                answer = "Unknown method: " + method;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The customer whose session the headers name, with the request recorded as last action. */
    private JsonObject caller(Headers headers) {
        Long sonId = toLong(headers.getFirst("SON_ID"));
        String key = headers.getFirst("SON_KEY");
        for (JsonObject s : sessions) {
            if (sonId != null && id(s, "SON_ID") == sonId && s.get("SON_KEY").getAsString().equals(key)) {
                JsonObject customer = find(customers, "CST_ID", id(s, "CST_ID"));
                customer.addProperty("CST_LAST_ACTION", now());
                return customer;
            }
        }
        return null;
    }

    /** The body to answer with, or null for an unknown method. */
    String answer(String method, String text, JsonObject caller) {
        JsonElement b = parse(text);
        switch (method) {
            case "getCurrentVersion":
                return String.valueOf(currentVersion);
            case "Goodbye":
                return "done";
            case "getRootLocations":
                return getRootLocations();
            case "register":
                return register(b);
            case "login":
                return login(b);
            case "sendVerificationCode":
                return sendVerificationCode(str(b, "CST_MOBILE"));
            case "verifyMobileNo":
                return verifyMobileNo(b, caller);
            case "endSession":
                return endSession(text, caller);
            case "getMyProfile":
                return caller == null ? "[]" : array(profile(caller)).toString();
            case "editCustomer":
                return editCustomer(b, caller);
            case "getSearchCategories02":
                long root = orZero(num(b, "CAT_ID")); // 0: every category
                return object("CategoryList", rows(root == 0 ? categories
                        : subtree(categories, "CAT_ID", "CAT_ID_PARENT", root), CAT_LIST_KEYS)).toString();
            case "getItems":
                return getItems(b, caller);
            case "getItemSmallPhoto":
                return getItemSmallPhoto(b);
            case "getAddDetails":
                return getAddDetails(b, caller);
            case "rateItem":
                return rateItem(b, caller);
            case "addItemToFavorites":
                return addItemToFavorites(b, caller);
            case "removeItemFromFavorites":
                return removeItemFromFavorites(b, caller);
            case "sendNotification":
                return sendNotification(b, caller);
            case "getChat":
                return getChat(b, caller);
            case "getChatList":
                return getChatList(b, caller);
            case "getMyItems":
                return getMyItems(caller);
            case "stopItemShowing":
                return stopItemShowing(b, caller);
            case "deleteItem":
                return deleteItem(b, caller);
            case "getNewItemBaseCategories":
                return getNewItemBaseCategories();
            case "getNewItemSubCategories":
                return getNewItemSubCategories(b);
            case "getCatProperties":
                return getCatProperties(b);
            case "addIem":
                return addItem(b, caller);
            case "editItemProperties":
                return editItemProperties(b, caller);
            case "addItemPictures":
                return addItemPictures(b, caller);
            default:
                return null;
        }
    }

    // ---- locations, customers and sessions

    private String getRootLocations() {
        JsonObject r = object("Locations", rows(locations));
        r.add("MaringanCategory", pick(find(categories, "CAT_ID", maringanCategory), CAT_KEYS));
        return r.toString();
    }

    /**
     * A Google or Facebook id that is already known opens a new session for its customer; an
     * e-mail already used is refused with []; otherwise a new customer is created.
     */
    private String register(JsonElement b) {
        JsonObject customer = null;
        for (String key : new String[]{"CST_GOOGLE_ID", "CST_FACEBOOK_ID"}) {
            String socialId = socialId(str(b, key));
            for (JsonObject c : customers)
                if (socialId != null && socialId.equals(socialId(text(c, key))))
                    customer = c;
        }
        if (customer == null) {
            String email = str(b, "CST_EMAIL");
            if (email != null && !email.isEmpty() && customerByEmail(email) != null)
                return "[]";
            JsonObject c = new JsonObject();
            c.addProperty("CST_ID", nextId("CST_ID"));
            for (String key : new String[]{"CST_NAME", "CST_EMAIL", "CST_PASSWORD", "CST_MOBILE", "CST_PHOTO"})
                c.addProperty(key, str(b, key));
            c.addProperty("CST_GOOGLE_ID", socialId(str(b, "CST_GOOGLE_ID")));
            c.addProperty("CST_FACEBOOK_ID", socialId(str(b, "CST_FACEBOOK_ID")));
            customer = newCustomer(c);
            customers.add(customer);
            sendVerificationCode(str(b, "CST_MOBILE"));
        }
        customer.addProperty("CST_TOKEN", str(b, "Token"));
        return array(newSession(customer)).toString();
    }

    private String login(JsonElement b) {
        String email = str(b, "CST_EMAIL");
        String password = str(b, "CST_PASSWORD");
        JsonObject c = email == null || email.isEmpty() ? null : customerByEmail(email);
        if (c == null || password == null || !password.equalsIgnoreCase(String.valueOf(text(c, "CST_PASSWORD"))))
            return "[]";
        c.addProperty("CST_TOKEN", str(b, "Token"));
        return array(newSession(c)).toString();
    }

    /** A new 4-digit code for the number, printed on the console in place of the SMS that would carry it. */
    private String sendVerificationCode(String mobile) {
        if (mobile == null)
            return "";
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        verificationCodes.put(mobile, code);
        System.out.println("Verification code for " + mobile + ": " + code);
        return "done";
    }

    /** "true" when the code is the one sent to the number, which verifies the caller's mobile; else "false". */
    private String verifyMobileNo(JsonElement b, JsonObject caller) {
        String mobile = str(b, "CST_MOBILE");
        boolean fits = mobile != null && verificationCodes.remove(mobile, str(b, "CODE"));
        if (fits && caller != null)
            caller.addProperty("CST_MOBILE_VERIFIED", 1);
        return String.valueOf(fits);
    }

    /** The body is a SON_ID; that session ends when it is one of the caller's. Always "done". */
    private String endSession(String text, JsonObject caller) {
        Long sonId = toLong(text);
        if (caller != null && sonId != null)
            sessions.removeIf(s -> id(s, "SON_ID") == sonId && id(s, "CST_ID") == id(caller, "CST_ID"));
        return "done";
    }

    private JsonObject newSession(JsonObject customer) {
        long sonId = nextId("SON_ID");
        JsonObject s = new JsonObject();
        s.addProperty("SON_ID", sonId);
        s.addProperty("CST_ID", id(customer, "CST_ID"));
        s.addProperty("SON_KEY", md5("session " + sonId + " of customer " + id(customer, "CST_ID")));
        sessions.add(s);
        customer.addProperty("CST_LAST_ACTION", now());
        // registerCompleted stores these texts as they come: "" is stored as no value, a JSON
        // null would be stored as the text "null".
        JsonObject r = pick(s, "CST_ID", "SON_ID", "SON_KEY");
        for (String key : new String[]{"CST_PHOTO", "CST_MOBILE", "CST_NAME"})
            r.addProperty(key, orEmpty(text(customer, key)));
        return r;
    }

    /** ProfileFragment shows name and e-mail as they come, and skips a null mobile or photo. */
    private JsonObject profile(JsonObject c) {
        JsonObject r = pick(c, PROFILE_KEYS);
        r.addProperty("CST_NAME", orEmpty(text(c, "CST_NAME")));
        r.addProperty("CST_EMAIL", orEmpty(text(c, "CST_EMAIL")));
        return r;
    }

    /** Saves the caller's edited profile: [] when saved, an empty body when refused. */
    private String editCustomer(JsonElement b, JsonObject caller) {
        if (caller == null)
            return "";
        String email = str(b, "CST_EMAIL");
        JsonObject owner = email == null || email.isEmpty() ? null : customerByEmail(email);
        if (owner != null && owner != caller)
            return "";
        for (String key : new String[]{"CST_NAME", "CST_EMAIL", "CST_MOBILE", "CST_PHOTO"})
            if (str(b, key) != null)
                caller.addProperty(key, str(b, key));
        for (String key : new String[]{"CST_GENDER", "CST_SEND_NEWS", "CST_SEND_OFFERS", "CST_SHOW_PHOTO"})
            if (num(b, key) != null)
                caller.addProperty(key, num(b, key));
        return "[]";
    }

    private JsonObject newCustomer(JsonObject c) {
        JsonObject r = withKeys(c, "CST_NAME", "CST_EMAIL", "CST_PASSWORD", "CST_MOBILE", "CST_PHOTO",
                "CST_GOOGLE_ID", "CST_FACEBOOK_ID", "CST_TOKEN", "CST_LAST_ACTION");
        for (String key : new String[]{"CST_SEND_NEWS", "CST_SEND_OFFERS", "CST_MOBILE_VERIFIED", "CST_GENDER"})
            if (!r.has(key))
                r.addProperty(key, 0);
        if (!r.has("CST_SHOW_PHOTO"))
            r.addProperty("CST_SHOW_PHOTO", 1);
        return r;
    }

    private JsonObject customerByEmail(String email) {
        for (JsonObject c : customers)
            if (email.equalsIgnoreCase(String.valueOf(text(c, "CST_EMAIL"))))
                return c;
        return null;
    }

    // ---- items

    /**
     * One page of visible items, newest first: {items, Count (all matches), RetrievedCount}. An
     * empty body past the end stops the app's paging; the first page always answers, so the count
     * label can show 0.
     */
    private String getItems(JsonElement b, JsonObject caller) {
        long offset = orZero(num(b, "LIST_COUNT"));
        String search = str(b, "SEARCH_TEXT");
        Long catId = num(b, "CAT_ID");
        Long locId = num(b, "LOC_ID");
        Set<Long> cats = catId == null || catId <= 0 ? null
                : ids(subtree(categories, "CAT_ID", "CAT_ID_PARENT", catId), "CAT_ID");
        Set<Long> locs = locId == null || locId <= 0 ? null
                : ids(subtree(locations, "LOC_ID", "LOC_ID_PARENT", locId), "LOC_ID");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject it : newestFirst()) {
            if (!visible(it)
                    || cats != null && !cats.contains(id(it, "CAT_ID"))
                    || locs != null && !locs.contains(id(it, "LOC_ID"))
                    || search != null && !matches(it, search))
                continue;
            found.add(it);
        }
        if (offset > 0 && offset >= found.size())
            return "";
        JsonArray page = new JsonArray();
        for (int i = (int) offset; i < found.size() && page.size() < PAGE_SIZE; i++)
            page.add(itemRow(found.get(i), caller, dbl(b, "lat"), dbl(b, "lng")));
        JsonObject r = object("items", page);
        r.addProperty("Count", found.size());
        r.addProperty("RetrievedCount", page.size());
        return r.toString();
    }

    /** The caller's items, hidden ones too, newest first. */
    private String getMyItems(JsonObject caller) {
        JsonArray r = new JsonArray();
        for (JsonObject it : newestFirst()) {
            if (caller == null || it.get("ITM_DELETED").getAsBoolean() || !owns(caller, it))
                continue;
            JsonObject row = itemRow(it, caller, null, null);
            for (String key : new String[]{"ITM_VISIBILITY", "ITM_APPROVAL_DATE", "ITM_COMMENT", "ITM_DISPLAY_PERIOD"})
                row.add(key, it.get(key));
            row.addProperty("ITM_END_DATE", addDays(text(it, "ITM_INSERTION_DATE"), id(it, "ITM_DISPLAY_PERIOD")));
            r.add(row);
        }
        return r.toString();
    }

    /** All pictures of the item, or an empty body when it has none. */
    private String getItemSmallPhoto(JsonElement b) {
        JsonObject it = item(num(b, "ITM_ID"));
        if (it == null)
            return "";
        JsonArray r = new JsonArray();
        for (JsonObject p : list(it, "pictures")) {
            JsonObject row = pick(p, "ICP_ID", "ICP_PHOTO");
            row.add("ITM_ID", it.get("ITM_ID"));
            r.add(row);
        }
        return r.size() == 0 ? "" : r.toString();
    }

    private String getAddDetails(JsonElement b, JsonObject caller) {
        JsonObject it = item(num(b, "ITM_ID"));
        if (it == null)
            return "";
        JsonObject action = caller == null ? null : action(caller, it);
        JsonObject r = new JsonObject();
        // ItemDetailsFragment reads IAC_ID with getLong before anything else: 0 when logged out.
        r.addProperty("IAC_ID", action == null ? 0 : id(action, "IAC_ID"));
        r.add("Rating", action == null ? JsonNull.INSTANCE : action.get("IAC_RATING"));
        r.add("Customer", array(pick(find(customers, "CST_ID", id(it, "CST_ID")),
                "CST_ID", "CST_NAME", "CST_MOBILE", "CST_EMAIL")));
        r.add("CatPath", rows(path(id(it, "CAT_ID")), CAT_KEYS));
        JsonArray props = new JsonArray();
        for (JsonObject p : list(it, "properties")) {
            JsonObject row = pick(find(properties, "PRT_ID", id(p, "PRT_ID")), "PRT_ID", "PRT_NAME_AR", "PRT_NAME_EN",
                    "PRT_VALUE_TYPE");
            row.add("IPP_VALUE", p.get("IPP_VALUE"));
            row.add("IPP_TITLE", p.get("IPP_TITLE"));
            row.add("PVL_ID", p.get("PVL_ID"));
            props.add(row);
        }
        r.add("Properties", props);
        return r.toString();
    }

    /** Sets the caller's rating of the item; ITM_RATE becomes the average of all ratings. */
    private String rateItem(JsonElement b, JsonObject caller) {
        JsonObject it = item(num(b, "ITM_ID"));
        Double rating = dbl(b, "Rating");
        if (caller == null || it == null || rating == null)
            return "";
        JsonObject action = action(caller, it);
        action.addProperty("IAC_RATING", rating);
        double sum = 0;
        int count = 0;
        for (JsonObject a : actions) {
            if (id(a, "ITM_ID") == id(it, "ITM_ID") && !a.get("IAC_RATING").isJsonNull()
                    && a.get("IAC_RATING").getAsDouble() > 0) {
                sum += a.get("IAC_RATING").getAsDouble();
                count++;
            }
        }
        it.add("ITM_RATE", count == 0 ? JsonNull.INSTANCE : new JsonPrimitive(Math.round(sum / count * 10) / 10.0));
        JsonObject r = pick(action, "IAC_ID", "IAC_RATING");
        r.add("ITM_RATE", it.get("ITM_RATE"));
        return r.toString();
    }

    private String addItemToFavorites(JsonElement b, JsonObject caller) {
        JsonObject it = item(num(b, "ITM_ID"));
        if (caller == null || it == null)
            return "{}";
        JsonObject fav = favorite(caller, it);
        if (fav == null) {
            fav = new JsonObject();
            fav.addProperty("FIM_ID", nextId("FIM_ID"));
            fav.addProperty("CST_ID", id(caller, "CST_ID"));
            fav.addProperty("ITM_ID", id(it, "ITM_ID"));
            favorites.add(fav);
        }
        return pick(fav, "FIM_ID").toString();
    }

    private String removeItemFromFavorites(JsonElement b, JsonObject caller) {
        Long fimId = num(b, "FIM_ID");
        if (caller != null && fimId != null)
            favorites.removeIf(f -> id(f, "FIM_ID") == fimId && id(f, "CST_ID") == id(caller, "CST_ID"));
        return "done";
    }

    private String stopItemShowing(JsonElement b, JsonObject caller) {
        JsonObject it = item(num(b, "ITM_ID"));
        Long visibility = num(b, "ITM_VISIBILITY");
        if (it != null && owns(caller, it) && visibility != null)
            it.addProperty("ITM_VISIBILITY", visibility);
        return "done";
    }

    private String deleteItem(JsonElement b, JsonObject caller) {
        JsonObject it = item(num(b, "ITM_ID"));
        if (it != null && owns(caller, it))
            it.addProperty("ITM_DELETED", true);
        return "done";
    }

    // ---- posting an item

    /** The categories the post-an-ad screen starts from (roots and their children), all locations. */
    private String getNewItemBaseCategories() {
        Set<Long> roots = new HashSet<>();
        for (JsonObject c : categories)
            if (c.get("CAT_ID_PARENT").isJsonNull())
                roots.add(id(c, "CAT_ID"));
        List<JsonObject> base = new ArrayList<>();
        for (JsonObject c : categories)
            if (c.get("CAT_ID_PARENT").isJsonNull() || roots.contains(id(c, "CAT_ID_PARENT")))
                base.add(c);
        JsonObject r = object("Categories", rows(base, CAT_LIST_KEYS));
        r.add("Locations", rows(locations));
        return r.toString();
    }

    private String getNewItemSubCategories(JsonElement b) {
        List<JsonObject> below = subtree(categories, "CAT_ID", "CAT_ID_PARENT", orZero(num(b, "CAT_ID")));
        return object("Categories", rows(below.isEmpty() ? below : below.subList(1, below.size()), CAT_LIST_KEYS)).toString();
    }

    /** The category path, the properties of the category and its parents, and their values. */
    private String getCatProperties(JsonElement b) {
        List<JsonObject> path = path(orZero(num(b, "CAT_ID")));
        Set<Long> pathIds = ids(path, "CAT_ID");
        List<JsonObject> props = new ArrayList<>();
        for (JsonObject p : properties)
            for (JsonElement cat : p.getAsJsonArray("CATS"))
                if (pathIds.contains(cat.getAsLong()) && !props.contains(p))
                    props.add(p);
        Set<Long> prtIds = ids(props, "PRT_ID");
        List<JsonObject> values = new ArrayList<>();
        for (JsonObject v : propertyValues)
            if (prtIds.contains(id(v, "PRT_ID")))
                values.add(v);
        JsonObject r = object("ParentCategories", rows(path, CAT_KEYS));
        r.add("properties", rows(props, PRT_KEYS));
        r.add("propertyValues", rows(values));
        return r.toString();
    }

    /** Saves the caller's new item: [{ITM_ID, ITM_INSERTION_DATE, ITM_DISPLAY_PERIOD}], or an empty body. */
    private String addItem(JsonElement b, JsonObject caller) {
        Long catId = num(b, "CAT_ID");
        Long locId = num(b, "LOC_ID");
        String title = str(b, "ITM_TITLE");
        if (caller == null || title == null || title.isEmpty() || catId == null || locId == null
                || find(categories, "CAT_ID", catId) == null || find(locations, "LOC_ID", locId) == null)
            return "";
        JsonObject it = new JsonObject();
        it.addProperty("ITM_ID", nextId("ITM_ID"));
        it.addProperty("CST_ID", id(caller, "CST_ID"));
        it.addProperty("CAT_ID", catId);
        it.addProperty("LOC_ID", locId);
        it.addProperty("ITM_TITLE", title);
        it.addProperty("ITM_PRICE", orZero(num(b, "ITM_PRICE")));
        for (String key : new String[]{"ITM_DESCRIPTION", "ITM_MOBILE", "ITM_SMALL_PHOTO"})
            it.addProperty(key, str(b, key));
        it.addProperty("ITM_LATITUDE", dbl(b, "ITM_LATITUDE"));
        it.addProperty("ITM_LONGITUDE", dbl(b, "ITM_LONGITUDE"));
        it.addProperty("ITM_INSERTION_DATE", now());
        it = newItem(it);
        items.add(it);
        return array(pick(it, "ITM_ID", "ITM_INSERTION_DATE", "ITM_DISPLAY_PERIOD")).toString();
    }

    /**
     * Replaces the properties of each item named in [{ITM_ID, PRT_ID, IPP_VALUE?, PVL_ID?}] (the
     * caller's items only). A value-list entry without IPP_VALUE takes the value's Arabic name.
     */
    private String editItemProperties(JsonElement b, JsonObject caller) {
        Map<JsonObject, JsonArray> replaced = new LinkedHashMap<>();
        for (JsonElement e : b.isJsonArray() ? b.getAsJsonArray() : new JsonArray()) {
            JsonObject it = item(num(e, "ITM_ID"));
            Long prtId = num(e, "PRT_ID");
            if (it == null || !owns(caller, it) || prtId == null || find(properties, "PRT_ID", prtId) == null)
                continue;
            JsonObject p = new JsonObject();
            p.addProperty("PRT_ID", prtId);
            p.addProperty("PVL_ID", num(e, "PVL_ID"));
            JsonObject value = num(e, "PVL_ID") == null ? null : find(propertyValues, "PVL_ID", num(e, "PVL_ID"));
            p.addProperty("IPP_VALUE", str(e, "IPP_VALUE") != null || value == null ? str(e, "IPP_VALUE")
                    : text(value, "PVL_NAME_AR"));
            p.addProperty("IPP_TITLE", str(e, "IPP_TITLE"));
            replaced.computeIfAbsent(it, k -> new JsonArray()).add(p);
        }
        for (Map.Entry<JsonObject, JsonArray> e : replaced.entrySet())
            e.getKey().add("properties", e.getValue());
        return "done";
    }

    /** Adds pictures [{ITM_ID, ICP_PHOTO}] to the caller's items. */
    private String addItemPictures(JsonElement b, JsonObject caller) {
        for (JsonElement e : b.isJsonArray() ? b.getAsJsonArray() : new JsonArray()) {
            JsonObject it = item(num(e, "ITM_ID"));
            String photo = str(e, "ICP_PHOTO");
            if (it == null || !owns(caller, it) || photo == null)
                continue;
            JsonObject p = new JsonObject();
            p.addProperty("ICP_ID", nextId("ICP_ID"));
            p.addProperty("ICP_PHOTO", photo);
            it.getAsJsonArray("pictures").add(p);
        }
        return "done";
    }

    /** Fills the keys every item has; seed items name their properties and pictures inline. */
    private JsonObject newItem(JsonObject it) {
        JsonObject r = withKeys(it, ITEM_KEYS);
        for (String key : new String[]{"ITM_MOBILE", "ITM_COMMENT"})
            if (!r.has(key))
                r.add(key, JsonNull.INSTANCE);
        if (!r.has("ITM_VISIBILITY"))
            r.addProperty("ITM_VISIBILITY", 0);
        if (!r.has("ITM_DISPLAY_PERIOD"))
            r.addProperty("ITM_DISPLAY_PERIOD", DISPLAY_PERIOD);
        // Nobody reviews ads here, so an ad counts as approved when it is posted.
        if (!r.has("ITM_APPROVAL_DATE"))
            r.add("ITM_APPROVAL_DATE", r.get("ITM_INSERTION_DATE"));
        r.addProperty("ITM_DELETED", false);
        for (String key : new String[]{"properties", "pictures"})
            if (!r.has(key))
                r.add(key, new JsonArray());
        for (JsonObject p : list(r, "properties")) {
            JsonObject value = p.has("PVL_ID") ? find(propertyValues, "PVL_ID", id(p, "PVL_ID")) : null;
            if (!p.has("IPP_VALUE"))
                p.add("IPP_VALUE", value == null ? JsonNull.INSTANCE : value.get("PVL_NAME_AR"));
            withKeys(p, "PVL_ID", "IPP_TITLE");
        }
        return r;
    }

    /**
     * A list row: the item with its contact, distance, location, category, owner and the caller's favourite.
     * ITM_SMALL_PHOTO is null, which has the app's row fetch the pictures with getItemSmallPhoto.
     */
    private JsonObject itemRow(JsonObject it, JsonObject caller, Double lat, Double lng) {
        JsonObject r = pick(it, ITEM_KEYS);
        r.add("ITM_SMALL_PHOTO", JsonNull.INSTANCE);
        r.add("ITM_CONTACT", it.get("ITM_MOBILE"));
        r.add("ITM_DISTANCE", JsonNull.INSTANCE);
        if (lat != null && lng != null && (lat != 0 || lng != 0)
                && !it.get("ITM_LATITUDE").isJsonNull() && !it.get("ITM_LONGITUDE").isJsonNull()) {
            double km = distance(lat, lng, it.get("ITM_LATITUDE").getAsDouble(), it.get("ITM_LONGITUDE").getAsDouble());
            r.addProperty("ITM_DISTANCE", Math.round(km * 10) / 10.0);
        }
        JsonObject loc = find(locations, "LOC_ID", id(it, "LOC_ID"));
        JsonObject cat = find(categories, "CAT_ID", id(it, "CAT_ID"));
        JsonObject owner = find(customers, "CST_ID", id(it, "CST_ID"));
        r.add("LOC_NAME_AR", loc.get("LOC_NAME_AR"));
        r.add("LOC_NAME_EN", loc.get("LOC_NAME_EN"));
        r.add("CAT_NAME_AR", cat.get("CAT_NAME_AR"));
        r.add("CAT_NAME_EN", cat.get("CAT_NAME_EN"));
        r.add("CST_NAME", owner.get("CST_NAME"));
        r.add("CST_EMAIL", owner.get("CST_EMAIL"));
        JsonObject fav = caller == null ? null : favorite(caller, it);
        r.add("FIM_ID", fav == null ? JsonNull.INSTANCE : fav.get("FIM_ID"));
        return r;
    }

    private List<JsonObject> newestFirst() {
        List<JsonObject> sorted = new ArrayList<>(items);
        sorted.sort((x, y) -> {
            int c = text(y, "ITM_INSERTION_DATE").compareTo(text(x, "ITM_INSERTION_DATE"));
            return c != 0 ? c : Long.compare(id(y, "ITM_ID"), id(x, "ITM_ID"));
        });
        return sorted;
    }

    private JsonObject item(Long itmId) {
        JsonObject it = itmId == null ? null : find(items, "ITM_ID", itmId);
        return it == null || it.get("ITM_DELETED").getAsBoolean() ? null : it;
    }

    private static boolean visible(JsonObject it) {
        return !it.get("ITM_DELETED").getAsBoolean() && id(it, "ITM_VISIBILITY") != 1;
    }

    private static boolean owns(JsonObject caller, JsonObject it) {
        return caller != null && id(caller, "CST_ID") == id(it, "CST_ID");
    }

    private static boolean matches(JsonObject it, String search) {
        String s = search.toLowerCase(Locale.ROOT);
        return String.valueOf(text(it, "ITM_TITLE")).toLowerCase(Locale.ROOT).contains(s)
                || String.valueOf(text(it, "ITM_DESCRIPTION")).toLowerCase(Locale.ROOT).contains(s);
    }

    private JsonObject favorite(JsonObject caller, JsonObject it) {
        for (JsonObject f : favorites)
            if (id(f, "CST_ID") == id(caller, "CST_ID") && id(f, "ITM_ID") == id(it, "ITM_ID"))
                return f;
        return null;
    }

    /** The caller's record for the item, made on first use. */
    private JsonObject action(JsonObject caller, JsonObject it) {
        for (JsonObject a : actions)
            if (id(a, "CST_ID") == id(caller, "CST_ID") && id(a, "ITM_ID") == id(it, "ITM_ID"))
                return a;
        JsonObject a = new JsonObject();
        a.addProperty("IAC_ID", nextId("IAC_ID"));
        a.addProperty("CST_ID", id(caller, "CST_ID"));
        a.addProperty("ITM_ID", id(it, "ITM_ID"));
        a.add("IAC_RATING", JsonNull.INSTANCE);
        actions.add(a);
        return a;
    }

    // ---- messages

    /** Stores a message from the caller to CST_TO: [{NTF_ID, CST_FROM, CST_TO, NTF_BODY, NTF_DATE}]. */
    private String sendNotification(JsonElement b, JsonObject caller) {
        Long to = num(b, "CST_TO");
        String message = str(b, "Message");
        if (caller == null || to == null || find(customers, "CST_ID", to) == null || message == null)
            return "";
        JsonObject n = new JsonObject();
        n.addProperty("NTF_ID", nextId("NTF_ID"));
        n.addProperty("CST_FROM", id(caller, "CST_ID"));
        n.addProperty("CST_TO", to);
        n.addProperty("NTF_BODY", message);
        n.addProperty("NTF_DATE", now());
        notifications.add(n);
        return array(n).toString();
    }

    /** The messages between the caller and CST_ID after LAST_ID, and that party's last action. */
    private String getChat(JsonElement b, JsonObject caller) {
        long other = orZero(num(b, "CST_ID"));
        long lastId = orZero(num(b, "LAST_ID"));
        JsonArray chats = new JsonArray();
        for (JsonObject n : notifications) {
            long from = id(n, "CST_FROM");
            long to = id(n, "CST_TO");
            if (caller != null && id(n, "NTF_ID") > lastId && (from == id(caller, "CST_ID") && to == other
                    || from == other && to == id(caller, "CST_ID")))
                chats.add(n);
        }
        JsonObject r = object("chats", chats);
        JsonObject party = find(customers, "CST_ID", other);
        // ChatFragment formats any text it gets here as a date, so "" stands for never.
        r.addProperty("lastAction", party == null ? "" : orEmpty(text(party, "CST_LAST_ACTION")));
        return r.toString();
    }

    /** One row per partner of the caller, with the last message, newest first. */
    private String getChatList(JsonElement b, JsonObject caller) {
        long lastId = orZero(num(b, "LAST_ID"));
        Map<Long, JsonObject> last = new LinkedHashMap<>();
        for (JsonObject n : notifications) {
            if (caller == null || id(n, "NTF_ID") <= lastId)
                continue;
            long me = id(caller, "CST_ID");
            if (id(n, "CST_FROM") == me)
                last.put(id(n, "CST_TO"), n);
            else if (id(n, "CST_TO") == me)
                last.put(id(n, "CST_FROM"), n);
        }
        List<Map.Entry<Long, JsonObject>> entries = new ArrayList<>(last.entrySet());
        entries.sort((x, y) -> Long.compare(id(y.getValue(), "NTF_ID"), id(x.getValue(), "NTF_ID")));
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, JsonObject> e : entries) {
            JsonObject row = new JsonObject();
            row.addProperty("CST_ID", e.getKey());
            row.add("CST_NAME", find(customers, "CST_ID", e.getKey()).get("CST_NAME"));
            for (String key : new String[]{"NTF_ID", "NTF_BODY", "NTF_DATE"})
                row.add(key, e.getValue().get(key));
            list.add(row);
        }
        return object("ChatList", list).toString();
    }

    // ---- helpers

    static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    /** A request value as text; missing and JSON null give null. */
    static String str(JsonElement body, String key) {
        if (body == null || !body.isJsonObject())
            return null;
        JsonElement e = body.getAsJsonObject().get(key);
        if (e == null || e.isJsonNull())
            return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Long num(JsonElement body, String key) {
        return toLong(str(body, key));
    }

    static Double dbl(JsonElement body, String key) {
        try {
            String s = str(body, key);
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Long toLong(String s) {
        if (s == null)
            return null;
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    static long orZero(Long l) {
        return l == null ? 0 : l;
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** A Google or Facebook id; the app sends 0 or "null" for none. */
    static String socialId(String s) {
        return s == null || s.isEmpty() || s.equals("0") ? null : s;
    }

    static long id(JsonObject row, String key) {
        return row.get(key).getAsLong();
    }

    /** A stored value as text, or null. */
    static String text(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<JsonObject> list(JsonObject row, String key) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : row.getAsJsonArray(key))
            r.add(e.getAsJsonObject());
        return r;
    }

    static JsonObject find(List<JsonObject> rows, String key, long id) {
        for (JsonObject r : rows)
            if (r.has(key) && !r.get(key).isJsonNull() && id(r, key) == id)
                return r;
        return null;
    }

    static Set<Long> ids(List<JsonObject> rows, String key) {
        Set<Long> r = new HashSet<>();
        for (JsonObject row : rows)
            r.add(id(row, key));
        return r;
    }

    static long maxId(List<JsonObject> rows, String key) {
        long max = 0;
        for (JsonObject r : rows)
            max = Math.max(max, id(r, key));
        return max;
    }

    long nextId(String key) {
        return lastIds.merge(key, 1L, Long::sum);
    }

    /** The row with this id and every row below it, each parent before its children. */
    static List<JsonObject> subtree(List<JsonObject> rows, String idKey, String parentKey, long root) {
        List<JsonObject> r = new ArrayList<>();
        JsonObject top = find(rows, idKey, root);
        if (top != null)
            addSubtree(rows, idKey, parentKey, top, r);
        return r;
    }

    private static void addSubtree(List<JsonObject> rows, String idKey, String parentKey, JsonObject row,
                                   List<JsonObject> out) {
        out.add(row);
        for (JsonObject child : rows)
            if (!child.get(parentKey).isJsonNull() && id(child, parentKey) == id(row, idKey))
                addSubtree(rows, idKey, parentKey, child, out);
    }

    /** The categories from the root down to this one. */
    List<JsonObject> path(long catId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c = find(categories, "CAT_ID", catId); c != null;
             c = c.get("CAT_ID_PARENT").isJsonNull() ? null : find(categories, "CAT_ID", id(c, "CAT_ID_PARENT")))
            r.add(c);
        Collections.reverse(r);
        return r;
    }

    /** A copy holding these keys, JSON null where the source has none. */
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject r = new JsonObject();
        for (String key : keys)
            r.add(key, src.has(key) ? src.get(key) : JsonNull.INSTANCE);
        return r;
    }

    /** Adds JSON null for each key the row lacks. */
    static JsonObject withKeys(JsonObject row, String... keys) {
        for (String key : keys)
            if (!row.has(key))
                row.add(key, JsonNull.INSTANCE);
        return row;
    }

    static JsonArray rows(List<JsonObject> rows, String... keys) {
        JsonArray r = new JsonArray();
        for (JsonObject row : rows)
            r.add(keys.length == 0 ? row : pick(row, keys));
        return r;
    }

    static JsonArray array(JsonObject row) {
        JsonArray r = new JsonArray();
        r.add(row);
        return r;
    }

    static JsonObject object(String key, JsonElement value) {
        JsonObject r = new JsonObject();
        r.add(key, value);
        return r;
    }

    /** Great-circle distance in km (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    static String now() {
        return dateFormat().format(new Date());
    }

    static String addDays(String date, long days) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(dateFormat().parse(date));
            c.add(Calendar.DAY_OF_MONTH, (int) days);
            return dateFormat().format(c.getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
