/*
 * Wraps a category so that its script, merchant id, hidden flag and time windows can be read
 * through the script item base.
 */
package com.obnerex.patron.data.script;

import com.obnerex.patron.data.CategoryData;

import org.json.JSONArray;

public class UFOScCategory extends UFOScItem {

	private CategoryData mCategory;
	
	public UFOScCategory(CategoryData category) {
		mCategory = category;
		// The two-argument init leaves the price at 0.
		init(category.getMerchantId(), category.getHidden());
		initTimeWindowList(category.getTimeWindows());
	}

	@Override
	public JSONArray getScript() {
		return mCategory != null ? mCategory.getScript() : null;
	}

}
