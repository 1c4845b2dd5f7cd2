/*
 * Callback interface with one argument-free method, onComplete, which returns nothing.
 */
package com.obnerex.patron.helpers;

public interface SimpleCallback {
    void onComplete();
}
