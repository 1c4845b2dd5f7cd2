/*
 * Caches the account, server config, allergy list and recently visited merchants in memory, and
 * mirrors them as strings in one SharedPreferences store alongside plain flags and per-screen
 * settings. It is a lazily created process-wide singleton. setPreferences must be called before
 * loadAll or before any getter or setter that touches prefs, or those calls hit a null reference.
 * loadAll reads the account and config first because the launch and guide flags and the
 * per-account recent-merchant key depend on them. String and int writes skip unchanged values, and
 * every write uses apply, so it is asynchronous.
 */
package com.obnerex.patron.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CardPaymentData;
import com.obnerex.patron.data.DataFactory;
import com.obnerex.patron.data.UFOCategoryServiceType;
import com.obnerex.patron.data.UFOConfig;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.ui.home.UFODealsHostFragment;
import com.obnerex.patron.ui.home.UFOFavoriteMerchantHostFragment;
import com.obnerex.patron.ui.home.UFOMerchantHostFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile AppPreferences instance = null;

    /**
     * Set through setPreferences; every read and write below goes through it.
     */
    private SharedPreferences prefs;
    private Account account;
    private UFOConfig config;
    /**
     * Ordered oldest first: addRecentMerchant appends to the end and getRecentMerchants reads from
     * the end.
     */
    private JSONArray recentMerchants;
    private JSONArray allergies;

    private AppPreferences() {

    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * The allergy and recent-merchant loads share one try, so a JSONException from the stored
     * allergies also skips loadRecentMerchants.
     */
    public void loadAll() {
        loadAccount();
        loadConfig();
        markLaunchedIfSessionExists();
        markGuidedIfSessionExists();
        try {
            loadAllergies();
            loadRecentMerchants();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Sets the stored account, merchant, cart, config, allergy and last-card entries to empty
     * strings and the pn flag to false. It also drops the in-memory account, allergies and recent
     * list. Keys such as recent_merchants_<id>, has_launch and has_guided keep their values, and
     * the in-memory config field is not reset here.
     */
    public void clearSession() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("account", "");
        editor.putBoolean("pn", false);
        editor.putString("merchant_id", "");
        editor.putString("cart_merchant_id", "");
        editor.putString("config", "");
        editor.putString("allergies", "");
        editor.putString("last_card", "");
        editor.apply();
        account = null;
        allergies = null;
        recentMerchants = null;
    }

    //////////////////////////// Base Operations ////////////////////////////////////////////////////
    private void setInt(String key, int value) {
        // Because the old value is read with default -1, storing -1 into an absent key is skipped,
        // since the comparison sees no change.
        int old = getInt(key, -1);
        if (old != value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    private int getInt(String key, int defValue) {
        if (!TextUtils.isEmpty(key)) {
            return prefs.getInt(key, defValue);
        }
        // An empty key returns -1 regardless of defValue.
        return -1;
    }

    private void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setString(String key, String value) {
        // Because the old value is read with default "", writing "" to an absent key is skipped. A
        // null value always differs from old, so it is always written.
        String old = getString(key, "");
        if (!old.equals(value)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public String getString(String key, String defValue) {
        if (!TextUtils.isEmpty(key)) {
            return prefs.getString(key, defValue);
        }
        // An empty key returns "" rather than defValue.
        return "";
    }

    /////////////////////////// User ///////////////////////////////
    private void loadAccount() {
        String text = getString("account", "");
        try {
            // Only a parsed JSONObject replaces account; any other result leaves the field as it
            // was.
            Object object = DataFactory.parseJson(text);
            if (object != null && object instanceof JSONObject) {
                JSONObject json = (JSONObject)object;
                account = new Account(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAccount(Account user) {
        // When both are present, the held object is updated in place, so anyone holding
        // getAccount's reference sees the change. Otherwise the argument replaces it, null
        // included.
        if (this.account != null && user != null) {
            this.account.update(user);
        } else {
            this.account = user;
        }
        // saveAccount writes nothing when account is null, so setAccount(null) clears only the
        // in-memory field.
        saveAccount();
    }

    public Account getAccount() {
        return account;
    }

    public void saveAccount() {
        if (this.account != null) {
            setString("account", this.account.jsonContent());
        }
    }

    /////////////////////////// Config ///////////////////////////////
    private void loadConfig() {
        String text = getString("config", "");
        try {
            Object object = DataFactory.createDataFromString(UFODataType.EConfig, text);
            if (object != null && object instanceof UFOConfig) {
                config = (UFOConfig)object;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setConfig(UFOConfig config) {
        boolean needSave = false;
        // There are three cases. If one side is null, the new config replaces the old and is
        // saved. If both are non-null, it is saved only when update reports a change. If both are
        // null, nothing happens. Saving a null config stores "".
        if ((this.config == null && config != null) || (this.config != null && config == null)) {
            this.config = config;
            needSave = true;
        } else if (this.config != null) {
            needSave = this.config.update(config);
        }

        if (needSave) {
            setString("config", this.config != null ? this.config.jsonContent() : "");
        }
    }

    public UFOConfig getConfig() {
        return config;
    }

    /////////////////////////////// Recent Merchants ///////////////////////////////
    public void loadRecentMerchants() {
        try {
            if (account != null) {
                // Recents are stored per account id, so this must run after loadAccount. With no
                // account, or an empty stored entry, the field keeps its current value.
                String text = getString("recent_merchants_" + account.getId(), "");
                if (!TextUtils.isEmpty(text)) {
                    recentMerchants = new JSONArray(text);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addRecentMerchant(String value) {
        // Only an effective account records recents, and this check is also what keeps account
        // non-null inside saveRecentMerchants.
        if (!TextUtils.isEmpty(value) && account != null && account.isEffective()) {
            try {
                // Rebuilding without the existing entry and then appending moves a repeat to the
                // end: [a, b, c] plus a gives [b, c, a].
                JSONArray tmpAry = new JSONArray();
                if (recentMerchants != null && recentMerchants.length() > 0) {
                    for (int i = 0; i < recentMerchants.length(); i++) {
                        String mid = recentMerchants.getString(i);
                        if (!mid.equals(value)) {
                            tmpAry.put(mid);
                        }
                    }
                }

                tmpAry.put(value);
                recentMerchants = tmpAry;
                saveRecentMerchants();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveRecentMerchants() {
        if (recentMerchants != null) {
            setString("recent_merchants_" + account.getId(), recentMerchants.toString());
        }
    }

    /**
     * Returns at most the five newest entries, newest first, or null if nothing was loaded or
     * added. For 7 entries, start is 2, so indexes 6 down to 2 are copied. The stored array itself
     * keeps every entry.
     */
    public JSONArray getRecentMerchants() {
        if (recentMerchants != null) {
            try {
                JSONArray tmpAry = new JSONArray();
                int length = recentMerchants.length();
                int start = 0;
                if (length > 5) {
                    start = length - 5;
                }
                for (int i=length-1; i >= start; i--) {
                    tmpAry.put(recentMerchants.get(i));
                }
                return tmpAry;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /////////////////////////////// Allergies ///////////////////////////////
    private void loadAllergies() throws JSONException {
        String text = getString("allergies", "");
        if (!TextUtils.isEmpty(text)) {
            allergies = new JSONArray(text);
        }
    }

    public JSONArray getAllergies() {
        return allergies;
    }

    /**
     * Drops every equal entry from both the stored list and the account's list. The account change
     * stays in memory only, because saveAccount is not called here.
     */
    public void removeAllergy(String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                if (allergies != null && allergies.length() > 0) {
                    JSONArray tmpAry = new JSONArray();
                    for (int i = 0; i < allergies.length(); i++) {
                        String s = allergies.getString(i);
                        if (!s.equals(text)) {
                            tmpAry.put(s);
                        }
                    }
                    allergies = tmpAry;
                    saveAllergies();
                }
                ArrayList<String> arrayList = account != null ? account.getAllergies() : null;
                if (arrayList != null && arrayList.size() > 0) {
                    ArrayList<String> tmpAry = new ArrayList<>();
                    for (int i = 0; i < arrayList.size(); i++) {
                        String s2 = arrayList.get(i);
                        if (!s2.equals(text)) {
                            tmpAry.add(s2);
                        }
                    }
                    account.setAllergies(tmpAry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends without checking for duplicates, and only to the stored list, not to the account's
     * list.
     */
    public void addAllergy(String allergy) {
        if (!TextUtils.isEmpty(allergy)) {
            if (allergies == null) {
                allergies = new JSONArray();
            }
            allergies.put(allergy);
            saveAllergies();
        }
    }

    private void saveAllergies() {
        if (allergies != null) {
            setString("allergies", allergies.toString());
        }
    }

    //////////////////////////// Payment ///////////////////////////////
    public CardPaymentData getLastCard() {
        // Returns null when the stored text does not parse to a JSON object, or when parsing
        // throws a JSONException.
        String ccText = getString("last_card", "");
        try {
            Object object = DataFactory.parseJson(ccText);
            if (object != null && object instanceof JSONObject) {
                JSONObject json = (JSONObject)object;
                return (CardPaymentData)DataFactory.createData(UFODataType.ECard, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setLastCard(CardPaymentData ccData) {
        if (ccData != null) {
            setString("last_card", ccData.jsonContent());
        } else {
            setString("last_card", "");
        }
    }

    /////////////////////////// Session Status ///////////////////////////////
    private void markLaunchedIfSessionExists() {
        // A loaded account or config means the app has run before, so the launch flag is set even
        // if it was never written. loadAll calls this after both loads.
        if (account != null || config != null) {
            setHasLaunched(true);
        }
    }

    private void markGuidedIfSessionExists() {
        if (account != null || config != null) {
            setHasGuided(true);
        }
    }

    //////////////////////////////// Package Type ///////////////////////////////////
    public void setPackageType(String tag, UFOPackageType packageType) {
        // The tag is a host fragment class name that selects one of three keys; an empty or
        // unrecognised tag is ignored.
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals(UFOMerchantHostFragment.class.getName())) {
                setString("merchant_package_type", packageType.getValue());
            } else if (tag.equals(UFOFavoriteMerchantHostFragment.class.getName())) {
                setString("favorite_merchant_package_type", packageType.getValue());
            } else if (tag.equals(UFODealsHostFragment.class.getName())) {
                setString("deal_merchant_package_type", packageType.getValue());
            }
        }
    }

    /**
     * Unknown or empty tags give ENone. A known tag with nothing stored passes "" to fromValue.
     */
    public UFOPackageType getPackageType(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals(UFOMerchantHostFragment.class.getName())) {
                return UFOPackageType.fromValue(getString("merchant_package_type", ""));
            } else if (tag.equals(UFOFavoriteMerchantHostFragment.class.getName())) {
                return UFOPackageType.fromValue(getString("favorite_merchant_package_type", ""));
            } else if (tag.equals(UFODealsHostFragment.class.getName())) {
                return UFOPackageType.fromValue(getString("deal_merchant_package_type", ""));
            }
        }
        return UFOPackageType.ENone;
    }

    //////////////////////////////// Service Type ///////////////////////////////////
    public void setServiceType(String tag, UFOCategoryServiceType serviceType) {
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals(UFOMerchantHostFragment.class.getName())) {
                // Goes through setInt, so a value equal to the stored one, or -1 on an absent key,
                // is not written.
                setInt("merchant_service_type", serviceType.getValue());
            } else if (tag.equals(UFOFavoriteMerchantHostFragment.class.getName())) {
                setInt("favorite_merchant_service_type", serviceType.getValue());
            } else if (tag.equals(UFODealsHostFragment.class.getName())) {
                setInt("deal_merchant_service_type", serviceType.getValue());
            }
        }
    }

    /**
     * A key never written reads as -1, and fromValue decides what that maps to. Unknown tags give
     * ENone.
     */
    public UFOCategoryServiceType getServiceType(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals(UFOMerchantHostFragment.class.getName())) {
                return UFOCategoryServiceType.fromValue(getInt("merchant_service_type", -1));
            } else if (tag.equals(UFOFavoriteMerchantHostFragment.class.getName())) {
                return UFOCategoryServiceType.fromValue(getInt("favorite_merchant_service_type", -1));
            } else if (tag.equals(UFODealsHostFragment.class.getName())) {
                return UFOCategoryServiceType.fromValue(getInt("deal_merchant_service_type", -1));
            }
        }
        return UFOCategoryServiceType.ENone;
    }

    //////////////////////////// Others ///////////////////////////////
    public void setCrashAlert(boolean value) {
        setBoolean("crash_alert", value);
    }

    public boolean isCrashAlert() {
        return getBoolean("crash_alert", false);
    }

    public boolean hasLaunched() {
        return getBoolean("has_launch", false);
    }

    public void setHasLaunched(boolean launched) {
        setBoolean("has_launch", launched);
    }

    public boolean hasGuided() {
        return getBoolean("has_guided", false);
    }

    public void setHasGuided(boolean guided) {
        setBoolean("has_guided", guided);
    }

    public void setCartMerchantId(String merchantId) {
        setString("cart_merchant_id", merchantId);
    }


    public String getCartMerchantId() {
        return getString("cart_merchant_id", "");
    }

    public void setMerchantId(String merchantId) {
        setString("merchant_id", merchantId);
    }

    public String getMerchantId() {
        return getString("merchant_id", "");
    }

    /**
     * Prefers the chosen merchant and falls back to the cart's merchant when the first is empty;
     * both are "" after clearSession.
     */
    public String getActiveMerchantId() {
        String merchantId = getMerchantId();
        if (TextUtils.isEmpty(merchantId)) {
            merchantId = getCartMerchantId();
        }
        return merchantId;
    }

    /**
     * The flag is stored as false here and read with default true, so hasBluetoothPermission stays
     * true until this is called. Nothing in this class sets it back.
     */
    public void setBluetoothPermissionDenied() {
        setBoolean("permission_blueTooth", false);
    }

    public boolean hasBluetoothPermission() {
        return getBoolean("permission_blueTooth", true);
    }
}
