/*
 * Each static method passes its arguments straight to one request constructor and returns the
 * result as BaseRequest, so callers then set a listener and call build. The concrete classes
 * choose the path, HTTP method and body. Some constructors, such as the favorite and deal-search
 * ones, read the stored account when created, so a request made before sign-in keeps no user id or
 * admin radius even if built later.
 */
package com.obnerex.patron.network.request;

import android.location.Location;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;

import org.json.JSONObject;

/**
 * These methods only construct requests; nothing is sent here. build() on the result may return
 * null when a path or body can't be formed.
 */
public class UFORequestFactory {

    /**
     * POST to users/login/ with the account's login JSON, sent with the default token.
     */
    public static BaseRequest createSignIn(Account account) {
        return new SignInRequest(account);
    }

    public static BaseRequest createFacebookSignInRequest(Account account) {
        return new FacebookSignInRequest(account);
    }

    /**
     * POST to users/ with the account's postContent body.
     */
    public static BaseRequest createSignUp(Account account) {
        return new SignUpRequest(account);
    }

    public static BaseRequest createCheckEmail(Account account, String email) {
        return new CheckEmailRequest(account, email);
    }

    /**
     * PUT of the given JSON to users/<account id>/; a null json makes build return null.
     */
    public static BaseRequest createUpdateProfile(Account account, JSONObject json) {
        return new UpdateProfileRequest(account, json);
    }

    public static BaseRequest createChangePassword(Account account, String currentPassword, String newPassword) {
        return new ChangePasswordRequest(account, currentPassword, newPassword);
    }

    /**
     * The e-mail goes into the path; an empty one means no URL.
     */
    public static BaseRequest createForgotPassword(String email) {
        return new ForgotPasswordRequest(email);
    }

    public static BaseRequest createGetUserOrderListRequest(String userId, int limit, int offset) {
        return new GetUserOrderListRequest(userId, limit, offset);
    }

    public static BaseRequest createGetMerchantsRequest(int limit, int offset) {
        return new GetMerchantsRequest(limit, offset);
    }

    public static BaseRequest createGetMerchantRequest(String id) {
        return new GetMerchantRequest(id);
    }

    /**
     * Keyword and paging go to restaurants/; the keyword is only sent when a last known location
     * exists.
     */
    public static BaseRequest createMerchantSearch(String keyword, int limit, int offset) {
        return new MerchantSearchRequest(keyword, limit, offset);
    }

    public static BaseRequest createGetMenuItemsRequest(Merchant merchant, int limit, int offset) {
        return new GetMenuItemsRequest(merchant, limit, offset);
    }

    public static BaseRequest createGetMenuItemRequest(UFOData merchant, String id) {
        return new GetMenuItemRequest(merchant, id);
    }

    public static BaseRequest createGetScriptRequest(UFOData merchant, String id) {
        return new GetScriptRequest(merchant, id);
    }

    public static BaseRequest createGetTimeWindowsRequest(UFOData merchant) {
        return new GetTimeWindowsRequest(merchant);
    }

    public static BaseRequest createGetTimeWindowRequest(UFOData merchant, String id) {
        return new GetTimeWindowRequest(merchant, id);
    }

    public static BaseRequest createGetCategoriesRequest(Merchant merchant, int limit, int offset, boolean cacheEnabled) {
        return new GetCategoriesRequest(merchant, limit, offset, cacheEnabled);
    }

    public static BaseRequest createGetCategoryRequest(Merchant merchant, String categoryKey) {
        return new GetCategoryRequest(merchant, categoryKey);
    }

    public static BaseRequest createGetModifiersRequest(Merchant merchant, int limit, int offset) {
        return new GetModifiersRequest(merchant, limit, offset);
    }

    public static BaseRequest createGetModifierRequest(Merchant merchant, String id) {
        return new GetModifierRequest(merchant, id);
    }

    public static BaseRequest createGetModifierGroupsRequest(Merchant merchant, int limit, int offset) {
        return new GetModifierGroupsRequest(merchant, limit, offset);
    }

    public static BaseRequest createGetModifierGroupRequest(Merchant merchant, String id) {
        return new GetModifierGroupRequest(merchant, id);
    }

    public static BaseRequest createGetOrderRequest(UFOData merchant, String id) {
        return new GetOrderRequest(merchant, id);
    }

    public static BaseRequest createGetOrderItemRequest(String merchantId, UFOData order, String itemId) {
        return new GetOrderItemRequest(merchantId, order, itemId);
    }

