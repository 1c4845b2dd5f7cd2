package com.obnerex.patron.helpers;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.DataList;
import com.obnerex.patron.data.HistoryItem;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.data.UFOOrderItem;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.data.comparators.CreatedTimeComparator;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Process-wide store of the patron's order history. The full set of known items is kept by ID, and
 * history items are routed into unpaid, active, completed, pending and general lists. A list stays
 * null until something is first routed into it, so every reader checks for null.
 */
public class HistoryHelper implements EventCallback {

    private final static Object stateLock = new Object();
    private final static Object listLock = new Object();

    private final static CreatedTimeComparator createdTimeComparator = new CreatedTimeComparator();

    private static volatile HistoryHelper instance = null;

    private Map<String, UFOData> itemsById = null;
    private DataList unpaidList = null;
    private DataList activeList = null;
    private DataList completedList = null;
    private DataList pendingList = null;
    private DataList generalList = null;
    private Map<String, Integer> checkNumbers = null;

    /**
     * The listener is held weakly so the helper does not keep it alive. Once it has been
     * collected, notifications are silently dropped.
     */
    private WeakReference<ReadyCallback> listener;

    private boolean busy = false;

    private UFOLoadStatus loadStatus = UFOLoadStatus.ENone;

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two racing
     * threads from each creating one.
     */
    public static HistoryHelper getInstance() {

        if (instance == null) {

            synchronized (HistoryHelper.class) {

                if (instance == null)
                    instance = new HistoryHelper();

            }

        }

        return instance;
    }

    private HistoryHelper() {

    }

    // Sets listener to be notified when data is loaded
    public void setListener(ReadyCallback listener) {

        if (listener != null)
            this.listener = new WeakReference<>(listener);
        else
            this.listener = null;
    }

    // Clears the listener only if it is the given one
    public void clearListener(ReadyCallback listener) {
        if (this.listener != null && this.listener.get() == listener)
            this.listener = null;
    }

    // Notifies listener of loading progress
    private void notifyListener() {

        if (listener != null) {

            ReadyCallback readyCallback = listener.get();

            if (readyCallback != null)
                readyCallback.onReady();

        }

    }

    // Resets internal data structures
    public void reset() {

        // Lists and the ID map are dropped rather than emptied, and the next add recreates them.
        // The busy flag is also cleared.
        setLoadStatus(UFOLoadStatus.ENone);

        itemsById = null;
        unpaidList = null;
        activeList = null;
        completedList = null;
        pendingList = null;
        generalList = null;
        checkNumbers = null;

        setBusy(false);
    }

    public UFOLoadStatus getLoadStatus() {
        return loadStatus;
    }

    // Sets the current load status
    void setLoadStatus(UFOLoadStatus status) {

        // An unchanged status returns without taking the lock. A change is written under
        // stateLock.
        if (loadStatus != status)
        {
            synchronized (stateLock) {
                loadStatus = status;
            }
        }

    }

    // Adds data value to 'general' list
    void addToGeneralList(Object data, boolean refreshEnabled) {
        addToGeneralListInternal(data, refreshEnabled);
    }

    // Wraps effective orders into history items and adds them to the
    // completed list as they are
    void addToCompletedList(Object data, boolean refreshEnabled) {

        // Only effective orders are kept. Anything that is neither an order nor an ArrayList adds
        // an empty batch, but the completed list is still created and refreshed.
        ArrayList<UFOData> newData = new ArrayList<>();

        if (data instanceof ArrayList<?>) {

            ArrayList<?> list = (ArrayList<?>) data;

            for (Object item : list) {

                if (item instanceof UFOOrder) {

                    UFOOrder order = (UFOOrder) item;

                    if (order.isEffective()) {

                        HistoryItem historyItem = new HistoryItem(order);
                        historyItem.recalculate();

                        newData.add(historyItem);
                    }

                }

            }

        }
        else if (data != null && data instanceof UFOOrder) {

            UFOOrder order = (UFOOrder) data;

            if (order.isEffective()) {

                HistoryItem historyItem = new HistoryItem(order);
                historyItem.recalculate();

                newData.add(historyItem);

            }

        }

        if (completedList == null) {
            completedList = new DataList(createdTimeComparator);
        }

        // These items go straight into the completed list. They bypass the ID map and the status
        // routing done by addToDataList.
        completedList.addData(newData, refreshEnabled);
        refreshList(completedList);

    }

