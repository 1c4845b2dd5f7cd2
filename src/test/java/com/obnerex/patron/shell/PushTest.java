/*
 * Drives push handling on a home screen signed in through LiveUpdatesTest.signedInHome, which also
 * stores the home controller in the static LiveUpdatesTest.running. Pushes and token refreshes are
 * simulated by starting the Firebase messaging and instance-ID services directly with intents
 * built here. Results are read from Robolectric shadows (the latest alert dialog, the
 * notifications posted to NotificationManager) and from the Backend.served request log. A tapped
 * notification's saved intent is handed to the same running controller, so the home that got the
 * push is the one that reacts.
 */
package com.obnerex.patron.shell;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.notification.UFOFirebaseInstanceIDService;
import com.obnerex.patron.ui.deals.DealDetailDialog;
import com.obnerex.patron.notification.UFOFirebaseMessagingService;
import com.obnerex.patron.ui.home.UFOHomeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import static com.obnerex.patron.shell.LiveUpdatesTest.passTime;
import static com.obnerex.patron.shell.LiveUpdatesTest.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages through the Firebase stand-in, routed by their type; the push token. */
public class PushTest extends PatronTestBase {

    @After
    public void closeHome() {
        // Reuses LiveUpdatesTest's teardown, which pauses, stops and destroys the controller held
        // in the static running field and then nulls it; a fresh instance works because that field
        // is static.
        new LiveUpdatesTest().closeHome();
    }

    /** Order messages: an in-app alert, or (product type) a notification that opens My Bills; both re-fetch the order. */
    @Test
    public void orderMessagesAlertOrNotifyAndRefetchTheOrder() throws Exception {
        UFOHomeActivity home = (UFOHomeActivity) LiveUpdatesTest.signedInHome();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Marks the end of the request log so that waitForRequest only searches requests made
        // after this push.
        int from = Backend.served.size();
        push("t", "o", "id", "o42", "merchant_id", "m1", "mt", "pt", "gcm.notification.body", "Your order is ready");
        waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your order is ready", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Checks that the "pt" order message raised only the alert and posted no notification.
        assertEquals(0, shadowOf(notifications).size());
        waitForRequest(from, "GET /api/v9/restaurants/m1/orders/o42");

        // The same order with "mt" set to "pr" instead posts a notification; index 0 is this one
        // because the first push posted none.
        push("t", "o", "id", "o42", "merchant_id", "m1", "mt", "pr", "gcm.notification.body", "Your bill is paid");
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Your bill is paid", shadowOf(notification).getContentText().toString());
        tap(notification, home);
        // Index 3 of the tab host is expected to be My Bills, the tab the "pr" notification opens.
        assertEquals(3, ((FragmentTabHost) home.findViewById(R.id.tab_host)).getCurrentTab());
    }

    /** A deal message: a notification that opens home on Deals showing the deal; a message without a type shows nothing. */
    @Test
    public void dealMessageNotifiesAndOpensTheDeal() throws Exception {
        UFOHomeActivity home = (UFOHomeActivity) LiveUpdatesTest.signedInHome();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // A message with no "t" extra; passTime(1000) gives it time to act, and neither a
        // notification nor an alert may follow.
        push("id", "x", "gcm.notification.body", "No type");
        passTime(1000);
        assertEquals(0, shadowOf(notifications).size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The deal id travels as a JSON array string, and "mt" "d" makes it a notification; index
        // 0 is again the first, since the typeless message posted nothing.
        push("t", "de", "id", "[\"d3\"]", "merchant_id", "m2", "mt", "d", "gcm.notification.body", "A new deal");
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("A new deal", shadowOf(notification).getContentText().toString());
        tap(notification, home);
        assertEquals(0, ((FragmentTabHost) home.findViewById(R.id.tab_host)).getCurrentTab());
        waitUntil("the deal shown", () -> ShadowDialog.getLatestDialog() instanceof DealDetailDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("$5 off over $30"));
    }

    /** A new push token goes to the profile on the server. */
    @Test
    public void newPushTokenGoesToTheProfile() throws Exception {
        LiveUpdatesTest.signedInHome();
        int from = Backend.served.size();
        // Starting the instance-ID service with the INSTANCE_ID_EVENT action acts as a token
        // refresh; the expected PUT goes to the signed-in user u1.
        Robolectric.buildService(UFOFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitForRequest(from, "PUT /api/v9/users/u1");
    }

    /** Delivers a push as Firebase does: a start of the messaging service with the message as extras. */
    private static void push(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Extras alternate key then value, so an odd count throws ArrayIndexOutOfBoundsException
        // on extras[i + 1]; every value is put as a String extra.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(UFOFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Taps the notification: its intent reaches the running (singleTask) home as a new intent. */
    private static void tap(Notification notification, UFOHomeActivity home) throws Exception {
        // The saved intent is the one the PendingIntent was built from, and the next line checks
        // that it targets the home activity.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UFOHomeActivity.class.getName(), intent.getComponent().getClassName());
        // newIntent calls onNewIntent on the same activity instance, as a singleTask launch would;
        // settle(200) then gives it time to switch tabs or open the deal.
        LiveUpdatesTest.running.newIntent(intent);
        settle(200);
    }
}
