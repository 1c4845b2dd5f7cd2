/*
 * Represents a menu category read from JSON, and owns a MenuListManager holding the category's
 * food and beverage menus. Menus arrive through addToDataList, leave through removeFromDataList
 * and are re-sorted by setupDataList; each of these acts only for EMenu. The category's item_sids
 * array is handed to the manager to order the menus. Callers read menus filtered by merchant,
 * category type and this category's service type. A script array, when present, drives
 * script-based hiding and lazily built time windows, and update drops the cached windows when the
 * script changes.
 */
package com.obnerex.patron.data;

import com.obnerex.patron.data.script.UFOScCategory;
import com.obnerex.patron.helpers.ScriptHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryData  extends UFOData{
	private String merchantId = "";
	private int alcohol = 0;
	private int hidden = 0;
	/**
	 * Stays -1 when the JSON has no sort_order, and -1 is also the default passed to initObject.
	 */
	private int sortOrder = -1;	
	private UFOCategoryType categoryType = UFOCategoryType.EFood;
	private UFOCategoryServiceType serviceType = UFOCategoryServiceType.ENone;
	/**
	 * Built from the script on the first getTimeWindows call and cleared when update sees a new
	 * script.
	 */
	private ArrayList<UFOTimeWindow> timeWindows = null;
	private JSONArray sortIds = null;
	private JSONArray script = null;
	
	/**
	 * Created on the first EMenu add; while it is null the category has no menus.
	 */
	private MenuListManager menuList = null;

	CategoryData(JSONObject object) throws JSONException {
		super(UFODataType.ECategory);
		init(object);
	}
	
	/**
	 * Gives an empty list when no menus were ever added. The manager returns null for a type other
	 * than food or beverage.
	 */
	public ArrayList<UFOData> getMenusFor(String mid, UFOCategoryType type){
		return (menuList != null ? menuList.getFilteredMenus(mid, type, serviceType) : new ArrayList<UFOData>());
	}

	@Override
	public boolean hidden() {
		return (hidden == 1);
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public UFOCategoryServiceType getServiceType() {
		return serviceType;
	}

	public int getHidden() {
		return hidden;
	}

	public int getAlcohol() {
		return alcohol;
	}

	public String getMerchantId() {
		return merchantId;
	}
	
	/**
	 * The script runs only when the hidden flag is 0 and the script is non-empty: the category is
	 * wrapped in a UFOScCategory, ScriptHelper evaluates it, and the wrapper's hidden state
	 * decides. In every other case the plain flag decides, where 1 means hidden.
	 */
	@Override
	public boolean scriptHidden() {
		boolean ret = false;
		if (hidden == 0 && script != null && script.length() > 0) {
			UFOScCategory category = new UFOScCategory(this);
			ScriptHelper.getInstance().updateItemPrice(category);
			ret = category.isHidden();
		} else {
			ret = hidden();
		}
		return ret;
	}
	
	public JSONArray getScript(){
		return script;
	}

	/**
	 * Windows are built from the script once and then reused; with no script the cache is cleared
	 * and null is returned.
	 */
	public ArrayList<UFOTimeWindow> getTimeWindows() {
		if (script != null) {
			if (timeWindows == null) {
				timeWindows = initTimeWindows(script, merchantId);						
			}
		} else {
			timeWindows = null;
		}		
		
		return timeWindows;
	}

	@Override
	protected void init(JSONObject object) throws JSONException {
		super.init(object);
		if (object != null) {
			if (hasValue(object, "merchant_id")) {
				merchantId = object.getString("merchant_id");
			}
			if (hasValue(object, "service_type")) {
				serviceType = UFOCategoryServiceType.fromValue(object.getInt("service_type"));
			}
			if(hasValue(object, "hidden")){
				hidden = object.getInt("hidden");
			}
			if(hasValue(object, "alcohol")){
				alcohol = object.getInt("alcohol");
			}
			if(hasValue(object, "category_ufo")){
				// A category_ufo value that maps to ENone falls back to food.
				categoryType = UFOCategoryType.fromValue(object.getString("category_ufo"));
				if(categoryType == UFOCategoryType.ENone){
					categoryType = UFOCategoryType.EFood;
				}
			}
			if(hasValue(object, "sort_order")){
				sortOrder = object.getInt("sort_order");
			}
			if(hasValue(object, "item_sids")){
				sortIds = object.getJSONArray("item_sids");
			}
			if(hasValue(object, "script")){
				script = object.getJSONArray("script");
			}
		}
	}
	
	@Override
	protected void initObject(JSONObject object) throws JSONException {
		super.initObject(object);
		if (object != null) {
			putJSONObject(object, "merchant_id", merchantId, "");
			putJSONObject(object, "service_type", serviceType.getValue(), -1);
			putJSONObject(object, "hidden", hidden, 0);
			putJSONObject(object, "alcohol", alcohol, 0);
			putJSONObject(object, "category_ufo", categoryType.getValue(), "");
			putJSONObject(object, "sort_order", sortOrder, -1);
		}
	}
	
	@Override
	public void addToDataList(UFODataType dataType, Object data, boolean isDirtyFolderChanged, boolean notify) {
		switch(dataType){
		case EMenu:	
			if(menuList == null){
				menuList = new MenuListManager();
			}
			// The current sort ids are pushed before every add, so inserted menus are reordered by
			// the latest item_sids.
			menuList.setSortIds(sortIds);
			menuList.addMenus(data, isDirtyFolderChanged, true, notify);
			break;
		default:
			break;
		
		}
	}
	
	@Override
	public void removeFromDataList(UFODataType dataType, Object data, boolean isDirtyFolderChanged, boolean notify) {
		switch(dataType){
		case EMenu:	
			if(menuList != null){
				// Removal goes through updateMenu, which takes the menu out of its list and
				// re-sorts that list.
				menuList.updateMenu(data, true, notify);
			}
		
			break;
		default:
			break;
		}
	}

	@Override
	public void setupDataList(UFODataType dataType) {
		switch(dataType){
		case EMenu:	
			if(menuList != null){
				menuList.sortMenus();
			}		
			
			break;
		default:
			break;		
		}
	}
	
	@Override
	public int hashCode() {		
		return getId().hashCode();
	}
	
	/**
	 * Merges the base fields and then each category field, returning true if any changed. A
	 * changed item_sids array is also passed to an existing manager, and a changed script clears
	 * timeWindows so that getTimeWindows rebuilds them.
	 */
	@Override
	public boolean update(Object object) {
		boolean ret = false;		
		if(object != null && object instanceof CategoryData){
			if(super.update(object)){
				ret = true;
			}
			CategoryData data = (CategoryData)object;
			if(!merchantId.equals(data.merchantId)){
				merchantId = data.merchantId;
				ret = true;			
			}
			if(serviceType != data.serviceType){
				serviceType = data.serviceType;
				ret = true;
			}
			if(hidden != data.hidden){
				hidden = data.hidden;
				ret = true;
			}
			if(alcohol != data.alcohol){
				alcohol = data.alcohol;
				ret = true;
			}
			if(categoryType != data.categoryType){
				categoryType = data.categoryType;
				ret = true;
			}
			if(sortOrder != data.sortOrder){
				sortOrder = data.sortOrder;
				ret = true;
			}
			if(!isArrayEquals(sortIds, data.sortIds)){
				sortIds = data.sortIds;
				if(menuList != null){
					menuList.setSortIds(sortIds);
				}
				ret = true;
			}
			if(!isArrayEquals(script, data.script)){
				script = data.script;
				// reset time window
				timeWindows = null;
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return "(" + super.toString() + ", MerchantId: " + merchantId + ", UFOCategory: " + categoryType.getValue()
				+ ", SortIds: " + (sortIds == null ? "null" : sortIds.toString())
				+ ", ServiceType: " + serviceType.getValue() 
				+ ", Hidden: " + hidden  + ", Alcohol " + alcohol 
				+ ", SortOrder: " + sortOrder 
				+ ", Script :" + (script == null ? "null" : script.toString()) + ")"; 
	}
	
	/**
	 * True when no menus were ever added, or when no filtered menu reports itself visible for this
	 * category's id.
	 */
	public boolean hasNoVisibleMenu(String merchantId, UFOCategoryType type){
		// If there's no menu at all in this category
		if(menuList == null){
			return true;
		}
		else{
			// Get filter menus again
			ArrayList<UFOData> menus = new ArrayList<UFOData>(menuList.getFilteredMenus(merchantId, type, serviceType));
			// Check if they are visible
			return !containsVisibleMenu(menus);
		}
		
	}
	
	private boolean containsVisibleMenu(ArrayList<UFOData> filteredMenus){
		for(UFOData obj : filteredMenus){
			if(obj instanceof UFOMenu){
				if(((UFOMenu)obj).isVisible(getId())){
					return true;
				}
			}
		}
		
		return false;
	}

}
