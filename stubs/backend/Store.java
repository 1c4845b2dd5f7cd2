// Stand-in for the app's backend: its in-memory store (accounts, venues, deals, orders, loyalties, cards).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The calls Backend makes are synchronized: MockWebServer serves each connection on its own thread. */
final class Store {

    /** An error reply: the HTTP status and a UFOErrorCode code (0 for none). */
    static final class ApiError extends RuntimeException {
        final int status, code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** Where the store reports changes: a WebSocket message to a user (null = everyone), a new sign-in. */
    interface Listener {
        void send(String userId, JSONObject message);

        void signedIn(String userId, String token);
    }

    // The UFOErrorCode values this store answers with.
    static final int NF_MERCHANT = 40001, NF_ITEM = 40002, NF_ORDER = 40003, NF_CATEGORY = 40004, NF_ORDER_ITEM = 40005,
            NF_MODIFIER = 40006, NF_GROUP = 40008, NF_LINE_ITEM = 40010, NF_USER = 40013, NF_TRANSACTION = 40014,
            SOLD_OUT = 40020, INVALID_REWARD = 40022, MINI_SPEND = 40023, NF_EMAIL = 40030, DUP_EMAIL = 40031,
            WRONG_PASSWORD = 40032, AUTH = 40033, NOT_YOUR_ORDER = 40034, NO_FB_ID = 40035, NO_EMAIL = 40036,
            CARD_ERROR = 40040, INVALID_CARD = 40048, BAD_STATUS = 40050, CLAIM_FAIL = 40053, CARD_EXPIRED = 40054,
            DEAL_PARAMS = 40055, FORBID = 40060, INVALID_TOKEN = 40070, INVALID_EXPIRY = 40071, CAPTURE_LIMIT = 40052,
            FORCE_UPGRADE = 40099;
    /** A card on file covers an order up to this total (cents); a larger order is created frozen and must be paid with a chosen card. */
    static final long CARD_CAPTURE_LIMIT = 10000;

    static final String DEMO_TOKEN = "demo-user";
    private static final String[] KINDS = {"categories", "items", "modifier_groups", "modifiers", "timewindows", "beacons", "scripts", "deals"};

    static final class User {
        final String id;
        final JSONObject info = new JSONObject();
        final List<JSONObject> cards = new ArrayList<>();
        final Set<String> favMerchants = new LinkedHashSet<>(), favItems = new LinkedHashSet<>(), favDeals = new LinkedHashSet<>();
        String password = "", token = "";

        User(String id) {
            this.id = id;
        }
    }

    private static final class Order {
        final String userId;
        final String card;
        final JSONObject json;

        Order(String userId, String card, JSONObject json) {
            this.userId = userId;
            this.card = card;
            this.json = json;
        }
    }

    private final JSONObject config;
    private final Map<String, JSONObject> merchants = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> things = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> claims = new LinkedHashMap<>(), loyalties = new LinkedHashMap<>(), transactions = new HashMap<>();
    private final Map<String, Integer> checkNumbers = new HashMap<>();
    private int seq;
    private Listener listener;

