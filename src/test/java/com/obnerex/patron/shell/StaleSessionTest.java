package com.obnerex.patron.shell;

import android.app.Activity;
import android.content.Context;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The expired session, alone in its class: its JVM starts the app as a fresh process does,
 * with nothing loaded before (no config, no venues).
 */
public class StaleSessionTest extends PatronTestBase {

    @After
    public void closeHome() {
        new LiveUpdatesTest().closeHome();
    }

    /** A session the server ended while the app was closed: the start still loads home, its token check signs out, and the profile button signs in again. */
    @Test
    public void aStaleSessionIsSignedOutOnStartAndSignsInAgain() throws Exception {
        JSONObject login = new JSONObject().put("email", EMAIL).put("password", PASSWORD);
        String stale = backend("POST", "users/login", login, null).getString("token");
        backend("POST", "users/login", login, null);   // signed in elsewhere: the first token is stale
        JSONObject stored = new JSONObject().put("id", "u1").put("email", EMAIL).put("name", "Alice Diner").put("token", stale);
        app().getSharedPreferences("patron", Context.MODE_PRIVATE).edit().putString("account", stored.toString()).commit();
        AppPreferences.getInstance().loadAll();
        assertTrue(AppPreferences.getInstance().getAccount().isEffective());

        giveLocation(37.7793, -122.4193);
        LiveUpdatesTest.running = launch();
        Activity home = LiveUpdatesTest.running.get();
        waitUntil("signed out", () -> AppPreferences.getInstance().getAccount() == null);
        waitUntil("the venues", () -> shownTexts(home.getWindow().getDecorView()).contains("Green Bowl"));
        assertFalse(shownTexts(home.getWindow().getDecorView()).toString(), shownTexts(home.getWindow().getDecorView()).contains("Loading…"));
        LiveUpdatesTest.signIn(home);
        assertTrue(AppPreferences.getInstance().getAccount().isEffective());
        assertNotEquals(stale, AppPreferences.getInstance().getAccount().getToken());
    }
}
