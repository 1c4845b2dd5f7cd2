/*
 * Callbacks for switching home tabs. Every default method forwards to a selectTab overload: those
 * taking clearBack pass it through, while refreshTab and onTabUpdated use the one-argument form.
 */
package com.obnerex.patron.ui.home;

/**
 *  Tab selection listener
 */
public interface TabSelectionListener {
    void selectTab(UFOHomeTabDisplayType type);
    void selectTab(UFOHomeTabDisplayType type, boolean clearBack);

    default void switchTab(UFOHomeTabDisplayType type, boolean clearBack) { selectTab(type, clearBack); }
    default void navigateHomeTab(UFOHomeTabDisplayType type, boolean clearBack) { selectTab(type, clearBack); }
    default void showTab(UFOHomeTabDisplayType type, boolean clearBack) { selectTab(type, clearBack); }
    default void refreshTab(UFOHomeTabDisplayType type) { selectTab(type); }
    default void onTabUpdated(UFOHomeTabDisplayType type) { selectTab(type); }
}
