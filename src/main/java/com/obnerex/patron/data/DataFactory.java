/*
 * Builds data model objects from JSON text or from already parsed JSON. Text is parsed into a
 * JSONObject, the requested data type picks which model constructor receives it, and arrays become
 * lists by running the same per-element step. Empty input and types without a case give null
 * rather than an object.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFactory {

    /**
     * Returns the parsed JSONObject, or null for null or empty text; malformed text throws
     * JSONException instead of returning null.
     */
    public static Object parseJson(String content) throws JSONException {
        return !TextUtils.isEmpty(content) ? new JSONObject(content) : null;
    }

    /**
     * Null or empty content gives null without parsing; otherwise the text must be a JSON object,
     * not an array, or the JSONObject constructor throws.
     */
    public static Object createDataFromString(UFODataType type,
                                              String content) throws JSONException {
        Object object = null;
        if (!TextUtils.isEmpty(content)) {
            JSONObject jsonObject = new JSONObject(content);
            object = createData(type, jsonObject);
        }
        return object;
    }

    /**
     * Each listed type maps to one model constructor, which reads its own fields from the object.
     * A type with no case, such as ENone, falls to default and returns null, so callers must check
     * the result. A null type throws NullPointerException from the switch.
     */
    public static Object createData(UFODataType type,
                                    JSONObject jsonObject) throws JSONException {
        UFOData object = null;
        switch (type) {
            case EDealsCount:
                object = new UFODealsCount(jsonObject);
                break;
            case EDeal:
                object = new UFODeal(jsonObject);
                break;
            case EClaimDeal:
                object = new ClaimedDeal(jsonObject);
                break;
            case EScript:
                object = new Script(jsonObject);
                break;
            case EMerchant:
                object = new Merchant(jsonObject);
                break;
            case ETimeWindow:
                object = new UFOTimeWindow(jsonObject);
                break;
            case EOpeningElement:
                object = new OpeningHours(jsonObject);
                break;
            case EOpeningDayElement:
                object = new OpeningDayElement(jsonObject);
                break;
            case ETable:
                object = new MerchantInfo(jsonObject);
                break;
            case EOrder:
                object = new UFOOrder(jsonObject);
                break;
            case EOrderItem:
                object = new UFOOrderItem(jsonObject);
                break;
            case EMenu:
                object = new UFOMenu(jsonObject);
                break;
            case ECategory:
                object = new CategoryData(jsonObject);
                break;
            case EModifier:
                object = new Modifier(jsonObject);
                break;
            case EModification:
                object = new Modification(jsonObject);
                break;
            case EModifierGroup:
                object = new ModifierGroup(jsonObject);
                break;
            case EEmployee:
                object = new Employee(jsonObject);
                break;
            case EAccount:
                object = new Account(jsonObject);
                break;
            case ETransaction:
                object = new Transaction(jsonObject);
                break;
            case ECard:
                object = new CardPaymentData(jsonObject);
                break;
            case EConfig:
                object = new UFOConfig(jsonObject);
                break;
            case ELoyalty:
                object = new Loyalty(jsonObject);
                break;
            case EBeacon:
                object = new Beacon(jsonObject);
                break;
            case EMerchantLoyalty:
                object = new MerchantLoyalty(jsonObject);
                break;
            default:
                break;
        }
        return object;
    }

    /**
     * Returns null, not an empty list, when the array is null or empty. Elements that createData
     * turns into null are dropped, so a three-element array with type ENone gives an empty but
     * non-null list. An element that is not a JSON object makes getJSONObject throw, and no list
     * is returned.
     */
    public static ArrayList<Object> createDataList(UFODataType type,
                                                   JSONArray jsonArray) throws JSONException {
        ArrayList<Object> dataList = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            dataList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                Object object = createData(type, jsonArray.getJSONObject(i));
                if (object != null) {
                    dataList.add(object);
                }
            }
        }
        return dataList;
    }

}
