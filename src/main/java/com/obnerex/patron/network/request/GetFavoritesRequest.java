/*
 * Fetches a page of the signed-in user's favorite items, reading the user id from the stored
 * account at construction.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.util.AppPreferences;

class GetFavoritesRequest extends PagedRequest {
    private String userId = "";

    GetFavoritesRequest(int limit, int offset) {
        super(UFORequestType.EGetFavorites);

        Account account = AppPreferences.getInstance().getAccount();
        // If the account is missing or not effective, userId stays "" and getPath returns "", but
        // paging is still set.
        if (account != null && account.isEffective())
            this.userId = account.getId();

        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        // User "5" gives "users/5/favorite_items/".
        return TextUtils.isEmpty(userId) ? "" : "users/" + this.userId + "/favorite_items/";
    }

    @Override
    protected Object parseBody(String body) {
        // Favorite items are parsed as menu entries and paged by limit and offset.
        return parseDataList(UFODataType.EMenu, body);
    }
}