    // Main method for adding different types of data
    void addToDataList(Object data, boolean clear, boolean refreshEnabled) {

        Logger.log("UFOHistoryHelpers", "addToDataList: " + data);

        // A null data argument empties the ID map. The map is also created here if needed, so the
        // loop below never sees a null map.
        addToItemMap(data, refreshEnabled);

        // Remove all lists except completed and general
        if (clear) {

            if (activeList != null && activeList.hasItems())
                activeList.clear();

            if (pendingList != null && pendingList.hasItems())
                pendingList.clear();

            if (unpaidList != null && unpaidList.hasItems())
                unpaidList.clear();

        }

        // Attempt to insert a history item back into data structures

        // Iterate through available order history items...
        for (Object key : itemsById.keySet()) {

            // Get data object by key and route it to the history lists
            addOrderToHistory(itemsById.get(key.toString()), false);

        }

        refreshLists();

        refreshState();
        refreshTimers();

    }

    // Removes data from history item data source
    public void removeFromDataList(Object data, boolean refreshEnabled) {

        Logger.log("UFOHistoryHelpers", "removeFromDataList: " + data);

        if (data instanceof ArrayList<?>) {

            ArrayList<?> list = (ArrayList<?>) data;

            // Per-item removal passes false, so only effective orders are taken off the lists and
            // refreshing waits for one refreshLists() call. A single object passes true, which
            // removes it even when it is not effective and refreshes each touched list.
            for (Object item : list){

                removeOrderFromHistory(item, false);
                removeFromItemMap(item, refreshEnabled);

            }

            refreshLists();

        } else if (data != null) {

            removeOrderFromHistory(data, true);
            removeFromItemMap(data, refreshEnabled);
        }

        refreshState();
        refreshTimers();
        notifyListener();

    }

    // Wraps an order into a history item and routes it to the lists
    private void addOrderToHistory(Object data, boolean refreshEnabled) {

        if (data instanceof UFOOrder) {

            UFOOrder order = (UFOOrder) data;

            // With refreshEnabled true an order is routed even if it is not effective. That is the
            // path onEvent uses.
            if (refreshEnabled || order.isEffective()) {

                HistoryItem historyItem = new HistoryItem(order);
                dispatchAdd(historyItem, refreshEnabled);

            }

        }

    }

    // Wraps an order into a history item and removes it from the lists
    private void removeOrderFromHistory(Object data, boolean refreshEnabled) {

        if (data instanceof UFOOrder) {

            UFOOrder order = (UFOOrder) data;

            if (refreshEnabled || order.isEffective()) {

                HistoryItem historyItem = new HistoryItem(order);
                dispatchRemove(historyItem, refreshEnabled);

            }

        }

    }

    // Adds data value to 'general' list and refreshes it
    private void addToGeneralListInternal(Object data, boolean refreshEnabled) {

        if (generalList == null) {
            generalList = new DataList(createdTimeComparator);
        }

        generalList.addData(data, refreshEnabled);
        refreshList(generalList);

    }

    private void addToItemMap(Object data, boolean refreshEnabled) {

        // A LinkedHashMap keeps insertion order, so the routing loop in addToDataList visits items
        // in the order they were first added. Re-putting an existing ID replaces the value but
        // keeps its position.
        if (itemsById == null)
            itemsById = new LinkedHashMap<String, UFOData>();

        if (data != null) {

            // Add data to item map
            if (data instanceof UFOData) {

                UFOData item = (UFOData) data;
                itemsById.put(item.getId(), item);
            }
            else if (data instanceof ArrayList<?>) {

                ArrayList<?> list = (ArrayList<?>) data;

                for (Object item : list) {

                    if (item instanceof UFOData) {

                        UFOData listItem = (UFOData) item;
                        itemsById.put(listItem.getId(),
                                listItem);

                    }

                }

            }

        }
        else {
            itemsById.clear();
        }

    }

    private void removeFromItemMap(Object data, boolean refreshEnabled) {

        if (itemsById != null) {
            // Remove data from item map
            if (data instanceof UFOOrder) {

                UFOOrder order = (UFOOrder) data;

                if (itemsById.containsKey(order.getId()))
                    itemsById.remove(order.getId());

            }

        }

    }

    // Routes takeaway orders to completed or pending lists.
    private void routeTakeaway(HistoryItem data, boolean refreshEnabled) {

        // Handle completed order
        if (data.getStatus() == UFOOrderStatus.ECompleted) {

            if (completedList == null) {
                completedList = new DataList(createdTimeComparator);
            }

            removeFromList(pendingList, data, refreshEnabled);

            removeFromList(completedList, data, false);
            addToList(completedList, data, refreshEnabled);
        }
        // Handle other status, move to 'pending'
        else {

            if (pendingList == null) {
                pendingList = new DataList(createdTimeComparator);
            }

            removeFromList(pendingList, data, false);
            addToList(pendingList, data, refreshEnabled);
        }

    }

