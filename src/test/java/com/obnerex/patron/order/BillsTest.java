package com.obnerex.patron.order;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;

import com.obnerex.patron.R;
import com.obnerex.patron.data.HistoryItem;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;
import com.obnerex.patron.util.AppPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My Bills' amount due and its tip dialog, for eat-in bills at Harbour Cafe. */
public class BillsTest extends OrderTestBase {

    /** A bill with a deal shows one amount in its row, its details, the total due (also after leaving the tab) and the tip dialog; that is charged. */
    @Test
    public void aBillWithADealIsDueAndChargedTheAmountItsRowShows() throws Exception {
        signedInHome();
        bindCard("4242424242424242");
        Activity confirm = basket("m1", "m1-i3");
        View croissant = line(confirm, "Croissant");
        for (int i = 0; i < 4; i++) croissant.findViewById(R.id.image_add).performClick();   // 5 x $4.00 reaches "10% off over $20"
        placeEatIn(confirm);
        // $20.00 + $1.73 tax + $2.00 service charge + $3.00 tip (15%) - $2.00 deal
        ListView bills = myBills();
        waitForText(bills, "$24.73");
        assertTrue(shownTexts(bills.getRootView()).toString(), shownTexts(bills.getRootView()).toString().contains("Total, $24.73, Pay"));
        int row = 0;
        while (!texts(bills.getAdapter().getView(row, null, bills)).contains("$24.73")) row++;
        bills.performItemClick(null, row, row);
        final Dialog details = ShadowDialog.getLatestDialog();
        waitUntil("the bill's details", () -> shownTexts(details.getWindow().getDecorView()).toString().contains("10% off over $20, - $2.00"));
        assertTrue(dialogTexts(), dialogTexts().endsWith("Total, $24.73]"));
        details.dismiss();
        // leaving the tab and coming back loads the same bills again
        ((TabHost) home.findViewById(R.id.tab_host)).setCurrentTab(UFOHomeTabDisplayType.EMerchant.getCode());
        settle(500);
        bills = myBills();
        settle(1000);
        assertTrue(shownTexts(bills.getRootView()).toString(), shownTexts(bills.getRootView()).toString().contains("Total, $24.73, Pay"));
        String orderId = payable().getId();
        bills.getRootView().findViewById(R.id.btn_pay).performClick();
        assertTrue(dialogTexts(), dialogTexts().contains("15.0%, $3.00, Subtotal, $20.00, Total, $24.73"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay).performClick();
        assertEquals(2473, paid(orderId));
    }

    /** A typed tip is taken to the cent: the dialog's percentage, slider and total, and the charge. */
    @Test
    public void aTypedTipIsChargedToTheCent() throws Exception {
        signedInHome();
        bindCard("4242424242424242");
        placeEatIn(basket("m1", "m1-i3"));
        ListView bills = myBills();
        waitForText(bills, "$5.35");   // $4.00 + $0.35 tax + $0.40 service charge + $0.60 tip
        String orderId = payable().getId();
        bills.getRootView().findViewById(R.id.btn_pay).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.text_tips_price).performClick();
        ((EditText) tip.findViewById(R.id.edit_text_tips_price)).setText("1.15");
        assertTrue(dialogTexts(), dialogTexts().contains("28.8%, 1.15, Subtotal, $4.00, Total, $5.90"));
        assertEquals(288, ((SeekBar) tip.findViewById(R.id.tips_seek)).getProgress());
        tip.findViewById(R.id.btn_pay).performClick();
        assertEquals(590, paid(orderId));
    }

    private ListView myBills() throws Exception {
        ((TabHost) home.findViewById(R.id.tab_host)).setCurrentTab(UFOHomeTabDisplayType.EMyBills.getCode());
        waitUntil("My Bills", () -> home.findViewById(R.id.list_bills) != null && home.findViewById(R.id.list_bills).isShown());
        return (ListView) home.findViewById(R.id.list_bills);
    }

    private static HistoryItem payable() {
        return (HistoryItem) HistoryHelper.getInstance().getListByStatus(UFOOrderStatus.EOpen).get(0);
    }

    /** What the stand-in took for the order, once it is paid. */
    private static long paid(String orderId) throws Exception {
        String token = AppPreferences.getInstance().getAccount().getToken();
        waitUntil("the bill paid", () -> backend("GET", "restaurants/m1/orders/" + orderId, null, token).optString("status").equals("paid"));
        return backend("GET", "restaurants/m1/orders/" + orderId, null, token).optLong("paid_amount");
    }
}
