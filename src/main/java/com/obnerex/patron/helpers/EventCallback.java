/*
 * Callback for a delayed event, receiving the what code and the data that was posted.
 */
package com.obnerex.patron.helpers;

public interface EventCallback {
    void onEvent(int type, Object obj);
}
