/*
 * Holds the signed-in user's profile and saved payment cards. Data is filled from server JSON by
 * init(), merged in by update(), and written back by initObject() and the request builders. Cards
 * are kept twice: cardMap groups parsed CardPaymentData by payment type, and cards is rebuilt from
 * cardMap after every parse so the two stay in step. parseCards() works in three ordered passes:
 * it marks every stored card dirty, upserts each usable incoming card, then drops whatever is
 * still dirty. The password is kept encrypted under the account id, so init() needs the id loaded
 * before the password is read.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.obnerex.patron.helpers.CardHistoryStore;
import com.obnerex.patron.util.AesCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account class represents a user who are logged on this app.
 */
public class Account extends UFOData {
    /**
     * All string fields start as empty strings rather than null, so update() can call equals() on
     * them without a null check, and reset(boolean) puts the same empty values back.
     */
    private String email = "";
    private String phone = "";
    private String password = "";
    private String facebookId = "";
    private String token = "";
    private String role = "";
    private String deviceToken = "";
    /**
     * Read directly from the "loyalty" key as a long; 0 is both the start value and the value
     * reset() restores.
     */
    private long loyalty = 0;
    private String photo = "";
    /**
     * Raw allergy array as received. It is null until one arrives, and setAllergies() with no
     * items leaves an empty array here rather than null.
     */
    private JSONArray allergies = null;
    /**
     * JSON copy of the cards in cardMap. parseCards() rebuilds it from getAllCards(), so it
     * reflects only cards that were upserted into the map.
     */
    private JSONArray cards = null;
    /**
     * Cards grouped by payment type. Each list is created on the first upsert of that type, and
     * removeDirtyCards() empties stale cards from it, but the type key stays once it has been
     * added.
     */
    private Map<String, ArrayList<UFOData>> cardMap = new HashMap<>();

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    /**
     * The comparison ignores case, so "Admin" and "ADMIN" both count.
     */
    public boolean isAdmin() {
        return role.equalsIgnoreCase("admin");
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean hasId() {
        return !TextUtils.isEmpty(getId());
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns null, not an empty list, when no array is stored, when the array is empty, or when
     * converting it throws.
     */
    public ArrayList<String> getAllergies() {
        ArrayList<String> allergyList = null;

        if (allergies != null && allergies.length() > 0) {
            try {
                allergyList = jsonArrayToList(allergies);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return allergyList;
    }

    /**
     * A null or empty list stores an empty JSONArray, so getAllergiesArray() then returns an empty
     * array instead of null.
     */
    public void setAllergies(ArrayList<String> allergyList) {
        JSONArray emptyArray = new JSONArray();
        setAllergiesArray(allergyList != null && !allergyList.isEmpty() ? listToJSONArray(allergyList) : emptyArray);
    }

    public JSONArray getAllergiesArray() {
        return allergies;
    }

    private void setAllergiesArray(JSONArray allergyArray) {
        allergies = allergyArray;
    }

    /**
     * Returns null for a type with no entry; otherwise it returns the list object held in cardMap
     * itself.
     */
    public ArrayList<UFOData> getCardsByType(String type) {
        if (cardMap != null)
            return cardMap.get(type);
        return null;
    }

    /**
     * Flattens every type's list into one new list in the HashMap's iteration order. It returns
     * null when cardMap has no types, but an empty list when types exist and all of their lists
     * are empty.
     */
    public ArrayList<UFOData> getAllCards() {
        ArrayList<UFOData> paymentList = null;
        if (cardMap != null && cardMap.size() > 0) {
            paymentList = new ArrayList<>();
            for (ArrayList<UFOData> list : cardMap.values()) {
                if (list != null && list.size() > 0)
                    paymentList.addAll(list);
            }
        }

        return paymentList;
    }

    /**
     * Keys cards by their last four digits. When two cards share those digits, the one met first
     * in getAllCards() order is kept. Entries that are not CardPaymentData are skipped, and null
     * is returned when there are no cards.
     */
    public HashMap<String, UFOData> getCardMap() {
        HashMap<String, UFOData> map = null;
        ArrayList<UFOData> ufoPayments = getAllCards();
        if (ufoPayments != null && ufoPayments.size() > 0) {
            map = new HashMap<>();
            for (UFOData data : ufoPayments) {
                if (data instanceof CardPaymentData) {
                    CardPaymentData card = (CardPaymentData) data;
                    if (!map.containsKey(card.getLast4())) {
                        map.put(card.getLast4(), card);
                    }
                }
            }
        }

        return map;
    }

    /**
     * First pass of parseCards(): sets dirty to 1 on every stored card, so cards that nothing in
     * the incoming array matches can be picked out afterwards.
     */
    private void markAllDirty() {
        if (cardMap != null && cardMap.size() > 0) {
            for (ArrayList<UFOData> list : cardMap.values()) {
                if (list != null && list.size() > 0)
                    for (UFOData data : list)
                        data.setDirty(1);
            }
        }
    }

    /**
     * Searches one type's list in order for a CardPaymentData whose last4 equals the given value.
     * It returns null when the type has no list or nothing matches.
     */
    private CardPaymentData findCard(String type, String last4) {
        CardPaymentData card = null;
        ArrayList<UFOData> list = cardMap.get(type);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); ++i) {
                UFOData payment = list.get(i);
                if (payment instanceof CardPaymentData) {
                    CardPaymentData pd = (CardPaymentData) payment;
                    if (pd.getLast4().equals(last4)) {
                        return pd;
                    }
                }
            }
        }
        return card;
    }

    /**
     * Matching uses the list's contains() and indexOf(), so what counts as the same card is
     * decided by the card's equals(). A matched stored card is updated in place and its dirty flag
     * set to 0, which keeps it through removeDirtyCards(). An unmatched card is appended.
     */
    private void upsertCard(CardPaymentData card) {
        String type = card.getPaymentType();
        ArrayList<UFOData> list = cardMap.get(type);
        if (list == null) {
            list = new ArrayList<>();
            cardMap.put(type, list);
        }
        if (list.contains(card)) {
            UFOData data = list.get(list.indexOf(card));
            data.update(card);
            data.setDirty(0);
        } else {
            list.add(card);
        }
    }

    /**
     * Last pass of parseCards(): removes, type by type, every card still at dirty 1, which means
     * stored cards that no incoming card matched. Matches are collected first and removed
     * afterwards, so the list is not changed while it is being iterated.
     */
    private void removeDirtyCards() {
        if (cardMap != null && cardMap.size() > 0) {
            for (String type : cardMap.keySet()) {
                ArrayList<UFOData> dirtyList = new ArrayList<>();
                ArrayList<UFOData> list = cardMap.get(type);
                for (UFOData data : list) {
                    if (data.getDirty() == 1)
                        dirtyList.add(data);
                }
                if (!dirtyList.isEmpty())
                    list.removeAll(dirtyList);
            }
        }
    }

    /**
     * Merges a card array into cardMap. For example, an incoming card with payment type P and
     * last4 1234 that fails isEffective() on its own copies the card type and expiry from the
     * stored P/1234 card. It is then upserted only if it now passes isEffective().
     */
    private void parseCards(JSONArray cardArray) {
        markAllDirty();
        try {
            ArrayList<UFOData> list  = jsonArrayToList(cardArray, UFODataType.ECard);
            if (list != null && !list.isEmpty()) {
                for (UFOData data : list) {
                    if (data instanceof CardPaymentData) {
                        CardPaymentData card = (CardPaymentData) data;
                        if (!card.isEffective()) {
                            CardPaymentData pd = findCard(card.getPaymentType(), card.getLast4());
                            if (pd != null) {
                                card.setCardType(pd.getCardType());
                                card.setExpDate(pd.getExpDate());
                            }
                        }
                        if (card.isEffective())
                            upsertCard(card);
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure still falls through to removeDirtyCards(), so stored cards that were
            // not re-upserted are dropped.
            e.printStackTrace();
        }
        removeDirtyCards();
        // Rebuilds the JSON copy from the merged map so that cards matches what cardMap now holds.
        cards = dataListToJSONArray(getAllCards());
    }

    public Account() {
        super(UFODataType.EAccount);
    }

    /**
     * Parses through init(), which also runs the card merge when a "cards" key is present.
     */
    public Account(JSONObject object) throws JSONException {
        this();

        init(object);
    }

    @Override
    public boolean isEffective() {
        // based on token to decide the account is effective.
        return !TextUtils.isEmpty(token);
    }

    /**
     * Clears the base data and every profile field; with keepEmail true, the email survives the
     * reset.
     */
    public void reset(boolean keepEmail) {
        super.resetData();

        if (!keepEmail)
            email = "";
        phone = "";
        password = "";
        facebookId = "";
        token = "";
        role = "";
        loyalty = 0;
        photo = "";
        allergies = null;
        cards = null;
        deviceToken = "";
    }

    @Override
    protected void init(JSONObject object) throws JSONException {
        // super.init() runs first so that getId() is loaded before the password below is decrypted
        // with it.
        super.init(object);

        if (hasValue(object, "email")) {
            email = object.getString("email");
        }
        if (hasValue(object, "facebook_id")) {
            facebookId = object.getString("facebook_id");
        }
        if (hasValue(object, "token")) {
            token = object.getString("token");
        }
        if (hasValue(object, "role")) {
            role = object.getString("role");
        }
        if (hasValue(object, "loyalty")) {
            loyalty = object.getLong("loyalty");
        }
        if (hasValue(object, "photo")) {
            photo = object.getString("photo");
        }
        if (hasValue(object, "phone")) {
            phone = object.getString("phone");
        }

        if (hasValue(object, "password")) {
            String encrypted = object.getString("password");
            // The id passed here must be the same one initObject() uses in encryptSafe() for a
            // stored password to round-trip.
            password = AesCipher.decryptSafe(getId(), encrypted);
        }

        // Uses has() rather than hasValue(). Because optJSONArray() yields null for a value that
        // is not an array, a present key can clear the allergies.
        if (object.has("allergies")) {
            allergies = object.optJSONArray("allergies");
        }

        // The raw array is stored first, then parseCards() merges it into cardMap and replaces
        // cards with the rebuilt copy.
        if (object.has("cards")) {
            cards = object.optJSONArray("cards");
            parseCards(cards);
        }

        if (hasValue(object, "device_token")) {
            deviceToken = object.getString("device_token");
        }
    }

    @Override
    protected void initObject(JSONObject object) throws JSONException {
        super.initObject(object);

        if (object == null)
            return;

        putJSONObject(object, "email", email, "");
        putJSONObject(object, "token", token, "");
        putJSONObject(object, "role", role, "");
        putJSONObject(object, "loyalty", loyalty, (long) 0);
        putJSONObject(object, "photo", photo, "");
        putJSONObject(object, "phone", phone, "");
        // An empty password is left out of the object; any other password is written only in its
        // encrypted form.
        if (!TextUtils.isEmpty(password)) {
            String encrypted = AesCipher.encryptSafe(getId(), password);
            putJSONObject(object, "password", encrypted, "");
        }
        putJSONObject(object, "facebook_id", facebookId, "");
        putJSONObject(object, "allergies", allergies, null);
        putJSONObject(object, "cards", cards, null);
        putJSONObject(object, "device_token", deviceToken, "");
    }

    /**
     * Merges from either another Account or a JSON object, and returns true when any field
     * changed. Passing this object itself returns false at once.
     */
    @Override
    public boolean update(Object source) {
        boolean updated = false;
        if (this == source)
            return updated;

        if (source instanceof Account) {
            Account accSource = (Account) source;
            // Starts from the base class's result, so a change there is still reported even when
            // no Account field differs.
            updated = super.update(accSource);

            if (!email.equals(accSource.email)) {
                email = accSource.email;
                updated = true;
            }
            if (!phone.equals(accSource.phone)) {
                phone = accSource.phone;
                updated = true;
            }
            if (!password.equals(accSource.password)) {
                password = accSource.password;
                updated = true;
            }

            if (!isArrayEquals(allergies, accSource.allergies)) {
                allergies = accSource.allergies;
                updated = true;
            }

            // On a difference, the source array goes through parseCards() instead of being
            // assigned, so cards ends up as the rebuilt copy of cardMap.
            if (!isArrayEquals(cards, accSource.cards)) {
                parseCards(accSource.cards);
                updated = true;
            }

            if (!deviceToken.equals(accSource.deviceToken)) {
                deviceToken = accSource.deviceToken;
                updated = true;
            }
        } else if (source instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) source;
            updated = super.update(jsonObject);

            try {
                if (hasValue(jsonObject, "email")) {
                    String sEmail = jsonObject.getString("email");
                    if (!email.equals(sEmail)) {
                        email = sEmail;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "password")) {
                    String sPassword = jsonObject.getString("password");
                    if (!password.equals(sPassword)) {
                        password = sPassword;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "phone")) {
                    String sPhone = jsonObject.getString("phone");
                    if (!phone.equals(sPhone)) {
                        phone = sPhone;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "token")) {
                    String sToken = jsonObject.getString("token");
                    if (!token.equals(sToken)) {
                        token = sToken;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "role")) {
                    String sRole = jsonObject.getString("role");
                    if (!role.equals(sRole)) {
                        role = sRole;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "loyalty")) {
                    long sLoyalty = jsonObject.getLong("loyalty");
                    if (loyalty != sLoyalty) {
                        loyalty = sLoyalty;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "photo")) {
                    String sPhoto = jsonObject.getString("photo");
                    if (!photo.equals(sPhoto)) {
                        photo = sPhoto;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "facebook_id")) {
                    String facebookId2 = jsonObject.getString("facebook_id");
                    if (!facebookId.equals(facebookId2)) {
                        facebookId = facebookId2;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "allergies")) {
                    JSONArray sAllergies = jsonObject.optJSONArray("allergies");
                    if (!isArrayEquals(allergies, sAllergies)) {
                        allergies = sAllergies;
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "cards")) {
                    JSONArray cardArray = jsonObject.optJSONArray("cards");
                    if (!isArrayEquals(cardArray, cards)) {
                        parseCards(cardArray);
                        updated = true;
                    }
                }
                if (hasValue(jsonObject, "device_token")) {
                    String sDeviceToken = jsonObject.getString("device_token");
                    if (!deviceToken.equals(sDeviceToken)) {
                        deviceToken = sDeviceToken;
                        updated = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return updated;
    }

    /**
     * Builds {"device_token": token}. A JSONException is only printed, so the object returned may
     * be empty.
     */
    public static JSONObject createDeviceTokenJson(String token) {
        JSONObject json = new JSONObject();

        try {
            json.put("device_token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * A null argument leaves that key out, since JSONObject.put() with a null value removes the
     * key.
     */
    public static JSONObject createRegistrationJson(String name, String phone, String email) {
        JSONObject json = new JSONObject();

        try {
            json.put("name", name);
            json.put("phone", phone);
            json.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static JSONObject createAllergiesJson(JSONArray allergies) {
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("allergies", allergies);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    /**
     * Builds one summary per card in CardHistoryStore whose buildCardSummary() result is not null.
     * It returns null when the store has no card array, and a partly filled array if reading an
     * entry throws.
     */
    private JSONArray buildCardsJson() {
        JSONArray subset = null;
        try {
            JSONArray cards = CardHistoryStore.getInstance().getCards();
            if (cards == null)
                return subset;

            subset = new JSONArray();
            JSONObject cardObj;
            for (int i = 0; i < cards.length(); ++i) {
                cardObj = CardPaymentData.buildCardSummary(cards.getJSONObject(i));
                if (cardObj != null)
                    subset.put(cardObj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subset;
    }

    /**
     * Sign-in body with the email, the password field as held in memory, and the stored card
     * summaries.
     */
    public JSONObject toLoginJson() {
        JSONObject json = new JSONObject();

        try {
            putJSONObject(json, "email", email, "");
            putJSONObject(json, "password", password, "");
            putJSONObject(json, "cards", buildCardsJson(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Facebook sign-in body carrying profile data plus the same card summaries as toLoginJson().
     */
    public JSONObject toFacebookJson() {
        JSONObject json = new JSONObject();

        try {
            putJSONObject(json, "email", email, "");
            putJSONObject(json, "facebook_id", facebookId, "");
            putJSONObject(json, "photo", photo, "");
            putJSONObject(json, "name", getName(), "");
            putJSONObject(json, "cards", buildCardsJson(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Profile body for posting, with the name taken from the base class. Token, role, loyalty and
     * cards are not included.
     */
    @Override
    public JSONObject postBody() {
        JSONObject json = new JSONObject();

        try {
            putJSONObject(json, "email", email, "");
            putJSONObject(json, "password", password, "");
            putJSONObject(json, "name", getName(), "");
            putJSONObject(json, "phone", phone, "");
            putJSONObject(json, "allergies", allergies, null);
            putJSONObject(json, "facebook_id", facebookId, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Only the password's length is printed, not its value.
     */
    @Override
    public String toString() {
        return "(" + super.toString()
                + ", EmailAddress: " + email
                + ", Phone: " + phone
                + ", Role: " + role
                + ", Loyalty: " + loyalty
                + ", Photo: " + photo
                + ", Password: " + password.length()
                + ", Allergies: " + allergies
                + ", Token: " + token
                + ", Facebook: " + facebookId
                + ", DeviceToken: " + deviceToken
                + ")";
    }
}
