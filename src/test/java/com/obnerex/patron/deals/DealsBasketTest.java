package com.obnerex.patron.deals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.data.UFOCategoryType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.common.UFOBuyButton;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.UFOMerchantHostFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A venue's deal in the basket: its discount, by the config's Lua script, once the minimum spend is reached. */
public class DealsBasketTest extends PatronTestBase {

    /** Hides PatronTestBase's: the venues' opening hours hold at 12:30 in San Francisco, whenever the tests run. */
    @BeforeClass
    public static void startBackend() throws Exception {
        ZoneId la = ZoneId.of("America/Los_Angeles");
        System.setProperty("backend.now", "" + LocalDate.now(la).atTime(12, 30).atZone(la).toInstant().toEpochMilli());
        PatronTestBase.startBackend();
    }

    ActivityController<? extends Activity> home;

    @Test
    public void theOrderConfirmationShowsTheDealDiscountOnceTheMinimumSpendIsReached() throws Exception {
        signIn();
        final ListView venues = (ListView) DealsTest.shown(home.get(), R.id.list_merchant);
        DealsTest.tapRow(venues, "Harbour Cafe");   // its first deal: 10% off an order of $20 or more, at most $5
        openMenu();

        add("m1-i3");   // a croissant, $4.00
        Activity confirm = basket();
        assertFalse(confirm.findViewById(R.id.layout_deal_reward).isShown());
        confirm.finish();

        for (int i = 0; i < 4; i++) add("m1-i3");   // 5 x $4.00 = $20.00
        confirm = basket();
        assertEquals("10% off over $20 ($2.00 off)", ((TextView) confirm.findViewById(R.id.text_deal_reward_name)).getText().toString());
    }

    /** Starts the app and signs in through the Welcome screen the profile button opens. */
    void signIn() throws Exception {
        giveLocation(37.7793, -122.4193);
        home = launch();
        while (shadowOf(home.get()).getNextStartedActivity() != null) ;
        awaitTokenCheck();
        DealsTest.shown(home.get(), R.id.btn_profile).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        Activity welcome = Robolectric.buildActivity(UFODisplayActivity.class, next).setup().get();
        ((EditText) DealsTest.shown(welcome, R.id.edit_email)).setText(EMAIL);
        DealsTest.shown(welcome, R.id.btn_next).performClick();
        waitUntil("the password step", () -> DealsTest.shown(welcome, R.id.edit_password) != null);
        ((EditText) DealsTest.shown(welcome, R.id.edit_password)).setText(PASSWORD);
        DealsTest.shown(welcome, R.id.btn_next).performClick();
        waitUntil("signed in", welcome::isFinishing);
        final ListView venues = (ListView) DealsTest.shown(home.get(), R.id.list_merchant);
        waitUntil("the venues", () -> venues.getAdapter().getCount() > 3);
    }

    /** From Harbour Cafe's page, its menu. */
    void openMenu() throws Exception {
        waitUntil("the venue", () -> DealsTest.shown(home.get(), R.id.btn_menu_mid) != null
                || DealsTest.shown(home.get(), R.id.btn_menu_left) != null);
        android.view.View menu = DealsTest.shown(home.get(), R.id.btn_menu_mid);
        (menu != null ? menu : DealsTest.shown(home.get(), R.id.btn_menu_left)).performClick();
        settle(500);
    }

    /** Adds an item on its details screen, as a tap in the menu opens it. */
    void add(String itemId) throws Exception {
        Intent intent = UFODisplayActivity.createIntent(home.get(), UFODisplayType.EMenuDetails, "m1", itemId,
                UFOCategoryType.EFood, UFOMerchantHostFragment.class.getName());
        final Activity details = Robolectric.buildActivity(UFODisplayActivity.class, intent).setup().get();
        settle(300);
        UFOBuyButton buy = (UFOBuyButton) DealsTest.shown(details, R.id.btn_add_basket);
        buy.press();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        buy.draw(canvas);   // the frames after the slide: the plus sign, then the idle pill that reports the add
        buy.draw(canvas);
        waitUntil("the item added", details::isFinishing);
        home.pause().resume();
    }

    /** Opens the basket from the menu's basket bar. */
    Activity basket() throws Exception {
        waitUntil("the basket bar", () -> DealsTest.shown(home.get(), R.id.layout_floating_add_to_cart) != null);
        while (shadowOf(home.get()).getNextStartedActivity() != null) ;
        DealsTest.shown(home.get(), R.id.layout_floating_add_to_cart).performClick();
        Activity confirm = Robolectric.buildActivity(UFODisplayActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        settle(500);
        return confirm;
    }
}
