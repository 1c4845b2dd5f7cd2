/*
 * Holds configuration values read from a JSON object: an allergies array, a Stripe API key, a
 * script string, a distance and a print timeout. The constructor runs init to read whichever keys
 * are present. initObject writes back only values that differ from their defaults. update copies
 * changed fields from another config and reports whether any changed.
 */
package com.obnerex.patron.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOConfig extends UFOData {
    /**
     * Kept as the raw JSONArray, where null means absent; getAllergies converts it on every call.
     */
    private JSONArray allergies = null;
    private String stripeApiKey = "";
    private String script = "";
    private long distance = 0;
    private int printTimeout;

    /**
     * Returns null when the array is absent or empty; if an element cannot be read as a string,
     * the stack trace is printed and null is returned.
     */
    public ArrayList<String> getAllergies() {
        ArrayList<String> results = null;
        try {
            results = jsonArrayToList(allergies);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    public String getStripeApiKey() {
        return stripeApiKey;
    }

    public Long getDistance() {
        return distance;
    }

    public String getScript() {
        return script;
    }

    private UFOConfig() {
        super(UFODataType.EConfig);
    }

    UFOConfig(JSONObject jsonObject) throws JSONException {
        this();
        init(jsonObject);
    }

    @Override
    protected void init(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        if (hasValue(jsonObject, "allergies")) {
            allergies = jsonObject.optJSONArray("allergies");
        }
        if (hasValue(jsonObject, "stripe_apikey")) {
            stripeApiKey = jsonObject.getString("stripe_apikey");
        }
        if (hasValue(jsonObject, "distance")) {
            distance = jsonObject.getLong("distance");
        }
        if (hasValue(jsonObject, "script")) {
            script = jsonObject.getString("script");
        }
        if (hasValue(jsonObject, "print_timeout")) {
            printTimeout = jsonObject.getInt("print_timeout");
        }
    }

    @Override
    protected void initObject(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        // A null array, empty strings and zero numbers are left out, so a config with all defaults
        // serializes to an empty object.
        putJSONObject(jsonObject, "allergies", allergies, null);
        putJSONObject(jsonObject, "stripe_apikey", stripeApiKey, "");
        putJSONObject(jsonObject, "distance", distance, 0);
        putJSONObject(jsonObject, "script", script, "");
        putJSONObject(jsonObject, "print_timeout", printTimeout, 0);
    }

    @Override
    public boolean update(Object object) {
        boolean u = false;
        if (object instanceof UFOConfig) {
            UFOConfig config = (UFOConfig) object;
            if (!isArrayEquals(allergies, config.allergies)) {
                allergies = config.allergies;
                u = true;
            }
            if (!stripeApiKey.equals(config.stripeApiKey)) {
                stripeApiKey = config.stripeApiKey;
                u = true;
            }
            if (distance != config.distance) {
                distance = config.distance;
                u = true;
            }
            if (!script.equals(config.script)) {
                script = config.script;
                u = true;
            }
            if (printTimeout != config.printTimeout) {
                printTimeout = config.printTimeout;
                u = true;
            }
        }
        return u;
    }

    @Override
    public String toString() {
        return "UFOConfig{" + "mAllergies=" + allergies + ", mScript='" + script + '\'' + ", mDistance=" + distance + ", mPrinterTimeOut=" + printTimeout + '}';
    }

}