    // Routes eat-in orders by status: completed orders go to the completed
    // list, paid and no longer frozen or closed orders go to the active list,
    // the rest goes to the unpaid list. Unpaid and pending orders are skipped.
    private void routeByStatus(HistoryItem data, boolean refreshEnabled) {

        // Unpaid and pending orders are ignored
        if (data.getStatus() == UFOOrderStatus.EUnpaid
                || data.getStatus() == UFOOrderStatus.EPending) {

        }
        // Handle completed order
        else if (data.getStatus() == UFOOrderStatus.ECompleted) {

            if (completedList == null) {
                completedList = new DataList(createdTimeComparator);
            }

            // Before being added to completed, the item is taken out of both unpaid and active.
            removeFromList(unpaidList, data, refreshEnabled);
            removeFromList(activeList, data, refreshEnabled);

            removeFromList(completedList, data, false);
            addToList(completedList, data, refreshEnabled);
        }
        // Handle other status (including active orders)
        else {

            // A frozen paid order falls through to the unpaid list, like every other non-closed
            // status.
            if ((data.getStatus() == UFOOrderStatus.EPaid && !data.getOrder()
                    .isFrozen()) || data.getStatus() == UFOOrderStatus.EClose) {

                if (activeList == null) {
                    activeList = new DataList(createdTimeComparator);
                }

                removeFromList(unpaidList, data, refreshEnabled);
                removeFromList(activeList, data, false);
                addToList(activeList, data, refreshEnabled);

            } else {

                if (unpaidList == null) {
                    unpaidList = new DataList(createdTimeComparator);
                }

                removeFromList(unpaidList, data, false);
                addToList(unpaidList, data, refreshEnabled);

            }

        }

    }

    // Routes order to applicable data list depending on order type and status
    private void dispatchAdd(HistoryItem data, boolean refreshEnabled) {

        // Routing runs under listLock. Package types other than eat-in and the two takeaway kinds
        // are not listed anywhere.
        synchronized (listLock) {

            switch (data.getPackageType()) {
                case EEatIn:
                    // This is eat-in, disseminate order to various lists based
                    // on status
                    routeByStatus(data, refreshEnabled);
                    break;
                case ETakeaway:
                case ETakeawayEatIn:
                    // Takeaway orders go to pending or completed lists
                    routeTakeaway(data, refreshEnabled);
                    break;
                default:
                    break;
            }

        }

    }

    // Routes order to applicable data list depending on order type
    private void dispatchRemove(HistoryItem data, boolean refreshEnabled) {

        synchronized (listLock) {

            // Eat-in orders are never put in pending and takeaway orders never in unpaid or
            // active, so each case only touches lists the type can reach.
            switch (data.getPackageType()) {
                case EEatIn:
                    // This is eat-in, remove order from all eat-in lists
                    removeFromList(unpaidList, data, refreshEnabled);
                    removeFromList(completedList, data, refreshEnabled);
                    removeFromList(activeList, data, refreshEnabled);
                    break;
                case ETakeaway:
                case ETakeawayEatIn:
                    // Takeaway orders, simply remove orders
                    removeFromList(pendingList, data, refreshEnabled);
                    removeFromList(completedList, data, refreshEnabled);
                    break;
                default:
                    break;
            }

        }

    }

    // Adds data value to the list, or updates an existing item with the same ID
    private void addToList(DataList list, HistoryItem data, boolean refreshEnabled) {

        if (list != null) {

            // Check for duplicate, update item if applicable
            UFOData duplicateItem = list.getItem(data.getId());

            // For an existing ID the stored entry is replaced through addItem, and the previously
            // stored instance is recalculated. A new ID is appended and the incoming item is
            // recalculated.
            if (duplicateItem != null) {

                list.addItem(data, false);

                if (duplicateItem instanceof HistoryItem)
                    ((HistoryItem) duplicateItem).recalculate();

            }
            else {

                list.addData(data, false);
                data.recalculate();
            }

            if (refreshEnabled)
                list.refresh();

            // The list is re-sorted with CreatedTimeComparator after every add, whether or not it
            // was refreshed.
            list.sortItems();

        }

    }

    // Removes data value from corresponding list
    private void removeFromList(DataList list, HistoryItem data, boolean refreshEnabled) {

        if (list != null) {

            // The timer is cancelled only when an item was actually removed. Its message id is the
            // history item's hashCode().
            if (list.removeItem(data, false))
                cancelTimer(data.hashCode());

            if (refreshEnabled)
                list.refresh();

        }

    }

