/*
 * A cart line that pairs one menu entry with a quantity and, per modifier group id, the modifiers
 * chosen, and derives the unit price, line total and tax from them. It is built either from a
 * UFOMenu or from JSON; in the JSON case only the item id is kept until setup(...) resolves the
 * menu from a Merchant and recomputes price and tax. Price has to be computed before tax, because
 * setupTax reads sum(), which returns 0 while mPrice is 0; increase, decrease and setup keep that
 * order. The same state is written out as stored JSON (initObject), as a request body (postBody)
 * and as a full modifier array.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOLineItem extends UFOData {

  private static final String TAG = "UFOLineItem";
  /**
   * Static, so count changes on every line item in the process go through this one lock.
   */
  private static final Object sCountLock = new Object();
  private static final String JSON_IS_DISCOUNT_ITEM = "is_discount_item";
  private UFOMenu mMenu = null;
  /**
   * Item id read by init; held only until setup swaps it for mMenu and then cleared to "", which
   * makes later setup calls do nothing.
   */
  private String mMenuId = "";

  private int mCount = 1;
  private long mTax = 0;
  private long mPrice = 0;
  // Sum of the selected modifiers' prices
  private long mModifiersPrice = 0;
  private boolean mAddToCart = false;
  private boolean mIsDiscountItem = false;
  private DiscountMenu mDiscountMenu;

  /**
   * Key is modifier group id value is sub modification which user added
   */
  private Map<String, ArrayList<UFOData>> mGroupToModifiersMap = null;

  public UFOLineItem(UFOMenu menu) {
    super(UFODataType.ELineItem);
    mMenu = menu;
  }

  public UFOLineItem(JSONObject jsonObject) throws JSONException {
    super(UFODataType.ELineItem);
    init(jsonObject);
  }

  public String menuId() {
    return mMenu != null ? mMenu.getId() : "";
  }

  public UFOMenu getMenu() {
    return mMenu;
  }

  /**
   * Price is recomputed before tax because setupTax multiplies the rates by sum(), which uses the
   * fresh mPrice.
   */
  public void increase() {
    synchronized (sCountLock) {
      mCount++;
      setupPrice();
      setupTax();
    }
  }

  /**
   * At a count of 0, sum() and tax() both return 0.
   */
  public void decrease() {
    synchronized (sCountLock) {
      mCount--;
      setupPrice();
      setupTax();
    }
  }

  public int count() {
    return mCount;
  }

  @Override
  public String symbol() {
    return mMenu != null ? AppUtils.getCurrencySymbol(mMenu.getPriceCurrency()) : "";
  }

  /**
   * Reuses the group's existing list object and replaces its contents, so a list obtained earlier
   * from modifierList sees the change. An empty selection keeps the group key, which still counts
   * in equals. Neither price nor tax is recomputed here; mModifiersPrice changes only on the next
   * setupPrice.
   */
  public void updateLineItem(String modifierGroupId, ArrayList<UFOData> modifications) {
    if (!TextUtils.isEmpty(modifierGroupId) && modifications != null) {
      if (mGroupToModifiersMap == null) {
        mGroupToModifiersMap = new HashMap<>();
      }
      ArrayList<UFOData> list = mGroupToModifiersMap.get(modifierGroupId);

      if (list == null) {
        list = new ArrayList<>();
        mGroupToModifiersMap.put(modifierGroupId, list);
      }
      list.clear();
      list.addAll(modifications);
    }
  }

  /**
   * Each parsed modifier is swapped for the instance held by mMenu's group with the same id, so
   * the map holds menu-owned objects. Entries whose group is not in the menu are dropped, and a
   * null lookup result is skipped later by setupModifiersMap. Needs mMenu set. On a JSON error the
   * map is left as it was.
   */
  public void initGroupToModifiers(JSONArray modificationArray) {
    if (modificationArray != null) {
      try {
        ArrayList<UFOData> temp = jsonArrayToList(modificationArray, UFODataType.EModifier);
        ArrayList<UFOData> list = new ArrayList<>();
        for (UFOData data : temp) {
          if (data instanceof Modifier) {
            Modifier modifier = (Modifier) data;
            String groupId = modifier.getModifierGroupId();
            // Look the modifier up in the current menu's group
            UFOData modifierGroup = mMenu.modifierGroup(groupId);
            if (modifierGroup != null) {
              Modifier newModifier = (Modifier) ((ModifierGroup) modifierGroup).getModifier(modifier.getId());
              list.add(newModifier);
            }
          }
        }
        setupModifiersMap(list);

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void initGroupToModifiers(ArrayList<UFOData> selectedModifiers) {
    setupModifiersMap(selectedModifiers);
  }

  /**
   * Lazy: recomputes only while mPrice is 0, so a line whose price is really 0 recomputes on every
   * call, and any other value stays as last computed until setupPrice runs.
   */
  @Override
  public long getPrice() {
    if (mPrice == 0) {
      setupPrice();
    }
    return mPrice;
  }

  public long getItemPrice() {
    return mMenu != null ? mMenu.getPrice() : 0;
  }

  // Sum of the selected modifiers' prices
  public long getModifiersPrice() {
    return mModifiersPrice;
  }

  public void mergeCount(UFOLineItem item) {
    if (item != null) {
      mCount += item.mCount;
    }
  }

  public int getCount() {
    return mCount;
  }

  /**
   * Returns 0 when the count or the cached unit price is 0, even with the flag. With the flag set,
   * or when the menu has no script, the total is count times mPrice. Otherwise the script price is
   * reread, e.g. count 2, scriptPrice 500 and modifiers 150 give 2 * 650 = 1300.
   */
  public long sum(boolean... params) {
    if (mCount == 0 || mPrice == 0) {
      return 0;
    }

    boolean forJSBridge = false;
    if (params.length >= 1) {
      forJSBridge = params[0];
    }

    return forJSBridge || mMenu.getScript() == null ? mCount * mPrice : mCount * (mMenu.scriptPrice() + mModifiersPrice);
  }

  /**
   * The cached result of the last setupTax, which already covers the whole line total rather than
   * one unit.
   */
  public long tax() {
    if (mCount == 0) {
      return 0;
    }
    if (mTax == 0) {
      return 0;
    }
    return mTax;
  }

  /**
   * Base price: a non-discount line uses the script price when the script is non-empty and the
   * menu price otherwise; a discount line uses its DiscountMenu price, or 0 without one. With no
   * menu the old mPrice is kept and only the modifier sum is reset. Example: base 1000 with
   * modifiers at 200 and 50 gives mModifiersPrice 250 and mPrice 1250.
   */
  public void setupPrice() {
    if (mMenu != null) {
      if (!mIsDiscountItem) {
        if (mMenu.getScript() != null && mMenu.getScript().length() > 0) {
          mPrice = mMenu.scriptPrice();
        }else {
          mPrice = mMenu.getPrice();
        }
      } else if (mDiscountMenu != null) {
        mPrice = mDiscountMenu.getItemPrice();
      } else {
        mPrice = 0;
      }
    }

    mModifiersPrice = 0;
    if (mGroupToModifiersMap != null && mMenu != null) {
      for (String groupId : mGroupToModifiersMap.keySet()) {
        UFOData data = mMenu.modifierGroup(groupId);
        // Selections in groups that are missing from the current menu or have no available
        // modifiers stay in the map but add nothing to the price.
        if (data instanceof ModifierGroup && data != null && !((ModifierGroup) data).hasNoAvailableModifiers()) {
          ArrayList<UFOData> list = mGroupToModifiersMap.get(groupId);
          if (list != null && !list.isEmpty()) {
            for (UFOData modifier : list) {
              if (modifier instanceof Modifier) {
                mModifiersPrice += ((Modifier) modifier).scriptPrice();
              }
            }
          }
        }
      }
    }
    // mPrice is now the per-unit price including modifiers.
    mPrice += mModifiersPrice;
  }

  /**
   * Each rate entry's "rate" is read as a long, multiplied by the line total, divided by
   * 10,000,000 and rounded on its own before being added. Example: rate 800000 on a total of 1300
   * gives 1,040,000,000 / 10,000,000 = 104. If an entry fails to parse, the tax from earlier
   * entries is kept.
   */
  public void setupTax() {
    mTax = 0;
    if (mMenu != null) {
      JSONArray taxes = mMenu.getTaxRates();
      if (taxes != null && taxes.length() > 0) {
        try {
          for (int i = 0; i < taxes.length(); i++) {
            JSONObject obj = taxes.getJSONObject(i);
            long total = sum();
            double tax = obj.getLong("rate") * total;
            mTax += Math.round(tax / 10000000.0);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }
    }
  }

  /**
   * Writes nothing until a menu is set. The keys match those init reads, so a stored line can be
   * reloaded and then resolved with setup.
   */
  @Override
  protected void initObject(JSONObject jsonObject) throws JSONException {
    if (jsonObject != null && mMenu != null) {
      putJSONObject(jsonObject, "item_id", menuId(), "");
      putJSONObject(jsonObject, "quantity", mCount, 0);
      putJSONObject(jsonObject, "modifiers", modifications(), null);
      putJSONObject(jsonObject, JSON_IS_DISCOUNT_ITEM, mIsDiscountItem,false);
    }
  }

  /**
   * Returns null when there is no menu. A non-discount line sends the menu's script price alone as
   * item_price, while a discount line sends mPrice, which already includes modifiers. Modifiers
   * are written through each one's own postBody.
   */
  @Override
  public JSONObject postBody() {
    JSONObject obj = null;
    if (mMenu != null) {
      obj = new JSONObject();
      try {
        putJSONObject(obj, "item_id", mMenu.getId(), "");
        putJSONObject(obj, "quantity", mCount, 0);
        if (!mIsDiscountItem) {
          putJSONObject(obj, "item_price", mMenu.scriptPrice(), 0L);
        }else {
          putJSONObject(obj, "item_price", mPrice, 0L);
        }
        putJSONObject(obj, "modifiers", modifierJSONArray(), null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return obj;
  }

  @Override
  public String getName() {
    return mMenu != null ? mMenu.getName() : "";
  }

  /**
   * Two lines are equal when they share a menu, the discount flag and the same modifier selection
   * in every group. Quantity is ignored.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof UFOLineItem)) return false;
    boolean isEquals = true;
    UFOLineItem item = (UFOLineItem) obj;
    // A line without a menu equals only itself.
    if (mMenu == null || !mMenu.equals(item.mMenu)) return false;
    if (mIsDiscountItem != item.mIsDiscountItem) return false;
    isEquals = isGroupToModifiersEquals(this.mGroupToModifiersMap, item.mGroupToModifiersMap);
    return isEquals;
  }

  /**
   * Only acts when given a Merchant and an item id is still pending. Modifiers loaded by init stay
   * as parsed objects; they are not swapped for menu instances here.
   */
  public void setup(UFOData data) {
    if (data != null && !TextUtils.isEmpty(mMenuId) && data instanceof Merchant) {
      Merchant item = (Merchant) data;
      mMenu = (UFOMenu) item.getMenu(mMenuId);
      mMenuId = "";
      setupPrice();
      setupTax();
    }
  }

  /**
   * Leaves mMenu null; the menu is attached later by setup. Modifiers are grouped without any menu
   * check because no menu is known yet.
   */
  @Override
  protected void init(JSONObject jsonObject) throws JSONException {
    if (jsonObject != null) {
      if (hasValue(jsonObject, "item_id")) {
        mMenuId = jsonObject.getString("item_id");
      }
      if (hasValue(jsonObject, "quantity")) {
        mCount = jsonObject.getInt("quantity");
      }
      if (hasValue(jsonObject, "modifiers")) {
        JSONArray mods = jsonObject.optJSONArray("modifiers");
        ArrayList<UFOData> list = jsonArrayToList(mods, UFODataType.EModifier);
        initModifiersMap(list);
      }
      if (hasValue(jsonObject, JSON_IS_DISCOUNT_ITEM)){
        mIsDiscountItem = jsonObject.getBoolean(JSON_IS_DISCOUNT_ITEM);
      }
    }
  }

  /**
   * Rebuilds the map from scratch. Unavailable modifiers and those whose group is not in mMenu are
   * skipped, and a modifier already in its group's list is not added twice. Needs mMenu whenever
   * the list is non-empty.
   */
  private void setupModifiersMap(ArrayList<UFOData> selectedModifiers) {
    if (mGroupToModifiersMap == null) {
      mGroupToModifiersMap = new HashMap<>();
    } else {
      mGroupToModifiersMap.clear();
    }

    if (selectedModifiers != null && !selectedModifiers.isEmpty()) {
      for (UFOData item : selectedModifiers) {
        if (item instanceof Modifier) {
          Modifier modifier = (Modifier) item;
          String groupId = modifier.getModifierGroupId();

          if (modifier.isAvailable()) {
            UFOData modifierGroup = mMenu.modifierGroup(groupId);
            if (modifierGroup != null) {
              ArrayList<UFOData> list = mGroupToModifiersMap.get(groupId);
              if (list == null) {
                list = new ArrayList<>();
              }
              mGroupToModifiersMap.put(groupId, list);
              if (!list.contains(modifier)) {
                list.add(modifier);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Adds to any existing map instead of clearing it, and does no availability or menu check. A
   * null group id becomes a HashMap null key.
   */
  private void initModifiersMap(ArrayList<UFOData> selectedModifiers) {
    if (selectedModifiers != null && !selectedModifiers.isEmpty()) {
      if (mGroupToModifiersMap == null) {
        mGroupToModifiersMap = new HashMap<>();
      }
      for (UFOData item : selectedModifiers) {
        if (item instanceof Modifier) {
          Modifier modifier = (Modifier) item;
          String groupId = modifier.getModifierGroupId();
          ArrayList<UFOData> list = mGroupToModifiersMap.get(groupId);
          if (list == null) {
            list = new ArrayList<>();
            mGroupToModifiersMap.put(groupId, list);
          }
          if (!list.contains(modifier)) {
            list.add(modifier);
          }
        }
      }
    }
  }

  /**
   * Returns null when there are no groups. Groups are flattened in HashMap iteration order, so the
   * output order need not match the order of selection.
   */
  private JSONArray modifications() {
    JSONArray array = null;
    if (mGroupToModifiersMap != null && !mGroupToModifiersMap.isEmpty()) {
      array = new JSONArray();
      for (ArrayList<UFOData> list : mGroupToModifiersMap.values()) {
        for (UFOData data : list) {
          if (data != null) {
            JSONObject obj = data.toJson();
            if (obj != null) {
              array.put(obj);
            }
          }
        }
      }
    }
    return array;
  }

  /**
   * The same flattening as modifications(), but it uses each modifier's postBody instead of
   * toJson.
   */
  private JSONArray modifierJSONArray() {
    JSONArray array = null;
    if (mGroupToModifiersMap != null && !mGroupToModifiersMap.isEmpty()) {
      array = new JSONArray();
      for (ArrayList<UFOData> list : mGroupToModifiersMap.values()) {
        for (UFOData data : list) {
          if (data != null) {
            JSONObject obj = data.postBody();
            if (obj != null) {
              array.put(obj);
            }
          }
        }

      }
    }
    return array;
  }

  /**
   * Unlike the private serializers, this one leaves out unavailable modifiers and writes each
   * modifier in full form.
   */
  public JSONArray getModifierJSONArray() {
    JSONArray array = null;
    if (mGroupToModifiersMap != null && !mGroupToModifiersMap.isEmpty()) {
      array = new JSONArray();
      for (ArrayList<UFOData> list : mGroupToModifiersMap.values()) {
        for (UFOData data : list) {
          if (data != null && data instanceof Modifier) {
            Modifier modifier = (Modifier) data;
            if (modifier.isAvailable()) {
              JSONObject obj = ((Modifier) data).toFullJson();
              if (obj != null) {
                array.put(obj);
              }
            }
          }
        }
      }
    }
    return array;
  }

  public ArrayList<UFOData> modifierList(String groupId) {
    return mGroupToModifiersMap != null ? mGroupToModifiersMap.get(groupId) : null;
  }

  /**
   * Every group that still has available modifiers and a minimum above 0 must have at least that
   * many selections; e.g. with a minimum of 2 and one chosen, the line cannot be added. Groups
   * with no map entry fail. The result is cached in mAddToCart, which stays false until this runs.
   */
  public void checkAddToCart() {
    boolean canAdd = true;
    if (mMenu != null) {
      ArrayList<UFOData> modifierGroups = mMenu.modifierGroupList();
      if (modifierGroups != null) {
        for (UFOData item : modifierGroups) {

          if (!(item instanceof ModifierGroup)) continue;

          ModifierGroup group = (ModifierGroup) item;
          if (!group.hasNoAvailableModifiers() && group.getMin() > 0) {
            if (mGroupToModifiersMap == null) {
              canAdd = false;
              break;
            }

            ArrayList<UFOData> list = mGroupToModifiersMap.get(group.getId());
            if (list == null) {
              canAdd = false;
              break;
            }

            if (list.size() < group.getMin()) {
              canAdd = false;
              break;
            }
          }
        }
      }
    }
    mAddToCart = canAdd;
  }

  public boolean addToCart() {
    return mAddToCart;
  }

  /**
   * The first available priced modifier shows as name(+price). From the second on, the builder is
   * cleared and the text becomes the "selected" string with the count i + 1, plus the running
   * price total of all priced modifiers so far. Example: A at 100 then B at 50 ends as the
   * two-selected text with +150. Unavailable entries add empty text but still take a comma.
   */
  public String getDisplayContent(String groupId) {
    StringBuilder builder = new StringBuilder();
    builder.append("");
    if (!TextUtils.isEmpty(groupId) && mGroupToModifiersMap != null) {
      ArrayList<UFOData> list = mGroupToModifiersMap.get(groupId);
      if (list != null && !list.isEmpty()) {
        int count = list.size();
        long price = 0;
        for (int i = 0; i < count; i++) {
          UFOData data = list.get(i);
          if (data instanceof Modifier) {
            Modifier modifier = (Modifier) data;
            String text = "";
            if (modifier.isAvailable()) {
              text = modifier.getName();
              if (modifier.scriptPrice() >= 0) {
                price += modifier.scriptPrice();
                String priceText = modifier.symbol() + AppUtils.formatPrice(price);
                if (i + 1 > 1) {
                  //Only use first modifier name and price, others use x modifier selected(+price)
                  builder.setLength(0);
                  text = App.getInstance().getResources().getString(R.string.text_modifier_selected, i + 1);
                }
                text = String.format(Locale.getDefault(), "%s(+%s)", text, priceText);
              }
            }
            builder.append(text);
            if (i != count - 1) {
              builder.append(",");
            }
          }

        }
      }
    }
    return builder.toString();
  }

  /**
   * Two absent maps are equal. Otherwise both must have the same group ids, and each group's lists
   * must pass isListEquals; the first mismatch stops the check.
   */
  private boolean isGroupToModifiersEquals(Map<String, ArrayList<UFOData>> aMap, Map<String, ArrayList<UFOData>> bMap) {
    boolean equals = true;
    if (aMap == null && bMap == null) return true;
    if (aMap == null || bMap == null) return false;
    // Both maps must cover the same modifier group ids
    if (!aMap.keySet().equals(bMap.keySet())) return false;

    for (String key : aMap.keySet()) {
      ArrayList<UFOData> aList = aMap.get(key);
      ArrayList<UFOData> bList = bMap.get(key);
      if (!isListEquals(aList, bList)) {
        equals = false;
        break;
      }
    }
    return equals;
  }

  public UFOMenu getItem() {
    return mMenu;
  }

  public String getItemId() {
    return mMenu != null ? menuId() : "";
  }

  public int getQuantity() {
    return mCount;
  }

  public boolean isDiscountItem() {
    return mIsDiscountItem;
  }

  /**
   * Changing the discount state or the discount menu does not update mPrice until setupPrice runs
   * again.
   */
  public void updateIsDiscountItem(boolean discountItem) {
    mIsDiscountItem = discountItem;
  }

  public void setDiscountMenu(DiscountMenu item) {
    mDiscountMenu = item;
  }
}
