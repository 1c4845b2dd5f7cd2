/*
 * Holds one merchant (venue) parsed from server JSON and the catalogue that is loaded for it in
 * stages. The constructor reads the fields through init and then builds the location; initObject
 * writes them back to JSON, and update copies another instance's fields in and reports whether
 * anything differed. Categories, menus, modifier groups and modifiers arrive through
 * addToDataList, and each stage sets the next loadType, which requestData then asks DataHelpers to
 * fetch, until ENone ends the chain. Arriving menus are indexed into their categories, a
 * per-service-type category map, and the ungrouped, recent (stored menu history) and default
 * (favorite) lists. Menu history and per-menu modifier selections are read from and written to
 * CardHistoryStore under this merchant's id.
 */
package com.obnerex.patron.data;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.R;
import com.obnerex.patron.data.comparators.ItemOrderComparator;
import com.obnerex.patron.data.comparators.NameComparator;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.CardHistoryStore;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.location.LocationHelpers;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.util.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Merchant extends UFOData {

	/**
	 * Shared by every instance; orders the menu list and the deal list.
	 */
	private static final NameComparator nameComparator = new NameComparator();

	/**
	 * Orders the category lists built in addToCategoryMap.
	 */
	private static final ItemOrderComparator itemOrderComparator = new ItemOrderComparator();

	/**
	 * Static, so setLoadType on any Merchant synchronizes on this same lock; getLoadType reads
	 * without it.
	 */
	private static final Object loadTypeLock = new Object();

	/**
	 * Static like loadTypeLock; taken only around the distance assignment in calculateDistance.
	 */
	private static final Object distanceLock = new Object();

	/**
	 * Parsed from "loyalties"; getValidLoyalty looks only at the first element.
	 */
	private ArrayList<UFOData> loyalties;

	private String timezone = "";

	private String imageUrl = "";

	private String currencyCode = "";

	/**
	 * Raw "phone_numbers" array; getPhoneNumbersText joins it on demand.
	 */
	private JSONArray phoneNumbers = null;

	private String description = "";

	private String provider = "";

	private String address = "";

	private String country = "";

	private String state = "";

	private String city = "";

	private String street = "";

	private String zipCode = "";

	private String email = "";

	private ArrayList<String> keyWords = new ArrayList<String>();

	/**
	 * Read as a whole long from "min_spend" and returned unchanged.
	 */
	private long minSpend = 0;

	private String others = "";

	/**
	 * Holds "default_tip_percentage" after init divides it by 1000; initObject multiplies it back.
	 */
	private double tipPercentage = 0.00;

	private JSONArray tipSuggestions = null;

	private UFOServiceChargeType serviceChargeType = UFOServiceChargeType.ENone;

	private String serviceChargeName = "";

	/**
	 * Null when the key was absent; built from a long, so it always has scale 0.
	 */
	private BigDecimal serviceChargePercentage = null;

	/**
	 * Null when the key was absent; built from a long like serviceChargePercentage.
	 */
	private BigDecimal estimatedTaxRate = null;

	private long beaconMajor = 0;

	private String beaconProvider = "";

	/**
	 * Null until loadMenuHistories parses the stored history or recordMenuHistory creates an empty
	 * one.
	 */
	private UFOMenuHistories menuHistories = null;

	/**
	 * Set by init and update when opening hours arrive or differ; parseOpeningHours clears it, so
	 * the array is turned into openingElements once per change.
	 */
	private boolean openingHoursChanged = false;

	private JSONArray openingHours = null;

	private JSONArray deals = null;

	/**
	 * Filled only by parseOpeningHours through addToDataList(EOpeningElement).
	 */
	private DataList openingElements = null;

	private boolean scriptsLoaded = false;

	/**
	 * Guards loadMenuHistories; stays false when the stored history is empty, so later calls read
	 * the store again.
	 */
	private boolean historyLoaded = false;

	/**
	 * Guards loadModifierSelections, not buildAddress; reset clears it so selections are read
	 * again.
	 */
	private boolean addressLoaded = false;

	/**
	 * Set only once the load chain has reached ENone; see refreshDefaultMenus.
	 */
	private boolean defaultMenusLoaded = false;

	private boolean timeWindowsLoaded = false;

	private boolean beaconsLoaded = false;

	/**
	 * Starts at ECategories, so the first requestData fetches categories; addToDataList moves it
	 * forward through EItems, EGroups, EModifiers and ENone.
	 */
	private UFOMerchantLoadType loadType = UFOMerchantLoadType.ECategories;

	/**
	 * Built only when both coordinates are nonzero; otherwise calculateDistance leaves distance
	 * unchanged.
	 */
	private LocationData location = null;

	private double latitude = 0.00;

	private double longitude = 0.00;

	private UFOServiceType serviceType = UFOServiceType.ENone;

	private UFOQuickReorderType quickReorderType = UFOQuickReorderType.EInactive;

	private String paymentType = "";

	private String phoneNumbersText = "";

	/**
	 * Meters from the device's last known location; stays 0 until calculateDistance finds both
	 * locations.
	 */
	private double distance = 0.00;

	private int foodBeverageReverse = 0;

	private DataList menus = null;

	private DataList dealList = null;

	/**
	 * Id of the first EGetFreeItem deal; buildDeals sets it only while it is empty, so a later
	 * rebuild keeps the first id it found.
	 */
	private String firstFreeDealId = "";

	private DataList categories = null;

	/**
	 * Service type to category type to the categories that contain matching menus, sorted by
	 * itemOrderComparator; getCategoryMenus reads the inner lists.
	 */
	private Map<UFOCategoryServiceType, Map<UFOCategoryType, DataList>> categoriesByServiceType = null;

	/**
	 * Menus that appear in the stored menu history, filled by refreshRecentMenus and
	 * addToRecentMenus.
	 */
	private MenuListManager recentMenus = null;

	/**
	 * This merchant's favorite menus, filled by refreshDefaultMenus and addToDefaultMenus.
	 */
	private MenuListManager defaultMenus = null;

	/**
	 * Menus with no category ids, or with a category id that is not in categories.
	 */
	private MenuListManager ungroupedMenus = null;

	/**
	 * Menu id to the JSON array text of the modifiers last chosen for it; an empty string records
	 * a choice of none.
	 */
	private Map<String, String> modifierSelections = null;

	private DataList modifiers = null;

	private DataList modifierGroups = null;

	private DataList extraList = null;

	private DataList scripts = null;

	private DataList timeWindows = null;

	private DataList beacons = null;

	/**
	 * init must run first because initLocation reads the latitude and longitude it sets.
	 */
	public Merchant(JSONObject data) throws JSONException {
		super(UFODataType.EMerchant);
		init(data);
		initLocation();
	}

	/**
	 * Drops the history, recent-menu, modifier-selection and favorite caches and clears their
	 * flags, so the next refresh or load reads the stores again; the catalogue lists are kept.
	 */
	@Override
	public void reset() {
		menuHistories = null;
		historyLoaded = false;
		if (recentMenus != null) {
			recentMenus.reset();
			recentMenus = null;
		}
		addressLoaded = false;
		if (modifierSelections != null) {
			modifierSelections.clear();
			modifierSelections = null;
		}
		defaultMenusLoaded = false;
		if (defaultMenus != null) {
			defaultMenus.reset();
			defaultMenus = null;
		}
	}

	/**
	 * Does work only in the call where loadMenuHistories reads the store, which after setup
	 * happens once reset has cleared historyLoaded; each menu in the history is added unsorted and
	 * the list is sorted once at the end.
	 */
	public void refreshRecentMenus() {
		if (loadMenuHistories() && menuHistories != null) {
			if (menus != null && menus.size() > 0) {
				for (UFOData data : menus.getItems()) {
					if (data instanceof UFOMenu) {
						UFOMenu menu = (UFOMenu) data;
						if (menuHistories.exist(menu.getCategoryType(), menu.getId())) {
							if (recentMenus == null) {
								recentMenus = new MenuListManager();
							}
							recentMenus.addMenuAsObject(menu, false, false);
						}
					}
				}
				if (recentMenus != null) {
					recentMenus.sortMenus();
				}
			}
		}
	}

	/**
	 * A missing or unparsable stored order gives an empty map, so saveLineItemModifiers has a map
	 * to write into; the read happens once until reset.
	 */
	public void loadModifierSelections() {
		if (!addressLoaded) {
			modifierSelections = AppUtils.parseJson(CardHistoryStore.getInstance().getOrder(getId(), ""));
			if (modifierSelections == null) {
				modifierSelections = new HashMap<String, String>();
			}
			addressLoaded = true;
		}
	}

	/**
	 * Returns true only when this call read a non-empty history. historyLoaded is set before
	 * parsing, so a JSONException also returns true and leaves menuHistories null with no retry
	 * until reset.
	 */
	private boolean loadMenuHistories() {
		try {
			if (menuHistories == null && !historyLoaded) {
				String content = CardHistoryStore.getInstance().getHistory(getId(), "");
				if (!TextUtils.isEmpty(content)) {
					historyLoaded = true;
					menuHistories = new UFOMenuHistories(new JSONObject(content));
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * This runs only once favorite items have loaded. It is marked done only when the load chain has
	 * reached ENone, so earlier calls add the favorites again. Favorites are matched to this
	 * merchant by id, ignoring case.
	 */
	public void refreshDefaultMenus() {
		if (DataHelpers.getInstance().getFavoriteItemsStatus() == UFOLoadStatus.EComplete) {
			if (!defaultMenusLoaded) {
				if (loadType == UFOMerchantLoadType.ENone) {
					defaultMenusLoaded = true;
				}
				// Favorites are added without refresh and the list is sorted once afterwards by
				// flushMenuList.
				DataList list = DataHelpers.getInstance().getFavoriteItems();
				if (list != null && list.size() > 0) {
					for (UFOData data : list.getItems()) {
						if (data instanceof UFOMenu) {
							UFOMenu menu = (UFOMenu) data;
							if (menu.getMerchantId().equalsIgnoreCase(getId())) {
								if (defaultMenus == null) {
									defaultMenus = new MenuListManager();
								}
								defaultMenus.addMenuAsObject(menu, false, false);
							}
						}
					}
					flushMenuList(defaultMenus);
				}
			}
		}
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Joins the non-empty parts with ", " in street, city, state, country order; zipCode is never
	 * included. For example, street "1 Main St", city "Springfield", empty state and country "US"
	 * give "1 Main St, Springfield, US".
	 */
	private void buildAddress() {
		ArrayList<String> list = new ArrayList<String>();
		appendAddressPart(list, street);
		appendAddressPart(list, city);
		appendAddressPart(list, state);
		appendAddressPart(list, country);
		if (!list.isEmpty()) {
			address = TextUtils.join(", ", list);
		} else {
			address = "";
		}
	}

	/**
	 * Skips null or empty parts so no empty segment or doubled separator appears.
	 */
	private void appendAddressPart(ArrayList<String> list, String value) {
		if (list != null && !TextUtils.isEmpty(value)) {
			list.add(value);
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvider() {
		return provider;
	}

	public long getMinSpend() {
		return minSpend;
	}

	public String getTimezone() {
		return timezone;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	// The payment-token request is priced in the merchant's currency.
	public String getPaymentKey() { return getCurrencyCode(); }

	public String getDescriptionText() {
		return description;
	}

	/**
	 * Maps currencyCode through AppUtils to a display symbol.
	 */
	@Override
	public String symbol() {
		return AppUtils.getCurrencySymbol(getCurrencyCode());
	}

	public String getState() {
		return state;
	}

	public void setDescriptionText(String description) {
		this.description = description;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Compares case-insensitively with every space removed, so "United States" matches an entry
	 * "unitedstates". A null context gives false.
	 */
	public boolean isUsCountry(Context context) {
		if (context != null) {
			String country = this.country.toLowerCase().replaceAll(" ", "");
			for (String item : context.getResources().getStringArray(R.array.us_designation)) {
				if (country.equals(item.toLowerCase().replaceAll(" ", ""))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each resource entry may hold several comma-separated names; every one is normalized like the
	 * country check and compared with the state.
	 */
	public boolean isUsState(Context context) {
		String state = this.state.toLowerCase().replaceAll(" ", "");
		for (String value : context.getResources().getStringArray(R.array.us_states)) {
			for (String item : value.split(",")) {
				if (state.equals(item.toLowerCase().replaceAll(" ", ""))) {
					return true;
				}
			}
		}
		return false;
	}

	public String getCity() {
		return city;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * A null context or empty text gives ""; otherwise the text is used as a key into the US state
	 * map, and a key that is not present gives null.
	 */
	public String lookupLocalizedText(Context context, String text) {
		String value = "";
		if (context != null && text != null && text.length() > 0) {
			HashMap<String, String> states = AppUtils.getUsStates(context);
			if (states != null && states.size() > 0) {
				return states.get(text);
			}
		}
		return value;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public UFOServiceType getServiceType() {
		return serviceType;
	}

	public UFOQuickReorderType getQuickReorderType() {
		return quickReorderType;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public String getPaymentGateway() { return getPaymentType(); }

	/**
	 * Null until opening hours have been parsed into elements.
	 */
	public ArrayList<UFOData> getOpeningElements() {
		return openingElements != null ? openingElements.getItems() : null;
	}

	/**
	 * Returns the first loyalty only if it is a MerchantLoyalty and active; later entries are
	 * never checked.
	 */
	public MerchantLoyalty getValidLoyalty() {
		if (loyalties != null && loyalties.size() > 0) {
			UFOData data = loyalties.get(0);
			if (data instanceof MerchantLoyalty) {
				MerchantLoyalty loyalty = (MerchantLoyalty) data;
				if (loyalty.isActive()) {
					return loyalty;
				}
			}
		}
		return null;
	}

	public String getBeaconProvider() {
		return beaconProvider;
	}

	public long getBeaconMajor() {
		return beaconMajor;
	}

	public double getTipPercentage() {
		return tipPercentage;
	}

	public JSONArray getTipSuggestions() {
		return tipSuggestions;
	}

	public UFOServiceChargeType getServiceChargeType() {
		return serviceChargeType;
	}

	/**
	 * An empty name or the exact text "Venue service charge" is replaced by the app's own
	 * localized label; any other name is shown as sent.
	 */
	public String getServiceChargeLabel() {
		if (TextUtils.isEmpty(serviceChargeName) || serviceChargeName.equals("Venue service charge")) {
			return AppUtils.getStringById(R.string.text_service_charge);
		} else {
			return serviceChargeName;
		}
	}

	public BigDecimal getServiceChargePercentage() {
		return serviceChargePercentage;
	}

	public BigDecimal getEstimatedTaxRate() {
		return estimatedTaxRate;
	}

	public boolean hasTimeWindows() {
		return timeWindowsLoaded;
	}

	public boolean hasBeacons() {
		return beaconsLoaded;
	}

	public int getFoodBeverageReverse() {
		return foodBeverageReverse;
	}

	public UFOMerchantLoadType getLoadType() {
		return loadType;
	}

	/**
	 * Called by each addToDataList stage before requestData reads the new value.
	 */
	public void setLoadType(UFOMerchantLoadType type) {
		synchronized (loadTypeLock) {
			this.loadType = type;
		}
	}

	/**
	 * Looks up by id in the loaded time windows; null when none are loaded or the item is not a
	 * UFOTimeWindow.
	 */
	UFOTimeWindow findTimeWindow(String windowId) {
		if (timeWindows != null) {
			UFOData data = timeWindows.getItem(windowId);
			if (data instanceof UFOTimeWindow) {
				return (UFOTimeWindow) data;
			}
		}
		return null;
	}

	/**
	 * Resolves the stored modifier selection for menu id against the live modifier groups. Returns
	 * null when id is null, no selections are loaded, the stored JSON fails to parse, or any
	 * stored modifier's group is missing; returns an empty list when the stored text is empty.
	 */
	public ArrayList<UFOData> getModifiersForMenu(String id) {
		try {
			if (id != null && modifierSelections != null && modifierSelections.size() > 0) {
				String content = modifierSelections.get(id);
				ArrayList<UFOData> list = new ArrayList<UFOData>();
				if (!TextUtils.isEmpty(content)) {
					ArrayList<UFOData> modifiers = jsonArrayToList(new JSONArray(content), UFODataType.EModifier);
					if (modifiers != null) {
						for (UFOData data : modifiers) {
							if (data instanceof Modifier) {
								Modifier modifier = (Modifier) data;
								if (modifierGroups != null) {
									// The stored modifier is swapped for the group's current
									// instance, so availability reflects the latest data rather
									// than the saved copy.
									data = modifierGroups.getItem(modifier.getModifierGroupId());
									if (data != null && data instanceof ModifierGroup) {
										data = ((ModifierGroup) data).getModifier(modifier.getId());
										if (data != null && data instanceof Modifier) {
											modifier = (Modifier) data;
											// Modifiers that are no longer available are dropped,
											// so the result can be shorter than the saved
											// selection.
											if (modifier.isAvailable()) {
												list.add(modifier);
											}
										}
									} else {
										return null;
									}
								} else {
									return null;
								}
							}
						}
					}
				}
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the recent (type 1) or default list for one category type, filtered by the service
	 * type saved for merchantId. Each manager entry is looked up again in menus, and only ids
	 * still present there are used.
	 */
	private ArrayList<UFOData> collectMenusForCategory(String merchantId, int type, UFOCategoryType categoryType) {
		ArrayList<UFOData> list = new ArrayList<UFOData>();
		UFOCategoryServiceType current = AppPreferences.getInstance().getServiceType(merchantId);
		// type 1 reads the recent menus, any other value the default menus
		MenuListManager manager = type == 1 ? recentMenus : defaultMenus;
		if (manager != null) {
			try {
				for (UFOData data : manager.getMenus(categoryType)) {
					if (menus != null && menus.getItem(data.getId()) != null) {
						UFOMenu menu = (UFOMenu) menus.getItem(data.getId());
						JSONArray ids = menu.getCategoryIds();
						if (ids != null && ids.length() > 0) {
							for (int i = 0; i < ids.length(); i++) {
								String categoryId = ids.getString(i);
								// A menu in several visible categories is priced once per category
								// and added once, because every case checks list.contains.
								if (menu.isVisible(categoryId)) {
									CategoryData categoryData = (CategoryData) getCategory(categoryId);
									if (type == 1) {
										menu.setupRecentPrice(this);
									} else {
										menu.setupDefaultPrice();
									}
									// EAsCategory follows the category's own service type, needing
									// a category with a visible menu; EBoth is always added;
									// EDineIn and ETakeAway only when they equal the current
									// service type.
									switch (menu.getServiceType()) {
										case EAsCategory:
											if (categoryData != null && !categoryData.hasNoVisibleMenu(merchantId, categoryType)) {
												if ((categoryData.getServiceType() == current || categoryData
														.getServiceType() == UFOCategoryServiceType.EBoth) && !list.contains(menu)) {
													list.add(menu);
												}
											}
											break;
										case EBoth:
											if (!list.contains(menu)) {
												list.add(menu);
											}
											break;
										case EDineIn:
											if (current == UFOCategoryServiceType.EDineIn && !list.contains(menu)) {
												list.add(menu);
											}
											break;
										case ETakeAway:
											if (current == UFOCategoryServiceType.ETakeAway && !list.contains(menu)) {
												list.add(menu);
											}
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public ArrayList<UFOData> getRecentMenusByCategory(String merchantId, UFOCategoryType categoryType) {
		return collectMenusForCategory(merchantId, 1, categoryType);
	}

	public boolean isFavorite(UFOMenu menu) {
		return defaultMenus == null ? false : defaultMenus.isMenuVisible(menu);
	}

	public ArrayList<UFOData> getDefaultMenusByCategory(String merchantId, UFOCategoryType categoryType) {
		return collectMenusForCategory(merchantId, 2, categoryType);
	}

	/**
	 * Null until some menu has been placed in the ungrouped list.
	 */
	public ArrayList<UFOData> getUngroupedMenusByCategory(UFOCategoryType categoryType) {
		return ungroupedMenus != null ? ungroupedMenus.getMenus(categoryType) : null;
	}

	public ArrayList<UFOData> getMenus() {
		return menus != null ? menus.getItems() : null;
	}

	/**
	 * Null for an empty id or before any scripts arrive.
	 */
	public UFOData getScript(String scriptId) {
		return scripts == null || TextUtils.isEmpty(scriptId) ? null : scripts.getItem(scriptId);
	}

	/**
	 * Returns categories, not menus: those indexed for the saved service type and the given
	 * category type. Never null; an empty list when nothing is indexed.
	 */
	public ArrayList<UFOData> getCategoryMenus(String merchantId, UFOCategoryType categoryType) {
		UFOCategoryServiceType serviceType = AppPreferences.getInstance().getServiceType(merchantId);
		DataList list;
		if (categoriesByServiceType != null) {
			Map<UFOCategoryType, DataList> mp = categoriesByServiceType.get(serviceType);
			if (mp != null) {
				list = mp.get(categoryType);
				if (list != null) {
					return list.getItems();
				}
			}
		}
		return new ArrayList<UFOData>();
	}

	public ArrayList<UFOData> getModifierGroups() {
		return modifierGroups != null ? modifierGroups.getItems() : null;
	}

	public UFOData getModifierGroup(String id) {
		return modifierGroups == null || TextUtils.isEmpty(id) ? null : modifierGroups.getItem(id);
	}

	/**
	 * Writes the whole history JSON under this merchant's id; no-op until a history exists.
	 */
	private void saveMenuHistories() {
		if (menuHistories != null) {
			String content = menuHistories.jsonContent();
			CardHistoryStore.getInstance().putHistory(getId(), content);
		}
	}

	/**
	 * No-op until loadModifierSelections has created the map.
	 */
	private void saveModifierSelections() {
		if (modifierSelections != null) {
			CardHistoryStore.getInstance().putOrder(getId(), AppUtils.toJson(modifierSelections));
		}
	}

	public UFOData getCategory(String categoryId) {
		return categories != null ? categories.getItem(categoryId) : null;
	}

	/**
	 * Starts the fetch for the current stage; ENone and the single-item stages fall to default,
	 * which ends the chain.
	 */
	public void requestData() {
		Logger.log("UFOMerchant", "request: mLoadType: " + loadType);
		switch (loadType) {
			case ECategories:
				DataHelpers.getInstance().requestCategories(this, true);
				break;
			case EItems:
				DataHelpers.getInstance().requestMenus(this);
				break;
			case EGroups:
				DataHelpers.getInstance().requestModifierGroups(this);
				break;
			case EModifiers:
				DataHelpers.getInstance().requestModifiers(this);
				break;
			default:
				break;
		}
	}

	/**
	 * Fetches one category, modifier group or modifier by id after postDelay; any other load type
	 * is ignored and loadType itself is not changed.
	 */
	public void requestLoad(UFOMerchantLoadType loadType, String id, long postDelay) {
		switch (loadType) {
			case ECategory:
				DataHelpers.getInstance().requestCategory(this, id, postDelay);
				break;
			case EGroup:
				DataHelpers.getInstance().requestModifierGroup(this, id, postDelay);
				break;
			case EModifier:
				DataHelpers.getInstance().requestModifier(this, id, postDelay);
				break;
			default:
				break;
		}
	}

	public UFOData getMenu(String id) {
		return menus != null ? menus.getItem(id) : null;
	}

	/**
	 * Either coordinate at zero leaves location null.
	 */
	private void initLocation() throws JSONException {
		if (latitude != 0.0f && longitude != 0.0f) {
			location = new LocationData(buildLocationJson());
		}
	}

	/**
	 * Each key is read only when hasValue accepts it, so absent keys keep the field defaults set
	 * above.
	 */
	@Override
	protected void init(JSONObject data) throws JSONException {
		super.init(data);
		if (data != null) {
			if (hasValue(data, "timezone")) {
				timezone = data.getString("timezone");
			}
			if (hasValue(data, "phone_numbers")) {
				phoneNumbers = data.optJSONArray("phone_numbers");
			}
			if (hasValue(data, "image")) {
				imageUrl = data.getString("image");
			}
			if (hasValue(data, "description")) {
				setDescriptionText(data.getString("description"));
			}
			if (hasValue(data, "currency_code")) {
				currencyCode = data.getString("currency_code");
			}
			if (hasValue(data, "lat")) {
				latitude = data.getDouble("lat");
			}
			if (hasValue(data, "lng")) {
				longitude = data.getDouble("lng");
			}
			if (hasValue(data, "loyalties")) {
				loyalties = jsonArrayToList(data.getJSONArray("loyalties"), UFODataType.EMerchantLoyalty);
			}
			if (hasValue(data, "payment_type")) {
				paymentType = data.getString("payment_type");
			}
			if (hasValue(data, "country")) {
				setCountry(data.getString("country"));
			}
			if (hasValue(data, "state")) {
				setState(data.getString("state"));
			}
			if (hasValue(data, "city")) {
				setCity(data.getString("city"));
			}
			if (hasValue(data, "street")) {
				street = data.getString("street");
			}
			if (hasValue(data, "zip_code")) {
				zipCode = data.getString("zip_code");
			}
			if (hasValue(data, "email")) {
				email = data.getString("email");
			}
			if (hasValue(data, "service_type")) {
				serviceType = UFOServiceType.fromValue(data.getString("service_type"));
			}
			// Only "quick_reordering" is read from the "options" object.
			if (hasValue(data, "options")) {
				JSONObject json = data.getJSONObject("options");
				if (json != null) {
					if (hasValue(json, "quick_reordering")) {
						quickReorderType = UFOQuickReorderType.fromValue(json.getInt("quick_reordering"));
					}
				}
			}
			// Parsing into elements waits for setup, through parseOpeningHours.
			if (hasValue(data, "opening_hours")) {
				openingHours = data.optJSONArray("opening_hours");
				openingHoursChanged = true;
			}
			if (hasValue(data, "others")) {
				others = data.getString("others");
			}
			if (hasValue(data, "service_charge_type")) {
				serviceChargeType = UFOServiceChargeType.fromValue(data.getString("service_charge_type"));
			}
			if (hasValue(data, "service_charge_name")) {
				serviceChargeName = data.getString("service_charge_name");
			}
			if (hasValue(data, "default_tip_percentage")) {
				// The server value is in millionths (as tip_percentage is sent), so 150000 becomes
				// 150, the tenths of a percent the tip screens use (15.0%). getLong drops
				// any fraction before the division, and initObject multiplies by 1000 again when
				// writing.
				tipPercentage = data.getLong("default_tip_percentage");
				tipPercentage = tipPercentage / 1000;
			}
			if (hasValue(data, "tip_suggestions")) {
				tipSuggestions = data.optJSONArray("tip_suggestions");
			}
			if (hasValue(data, "service_charge_percentage")) {
				// getLong drops any fraction before the BigDecimal is built, as for
				// estimated_tax_rate below.
				serviceChargePercentage = new BigDecimal(data.getLong("service_charge_percentage"));
			}
			if (hasValue(data, "estimated_tax_rate")) {
				estimatedTaxRate = new BigDecimal(data.getLong("estimated_tax_rate"));
			}
			if (hasValue(data, "min_spend")) {
				minSpend = data.getLong("min_spend");
			}
			if (hasValue(data, "key_words")) {
				keyWords = jsonArrayToList(data.getJSONArray("key_words"));
			}
			if (hasValue(data, "provider")) {
				provider = data.getString("provider");
			}
			if (hasValue(data, "beacon_major")) {
				beaconMajor = data.getLong("beacon_major");
			}
			if (hasValue(data, "beacon_provider")) {
				beaconProvider = data.getString("beacon_provider");
			}
			// buildDeals copies the name, latitude and longitude into each deal, so it must run
			// after super.init and the lat/lng reads above.
			if (hasValue(data, "deals")) {
				deals = data.getJSONArray("deals");
				buildDeals();
			}
			if (hasValue(data, "food_beverage_reverse")) {
				foodBeverageReverse = data.getInt("food_beverage_reverse");
			}
		}
	}

	/**
	 * Writes each field with its default value through putJSONObject. Coordinates go out inside a
	 * "location" object from LocationData rather than as the top-level "lat" and "lng" that init
	 * reads.
	 */
	@Override
	protected void initObject(JSONObject json) throws JSONException {
		super.initObject(json);
		if (json != null) {
			putJSONObject(json, "timezone", timezone, "");
			putJSONObject(json, "phone_numbers", phoneNumbers, null);
			putJSONObject(json, "image", imageUrl, "");
			putJSONObject(json, "country", country, "");
			putJSONObject(json, "state", state, "");
			putJSONObject(json, "city", city, "");
			putJSONObject(json, "street", street, "");
			putJSONObject(json, "zip_code", zipCode, "");
			putJSONObject(json, "email", email, "");
			putJSONObject(json, "description", description, "");
			putJSONObject(json, "currency_code", currencyCode, "");
			putJSONObject(json, "location", location != null ? location.toJson() : null, null);
			putJSONObject(json, "service_type", serviceType.getValue(), "");
			putJSONObject(json, "payment_type", paymentType, "");
			putJSONObject(json, "opening_hours", openingHours, null);
			putJSONObject(json, "others", others, "");
			// Reverses the division by 1000 in init; for example 15.0 is written as 15000.0.
			putJSONObject(json, "default_tip_percentage", tipPercentage * 1000, 0.0);
			putJSONObject(json, "tip_suggestions", tipSuggestions, null);
			putJSONObject(json, "service_charge_type", serviceChargeType.getValue(), "");
			putJSONObject(json, "service_charge_name", serviceChargeName, "");
			putJSONObject(json, "service_charge_percentage", serviceChargePercentage, null);
			putJSONObject(json, "estimated_tax_rate", estimatedTaxRate, null);
			putJSONObject(json, "key_words", keyWords, "");
			putJSONObject(json, "beacon_major", beaconMajor, 0L);
			putJSONObject(json, "beacon_provider", beaconProvider, "");
			putJSONObject(json, "food_beverage_reverse", foodBeverageReverse, 0);
		}
	}

	/**
	 * Turns the raw deals array into UFODeal objects that carry this venue's name and coordinates,
	 * then stores them in dealList ordered by name. A JSONException stops the loop, and the deals
	 * built before it are still stored.
	 */
	private void buildDeals() {
		if (deals != null && deals.length() > 0) {
			ArrayList<UFOData> list = new ArrayList<UFOData>();
			int size = deals.length();
			try {
				UFOData data;
				for (int i = 0; i < size; i++) {
					data = new UFODeal(deals.getJSONObject(i));
					((UFODeal) data).setVenueName(getName());
					((UFODeal) data).setLatitude(latitude);
					((UFODeal) data).setLongitude(longitude);
					list.add(data);
					if (((UFODeal) data).getDealType() == UFODealType.EGetFreeItem && TextUtils.isEmpty(firstFreeDealId)) {
						firstFreeDealId = data.getId();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dealList = initDataList(dealList, nameComparator);
			addDataToDataList(dealList, list, true, true, true);
		}
	}

	/**
	 * Null rather than an empty list when there are no deals.
	 */
	public ArrayList<UFOData> getDeals() {
		return dealList != null && dealList.hasItems() ? dealList.getItems() : null;
	}

	public UFOData getDeal(String dealId) {
		return TextUtils.isEmpty(dealId) || dealList == null || !dealList.hasItems() ? null : dealList.getItem(dealId);
	}

	/**
	 * Null when no EGetFreeItem deal has been seen.
	 */
	public UFOData getFreeItemDeal() {
		return !TextUtils.isEmpty(firstFreeDealId) ? getDeal(firstFreeDealId) : null;
	}

	/**
	 * Yields an empty object when either coordinate is zero; initLocation makes the same check
	 * before calling.
	 */
	private JSONObject buildLocationJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (latitude != 0.0f && longitude != 0.0f) {
			json.put("lat", latitude);
			json.put("lng", longitude);
		}
		return json;
	}

	/**
	 * Joins the numbers with ";" and no trailing separator, so ["123", "456"] becomes "123;456".
	 * The result is also cached in phoneNumbersText; a JSONException keeps the numbers joined
	 * before it.
	 */
	public String getPhoneNumbersText() {
		StringBuilder builder = new StringBuilder();
		try {
			if (phoneNumbers != null && phoneNumbers.length() > 0) {
				int size = phoneNumbers.length();
				for (int i = 0; i < size; i++) {
					builder.append(phoneNumbers.getString(i));
					if (i != size - 1) {
						builder.append(";");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		phoneNumbersText = builder.toString();
		return phoneNumbersText;
	}

	/**
	 * Copies each differing field from another Merchant and returns true if any differed. Arrays,
	 * lists and BigDecimals are taken by reference. Address, deal objects and the loaded catalogue
	 * are not rebuilt here; address waits for the next setup.
	 */
	@Override
	public boolean update(Object obj) {
		boolean changed = false;
		if (obj != null && obj instanceof Merchant) {
			Merchant merchant = (Merchant) obj;
			if (super.update(merchant)) {
				changed = true;
			}
			if (!timezone.equals(merchant.timezone)) {
				timezone = merchant.timezone;
				changed = true;
			}
			if (!isArrayEquals(phoneNumbers, merchant.phoneNumbers)) {
				phoneNumbers = merchant.phoneNumbers;
				changed = true;
			}
			if (!imageUrl.equals(merchant.imageUrl)) {
				imageUrl = merchant.imageUrl;
				changed = true;
			}
			if (!country.equals(merchant.country)) {
				country = merchant.country;
				changed = true;
			}
			if (!state.equals(merchant.state)) {
				state = merchant.state;
				changed = true;
			}
			if (!city.equals(merchant.city)) {
				city = merchant.city;
				changed = true;
			}
			if (!street.equals(merchant.street)) {
				street = merchant.street;
				changed = true;
			}
			if (!zipCode.equals(merchant.zipCode)) {
				zipCode = merchant.zipCode;
				changed = true;
			}
			if (!description.equals(merchant.description)) {
				description = merchant.description;
				changed = true;
			}
			if (!currencyCode.equals(merchant.currencyCode)) {
				currencyCode = merchant.currencyCode;
				changed = true;
			}
			if (!isObjectEquals(location, merchant.location)) {
				location = merchant.location;
				changed = true;
			}
			if (!email.equals(merchant.email)) {
				email = merchant.email;
				changed = true;
			}
			if (serviceType != merchant.serviceType) {
				serviceType = merchant.serviceType;
				changed = true;
			}
			if (quickReorderType != merchant.quickReorderType) {
				quickReorderType = merchant.quickReorderType;
				changed = true;
			}
			if (!paymentType.equals(merchant.paymentType)) {
				paymentType = merchant.paymentType;
				changed = true;
			}
			// Changed opening hours also set openingHoursChanged so the next setup parses them
			// again.
			if (!isArrayEquals(openingHours, merchant.openingHours)) {
				openingHours = merchant.openingHours;
				openingHoursChanged = true;
				changed = true;
			}
			if (tipPercentage != merchant.tipPercentage) {
				tipPercentage = merchant.tipPercentage;
				changed = true;
			}
			if (!isArrayEquals(tipSuggestions, merchant.tipSuggestions)) {
				tipSuggestions = merchant.tipSuggestions;
				changed = true;
			}
			if (serviceChargeType != merchant.serviceChargeType) {
				serviceChargeType = merchant.serviceChargeType;
				changed = true;
			}
			if (!serviceChargeName.equals(merchant.serviceChargeName)) {
				serviceChargeName = merchant.serviceChargeName;
				changed = true;
			}
			if (serviceChargePercentage == null ? merchant.serviceChargePercentage != null
					: !serviceChargePercentage.equals(merchant.serviceChargePercentage)) {
				serviceChargePercentage = merchant.serviceChargePercentage;
				changed = true;
			}
			if (estimatedTaxRate == null ? merchant.estimatedTaxRate != null
					: !estimatedTaxRate.equals(merchant.estimatedTaxRate)) {
				estimatedTaxRate = merchant.estimatedTaxRate;
				changed = true;
			}
			if (latitude != merchant.latitude) {
				latitude = merchant.latitude;
				changed = true;
			}
			if (longitude != merchant.longitude) {
				longitude = merchant.longitude;
				changed = true;
			}
			if (!isListEquals(loyalties, merchant.loyalties)) {
				loyalties = merchant.loyalties;
				changed = true;
			}
			if (minSpend != merchant.minSpend) {
				minSpend = merchant.minSpend;
				changed = true;
			}
			if (!isListEquals(keyWords, merchant.keyWords)) {
				keyWords = merchant.keyWords;
				changed = true;
			}
			if (!provider.equals(merchant.provider)) {
				provider = merchant.provider;
				changed = true;
			}
			if (beaconMajor != merchant.beaconMajor) {
				beaconMajor = merchant.beaconMajor;
				changed = true;
			}
			if (!beaconProvider.equals(merchant.beaconProvider)) {
				beaconProvider = merchant.beaconProvider;
				changed = true;
			}
			if (!isArrayEquals(deals, merchant.deals)) {
				deals = merchant.deals;
				changed = true;
			}
			if (foodBeverageReverse != merchant.foodBeverageReverse) {
				foodBeverageReverse = merchant.foodBeverageReverse;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Rebuilds the address, parses opening hours if they changed, and reads the menu history from
	 * the store if it has not been read yet.
	 */
	@Override
	protected void setup() {
		buildAddress();
		parseOpeningHours();
		loadMenuHistories();
	}

	/**
	 * An empty array is replaced by null and produces no elements; a parse error leaves the
	 * previous elements in place.
	 */
	private void parseOpeningHours() {
		if (openingHoursChanged) {
			openingHoursChanged = false;
			if (openingHours != null && openingHours.length() > 0) {
				try {
					ArrayList<UFOData> list = jsonArrayToList(openingHours, UFODataType.EOpeningElement);
					addToDataList(UFODataType.EOpeningElement, list, true, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				openingHours = null;
			}
		}
	}

	/**
	 * Keeps the previous distance when either location is missing; the log line runs in both
	 * cases.
	 */
	@Override
	public void calculateDistance() {
		Location myLocation = LocationHelpers.getInstance().getLastLocation();
		if (myLocation != null && location != null) {
			synchronized (distanceLock) {
				distance = AppUtils.distanceMeters(myLocation.getLatitude(), myLocation.getLongitude(), location.getLat(),
						location.getLng());
			}
		}
		Log.i("UFOMerchant", "calculateDistance - distance: " + distance);
	}

	/**
	 * Rebuilds the deal objects from the raw deals array after the base class has updated.
	 */
	@Override
	public void updateDeal() {
		super.updateDeal();
		buildDeals();
	}

	/**
	 * Adds one deal without resetting the list.
	 */
	public void addDeal(UFODeal deal) {
		dealList = initDataList(dealList, nameComparator);
		addDataToDataList(dealList, deal, false, true, true);
	}

	@Override
	public double distance() {
		return distance;
	}

	/**
	 * Records the menu in the history and, when addIdToHistories reports a change, adds it to the
	 * recent menus, re-sorts them and persists the history.
	 */
	public void recordMenuHistory(UFOMenu menu) {
		if (menu == null) {
			return;
		}
		if (menuHistories == null) {
			menuHistories = new UFOMenuHistories();
		}
		if (menuHistories.addIdToHistories(menu.getCategoryType(), menu.getId())) {
			addToRecentMenus(menu, true);
			flushMenuList(recentMenus);
			saveMenuHistories();
		}
	}

	/**
	 * Stores the line item's modifier JSON under its menu id, or "" when it has none, and persists
	 * the map. Nothing is stored until loadModifierSelections has created the map.
	 */
	public void saveLineItemModifiers(UFOLineItem item) {
		JSONArray modifiers = item.getModifierJSONArray();
		if (modifiers != null) {
			if (modifierSelections != null) {
				if (!modifierSelections.containsValue(item.menuId()) || !modifierSelections.get(item.menuId()).equals(modifiers.toString())) {
					modifierSelections.put(item.menuId(), modifiers.toString());
					saveModifierSelections();
				}
			}
		} else if (modifierSelections != null) {
			modifierSelections.put(item.menuId(), "");
			saveModifierSelections();
		}
	}

	/**
	 * Only menu updates are handled; every other data type is ignored.
	 */
	@Override
	public void updateToDataList(UFODataType dataType, Object data) {
		switch (dataType) {
			case EMenu:
				if (data instanceof UFOMenu) {
					updateMenu((UFOMenu) data);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Callers must ensure menus is non-null; removeFromDataList checks it first.
	 */
	private void removeMenuById(String menuId) {
		if (!TextUtils.isEmpty(menuId)) {
			UFOData data = menus.getItem(menuId);
			if (data != null && data instanceof UFOMenu) {
				removeMenuSafely(data, false);
			}
		}
	}

	/**
	 * Replaces a loaded menu with newMenu. A change of category type, category ids or stock first
	 * detaches the old entry from categories and the category map, then re-adds it after the
	 * replacement. A change of modifier group ids re-attaches groups. An unknown id goes through
	 * addToDataList with reset false, so no further load is requested.
	 */
	private void updateMenu(UFOMenu newMenu) {
		if (menus != null && newMenu != null) {
			UFOData data = menus.getItem(newMenu.getId());
			if (data != null && data instanceof UFOMenu) {
				UFOMenu oldMenu = (UFOMenu) data;
				boolean requiresChangeCategories = oldMenu.isCategoryTypeChanged(newMenu);
				boolean requiresChangeIds = oldMenu.isCategoryIdsChanged(newMenu);
				boolean requiresChangeStock = oldMenu.isStockChanged(newMenu);
				if (requiresChangeCategories || requiresChangeIds || requiresChangeStock) {
					removeMenuSafely(data, true);
				}
				boolean requiresChangeGroups = oldMenu.isModifierGroupIdsChanged(newMenu);
				menus.updateData(newMenu, false);
				if (requiresChangeGroups) {
					try {
						addModifierGroupsToMenu(oldMenu);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (requiresChangeCategories || requiresChangeIds || requiresChangeStock) {
					addMenusToCategories(oldMenu, true);
				}
			} else {
				addToDataList(UFODataType.EMenu, newMenu, false, false);
			}
		}
	}

	/**
	 * Stores incoming data by type. Each catalogue stage sets the next loadType before storing, so
	 * that requestData at the end fetches the following stage, but only on a full load (reset
	 * true); partial adds return early. Scripts, opening elements, time windows and beacons never
	 * continue the chain, and deals are ignored.
	 */
	@Override
	public void addToDataList(UFODataType dataType, Object data, boolean reset, boolean sort) {
		switch (dataType) {
			case EMenu:
				setLoadType(UFOMerchantLoadType.EGroups);
				menus = initDataList(menus, nameComparator);
				addDataToDataList(menus, data, reset, true, sort);
				// Indexes every loaded menu, not only the new ones, into categories, the ungrouped
				// list and the recent list.
				addMenusToCategories(menus.getItems(), false);
				setupCategories();
				refreshAllMenuLists();
				// Runs after the menus and lists are ready, since the restore event concerns this
				// merchant's menus.
				restoreBookingIfCurrent();
				if (!reset) {
					return;
				}
				break;
			case EScript:
				scriptsLoaded = true;
				scripts = initDataList(scripts);
				addDataToDataList(scripts, data, reset, true, sort);
				return;
			case ECategory:
				setLoadType(UFOMerchantLoadType.EItems);
				categories = initDataList(categories);
				addDataToDataList(categories, data, reset, true, sort);
				refreshCategoryMaps();
				if (!reset) {
					return;
				}
				break;
			case EModifier:
				// Modifiers are the last stage: ENone makes the requestData below do nothing.
				setLoadType(UFOMerchantLoadType.ENone);
				modifiers = initDataList(modifiers);
				addDataToDataList(modifiers, data, reset, true, sort);
				// Modifiers are attached to groups before setupModifierGroups prepares each
				// group's list.
				addModifiersToGroups(data);
				setupModifierGroups();
				if (!reset) {
					return;
				}
				break;
			case EModifierGroup:
				setLoadType(UFOMerchantLoadType.EModifiers);
				modifierGroups = initDataList(modifierGroups);
				addDataToDataList(modifierGroups, data, reset, true, sort);
				// Modifier groups are attached to every loaded menu, so menus must have arrived in
				// the earlier stage for any to be linked.
				attachModifierGroups(menus);
				if (!reset) {
					return;
				}
				break;
			case EOpeningElement:
				openingElements = initDataList(openingElements);
				addDataToDataList(openingElements, data, reset, true, sort);
				return;
			case ETimeWindow:
				timeWindowsLoaded = true;
				timeWindows = initDataList(timeWindows);
				addDataToDataList(timeWindows, data, reset, true, sort);
				return;
			case EBeacon:
				beaconsLoaded = true;
				beacons = initDataList(beacons);
				addDataToDataList(beacons, data, reset, true, sort);
				return;
			case EDeal:
				return;
			default:
				break;
		}
		// After a full load, request the data that the current load type asks for next
		requestData();
	}

	/**
	 * data is the id string of the item to remove. A menu is detached from its categories and the
	 * recent and ungrouped lists before it leaves menus; a modifier is searched for in every
	 * group.
	 */
	@Override
	public void removeFromDataList(UFODataType type, Object data, boolean delete, boolean sort) {
		switch (type) {
			case EMenu:
				if (menus != null) {
					removeMenuById((String) data);
					removeFromDataList(menus, menus.getItem((String) data), delete, sort);
				}
				break;
			case EScript:
				if (scripts != null) {
					removeFromDataList(scripts, scripts.getItem((String) data), delete, sort);
				}
				break;
			case ECategory:
				if (categories != null) {
					removeFromDataList(categories, categories.getItem((String) data), delete, sort);
				}
				break;
			case EModifier:
				removeModifierById((String) data);
				break;
			case ETimeWindow:
				if (timeWindows != null) {
					removeFromDataList(timeWindows, timeWindows.getItem((String) data), delete, sort);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Posts ERestore only when BookingManager is ready and its merchant id equals this merchant's
	 * id.
	 */
	private void restoreBookingIfCurrent() {
		String merchantId = BookingManager.getInstance().getMerchantId();
		if (BookingManager.getInstance().isReady() && merchantId.equals(getId())) {
			BookingManager.getInstance().postEvent(UFOBookingType.ERestore, null);
		}
	}

	/**
	 * Wraps removeMenuFromCategories so a malformed category id array is logged instead of thrown.
	 */
	private void removeMenuSafely(Object menu, boolean reset) {
		try {
			removeMenuFromCategories(menu, reset);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the inner map and list on first use, then appends the menu under its category id.
	 */
	private void addMenuToServiceMap(Map<UFOCategoryServiceType, Map<String, ArrayList<UFOData>>> serviceMap, UFOMenu menu, UFOCategoryServiceType type, String categoryId) {
		Map<String, ArrayList<UFOData>> map = serviceMap.get(type);
		if (map == null) {
			map = new HashMap<String, ArrayList<UFOData>>();
			serviceMap.put(type, map);
		}
		ArrayList<UFOData> list = map.get(categoryId);
		if (list == null) {
			list = new ArrayList<UFOData>();
			map.put(categoryId, list);
		}
		list.add(menu);
	}

	/**
	 * A list takes the bulk path: menus are grouped by service type and category id, and each
	 * category then receives its menus in one call. Any other non-null object is indexed as a
	 * single menu.
	 */
	private void addMenusToCategories(Object data, boolean reset) {
		try {
			if (data instanceof ArrayList) {
				ArrayList<?> list = (ArrayList<?>) data;
				Map<UFOCategoryServiceType, Map<String, ArrayList<UFOData>>> serviceMap = new HashMap<UFOCategoryServiceType, Map<String, ArrayList<UFOData>>>();
				ArrayList<UFOData> uncategorized = new ArrayList<UFOData>();
				for (Object obj : list) {
					if (obj instanceof UFOMenu) {
						UFOMenu menu = (UFOMenu) obj;
						JSONArray ids = menu.getCategoryIds();
						// A menu with no category ids, or before categories have loaded, goes to
						// the ungrouped list.
						if (categories != null && ids != null && ids.length() > 0) {
							for (int i = 0; i < ids.length(); i++) {
								String categoryId = ids.getString(i);
								CategoryData categoryData = (CategoryData) categories.getItem(categoryId);
								if (categoryData != null) {
									addMenuToServiceCategories(menu.getServiceType(), menu.getCategoryType(), categoryData, false);
								} else {
									// A menu is added here once for each of its category ids that
									// is not found in categories.
									uncategorized.add(menu);
								}
								switch (menu.getServiceType()) {
									case EAsCategory:
										if (categoryData != null) {
											switch (categoryData.getServiceType()) {
												case EBoth:
													addMenuToServiceMap(serviceMap, menu, UFOCategoryServiceType.EDineIn, categoryId);
													addMenuToServiceMap(serviceMap, menu, UFOCategoryServiceType.ETakeAway, categoryId);
													break;
												case EDineIn:
													addMenuToServiceMap(serviceMap, menu, UFOCategoryServiceType.EDineIn, categoryId);
													break;
												case ETakeAway:
													addMenuToServiceMap(serviceMap, menu, UFOCategoryServiceType.ETakeAway, categoryId);
													break;
												default:
													break;
											}
										}
										// falls through: these menus are also added for both service types
									case EBoth:
										addMenuToServiceMap(serviceMap, menu, UFOCategoryServiceType.EDineIn, categoryId);
										addMenuToServiceMap(serviceMap, menu, UFOCategoryServiceType.ETakeAway, categoryId);
										break;
									case EDineIn:
										addMenuToServiceMap(serviceMap, menu, UFOCategoryServiceType.EDineIn, categoryId);
										break;
									case ETakeAway:
										addMenuToServiceMap(serviceMap, menu, UFOCategoryServiceType.ETakeAway, categoryId);
										break;
									default:
										break;
								}
							}
						} else {
							uncategorized.add(menu);
						}
						// Menus already in the history join the recent list unsorted;
						// refreshAllMenuLists sorts it afterwards.
						addToRecentMenus(menu, false);
					}
				}
				// Tracks the categories already filled, so the first list a category gets replaces
				// its menus (reset true) and any later one for another service type is appended.
				ArrayList<UFOData> ids = new ArrayList<UFOData>();
				if (!serviceMap.isEmpty() && categories != null) {
					for (Map<String, ArrayList<UFOData>> mp : serviceMap.values()) {
						if (!mp.isEmpty()) {
							for (String id : mp.keySet()) {
								UFOData categoryData = categories.getItem(id);
								if (categoryData != null) {
									if (!ids.contains(categoryData)) {
										categoryData.addToDataList(UFODataType.EMenu, mp.get(id), true, false);
										ids.add(categoryData);
									} else {
										categoryData.addToDataList(UFODataType.EMenu, mp.get(id), false, false);
									}
								}
							}
						}
					}
				}
				if (!uncategorized.isEmpty()) {
					if (ungroupedMenus == null) {
						ungroupedMenus = new MenuListManager();
					}
					ungroupedMenus.addMenus(uncategorized, true, true, false);
				}
			} else if (data != null) {
				addMenuToCategories(data, reset);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single-menu path: adds the menu to each known category and the category map, or to the
	 * ungrouped list, and to the recent list when it is in the history; refresh is passed on to
	 * those lists.
	 */
	private void addMenuToCategories(Object data, boolean refresh) throws JSONException {
		if (data instanceof UFOMenu) {
			UFOMenu menu = (UFOMenu) data;
			JSONArray ids = menu.getCategoryIds();
			if (categories != null && ids != null && ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					String categoryId = ids.getString(i);
					UFOData categoryData = categories.getItem(categoryId);
					if (categoryData != null) {
						categoryData.addToDataList(UFODataType.EMenu, data, false, false);
						addMenuToServiceCategories(menu.getServiceType(), menu.getCategoryType(), categoryData, refresh);
					} else {
						addMenuToUngrouped(menu, refresh);
					}
				}
			} else {
				addMenuToUngrouped(menu, refresh);
			}
			addToRecentMenus(menu, refresh);
		}
	}

	/**
	 * Mirror of addMenuToCategories. The category is dropped from the category map only when reset
	 * is true, under the category's own service type.
	 */
	private void removeMenuFromCategories(Object data, boolean reset) throws JSONException {
		if (data instanceof UFOMenu) {
			UFOMenu menu = (UFOMenu) data;
			JSONArray ids = menu.getCategoryIds();
			if (categories != null && ids != null && ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					String categoryId = ids.getString(i);
					CategoryData categoryData = (CategoryData) categories.getItem(categoryId);
					if (categoryData != null) {
						categoryData.removeFromDataList(UFODataType.EMenu, data, false, false);
						if (reset) {
							removeFromCategoryMap(categoryData.getServiceType(), menu.getCategoryType(), categoryData);
						}
					} else {
						removeMenuFromUngrouped(menu);
					}
				}
			} else {
				removeMenuFromUngrouped(menu);
			}
			removeFromRecentMenus(menu, false);
		}
	}

	private void removeMenuFromUngrouped(UFOMenu menu) {
		if (ungroupedMenus != null) {
			ungroupedMenus.removeMenu(menu, false, false);
		}
	}

	/**
	 * Creates the list on first use.
	 */
	private void addMenuToUngrouped(UFOMenu menu, boolean reset) {
		if (ungroupedMenus == null) {
			ungroupedMenus = new MenuListManager();
		}
		ungroupedMenus.addMenuAsObject(menu, reset, false);
	}

	/**
	 * Creates the list on first use; data is passed straight to addMenus.
	 */
	public void addToDefaultMenus(Object data, boolean refresh) {
		if (defaultMenus == null) {
			defaultMenus = new MenuListManager();
		}
		defaultMenus.addMenus(data, false, refresh, false);
	}

	/**
	 * Only UFOMenu arguments are removed.
	 */
	public void removeFromDefaultMenus(Object menu, boolean refresh) {
		if (defaultMenus != null) {
			if (menu instanceof UFOMenu) defaultMenus.removeMenu((UFOMenu) menu, refresh, false);
		}
	}

	/**
	 * Removes only menus that the history records.
	 */
	private void removeFromRecentMenus(UFOMenu menu, boolean refresh) {
		if (menuHistories != null && menuHistories.exist(menu.getCategoryType(), menu.getId()) && recentMenus != null) {
			recentMenus.removeMenu(menu, refresh, false);
		}
	}

	/**
	 * Adds only menus that the history records, creating the recent list on first use.
	 */
	private void addToRecentMenus(UFOMenu menu, boolean reset) {
		if (menuHistories != null && menuHistories.exist(menu.getCategoryType(), menu.getId())) {
			if (recentMenus == null) {
				recentMenus = new MenuListManager();
			}
			recentMenus.addMenuAsObject(menu, reset, false);
		}
	}

	/**
	 * An inner list left empty is removed from the map, so getCategoryMenus then returns an empty
	 * list for that category type.
	 */
	private void removeFromCategoryMap(UFOCategoryServiceType serviceType, UFOCategoryType categoryType, UFOData data) {
		if (categoriesByServiceType != null) {
			Map<UFOCategoryType, DataList> map = categoriesByServiceType.get(serviceType);
			if (map != null) {
				DataList list = map.get(categoryType);
				if (list != null) {
					list.removeItem(data, false);
					if (list.size() == 0) {
						map.remove(categoryType);
					}
				}
			}
		}
	}

	/**
	 * Chooses which service-type buckets a category joins: EAsCategory uses the category's own
	 * service type, EBoth joins both, and EDineIn or ETakeAway join their own bucket.
	 */
	private void addMenuToServiceCategories(UFOMenuServiceType serviceType, UFOCategoryType categoryType, UFOData data, boolean reset) {
		switch (serviceType) {
			case EAsCategory:
				CategoryData categoryData = (CategoryData) data;
				switch (categoryData.getServiceType()) {
					case EBoth:
						addToCategoryMap(UFOCategoryServiceType.EDineIn, categoryType, data, reset);
						addToCategoryMap(UFOCategoryServiceType.ETakeAway, categoryType, data, reset);
						break;
					case EDineIn:
						addToCategoryMap(UFOCategoryServiceType.EDineIn, categoryType, data, reset);
						break;
					case ETakeAway:
						addToCategoryMap(UFOCategoryServiceType.ETakeAway, categoryType, data, reset);
						break;
					default:
						break;
				}
				break;
			case EBoth:
				addToCategoryMap(UFOCategoryServiceType.EDineIn, categoryType, data, reset);
				addToCategoryMap(UFOCategoryServiceType.ETakeAway, categoryType, data, reset);
				break;
			case EDineIn:
				addToCategoryMap(UFOCategoryServiceType.EDineIn, categoryType, data, reset);
				break;
			case ETakeAway:
				addToCategoryMap(UFOCategoryServiceType.ETakeAway, categoryType, data, reset);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the nested maps lazily, adds the category once by id and refreshes the list only when
	 * reset is true.
	 */
	private void addToCategoryMap(UFOCategoryServiceType serviceType, UFOCategoryType categoryType, UFOData data, boolean reset) {
		if (categoriesByServiceType == null) {
			categoriesByServiceType = new HashMap<UFOCategoryServiceType, Map<UFOCategoryType, DataList>>();
		}
		Map<UFOCategoryType, DataList> map = categoriesByServiceType.get(serviceType);
		if (map == null) {
			map = new HashMap<UFOCategoryType, DataList>();
			categoriesByServiceType.put(serviceType, map);
		}
		DataList list = map.get(categoryType);
		if (list == null) {
			list = new DataList(itemOrderComparator);
			map.put(categoryType, list);
		}
		if (list.getItem(data.getId()) == null) {
			list.addData(data, false);
		}
		if (reset) {
			list.refresh();
		}
	}

	/**
	 * Re-sorts every indexed category list; called when categories arrive.
	 */
	private void refreshCategoryMaps() {
		if (categoriesByServiceType != null && !categoriesByServiceType.isEmpty()) {
			for (Map<UFOCategoryType, DataList> mp : categoriesByServiceType.values()) {
				if (mp != null && !mp.isEmpty()) {
					for (DataList list : mp.values()) {
						list.sortItems();
					}
				}
			}
		}
	}

	/**
	 * Refreshes every category list, then sorts the ungrouped, default and recent lists after a
	 * menu load.
	 */
	private void refreshAllMenuLists() {
		if (categoriesByServiceType != null && !categoriesByServiceType.isEmpty()) {
			for (Map<UFOCategoryType, DataList> mp : categoriesByServiceType.values()) {
				if (mp != null && !mp.isEmpty()) {
					for (DataList list : mp.values()) {
						list.refresh();
					}
				}
			}
		}
		flushMenuList(ungroupedMenus);
		flushMenuList(defaultMenus);
		flushMenuList(recentMenus);
	}

	/**
	 * Null-safe sort, since each list is created only on first use.
	 */
	private void flushMenuList(MenuListManager menuList) {
		if (menuList != null) {
			menuList.sortMenus();
		}
	}

	/**
	 * Prepares each category's menu list after menus have been added to it.
	 */
	private void setupCategories() {
		if (categories != null) {
			for (UFOData data : categories.getItems()) {
				data.setupDataList(UFODataType.EMenu);
			}
		}
	}

	private void attachModifierGroups(DataList list) {
		try {
			if (list != null && list.size() > 0) {
				for (UFOData data : list.getItems()) {
					if (data instanceof UFOMenu) {
						addModifierGroupsToMenu((UFOMenu) data);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the groups named by the menu's modifier group ids, skipping ids that are not
	 * loaded, and replaces the menu's groups with them; an empty result still replaces them.
	 */
	private void addModifierGroupsToMenu(UFOMenu menu) throws JSONException {
		if (menu != null) {
			JSONArray ids = menu.getModifierGroupIds();
			ArrayList<UFOData> groups = new ArrayList<UFOData>();
			if (modifierGroups != null && ids != null && ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					String groupId = ids.getString(i);
					UFOData data = modifierGroups.getItem(groupId);
					if (data != null) {
						groups.add(data);
					}
				}
			}
			menu.addToDataList(UFODataType.EModifierGroup, groups, true, false);
		}
	}

	/**
	 * A list is grouped by modifier group id and each known group's modifiers are replaced in one
	 * call; modifiers of unknown groups, or all of them when no groups are loaded, are not
	 * attached. A single Modifier is appended to its group.
	 */
	private void addModifiersToGroups(Object data) {
		if (data != null) {
			if (data instanceof ArrayList) {
				ArrayList<?> list = (ArrayList<?>) data;
				Map<String, ArrayList<UFOData>> modifierMap = new HashMap<String, ArrayList<UFOData>>();
				for (Object obj : list) {
					if (obj instanceof Modifier) {
						Modifier modifier = (Modifier) obj;
						String groupId = modifier.getModifierGroupId();
						ArrayList<UFOData> olist = modifierMap.get(groupId);
						if (olist == null) {
							olist = new ArrayList<UFOData>();
							modifierMap.put(groupId, olist);
						}
						olist.add(modifier);
					}
				}
				if (!modifierMap.isEmpty() && modifierGroups != null && modifierGroups.size() > 0) {
					for (String groupId : modifierMap.keySet()) {
						UFOData modifierGroup = modifierGroups.getItem(groupId);
						if (modifierGroup != null) {
							modifierGroup.addToDataList(UFODataType.EModifier, modifierMap.get(groupId), true, false);
						}
					}
				}
			} else if (data instanceof Modifier) {
				addModifierToGroup((Modifier) data);
			}
		}
	}

	/**
	 * Appends without reset; does nothing when the group is not loaded.
	 */
	private void addModifierToGroup(Modifier modifier) {
		if (modifier != null) {
			String groupId = modifier.getModifierGroupId();
			if (modifierGroups != null && modifierGroups.size() > 0) {
				UFOData modifierGroup = modifierGroups.getItem(groupId);
				if (modifierGroup != null) {
					modifierGroup.addToDataList(UFODataType.EModifier, modifier, false, false);
				}
			}
		}
	}

	/**
	 * Finds the group that owns the modifier, first by its modifier id list and then by its loaded
	 * modifiers, and removes the modifier from that group's data list. The labeled break leaves
	 * both loops as soon as a match is found.
	 */
	public void removeModifierById(String modifierId) {
		try {
			if (!TextUtils.isEmpty(modifierId)) {
				ArrayList<UFOData> groups = getModifierGroups();
				if (groups != null && groups.size() > 0) {
					ModifierGroup group = null;
					ArrayList<String> ids = null;
					ArrayList<UFOData> modifiers = null;
					out: for (UFOData data : groups) {
						ModifierGroup candidate = (ModifierGroup) data;
						ids = jsonArrayToList(candidate.getModifierIds());
						if (ids != null && ids.contains(modifierId)) {
							group = candidate;
							break;
						} else {
							modifiers = candidate.getModifiers();
							if (modifiers != null && modifiers.size() > 0) {
								for (UFOData obj : modifiers) {
									if (modifierId.equals(obj.getId())) {
										group = candidate;
										break out;
									}
								}
							}
						}
					}
					if (group != null) {
						removeFromDataList(group.getDataList(), group.getModifier(modifierId), false, false);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares each group's modifier list after modifiers have been attached.
	 */
	private void setupModifierGroups() {
		if (modifierGroups != null && modifierGroups.size() > 0) {
			for (UFOData data : modifierGroups.getItems()) {
				data.setupDataList(UFODataType.EModifier);
			}
		}
	}

	/**
	 * Combines the two checks: both true gives EFood_Beverage, only food gives EFood, only
	 * beverage gives EBeverage, neither gives ENone.
	 */
	public UFOMerchantCategoryType getMerchantCategoryType(String merchantId) {
		boolean hasFood = allCategoriesMatchType(merchantId, UFOCategoryType.EFood);
		boolean hasBeverage = allCategoriesMatchType(merchantId, UFOCategoryType.EBeverage);
		return hasFood && hasBeverage ? UFOMerchantCategoryType.EFood_Beverage : hasFood && !hasBeverage ? UFOMerchantCategoryType.EFood : !hasFood
				&& hasBeverage ? UFOMerchantCategoryType.EBeverage : UFOMerchantCategoryType.ENone;
	}

	// true when at least one category of the given type has a visible menu
	private boolean allCategoriesMatchType(String merchantId, UFOCategoryType categoryType) {
		ArrayList<UFOData> categories = getCategoryMenus(merchantId, categoryType);
		if (categories != null && !categories.isEmpty()) {
			// The loop walks a copy, not the DataList's own item list that getCategoryMenus
			// returned.
			ArrayList<UFOData> clones = new ArrayList<UFOData>(categories);
			if (!clones.isEmpty()) {
				CategoryData category;
				for (UFOData data : clones) {
					category = (CategoryData) data;
					if (!category.hasNoVisibleMenu(merchantId, categoryType)) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// address is empty until setup has run buildAddress.
		return "(" + super.toString() + ", Timezone: " + timezone + ", Provider: " + provider + ", PhoneNumbers: " + phoneNumbers + ", ImageURL: "
				+ imageUrl + ", KeyWord: " + (keyWords != null ? keyWords : "null") + ", Address: " + address + ", Description: " + description
				+ ", CurrencyCode: " + currencyCode + ", BeaconMajor: " + beaconMajor + ", BeaconProvider: " + beaconProvider + ", MiniSpent: " + minSpend
				+ ", Location: " + (location != null ? location : "null") + ", Country: " + country + ", City: " + city + ", State: " + state + ", Street: "
				+ street + ", ZipCode: " + zipCode + ", Email: " + email + ", ServiceType: " + serviceType.getValue() + ", QuickReorderType"
				+ quickReorderType.getValue() + ", PaymentType: " + paymentType + ", OpeningHours: " + openingHours + ", TipPercentage: " + tipPercentage
				+ ", SuggestedTips: " + tipSuggestions + ", ServiceChargeType:" + serviceChargeType.getValue() + ", ServiceChargeName:" + serviceChargeName
				+ ", ServiceChargePercentage: " + (serviceChargePercentage != null ? serviceChargePercentage.longValue() : null) + ", EstimatedTaxRate: "
				+ (estimatedTaxRate != null ? estimatedTaxRate.longValue() : null) + ", Loyalty: " + (loyalties != null ? loyalties.toString() : null)
				+ ", FoodBeverageReverse:" + foodBeverageReverse + ", Deal: " + (deals == null ? "null" : deals.toString()) + ", Others: " + others + ")";
	}
}
