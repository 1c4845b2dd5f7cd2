/*
 * Callback through which LocationHelpers hands each new fix to a registered listener.
 */
package com.obnerex.patron.location;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationUpdate(Location location);
}
