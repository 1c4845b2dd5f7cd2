/*
 * Singleton that asks for the storage and location runtime permissions and reports a single yes/no
 * result to a callback held by a weak reference. requestPermissionsWithCallback sends the request,
 * using the request type's code as the request code, and stores the callback. The host activity
 * must pass its onRequestPermissionsResult on to this class. That method asks again for any
 * permission that still calls for a rationale; otherwise it delivers the result and removes the
 * callback.
 */
package com.obnerex.patron.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UFOPermissionHelpers {

    static private UFOPermissionHelpers instance = null;

    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The keys are enum constants, which stay reachable, so the WeakHashMap never drops an entry
     * on its own; entries leave only through remove. The values are weak references, so a callback
     * whose owner is gone can be collected and then receives nothing.
     */
    private Map<PermissionRequestType, WeakReference<PermissionResultCallback>> callbacks = new WeakHashMap<>();

    private UFOPermissionHelpers() {
    }

    public static UFOPermissionHelpers getInstance() {
        if (instance == null) {
            synchronized (UFOPermissionHelpers .class) {
                if (instance == null) {
                    instance = new UFOPermissionHelpers();
                }
            }
        }
        return instance;
    }

    /**
     * ALL_PERMISSIONS is requested whatever the request type. Below API 23 no request is sent and
     * the callback is only stored.
     */
    public void requestPermissionsWithCallback(Activity activity, PermissionRequestType permissionRequest, PermissionResultCallback callback){
        if(Build.VERSION.SDK_INT >= 23) {
            this.requestPermissions(activity, permissionRequest, ALL_PERMISSIONS);
        }
        WeakReference<PermissionResultCallback> reference = new WeakReference<>(callback);
        this.callbacks.put(permissionRequest, reference);
    }

    private void requestPermissions(Activity activity, PermissionRequestType permissionRequest, String[] permissions){
        ActivityCompat.requestPermissions(activity, permissions, permissionRequest.getValue());
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        // An unknown request code maps to ENone, and the callback is looked up under that key.
        PermissionRequestType permissionRequestType = PermissionRequestType.fromValue(requestCode);

        List<String> permissonsToRequest = new ArrayList<>();
        List<String> permisssonsDenied = new ArrayList<>();
        int lenght = grantResults.length;
        // When grantResults is empty, nothing is reported and the callback stays stored.
        if(grantResults.length > 0){

            for (int i = 0; i < lenght; i ++) {
                int result = grantResults[i];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    String permission = permissions[i];
                    // Each denied permission is sorted one of two ways. If the system says a
                    // rationale should be shown, it is asked for again; otherwise it counts as
                    // finally denied.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission )) {
                        Log.d("UFOPermissionHelpers", "should show request permission rationale");
                        permissonsToRequest.add(permission);
                    }else{
                        permisssonsDenied.add(permission);
                    }
                }
            }

            // While any permission is being asked for again, the callback is kept and waits for
            // the next round. For example, if location is denied with a rationale and storage is
            // granted, only location is requested again and no result is reported yet.
            if(permissonsToRequest.size() > 0){
                String[] rationalePermissions = new String[permissonsToRequest.size()];
                for (int i = 0; i < permissonsToRequest.size() ; i++) {
                    String permission = permissonsToRequest.get(i);
                    rationalePermissions[i] = permission;
                }
                this.requestPermissions(activity, permissionRequestType, rationalePermissions);
            }else {

                // The result is true only when no permission ended up in the denied list.
                boolean result = permisssonsDenied.isEmpty();
                WeakReference<PermissionResultCallback> reference  = callbacks.get(permissionRequestType);
                if(reference != null){
                    PermissionResultCallback callback = reference.get();
                    if(callback != null){
                        callback.onResult(result);
                    }
                }
                callbacks.remove(permissionRequestType);
            }
        }
    }

    // Permission request type.
    public enum PermissionRequestType {
        ELocation(1),
        ERWFile(2),
        ENone(255);

        private int value;

        PermissionRequestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PermissionRequestType fromValue(int value) {

            for(PermissionRequestType type: PermissionRequestType.values())
            {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return PermissionRequestType.ENone;
        }
    }

    public interface PermissionResultCallback{
        void onResult(boolean permissionStatus);
    }
}
