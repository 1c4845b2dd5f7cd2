/*
 * Two Robolectric tests drive the app from launch through eat-in ordering at Harbour Cafe (m1),
 * using OrderTestBase's steps to sign in, save a card and fill the basket. The first places the
 * order through the table-number dialog and the card picker. It then follows the bill through the
 * My Bills badge, the bill's details, payment with a 20% tip, and the order history. The second
 * turns Bluetooth off and answers the enable request. It then feeds scan results for two beacons
 * and checks that only the table of the basket's venue is offered. Each step waits with waitUntil
 * for the views the previous click leads to.
 */
package com.obnerex.patron.order;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.shell.BeaconTest;
import com.obnerex.patron.ui.activities.UFODisplayActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders and payment, from the launcher against the stand-in backend. */
public class OrderTest extends OrderTestBase {

    @Test
    public void ordersEatInThenPaysTheBillWithATipAndFindsItInTheHistory() throws Exception {
        signedInHome();
        bindCard("4242424242424242");
        final Activity confirm = basket("m1", "m1-i3");
        // the basket's rows: the line, tax, the venue's default tip, estimated tax, service charge, total
        String rows = shownTexts(confirm.getWindow().getDecorView()).toString();
        // The check joins the rows in the order they are shown, so it also pins the line, tax and
        // tip rows to that order.
        assertTrue(rows, rows.contains("Croissant, 1, $4.00, Tax, +$0.35, Tip, 15.0%"));
        assertTrue(rows, rows.contains("Dietary restrictions:\n  * Nuts"));
        // the basket's total is what the bill comes to (a venue with per-item tax rates has no estimated tax)
        assertEquals("$5.35", ((TextView) confirm.findViewById(R.id.text_total_price)).getText().toString());
        // place it
        confirm.findViewById(R.id.layout_confirm_order_credit_card).performClick();
        // getLatestDialog returns the most recently created dialog, so each step reads the dialog
        // that the previous click opened.
        Dialog table = ShadowDialog.getLatestDialog();   // eat-in without a table: the number is asked for
        ((EditText) find((ViewGroup) table.getWindow().getDecorView(), EditText.class)).setText("07");
        clickText(table.getWindow().getDecorView(), "OK");
        Dialog cards = ShadowDialog.getLatestDialog();   // no card chosen yet: the saved cards
        ListView list = (ListView) find((ViewGroup) cards.getWindow().getDecorView(), ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built with a null convertView, so its texts can be read although the row is
        // not attached to the list.
        assertTrue(texts(list.getAdapter().getView(0, null, list)), texts(list.getAdapter().getView(0, null, list)).contains("4242"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitUntil("the order sent", () -> shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app().getString(R.string.dialog_order_sent)));
        // Advancing the main looper's clock by 3 seconds runs the messages the app posted with a
        // delay up to then, before the wait for the screen to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil("the confirm screen closed", confirm::isFinishing);
        assertEquals(0, BookingManager.getInstance().getLineItemCount());
        // Pausing and resuming the home screen runs its resume work again now that the order
        // exists.
        homeController.pause().resume();
        // My Bills lists it, with the total due and the tab's badge
        final TextView badge = (TextView) ((ViewGroup) home.findViewById(android.R.id.tabs)).getChildAt(3).findViewById(R.id.text_num);
        // The badge is the text_num view of the tab widget's fourth child; it passes only once it
        // is shown and reads 1, the single open bill.
        waitUntil("the badge", () -> badge.isShown() && badge.getText().toString().equals("1"));
        top(home).findViewById(R.id.layout_floating_to_bills).performClick();   // the menu's "View bills"
        waitUntil("My Bills", () -> home.findViewById(R.id.list_bills) != null);
        final ListView bills = (ListView) home.findViewById(R.id.list_bills);
        waitUntil("the bill listed", () -> bills.getAdapter().getCount() > 0);
        settle(500);
        String shown = shownTexts(bills.getRootView()).toString();
        // The tip is the venue's default 15% of the $4.00 line, which gives $0.60.
        assertTrue(shown, shown.contains("Open, 1, $5.35"));   // 4.00 + 0.35 tax + 0.40 service + 0.60 tip
        assertTrue(shown, shown.contains("Total, $5.35, Pay"));
        // its details
        int row = 0;
        while (!bills.getAdapter().isEnabled(row)) row++;
        // The loop above skips rows whose isEnabled is false; with a null view, the position is
        // also passed as the id.
        bills.performItemClick(null, row, row);
        final Dialog details = ShadowDialog.getLatestDialog();
        waitUntil("the bill's items", () -> shownTexts(details.getWindow().getDecorView()).contains("Croissant"));
        // The replaceAll strips the bill's date text and the ", Others, 1" entry, so the expected
        // list does not depend on the day the test runs.
        assertEquals("[Harbour Cafe, Order no. 1, Croissant, $4.00, Tips, $0.60, Tax, $0.35, Service charge, $0.40, Total, $5.35]",
                shownTexts(details.getWindow().getDecorView()).toString().replaceAll(", [A-Z][a-z]{2} \\d+, \\d{4} [^,]*|, Others, 1", ""));
        details.findViewById(R.id.btn_cancel).performClick();
        // pay with a 20% tip; the payment is recorded and the bill shows paid
        bills.getRootView().findViewById(R.id.btn_pay).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.btn_tip_percentage_3).performClick();   // 20.0%
        // 20% of the $4.00 subtotal is $0.80, and $5.35 − $0.60 + $0.80 gives the $5.55 total.
        assertTrue(shownTexts(tip.getWindow().getDecorView()).toString().contains("20.0%, $0.80, Subtotal, $4.00, Total, $5.55"));
        tip.findViewById(R.id.btn_pay).performClick();
        waitUntil("the bill paid", () -> shownTexts(bills).toString().contains(app().getString(R.string.text_paid)));
        waitUntil("the badge cleared", () -> !badge.isShown());
        // the order history lists it
        home.findViewById(R.id.btn_profile).performClick();
        ListView menu = (ListView) home.findViewById(R.id.list_menu);
        menu.performItemClick(null, 2, 2);   // "Order history"
        // started skips queued intents until it finds one for UFODisplayActivity, then builds that
        // activity through setup.
        final Activity history = started(home, UFODisplayActivity.class);
        final ListView orders = (ListView) history.findViewById(R.id.list_orders_history);
        // The pattern accepts any date text between the venue's name and the year, then requires
        // the $5.55 that includes the new tip.
        waitUntil("the paid order in the history", () -> shownTexts(orders).toString().matches(".*Harbour Cafe, [^,]+, \\d{4}, \\$5\\.55.*"));
    }

    /** Eat-in with Bluetooth off asks to turn it on, then lists the tables of the venue's beacons. */
    @Test
    public void eatInAsksForBluetoothThenOffersTheTablesOfTheVenuesBeacons() throws Exception {
        // The shadow package manager reports BLE support, so the device looks BLE-capable to the
        // app.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        signedInHome();
        Activity confirm = basket("m1", "m1-i3");
        // peek leaves the request queued; the enable request must have been started for a result.
        Intent ask = shadowOf(confirm).peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(adapter).setEnabled(true);   // the user turns it on
        // The same intent gets RESULT_OK, as the system returns when the user agrees.
        shadowOf(confirm).receiveResult(ask, Activity.RESULT_OK, null);

        String uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";   // the venues' beacon_provider (seed.json)
        // This takes the scan callback that the app registered after the enable result.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // Both adverts use −60 for signal strength, so only the beacon values tell them apart.
        scan.onLeScan(null, -60, BeaconTest.advert(uuid, 102, 4));   // Noodle Bar's major
        scan.onLeScan(null, -60, BeaconTest.advert(uuid, 101, 1));   // Harbour Cafe's counter beacon
        waitUntil("the tables found", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView tables = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_table);
        // texts appends "|" after each TextView, so the row holds exactly one text, Table 1.
        assertEquals("Table 1|", texts(tables.getAdapter().getView(0, null, tables)));
        // The other venue's beacon adds no row.
        assertEquals(1, tables.getAdapter().getCount());
        tables.performItemClick(null, 0, 0);
        // Choosing the row fills the table number on the confirm screen's topmost fragment.
        assertEquals("1", ((TextView) top(confirm).findViewById(R.id.edit_no)).getText().toString());
    }
}
