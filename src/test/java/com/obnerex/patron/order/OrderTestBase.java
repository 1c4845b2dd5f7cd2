package com.obnerex.patron.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CardPaymentData;
import com.obnerex.patron.data.UFOCategoryType;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.common.UFOBuyButton;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.UFOMerchantHostFragment;
import com.obnerex.patron.ui.payment.CardSelectionDialog;
import com.obnerex.patron.ui.payment.TableNoInputDialog;
import com.obnerex.patron.util.AppPreferences;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The steps the order tests share: sign in from the launcher, save a card, fill the basket from a venue's menu. */
abstract class OrderTestBase extends PatronTestBase {

    /** Hides PatronTestBase's: sets the stand-in's clock before it starts. */
    @BeforeClass
    public static void startBackend() throws Exception {
        // the venues' opening hours hold at 12:30 in San Francisco, whenever the tests run
        ZoneId la = ZoneId.of("America/Los_Angeles");
        System.setProperty("backend.now", "" + LocalDate.now(la).atTime(12, 30).atZone(la).toInstant().toEpochMilli());
        PatronTestBase.startBackend();
    }

    protected ActivityController<? extends Activity> homeController;
    protected Activity home;

    /** Starts the app and signs in through the Welcome screen when not signed in (a test before may have). */
    protected void signedInHome() throws Exception {
        giveLocation(37.7793, -122.4193);
        homeController = launch();
        home = homeController.get();
        Account account = AppPreferences.getInstance().getAccount();
        if (account == null || !account.isEffective()) {
            awaitTokenCheck();
            final Activity welcome = started(home, UFODisplayActivity.class);
            ((EditText) top(welcome).findViewById(R.id.edit_email)).setText(EMAIL);
            top(welcome).findViewById(R.id.btn_next).performClick();
            waitUntil("the password step", () -> top(welcome).findViewById(R.id.edit_password) != null);
            ((EditText) top(welcome).findViewById(R.id.edit_password)).setText(PASSWORD);
            top(welcome).findViewById(R.id.btn_next).performClick();
            waitUntil("signed in", welcome::isFinishing);
        }
        final ListView venues = (ListView) home.findViewById(R.id.list_merchant);
        waitUntil("the venues", () -> venues.getAdapter() != null && venues.getAdapter().getCount() > 3);
        if (BookingManager.getInstance().getLineItemCount() > 0) {   // a basket a test before left
            BookingManager.getInstance().postEvent(UFOBookingType.EResetLineItems, null);
            waitUntil("the basket emptied", () -> BookingManager.getInstance().getLineItemCount() == 0);
        }
    }

    /** Gives the account a saved card, as the card form does. */
    protected void bindCard(String number) throws Exception {
        settle(1000);   // the sign-in's own profile updates first
        final Account account = AppPreferences.getInstance().getAccount();
        DataHelpers.getInstance().bindCard(account, CardPaymentData.buildCardJson("payment_stripe", number, 12, 30, "123",
                "USA", "CA", "San Francisco", "94111"));
        waitUntil("the card saved", () -> AppPreferences.getInstance().getAccount().getCardsByType("payment_stripe") != null
                && !AppPreferences.getInstance().getAccount().getCardsByType("payment_stripe").isEmpty());
    }

    /** Places the basket's order eat-in (at table 07 if it is asked) with the saved card 4242, and comes back to the home screen. */
    protected void placeEatIn(final Activity confirm) throws Exception {
        confirm.findViewById(R.id.layout_confirm_order_credit_card).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        if (ask instanceof TableNoInputDialog && ask.isShowing()) {   // eat-in without a table: the number is asked for
            ((EditText) find((ViewGroup) ask.getWindow().getDecorView(), EditText.class)).setText("07");
            clickText(ask.getWindow().getDecorView(), "OK");
        }
        if (ShadowDialog.getLatestDialog() instanceof CardSelectionDialog && ShadowDialog.getLatestDialog().isShowing()) pickCard("4242");
        waitUntil("the order sent and the screen closed", confirm::isFinishing);
        homeController.pause().resume();
    }

