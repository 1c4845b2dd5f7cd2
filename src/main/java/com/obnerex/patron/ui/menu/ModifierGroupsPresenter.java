package com.obnerex.patron.ui.menu;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Modifier;
import com.obnerex.patron.data.ModifierGroup;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOLineItem;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.ui.dialog.ModifierSelectDialog;
import com.obnerex.patron.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/*
 * //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 * 
 * This class adds the modifier groups of a line item's menu to a linear layout. For each group it inflates one of the layouts menu_details_addtional_required and menu_details_addtional_no_need and adds it to the layout. Each view section belongs to the modifier group that is bound to it.
 * 
 * //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 */

public class ModifierGroupsPresenter {

	private ModifierChangeListener listener;

	private UFOLineItem lineItem;

	/**
	 * Views are held weakly and keyed by group, so a discarded layout is not kept alive. All three
	 * maps are cleared on every bind.
	 */
	private Map<ModifierGroup, WeakReference<View>> selectViews = new HashMap<ModifierGroup, WeakReference<View>>();
	private Map<ModifierGroup, WeakReference<View>> requiredViews = new HashMap<ModifierGroup, WeakReference<View>>();
	private Map<ModifierGroup, WeakReference<View>> nameViews = new HashMap<ModifierGroup, WeakReference<View>>();

	/**
	 * Set to false on the first click on a group. Nothing in this class sets it back to true.
	 */
	private boolean enabled = true;

