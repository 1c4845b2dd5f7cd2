/*
 * Robolectric tests of the Welcome sign-in flow. Each starts the home activity, opens Welcome,
 * types into fields and clicks buttons, then waits for the next view or dialog to appear. It
 * checks the account in AppPreferences and the server's records. Network loss is simulated through
 * the shadow ConnectivityManager and a Facebook login through a profile JSON in a system property,
 * and the mailed reset password is read from standard output. The @After method clears the profile
 * property so no test inherits a Facebook login.
 */
package com.obnerex.patron.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.network.request.UFOErrorCode;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in: e-mail and password, the e-mail check, a forgotten password, Facebook, leaving the Welcome screen. */
public class SignInTest extends AccountTestBase {

    /**
     * Name of the system property whose JSON the Facebook button uses as the signed-in profile;
     * while it is unset, the cancelled-login test expects the cancel toast.
     */
    private static final String FACEBOOK_PROFILE = "patron.facebook.profile";

    @After
    public void noFacebookProfile() {
        System.clearProperty(FACEBOOK_PROFILE);
    }

    /** E-mail, Next, password, Done; a wrong password first shows the server's error. */
    @Test
    public void signsInWithEmailAndPassword() throws Exception {
        ActivityController<? extends Activity> home = start();
        Activity welcome = openWelcome(home);
        type(welcome, R.id.edit_email, EMAIL);
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.edit_password);

        // The wrong password goes first, so the failure dialog and the not yet effective account
        // can be checked before the real sign-in.
        type(welcome, R.id.edit_password, "not-the-password");
        click(welcome, R.id.btn_next);
        waitForDialog(text(R.string.alert_title_failed_to_login));
        assertTrue(dialogTexts().contains(text(R.string.error_message_authentication_failed)));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The account stays in AppPreferences after the refusal but is not effective.
        assertFalse(AppPreferences.getInstance().getAccount().isEffective());

        type(welcome, R.id.edit_password, PASSWORD);
        click(welcome, R.id.btn_next);
        waitUntil("the Welcome activity closed", welcome::isFinishing);
        backTo(home, welcome);

