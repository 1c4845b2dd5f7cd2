/*
 * Removes a menu item from the signed-in user's favorite items and attaches the restaurant as the
 * request's data.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.util.AppPreferences;

class DeleteFavoriteRequest extends BaseDeleteRequest {
    private String itemId;
    private String userId;
    private UFOData target2;

    DeleteFavoriteRequest(UFOData restaurant, UFOData menu) {
        super(UFORequestType.EDeleteFavorite, null);
        if (restaurant != null) {
            setData(restaurant);
            itemId = restaurant.getId();
        }

        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective())
            userId = account.getId();

        if (menu != null) {
            target2 = menu;
        }
    }

    @Override
    protected String getPath() {
        // The restaurant id only gates the path, which is built from the menu item's id: user "5"
        // and item "12" give "users/5/favorite_items/12/". Without a restaurant id, a user or a
        // menu item the path is "".
        return !TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(userId) && target2 != null ? "users/" + userId + "/favorite_items/" + target2.getId() + "/" : "";
    }

    @Override
    protected Object parseBody(String body) {
        // The response is ignored and the menu item passed in is returned, so callers get back the
        // object they asked to remove, or null.
        return target2;
    }
}
