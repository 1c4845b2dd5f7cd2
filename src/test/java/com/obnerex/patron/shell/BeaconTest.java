/*
 * Feeds hand-built iBeacon scan records into the BleScanner's Bluetooth LE callback and checks
 * which ones turn into table numbers. The listener records a copy of each list the scanner
 * reports, so the expected value is the sequence of reports: one after the first matching advert
 * and one after a new minor, and none for the other four adverts.
 */
package com.obnerex.patron.shell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.ble.BleScanner;
import com.obnerex.patron.ble.ScanListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The table numbers are the minors of the adverts of the venue's beacons (its UUID and major). */
public class BeaconTest extends PatronTestBase {

    /**
     * The venue's beacon UUID: passed to the scanner and written into the adverts that should
     * match.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    @Test
    public void tableNumbersComeFromTheVenuesBeaconAdverts() throws Exception {
        launch();
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled before the scan starts.
        shadowOf(adapter).setEnabled(true);
        final List<List<Integer>> found = new ArrayList<>();
        BleScanner scanner = new BleScanner(new ScanListener() {
            @Override
            public void onDevicesFound(ArrayList<Integer> idList) {
                // Copies each reported list so each entry keeps what was reported at that call,
                // even if the same list object is passed again.
                found.add(new ArrayList<>(idList));
            }

            @Override
            public void onScanStopped() {
            }
        }, UUID, "101");
        scanner.startScan(3);
        // Fails unless exactly one LE scan callback was registered by startScan.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();

        scan.onLeScan(null, -60, advert(UUID, 101, 7));
        scan.onLeScan(null, -60, advert(UUID, 102, 8));                                   // another venue's major
        scan.onLeScan(null, -60, advert("11111111-2222-3333-4444-555555555555", 101, 9)); // another UUID
        scan.onLeScan(null, -90, advert(UUID, 101, 10));                                  // too far away
        scan.onLeScan(null, -60, advert(UUID, 101, 7));                                   // seen again: no news
        scan.onLeScan(null, -70, advert(UUID, 101, 3));
        // Only two reports: [7] from the first advert and [7, 3] from the last; the other four
        // adverts add nothing.
        assertEquals(Arrays.asList(Arrays.asList(7), Arrays.asList(7, 3)), found);
    }

    /** An iBeacon scan record: the flags block, then Apple's manufacturer block with UUID, major, minor and power. */
    public static byte[] advert(String uuid, int major, int minor) {
        // Dashes are removed to leave 32 hex digits of UUID; major and minor are four hex digits
        // each, so major 101 and minor 7 give "00650007".
        String hex = "020106" + "1aff4c000215" + uuid.replace("-", "")
                + String.format("%04x%04x", major, minor) + "c5" + "00000000";
        // Two hex digits make one byte, so the array is half the string's length.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt with radix 16 gives 0 to 255; the cast wraps values above 127 to negative,
            // so "ff" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
