/*
 * Records a deal claimed by the signed-in user, built either from a UFODeal in memory or from
 * server JSON, and turns it into request JSON. The deal's first discount menu is kept as
 * discountItem. For a free-item deal, that item supplies the item id, price, quantity and first
 * modifier. putDealsInto wraps the single deal JSON in a deals array, and for a free-item deal
 * that JSON nests one item, which in turn nests at most one modifier.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;

import com.obnerex.patron.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimedDeal  extends UFOData{
	private static String dealIdKey = "deal_id";
	private static String userIdKey = "user_id";
	private static String valueKey = "value";
	
	private static String dealKey = "deal";
	private String dealId = "";
	private String userId = "";
	private String merchantId = "";
	private DiscountMenu discountItem;
	private Long value = 0L;
	private UFODeal deal;
	
	/**
	 * The user id comes from the current account in AppPreferences and the merchant id from the
	 * deal; a null deal leaves every id empty.
	 */
	public ClaimedDeal(UFODeal deal) {				
		if (deal != null) {
			this.deal = deal;
			this.dealId = this.deal.getId();
			this.userId = AppPreferences.getInstance().getAccount().getId();
			this.merchantId = this.deal.getMerchantId();
			
			if (this.deal.getDiscountMenuList() != null && !this.deal.getDiscountMenuList().isEmpty()) {
				// The cast requires the first discount menu entry to be a DiscountMenu.
				this.discountItem = (DiscountMenu) this.deal.getDiscountMenuList().get(0);
			}
		}
	}
	
	public ClaimedDeal(JSONObject dataObject) throws JSONException {
		super(UFODataType.EClaimDeal);
		init(dataObject);
	}
	
	public UFODeal getDeal() {
		return deal;
	}

	public Long getValue() {
		return this.value;
	}
	
	public String getMerchantId() {
		return this.merchantId;
	}
	
	@Override
	protected void init(JSONObject object) throws JSONException {
		super.init(object);
		if (object != null) {
			if (hasValue(object, dealIdKey)) {
				dealId = object.getString(dealIdKey);
			}
			if (hasValue(object, userIdKey)) {
				userId = object.getString(userIdKey);
			}
			if (hasValue(object, valueKey)) {
				value = object.getLong(valueKey);
			}
			if (hasValue(object, "merchant_id")) {
				merchantId = object.getString("merchant_id");
			}
			// The nested deal is parsed into a UFODeal and its first discount menu is taken, the
			// same as in the in-memory constructor.
			if (hasValue(object, dealKey)) {
				deal = new UFODeal(object.getJSONObject(dealKey));
				if (deal != null && deal.getDiscountMenuList() != null && !deal.getDiscountMenuList().isEmpty()) {
					this.discountItem = (DiscountMenu) deal.getDiscountMenuList().get(0);
				}
			}
		}
	}
	
	/**
	 * Compares the deal by reference, so a freshly parsed but identical deal still counts as a
	 * change and also replaces discountItem.
	 */
	@Override
	public boolean update(Object object) {
		boolean ret = false;
		if (object != null && object instanceof ClaimedDeal) {
			ClaimedDeal other = (ClaimedDeal) object;
			if (super.update(other)) {
				ret = true;
			}
			
			if (!value.equals(other.value)) {
				value = other.value;
				ret = true;
			}
			if (!dealId.equals(other.dealId)) {
				dealId = other.dealId;
				ret = true;
			}
			if (!userId.equals(other.userId)) {
				userId = other.userId;
				ret = true;
			}
			if (!merchantId.equals(other.merchantId)) {
				merchantId = other.merchantId;
				ret = true;
			}
			if (deal != other.deal) {
				deal = other.deal;
				discountItem = other.discountItem;
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Equal only to an object of exactly this class with the same id.
	 */
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClaimedDeal that = (ClaimedDeal) o;

        return this.getId().equals(that.getId());
    }

	@Override
	public String toString() {
		return "UFOClaimDeal{" +
				"mId='" + this.getId() + '\'' +
				"mDealId='" + dealId + '\'' +
				", mUserId='" + userId + '\'' +
				", mMerchantId='" + merchantId + '\'' +
				", mValue=" + value +
				'}';
	}
	
	public void putDealsInto(JSONObject container) throws JSONException {
		if (container != null) {
			super.putJSONObject(container, "deals", buildDealsArray(), null);
		}
	}
	
	/**
	 * buildDealJson always returns an object, so the array holds exactly one deal.
	 */
	private JSONArray buildDealsArray() {
		JSONArray dealArray = new JSONArray();
		JSONObject dealJson = buildDealJson();
		if (dealJson != null) {
			dealArray.put(dealJson);
		}
		
		return dealArray;
	}
	
	/**
	 * Needs a non-null deal. A free-item deal writes its id and an items array; any other type
	 * writes only the id, and only when it is non-empty. On a JSONException the trace is printed
	 * and the partly filled object is returned.
	 */
	public JSONObject buildDealJson() {
		JSONObject deal = new JSONObject();
		try {
			if (this.deal.getDealType() == UFODealType.EGetFreeItem) {
				putJSONObject(deal, "id", dealId, "");
				JSONArray array = buildItemsArray();
				putJSONObject(deal, "items", array, null);
			} else {
				if (!TextUtils.isEmpty(dealId))
					deal.put("id", dealId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return deal;
	}
	
	private JSONArray buildItemsArray() throws JSONException {
		JSONArray array = new JSONArray();
		JSONObject itemJson = buildItemJson();
		if (itemJson != null) {
			array.put(itemJson);
		}
		
		return array;
	}
	
	private JSONObject buildItemJson() throws JSONException {
		JSONObject object = new JSONObject();
		
		// discountItem is set only when the deal had at least one discount menu.
		putJSONObject(object, "item_id", discountItem.getItemId(), "");
		putJSONObject(object, "item_price", discountItem.getItemPrice(), -1L);
		
		JSONArray modifierArray = null;
		
		modifierArray = buildModifiersArray();
		putJSONObject(object, "modifiers", modifierArray, null);
		
		putJSONObject(object, "quantity", discountItem.getQuantity(), 0);
		
		return object;
	}
	
	/**
	 * Returns null rather than an empty array when the item has no modifiers, so "modifiers"
	 * receives the null default.
	 */
	private JSONArray buildModifiersArray() throws JSONException {
		JSONArray modifierArray = null;
		JSONObject modifierJson = buildModifierJson();
		if (modifierJson != null) {
			modifierArray = new JSONArray();
			modifierArray.put(modifierJson);
		}
		return modifierArray;
	}
	
	private JSONObject buildModifierJson() throws JSONException {
		JSONObject object = new JSONObject();
		JSONArray modifiers = discountItem.getModifiers();
		if (modifiers != null && modifiers.length() > 0) {
			// Only the first modifier is sent, with its id and price.
			JSONObject modifier = (JSONObject) modifiers.get(0);
			putJSONObject(object, "id", modifier.getString("id"), "");
			putJSONObject(object, "price", modifier.getLong("price"), -1L);
		} else {
			object = null;
		}
		
		return object;
	}
}
