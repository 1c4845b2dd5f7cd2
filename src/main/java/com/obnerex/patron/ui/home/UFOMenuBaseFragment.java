/*
 * Menu fragment base that forwards replaceFragment and canGoBack to its host; without a host,
 * pushes are dropped and back returns false.
 */
package com.obnerex.patron.ui.home;

import com.obnerex.patron.ui.activities.FragmentNavigator;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;

public abstract class UFOMenuBaseFragment extends UFOBaseDrawersFragment implements FragmentNavigator {

    @Override
    public void replaceFragment(UFOBaseFragment current, UFOBaseFragment go) {
        if (host != null) {
            host.replaceFragment(current, go);
        }
    }

    @Override
    public boolean canGoBack() {
        return (host != null) ? host.canGoBack() : false;
    }
}
