/*
 * Wraps a modifier group for script reads, copying its merchant id, hidden flag and time windows;
 * the price stays 0 because the two-argument init is used.
 */
package com.obnerex.patron.data.script;

import com.obnerex.patron.data.ModifierGroup;

import org.json.JSONArray;

public class UFOScModifierGroup extends UFOScItem {
    private ModifierGroup mGroup;

    public UFOScModifierGroup(ModifierGroup modifier) {
        mGroup = modifier;
        init(modifier.getMerchantId(), modifier.getHiddenFlag());
        initTimeWindowList(modifier.getTimeWindows());
    }

    @Override
    public JSONArray getScript() {
        return mGroup != null ? mGroup.getScript() : null;
    }

}
