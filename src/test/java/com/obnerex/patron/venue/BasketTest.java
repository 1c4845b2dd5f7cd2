package com.obnerex.patron.venue;

import android.app.Activity;

import com.obnerex.patron.R;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.ui.activities.UFODisplayActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The basket's merge and restore: the same item twice is one line, and the basket comes back after a restart. */
public class BasketTest extends VenueTestBase {

    private static void addGyoza(ActivityController<? extends Activity> controller) throws Exception {
        Activity home = controller.get();
        tap(home, "Gyoza (6)");
        controller.pause();
        MenuTest.addToBasket(opened(home));
        controller.resume();
    }

    @Test
    public void sameItemMergesAndTheBasketIsRestoredAfterARestart() throws Exception {
        ActivityController<? extends Activity> controller = signedInHome();
        final Activity home = controller.get();
        openVenue(home, "Noodle Bar");
        shown(home, R.id.btn_menu_mid).performClick();
        waitUntil("the menu", () -> texts(home).contains("Gyoza (6)"));
        addGyoza(controller);
        addGyoza(controller);
        assertEquals(1, BookingManager.getInstance().getLineItemCount());
        assertEquals(2, BookingManager.getInstance().getLineItems().get(0).getQuantity());

        // A new process: the basket manager starts from what was saved for the account.
        Field instance = BookingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        final Activity again = launch().get();
        openVenue(again, "Noodle Bar");
        shown(again, R.id.btn_menu_mid).performClick();
        waitUntil("the restored basket", () -> texts(again).contains("View cart"));
        assertEquals(1, BookingManager.getInstance().getLineItemCount());
        shown(again, R.id.layout_floating_add_to_cart).performClick();   // binds the saved lines to the loaded menu, then opens the order
        assertEquals(UFODisplayActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Gyoza (6)", BookingManager.getInstance().getLineItems().get(0).getMenu().getName());
        assertEquals(2, BookingManager.getInstance().getLineItems().get(0).getQuantity());
    }
}
