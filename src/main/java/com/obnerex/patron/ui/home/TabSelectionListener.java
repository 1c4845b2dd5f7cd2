package com.obnerex.patron.ui.home;

/**
 *  Tab selection listener
 */
public interface TabSelectionListener {
    void selectTab(UFOHomeTabDisplayType type);
    /**
     * Same as selectTab(type), with an extra clearBack flag for the implementer.
     */
    void selectTab(UFOHomeTabDisplayType type, boolean clearBack);
}
