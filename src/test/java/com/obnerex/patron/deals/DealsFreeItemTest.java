package com.obnerex.patron.deals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.helpers.DataHelpers;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** A claimed free-item deal in the basket; its own JVM, as the claim and the basket outlive a test. */
public class DealsFreeItemTest extends PatronTestBase {

    /** Hides PatronTestBase's: the stand-in's clock at 12:30 in San Francisco, as DealsBasketTest sets it. */
    @BeforeClass
    public static void startBackend() throws Exception {
        DealsBasketTest.startBackend();
    }

    private final DealsBasketTest steps = new DealsBasketTest();   // the sign-in and basket steps at Harbour Cafe

    /** A claimed free-item deal with a minimum spend ($8): its free croissant joins the basket as + crosses it, and leaves as - drops below. */
    @Test
    public void aClaimedFreeItemDealAddsItsItemAsTheMinimumSpendIsCrossed() throws Exception {
        steps.signIn();
        ((TabHost) steps.home.get().findViewById(R.id.tab_host)).setCurrentTab(0);
        waitUntil("the deals", () -> DealsTest.shown(steps.home.get(), R.id.list_deals) != null
                && ((ListView) DealsTest.shown(steps.home.get(), R.id.list_deals)).getAdapter().getCount() == 3);
        DealsTest.tapRow((ListView) DealsTest.shown(steps.home.get(), R.id.list_deals), "Free croissant")
                .findViewById(R.id.layout_claim_deal).performClick();   // claimed, it opens Harbour Cafe
        waitUntil("claimed", () -> DataHelpers.getInstance().getAvailableDeal("m1") != null);
        steps.openMenu();

        steps.add("m1-i3");   // a croissant, $4.00: under the $8
        final Activity confirm = steps.basket();
        assertFalse(shownTexts(confirm.getWindow().getDecorView()).contains("Croissant  (Free)"));
        confirm.findViewById(R.id.image_add).performClick();   // 2 x $4.00 = $8.00
        waitUntil("the free croissant", () -> shownTexts(confirm.getWindow().getDecorView()).contains("Croissant  (Free)"));
        confirm.findViewById(R.id.image_sub).performClick();   // back to $4.00
        waitUntil("the free croissant gone", () -> !shownTexts(confirm.getWindow().getDecorView()).contains("Croissant  (Free)"));
    }
}
