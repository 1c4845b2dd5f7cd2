/*
 * Models one order built from a server JSON object. It holds money amounts as longs, status and
 * type enums, deal and reward arrays, and a DataList of line items. init reads each key only when
 * it is present, and initObject, postBody, putBody and addCheckBody each write a different subset
 * of fields back out. Line items enter through addToDataList, which reprices every item and checks
 * for a print failure. update(Object) copies changed fields from a newer copy of the same order
 * and reports whether anything changed.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;

import com.obnerex.patron.R;
import com.obnerex.patron.broadcast.BroadcastSender;
import com.obnerex.patron.broadcast.UFOAlertType;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOOrder extends UFOData {

	private static final String TAG = "UFOOrder";
	private static final String JSON_TABLE_ID = "table_id";
	private static final String JSON_SUB_TOTAL = "sub_total";
	private static final String JSON_TAX_TOTAL = "tax_total";
	public static final String  JSON_ORDER_CHECK_NUMBER = "check_number";
	private static final String JSON_REFUND_AMOUNT = "refund_amount";

	private static final String JSON_TIP_AMOUNT = "tip_amount";
	private static final String JSON_TIP_PERCENTAGE = "tip_percentage";
	private static final String JSON_SERVICE_CHARGE_AMOUNT = "service_charge";
	private static final String JSON_PICK_UP_TIME = "pick_up_time";
	private static final String JSON_REWARD = "reward";
	private static final String JSON_PAID_AMOUNT = "paid_amount";
	
	private static final String JSON_TITLE = "title";
	private static final String JSON_MERCHANT_NAME = "merchant_name";
	private static final String JSON_TOTAL = "total";
	private static final String JSON_ORDER_NUMBER = "order_number";
	private static final String JSON_SERVICE_CHARGE_NAME = "service_charge_name";
	private static final String JSON_FROZEN = "frozen"; 
	private static final String JSON_DEAL_VALUE = "deal_value";
	private static final String JSON_DEAL_IDS = "deal_ids";
	private static final String JSON_REWARD_ID = "reward_ids";
	private static final String JSON_DEALS = "deals";
	private static final String JSON_DEAL = "deals";
	
	/**
	 * getServiceChargeName treats this exact server text the same as an empty name and shows the
	 * localized string instead.
	 */
	private static final String JSON_SERVICE_CHARGE_NAME_DEFAULT_VALUE = "Venue service charge"; 
	
	private String mTableId = "";
	private String mCurrency = "";
	private String mTitle = "";
	private String mMerchantName = "";
	private String mNote = "";
	private String mMerchantId = "";
	private String mServiceChargeName = "";
	/**
	 * Raw "items" array as received. It is kept beside the parsed mItemList, and initObject writes
	 * this array back rather than the list.
	 */
	private JSONArray mItems = null;
	private JSONArray mDealIds = null;
	private JSONArray mRewardIds = null;
	private JSONArray mDeals = null;

	private Employee mEmployee = null;

	private long mTipAmount = 0;
	private long mTipPercentage=0;
	private long mServiceChargeAmount = 0;
	private long mTaxTotal = 0;
	private long mTotal = 0;
	private long mSubTotal = 0;
	private long mRefundAmount = 0;
	private long mDealValue = 0;
	private long mPickUpTime = 0;
	private long mReward = 0;
	private long mPaidAmount = 0;
	
	private int mOrderNumber = 0;
	/**
	 * Set to 1 by handleItem when a line item with printed code 2 arrives. Nothing shown here
	 * resets it, so the print-failure alert fires at most once per order object.
	 */
	private int mDisplayPrintingFailed = 0;
	/**
	 * Stored as an int from JSON, where 1 means frozen (see isFrozen).
	 */
	private int mFrozen = 0;
	/**
	 * Count of checks on the order. Item check indexes are compared with mCheckNumber - 1, so with
	 * check number 3 the latest check is the items whose index is 2.
	 */
	private int mCheckNumber = 0;
	
	private UFOOrderStatus mStatus = UFOOrderStatus.ENone;
	private UFOServiceType mServiceType = UFOServiceType.ENone;
	private UFOPackageType mPackageType = UFOPackageType.ENone;

	/**
	 * Created lazily by initDataList in addToDataList and update, so it stays null until items are
	 * first added.
	 */
	private DataList mItemList = null;

	public UFOOrder() {
		super(UFODataType.EOrder);
	}	
	
	public JSONArray getDeals() {
		return mDeals;
	}

	public void setDeals(JSONArray deals) {
		this.mDeals = deals;
	}

	/**
	 * Only the first deal is used. A null first entry, a non-object entry or a JSONException gives
	 * "", as does a null or empty array.
	 */
	public String getDealName(){
		
		if(null != mDeals && mDeals.length() > 0){
			try{
				if(mDeals.isNull(0)){
					return "";
				}
				JSONObject obj = mDeals.getJSONObject(0);
				if(null != obj){
					ClaimedDeal item = new ClaimedDeal(obj);
					return item.getDeal().getTitle();
				}else{
					return "";
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return "";
	}
	
	public long getTipPercentage() {
		return mTipPercentage;
	}

	public void setTipPercentage(long mTipPercentage) {
		this.mTipPercentage = mTipPercentage;
	}	
	public int getCheckNumber() {
		return mCheckNumber;
	}

	public void setCheckNumber(int check_number) {
		this.mCheckNumber = check_number;
	}

	public long getDealValue() {
		return mDealValue;
	}

	public void setDealValue(long deal_value) {
		this.mDealValue = deal_value;
	}

	public JSONArray getDealIds() {
		return mDealIds;
	}

	public void setDealIds(JSONArray deal_ids) {
		this.mDealIds = deal_ids;
	}

	public String getTableId() {
		return mTableId;
	}

	public void setTableId(String tableId) {
		this.mTableId = tableId;
	}


	public long getTipAmount() {
		return mTipAmount;
	}

	public void setTipAmount(long tipAmount) {
		this.mTipAmount = tipAmount;
	}

	/**
	 * Returns the localized "service charge" text when the stored name is empty or equals the
	 * server default, otherwise the server's own name.
	 */
	public String getServiceChargeName() {
		if(TextUtils.isEmpty(mServiceChargeName) || 
				mServiceChargeName.equals(JSON_SERVICE_CHARGE_NAME_DEFAULT_VALUE)){
			return AppUtils.getStringById(R.string.text_service_charge);
		}
		return mServiceChargeName;
	}

	public void setServiceChargeName(String serviceChargeName) {
		this.mServiceChargeName = serviceChargeName;
	}

	public long getServiceChargeAmount() {
		return mServiceChargeAmount;
	}

	public void setServiceChargeAmount(long serviceChargeAmount) {
		this.mServiceChargeAmount = serviceChargeAmount;
	}

	public long getReward() {
		return mReward;
	}

	public void setReward(long reward) {
		this.mReward = reward;
	}
	public long getPaidAmount() {
		return mPaidAmount;
	}
	public void setPaidAmount(long paid_amount) {
		this.mPaidAmount = paid_amount;
	}
	public JSONArray getRewardIds() {
		return mRewardIds;
	}

	public void setRewardIds(JSONArray reward_ids) {
		this.mRewardIds = reward_ids;
	}
	
	/**
	 * Currency symbol is derived from the order's currency code through AppUtils.
	 */
	@Override
	public String symbol() {
		return AppUtils.getCurrencySymbol(getCurrency());
	}

	public String getCurrency() {
		return mCurrency;
	}

	public void setCurrency(String currency) {
		this.mCurrency = currency;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getMerchantName() {
		return mMerchantName;
	}

	public void setMerchantName(String merchantName) {
		this.mMerchantName = merchantName;
	}
	

	public UFOOrderStatus getStatus() {
		return mStatus;
	}

	public void setStatus(UFOOrderStatus status) {
		this.mStatus = status;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}

	
	public String getMerchantId() {
		return mMerchantId;
	}

	public void setMerchantId(String merchantId) {
		this.mMerchantId = merchantId;
	}

	public long getTaxTotal() {
		return mTaxTotal;
	}

	public void setTaxTotal(long taxTotal) {
		this.mTaxTotal = taxTotal;
	}

	public long getTotal() {
		return mTotal;
	}

	public void setTotal(long total) {
		this.mTotal = total;
	}

	public UFOServiceType getServiceType() {
		return mServiceType;
	}

	public void setServiceType(UFOServiceType serviceType) {
		this.mServiceType = serviceType;
	}


	public long getSubTotal() {
		return mSubTotal;
	}

	public void setSubTotal(long subTotal) {
		this.mSubTotal = subTotal;
	}

	public int getOrderNumber() {
		return mOrderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		this.mOrderNumber = orderNumber;
	}

	/**
	 * True only after handleItem has seen an item with printed code 2.
	 */
	public boolean displayPrintingFailed(){
		return mDisplayPrintingFailed == 1;
	}
	
	public UFOPackageType getPackageType() {
		return mPackageType;
	}

	public void setPackageType(UFOPackageType packageType) {
		this.mPackageType = packageType;
	}
	
	public Employee getEmployee() {
		return mEmployee;
	}

	public void setEmployee(Employee employee) {
		this.mEmployee = employee;
	}	

	public JSONArray getItems() {
		return mItems;
	}

	public void setItems(JSONArray items) {
		this.mItems = items;
	}

	public long getRefundAmount() {
		return mRefundAmount;
	}

	public void setRefundAmount(long refundAmount) {
		mRefundAmount = refundAmount;
	}
	
	/**
	 * Returns the whole mRefundAmount unless some UFOOrderItem is flagged as refunded, in which
	 * case it returns 0. For example, a refund amount of 500 with no refunded items gives 500, but
	 * one refunded item gives 0. It also returns the stored amount when there is no item list or
	 * the list is empty.
	 */
	public long getRefundByAmount(){
		
		if(mItemList == null){
			return mRefundAmount;
		}
		
		ArrayList<UFOData> items = mItemList.getItems();
		if(items == null || items.size() <= 0){
			return mRefundAmount;
		}
		
		for(UFOData item :items){
			if(item instanceof UFOOrderItem){
				UFOOrderItem lineItem = (UFOOrderItem)item;
				if(lineItem.isRefund()){
					return 0;
				}
			}
		}
		return mRefundAmount;
	}

	public boolean isFrozen(){
		return mFrozen == 1;
	}
	
	public int getFrozen() {
		return mFrozen;
	}

	public void setFrozen(int frozen) {
		mFrozen = frozen;
	}
	
	public long getPickUpTime(){
		return mPickUpTime;
	}
	
	public void setPickUpTime(long pickUpTime){
		mPickUpTime = pickUpTime;
	}
	
	/**
	 * A positive mPickUpTime is used as an offset from creation time. Otherwise the time comes
	 * from the first item on the latest check. With check number 2, the first item whose check
	 * index is 1 supplies the time. If no item matches, the result is "".
	 */
	public String getPickUpTimeString(){
		if(mPickUpTime <= 0){
			for(UFOData item :itemsOrEmpty()){
				if(item instanceof UFOOrderItem){
					UFOOrderItem lineItem = (UFOOrderItem) item;
					if(lineItem.getCheckIndex() == mCheckNumber -1){
						return AppUtils.formatTime(lineItem.getPickUpTime());
					}
				}else continue;
			}
			return "";
		}else{		
			// pick-up time is an offset in seconds from the creation time
			return AppUtils.formatTime(getCreatedTime() + mPickUpTime*1000);
		}
	}
	
	/**
	 * The reason comes from the last item with check index 0. Any order item whose printed code is
	 * not 3 clears it and ends the scan, so a reason is returned only while every order item
	 * scanned so far has code 3. For example, [index 0, code 3, reason "x"] gives "x", but adding
	 * any item with code 1 gives "".
	 */
	public String getRejectReason(){
		String str = "";
		for(UFOData item :itemsOrEmpty()){
			if(!(item instanceof UFOOrderItem)) continue;
			UFOOrderItem lineItem = (UFOOrderItem) item;
			if(lineItem.getCheckIndex() == 0){
				str = lineItem.getReason();
			}
			if(lineItem.getPrinted() != 3){
				str = "";
				break;
			}
		}	
		return str;
	}
	
	/**
	 * True as soon as one order item carries printed code 3, the same code getRejectReason
	 * requires.
	 */
	public boolean hasRejectItem(){
		
		for(UFOData item :itemsOrEmpty()){
			if(item instanceof UFOOrderItem && ((UFOOrderItem)item).getPrinted() == 3){
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * Despite the name, this returns the refunded order items themselves. The result is never null
	 * and is empty when there are no items.
	 */
	public ArrayList<UFOData> hasRefundItem(){
		
		ArrayList<UFOData> items = itemList();
		ArrayList<UFOData> refundList = new ArrayList<UFOData>();
		if(items == null || items.isEmpty()){
			return refundList;
		}
		
		for(UFOData item :items){
			if(item instanceof UFOOrderItem){
				if(((UFOOrderItem)item).isRefund()){
					refundList.add(item);
				}
			}
		}
		return refundList;
	}
	
	/**
	 * When refunded items exist, the total is at least the refund amount, and tax is positive, the
	 * result is the refund amount minus the summed prices of the refunded items. For example, a
	 * refund of 1100 with refunded items priced 600 and 400 gives 100. In every other case the
	 * result is 0.
	 */
	public long getRefundTax(){
		
		ArrayList<UFOData> refundItem = hasRefundItem();
		long total_tax = 0;
		long refundTax = 0;
		if(refundItem.size() > 0){
			if( mTotal >=  mRefundAmount &&  mTaxTotal > 0){
				for(UFOData item :refundItem){
					if(item instanceof UFOOrderItem){
						total_tax += ((UFOOrderItem)item).getPrice();
					}
				}
				refundTax = mRefundAmount - total_tax;
			}
		}
		return refundTax;
	}
	
	/**
	 * An order counts as effective only once its item list exists and holds items.
	 */
	@Override
	public boolean isEffective(){
		
		if(mItemList != null && mItemList.hasItems()){
			return true;
		}
		return false;
	}

	/**
	 * Recomputes each order item's price. It is called after every add or remove so that item
	 * prices follow the current list.
	 */
	private void setupItemsPrice(){
		
		ArrayList<UFOData> items = itemList();
		if(items == null || items.isEmpty()){
			return;
		}
		
		for(UFOData item :items){
			if(item instanceof UFOOrderItem){
				((UFOOrderItem)item).setupPrice();
			}
		}
	}
	
	/**
	 * Returns null when no item list has been created, so callers that cannot handle null use
	 * itemsOrEmpty.
	 */
	public ArrayList<UFOData> itemList() {
		return mItemList != null ? mItemList.getItems() : null;
	}
	
	/**
	 * Returns a fresh empty list in place of null, so loops can iterate it without a null check.
	 * Changes to that empty list are not stored.
	 */
	private ArrayList<UFOData> itemsOrEmpty() {
		ArrayList<UFOData> items = itemList();
		return items != null ? items : new ArrayList<UFOData>();
	}
	
	public ArrayList<UFOData> getLineItems(){
		return itemsOrEmpty();
	}
	
	/**
	 * fullList is true and sort is false, so the given items go into the list unsorted. mItems is
	 * not touched, so the raw array no longer matches the list.
	 */
	public void setLineItems(ArrayList<UFOLineItem> lineItems){
		addToDataList(UFODataType.EOrderItem,lineItems,true,false);
		setupDataList(mItemList);
	}
	
	/**
	 * Sums the quantities of every UFOLineItem whose id matches, so the same product on several
	 * lines is counted in total. For example, two lines with quantities 2 and 1 give 3. Null
	 * entries and other types are skipped.
	 */
	public int getItemQuantity(String id){

		int count = 0;
		if(getLineItems() == null || getLineItems().isEmpty()){
			return count;
		}
		
		for(UFOData item :getLineItems()){
			if(item == null ||  !(item instanceof UFOLineItem)) continue;
			UFOLineItem lineItem = (UFOLineItem) item;
			if(lineItem.getId().equals(id)){
				count += lineItem.getQuantity();
			}
		}
		return count;
	}
	
	/**
	 * Collects the order items on the latest check (index mCheckNumber - 1). The null check is on
	 * the raw mItems array, not the list, so after only setLineItems this returns null even when
	 * items exist.
	 */
	public ArrayList<UFOData> lastIndexItemList() {
		
		if(mItems != null){
			ArrayList<UFOData> items = new ArrayList<UFOData>();
			for(UFOData item :itemsOrEmpty()){
				if(item instanceof UFOOrderItem){
					UFOOrderItem lineItem = (UFOOrderItem) item;
					if(lineItem.getCheckIndex() == mCheckNumber -1){
						items.add(lineItem);
					}
				}else continue;
			}
			return items;
		}else{
			return null;
		}
	}

	public boolean containLineItem(String id){
		return mItemList != null ? mItemList.containsItem(id) : false;
	}
	
	/**
	 * Calls this() first so the EOrder data type is set before init parses the JSON.
	 */
	public UFOOrder(JSONObject order) throws JSONException {
		this();
		init(order);
	}

	@Override
	protected void init(JSONObject order) throws JSONException {
		// The superclass parses its common fields first, such as the id and creation time used by
		// equals and getPickUpTimeString.
		super.init(order);
			

		if (order != null) {
			
			// Each key is read only when hasValue reports it, so absent keys keep the field
			// defaults. getString, getLong and getInt throw JSONException on a value of the wrong
			// type, which aborts the rest of the parse.
			if (hasValue(order, JSON_TABLE_ID)) {
				mTableId = order.getString(JSON_TABLE_ID);
			}			
		
			//Tips
			if (hasValue(order, JSON_TIP_AMOUNT)) {
				mTipAmount = order.getLong(JSON_TIP_AMOUNT);
			}
			
			if (hasValue(order, JSON_SERVICE_CHARGE_NAME)) {
				mServiceChargeName = order.getString(JSON_SERVICE_CHARGE_NAME);
			}
			
			if (hasValue(order, JSON_SERVICE_CHARGE_AMOUNT)) {
				mServiceChargeAmount = order.getLong(JSON_SERVICE_CHARGE_AMOUNT);
			}
			
			if (hasValue(order, "currency")) {
				mCurrency = order.getString("currency");
			}
			
			if (hasValue(order, JSON_TITLE)) {
				mTitle = order.getString(JSON_TITLE);
			}
			
			if (hasValue(order, JSON_MERCHANT_NAME)) {
				mMerchantName = order.getString(JSON_MERCHANT_NAME);
			}
				
			if (hasValue(order, JSON_ORDER_CHECK_NUMBER)) {
				mCheckNumber = order.getInt(JSON_ORDER_CHECK_NUMBER);
			}
			if (hasValue(order, "status")) {
				mStatus = UFOOrderStatus.getStatus(order.getString("status"));
			}
			
			if (hasValue(order, "note")) {
				mNote = order.getString("note");
			}
			
			if (hasValue(order, "merchant_id")) {
				mMerchantId = order.getString("merchant_id");
			}
			
			if (hasValue(order, "employee")) {
				JSONObject jsonObject = order.getJSONObject("employee");
				mEmployee  = new Employee(jsonObject);
			}
			if (hasValue(order, JSON_TAX_TOTAL)) {
				mTaxTotal = order.getLong(JSON_TAX_TOTAL);
			}
			
			if (hasValue(order, JSON_TOTAL)) {
				mTotal = order.getLong(JSON_TOTAL);
			}
			
			if (hasValue(order, JSON_SUB_TOTAL)) {
				mSubTotal = order.getLong(JSON_SUB_TOTAL);
			}
			
			if (hasValue(order, JSON_ORDER_NUMBER)) {
				mOrderNumber = order.getInt(JSON_ORDER_NUMBER);
			}		
				
			if (hasValue(order, "service_type")) {
				mServiceType = UFOServiceType.fromValue(order.getString("service_type"));
			}
			
			if (hasValue(order, "package_type")) {
				mPackageType = UFOPackageType.fromValue(order.getString("package_type"));
			}
			
			// Items are turned into EOrderItem objects and added as a full, sorted list.
			// setupDataList then runs on the resulting mItemList.
			if (hasValue(order, "items")) {
				mItems = order.optJSONArray("items");
				ArrayList<UFOData> items = jsonArrayToList(mItems, UFODataType.EOrderItem);
				addToDataList(UFODataType.EOrderItem,items,true,true);
				setupDataList(mItemList);
			}
			
			if (hasValue(order, JSON_REFUND_AMOUNT)) {
				// optLong and optInt give 0 instead of throwing when the value has the wrong type.
				mRefundAmount = order.optLong(JSON_REFUND_AMOUNT);
			}
			
			if (hasValue(order, JSON_FROZEN)) {
				mFrozen = order.optInt(JSON_FROZEN);
			}
			
			if (hasValue(order, JSON_DEAL_VALUE)) {
				mDealValue = order.optLong(JSON_DEAL_VALUE);
			}
			
			if (hasValue(order, JSON_DEAL_IDS)) {
				// deal_ids arrives as a string holding JSON array text and is parsed a second time
				// here. An empty string leaves mDealIds null, and malformed text throws
				// JSONException.
				String str = order.getString(JSON_DEAL_IDS);
				if(!TextUtils.isEmpty(str)){
					mDealIds = new JSONArray(str);
				}
			}
			 
			if (hasValue(order, JSON_PICK_UP_TIME)) {
				mPickUpTime = order.getLong(JSON_PICK_UP_TIME);
			}
			
			if (hasValue(order, JSON_REWARD)) {
				mReward = order.getLong(JSON_REWARD);
			}
			
			if (hasValue(order, JSON_REWARD_ID)) {
				// Parsed the same way as deal_ids: string text turned into a JSONArray, null when
				// empty.
				String str = order.getString(JSON_REWARD_ID);
				if(!TextUtils.isEmpty(str)){
					mRewardIds = new JSONArray(str);
				}
			}
			if (hasValue(order, JSON_DEALS)) {
				mDeals = order.optJSONArray(JSON_DEALS);
			}
			if (hasValue(order, JSON_TIP_PERCENTAGE)) {
				mTipPercentage = order.getLong(JSON_TIP_PERCENTAGE);
			}
			
			if (hasValue(order, JSON_PAID_AMOUNT)) {
				mPaidAmount = order.getLong(JSON_PAID_AMOUNT);
			}
		}
		
	}

	@Override
	protected void initObject(JSONObject object) throws JSONException {
		super.initObject(object);
		if (object != null) {
			putJSONObject(object, JSON_TABLE_ID, mTableId, "");			
			
			putJSONObject(object, JSON_TIP_AMOUNT, mTipAmount, 0L);			
			putJSONObject(object, JSON_SERVICE_CHARGE_NAME, mServiceChargeName, "");
			putJSONObject(object, JSON_SERVICE_CHARGE_AMOUNT, mServiceChargeAmount, 0L);
			putJSONObject(object, "currency", mCurrency, "");
			putJSONObject(object, JSON_TITLE, mTitle, "");
			putJSONObject(object, JSON_MERCHANT_NAME, mMerchantName, "");
			putJSONObject(object, "status", mStatus.status(), "");
			putJSONObject(object, JSON_FROZEN, mFrozen, 0);
			putJSONObject(object, "note", mNote, "");
			putJSONObject(object, "merchant_id", mMerchantId, "");
			putJSONObject(object, JSON_TAX_TOTAL, mTaxTotal, 0L);
			putJSONObject(object, JSON_TOTAL, mTotal, 0L);
			putJSONObject(object, JSON_SUB_TOTAL, mSubTotal, 0L);
			putJSONObject(object, JSON_ORDER_NUMBER, mOrderNumber, 0);
			// Employee is written as its own JSON object, or null when there is no employee.
			putJSONObject(object, "employee", mEmployee != null ? mEmployee.toJson() : null, null);
			putJSONObject(object, "service_type", mServiceType,"");
			putJSONObject(object, "package_type", mPackageType.getValue(), "");
			putJSONObject(object, "items",mItems , null);
			putJSONObject(object, JSON_PICK_UP_TIME, mPickUpTime, 0L);
			
			putJSONObject(object, JSON_TIP_PERCENTAGE,mTipPercentage , 0L);
			putJSONObject(object, JSON_PAID_AMOUNT,mPaidAmount , 0L);
		}
	}
	
	@Override
	public JSONObject postBody(){
		
		JSONObject object = new JSONObject();
		try{
			putJSONObject(object, JSON_TABLE_ID, mTableId, "");			
			putJSONObject(object, "status", mStatus.status(), "");
			putJSONObject(object, "note", mNote, "");
			putJSONObject(object, "package_type", mPackageType.getValue(), "");
			putJSONObject(object, JSON_PICK_UP_TIME, mPickUpTime, 0L);
			putJSONObject(object, JSON_REWARD, mReward, 0L);
			// These two use -1 rather than 0 as the value passed with the field, unlike the other
			// amounts.
			putJSONObject(object, JSON_SUB_TOTAL, mSubTotal, -1L);
			putJSONObject(object, JSON_TIP_PERCENTAGE,mTipPercentage , -1L);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return object;
	}	
	
	@Override
	public JSONObject putBody(){
		
		JSONObject object = new JSONObject();
		try{
			putJSONObject(object, "status", mStatus.status(), "");
			putJSONObject(object, JSON_TIP_AMOUNT, mTipAmount, 0L);
			putJSONObject(object, JSON_SERVICE_CHARGE_AMOUNT, mServiceChargeAmount, 0L);
			putJSONObject(object, "note", mNote, "");
			putJSONObject(object, JSON_PICK_UP_TIME, mPickUpTime, 0L);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return object;
	}	
	
	/**
	 * Body for adding a check, which carries only the sub total.
	 */
	public JSONObject addCheckBody(){
		JSONObject obj = new JSONObject();
		try {
			putJSONObject(obj, JSON_SUB_TOTAL, mSubTotal, 0L);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public void addToDataList(UFODataType dataType, Object data, boolean fullList,boolean sort) {
		
		switch(dataType){
			case EOrderItem:{
				mItemList = initDataList(mItemList);
				addDataToDataList(mItemList,data,fullList,true,sort);
				setupItemsPrice();
				handleItem(data);
				break;
			}
			default:{
				break;
			}
		}
	}	
	
	@Override
	public void removeFromDataList(UFODataType dataType, Object data,boolean fullList,boolean sort){
		
		UFOData item = null;
		switch(dataType){
			case ELineItem:{
				if(data instanceof String){
					item = mItemList != null ? mItemList.getItem((String)data) : null;
				}else if(data instanceof UFOData){
					item = (UFOData)data;
				}
				if(mItemList != null){
					removeFromDataList(mItemList,item,true,sort);
					setupItemsPrice();
				}
				break;
			}
			default:{
				break;
			}
		}
	}
	
	/**
	 * Fires the EPrintedFailed alert only when the passed object is itself an UFOOrderItem with
	 * printed code 2 and no failure has been flagged yet.
	 */
	private void handleItem(Object data){
		if(mDisplayPrintingFailed == 0 && data instanceof UFOOrderItem){
			if(((UFOOrderItem)data).getPrinted() == 2){
				mDisplayPrintingFailed = 1;
				BroadcastSender.getInstance().sendAlert(UFOAlertType.EPrintedFailed);
			}
		}
	}
	
	@Override
	public int hashCode() {
		return getId().hashCode();
	}
	
	/**
	 * The order counts as expired when AppUtils.adjustDeliveryTime, given the package type and
	 * creation time, returns zero or less.
	 */
	public boolean expire(){
		final long time = AppUtils.adjustDeliveryTime(mPackageType, getCreatedTime());
		return time <= 0;
	}
	
	@Override
	public void update(UFODataType dataType, Object data,boolean refresh) {

		switch(dataType){
			case EOrderItem:{
				mItemList = initDataList(mItemList);
				mItemList.updateData(data, refresh);
				break;
			}
			default:{
				break;
			}
		}
	}
	
	@Override
	public boolean update(Object data) {
				
		if(data instanceof UFOOrder){
			UFOOrder order = (UFOOrder)data;
			boolean isUpdate = false;
			if (mTipAmount != order.mTipAmount) {
				mTipAmount = order.mTipAmount;
				isUpdate = true;
			}
			
			if (!mServiceChargeName.equals(order.mServiceChargeName)) {
				mServiceChargeName = order.mServiceChargeName;
				isUpdate = true;
			}
			
			if (mServiceChargeAmount != order.mServiceChargeAmount) {
				mServiceChargeAmount = order.mServiceChargeAmount;
				isUpdate = true;
			}
			
			if (!mCurrency.equals(order.mCurrency)) {
				mCurrency = order.mCurrency;
				isUpdate = true;
			}
			
			if (!mTitle.equals(order.mTitle)) {
				mTitle = order.mTitle;
				isUpdate = true;
			}
			
			if (mStatus != order.mStatus) {
				mStatus = order.mStatus;
				isUpdate = true;
			}
			
			if (!mNote.equals(order.mNote)) {
				mNote = order.mNote;
				isUpdate = true;
			}
			
			if (mTaxTotal != order.mTaxTotal) {
				mTaxTotal = order.mTaxTotal;
				isUpdate = true;
			}
			
			if (mTotal != order.mTotal) {
				mTotal = order.mTotal;
				isUpdate = true;
			}
			
			if (update(mItems,order.mItems)) {
				mItems = order.mItems;
				isUpdate = true;
			}
			
			if (mRefundAmount != order.mRefundAmount) {
				mRefundAmount = order.mRefundAmount;
				isUpdate = true;
			}
			
			if (mFrozen != order.mFrozen) {
				mFrozen = order.mFrozen;
				isUpdate = true;
			}
			
			if (mDealValue != order.mDealValue) {
				mDealValue = order.mDealValue;
				isUpdate = true;
			}
			
			if (!isArrayEquals(mDealIds,order.mDealIds)) {
				mDealIds = order.mDealIds;
				isUpdate = true;
			}
			
			if (mPickUpTime != order.mPickUpTime) {
				mPickUpTime = order.mPickUpTime;
				isUpdate = true;
			}
			
			if (mReward != order.getReward()) {
				mReward = order.getReward();
				isUpdate = true;
			}
			
			if (!isArrayEquals(mRewardIds,order.getRewardIds())) {
				mRewardIds = order.getRewardIds();
				isUpdate = true;
			}
			
			if (mCheckNumber != order.mCheckNumber) {
				mCheckNumber = order.mCheckNumber;
				isUpdate = true;
			}
			
			if (!isArrayEquals(mDeals,order.getDeals())) {
				mDeals = order.getDeals();
				isUpdate = true;
			}
			
			if (mTipPercentage != order.mTipPercentage) {
				mTipPercentage = order.mTipPercentage;
				isUpdate = true;
			}
			
			if (mPaidAmount != order.getPaidAmount()) {
				mPaidAmount = order.getPaidAmount();
				isUpdate = true;
			}
			return isUpdate;
		}
		return false;
	}
	
	@Override
	public boolean equals(Object o) {	
		if(o == this||
				(o instanceof UFOOrder && getId().equals(((UFOOrder)o).getId()))) {
			return true;

		}
		return false;
	}
	
	@Override
	public String toString() {
		return "(" +  
				super.toString() +
				", TableId: " + mTableId + 
				", TipAmount: " + mTipAmount + 
				", TipPercentage: "+mTipPercentage+
				", ServiceChageName: " + mServiceChargeName +
				", ServiceChargeAmount: " + mServiceChargeAmount +
				", RefundAmount: " + mRefundAmount +				
				", Currency: " + mCurrency +
				", Title: " + mTitle + 
				", MerchantName: " + mMerchantName +			
				", Status: " + mStatus +
				", Note: " + mNote + 
				", MerchantId: " + mMerchantId + 
				", OrderNumber: " + mOrderNumber +
				", ServerType: " + mServiceType +
				", frozen: " + mFrozen +
				", dealValue: " + mDealValue +
				", Deals: " + mDeals +
				", PickUpTime: " + mPickUpTime +
				", Reward: " + mReward +
				", PaidAmount: "+mPaidAmount+
				", CheckNumber: " + mCheckNumber +
				", Employee: " + (mEmployee != null ? mEmployee : "null") +
				")";
	}
}