    public boolean hasActiveOrders() {
        return (unpaidList != null && unpaidList.hasItems())
                || (pendingList != null && pendingList.hasItems())
                || (activeList != null && activeList.hasItems());
    }

    public int getPendingCount() {
        return (pendingList != null) ? pendingList.size() : 0;
    }

    public int getActiveCount() {
        return (activeList != null) ? activeList.size() : 0;
    }

    /**
     * Only EUnpaid and EPaid are counted. EPaid reports the completed list, and every other status
     * returns 0.
     */
    public int getCountByStatus(UFOOrderStatus status) {

        int size = 0;

        switch (status) {
            case EUnpaid:

                if (unpaidList != null)
                    size = unpaidList.size();

                break;
            case EPaid:

                if (completedList != null)
                    size = completedList.size();

                break;
            default:
                break;
        }

        return size;
    }

    public ArrayList<String> getFrozenOrderIds() {

        ArrayList<String> ids = new ArrayList<>();

        // Entries may be raw orders or history items, so both forms are checked. Each matching
        // entry adds its order ID.
        if (unpaidList != null && unpaidList.size() > 0) {

            for (UFOData item : unpaidList.getItems()) {

                if (item instanceof UFOOrder) {

                    UFOOrder order = (UFOOrder) item;

                    if (order.isFrozen()) {

                        ids.add(order.getId());
                    }

                }

                if (item instanceof HistoryItem) {
                    UFOOrder order = ((HistoryItem) item).getOrder();

                    if (order != null && order.isFrozen()) {
                        ids.add(order.getId());
                    }

                }

            }

        }

        return ids;
    }

    public ArrayList<UFOData> getPendingList() {
        return pendingList != null ? pendingList.getItems() : null;
    }

    public ArrayList<UFOData> getActiveList() {
        return activeList != null ? activeList.getItems() : null;
    }

    // Retrieves merchant ID of the first unpaid or pending order
    public String getFirstOrderMerchantId() {

        if (unpaidList != null) {

            UFOData order = getFirstItem(unpaidList);

            if (order != null && order instanceof HistoryItem) {
                return ((HistoryItem) order).getMerchantId();
            }

        }

        if (pendingList != null) {

            UFOData order = getFirstItem(pendingList);

            if (order != null && order instanceof HistoryItem) {
                return ((HistoryItem) order).getMerchantId();
            }

        }

        return "";
    }

    public ArrayList<UFOData> getListByStatus(UFOOrderStatus status) {

        // EPaid maps to the completed list and every other status to the unpaid list. Returns null
        // when that list has not been created.
        switch (status) {
            case EPaid:

                if (completedList != null)
                    return completedList.getItems();

                break;
            default:

                if (unpaidList != null)
                    return unpaidList.getItems();

                break;
        }

        return null;
    }

    // Retrieves exact item by ID
    public UFOData getItemById(String id) {
        return itemsById != null ? itemsById.get(id) : null;
    }

    public void putCheckNumber(String orderId, int checkNumber) {

        if (checkNumbers == null) {
            checkNumbers = new HashMap<>();
        }

        checkNumbers.put(orderId, checkNumber);
    }

    public boolean hasValidCheckNumber(UFOOrder order) {

        boolean result = true;

        // Orders from a merchant whose provider matches the literal below, ignoring case, always
        // pass. Orders without a merchant ID, or whose merchant is not found, fall through to the
        // stored check-number test.
        if(order != null && !TextUtils.isEmpty(order.getMerchantId())) {

            Merchant merchant = (Merchant) DataHelpers.getInstance().getMerchantById(order.getMerchantId());

            if (merchant != null && merchant.getProvider().equalsIgnoreCase("softpoint"))
                return result;

        }

        // Valid only when a check number was stored for this order ID and equals the order's own.
        // A null order yields false.
        result = checkNumbers != null
                && order != null
                && checkNumbers.get(order.getId()) != null
                && order.getCheckNumber() == checkNumbers.get(order.getId());

        return result;
    }

    // Refreshes all lists
    private void refreshLists() {
        refreshList(completedList);
        refreshList(activeList);
        refreshList(unpaidList);
        refreshList(pendingList);
        refreshList(generalList);
    }

    private void refreshList(DataList list) {

        if (list != null)
            list.refresh();

    }

