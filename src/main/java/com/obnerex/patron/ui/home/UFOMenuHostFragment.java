/*
 * Home tab host whose root child is a UFOMenuFragment created in EHost display mode with an empty
 * second argument.
 */
package com.obnerex.patron.ui.home;

import android.support.v4.app.Fragment;

import com.obnerex.patron.ui.menu.UFOMenuFragment;

public class UFOMenuHostFragment extends UFOHomeBaseFragment {

    @Override
    protected String getScreenName() {
        return "UFOMenuHostFragment";
    }

    @Override
    public Fragment createRootFragment() {
        return UFOMenuFragment.newInstance(UFOMenuFragment.MenuDisplayType.EHost, "");
    }
}
