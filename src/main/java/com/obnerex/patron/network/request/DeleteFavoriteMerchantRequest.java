/*
 * Removes a merchant from the signed-in user's favorite merchants by DELETE; the user id is taken
 * from the stored account only when that account is effective.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.util.AppPreferences;

public class DeleteFavoriteMerchantRequest extends BaseDeleteRequest {
    private String userId;
    private UFOData merchant;
    private String merchantId;

    DeleteFavoriteMerchantRequest(UFOData merchant) {
        // The delete target is null, so the DELETE carries no body.
        super(UFORequestType.EDeleteFavoriteMerchant, null);
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective())
            userId = account.getId();

        if (merchant != null) {
            this.merchant = merchant;
            this.merchantId = this.merchant.getId();
            setData(this.merchant);
        }
    }

    @Override
    protected String getPath() {
        // Both ids are needed: user "5" and merchant "9" give "users/5/favorite_merchants/9/", and
        // otherwise the path is null.
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(merchantId) ? "users/" + userId + "/favorite_merchants/" + merchantId + "/" : null;
    }

    @Override
    protected Object parseBody(String body) {
        // The raw response text is returned unparsed.
        return body;
    }
}
