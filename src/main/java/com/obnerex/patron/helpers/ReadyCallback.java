/*
 * Callback interface with one argument-free method, onReady, which returns nothing.
 */
package com.obnerex.patron.helpers;

public interface ReadyCallback {
    void onReady();
}
