/*
 * Keeps the attaching context as dialogListener when it implements DialogTypeListener, and nulls
 * it on detach, so subclasses must null-check it before asking for a dialog.
 */
package com.obnerex.patron.ui.home;

import android.content.Context;

import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;

/**
 *  Drawers base fragment
 */
public abstract class UFOBaseDrawersFragment extends UFORequestUpdateFragment {
    protected DialogTypeListener dialogListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof DialogTypeListener) {
            dialogListener = (DialogTypeListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        dialogListener = null;
    }
}
