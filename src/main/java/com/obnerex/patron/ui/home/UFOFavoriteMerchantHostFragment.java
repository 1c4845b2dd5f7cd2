/*
 * Home tab host that puts a UFOFavoriteMerchantFragment at the bottom of its child stack, with
 * navigation inherited from UFOHomeBaseFragment.
 */
package com.obnerex.patron.ui.home;

import android.support.v4.app.Fragment;

import com.obnerex.patron.ui.merchant.UFOFavoriteMerchantFragment;

public class UFOFavoriteMerchantHostFragment extends UFOHomeBaseFragment {

    @Override
    protected String getScreenName() {
        return "UFOFavoriteMerchantHostFragment";
    }

    @Override
    public Fragment createRootFragment() {
        return new UFOFavoriteMerchantFragment();
    }
}
