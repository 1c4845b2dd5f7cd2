/*
 * Keeps UFOData items keyed by id, plus a separate ordered list built from them for display. Add,
 * update and remove calls change only the map and raise a changed flag. refresh then rebuilds the
 * list from the map's insertion order and sorts it with the optional comparator, so getItems lags
 * behind the map until refresh runs. Stale entries are dropped by mark-and-sweep: markAllDirty
 * flags every item, each item merged again is cleared, and syncDirty removes the ones still
 * flagged.
 */
package com.obnerex.patron.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.obnerex.patron.data.comparators.NameComparator;
import com.obnerex.patron.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class DataList {
    //================================================================================
    // Properties
    //================================================================================

    private ArrayList<UFOData> items = new ArrayList<>();
    /**
     * Holds the items by id in insertion order. Size, lookups and refresh all read this map; the
     * items list is only rebuilt from it.
     */
    private Map<String, UFOData> itemMap = new LinkedHashMap<>();

    /**
     * Set by any add, update or remove that changed the map, and cleared by refresh. While it is
     * false, refresh leaves the list untouched.
     */
    private boolean changed = false;
    private Comparator<UFOData> comparator = null;


    //================================================================================
    // Constructor
    //================================================================================

    public DataList() {
    }

    public DataList(Comparator<UFOData> comparator) {
        this.comparator = comparator;
    }

    //================================================================================
    // Reset Methods
    //================================================================================

    public void clear() {
        // The comparator is kept, so a list refilled after clear() is sorted as before. The changed
        // flag is not reset here.
        items.clear();
        itemMap.clear();
    }


    //================================================================================
    // Getter/Setter Methods
    //================================================================================

    public boolean hasItems() {
        // Counts the map, not the list, so this can be true while getItems is still empty before
        // refresh.
        return !itemMap.isEmpty();
    }

    public int size() {
        return itemMap.size();
    }

    public ArrayList<UFOData> getItems() {
        // Returns the live list field itself, so callers see it change on refresh, sort and
        // reorder.
        return items;
    }

    public UFOData getItem(String id) {
        return itemMap.get(id);
    }

    public boolean containsItem(String id) {
        return itemMap != null && itemMap.containsKey(id);
    }

    //================================================================================
    // Dirty
    //================================================================================

    public void markAllDirty() {
        if (itemMap != null) {
            for (UFOData item : itemMap.values()) {
                item.setDirty(1);
            }
        }
    }

    public void syncDirty() {
        // Removes each item whose dirty flag is still 1, meaning it was not merged since
        // markAllDirty. Items are collected first because removing from the map while iterating
        // its values would throw.
        if (itemMap != null) {
            ArrayList<UFOData> lRemoveDataList = new ArrayList<>();
            for (UFOData data : itemMap.values()) {
                if (data.getDirty() == 1) {
                    lRemoveDataList.add(data);
                }
            }
            if (!lRemoveDataList.isEmpty()) {
                // Every collected item is still in the map, so removeData returns true here.
                changed = removeData(lRemoveDataList, false);
            }
        }
    }

    //================================================================================
    // Add Data
    //================================================================================

    public boolean addData(Object object, boolean notify) {
        // Accepts an ArrayList or a single UFOData. Any other object, and any list element that is
        // not a UFOData, is ignored. Returns true if at least one item was new or was changed by a
        // merge.
        boolean newAdd = false;
        if (object instanceof ArrayList<?>) {
            for (Object obj : (ArrayList<?>) object) {
                if (obj instanceof UFOData && markChanged(addItem((UFOData) obj, notify))) {
                    newAdd = true;
                }
            }
        } else if (object instanceof UFOData && markChanged(addItem((UFOData) object, notify))) {
            newAdd = true;
        }
        return newAdd;
    }

    public boolean addItem(UFOData data, boolean notify) {
        // Called directly, this does not set the changed flag; addData wraps it with markChanged
        // so that refresh rebuilds the list.
        boolean newAdd = false;
        if (data != null) {
            Logger.log("UFODataList", "addData: " + data);
            UFOData current = getItem(data.getId());
            if (current == null) {
                newAdd = true;
                // A new item is set up before it is stored. For an existing id, the stored
                // instance is kept and the incoming fields are merged into it.
                data.setup();
                itemMap.put(data.getId(), data);
            } else {
                newAdd = mergeItem(current, data, notify);
            }
        }
        return newAdd;
    }

    private boolean mergeItem(UFOData current, UFOData update, boolean notify) {
        // The dirty flag is cleared even when nothing changed, so an item received again survives
        // the next syncDirty. setup runs again only when update reports a change.
        boolean updated = current.update(update);
        current.setDirty(0);
        if (updated) {
            current.setup();
        }
        return updated;
    }


    //================================================================================
    // Update Data
    //================================================================================

    public boolean updateData(Object object, boolean notify) {
        // Unlike addData, ids not already in the map are skipped, so this never adds items.
        boolean hasUpdated = false;
        if (object instanceof ArrayList<?>) {
            for (Object obj : (ArrayList<?>) object) {
                if (obj instanceof UFOData && markChanged(updateItem((UFOData) obj, notify))) {
                    hasUpdated = true;
                }
            }
        } else if (object instanceof UFOData && markChanged(updateItem((UFOData) object, notify))) {
            hasUpdated = true;
        }
        return hasUpdated;
    }

    // Flags the list as changed when the given operation modified it
    private boolean markChanged(boolean updated) {
        if (updated) {
            changed = true;
        }
        return updated;
    }

    private boolean updateItem(UFOData data, boolean notify) {
        boolean updated = false;
        UFOData current = getItem(data.getId());
        if (current != null) {
            updated = mergeItem(current, data, notify);
        }
        return updated;
    }

    //================================================================================
    // Remove Data
    //================================================================================

    public boolean removeData(Object object, boolean notify) {
        boolean removed = false;
        if (object != null) {
            if (object instanceof ArrayList<?>) {
                for (Object obj : (ArrayList<?>) object) {
                    if (obj instanceof UFOData && markChanged(removeItem((UFOData) obj, notify))) {
                        removed = true;
                    }
                }
            } else if (object instanceof UFOData && markChanged(removeItem((UFOData) object, notify))) {
                removed = true;
            }
        }
        return removed;
    }

    public boolean removeItem(UFOData data, boolean notify) {
        boolean removed = false;
        if (data != null) {
            // Matching is by id, so a different instance with the same id removes the stored one.
            // The flag is raised here, so direct callers need no markChanged.
            UFOData current = getItem(data.getId());
            if (current != null) {
                removed = true;
                changed = true;
                itemMap.remove(current.getId());
            }
        }
        return removed;
    }

    //================================================================================
    // Refresh Data
    //================================================================================

    public void refresh() {
        Logger.log("UFODataList", "setupDataList - changed: " + changed);
        // Example: adding C, A, B to an empty list with a name comparator leaves the map in order
        // C, A, B; refresh copies that and sorts it to A, B, C. A second refresh with no change in
        // between does nothing.
        if (changed) {
            changed = false;
            if (items != null) {
                items.clear();
            }
            items.addAll(itemMap.values());
            sortItems();
        }
    }

    //================================================================================
    // Reorder Data
    //================================================================================

    public void reorderItems(JSONArray data) {
        // Listed ids that are not in the map are skipped. The listed items move to the end in the
        // given order, and the rest are sorted by name ahead of them. Example: list B, D, A, C
        // with ids C, X, A gives B, D, C, A.
        if (data != null) {
            ArrayList<UFOData> lReorderList = new ArrayList<>();
            try {
                for (int i = 0; i < data.length(); i++) {
                    String lId = data.getString(i);
                    UFOData index = itemMap.get(lId);
                    if (index != null) {
                        lReorderList.add(index);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.removeAll(lReorderList);
            Collections.sort(items, new NameComparator());
            // This order lasts only until a refresh with pending changes rebuilds and re-sorts the
            // list.
            items.addAll(lReorderList);
        }
    }

    //================================================================================
    // Calculate
    //================================================================================

    public void calculateDistances() {
        // Only items already in the list are covered, so items added since the last refresh are
        // not.
        if (items != null && !items.isEmpty()) {
            for (UFOData data : items) {
                data.calculateDistance();
            }
        }
    }

    //================================================================================
    // Update Item Data
    //================================================================================

    public void refreshItems(Object object) {
        // Each passed object supplies only an id. The stored instance is the one recalculated, and
        // ids not in the map are skipped.
        if (object != null) {
            if (object instanceof ArrayList<?>) {
                for (Object obj : (ArrayList<?>) object) {
                    if (obj instanceof UFOData) {
                        UFOData view = getItem(((UFOData) obj).getId());
                        refreshItem(view);
                    }
                }
            } else if (object instanceof UFOData) {
                UFOData view = getItem(((UFOData) object).getId());
                refreshItem(view);
            }
        }
        // Runs after every call, even when the argument is null or matched nothing.
        sortItems();
    }

    private void refreshItem(UFOData view) {
        if (view != null) {
            view.calculateDistance();
            view.updateDeal();
        }
    }

    //================================================================================
    // Sort
    //================================================================================

    public void sortItems() {
        // Collections.sort is stable, so items the comparator treats as equal keep their current
        // relative order.
        if (!items.isEmpty() && comparator != null) {
            Collections.sort(items, comparator);
        }
    }
}
