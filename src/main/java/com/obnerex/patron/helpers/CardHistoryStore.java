/*
 * Keeps, for each account, a list of cards and two string maps called histories and orders. All
 * three are read from app preferences once, when the singleton is built, and written back when
 * they change. Each public method looks up the current account through AppPreferences and reads or
 * writes only the entry under that account's id. Cards are stored as one JSON object that maps
 * each user id to a string: AesCipher encrypts the JSON array with the user id passed as its first
 * argument. Histories are stored as nested JSON objects under the "histories" key and orders under
 * the "order" key. The in-memory maps stay null until something is loaded or put, so every reader
 * checks for null first.
 */
package com.obnerex.patron.helpers;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.util.AesCipher;
import com.obnerex.patron.util.AppPreferences;

public class CardHistoryStore {

    /**
     * The field is volatile so that, with double-checked locking, another thread never sees a
     * reference to an instance that is only partly built.
     */
    static private volatile CardHistoryStore instance = null;

    /**
     * Maps a user id to that user's decrypted card array. It is null until loadCards finds at
     * least one non-empty entry.
     */
    private Map<String, JSONArray> cardsByUser;
    /**
     * Maps a user id to that user's key/value history entries. It is null when the "histories"
     * preference is missing or empty, until the first putHistory.
     */
    private Map<String, Map<String, String>> historiesByUser;
    /**
     * Same layout as historiesByUser, backed by the "order" preference.
     */
    private Map<String, Map<String, String>> ordersByUser;

    /**
     * All three stores load synchronously on the first getInstance call, so that call pays for the
     * decryption and JSON parsing.
     */
    private CardHistoryStore() {
        this.loadCards();
        this.historiesByUser = this.loadMap("histories");
        this.ordersByUser = this.loadMap("order");
    }

    public static CardHistoryStore getInstance() {
        if (instance == null) {
            synchronized (CardHistoryStore.class) {
                if (instance == null) {
                    instance = new CardHistoryStore();
                }
            }
        }
        return instance;
    }