    /** Opens the venue and its menu, adds the items on their detail screens, and opens the basket from the basket bar. */
    protected Activity basket(String venueId, String... itemIds) throws Exception {
        menu(venueId);
        for (String itemId : itemIds) {
            final Activity details = buy(venueId, itemId);
            waitUntil("the item added", details::isFinishing);
            homeController.pause().resume();
        }
        waitUntil("the basket bar", () -> top(home).findViewById(R.id.layout_floating_add_to_cart).isShown());
        top(home).findViewById(R.id.layout_floating_add_to_cart).performClick();
        Activity confirm = started(home, UFODisplayActivity.class);
        settle(300);
        return confirm;
    }

    /** Opens the venue from the home screen's list, and its menu. */
    protected void menu(String venueId) throws Exception {
        final ListView venues = (ListView) home.findViewById(R.id.list_merchant);
        int row = -1;
        for (int i = 0; i < venues.getAdapter().getCount(); i++) {
            View v = venues.getAdapter().getView(i, null, venues);
            if (texts(v).contains(DataHelpers.getInstance().getMerchantById(venueId).getName())) row = i;
        }
        venues.performItemClick(null, row, row);
        waitUntil("the venue", () -> top(home).findViewById(R.id.btn_menu_mid) != null);
        View mid = top(home).findViewById(R.id.btn_menu_mid);
        (mid.getVisibility() == View.VISIBLE ? mid : top(home).findViewById(R.id.btn_menu_left)).performClick();
        settle(500);
    }

    /** Opens the item's detail screen, as the menu does, and slides its buy button; returns the screen. */
    protected Activity buy(String venueId, String itemId) throws Exception {
        Intent intent = UFODisplayActivity.createIntent(home, UFODisplayType.EMenuDetails, venueId, itemId,
                UFOCategoryType.EFood, UFOMerchantHostFragment.class.getName());
        final Activity details = Robolectric.buildActivity(UFODisplayActivity.class, intent).setup().get();
        settle(300);
        UFOBuyButton buy = (UFOBuyButton) top(details).findViewById(R.id.btn_add_basket);
        buy.press();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        buy.draw(canvas);   // the frames after the slide: the plus sign, then the idle pill that reports the add
        buy.draw(canvas);
        return details;
    }

    /** The basket's row of the item with this name. */
    protected static View line(Activity confirm, String name) {
        ViewGroup rows = (ViewGroup) confirm.findViewById(R.id.layout_orders);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.text_name);
            if (text != null && text.getText().toString().equals(name)) return rows.getChildAt(i);
        }
        return null;
    }

    /** Waits until the view shows the text; else fails with what it shows. */
    protected static void waitForText(final View view, final String text) throws Exception {
        try {
            waitUntil(text, () -> shownTexts(view).toString().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + shownTexts(view));
        }
    }

    /** Picks the saved card whose row shows these digits from the card picker on top. */
    protected static void pickCard(String digits) {
        ListView list = (ListView) find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(digits)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no card " + digits + " in " + texts(list));
    }

    /** The texts of the dialog on top. */
    protected static String dialogTexts() {
        return shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    /** Presses the alert's button (DialogInterface.BUTTON_POSITIVE...). */
    protected static void press(Dialog alert, int which) {
        ((AlertDialog) alert).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the button's click reaches its listener through a message
    }

    protected static Activity started(Activity from, Class<? extends Activity> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName())));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The view of the screen's topmost shown fragment. */
    protected static View top(Activity activity) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible() && fragments.get(i).getView() != null) return fragments.get(i).getView();
        }
        return null;
    }

    protected static View find(ViewGroup group, Class<? extends View> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return child;
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) return find((ViewGroup) child, type);
        }
        return null;
    }

    /** The texts under a view, shown or not (list rows not yet attached). */
    protected static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    protected static boolean clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
