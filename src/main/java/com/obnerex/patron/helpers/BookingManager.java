/*
 * Keeps one shared booking: merchant and merchant id, package type, tip percentage and line items.
 * Events posted with postEvent or postEventWithArg are sent through messageHandler and handled by
 * onMessage, which switches on the event type, changes the state and then tells the weakly held
 * listener, taking the result from arg1. Item changes, item resets and tip changes write the
 * booking as JSON into AppPreferences under the current account id, and loadSavedState reads it
 * back when the instance is built. A restored cart stays pending until restoreMerchant finds the
 * saved merchant with at least one menu and hands that merchant to each item.
 */
package com.obnerex.patron.helpers;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.DataEvent;
import com.obnerex.patron.data.CategoryData;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOLineItem;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.handler.BackgroundMessenger;
import com.obnerex.patron.handler.MessageCallback;
import com.obnerex.patron.ui.home.UFOFavoriteMerchantHostFragment;
import com.obnerex.patron.ui.home.UFOMerchantHostFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingManager implements MessageCallback {

    /**
     * Created lazily by getInstance with double-checked locking; volatile is what lets the
     * unsynchronized first check see a fully constructed object.
     */
    private static volatile BookingManager instance = null;
    /**
     * Held weakly, so the manager does not keep the listener reachable; once it is collected,
     * notifyListener quietly skips the call.
     */
    private WeakReference<UFOBookingListener> listener;

    private static final Object mRestoreLock = new Object();
    /**
     * Set only by loadSavedState when it restored at least one item and a merchant_id; cleared by
     * doRestore or reset.
     */
    private boolean restorePending = false;

    private UFOPackageType packageType = UFOPackageType.ENone;
    private static final Object mMerchantLock = new Object();
    private String merchantId = "";
    private UFOData merchant = null;
    /**
     * Kept as a double, but updateTipPercentage accepts and compares whole numbers only.
     */
    private double tipPercentage = 0.0;
    /**
     * Null stands for an empty cart; readers treat null and empty alike, and canAddItem and
     * getItemCount replace null with an empty list.
     */
    private ArrayList<UFOLineItem> lineItems;
    private boolean saveEnabled = true;
    /**
     * Separate from lineItems: never saved and never touched by events, only by its setter and
     * getter.
     */
    private ArrayList<UFOLineItem> pendingLineItems = null;
    /**
     * Changed only by setReady, resetLineItems and a merchant change in updateBookingItem, where
     * it becomes true.
     */
    private boolean ready = true;

    private BackgroundMessenger messageHandler;

    /**
     * Saved state is loaded once here, so the first getInstance call reads the account that is
     * current at that moment; reload repeats the load later.
     */
    private BookingManager() {
        messageHandler = new BackgroundMessenger(this);

        loadSavedState();
    }

    public static BookingManager getInstance() {
        if (instance == null) {
            synchronized (BookingManager.class) {
                if (instance == null) {
                    instance = new BookingManager();
                }
            }
        }
        return instance;
    }

    public void setListener(UFOBookingListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Tries to finish a pending restore now and reports whether it is still pending, which is true
     * while the merchant or its menus are not yet available.
     */
    public boolean restoreIfPending() {
        restoreMerchant();
        return restorePending;
    }

    public void setSaveEnabled(boolean enabled) {
        this.saveEnabled = enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    @Override
    public void onMessage(Message msg) {
        if (msg == null) return;

        UFOBookingType type = UFOBookingType.fromValue(msg.what);
        boolean result = (msg.arg1 == 1);
        switch (type) {
            case ERestore:
                restoreMerchant();
                break;
            case EUpdate:
                updateBookingItem(msg.obj);
                break;
            case EAddLineItem:
                addLineItem(msg.obj);
                break;
            case ERemoveLineItem:
                removeLineItem(msg.obj);
                break;
            case EResetLineItems:
                resetLineItems();
                break;
            case EUpdateTipPercentage:
                updateTipPercentage(msg.obj);
                break;
            case EReset:
                reset();
                break;
        }

        notifyListener(type, result);
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId( String id) {
        synchronized (mMerchantLock) {
            this.merchantId = id;
        }
    }

    /**
     * Re-reads the saved JSON over the current fields, and fields the JSON does not set keep their
     * values; then it attempts the restore.
     */
    void reload() {
        loadSavedState();
        restoreMerchant();
    }

    /**
     * Acts only while a restore is pending. It looks up merchantId through DataHelpers and
     * finishes only for a Merchant with at least one menu; otherwise the restore stays pending,
     * and merchant keeps whatever the lookup returned, including null.
     */
    private void restoreMerchant() {
        synchronized (mRestoreLock) {
            if (restorePending) {
                if(!TextUtils.isEmpty(merchantId)) {
                    merchant = DataHelpers.getInstance().getMerchantById(merchantId);
                    if (merchant != null && merchant instanceof Merchant) {
                        ArrayList<UFOData> menus = ((Merchant) merchant).getMenus();
                        if (menus != null && !menus.isEmpty()) {
                            doRestore();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no messenger, which turns postEvent and postEventWithArg into
     * no-ops.
     */
    private Message obtainMessage() {
        return (messageHandler != null) ? messageHandler.obtainMessage() : null;
    }

    private void sendMessage(Message msg) {
        if (msg != null && messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Puts the event type in what and the payload in obj; arg1 is left as the obtained message
     * carries it.
     */
    public void postEvent( UFOBookingType type, Object obj) {
        Message message = obtainMessage();
        if (message != null) {
            message.what = type.getValue();
            message.obj = obj;
            sendMessage(message);
        }
    }

    /**
     * Like postEvent, but sets arg1, which onMessage reports to the listener as true only when it
     * is 1.
     */
    public void postEventWithArg( UFOBookingType type, Object obj, int arg) {
        Message message = obtainMessage();
        if (message != null) {
            message.what = type.getValue();
            message.obj = obj;
            message.arg1 = arg;
            sendMessage(message);
        }
    }


    /**
     * Runs with mRestoreLock held. Clearing the flag first means the items receive setup(merchant)
     * only once per pending restore.
     */
    private void doRestore() {
        Logger.log("UFOBookingHelpers", "doRestore");
        if (restorePending) {
            restorePending = false;
            if (lineItems != null && !lineItems.isEmpty()) {
                for (UFOLineItem anItem : lineItems) {
                    anItem.setup(merchant);
                }
            }
        }
    }

    /**
     * Loads only for an effective account, from the JSON string stored under its id. A
     * JSONException is printed, and any fields assigned before it keep their new values.
     */
    private void loadSavedState() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective()) {
            boolean restored = false;
            String path = AppPreferences.getInstance().getString(account.getId(), "");
            if (!TextUtils.isEmpty(path)) {
                Logger.log("UFOBookingHelpers", "init: " + path);
                try {
                    JSONObject json = new JSONObject(path);
                    if (UFOData.hasValue(json, "items")) {
                        JSONArray arr = json.optJSONArray("items");
                        parseLineItems(arr);
                        Log.v("UFOBookingHelpers", "lineItems length " + arr.length());
                    }
                    // Every later field depends on restored. With an empty or missing items array,
                    // the merchant id, package type and tip are not applied and nothing becomes
                    // pending.
                    if (lineItems != null && lineItems.size() > 0) {
                        restored = true;
                    }

                    // The id is also written to AppPreferences through setCartMerchantId.
                    if (UFOData.hasValue(json, "merchant_id") && restored) {
                        restorePending = true;
                        merchantId = json.getString("merchant_id");
                        AppPreferences.getInstance().setCartMerchantId(merchantId);
                    }

                    if (UFOData.hasValue(json, "package_type") && restored) {
                        packageType = UFOPackageType.fromValue(json.getString("package_type"));
                        // The same package type is stored under the class names of both host
                        // fragments.
                        AppPreferences.getInstance().setPackageType(UFOMerchantHostFragment.class.getName(), packageType);
                        AppPreferences.getInstance().setPackageType(UFOFavoriteMerchantHostFragment.class.getName(), packageType);
                    }

                    if (UFOData.hasValue(json, "tip_percentage") && restored) {
                        tipPercentage = json.getDouble("tip_percentage");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.log("UFOBookingHelpers", "init: ");
            }
        }
    }

    /**
     * Returns null when merchantId is empty, so saveState then writes an empty string. For an
     * empty cart getLineItemsJson gives null, and org.json put with a null value removes the key,
     * so the saved object has no items and loadSavedState will not restore it.
     */
    private JSONObject buildSavedJson() {
        JSONObject json = null;
        try {
            if(!TextUtils.isEmpty(merchantId)) {
                json = new JSONObject();
                json.put("merchant_id", merchantId);
                json.put("package_type", packageType.getValue());
                json.put("items", getLineItemsJson());
                json.put("tip_percentage", tipPercentage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Replaces the list contents only when the array has at least one entry; a null or empty array
     * leaves lineItems as it was.
     */
    private void parseLineItems(JSONArray arr) throws JSONException  {
        if (arr != null && arr.length() > 0) {
            if (lineItems == null) {
                lineItems = new ArrayList<>();
            } else {
                lineItems.clear();
            }

            for(int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                UFOLineItem lineItem = new UFOLineItem(json);
                lineItems.add(lineItem);
                Log.v("UFOBookingHelpers", "initLineItems " + lineItem.menuId());
            }
        }
    }

    /**
     * Null rather than an empty array when the cart has no items.
     */
    public JSONArray getLineItemsJson() {
        JSONArray menuItemsJson = null;
        if (lineItems != null && !lineItems.isEmpty() ) {
            menuItemsJson = new JSONArray();
            for( UFOLineItem anItem : lineItems ) {
                menuItemsJson.put(anItem.toJson());
            }
        }

        return menuItemsJson;
    }

    /**
     * Nothing is written without an effective account. The account id is the preference key, so
     * each account keeps its own saved booking.
     */
    private void saveState() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective()) {
            String value = "";
            JSONObject json = buildSavedJson();
            if (json != null) {
                value = json.toString();
            }
            Logger.log("UFOBookingHelpers", "save: " + value);
            AppPreferences.getInstance().setString(account.getId(), value);
        }
    }

    /**
     * Clears the booking in memory only. Unlike resetLineItems it does not call saveState, clear
     * the cart merchant preference or touch ready, so a later reload can bring the saved cart
     * back.
     */
    public void reset() {
        restorePending = false;
        packageType = UFOPackageType.ENone;
        merchantId = "";
        merchant = null;
        lineItems = null;
        tipPercentage = 0.0;
    }

    /**
     * Keeps merchantId, so saveState still writes merchant_id, package_type and tip_percentage
     * without items, and that saved object does not restore.
     */
    private void resetLineItems() {
        lineItems = null;
        packageType = UFOPackageType.ENone;
        tipPercentage = 0.0;
        merchant = null;
        ready = true;
        AppPreferences.getInstance().setCartMerchantId("");
        saveState();
    }

    /**
     * Only an Integer payload is accepted; anything else is ignored.
     */
    private void updateTipPercentage(Object obj) {
        if (obj instanceof Integer) {
            int fromUser = (int) obj;
            // The stored tip is truncated before the comparison. For example, 12.0 stored and 15
            // posted gives 15.0 and a save, while a stored 12.5 and a posted 12 count as equal and
            // nothing changes.
            if (fromUser != (int) tipPercentage) {
                tipPercentage = (double)fromUser;
                saveState();
            }
        }
    }

    /**
     * Nothing is saved here, so the stored JSON keeps the previous cart until a later item or tip
     * change saves.
     */
    private void updateBookingItem(Object obj) {
        if (obj != null && obj instanceof DataEvent) {
            DataEvent booking = (DataEvent) obj;
            UFOData item = booking.getItem();
            Object param = booking.getData();
            if(item instanceof Merchant) {
                Merchant merchantItem = (Merchant) item;
                // A different merchant, as decided by equals, clears the items and takes that
                // merchant's tip and id; the same merchant only refreshes the reference on the
                // next line.
                if (merchant == null ||  !merchant.equals(merchantItem)) {
                    lineItems = null;
                    tipPercentage = merchantItem.getTipPercentage();
                    merchantId = merchantItem.getId();
                    AppPreferences.getInstance().setCartMerchantId(merchantId);
                    ready = true;
                }
                merchant = merchantItem;
            }

            // The package type comes from the event data whatever the item is, even when the item
            // is not a Merchant.
            if (param != null && param instanceof UFOPackageType) {
                packageType = (UFOPackageType) param;
            }
        }
    }

    private void notifyListener(UFOBookingType type, boolean result) {
        if ( listener != null) {
            UFOBookingListener l = listener.get();
            if (l != null) {
                l.onBookingChanged(type, result);
            }
        }
    }

    public UFOPackageType getPackageType() {
        return packageType;
    }

    public UFOData getBookingItem() {
        return merchant;
    }

    public double getTipPercentage() {
        return tipPercentage;
    }

    /**
     * An empty string when no merchant is set.
     */
    public String getCurrencySymbol() {
        return merchant != null ? merchant.symbol() : "";
    }

    /**
     * Entries are matched with indexOf, so UFOLineItem.equals decides; a match has the new count
     * merged into the existing entry rather than adding a second row. The limit in canAddItem is
     * not applied here.
     */
    private void addLineItem( Object obj) {
        if (obj != null && obj instanceof UFOLineItem) {

            if (lineItems == null) {
                lineItems = new ArrayList<>();
            }

            UFOLineItem lineItem = (UFOLineItem) obj;
            int index = lineItems.indexOf(lineItem);
            if (index >= 0) {
                UFOLineItem item = lineItems.get(index);
                item.mergeCount(lineItem);
            } else {
                lineItems.add(lineItem); // add new item
            }

            saveState();
        }
    }

    /**
     * Leaves the cart unchanged. It only records the item's menu and modifiers on the current
     * merchant, and does nothing when merchant is not a Merchant.
     */
    public void attachLineItem( Object obj) {
        if (obj != null && obj instanceof UFOLineItem) {
            UFOLineItem lineItem = (UFOLineItem) obj;
            if(merchant instanceof Merchant ) {
                Merchant merchantItem = (Merchant) merchant;
                merchantItem.recordMenuHistory(lineItem.getMenu());

                merchantItem.saveLineItemModifiers(lineItem);
            }
        }
    }


    /**
     * Removes the first entry equal to the item, and saves even when no entry matched.
     */
    private void removeLineItem( Object obj) {
        if (obj != null && obj instanceof UFOLineItem) {
            UFOLineItem lineItem = (UFOLineItem) obj;
            if (lineItems != null && lineItems.contains(lineItem)) {
                lineItems.remove(lineItem);
            }
            saveState();
        }
    }

    /**
     * A new item is always allowed. For an existing entry the combined count must be at most 10: 7
     * in the cart plus 3 gives 10 and true, while 7 plus 4 gives 11 and false.
     */
    public boolean canAddItem(UFOLineItem item) {
        if(lineItems == null) {
            lineItems = new ArrayList<>();
        }

        int index = lineItems.indexOf(item);
        if (index >= 0) {
            UFOLineItem cartItem = lineItems.get(index);
            int total = cartItem.getCount() + item.getCount();
            return total <= 10;
        } else {
            return true; // no same item in the cart
        }
    }

    public boolean containsLineItem(UFOLineItem item) {
        return lineItems != null && !lineItems.isEmpty() && lineItems.contains(item);
    }

    /**
     * Gives 0 for an item not in the cart; like canAddItem, it swaps a null cart for an empty
     * list.
     */
    public int getItemCount(UFOLineItem item) {
        if(lineItems == null) {
            lineItems = new ArrayList<>();
        }

        int index = lineItems.indexOf(item);
        if (index >= 0) {
            UFOLineItem cartItem = lineItems.get(index);
            return cartItem.getCount();
        } else {
            return 0;
        }
    }

    public int getLineItemCount() {
        return (lineItems != null) ? lineItems.size() : 0;
    }

    /**
     * Returns the live list and not a copy, so changes made by a caller alter the cart without
     * saving it.
     */
    public ArrayList<UFOLineItem> getLineItems() {
        return (lineItems != null) ? lineItems : null;
    }

    /**
     * True as soon as any item's menu lists a category id whose category on the current merchant
     * has alcohol set to 1. Menus that are null are skipped, and without a Merchant or items the
     * result is false.
     */
    public boolean hasRestrictedCategory() {
        boolean restricted = false;
        if(merchant != null && merchant instanceof Merchant && lineItems != null) {
            Merchant merchantItem = (Merchant) merchant;
            for (UFOLineItem anItem : lineItems) {
                if (anItem.getMenu() != null) {
                    JSONArray cats = anItem.getMenu().getCategoryIds();
                    for (int i = 0; i < cats.length(); i++) {
                        String key =  cats.optString(i);
                        UFOData item = merchantItem.getCategory(key);
                        if ( item != null && item instanceof CategoryData && ((CategoryData)item).getAlcohol() == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return restricted;
    }

    /**
     * Copies the elements into its own list, so later changes to the passed list do not affect it;
     * null or empty clears it.
     */
    public void setPendingLineItems(ArrayList<UFOLineItem> items) {
        if (pendingLineItems == null) {
            pendingLineItems = new ArrayList<>();
        } else {
            pendingLineItems.clear();
        }
        if (items != null && items.size() > 0) {
            pendingLineItems.addAll(items);
        }
    }

    /**
     * Never returns null; it returns the live list.
     */
    public ArrayList<UFOLineItem> getPendingLineItems() {
        if (pendingLineItems == null) {
            pendingLineItems = new ArrayList<>();
        }
        return pendingLineItems;
    }

}
