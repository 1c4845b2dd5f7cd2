/*
 * Robolectric tests of the Settings screen. Each test gets a backend account, starts the home
 * activity, signs in, opens Settings from the drawer and taps a row found by its text. It then
 * checks the screen's controls, the account held in AppPreferences and, through direct backend
 * calls, what the server now stores. The Facebook test puts a profile JSON in a system property
 * before pressing the Facebook button, and the @After method removes it again. The log-out test
 * first builds up state (loaded bills, a merchant id, another home tab) so that its reset can be
 * seen.
 */
package com.obnerex.patron.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: change password, edit profile and marketing information, log out. */
public class SettingsTest extends AccountTestBase {

    /**
     * Runs after every test, passing or failing, because a system property lives for the whole JVM
     * and would otherwise reach the next test.
     */
    @After
    public void noFacebookProfile() {
        System.clearProperty("patron.facebook.profile");
    }

    /** Old and new password of 8 characters or more; the server takes the new one. */
    @Test
    public void changesThePassword() throws Exception {
        register("dave@example.com", "davesecret", null);
        ActivityController<? extends Activity> home = start();
        signIn(home, "dave@example.com", "davesecret");
        Activity settings = openFromDrawer(home, text(R.string.item_settings));
        // tapRow picks the row of list_settings whose text_content equals the given string, so the
        // test follows the label rather than a row position.
        tapRow((ListView) shown(settings, R.id.list_settings), R.id.text_content, text(R.string.text_change_password));
        waitFor(settings, R.id.layout_edit_old_password);
        // Both password blocks hold a field with the same id edit_password, so passwordField looks
        // it up inside the block to tell old from new.
        EditText oldPassword = passwordField(settings, R.id.layout_edit_old_password);
        EditText newPassword = passwordField(settings, R.id.layout_edit_new_password);

        oldPassword.setText("davesecret");
        // Five characters is under the eight-character minimum, so Done stays disabled; the
        // fourteen-character password below enables it.
        newPassword.setText("short");
        assertFalse(shown(settings, R.id.btn_done).isEnabled());
        newPassword.setText("davesnewsecret");
        assertTrue(shown(settings, R.id.btn_done).isEnabled());
        click(settings, R.id.btn_done);
        waitFor(settings, R.id.list_settings);

        assertEquals("davesnewsecret", AppPreferences.getInstance().getAccount().getPassword());
        // A direct login with the old password must now be refused; the server answers with code
        // 40032.
        JSONObject oldRefused = backend("POST", "users/login", new JSONObject().put("email", "dave@example.com").put("password", "davesecret"), null);
        assertEquals(40032, oldRefused.getInt("code"));
    }

    /** Password change refused: a Facebook account can't change a password. */
    @Test
    public void aFacebookAccountCannotChangeThePassword() throws Exception {
        // An empty password and a facebook_id; the profile set next carries the same id, so the
        // Facebook button signs into this account.
        register("frank@example.com", "", "fb-frank");
        System.setProperty("patron.facebook.profile", "{\"id\":\"fb-frank\",\"name\":\"Frank\",\"email\":\"frank@example.com\"}");
        ActivityController<? extends Activity> home = start();
        Activity welcome = openWelcome(home);
        click(welcome, R.id.btn_facebook_connect);
        // The Welcome activity finishing marks a completed Facebook sign-in; backTo then returns
        // to home before the drawer is used.
        waitUntil("signed in with Facebook", welcome::isFinishing);
        backTo(home, welcome);

        Activity settings = openFromDrawer(home, text(R.string.item_settings));
        tapRow((ListView) shown(settings, R.id.list_settings), R.id.text_content, text(R.string.text_change_password));
        waitFor(settings, R.id.layout_edit_old_password);
        assertFalse(passwordField(settings, R.id.layout_edit_old_password).isEnabled());
        assertFalse(passwordField(settings, R.id.layout_edit_new_password).isEnabled());
        assertFalse(shown(settings, R.id.btn_done).isEnabled());
    }