    /**
     * Body is built from tipAmount and orderId; the merchant's id selects the restaurant in the
     * path.
     */
    public static BaseRequest createPaymentConfirm(UFOData merchant, String orderId, double amount, long tipAmount) {
        return new PaymentConfirmRequest(merchant, orderId, amount, tipAmount);
    }

    /**
     * order_id is added to the given body in place before it is sent.
     */
    public static BaseRequest createPaymentConfirmBody(UFOData merchant, String orderId, JSONObject body) {
        return new PaymentConfirmRequest(merchant, orderId, body);
    }

    public static BaseRequest createCreateOrderRequest(UFOData merchantData, JSONObject order) {
        return new CreateOrderRequest(merchantData, order);
    }

    /**
     * POST of the given JSON to users/<account id>/bind_card/.
     */
    public static BaseRequest createBindCard(Account account, JSONObject body) {
        return new BindCardRequest(account, body);
    }

    /**
     * PUT of the given JSON to users/<account id>/unbind_card/; a null body makes build return
     * null.
     */
    public static BaseRequest createUnbindCard(Account account, JSONObject body) {
        return new UnbindCardRequest(account, body);
    }

    /**
     * The merchant's id only has to be non-empty; the listing's id forms
     * users/<user>/favorite_items/<listing id>/, and a success returns the listing itself.
     */
    public static BaseRequest createAddFavoriteItem(UFOData merchant, UFOData listing) {
        return new AddFavoriteItemRequest(merchant, listing);
    }

    public static BaseRequest createRemoveFavoriteItem(UFOData merchant, UFOData listing) {
        return new DeleteFavoriteRequest(merchant, listing);
    }

    /**
     * Needs an effective stored account; posts {"merchant_id":...} to
     * users/<user>/favorite_merchants/ and returns the raw reply.
     */
    public static BaseRequest createAddFavoriteMerchant(UFOData merchant) {
        return new AddFavoriteMerchantRequest(merchant);
    }

    public static BaseRequest createDeleteFavoriteMerchantRequest(UFOData merchant) {
        return new DeleteFavoriteMerchantRequest(merchant);
    }

    public static BaseRequest createGetFavoriteMerchantsRequest() {
        return new GetFavoriteMerchantsRequest();
    }

    public static BaseRequest createGetDealRequest(String merchantId, String dealId) {
        return new GetDealRequest(merchantId, dealId);
    }

    public static BaseRequest createGetFavoriteDealsRequest() {
        return new GetFavoriteDealsRequest();
    }

    /**
     * A null location means no path; admins search with radius 0 and others with 10.
     */
    public static BaseRequest createDealSearch(Location location, int limit, int offset, String keyword) {
        return new DealSearchRequest(location, limit, offset, keyword);
    }

    public static BaseRequest createGetFavoritesRequest(int limit, int offset) {
        return new GetFavoritesRequest(limit, offset);
    }

    public static BaseRequest createAddFavoriteDealRequest(UFOData deal) {
        return new AddFavoriteDealRequest(deal);
    }

    public static BaseRequest createDeleteFavoriteDealRequest(UFOData deal) {
        return new DeleteFavoriteDealRequest(deal);
    }

    public static BaseRequest createGetTransactionRequest(String id) {
        return new GetTransactionRequest(id);
    }

    public static BaseRequest createGetUserBillsRequest(String userId) {
        return new GetUserBillsRequest(userId);
    }

    public static BaseRequest createGetUserLoyaltiesRequest(String userId) {
        return new GetUserLoyaltiesRequest(userId);
    }

    public static BaseRequest createGetUserLoyaltyRequest(String userId, String loyaltyId) {
        return new GetUserLoyaltyRequest(userId, loyaltyId);
    }

    public static BaseRequest createClaimDealRequest(UFOData data) {
        return new ClaimDealRequest(data);
    }

    public static BaseRequest createGetClaimDealsRequest() {
        return new GetClaimDealsRequest();
    }

    public static BaseRequest createGetConfigRequest() {
        return new GetConfigRequest();
    }

    public static BaseRequest createGetBeaconsRequest(UFOData data) {
        return new GetBeaconsRequest(data);
    }

    public static BaseRequest createGetBeaconRequest(UFOData merchantData, String id) {
        return new GetBeaconRequest(merchantData, id);
    }

    /**
     * Targets users/verifytoken and hands back the raw reply text.
     */
    public static BaseRequest createVerifyToken() {
        return new VerifyTokenRequest();
    }
}
