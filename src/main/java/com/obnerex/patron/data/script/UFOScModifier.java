/*
 * Wraps a modifier for script reads, copying its merchant id, hidden flag, price and time windows
 * into the base; with a null modifier these stay at their defaults and getScript returns null.
 */
package com.obnerex.patron.data.script;

import com.obnerex.patron.data.Modifier;

import org.json.JSONArray;

public class UFOScModifier extends UFOScItem {
    private Modifier mModifier;
    public UFOScModifier(Modifier modifier) {
        mModifier = modifier;
        if (mModifier != null) {
            init(mModifier.getMerchantId(), mModifier.getHiddenFlag(), mModifier.getPrice());
            initTimeWindowList(modifier.getTimeWindows());
        }
    }

    @Override
    public JSONArray getScript() {
        return mModifier != null ? mModifier.getScript() : null;
    }
}
