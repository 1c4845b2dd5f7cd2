/*
 * Toolbar visibility and home reset callbacks; both profile-opening defaults just call resetHome.
 */
package com.obnerex.patron.ui.home;

/**
 *  Home toolbar listener
 */
public interface HomeToolbarListener {
    void setToolbarVisible(boolean visible);
    void resetHome();

    default void openProfile() { resetHome(); }
    default void openProfileDrawer() { resetHome(); }
}
