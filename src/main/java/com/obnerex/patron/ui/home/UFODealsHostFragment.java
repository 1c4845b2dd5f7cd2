/*
 * Home tab host whose child stack starts with a UFODealsFragment; stack handling comes from
 * UFOHomeBaseFragment.
 */
package com.obnerex.patron.ui.home;

import android.support.v4.app.Fragment;

import com.obnerex.patron.ui.deals.UFODealsFragment;

public class UFODealsHostFragment extends UFOHomeBaseFragment {

    @Override
    protected String getScreenName() {
        return "UFODealsHostFragment";
    }

    @Override
    public Fragment createRootFragment() {
        return new UFODealsFragment();
    }
}
