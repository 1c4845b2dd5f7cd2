package com.obnerex.patron.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.home.HomeToolbarListener;
import com.obnerex.patron.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live updates over the WebSocket, its reconnect, and the "account used elsewhere" close. */
public class LiveUpdatesTest extends PatronTestBase {

    private static final String SOCKET = "GET /api/ws/v9/patronclient";

    /** Each message type asks for the re-fetch of what it names (after the app's 1 s delay). */
    @Test
    public void venueMenuDealAndLoyaltyMessagesRefetchWhatTheyName() throws Exception {
        Activity home = signedInHome();
        String[][] cases = {
                {"{\"t\":\"m\",\"ut\":\"update\",\"id\":\"m1\"}", "GET /api/v9/restaurants/m1"},
                {"{\"t\":\"i\",\"ut\":\"update\",\"id\":\"m1-i1\",\"merchant_id\":\"m1\"}", "GET /api/v9/restaurants/m1/items/m1-i1"},
                {"{\"t\":\"c\",\"ut\":\"create\",\"id\":\"m1-c1\",\"merchant_id\":\"m1\"}", "GET /api/v9/restaurants/m1/categories/m1-c1"},
                {"{\"t\":\"de\",\"ut\":\"update\",\"id\":\"d1\",\"merchant_id\":\"m1\"}", "GET /api/v9/restaurants/m1/deals/d1"},
                {"{\"t\":\"ul\",\"ut\":\"update\",\"id\":\"m1-loyalty\",\"merchant_id\":\"m1\"}", "GET /api/v9/users/u1/loyalties/m1-loyalty"},
                {"{\"t\":\"l\",\"ut\":\"update\",\"id\":\"m3-loyalty\",\"merchant_id\":\"m3\"}", "GET /api/v9/restaurants/m3"},
        };
        for (String[] c : cases) {
            int from = Backend.served.size();
            Backend.push("u1", c[0]);
            waitForRequest(from, c[1]);
        }
        // A type the app ignores ("u") and a delete of a venue ask for nothing.
        int from = Backend.served.size();
        Backend.push("u1", "{\"t\":\"u\",\"ut\":\"update\",\"id\":\"u1\"}");
        Backend.push("u1", "{\"t\":\"m\",\"ut\":\"delete\",\"id\":\"m2\"}");
        passTime(3000);
        assertEquals(new ArrayList<String>(), Backend.served.subList(from, Backend.served.size()));
    }

    /** A dropped socket is opened again 10 s later, although the minute tick is pending all along. */
    @Test
    public void droppedSocketReconnects() throws Exception {
        signedInHome();
        int opened = count(SOCKET);
        Backend.dropSockets(1001);
        passTime(5000);
        assertEquals(opened, count(SOCKET));
        passTime(6000);
        waitUntil("the socket opened again", () -> count(SOCKET) == opened + 1);
    }

    /** Close 4096 (signed in on another device): signed out, the alert, and no reconnect. */
    @Test
    public void close4096RaisesAccountUsedElsewhereAlert() throws Exception {
        Activity home = signedInHome();
        int opened = count(SOCKET);
        Backend.dropSockets(4096);
        waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alert_title_seems_your_account_is_logged_in_from_somewhere_else_please_check_it),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(AppPreferences.getInstance().getAccount());
        passTime(11000);
        assertEquals(opened, count(SOCKET));

    }

    // ------------------------------------------------------------------ helpers

    /** The home screen a test started; it ends with the test, so its receivers go (the app's singletons stay). */
    static ActivityController<? extends Activity> running;

    @After
    public void closeHome() {
        if (running != null) {
            running.pause().stop().destroy();
            running = null;
        }
    }

    /** Home with a location near the venues, signed in through the Welcome screen, its socket open. */
    static Activity signedInHome() throws Exception {
        giveLocation(37.7793, -122.4193);
        running = launch();
        Activity home = running.get();
        signIn(home);
        waitUntil("the socket open", () -> Backend.served.contains(SOCKET));
        waitUntil("the venues loaded", () -> shownTexts(home.getWindow().getDecorView()).contains("Green Bowl"));
        passTime(2000);
        return home;
    }

    /**
     * Signs in through the Welcome screen: the one a first run opens, else the one the profile
     * button opens when signed out (the app's state lives on between the tests of a class).
     */
    static void signIn(Activity home) throws Exception {
        Intent next = nextScreen(home);
        if (next == null) {
            Account account = AppPreferences.getInstance().getAccount();
            if (account != null && account.isEffective()) {
                return;
            }
            ((HomeToolbarListener) home).resetHome();
            next = shadowOf(home).getNextStartedActivity();
        }
        awaitTokenCheck();
        ActivityController<UFODisplayActivity> screen = Robolectric.buildActivity(UFODisplayActivity.class, next).setup();
        final Activity welcome = screen.get();
        ((EditText) shownView(welcome, R.id.edit_email)).setText(EMAIL);
        shownView(welcome, R.id.btn_next).performClick();
        waitUntil("the password field", () -> shownView(welcome, R.id.edit_password) != null);
        ((EditText) shownView(welcome, R.id.edit_password)).setText(PASSWORD);
        shownView(welcome, R.id.btn_next).performClick();
        waitUntil("signed in", welcome::isFinishing);
        screen.pause().stop().destroy();
    }

    /** The next screen of the app started (skipping the system's, such as the permission prompt), or null. */
    static Intent nextScreen(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** The shown view with this id (screens hidden under the top one keep theirs). */
    static View shownView(Activity activity, int id) {
        return shownView(activity.getWindow().getDecorView(), id);
    }

    private static View shownView(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Moves the clock on (the app's delayed messages run on it) while its threads work. */
    static void passTime(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static void waitForRequest(int from, String request) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!Backend.served.subList(from, Backend.served.size()).contains(request)) {
            assertTrue("no " + request + " in " + Backend.served.subList(from, Backend.served.size()),
                    System.currentTimeMillis() < end);
            passTime(200);
        }
    }

    static int count(String request) {
        int n = 0;
        for (String s : Backend.served) {
            if (s.equals(request)) {
                n++;
            }
        }
        return n;
    }
}
