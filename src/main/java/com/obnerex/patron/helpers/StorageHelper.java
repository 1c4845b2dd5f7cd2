/*
 * Sets up the app's working folders and holds their paths. With storage permissions granted, or
 * below API level 23, prepare creates a folder named after the app on external storage with media,
 * temp and cache subfolders; otherwise it requests permission with this object as the callback. A
 * denial makes onResult fall back to a response folder inside the internal cache directory, so
 * getCachePath may point to either place. The paths are static and empty until setup runs.
 */
package com.obnerex.patron.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.App;
import com.obnerex.patron.util.AppUtils;

import java.io.File;

public class StorageHelper implements UFOPermissionHelpers.PermissionResultCallback {

    private static volatile StorageHelper instance = null;

    private static String rootPath = "";
    private static String mediaPath = "";
    private static String tempPath = "";
    private static String cachePath = "";

    private StorageHelper() {
    }

    public static StorageHelper getInstance() {
        if (instance == null) {
            synchronized (StorageHelper.class) {
                if (instance == null) {
                    instance = new StorageHelper();
                }
            }
        }
        return instance;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * Below API level 23 permissions are granted at install, so the check is skipped and the
     * result is true.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : UFOPermissionHelpers.STORAGE_PERMISSIONS) {
                if (App.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    public void prepare(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (hasAllPermissions()) {
                createDirectories();
            } else {
                UFOPermissionHelpers.getInstance().requestPermissionsWithCallback(activity,
                        UFOPermissionHelpers.PermissionRequestType.ERWFile, this);
            }
        } else {
            //create all dirs
            createDirectories();
        }
    }

    private void createDirectories() {
        File externalStorage = Environment.getExternalStorageDirectory();
        // When the external storage root does not exist, no path is set and the getters keep
        // returning empty strings.
        if (externalStorage.exists()) {
            rootPath = externalStorage.getAbsolutePath() + File.separator + AppUtils.getAppName();
            ensureDirectory(rootPath);
            createMediaDir();
            createTempDir();
            createCacheDir();
        }
    }

    @Override
    public void onResult(boolean isGranted) {
        Log.d("UFOFileHelpers", "onCallbacks: " + isGranted);
        if (isGranted) {
            createDirectories();
        } else {
            createResponseCacheDir();
        }
    }

    /**
     * Returns true only when it created the directory during this call, so an existing directory
     * also gives false. A plain file at the path is deleted and replaced with a directory. mkdir
     * makes only the last level, which is why rootPath is created before its subfolders.
     */
    private boolean ensureDirectory(String path) {
        boolean result = false;

        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (!f.exists()) {
                result = f.mkdir();
                Log.d("UFOFileHelpers", "create - mkdir: " + path + (result ? " - success" : " - fail"));
            } else if (!f.isDirectory()) {
                boolean ret = f.delete();
                Log.d("UFOFileHelpers", "create - delete: " + path + (ret ? " - success" : " - fail"));
                result = f.mkdir();
                Log.d("UFOFileHelpers", "create - mkdir: " + path + (result ? " - success" : " - fail"));
            }
        }

        return result;
    }

    private void createMediaDir() {
        if (!TextUtils.isEmpty(rootPath)) {
            mediaPath = rootPath + File.separator + "media";
            ensureDirectory(mediaPath);
        }
    }

    private void createTempDir() {
        if (!TextUtils.isEmpty(rootPath)) {
            tempPath = rootPath + File.separator + "temp";
            ensureDirectory(tempPath);
        }
    }

    private void createCacheDir() {
        if (!TextUtils.isEmpty(rootPath)) {
            cachePath = rootPath + File.separator + "cache";
            ensureDirectory(cachePath);
        }
    }

    /**
     * Sets only cachePath, so mediaPath stays empty after a denied permission.
     */
    private void createResponseCacheDir() {
        File cacheDir = App.getContext().getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            cachePath = cacheDir.getAbsolutePath() + File.separator + "response";
            ensureDirectory(cachePath);
        }
    }

}