	public ModifierGroupsPresenter(ModifierChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Rebuilds the options from scratch. A null line item does nothing. A null or empty group list
	 * returns without changing visibility. Hidden groups get no view.
	 */
	public void bindModifierGroups(final Activity activity, final LinearLayout addtook, final UFOLineItem inlineItem) {
		if (inlineItem != null) {
			addtook.removeAllViews();
			if (requiredViews.size() > 0) {
				requiredViews.clear();
			}
			if (selectViews.size() > 0) {
				selectViews.clear();
			}
			if (nameViews.size() > 0) {
				nameViews.clear();
			}
			lineItem = inlineItem;
			// fetches the menu object containing the ModifierGroup objects of the lineItem
			UFOMenu menu = lineItem.getMenu();

			if (null != menu) {
				if (menu.modifierGroupList() == null)
					return;

				// Extracts the arraylist containing modifierGroups from the menu object
				final ArrayList<UFOData> modifierGroupList = menu.modifierGroupList();

				// check if modifier group list contain nodes
				if (!modifierGroupList.isEmpty()) {
					// show the options layout
					addtook.setVisibility(View.VISIBLE);
				} else {
					return;
				}

				// iterates through the modifier group list
				for (UFOData ufoData : modifierGroupList) {
					if (ufoData instanceof ModifierGroup) {
						final ModifierGroup modifierGroup = (ModifierGroup) ufoData;
						// skips hidden modifier groups
						if (!modifierGroup.scriptHidden()) {
							addGroupView(activity, addtook, modifierGroup);
						}
					}

				}
			}
		}
	}

	private void addGroupView(final Activity activity, final LinearLayout addtook, final ModifierGroup modifierGroup) {
		JSONArray jsonArray = modifierGroup.getModifierIds();
		// Only an empty JSON array gets the name-only view. A null array still gets a selectable
		// view.
		if (jsonArray != null && jsonArray.length() == 0) {
			// an empty modifier list only shows the group name
			addNoModifierView(addtook, modifierGroup);
		} else {
			// else a selectable group view is added
			addRequiredGroupView(activity, addtook, modifierGroup);
		}
	}

	private void addRequiredGroupView(final Activity activity, final LinearLayout addtook, final ModifierGroup modGroup) {
		View groupView = View.inflate(App.getContext(), R.layout.menu_details_addtional_required, null);
		addtook.addView(groupView);

		// Assigns a modifier groups name to the name view
		TextView nameView = (TextView) groupView.findViewById(R.id.text_name);
		nameView.setText(modGroup.getName());

		//adds the view name to the nameView hashmap
		registerView(nameViews, modGroup, nameView);

		// the select view of the inflated layout, id text_select
		TextView selectView = (TextView) groupView.findViewById(R.id.text_select);

		// sets the select view text to the current selection or "Please select"
		setSelectText(selectView, R.string.text_please_select, modGroup);

		// adds the select view to the selectView hash map
		registerView(selectViews, modGroup, selectView);

		TextView requiredView = (TextView) groupView.findViewById(R.id.text_required);

		int color;
		// Groups with a minimum use GC18 and optional groups use GC12; refreshGroupView uses the
		// same choice.
		if (modGroup.getMin() > 0)
			color = App.getContext().getResources().getColor(R.color.GC18);
		else
			color = App.getContext().getResources().getColor(R.color.GC12);

		requiredView.setTextColor(color);

		String text = buildSelectionSummary(modGroup);

		requiredView.setText(text);

		// An empty summary hides the view, for example when min and max are both 0.
		if(!text.equals("")) requiredView.setVisibility(View.VISIBLE);
		else requiredView.setVisibility(View.GONE);

		registerView(requiredViews, modGroup, requiredView);

		// storing current group info
		final String groupId = modGroup.getId();

		// when the user clicks on the view the selection dialog of the corresponding modifier group is opened
		groupView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled before the lookup, even if the group is then not found.
				enabled = false;
				ModifierGroup group = null;
				UFOData data = lineItem.getMenu().modifierGroup(groupId);
				// looks up the current modifier group by its id
				if ((null != data) && (data instanceof ModifierGroup)) {
					group = (ModifierGroup) data;
				} else {
						return;
				}
				openSelectionDialog(activity, group);

			}
		});
	}

	private void addNoModifierView(LinearLayout addtook, ModifierGroup modifierGroupData) {

		View groupView = View.inflate(App.getContext(), R.layout.menu_details_addtional_no_need, null);
		addtook.addView(groupView);

		TextView nameView = (TextView) groupView.findViewById(R.id.text_name);
		nameView.setText(modifierGroupData.getName());
	}

	private void setSelectText(TextView selectView, int defaultTextId, ModifierGroup modGroup) {
		String defaultText = AppUtils.getStringById(defaultTextId);
		String text;

		if (lineItem != null) {
			text = lineItem.getDisplayContent(modGroup.getId());
			if (TextUtils.isEmpty(text)) {
				text = defaultText;
			}
		} else {
			text = defaultText;
		}

		selectView.setText(text);
	}

	private void openSelectionDialog(final Activity activity, final ModifierGroup modifierGroup) {

		// A group with no modifiers opens no dialog. The dialog lists only available modifiers,
		// limits the choice to max, and preselects the current selection.
		if ((modifierGroup == null) || (modifierGroup.getModifiers().size() <= 0))
			return;

		ArrayList<UFOData> modifierList = new ArrayList<UFOData>();

		for (UFOData data : modifierGroup.getModifiers()) {
			if ((data instanceof Modifier) && ((Modifier)data).isAvailable())
				modifierList.add(data);
		}

		final ModifierSelectDialog dialog = new ModifierSelectDialog(activity, R.style.dialog, modifierList, modifierGroup.getMax(), lineItem.modifierList(modifierGroup.getId()), modifierGroup.getName());

		dialog.setListener(new ModifierSelectDialog.SelectionListener() {
			@Override
			public void onSelectionDone(ArrayList<UFOData> modifiers) {
				// The line item is updated before the views are refreshed and the listener is
				// told, so the fragment's price and cartCount read the new selection.
				dialog.dismiss();
				// apply the selected modifiers to the line item
				if (lineItem != null) {
					lineItem.updateLineItem(modifierGroup.getId(), modifiers);
					lineItem.checkAddToCart();
					refreshGroupView(modifierGroup);
				}

				if (listener != null)
					listener.onModifiersChanged();
			}
		});
		dialog.show();
	}

	/**
	 * Keeps the first view per group. Because bind clears the maps, that is one view per binding.
	 */
	private void registerView(Map<ModifierGroup, WeakReference<View>> viewMap, ModifierGroup mod, View view) {
		WeakReference<View> existView = viewMap.get(mod);
		if (null == existView) {
			// registers the view only once per group
			viewMap.put(mod, new WeakReference<View>(view));
		}
	}

	private void refreshGroupView(ModifierGroup modifierGroup) {
		if (lineItem != null) {
			String content = lineItem.getDisplayContent(modifierGroup.getId());
			String hint = App.getContext().getString(R.string.text_please_select);

			setViewText(nameViews.get(modifierGroup), modifierGroup.getName());
			setViewText(selectViews.get(modifierGroup), TextUtils.isEmpty(content) ? hint : content);
			setViewText(requiredViews.get(modifierGroup), buildSelectionSummary(modifierGroup), App.getContext().getResources().getColor(modifierGroup.getMin() > 0 ? R.color.GC18 : R.color.GC12));
		}
	}

	/**
	 * Colour and visibility change only when exactly one colour is passed. If the view is gone or
	 * is not a TextView, nothing happens.
	 */
	private void setViewText(WeakReference<View> viewRef, String content, int... color) {
		View view;
		if ((null != viewRef) && (viewRef.get() instanceof TextView)) {
			view = viewRef.get();
		} else {
			return;
		}

		if (view == null) {
			return;
		}

		TextView textView = (TextView) view;
		textView.setText(content);

		if (color.length == 1) {
			textView.setTextColor(color[0]);
			if(!content.equals("")) textView.setVisibility(View.VISIBLE);
			else textView.setVisibility(View.GONE);
		}
	}

	/**
	 * A max of 0 means no upper limit. Examples: min 2 max 2 gives "pick 2 unit", min 1 max 0
	 * gives "pick 1 plus", min 1 max 3 gives "pick 1-3 unit", min 0 max 4 gives "pick up to 4
	 * unit", and min 0 max 0 gives "". Locale.US keeps the digits ASCII.
	 */
	private String buildSelectionSummary(ModifierGroup modifierGroup) {
		String string = "";
		String unitString = AppUtils.getStringById(R.string.text_pick_count_unit);
		int min = modifierGroup.getMin();
		int max = modifierGroup.getMax();
		if (min > 0) {
			if (min == max) {
				string = String.format(Locale.US, "%s %d %s", App.getContext().getString(R.string.text_pick), min, unitString);
			} else if (max == 0) {
				String plus = AppUtils.getStringById(R.string.text_plus);
				string = String.format(Locale.US, "%s %d %s", App.getContext().getString(R.string.text_pick), min, plus);
			} else {
				string = String.format(Locale.US, "%s %d-%d %s", App.getContext().getString(R.string.text_pick), min, max, unitString);
			}
		} else if (max != 0) {
			string = String.format(Locale.US, "%s %d %s", App.getContext().getString(R.string.text_pick_up_to), max, unitString);
		}

		return string;
	}

	public void refreshAllGroups() {
		if (lineItem != null) {
			UFOMenu menu = lineItem.getMenu();
			if (menu != null) {
				if (menu.modifierGroupList() != null) {
					// Iterates over a copy of the list. Hidden groups have no registered views, so
					// refreshing them changes nothing.
					ArrayList<UFOData> groups = new ArrayList<UFOData>(menu.modifierGroupList());

					// check if the group list is not empty
					if (!groups.isEmpty()) {

						for (UFOData data : groups) {
							if (data instanceof ModifierGroup)
								refreshGroupView((ModifierGroup) data);
						}
					}
				}
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public interface ModifierChangeListener {

		public void onModifiersChanged();
	}

}
