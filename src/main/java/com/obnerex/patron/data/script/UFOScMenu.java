/*
 * Wraps a menu for script reads, copying its merchant id, hidden flag, price and time windows; a
 * null menu leaves base defaults and a null script.
 */
package com.obnerex.patron.data.script;

import com.obnerex.patron.data.UFOMenu;

import org.json.JSONArray;

public class UFOScMenu extends UFOScItem {

	private UFOMenu mMenu;

	public UFOScMenu(UFOMenu menu) {
		mMenu = menu;
		if (mMenu != null) {
	        init(mMenu.getMerchantId(), mMenu.getHidden(), mMenu.getPrice());
	        initTimeWindowList(menu.getTimeWindows());
		}
	}

    @Override
    public JSONArray getScript() {
        return mMenu != null ? mMenu.getScript() : null;
    }

}
