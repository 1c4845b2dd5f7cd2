/*
 * Receives BleScanner's list of matched beacon majors and its stop notice.
 */
package com.obnerex.patron.ble;

import java.util.ArrayList;

public interface ScanListener {

    void onScanStopped();

    void onDevicesFound(ArrayList<Integer> rssiValues);
}
