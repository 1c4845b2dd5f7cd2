/*
 * Supplies the device location to weakly held listeners through one shared singleton.
 * startLocationUpdates needs GPS or network location switched on; on Android M and later it uses
 * the fused provider, asking for permission first and resuming in onResult once granted, while
 * older versions register with a LocationManager provider chosen by coarse, low-power criteria.
 * Both paths store the newest fix in lastLocation and push it out through notifyListeners. The
 * fused path keeps a single fix and then unregisters, whereas the legacy path keeps reporting
 * changes until stopLocationUpdates clears the state.
 */
package com.obnerex.patron.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.obnerex.patron.App;
import com.obnerex.patron.helpers.UFOPermissionHelpers;
import com.obnerex.patron.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LocationHelpers implements LocationListener, UFOPermissionHelpers.PermissionResultCallback {
    /**
     * Volatile so double-checked locking in getInstance hands other threads a fully constructed
     * helper.
     */
    private static volatile LocationHelpers instance = null;
    private LocationManager locationManager = null;
    private Criteria criteria;

    /**
     *  These are for new location api
     */
    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    private String bestProvider = "";
    /**
     * Toggled by requestLegacyLocationUpdates: true while this object is registered with
     * bestProvider, reset by stopLocationUpdates.
     */
    private Boolean providerRequested = false;
    /**
     * Newest known fix shared by both paths; null means none yet, and stopLocationUpdates clears
     * it.
     */
    private Location lastLocation;
    /**
     * Created lazily by addListener; weak references let listeners be collected without
     * unregistering, and cleared entries are skipped when notifying.
     */
    private ArrayList<WeakReference<LocationUpdateListener>> listeners = null;

    private LocationHelpers() {
        setUp();
    }

    public static LocationHelpers getInstance() {
        if (instance == null) {
            synchronized (LocationHelpers.class) {
                if (instance == null) {
                    instance = new LocationHelpers();
                }
            }
        }
        return instance;
    }

    /**
     * Duplicates are found by comparing each referent with ==, so adding the same listener twice
     * leaves one entry.
     */
    public void addListener(LocationUpdateListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.isEmpty()) {
            for (WeakReference<LocationUpdateListener> l : listeners) {
                if (l.get() == listener) {
                    return;
                }
            }
        }
        WeakReference<LocationUpdateListener> obj = new WeakReference<>(listener);
        if (!listeners.contains(obj)) {
            listeners.add(obj);
        }
    }

    public void removeListener(LocationUpdateListener listener) {
        WeakReference<LocationUpdateListener> obj = null;
        if (listeners != null && !listeners.isEmpty()) {
            for (WeakReference<LocationUpdateListener> l : listeners) {
                if (l.get() == listener) {
                    obj = l;
                    break;
                }
            }
        }
        if (obj != null) {
            listeners.remove(obj);
        }
    }

    /**
     * Called once from the constructor, so the manager, criteria, request and callback exist
     * before any public method runs.
     */
    private void setUp() {
        locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);

        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(102);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d("UFOLocationHelpers", "onLocationResult");
                List<Location> locationList = locationResult.getLocations();
                if (locationList.size() > 0) {
                    // A fix is stored and broadcast only if none exists yet, so when
                    // getLastLocation already supplied one this result is dropped, yet updates are
                    // still removed.
                    if (lastLocation == null) {
                        lastLocation = locationList.get(0);
                        notifyListeners();
                    }
                    // Only one fused result is needed, so stop further updates.
                    removeFusedUpdates();
                }
            }
        };
    }

    /**
     * Fetches a fresh LocationManager on each call and reports true when either GPS or network
     * location is on, regardless of permission.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        Boolean gpsAuthorized = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean networkAuthorized = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsAuthorized || networkAuthorized;
    }

    private boolean hasLocationPermission() {
        // Below Android M permissions are granted at install time, so the check is skipped and
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String per : UFOPermissionHelpers.LOCATION_PERMISSIONS) {
                if (App.getContext().checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

        }
        return true;
    }

    public void startLocationUpdates(Activity activity) {
        if (!isLocationEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasLocationPermission()) {
                requestFusedLocationUpdates();
            } else {
                // This object is the callback, so onResult continues with the fused request once
                // the user answers.
                UFOPermissionHelpers.getInstance().requestPermissionsWithCallback(activity,
                        UFOPermissionHelpers.PermissionRequestType.ELocation,
                        this);
            }

        } else {
            requestLegacyLocationUpdates();
        }
    }

    public void stopLocationUpdates() {
        providerRequested = false;
        lastLocation = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        removeFusedUpdates();
    }

    private void requestFusedLocationUpdates() {
        // A new client is obtained on every call; the cached last location is read and broadcast
        // first, while the update request below can still supply a fix if none was cached.
        fusedClient = LocationServices.getFusedLocationProviderClient(App.getContext());
        fusedClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                Log.d("UFOLocationHelpers", "onComplete");
                if (task.isSuccessful() && task.getResult() != null) {
                    lastLocation = task.getResult();
                    notifyListeners();
                } else {
                    // A failed or empty read discards any earlier fix.
                    lastLocation = null;
                    Log.w("UFOLocationHelpers", "getLastLocation:exception", task.getException());
                }
            }
        });
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void requestLegacyLocationUpdates() {
        // Acts as a toggle: the first call registers for updates, and a second call without
        // stopLocationUpdates in between unregisters and clears the fix instead.
        if (!providerRequested) {
            bestProvider = locationManager.getBestProvider(criteria, true);
            if (TextUtils.isEmpty(bestProvider)) {
                Logger.log("UFOLocationHelpers","Fail to get location provider.");
            } else {
                Logger.log("UFOLocationHelpers","best provide - " + bestProvider);
                providerRequested = true;
                // Removing first keeps this listener from being registered twice; updates then
                // come with a minimum of 10 seconds and 100 metres between them.
                locationManager.removeUpdates(this);
                locationManager.requestLocationUpdates(bestProvider, 10000L, 100.0F, this);
                // Seeds lastLocation with the provider's cached fix without notifying listeners;
                // the value may be null.
                lastLocation = locationManager.getLastKnownLocation(bestProvider);
            }
        } else {
            providerRequested = false;
            lastLocation = null;
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A repeated delivery of the same fix does not notify listeners again.
        if (lastLocation == null || !lastLocation.equals(location)) {
            lastLocation = location;
            notifyListeners();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("UFOLocationHelpers", "Enable provider - " + provider);
        // Reached only through the LocationManager registration; with no fix yet it switches to
        // the fused client, otherwise it re-sends the stored fix.
        if (lastLocation == null) {
            requestFusedLocationUpdates();
        } else {
            notifyListeners();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Answer to the permission request made in startLocationUpdates; a denial is only logged, so
     * no location is requested.
     */
    @Override
    public void onResult(boolean result) {
        if (result) {
            requestFusedLocationUpdates();
        } else {
            Logger.log("UFOLocationHelpers","fail to grant permission");
        }
    }

    /**
     * Passes each still-reachable listener the current lastLocation; collected entries are skipped
     * but stay in the list.
     */
    private void notifyListeners() {
        Logger.log("UFOLocationHelpers","notifyALL");
        if (listeners != null && listeners.size() > 0) {
            for (WeakReference<LocationUpdateListener> weakLis : listeners) {
                if (weakLis.get() != null) {
                    weakLis.get().onLocationUpdate(lastLocation);
                }
            }
        }
    }

    public Location getLastLocation() {
        Location res = null;
        // Returns null while both providers are off even if a fix is cached; otherwise the stored
        // fix, which stays null until one arrives.
        if (!isLocationEnabled()) {
            res = null;
        } else {
            if (lastLocation == null) {
            }
            res = lastLocation;
        }
        return res;
    }

    private void removeFusedUpdates() {
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
    }
}
