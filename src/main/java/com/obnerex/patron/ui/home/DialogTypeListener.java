package com.obnerex.patron.ui.home;

/**
 *  Dialog switch listener
 */
public interface DialogTypeListener {
    /**
     * UFOBaseDrawersFragment takes this from its context in onAttach.
     */
    void showDialog(UFODialogType type);
}
