/*
 * Holds one saved payment card as a data record. init fills the fields from server JSON,
 * initObject writes them back, and update merges a newer copy and reports whether anything
 * changed. Two static helpers work on raw JSON: one builds the JSON for entering a new card, the
 * other condenses a full card JSON into a summary with a joined expiry string. When paying,
 * putPaymentDetails or fillPaymentParams add either the API token or the card's last four digits
 * to an outgoing request, depending on the androidPay flag. The API token is set only through
 * setApiToken or setToken and is never read from or written to the stored JSON.
 */
package com.obnerex.patron.data;

import android.location.Location;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.obnerex.patron.location.LocationHelpers;

public class CardPaymentData extends UFOData {
	/**
	 * The string fields start as empty strings, not null, so update and equals can call equals on
	 * them directly, and init overwrites only the keys that hasValue reports present.
	 */
	private String expDate = "";
	private String cardType = "";
	private String last4 = "";
	private String paymentType = "";
	private boolean androidPay = false;
	private boolean haveUsedAndroidPay = false;
	/**
	 * Kept in memory only and sent by putPaymentDetails and fillPaymentParams for Android Pay
	 * cards.
	 */
	private String apiToken = "";
	

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	/**
	 * Alias for setApiToken.
	 */
	public void setToken(String token) { setApiToken(token); }

	public boolean isAndroidPay() {
		return androidPay;
	}

	// Only an Android Pay card needs a fresh payment token before paying.
	public boolean requiresToken() { return isAndroidPay(); }

	/**
	 * Turning the flag on also forces paymentType to the Stripe value, while turning it off leaves
	 * paymentType as it was.
	 */
	public void setAndroidPay(boolean androidPay) {
		this.androidPay = androidPay;
		if(this.androidPay){
			paymentType = UFOPaymentType.EStripe.getValue();
		}
	}

	public boolean isHaveUsedAndroidPay() {
		return haveUsedAndroidPay;
	}

	public void setHaveUsedAndroidPay(boolean haveUsedAndroidPay) {
		this.haveUsedAndroidPay = haveUsedAndroidPay;
	}

	public CardPaymentData() {
		super(UFODataType.ECard);
	}
	
	public String getExpDate() {
		return expDate;
	}


	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	public String getPaymentType() {
		return paymentType;
	}



	public void setCardType(String cardType) {
		this.cardType = cardType;

	}

	public String getCardType() {
		return cardType;
	}
	

	public void setLast4(String last4) {
		this.last4 = last4;
	}

	public String getLast4() {
		return last4;
	}

	/**
	 * The expiry date is not checked. A card read by init always has a payment type, so for such a
	 * card the result depends only on card_type and card_last4.
	 */
	@Override
	public boolean isEffective() {
		return !TextUtils.isEmpty(cardType)
				&& !TextUtils.isEmpty(last4)
				&& !TextUtils.isEmpty(paymentType);
	}
	
	/**
	 * Calls the no-argument constructor first, so the data type is ECard before init reads the
	 * JSON.
	 */
	CardPaymentData(JSONObject cardObject) throws JSONException {
		this();
		init(cardObject);
	}

	@Override
	protected void init(JSONObject object) throws JSONException {
		if (object != null) {
			if (hasValue(object, "exp_date")) {
				expDate = object.getString("exp_date");
			}
			if (hasValue(object, "card_type")) {
				cardType = object.getString("card_type");
			}
			if (hasValue(object, "payment_type")) {
				paymentType = object.getString("payment_type");
			}
			
			// Runs after payment_type is read, so a missing or empty key still leaves the Stripe
			// value; this default applies only when the object is non-null.
			if(TextUtils.isEmpty(paymentType)){
				paymentType = UFOPaymentType.EStripe.getValue();
			}
			if (hasValue(object, "card_last4")) {
				last4 = object.getString("card_last4");
			}
			if (hasValue(object, "android_pay")) {
				androidPay = object.getBoolean("android_pay");
			}
			if (hasValue(object, "have_used_android_pay")) {
				haveUsedAndroidPay = object.getBoolean("have_used_android_pay");
			}
		}
	}

	@Override
	protected void initObject(JSONObject object) throws JSONException {
		if(object != null){
			// The API token is not written here, so a card rebuilt from this JSON through init
			// comes back without it.
			super.putJSONObject(object, "payment_type", paymentType, "");
			super.putJSONObject(object, "card_last4", last4, "");
			super.putJSONObject(object, "exp_date", expDate, "");
			super.putJSONObject(object, "card_type", cardType, "");
			super.putJSONObject(object, "android_pay", androidPay, null);
			super.putJSONObject(object, "have_used_android_pay", haveUsedAndroidPay, false);
		}
	}
	
