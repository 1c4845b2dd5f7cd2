/*
 * Checks the live-update path end to end. The test signs in through DataHelpers, opens the app's
 * WebSocket and waits for the connection callback. It then acts as another backend client, using
 * plain OkHttp calls to bind a card, place an order and pay it. The bill list is requested once,
 * after the order; the later change to paid is only awaited, so it has to arrive over the socket.
 */
package com.obnerex.patron.app;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.network.UFOWebSocketHelpers;
import com.obnerex.patron.network.WebSocketEventListener;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;

public class LiveUpdateTest extends PatronTestBase {

    /** An order the venue changes on the server reaches the signed-in app over the WebSocket, and its bill refreshes. */
    @Test
    public void orderChangedOnTheServerRefreshesTheBill() throws Exception {
        giveLocation(37.7793, -122.4193);
        launch();
        // A one-element array, because the anonymous listener can capture only a final variable
        // yet must record the latest connection state.
        final boolean[] connected = {false};
        UFOWebSocketHelpers.getInstance().registerCallbacks(new WebSocketEventListener() {
            @Override
            public void onConnectionChanged(boolean connect, int code) {
                connected[0] = connect;
            }

            @Override
            public void onMessage(String message) {
            }
        });
        awaitTokenCheck();
        final Account account = new Account();
        account.setEmail(EMAIL);
        account.setPassword(PASSWORD);
        // The same Account object goes to AppPreferences and signIn; once effective, it supplies
        // the id and token used below.
        AppPreferences.getInstance().setAccount(account);
        DataHelpers.getInstance().signIn(account);
        waitUntil("signed in", account::isEffective);
        // The WebSocket is opened only after the sign-in has completed.
        DataHelpers.getInstance().updateWebSocket();
        waitUntil("the WebSocket open", () -> connected[0]);

        // Another client of the backend (the venue's till) makes an order for the user ...
        call("POST", "users/" + account.getId() + "/bind_card",
                new JSONObject().put("card_num", "4242424242424242").put("exp_date", "1299"), account);
        // The order is paid with the card bound just before, referenced by its last four digits.
        final String orderId = call("POST", "restaurants/m1/orders", new JSONObject().put("card_last4", "4242")
                .put("items", new JSONArray().put(new JSONObject().put("item_id", "m1-i1").put("quantity", 1))), account)
                .getString("id");
        DataHelpers.getInstance().requestUserBills(account.getId());
        waitUntil("the bill listed", () -> HistoryHelper.getInstance().getItemById(orderId) != null);
        // Right after creation, the bill is open.
        assertEquals(UFOOrderStatus.EOpen, ((UFOOrder) HistoryHelper.getInstance().getItemById(orderId)).getStatus());

        // ... and takes its payment: the change arrives over the socket.
        call("PUT", "restaurants/m1/payments", new JSONObject().put("order_id", orderId).put("card_last4", "4242"), account);
        // No bill request follows the payment, so only a socket message can bring this status
        // change.
        waitUntil("the bill paid", () ->
                ((UFOOrder) HistoryHelper.getInstance().getItemById(orderId)).getStatus() == UFOOrderStatus.EPaid);
    }

    /**
     * Sends a JSON request to the server named by the patron.server property under /api/v9/,
     * carrying the account's token in a header. Any answer other than 200 fails the test, and
     * try-with-resources closes the response.
     */
    private static JSONObject call(String method, String path, JSONObject body, Account account) throws Exception {
        Request request = new Request.Builder()
                .url(System.getProperty("patron.server") + "/api/v9/" + path + "/")
                .header("X-Patron-POS-Access-Token", account.getToken())
                .method(method, RequestBody.create(MediaType.parse("application/json"), body.toString()))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
            return new JSONObject(response.body().string());
        }
    }
}
