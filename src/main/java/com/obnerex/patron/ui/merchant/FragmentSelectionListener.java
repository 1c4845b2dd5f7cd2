package com.obnerex.patron.ui.merchant;

import android.support.v4.app.Fragment;

/**
 * Interface definition to handle the event when a fragment is selected or deselected
 *
 */
public interface FragmentSelectionListener {
    /**
     * Handle the selection state change of a fragment
     *
     * @param fm        The fragment to handle the selection event
     * @param selected  true  - the fragment is selected
     *                  false - otherwise
     */
    public void onFragmentSelected(Fragment fm, boolean selected);
}
