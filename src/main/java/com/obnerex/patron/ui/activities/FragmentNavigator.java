package com.obnerex.patron.ui.activities;

import com.obnerex.patron.ui.fragments.UFOBaseFragment;

/**
 * Contract for hosts that swap fragments and handle back navigation.
 */
public interface FragmentNavigator {
    void replaceFragment(UFOBaseFragment fromFragment, UFOBaseFragment targetFragment);

    /**
     * UFODisplayActivity.onBackPressed ignores this return value.
     */
    boolean canGoBack();
}
