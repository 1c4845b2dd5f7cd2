package com.obnerex.patron.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.wallet.PaymentData;
import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.dialog.TimeToTakeDialog;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;
import com.obnerex.patron.util.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Frozen bills, Google Pay, the server's refusals and the order history's pages, at Noodle Bar (quick service). */
public class PaymentTest extends OrderTestBase {

    /**
     * Hides OrderTestBase's: the Google Pay stand-in has an account set up (its sheet still answers unpaid),
     * and the clock is a Saturday's 12:30 in San Francisco, when Green Bowl (m3, weekdays only) is closed.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        com.google.android.gms.wallet.PaymentsClient.ready = true;
        ZoneId la = ZoneId.of("America/Los_Angeles");
        System.setProperty("backend.now", "" + LocalDate.now(la).with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
                .atTime(12, 30).atZone(la).toInstant().toEpochMilli());
        PatronTestBase.startBackend();
    }

    @Test
    public void ordersOverTheCaptureLimitAndPaysTheFrozenBillWithAChosenCard() throws Exception {
        signedInHome();
        bindCard("4242424242424242");
        AppPreferences.getInstance().setLastCard(null);   // no card chosen yet
        final Activity confirm = basket("m2", "m2-i1", "m2-i3");   // Tonkotsu Ramen $14.50; Sapporo $7.00, a drink that needs an ID check
        // + adds one to the line, 10 at most
        View ramen = line(confirm, "Tonkotsu Ramen");
        for (int i = 1; i <= 10; i++) ramen.findViewById(R.id.image_add).performClick();
        assertTrue(dialogTexts(), dialogTexts().contains(app().getString(R.string.alert_message_reach_limit)));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("10", ((TextView) ramen.findViewById(R.id.text_num)).getText().toString());
        // $145.00 + $7.00, tax 8.625% per line ($12.51 + $0.60), the venue's 10% tip ($15.20); its service charge is for eat-in only
        assertEquals("$180.31", ((TextView) confirm.findViewById(R.id.text_total_price)).getText().toString());
        // the checks in their order: the ID check, the pick-up time, the card
        confirm.findViewById(R.id.layout_confirm_order_credit_card).performClick();
        assertTrue(dialogTexts(), dialogTexts().contains(app().getString(R.string.alert_title_id_check)));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        pickUp(R.id.btn_pick_up_30);
        pickCard("4242");
        waitUntil("the order sent", () -> dialogTexts().contains(app().getString(R.string.dialog_order_sent)));
        waitUntil("the confirm screen closed", confirm::isFinishing);
        // over the card's capture limit the order is frozen: the server refuses a next order (capture limit), which is sent back to pay the bills first
        homeController.pause().resume();
        final Activity next = basket("m2", "m2-i2");
        next.findViewById(R.id.layout_confirm_order_credit_card).performClick();
        pickUp(R.id.btn_pick_up_now);   // a new basket asks its own pick-up time; the card chosen before is kept
        waitUntil("pay the bills first", () -> dialogTexts().contains(
                app().getString(R.string.alert_message_you_have_unpaid_bills_in_my_bills_please_pay_the_bills_first)));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(next.isFinishing());
        // ... back on the home screen, My Bills is the tab shown
        shadowOf(home).receiveResult(next.getIntent(), shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        homeController.pause().resume();
        waitUntil("My Bills", () -> home.findViewById(R.id.list_bills) != null && home.findViewById(R.id.list_bills).isShown());
        // My Bills pays it: the capture-limit warning, the card picker, the payment with the chosen card
        final ListView bills = (ListView) home.findViewById(R.id.list_bills);
        // take-away is charged as it is ordered: over the capture limit nothing is taken, the bill is due
        waitForText(bills, "$175.31");
        assertTrue(shownTexts(bills).toString(), shownTexts(bills).toString().matches(".*" + app().getString(R.string.text_partially_paid) + ", \\d+, \\$175\\.31.*"));   // the bill takes off the venue's deal, $5 off over $30
        assertTrue(shownTexts(bills.getRootView()).toString(), shownTexts(bills.getRootView()).toString().contains("Total, $175.31, Pay"));
        bills.getRootView().findViewById(R.id.btn_pay).performClick();
        assertTrue(dialogTexts(), dialogTexts().contains(app().getString(R.string.error_code_capture_limit)));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        int served = Backend.served.size();
        pickCard("4242");
        // paid, it shows its pick-up time
        waitUntil("the bill paid", () -> shownTexts(bills).toString().matches(".*PICK UP [^,]+, \\d+, \\$175\\.31.*"));
        assertTrue(Backend.served.subList(served, Backend.served.size()).contains("PUT /api/v9/restaurants/m2/payments"));
    }

    @Test
    public void googlePayAnswersUnpaidThenItsTokenPlacesTheOrderAndTheDrawersPopupListsIt() throws Exception {
        signedInHome();
        bindCard("4242424242424242");
        AppPreferences.getInstance().setLastCard(null);
        final Activity confirm = basket("m2", "m2-i2");   // Gyoza (6), $8.00
        confirm.findViewById(R.id.layout_confirm_order_credit_card).performClick();
        pickUp(R.id.btn_pick_up_now);
        // Google Pay is offered while its stand-in says ready
        int served = Backend.served.size();
        pickCard(app().getString(R.string.text_google_pay));
        settle(500);
        // the Google Pay sheet answers unpaid: no order is posted, nothing is being sent
        assertFalse(Backend.served.subList(served, Backend.served.size()).toString(),
                Backend.served.subList(served, Backend.served.size()).contains("POST /api/v9/restaurants/m2/orders"));
        assertFalse(dialogTexts().contains(app().getString(R.string.dialog_order_sent)));
        // ... and when it answers with a token, UFOPaymentActivity broadcasts it, the manifest's receiver hands it to the screen
        shadowOf(confirm).callOnActivityResult(991, Activity.RESULT_OK, new Intent().putExtra(PaymentData.EXTRA_TOKEN, "{\"id\":\"tok_gpay\"}"));
        waitUntil("the order sent", () -> dialogTexts().contains(app().getString(R.string.dialog_order_sent)));
        waitUntil("the confirm screen closed", confirm::isFinishing);
        // the drawer's "My orders" opens My Bills as a popup, which lists the bill and closes
        homeController.pause().resume();
        home.findViewById(R.id.btn_profile).performClick();
        ListView menu = (ListView) home.findViewById(R.id.list_menu);
        int row = rowWith(menu, app().getString(R.string.item_my_orders));
        menu.performItemClick(null, row, row);
        final Activity popup = started(home, UFODisplayActivity.class);
        final ListView bills = (ListView) popup.findViewById(R.id.list_bills);
        // $8.00 + $0.69 tax + the 10% tip; take-away is charged as it is ordered: paid, it shows its pick-up time
        waitForText(bills, "$9.49");
        assertTrue(shownTexts(bills).toString(), shownTexts(bills).toString().matches(".*Paid, \\d+, \\$9\\.49.*"));   // picked up now: no time
        popup.findViewById(R.id.btn_cancel).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void theServersRefusalsEachGetTheirDialogAndClearOrderEmptiesTheBasket() throws Exception {
        signedInHome();
        bindCard("4242424242424242");
        AppPreferences.getInstance().setLastCard(null);
        final Activity confirm = basket("m2", "m2-i2");
        View order = confirm.findViewById(R.id.layout_confirm_order_credit_card);
        Object[][] refusals = {
                {40077, app().getString(R.string.alert_title_order_not_confirmed)},   // printing failed
                {40054, app().getString(R.string.title_error_code_expired_card)},
                {40055, app().getString(R.string.dialog_invalid_deals)},
                {40023, app().getString(R.string.error_code_invalid_mini_spent, "USD0")},   // (the capture limit: see the frozen bill's test)
        };
        for (Object[] refusal : refusals) {
            Backend.failNextOrder((Integer) refusal[0]);
            order.performClick();
            if (ShadowDialog.getLatestDialog() instanceof TimeToTakeDialog) {   // the first time: the pick-up time and the card
                pickUp(R.id.btn_pick_up_now);
                pickCard("4242");
            }
            waitUntil(refusal[1] + " shown", () -> ShadowDialog.getLatestDialog().isShowing() && dialogTexts().contains((String) refusal[1]));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(confirm.isFinishing());
        // "clear order" empties the basket and closes the screen
        confirm.findViewById(R.id.text_cancel).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the basket cleared", () -> BookingManager.getInstance().getLineItemCount() == 0 && confirm.isFinishing());
    }

    @Test
    public void anInvalidRewardRefusalEmptiesTheBasketAndOpensMyBills() throws Exception {
        signedInHome();
        bindCard("4242424242424242");
        AppPreferences.getInstance().setLastCard(null);
        final Activity confirm = basket("m2", "m2-i2");
        Backend.failNextOrder(40022);   // the server refuses the loyalty reward
        confirm.findViewById(R.id.layout_confirm_order_credit_card).performClick();
        pickUp(R.id.btn_pick_up_now);
        pickCard("4242");
        waitUntil("the invalid reward", () -> ShadowDialog.getLatestDialog().isShowing()
                && dialogTexts().contains(app().getString(R.string.alert_message_invalid_reward)));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the basket reset and the screen closed", () -> BookingManager.getInstance().getLineItemCount() == 0 && confirm.isFinishing());
        // back on the home screen, the My Bills tab is chosen (it has no bill to list)
        shadowOf(home).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        homeController.pause().resume();
        assertEquals(UFOHomeTabDisplayType.EMyBills.getCode(), ((TabHost) home.findViewById(R.id.tab_host)).getCurrentTab());
        settle(1000);   // the bills it asks for answer within this test
    }

    @Test
    public void historyPagesTwentyAtATimeRefreshesAndShowsABillsDetails() throws Exception {
        Backend.addPaidOrders(EMAIL, "m2", "m2-i2", 25);
        signedInHome();
        home.findViewById(R.id.btn_profile).performClick();
        ListView menu = (ListView) home.findViewById(R.id.list_menu);
        int row = rowWith(menu, app().getString(R.string.item_order_history));
        menu.performItemClick(null, row, row);
        final Activity history = started(home, UFODisplayActivity.class);
        final ListView orders = (ListView) history.findViewById(R.id.list_orders_history);
        final View refresh = history.findViewById(R.id.layout_swipe_refresh);
        // pull down: the first page again
        int served = Backend.served.size();
        drag(refresh, 100, 400);
        waitUntil("the first page fetched", () -> Backend.served.subList(served, Backend.served.size()).stream().anyMatch(s -> s.equals("GET /api/v9/users/u1/orders")));
        waitUntil("a page of 20", () -> orderRows(orders) == 20);
        // pull up at the end of the list: the next 20 from offset 20
        orders.setSelection(orders.getAdapter().getCount() - 1);
        settle(300);
        drag(refresh, 400, 100);
        waitUntil("the next page", () -> orderRows(orders) > 20);
        // a paid order's details
        int item = rowWith(orders, "Noodle Bar");
        orders.performItemClick(orders.getAdapter().getView(item, null, orders), item, item);
        final Dialog details = ShadowDialog.getLatestDialog();
        waitUntil("the bill's items", () -> shownTexts(details.getWindow().getDecorView()).contains("Gyoza (6)"));
        String shown = shownTexts(details.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Tax, $0.69") && shown.contains("Total, $8.69"));
    }

    /** The card picker's "add card" opens the card form. */
    @Test
    public void theCardPickersAddCardOpensTheCardForm() throws Exception {
        signedInHome();
        bindCard("4242424242424242");
        AppPreferences.getInstance().setLastCard(null);
        final Activity confirm = basket("m2", "m2-i2");
        confirm.findViewById(R.id.layout_confirm_order_credit_card).performClick();
        pickUp(R.id.btn_pick_up_now);
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(R.string.text_add_credit_Card)));
        Intent form = shadowOf(confirm).getNextStartedActivity();
        assertEquals(UFODisplayActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(UFODisplayType.ESettingsCreditCard.getCode(), form.getIntExtra("EXTRA_DISPLAY_TYPE", 0));
        assertEquals("payment_stripe", form.getStringExtra("EXTRA_TYPE"));   // the venue's payment type
    }

    /** The opening hours: at a closed venue the first item is refused with the closed dialog and no order is posted. */
    @Test
    public void aClosedVenueRefusesItsFirstItemAndPostsNoOrder() throws Exception {
        signedInHome();
        int served = Backend.served.size();
        menu("m3");
        final Activity details = buy("m3", "m3-i3");   // Green Juice
        waitUntil("the closed dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogTexts().contains(app().getString(R.string.alert_message_restaurant_is_closed)));
        assertEquals(0, BookingManager.getInstance().getLineItemCount());
        assertFalse(details.isFinishing());
        assertFalse(Backend.served.subList(served, Backend.served.size()).contains("POST /api/v9/restaurants/m3/orders"));
    }

    /** My Bills' swipe to refresh reloads the bills from the server. */
    @Test
    public void myBillsSwipeToRefreshReloadsTheBills() throws Exception {
        signedInHome();
        ((TabHost) home.findViewById(R.id.tab_host)).setCurrentTab(UFOHomeTabDisplayType.EMyBills.getCode());
        waitUntil("My Bills", () -> home.findViewById(R.id.list_bills) != null);
        final ListView bills = (ListView) home.findViewById(R.id.list_bills);
        settle(1000);   // its first load
        final int before = bills.getAdapter().getCount();
        Backend.addPaidOrders(EMAIL, "m2", "m2-i2", 1);   // a bill made elsewhere
        View refresh = bills;
        while (!(refresh instanceof SwipeRefreshLayout)) refresh = (View) refresh.getParent();
        drag(refresh, 100, 400);
        waitUntil("the new bill listed", () -> bills.getAdapter().getCount() > before);
        assertTrue(shownTexts(bills).toString(), shownTexts(bills).toString().contains("$8.69"));
        assertFalse(((SwipeRefreshLayout) refresh).isRefreshing());
    }

    // ------------------------------------------------------------------ helpers

    /** Chooses a pick-up time in the dialog on top. */
    private static void pickUp(int button) {
        assertTrue(dialogTexts(), ShadowDialog.getLatestDialog() instanceof TimeToTakeDialog);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        throw new AssertionError("no row with " + text);
    }

    private static int orderRows(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) >= 0 && texts(list.getAdapter().getView(i, null, list)).contains("Noodle Bar")) n++;
        }
        return n;
    }

    /** A finger's drag from one height to another and its lift. */
    private static void drag(View view, int fromY, int toY) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, toY, 0));
        settle(300);
        // a pull down refreshes when the spinner's move to its place ends: Robolectric runs the move but does not tell the spinner
        for (int i = 0; ((SwipeRefreshLayout) view).isRefreshing() && i < ((ViewGroup) view).getChildCount(); i++) {
            View spinner = ((ViewGroup) view).getChildAt(i);
            if (spinner.getClass().getSimpleName().equals("CircleImageView")) {
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(spinner);
            }
        }
    }
}
