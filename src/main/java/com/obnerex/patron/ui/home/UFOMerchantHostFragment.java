/*
 * Home tab host whose child stack starts with a UFOMerchantFragment, which also receives
 * openMerchantDetails when it is topmost.
 */
package com.obnerex.patron.ui.home;

import android.support.v4.app.Fragment;

import com.obnerex.patron.ui.merchant.UFOMerchantFragment;

public class UFOMerchantHostFragment extends UFOHomeBaseFragment {

    @Override
    protected String getScreenName() {
        return "UFOMerchantHostFragment";
    }

    @Override
    public Fragment createRootFragment() {
        return new UFOMerchantFragment();
    }
}
