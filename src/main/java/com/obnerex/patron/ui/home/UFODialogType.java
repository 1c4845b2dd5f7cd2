package com.obnerex.patron.ui.home;

/**
 *  Dialog tabs types
 */
public enum UFODialogType {
    /**
     * Values passed to DialogTypeListener.showDialog.
     */
    EMerchants,
    ENone,
}
