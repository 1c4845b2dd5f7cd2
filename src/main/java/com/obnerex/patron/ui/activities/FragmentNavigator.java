/*
 * Declares the two operations a fragment host implements, replaceFragment and canGoBack; every
 * default method only delegates to one of them.
 */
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

    /**
     * Overriding replaceFragment changes these three aliases too.
     */
    default void pushFragment(UFOBaseFragment fromFragment, UFOBaseFragment targetFragment) { replaceFragment(fromFragment, targetFragment); }
    default void showFragment(UFOBaseFragment fromFragment, UFOBaseFragment targetFragment) { replaceFragment(fromFragment, targetFragment); }
    default void navigateTo(UFOBaseFragment fromFragment, UFOBaseFragment targetFragment) { replaceFragment(fromFragment, targetFragment); }
    /**
     * These four call canGoBack and discard its result; only goBack below returns it.
     */
    default void popFragment() { canGoBack(); }
    default void onBack() { canGoBack(); }
    default void onComplete() { canGoBack(); }
    default boolean goBack() { return canGoBack(); }
    default void onClose() { canGoBack(); }
}
