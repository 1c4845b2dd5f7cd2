/*
 * Robolectric tests of sign-up and the dietary-restriction list. Two drive the Welcome screen from
 * an unknown e-mail through password, name, country code, mobile number and allergies. One edits
 * allergies from the drawer, and one calls Account.update directly. The allergy list's row 0 opens
 * a dialog for an own entry, which addOwn uses, and rows reads each row's name by building its
 * view from the adapter. Server state is read back with onServer once the screen has closed.
 */
package com.obnerex.patron.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Signing up, the phone's country code, and the dietary restrictions. */
public class SignUpTest extends AccountTestBase {

    /**
     * From sign-up: an unknown e-mail, password and confirmation, name, the
     * country code picked from the list (and typed), mobile number, allergies confirmed.
     */
    @Test
    public void signsUpANewUser() throws Exception {
        ActivityController<? extends Activity> home = start();
        Activity welcome = openWelcome(home);
        type(welcome, R.id.edit_email, "bob@example.com");
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.confirm_password);
        type(welcome, R.id.edit_password, "bobsecret");
        type(welcome, R.id.confirm_password, "bobsecret");
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.edit_name);
        type(welcome, R.id.edit_name, "Bob Builder");
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.edit_mobile_no);

        click(welcome, R.id.btn_country_code_next);
        waitFor(welcome, R.id.list_country);
        // Picking a country fills in code and region; typing a code ("33") looks the region up the
        // other way, here France, before "44" is typed back.
        tapRow((ListView) shown(welcome, R.id.list_country), R.id.text_country, "United Kingdom");
        waitFor(welcome, R.id.edit_mobile_no);
        assertEquals("44", ((TextView) shown(welcome, R.id.text_country_code)).getText().toString());
        assertEquals("United Kingdom", ((TextView) shown(welcome, R.id.text_region)).getText().toString());
        type(welcome, R.id.text_country_code, "33");
        assertEquals("France", ((TextView) shown(welcome, R.id.text_region)).getText().toString());
        type(welcome, R.id.text_country_code, "44");
        // Code and number are joined: "44" and "7700900123" give "+447700900123" on the server.
        type(welcome, R.id.edit_mobile_no, "7700900123");
        click(welcome, R.id.btn_next);

        waitFor(welcome, R.id.list_allergies);
        ListView allergies = (ListView) shown(welcome, R.id.list_allergies);
        // More than one row means the config's allergies have arrived besides the entry row at
        // position 0.
        waitUntil("the config's allergies listed", () -> allergies.getAdapter().getCount() > 1);
        tapRow(allergies, R.id.text_allergies_name, "Dairy");
        click(welcome, R.id.btn_confirm);
        waitUntil("the Welcome activity closed", welcome::isFinishing);

        assertTrue(AppPreferences.getInstance().getAccount().isEffective());
        JSONObject bob = onServer("bob@example.com");
        assertEquals("Bob Builder", bob.getString("name"));
        assertEquals("+447700900123", bob.getString("phone"));
        // Only the one tapped allergy is saved.
        assertEquals("[\"Dairy\"]", bob.getJSONArray("allergies").toString());
    }

    /** Next on the sign-up screen: a password of 8 characters or more, confirmed exactly. */
    @Test
    public void signUpNeedsAConfirmedPasswordOfEightCharacters() throws Exception {
        ActivityController<? extends Activity> home = start();
        Activity welcome = openWelcome(home);
        type(welcome, R.id.edit_email, "eve@example.com");
        click(welcome, R.id.btn_next);
        waitFor(welcome, R.id.confirm_password);
        // Refused pairs: both empty, seven matching characters, eight with no confirmation, eight
        // differing in the last character, and a confirmation one character short.
        String[][] refused = {{"", ""}, {"seven77", "seven77"}, {"eight888", ""}, {"eight888", "eight889"}, {"eight888", "eight88"}};
        for (String[] pair : refused) {
            type(welcome, R.id.edit_password, pair[0]);
            type(welcome, R.id.confirm_password, pair[1]);
            assertFalse(Arrays.toString(pair), shown(welcome, R.id.btn_next).isEnabled());
        }
        type(welcome, R.id.edit_password, "eight888");
        type(welcome, R.id.confirm_password, "eight888");
        assertTrue(shown(welcome, R.id.btn_next).isEnabled());
    }

    /**
     * The allergies from the drawer: the account's allergies come ticked; toggle the config's ones, add
     * an own one and remove another, confirm: the profile on the server is updated.
     */
    @Test
    public void setsDietaryRestrictionsFromTheDrawer() throws Exception {
        ActivityController<? extends Activity> home = start();
        signIn(home, EMAIL, PASSWORD);
        Activity screen = openFromDrawer(home, text(R.string.text_dietary_restrictions));
        ListView list = (ListView) shown(screen, R.id.list_allergies);
        waitUntil("the allergies listed", () -> list.getAdapter().getCount() > 1);
        // Opened from the drawer, the skip button reads Cancel.
        assertEquals(text(R.string.btn_cancel), ((TextView) shown(screen, R.id.btn_skip)).getText().toString());

        addOwn(screen, list, "Nuts");   // already ticked: added once, so the tap below unticks it
        tapRow(list, R.id.text_allergies_name, "Nuts");
        // Ticks Gluten, which the account did not have.
        tapRow(list, R.id.text_allergies_name, "Gluten");
        addOwn(screen, list, "Sesame");
        addOwn(screen, list, "Kiwi");
        // Tapping an own entry asks to remove it instead of toggling it.
        tapRow(list, R.id.text_allergies_name, "Kiwi");
        waitForDialog(text(R.string.alert_title_remove_custom_dietary_restriction));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("Kiwi gone", () -> !rows(list).contains("Kiwi"));

        click(screen, R.id.btn_confirm);
        waitUntil("the screen closed", screen::isFinishing);
        JSONArray saved = onServer(EMAIL).getJSONArray("allergies");
        // Nuts was unticked and Kiwi removed, leaving Gluten and Sesame; sorting means the order
        // of the server's array does not matter.
        assertEquals(Arrays.asList("Gluten", "Sesame"), sorted(saved));
    }

    /** Account.update takes the other account's allergies when they differ, and reports no change when they are equal. */
    @Test
    public void mergesAllergiesIntoTheStoredAccount() throws Exception {
        Account stored = new Account(new JSONObject("{\"id\":\"u9\",\"allergies\":[\"Nuts\"]}"));
        Account same = new Account(new JSONObject("{\"id\":\"u9\",\"allergies\":[\"Nuts\"]}"));
        Account other = new Account(new JSONObject("{\"id\":\"u9\",\"allergies\":[\"Soy\",\"Gluten\"]}"));

        // Equal allergies report no change; differing ones replace the list, keeping the other
        // account's order.
        assertFalse(stored.update(same));
        assertTrue(stored.update(other));
        assertEquals(Arrays.asList("Soy", "Gluten"), stored.getAllergies());
    }

    /**
     * Clicks position 0, whose dialog takes the new name; the row view is built from the adapter
     * because performItemClick needs one. Returns once the entry is listed.
     */
    private static void addOwn(Activity screen, ListView list, final String allergy) throws Exception {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitForDialog(text(R.string.alert_title_other_dietary_restriction));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_allergies)).setText(allergy);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(allergy + " listed", () -> rows(list).contains(allergy));
    }

    /**
     * Builds each adapter row's view and collects its allergy name; rows without a
     * text_allergies_name view are skipped.
     */
    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_allergies_name);
            if (name != null) {
                rows.add(name.getText().toString());
            }
        }
        return rows;
    }

    /**
     * Copies the JSON array into a list and sorts it in natural String order.
     */
    private static ArrayList<String> sorted(JSONArray array) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        java.util.Collections.sort(list);
        return list;
    }
}
