/*
 * Keeps one category's menus in two DataLists, food and beverage, both built with a name
 * comparator. Adds, removals and updates route each UFOMenu to the list matching its category
 * type, and menus of any other type are ignored. After each change a refresh is followed by
 * reorderItems with the shared sortIds, so setSortIds must run before an add for the new order to
 * apply. Reads filter the menus against the current service type that AppPreferences holds for a
 * merchant.
 */
package com.obnerex.patron.data;

import java.util.ArrayList;

import org.json.JSONArray;

import com.obnerex.patron.data.comparators.NameComparator;
import com.obnerex.patron.util.AppPreferences;

class MenuListManager {
	/**
	 * One comparator instance is shared by every manager.
	 */
	private static final NameComparator nameComparator = new NameComparator();
	private DataList foodMenus = new DataList(nameComparator),
			beverageMenus = new DataList(nameComparator);
	private JSONArray sortIds = null;

	public void setSortIds(JSONArray sortIds) {
		this.sortIds = sortIds;
	}

	public void reset(){
		if(foodMenus != null){
			foodMenus.clear();
		}
		if(beverageMenus != null){
			beverageMenus.clear();
		}
	}
	
	/**
	 * Here visible means that the menu's id is present in the list for its category type.
	 */
	boolean isMenuVisible(UFOMenu menu){
		boolean ret = false;
		if(menu != null){
			switch(menu.getCategoryType()){
			case EFood:
				if(foodMenus != null){
					ret = foodMenus.containsItem(menu.getId());
				}
				break;
			case EBeverage:
				if(beverageMenus != null){
					ret = beverageMenus.containsItem(menu.getId());
				}
				break;
			default:
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null for a null list. Each menu's own service type decides: EBoth always passes,
	 * EDineIn and ETakeAway pass only when the merchant's current type matches, and EAsCategory
	 * follows the category's filterType. For example, with the merchant on take-away, a dine-in
	 * category drops its EAsCategory menus, while an EBoth category keeps them.
	 */
	private ArrayList<UFOData> filterMenus(String mid, UFOCategoryServiceType filterType, DataList list) {
		ArrayList<UFOData> ret = null;
		if (list != null) {
			ret = new ArrayList<UFOData>();

			UFOCategoryServiceType type = AppPreferences.getInstance().getServiceType(mid);
			for (UFOData obj : list.getItems()) {
				if (obj != null && obj instanceof UFOMenu) {
					UFOMenu item = (UFOMenu) obj;
					UFOMenuServiceType stype = item.getServiceType();					
					switch (stype) {
					case EAsCategory:
						// Menus that follow the category are shown when the category matches the current service type
						if(filterType == type
								|| filterType == UFOCategoryServiceType.EBoth){
							ret.add(obj);
						}
													
						
						break;
					case EBoth:
						ret.add(obj);
						break;
					case EDineIn:
						if (type == UFOCategoryServiceType.EDineIn) {
							ret.add(obj);
						}
						break;
					case ETakeAway:
						if (type == UFOCategoryServiceType.ETakeAway) {
							ret.add(obj);
						}
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Returns null for any type other than food or beverage.
	 */
	ArrayList<UFOData> getFilteredMenus(String mid, UFOCategoryType type, UFOCategoryServiceType serviceType) {
		ArrayList<UFOData> ret = null;
		switch (type) {
		case EFood:
			ret = filterMenus (mid, serviceType, foodMenus);
			break;
		case EBeverage:
			ret = filterMenus (mid, serviceType, beverageMenus);
			break;
		}

		return ret;
	}
	
	/**
	 * Returns the lists' own item collections for food or beverage, and null for any other type.
	 */
	ArrayList<UFOData> getMenus(UFOCategoryType type) {
		ArrayList<UFOData> ret = null;
		switch (type) {
		case EFood:
			ret = foodMenus.getItems();
			break;
		case EBeverage:
			ret = beverageMenus.getItems();
			break;
		}

		return ret;
	}

	/**
	 * A list is split by category type and each part is added to its own list in one batch; a
	 * single UFOMenu is added directly. An empty list, non-menu entries and anything else are
	 * ignored.
	 */
	void addMenus(Object menu, boolean isDirtyFolderChanged, boolean needSort, boolean notify) {
		if (menu instanceof ArrayList<?>) {
			ArrayList<?> list = (ArrayList<?>) menu;
			if (list != null && !list.isEmpty()) {
				ArrayList<UFOData> foodList = new ArrayList<UFOData>(),
						beverageList = new ArrayList<UFOData>();
				for (Object obj : list) {
					if (obj instanceof UFOMenu) {
						UFOMenu item = (UFOMenu) obj;						
						
						switch (item.getCategoryType()) {
						case EFood:
							foodList.add(item);
							break;
						case EBeverage:
							beverageList.add(item);
							break;

						}
					}
				}

				addToList(foodMenus, foodList, isDirtyFolderChanged, needSort, notify);
				addToList(beverageMenus, beverageList, isDirtyFolderChanged, needSort, notify);
			}
		}
		else if(menu instanceof UFOMenu){ 
			addMenuAsObject((UFOMenu)menu, needSort, notify);
		}
	}
	
	
	
	/**
	 * With isDirtyFolderChanged set, every existing entry is marked dirty before the insert and
	 * syncDirty runs only after the new menus are in.
	 */
	private void addToList(DataList list, Object menuArray, boolean isDirtyFolderChanged, boolean needSort, boolean notify){
		if(isDirtyFolderChanged){
			list.markAllDirty();
			insertAndSort(list, menuArray, needSort, notify);
			list.syncDirty();
		}
		else{
			insertAndSort(list, menuArray, needSort, notify);
		}
	}
	
	private void insertAndSort(DataList list, Object menuArray, boolean needSort, boolean notify) {
		if (list != null && menuArray != null) {
			// Sorting happens only when addData reports a change and needSort is set; the refresh
			// runs first and reorderItems by sortIds runs last.
			if (list.addData(menuArray, notify) && needSort) {
				list.refresh();
				list.reorderItems(sortIds);
			}
		}
	}

	void removeMenu(UFOMenu item, boolean needSort, boolean notify) {
		
		if(item != null){			
			switch (item.getCategoryType()) {
			case EFood:
				foodMenus.removeItem(item, notify);
				if (needSort) {
					foodMenus.refresh();
					foodMenus.reorderItems(sortIds);
				}
				break;
			case EBeverage:
				beverageMenus.removeItem(item, notify);
				if (needSort) {
					beverageMenus.refresh();
					beverageMenus.reorderItems(sortIds);
				}
				break;
			}
		}
	}
	
	void addMenuAsObject(UFOMenu item, boolean needSort, boolean notify) {
		
		if(item != null){			
			switch (item.getCategoryType()) {
			case EFood:
				foodMenus.addData(item, notify);
				if (needSort) {
					foodMenus.refresh();
					foodMenus.reorderItems(sortIds);
				}
				break;
			case EBeverage:
				beverageMenus.addData(item, notify);
				if (needSort) {
					beverageMenus.refresh();
					beverageMenus.reorderItems(sortIds);
				}
				break;
			}
		}
	}

	/**
	 * Removes the given menu from its food or beverage list and optionally re-sorts it; non-menu
	 * objects are ignored.
	 */
	void updateMenu(Object menu, boolean needSort, boolean notify) {
		if (menu instanceof UFOMenu) {
			UFOMenu item = (UFOMenu) menu;
			switch (item.getCategoryType()) {
			case EFood:
				if (foodMenus != null) {
					foodMenus.removeItem(item, notify);
					if (needSort) {
						foodMenus.refresh();
						foodMenus.reorderItems(sortIds);
					}
				}
				break;
			case EBeverage:
				if (beverageMenus != null) {
					beverageMenus.removeItem(item, notify);
					if (needSort) {
						beverageMenus.refresh();
						beverageMenus.reorderItems(sortIds);
					}
				}
				break;
			}
		}
	}

	/**
	 * Re-sorts both lists by refreshing and then reordering by sortIds.
	 */
	void sortMenus() {
		if (foodMenus != null) {
			foodMenus.refresh();
			foodMenus.reorderItems(sortIds);
		}
		if (beverageMenus != null) {
			beverageMenus.refresh();
			beverageMenus.reorderItems(sortIds);
		}
	}
}
