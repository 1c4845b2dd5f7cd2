/*
 * Filters Bluetooth LE scan results down to beacons of one target and reports the distinct major
 * values seen. The constructor resolves the adapter once. startScan registers this object as the
 * scan callback and posts a delayed event back to onEvent, which stops the scan. Each matching
 * onLeScan result may add its major to a shared list, and the listener is called only when that
 * list changed since the previous match.
 */
package com.obnerex.patron.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obnerex.patron.App;
import com.obnerex.patron.data.Beacon;
import com.obnerex.patron.helpers.DelayedMessenger;
import com.obnerex.patron.helpers.EventCallback;
import com.obnerex.patron.util.BleUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner implements BluetoothAdapter.LeScanCallback, EventCallback {

    private static int scanStartedCode = 1;
    private static int scanFailedCode = 0;
    private static String tag = "UFOBleScanner";
    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    private String targetName = "";
    private String targetId = "";
    /**
     * Distinct major values of matching beacons, in first-seen order; the listener receives this
     * list itself, not a copy.
     */
    private ArrayList<Integer> rssiValues = new ArrayList<>();
    private ArrayList<Integer> lastRssiValues = new ArrayList<>();
    private boolean scanning = false;
    private Context context = App.getContext();
    private ScanListener listener;


    public BleScanner(ScanListener listener, String targetName, String targetId) {
        this.targetName = targetName;
        this.targetId = targetId;
        this.listener = listener;
        initAdapter();
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        Beacon beacon = BleUtils.parseBeacon(bluetoothDevice, rssi, scanRecord);
        if (beacon != null && beacon.getUuid().equalsIgnoreCase(targetName)
                && targetId.equalsIgnoreCase(String.valueOf(beacon.getIndex()))) {
            int major = beacon.getMajor();
            if (!rssiValues.contains(major)) {
                rssiValues.add(major);
            }
            // The list only grows, so it differs from the snapshot only when this match added a
            // new major; repeat sightings of a known beacon don't notify.
            if (listener!= null && !lastRssiValues.equals(rssiValues)) {
                listener.onDevicesFound(rssiValues);
            }
            lastRssiValues.clear();
            lastRssiValues.addAll(rssiValues);
        }
    }

    private void initAdapter() {
        if (adapter == null) {
            if (manager == null) {
                manager = BleUtils.getBluetoothManager(context);
            }
            if (manager != null) {
                adapter = manager.getAdapter();
            }
            if (adapter == null)
                Log.e(tag, "Failed to construct a BluetoothAdapter");
        }
    }


    public void startScan(int seconds) {
        // Does nothing after stopScan, because the adapter is resolved only from the constructor.
        if (adapter != null && !scanning) {
            boolean success = adapter.startLeScan(this);
            // Set even when startLeScan fails; the zero-delay failure event below then clears it
            // in onEvent.
            scanning = true;
            // Seconds become the delay passed on, e.g. 5 gives 5000.
            int delay = seconds * 1000;

            Log.d(tag, "startScan " + success);
            // Schedules the scan to be stopped through onEvent
            if (success) {
                DelayedMessenger.getInstance().postCallback(this, scanStartedCode, adapter, delay);
            } else {
                DelayedMessenger.getInstance().postCallback(this, scanFailedCode, adapter, 0L);
            }
        }
    }

    public void stopScan() {
        if (adapter != null) {
            Log.d(tag, "ble scanner stop scan");
            adapter.stopLeScan(this);
            scanning = false;
            adapter = null;
            manager = null;
            listener = null;
        }
    }

    @Override
    public void onEvent(int code, Object object) {
        // Ignores the posted event once stopScan has dropped the adapter.
        if (object instanceof BluetoothAdapter && adapter != null) {
            adapter.stopLeScan(this);
            scanning = false;
            // Only the failure code reaches onScanStopped; the timed stop after a successful start
            // does not call it.
            if (listener != null && code != scanStartedCode) {
                listener.onScanStopped();
            }
        }
    }
}