    public boolean hasCards() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && this.cardsByUser != null) {
            JSONArray cards = this.cardsByUser.get(account.getId());
            // An account with no entry and an account with an empty array both give false.
            return cards != null && cards.length() > 0 ? true : false;
        }
        return false;
    }

    /**
     * Returns null when there is no account, nothing was loaded, or this id has no entry. The
     * array returned is the one held in the map, and edits made to it are only saved when
     * removeCards calls saveCards.
     */
    public JSONArray getCards() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && this.cardsByUser != null) {
            return this.cardsByUser.get(account.getId());
        }
        return null;
    }

    /**
     * Each non-empty value is decrypted with its own user id and parsed as a JSON array. A
     * JSONException from one entry ends the whole loop: entries already read stay loaded and the
     * rest are skipped.
     */
    private void loadCards() {
        String cards = AppPreferences.getInstance().getString("cards" , "");
        if(TextUtils.isEmpty(cards) == false){
            try {
                JSONObject jsonObject = new JSONObject(cards);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String userId = iterator.next();
                    String cardsRaw = jsonObject.optString(userId);
                    if(TextUtils.isEmpty(cardsRaw) == false){
                        String cardsDecrypted = AesCipher.decryptSafe(userId, cardsRaw);
                        JSONArray items = new JSONArray(cardsDecrypted);
                        // The map is created lazily, so it stays null when every stored value is
                        // empty.
                        if(this.cardsByUser == null){
                            this.cardsByUser = new HashMap<>();
                        }
                        this.cardsByUser.put(userId, items);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Preferences are rewritten only when the current account actually had a non-empty list. In
     * every other case nothing is saved.
     */
    public void removeCards() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && this.cardsByUser != null) {
            String userId = account.getId();
            JSONArray items = this.cardsByUser.get(userId);
            if(items != null && items.length() > 0 ){
                this.cardsByUser.remove(userId);
                // Save updated Cards.
                this.saveCards();
            }
        }
    }

    /**
     * Rebuilds the whole "cards" preference from the map, covering every user and not just the
     * current one. While the map is null, nothing is written.
     */
    private void saveCards() {
        // An empty map is still written so that removing the last user's cards is persisted.
        if (this.cardsByUser != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                for (String userId : this.cardsByUser.keySet()) {
                    JSONArray items = this.cardsByUser.get(userId);
                    if (TextUtils.isEmpty(userId) == false && items != null) {
                         // An empty array is stored as an empty string rather than encrypted.
                         // Because loadCards skips empty strings, that user has no entry after the
                         // next load.
                         String rawCards = items.length() != 0 ? AesCipher.encryptSafe(userId, items.toString()) : "";
                         jsonObject.put(userId, rawCards);
                    }
                }
                String cards = jsonObject.toString();
                AppPreferences.getInstance().setString("cards", cards);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the preference is missing or empty. If a JSONException stops parsing
     * partway, it returns a map holding only the users parsed so far.
     */
    private Map<String, Map<String, String>> loadMap(String key) {

        Map<String, Map<String, String>> map = null;
        String mapRaw = AppPreferences.getInstance().getString(key, "");
        if (TextUtils.isEmpty(mapRaw) == false) {
            try {
                map = new HashMap<>();
                JSONObject object = new JSONObject(mapRaw);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String userId = keys.next();
                    String historyRaw = object.getString(userId);
                    if (TextUtils.isEmpty(historyRaw) == false) {
                        Map<String, String> historyMap = new HashMap<>();
                        JSONObject historyObject = new JSONObject(historyRaw);
                        Iterator<String> historyKeys = historyObject.keys();
                        while (historyKeys.hasNext()) {
                            String item = historyKeys.next();
                            String value = historyObject.getString(item);
                            historyMap.put(item, value);
                        }
                        map.put(userId, historyMap);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Returns defaultValue when the key is empty, there is no account or account id, or the
     * account has no map. If the account's map exists but lacks the key, the result is null, not
     * defaultValue.
     */
    public String getHistory(String key, String defaultValue) {
        String value = defaultValue;
        if (TextUtils.isEmpty(key) == false) {
            Account account = AppPreferences.getInstance().getAccount();
            if (account != null && TextUtils.isEmpty(account.getId()) == false && this.historiesByUser != null) {
                Map<String, String> historyMap = this.historiesByUser.get(account.getId());
                if (historyMap != null) {
                    value = historyMap.get(key);
                }
            }
        }
        return value;
    }

    /**
     * Follows the same lookup and fallback rules as getHistory, but reads from the orders map.
     */
    public String getOrder(String key, String defaultValue) {
        String value = defaultValue;
        if (TextUtils.isEmpty(key) == false) {
            Account account = AppPreferences.getInstance().getAccount();
            if (account != null && TextUtils.isEmpty(account.getId()) == false && this.ordersByUser != null) {
                Map<String, String> orderMap = this.ordersByUser.get(account.getId());
                if (orderMap != null) {
                    value = orderMap.get(key);
                }
            }
        }
        return value;
    }

    /**
     * An empty key or value is ignored. Preferences are written only when the value actually
     * changes: putting "a" → "1" twice saves once.
     */
    public void putHistory(String key, String value) {
        if (TextUtils.isEmpty(key) == false && TextUtils.isEmpty(value) == false) {
            Account account = AppPreferences.getInstance().getAccount();
            if (account != null && TextUtils.isEmpty(account.getId()) == false) {
                if (this.historiesByUser == null) {
                    this.historiesByUser = new HashMap<>();
                }
                Map<String, String> historyMap = this.historiesByUser.get(account.getId());
                if (historyMap == null) {
                    historyMap = new HashMap<>();
                    this.historiesByUser.put(account.getId(), historyMap);
                }
                String currentValue = historyMap.get(key);
                boolean result = value.equals(currentValue);
                if (result == false) {
                    historyMap.put(key, value);
                    this.saveMap("histories", this.historiesByUser);
                }
            }
        }
    }

    /**
     * Follows the same rules as putHistory, but writes to the orders map and the "order"
     * preference.
     */
    public void putOrder(String key, String value) {
        if (TextUtils.isEmpty(key) == false && TextUtils.isEmpty(value) == false) {
            Account account = AppPreferences.getInstance().getAccount();
            if (account != null && TextUtils.isEmpty(account.getId()) == false) {
                if (this.ordersByUser == null) {
                    this.ordersByUser = new HashMap<>();
                }
                Map<String, String> orderMap = this.ordersByUser.get(account.getId());
                if (orderMap == null) {
                    orderMap = new HashMap<>();
                    this.ordersByUser.put(account.getId(), orderMap);
                }
                String currentValue = orderMap.get(key);
                boolean result = value.equals(currentValue);
                if (result == false) {
                    orderMap.put(key, value);
                    this.saveMap("order", this.ordersByUser);
                }
            }
        }
    }

    /**
     * When the map is null or empty, nothing is written, so the stored value is left as it was. A
     * user whose inner map is empty is left out of the JSON.
     */
    private void saveMap(String key, Map<String, Map<String, String>> map) {

        try {
            if (map != null && map.isEmpty() == false) {
                JSONObject object = new JSONObject();
                for (String userId : map.keySet()) {
                    Map<String, String> userMap = map.get(userId);
                    if (userMap.isEmpty() == false) {
                        JSONObject userObject = new JSONObject();
                        for (String item : userMap.keySet()) {
                            String value = userMap.get(item);
                            userObject.put(item, value);
                        }
                        object.put(userId, userObject);
                    }
                }
                String objectStr = object.toString();
                AppPreferences.getInstance().setString(key, objectStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
