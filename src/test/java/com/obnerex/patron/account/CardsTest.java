/*
 * Drives the payment screens end to end against the backend. Most tests first register or seed an
 * account through the backend's REST calls, then start the app, sign in through the Welcome screen
 * and open Payment from the drawer. They then check both what the screen shows and what the server
 * holds afterwards. Helpers fill the card form field by field and pick a country through the
 * COUNTRY_PICKER dialog fragment. Another helper imitates a new process by clearing the
 * singletons' instance fields and reloading the preferences.
 */
package com.obnerex.patron.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.helpers.CardHistoryStore;
import com.obnerex.patron.ui.common.UFOEditTextView;
import com.obnerex.patron.util.AesCipher;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Calendar;

import io.card.payment.CardIOActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saved cards: list and delete, add one, the card checks, and what is kept encrypted on the phone. */
public class CardsTest extends AccountTestBase {

    /** The drawer's Payment lists the account's cards; a long press deletes one on the server. */
    @Test
    public void listsAndDeletesSavedCards() throws Exception {
        // register derives the password from the e-mail's local part, so this account signs in
        // with hanksecret; the token lets bind_card act as this user.
        String token = register("hank@example.com").getString("token");
        String id = onServer("hank@example.com").getString("id");
        // Two cards are bound directly on the server before the app starts, so the list loaded
        // after sign-in holds both.
        backend("POST", "users/" + id + "/bind_card", new JSONObject().put("card_num", "4242424242424242").put("exp_date", "1230"), token);
        backend("POST", "users/" + id + "/bind_card", new JSONObject().put("card_num", "5555555555554444").put("exp_date", "1130"), token);
        ActivityController<? extends Activity> home = start();
        signIn(home, "hank@example.com", "hanksecret");

        Activity payment = openFromDrawer(home, text(R.string.item_payment));
        ListView list = (ListView) shown(payment, R.id.list_credit_card);
        assertEquals(2, list.getAdapter().getCount());
        // The type label of the first row is remembered, so that after the delete the remaining
        // server card can be checked to be the other one.
        String deleted = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_card_type)).getText().toString();
        // The long-click listener is called directly with a row built by the adapter, as a long
        // press on row 0 would call it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        waitForDialog(text(R.string.alert_title_remove_credit_card));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The delete reaches the server off the main thread, so the list is polled instead of
        // checked at once.
        waitUntil("one card left", () -> list.getAdapter().getCount() == 1);

        JSONArray cards = onServer("hank@example.com").getJSONArray("cards");
        assertEquals(1, cards.length());
        assertNotEquals(deleted, cards.getJSONObject(0).getString("card_type"));
    }

    /**
     * From the saved cards' "add": the scan returns cancelled; number, expiry, CVC, the
     * United States with city, state and zip; an invalid number is refused with its message, a
     * valid card is bound on the server and listed.
     */
    @Test
    public void addsACreditCard() throws Exception {
        register("ivy@example.com");
        ActivityController<? extends Activity> home = start();
        signIn(home, "ivy@example.com", "ivysecret");
        Activity payment = openFromDrawer(home, text(R.string.item_payment));
        click(payment, R.id.btn_add_credit_card);
        waitFor(payment, R.id.edit_number);

        // The field's logo starts the card scanner. Under Robolectric the scan activity finishes
        // at once, and its cancel result, handed back to Payment, must leave the number empty.
        field(payment, R.id.edit_number).getLogo().performClick();
        Intent scan = shadowOf(payment).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(CardIOActivity.class, scan).setup().get();
        assertTrue(scanner.isFinishing());
        shadowOf(payment).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("", field(payment, R.id.edit_number).getEditTextString());

        // Done becomes enabled with this number, so its refusal is expected from the check made on
        // Done, not while typing.
        fillCard(payment, "4242424242424241", "123", "United States");
        click(payment, R.id.image_next);
        waitFor(payment, R.id.list_country);
        // Next leads to the state list, whose rows carry their name in text_state; picking a row
        // returns to the card form with the state filled.
        tapRow((ListView) shown(payment, R.id.list_country), R.id.text_state, "California");
        waitFor(payment, R.id.edit_number);
        assertEquals("California", field(payment, R.id.edit_state).getEditTextString());
        // With the United States chosen, Done stays disabled until city and zip are filled as
        // well.
        assertFalse(shown(payment, R.id.btn_done).isEnabled());
        field(payment, R.id.edit_city).getEditText().setText("San Francisco");
        field(payment, R.id.edit_zip_code).getEditText().setText("94103");
        assertTrue(shown(payment, R.id.btn_done).isEnabled());

        click(payment, R.id.btn_done);
        waitForDialog(text(R.string.text_invalid_credit_card_please_check_your_credit_card_details));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Only the number is corrected; the other fields keep what was entered before the refusal.
        field(payment, R.id.edit_number).getEditText().setText("4242424242424242");
        click(payment, R.id.btn_done);
        waitFor(payment, R.id.list_credit_card);
        ListView list = (ListView) shown(payment, R.id.list_credit_card);
        waitUntil("the card listed", () -> list.getAdapter().getCount() == 1);

        // The server answers with the last four digits and the card type, which is all that is
        // checked here.
        JSONObject card = onServer("ivy@example.com").getJSONArray("cards").getJSONObject(0);
        assertEquals("4242", card.getString("card_last4"));
        assertEquals("Visa", card.getString("card_type"));
    }

    /**
     * The card checks: Done needs number, expiry, CVC and country, and city, state and zip only
     * for the United States; a card the checks refuse (a CVC of two digits) is not sent.
     */
    @Test
    public void checksTheCardBeforeSendingIt() throws Exception {
        register("jack@example.com");
        ActivityController<? extends Activity> home = start();
        signIn(home, "jack@example.com", "jacksecret");
        Activity payment = openFromDrawer(home, text(R.string.item_payment));
        click(payment, R.id.btn_add_credit_card);
        waitFor(payment, R.id.edit_number);

        // Done is off here because the United States needs city, state and zip, which are empty.
        // Switching to the United Kingdom hides those fields and enables Done with the same
        // two-digit CVC.
        fillCard(payment, "4242424242424242", "12", "United States");
        assertFalse(shown(payment, R.id.btn_done).isEnabled());
        assertTrue(shown(payment, R.id.edit_zip_code) != null);
        pickCountry(payment, "United Kingdom");
        assertNull(shown(payment, R.id.edit_zip_code));
        assertTrue(shown(payment, R.id.btn_done).isEnabled());
        // Clearing the CVC disables Done again, so the enabled state follows each field's text as
        // it changes.
        field(payment, R.id.edit_cvc).getEditText().setText("");
        assertFalse(shown(payment, R.id.btn_done).isEnabled());
        field(payment, R.id.edit_cvc).getEditText().setText("12");

        click(payment, R.id.btn_done);
        // The refusal comes from the check made on Done, and the server must hold no card for this
        // account.
        waitForDialog(text(R.string.text_invalid_credit_card_please_check_your_credit_card_details));
        assertEquals(0, onServer("jack@example.com").getJSONArray("cards").length());
    }

    /**
     * The saved password and the saved cards are stored encrypted, each under its user,
     * and come back after a restart.
     */
    @Test
    public void keepsPasswordAndCardsEncryptedAcrossARestart() throws Exception {
        ActivityController<? extends Activity> home = start();
        signIn(home, EMAIL, PASSWORD);
        String userId = AppPreferences.getInstance().getAccount().getId();
        String cards = "[{\"card_last4\":\"1111\",\"card_type\":\"Visa\",\"exp_date\":\"1230\"}]";
        // Cards are seeded in the shape the test reads them back from: a JSON object keyed by user
        // id, whose value is the card list encrypted with that id as key.
        AppPreferences.getInstance().setString("cards", new JSONObject().put(userId, AesCipher.encryptSafe(userId, cards)).toString());
        // The stored account keeps a password entry, but the plain password must not appear in it.
        String stored = AppPreferences.getInstance().getString("account", "");
        assertTrue(stored.contains("\"password\""));
        assertFalse(stored.contains(PASSWORD));
        assertFalse(AppPreferences.getInstance().getString("cards", "").contains("1111"));

        // After the singletons are rebuilt from preferences, the password and the cards must
        // decrypt back to their originals.
        restart();
        assertEquals(PASSWORD, AppPreferences.getInstance().getAccount().getPassword());
        assertEquals(cards, CardHistoryStore.getInstance().getCards().toString());
        CardHistoryStore.getInstance().removeCards();
    }

    /** Cards kept on the phone go with the sign-in: the server binds them, the phone drops its copies, and Payment lists them. */
    @Test
    public void signingInBindsTheCardsKeptOnThePhone() throws Exception {
        register("lena@example.com");
        String id = onServer("lena@example.com").getString("id");
        // The phone-side card holds the full number, with month and year kept apart.
        String cards = new JSONArray().put(new JSONObject().put("card_num", "5555555555554444").put("card_last4", "4444")
                .put("card_type", "MasterCard").put("exp_month", 11).put("exp_year", 30).put("payment_type", "payment_stripe")).toString();
        AppPreferences.getInstance().setString("cards", new JSONObject().put(id, AesCipher.encryptSafe(id, cards)).toString());
        // restart makes the seeded cards be read back as on a fresh launch, before the app starts
        // and signs in.
        restart();
        ActivityController<? extends Activity> home = start();
        signIn(home, "lena@example.com", "lenasecret");
        // After sign-in the phone's copy is gone and the server holds the card, identified by its
        // last four digits.
        assertNull(CardHistoryStore.getInstance().getCards());
        assertEquals("4444", onServer("lena@example.com").getJSONArray("cards").getJSONObject(0).getString("card_last4"));
        Activity payment = openFromDrawer(home, text(R.string.item_payment));
        ListView list = (ListView) shown(payment, R.id.list_credit_card);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The cipher: a round trip under the same key gives the text back; another key does not; nothing is made without key and text. */
    @Test
    public void encryptsAndDecryptsUnderTheUsersKey() {
        String secret = "patron123";
        String encrypted = AesCipher.encryptSafe("u1", secret);
        assertFalse(encrypted.isEmpty());
        assertFalse(encrypted.contains(secret));
        // Encryption is deterministic: the same key and text give the same output twice.
        assertEquals(encrypted, AesCipher.encryptSafe("u1", secret));
        assertEquals(secret, AesCipher.decryptSafe("u1", encrypted));
        // Under another key, the decrypted text must differ from the original; no particular
        // failure is required.
        assertNotEquals(secret, AesCipher.decryptSafe("u2", encrypted));
        // An empty key or empty text gives an empty string instead of a cipher text.
        assertEquals("", AesCipher.encryptSafe("", secret));
        assertEquals("", AesCipher.encryptSafe("u1", ""));
    }

    private static JSONObject register(String email) throws Exception {
        String name = email.substring(0, email.indexOf('@'));
        return registered(new JSONObject().put("email", email).put("password", name + "secret").put("name", name).put("phone", "+14155550142"));
    }

    /**
     * The cast is unchecked: the id must belong to a shown UFOEditTextView, since shown returns
     * null for hidden views.
     */
    private static UFOEditTextView field(Activity activity, int id) {
        return (UFOEditTextView) shown(activity, id);
    }

    /** Number, expiry (from the date picker, a year ahead), CVC and country. */
    private static void fillCard(Activity payment, String number, String cvc, String country) throws Exception {
        field(payment, R.id.edit_number).getEditText().setText(number);
        // Focusing the expiry field shows the date picker. The date set is June 1 of next year
        // (month 5 counts from 0), so the expiry always lies in the future.
        field(payment, R.id.edit_date).getEditText().requestFocus();
        DatePicker picker = (DatePicker) shown(payment, R.id.date_picker);
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 5, 1);
        field(payment, R.id.edit_cvc).getEditText().setText(cvc);
        field(payment, R.id.edit_cvc).getEditText().requestFocus();
        pickCountry(payment, country);
    }

    private static void pickCountry(Activity payment, String country) throws Exception {
        // Clicking the field's layout shows the picker fragment. The main looper is run so the
        // fragment transaction completes before the fragment is looked up by its tag.
        field(payment, R.id.edit_country).getLayout().performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) ((FragmentActivity) payment).getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        // The picker's rows use the platform's simple_list_item_1, whose text view is
        // android.R.id.text1.
        tapRow((ListView) picker.getView().findViewById(R.id.list_country), android.R.id.text1, country);
        // Idling again lets the selection reach the card form before its text is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(country, field(payment, R.id.edit_country).getEditTextString());
    }

    /** A new process: fresh AppPreferences and CardHistoryStore read the stored preferences again, as App.onCreate has them do. */
    private static void restart() throws Exception {
        // Each singleton's static instance field is set to null by reflection, so the next
        // getInstance builds a fresh one.
        for (Class<?> singleton : new Class<?>[]{AppPreferences.class, CardHistoryStore.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppPreferences.getInstance().setPreferences(app().getSharedPreferences("patron", Context.MODE_PRIVATE));
        AppPreferences.getInstance().loadAll();
    }
}
