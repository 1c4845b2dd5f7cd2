/*
 * Callback told about a booking change, with its kind and an updated flag.
 */
package com.obnerex.patron.helpers;

public interface UFOBookingListener {
    void onBookingChanged(UFOBookingType bookingType, boolean isUpdated);
}
