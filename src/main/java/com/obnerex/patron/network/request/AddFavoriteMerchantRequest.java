/*
 * Builds a POST that adds a merchant to the stored user's favorite merchants, sending the merchant
 * id as JSON and returning the raw reply text. The user id is taken only from an account that
 * reports itself effective, so a signed-out or inactive account leaves getPath null and no request
 * is built.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.util.AppPreferences;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFavoriteMerchantRequest extends DataBodyRequest {

    private UFOData merchant = null;
    private String userId;
    private String merchantId;

    AddFavoriteMerchantRequest(UFOData data) {
        super(UFORequestType.EAddFavoriteMerchant, null);

        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective()) {
            userId = account.getId();
        }
        if (data != null) {
            merchantId = data.getId();
            merchant = data;
            setData(merchant);
        }
    }

    @Override
    protected String getPath() {
        return (TextUtils.isEmpty(userId) || TextUtils.isEmpty(merchantId)) ? null : "users/" + userId + "/favorite_merchants/";
    }

    @Override
    protected RequestBody createBody() {
        // Produces {"merchant_id":"<id>"}; build only reaches this after getPath has accepted a
        // non-empty merchantId, so the catch only covers the checked exception.
        JSONObject body = new JSONObject();

        try {
            body.put("merchant_id", merchantId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createRequestBody(body.toString());
    }

    @Override
    protected Object parseBody(String body) {
        return body;
    }
}
