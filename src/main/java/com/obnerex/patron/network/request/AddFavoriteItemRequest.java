/*
 * Builds a POST that marks a listing as a favorite of the stored user, with the listing's id in
 * the URL and an empty body. The first argument's id only has to be non-empty and is kept as the
 * data returned in ResponseResult, while a success hands back the listing object itself rather
 * than parsed JSON.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.util.AppPreferences;

public class AddFavoriteItemRequest extends DataBodyRequest {

    private UFOData item = null;
    private String userId = "";
    private String itemId = "";

    public AddFavoriteItemRequest(UFOData data, UFOData listing) {
        super(UFORequestType.EAddFavorite, null);
        if (data != null) {
            setData(data);
            itemId = data.getId();
        }

        // The user id comes from any stored account, whether or not it is effective.
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null) {
            userId = account.getId();
        }

        if (listing != null) {
            item = listing;
        }
    }

    @Override
    protected String getPath() {
        // Any one of the three values missing gives a null path, so createBuilder forms no URL and
        // build returns null.
        return (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(userId) || item == null) ? null :
                "users/" + userId + "/favorite_items/" + item.getId() + "/";
    }

    @Override
    protected Object parseBody(String body) {
        return item;
    }
}