	@Override
	public JSONObject putBody() {
		// Returns a body holding only card_last4. On a JSONException the trace is printed and the
		// object is still returned.
		JSONObject object = null;
		try {
			object = new JSONObject();
			super.putJSONObject(object, "card_last4", last4, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;		
	}

	/**
	 * cardNum must be non-null, because replaceAll is called on it before any check. When
	 * paymentType is empty, the payment_type key is left out and location is sent instead.
	 */
	public static JSONObject buildCardJson(String paymentType, String cardNum, int month, int year, String cv_number, String country,
			String state, String city, String zipCode){
		JSONObject cardJson = null;
		try{
			cardJson = new JSONObject();
			
			// Add card number
			String cardNumberVal = cardNum.replaceAll(" ", "");
			putJSONObject(cardJson, "card_num", cardNumberVal, "");
			
			// add expire month/year
			String expMonth =  String.format(Locale.US, "%02d", month);
			String expYear =  String.format(Locale.US, "%02d", year);
			String dateValue = expMonth + expYear;
			putJSONObject(cardJson, "exp_date", dateValue, "");

			// add cv number
			putJSONObject(cardJson, "cv_num", cv_number, "");

			// add country
			putJSONObject(cardJson, "country", country, "");

			// add state
			putJSONObject(cardJson, "state", state, "");

			// add city
			putJSONObject(cardJson, "city", city, "");

			// add zip code
			putJSONObject(cardJson, "zip_code", zipCode, "");
			
			if(!TextUtils.isEmpty(paymentType)){
				putJSONObject(cardJson, "payment_type", paymentType, "");
			}
			else{
				// Latitude and longitude are added only when a last location exists; otherwise the
				// JSON carries neither payment type nor location.
				Location lastLocation = LocationHelpers.getInstance().getLastLocation();
		        if (lastLocation != null) {
		            double lat = lastLocation.getLatitude();
		            double lng = lastLocation.getLongitude();
		            
		            putJSONObject(cardJson, "lat", lat, 0d);
		            putJSONObject(cardJson, "lng", lng, 0d);
		        }
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return cardJson;
	}
	
	/**
	 * Returns null for null input. Only card_last4, card_num, card_type and payment_type are
	 * copied, and exp_date is derived from numeric exp_month and exp_year only when both are
	 * present, for example 12 and 9 give "1209".
	 */
	public static JSONObject buildCardSummary(JSONObject fullCard) throws JSONException{
		JSONObject cardSummary = null;
		
		if(fullCard != null){
			cardSummary = new JSONObject();
			
			if(hasValue(fullCard, "card_last4")){
				cardSummary.put("card_last4", fullCard.getString("card_last4"));
			}
			
			if(hasValue(fullCard, "card_num")){
				cardSummary.put("card_num", fullCard.getString("card_num"));
			}
			
			if(hasValue(fullCard, "card_type")){
				cardSummary.put("card_type", fullCard.getString("card_type"));
			}
			
			if(hasValue(fullCard, "exp_month") && hasValue(fullCard, "exp_year")){
				int mo = fullCard.getInt("exp_month");
				int yr = fullCard.getInt("exp_year");
				String exp = String.format(Locale.US, "%02d", mo)
					+ String.format(Locale.US, "%02d", yr);
				cardSummary.put("exp_date", exp);
			}
			if(hasValue(fullCard, "payment_type")){
				cardSummary.put("payment_type", fullCard.getString("payment_type"));
			}
		}
		
		return cardSummary;
	}
	
	/**
	 * For an Android Pay card, the request gets the API token and the fixed card_last4 literal in
	 * place of the real last four digits; otherwise it gets only last4.
	 */
	public void putPaymentDetails(JSONObject content) throws JSONException{
		if(content != null){
			if(isAndroidPay()){
				super.putJSONObject(content, "api_token", apiToken, "");
				super.putJSONObject(content, "card_last4", "bbbb", "");
			}
			else{
				super.putJSONObject(content, "card_last4", last4, "");
			}
		}
	}
	
	/**
	 * Writes the same keys as putPaymentDetails under the same condition.
	 */
	public void fillPaymentParams(JSONObject content) throws JSONException{
		if(content != null){
			if(isAndroidPay()){
				super.putJSONObject(content, "api_token", apiToken, "");
				super.putJSONObject(content, "card_last4", "bbbb", "");
			}
			else{
				super.putJSONObject(content, "card_last4", last4, "");
			}
		}
	}
	

	/**
	 * Copies each differing field from another CardPaymentData and returns true if any changed.
	 * haveUsedAndroidPay and apiToken are not merged, and an argument of any other type returns
	 * false with nothing changed.
	 */
	@Override
	public boolean update(Object object) {
		boolean ret = false;
		if (object instanceof CardPaymentData) {
			CardPaymentData card = (CardPaymentData) object;
			
			if (!expDate.equals(card.expDate)) {
				expDate = card.expDate;
				ret = true;
			}
			
			if(!cardType.equals(card.cardType)){
				cardType = card.cardType;
				ret = true;
			}

			if(!last4.equals(card.last4)){
				last4 = card.last4;
				ret = true;
			}
			
			if(!paymentType.equals(card.paymentType)){
				paymentType = card.getPaymentType();
				ret = true;
			}
	
			if(androidPay != card.androidPay){
				androidPay = card.androidPay;
				ret = true;
			}
		}

		return ret;

	}


	/**
	 * Compares only last four digits, payment type and the Android Pay flag, so two cards with the
	 * same last four digits but a different type or expiry compare equal.
	 */
	@Override
	public boolean equals(Object object) {
		boolean ret = false;

		if (object instanceof CardPaymentData) {
			CardPaymentData card = (CardPaymentData) object;
			if(last4.equals(card.last4) && paymentType.equals(card.paymentType)
					&& androidPay == card.androidPay){
				ret = true;
			}
		}

		return ret;
	}
	
	@Override
	public String toString() {
		return "(CardType: " + cardType + ", Last4: " + last4 
				+ ", ExpDate: " + expDate + ", PaymentType: " + paymentType 
				+ ", isDirty: " + getDirty() + ")";
	};

}