    /** Reads seed.json from the class path (backend/seed.json), -Dbackend.seed, or stubs/backend/seed.json. */
    static Store load() throws Exception {
        String text;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in != null) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } else {
                File file = new File(System.getProperty("backend.seed", "stubs/backend/seed.json"));
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        }
        return new Store((JSONObject) new JSONTokener(text).nextValue());
    }

    Store(JSONObject seed) throws JSONException {
        config = seed.getJSONObject("config");
        JSONArray lines = config.optJSONArray("script");
        if (lines != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lines.length(); i++) sb.append(lines.getString(i)).append('\n');
            config.put("script", sb.toString());
        }
        for (String kind : KINDS) things.put(kind, new LinkedHashMap<>());
        JSONArray ms = seed.getJSONArray("merchants");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.getJSONObject(i);
            String mid = m.getString("id");
            for (String kind : KINDS) {
                JSONArray arr = (JSONArray) m.remove(kind);
                for (int j = 0; arr != null && j < arr.length(); j++) {
                    JSONObject o = stamp(arr.getJSONObject(j)).put("merchant_id", mid);
                    if (kind.equals("items") || kind.equals("modifiers")) {
                        o.put("stock", o.optLong("stock", -1)).put("status", o.optInt("status", 1)).put("hidden", o.optInt("hidden"));
                        o.put("price_currency", m.optString("currency_code"));
                    }
                    if (kind.equals("items")) {   // food or beverage as its first category; service type 0 = as the category
                        JSONObject cat = things.get("categories").get(o.getJSONArray("category_ids").optString(0));
                        o.put("service_type", o.optInt("service_type", 0)).put("category_ufo", o.optString("category_ufo", cat != null ? cat.optString("category_ufo") : "food"));
                    }
                    if (kind.equals("deals")) o.put("claim_count", 0).put("favorite_count", 0);
                    things.get(kind).put(o.getString("id"), o);
                }
            }
            merchants.put(mid, stamp(m));
        }
        JSONArray us = seed.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject u = us.getJSONObject(i);
            User user = newUser(u.getString("id"), u);
            user.password = u.optString("password");
        }
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------- helpers

    /** -Dbackend.now=<epoch millis> starts the server's clock (the app takes its time from the Date header) at that moment. */
    private static final long CLOCK_SHIFT = Long.getLong("backend.now", System.currentTimeMillis()) - System.currentTimeMillis();

    static long now() {
        return System.currentTimeMillis() + CLOCK_SHIFT;
    }

    private String nextId(String prefix) {
        return prefix + "-" + (++seq);   // seed ids have no hyphen there, so these never clash
    }

    private static JSONObject stamp(JSONObject o) throws JSONException {
        if (!o.has("created_time")) o.put("created_time", now());
        return o.put("updated_time", now());
    }

    static ApiError fail(int code, String message) {
        return new ApiError(400, code, message);
    }

    private static ApiError notFound(String what) {
        return new ApiError(404, 0, what + " not found");
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private void notify(String userId, String type, String id, String merchantId, String orderId) {
        if (listener == null) return;
        try {
            JSONObject msg = new JSONObject().put("t", type).put("ut", "update").put("id", id);
            if (merchantId != null) msg.put("merchant_id", merchantId);
            if (orderId != null) msg.put("order_id", orderId);
            listener.send(userId, msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject merchant(String mid) {
        JSONObject m = merchants.get(mid);
        if (m == null) throw fail(NF_MERCHANT, "No restaurant " + mid);
        return m;
    }

    /** One of a merchant's things; code 0 gives a plain 404. */
    private JSONObject find(String kind, String mid, String id, int code) {
        merchant(mid);
        JSONObject o = things.get(kind).get(id);
        if (o == null || !mid.equals(o.optString("merchant_id"))) {
            if (code == 0) throw notFound(kind + " " + id);
            throw fail(code, "No " + kind + " " + id + " at " + mid);
        }
        return o;
    }

    private List<JSONObject> all(String kind, String mid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : things.get(kind).values()) if (mid.equals(o.optString("merchant_id"))) list.add(o);
        return list;
    }

    private static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) a.put(o);
        return a;
    }

    private static List<JSONObject> page(List<JSONObject> list, int offset, int limit) {
        if (limit <= 0) return list;
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + limit));
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- accounts

    private User newUser(String id, JSONObject from) throws JSONException {
        User u = new User(id);
        for (String k : new String[]{"name", "email", "phone", "photo", "facebook_id", "device_token"}) u.info.put(k, from.optString(k));
        u.info.put("allergies", from.optJSONArray("allergies") != null ? from.optJSONArray("allergies") : new JSONArray());
        u.info.put("role", from.optString("role", "user"));
        stamp(u.info);
        users.put(id, u);
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.info.optString("email").equalsIgnoreCase(email)) return u;
        return null;
    }

    /** The account as Account.update reads it; the token only for the caller who signs in. */
    private JSONObject account(User u, boolean withToken) throws JSONException {
        JSONObject o = copy(u.info).put("id", u.id).put("cards", array(u.cards));
        long loyalty = 0;
        for (JSONObject l : loyalties.values()) if (u.id.equals(l.optString("user_id"))) loyalty += l.optLong("reward") - l.optLong("pending_used_reward");
        o.put("loyalty", loyalty);
        if (withToken) o.put("token", u.token);
        return o;
    }

    private JSONObject signedIn(User u) throws JSONException {
        tokens.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u.id);
        if (listener != null) listener.signedIn(u.id, u.token);
        return account(u, true);
    }

    /** The caller of a token: null for the anonymous demo-user, 400 EInvalidToken for an unknown or replaced one. */
    synchronized User auth(String token) {
        if (DEMO_TOKEN.equals(token)) return null;
        User u = token != null ? users.get(tokens.get(token)) : null;
        if (u == null) throw fail(INVALID_TOKEN, "The session has expired, please sign in again");
        return u;
    }

    /** The caller of a token, or null for the demo-user and for an unknown or replaced one, which browse as no token does. */
    synchronized User caller(String token) {
        return users.get(tokens.get(token));
    }

    synchronized User userById(String id) {
        return users.get(id);
    }

    synchronized String currentToken(String userId) {
        User u = users.get(userId);
        return u != null ? u.token : "";
    }

    /** A users/{uid}/... call: the token must be that user's. */
    synchronized User owner(String token, String uid) {
        User u = auth(token);
        if (u == null) throw fail(INVALID_TOKEN, "Please sign in");
        if (!u.id.equals(uid)) throw fail(FORBID, "Not your account");
        return u;
    }

    synchronized JSONObject signIn(JSONObject body) throws JSONException {
        String email = body.optString("email");
        if (email.isEmpty()) throw fail(NO_EMAIL, "An e-mail address is needed");
        User u = byEmail(email);
        if (u == null) throw fail(NF_EMAIL, "No account for " + email);
        if (u.password.isEmpty() || !u.password.equals(body.optString("password"))) throw fail(WRONG_PASSWORD, "Wrong password");
        bindCards(u, body.optJSONArray("cards"));
        return signedIn(u);
    }

    synchronized JSONObject facebookSignIn(JSONObject body) throws JSONException {
        String fb = body.optString("facebook_id"), email = body.optString("email");
        if (fb.isEmpty()) throw fail(NO_FB_ID, "No Facebook id");
        User u = null;
        for (User x : users.values()) if (fb.equals(x.info.optString("facebook_id"))) u = x;
        if (u == null && !email.isEmpty()) u = byEmail(email);
        if (u == null) {
            if (email.isEmpty()) throw fail(NO_EMAIL, "Facebook gave no e-mail address");
            u = newUser(nextId("u"), body);
        }
        u.info.put("facebook_id", fb);
        for (String k : new String[]{"name", "photo"}) if (u.info.optString(k).isEmpty()) u.info.put(k, body.optString(k));
        bindCards(u, body.optJSONArray("cards"));
        return signedIn(u);
    }

    synchronized JSONObject signUp(JSONObject body) throws JSONException {
        String email = body.optString("email");
        if (email.isEmpty()) throw fail(NO_EMAIL, "An e-mail address is needed");
        if (byEmail(email) != null) throw fail(DUP_EMAIL, email + " is already registered");
        if (body.optString("password").isEmpty() && body.optString("facebook_id").isEmpty()) throw fail(WRONG_PASSWORD, "A password is needed");
        User u = newUser(nextId("u"), body);
        u.password = body.optString("password");
        return signedIn(u);
    }

    synchronized JSONObject checkEmail(String email) throws JSONException {
        User u = byEmail(email);
        if (u == null) throw fail(NF_USER, "No account for " + email);
        return account(u, false);
    }

    synchronized JSONObject forgotPassword(String email) throws JSONException {
        User u = byEmail(email);
        if (u == null) throw fail(NF_EMAIL, "No account for " + email);
        u.password = UUID.randomUUID().toString().substring(0, 8);   // the old one stops working
        System.out.println("backend: mail to " + email + ": your new password is " + u.password);
        return new JSONObject();
    }

    synchronized JSONObject updateProfile(User u, JSONObject body) throws JSONException {
        String email = body.optString("email");
        if (!email.isEmpty() && byEmail(email) != null && byEmail(email) != u) throw fail(DUP_EMAIL, email + " is already registered");
        for (String k : new String[]{"name", "phone", "email", "photo", "device_token"}) if (body.has(k)) u.info.put(k, body.optString(k));
        if (body.optJSONArray("allergies") != null) u.info.put("allergies", body.optJSONArray("allergies"));
        stamp(u.info);
        return account(u, true);
    }

    synchronized JSONObject changePassword(User u, JSONObject body) throws JSONException {
        if (!u.password.equals(body.optString("oldpassword"))) throw fail(WRONG_PASSWORD, "The old password is wrong");
        if (body.optString("password").isEmpty()) throw fail(WRONG_PASSWORD, "The new password is empty");
        u.password = body.optString("password");
        return account(u, true);
    }

    // ---------------------------------------------------------------- cards

    synchronized JSONObject bindCard(User u, JSONObject body) throws JSONException {
        String num = body.optString("card_num").replaceAll("[ -]", ""), exp = body.optString("exp_date");
        int sum = 0;
        for (int i = 0; i < num.length(); i++) {
            int d = num.charAt(num.length() - 1 - i) - '0';
            if (d < 0 || d > 9) throw fail(INVALID_CARD, "The card number is not valid");
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (num.length() < 12 || num.length() > 19 || sum % 10 != 0) throw fail(INVALID_CARD, "The card number is not valid");
        if (!exp.matches("(0[1-9]|1[0-2])\\d\\d")) throw fail(INVALID_EXPIRY, "The expiry date is not valid");
        if (expired(exp)) throw fail(CARD_EXPIRED, "The card has expired");
        String brand = num.startsWith("4") ? "Visa" : num.matches("5[1-5].*|2[2-7].*") ? "MasterCard"
                : num.matches("3[47].*") ? "American Express" : num.startsWith("6") ? "Discover" : "Unknown";
        String last4 = num.substring(num.length() - 4);
        u.cards.removeIf(c -> c.optString("card_last4").equals(last4) && c.optString("card_type").equals(brand));
        u.cards.add(new JSONObject().put("payment_type", body.optString("payment_type", "payment_stripe"))
                .put("card_last4", last4).put("card_type", brand).put("exp_date", exp));
        return account(u, true);
    }

    /** The cards a sign-in sends from the phone (Account.toLoginJson): each is bound as bind_card binds it; one it refuses is left out. */
    private void bindCards(User u, JSONArray cards) throws JSONException {
        for (int i = 0; cards != null && i < cards.length(); i++) {
            try {
                bindCard(u, cards.getJSONObject(i));
            } catch (ApiError e) {
                System.out.println("backend: a card sent with the sign-in is not bound: " + e.getMessage());
            }
        }
    }

    synchronized JSONObject unbindCard(User u, JSONObject body) throws JSONException {
        String last4 = body.optString("card_last4");
        if (!u.cards.removeIf(c -> c.optString("card_last4").equals(last4))) throw fail(CARD_ERROR, "No card ending in " + last4);
        return account(u, true);
    }

    private static boolean expired(String mmyy) {
        ZonedDateTime t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now()), ZoneId.systemDefault());
        int month = Integer.parseInt(mmyy.substring(0, 2)), year = 2000 + Integer.parseInt(mmyy.substring(2));
        return year < t.getYear() || (year == t.getYear() && month < t.getMonthValue());
    }

    /** The card an order or payment names: a bound card's last four digits, or an Android Pay token with "bbbb". */
    private String card(User u, JSONObject body) {
        String last4 = body.optString("card_last4");
        if (last4.isEmpty()) return null;
        if (last4.equals("bbbb") && !body.optString("api_token").isEmpty()) return last4;
        for (JSONObject c : u.cards) {
            if (c.optString("card_last4").equals(last4)) {
                if (expired(c.optString("exp_date", "1299"))) throw fail(CARD_EXPIRED, "The card ending in " + last4 + " has expired");
                return last4;
            }
        }
        throw fail(CARD_ERROR, "No card ending in " + last4);
    }

    // ---------------------------------------------------------------- venues

    synchronized JSONObject config() throws JSONException {
        return copy(config);
    }

    private JSONObject merchantOut(JSONObject m, User u) throws JSONException {
        JSONObject o = copy(m);
        JSONArray deals = new JSONArray();
        for (JSONObject d : all("deals", m.getString("id"))) deals.put(dealOut(d, u));
        return o.put("deals", deals);
    }

    /** Nearest first when a location is given; keyword filters name and display name. */
    synchronized JSONArray merchants(String lat, String lng, String keyword, int offset, int limit, User u) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : merchants.values()) {
            if (keyword == null || m.optString("name").toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US))
                    || m.optString("display_name").toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US))) list.add(m);
        }
        if (lat != null && lng != null) {
            double la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
            list.sort(Comparator.comparingDouble(m -> km(la, ln, m.optDouble("lat"), m.optDouble("lng"))));
        }
        JSONArray out = new JSONArray();
        for (JSONObject m : page(list, offset, limit)) out.put(merchantOut(m, u));
        return out;
    }

    synchronized JSONObject merchant(String mid, User u) throws JSONException {
        return merchantOut(merchant(mid), u);
    }

    /** A category lists its items (item_sids), a modifier group its modifiers; deals get per-user useable. */
    private JSONObject out(String kind, JSONObject o, User u) throws JSONException {
        String mid = o.getString("merchant_id"), id = o.getString("id");
        if (kind.equals("deals")) return dealOut(o, u);
        JSONObject c = copy(o);
        if (kind.equals("categories")) {
            JSONArray sids = new JSONArray();
            for (JSONObject i : all("items", mid)) if (i.optJSONArray("category_ids").toString().contains('"' + id + '"')) sids.put(i.getString("id"));
            c.put("item_sids", sids);
        } else if (kind.equals("modifier_groups")) {
            JSONArray ids = new JSONArray();
            for (JSONObject mo : all("modifiers", mid)) if (id.equals(mo.optString("modifier_group_id"))) ids.put(mo.getString("id"));
            c.put("modifier_ids", ids).put("modifier_sids", ids);
        }
        return c;
    }

    synchronized JSONArray list(String kind, String mid, User u) throws JSONException {
        merchant(mid);
        JSONArray a = new JSONArray();
        for (JSONObject o : all(kind, mid)) a.put(out(kind, o, u));
        return a;
    }

    synchronized JSONObject one(String kind, String mid, String id, int code, User u) throws JSONException {
        return out(kind, find(kind, mid, id, code), u);
    }

    /** A menu item of any venue (favourites name items by id alone). */
    private JSONObject anyItem(String id) {
        JSONObject o = things.get("items").get(id);
        if (o == null) throw fail(NF_ITEM, "No item " + id);
        return o;
    }

    // ---------------------------------------------------------------- favourites

    synchronized JSONArray favorites(User u, String kind) throws JSONException {
        JSONArray a = new JSONArray();
        if (kind.equals("merchants")) for (String id : u.favMerchants) a.put(merchantOut(merchant(id), u));
        if (kind.equals("items")) for (String id : u.favItems) a.put(copy(anyItem(id)));
        if (kind.equals("deals")) for (String id : u.favDeals) a.put(dealOut(things.get("deals").get(id), u));
        return a;
    }

    synchronized JSONObject favorite(User u, String kind, String id, boolean add) throws JSONException {
        if (kind.equals("merchants")) {
            merchant(id);
            if (add) u.favMerchants.add(id); else u.favMerchants.remove(id);
        } else if (kind.equals("items")) {
            anyItem(id);
            if (add) u.favItems.add(id); else u.favItems.remove(id);
        } else {
            JSONObject d = things.get("deals").get(id);
            if (d == null) throw fail(DEAL_PARAMS, "No deal " + id);
            if (add ? u.favDeals.add(id) : u.favDeals.remove(id)) d.put("favorite_count", d.optInt("favorite_count") + (add ? 1 : -1));
        }
        return new JSONObject();
    }

    // ---------------------------------------------------------------- deals

    private List<JSONObject> claimsOf(User u, String dealId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : claims.values()) {
            if (c.optString("user_id").equals(u.id) && (dealId == null || c.optString("deal_id").equals(dealId))) list.add(c);
        }
        return list;
    }

    /** Why the user may not claim the deal now, or null. */
    private String claimProblem(JSONObject d, User u) {
        long end = d.optLong("end_time");
        if (d.optLong("start_time") > now()) return "The deal has not started yet";
        if (end > 0 && end < now()) return "The deal has ended";
        if (d.optInt("max_count") > 0 && d.optInt("claim_count") >= d.optInt("max_count")) return "All of these deals have been claimed";
        if (u != null && d.optInt("max_count_per_user") > 0 && claimsOf(u, d.optString("id")).size() >= d.optInt("max_count_per_user"))
            return "You have claimed this deal as often as it allows";
        return null;
    }

    private JSONObject unusedClaim(User u, String dealId) {
        JSONObject claim = null;
        for (JSONObject c : u != null ? claimsOf(u, dealId) : new ArrayList<JSONObject>()) if (c.optLong("value") == 0 && !c.has("order_id")) claim = c;
        return claim;
    }

    /** useable: the user holds an unused voucher for the deal, or may claim one now (orders claim it on the way). */
    private JSONObject dealOut(JSONObject d, User u) throws JSONException {
        long end = d.optLong("end_time");
        boolean live = d.optLong("start_time") <= now() && (end == 0 || end >= now());
        return copy(d).put("useable", live && (unusedClaim(u, d.optString("id")) != null || claimProblem(d, u) == null) ? 1 : 0);
    }

    synchronized JSONObject deal(String mid, String did, User u) throws JSONException {
        return dealOut(find("deals", mid, did, DEAL_PARAMS), u);
    }

    synchronized JSONObject claimDeal(String mid, String did, User u) throws JSONException {
        if (u == null) throw fail(INVALID_TOKEN, "Please sign in to claim a deal");
        return claimOut(claim(find("deals", mid, did, DEAL_PARAMS), u), u);
    }

    private JSONObject claim(JSONObject d, User u) throws JSONException {
        String problem = claimProblem(d, u);
        if (problem != null) throw fail(CLAIM_FAIL, problem);
        stamp(d.put("claim_count", d.optInt("claim_count") + 1));
        JSONObject c = stamp(new JSONObject().put("id", nextId("cd")).put("deal_id", d.getString("id")).put("user_id", u.id)
                .put("merchant_id", d.getString("merchant_id")).put("value", 0));
        claims.put(c.getString("id"), c);
        notify(null, "de", d.getString("id"), d.getString("merchant_id"), null);
        return c;
    }

    private JSONObject claimOut(JSONObject c, User u) throws JSONException {
        return copy(c).put("deal", dealOut(things.get("deals").get(c.getString("deal_id")), u));
    }

    synchronized JSONArray claims(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject c : claimsOf(u, null)) a.put(claimOut(c, u));
        return a;
    }

    /** The deals host's search: within radius km of the point (0 = anywhere), matching keywords. */
    synchronized JSONArray searchDeals(String lat, String lng, String radius, String keywords, int pageNo, int pageSize, User u) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        double r = radius == null ? 0 : Double.parseDouble(radius);
        String kw = keywords == null ? "" : keywords.toLowerCase(Locale.US).trim();
        for (JSONObject d : things.get("deals").values()) {
            JSONObject m = merchants.get(d.optString("merchant_id"));
            if (r > 0 && lat != null && lng != null && km(Double.parseDouble(lat), Double.parseDouble(lng), m.optDouble("lat"), m.optDouble("lng")) > r) continue;
            String text = (d.optString("title") + " " + d.optString("description") + " " + m.optString("name")).toLowerCase(Locale.US);
            if (kw.isEmpty() || text.contains(kw)) list.add(d);
        }
        JSONArray a = new JSONArray();
        for (JSONObject d : page(list, (Math.max(pageNo, 1) - 1) * pageSize, pageSize)) a.put(dealOut(d, u));
        return a;
    }

    // ---------------------------------------------------------------- loyalties

    private JSONObject loyalty(User u, String mid) throws JSONException {
        String id = "ly-" + u.id + "-" + mid;
        JSONObject l = loyalties.get(id);
        if (l == null) {
            l = stamp(new JSONObject().put("id", id).put("merchant_id", mid).put("user_id", u.id).put("spend", 0)
                    .put("pending_used_reward", 0).put("reward", 0).put("loyalty_amount", 0).put("flag", 1)
                    .put("start_time", now()).put("expire_time", 0));
            loyalties.put(id, l);
        }
        return l;
    }

    synchronized JSONArray loyalties(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject l : loyalties.values()) if (u.id.equals(l.optString("user_id"))) a.put(copy(l));
        return a;
    }

    synchronized JSONObject userLoyalty(User u, String id) throws JSONException {
        JSONObject l = loyalties.get(id);
        if (l == null || !u.id.equals(l.optString("user_id"))) throw notFound("Loyalty " + id);
        return copy(l);
    }

    synchronized JSONObject transaction(User u, String id) throws JSONException {
        JSONObject t = transactions.get(id);
        if (t == null || !u.id.equals(t.optString("user_id"))) throw fail(NF_TRANSACTION, "No transaction " + id);
        return copy(t);
    }

    // ---------------------------------------------------------------- orders

    /** The item's price now: a time window's script price while the venue's clock is inside that window. */
    private long priceNow(JSONObject m, JSONObject item) throws JSONException {
        JSONArray script = item.optJSONArray("script");
        ZonedDateTime t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now()), ZoneId.of(m.optString("timezone", "UTC")));
        int day = t.getDayOfWeek().getValue() % 7, minute = t.getHour() * 60 + t.getMinute();
        for (int i = 0; script != null && i < script.length(); i++) {
            JSONObject entry = script.getJSONObject(i);
            for (Iterator<String> it = entry.keys(); it.hasNext(); ) {
                String twid = it.next();
                JSONObject tw = things.get("timewindows").get(twid);
                JSONArray span = tw != null && tw.optJSONArray("value") != null ? tw.getJSONArray("value").optJSONArray(day) : null;
                JSONArray price = entry.getJSONObject(twid).optJSONArray("price");
                for (int j = 0; span != null && price != null && j + 1 < span.length(); j += 2) {
                    if (minute >= span.getInt(j) && minute < span.getInt(j + 1)) return price.getLong(0);
                }
            }
        }
        return item.getLong("price");
    }

    /** Service charge as the app works it out: by the venue's service type, the charge type and the package. */
    private static boolean charged(JSONObject m, String packageType) {
        String type = m.optString("service_charge_type", "both");
        switch (m.optString("service_type")) {
            case "quick_service":
            case "hybrid_quick_service":
                return !type.equals("eat_in");
            case "table_service":
                return !type.equals("take_away");
            case "hybrid_service":
                return packageType.equals("eat_in") ? !type.equals("take_away") : !type.equals("eat_in");
            default:
                return false;
        }
    }

    /** An error the next order gets instead of being created (0 = none), as a POS or payment gateway would answer. */
    private int failNextOrder;

    synchronized void failNextOrder(int code) {
        failNextOrder = code;
    }

    /** Gives a user n orders of one item already paid, as a history of earlier visits. */
    synchronized void addPaidOrders(String email, String mid, String itemId, int n) throws JSONException {
        for (int i = 0; i < n; i++) {
            JSONObject o = createOrder(byEmail(email), mid, new JSONObject().put("package_type", "take_away")
                    .put("items", new JSONArray().put(new JSONObject().put("item_id", itemId).put("quantity", 1))));
            stamp(orders.get(o.getString("id")).json.put("status", "paid").put("paid_amount", o.optLong("total")));
        }
    }

    /** Builds an order from the app's POST body: lines priced from the menu, deals, loyalty reward, card. */
    synchronized JSONObject createOrder(User u, String mid, JSONObject body) throws JSONException {
        if (u == null) throw fail(INVALID_TOKEN, "Please sign in to order");
        if (failNextOrder != 0) {
            int code = failNextOrder;
            failNextOrder = 0;
            throw fail(code, "The order was not taken (" + code + ")");
        }
        JSONObject m = merchant(mid);
        JSONArray lines = body.optJSONArray("items");
        if (lines == null || lines.length() == 0) throw fail(NF_LINE_ITEM, "The order has no items");
        String oid = nextId("o"), currency = m.optString("currency_code");
        JSONArray items = new JSONArray();
        Map<JSONObject, Integer> used = new LinkedHashMap<>();
        long sub = 0;
        double tax = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i), menu = find("items", mid, line.optString("item_id"), NF_ITEM);
            int qty = Math.max(1, line.optInt("quantity", 1));
            used.merge(menu, qty, Integer::sum);
            long unit = priceNow(m, menu), mods = 0, rate = rateOf(menu, m);
            JSONArray chosen = line.optJSONArray("modifiers") != null ? line.optJSONArray("modifiers") : new JSONArray();
            for (int j = 0; j < chosen.length(); j++) {
                JSONObject mo = find("modifiers", mid, chosen.getJSONObject(j).optString("id"), NF_MODIFIER);
                used.merge(mo, qty, Integer::sum);
                mods += mo.optLong("price");
            }
            JSONArray cats = new JSONArray(), catIds = menu.optJSONArray("category_ids");
            for (int j = 0; catIds != null && j < catIds.length(); j++) {
                JSONObject c = things.get("categories").get(catIds.getString(j));
                if (c != null) cats.put(new JSONObject().put("name", c.optString("name")).put("alcohol", c.optInt("alcohol")));
            }
            for (int q = 0; q < qty; q++) {   // one order item per unit, as a POS check lists them
                String lid = nextId("li");
                JSONArray mods2 = new JSONArray();
                for (int j = 0; j < chosen.length(); j++) {
                    JSONObject mo = things.get("modifiers").get(chosen.getJSONObject(j).optString("id"));
                    mods2.put(stamp(new JSONObject().put("id", nextId("md")).put("name", mo.optString("name")).put("amount", mo.optLong("price"))
                            .put("lineitem_id", lid).put("modifier_id", mo.getString("id")).put("merchant_id", mid)));
                }
                items.put(stamp(new JSONObject().put("id", lid).put("name", menu.optString("name")).put("merchant_id", mid).put("order_id", oid)
                        .put("item_id", menu.getString("id")).put("item_name", menu.optString("name")).put("item_price", unit)
                        .put("item_price_currency", currency).put("discount", 0).put("quantity", 1).put("printed", 1).put("refunded", 0)
                        .put("categories", cats).put("modifications", mods2).put("labels", new JSONArray()).put("check_index", 0)));
                sub += unit + mods;
                tax += (unit + mods) * rate / 1e7;
            }
        }
        for (Map.Entry<JSONObject, Integer> e : used.entrySet()) {
            long stock = e.getKey().optLong("stock", -1);
            if (stock == 0 || (stock > 0 && stock < e.getValue())) throw fail(SOLD_OUT, e.getKey().optString("name") + " is sold out");
        }
        // Deals: each must be an unused voucher of this user, and the order must reach its minimum spend.
        long dealValue = 0;
        JSONArray dealIds = new JSONArray(), dealsOut = new JSONArray(), wanted = body.optJSONArray("deals");
        List<Object[]> spend = new ArrayList<>();
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            String did = wanted.getJSONObject(i).optString("id");
            JSONObject d = find("deals", mid, did, DEAL_PARAMS), claim = unusedClaim(u, did);
            if (claim == null && claimProblem(d, u) != null) throw fail(DEAL_PARAMS, claimProblem(d, u));
            if (sub < d.optLong("mini_spend")) throw fail(MINI_SPEND, "The deal needs a spend of at least " + d.optLong("mini_spend"));
            JSONObject v = d.optJSONObject("value") != null ? d.optJSONObject("value") : new JSONObject();
            long saved = 0, max = v.optLong("max_amount");
            if (v.optInt("type") == 1) saved = Math.min(max, sub);
            if (v.optInt("type") == 2) saved = max > 0 ? Math.min(max, sub * v.optLong("percentage") / 100) : sub * v.optLong("percentage") / 100;
            dealValue += saved;
            JSONArray rewards = v.optJSONObject("reward") != null ? v.getJSONObject("reward").optJSONArray("items") : null;
            for (int r = 0; v.optInt("type") == 4 && rewards != null && r < rewards.length(); r++) {
                JSONObject free = null;   // the free item is a line of the order: its discount is the line's price
                for (int k = 0; k < items.length() && free == null; k++) {
                    JSONObject it = items.getJSONObject(k);
                    if (it.optString("item_id").equals(rewards.getJSONObject(r).optString("item_id")) && it.optLong("discount") == 0) free = it;
                }
                if (free == null) throw fail(DEAL_PARAMS, "The order lacks the deal's free item");
                long price = free.optLong("item_price");
                JSONArray mods = free.getJSONArray("modifications");
                for (int k = 0; k < mods.length(); k++) price += mods.getJSONObject(k).optLong("amount");
                free.put("discount", price);
                saved += price;
                tax -= price * rateOf(anyItem(free.getString("item_id")), m) / 1e7;
            }
            sub -= v.optInt("type") == 4 ? saved : 0;
            spend.add(new Object[]{claim, saved, d});
            dealIds.put(did);
        }
        long reward = body.optLong("reward");
        JSONObject loyalty = null;
        if (reward > 0) {
            loyalty = loyalty(u, mid);
            if (reward > loyalty.optLong("reward") - loyalty.optLong("pending_used_reward")) throw fail(INVALID_REWARD, "Not enough loyalty reward");
        }
        String card = card(u, body);
        for (Order f : orders.values()) {
            if (f.userId.equals(u.id) && f.json.optInt("frozen") == 1) throw fail(CAPTURE_LIMIT, "Pay the frozen order first");
        }
        // All checks passed: change the store.
        for (Map.Entry<JSONObject, Integer> e : used.entrySet()) {
            JSONObject thing = e.getKey();
            if (thing.optLong("stock", -1) > 0) {
                stamp(thing.put("stock", thing.optLong("stock") - e.getValue()));
                notify(null, thing.has("modifier_group_id") ? "mo" : "i", thing.getString("id"), mid, null);
            }
        }
        for (Object[] s : spend) {
            JSONObject claim = s[0] != null ? (JSONObject) s[0] : claim((JSONObject) s[2], u);   // a deal used unclaimed is claimed now
            stamp(claim.put("value", s[1]).put("order_id", oid));
            notify(u.id, "ud", claim.getString("id"), mid, oid);
            dealsOut.put(claimOut(claim, u));
        }
        if (loyalty != null) {
            stamp(loyalty.put("pending_used_reward", loyalty.optLong("pending_used_reward") + reward));
            notify(u.id, "ul", loyalty.getString("id"), mid, null);
        }
        int check = checkNumbers.merge(mid, 1, Integer::sum);
        String pkg = body.optString("package_type", "eat_in");
        long sc = charged(m, pkg) ? Math.round(1d * sub * m.optLong("service_charge_percentage") / 1000000) : 0;
        long tipPct = Math.max(0, body.optLong("tip_percentage")), tip = Math.round(1d * sub * tipPct / 1000000);
        JSONObject o = stamp(new JSONObject().put("id", oid).put("name", "Check #" + check).put("merchant_id", mid)
                .put("merchant_name", m.optString("name")).put("title", m.optString("name")).put("currency", currency)
                .put("check_number", check).put("order_number", orders.size() + 1).put("status", "open").put("package_type", pkg)
                .put("service_type", m.optString("service_type")).put("table_id", body.optString("table_id")).put("note", body.optString("note"))
                .put("pick_up_time", body.optLong("pick_up_time")).put("items", items).put("sub_total", sub).put("tax_total", Math.round(tax))
                .put("service_charge", sc).put("service_charge_name", m.optString("service_charge_name")).put("tip_percentage", tipPct)
                .put("tip_amount", tip).put("deal_value", dealValue).put("deals", dealsOut).put("reward", reward)
                .put("paid_amount", 0).put("refund_amount", 0).put("frozen", 0));
        if (dealIds.length() > 0) o.put("deal_ids", dealIds.toString());
        total(o);
        if (o.optLong("total") > CARD_CAPTURE_LIMIT) o.put("frozen", 1);
        // "Order and pay" (not table service, not eat-in): the card is charged as the order is made; over the
        // capture limit nothing is taken and the paid order stays frozen until paid with a chosen card.
        if (!m.optString("service_type").equals("table_service") && !pkg.equals("eat_in"))
            o.put("status", "paid").put("paid_amount", o.optInt("frozen") == 1 ? 0 : o.optLong("total"));
        orders.put(oid, new Order(u.id, card, o));
        return copy(o);
    }

    /**
     * The item's tax rates, or for a venue that gives none per item, its estimated tax rate (the POS's
     * own rate, which the app can only estimate): the app adds both kinds, so a venue has one or the other.
     */
    private static long rateOf(JSONObject menu, JSONObject m) {
        long rate = 0;
        JSONArray rates = menu.optJSONArray("tax_rates");
        for (int j = 0; rates != null && j < rates.length(); j++) rate += rates.optJSONObject(j).optLong("rate");
        return rates == null || rates.length() == 0 ? m.optLong("estimated_tax_rate") : rate;
    }

    /** total = items + tax + service charge + tip - deal - reward, as HistoryItem adds it up. */
    private static void total(JSONObject o) throws JSONException {
        long t = o.optLong("sub_total") + o.optLong("tax_total") + o.optLong("service_charge") + o.optLong("tip_amount")
                - o.optLong("deal_value") - o.optLong("reward");
        o.put("total", Math.max(0, t));
    }

    private Order order(String mid, String oid) {
        Order o = orders.get(oid);
        if (o == null || !o.json.optString("merchant_id").equals(mid)) throw fail(NF_ORDER, "No order " + oid);
        return o;
    }

    synchronized JSONObject order(User u, String mid, String oid) throws JSONException {
        Order o = order(mid, oid);
        if (u == null || !o.userId.equals(u.id)) throw fail(NOT_YOUR_ORDER, "Not your order");
        return copy(o.json);
    }

    synchronized JSONObject orderItem(User u, String mid, String oid, String iid) throws JSONException {
        JSONArray items = order(u, mid, oid).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("id").equals(iid)) return items.getJSONObject(i);
        throw fail(NF_ORDER_ITEM, "No item " + iid + " in order " + oid);
    }

    synchronized JSONObject orderQuery(User u, String mid, String oid) throws JSONException {
        JSONObject o = order(u, mid, oid);
        return new JSONObject().put("id", oid).put("status", o.optString("status")).put("merchant_id", mid).put("check_number", o.optInt("check_number"));
    }

    /** The user's orders: bills are those still going (not completed or closed), history those paid, closed or completed. */
    synchronized JSONArray userOrders(User u, boolean bills, int offset, int limit) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Order o : orders.values()) {
            String s = o.json.optString("status");
            boolean done = s.equals("completed") || s.equals("close");
            if (o.userId.equals(u.id) && (bills ? !done : done || s.equals("paid"))) list.add(0, o.json);
        }
        return array(page(list, offset, limit));
    }

    /** Pays an order: records the tip, charges the card (the body's or the one given with the order) and moves it to paid. */
    synchronized JSONObject pay(User u, String mid, JSONObject body) throws JSONException {
        if (u == null) throw fail(INVALID_TOKEN, "Please sign in to pay");
        Order order = order(mid, body.optString("order_id"));
        JSONObject o = order.json, m = merchant(mid);
        if (!order.userId.equals(u.id)) throw fail(NOT_YOUR_ORDER, "Not your order");
        String status = o.optString("status");
        if (!status.equals("open") && !status.equals("accepted") && !status.equals("unpaid") && !status.equals("pending")
                && !(status.equals("paid") && o.optInt("frozen") == 1))
            throw fail(BAD_STATUS, "The order is " + status);
        String card = card(u, body);
        if (card == null && o.optInt("frozen") == 1) throw fail(CAPTURE_LIMIT, "The order is over the card's capture limit");
        if (card == null) card = order.card;
        if (card == null) throw fail(CARD_ERROR, "No card to charge");
        if (body.has("tip_amount")) {
            long tip = Math.max(0, body.optLong("tip_amount")), sub = o.optLong("sub_total");
            o.put("tip_amount", tip).put("tip_percentage", sub > 0 ? tip * 1000000 / sub : 0);
        }
        total(o);
        stamp(o.put("status", "paid").put("paid_amount", o.optLong("total")).put("frozen", 0));
        JSONArray loyal = m.optJSONArray("loyalties");
        JSONObject programme = loyal != null && loyal.length() > 0 ? loyal.getJSONObject(0) : null;
        if (o.optLong("reward") > 0 || (programme != null && programme.optInt("activate") == 1)) {
            JSONObject l = loyalty(u, mid);
            long r = o.optLong("reward"), spent = l.optLong("spend");
            l.put("reward", l.optLong("reward") - r).put("pending_used_reward", l.optLong("pending_used_reward") - r);
            if (programme != null && programme.optInt("activate") == 1 && programme.optLong("spend_amount") > 0) {
                spent += o.optLong("total");
                for (; spent >= programme.optLong("spend_amount"); spent -= programme.optLong("spend_amount")) {
                    l.put("reward", l.optLong("reward") + programme.optLong("reward"));
                }
                l.put("loyalty_amount", l.optLong("loyalty_amount") + o.optLong("total"));
            }
            stamp(l.put("spend", spent));
            notify(u.id, "ul", l.getString("id"), mid, null);
        }
        String tid = nextId("t");
        transactions.put(tid, stamp(new JSONObject().put("id", tid).put("user_id", u.id).put("merchant_id", mid).put("amount", o.optLong("total"))
                .put("orders", new JSONArray().put(copy(o))).put("tip_amount", o.optLong("tip_amount")).put("refund_amount", 0)
                .put("currency", o.optString("currency")).put("card_last4", card)));
        notify(u.id, "o", o.getString("id"), mid, o.getString("id"));
        notify(u.id, "ts", tid, mid, o.getString("id"));
        return copy(o);
    }
}
