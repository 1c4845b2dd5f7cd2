/*
 * Wraps a list of line items and serializes them as a JSON array of each item's postBody.
 * postContent sends every item as a string, and addItemsInfo places only non-discount items under
 * "items". The list is held by reference, so later changes to it show up in the output.
 */
package com.obnerex.patron.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOLineItemBatch extends UFOData {

  private ArrayList<UFOLineItem> mItemList = null;

  public UFOLineItemBatch(ArrayList<UFOLineItem> list) {
    super(UFODataType.ELineItemBatch);
    mItemList = list;
  }

  /**
   * Returns "" for a missing or empty list. Items whose postBody is null, which happens when they
   * have no menu, are left out.
   */
  @Override
  public String postContent() {
    String param = "";
    if (mItemList != null && !mItemList.isEmpty()) {
      JSONArray batch = new JSONArray();
      for (UFOLineItem item : mItemList) {
        JSONObject itemBody = item.postBody();
        if (itemBody != null) {
          batch.put(itemBody);
        }
      }
      param = batch.toString();
    }
    return param;
  }

  /**
   * Discount lines are skipped here. The method returns null for a missing or empty list, and that
   * null is what addItemsInfo passes to putJSONObject.
   */
  private JSONArray toJSONArray() {
    JSONArray array = null;
    if (mItemList != null && !mItemList.isEmpty()) {
      array = new JSONArray();
      for (UFOLineItem data : mItemList) {
        if (!data.isDiscountItem()) {
          JSONObject obj = data.postBody();
          if (obj != null) {
            array.put(obj);
          }
        }
      }
    }
    return array;
  }

  public void addItemsInfo(JSONObject obj) throws JSONException {
    if (obj != null) {
      putJSONObject(obj, "items", toJSONArray(), null);
    }
  }

  public ArrayList<UFOLineItem> getItemList() {
    return mItemList;
  }
}