    // Updates current state of application
    private void refreshState() {

        // Note - we pick the first restaurant only if there IS an active order.
        if ((pendingList != null && pendingList.hasItems())
                || (unpaidList != null && unpaidList.hasItems())) {

            String merchantId = getFirstOrderMerchantId();

            // Apply settings
            AppPreferences.getInstance().setMerchantId(merchantId);

        }

    }

    private UFOData getFirstItem(DataList list) {

        UFOData result = null;

        if (list != null && list.hasItems()) {

            ArrayList<UFOData> items = list.getItems();

            if (items != null && !items.isEmpty()) {
                result = items.get(0);
            }

        }

        return result;
    }

    // Cancels timer for provided item
    private void cancelTimer(int what) {

        Logger.log("UFOHistoryHelpers", "cancelTimer: " + what);
        DelayedMessenger.getInstance().cancelMessages(what);

    }

    // Triggers data update
    @Override
    public void onEvent(int what, Object data) {

        Logger.log("UFOHistoryHelpers", "onExpire - what: " + what);

        // Handles history items once timer is expired
        if (data != null && data instanceof HistoryItem) {

            HistoryItem item = (HistoryItem) data;

            // Order is still open
            if (item.getStatus() == UFOOrderStatus.EOpen) {

                // Force refresh server data unless a load is in progress.
                if (HistoryHelper.getInstance().getLoadStatus() != UFOLoadStatus.ELoading) {
                    // Get active account
                    Account account = AppPreferences.getInstance().getAccount();

                    if (account != null && account.isEffective()) {
                        String accountId = account.getId();

                        // Refetch the account's bills to force a refresh
                        DataHelpers.getInstance().requestUserBills(accountId);
                    }

                }

            }
            // Re-route other items to the applicable lists
            else {

                // Routing with refreshEnabled true places the item even if its order is not
                // effective.
                dispatchAdd(item, true);
                refreshState();
            }

            // The listener is notified for every history-item event, including the invalidation
            // path.
            notifyListener();

        }

    }

    private void refreshTimers() {
        refreshState();
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    // Checks all users items that are 'pending' or 'unpaid', and returns true
    // if any is alcohol.
    public boolean hasAlcoholItems() {

        // A JSONException from reading order items is logged, and the method then reports false.
        try {

            // Holds all items for pending and unpaid orders
            ArrayList<UFOData> activeItems = new ArrayList<>();

            // Holds items for pending orders
            ArrayList<UFOData> pendingItems = getPendingList();

            // Holds items for unpaid orders
            ArrayList<UFOData> unpaidItems = getListByStatus(UFOOrderStatus.EUnpaid);

            if (pendingItems != null && !pendingItems.isEmpty()) {
                activeItems.addAll(pendingItems);
            }

            if (unpaidItems != null && !unpaidItems.isEmpty()) {
                activeItems.addAll(unpaidItems);
            }

            // If there are active items....
            if (!activeItems.isEmpty()) {

                // Loop through active items - check for alcohol
                for (UFOData data : activeItems) {

                    if (data instanceof HistoryItem) {

                        HistoryItem item = (HistoryItem) data;
                        ArrayList<UFOData> orderItems = item.getOrder().itemList();

                        // If current order has items...
                        if (orderItems != null && !orderItems.isEmpty()) {

                            for (UFOData orderData : orderItems) {

                                if (orderData instanceof UFOOrderItem) {

                                    UFOOrderItem orderItem = (UFOOrderItem) orderData;

                                    // If the item is alcohol, we break out of
                                    // the whole thing
                                    if (orderItem.checkAlcohol()) {
                                        return true;
                                    }

                                }

                            }

                        }

                    }

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void clearActiveList() {
        // Unlike reset(), only the active list is dropped. The next routing of a paid or closed
        // eat-in order recreates it.
        activeList = null;
    }

    /**
     * Returns open or accepted eat-in orders from the unpaid list that are not frozen. Returns an
     * empty list, never null.
     */
    public ArrayList<UFOData> getOpenDineInOrders() {

        ArrayList<UFOData> orders = new ArrayList<>();

        if (unpaidList != null && unpaidList.size() > 0) {

            for (UFOData item : unpaidList.getItems()) {

                if (item instanceof HistoryItem) {

                    HistoryItem historyItem = (HistoryItem) item;


                    if ((historyItem.getStatus() == UFOOrderStatus.EOpen || historyItem.getStatus() == UFOOrderStatus.EAccepted)
                            && historyItem.getPackageType() == UFOPackageType.EEatIn
                            && !historyItem.getOrder().isFrozen()) {

                        orders.add(item);
                    }

                }

            }

        }

        return orders;
    }

}
