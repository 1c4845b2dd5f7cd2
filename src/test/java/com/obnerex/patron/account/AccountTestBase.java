package com.obnerex.patron.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the account tests share: finding the shown screen's views, opening and leaving screens, signing in. */
abstract class AccountTestBase extends PatronTestBase {

    /** The app's singletons outlive a test: each test ends signed out, through the app's own logout. */
    @After
    public void signOut() throws Exception {
        if (AppPreferences.getInstance().getAccount() != null) {
            DataHelpers.getInstance().logout(null);
            waitUntil("signed out", () -> AppPreferences.getInstance().getAccount() == null);
        }
    }

    /** Starts the app near the seeded venues. */
    static ActivityController<? extends Activity> start() throws Exception {
        giveLocation(37.7793, -122.4193);
        return launch();
    }

    /** The shown view with this id (views of hidden screens are not shown), or null. */
    static View shown(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) shown(activity, id)).setText(text);
    }

    static void click(Activity activity, int id) {
        shown(activity, id).performClick();
    }

    /** Waits for the screen holding this view to show. */
    static void waitFor(final Activity activity, final int id) throws Exception {
        waitUntil("the screen with view " + activity.getResources().getResourceEntryName(id), () -> shown(activity, id) != null);
    }

    /** Taps the row of a list whose text view (rowTextId) reads text. */
    static void tapRow(ListView list, int rowTextId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView rowText = (TextView) row.findViewById(rowTextId);
            if (rowText != null && text.equals(rowText.getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Starts the activity that the given one asked for last, as Android would, stopping the one below. */
    static Activity opened(ActivityController<? extends Activity> below) throws Exception {
        Intent next = shadowOf(below.get()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        below.pause().stop();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /** Returns from a finished activity: its result reaches the one below, which comes to the front again. */
    static void backTo(ActivityController<? extends Activity> below, Activity finished) {
        shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        below.restart().resume();
    }

    /** Forgets the activities this one has started so far (a first run's Welcome screen, say). */
    static void drainStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop it
        }
    }

    /** Home's profile button while signed out: the Welcome screen. */
    static Activity openWelcome(ActivityController<? extends Activity> home) throws Exception {
        drainStarted(home.get());
        awaitTokenCheck();
        click(home.get(), R.id.btn_profile);
        return opened(home);
    }

    /** Signs in with e-mail and password through the Welcome screen, and comes back home. */
    static void signIn(ActivityController<? extends Activity> home, String email, String password) throws Exception {
        final Activity welcome = openWelcome(home);
        type(welcome, R.id.edit_email, email);
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.edit_password);
        type(welcome, R.id.edit_password, password);
        click(welcome, R.id.btn_next);
        waitUntil("signed in", welcome::isFinishing);
        backTo(home, welcome);
    }

    /** Opens a row of home's drawer menu: its UFODisplayActivity. */
    static Activity openFromDrawer(ActivityController<? extends Activity> home, String row) throws Exception {
        drainStarted(home.get());
        tapRow((ListView) home.get().findViewById(R.id.list_menu), R.id.text_menu, row);
        return opened(home);
    }

    /** The texts of the dialog shown last. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? shownTexts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
    }

    /** Waits for a dialog showing this text. */
    static void waitForDialog(final String text) throws Exception {
        waitUntil("a dialog showing " + text, () -> dialogTexts().contains(text));
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    static String text(int id) {
        return app().getString(id);
    }

    /** The account as the stand-in backend holds it (its e-mail check answers with it). */
    static JSONObject onServer(String email) throws Exception {
        return backend("GET", "users/emails/" + email, null, null);
    }

    /** Registers an account on the stand-in backend directly (not through the app); returns it with its token. */
    static JSONObject registered(JSONObject account) throws Exception {
        return backend("POST", "users", account, null);
    }
}
