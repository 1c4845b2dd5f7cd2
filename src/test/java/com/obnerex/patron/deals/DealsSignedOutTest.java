/*
 * Signed out, hands a push message straight to the app's Firebase messaging service and takes the
 * content intent of the notification it raises. It then delivers that intent to the running home
 * activity and checks that the deal's dialog appears. Finally it checks that the dialog's bookmark
 * button starts the display activity on its email sign-in step.
 */
package com.obnerex.patron.deals;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.notification.UFOFirebaseMessagingService;
import com.obnerex.patron.ui.activities.UFODisplayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deals while signed out, from the launcher against the stand-in backend. */
public class DealsSignedOutTest extends PatronTestBase {

    @Test
    public void aDealNotificationOpensTheDealWhoseBookmarkAsksToSignIn() throws Exception {
        giveLocation(37.7793, -122.4193);
        ActivityController<? extends Activity> home = launch();
        // The test waits until deal d1 is in the data cache, so the push that names it comes after
        // the deals are loaded.
        waitUntil("the deals loaded", () -> DataHelpers.getInstance().getDealById("d1") != null);

        // a deal push, as Firebase hands it to the app, and a tap on the notification it raised
        Map<String, String> push = new HashMap<>();
        push.put("t", "de");
        // This value is a JSON array in string form holding one id, not a bare id.
        push.put("id", "[\"d1\"]");
        push.put("merchant_id", "m1");
        push.put("mt", "pr");
        // create runs the service's onCreate first, and then the message handler is called
        // directly without any Firebase delivery.
        Robolectric.buildService(UFOFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(push, "A deal for you"));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 takes the first notification the shadow manager holds. getSavedIntent recovers
        // the Intent that the PendingIntent wraps.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        while (shadowOf(home.get()).getNextStartedActivity() != null) ;   // the first run's Welcome
        // newIntent hands the tap's intent to the existing home activity instead of building a
        // second one.
        home.newIntent(tap);

        waitUntil("the deal shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(dialog.getWindow().getDecorView()).contains("10% off over $20"));

        dialog.findViewById(R.id.btn_bookmark).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(UFODisplayActivity.class.getName(), next.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(UFODisplayActivity.class, next).setup().get();
        assertTrue(welcome.findViewById(R.id.edit_email).isShown());
    }
}