        Account account = AppPreferences.getInstance().getAccount();
        assertTrue(account.isEffective());
        // Once signed in, home shows the base account's name and mobile number.
        assertEquals("Alice Diner", ((TextView) home.get().findViewById(R.id.text_name)).getText().toString());
        assertEquals("+14155550100", ((TextView) home.get().findViewById(R.id.text_mobile_no)).getText().toString());
    }

    /**
     * The e-mail check: Next waits for a well-formed address; offline it says so; a known address leads to the
     * password, a changed one is checked again, and an unknown one leads to sign-up.
     */
    @Test
    public void routesByTheEmailCheck() throws Exception {
        ActivityController<? extends Activity> home = start();
        Activity welcome = openWelcome(home);
        // Empty input, no '@', nothing after '@', no dot in the domain and nothing before '@' each
        // keep Next disabled; the input doubles as the failure message.
        for (String malformed : new String[]{"", "alice", "alice@", "alice@example", "@example.com"}) {
            type(welcome, R.id.edit_email, malformed);
            assertFalse(malformed, shown(welcome, R.id.btn_next).isEnabled());
        }
        type(welcome, R.id.edit_email, EMAIL);
        assertTrue(shown(welcome, R.id.btn_next).isEnabled());
        // The current network is saved before going offline so that it can be restored below.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);   // offline, the check fails and says so
        // Resetting first means only a toast raised by this click can satisfy the wait.
        ShadowToast.reset();
        click(welcome, R.id.btn_next);
        String offline = text(R.string.toast_connection_cannot_connect_to_server_please_check_network_and_try_again);
        waitUntil("the connection toast", () -> offline.equals(ShadowToast.getTextOfLatestToast()));
        // With the network restored, the same address passes the check and leads to the password
        // field.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.edit_password);
        // A known address shows its account name upper-cased.
        assertEquals("ALICE DINER", ((TextView) shown(welcome, R.id.text_name)).getText().toString());

        click(welcome, R.id.btn_back);
        waitFor(welcome, R.id.edit_email);
        type(welcome, R.id.edit_email, "nobody@example.com");
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.confirm_password);
        // An unknown address leaves an account in AppPreferences holding the e-mail but no id yet.
        assertEquals("nobody@example.com", AppPreferences.getInstance().getAccount().getEmail());
        assertFalse(AppPreferences.getInstance().getAccount().hasId());
    }

    /** The password screen's hint, confirm, the "new password sent" dialog; the mailed password replaces the old one. */
    @Test
    public void resetsAForgottenPassword() throws Exception {
        String email = "kim@example.com";
        registered(new JSONObject().put("email", email).put("password", "kimsecret").put("name", "Kim Reset"));
        ActivityController<? extends Activity> home = start();
        Activity welcome = openWelcome(home);
        type(welcome, R.id.edit_email, email);
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.text_hint);

        click(welcome, R.id.text_hint);
        waitForDialog(text(R.string.alert_title_reset_password));
        // Standard output is captured only while the reset runs, when the new password is printed
        // as a "mail to" line; finally restores it even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mail, true));   // the stand-in's mail is its log line
        try {
            answer(DialogInterface.BUTTON_POSITIVE);
            waitForDialog(text(R.string.alert_title_email_send));
        } finally {
            System.setOut(out);
        }
        // The expected dialog text is the format string filled in with the e-mail.
        assertTrue(dialogTexts().contains(app().getString(R.string.alert_message_a_new_password_has_been_sent_to_email, email)));
        answer(DialogInterface.BUTTON_POSITIVE);
        // \S+ takes the password up to the first whitespace; the assertion prints the captured
        // output if no such line was found.
        Matcher mailed = Pattern.compile("mail to " + email + ": your new password is (\\S+)").matcher(mail.toString());
        assertTrue(mail.toString(), mailed.find());

        // After the reset, the old password is refused with the EWrongPassword code.
        JSONObject old = backend("POST", "users/login", new JSONObject().put("email", email).put("password", "kimsecret"), null);
        assertEquals(UFOErrorCode.EWrongPassword.getCode(), old.getInt("code"));
        type(welcome, R.id.edit_password, mailed.group(1));
        click(welcome, R.id.btn_next);
        waitUntil("signed in with the new password", welcome::isFinishing);
        assertTrue(AppPreferences.getInstance().getAccount().isEffective());
    }

    /**
     * The Facebook profile goes to the backend; an account without a phone is asked for
     * one, where Back signs out again and Done saves the phone.
     */
    @Test
    public void signsInWithFacebookAndAddsAPhone() throws Exception {
        // The profile carries no phone, so the flow goes on to ask for a mobile number.
        System.setProperty(FACEBOOK_PROFILE, "{\"id\":\"fb-carol\",\"name\":\"Carol Book\",\"email\":\"carol@example.com\"}");
        ActivityController<? extends Activity> home = start();
        Activity welcome = openWelcome(home);
        click(welcome, R.id.btn_facebook_connect);
        waitFor(welcome, R.id.edit_mobile_no);
        assertTrue(AppPreferences.getInstance().getAccount().isEffective());
        // Signing in with Facebook stores the profile's id as facebook_id on the server record.
        assertEquals("fb-carol", onServer("carol@example.com").getString("facebook_id"));

        // Back from the phone screen signs out again, so the stored account becomes null.
        click(welcome, R.id.btn_back);
        waitFor(welcome, R.id.btn_facebook_connect);
        assertNull(AppPreferences.getInstance().getAccount());

        click(welcome, R.id.btn_facebook_connect);
        waitFor(welcome, R.id.edit_mobile_no);
        // Typed without a country code, the number must be stored as "+14155550123", so a code of
        // 1 is put in front.
        type(welcome, R.id.edit_mobile_no, "4155550123");
        click(welcome, R.id.btn_next);
        // The allergies step follows the phone; Skip ends the flow and closes Welcome.
        waitFor(welcome, R.id.list_allergies);
        click(welcome, R.id.btn_skip);
        waitUntil("the Welcome activity closed", welcome::isFinishing);

        JSONObject carol = onServer("carol@example.com");
        assertEquals("+14155550123", carol.getString("phone"));
        assertEquals("Carol Book", carol.getString("name"));
    }

    /** Without a Facebook profile the login is cancelled, and the Welcome screen says so. */
    @Test
    public void aCancelledFacebookLoginIsReported() throws Exception {
        ActivityController<? extends Activity> home = start();
        Activity welcome = openWelcome(home);
        // No profile property is set here, so the login counts as cancelled and only the cancel
        // toast appears.
        click(welcome, R.id.btn_facebook_connect);
        waitUntil("the cancel toast", () -> text(R.string.text_cancel_login_with_facebook).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppPreferences.getInstance().getAccount());
    }

    /** A first run opens the Welcome screen with Skip; the profile button opens it with Cancel; both leave it signed out. */
    @Test
    public void skipsOrCancelsTheWelcomeScreen() throws Exception {
        // Marking the app as not yet launched makes home open Welcome by itself; opened returns
        // that activity.
        AppPreferences.getInstance().setHasLaunched(false);
        ActivityController<? extends Activity> home = start();
        Activity first = opened(home);
        // On a first run the cancel button reads Skip; opened from the profile button it reads
        // Cancel.
        assertEquals(text(R.string.btn_skip), ((TextView) shown(first, R.id.btn_cancel)).getText().toString());
        click(first, R.id.btn_cancel);
        assertTrue(first.isFinishing());
        backTo(home, first);

        Activity again = openWelcome(home);
        assertEquals(text(R.string.btn_cancel), ((TextView) shown(again, R.id.btn_cancel)).getText().toString());
        click(again, R.id.btn_cancel);
        assertTrue(again.isFinishing());
        backTo(home, again);
        assertNull(AppPreferences.getInstance().getAccount());
        // Neither exit signs in, and home still shows its profile button.
        assertNotNull(shown(home.get(), R.id.btn_profile));
    }
}
