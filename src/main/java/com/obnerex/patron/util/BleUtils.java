/*
 * Checks whether the device offers Bluetooth LE and whether it is switched on, and parses a beacon
 * identity out of a raw advertisement. Each platform query is gated on API 18 and gives false or
 * null on older systems. parseBeacon walks the advertisement as a chain of length-prefixed
 * structures. It returns a Beacon from the first structure that matches the expected manufacturer
 * layout, or null.
 */
package com.obnerex.patron.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obnerex.patron.ble.HashCode;
import com.obnerex.patron.data.Beacon;

public class BleUtils {

    private static String TAG = "BLEUtils";

    public static boolean isBleSupported(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }

    public static BluetoothManager getBluetoothManager(Context context) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        boolean enabled = false;
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; otherwise the adapter is never
        // queried and the result is false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && hasBluetoothPermissions(context)) {

            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            // A device with no adapter reports false instead of throwing.
            enabled = btAdapter != null && btAdapter.isEnabled();
        }
        return enabled;
    }

    @SuppressWarnings("MissingPermission")
    private static boolean hasBluetoothPermissions(Context context) {
        PackageManager pm = context.getPackageManager();

        int checkBluetooth = pm.checkPermission(android.Manifest.permission.BLUETOOTH, context.getPackageName());
        int checkBluetoothAdmin = pm.checkPermission(android.Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName());
        boolean hasPermissions = checkBluetooth == PackageManager.PERMISSION_GRANTED && checkBluetoothAdmin == PackageManager.PERMISSION_GRANTED;

        return hasPermissions;
    }

    public static Beacon parseBeacon(BluetoothDevice device, int rssi, byte[] data) {

        // The substring offsets below read this string at two characters per byte, so byte k of
        // data starts at character 2k.
        String hexCode = HashCode.of(data).toString();

        // Advertisements received weaker than -75 dBm are ignored outright and give null.
        if (rssi >= -75) {
            for (int i = 0; i < data.length; ) {
                // Each structure starts with a length byte that counts its type byte and payload,
                // so the next one begins actualLength + 1 bytes later. A zero length ends the
                // walk.
                int actualLength = toUnsigned(data[i]);
                if (actualLength == 0) break;
                if (i + 1 < data.length) {
                    int dataType = toUnsigned(data[i + 1]);
                    if (dataType == 0xFF) {
                        // Requiring i + 25 < data.length keeps every index read below, up to
                        // data[i + 25], inside the array. A type 0xFF structure with any other
                        // length or prefix ends the scan rather than being skipped.
                        if ((actualLength == 0x1a || actualLength == 0x1b) && i + 25 < data.length) {
                            if (toUnsigned(data[i + 2]) == 0x4C
                                    && toUnsigned(data[i + 3]) == 0x00
                                    && toUnsigned(data[i + 4]) == 0x02
                                    && (toUnsigned(data[i + 5]) == 0x15 || toUnsigned(data[i + 5]) == 0x16)) {

                                // Bytes i+6 through i+21 give 16 bytes, printed as 32 hex
                                // characters grouped 8-4-4-4-12.
                                String uuid = String.format("%s-%s-%s-%s-%s",
                                        hexCode.substring(2 * i + 12, 2 * i + 20),
                                        hexCode.substring(2 * i + 20, 2 * i + 24),
                                        hexCode.substring(2 * i + 24, 2 * i + 28),
                                        hexCode.substring(2 * i + 28, 2 * i + 32),
                                        hexCode.substring(2 * i + 32, 2 * i + 44));

                                Log.d(TAG, "UUID - " + uuid);

                                // Major and minor are big-endian 16-bit values: bytes 0x01 then
                                // 0x02 give 1 * 256 + 2 = 258.
                                int major = (toUnsigned(data[i + 22]) * 256)
                                        + toUnsigned(data[i + 23]);
                                int minor = (toUnsigned(data[i + 24]) * 256)
                                        + toUnsigned(data[i + 25]);
                                return new Beacon(uuid, major, minor);
                            } else {
                                break;

                            }
                        } else {
                            break;
                        }
                    } else {
                        // skip to the next advertising data structure
                        i += actualLength + 1;
                    }
                } else {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Masking maps a byte to 0 to 255, so a raw 0xFF compares equal to 0xFF instead of to -1.
     */
    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }

}
