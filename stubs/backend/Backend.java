// Stand-in for the app's backend: its REST API, deals search and WebSocket, served on 127.0.0.1 by okhttp's MockWebServer.
package backend;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * REST under /api/v9/, the WebSocket at /api/ws/v9/patronclient?token=..., the deals host's /deals/search at the root.
 * Start it with {@link #start(int)}; point the app at base + "/api/v9/", "ws://127.0.0.1:PORT/api/ws/v9/" and base.
 */
public final class Backend extends Dispatcher implements Store.Listener {

    /** Close code the app reads as "this account signed in elsewhere". */
    static final int CLOSE_SIGNED_IN_ELSEWHERE = 4096;

    private static Backend running;
    /** An app version ("android-1.0", the requests' v= parameter) the server no longer serves: its requests get 400 EForceUpgrade; null serves all. */
    public static volatile String unsupportedVersion;
    /** "METHOD /path" of every request served, in order (for tests that check what the app fetched). */
    public static final List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final MockWebServer server = new MockWebServer();
    private final Store store;
    /** Open sockets and whose they are: {user id, token}. */
    private final Map<WebSocket, String[]> sockets = new ConcurrentHashMap<>();

    private Backend(Store store) {
        this.store = store;
        store.setListener(this);
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free one) with a fresh store; returns "http://127.0.0.1:PORT". */
    public static synchronized String start(int port) throws Exception {
        stop();
        Backend backend = new Backend(Store.load());
        backend.server.setDispatcher(backend);
        backend.server.start(InetAddress.getByName("127.0.0.1"), port);
        running = backend;
        return "http://127.0.0.1:" + backend.server.getPort();
    }

    public static synchronized void stop() throws IOException {
        if (running == null) return;
        for (WebSocket ws : running.sockets.keySet()) ws.close(1001, "Server stopping");
        running.server.shutdown();
        running = null;
    }

    /** java backend.Backend [port]: serves until killed. */
    public static void main(String[] args) throws Exception {
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in: " + base + "/api/v9/  ws" + base.substring(4) + "/api/ws/v9/patronclient  " + base + "/deals/search");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {   // MockWebServer keeps every request for takeRequest(); drop them so a long run does not grow
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) ;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        HttpUrl url = request.getRequestUrl();
        List<String> seg = new ArrayList<>();
        for (String s : url.pathSegments()) if (!s.isEmpty()) seg.add(s);
        String path = String.join("/", seg), method = request.getMethod();
        served.add(method + " /" + path);
        try {
            String v = url.queryParameter("v");
            if (v != null && v.equals(unsupportedVersion)) throw Store.fail(Store.FORCE_UPGRADE, "Please install the new version of the app");
            if (path.equals("api/ws/v9/patronclient")) return socket(url.queryParameter("token"));
            if (path.startsWith("sample-images/") && method.equals("GET")) return image();
            if (path.equals("deals/search") && method.equals("GET")) return reply(searchDeals(url, request.getHeader("Authorization")));
            if (seg.size() > 2 && path.startsWith("api/v9/")) {
                String text = request.getBody().readUtf8();
                JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                return reply(route(new Req(method, seg.subList(2, seg.size())), url, body, request.getHeader("X-Patron-POS-Access-Token")));
            }
            throw new Store.ApiError(404, 0, "No such path: " + method + " /" + path);
        } catch (Store.ApiError e) {
            return error(e.status, e.code, e.getMessage());
        } catch (JSONException | NumberFormatException e) {
            return error(400, 0, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return error(500, 0, "Server error: " + e);
        }
    }

    /** Matches "METHOD a/*\/b" patterns against the path below /api/v9/; each * is kept in a[]. */
    private static final class Req {
        final String method;
        final List<String> seg;
        final String[] a = new String[3];

        Req(String method, List<String> seg) {
            this.method = method;
            this.seg = seg;
        }

        boolean is(String pattern) {
            String[] mp = pattern.split(" "), p = mp[1].split("/");
            if (!mp[0].equals(method) || p.length != seg.size()) return false;
            for (int i = 0, n = 0; i < p.length; i++) {
                if (p[i].equals("*")) a[n++] = seg.get(i);
                else if (!p[i].equals(seg.get(i))) return false;
            }
            return true;
        }
    }

    private Object route(Req q, HttpUrl url, JSONObject body, String token) throws JSONException {
        Store.User user = store.caller(token);   // a stale token is refused by verifytoken and the user's routes alone
        // Accounts: sign-in, sign-up and the e-mail check run before there is a user.
        if (q.is("POST users/login")) return store.signIn(body);
        if (q.is("POST users/login/facebook")) return store.facebookSignIn(body);
        if (q.is("POST users")) return store.signUp(body);
        if (q.is("GET users/emails/*")) return store.checkEmail(q.a[0]);
        if (q.is("GET users/forgotpassword/*")) return store.forgotPassword(q.a[0]);
        if (q.is("GET users/verifytoken")) {
            if (user == null) throw Store.fail(Store.INVALID_TOKEN, "Not signed in");
            return "";
        }
        if (q.is("GET application/config")) return store.config();
        if (q.seg.get(0).equals("users") && q.seg.size() > 1) return userRoute(q, url, body, store.owner(token, q.seg.get(1)));
        if (q.seg.get(0).equals("restaurants")) return restaurantRoute(q, url, body, user);
        throw new Store.ApiError(404, 0, "No such path: " + q.method + " " + String.join("/", q.seg));
    }

    /** users/{uid}/...: the token's owner only. */
    private Object userRoute(Req q, HttpUrl url, JSONObject body, Store.User u) throws JSONException {
        if (q.is("PUT users/*")) return store.updateProfile(u, body);
        if (q.is("PUT users/*/password")) return store.changePassword(u, body);
        if (q.is("GET users/*/orders")) return store.userOrders(u, false, num(url, "offset", 0), num(url, "limit", 0));
        if (q.is("GET users/*/bills")) return store.userOrders(u, true, 0, 0);
        if (q.is("POST users/*/bind_card")) return store.bindCard(u, body);
        if (q.is("PUT users/*/unbind_card")) return store.unbindCard(u, body);
        if (q.is("GET users/*/favorite_merchants")) return store.favorites(u, "merchants");
        if (q.is("POST users/*/favorite_merchants")) return store.favorite(u, "merchants", body.optString("merchant_id"), true);
        if (q.is("DELETE users/*/favorite_merchants/*")) return store.favorite(u, "merchants", q.a[1], false);
        if (q.is("GET users/*/favorite_items")) return store.favorites(u, "items");
        if (q.is("POST users/*/favorite_items/*")) return store.favorite(u, "items", q.a[1], true);
        if (q.is("DELETE users/*/favorite_items/*")) return store.favorite(u, "items", q.a[1], false);
        if (q.is("GET users/*/favorite_deals")) return store.favorites(u, "deals");
        if (q.is("POST users/*/favorite_deals/*")) return store.favorite(u, "deals", q.a[1], true);
        if (q.is("DELETE users/*/favorite_deals/*")) return store.favorite(u, "deals", q.a[1], false);
        if (q.is("GET users/*/deals")) return store.claims(u);
        if (q.is("GET users/*/transactions/*")) return store.transaction(u, q.a[1]);
        if (q.is("GET users/*/loyalties")) return store.loyalties(u);
        if (q.is("GET users/*/loyalties/*")) return store.userLoyalty(u, q.a[1]);
        throw new Store.ApiError(404, 0, "No such path: " + q.method + " " + String.join("/", q.seg));
    }

    private static final Pattern NAME_FILTER = Pattern.compile("name==\\*(.*?)\\*");

    /** restaurants/...: browsing works for the anonymous demo-user too; orders, payments and claims need a user. */
    private Object restaurantRoute(Req q, HttpUrl url, JSONObject body, Store.User u) throws JSONException {
        if (q.is("GET restaurants")) {
            String filter = url.queryParameter("filter");
            Matcher m = filter != null ? NAME_FILTER.matcher(filter) : null;
            return store.merchants(url.queryParameter("lat"), url.queryParameter("lng"), m != null && m.find() ? m.group(1) : null,
                    num(url, "offset", 0), num(url, "limit", 0), u);
        }
        if (q.is("GET restaurants/*")) return store.merchant(q.a[0], u);
        String[][] kinds = {{"categories", "" + Store.NF_CATEGORY}, {"items", "" + Store.NF_ITEM}, {"modifier_groups", "" + Store.NF_GROUP},
                {"modifiers", "" + Store.NF_MODIFIER}, {"timewindows", "0"}, {"beacons", "0"}};
        for (String[] k : kinds) {
            if (q.is("GET restaurants/*/" + k[0])) return store.list(k[0], q.a[0], u);
            if (q.is("GET restaurants/*/" + k[0] + "/*")) return store.one(k[0], q.a[0], q.a[1], Integer.parseInt(k[1]), u);
        }
        if (q.is("GET restaurants/*/scripts/*")) return store.one("scripts", q.a[0], q.a[1], 0, u);
        if (q.is("POST restaurants/*/orders")) return store.createOrder(u, q.a[0], body);
        if (q.is("GET restaurants/*/orders/*")) return store.order(u, q.a[0], q.a[1]);
        if (q.is("GET restaurants/*/orders/*/items/*")) return store.orderItem(u, q.a[0], q.a[1], q.a[2]);
        if (q.is("GET restaurants/*/orders/*/query")) return store.orderQuery(u, q.a[0], q.a[1]);
        if (q.is("PUT restaurants/*/payments")) return store.pay(u, q.a[0], body);
        if (q.is("GET restaurants/*/deals/*")) return store.deal(q.a[0], q.a[1], u);
        if (q.is("POST restaurants/*/deals/*")) return store.claimDeal(q.a[0], q.a[1], u);
        throw new Store.ApiError(404, 0, "No such path: " + q.method + " " + String.join("/", q.seg));
    }

    /** The deals host: Authorization "appId:userId" or "appId:acme" (anonymous). */
    private JSONArray searchDeals(HttpUrl url, String authorization) throws JSONException {
        if (authorization == null || !authorization.contains(":")) throw new Store.ApiError(401, 0, "Authorization needed");
        Store.User u = store.userById(authorization.substring(authorization.indexOf(':') + 1));
        return store.searchDeals(url.queryParameter("latitude"), url.queryParameter("longitude"), url.queryParameter("radius"),
                url.queryParameter("keywords"), num(url, "page_number", 1), num(url, "page_size", 20), u);
    }

    private static int num(HttpUrl url, String name, int fallback) {
        String v = url.queryParameter(name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
    }

    private static MockResponse dated(MockResponse r) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return r.setHeader("Date", f.format(new Date(Store.now())));
    }

    /** The image store (the app's UFOImageHelpers): every image is one small orange PNG. */
    private static MockResponse image() {
        okio.Buffer png = new okio.Buffer().write(ByteString.decodeBase64(
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEklEQVR4nGN4FsiAFWEXHbQSAJsKTcHRh2yzAAAAAElFTkSuQmCC"));
        return dated(new MockResponse().setHeader("Content-Type", "image/png").setBody(png));
    }

    private static MockResponse reply(Object body) {
        return dated(new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString()));
    }

    /** The body ErrorResponse reads: {code, message, Errors:[{Message}]}. */
    private static MockResponse error(int status, int code, String message) {
        try {
            JSONObject body = new JSONObject().put("code", code).put("message", message)
                    .put("Errors", new JSONArray().put(new JSONObject().put("Message", message)));
            return reply(body).setResponseCode(status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- WebSocket

    private MockResponse socket(String token) {
        Store.User u = store.auth(token);
        if (u == null) throw Store.fail(Store.INVALID_TOKEN, "The socket needs a signed-in user's token");
        String[] owner = {u.id, token};
        return dated(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                sockets.put(ws, owner);
                String current = store.currentToken(owner[0]);
                if (!current.equals(owner[1])) signedIn(owner[0], current);   // signed in elsewhere meanwhile
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                sockets.remove(ws);
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                sockets.remove(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                sockets.remove(ws);
            }
        }));
    }

    /** Closes the open sockets with this code, as a server going down or a network drop would. */
    public static void dropSockets(int code) {
        for (WebSocket ws : running.sockets.keySet()) {
            running.sockets.remove(ws);
            ws.close(code, "Dropped");
        }
    }

    /** Makes the next order fail with this error code (a POS or gateway refusal such as printing failed). */
    public static void failNextOrder(int code) {
        running.store.failNextOrder(code);
    }

    /** Gives the user n paid orders of one item at a venue, as earlier visits would have left. */
    public static void addPaidOrders(String email, String mid, String itemId, int n) throws JSONException {
        running.store.addPaidOrders(email, mid, itemId, n);
    }

    /** Sends a WebSocket message to a user's sockets (null = everyone), as a change made outside the app would. */
    public static void push(String userId, String json) throws JSONException {
        running.send(userId, new JSONObject(json));
    }

    /** Binary frames of UTF-8 JSON, which is what the app's socket client reads. */
    @Override
    public void send(String userId, JSONObject message) {
        ByteString frame = ByteString.encodeUtf8(message.toString());
        for (Map.Entry<WebSocket, String[]> e : sockets.entrySet()) {
            if (userId == null || userId.equals(e.getValue()[0])) e.getKey().send(frame);
        }
    }

    /** The account signed in again: its sockets under older tokens are closed with 4096. */
    @Override
    public void signedIn(String userId, String token) {
        for (Map.Entry<WebSocket, String[]> e : sockets.entrySet()) {
            if (userId.equals(e.getValue()[0]) && !e.getValue()[1].equals(token)) {
                sockets.remove(e.getKey());
                e.getKey().close(CLOSE_SIGNED_IN_ELSEWHERE, "Account signed in elsewhere");
            }
        }
    }
}
