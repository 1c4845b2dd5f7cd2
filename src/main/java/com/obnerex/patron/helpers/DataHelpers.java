/*
 * Keeps the app's shared cache of merchants, deals, favorites, loyalties and claimed deals as a
 * process-wide singleton, and sends the network requests that fill it. Requests go out with this
 * object as their listener. Successful replies are posted to a BackgroundMessenger and handled on
 * its thread, where handleRequestResult updates the lists and then notifies request observers;
 * failures reset load statuses on the calling thread. Web-socket messages, for an effective
 * account only, become delayed reloads or removal operations posted through the same messenger.
 * Each IfNeeded loader runs only from ENone and moves it to ELoading; replies set EComplete and
 * errors set ENone.
 */
package com.obnerex.patron.helpers;

import android.location.Location;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obnerex.patron.config.ServerConfig;
import com.obnerex.patron.broadcast.BroadcastSender;
import com.obnerex.patron.broadcast.UFOAlertType;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.ClaimedDeal;
import com.obnerex.patron.data.DataEvent;
import com.obnerex.patron.data.DataList;
import com.obnerex.patron.data.DataObserver;
import com.obnerex.patron.data.HistoryItem;
import com.obnerex.patron.data.Loyalty;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOConfig;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataOptType;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFODealsCount;
import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.data.UFOMerchantLoadType;
import com.obnerex.patron.data.UFOOptType;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.data.WsData;
import com.obnerex.patron.data.comparators.DistanceComparator;
import com.obnerex.patron.data.comparators.NameComparator;
import com.obnerex.patron.data.comparators.UpdatedTimeComparator;
import com.obnerex.patron.handler.BackgroundMessenger;
import com.obnerex.patron.handler.MessageCallback;
import com.obnerex.patron.location.LocationHelpers;
import com.obnerex.patron.location.LocationUpdateListener;
import com.obnerex.patron.network.UFOWebSocketDisconnectCode;
import com.obnerex.patron.network.UFOWebSocketHelpers;
import com.obnerex.patron.network.WebSocketEventListener;
import com.obnerex.patron.network.UFONetworkHelpers;
import com.obnerex.patron.network.request.BaseRequest;
import com.obnerex.patron.network.request.UFORequestFactory;
import com.obnerex.patron.network.request.RequestListener;
import com.obnerex.patron.network.request.ResponseResult;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also a RequestObservable: notifyListeners, inherited, passes each reply to request observers.
 * For a success that happens only after the cache update on the messenger thread; for an error it
 * happens at once, with no cache change.
 */
public class DataHelpers extends RequestObservable implements LocationUpdateListener, MessageCallback, WebSocketEventListener, RequestListener {

    //region Constants
    private static final String TAG = "UFODataHelpers";
    /**
     * Page size for merchant lists and merchant searches. A page shorter than this ends paging by
     * setting merchantsHasMore or searchHasMore to false.
     */
    private static final int PAGE_LIMIT = 50;
    /**
     * Delay in ms before a socket reconnect is scheduled. It applies only to an effective account
     * disconnected with a code other than the two abnormal-login codes.
     */
    private static final long WS_RECONNECT_INTERVAL = 10000L;
    /**
     * Delay in ms used for socket-triggered reloads, merchant search pages and deal searches; it
     * is handed to UFONetworkHelpers.scheduleRequest.
     */
    private static final long LOAD_DELAY_INTERVAL = 1000L;
    //endregion

    //region Variables
    private static volatile DataHelpers instance;

    /**
     * Static comparators shared by every DataList built with them. Merchant lists use distance,
     * favoriteDeals uses name, and each merchant's claimed-deal list is re-sorted with the
     * updated-time one in indexDeals.
     */
    private static final DistanceComparator distanceComparator = new DistanceComparator();
    private static final NameComparator nameComparator = new NameComparator();
    private static final UpdatedTimeComparator dealComparator = new UpdatedTimeComparator();

    /**
     * One lock per load status, except that config and user-data status share primaryStatusLock.
     * Only the setters take these locks; the getters and the IfNeeded checks read the fields
     * directly.
     */
    private static final Object primaryStatusLock = new Object();
    private static final Object favoriteItemsStatusLock = new Object();
    private static final Object merchantsStatusLock = new Object();
    private static final Object favoriteMerchantsStatusLock = new Object();
    private static final Object connectionLock = new Object();
    private static final Object favoriteDealsStatusLock = new Object();
    private static final Object loyaltiesStatusLock = new Object();
    private static final Object claimDealsStatusLock = new Object();

    /**
     * Weak reference to the single DataObserver that hears about removals; an observer that is
     * collected stops getting calls without having to clear itself.
     */
    private WeakReference listener;
    /**
     * Runs onMessage on its own thread. It is created in the constructor with this object as
     * callback, so every handler reached through a posted message runs there.
     */
    private BackgroundMessenger messageHandler = null;
    /**
     * Web-socket state, written under connectionLock by onConnectionChanged and read by
     * updateWebSocket to choose between connecting and comparing URIs.
     */
    private boolean connected = false;
    private boolean ready = false;
    private boolean autoRefresh = false;
    /**
     * Load statuses read by the IfNeeded loaders: ENone lets a request go out, while ELoading and
     * EComplete block a repeat until an error or resetAll puts ENone back.
     */
    private UFOLoadStatus configStatus = UFOLoadStatus.ENone;
    private UFOLoadStatus favoriteItemsStatus = UFOLoadStatus.ENone;
    private UFOLoadStatus merchantsStatus = UFOLoadStatus.ENone;
    private UFOLoadStatus favoriteMerchantsStatus = UFOLoadStatus.ENone;
    private UFOLoadStatus favoriteDealsStatus = UFOLoadStatus.ENone;
    private UFOLoadStatus loyaltiesStatus = UFOLoadStatus.ENone;
    private UFOLoadStatus claimDealsStatus = UFOLoadStatus.ENone;
    private UFOLoadStatus userDataStatus = UFOLoadStatus.ENone;
    /**
     * merchants holds every venue received from page loads, searches, single fetches and favorite
     * replies; deals and searchDeals are rebuilt from the deals these merchants hold.
     */
    private DataList merchants = new DataList(distanceComparator);
    private DataList searchMerchants = new DataList(distanceComparator);
    /**
     * Filled from single menu item, menu list and favorites replies.
     */
    private DataList menuItemCache = new DataList();
    private DataList favoriteItems = new DataList();
    private DataList favoriteMerchants = new DataList(distanceComparator);
    private DataList deals = new DataList();
    private DataList searchDeals = new DataList();
    private DataList favoriteDeals = new DataList(nameComparator);
    /**
     * One Loyalty per merchant id; a later reply for the same merchant replaces the earlier entry.
     */
    private Map<String, Loyalty> loyaltiesByMerchantId = new HashMap<>();
    /**
     * Claimed deals per merchant id. The head of each list is the one getAvailableDeal offers.
     */
    private Map<String, ArrayList<ClaimedDeal>> claimedDealsByMerchant = new HashMap<>();
    private String activeMerchantId = "";
    /**
     * Taken from the last EGetDealsCount reply; zero until one arrives.
     */
    private int dealsCount = 0;
    /**
     * Paging state. merchantsCount is the offset loadMoreMerchants continues from, and
     * searchOffset is the one searchMoreMerchants continues from.
     */
    private boolean merchantsHasMore = false;
    private int merchantsCount = 0;
    private boolean searchHasMore = false;
    private int searchOffset = 0;
    //endregion

    //region Constructors
    private DataHelpers() {
        // Built before initialize registers the location and socket callbacks, whose handlers post
        // messages through it.
        messageHandler = new BackgroundMessenger(this);
        initialize();
    }
    //endregion

    //region Private Methods
    private void initialize() {
        // Registers for location and socket events. The three getInstance calls that follow create
        // the DelayedMessenger, CardHistoryStore and BookingManager singletons now; the returned
        // objects are not kept.
        LocationHelpers.getInstance().addListener(this);
        UFOWebSocketHelpers.getInstance().registerCallbacks(this);
        DelayedMessenger.getInstance();
        CardHistoryStore.getInstance();
        BookingManager.getInstance();
    }
    //endregion

