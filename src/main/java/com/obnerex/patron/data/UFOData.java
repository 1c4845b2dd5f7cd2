/*
 * Base class for data models backed by JSON, holding an id, a name, created and updated times, a
 * database id, a dirty flag and a data type tag. init(String) parses text, hands the object to the
 * overridable init(JSONObject), then parses the expand_data string into initExpData. toJson calls
 * initObject, then stores expDataObject's result as a string under expand_data. The putJSONObject
 * overloads skip values equal to their defaults, so output holds only fields that are set. Many
 * public methods are empty or neutral hooks for subclasses, and the package helpers convert JSON
 * arrays to and from lists or sets, giving null for null or empty input.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.data.script.UFOScItem;
import com.obnerex.patron.helpers.DataHelpers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UFOData extends DataObservable{

    private static final String TAG = "UFOData";

    /**
     * Key names shared with subclasses and other code; the private keys below are read and written
     * only by this class.
     */
    public static final String JSON_STATUS = "status";
    public static final String JSON_ID = "id";
    public static final String JSON_MERCHANT_ID = "merchant_id";

    private static final String JSON_DATABASE_ID = "database_id";

    private static final String JSON_EXPAND_DATA = "expand_data";

    private static final String JSON_CREATED_TIME = "created_time";
    private static final String JSON_UPDATED_TIME = "updated_time";

    static final String JSON_NAME = "name";
    static final String JSON_DESCRIPTION = "description";
    static final String JSON_NOTE = "note";

    static final String JSON_CURRENCY = "currency";
    static final String JSON_PRICE = "price";
    static final String JSON_AMOUNT = "amount";
    public static final String JSON_PACKAGE_TYPE = "package_type";

    static final String JSON_RATE = "rate";
    static final String JSON_MINI_SPENT = "min_spend";
    static final String JSON_QUANTITY = "quantity";
    static final String JSON_LOYALTY = "loyalties";
    static final String JSON_ALCOHOL = "alcohol";

    static final String JSON_CITY = "city";
    static final String JSON_STATE = "state";
    static final String JSON_EMAIL = "email";
    static final String JSON_EMPLOYEE = "employee";
    static final String JSON_ORDERS = "orders";
    static final String JSON_USER_ID = "user_id";
    static final String JSON_ORDER_ID = "order_id";

    static final String JSON_ITEMS = "items";
    static final String JSON_ITEM_ID = "item_id";
    static final String JSON_ITEM_PRICE = "item_price";
    static final String JSON_SCRIPT = "script";

    static final String JSON_MODIFIERS = "modifiers";
    static final String JSON_STOCK = "stock";

    static final String JSON_IMAGE_URL = "image";
    static final String JSON_PROVIDER = "provider";
    static final String JSON_SERVICE_TYPE = "service_type";

    static final String JSON_HIDDEN = "hidden";
    static final String JSON_PRICE_CURRENCY = "price_currency";

    /**
     * An empty string and zero serve as "not set": they match the defaults passed to
     * putJSONObject, so such fields are left out of toJson output.
     */
    private String mId = "";
    private String mName = "";
    private long mCreatedTime = 0;
    private long mUpdatedTime = 0;
    /**
     * Set and read through package methods; it is not serialized, not merged by update and not
     * cleared by resetData.
     */
    private int mDirty = 0;
    /**
     * Read and written under database_id, but not merged by update and not cleared by resetData.
     */
    private long mDatabaseId = 0;

    private UFODataType mType = UFODataType.ENone;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public long getUpdatedTime() {
        return mUpdatedTime;
    }

    void setDirty(int dirty) {
        mDirty = dirty;
    }

    int getDirty() {
        return mDirty;
    }

    public boolean hidden() {
        return false;
    }

    /**
     * execute returns null here, so the base result is hidden(), which is false; a subclass whose
     * execute returns a script item gets that item's hidden flag instead.
     */
    public boolean scriptHidden() {
        UFOScItem item = execute();
        return item != null ? item.isHidden() : hidden();
    }

    /**
     * Same fallback as scriptHidden: without a script item the price is getPrice(), which is 0 in
     * this class.
     */
    public long scriptPrice() {
        UFOScItem item = execute();
        return item != null ? item.getPrice() : getPrice();
    }

    public void setupDefaultPrice() {
    }

    protected UFOScItem execute() {
        return null;
    }

    public String getDate() {
        return "";
    }

    public boolean isEffective() {
        return true;
    }

    public UFOData() {
        this(UFODataType.ENone);
    }

    protected UFOData(UFODataType type) {
        mType = type;
    }

    public UFODataType getUFODataType() {
        return mType;
    }

    /**
     * Only this entry point reads expand_data; calling init(JSONObject) directly skips it. A
     * JSONException is printed and swallowed, so fields set before the failure stay set.
     */
    protected void init(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            init(jsonObject);
            if (hasValue(jsonObject, JSON_EXPAND_DATA)) {
                // expand_data holds JSON encoded as a string, which is how initExpDataObject
                // writes it, so it is read as text and parsed a second time.
                String edString = jsonObject.getString(JSON_EXPAND_DATA);
                JSONObject edObject = new JSONObject(edString);
                initExpData(edObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each key is read only if it is present and not JSON null, so a partial object changes just
     * the given fields and leaves the rest at their current values.
     */
    protected void init(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        if (hasValue(jsonObject, JSON_DATABASE_ID)) {
            mDatabaseId = jsonObject.getLong(JSON_DATABASE_ID);
        }
        if (hasValue(jsonObject, JSON_ID)) {
            mId = jsonObject.getString(JSON_ID);
        }
        if (hasValue(jsonObject, JSON_NAME)) {
            mName = jsonObject.getString(JSON_NAME);
        }
        if (hasValue(jsonObject, JSON_CREATED_TIME)) {
            mCreatedTime = jsonObject.getLong(JSON_CREATED_TIME);
        }
        if (hasValue(jsonObject, JSON_UPDATED_TIME)) {
            mUpdatedTime = jsonObject.getLong(JSON_UPDATED_TIME);
        }
    }

    /**
     * Always returns a non-null object; a JSONException is printed, and the object is returned
     * with whatever was written before the failure.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            initObject(jsonObject);
            initExpDataObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * These calls use the long overload because the int 0 widens to long. A created time of 0 is
     * left out, while 5 is written as created_time: 5.
     */
    protected void initObject(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        putJSONObject(jsonObject, JSON_DATABASE_ID, mDatabaseId, 0);
        putJSONObject(jsonObject, JSON_ID, mId, "");
        putJSONObject(jsonObject, JSON_NAME, mName, "");
        putJSONObject(jsonObject, JSON_CREATED_TIME, mCreatedTime, 0);
        putJSONObject(jsonObject, JSON_UPDATED_TIME, mUpdatedTime, 0);
    }

    protected void initExpData(JSONObject jsonObject) {
        Log.d(TAG, "initExpData");
    }

    /**
     * Hook for subclasses; returning null, as here, means toJson writes no expand_data key.
     */
    protected JSONObject expDataObject() {
        Log.d(TAG, "expDataObject");
        return null;
    }

    private void initExpDataObject(JSONObject jsonObject) throws JSONException {
        JSONObject expDataObj = expDataObject();
        if (expDataObj != null) {
            putJSONObject(jsonObject, JSON_EXPAND_DATA, expDataObj.toString(), "");
        }
    }

    public String jsonContent() {
        JSONObject jsonObject = toJson();
        return jsonObject != null ? jsonObject.toString() : "";
    }

    /**
     * True only if the key exists and its value is not JSON null; the object itself must not be
     * null.
     */
    public static boolean hasValue(JSONObject jsonObject, String key) {
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

    protected static void putJSONObject(JSONObject jsonObject, String name, boolean value,
                                        boolean defaultValue) throws JSONException {
        if (value != defaultValue) {
            jsonObject.put(name, value);
        }
    }

    protected static void putJSONObject(JSONObject jsonObject, String name, int value,
                                        int defaultValue) throws JSONException {
        if (value != defaultValue) {
            jsonObject.put(name, value);
        }
    }

    protected static void putJSONObject(JSONObject jsonObject, String name, double value,  double defaultValue) throws JSONException {
        if (value != defaultValue) {
            jsonObject.put(name, value);
        }
    }

    protected static void putJSONObject(JSONObject jsonObject, String name, long value,  long defaultValue) throws JSONException {
        if (value != defaultValue) {
            jsonObject.put(name, value);
        }
    }

    /**
     * value must not be null, because equals is called on it; a null default never matches a
     * non-null value.
     */
    protected static void putJSONObject(JSONObject jsonObject, String name, String value, String defaultValue) throws JSONException {
        if (!value.equals(defaultValue)) {
            jsonObject.put(name, value);
        }
    }

    /**
     * Compares references, not contents. With a null default, a null value is skipped and any
     * object is written, even one equal to the default.
     */
    protected static void putJSONObject(JSONObject jsonObject, String name, Object value,  Object defaultValue) throws JSONException {
        if (value != defaultValue) {
            jsonObject.put(name, value);
        }
    }

    /**
     * Returns null for a null or empty array, never an empty list.
     */
    ArrayList<String> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> itemIds = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            itemIds = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                itemIds.add(jsonArray.getString(i));
            }
        }
        return itemIds;
    }

    JSONArray listToJSONArray(ArrayList<String> list_item) {
        JSONArray result = null;
        if (list_item != null && !list_item.isEmpty()) {
            result = new JSONArray();
            for (String id : list_item) {
                result.put(id);
            }
        }
        return result;
    }

    /**
     * Duplicates collapse and order is lost, so ["a","b","a"] gives a two-element set.
     */
    Set<String> jsonArrayToSet(JSONArray jsonArray) throws JSONException {
        Set<String> itemIds = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            itemIds = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                itemIds.add(jsonArray.getString(i));
            }
        }
        return itemIds;
    }

    JSONArray setToJSONArray(Set<String> set) {
        JSONArray result = null;
        if (set != null && !set.isEmpty()) {
            result = new JSONArray();
            for (String id : set) {
                result.put(id);
            }
        }
        return result;
    }

    /**
     * Each element goes through DataFactory.createData with the given type. Elements that give
     * null are skipped, so the list can be empty, but not null, when the array has items.
     */
    ArrayList<UFOData> jsonArrayToList(JSONArray jsonArray, UFODataType type) throws JSONException {
        ArrayList<UFOData> list = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                Object object = DataFactory.createData(type, jsonArray.getJSONObject(i));
                if (object != null && object instanceof UFOData) {
                    list.add((UFOData) object);
                }
            }
        }
        return list;
    }

    /**
     * Serializes each item with toJson; null or empty input gives null rather than an empty array.
     */
    JSONArray dataListToJSONArray(ArrayList<UFOData> list) {
        JSONArray jsonArray = null;
        if (list != null && !list.isEmpty()) {
            jsonArray = new JSONArray();
            for (UFOData item : list) {
                jsonArray.put(item.toJson());
            }
        }
        return jsonArray;
    }

    /**
     * Collects the id string of each element that has an id key and skips the rest. If an element
     * is not an object, the exception stops the loop and the ids gathered so far are returned.
     */
    JSONArray toIdJSONArray(JSONArray jsonArray) {
        JSONArray result = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            result = new JSONArray();
            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null && jsonObject.has(JSON_ID)) {
                        result.put(jsonObject.getString(JSON_ID));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Clears id, name and times only; the database id, dirty flag and type stay as they are.
     */
    void resetData() {
        mId = "";
        mName = "";
        mCreatedTime = 0;
        mUpdatedTime = 0;
    }

    public void reset() {
    }

    protected void setup() {
    }

    /**
     * Changes nothing. Returns true when exactly one array is null, or when both exist with
     * different JSON text, and false when both are null.
     */
    protected final boolean update(JSONArray objArray, JSONArray jsonArray) {
        boolean updated = false;
        if (objArray == null && jsonArray != null
                || objArray != null && jsonArray == null) {
            updated = true;
        } else if (objArray != null && !isArrayEquals(objArray, jsonArray)) {
            updated = true;
        }
        return updated;
    }

    @Override
    public String toString() {
        return "DataType: " + mType + ", Id: " + mId + ", Name: " + mName
                + ", CreatedTime: " + mCreatedTime + ", UpdatedTime: "
                + mUpdatedTime;
    }

    /**
     * Base postBody returns null, so the base content is an empty string; subclasses supply the
     * body.
     */
    public String postContent() {
        return toContent(postBody());
    }

    String toContent(JSONObject jsonObject) {
        return jsonObject != null ? jsonObject.toString() : "";
    }

    public JSONObject postBody() {
        return null;
    }

    public JSONObject putBody() {
        return null;
    }

    public String deleteContent() {
        return toContent(deleteBody());
    }

    public JSONObject deleteBody() {
        return null;
    }

    public void calculateDistance() {
    }

    public void resetDeal() {
    }

    public void updateDeal() {
    }

    public double distance() {
        return 0;
    }

    public String symbol() {
        return "";
    }

    public long getPrice() {
        return 0;
    }

    DataList initDataList(DataList list) {
        return initDataList(list, null);
    }

    /**
     * Returns the given list unchanged, or a new DataList built with the comparator when the list
     * is null; the one-argument form passes a null comparator.
     */
    DataList initDataList(DataList list, Comparator<UFOData> comparator) {
        return list == null ? new DataList(comparator) : list;
    }

    /**
     * Does nothing when list or data is null. refresh runs only when addData reports the item as
     * added and a refresh was requested.
     */
    private void addToDataList(DataList list, Object data, boolean refresh, boolean sort) {
        if (list != null && data != null) {
            boolean added = list.addData(data, sort);
            if (added && refresh) {
                list.refresh();
            }
        }
    }

    /**
     * Mirrors addToDataList: refreshes only when removeData reports a removal and a refresh was
     * requested.
     */
    void removeFromDataList(DataList list, Object data, boolean refresh, boolean sort) {
        if (list != null && data != null) {
            boolean removed = list.removeData(data, sort);
            if (removed && refresh) {
                list.refresh();
            }
        }
    }

    void setupDataList(DataList list) {
        if (list != null) {
            list.refresh();
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and one null against a non-null value is not.
     */
    boolean isObjectEquals(Object o1, Object o2) {
        return o1 == null && o2 == null
                || o1 != null && o2 != null && o1.equals(o2);
    }

    /**
     * Compares the arrays by their JSON text, so element order and value formatting matter; two
     * nulls count as equal.
     */
    boolean isArrayEquals(JSONArray o1, JSONArray o2) {
        return o1 != null ? o2 != null && o1.toString().equals(o2.toString()) : o2 == null;
    }

    /**
     * Requires the same size and every element of o1 to be found in o2 via equals. Order is
     * ignored and counts are not checked, so [a, a, b] and [a, b, b] compare equal.
     */
    boolean isListEquals(ArrayList<?> o1, ArrayList<?> o2) {
        boolean equals = false;
        if (o1 == null && o2 == null) {
            equals = true;
        } else if (o1 != null && o2 != null && o1.size() == o2.size()) {
            for (int i = 0; i < o1.size(); ++i) {
                if (o2.indexOf(o1.get(i)) == -1) {
                    return equals;
                }
            }
            equals = true;
        }
        return equals;
    }

    /**
     * With reset, the batch replaces the list: the add runs inside a markAllDirty/syncDirty pair
     * followed by a single refresh.
     */
    void addDataToDataList(DataList dataList, Object data, boolean reset, boolean sort, boolean refresh) {
        // The reset path calls dataList before any null check, so dataList must not be null here.
        // The add passes refresh false, so only the final refresh runs.
        if (reset) {
            dataList.markAllDirty();
            addToDataList(dataList, data, false, sort);
            dataList.syncDirty();
            dataList.refresh();
        } else {
            // Without reset, the list is refreshed as soon as addData reports the item as added.
            addToDataList(dataList, data, true, sort);
        }
    }

    public void updateToDataList(UFODataType type, Object data) {
    }

    public void addToDataList(UFODataType type, Object data, boolean reset, boolean refresh) {
    }

    public void removeFromDataList(UFODataType type, Object data, boolean reset, boolean refresh) {
    }

    public void setupDataList(UFODataType type) {
    }

    public void update(UFODataType type, Object data, boolean reset) {
    }

    /**
     * Passes this object and its own data type to each observer's update. The reset flag arrives
     * as that method's refresh argument, and the base update with that signature does nothing.
     */
    protected void notifyObservers(UFOOptType type, boolean reset) {
        if (mObserverList != null && !mObserverList.isEmpty()) {
            for (UFOData observer : mObserverList) {
                observer.update(getUFODataType(), this, type, reset);
            }
        }
    }

    public void update(UFODataType type, UFOData data, UFOOptType optType, boolean refresh) {
    }

    public void delete(UFODataType type, Object data, boolean refresh) {
    }

    /**
     * Copies id, name and times from another UFOData, or from the keys present in a JSONObject,
     * and returns true if any value changed; null or any other type returns false. The database id
     * and dirty flag are not merged. For example, {"name":"X"} applied to an object named "Y" sets
     * the name to X, leaves the id alone and returns true.
     */
    public boolean update(Object other) {
        boolean updated = false;
        if (other != null) {
            if (other instanceof UFOData) {
                UFOData ufoData = (UFOData)other;
                if (!mId.equals(ufoData.mId)) {
                    mId = ufoData.mId;
                    updated = true;
                }
                if (!mName.equals(ufoData.mName)) {
                    mName = ufoData.mName;
                    updated = true;
                }
                if (mCreatedTime != ufoData.mCreatedTime) {
                    mCreatedTime = ufoData.mCreatedTime;
                    updated = true;
                }
                if (mUpdatedTime != ufoData.mUpdatedTime) {
                    mUpdatedTime = ufoData.mUpdatedTime;
                    updated = true;
                }
            } else if (other instanceof JSONObject) {
                // on a parse error the changes applied so far are still reported
                boolean u = false;
                try {
                    JSONObject jsonObject = (JSONObject)other;
                    // An id equal to the current one, or no id key, leaves u false; the later keys
                    // can still set it.
                    if (hasValue(jsonObject, JSON_ID)) {
                        String id = jsonObject.getString(JSON_ID);
                        if (!mId.equals(id)) {
                            mId = id;
                            u = true;
                        } else {
                            u = false;
                        }
                    } else {
                        u = false;
                    }

                    if (hasValue(jsonObject, JSON_NAME)) {
                        String name = jsonObject.getString(JSON_NAME);
                        if (!mName.equals(name)) {
                            mName = name;
                            u = true;
                        }
                    }

                    if (hasValue(jsonObject, JSON_CREATED_TIME)) {
                        long createdTime = jsonObject.getLong(JSON_CREATED_TIME);
                        if (mCreatedTime != createdTime) {
                            mCreatedTime = createdTime;
                            u = true;
                        }
                    }

                    if (hasValue(jsonObject, JSON_UPDATED_TIME)) {
                        long updatedTime = jsonObject.getLong(JSON_UPDATED_TIME);
                        if (mUpdatedTime != updatedTime) {
                            mUpdatedTime = updatedTime;
                            u = true;
                        }
                    }
                    updated = u;
                } catch (JSONException e) {
                    updated = u;
                    e.printStackTrace();
                }
            } else {
                updated = false;
            }
        } else {
            updated = false;
        }
        return updated;
    }

    /**
     * Each key of each array element is taken as a time-window id and looked up on the merchant;
     * the key values are ignored and unknown ids are skipped. Returns null when the array is null
     * or merchant_id is empty, and an empty list when no merchant is found. If an element is not a
     * JSON object, the list built so far is returned.
     */
    ArrayList<UFOTimeWindow> initTimeWindows(JSONArray timeWindowArray, String merchant_id) {
        ArrayList<UFOTimeWindow> result = null;
        if (timeWindowArray != null && !TextUtils.isEmpty(merchant_id)) {
            result = new ArrayList<>();
            try {
                for (int i = 0; i < timeWindowArray.length(); ++i) {
                    JSONObject object = timeWindowArray.getJSONObject(i);
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String id = iterator.next();
                        // The merchant is fetched again for every key and cast to Merchant, so for
                        // this id the helper must return a Merchant or null.
                        Merchant merchant = (Merchant) DataHelpers.getInstance().getMerchantById(merchant_id);
                        if (merchant != null) {
                            UFOTimeWindow timeWindow = merchant.findTimeWindow(id);
                            if (timeWindow != null) {
                                result.add(timeWindow);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
