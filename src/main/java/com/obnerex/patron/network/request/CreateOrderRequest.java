/*
 * Sends a prebuilt order JSON to a restaurant's orders path and parses the reply as an order. The
 * restaurant supplies both the attached data and the path id. createBody serializes the order JSON
 * as given, in place of the body the data-body base would build.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

import org.json.JSONObject;

class CreateOrderRequest extends DataBodyRequest {
    private String restaurantId;
    private JSONObject orderJson;

    CreateOrderRequest(UFOData restaurant,  JSONObject orderJson) {
        // The base gets null data, so a missing restaurant leaves nothing attached and
        // restaurantId stays null, which makes getPath return "".
        super(UFORequestType.EBatchCreateOrder, null);
        if (restaurant != null) {
            setData(restaurant);
            restaurantId = restaurant.getId();
        }

        this.orderJson = orderJson;
    }

    @Override
    protected String getPath() {
        return TextUtils.isEmpty(restaurantId) ? "" : "restaurants/" + restaurantId + "/orders/";
    }

    @Override
    protected okhttp3.RequestBody createBody() {
        okhttp3.RequestBody body = null;
        if (orderJson != null) {
            String jsonString = orderJson.toString();
            // The full order JSON is written to the debug log before the body is made.
            Log.d(CreateOrderRequest.class.getName(), jsonString);

            if (!TextUtils.isEmpty(jsonString))
                body = createRequestBody(jsonString);
        }
        return body;
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.EOrder, body);
    }
}