    //region Getters/Setters
    public static DataHelpers getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // threads that skip the synchronized block.
        if (instance == null) {
            synchronized (DataHelpers.class) {
                if (instance == null)
                    instance = new DataHelpers();
            }
        }
        return instance;
    }

    public void registerSocketListener() {
        UFOWebSocketHelpers.getInstance().registerCallbacks(this);
    }

    private void resetAll() {
        // Logout path. The socket is closed first, then the stored session and the history and
        // booking helpers are cleared.
        disconnectSocket();
        AppPreferences.getInstance().clearSession();
        HistoryHelper.getInstance().reset();
        BookingManager.getInstance().reset();
        // The merchants list itself stays loaded; each item only gets reset(). The deals and
        // search lists are kept too.
        resetMerchantStates();
        // Statuses return to ENone so the IfNeeded loaders will request again for the next
        // account. configStatus and userDataStatus are left as they are.
        setFavoriteItemsStatus(UFOLoadStatus.ENone);
        setMerchantsStatus(UFOLoadStatus.ENone);
        setFavoriteMerchantsStatus(UFOLoadStatus.ENone);
        setFavoriteDealsStatus(UFOLoadStatus.ENone);
        setLoyaltiesStatus(UFOLoadStatus.ENone);
        setClaimDealsStatus(UFOLoadStatus.ENone);
        favoriteItems.clear();
        favoriteMerchants.clear();
        favoriteDeals.clear();
        loyaltiesByMerchantId.clear();
        claimedDealsByMerchant.clear();
    }

    private void resetMerchantStates() {
        if (merchants != null) {
            ArrayList<UFOData> items = merchants.getItems();
            // Resets each loaded venue in place instead of dropping the list.
            for (UFOData item : items) item.reset();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public UFOLoadStatus getConfigStatus() {
        return configStatus;
    }

    public UFOLoadStatus getFavoriteItemsStatus() {
        return favoriteItemsStatus;
    }

    public UFOLoadStatus getMerchantsStatus() {
        return merchantsStatus;
    }

    public UFOLoadStatus getFavoriteMerchantsStatus() {
        return favoriteMerchantsStatus;
    }

    public UFOLoadStatus getFavoriteDealsStatus() {
        return favoriteDealsStatus;
    }

    private void setConfigStatus(UFOLoadStatus status) {
        synchronized (primaryStatusLock) {
            this.configStatus = status;
        }
    }

    /**
     * Shares primaryStatusLock with the config status.
     */
    private void setUserDataStatus(UFOLoadStatus status) {
        synchronized (primaryStatusLock) {
            this.userDataStatus = status;
        }
    }

    private void setFavoriteItemsStatus(UFOLoadStatus status) {
        synchronized (favoriteItemsStatusLock) {
            this.favoriteItemsStatus = status;
        }
    }

    private void setMerchantsStatus(UFOLoadStatus status) {
        synchronized (merchantsStatusLock) {
            this.merchantsStatus = status;
        }
    }

    /**
     * The only public status setter. An outside caller can put favoriteMerchantsStatus back to
     * ENone so that loadFavoriteMerchantsIfNeeded sends its request again.
     */
    public void setFavoriteMerchantsStatus(UFOLoadStatus status) {
        synchronized (favoriteMerchantsStatusLock) {
            this.favoriteMerchantsStatus = status;
        }
    }

    private void setFavoriteDealsStatus(UFOLoadStatus status) {
        synchronized (favoriteDealsStatusLock) {
            this.favoriteDealsStatus = status;
        }
    }

    private void setLoyaltiesStatus(UFOLoadStatus status) {
        synchronized (loyaltiesStatusLock) {
            this.loyaltiesStatus = status;
        }
    }

    private void setClaimDealsStatus(UFOLoadStatus status) {
        synchronized (claimDealsStatusLock) {
            this.claimDealsStatus = status;
        }
    }

    public ArrayList<UFOData> getMerchants() {
        return merchants != null ? merchants.getItems() : null;
    }

    public ArrayList<UFOData> getSearchMerchants() {
        return searchMerchants != null ? searchMerchants.getItems() : null;
    }

    public int getDealsCount() {
        return dealsCount;
    }

    public ArrayList<UFOData> getDeals() {
        return deals != null ? deals.getItems() : null;
    }

    /**
     * Rebuilds deals and searchDeals from the deals of every loaded Merchant. Both lists are
     * marked dirty, refilled from the same collected list and then synced. It runs after a changed
     * merchants page and after the favorite-merchant reload.
     */
    private void refreshDealLists() {
        deals.markAllDirty();
        searchDeals.markAllDirty();
        ArrayList<UFOData> dealData = new ArrayList<>();
        ArrayList<UFOData> items = merchants.getItems();
        for (UFOData item : items) {
            if (item instanceof Merchant) {
                ArrayList<UFOData> mDeals = ((Merchant) item).getDeals();
                if (mDeals != null) dealData.addAll(mDeals);
            }
        }

        // The value addData returns only decides whether refresh runs; syncDirty runs in every
        // case.
        boolean refresh = deals.addData(dealData, true);
        deals.syncDirty();
        if (refresh) deals.refresh();
        refresh = searchDeals.addData(dealData, true);
        searchDeals.syncDirty();
        if (refresh) searchDeals.refresh();
    }

    /**
     * Adds one merchant's deals without the dirty mark and sync, so deals from other venues stay.
     * It acts only when the reply is a single Merchant; an ArrayList reply, such as a search page,
     * changes no deal list here.
     */
    private void refreshMerchantDeals(Object data) {
        if (data instanceof Merchant) {
            ArrayList<UFOData> dealData = ((Merchant) data).getDeals();
            boolean refresh = deals.addData(dealData, true);
            if (refresh) deals.refresh();
            refresh = searchDeals.addData(dealData, true);
            if (refresh) searchDeals.refresh();
        }
    }

    public ArrayList<UFOData> getSearchDeals() {
        return searchDeals != null ? searchDeals.getItems() : null;
    }

    /**
     * Distance filter over the loaded merchants. An effective admin account gets all merchants
     * unfiltered. Anyone else gets merchants whose distance()/1000, truncated, is below the config
     * distance. With a limit of 5, 4999 gives 4 and is kept, while 5000 gives 5 and is dropped.
     * The loop walks from the end, so the result comes in reverse list order. With no config, or a
     * limit of 0, the result is an empty list.
     */
    public ArrayList<UFOData> getNearbyMerchants() {
        ArrayList<UFOData> records = getMerchants();
        ArrayList<UFOData> filtered = new ArrayList<>();
        UFOConfig config = AppPreferences.getInstance().getConfig();
        Account account = AppPreferences.getInstance().getAccount();
        long maxDistance = 0;
        if (account == null || !account.isEffective() || !account.isAdmin()) {
            if (config != null) maxDistance = config.getDistance();
            if (!records.isEmpty() && maxDistance > 0) {
                int i;
                for (i = records.size() - 1; i > -1; i--) {
                    UFOData data = records.get(i);
                    if (data instanceof Merchant) {
                        long distance = (long) (((Merchant) data).distance() / 1000.0);
                        if (distance < maxDistance) filtered.add(data);
                    }
                }
            }
            records = filtered;
        }
        return records;
    }

    public UFOData getMerchantById(String key) {
        return merchants != null ? merchants.getItem(key) : null;
    }

    public boolean isMerchantsHasMore() {
        return merchantsHasMore;
    }

    public boolean isSearchHasMore() {
        return searchHasMore;
    }

    public int getMerchantsCount() {
        return merchantsCount;
    }

    public UFOData getDealById(String key) {
        return deals != null ? deals.getItem(key) : null;
    }

    public DataList getFavoriteItems() {
        return favoriteItems;
    }

    public boolean isFavoriteMerchant(String key) {
        return favoriteMerchants != null && favoriteMerchants.containsItem(key);
    }

    public ArrayList<UFOData> getFavoriteMerchants() {
        return favoriteMerchants.getItems();
    }

    /**
     * Full replace of favorite merchants from a reply: mark dirty, add, sync, then refresh both
     * the list and the items named in the reply. Deal lists are rebuilt afterwards, and the
     * EComplete status then blocks another favorites request.
     */
    private void applyFavoriteMerchants(Object data) {
        favoriteMerchants.markAllDirty();
        boolean refresh = favoriteMerchants.addData(data, true);
        favoriteMerchants.syncDirty();
        if (refresh) {
            favoriteMerchants.refresh();
            favoriteMerchants.refreshItems(data);
        }
        refreshDealLists();
        setFavoriteMerchantsStatus(UFOLoadStatus.EComplete);
    }

    /**
     * Single add or remove after a favorite-merchant request succeeds. The argument is the record
     * the ResponseResult carries, not the reply body, and no dirty sync is done.
     */
    private void addToFavoriteMerchants(Object data) {
        favoriteMerchants.addData(data, true);
        favoriteMerchants.refresh();
    }

    private void removeFromFavoriteMerchants(Object data) {
        favoriteMerchants.removeData(data, true);
        favoriteMerchants.refresh();
    }

    /**
     * False whenever no account is stored, even if favoriteDeals still holds items.
     */
    public boolean isFavoriteDeal(String key) {
        Account account = AppPreferences.getInstance().getAccount();
        return (account != null && favoriteDeals != null && favoriteDeals.containsItem(key));
    }

    public ArrayList<UFOData> getFavoriteDeals() {
        return favoriteDeals != null ? favoriteDeals.getItems() : null;
    }

    public void setActiveMerchantId(String merchantId) {
        this.activeMerchantId = merchantId;
    }

    /**
     * Returns the loyalty stored for merchantId only if it belongs to userId. Empty ids, an
     * unknown merchant or a different user give null.
     */
    public UFOData findLoyalty(String userId, String merchantId) {
        UFOData member = null;
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(merchantId)) {
            if (loyaltiesByMerchantId != null) {
                Loyalty loyalty = loyaltiesByMerchantId.get(merchantId);
                if (loyalty != null && loyalty.getUserId().equals(userId))
                    member = loyalty;
            }
        }
        return member;
    }

    /**
     * Accepts a list or a single Loyalty from any of the three loyalty replies; other objects are
     * skipped. Entries are keyed by merchant id, so at most one loyalty per merchant is indexed.
     */
    private void indexLoyalties(Object data) {
        if (data != null) {
            if (data instanceof ArrayList) {
                ArrayList<?> records = (ArrayList<?>) data;
                for (Object object : records) {
                    if (object instanceof Loyalty) {
                        Loyalty loyalty = (Loyalty) object;
                        if (loyaltiesByMerchantId != null) loyaltiesByMerchantId.put(loyalty.getMerchantId(), loyalty);
                    }
                }
            } else if (data instanceof Loyalty) {
                Loyalty loyalty = (Loyalty) data;
                if (loyaltiesByMerchantId != null) loyaltiesByMerchantId.put(loyalty.getMerchantId(), loyalty);
            }
        }
    }

    /**
     * Indexes claimed deals by merchant. When reset is true the whole index is cleared first, but
     * only if data is non-null. Only deals whose getValue() is 0 are indexed. A deal already in
     * its merchant's list is removed and added again at the end.
     */
    private void indexDeals(Map<String, ArrayList<ClaimedDeal>> index, Object data, boolean reset) {
        if (data != null) {
            if (reset && index != null) index.clear();
            if (data instanceof ArrayList) {
                ArrayList<?> models = (ArrayList<?>) data;
                for (Object object : models) {
                    if (object instanceof ClaimedDeal) {
                        ClaimedDeal deal = (ClaimedDeal) object;
                        if (index != null && deal.getValue().longValue() == 0) {
                            ArrayList<ClaimedDeal> deals = index.get(deal.getMerchantId());
                            if (deals == null) deals = new ArrayList<>();
                            if (deals.contains(deal)) deals.remove(deal);
                            deals.add(deal);
                            // For list input, each merchant list is re-sorted with the
                            // updated-time comparator after every insert, so the head follows that
                            // order.
                            Collections.sort(deals, dealComparator);
                            index.put(deal.getMerchantId(), deals);
                        }
                    }
                }
            } else if (data instanceof ClaimedDeal) {
                ClaimedDeal deal = (ClaimedDeal) data;
                if (index != null && deal.getValue().longValue() == 0) {
                    ArrayList<ClaimedDeal> deals = index.get(deal.getMerchantId());
                    if (deals == null) deals = new ArrayList<>();
                    if (deals.contains(deal)) deals.remove(deal);
                    deals.add(deal);
                    index.put(deal.getMerchantId(), deals);
                }
            }
        }
    }

    /**
     * EGetClaimDeals passes reset true to replace the index; EClaimDeal passes false to add one
     * claim to it.
     */
    private void indexDealsGlobal(Object data, boolean reset) {
        indexDeals(claimedDealsByMerchant, data, reset);
    }

    private void clearDealIndex(UFOData data) {
        claimedDealsByMerchant.clear();
    }

    /**
     * Returns the head of the merchant's list. Expired heads are removed from
     * claimedDealsByMerchant one by one, recursing until a live head is found or the list is empty.
     * Reading therefore mutates the index. Empty or unknown merchant ids give null.
     */
    public ClaimedDeal getAvailableDeal(String merchantId) {
        ClaimedDeal voucher = null;
        if (claimedDealsByMerchant != null && !TextUtils.isEmpty(merchantId)) {
            ArrayList<ClaimedDeal> deals = claimedDealsByMerchant.get(merchantId);
            if (deals != null && deals.size() > 0) {
                if (!deals.get(0).getDeal().isExpired()) {
                    voucher = deals.get(0);
                } else {
                    claimedDealsByMerchant.get(merchantId).remove(deals.get(0));
                    voucher = getAvailableDeal(merchantId);
                }
            }
        }
        return voucher;
    }

    /**
     * Every claimed voucher of the deal's merchant whose deal id matches gets fresh state through
     * update with a new ClaimedDeal built from the deal. An unknown merchant or an empty list
     * changes nothing.
     */
    private void updateDeal(UFODeal deal) {
        if (claimedDealsByMerchant != null) {
            ArrayList<ClaimedDeal> deals = claimedDealsByMerchant.get(deal.getMerchantId());
            if (deals != null && !deals.isEmpty()) {
                for (ClaimedDeal voucher : deals)
                    if (voucher.getDeal().getId().equals(deal.getId()))
                        voucher.update(new ClaimedDeal(deal));
            }
        }
    }

    /**
     * Looks a deal up inside a loaded merchant by id; an empty merchant id gives null without any
     * lookup.
     */
    private UFOData findItemInMerchant(String merchantId, String dealId) {
        if (TextUtils.isEmpty(merchantId)) return null;
        Merchant merchant = (Merchant) (DataHelpers.getInstance().getMerchantById(merchantId));
        // A venue not loaded here has none of its deals to find (a socket delete may name one).
        return merchant != null ? merchant.getDeal(dealId) : null;
    }

    /**
     * Puts a deal into its merchant's own deal list when that merchant is loaded; otherwise the
     * deal is not stored here. A null deal is ignored.
     */
    private void applyDealToMerchant(UFODeal deal) {
        if (deal != null) {
            Merchant merchant = (Merchant) getMerchantById(deal.getMerchantId());
            if (merchant != null) merchant.addDeal(deal);
        }
    }
    //endregion

    //region MessageCallback
    @Override
    public void onMessage(Message msg) {
        Logger.log(TAG, "execute");

        // msg.what selects the family. Network replies carry the request code in arg1 and the
        // ResponseResult in obj; data operations carry the operation type in arg1 and their
        // payload in obj.
        UFODataHelpersExecuteType executeType = UFODataHelpersExecuteType.fromValue(msg.what);
        switch (executeType) {
            case ENetworkRequest:
                UFORequestType requestType = UFORequestType.fromCode(msg.arg1);
                handleRequestResult(requestType, msg.obj);
                break;
            case EDataOpt:
                UFODataOptType optType = UFODataOptType.fromValue(msg.arg1);
                handleDataOpt(optType, msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the messenger thread. Anything other than a ResponseResult is ignored, and no
     * observer is notified. record is the UFOData the result carries, response is the parsed body
     * and success is the result's own flag. Each case updates the caches, then one notifyListeners
     * at the end reports EOk with response.
     */
    private void handleRequestResult(UFORequestType requestType, Object data) {
        if (data != null && data instanceof ResponseResult) {
            ResponseResult result = (ResponseResult) data;
            UFOData record = result.getData();
            Object response = result.getBody();
            boolean success = result.isSuccessful();
            switch (requestType) {
                case EConfig:
                    // Config status is complete even when the body is not a UFOConfig, so
                    // loadConfigIfNeeded will not ask again.
                    setConfigStatus(UFOLoadStatus.EComplete);
                    if (response instanceof UFOConfig) {
                        AppPreferences preferences = AppPreferences.getInstance();
                        preferences.setConfig((UFOConfig) response);
                    }
                    break;
                // Only the status changes here; the verify-token body is not read.
                case EVerifyToken:
                    setUserDataStatus(UFOLoadStatus.EComplete);
                    break;
                case ESignIn:
                case ESignUp:
                case ECheckEmail:
                case EChangePassword:
                case EUpdateProfile:
                case EFBSignIn:
                case EBindCard:
                case EUnbindCard:
                    // Account-style replies update the record from the body, and the account is
                    // saved only when update reports a change.
                    if (record != null) {
                        boolean updated = record.update(response);
                        if (updated) AppPreferences.getInstance().saveAccount();
                    }
                    // After sign-in, bookings reload, merchantsStatus drops to ENone, and claimed
                    // deals load if they have not loaded yet.
                    if (requestType == UFORequestType.ESignIn) {
                        BookingManager.getInstance().reload();
                        setMerchantsStatus(UFOLoadStatus.ENone);
                        loadClaimDealsIfNeeded();
                    }
                    break;
                case EGetMerchants:
                    // A result whose isSuccessful is false restarts the list. merchants is marked
                    // dirty, refilled with the favorite merchants and synced, and the count goes
                    // back to 0 before this page is added.
                    if (!success) {
                        merchants.markAllDirty();
                        merchants.addData(favoriteMerchants.getItems(), true);
                        merchants.syncDirty();
                        merchantsCount = 0;
                    }
                    // Paging example: a first page of 50 sets the count to 50 and keeps more true;
                    // a later page of 12 brings it to 62 and ends paging. When addData reports no
                    // change, paging also ends. Deals are rebuilt only after a change.
                    boolean refresh = merchants.addData(response, true);
                    if (refresh) {
                        merchants.refresh();
                        merchants.refreshItems(response);
                        merchantsHasMore = true;
                        if (response instanceof ArrayList) {
                            ArrayList list = (ArrayList) response;
                            merchantsCount = merchantsCount + list.size();
                            if (list.size() < PAGE_LIMIT) merchantsHasMore = false;
                        }
                        refreshDealLists();
                    } else merchantsHasMore = false;
                    // The status becomes complete whether or not anything changed.
                    setMerchantsStatus(UFOLoadStatus.EComplete);
                    break;
                case ESearchMerchants:
                    // Search replies are added to merchants as well, which makes found venues
                    // reachable through getMerchantById. searchOffset grows like merchantsCount:
                    // pages of 50 and then 7 give 57 and end paging.
                    if (!success) searchOffset = 0;
                    refresh = merchants.addData(response, true);
                    if (refresh) {
                        merchants.refresh();
                        merchants.refreshItems(response);
                        searchHasMore = true;
                        if (response instanceof ArrayList) {
                            ArrayList list = (ArrayList) response;
                            searchOffset = searchOffset + list.size();
                            if (list.size() < PAGE_LIMIT) searchHasMore = false;
                        }
                        refreshMerchantDeals(response);
                    } else searchHasMore = false;
                    // searchMerchants is replaced by dirty mark and sync when the result's flag is
                    // false, and is appended to otherwise. A null response still triggers a
                    // refresh.
                    if (!success) {
                        searchMerchants.markAllDirty();
                        refresh = searchMerchants.addData(response, true);
                        searchMerchants.syncDirty();
                    } else refresh = searchMerchants.addData(response, true);
                    if (refresh || response == null) searchMerchants.refresh();
                    // The search keeps its own instances of venues already loaded: they need their distance too.
                    searchMerchants.refreshItems(response);
                    break;
                // A single merchant reply also merges that merchant's deals into deals and
                // searchDeals, but only when the merchant list changed.
                case EGetMerchant:
                    refresh = merchants.addData(response, true);
                    if (refresh) {
                        merchants.refresh();
                        merchants.refreshItems(response);
                        refreshMerchantDeals(response);
                    }
                    break;
                case EAddFavoriteMerchant:
                    addToFavoriteMerchants(record);
                    break;
                case EDeleteFavoriteMerchant:
                    removeFromFavoriteMerchants(record);
                    break;
                case EGetFavoriteMerchants:
                    // Favorites are applied only once a location is known, after being added to
                    // merchants first. Without a location the status returns to ENone so that
                    // loadFavoriteMerchantsIfNeeded can ask again later.
                    if (LocationHelpers.getInstance().getLastLocation() != null) {
                        refresh = merchants.addData(response, true);
                        if (refresh) {
                            merchants.refresh();
                            merchants.refreshItems(response);
                        }
                        applyFavoriteMerchants(response);
                    } else setFavoriteMerchantsStatus(UFOLoadStatus.ENone);
                    break;
                // Only the full loyalty list completes loyaltiesStatus; single-loyalty replies
                // only update the index.
                case EGetUserLoyalties:
                    indexLoyalties(response);
                    setLoyaltiesStatus(UFOLoadStatus.EComplete);
                    break;
                case EGetUserLoyalty:
                case EGetUserLoyaltyWithMid:
                    indexLoyalties(response);
                    break;
                case EClaimDeal:
                    indexDealsGlobal(response, false);
                    break;
                case EGetClaimDeals:
                    // The status check skips a redundant set when a socket-driven reload arrives
                    // after the first load has completed.
                    if (claimDealsStatus != UFOLoadStatus.EComplete)
                        setClaimDealsStatus(UFOLoadStatus.EComplete);
                    indexDealsGlobal(response, true);
                    // The deal inside each claimed deal is also pushed into its loaded merchant.
                    // Items are cast to ClaimedDeal, so the reply list must hold only those.
                    if (response != null && response instanceof ArrayList) {
                        ArrayList list = (ArrayList) response;
                        if (!list.isEmpty()) {
                            for (int i = 0; i < list.size(); i++) {
                                ClaimedDeal deal = (ClaimedDeal) list.get(i);
                                applyDealToMerchant(deal.getDeal());
                            }
                        }
                    }
                    break;
                // Favorite deal add and delete use the carried record rather than the body, and
                // pass false where the full reload below passes true.
                case EAddFavoriteDeal:
                    favoriteDeals.addData(record, false);
                    break;
                case EDeleteFavoriteDeal:
                    favoriteDeals.removeItem(record, false);
                    // Observers receive the removed record as the response.
                    response = record;
                    break;
                // Full reload of favorite deals. When addData reports no change and the body is
                // null, the items are cleared directly, so a null body empties a non-empty list.
                case EGetFavoriteDeals:
                    favoriteDeals.markAllDirty();
                    refresh = favoriteDeals.addData(response, true);
                    favoriteDeals.syncDirty();
                    if (refresh) favoriteDeals.refresh();
                    else if (response == null && !favoriteDeals.getItems().isEmpty())
                        favoriteDeals.getItems().clear();
                    setFavoriteDealsStatus(UFOLoadStatus.EComplete);
                    break;
                case EGetDealsCount:
                    if (response != null && response instanceof UFODealsCount) {
                        UFODealsCount dealsCount = (UFODealsCount) response;
                        this.dealsCount = dealsCount.getCount();
                    }
                    break;
                // A single deal reply is merged into its merchant and updateInfo is called on it.
                // It is then added to deals, copied into matching claimed vouchers and added to
                // searchDeals, with each list refreshed only on a change.
                case EGetDeal:
                    if (response instanceof UFODeal) {
                        UFODeal aDeal = (UFODeal) response;
                        applyDealToMerchant(aDeal);
                        aDeal.updateInfo();
                        refresh = deals.addData(aDeal, true);
                        if (refresh) deals.refresh();
                        updateDeal(aDeal);
                        refresh = searchDeals.addData(aDeal, true);
                        if (refresh) searchDeals.refresh();
                    }
                    break;
                case EGetDeals:
                    // Deal pages: a result whose flag is false replaces the list by dirty mark and
                    // sync; otherwise the page is appended.
                    if (!success) {
                        deals.markAllDirty();
                        refresh = deals.addData(response, true);
                        deals.syncDirty();
                    } else refresh = deals.addData(response, true);
                    if (refresh) deals.refresh();
                    break;
                case ESearchDeals:
                    // Deal search: a result whose flag is false clears searchDeals outright before
                    // adding, with no dirty sync.
                    if (!success) {
                        searchDeals.clear();
                        refresh = searchDeals.addData(response, true);
                    } else refresh = searchDeals.addData(response, true);
                    if (refresh) searchDeals.refresh();
                    break;
                case ERedeem:
                    if (record != null && record instanceof UFODeal) {
                        UFODeal aDeal = (UFODeal) record;
                    }
                    break;
                case EGetMenuItem:
                    if (record != null) record.updateToDataList(UFODataType.EMenu, response);
                    // The menu response goes into menuItemCache even when there is no owning
                    // record.
                    menuItemCache.addData(response, true);
                    break;
                case EGetMenuItems:
                    menuItemCache.addData(response, true);
                    if (record != null)
                        record.addToDataList(UFODataType.EMenu, response, true, true);
                    break;
                // For script, category, modifier, beacon and time-window replies, the third
                // addToDataList argument is true for list replies and false for single-item
                // replies. Categories pass the success flag instead.
                case EGetScript:
                    if (record != null) record.addToDataList(UFODataType.EScript, response, false, true);
                    break;
                case EGetScripts:
                    if (record != null) record.addToDataList(UFODataType.EScript, response, true, true);
                    break;
                case EGetCategory:
                    if (record != null) record.addToDataList(UFODataType.ECategory, response, false, true);
                    break;
                case EGetCategories:
                    if (record != null) record.addToDataList(UFODataType.ECategory, response, success, true);
                    break;
                case EGetModifierGroups:
                    if (record != null)
                        record.addToDataList(UFODataType.EModifierGroup, response, true, true);
                    break;
                case EGetModifierGroup:
                    if (record != null)
                        record.addToDataList(UFODataType.EModifierGroup, response, false, true);
                    break;
                case EGetModifiers:
                    if (record != null) record.addToDataList(UFODataType.EModifier, response, true, true);
                    break;
                case EGetModifier:
                    if (record != null) record.addToDataList(UFODataType.EModifier, response, false, true);
                    break;
                case EGetBeacons:
                    if (record != null) record.addToDataList(UFODataType.EBeacon, response, true, true);
                    break;
                case EGetBeacon:
                    if (record != null) record.addToDataList(UFODataType.EBeacon, response, false, true);
                    break;
                // Every order-related reply is handed to HistoryHelper first; the steps below
                // depend on the request type.
                case EUnfreezeOrder:
                case EGetOrder:
                case EGetAllOrders:
                case EPayment:
                case EPaymentConfirm:
                case EBatchCreateOrder:
                case EAddCheck:
                    Logger.log(TAG, "requestType: " + requestType);
                    HistoryHelper.getInstance().addToDataList(response, false, true);
                    // A fetched order that is paid, closed, completed or expired clears the stored
                    // merchant id, but only when HistoryHelper has no active order left. The
                    // response must be a UFOOrder for this cast.
                    if (requestType == UFORequestType.EGetOrder) {
                        HistoryItem item = new HistoryItem((UFOOrder) response);
                        if (item.getStatus() == UFOOrderStatus.EPaid || item.getStatus() == UFOOrderStatus.EClose || item.getStatus() == UFOOrderStatus.ECompleted || item.isExpired()) {
                            if (!HistoryHelper.getInstance().hasActiveOrders())
                                AppPreferences.getInstance().setMerchantId("");
                        }
                    }
                    // After a payment confirm or an unfreeze, the merchant id of HistoryHelper's
                    // first order is stored.
                    if (requestType == UFORequestType.EPaymentConfirm || requestType == UFORequestType.EUnfreezeOrder) {
                        String merchantId = HistoryHelper.getInstance().getFirstOrderMerchantId();
                        Logger.log(TAG, "merchantId: " + merchantId);
                        AppPreferences.getInstance().setMerchantId(merchantId);
                    }
                    // A new order or check marks history busy, clears the cart merchant, and
                    // records the reply's check number under its order id.
                    if (requestType == UFORequestType.EBatchCreateOrder || requestType == UFORequestType.EAddCheck) {
                        HistoryHelper.getInstance().setBusy(true);
                        AppPreferences.getInstance().setCartMerchantId("");
                        String identifier = ((UFOOrder) response).getId();
                        int checkNumber = ((UFOOrder) response).getCheckNumber();
                        HistoryHelper.getInstance().putCheckNumber(identifier, checkNumber);
                    }
                    break;
                case EGetTransaction:
                case EGetTransactions:
                    HistoryHelper.getInstance().addToGeneralList(response, true);
                    break;
                case EGetUserOrderList:
                    HistoryHelper.getInstance().addToCompletedList(response, true);
                    break;
                // Bills replace the history list. The value from getFirstOrderMerchantId is then stored as
                // merchant id, and history loading is marked complete.
                case EGetUserBills:
                    HistoryHelper.getInstance().addToDataList(response, true, true);
                    String merchantId = HistoryHelper.getInstance().getFirstOrderMerchantId();
                    AppPreferences.getInstance().setMerchantId(merchantId);
                    HistoryHelper.getInstance().setLoadStatus(UFOLoadStatus.EComplete);
                    break;
                // Order-item replies pass false as the third argument for both single items and
                // lists.
                case EGetOrderItem:
                case EGetOrderItems:
                case ECreateOrderItem:
                case EBatchCreateOrderItems:
                    if (record != null) record.addToDataList(UFODataType.EOrderItem, response, false, true);
                    break;
                case EAddModification:
                case EDeleteModification:
                    if (record != null) record.update(UFODataType.EOrderItem, response, true);
                    break;
                case EUpdateOrder:
                    if (record != null) record.update(UFODataType.EOrder, response, true);
                    break;
                case EUpdateOrderItem:
                    if (record != null) record.update(UFODataType.EOrderItem, response, true);
                    break;
                case EDeleteOrder:
                    if (record != null) record.delete(UFODataType.EOrder, response, true);
                    break;
                case EDeleteOrderItem:
                    if (record != null) record.delete(UFODataType.EOrderItem, response, true);
                    break;
                // A favorite item change updates favoriteItems and, when the record is a Merchant,
                // that merchant's default menus; the body is the item itself.
                case EAddFavorite:
                    favoriteItems.addData(response, false);
                    if (record != null && record instanceof Merchant)
                        ((Merchant) record).addToDefaultMenus(response, true);
                    break;
                case EDeleteFavorite:
                    favoriteItems.removeData(response, false);
                    if (record != null && record instanceof Merchant)
                        ((Merchant) record).removeFromDefaultMenus(response, true);
                    break;
                case EGetFavorites:
                    menuItemCache.addData(response, false);
                    favoriteItems.addData(response, false);
                    favoriteItems.refresh();
                    // EGetFavorites drives favoriteItemsStatus: it is set to complete here and reset
                    // to ENone in handleRequestError.
                    setFavoriteItemsStatus(UFOLoadStatus.EComplete);
                    break;
                case EGetTimeWindows:
                    if (record != null)
                        record.addToDataList(UFODataType.ETimeWindow, response, true, true);
                    break;
                case EGetTimeWindow:
                    if (record != null)
                        record.addToDataList(UFODataType.ETimeWindow, response, false, true);
                    break;
                default:
                    break;
            }
            notifyListeners(requestType, UFOHttpCode.EOk, response);
        }
    }

    /**
     * Runs on the messenger thread for operations posted by onLocationUpdate, logout and
     * postDataOperation.
     */
    private void handleDataOpt(UFODataOptType utilityType, Object data) {
        switch (utilityType) {
            case EUpdateLocation:
                if (merchants != null) {
                    // Only the merchants list gets fresh distances here. searchMerchants and
                    // favoriteMerchants keep theirs.
                    merchants.calculateDistances();
                }
                break;
            case ERemove:
                // For ERemove, record is the object the item leaves, such as a merchant or an
                // order, or the removed merchant, order or deal itself. identifier is the removed
                // child's id.
                if (data instanceof DataEvent) {
                    DataEvent event = (DataEvent) data;
                    UFOData record = event.getItem();
                    Object identifier = event.getData();
                    UFODataType modelType = event.getType();
                    switch (modelType) {
                        case EMerchant:
                            // A removed merchant leaves merchants only; the favorite, search and
                            // deal lists are not touched here.
                            boolean refresh = merchants.removeItem(record, true);
                            if (refresh) merchants.refresh();
                            break;
                        case EOrder:
                            HistoryHelper.getInstance().removeFromDataList(record, false);
                            break;
                        case EOrderItem:
                            // Order items are removed from the order's ELineItem list, with both
                            // flags false.
                            record.removeFromDataList(UFODataType.ELineItem, identifier, false, false);
                            break;
                        case EMenu:
                            record.removeFromDataList(UFODataType.EMenu, identifier, true, true);
                            break;
                        case EScript:
                            record.removeFromDataList(UFODataType.EScript, identifier, true, true);
                            break;
                        case ECategory:
                            record.removeFromDataList(UFODataType.ECategory, identifier, true, true);
                            break;
                        case EModifier:
                            record.removeFromDataList(UFODataType.EModifier, identifier, true, true);
                            break;
                        case ETimeWindow:
                            record.removeFromDataList(UFODataType.ETimeWindow, identifier, true, true);
                            break;
                        case EDeal:
                            // A deleted deal ends here, and clearDealIndex empties
                            // claimedDealsByMerchant.
                            clearDealIndex(record);
                            break;
                        case EBeacon:
                            record.removeFromDataList(UFODataType.EBeacon, identifier, true, true);
                            break;
                        default:
                            break;
                    }

                    // After the removal, the DataObserver, if it is still referenced, is told with
                    // ERemove and the model type.
                    if (listener != null) {
                        Object observer = listener.get();
                        if (observer instanceof DataObserver)
                            ((DataObserver) observer).onDataChanged(record, UFOOptType.ERemove, modelType);
                    }
                }
                break;
            // Logout resets all state first, then calls the callback only if its weak reference
            // still holds it.
            case ELogout:
                resetAll();
                if (data instanceof WeakReference) {
                    Object callback = ((WeakReference) data).get();
                    if (callback != null && callback instanceof SimpleCallback)
                        ((SimpleCallback) callback).onComplete();
                }
                break;
            default:
                break;
        }
    }

    private Message obtainMessage() {
        return messageHandler != null ? messageHandler.obtainMessage() : null;
    }

    private void sendMessage(Message msg) {
        Logger.log(TAG, "sendMessage");
        if (messageHandler != null) messageHandler.sendMessage(msg);
    }
    //endregion

    //region LocationUpdateListener
    @Override
    public void onLocationUpdate(Location location) {
        // The location itself is not passed on. The handler calls merchants.calculateDistances on
        // the messenger thread, alongside the other list changes.
        Message msg = obtainMessage();
        msg.what = UFODataHelpersExecuteType.EDataOpt.getValue();
        msg.arg1 = UFODataOptType.EUpdateLocation.getValue();
        sendMessage(msg);
    }
    //endregion

    //region Messenger Methods
    public void logout(SimpleCallback callback) {
        Message msg = obtainMessage();
        msg.what = UFODataHelpersExecuteType.EDataOpt.getValue();
        msg.arg1 = UFODataOptType.ELogout.getValue();
        msg.obj = new WeakReference<>(callback);
        sendMessage(msg);
    }

    /**
     * One observer at a time: a new one replaces the old reference after that reference is
     * cleared.
     */
    public void setListener(DataObserver listener) {
        if (this.listener != null) this.listener.clear();
        this.listener = new WeakReference<>(listener);
    }

    public void clearListener(DataObserver listener) {
        if (this.listener != null) this.listener.clear();
    }

    /**
     * Wraps the object, the removed id and the model type in a DataEvent and posts it. A null
     * object drops the operation, which is how deletes for unloaded merchants or unknown orders
     * end.
     */
    private void postDataOperation(UFODataOptType optType, UFOData data, Object identifier, UFODataType modelType) {
        if (data != null) {
            DataEvent event = new DataEvent(data, identifier);
            event.setType(modelType);
            Message msg = obtainMessage();
            msg.what = UFODataHelpersExecuteType.EDataOpt.getValue();
            msg.arg1 = optType.getValue();
            msg.obj = event;
            sendMessage(msg);
        }
    }
    //endregion

    //region RequestListener
    @Override
    public void onResponse(UFORequestType requestType, UFOHttpCode responseCode, Object data) {
        // EOk and EDealOk go through the messenger and are handled later on its thread. Any other
        // code is handled at once on the calling thread: statuses are reset, then observers get
        // the original code and data, and no cache changes.
        if (responseCode == UFOHttpCode.EOk || responseCode == UFOHttpCode.EDealOk) {
            Message msg = obtainMessage();
            msg.what = UFODataHelpersExecuteType.ENetworkRequest.getValue();
            msg.arg1 = requestType.getCode();
            msg.obj = data;
            sendMessage(msg);
        } else {
            handleRequestError(requestType, responseCode, data);
            notifyListeners(requestType, responseCode, data);
        }
    }

    /**
     * Resets only statuses, so a later IfNeeded call retries. Claimed deals and history reset only
     * from ELoading, which leaves an EComplete status in place after a failed background reload.
     */
    private void handleRequestError(UFORequestType requestType, UFOHttpCode responseCode, Object data) {
        switch (requestType) {
            case EConfig:
                setConfigStatus(UFOLoadStatus.ENone);
                break;
            case EVerifyToken:
                setUserDataStatus(UFOLoadStatus.ENone);
                break;
            case EGetMerchants:
                setMerchantsStatus(UFOLoadStatus.ENone);
                break;
            case EGetFavoriteMerchants:
                setFavoriteMerchantsStatus(UFOLoadStatus.ENone);
                break;
            case EGetUserLoyalties:
                setLoyaltiesStatus(UFOLoadStatus.ENone);
                break;
            case EGetClaimDeals:
                if (claimDealsStatus == UFOLoadStatus.ELoading)
                    setClaimDealsStatus(UFOLoadStatus.ENone);
                break;
            case EGetFavoriteDeals:
                setFavoriteDealsStatus(UFOLoadStatus.ENone);
                break;
            case EGetUserOrderList:
            case EGetUserBills:
                if (HistoryHelper.getInstance().getLoadStatus() == UFOLoadStatus.ELoading)
                    HistoryHelper.getInstance().setLoadStatus(UFOLoadStatus.ENone);
                break;
            case EGetFavorites:
                setFavoriteItemsStatus(UFOLoadStatus.ENone);
                break;
            default:
                break;
        }
    }
    //endregion

    //region WebSocketEventListener
    @Override
    public void onConnectionChanged(boolean connected, int code) {
        Logger.log(TAG, "connect: " + connected + " code:" + code);
        // Written under connectionLock; the check below reads the field after the block.
        synchronized (connectionLock) {
            this.connected = connected;
        }
        // On disconnect with no effective account, history status is reset and loadOrders is
        // called. With an effective account, the two abnormal-login codes raise an EAbnormalLogin
        // alert and stop there; any other code schedules a reconnect after 10 s.
        if (!this.connected) {
            Account account = AppPreferences.getInstance().getAccount();
            if (account == null || !account.isEffective()) {
                HistoryHelper.getInstance().setLoadStatus(UFOLoadStatus.ENone);
                getInstance().loadOrders();
            } else {
                UFOWebSocketDisconnectCode reason = UFOWebSocketDisconnectCode.fromCode(code);
                switch (reason) {
                    case ECrowdAccound:
                    case ECrowdAccound2:
                        BroadcastSender.getInstance().sendAlert(UFOAlertType.EAbnormalLogin);
                        break;
                    default:
                        UFOWebSocketHelpers.getInstance().scheduleReconnect(WS_RECONNECT_INTERVAL);
                        break;
                }
            }
        }
    }
    //endregion

    //region WebSocketEventListener

    @Override
    public void onMessage(String message) {
        Logger.log(TAG, "wsMessage: " + message);
        Account account = AppPreferences.getInstance().getAccount();
        // Socket messages are dropped unless an effective account is stored. An empty message or
        // invalid JSON leaves data null, which handleSocketEvent ignores.
        if (account != null && account.isEffective()) {
            WsData data = null;
            try {
                if (!TextUtils.isEmpty(message)) {
                    JSONObject json = new JSONObject(message);
                    data = new WsData(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handleSocketEvent(data);
        }
    }

    /**
     * Dispatches on the WsData type, and unknown types are ignored. Create and update events
     * mostly schedule a reload after LOAD_DELAY_INTERVAL; delete events post an ERemove operation
     * to the messenger.
     */
    private void handleSocketEvent(WsData data) {
        if (data != null) {
            switch (data.getType()) {
                case EMerchant:
                    handleMerchantEvent(data);
                    break;
                case ECategory:
                    handleCategoryEvent(data);
                    break;
                case EItem:
                    handleMenuEvent(data);
                    break;
                case ELineItem:
                    handleOrderItemEvent(data);
                    break;
                case EModifierGroup:
                    handleGroupEvent(data);
                    break;
                case EModifier:
                    handleModifierEvent(data);
                    break;
                case EOrder:
                    handleOrderEvent(data);
                    break;
                case EScript:
                    handleScriptEvent(data);
                    break;
                case ETimeWindow:
                    handleTimeWindowEvent(data);
                    break;
                case ESortCategory:
                    handleSortEvent(data);
                    break;
                case ETransaction:
                    handleTransactionEvent(data);
                    break;
                case ELoyalty:
                    handleLoyaltyEvent(data);
                    break;
                case EUserLoyalty:
                    handleUserLoyaltyEvent(data);
                    break;
                case EUserDeal:
                    handleDealEvent(data);
                    break;
                case EMerchantDeal:
                    handleMerchantDealEvent(data);
                    break;
                case EBeacon:
                    handleBeaconEvent(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A merchant create or update reloads that merchant after 1 s. A delete removes it from
     * merchants through the messenger, and is dropped when the merchant is not loaded.
     */
    private void handleMerchantEvent(WsData data) {
        UFOData record;
        switch (data.getUpdateType()) {
            case ECreate:
            case EUpdate:
                loadRestaurant(data.getId(), LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                record = getInstance().getMerchantById(data.getId());
                postDataOperation(UFODataOptType.ERemove, record, null, UFODataType.EMerchant);
                break;
            default:
                break;
        }
    }

    /**
     * Modifier, group and category events act only for a loaded Merchant, which is asked to load
     * the changed item after 1 s.
     */
    private void handleModifierEvent(WsData data) {
        UFOData merchant;
        switch (data.getUpdateType()) {
            case ECreate:
            case EUpdate:
                merchant = getMerchantById(data.getMerchantId());
                if (merchant != null && merchant instanceof Merchant)
                    ((Merchant) merchant).requestLoad(UFOMerchantLoadType.EModifier, data.getId(), LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                merchant = getMerchantById(data.getMerchantId());
                postDataOperation(UFODataOptType.ERemove, merchant, data.getId(), UFODataType.EModifier);
                break;
            default:
                break;
        }
    }

    /**
     * Only create and update events are acted on for modifier groups.
     */
    private void handleGroupEvent(WsData data) {
        UFOData merchant;
        switch (data.getUpdateType()) {
            case ECreate:
            case EUpdate:
                merchant = getMerchantById(data.getMerchantId());
                if (merchant != null && merchant instanceof Merchant)
                    ((Merchant) merchant).requestLoad(UFOMerchantLoadType.EGroup, data.getId(), LOAD_DELAY_INTERVAL);
                break;
            default:
                break;
        }
    }

    private void handleCategoryEvent(WsData data) {
        UFOData merchant;
        switch (data.getUpdateType()) {
            case ECreate:
            case EUpdate:
                merchant = getMerchantById(data.getMerchantId());
                if (merchant != null && merchant instanceof Merchant)
                    ((Merchant) merchant).requestLoad(UFOMerchantLoadType.ECategory, data.getId(), LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                merchant = getMerchantById(data.getMerchantId());
                postDataOperation(UFODataOptType.ERemove, merchant, data.getId(), UFODataType.ECategory);
                break;
            default:
                break;
        }
    }

    /**
     * Only orders already in HistoryHelper are reloaded or removed. A reload also needs the
     * merchant to be loaded, because loadOrder skips a null record.
     */
    private void handleOrderEvent(WsData data) {
        UFOData order;
        switch (data.getUpdateType()) {
            case EUpdate:
                UFOData merchant = getMerchantById(data.getMerchantId());
                order = HistoryHelper.getInstance().getItemById(data.getId());
                if (order != null) loadOrder(merchant, data.getId(), LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                order = HistoryHelper.getInstance().getItemById(data.getId());
                if (order != null) postDataOperation(UFODataOptType.ERemove, order, null, UFODataType.EOrder);
                break;
            default:
                break;
        }
    }

    private void handleMenuEvent(WsData data) {
        UFOData merchant;
        switch (data.getUpdateType()) {
            case ECreate:
            case EUpdate:
                merchant = getMerchantById(data.getMerchantId());
                // The result of the merchant lookup, even null, is handed to the request factory.
                loadMenuItem(merchant, data.getId(), LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                merchant = getInstance().getMerchantById(data.getMerchantId());
                postDataOperation(UFODataOptType.ERemove, merchant, data.getId(), UFODataType.EMenu);
                break;
            default:
                break;
        }
    }

    /**
     * loadOrderItem skips the request when the merchant id or the item id is empty, or the order
     * is unknown.
     */
    private void handleOrderItemEvent(WsData data) {
        UFOData order;
        switch (data.getUpdateType()) {
            case EUpdate:
                order = HistoryHelper.getInstance().getItemById(data.getOrderId());
                loadOrderItem(data.getMerchantId(), order, data.getId(), LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                order = HistoryHelper.getInstance().getItemById(data.getOrderId());
                postDataOperation(UFODataOptType.ERemove, order, data.getId(), UFODataType.EOrderItem);
                break;
            default:
                break;
        }
    }

    /**
     * Script and time-window reloads need a loaded merchant and a non-empty id.
     */
    private void handleScriptEvent(WsData data) {
        UFOData merchant;
        String identifier;
        switch (data.getUpdateType()) {
            case ECreate:
            case EUpdate:
                merchant = getMerchantById(data.getMerchantId());
                identifier = data.getId();
                if (merchant != null && !TextUtils.isEmpty(identifier))
                    loadScript(merchant, identifier, LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                merchant = getMerchantById(data.getMerchantId());
                postDataOperation(UFODataOptType.ERemove, merchant, data.getId(), UFODataType.EScript);
                break;
            default:
                break;
        }
    }

    private void handleTimeWindowEvent(WsData data) {
        UFOData merchant;
        String identifier;
        switch (data.getUpdateType()) {
            case ECreate:
            case EUpdate:
                merchant = getMerchantById(data.getMerchantId());
                identifier = data.getId();
                if (merchant != null && !TextUtils.isEmpty(identifier))
                    loadTimeWindow(merchant, identifier, LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                merchant = getMerchantById(data.getMerchantId());
                postDataOperation(UFODataOptType.ERemove, merchant, data.getId(), UFODataType.ETimeWindow);
                break;
            default:
                break;
        }
    }

    /**
     * A sort change reloads whatever holds the order. A category sort reloads all categories of
     * the merchant named by owner id, at once and with caching off. An item sort reloads the
     * category named by owner id, and a modifier sort reloads the modifier group named by owner
     * id, both after 1 s.
     */
    private void handleSortEvent(WsData data) {
        UFOData record;
        UFOData merchant;
        String identifier;
        switch (data.getUpdateType()) {
            case EUpdate:
                switch (data.getSortType()) {
                    case ESortCategory:
                        record = getMerchantById(data.getOwnerId());
                        if (record != null && record instanceof Merchant)
                            requestCategories((Merchant) record, false);
                        break;
                    case ESortItem:
                        identifier = data.getOwnerId();
                        merchant = getMerchantById(data.getMerchantId());
                        if (!TextUtils.isEmpty(identifier) && merchant != null && merchant instanceof Merchant)
                            requestCategory((Merchant) merchant, identifier, LOAD_DELAY_INTERVAL);
                        break;
                    case ESortModifier:
                        merchant = getMerchantById(data.getMerchantId());
                        identifier = data.getOwnerId();
                        if (!TextUtils.isEmpty(identifier) && merchant != null && merchant instanceof Merchant)
                            requestModifierGroup((Merchant) merchant, identifier, LOAD_DELAY_INTERVAL);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A transaction update reloads that transaction after 1 s; the reply goes to HistoryHelper's
     * general list.
     */
    private void handleTransactionEvent(WsData data) {
        switch (data.getUpdateType()) {
            case EUpdate:
                loadTransaction(data.getId(), LOAD_DELAY_INTERVAL);
                break;
            default:
                break;
        }
    }

    /**
     * A loyalty program change reloads the whole merchant rather than a loyalty record.
     */
    private void handleLoyaltyEvent(WsData data) {
        switch (data.getUpdateType()) {
            case EUpdate:
            case EDelete:
                loadRestaurant(data.getMerchantId(), LOAD_DELAY_INTERVAL);
                break;
            default:
                break;
        }
    }

    /**
     * A user loyalty update reloads that loyalty for the stored account after 1 s; the reply
     * updates loyaltiesByMerchantId.
     */
    private void handleUserLoyaltyEvent(WsData data) {
        switch (data.getUpdateType()) {
            case EUpdate:
                Account account = AppPreferences.getInstance().getAccount();
                if (account != null && account.isEffective())
                    loadUserLoyalty(account.getId(), data.getId(), LOAD_DELAY_INTERVAL);
                break;
            default:
                break;
        }
    }

    /**
     * Any claimed-deal update reloads all claimed deals after 1 s, and only for an effective
     * account.
     */
    private void handleDealEvent(WsData data) {
        switch (data.getUpdateType()) {
            case EUpdate:
                Account account = AppPreferences.getInstance().getAccount();
                if (account != null && account.isEffective())
                    loadClaimDeals(LOAD_DELAY_INTERVAL);
                break;
            case EDelete:
                UFOData deal = findItemInMerchant(data.getMerchantId(), data.getId());
                postDataOperation(UFODataOptType.ERemove, deal, data.getId(), UFODataType.EDeal);
                break;
            default:
                break;
        }
    }

    /**
     * A merchant deal create or update fetches the deal at once, without the 1 s delay used
     * elsewhere, and only when both ids are present.
     */
    private void handleMerchantDealEvent(WsData data) {
        UFOData deal;
        switch (data.getUpdateType()) {
            case ECreate:
            case EUpdate:
                if (!TextUtils.isEmpty(data.getMerchantId()) && !TextUtils.isEmpty(data.getId()))
                    loadDeal(data.getMerchantId(), data.getId());
                break;
            case EDelete:
                deal = findItemInMerchant(data.getMerchantId(), data.getId());
                postDataOperation(UFODataOptType.ERemove, deal, data.getId(), UFODataType.EDeal);
                break;
            default:
                break;
        }
    }

    /**
     * Beacon events are ignored unless the merchant is loaded. Updates fetch the beacon
     * immediately.
     */
    private void handleBeaconEvent(WsData data) {
        UFOData merchant = getMerchantById(data.getMerchantId());
        if (merchant != null) {
            switch (data.getUpdateType()) {
                case EUpdate:
                    loadBeacon(merchant, data.getId());
                    break;
                case EDelete:
                    postDataOperation(UFODataOptType.ERemove, merchant, data.getId(), UFODataType.EBeacon);
                    break;
                default:
                    break;
            }
        }
    }
    //endregion

    //region WebSocket Methods
    public void updateWebSocket() {
        // When not connected, connects with the account's token. When connected, reconnects only
        // if the token-based URI differs from the current one, as after another sign-in. With no
        // account, or an ineffective one, the socket is left as it is.
        Account account = AppPreferences.getInstance().getAccount();
        if (!connected) {
            if (account != null && account.isEffective()) {
                String socketUri = buildSocketUri(account.getToken());
                UFOWebSocketHelpers.getInstance().connect(socketUri);
            }
        } else {
            if (account != null && account.isEffective()) {
                String socketUri = buildSocketUri(account.getToken());
                boolean isTheSame = UFOWebSocketHelpers.getInstance().isSameUri(socketUri);
                if (!isTheSame) {
                    UFOWebSocketHelpers.getInstance().disconnect();
                    UFOWebSocketHelpers.getInstance().connect(socketUri);
                }
            }
        }
    }

    private String buildSocketUri(String token) {
        // Example: version 3.1 and token T give wsUrl followed by
        // patronclient?token=T&v=android-3.1. Locale.US keeps the formatting independent of the
        // device locale.
        String userAgent = String.format(Locale.US, "&v=android-%s", AppUtils.getVersionName());
        String uri = ServerConfig.wsUrl + "patronclient?token=" + token + userAgent;
        // the token is left out of the log
        Logger.log(TAG, "web URI: " + ServerConfig.wsUrl + "patronclient");
        return uri;
    }

    private void disconnectSocket() {
        UFOWebSocketHelpers.getInstance().disconnect();
    }
    //endregion

    //region Request Sending
    private void sendDelayedRequest(BaseRequest request, long millSeconds) {
        // Both senders set this object as the request's listener, so every reply comes back
        // through onResponse. The delayed sender passes the delay in ms to scheduleRequest.
        request.setListener(this);
        UFONetworkHelpers.getInstance().scheduleRequest(request, millSeconds);
    }

    private void sendRequest(BaseRequest request) {
        request.setListener(this);
        UFONetworkHelpers.getInstance().execute(request);
    }
    //endregion

    //region Data Methods
    public void signIn(Account account) {
        BaseRequest request = UFORequestFactory.createSignIn(account);
        sendRequest(request);
    }

    public void signInWithFacebook(Account account) {
        BaseRequest request = UFORequestFactory.createFacebookSignInRequest(account);
        sendRequest(request);
    }

    public void signUp(Account account) {
        BaseRequest request = UFORequestFactory.createSignUp(account);
        sendRequest(request);
    }

    public void checkEmail(Account account, String email) {
        BaseRequest request = UFORequestFactory.createCheckEmail(account, email);
        sendRequest(request);
    }

    public void updateProfile(Account account, JSONObject updates) {
        BaseRequest request = UFORequestFactory.createUpdateProfile(account, updates);
        sendRequest(request);
    }

    public void changePassword(Account account, String oldPassword, String newPassword) {
        BaseRequest request = UFORequestFactory.createChangePassword(account, oldPassword, newPassword);
        sendRequest(request);
    }

    public void sendPasswordReset(String email) {
        BaseRequest request = UFORequestFactory.createForgotPassword(email);
        sendRequest(request);
    }

    public void loadOrdersPage(String userId, int offset) {
        // Order pages are fixed at 20 items; the reply is added to HistoryHelper's completed list.
        BaseRequest request = UFORequestFactory.createGetUserOrderListRequest(userId, 20, offset);
        sendRequest(request);
    }

    public void loadMoreMerchants() {
        // Continues from merchantsCount, the number of merchants received since the last restart
        // of the list.
        loadMerchantsFromOffset(merchantsCount);
    }

    /**
     * requestMerchants and loadMerchantsFromOffset both fetch a page of PAGE_LIMIT starting at the
     * given offset.
     */
    public void requestMerchants(int offset) { loadMerchantsFromOffset(offset); }

    public void loadMerchantsFromOffset(int offset) {
        loadMerchantPage(PAGE_LIMIT, offset);
    }

    public void loadMerchantPage(int limit, int offset) {
        BaseRequest request = UFORequestFactory.createGetMerchantsRequest(limit, offset);
        // Marks ELoading before sending. The reply sets EComplete and an error sets ENone.
        setMerchantsStatus(UFOLoadStatus.ELoading);
        sendRequest(request);
    }

    public void fetchMerchant(String identifier, long delay) { loadRestaurant(identifier, delay); }

    public void loadRestaurant(String identifier, long delay) {
        BaseRequest request = UFORequestFactory.createGetMerchantRequest(identifier);
        sendDelayedRequest(request, delay);
    }

    public void searchMoreMerchants(String keyword) {
        // Continues from searchOffset with a full page after LOAD_DELAY_INTERVAL.
        searchMerchantsPage(keyword, searchOffset);
    }

    public void searchMerchantsPage(String keyword, int offset) {
        searchMerchants(keyword, PAGE_LIMIT, offset, LOAD_DELAY_INTERVAL);
    }

    public void searchMerchants(String keyword, int limit, int offset, long delay) {
        BaseRequest request = UFORequestFactory.createMerchantSearch(keyword, limit, offset);
        sendDelayedRequest(request, delay);
    }

    public void requestMenus(Merchant merchant) {
        BaseRequest request = UFORequestFactory.createGetMenuItemsRequest(merchant, 0, -1);
        sendRequest(request);
    }

    /**
     * cacheEnabled is passed to the factory; the socket sort handler passes false.
     */
    public void requestCategories(Merchant merchant, boolean cacheEnabled) {
        BaseRequest request = UFORequestFactory.createGetCategoriesRequest(merchant, 0, -1, cacheEnabled);
        sendRequest(request);
    }

    public void requestCategory(Merchant merchant, String categoryId, long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetCategoryRequest(merchant, categoryId);
        sendDelayedRequest(request, millSeconds);
    }

    public void requestModifiers(Merchant merchant) {
        BaseRequest request = UFORequestFactory.createGetModifiersRequest(merchant, 0, -1);
        sendRequest(request);
    }

    public void requestModifier(Merchant merchant, String identifier, long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetModifierRequest(merchant, identifier);
        sendDelayedRequest(request, millSeconds);
    }

    public void requestModifierGroups(Merchant merchant) {
        BaseRequest request = UFORequestFactory.createGetModifierGroupsRequest(merchant, 0, -1);
        sendRequest(request);
    }

    public void requestModifierGroup(Merchant merchant, String key, long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetModifierGroupRequest(merchant, key);
        sendDelayedRequest(request, millSeconds);
    }

    public void loadScript(UFOData merchant, String scriptId, long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetScriptRequest(merchant, scriptId);
        sendDelayedRequest(request, millSeconds);
    }

    public void loadTimeWindows(UFOData record) {
        BaseRequest request = UFORequestFactory.createGetTimeWindowsRequest(record);
        sendRequest(request);
    }

    public void loadTimeWindow(UFOData record, String identifier, long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetTimeWindowRequest(record, identifier);
        sendDelayedRequest(request, millSeconds);
    }

    public void loadMenuItem(UFOData record, String identifier, long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetMenuItemRequest(record, identifier);
        sendDelayedRequest(request, millSeconds);
    }

    public void loadOrder(UFOData record, String identifier, long millSeconds) {
        if (record != null && !TextUtils.isEmpty(identifier)) {
            BaseRequest request = UFORequestFactory.createGetOrderRequest(record, identifier);
            sendDelayedRequest(request, millSeconds);
        }
    }

    public void addFavoriteDeal(UFOData record) {
        BaseRequest request = UFORequestFactory.createAddFavoriteDealRequest(record);
        sendRequest(request);
    }

    public void removeFavoriteDeal(UFOData record) {
        BaseRequest request = UFORequestFactory.createDeleteFavoriteDealRequest(record);
        sendRequest(request);
    }

    public void loadTransaction(String identifier, long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetTransactionRequest(identifier);
        sendDelayedRequest(request, millSeconds);
    }

    public void requestUserBills(String userId) {
        BaseRequest request = UFORequestFactory.createGetUserBillsRequest(userId);
        sendRequest(request);
    }

    /**
     * Loads loyalties only from ENone and only for an effective account; the full-list reply
     * completes the status.
     */
    public void loadLoyaltiesIfNeeded() {
        Account account = AppPreferences.getInstance().getAccount();
        if (loyaltiesStatus == UFOLoadStatus.ENone && account != null && account.isEffective()) {
            setLoyaltiesStatus(UFOLoadStatus.ELoading);
            BaseRequest request = UFORequestFactory.createGetUserLoyaltiesRequest(account.getId());
            sendRequest(request);
        }
    }

    public void loadUserLoyalty(String userId, String loyaltyId, long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetUserLoyaltyRequest(userId, loyaltyId);
        sendDelayedRequest(request, millSeconds);
    }

    /**
     * Sent at once; the reply is handled by the EGetDeal case.
     */
    public void loadDeal(String merchantId, String dealId) {
        BaseRequest request = UFORequestFactory.createGetDealRequest(merchantId, dealId);
        sendRequest(request);
    }

    public void loadFavoriteDealsPage() { loadFavoriteDeals(); }

    public void loadFavoriteDeals() {
        BaseRequest request = UFORequestFactory.createGetFavoriteDealsRequest();
        sendRequest(request);
    }

    public void loadFavoriteDealsIfNeeded() {
        Account account = AppPreferences.getInstance().getAccount();
        if (favoriteDealsStatus == UFOLoadStatus.ENone && account != null && account.isEffective()) {
            setFavoriteDealsStatus(UFOLoadStatus.ELoading);
            loadFavoriteDeals();
        }
    }

    /**
     * Deal searches are scheduled LOAD_DELAY_INTERVAL ahead rather than sent at once.
     */
    public void searchDealsAt(Location location, int limit, int offset, String identifier) {
        BaseRequest request = UFORequestFactory.createDealSearch(location, limit, offset, identifier);
        sendDelayedRequest(request, LOAD_DELAY_INTERVAL);
    }

    /**
     * Builds a deal-search request only to read its type code, and never sends it.
     * DelayedMessenger messages queued under that code are cancelled.
     */
    public void cancelDealSearch(Location location, int limit, int offset) {
        BaseRequest request = UFORequestFactory.createDealSearch(location, limit, offset, "");
        int requestType = request.getTypeCode();
        DelayedMessenger.getInstance().cancelMessages(requestType);
    }

    /**
     * Config needs no account. Any successful reply leaves the status at EComplete, so config is
     * asked for once unless an error resets it.
     */
    public void loadConfigIfNeeded() {
        if (configStatus == UFOLoadStatus.ENone) {
            setConfigStatus(UFOLoadStatus.ELoading);
            BaseRequest request = UFORequestFactory.createGetConfigRequest();
            sendRequest(request);
        }
    }

    public void addFavoriteMerchant(UFOData record) {
        BaseRequest request = UFORequestFactory.createAddFavoriteMerchant(record);
        sendRequest(request);
    }

    public void removeFavoriteMerchant(UFOData record) {
        BaseRequest request = UFORequestFactory.createDeleteFavoriteMerchantRequest(record);
        sendRequest(request);
    }

    public void loadBeacons(UFOData record) {
        BaseRequest request = UFORequestFactory.createGetBeaconsRequest(record);
        sendRequest(request);
    }

    /**
     * Raw load with no status check; loadFavoriteMerchantsIfNeeded adds the check.
     */
    public void loadFavoriteMerchants(long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetFavoriteMerchantsRequest();
        sendDelayedRequest(request, millSeconds);
    }

    public void requestFavoriteMerchants(long millSeconds) { loadFavoriteMerchantsIfNeeded(millSeconds); }

    /**
     * Keyed on favoriteMerchantsStatus, which applyFavoriteMerchants completes.
     */
    public void loadFavoriteMerchantsIfNeeded(long millSeconds) {
        Account account = AppPreferences.getInstance().getAccount();
        if (favoriteMerchantsStatus == UFOLoadStatus.ENone && account != null && account.isEffective()) {
            setFavoriteMerchantsStatus(UFOLoadStatus.ELoading);
            loadFavoriteMerchants(millSeconds);
        }
    }

    /**
     * No status check. The socket deal handler uses it with a 1 s delay, and
     * loadClaimDealsIfNeeded uses it with 0.
     */
    public void loadClaimDeals(long millSeconds) {
        BaseRequest request = UFORequestFactory.createGetClaimDealsRequest();
        sendDelayedRequest(request, millSeconds);
    }

    /**
     * Also called after sign-in; a claim status that is already EComplete blocks it.
     */
    public void loadClaimDealsIfNeeded() {
        Account account = AppPreferences.getInstance().getAccount();
        if (claimDealsStatus == UFOLoadStatus.ENone && account != null && account.isEffective()) {
            setClaimDealsStatus(UFOLoadStatus.ELoading);
            loadClaimDeals(0);
        }
    }

    /**
     * Requests favorites only from ENone with an effective account. The reply fills favoriteItems
     * and menuItemCache.
     */
    public void loadFavoriteItemsIfNeeded() {
        Account account = AppPreferences.getInstance().getAccount();
        if (favoriteItemsStatus == UFOLoadStatus.ENone && account != null && account.isEffective()) {
            setFavoriteItemsStatus(UFOLoadStatus.ELoading);
            BaseRequest request = UFORequestFactory.createGetFavoritesRequest(0, -1);
            sendRequest(request);
        }
    }

    public void claimDeal(UFOData record) {
        BaseRequest request = UFORequestFactory.createClaimDealRequest(record);
        sendRequest(request);
    }

    /**
     * No account check here. It runs until an error returns the status to ENone, and resetAll
     * leaves userDataStatus untouched.
     */
    public void loadProfileIfNeeded() {
        if (userDataStatus == UFOLoadStatus.ENone) {
            setUserDataStatus(UFOLoadStatus.ELoading);
            BaseRequest request = UFORequestFactory.createVerifyToken();
            sendRequest(request);
        }
    }

    public void loadBeacon(UFOData merchant, String identifier) {
        BaseRequest request = UFORequestFactory.createGetBeaconRequest(merchant, identifier);
        sendRequest(request);
    }

    public void addFavoriteItem(UFOData merchant, UFOData record) {
        BaseRequest request = UFORequestFactory.createAddFavoriteItem(merchant, record);
        sendRequest(request);
    }

    public void removeFavoriteItem(UFOData merchant, UFOData record) {
        BaseRequest request = UFORequestFactory.createRemoveFavoriteItem(merchant, record);
        sendRequest(request);
    }

    public void payOrder(UFOData merchant, String orderId, double amount, long tipAmount) {
        BaseRequest request = UFORequestFactory.createPaymentConfirm(merchant, orderId, amount, tipAmount);
        sendRequest(request);
    }

    public void payFrozenOrder(UFOData merchant, String orderId, JSONObject body) {
        BaseRequest request = UFORequestFactory.createPaymentConfirmBody(merchant, orderId, body);
        sendRequest(request);
    }

    public void createOrder(UFOData record, JSONObject payload) {
        BaseRequest request = UFORequestFactory.createCreateOrderRequest(record, payload);
        sendRequest(request);
    }

    public void bindCard(Account account, JSONObject token) {
        BaseRequest request = UFORequestFactory.createBindCard(account, token);
        sendRequest(request);
    }

    public void unbindCard(Account account, JSONObject token) {
        BaseRequest request = UFORequestFactory.createUnbindCard(account, token);
        sendRequest(request);
    }

    public void loadOrderItem(String merchantId, UFOData order, String identifier, long millSeconds) {
        if (!TextUtils.isEmpty(merchantId) && order != null && !TextUtils.isEmpty(identifier)) {
            BaseRequest request = UFORequestFactory.createGetOrderItemRequest(merchantId, order, identifier);
            sendDelayedRequest(request, millSeconds);
        }
    }

    public void refreshPushToken() {
        // TextUtils.isEmpty treats null as empty, so nothing is sent while no token is available.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) registerPushToken(token);
    }

    public void registerPushToken(String token) {
        Account account = AppPreferences.getInstance().getAccount();
        // The token is sent as a profile update. The reply runs the EUpdateProfile case, which
        // updates the account and saves it.
        if (account != null && account.isEffective()) {
            JSONObject deviceToken = Account.createDeviceTokenJson(token);
            getInstance().updateProfile(account, deviceToken);
        }
    }

    /**
     * History loads only from ENone with an effective account. Bills are requested; the
     * EGetUserBills reply sets EComplete, while an error during ELoading resets the status to
     * ENone.
     */
    public void loadOrders() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective()) {
            UFOLoadStatus loadStatus = HistoryHelper.getInstance().getLoadStatus();
            if (loadStatus == UFOLoadStatus.ENone) {
                HistoryHelper.getInstance().setLoadStatus(UFOLoadStatus.ELoading);
                requestUserBills(account.getId());
            }
        }
    }
    //endregion
}
