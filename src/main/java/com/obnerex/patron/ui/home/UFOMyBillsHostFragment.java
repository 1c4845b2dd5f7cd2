/*
 * Home tab host that roots its child stack in a UFOMyBillsFragment, passing the value of
 * BillDisplayType.EHost to newInstance.
 */
package com.obnerex.patron.ui.home;

import android.support.v4.app.Fragment;

import com.obnerex.patron.ui.bills.UFOMyBillsFragment;

public class UFOMyBillsHostFragment extends UFOHomeBaseFragment {

    @Override
    protected String getScreenName() {
        return "UFOMyBillsHostFragment";
    }

    @Override
    public Fragment createRootFragment() {
        return UFOMyBillsFragment.newInstance(UFOMyBillsFragment.BillDisplayType.EHost.getValue());
    }
}
