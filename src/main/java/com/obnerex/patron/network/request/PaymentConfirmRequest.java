/*
 * Sends a PUT to a restaurant's payments endpoint confirming payment for one order, and parses the
 * reply as an order. One constructor builds the body from a tip amount; the other sends a
 * caller-supplied JSON object. Both need a non-empty order id, without which getJsonBody and
 * getPath return null.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentConfirmRequest extends BodyRequest {

    private String restaurantId = "";
    private String orderId = "";
    private double amount = 0;
    private long tipAmount = 0;
    private JSONObject body = null;

    PaymentConfirmRequest(UFOData data, String orderId, double amount, long tipAmount) {
        super(UFORequestType.EPaymentConfirm, data);
        if (data != null) {
            restaurantId = data.getId();
        }
        this.orderId = orderId;
        this.tipAmount = tipAmount;
        this.amount = amount;
    }

    PaymentConfirmRequest(UFOData data, String orderId, JSONObject body) {
        super(UFORequestType.EPaymentConfirm, data);
        if (data != null) {
            restaurantId = data.getId();
        }
        this.orderId = orderId;
        this.body = body;
    }

    @Override
    protected JSONObject getJsonBody() {
        JSONObject json = null;
        try {
            // A supplied JSONObject is used as-is, so order_id is written into the caller's own
            // object; with no body, order A1 and tip 150 give {"tip_amount":150,"order_id":"A1"}.
            if (orderId != null && orderId.length() > 0) {
                if (body != null) {
                    json = body;
                } else {
                    json = new JSONObject();
                    json.put("tip_amount", tipAmount);
                }
                json.put("order_id", orderId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected String getPath() {
        // The restaurant id is the data object's getId; it must also be non-empty.
        return (!TextUtils.isEmpty(restaurantId) && orderId != null && orderId.length() != 0) ?
                "restaurants/" + restaurantId + "/payments/" : null;
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.EOrder, body);
    }
}