    /** The marketing information screen opens; a changed name and mobile go to the server. */
    @Test
    public void editsTheProfile() throws Exception {
        register("gina@example.com", "ginasecret", null);
        ActivityController<? extends Activity> home = start();
        signIn(home, "gina@example.com", "ginasecret");
        Activity settings = openFromDrawer(home, text(R.string.item_settings));
        tapRow((ListView) shown(settings, R.id.list_settings), R.id.text_content, text(R.string.text_edit_my_profile));
        waitFor(settings, R.id.edit_name);
        // register derived this name from the e-mail's local part, so the form starts out showing
        // the account's current name.
        assertEquals("Gina", ((TextView) shown(settings, R.id.edit_name)).getText().toString());
        assertFalse(shown(settings, R.id.btn_done).isEnabled());

        // Opens the marketing subscreen and leaves it with Back, checking that the profile form is
        // shown again afterwards.
        click(settings, R.id.text_marketing);
        waitFor(settings, R.id.checkbox_send);
        click(settings, R.id.btn_back);
        waitFor(settings, R.id.edit_name);

        type(settings, R.id.edit_name, "Gina Green");
        type(settings, R.id.edit_mobile_no, "+14155550999");
        assertTrue(shown(settings, R.id.btn_done).isEnabled());
        click(settings, R.id.btn_done);
        waitFor(settings, R.id.list_settings);

        // onServer reads the stored record by e-mail; both edited fields must reach the server,
        // and the name must also update the local account.
        JSONObject gina = onServer("gina@example.com");
        assertEquals("Gina Green", gina.getString("name"));
        assertEquals("+14155550999", gina.getString("phone"));
        assertEquals("Gina Green", AppPreferences.getInstance().getAccount().getName());
    }

    /** Log out, confirmed: session, history and basket cleared, home back on Merchants, Welcome on the next profile tap. */
    @Test
    public void logsOut() throws Exception {
        ActivityController<? extends Activity> home = start();
        signIn(home, EMAIL, PASSWORD);
        // Waiting for the bills makes sure there is loaded history for the log-out to reset to
        // ENone.
        waitUntil("the bills loaded", () -> HistoryHelper.getInstance().getLoadStatus() == UFOLoadStatus.EComplete);
        // A merchant id and tab 3 are set so that their clearing to "" and tab 1 can be observed
        // afterwards.
        BookingManager.getInstance().setMerchantId("m1");
        FragmentTabHost tabs = (FragmentTabHost) home.get().findViewById(R.id.tab_host);
        tabs.setCurrentTab(3);
        assertEquals(3, tabs.getCurrentTab());

        Activity settings = openFromDrawer(home, text(R.string.item_settings));
        tapRow((ListView) shown(settings, R.id.list_settings), R.id.text_content, text(R.string.text_logout));
        waitForDialog(text(R.string.alert_title_are_your_sure_to_logout));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the Settings activity closed", settings::isFinishing);
        // Settings reports the log-out to home through its result intent, with EXTRA_LOGOUT set to
        // true.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("EXTRA_LOGOUT", false));
        backTo(home, settings);

        assertNull(AppPreferences.getInstance().getAccount());
        assertEquals(UFOLoadStatus.ENone, HistoryHelper.getInstance().getLoadStatus());
        assertEquals("", BookingManager.getInstance().getMerchantId());
        assertEquals(1, tabs.getCurrentTab());
        // After log-out, the profile path leads to Welcome again, starting at its e-mail field.
        Activity welcome = openWelcome(home);
        assertTrue(shown(welcome, R.id.edit_email) != null);
    }

    private static EditText passwordField(Activity settings, int block) {
        return (EditText) shown(settings, block).findViewById(R.id.edit_password);
    }

    private static void register(String email, String password, String facebookId) throws Exception {
        registered(new JSONObject().put("email", email).put("password", password).put("facebook_id", facebookId)
                .put("name", email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@'))).put("phone", "+14155550142"));
    }
}
